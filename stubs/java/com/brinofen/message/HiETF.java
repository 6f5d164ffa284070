// Stand-in for the transaction platform's HiETF: the message body's named fields.
package com.brinofen.message;

import java.util.LinkedHashMap;
import java.util.Map;

public class HiETF {
	private Map<String, String> childValues = new LinkedHashMap<String, String>();

	public void setChildValue(String name, String value) {
		childValues.put(name, value);
	}

	// the fields in the order they were first set
	public Map<String, String> getChildValues() {
		return childValues;
	}
}
