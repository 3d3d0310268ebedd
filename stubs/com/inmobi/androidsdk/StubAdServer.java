package com.inmobi.androidsdk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the ad server, on 127.0.0.1. Each answer is computed from the request: the site in
 * the query picks a failure (none: 400 invalid request, nofill: 204 no fill, error: 500 server
 * error); otherwise the action in the form body picks the answer: an ad of the asked format for
 * action=ad, an acknowledgement of what was sent for action=deviceinfo and action=click, and 400
 * for anything else.
 */
public final class StubAdServer {
	private final HttpServer server;

	/**
	 * The body of the last request received
	 */
	public volatile String lastBody;

	public StubAdServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		lastBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String site = parse(exchange.getRequestURI().getRawQuery()).getOrDefault("site", "");
		Map<String, String> form = parse(lastBody);
		int code = 200;
		String answer;
		if (site.isEmpty()) {
			code = 400;
			answer = "no site";
		} else if (site.equals("nofill")) {
			code = 204;
			answer = "";
		} else if (site.equals("error")) {
			code = 500;
			answer = "server error";
		} else {
			switch (String.valueOf(form.get("action"))) {
			case "ad":
				answer = "<div class=\"ad\" id=\"" + site + "-" + form.get("format") + "\">"
						+ form.get("format") + " ad for " + site + "</div>";
				break;
			case "deviceinfo":
				answer = "ack deviceinfo internal=" + form.get("storage-internal")
						+ " external=" + form.get("storage-external");
				break;
			case "click":
				answer = "ack click " + form.get("ad");
				break;
			default:
				code = 400;
				answer = "unknown action";
			}
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static Map<String, String> parse(String form) {
		Map<String, String> values = new HashMap<>();
		if (form != null)
			for (String pair : form.split("&")) {
				String[] kv = pair.split("=", 2);
				values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		return values;
	}
}
