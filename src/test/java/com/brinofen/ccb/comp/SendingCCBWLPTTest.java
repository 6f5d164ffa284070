/*
 * Drives SendingCCBWLPT, a payment over a WLPT socket, against CCBBankServer and
 * TestSupport.WlptPeer. A first payment for an order gets 000000, and a repeat gets 0130Z7. The
 * request is sent in GB2312 with any optional field that was not given left empty. A closed port
 * and a silent peer each give payCode hiccb_Error001 with their own payMsg. In every case execute
 * is expected to return 0, with the outcome only in payCode and payMsg.
 */
package com.brinofen.ccb.comp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ccb.bank.CCBBankServer;

import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiMessageContext;

import java.net.ServerSocket;

import org.junit.Test;

public class SendingCCBWLPTTest {
	private static HiATLParam args(int wlptPort) {
		return TestSupport.of("RequestSn=20261210001", "MerchantId=105430148140026", "UserId=105430148140026-001",
				"PassWord=111111", "TxCode=520200", "AuthId=201011118888888", "OrderId=CCB2026121000001",
				"BranchId=430000000", "CurCode=01", "PayMent=25.00", "PostId=100001441",
				"Pub32=30819d300d06092a864886f70d0101", "WLPT_HOST=127.0.0.1", "WLPT_PORT=" + wlptPort,
				"TIMEOUT=3000");
	}

	private static HiMessageContext pay(HiATLParam args) throws Exception {
		HiMessageContext ctx = new HiMessageContext();
		// Failures are asserted through payCode, not through the return value, so the return must
		// be 0 even when the connection fails.
		assertEquals(0, new SendingCCBWLPT().execute(args, ctx));
		return ctx;
	}

	@Test
	public void paysOnceForAnOrder() throws Exception {
		CCBBankServer bank = TestSupport.startBank();
		try {
			assertEquals("000000", TestSupport.field(pay(args(bank.getWlptPort())), "payCode"));
			// Both payments go to the same bank, whose order book lives in memory, so the first
			// payment's order makes the second one a duplicate.
			HiMessageContext again = pay(args(bank.getWlptPort()));
			assertEquals("0130Z7", TestSupport.field(again, "payCode"));
			assertEquals("order CCB2026121000001 exists", TestSupport.field(again, "payMsg"));
		} finally {
			bank.stop();
		}
	}

	// the request is in GB2312, as its header declares, and the optional fields not given are empty
	@Test
	public void sendsGB2312WithAbsentFieldsEmpty() throws Exception {
		TestSupport.WlptPeer peer = new TestSupport.WlptPeer(
				"<TX><RETURN_CODE>000000</RETURN_CODE><RETURN_MSG>success</RETURN_MSG></TX>");
		HiATLParam args = args(peer.server.getLocalPort());
		args.put("Rme1", "建行");
		assertEquals("000000", TestSupport.field(pay(args), "payCode"));
		// join waits for the peer thread, so request has been filled in before it is read.
		peer.join();
		// The peer decodes with GB2312, so the Chinese text arrives intact only if the component
		// encoded it the same way.
		assertTrue(peer.request.contains("<REM1>建行</REM1><REM2></REM2>"));
		assertTrue(peer.request.contains("<MAC></MAC></TX_INFO><SIGN_INFO></SIGN_INFO><SIGNCERT></SIGNCERT></TX>"));
	}

	@Test
	public void nothingListeningIsAConnectionFailure() throws Exception {
		// Binding port 0 and closing it gives a port that was just free, so the connect is
		// expected to be refused.
		ServerSocket free = new ServerSocket(0);
		free.close();
		HiMessageContext ctx = pay(args(free.getLocalPort()));
		assertEquals("hiccb_Error001", TestSupport.field(ctx, "payCode"));
		assertEquals("Connection WLPT Failure!", TestSupport.field(ctx, "payMsg"));
	}

	@Test(timeout = 10000)
	public void silentBankTimesOut() throws Exception {
		TestSupport.WlptPeer peer = new TestSupport.WlptPeer(null);
		HiATLParam args = args(peer.server.getLocalPort());
		// The peer blocks in read without answering, so the component's 500 ms timeout has to
		// fire. The JUnit timeout of 10000 ms stops the test if the component waits forever
		// instead.
		args.put("TIMEOUT", "500");
		HiMessageContext ctx = pay(args);
		assertEquals("hiccb_Error001", TestSupport.field(ctx, "payCode"));
		assertEquals("System Warning ：Connection TimeOut!", TestSupport.field(ctx, "payMsg"));
	}
}
