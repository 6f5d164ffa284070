/*
 * Verifies an RSA signature on a payment-result notice. execute reads the order, status and
 * signature fields from the ATL parameters, rebuilds the signed key=value string and checks SIGN
 * against it with RSASig, using the class's fixed public key. ACC_TYPE appears in that string only
 * when its value is non-blank. It returns 0 only when verification succeeds, and a false result or
 * any exception while reading or verifying ends in -1. main checks a fixed signature and text
 * against a different fixed key and prints the boolean.
 */
package com.brinofen.ccb.comp;

import CCBSign.RSASig;

import com.brinofen.atc.common.HiArgUtils;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;

public class CCBVerifySignature {
    /**
     * Hex-encoded public key used by every execute call. Callers cannot pass a key of their own.
     */
    private static String CCBPUBKEY = "30819d300d06092a864886f70d010101050003818b0030818702818100cfa03474c35b29e66c356c60ec66df15e58d8a0258d46363ba7822c0fef8d3738d08b2164580472059f663ef3d8a0f0795025483d87683c0aa5cde64ec460cee9b3dfe971ed93a3f73352c206f29f1087c0e39f51b43a191b5fff1c3e7533aa5df828f25e08919fde33d0687024482149acb82316954df58cb3d1e092d5d2fab020111";

    /**
     * Each constant serves both as the parameter lookup name and as the key written into the
     * signed text.
     */
    private static String PARAMS_POSID = "POSID";
    private static String PARAMS_BRANCHID = "BRANCHID";
    private static String PARAMS_ORDERID = "ORDERID";
    private static String PARAMS_PAYMENT = "PAYMENT";
    private static String PARAMS_CURCODE = "CURCODE";
    private static String PARAMS_REMARK1 = "REMARK1";
    private static String PARAMS_REMARK2 = "REMARK2";
    private static String PARAMS_ACCTYPE = "ACC_TYPE";
    private static String PARAMS_SUCCESS = "SUCCESS";
    private static String PARAMS_TYPE = "TYPE";
    private static String PARAMS_REFERER = "REFERER";
    private static String PARAMS_CLIENTIP = "CLIENTIP";
    private static String PARAMS_SIGN = "SIGN";

    private static int RETURNCODE_FAILURE_N1 = -1;
    private static int RETURNCODE_SUCCESS_0 = 0;

