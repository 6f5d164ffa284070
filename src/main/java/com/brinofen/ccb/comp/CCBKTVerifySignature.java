/*
 * Checks an RSA signature over an authorization record. execute reads the record fields, the
 * signature and a public key from the ATL parameters and logs them. It then joins the fields into
 * a key=value string whose layout depends on ACCREDIT_FLAG and hands the string and signature to
 * RSASig. It returns 0 when verification succeeds, and -1 when the flag is neither "0" nor "1" or
 * the signature does not match. main repeats the same steps with fixed values and a fixed key,
 * printing to standard output instead of returning a code.
 */
package com.brinofen.ccb.comp;

import CCBSign.RSASig;

import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiMessageContext;

public class CCBKTVerifySignature {

    /**
     * Returned both for an unrecognised flag and for a failed verification, so callers cannot tell
     * the two apart from the code alone.
     */
    public static int RETURNCODE_FAILURE_N1 = -1;
    public static int RETURNCODE_SUCCESS_0 = 0;

    /**
     * Every value comes from args.get, and StringBuffer.append writes a null String as the text
     * "null". The rebuilt string must match the signed text character for character, including key
     * names, order and separators.
     */
    public int execute(HiATLParam args, HiMessageContext ctx) throws HiException {
        Logger log = HiLog.getLogger("ccb_verify.trc");

        log.info("get params......");
        String MERCHENTID = args.get("MERCHENT_ID");
        String ACCREDITFLAG = args.get("ACCREDIT_FLAG");
        String ACCREDITID = args.get("ACCREDIT_ID");
        String TXQUOTA = args.get("TX_QUOTA");
        String TXDATE = args.get("TX_DATE");
        String SIGN = args.get("SIGN");
        String certFile = args.get("certFile");
        String CCBPUBKEY = args.get("pub");

        log.info("MERCHENTID:" + MERCHENTID);
        log.info("ACCREDITFLAG:" + ACCREDITFLAG);
        log.info("ACCREDITID:" + ACCREDITID);
        log.info("TXQUOTA:" + TXQUOTA);
        log.info("TXDATE:" + TXDATE);
        log.info("SIGN:" + SIGN);
        log.info("certFile:" + certFile);
        log.info("CCBPUBKEY:" + CCBPUBKEY);

        // the signed text depends on the authorization flag
        StringBuffer plainBuf = new StringBuffer("");
        // With flag "0", five fields are signed in this fixed order, e.g.
        // MERCHENT_ID=A&ACCREDIT_FLAG=0&ACCREDIT_ID=B&TX_QUOTA=200&TX_DATE=1000. Reordering or
        // renaming any key changes the text, and correctly signed records would then fail to
        // verify.
        if ("0".equals(ACCREDITFLAG)) {
            plainBuf.append("MERCHENT_ID=");
            plainBuf.append(MERCHENTID);
            plainBuf.append("&ACCREDIT_FLAG=");
            plainBuf.append(ACCREDITFLAG);
            plainBuf.append("&ACCREDIT_ID=");
            plainBuf.append(ACCREDITID);
            plainBuf.append("&TX_QUOTA=");
            plainBuf.append(TXQUOTA);
            plainBuf.append("&TX_DATE=");
            plainBuf.append(TXDATE);
        } else if ("1".equals(ACCREDITFLAG)) {
            // With flag "1", only the first three fields are signed, so TX_QUOTA and TX_DATE are
            // not covered by the signature for this flag.
            plainBuf.append("MERCHENT_ID=");
            plainBuf.append(MERCHENTID);
            plainBuf.append("&ACCREDIT_FLAG=");
            plainBuf.append(ACCREDITFLAG);
            plainBuf.append("&ACCREDIT_ID=");
            plainBuf.append(ACCREDITID);
        } else {
            // Any other flag, including a null one, returns here before a key is loaded. Calling
            // equals on the literal keeps a null flag from throwing.
            log.info("找不到授权标志类型！");
            return RETURNCODE_FAILURE_N1;
        }
        String srcData = plainBuf.toString();
        if (log.isInfoEnabled()) {
            log.info("报文明文：" + srcData);
            log.info("报文明文：" + SIGN);

        }
        // A fresh RSASig is created on each call. Its key comes from the pub parameter, so the
        // caller chooses which key the signature is checked against.
        RSASig rsa = new RSASig();
        rsa.setPublicKey(CCBPUBKEY);
        // SIGN is used exactly as passed in, and this boolean alone decides between 0 and -1.
        boolean retVerify = rsa.verifySigature(SIGN, srcData);

        if (!retVerify) {
            log.error("verify sign failure!");

            return RETURNCODE_FAILURE_N1;
        } else {
            log.info("verify sing success!");
            return RETURNCODE_SUCCESS_0;
        }
    }

