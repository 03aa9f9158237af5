/*
 * Stand-in for the QG analytics collector that com.syleza.sdk posts to (com.syleza.sdk.Utility's
 * COLLECTOR_URL + "qga/&lt;endpoint&gt;/"). It keeps every JSON body posted, per endpoint (events,
 * profiles, user-details), in arrival order. POST answers 200; GET on the same path answers the
 * kept bodies as a JSON array, so a run in another process can read them back.
 *
 * Run: java standin.Collector [port] (default 8767). In-process: Collector.start(0).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Collector {
	private static final String PATH = "/qga/";

	private final HttpServer server;
	private final Map<String, List<String>> received = new LinkedHashMap<String, List<String>>();

	private Collector(HttpServer server) {
		this.server = server;
	}

	/**
	 * Starts the collector on localhost.
	 *
	 * @param port port to listen on, 0 for a free one
	 */
	public static Collector start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		final Collector collector = new Collector(server);
		server.createContext(PATH, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				collector.handle(exchange);
			}
		});
		server.start();
		return collector;
	}

	/** Scheme, host and port with the closing slash, the value for Utility.COLLECTOR_URL. */
	public String url() {
		return "http://localhost:" + server.getAddress().getPort() + "/";
	}

	/** Bodies posted to an endpoint so far, oldest first. */
	public synchronized List<String> received(String endpoint) {
		List<String> bodies = received.get(endpoint);
		return bodies == null ? new ArrayList<String>() : new ArrayList<String>(bodies);
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String endpoint = exchange.getRequestURI().getPath().substring(PATH.length());
		if (endpoint.endsWith("/")) {
			endpoint = endpoint.substring(0, endpoint.length() - 1);
		}
		int status = 200;
		String answer = "";
		if (endpoint.isEmpty() || endpoint.contains("/")) {
			status = 404;
		} else if ("POST".equals(exchange.getRequestMethod())) {
			String body = read(exchange.getRequestBody()).trim();
			if (body.startsWith("{") && body.endsWith("}")) {
				synchronized (this) {
					List<String> bodies = received.get(endpoint);
					if (bodies == null) {
						bodies = new ArrayList<String>();
						received.put(endpoint, bodies);
					}
					bodies.add(body);
				}
			} else {
				status = 400;
			}
		} else if ("GET".equals(exchange.getRequestMethod())) {
			answer = "[" + String.join(",", received(endpoint)) + "]";
		} else {
			status = 405;
		}
		byte[] bytes = answer.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toString("UTF-8");
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8767;
		Collector collector = start(port);
		System.out.println("Collector listening on " + collector.url());
	}
}
