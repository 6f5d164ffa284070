package com.brinofen.ccb.comp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ccb.bank.CCBBankServer;

import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiMessageContext;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CCBKTGetChkFileTest {
	private CCBBankServer bank;
	private File file;
	private HiMessageContext ctx = new HiMessageContext();

	@Before
	public void startBank() throws Exception {
		bank = TestSupport.startBank("PAGE_SIZE=3");
		file = new File(Files.createTempDirectory("ktchk").toFile(), "chk.txt");
	}

	@After
	public void stopBank() throws Exception {
		bank.stop();
	}

	private int download(String quPwd) throws Exception {
		HiATLParam args = TestSupport.of("CACert=stubs/ccb-ca.jks", "MERCHANTID=105430148140026",
				"BRANCHID=430000000", "POSID=100001441", "ORDERDATE=20261201", "BEGORDERTIME=00:00:00",
				"ENDORDERTIME=23:59:59", "TXCODE=410408", "SEL_TYPE=3", "KIND=0", "STATUS=1", "TYPE=0",
				"FLAG=FLAG", "ETFNAME=CHKXML", "FILEPATH=" + file, "QUPWD=" + quPwd);
		args.put("HttpUrl", "http://127.0.0.1:" + bank.getQueryPort() + "/");
		return new CCBKTGetChkFile().execute(args, ctx);
	}

	@Test
	public void downloadsEveryPage() throws Exception {
		assertEquals(0, download("111111"));
		assertEquals(TestSupport.dayLines("20261201"), Files.readAllLines(file.toPath()));
		String xml = TestSupport.field(ctx, "CHKXML");
		assertTrue(xml.contains("<CURPAGE>4</CURPAGE><PAGECOUNT>4</PAGECOUNT>"));
		assertTrue(xml.contains("<ORDERID>CCB2026120100010</ORDERID>"));
	}

	@Test
	public void wrongQueryPasswordFailsWithoutFile() throws Exception {
		assertEquals(-1, download("000000"));
		assertEquals("0", TestSupport.field(ctx, "FLAG"));
		assertFalse(file.exists());
	}
}
