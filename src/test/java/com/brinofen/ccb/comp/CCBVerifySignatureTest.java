/*
 * Tests CCBVerifySignature with an RSA key generated for each run. The hex of the public key is
 * written into the private static CCBPUBKEY by reflection. Texts built as the bank builds them are
 * then signed, once with and once without ACC_TYPE, and each must verify (0). A tampered signature
 * must return -1.
 */
package com.brinofen.ccb.comp;

import static org.junit.Assert.assertEquals;

import com.brinofen.message.HiMessageContext;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.HexFormat;

import org.junit.BeforeClass;
import org.junit.Test;

public class CCBVerifySignatureTest {
	private static KeyPair bank;

	// only the bank holds the private key of CCBPUBKEY: the test puts in its own key
	@BeforeClass
	public static void setBankKey() throws Exception {
		bank = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		Field field = CCBVerifySignature.class.getDeclaredField("CCBPUBKEY");
		field.setAccessible(true);
		// The field is static, so set takes a null target, and the new key stays for the rest of
		// the JVM, not only this class.
		field.set(null, HexFormat.of().formatHex(bank.getPublic().getEncoded()));
	}

	private int verify(String sign, String accType) throws Exception {
		return new CCBVerifySignature().execute(TestSupport.of("POSID=100001441", "BRANCHID=430000000",
				"ORDERID=0100001346", "PAYMENT=0.10", "CURCODE=01", "ACC_TYPE=" + accType, "SUCCESS=Y",
				"SIGN=" + sign), new HiMessageContext());
	}

	// the signed text as the bank builds it, ACC_TYPE only when present
	private static String text(String accType) {
		// accType is spliced in between REMARK2 and SUCCESS. The second case passes ACC_TYPE=""
		// and signs a text with no ACC_TYPE pair at all, so an empty value must drop the pair
		// rather than sign "&ACC_TYPE=".
		return "POSID=100001441&BRANCHID=430000000&ORDERID=0100001346&PAYMENT=0.10&CURCODE=01&REMARK1=null"
				+ "&REMARK2=null" + accType + "&SUCCESS=Y&TYPE=null&REFERER=null&CLIENTIP=null";
	}

	@Test
	public void resultWithAndWithoutAccTypeVerifies() throws Exception {
		assertEquals(0, verify(TestSupport.sign(bank.getPrivate(), text("&ACC_TYPE=12")), "12"));
		assertEquals(0, verify(TestSupport.sign(bank.getPrivate(), text("")), ""));
	}

	@Test
	public void alteredSignFails() throws Exception {
		String sign = TestSupport.sign(bank.getPrivate(), text(""));
		// Dropping the first byte's two hex digits and appending "00" keeps the length but changes
		// the signed bytes.
		assertEquals(-1, verify(sign.substring(2) + "00", ""));
	}
}
