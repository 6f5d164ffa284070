package com.brinofen.ccb.comp;

import com.brinofen.hilib.HiATLParam;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.HexFormat;

// Builds a component's parameters from NAME=value pairs, as the runner does, and signs as the bank.
class TestParams {
	static HiATLParam of(String... pairs) {
		HiATLParam args = new HiATLParam();
		for (String pair : pairs) {
			int eq = pair.indexOf('=');
			args.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		return args;
	}

	static String sign(PrivateKey key, String text) throws Exception {
		Signature signature = Signature.getInstance("MD5withRSA");
		signature.initSign(key);
		signature.update(text.getBytes("GBK"));
		return HexFormat.of().formatHex(signature.sign());
	}
}
