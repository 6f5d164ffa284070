/*
 * Computes an MD5 digest over payment-order fields and stores it in the message body. execute
 * reads the order fields from the ATL parameters and joins them into one key=value string in a
 * fixed order. It hashes that string with MD5 and turns the digest into lower-case hex through
 * bintoascii. The hex is written to the ETF child named by the MACETF parameter. It returns 0 on
 * success and -1 when any step inside the try block throws, and the digest is computed before the
 * target field name is read.
 */
package com.brinofen.ccb.comp;

import com.brinofen.atc.common.HiArgUtils;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CCBSignature {

    /**
     * Each constant serves both as the parameter lookup name and as the key written into the
     * hashed text, so renaming one changes both the lookup and the digest.
     */
    private static String PARAMS_MERCHANTID = "MERCHANTID";
    private static String PARAMS_POSID = "POSID";
    private static String PARAMS_BRANCHID = "BRANCHID";
    private static String PARAMS_ORDERID = "ORDERID";
    private static String PARAMS_PAYMENT = "PAYMENT";
    private static String PARAMS_CURCODE = "CURCODE";
    private static String PARAMS_REMARK1 = "REMARK1";
    private static String PARAMS_REMARK2 = "REMARK2";
    private static String PARAMS_TXCODE = "TXCODE";
    private static String PARAMS_MAC = "MACETF";
    private static String PARAMS_TYPE = "TYPE";
    private static String PARAMS_PUB = "PUB";
    private static String PARAMS_GATEWAY = "GATEWAY";
    private static String PARAMS_CLIENTIP = "CLIENTIP";
    private static String PARAMS_REGINFO = "REGINFO";
    private static String PARAMS_PROINFO = "PROINFO";
    private static String PARAMS_REFERER = "REFERER";
    private static int RETURNCODE_FAILURE_N1 = -1;
    private static int RETURNCODE_SUCCESS_0 = 0;

    public int execute(HiATLParam args, HiMessageContext ctx) throws HiException {
        HiMessage msg = ctx.getCurrentMsg();
        Logger log = HiLog.getLogger(msg);
        HiETF rootEtf = msg.getETFBody();
        String MERCHANTID, POSID, BRANCHID, ORDERID, PAYMENT, CURCODE, REMARK1, REMARK2, TXCODE, TYPE, PUB, GATEWAY, CLIENTIP, REGINFO, PROINFO, REFERER;
        String strPlain = "";
        try {
            // These seven fields use getStringNotNull, and anything it throws is caught below and
            // turns into -1.
            MERCHANTID = HiArgUtils.getStringNotNull(args, PARAMS_MERCHANTID);
            POSID = HiArgUtils.getStringNotNull(args, PARAMS_POSID);
            BRANCHID = HiArgUtils.getStringNotNull(args, PARAMS_BRANCHID);
            TXCODE = HiArgUtils.getStringNotNull(args, PARAMS_TXCODE);

            ORDERID = HiArgUtils.getStringNotNull(args, PARAMS_ORDERID);
            PAYMENT = HiArgUtils.getStringNotNull(args, PARAMS_PAYMENT);
            CURCODE = HiArgUtils.getStringNotNull(args, PARAMS_CURCODE);

            // The optional fields use args.get. If a value comes back null, string concatenation
            // writes the text "null" into the hashed string.
            REMARK1 = args.get(PARAMS_REMARK1);
            REMARK2 = args.get(PARAMS_REMARK2);
            TYPE = args.get(PARAMS_TYPE);
            PUB = args.get(PARAMS_PUB);
            GATEWAY = args.get(PARAMS_GATEWAY);
            CLIENTIP = args.get(PARAMS_CLIENTIP);
            REGINFO = args.get(PARAMS_REGINFO);

            PROINFO = args.get(PARAMS_PROINFO);

            REFERER = args.get(PARAMS_REFERER);

            // Sixteen pairs in a fixed order, with TXCODE after CURCODE and before REMARK1, e.g.
            // MERCHANTID=M&POSID=P&BRANCHID=B&...&REFERER=R. Any change to the order, the keys or
            // the separators changes the digest.
            strPlain = PARAMS_MERCHANTID + "=" + MERCHANTID + "&" + PARAMS_POSID + "=" + POSID + "&" + PARAMS_BRANCHID + "="
                     + BRANCHID + "&" + PARAMS_ORDERID + "=" + ORDERID + "&" + PARAMS_PAYMENT + "=" + PAYMENT + "&"
                     + PARAMS_CURCODE + "=" + CURCODE + "&" + PARAMS_TXCODE + "=" + TXCODE + "&" + PARAMS_REMARK1 + "="
                     + REMARK1 + "&" + PARAMS_REMARK2 + "=" + REMARK2 + "&" + PARAMS_TYPE + "=" + TYPE + "&" + PARAMS_PUB
                     + "=" + PUB + "&" + PARAMS_GATEWAY + "=" + GATEWAY + "&" + PARAMS_CLIENTIP + "=" + CLIENTIP + "&"
                     + PARAMS_REGINFO + "=" + REGINFO + "&" + PARAMS_PROINFO + "=" + PROINFO + "&" + PARAMS_REFERER + "="
                     + REFERER;

            if (log.isInfoEnabled()) {
                log.info("\u01e9\ufffd\ufffd\u052d\ufffd\ufffd:" + strPlain);
            }
            // Yields 32 lowercase hex characters, or an empty string if MessageDigest has no MD5
            // provider.
            String MacCode = MD5(strPlain);

            if (log.isInfoEnabled()) {
                log.info("\u01e9\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd:" + MacCode);
            }

            // MACETF supplies the name of the body field to fill, so the digest is stored under a
            // caller-chosen name rather than a fixed one.
            String MacCodeETF = HiArgUtils.getStringNotNull(args, PARAMS_MAC);

            // sets ETF
            rootEtf.setChildValue(MacCodeETF, MacCode);

            if (log.isInfoEnabled()) {
                log.info("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u01e9\ufffd\ufffd\ufffd\ufffd:" + MacCode);
            }
            return RETURNCODE_SUCCESS_0;
        } catch (Exception ex) {
            // Any exception from the parameter reads, the hashing or setChildValue is printed and
            // logged here, and the method returns -1 instead of propagating it.
            ex.printStackTrace();
            if (log.isErrorEnabled()) {
                log.error("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u01e9\ufffd\ufffd\u02a7\ufffd\ufffd:", ex);
            }
            return RETURNCODE_FAILURE_N1;
        }

    }

    // lower-case hex encoding of the bytes
    public String bintoascii(byte[] bySourceByte) {
        // Each byte yields exactly two characters, high nibble first, so a 16-byte MD5 digest
        // becomes a 32-character string.
        String result = "";
        char high;
        char low;
        char tmp;
        byte tb;

        int len = bySourceByte.length;
        for (int i = 0; i < len; i++) {
            tb = bySourceByte[i];
            // The byte is sign-extended to int, and the unsigned shift followed by the 0x0f mask
            // keeps only its high nibble. For example, byte 0xA5 (-91) gives high nibble 10, which
            // becomes 'a', and low nibble 5, which becomes '5', producing "a5".
            tmp = (char) ((tb >>> 4) & 0x000f);
            if (tmp >= 10)
                high = (char) ('a' + tmp - 10);
            else
                high = (char) ('0' + tmp);
            result += high;
            tmp = (char) (tb & 0x000f);
            if (tmp >= 10)
                low = (char) ('a' + tmp - 10);
            else
                low = (char) ('0' + tmp);
            result += low;
        }
        return result;
    }

    /**
     * Hashes the bytes of the text in the platform default charset, so non-ASCII field values can
     * hash differently under different default encodings. When MD5 is unavailable, the exception
     * is printed and an empty string is returned.
     */
    private String MD5(String plainText) {

        String result = "";

        try {
           MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(plainText.getBytes());

            byte byteMD5[] = md.digest();
            result = bintoascii(byteMD5);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;

    }

    public static void main(String[] args) {

    }

}
