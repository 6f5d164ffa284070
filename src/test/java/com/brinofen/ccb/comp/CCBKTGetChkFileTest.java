/*
 * Tests CCBKTGetChkFile against a bank that splits the query result into pages. Against
 * CCBBankServer serving three orders per page, it must return 0, write every order of the day to
 * FILEPATH and leave the last page's XML in CHKXML. A wrong query password or a refusal of a later
 * page must return -1 and leave no file. JUnit builds a new instance for each test, so bank, file
 * and ctx are fresh each time.
 */
package com.brinofen.ccb.comp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ccb.bank.CCBBankServer;

import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiMessageContext;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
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
		// The bank counts pages as (orders + PAGE_SIZE - 1) / PAGE_SIZE, so the PAGECOUNT of 4
		// asserted below means 10 to 12 matching orders. For example, 10 orders give (10 + 2) / 3
		// = 4 pages, and the last page holds the tenth order alone.
		bank = TestSupport.startBank("PAGE_SIZE=3");
		// The file is named in a new empty directory but not created, unlike File.createTempFile,
		// so the assertFalse(file.exists()) checks mean the component wrote nothing.
		file = new File(Files.createTempDirectory("ktchk").toFile(), "chk.txt");
	}

	@After
	public void stopBank() throws Exception {
		bank.stop();
	}

	private HiATLParam args(String quPwd) {
		HiATLParam args = TestSupport.of("CACert=stubs/ccb-ca.jks", "MERCHANTID=105430148140026",
				"BRANCHID=430000000", "POSID=100001441", "ORDERDATE=20261201", "BEGORDERTIME=00:00:00",
				"ENDORDERTIME=23:59:59", "TXCODE=410408", "SEL_TYPE=3", "KIND=0", "STATUS=1", "TYPE=0",
				"FLAG=FLAG", "ETFNAME=CHKXML", "FILEPATH=" + file, "QUPWD=" + quPwd);
		// The port is known only after startBank has bound port 0, so the URL is added after the
		// fixed pairs.
		args.put("HttpUrl", "http://127.0.0.1:" + bank.getQueryPort() + "/");
		return args;
	}

	private int download(String quPwd) throws Exception {
		return new CCBKTGetChkFile().execute(args(quPwd), ctx);
	}

	@Test
	public void downloadsEveryPage() throws Exception {
		assertEquals(0, download("111111"));
		assertEquals(TestSupport.dayLines("20261201"), Files.readAllLines(file.toPath()));
		String xml = TestSupport.field(ctx, "CHKXML");
		// CURPAGE equal to PAGECOUNT shows that the component kept requesting pages up to the last
		// one.
		assertTrue(xml.contains("<CURPAGE>4</CURPAGE><PAGECOUNT>4</PAGECOUNT>"));
		assertTrue(xml.contains("<ORDERID>CCB2026120100010</ORDERID>"));
	}

	@Test
	public void wrongQueryPasswordFailsWithoutFile() throws Exception {
		assertEquals(-1, download("000000"));
		// Besides the -1 return, a refused query leaves "0" in the FLAG field.
		assertEquals("0", TestSupport.field(ctx, "FLAG"));
		assertFalse(file.exists());
	}

	// a bank that gives the first of two pages and refuses the second
	@Test
	public void refusedLaterPageFailsWithoutFile() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The body is matched as raw form text, so page 1 is recognised only when another
			// field follows PAGE=1. Any other request gets 0130Z2, the code CCBBankServer uses for
			// a wrong query password.
			boolean first = new String(exchange.getRequestBody().readAllBytes(), "ISO-8859-1").contains("&PAGE=1&");
			byte[] body = (first ? "<DOCUMENT><RETURN_CODE>000000</RETURN_CODE><CURPAGE>1</CURPAGE><PAGECOUNT>2"
					+ "</PAGECOUNT><QUERYORDER><ORDERID>CCB2026120100001</ORDERID></QUERYORDER></DOCUMENT>"
					: "<DOCUMENT><RETURN_CODE>0130Z2</RETURN_CODE></DOCUMENT>").getBytes("GBK");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			HiATLParam args = args("111111");
			args.put("HttpUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
			assertEquals(-1, new CCBKTGetChkFile().execute(args, ctx));
			// Page 1 was accepted, so this checks that an accepted first page is not written to a
			// file when a later page fails.
			assertFalse(file.exists());
		} finally {
			server.stop(0);
		}
	}
}
