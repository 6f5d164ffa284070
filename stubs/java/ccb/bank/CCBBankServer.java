// Stand-in for CCB's bank: answers the reconciliation query over HTTP, or HTTPS when the settings
// name a key store, from one order book held in memory and loaded from the orders file.
package ccb.bank;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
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
	}

	public int getQueryPort() {
		return queryServer.getAddress().getPort();
	}

	public void stop() {
		queryServer.stop(0);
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
		System.out.println("CCB bank stand-in: query port " + server.getQueryPort());
	}
}
