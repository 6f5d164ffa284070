// Stand-in for the transaction platform's checked HiException.
package com.brinofen.exception;

public class HiException extends Exception {
	public HiException(String message) {
		super(message);
	}
}
