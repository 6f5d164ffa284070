/*
 * Downloads a paged order listing from an HTTP or HTTPS endpoint and saves each order as one
 * pipe-delimited line in a local text file. execute asks getCCBFileXML for page 1, and
 * getCCBFileXML signs the query with an MD5 digest, posts it and stores the reply in the message
 * body. parseXmlSaveAsTxt pulls the order fields out with getInternalText, appends them through
 * the shared writer and returns "PAGECOUNT&CURPAGE". execute then fetches each later page until
 * its counter reaches the page count. On any failure it closes the writer and deletes the whole
 * file.
 */
package com.brinofen.ccb.comp;

import com.brinofen.atc.common.HiArgUtils;
import com.brinofen.exception.HiException;
import com.brinofen.hctp.spi.transport.AuthSSLProtocolSocketFactory;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.protocol.Protocol;

/**
 * The PARAMS_ constants serve as argument names, signed plaintext keys and posted form field names
 * all at once. PARAMS_MAC_TYPE and PARAMS_TYPE both hold "TYPE".
 */
public class CCBKTGetChkFile {
	public static String PARAMS_MERCHANTID = "MERCHANTID";
	public static String PARAMS_POSID = "POSID";
	public static String PARAMS_BRANCHID = "BRANCHID";
	public static String PARAMS_PAYMENT = "PAYMENT";
	public static String PARAMS_CURCODE = "CURCODE";
	public static String PARAMS_REMARK1 = "REMARK1";
	public static String PARAMS_REMARK2 = "REMARK2";
	public static String PARAMS_TXCODE = "TXCODE";
	public static String PARAMS_MAC = "MAC";
	public static String PARAMS_MAC_TYPE = "TYPE";
	public static String PARAMS_ORDERDATE = "ORDERDATE";
	public static String PARAMS_QUPWD = "QUPWD";
	public static String PARAMS_SEL_TYPE = "SEL_TYPE";
	public static String PARAMS_OPERATOR = "OPERATOR";
	public static String PARAMS_BEGORDERTIME = "BEGORDERTIME";
	public static String PARAMS_ENDORDERTIME = "ENDORDERTIME";
	public static String PARAMS_ORDERID = "ORDERID";
	public static String PARAMS_CACERT = "CACert";
	public static String PARAMS_HTTPURL = "HttpUrl";
	public static String PARAMS_KIND = "KIND";
	public static String PARAMS_STATUS = "STATUS";
	public static String PARAMS_PAGE = "PAGE";
	public static String PARAMS_CHANNEL = "CHANNEL";
	public static String PARAMS_TYPE = "TYPE";
	public static String PARAMS_FLAG = "FLAG";
	public static String PARAMS_FILEPATH = "FILEPATH";
	public static String PARAMS_ETFNAME = "ETFNAME";
	public static int RETURNCODE_SUCCESS_0 = 0;
	public static int RETURNCODE_FAILURE_N1 = -1;
	/**
	 * Charset used to decode the response bytes again after they are recovered from HttpClient's
	 * own decoding.
	 */
	private static final String CONTENT_CHARSET = "GBK";

