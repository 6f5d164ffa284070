package com.brinofen.ccb.comp;

import ccb.bank.CCBBankServer;

import com.brinofen.atc.HiComponentRunner;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiMessageContext;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;

// Builds a component's parameters from NAME=value pairs, as the runner does, signs as the bank,
// starts the bank stand-in, and plays a WLPT peer that keeps what it is sent.
class TestSupport {
	static HiATLParam of(String... pairs) {
		return HiComponentRunner.params(pairs);
	}

	// the ETF field that the component set
	static String field(HiMessageContext ctx, String name) {
		return ctx.getCurrentMsg().getETFBody().getChildValues().get(name);
	}

	static String sign(PrivateKey key, String text) throws Exception {
		Signature signature = Signature.getInstance("MD5withRSA");
		signature.initSign(key);
		// Must match RSASig: MD5withRSA over the GBK bytes, with the signature in lower-case hex
		// as HexFormat.of() gives it.
		signature.update(text.getBytes("GBK"));
		return HexFormat.of().formatHex(signature.sign());
	}

	// the bank stand-in with stubs/ccb-bank.properties, on free ports, the settings changed by NAME=value
	static CCBBankServer startBank(String... changes) throws Exception {
		Properties settings = new Properties();
		try (InputStream in = new FileInputStream("stubs/ccb-bank.properties")) {
			settings.load(in);
		}
		// Port 0 lets the system pick free ports, so runs don't clash; read them back with
		// getQueryPort and getWlptPort.
		settings.setProperty("QUERY_PORT", "0");
		settings.setProperty("WLPT_PORT", "0");
		for (String change : changes) {
			// The change is split at the first '=', so a value may itself hold '='. A change
			// without '=' throws.
			int eq = change.indexOf('=');
			settings.setProperty(change.substring(0, eq), change.substring(eq + 1));
		}
		CCBBankServer bank = new CCBBankServer(settings);
		bank.start();
		return bank;
	}

	// the reconciliation lines that the day's orders of stubs/ccb-orders.txt give, SIGN empty
	static List<String> dayLines(String day) throws Exception {
		List<String> lines = new ArrayList<String>();
		for (String order : Files.readAllLines(Paths.get("stubs/ccb-orders.txt"))) {
			// Field 4 is ORDERDATE, as yyyyMMddHHmmss, so a yyyyMMdd day matches by prefix. A line
			// with fewer than five fields throws.
			if (order.split("\\|")[4].startsWith(day)) {
				lines.add(order + "||");
			}
		}
		return lines;
	}

	// a WLPT peer for one connection on a free port: keeps the request as the bank reads it and
	// answers reply in GB2312, or holds the connection without a word when reply is null
	static class WlptPeer extends Thread {
		/**
		 * Backlog 1 and loopback only: the peer serves exactly one connection.
		 */
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		final String reply;
		String request;

		WlptPeer(String reply) throws IOException {
			this.reply = reply;
			// Field initialisers run before this body, so the socket is already bound and the port
			// known when the thread starts.
			start();
		}

		public void run() {
			// Naming server in the try closes it after the one connection.
			try (ServerSocket s = server; Socket socket = server.accept()) {
				InputStream in = socket.getInputStream();
				// Written by this thread only; callers must join before reading it.
				request = CCBBankServer.readRequest(in);
				if (reply == null) {
					// Blocks until the client closes, so the component gets no reply and must time
					// out.
					in.read();
				} else {
					socket.getOutputStream().write(reply.getBytes("GB2312"));
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