    public int execute(HiATLParam args, HiMessageContext ctx) throws HiException {
        HiMessage msg = ctx.getCurrentMsg();
        Logger log = HiLog.getLogger(msg);
        try {
            String POSID, BRANCHID, ORDERID, PAYMENT, CURCODE, REMARK1, REMARK2, ACCTYPE, SUCCESS, TYPE, REFERER, CLIENTIP, SIGN;
            // POSID, BRANCHID, ORDERID, PAYMENT, CURCODE, SUCCESS and SIGN use getStringNotNull,
            // and any exception it raises is caught below and yields -1.
            POSID = HiArgUtils.getStringNotNull(args, PARAMS_POSID);
            BRANCHID = HiArgUtils.getStringNotNull(args, PARAMS_BRANCHID);
            ORDERID = HiArgUtils.getStringNotNull(args, PARAMS_ORDERID);
            PAYMENT = HiArgUtils.getStringNotNull(args, PARAMS_PAYMENT);
            CURCODE = HiArgUtils.getStringNotNull(args, PARAMS_CURCODE);
            // REMARK1, REMARK2, ACC_TYPE, TYPE, REFERER and CLIENTIP use args.get. A null among
            // them, other than ACC_TYPE, is written as the text "null" when concatenated.
            REMARK1 = args.get(PARAMS_REMARK1);
            REMARK2 = args.get(PARAMS_REMARK2);
            ACCTYPE = args.get(PARAMS_ACCTYPE);
            SUCCESS = HiArgUtils.getStringNotNull(args, PARAMS_SUCCESS);
            TYPE = args.get(PARAMS_TYPE);
            REFERER = args.get(PARAMS_REFERER);
            CLIENTIP = args.get(PARAMS_CLIENTIP);
            SIGN = HiArgUtils.getStringNotNull(args, PARAMS_SIGN);

            StringBuffer plainBuf = new StringBuffer();
            if (log.isInfoEnabled()) {
                log.info("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffdACC_TYPE:" + ACCTYPE);
            }

            // ACC_TYPE is part of the signed text only when present
            if (ACCTYPE != null && !ACCTYPE.trim().equals("")) {
                // Order with ACC_TYPE is POSID, BRANCHID, ORDERID, PAYMENT, CURCODE, REMARK1,
                // REMARK2, ACC_TYPE, SUCCESS, TYPE, REFERER, CLIENTIP, e.g.
                // ...&REMARK2=x&ACC_TYPE=12&SUCCESS=Y&TYPE=t&REFERER=r&CLIENTIP=c.
                plainBuf.append(PARAMS_POSID + "=" + POSID);
                plainBuf.append("&" + PARAMS_BRANCHID + "=" + BRANCHID);
                plainBuf.append("&" + PARAMS_ORDERID + "=" + ORDERID);
                plainBuf.append("&" + PARAMS_PAYMENT + "=" + PAYMENT);
                plainBuf.append("&" + PARAMS_CURCODE + "=" + CURCODE);
                plainBuf.append("&" + PARAMS_REMARK1 + "=" + REMARK1);
                plainBuf.append("&" + PARAMS_REMARK2 + "=" + REMARK2);
                plainBuf.append("&" + PARAMS_ACCTYPE + "=" + ACCTYPE);
                plainBuf.append("&" + PARAMS_SUCCESS + "=" + SUCCESS);
                plainBuf.append("&" + PARAMS_TYPE + "=" + TYPE);
                plainBuf.append("&" + PARAMS_REFERER + "=" + REFERER);
                plainBuf.append("&" + PARAMS_CLIENTIP + "=" + CLIENTIP);
            } else {
                // Same order with the ACC_TYPE pair left out, so a null, empty or whitespace-only
                // ACC_TYPE all build identical text.
                plainBuf.append(PARAMS_POSID + "=" + POSID);
                plainBuf.append("&" + PARAMS_BRANCHID + "=" + BRANCHID);
                plainBuf.append("&" + PARAMS_ORDERID + "=" + ORDERID);
                plainBuf.append("&" + PARAMS_PAYMENT + "=" + PAYMENT);
                plainBuf.append("&" + PARAMS_CURCODE + "=" + CURCODE);
                plainBuf.append("&" + PARAMS_REMARK1 + "=" + REMARK1);
                plainBuf.append("&" + PARAMS_REMARK2 + "=" + REMARK2);
                plainBuf.append("&" + PARAMS_SUCCESS + "=" + SUCCESS);
                plainBuf.append("&" + PARAMS_TYPE + "=" + TYPE);
                plainBuf.append("&" + PARAMS_REFERER + "=" + REFERER);
                plainBuf.append("&" + PARAMS_CLIENTIP + "=" + CLIENTIP);
            }

            if (log.isInfoEnabled()) {
                log.info("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u01e9\ufffd\ufffd\ufffd\ufffd:" + plainBuf.toString());
                log.info("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u01e9\ufffd\ufffd\ufffd\ufffd:" + SIGN);
            }

            // Each call creates its own RSASig instance and sets the class key on it before
            // verifying.
            RSASig rsa = new RSASig();
            rsa.setPublicKey(CCBPUBKEY);

            // toString is called again here and gives the same text that was logged just above.
            boolean retVerify = rsa.verifySigature(SIGN, plainBuf.toString());

            if (log.isInfoEnabled()) {
                log.info("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u01e9\ufffd\ufffd\ufffd:" + retVerify);
            }
            // Only a true result returns 0. A false result falls through to the shared -1 after
            // the catch, the same exit the exception path takes.
            if (retVerify) {
                return RETURNCODE_SUCCESS_0;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            if (log.isErrorEnabled()) {
                log.error("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u01e9\u02a7\ufffd\ufffd:", ex);
            }
        }
        return RETURNCODE_FAILURE_N1;
    }

    /**
     * Verifies a fixed signature over a fixed text with another hex key literal and prints true or
     * false. That text includes ACC_TYPE and ends at SUCCESS, with no TYPE, REFERER or CLIENTIP
     * pairs.
     */
    public static void main(String[] args) {
        new CCBSignature();
        RSASig pay = new RSASig();
        pay.setPublicKey("30819c300d06092a864886f70d010101050003818a003081860281806c414679cd9618ebee743f6080fd68934b5b364eb9615938ef884a21307d1ea7ac2dcc7d5854fb533783e8e822529690180a18655fb1ab7e174a0b91cea33beafddbff1f76aa65ad3479230effaaf8bad77153f8d43bba2ef4e10091b13b2e43d4fa688dfca778800bd538281a250f1b6f86c5bb981112b9cfe3794cfe971ae9020111");

        boolean retVerify = pay
            .verifySigature("38d4a7f1762be9e849ad67b04ef262e02ca23aae69644110099b17dc12c5fb7bcfc1c3f0a134c72d8abb7dc44ae0ccc300231531d71f80e9f36355c2b1dce47d7849ea45598b26475eb11d3c07cc545e77d687387b82a510efe1593ee5104d0d85e11e07926b80bdef0ce8a43eefe2f74c47dc9ff963ee6a3fe3d49618c183c8",
                    "POSID=100001441&BRANCHID=430000000&ORDERID=0100001346&PAYMENT=0.10&CURCODE=01&REMARK1=\ufffd\u0439\ufffd\ufffd\u01b6\ufffd&REMARK2=\ufffd\u05bb\ufffd\u05a7\ufffd\ufffd&ACC_TYPE=12&SUCCESS=Y");
        System.out.println(retVerify);
    }
}
