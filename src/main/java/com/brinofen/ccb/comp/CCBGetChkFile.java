/*
 * Downloads one day's order records from a remote HTTP or HTTPS endpoint and writes them to a
 * local file as pipe-delimited text lines. execute gets 144 ten-minute windows from
 * getIntervalRangeList and calls downPiece once per window. downPiece posts an MD5-signed form
 * built from the call arguments and that window's start and end times, and keeps any response
 * containing a <DOCUMENT> marker. After every window has been fetched, parseXmlSaveAsTxt pulls
 * each order's fields out with getInternalText and writes them through one shared PrintWriter. A
 * failed window ends the run before the output file is opened.
 */
package com.brinofen.ccb.comp;

import com.brinofen.atc.common.HiArgUtils;
import com.brinofen.hctp.spi.transport.AuthSSLProtocolSocketFactory;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiMessageContext;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.protocol.Protocol;

/**
 * The class has no instance fields, only static constants and a logger. IntervalRange is a
 * non-static inner class, so an instance of this class is needed to create one.
 */
public class CCBGetChkFile {

	public CCBGetChkFile() {
	}

	/**
	 * These names serve as keys read from args, as names in the signed plain text and as form
	 * field names in the post body.
	 */
	public static String PARAMS_MERCHANTID = "MERCHANTID";

    public static String PARAMS_POSID = "POSID";

    public static String PARAMS_BRANCHID = "BRANCHID";

    public static String PARAMS_PAYMENT = "PAYMENT";

    public static String PARAMS_CURCODE = "CURCODE";

    public static String PARAMS_REMARK1 = "REMARK1";

    public static String PARAMS_REMARK2 = "REMARK2";
    
    public static String PARAMS_TXCODE = "TXCODE";

    //订单合法性校验码字段名称。
    public static String PARAMS_MAC = "MAC";

    //PLAIN明文中的MAC校验方式的参数名字。
    public static String PARAMS_MAC_TYPE = "TYPE";
    
    public static String PARAMS_ORDERDATE = "ORDERDATE";
    
    public static String PARAMS_QUPWD = "QUPWD";
    
    public static String PARAMS_SEL_TYPE = "SEL_TYPE";

    public static String PARAMS_OPERATOR = "OPERATOR";

    public static String PARAMS_BEGORDERTIME = "BEGORDERTIME";

    public static String PARAMS_ENDORDERTIME = "ENDORDERTIME";

    public static String PARAMS_BEGORDERID = "BEGORDERID";

    public static String PARAMS_ENDORDERID = "ENDORDERID";

    public static String PARAMS_ORDERID = "ORDERID";
    
    public static String PARAMS_CACERT = "CACert";
    
    public static String PARAMS_HTTPURL = "HttpUrl";
    
    public static String PARAMS_KIND = "KIND";
    
    public static String PARAMS_STATUS = "STATUS";

    public static String PARAMS_PAGE = "PAGE";

    public static String PARAMS_CHANNEL = "CHANNEL";

    public static String PARAMS_TYPE = "TYPE";

    public static String PARAMS_FLAG = "FLAG";

    public static String PARAMS_ETFNAME = "ETFNAME";
    
    //交易成功;
    public static int RETURNCODE_SUCCESS_0 = 0;

    //交易失败代码
    public static int RETURNCODE_FAILURE_N1 = -1;
    
    /**
     * The response bytes are decoded with this charset in downPiece, and it matches the charset
     * declared in the request Content-Type header.
     */
    private static final String CONTENT_CHARSET = "GBK";
    
    /**
     * The value under this argument key is the path of the text file that execute writes.
     */
    public static String PARAMS_FILEPATH = "FilePath";
    
    private static Logger log = HiLog.getLogger("CCB.trc");
    
