// Stand-in for the transaction platform's part: loads a component by its class name, hands it the
// parameters given as NAME=value and a new message, calls execute and prints what it returned and
// set.
package com.brinofen.atc;

import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiMessageContext;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Map;

public class HiComponentRunner {
	// the parameters from NAME=value pairs, split at the first '='
	public static HiATLParam params(String... pairs) {
		HiATLParam params = new HiATLParam();
		for (String pair : pairs) {
			int eq = pair.indexOf('=');
			params.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		return params;
	}

	public static void main(String[] args) throws Exception {
		HiATLParam params = params(Arrays.copyOfRange(args, 1, args.length));
		HiMessageContext ctx = new HiMessageContext();
		Object component = Class.forName(args[0]).getDeclaredConstructor().newInstance();
		Object ret;
		try {
			ret = component.getClass().getMethod("execute", HiATLParam.class, HiMessageContext.class)
					.invoke(component, params, ctx);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof HiException) {
				System.out.println(e.getCause());
				System.exit(1);
			}
			throw e;
		}
		System.out.println("return=" + ret);
		for (Map.Entry<String, String> field : ctx.getCurrentMsg().getETFBody().getChildValues().entrySet()) {
			System.out.println(field.getKey() + "=" + field.getValue());
		}
	}
}
