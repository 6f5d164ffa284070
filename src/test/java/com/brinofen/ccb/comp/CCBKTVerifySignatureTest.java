/*
 * Tests CCBKTVerifySignature. The signature from CCBKTVerifySignature.main verifies under its key
 * with ACCREDIT_FLAG 0. For flag 1, a freshly generated RSA key signs only the merchant, flag and
 * authorization id. The sample fails once one hex digit is changed or the flag is 2.
 */
package com.brinofen.ccb.comp;

import static org.junit.Assert.assertEquals;

import com.brinofen.message.HiMessageContext;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.HexFormat;

import org.junit.Test;

public class CCBKTVerifySignatureTest {
	// the sample of CCBKTVerifySignature.main
	private static final String SIGN = "117e53f99dff1676f1bd87f03c819d6cf7773f407effff902733667004697c80a047adf0cd1dcabb2da33f56af991a929e006f8be853c0dd3edf79c1e13d2e77b8364b3e8a5fd214bfee1bc40342906ea59077799c840065b1bc38e2d16046aff2991dadf79af9b314e2bc7e06f417ccd43405ffbe62c443e127d51cb6104dc3";
	private static final String PUB = "30819d300d06092a864886f70d010101050003818b0030818702818100c11e06ed3e732628604c18106bd141b39c3a3ff372a9a76919484b859c2f567bf14f377dbab88dbb21096a15cdac78d2c9238ff6adb9b11bd97e0df8957cb9f30e6fd12e87aabe6284254d7fa20a9b494dcdb1b724ad57e1369608173775ffb71037bbf686786ba1804bb4f767a84f4dd1edfada7c42b790e605b177330abeb1020111";

	private int verify(String sign, String flag) throws Exception {
		return verify(sign, PUB, flag);
	}

	private int verify(String sign, String pub, String flag) throws Exception {
		return new CCBKTVerifySignature().execute(TestSupport.of("SIGN=" + sign, "pub=" + pub,
				"MERCHENT_ID=105430148140026", "ACCREDIT_FLAG=" + flag, "ACCREDIT_ID=164000000403", "TX_QUOTA=200",
				"TX_DATE=1000"), new HiMessageContext());
	}

	@Test
	public void bankSampleVerifies() throws Exception {
		assertEquals(0, verify(SIGN, "0"));
	}

	@Test
	public void cancelledAuthorizationSignsOnlyItsId() throws Exception {
		KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		// verify also passes TX_QUOTA and TX_DATE, but they are absent from this text, so a 0
		// result shows that flag 1 leaves them out of what is signed. TestSupport.sign uses
		// MD5withRSA over the GBK bytes and returns hex.
		String sign = TestSupport.sign(pair.getPrivate(),
				"MERCHENT_ID=105430148140026&ACCREDIT_FLAG=1&ACCREDIT_ID=164000000403");
		assertEquals(0, verify(sign, HexFormat.of().formatHex(pair.getPublic().getEncoded()), "1"));
	}

	@Test
	public void alteredSignOrUnknownFlagFails() throws Exception {
		// SIGN begins with '1', so putting '0' in its place alters the signature while keeping its
		// length.
		assertEquals(-1, verify("0" + SIGN.substring(1), "0"));
		// The same signature and fields that verify with flag 0 must fail when the flag is 2.
		assertEquals(-1, verify(SIGN, "2"));
	}
}
