// Stand-in for CCB's SDK class CCBSign.RSASig: checks the bank's MD5withRSA signature over the
// GBK bytes of a text, with the public key given as the hex of its DER X.509 encoding.
package CCBSign;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.HexFormat;

public class RSASig {
	private String publicKey;

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	// false for a wrong or malformed signature or key
	public boolean verifySigature(String sign, String src) {
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(HexFormat.of().parseHex(publicKey)));
			Signature signature = Signature.getInstance("MD5withRSA");
			signature.initVerify(key);
			signature.update(src.getBytes("GBK"));
			return signature.verify(HexFormat.of().parseHex(sign));
		} catch (Exception e) {
			return false;
		}
	}
}