	/**
	 * Returns RETURNCODE_SUCCESS_0 only when every page was fetched and parsed, and
	 * RETURNCODE_FAILURE_N1 otherwise. The IOException clause is for writer.close() inside the
	 * catch block, which can still throw.
	 */
	public int execute(HiATLParam args, HiMessageContext ctx)
			throws HiException, IOException {
		HiMessage msg = ctx.getCurrentMsg();
		Logger log = HiLog.getLogger("CCB_KT_CHK.trc");
		HiETF root = msg.getETFBody();
		File file = null;
		BufferedWriter writer = null;
		// Set to "1" when a page after the first cannot be fetched or parsed, so the partial file
		// is dropped after the loop.
		String breakFlag = "0";
		try {
			String filepath = HiArgUtils.getStringNotNull(args,
					PARAMS_FILEPATH);
			log.info("PARAMS_FILEPATH:" + filepath);

			// Page 1 is the only page whose RETURN_CODE is checked; getCCBFileXML returns null
			// when it is not 000000.
			String FileXml = getCCBFileXML(args, log, root, "1");
			if ((FileXml != null) && (!"".equals(FileXml))) {
				file = new File(filepath);
				if (!file.exists()) {
					file.createNewFile();
				}

				// Opens in append mode, so lines are added after any content the file already had,
				// and a later delete removes that content too.
				writer = new BufferedWriter(new OutputStreamWriter(
						new FileOutputStream(file, true)));
				// A null result, meaning no DOCUMENT or QUERYORDER tag, makes the split below
				// throw. The catch block then closes the writer and deletes the file.
				String countAndPage = parseXmlSaveAsTxt(FileXml, file, log,
						writer);
				// For example "3&1" gives countPage {"3","1"}; any other shape is rejected.
				String[] countPage = countAndPage.split("&");
				if (countPage.length != 2) {
					writer.close();
					file.delete();
					return RETURNCODE_FAILURE_N1;
				}

				String count = countPage[0];
				String page = countPage[1];

				// When the paging tags were absent the pair is "0&0", so the loop does not run and
				// only page 1 is kept.
				int countNo = Integer.valueOf(count);
				int pageNo = Integer.valueOf(page);
				// The loop compares against this local counter, not against CURPAGE in later
				// replies. With "3&1", pages "2" and "3" are requested and then the loop stops.
				while (countNo != pageNo) {
					pageNo++;
					String nextPage = String.valueOf(pageNo);
					FileXml = getCCBFileXML(args, log, root, nextPage);
					// Later pages are not checked for RETURN_CODE here, so their validity rests on
					// parseXmlSaveAsTxt finding the DOCUMENT and QUERYORDER tags.
					if ((FileXml == null) || ("".equals(FileXml))) {
						breakFlag = "1";
						break;
					}

					log.info("start write xml of page no: " + nextPage
							+ "...." + FileXml);
					if (parseXmlSaveAsTxt(FileXml, file, log, writer) == null) {
						breakFlag = "1";
						break;
					}
				}
				if ("1".equals(breakFlag)) {
					writer.close();
					file.delete();

					return RETURNCODE_FAILURE_N1;
				}

				writer.close();
				return RETURNCODE_SUCCESS_0;
			}
			if (writer != null) {
				writer.close();
			}
			if (file != null) {
				file.delete();
			}

			return RETURNCODE_FAILURE_N1;
		} catch (Exception e) {
			if (writer != null) {
				writer.close();
			}
			if (file != null) {
				file.delete();
			}

			log.error(e);
			e.printStackTrace();
		}
		return RETURNCODE_FAILURE_N1;
	}

