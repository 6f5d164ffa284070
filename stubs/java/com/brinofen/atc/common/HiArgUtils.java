// Stand-in for the transaction platform's HiArgUtils: reads a required component parameter.
package com.brinofen.atc.common;

import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;

public class HiArgUtils {
	public static String getStringNotNull(HiATLParam args, String name) throws HiException {
		String value = args.get(name);
		if (value == null || "".equals(value)) {
			throw new HiException("parameter " + name + " is missing or empty");
		}
		return value;
	}
}
