// Stand-in for the transaction platform's HiMessage: a message with its ETF body.
package com.brinofen.message;

public class HiMessage {
	private HiETF etfBody = new HiETF();

	public HiETF getETFBody() {
		return etfBody;
	}
}