	/**
	 * Returns the reply XML for the given page, or null on HTTP failure, on a bad page-1
	 * RETURN_CODE, or on any exception. As side effects it writes the reply into the ETF child
	 * named by ETFNAME, and on failure writes "0" into the child named by the FLAG argument's
	 * value.
	 */
	public static String getCCBFileXML(HiATLParam args, Logger log,
			HiETF root, String nextPageNo) {
		log.info("start get chkxml page: NO." + nextPageNo);
		String FileXml = "";
		try {
			String ETFNAME = HiArgUtils.getStringNotNull(args,
					PARAMS_ETFNAME);
			String caCert = HiArgUtils.getStringNotNull(args,
					PARAMS_CACERT);
			String httpUrl = HiArgUtils.getStringNotNull(args,
					PARAMS_HTTPURL);

			String merchantId = HiArgUtils.getStringNotNull(args,
					PARAMS_MERCHANTID);

			String branchId = HiArgUtils.getStringNotNull(args,
					PARAMS_BRANCHID);

			String posId = HiArgUtils.getStringNotNull(args, PARAMS_POSID);

			String orderDate = HiArgUtils.getStringNotNull(args,
					PARAMS_ORDERDATE);
			
			String begOrderTime = HiArgUtils.getStringNotNull(args,
					PARAMS_BEGORDERTIME);
			
			String endOrderTime = HiArgUtils.getStringNotNull(args,
					PARAMS_ENDORDERTIME);

			// QUPWD, OPERATOR, CHANNEL and FLAG are optional and may be null. A null value
			// concatenated into strPlain becomes the text "null".
			String quPwd = args.get(PARAMS_QUPWD);

			String txCode = HiArgUtils.getStringNotNull(args,
					PARAMS_TXCODE);

			String selType = HiArgUtils.getStringNotNull(args,
					PARAMS_SEL_TYPE);

			String operator = args.get(PARAMS_OPERATOR);

			String kind = HiArgUtils.getStringNotNull(args, PARAMS_KIND);

			String status = HiArgUtils.getStringNotNull(args,
					PARAMS_STATUS);

			String page = nextPageNo;
			
			String type = HiArgUtils.getStringNotNull(args,	PARAMS_TYPE);
			
			String channel = args.get(PARAMS_CHANNEL);

			String FLAG = args.get(PARAMS_FLAG);

			// Left empty so the query is not narrowed to a single order.
			String orderId = "";
			
			// Fixed-order key=value pairs joined by "&" form the MAC input. QUPWD appears here
			// with an empty value, while the form below sends quPwd.
			String strPlain = PARAMS_MERCHANTID
					+ "="
					+ merchantId
					+ "&"
					+ PARAMS_BRANCHID
					+ "="
					+ branchId
					+ "&"
					+ PARAMS_POSID
					+ "="
					+ posId
					+ "&"
					+ PARAMS_ORDERDATE
					+ "="
					+ orderDate
					+ "&"
					+ PARAMS_BEGORDERTIME
					+ "="
					+ begOrderTime
					+ "&"
					+ PARAMS_ENDORDERTIME
					+ "="
					+ endOrderTime
					+ "&"
					+ PARAMS_ORDERID
					+ "="
					+ orderId
					+ "&"
					+ PARAMS_QUPWD + "=" + "&"
					+ PARAMS_TXCODE + "=" + txCode
					+ "&" + PARAMS_TYPE + "=" + type
					+ "&"	+ PARAMS_KIND + "=" + kind
					+ "&" + PARAMS_STATUS + "="
					+ status + "&" + PARAMS_SEL_TYPE + "="
					+ selType + "&" + PARAMS_PAGE + "="
					+ page + "&" + PARAMS_OPERATOR + "="
					+ operator + "&" + PARAMS_CHANNEL + "="
					+ channel;
			// Yields a 32-character lowercase hex string, sent as the MAC form field.
			String strMac = MD5(strPlain);
			if (log.isInfoEnabled()) {
				log.info("----签名明文:" + strPlain);
				log.info("----签名密文:" + strMac);
			}
			HttpClient httpClient = new HttpClient();
			PostMethod postMethod = new PostMethod(httpUrl);
			postMethod.setRequestHeader("Content-Type","application/x-www-form-urlencoded;charset=gbk");
			
			List<Header> headers = new ArrayList<Header>();
			// Registered as a host-level default header, so it accompanies every request this
			// client sends.
			headers.add(new Header(
					"User-Agent",
					"Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1)"));
			httpClient.getHostConfiguration().getParams()
					.setParameter("http.default-headers", headers);

			if (httpUrl.toLowerCase().startsWith("https")) {
				if (log.isInfoEnabled()) {
					log.info("Https请求类型,设置SSL证书:");
				}
				URL url = new URL(httpUrl);
				String host = url.getHost();

				int port = url.getPort();
				// URL.getPort() returns -1 when the URL names no port, so the HTTPS default is
				// used instead.
				if (port <= 0) {
					port = 443;
				}

				// The same caCert path is passed twice as a file: URL, with null for the two other
				// arguments.
				Protocol authhttps = new Protocol("https",
						new AuthSSLProtocolSocketFactory(new URL("file:"
								+ caCert), null, new URL("file:" + caCert),
								null), port);

				// Protocol.registerProtocol is static in commons-httpclient, so this replaces the
				// "https" handler for every client in the JVM. The cookie-spec system property is
				// likewise JVM-wide.
				Protocol.registerProtocol("https", authhttps);
				System.setProperty("apache.commons.httpclient.cookiespec",
						"compatibility");
				httpClient.getHostConfiguration().setHost(host, port, authhttps);
			}

			NameValuePair[] nameValuePairArray = { new NameValuePair(
					PARAMS_MERCHANTID, merchantId),
					new NameValuePair(PARAMS_BRANCHID, branchId),
					new NameValuePair(PARAMS_POSID, posId), new
					NameValuePair(PARAMS_ORDERDATE, orderDate),
					new NameValuePair(PARAMS_BEGORDERTIME, begOrderTime),
					new NameValuePair(PARAMS_ENDORDERTIME, endOrderTime),
					new NameValuePair(PARAMS_ORDERID, orderId),
					new NameValuePair(PARAMS_QUPWD, quPwd),
					new NameValuePair(PARAMS_TXCODE, txCode),
					new NameValuePair(PARAMS_TYPE, type),
					new NameValuePair(PARAMS_KIND, kind), new NameValuePair(
							PARAMS_STATUS, status), new NameValuePair(
							PARAMS_SEL_TYPE, selType), new NameValuePair(
							PARAMS_PAGE, page), new NameValuePair(
							PARAMS_OPERATOR, operator), new NameValuePair(
							PARAMS_CHANNEL, channel), new NameValuePair(
							PARAMS_MAC, strMac)};

			postMethod.setRequestBody(nameValuePairArray);
			int statusCode = httpClient.executeMethod(postMethod);
			if (statusCode == 200) {
				// getResponseBodyAsString decodes with the response charset, or ISO-8859-1 when
				// none is declared. Encoding back in that same charset recovers the raw bytes,
				// which are then decoded as GBK.
				FileXml = new String(postMethod.getResponseBodyAsString()
						.getBytes(postMethod.getResponseCharSet()), CONTENT_CHARSET);
				// The stored copy has CR and LF removed, while the returned string keeps them.
				root.setChildValue(ETFNAME, FileXml.replaceAll("\r", "")
						.replaceAll("\n", ""));

				log.info("PAGE:" + page + "........    FileXml:" + FileXml);

				// Only page "1" is held to the success code; later pages are returned whatever
				// their RETURN_CODE.
				if ((FileXml.indexOf("<RETURN_CODE>000000</RETURN_CODE>") < 0)
						&& ("1".equals(page))) {
					root.setChildValue(FLAG, "0");
					log.info("GET CCB FILE FAILURE! ... PAGE:" + page);
					return null;
				}

				log.info("FileXml:" + FileXml.replaceAll("\r", "").replaceAll(
						"\n", ""));
				log.info("GET CCB FILE SUCC! ... PAGE:" + page);

				return FileXml;
			}
			root.setChildValue(FLAG, "0");
			log.info("GET CCB HTTP CONN FAILURE! ... PAGE:" + page);

			return null;
		} catch (Exception ex) {
			log.error(ex);
			ex.printStackTrace();
		}

		log.info("GET CCB FILE  EXCEPTION!");
		return null;
	}