	/**
	 * Returns 0 when at least one window produced a document and every document was written.
	 * Returns -1 when no window produced a document, or when any fetch or write threw; such
	 * exceptions are logged, not propagated.
	 */
	public int execute(HiATLParam args, HiMessageContext ctx)
			throws HiException {

		//接收返回的对账文件
		String filePath = HiArgUtils.getStringNotNull(args, PARAMS_FILEPATH);
		log.info("filePath = " + filePath);
		
		PrintWriter pw = null;
		// Responses are held in memory so the file is created only after every window has been
		// fetched.
		List<String> resList = new ArrayList<String>();

		try {
			List<IntervalRange> intervalRangeList = getIntervalRangeList();
			
			// getIntervalRangeList always returns 144 entries, so this guard only matters if that
			// method changes.
			if (null == intervalRangeList || intervalRangeList.size() < 1) {
				if (log.isErrorEnabled()) {
					log.error("\ufffd\ufffd\u0221\ufffd\ufffd\ufffd\ufffd\u02b1\ufffd\ufffd\ufffd\ufffd\u02a7\ufffd\ufffd.");
				}
				return RETURNCODE_FAILURE_N1;
			}
			
			Iterator<IntervalRange> iterator = intervalRangeList.iterator();
			IntervalRange intervalRange = null;
			String innerRes = "";
			
			// Windows run in time order from 00:00:00 to 23:59:59, so output lines follow that
			// order. A throw from downPiece leaves the loop and goes to the catch, discarding what
			// was collected.
			while(iterator.hasNext()) {
				intervalRange = iterator.next(); 
				innerRes = downPiece(args, ctx, intervalRange);
				
				// downPiece returns an empty string when the body lacks <DOCUMENT>. Such windows
				// are skipped instead of failing the run.
				if(!"".equals(innerRes.trim())) {
					resList.add(innerRes);
				}
			}
			
			// resList is created above and is never null, so only the empty check can trigger; no
			// file is created in that case.
			if(null == resList || resList.size() == 0) {
				log.info("GET_BNK_CHK_FIL_FAIL");
				return RETURNCODE_FAILURE_N1;
			}
			
			// PrintWriter(String) creates or truncates the file and encodes with the platform
			// default charset.
			pw = new PrintWriter(filePath);
			
			// If parsing throws here, the catch returns -1, and lines already written stay in the
			// file after the finally closes it.
			for(int i = 0; i < resList.size(); i++) {
				parseXmlSaveAsTxt(resList.get(i), pw);
			}
			
			return RETURNCODE_SUCCESS_0;
		} catch (Exception ex) {
			ex.printStackTrace();
			if (log.isErrorEnabled()) {
				log.error("Http\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u0436\ufffd\ufffd\ufffd\ufffd\u013c\ufffd\u02a7\ufffd\ufffd:", ex);
			}
		} finally {
			// This runs on both the success return and the failure paths, so the writer is flushed
			// and closed whenever it was opened.
			try {
				if (pw != null) {
					pw.flush();
					pw.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// Execution reaches this only after the catch block has handled an exception.
		return RETURNCODE_FAILURE_N1;
	}
		

	/**
	 * Returns the response body with line breaks removed when it contains <DOCUMENT>, or an empty
	 * string otherwise. Every exception is rethrown as a plain Exception whose message holds the
	 * window's times and the cause's text.
	 */
	public String downPiece(HiATLParam args, 
							HiMessageContext ctx, 
							IntervalRange intervalRange) throws Exception {
		
		try {
			
			String caCert	= "";
			String httpUrl	= "";
			
			// The CACert value is a filesystem path; it is prefixed with "file:" below to form the
			// URLs handed to the SSL socket factory.
			caCert = HiArgUtils.getStringNotNull(args, PARAMS_CACERT);
			
			httpUrl = HiArgUtils.getStringNotNull(args, PARAMS_HTTPURL);
			
			String merchantId	= "";
			String branchId		= "";
			String posId		= "";
			String orderDate	= "";
			String begOrderTime	= "";
			String endOrderTime = "";
			String begOrderId	= "";
			String endOrderId	= "";
			String quPwd		= "";
			String txCode		= "";
			String selType		= "";
			String operator		= "";
			
			merchantId = HiArgUtils.getStringNotNull(args, PARAMS_MERCHANTID);
						
			branchId = HiArgUtils.getStringNotNull(args, PARAMS_BRANCHID);
			
			posId = HiArgUtils.getStringNotNull(args, PARAMS_POSID);
			
			orderDate = HiArgUtils.getStringNotNull(args, PARAMS_ORDERDATE);
			
			// The window's bounds replace any begin or end time in args. The order-id range is
			// sent empty, so only the time range narrows the query.
			begOrderTime = intervalRange.getBegTime();
			
			endOrderTime = intervalRange.getEndTime();
			
			begOrderId = "";
			
			endOrderId = "";
			
			// QUPWD and OPERATOR are read with args.get instead of getStringNotNull, unlike the
			// other fields.
			quPwd = args.get(PARAMS_QUPWD);
			
			txCode = HiArgUtils.getStringNotNull(args, PARAMS_TXCODE);
			
			selType = HiArgUtils.getStringNotNull(args, PARAMS_SEL_TYPE);
			
			operator = args.get(PARAMS_OPERATOR);

			/*
			 * 生成签名明文串，QUPWD不参与签名（值为空）
			 */
			String strPlain = PARAMS_MERCHANTID + "=" + merchantId + "&"
			+ PARAMS_BRANCHID + "=" + branchId + "&"
			+ PARAMS_POSID + "=" + posId + "&"		 
			+ PARAMS_ORDERDATE + "=" + orderDate + "&"
			+ PARAMS_BEGORDERTIME + "=" + begOrderTime + "&"
			+ PARAMS_ENDORDERTIME + "=" + endOrderTime + "&"
			+ PARAMS_BEGORDERID + "=" + begOrderId + "&"
			+ PARAMS_ENDORDERID + "=" + endOrderId + "&"
			+ PARAMS_QUPWD + "=" + "" + "&"
			+ PARAMS_TXCODE + "=" + txCode + "&"
			+ PARAMS_SEL_TYPE + "=" + selType + "&"
			+ PARAMS_OPERATOR + "=" + operator;
						
			// The digest covers the fields in the same order as the form body, with QUPWD's value
			// replaced by nothing. For example, "...&ENDORDERID=&QUPWD=&TXCODE=..." is hashed,
			// while the real QUPWD value travels only in the form.
			String strMac = MD5(strPlain);
			if (log.isInfoEnabled()) {
				log.info("----\u01e9\ufffd\ufffd\ufffd\ufffd\ufffd\ufffdSIGN_PLAIN:" + strPlain);
				log.info("----\u01e9\ufffd\ufffd\ufffd\ufffd\ufffd\ufffdSIGN_MAC:" + strMac);
			}

			//HttpClient 获取远程服务器访问连接
			HttpClient httpClient = new HttpClient();
			// A fresh client and method are built for every window, so nothing is reused between
			// the 144 requests.
			PostMethod postMethod = new PostMethod(httpUrl);

			postMethod.setRequestHeader("Content-Type","application/x-www-form-urlencoded;charset=gbk");

			List<Header> headers = new ArrayList<Header>();
			headers.add(new Header("User-Agent", "Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1)"));
			// Setting the default headers on the host configuration makes every request from this
			// client carry the User-Agent.
			httpClient.getHostConfiguration().getParams().setParameter("http.default-headers", headers);
			
			// 判断http请求是否https，if(https)则设置https协议			
			if (httpUrl.toLowerCase().startsWith("https")) {
				if (log.isInfoEnabled()) {
					log.info("Https\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd,\ufffd\ufffd\ufffd\ufffdSSL\u05a4\ufffd\ufffd:");
				}

				URL url = new URL(httpUrl);
				String host = url.getHost();
				
				int port = url.getPort();
				if (port <= 0) {
					port = 443;
				}

				// 获取SSL证书
				Protocol authhttps = new Protocol("https",
						new AuthSSLProtocolSocketFactory(new URL("file:" + caCert), null, new URL("file:" + caCert),
								null), port);
				
				// registerProtocol replaces the "https" handler for all of HttpClient in this JVM,
				// and it is redone on each window. The cookie-spec system property below is also
				// JVM-wide.
				Protocol.registerProtocol("https", authhttps);
				System.setProperty("apache.commons.httpclient.cookiespec",
						"compatibility");
				// Binding host, port and the protocol object to this client ties the request to
				// the certificate-backed socket factory.
				httpClient.getHostConfiguration().setHost(host, port, authhttps);
			}

			// The field order matches the signed plain text, with MAC added as the last field.
			NameValuePair[] nameValuePairArray = new NameValuePair[] {
					new NameValuePair(PARAMS_MERCHANTID, merchantId),
					new NameValuePair(PARAMS_BRANCHID, branchId),
					new NameValuePair(PARAMS_POSID, posId),
					new NameValuePair(PARAMS_ORDERDATE, orderDate),				
					new NameValuePair(PARAMS_BEGORDERTIME, begOrderTime),
					new NameValuePair(PARAMS_ENDORDERTIME, endOrderTime),	
					new NameValuePair(PARAMS_BEGORDERID, begOrderId),
					new NameValuePair(PARAMS_ENDORDERID, endOrderId),
					new NameValuePair(PARAMS_QUPWD, quPwd),
					new NameValuePair(PARAMS_TXCODE, txCode),
					new NameValuePair(PARAMS_SEL_TYPE, selType),
					new NameValuePair(PARAMS_OPERATOR, operator),
					new NameValuePair(PARAMS_MAC, strMac)
					};

			postMethod.setRequestBody(nameValuePairArray);

			// 执行postMethod
			int statusCode = httpClient.executeMethod(postMethod);
			log.info("BACK_FROM_BANK_STS_CODE = " + statusCode);
			
			String resStr = "";
			// A non-200 status is turned into an exception, which the catch below rewraps with the
			// window's times.
			if (statusCode != 200) {
				throw new Exception("BACK_FROM_BANK_STS_CODE IS NOT EQAUL 200!");
			}
			// getResponseBodyAsString decodes with the response charset, and getBytes with that
			// same charset recovers the raw bytes, which are then decoded as GBK. When the
			// response declares GBK, the round trip changes nothing.
			resStr = new String(postMethod.getResponseBodyAsString().getBytes(postMethod.getResponseCharSet()), CONTENT_CHARSET);
			// Stripping CR and LF puts the body on one line before the marker check and before
			// parseXmlSaveAsTxt splits it.
			resStr = resStr.replaceAll("\r", "").replaceAll("\n", "");
			if (log.isInfoEnabled()) {
				log.info("BEGIN_TIME" + intervalRange.getBegTime() + ",END_TIME" + intervalRange.getEndTime() + ",DATA_COUNT:" + resStr);
			}
			// Only the <DOCUMENT> marker is checked here; whether orders are present is decided
			// later in parseXmlSaveAsTxt.
			if(resStr.indexOf("<DOCUMENT>") >= 0) {
				return resStr;
			}
			return "";
		} catch (Exception ex) {
			throw new Exception("START_TIME" 
					+ intervalRange.getBegTime() 
					+ ",END" + intervalRange.getEndTime() 
					+ ",GET_DATA_FAIL:" 
					+ ex.toString());
		}
	}

	/**
	 * Returns the number of orders written. For example, a body of
	 * "<DOCUMENT>h<QUERYORDER>a</QUERYORDER><QUERYORDER>b</QUERYORDER>" splits into three pieces,
	 * and the first is skipped, so two lines are written and 2 is returned.
	 */
	public int parseXmlSaveAsTxt(String strXml, PrintWriter pw) throws Exception {
		try{
			if(strXml.indexOf("<DOCUMENT>") > -1 && strXml.indexOf("<QUERYORDER>") > -1) {
				String[] strOrders = strXml.split("<QUERYORDER>");
                String strOrder = "";
                String MERCHANTID = "";
                String BRANCHID   = "";
                String POSID      = "";
                String ORDERID    = "";
                String ORDERDATE  = "";
                String AMOUNT     = "";
                String STATUS     = "";
                String REFUND     = "";
                String ACCTYPE    = "";
                String SIGN       = "";
                
                StringBuffer fmtLine = null;
                
                // The count starts at 1 to skip the text before the first <QUERYORDER>. Each piece
                // ends where the next order starts, so each tag lookup sees only this order's
                // fields.
                for(int iCount = 1; iCount < strOrders.length; iCount++) {                    
                    strOrder = strOrders[iCount];    
                    MERCHANTID = getInternalText(strOrder, "<MERCHANTID>", "</MERCHANTID>");
                    BRANCHID   = getInternalText(strOrder, "<BRANCHID>", "</BRANCHID>");
                    POSID      = getInternalText(strOrder, "<POSID>", "</POSID>");
                    ORDERID    = getInternalText(strOrder, "<ORDERID>", "</ORDERID>");
                    ORDERDATE  = getInternalText(strOrder, "<ORDERDATE>", "</ORDERDATE>");
                    AMOUNT     = getInternalText(strOrder, "<AMOUNT>", "</AMOUNT>");
                    STATUS     = getInternalText(strOrder, "<STATUS>", "</STATUS>");
                    REFUND     = getInternalText(strOrder, "<REFUND>", "</REFUND>");
                    ACCTYPE    = getInternalText(strOrder, "<ACCTYPE>", "</ACCTYPE>");
                    SIGN       = getInternalText(strOrder, "<SIGN>", "</SIGN>");                    
                    // Each line holds ten fields, each followed by "|", trailing one included,
                    // such as "M|B|P|O|D|A|S|R|T|G|". A missing tag gives an empty field, as in
                    // "M||P|...".
                    fmtLine = new StringBuffer();
                    fmtLine.append(MERCHANTID + "|");
                    fmtLine.append(BRANCHID + "|");
                    fmtLine.append(POSID + "|");
                    fmtLine.append(ORDERID + "|");
                    fmtLine.append(ORDERDATE + "|");
                    fmtLine.append(AMOUNT + "|");
                    fmtLine.append(STATUS + "|");
                    fmtLine.append(REFUND + "|");
                    fmtLine.append(ACCTYPE + "|");
                    fmtLine.append(SIGN + "|");
                    pw.println(fmtLine.toString());
                }                
				pw.flush();
				return strOrders.length - 1;
			} else {
				// A body without <QUERYORDER> writes nothing and returns 0, the same value as the
				// success code.
				pw.flush();
				return RETURNCODE_SUCCESS_0;
			}
		} catch (Exception ex) {
			// Only the message text of the caught exception is carried over into the new one.
			throw new Exception(ex.toString());
		}
	}

	/**
	 * Finds the first occurrence of each tag and returns the trimmed text between them, or "" when
	 * either tag is missing. For example, ("<A> x </A>", "<A>", "</A>") gives stPos 0, edPos 6 and
	 * substring(3, 6) " x ", which trims to "x". An end tag found before the start tag makes
	 * substring throw.
	 */
	public String getInternalText(String strXml, String stSym, String edSym) {
		int stSymLen = stSym.length();
		int stPos = strXml.indexOf(stSym);
		int edPos = strXml.indexOf(edSym);
		if (stPos > -1 && edPos > -1) {
			return strXml.substring(stPos + stSymLen, edPos).trim();
		} else {
			return "";
		}
	}

	/**
	 * Works like getInternalText but keeps the tags and does not trim. For example, "zz<A>x</A>"
	 * gives stPos 2, edPos 6 and substring(2, 10), which is "<A>x</A>".
	 */
	public String getExternalText(String strXml, String stSym, String edSym) {
		int edSymLen = edSym.length();
		int stPos = strXml.indexOf(stSym);
		int edPos = strXml.indexOf(edSym);
		if (stPos > -1 && edPos > -1) {
			return strXml.substring(stPos, edPos + edSymLen);
		} else {
			return "";
		}
	}

	/**
	 * Builds 24 hours times 6 slots, for 144 windows. Hour 7, for example, yields
	 * "07:00:00"-"07:09:59" up to "07:50:00"-"07:59:59". End times stop at second 59, so adjacent
	 * windows neither overlap nor leave a gap at one-second resolution.
	 */
	public List<IntervalRange> getIntervalRangeList() {
		List<IntervalRange> intervalRangeList = new ArrayList<IntervalRange>();
		for (int iHour = 0; iHour < 24; iHour++) {
			String strHour = String.valueOf(iHour);
			 
			 // Hours below 10 are padded to two digits, so 7 becomes "07" and matches the hh:mm:ss
			 // format.
			 if(iHour<10){
				 strHour = "0"+String.valueOf(iHour);
			 }

			String intervalBeg01 = strHour + ":" + "00" + ":" + "00";
			String intervalEnd01 = strHour + ":" + "09" + ":" + "59";
			IntervalRange IntervalRange01 = new IntervalRange(intervalBeg01, intervalEnd01);
			intervalRangeList.add(IntervalRange01);
			
			String intervalBeg02 = strHour + ":" + "10" + ":" + "00";
			String intervalEnd02 = strHour + ":" + "19" + ":" + "59";
			IntervalRange IntervalRange02 = new IntervalRange(intervalBeg02, intervalEnd02);
			intervalRangeList.add(IntervalRange02);
			
			String intervalBeg03 = strHour + ":" + "20" + ":" + "00";
			String intervalEnd03 = strHour + ":" + "29" + ":" + "59";
			IntervalRange IntervalRange03 = new IntervalRange(intervalBeg03, intervalEnd03);
			intervalRangeList.add(IntervalRange03);
			
			String intervalBeg04 = strHour + ":" + "30" + ":" + "00";
			String intervalEnd04 = strHour + ":" + "39" + ":" + "59";
			IntervalRange IntervalRange04 = new IntervalRange(intervalBeg04, intervalEnd04);
			intervalRangeList.add(IntervalRange04);
			
			String intervalBeg05 = strHour + ":" + "40" + ":" + "00";
			String intervalEnd05 = strHour + ":" + "49" + ":" + "59";
			IntervalRange IntervalRange05 = new IntervalRange(intervalBeg05, intervalEnd05);
			intervalRangeList.add(IntervalRange05);
			
			String intervalBeg06 = strHour + ":" + "50" + ":" + "00";
			String intervalEnd06 = strHour + ":" + "59" + ":" + "59";
			IntervalRange IntervalRange06 = new IntervalRange(intervalBeg06, intervalEnd06);
			intervalRangeList.add(IntervalRange06);
		}
		
		return intervalRangeList;
	}	

	/**
	 * Stores the two times as plain strings with no validation; the constructor and setters accept
	 * any value.
	 */
	public class IntervalRange {
		protected String begTime; //开始时间，格式：hh:mm:ss	
		protected String endTime; //结束时间，格式：hh:mm:ss

		public IntervalRange() {
		}

		public IntervalRange(String begTime, String endTime) {
			this.begTime = begTime;
			this.endTime = endTime;
		}

		public String getBegTime() {
			return begTime;
		}

		public void setBegTime(String begTime) {
			this.begTime = begTime;
		}

		public String getEndTime() {
			return endTime;
		}

		public void setEndTime(String endTime) {
			this.endTime = endTime;
		}
	}

	/**
	 * Turns each byte into two lowercase hex digits. A negative byte such as 0xAB widens to char
	 * 0xFFAB, but masking with 0xf after the shift keeps only 0xA and 0xB, so it yields "ab". The
	 * byte 0x0F yields "0f".
	 */
	public String bintoascii(byte[] bySourceByte) {
		String result = new String();
		char i, tmp;
		int len = bySourceByte.length;
		char high, low;
		for (int j = 0; j < len; j++) {
			i = (char) bySourceByte[j];
			//取高四位
			tmp = (char) ((i >>> 4) & 0xf);
			if (tmp >= 10) {
				high = (char) ('a' + tmp - 10);
			} else {
				high = (char) ('0' + tmp);
			}
			result += high;
			//取低四位
			tmp = (char) (i & 0xf);
			if (tmp >= 10) {
				low = (char) ('a' + tmp - 10);
			} else {
				low = (char) ('0' + tmp);
			}
			result += low;
		}
		return result;
	}
	
	/**
	 * The plain text is encoded with the platform default charset before hashing. The result is 32
	 * lowercase hex characters, or "" if MD5 is not available.
	 */
	private String MD5(String plainText) {
		String result = "";
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(plainText.getBytes());
			byte[] byteMD5 = md.digest();
			result = bintoascii(byteMD5);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * Sends one full-day request, 00:00:00 to 23:59:59, built from literal values instead of the
	 * 144 windows used by execute. It also sets the JVM trust store property.
	 */
	public static void main(String[] args) {
		String httpUrl = "https://ibsbjstar.ccb.com.cn/app/ccbMain";
		String filePath = "d://20100410";
				
		System.setProperty("javax.net.ssl.trustStore","d:\\ccbjssecacerts");
		
		FileOutputStream output = null;
		BufferedOutputStream outBuff = null;		
		try {
			// HttpClient 获取远程服务器访问连接
			HttpClient httpClient = new HttpClient();
			// This client also sets the content charset parameter to GBK for the form body, which
			// downPiece's client does not.
			httpClient.getParams().setParameter("http.protocol.content-charset", "GBK");
			PostMethod postMethod = new PostMethod(httpUrl);

			postMethod.setRequestHeader("Content-Type","application/x-www-form-urlencoded;charset=gbk");

			List<Header> headers = new ArrayList<Header>();
			headers.add(new Header("User-Agent", "Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1)"));
			httpClient.getHostConfiguration().getParams().setParameter("http.default-headers", headers);

			URL url = new URL(httpUrl);
			String host = url.getHost();
			
			int port = url.getPort();
			if (port <= 0) {
				port = 443;
			}

			// 获取SSL证书
			Protocol authhttps = new Protocol("https",
					new AuthSSLProtocolSocketFactory(new URL("file:"+"/d:/ccbjssecacerts"), null, new URL("file:"+"/d:/ccbjssecacerts"),
							null), port);
			
			Protocol.registerProtocol("https", authhttps);
			System.setProperty("apache.commons.httpclient.cookiespec",
					"compatibility");
			httpClient.getHostConfiguration().setHost(host, port, authhttps);

			NameValuePair[] nameValuePairArray = new NameValuePair[] {
					new NameValuePair("MERCHANTID", "YOUR_MERCHANTID"),
					new NameValuePair("BRANCHID", "430000000"),
					new NameValuePair("POSID", "YOUR_POSID"),
					new NameValuePair("ORDERDATE", "20100422"),				
					new NameValuePair("BEGORDERTIME", "00:00:00"),
					new NameValuePair("ENDORDERTIME", "23:59:59"),	
					new NameValuePair("BEGORDERID", ""),
					new NameValuePair("ENDORDERID", ""),
					new NameValuePair("QUPWD", "YOUR_QUPWD"),
					new NameValuePair("TXCODE", "410405"),
					new NameValuePair("SEL_TYPE", "3"),
					new NameValuePair("OPERATOR", ""),
					new NameValuePair("MAC", "YOUR_MAC")
					};

			postMethod.setRequestBody(nameValuePairArray);

			// 执行postMethod
			int statusCode = httpClient.executeMethod(postMethod);
			// The response body is printed to standard output only on status 200.
			if (statusCode == 200) {
				output = new FileOutputStream(filePath);				
				outBuff = new BufferedOutputStream(output);								
				System.out.println(postMethod.getResponseBodyAsString());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// The buffered stream is closed before the file stream it wraps.
			try{
				if(outBuff != null) {
					outBuff.close();
				}
				if(output != null) {
					output.close();
				}
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}

}
