// Stand-in for the transaction platform's Logger: writes each line to standard error with the
// logger's name.
package com.brinofen.hilog4j;

public class Logger {
	private String name;

	Logger(String name) {
		this.name = name;
	}

	public boolean isInfoEnabled() {
		return true;
	}

	public boolean isErrorEnabled() {
		return true;
	}

	public void info(Object msg) {
		System.err.println("[" + name + "] INFO " + msg);
	}

	public void error(Object msg) {
		System.err.println("[" + name + "] ERROR " + msg);
	}

	public void error(Object msg, Throwable t) {
		error(msg + " " + t);
	}
}
