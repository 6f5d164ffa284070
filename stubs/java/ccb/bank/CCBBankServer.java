// Stand-in for CCB's bank: answers the reconciliation query over HTTP, or HTTPS when the settings
// name a key store, and takes payments and refunds on its WLPT socket, on one order book held in
// memory and loaded from the orders file.
package ccb.bank;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CCBBankServer {
	// the fields of an order, as in a line of the orders file
	private static final String[] ORDER_FIELDS = { "MERCHANTID", "BRANCHID", "POSID", "ORDERID", "ORDERDATE",
			"AMOUNT", "STATUS", "REFUND", "ACCTYPE" };

	private Properties settings;
	private List<String[]> orders = new ArrayList<String[]>();
	private HttpServer queryServer;
	private ServerSocket wlptServer;

	public CCBBankServer(Properties settings) throws IOException {
		this.settings = settings;
		for (String line : Files.readAllLines(Paths.get(settings.getProperty("ORDERS_FILE")))) {
			if (!"".equals(line.trim())) {
				orders.add(line.trim().split("\\|", -1));
			}
		}
	}

	public void start() throws Exception {
		InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(),
				Integer.parseInt(settings.getProperty("QUERY_PORT")));
		String keyStoreFile = settings.getProperty("KEYSTORE");
		if (keyStoreFile == null || "".equals(keyStoreFile)) {
			queryServer = HttpServer.create(address, 0);
		} else {
			char[] password = settings.getProperty("KEYSTORE_PASSWORD").toCharArray();
			KeyStore keyStore = KeyStore.getInstance("JKS");
			try (InputStream in = new FileInputStream(keyStoreFile)) {
				keyStore.load(in, password);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, password);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), null, null);
			HttpsServer httpsServer = HttpsServer.create(address, 0);
			httpsServer.setHttpsConfigurator(new HttpsConfigurator(context));
			queryServer = httpsServer;
		}
		queryServer.createContext("/", this::query);
		queryServer.start();
		wlptServer = new ServerSocket(Integer.parseInt(settings.getProperty("WLPT_PORT")), 50,
				InetAddress.getLoopbackAddress());
		new Thread(this::acceptWlpt).start();
	}

	public int getQueryPort() {
		return queryServer.getAddress().getPort();
	}

	public int getWlptPort() {
		return wlptServer.getLocalPort();
	}

	public void stop() throws IOException {
		queryServer.stop(0);
		wlptServer.close();
	}

	// one request up to </TX>, one reply, then the connection is closed; both in GB2312 as they declare
	private void acceptWlpt() {
		while (!wlptServer.isClosed()) {
			try (Socket socket = wlptServer.accept()) {
				socket.getOutputStream().write(wlpt(readRequest(socket.getInputStream())).getBytes("GB2312"));
			} catch (Exception e) {
				if (!wlptServer.isClosed()) {
					e.printStackTrace();
				}
			}
		}
	}

	// a WLPT request up to </TX>, as GB2312 text
	public static String readRequest(InputStream in) throws IOException {
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		byte[] buf = new byte[512];
		int n;
		while (!request.toString().contains("</TX>") && (n = in.read(buf)) > 0) {
			request.write(buf, 0, n);
		}
		return request.toString("GB2312");
	}

	private String wlpt(String request) {
		String txCode = text(request, "TX_CODE");
		String result;
		if (!"520200".equals(txCode) && !"5W1004".equals(txCode)) {
			result = result("0130Z3", "unknown TX_CODE", "");
		} else if (!settings.getProperty("MERCHANTID")
				.equals(text(request, "520200".equals(txCode) ? "MERCHANTID" : "CUST_ID"))
				|| !settings.getProperty("USER_ID").equals(text(request, "USER_ID"))
				|| !settings.getProperty("PASSWORD").equals(text(request, "PASSWORD"))) {
			result = result("0130Z4", "wrong merchant, user or password", "");
		} else if ("520200".equals(txCode)) {
			result = pay(request);
		} else {
			result = refund(request);
		}
		return "<?xml version=\"1.0\" encoding=\"GB2312\" standalone=\"yes\" ?><TX><REQUEST_SN>"
				+ raw(request, "REQUEST_SN") + "</REQUEST_SN><TX_CODE>" + raw(request, "TX_CODE") + "</TX_CODE>" + result
				+ "</TX>";
	}

	// payment against an authorization: the order joins the book
	private String pay(String request) {
		BigDecimal payment = amount(text(request, "PAYMENT"));
		if ("".equals(text(request, "AUTHID"))) {
			return result("0130Z5", "no AUTHID", "");
		}
		if (payment == null || payment.signum() <= 0) {
			return result("0130Z6", "PAYMENT is not a positive amount", "");
		}
		String orderId = text(request, "ORDERID");
		synchronized (orders) {
			if (findOrder(orderId) != null) {
				return result("0130Z7", "order " + orderId + " exists", "");
			}
			orders.add(new String[] { settings.getProperty("MERCHANTID"), text(request, "BRANCHID"),
					text(request, "POSID"), orderId, new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()),
					payment.toPlainString(), "1", "0.00", "" });
		}
		return result("000000", "success", "");
	}

	// refund of an order: not more than its amount less what was refunded
	private String refund(String request) {
		BigDecimal money = amount(text(request, "MONEY"));
		synchronized (orders) {
			String[] order = findOrder(text(request, "ORDER"));
			if (order == null) {
				return result("0130Z8", "no such order", "");
			}
			BigDecimal refund = amount(order[7]);
			if (money == null || money.signum() <= 0 || money.compareTo(amount(order[5]).subtract(refund)) > 0) {
				return result("0130Z9", "MONEY is not a positive amount within what is left of the order", "");
			}
			order[7] = refund.add(money).toPlainString();
			return result("000000", "success", "<ORDER_NUM>" + raw(request, "ORDER") + "</ORDER_NUM><PAY_AMOUNT>"
					+ order[5] + "</PAY_AMOUNT><AMOUNT>" + money.toPlainString() + "</AMOUNT>");
		}
	}

	private String[] findOrder(String orderId) {
		for (String[] order : orders) {
			if (order[3].equals(orderId)) {
				return order;
			}
		}
		return null;
	}

	private static BigDecimal amount(String text) {
		try {
			return new BigDecimal(text);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static String result(String code, String msg, String info) {
		return "<RETURN_CODE>" + code + "</RETURN_CODE><RETURN_MSG>" + msg + "</RETURN_MSG><TX_INFO>" + info
				+ "</TX_INFO>";
	}

	// an element's text as sent, that is escaped
	private static String raw(String xml, String name) {
		int begin = xml.indexOf("<" + name + ">");
		int end = xml.indexOf("</" + name + ">");
		return begin < 0 || end < begin ? "" : xml.substring(begin + name.length() + 2, end);
	}

	private static String text(String xml, String name) {
		return raw(xml, name).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&apos;", "'").replace("&amp;", "&");
	}

	private void query(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), "ISO-8859-1").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "GBK"));
			}
		}
		StringBuilder reply = new StringBuilder("<DOCUMENT>");
		if (!settings.getProperty("MERCHANTID").equals(form.get("MERCHANTID"))
				|| !settings.getProperty("POSID").equals(form.get("POSID"))) {
			reply.append("<RETURN_CODE>0130Z1</RETURN_CODE><RETURN_MSG>unknown merchant or POS</RETURN_MSG>");
		} else if (!settings.getProperty("QUPWD").equals(form.get("QUPWD"))) {
			reply.append("<RETURN_CODE>0130Z2</RETURN_CODE><RETURN_MSG>wrong query password</RETURN_MSG>");
		} else {
			String day = form.get("ORDERDATE");
			String begin = form.get("BEGORDERTIME").replace(":", "");
			String end = form.get("ENDORDERTIME").replace(":", "");
			List<String[]> found = new ArrayList<String[]>();
			synchronized (orders) {
				for (String[] order : orders) {
					String time = order[4].substring(8);
					if (order[0].equals(form.get("MERCHANTID")) && order[2].equals(form.get("POSID"))
							&& order[4].startsWith(day) && begin.compareTo(time) <= 0 && time.compareTo(end) <= 0) {
						found.add(order.clone());
					}
				}
			}
			reply.append("<RETURN_CODE>000000</RETURN_CODE><RETURN_MSG>success</RETURN_MSG>");
			String page = form.get("PAGE");
			if (page != null && !"".equals(page)) {
				int pageSize = Integer.parseInt(settings.getProperty("PAGE_SIZE"));
				int curPage = Integer.parseInt(page);
				int from = Math.min((curPage - 1) * pageSize, found.size());
				reply.append("<CURPAGE>" + curPage + "</CURPAGE><PAGECOUNT>" + (found.size() + pageSize - 1) / pageSize
						+ "</PAGECOUNT>");
				found = found.subList(from, Math.min(from + pageSize, found.size()));
			}
			for (String[] order : found) {
				reply.append("<QUERYORDER>");
				for (int i = 0; i < ORDER_FIELDS.length; i++) {
					reply.append("<" + ORDER_FIELDS[i] + ">" + order[i] + "</" + ORDER_FIELDS[i] + ">");
				}
				reply.append("<SIGN></SIGN></QUERYORDER>");
			}
		}
		byte[] body = reply.append("</DOCUMENT>").toString().getBytes("GBK");
		exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=GBK");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		try (InputStream in = new FileInputStream(args[0])) {
			settings.load(in);
		}
		CCBBankServer server = new CCBBankServer(settings);
		server.start();
		System.out.println("CCB bank stand-in: query port " + server.getQueryPort() + ", WLPT port "
				+ server.getWlptPort());
	}
}
