package com.brinofen.ccb.comp;

import static org.junit.Assert.assertEquals;

import ccb.bank.CCBBankServer;

import com.brinofen.message.HiMessageContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SendingCashReturnWLPTTest {
	private CCBBankServer bank;

	@Before
	public void startBank() throws Exception {
		bank = TestSupport.startBank();
	}

	@After
	public void stopBank() throws Exception {
		bank.stop();
	}

	// refunds MONEY of CCB2026120100004: 260.00 paid, 60.00 refunded before
	private HiMessageContext refund(String money) throws Exception {
		HiMessageContext ctx = new HiMessageContext();
		assertEquals(0, new SendingCashReturnWLPT().execute(TestSupport.of("REQUESTSN=20261210002",
				"CUSTID=105430148140026", "USERID=105430148140026-001", "PASSWORD=111111", "TXCODE=5W1004",
				"MONEY=" + money, "ORDER=CCB2026120100004", "WLPT_HOST=127.0.0.1", "WLPT_PORT=" + bank.getWlptPort(),
				"TIMEOUT=3000"), ctx));
		return ctx;
	}

	@Test
	public void refundsPartOfAnOrder() throws Exception {
		assertEquals("000000", TestSupport.field(refund("150.00"), "payCode"));
	}

	@Test
	public void refusesMoreThanIsLeft() throws Exception {
		HiMessageContext ctx = refund("200.01");
		assertEquals("0130Z9", TestSupport.field(ctx, "payCode"));
		assertEquals("MONEY is not a positive amount within what is left of the order",
				TestSupport.field(ctx, "payMsg"));
	}
}
