/*
 * Tests SendingCashReturnWLPT, a refund over a WLPT socket. Against CCBBankServer, refunding
 * 150.00 on order CCB2026120100004 succeeds and 200.01 is refused with 0130Z9. The request must
 * end with empty SIGN_INFO and SIGNCERT, and a silent peer gives payCode hiccb_Error001 with a
 * timeout message.
 */
package com.brinofen.ccb.comp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ccb.bank.CCBBankServer;

import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiMessageContext;

import org.junit.Test;

public class SendingCashReturnWLPTTest {
	// refunds MONEY of CCB2026120100004: 260.00 paid, 60.00 refunded before
	private static HiATLParam args(int wlptPort, String money) {
		return TestSupport.of("REQUESTSN=20261210002", "CUSTID=105430148140026", "USERID=105430148140026-001",
				"PASSWORD=111111", "TXCODE=5W1004", "MONEY=" + money, "ORDER=CCB2026120100004", "WLPT_HOST=127.0.0.1",
				"WLPT_PORT=" + wlptPort, "TIMEOUT=3000");
	}

	private static HiMessageContext refund(HiATLParam args) throws Exception {
		HiMessageContext ctx = new HiMessageContext();
		assertEquals(0, new SendingCashReturnWLPT().execute(args, ctx));
		return ctx;
	}

	/**
	 * Each call starts a new bank that reloads the orders file, so refunds made in one test do not
	 * use up what is left for another.
	 */
	private static HiMessageContext refund(String money) throws Exception {
		CCBBankServer bank = TestSupport.startBank();
		try {
			return refund(args(bank.getWlptPort(), money));
		} finally {
			bank.stop();
		}
	}

	@Test
	public void refundsPartOfAnOrder() throws Exception {
		assertEquals("000000", TestSupport.field(refund("150.00"), "payCode"));
	}

	@Test
	public void refusesMoreThanIsLeft() throws Exception {
		// 260.00 paid less 60.00 refunded leaves 200.00. 200.01 compares greater and is refused,
		// while 150.00 in refundsPartOfAnOrder fits.
		HiMessageContext ctx = refund("200.01");
		assertEquals("0130Z9", TestSupport.field(ctx, "payCode"));
		assertEquals("MONEY is not a positive amount within what is left of the order",
				TestSupport.field(ctx, "payMsg"));
	}

	@Test
	public void sendsAbsentSignFieldsEmpty() throws Exception {
		TestSupport.WlptPeer peer = new TestSupport.WlptPeer(
				"<TX><RETURN_CODE>000000</RETURN_CODE><RETURN_MSG>success</RETURN_MSG></TX>");
		// The returned context is not needed here, since only the bytes the peer received are
		// checked.
		refund(args(peer.server.getLocalPort(), "150.00"));
		peer.join();
		assertTrue(peer.request.contains("</TX_INFO><SIGN_INFO></SIGN_INFO><SIGNCERT></SIGNCERT></TX>"));
	}

	@Test(timeout = 10000)
	public void silentBankTimesOut() throws Exception {
		TestSupport.WlptPeer peer = new TestSupport.WlptPeer(null);
		HiATLParam args = args(peer.server.getLocalPort(), "150.00");
		// 500 ms is well under the 10000 ms JUnit limit, so a working timeout ends the call long
		// before the test is stopped.
		args.put("TIMEOUT", "500");
		HiMessageContext ctx = refund(args);
		assertEquals("hiccb_Error001", TestSupport.field(ctx, "payCode"));
		assertEquals("System Warning ：Connection TimeOut!", TestSupport.field(ctx, "payMsg"));
	}
}