    /**
     * Runs the execute steps with fixed field values and a hex key literal, printing to standard
     * output. Because the flag is "0", the five-field branch builds the text.
     */
    public static void main(String[] srgs) {
        Logger log = HiLog.getLogger("ccb_verify_log");

        log.info("get params......");
        String MERCHENTID = "105430148140026";
        String ACCREDITFLAG = "0";
        String ACCREDITID = "164000000403";
        String TXQUOTA = "200";
        String TXDATE = "1000";

        String SIGN = "117e53f99dff1676f1bd87f03c819d6cf7773f407effff902733667004697c80a047adf0cd1dcabb2da33f56af991a929e006f8be853c0dd3edf79c1e13d2e77b8364b3e8a5fd214bfee1bc40342906ea59077799c840065b1bc38e2d16046aff2991dadf79af9b314e2bc7e06f417ccd43405ffbe62c443e127d51cb6104dc3";
        String certFile = "";

        System.out.println("MERCHENTID:" + MERCHENTID);
        System.out.println("ACCREDITFLAG:" + ACCREDITFLAG);
        System.out.println("ACCREDITID:" + ACCREDITID);
        System.out.println("TXQUOTA:" + TXQUOTA);
        System.out.println("TXDATE:" + TXDATE);
        System.out.println("SIGN:" + SIGN);
        System.out.println("certFile:" + certFile);

        StringBuffer plainBuf = new StringBuffer("");
        if ("0".equals(ACCREDITFLAG)) {
            plainBuf.append("MERCHENT_ID=");
            plainBuf.append(MERCHENTID);
            plainBuf.append("&ACCREDIT_FLAG=");
            plainBuf.append(ACCREDITFLAG);
            plainBuf.append("&ACCREDIT_ID=");
            plainBuf.append(ACCREDITID);
            plainBuf.append("&TX_QUOTA=");
            plainBuf.append(TXQUOTA);
            plainBuf.append("&TX_DATE=");
            plainBuf.append(TXDATE);
        } else if ("1".equals(ACCREDITFLAG)) {
            plainBuf.append("MERCHENT_ID=");
            plainBuf.append(MERCHENTID);
            plainBuf.append("&ACCREDIT_FLAG=");
            plainBuf.append(ACCREDITFLAG);
            plainBuf.append("&ACCREDIT_ID=");
            plainBuf.append(ACCREDITID);
        } else {
            // Unlike execute, an unknown flag here only logs and then continues with an empty
            // text.
            log.info("找不到授权标志类型！");
        }
        String srcData = plainBuf.toString();
        if (log.isInfoEnabled()) {
            System.out.println("报文明文：" + srcData);
            System.out.println("报文明文：" + SIGN);

        }
        RSASig rsa = new RSASig();
        rsa.setPublicKey("30819d300d06092a864886f70d010101050003818b0030818702818100c11e06ed3e732628604c18106bd141b39c3a3ff372a9a76919484b859c2f567bf14f377dbab88dbb21096a15cdac78d2c9238ff6adb9b11bd97e0df8957cb9f30e6fd12e87aabe6284254d7fa20a9b494dcdb1b724ad57e1369608173775ffb71037bbf686786ba1804bb4f767a84f4dd1edfada7c42b790e605b177330abeb1020111");
        boolean retVerify = rsa.verifySigature(SIGN, srcData);

        if (!retVerify) {
            System.out.println("verify sign failure!");
        }
        System.out.println("verify sing success!");
    }

}
