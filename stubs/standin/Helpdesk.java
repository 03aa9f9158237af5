/*
 * Stand-in for the helpdesk the mobihelp SDK (com.ralrolor.mobihelp) files tickets with and reads
 * solution articles from. Plain HTTP on port 8766 by default; start(0) runs it in-process on a
 * free port. Articles and the requesters it refuses come from stubs/standin/helpdesk-seed.json;
 * tickets are kept in memory.
 *
 *   POST /helpdesk/tickets.json          {email, name, subject, description, attachment?}
 *                                        201 the ticket with its id, created_at and, given an
 *                                        email, the requester_id kept for that email;
 *                                        422 {error, extended_status: 50} for a refused requester
 *   GET  /solution/articles.json?tags=a,b articles tagged with any of the tags
 *   GET  /solution/articles/ID.json      one article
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Helpdesk implements HttpHandler {

	private final HttpServer server;
	private final JSONArray articles;
	private final List<String> blockedRequesters = new ArrayList<String>();
	private final List<JSONObject> tickets = new ArrayList<JSONObject>();
	private final Map<String, String> requesterIds = new HashMap<String, String>();

	private Helpdesk(int port) throws IOException, JSONException {
		JSONObject seed = new JSONObject(new String(Files.readAllBytes(
				Paths.get("stubs/standin/helpdesk-seed.json")), StandardCharsets.UTF_8));
		articles = seed.getJSONArray("articles");
		JSONArray blocked = seed.getJSONArray("blocked_requesters");
		for (int i = 0; i < blocked.length(); i++) {
			blockedRequesters.add(blocked.getString(i).toLowerCase());
		}
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public static Helpdesk start(int port) throws IOException, JSONException {
		return new Helpdesk(port);
	}

	public String url() {
		return "http://localhost:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	/** The tickets filed so far, oldest first. */
	public synchronized List<JSONObject> tickets() {
		return new ArrayList<JSONObject>(tickets);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			if (exchange.getRequestMethod().equals("POST") && path.equals("/helpdesk/tickets.json")) {
				createTicket(exchange, new JSONObject(read(exchange.getRequestBody())));
			} else if (path.equals("/solution/articles.json")) {
				String query = exchange.getRequestURI().getRawQuery();
				String tags = query != null && query.startsWith("tags=")
						? URLDecoder.decode(query.substring(5), "UTF-8") : "";
				send(exchange, 200, findArticles(Arrays.asList(tags.split(","))).toString());
			} else if (path.startsWith("/solution/articles/") && path.endsWith(".json")) {
				JSONObject article = findArticle(path.substring(19, path.length() - 5));
				if (article == null) {
					send(exchange, 404, new JSONObject().put("error", "No such article").toString());
				} else {
					send(exchange, 200, article.toString());
				}
			} else {
				send(exchange, 404, new JSONObject().put("error", "Not found").toString());
			}
		} catch (JSONException e) {
			send(exchange, 400, "{\"error\":\"Malformed request\"}");
		}
	}

	private synchronized void createTicket(HttpExchange exchange, JSONObject request)
			throws IOException, JSONException {
		String description = request.optString("description").trim();
		String email = request.optString("email").toLowerCase();
		if (description.isEmpty()) {
			send(exchange, 422, new JSONObject().put("error", "Description is required").toString());
		} else if (blockedRequesters.contains(email)) {
			send(exchange, 422, new JSONObject().put("error", "Requester is blocked")
					.put("extended_status", 50).toString());
		} else {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			JSONObject ticket = new JSONObject(request.toString());
			ticket.put("id", String.valueOf(tickets.size() + 1));
			ticket.put("created_at", format.format(new Date()));
			ticket.put("status", "open");
			if (!email.isEmpty()) {
				if (!requesterIds.containsKey(email)) {
					requesterIds.put(email, String.valueOf(requesterIds.size() + 1));
				}
				ticket.put("requester_id", requesterIds.get(email));
			}
			tickets.add(ticket);
			send(exchange, 201, ticket.toString());
		}
	}

	private JSONArray findArticles(List<String> tags) throws JSONException {
		JSONArray found = new JSONArray();
		for (int i = 0; i < articles.length(); i++) {
			JSONObject article = articles.getJSONObject(i);
			JSONArray articleTags = article.getJSONArray("tags");
			for (int j = 0; j < articleTags.length(); j++) {
				if (tags.contains(articleTags.getString(j))) {
					found.put(new JSONObject().put("id", article.getString("id"))
							.put("title", article.getString("title")).put("tags", articleTags));
					break;
				}
			}
		}
		return found;
	}

	private JSONObject findArticle(String id) throws JSONException {
		for (int i = 0; i < articles.length(); i++) {
			if (articles.getJSONObject(i).getString("id").equals(id)) {
				return articles.getJSONObject(i);
			}
		}
		return null;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, read);
		}
		in.close();
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(code, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	public static void main(String[] args) throws Exception {
		Helpdesk helpdesk = start(args.length > 0 ? Integer.parseInt(args[0]) : 8766);
		System.out.println("Helpdesk stand-in at " + helpdesk.url());
	}
}