	/**
	 * Returns "PAGECOUNT&CURPAGE", which is "0&0" when either paging tag is missing. Returns null
	 * when DOCUMENT or QUERYORDER is absent or when writing fails. Lines are written through the
	 * caller's writer, so the caller owns closing it.
	 */
	public String parseXmlSaveAsTxt(String strXml, File file, Logger log,
			BufferedWriter writer) throws Exception {
		String CurPage = "0";
		String PageCount = "0";
		try {
			if ((strXml.indexOf("<DOCUMENT>") <= -1)
					|| (strXml.indexOf("<QUERYORDER>") <= -1)) {
				return null;
			}

			if ((strXml.indexOf("<CURPAGE>") > -1)
					&& (strXml.indexOf("<PAGECOUNT>") > -1)) {
				CurPage = getInternalText(strXml, "<CURPAGE>", "</CURPAGE>");
				PageCount = getInternalText(strXml, "<PAGECOUNT>",
						"</PAGECOUNT>");
				log.info("PageCount1 & CupPage1 :" + PageCount + "&" + CurPage);
			}

			// Element 0 is the text before the first order, so iteration starts at 1. Each segment
			// runs up to the next QUERYORDER tag, and the last segment also holds the document's
			// closing text.
			String[] strOrders = strXml.split("<QUERYORDER>");
			int iCount = 1;

			while (iCount < strOrders.length) {
				String strOrder = strOrders[iCount];
				String MERCHANTID = getInternalText(strOrder,
						"<MERCHANTID>", "</MERCHANTID>");
				String BRANCHID = getInternalText(strOrder, "<BRANCHID>",
						"</BRANCHID>");
				String POSID = getInternalText(strOrder, "<POSID>",
						"</POSID>");
				String ORDERID = getInternalText(strOrder, "<ORDERID>",
						"</ORDERID>");
				String ORDERDATE = getInternalText(strOrder, "<ORDERDATE>",
						"</ORDERDATE>");
				String AMOUNT = getInternalText(strOrder, "<AMOUNT>",
						"</AMOUNT>");
				String STATUS = getInternalText(strOrder, "<STATUS>",
						"</STATUS>");
				String REFUND = getInternalText(strOrder, "<REFUND>",
						"</REFUND>");
				String ACCTYPE = getInternalText(strOrder, "<ACCTYPE>",
						"</ACCTYPE>");
				String SIGN = getInternalText(strOrder, "<SIGN>", "</SIGN>");

				// Ten fields, each followed by "|". For example "M|B|P|O|D|1.00|1|0|A|S|". A
				// missing tag yields an empty field, not a shorter line.
				StringBuffer fmtLine = new StringBuffer();
				fmtLine.append(MERCHANTID+"|");
				fmtLine.append(BRANCHID+"|");
				fmtLine.append(POSID+"|");
				fmtLine.append(ORDERID+"|");
				fmtLine.append(ORDERDATE+"|");
				fmtLine.append(AMOUNT+"|");
				fmtLine.append(STATUS+"|");
				fmtLine.append(REFUND+"|");				
				fmtLine.append(ACCTYPE+"|");
				fmtLine.append(SIGN+"|");

				writer.write(fmtLine.toString() + "\n");
				// Flushing per line keeps the file current even if a later page fails before
				// close.
				writer.flush();

				log.info("write xml over :" + fmtLine.toString());

				iCount++;
			}
			log.info("PageCount2 & CupPage2 :" + PageCount + "&" + CurPage);
			return PageCount + "&" + CurPage;
		} catch (Exception ex) {
			log.error(ex);
			ex.printStackTrace();
		}

		return null;
	}

