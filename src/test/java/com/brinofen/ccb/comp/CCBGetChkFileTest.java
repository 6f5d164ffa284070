/*
 * Runs CCBGetChkFile against a CCBBankServer that serves its query over HTTPS. One test checks
 * that the component returns 0 and writes the orders of 20261201 to FilePath, exactly as
 * TestSupport.dayLines lists them. The other checks that leaving FilePath out ends in a
 * HiException.
 */
package com.brinofen.ccb.comp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import ccb.bank.CCBBankServer;

import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiMessageContext;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class CCBGetChkFileTest {
	/**
	 * Builds the parameters both tests share and leaves FilePath out, so the second test gets the
	 * missing case for free while the first adds a path.
	 */
	private static HiATLParam query(String httpUrl) {
		return TestSupport.of("HttpUrl=" + httpUrl, "CACert=stubs/ccb-ca.jks", "MERCHANTID=105430148140026",
				"BRANCHID=430000000", "POSID=100001441", "ORDERDATE=20261201", "QUPWD=111111", "TXCODE=410405",
				"SEL_TYPE=3");
	}

	@Test
	public void downloadsTheDayOverHttps() throws Exception {
		// Naming a KEYSTORE makes CCBBankServer.start build an HttpsServer instead of a plain
		// HttpServer, which is why the URL below is https.
		CCBBankServer bank = TestSupport.startBank("KEYSTORE=stubs/ccb-bank.jks", "KEYSTORE_PASSWORD=changeit");
		try {
			File file = File.createTempFile("chk", ".txt");
			HiATLParam args = query("https://127.0.0.1:" + bank.getQueryPort() + "/");
			args.put("FilePath", file.getPath());
			assertEquals(0, new CCBGetChkFile().execute(args, new HiMessageContext()));
			assertEquals(TestSupport.dayLines("20261201"), Files.readAllLines(file.toPath()));
		} finally {
			bank.stop();
		}
	}

	@Test
	public void noFilePathThrows() {
		// No bank is started for this test, and the assertion asks only that execute throw
		// HiException.
		assertThrows(HiException.class,
				() -> new CCBGetChkFile().execute(query("http://127.0.0.1:1/"), new HiMessageContext()));
	}
}
