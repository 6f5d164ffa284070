// Stand-in for the transaction platform's part: loads a component by its class name, hands it the
// parameters given as NAME=value and a new message, calls execute and prints what it returned and
// set.
package com.brinofen.atc;

import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiMessageContext;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

public class HiComponentRunner {
	public static void main(String[] args) throws Exception {
		HiATLParam params = new HiATLParam();
		for (int i = 1; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			params.put(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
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