	/**
	 * Uses the first occurrence of each tag and trims the result. For example "<A> x </A>" gives
	 * stPos 0, length 3 and edPos 6, so substring(3,6) returns " x ", trimmed to "x". Returns ""
	 * if either tag is missing, and substring throws if the end tag comes first.
	 */
	public String getInternalText(String strXml, String stSym, String edSym) {
		int stSymLen = stSym.length();
		int stPos = strXml.indexOf(stSym);
		int edPos = strXml.indexOf(edSym);

		if ((stPos <= -1) || (edPos <= -1)) {
			return "";
		}

		return strXml.substring(stPos + stSymLen, edPos).trim();
	}

	// Converts bytes to a lowercase hex string.
	public static String bintoascii(byte[] bySourceByte) {
		String result = new String();
		int len = bySourceByte.length;
		for (int i = 0; i < len; i++) {
			byte tb = bySourceByte[i];
			// The byte widens to a sign-extended int, so the mask keeps only the high nibble. For
			// 0xAB (-85), >>>4 and &0xF give 10, which becomes 'a', and the low nibble 11 becomes
			// 'b'. A 16-byte digest gives 32 characters.
			char tmp = (char) (tb >>> 4 & 0xF);

			char high = tmp >= 10 ? (char) ('a' + tmp - 10)
					: (char) ('0' + tmp);
			result = result + high;

			tmp = (char) (tb & 0xF);

			char low = tmp >= 10 ? (char) ('a' + tmp - 10) : (char) ('0' + tmp);
			result = result + low;
		}
		return result;
	}

	/**
	 * getBytes() uses the platform default charset, so non-ASCII values can hash differently
	 * across hosts. Returns "" if MD5 is unavailable.
	 */
	public static String MD5(String plainText) {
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
	 * Empty entry point; running the class directly does nothing.
	 */
	public static void main(String[] args) throws IOException {
	}
}
