// Stand-in for the transaction platform's HiLog: hands out loggers by trace file or message.
package com.brinofen.hilog4j;

import com.brinofen.message.HiMessage;

public class HiLog {
	public static Logger getLogger(String traceFile) {
		return new Logger(traceFile);
	}

	public static Logger getLogger(HiMessage msg) {
		return new Logger("message");
	}
}
