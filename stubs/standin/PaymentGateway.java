/*
 * Stand-in for the payment gateway the app's payment screen (EvvirelPaymentActivity) hands orders
 * to, a billing service that can't be had. Plain Java on com.sun.net.httpserver. POST /pay with the
 * form fields order_id, amount, customer_id and email answers {"status":"unpaid","message":...}:
 * no payment is ever taken. Only a test's own call to approvePayments(true) makes it answer
 * {"status":"paid"}. Every request is kept (requests()).
 *
 * Run: java standin.PaymentGateway [port] (default 8768). In-process: PaymentGateway.start(0).
 * The app reaches it through com.evvirel.constants.EvvirelConstants.PAYMENT_URL.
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
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentGateway implements HttpHandler {

	public static final int PORT = 8768;
	private static volatile boolean approve = false;

	private final HttpServer server;
	private final List<Map<String, String>> requests = new ArrayList<Map<String, String>>();

	private PaymentGateway(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/pay", this);
		server.start();
	}

	/** Starts the gateway on the given port (0: a free one). */
	public static PaymentGateway start(int port) throws IOException {
		return new PaymentGateway(port);
	}

	/** For tests only: true makes every gateway answer paid, false (the default) unpaid. */
	public static void approvePayments(boolean paid) {
		approve = paid;
	}

	/** http://localhost:port/, the value the app's EvvirelConstants.PAYMENT_URL takes. */
	public String getUrl() {
		return "http://localhost:" + server.getAddress().getPort() + "/";
	}

	/** The form fields of every payment asked for so far, oldest first. */
	public synchronized List<Map<String, String>> requests() {
		return new ArrayList<Map<String, String>>(requests);
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		PaymentGateway gateway = start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
		System.out.println("Payment gateway stand-in on " + gateway.getUrl());
		Thread.currentThread().join();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = exchange.getRequestBody();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			body.write(buffer, 0, n);
		}
		Map<String, String> form = new LinkedHashMap<String, String>();
		for (String pair : body.toString("ISO-8859-1").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "ISO-8859-1"), URLDecoder.decode(pair.substring(eq + 1), "ISO-8859-1"));
			}
		}
		JSONObject reply = new JSONObject();
		try {
			if (!"POST".equals(exchange.getRequestMethod()) || !form.containsKey("order_id") || !form.containsKey("amount")) {
				reply.put("status", "error").put("message", "order_id and amount are required");
			} else {
				synchronized (this) {
					requests.add(form);
				}
				// The reply uses none of amount, customer_id or email; only the approve flag
				// decides paid or unpaid, where a real billing service charges the amount it is
				// given.
				reply = approve ? reply.put("status", "paid") : reply.put("status", "unpaid").put("message", "the payment was declined");
			}
			reply.put("order_id", form.containsKey("order_id") ? form.get("order_id") : "");
		} catch (JSONException e) {
			throw new IOException(e);
		}
		byte[] out = reply.toString().getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, out.length);
		OutputStream os = exchange.getResponseBody();
		os.write(out);
		os.close();
	}
}
