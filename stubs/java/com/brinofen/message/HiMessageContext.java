// Stand-in for the transaction platform's HiMessageContext: holds the message being processed.
package com.brinofen.message;

public class HiMessageContext {
	private HiMessage currentMsg = new HiMessage();

	public HiMessage getCurrentMsg() {
		return currentMsg;
	}
}
