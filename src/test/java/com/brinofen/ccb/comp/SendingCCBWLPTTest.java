package com.brinofen.ccb.comp;

import static org.junit.Assert.assertEquals;

import ccb.bank.CCBBankServer;

import com.brinofen.message.HiMessageContext;

import java.net.ServerSocket;

import org.junit.Test;

public class SendingCCBWLPTTest {
	private static HiMessageContext pay(int wlptPort) throws Exception {
		HiMessageContext ctx = new HiMessageContext();
		assertEquals(0, new SendingCCBWLPT().execute(TestSupport.of("RequestSn=20261210001",
				"MerchantId=105430148140026", "UserId=105430148140026-001", "PassWord=111111", "TxCode=520200",
				"AuthId=201011118888888", "OrderId=CCB2026121000001", "BranchId=430000000", "CurCode=01",
				"PayMent=25.00", "PostId=100001441", "Pub32=30819d300d06092a864886f70d0101", "WLPT_HOST=127.0.0.1",
				"WLPT_PORT=" + wlptPort, "TIMEOUT=3000"), ctx));
		return ctx;
	}

	@Test
	public void paysOnceForAnOrder() throws Exception {
		CCBBankServer bank = TestSupport.startBank();
		try {
			assertEquals("000000", TestSupport.field(pay(bank.getWlptPort()), "payCode"));
			HiMessageContext again = pay(bank.getWlptPort());
			assertEquals("0130Z7", TestSupport.field(again, "payCode"));
			assertEquals("order CCB2026121000001 exists", TestSupport.field(again, "payMsg"));
		} finally {
			bank.stop();
		}
	}

	@Test
	public void nothingListeningIsAConnectionFailure() throws Exception {
		ServerSocket free = new ServerSocket(0);
		free.close();
		HiMessageContext ctx = pay(free.getLocalPort());
		assertEquals("hiccb_Error001", TestSupport.field(ctx, "payCode"));
		assertEquals("Connection WLPT Failure!", TestSupport.field(ctx, "payMsg"));
	}
}
