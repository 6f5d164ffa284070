// Stand-in for the transaction platform's HiATLParam: the parameters that a transaction
// configures for a component, by name.
package com.brinofen.hilib;

import java.util.HashMap;
import java.util.Map;

public class HiATLParam {
	private Map<String, String> params = new HashMap<String, String>();

	public void put(String name, String value) {
		params.put(name, value);
	}

	public String get(String name) {
		return params.get(name);
	}
}
