/*
 * Sends a cash-return request to the WLPT host and records the result on the current message.
 * execute reads its settings from the call parameters and builds an XML request whose TX_INFO
 * carries MONEY and ORDER. It uses its own SocketClient, xmlText and readMsg, which work the same
 * way as in the payment sender. The reply's RETURN_CODE and RETURN_MSG are cut out by substring
 * and turned into payCode and payMsg in the ETF body. main sends a fixed request through the
 * payment sender's SocketClient and also pulls order and amount fields from the reply.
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

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SendingCashReturnWLPT {
	/**
	 * Used by this class's SocketClient and main; execute makes a local logger with the same trace
	 * name.
	 */
	public static Logger log = HiLog.getLogger("CCB_CASH_RETURN.trc");
	public static String Error1 = "System Warning ：Connection TimeOut!";
	public static String Error2 = "Connection WLPT Failure!";
	public static String Error3 = "System abnormalities !";
	/**
	 * execute always returns this; the cash-return outcome travels in payCode.
	 */
	public static int HI_CCB_SUCC = 0;

	/**
	 * readMsg starts with this many bytes and grows by the same amount whenever the buffer fills.
	 */
	private static final int SEG_NUM = 512;

	/**
	 * Runs one request/reply exchange per call. Only a missing required parameter or a non-numeric
	 * port or timeout ends it with an exception.
	 */
	public int execute(HiATLParam args, HiMessageContext ctx)
			throws HiException {
		Logger log = HiLog.getLogger("CCB_CASH_RETURN.trc");
		// Getting the body message from Pac's ETF.

		HiMessage msg = ctx.getCurrentMsg();
		HiETF root = msg.getETFBody();

		// Loading the parameters
		String REQUESTSN = HiArgUtils.getStringNotNull(args,
				"REQUESTSN"); 
		String CUSTID = HiArgUtils.getStringNotNull(args,
				"CUSTID"); 
		String USERID = HiArgUtils.getStringNotNull(args,
				"USERID"); 
		String PASSWORD = HiArgUtils.getStringNotNull(args,
				"PASSWORD"); 
		String TXCODE = HiArgUtils.getStringNotNull(args,
				"TXCODE"); 
		String MONEY = HiArgUtils.getStringNotNull(args,
				"MONEY"); 
		String ORDER = HiArgUtils.getStringNotNull(args,
				"ORDER");  
		String WLPT_HOST = HiArgUtils.getStringNotNull(args,
				"WLPT_HOST");
		String WLPT_PORT = HiArgUtils.getStringNotNull(args,
			"WLPT_PORT");
		// Kept boxed because SocketClient takes Integer; the value is unboxed again for
		// InetSocketAddress and for the timeouts.
		Integer WLPT_PORTS = Integer.valueOf(WLPT_PORT);  
		String TIMEOUT = HiArgUtils.getStringNotNull(args,
			"TIMEOUT");
		// Gives the connect timeout and the per-read timeout, in milliseconds.
		Integer TIME_OUT = Integer.valueOf(TIMEOUT);  
		// Rme1 and Rme2 are read here but never placed in the request. SIGNINFO and SIGNCERT may
		// be null and then become empty elements.
		String Rme1 = args.get(
				"Rme1"); 
		String Rme2 = args.get(
				"Rme2");
		String SIGNINFO = args.get(
				"SIGNINFO"); 
		String SIGNCERT = args.get(
			"SIGNCERT"); 
		long start = System.currentTimeMillis();
		// Every value is escaped by xmlText before being placed between its tags, in a fixed
		// element order.
		String ccbSendMsg = new StringBuilder(
				"<?xml version=\"1.0\" encoding=\"GB2312\" standalone=\"yes\" ?>")
		.append("<TX>").append("<REQUEST_SN>").append(xmlText(REQUESTSN))
				.append("</REQUEST_SN>").append("<CUST_ID>").append(xmlText(CUSTID))
				.append("</CUST_ID>").append("<USER_ID>").append(xmlText(USERID))
				.append("</USER_ID>").append("<PASSWORD>").append(xmlText(PASSWORD))
				.append("</PASSWORD>").append("<TX_CODE>").append(xmlText(TXCODE))
				.append("</TX_CODE>")
				.append("<TX_INFO>")
				.append("<MONEY>").append(xmlText(MONEY)).append("</MONEY>")
				.append("<ORDER>")
				.append(xmlText(ORDER)).append("</ORDER>")
				.append("</TX_INFO>")
				.append("<SIGN_INFO>")
				.append(xmlText(SIGNINFO)).append("</SIGN_INFO>")
				.append("<SIGNCERT>")
				.append(xmlText(SIGNCERT)).append("</SIGNCERT>")
				.append("</TX>")
				.toString();
		
		// Line breaks are removed from the whole request, including from inside any value.
		ccbSendMsg = ccbSendMsg.replace("\r", "");
		ccbSendMsg = ccbSendMsg.replace("\n", "");
		// The password is masked only in the log line below, after the unmasked request has been
		// sent.
		String resStr = SocketClient(ccbSendMsg, WLPT_HOST, WLPT_PORTS,TIME_OUT);
		// the password is masked before logging
		log.info("SendingMsg:ccbSendMsg" + ccbSendMsg.replaceAll("<PASSWORD>.*?</PASSWORD>", "<PASSWORD>******</PASSWORD>"));
		log.info("resStr:" + resStr);
		String payCode = "";
		String payMsg = "";
		if (null != resStr && !"".equals(resStr)) {
				// The value between <RETURN_CODE> and </RETURN_CODE> is taken as the code. A reply
				// without that text, such as Error1 or Error2, goes to the hiccb_Error001 branch
				// with the whole reply as payMsg.
				if (resStr.indexOf("RETURN_CODE") != -1) {
					String returnCode = resStr.substring(resStr
							.indexOf("<RETURN_CODE>")
							+ "<RETURN_CODE>".length(), resStr
							.indexOf("</RETURN_CODE>"));
					String returnMsg = resStr.substring(resStr
							.indexOf("<RETURN_MSG>")
							+ "<RETURN_MSG>".length(), resStr
							.indexOf("</RETURN_MSG>"));
					// Success requires exactly "000000"; otherwise the reply's code and message
					// are passed through.
					if ("000000".equals(returnCode)) {
						payCode = "000000";
						payMsg = "CCB_WLPT CashReturn SUCC!";
						log.info("CCB_WLPT CashReturn SUCC!");
					} else {
						payCode = returnCode;
						payMsg = returnMsg;
						log.info("CCB_WLPT CashReturn ERR!");
					}
				} else {
					payCode = "hiccb_Error001";
					payMsg = resStr;
					log.info("CCB_WLPT CashReturn ERR!");
				}
		} else {
			// Reached when SocketClient gets back zero bytes before the peer closes.
			payCode = "hiccb_Error003";
			payMsg = Error3;
		}
		root.setChildValue("payCode", payCode);
		root.setChildValue("payMsg", payMsg);
		long end = System.currentTimeMillis();
		log.info("RuningTime： " + (end - start) + " ms");
		return HI_CCB_SUCC;
	}


	/**
	 * Sends a fixed request with a 1500 ms timeout and prints the outcome; nothing is written to a
	 * message body.
	 */
	public static void main(String[] args) {
		long start = System.currentTimeMillis();
		String XML = "<?xml version=\"1.0\" encoding=\"GB2312\" standalone=\"yes\" ?><TX><REQUEST_SN>111</REQUEST_SN><CUST_ID>CUST_ID_PLACEHOLDER</CUST_ID><USER_ID>USER_ID_PLACEHOLDER</USER_ID><PASSWORD>PASSWORD_PLACEHOLDER</PASSWORD><TX_CODE>5W1004</TX_CODE><TX_INFO><MONEY>123456</MONEY><ORDER></ORDER></TX_INFO><SIGN_INFO></SIGN_INFO><SIGNCERT></SIGNCERT></TX>";
		XML = XML.replace("\r", "");
		XML = XML.replace("\n", "");
		String payCode = "";
		String payMsg = "";
		// This goes through the payment class's SocketClient, so a timeout here is logged to that
		// class's trace, not this one's.
		String resStr = SendingCCBWLPT.SocketClient(XML, "203.0.113.16", 12345,1500);
		if (null != resStr && !"".equals(resStr)) {
			if (resStr.indexOf("RETURN_CODE") != -1) {
				String returnCode = resStr.substring(resStr
						.indexOf("<RETURN_CODE>")
						+ "<RETURN_CODE>".length(), resStr
						.indexOf("</RETURN_CODE>"));
				String returnMsg = resStr.substring(resStr
						.indexOf("<RETURN_MSG>")
						+ "<RETURN_MSG>".length(), resStr
						.indexOf("</RETURN_MSG>"));
				// ORDER_NUM, PAY_AMOUNT and AMOUNT are cut out the same tag-bounded way, only when
				// RETURN_CODE was found and before the success check.
				String ORDERNUM = resStr.substring(resStr.indexOf("<ORDER_NUM>")+"<ORDER_NUM>".length(),resStr.indexOf("</ORDER_NUM>"));
				String PAYAMOUNT = resStr.substring(resStr.indexOf("<PAY_AMOUNT>")+"<PAY_AMOUNT>".length(),resStr.indexOf("</PAY_AMOUNT>"));
				String AMOUNT = resStr.substring(resStr.indexOf("<AMOUNT>")+"<AMOUNT>".length(),resStr.indexOf("</AMOUNT>"));
				if ("000000".equals(returnCode)) {
					payCode = "000000";
					payMsg = "CCB_WLPT退款请求成功!";
					System.out.println("CCB_WLPT退款请求成功!");
				} else {
					payCode = returnCode;
					payMsg = returnMsg;
					System.out.println("CCB_WLPT退款请求失败!");
				}
			} else {
				payCode = "hiccb_Error001";
				payMsg = resStr;
				System.out.println("CCB_WLPT退款请求失败!");
			}
		} else {
			payCode = "hiccb_Error003";
			payMsg = Error3;
		}
		long end = System.currentTimeMillis();
		log.info(new StringBuilder("RuningTime： ").append((end - start)).append(" ms").toString());
	}

	/**
	 * Connects, sends the request as GB2312 bytes, and returns the decoded reply. It returns
	 * Error1 on a timeout and Error2 on any other failure instead of throwing.
	 */
	public static String SocketClient(String value, String host, Integer ports,Integer time) {
		Socket socket = null;
		OutputStream out = null;
		InputStream in = null;
		String res = null;
		try {
			// 请求--响应
			// 获取响应报文

			long startTime = System.currentTimeMillis();

			// create socket
			socket = new Socket();
			
			socket.connect(new InetSocketAddress(host, ports), time);
			// Without this, a read could block for as long as the peer keeps the connection open.
			socket.setSoTimeout(time);

			// send message
			out = socket.getOutputStream();
			System.out.println("Sending...");
			System.out.println("message:");
			// the password is masked before printing
			System.out.println(value.replaceAll("<PASSWORD>.*?</PASSWORD>", "<PASSWORD>******</PASSWORD>"));
			out.write(value.getBytes("GB2312"));
			System.out.println("Send Success...");

			// receive message
			in = socket.getInputStream();
			res = readMsg(in);
			System.out.println("res:");
			System.out.println(res);
			return res;
		} catch (SocketTimeoutException e) {
			log.info(Error1);
			e.printStackTrace();
			return Error1;
		} catch (Exception e) {
			e.printStackTrace();
			return Error2;
		} finally {
			// Streams and socket are closed one by one, and each close's IOException is only
			// printed, so every close is still attempted.
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * A null value becomes "", and the characters & < > " ' become their entities; for example,
	 * a<b becomes a&lt;b.
	 */
	private static String xmlText(String value) {
		if (value == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * The reply has no length prefix, so reading stops only at stream end. Every time offset
	 * reaches the buffer length, the buffer grows by 512 bytes and the filled bytes are copied
	 * over.
	 */
	private static String readMsg(InputStream in) throws SocketTimeoutException {
		byte[] msg = new byte[SEG_NUM];
		int offset = 0;
		int onceread = 0;
		try {
			byte[] tmp = null;
			// as the message's length is unknown, the stream end will be used
			// as the message end flag
			System.out.println("Receiving...");
			while ((onceread = in.read(msg, offset, msg.length - offset)) > 0) {
				offset += onceread;
				if (offset == msg.length) {
					// The whole buffer is printed each time it fills, before it grows.
					System.out.println(new String(msg, Charset.forName("GB2312")));
					tmp = new byte[msg.length + SEG_NUM];
					System.arraycopy(msg, 0, tmp, 0, msg.length);
					msg = tmp;
				}
			}
		} catch (SocketTimeoutException e) {
			// Passed through unchanged so SocketClient can tell a timeout apart from other
			// failures.
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		// Only the offset bytes actually received are decoded.
		return new String(msg, 0, offset, Charset.forName("GB2312"));
	}

	/**
	 * Writes two lowercase hex digits per byte by splitting it into nibbles. For example, byte -86
	 * (0xAA) gives "aa", because the mask removes the sign bits left by >>>.
	 */
	public String bintoascii(byte[] bySourceByte) {
		String result = new String();
		char low, high, tmp;
		int len = bySourceByte.length;

		for (int i = 0; i < len; i++) {
			byte tb = bySourceByte[i];
			tmp = (char) ((tb >>> 4) & 0x0f);
			if (tmp >= 10)
				high = (char) ('a' + tmp - 10);
			else
				high = (char) ('0' + tmp);

			result += high;
			tmp = (char) (tb & 0x0f);
			if (tmp >= 10)
				low = (char) ('a' + tmp - 10);

			else
				low = (char) ('0' + tmp);
			result += low;
		}

		return result;
	}

	/**
	 * Hashes plainText, encoded with the platform default charset, and returns the hex digest. It
	 * returns "" if the MD5 algorithm is missing.
	 */
	private String MD5(String plainText) {
		String result = "";
		try {
			MessageDigest md;
			md = MessageDigest.getInstance("MD5");
			md.update(plainText.getBytes());
			byte byteMD5[] = md.digest();
			result = bintoascii(byteMD5);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return result;
	}
}
