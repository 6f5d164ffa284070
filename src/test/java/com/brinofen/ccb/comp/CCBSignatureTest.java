/*
 * Checks that CCBSignature returns 0 and sets MAC to the MD5 hex of the order text written out
 * below. With an empty ORDERID it must return -1 and set no MAC.
 */
package com.brinofen.ccb.comp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brinofen.message.HiMessageContext;

import org.junit.Test;

public class CCBSignatureTest {
	/**
	 * The hashed text puts TXCODE after CURCODE and writes the absent REMARK1, TYPE, PUB and so on
	 * as "null", so it follows neither this array's order nor only the given pairs. ORDERID must
	 * stay at index 4 for emptyOrderIdFails.
	 */
	private static final String[] ORDER = { "MERCHANTID=105430148140026", "POSID=100001441", "BRANCHID=430000000",
			"TXCODE=520100", "ORDERID=CCB0001", "PAYMENT=0.01", "CURCODE=01", "MACETF=MAC" };

	@Test
	public void macIsMd5OfOrderText() throws Exception {
		HiMessageContext ctx = new HiMessageContext();
		assertEquals(0, new CCBSignature().execute(TestSupport.of(ORDER), ctx));
		// md5sum of "MERCHANTID=105430148140026&POSID=100001441&BRANCHID=430000000&ORDERID=CCB0001&PAYMENT=0.01
		// &CURCODE=01&TXCODE=520100&REMARK1=null&REMARK2=null&TYPE=null&PUB=null&GATEWAY=null&CLIENTIP=null
		// &REGINFO=null&PROINFO=null&REFERER=null" (one line)
		assertEquals("8a4aa419512555b7c380af5aad0d2725", TestSupport.field(ctx, "MAC"));
	}

	@Test
	public void emptyOrderIdFails() throws Exception {
		// The clone keeps the shared ORDER intact for the other test.
		String[] order = ORDER.clone();
		order[4] = "ORDERID=";
		HiMessageContext ctx = new HiMessageContext();
		assertEquals(-1, new CCBSignature().execute(TestSupport.of(order), ctx));
		assertNull(TestSupport.field(ctx, "MAC"));
	}
}
