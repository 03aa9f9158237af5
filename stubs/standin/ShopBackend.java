/*
 * Stand-in for the Evvirel shop backend, the PHP API the app calls under gifts/*.php and
 * store/api.php, which can't be had. Plain Java on com.sun.net.httpserver: it answers every method
 * of ../shared/server-api.md on any path, routed by the "method" parameter, with state kept in
 * memory and seeded from shop-seed.json beside this file. Any other path answers a small plain
 * image (or, for .html, a small page). Start alone: see the README; tests call start(0).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopBackend implements HttpHandler {

	public static final int PORT = 8765;
	private static final Set<String> DOUBLE_ENCODED = new HashSet<String>(Arrays.asList("usercontacts", "userprofile", "contactsfeed", "cart"));
	private static final Set<String> GUEST_METHODS = new HashSet<String>(Arrays.asList("getFeaturedProducts", "getSizzlingOffers",
			"getPromoBannerImage", "getProductCategories", "getProducts", "getProductDetails", "getGreetingCards", "getPromotionProducts", "getUpcomingHolidays",
			"productAvailabilityCheck", "forgetPassword", "contactUs", "userGoogleRegister",
			"userLogin", "userRegister"));
	private static final long HOUR = 3600 * 1000L;

	private final HttpServer server;
	private final JSONObject state;
	private final SecureRandom random = new SecureRandom();

	private ShopBackend(int port, File seed) throws IOException, JSONException {
		state = new JSONObject(new String(Files.readAllBytes(seed.toPath()), "UTF-8"));
		state.put("tokens", new JSONObject());
		state.put("outbox", new JSONArray());
		long now = System.currentTimeMillis();
		JSONArray users = state.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			JSONArray notes = users.getJSONObject(i).getJSONArray("notifications");
			for (int j = 0; j < notes.length(); j++) {
				JSONObject n = notes.getJSONObject(j);
				n.put("date", String.valueOf(now - n.getLong("age_hours") * HOUR));
				n.remove("age_hours");
			}
			users.getJSONObject(i).put("devices", new JSONArray());
		}
		JSONArray orders = state.getJSONArray("orders");
		for (int i = 0; i < orders.length(); i++) {
			JSONObject o = orders.getJSONObject(i);
			long placed = now - o.getLong("age_hours") * HOUR;
			o.put("placed", placed);
			o.put("swap_until", placed + state.getLong("swap_hours") * HOUR);
			o.put("purchase_date", new SimpleDateFormat("dd-MM-yyyy").format(new Date(placed)));
			o.put("cart", seedCart(o, o.getJSONArray("items")));
			o.put("order_total", String.valueOf(total(o.getJSONObject("cart"))));
			if (o.has("swap_items")) {
				o.put("swap_cart", seedCart(o, o.getJSONArray("swap_items")));
			}
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	/** Starts the stand-in on the given port (0: a free one) with the seed in stubs/standin. */
	public static ShopBackend start(int port) throws IOException {
		try {
			return new ShopBackend(port, new File(System.getProperty("shop.seed", "stubs/standin/shop-seed.json")));
		} catch (JSONException e) {
			throw new IOException("bad seed", e);
		}
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** http://localhost:port/, the value the app's EvvirelConstants.SERVER_URL takes. */
	public String getUrl() {
		return "http://localhost:" + getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	/** The live state (users, orders, tokens, outbox of sent mails ...); read it under synchronized (it). */
	public JSONObject state() {
		return state;
	}

	public static void main(String[] args) throws Exception {
		ShopBackend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
		System.out.println("Shop backend stand-in on " + backend.getUrl());
		Thread.currentThread().join();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body;
		String type = "application/json; charset=utf-8";
		try {
			if (path.endsWith(".php")) {
				Map<String, String> params = params(exchange);
				params.put("@base", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/");
				Object reply;
				synchronized (state) {
					reply = call(params.containsKey("method") ? params.get("method") : "", params);
				}
				if (reply instanceof String) {
					type = "text/html; charset=utf-8";
				}
				body = reply.toString().getBytes("UTF-8");
			} else if (path.endsWith(".html")) {
				type = "text/html; charset=utf-8";
				synchronized (state) {
					body = offersPage().getBytes("UTF-8");
				}
			} else {
				type = "image/png";
				body = image(path);
			}
		} catch (Exception e) {
			e.printStackTrace();
			body = ("{\"status\":\"failure\",\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}").getBytes("UTF-8");
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	// ---- transport ----

	/** Query and form parameters merged, like PHP's $_REQUEST; double-encoded fields decoded twice. */
	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		parse(exchange.getRequestURI().getRawQuery(), "UTF-8", params);
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			bytes.write(buf, 0, n);
		}
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		String charset = "ISO-8859-1";
		if (contentType != null && contentType.contains("charset=")) {
			charset = contentType.substring(contentType.indexOf("charset=") + 8).trim();
		}
		parse(new String(bytes.toByteArray(), charset), charset, params);
		for (String key : DOUBLE_ENCODED) {
			if (params.containsKey(key)) {
				params.put(key, decode(params.get(key), "UTF-8"));
			}
		}
		return params;
	}

	private static void parse(String text, String charset, Map<String, String> into) {
		if (text == null || text.isEmpty()) {
			return;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				into.put(decode(pair.substring(0, eq), charset), decode(pair.substring(eq + 1), charset));
			} else if (!pair.isEmpty()) {
				into.put(decode(pair, charset), "");
			}
		}
	}

	private static String decode(String s, String charset) {
		try {
			return URLDecoder.decode(s, charset);
		} catch (Exception e) {
			return s;
		}
	}

	/** A small PNG of one solid colour, picked from the path so that different images tell apart. */
	private static byte[] image(String path) throws IOException {
		BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.45f, 0.9f);
		for (int x = 0; x < 48; x++) {
			for (int y = 0; y < 48; y++) {
				img.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private String offersPage() throws JSONException {
		StringBuilder sb = new StringBuilder("<html><body><h1>Evvirel offers</h1><ul>");
		JSONArray offers = sizzlingOffers();
		for (int i = 0; i < offers.length(); i++) {
			JSONObject o = offers.getJSONObject(i);
			sb.append("<li>").append(o.getString("products_name")).append(": code ").append(o.getString("coupon_code")).append("</li>");
		}
		return sb.append("</ul></body></html>").toString();
	}

	// ---- routing ----

	private Object call(String method, Map<String, String> p) throws JSONException {
		JSONObject me = null;
		String uid = p.containsKey("userid") ? p.get("userid") : "";
		String token = p.containsKey("token") ? p.get("token") : "";
		if (!uid.isEmpty() || !token.isEmpty()) {
			if (!uid.equals(state.getJSONObject("tokens").optString(token, null))) {
				return fail("Your session has expired, please sign in again");
			}
			me = user(uid);
		}
		if (me == null && !GUEST_METHODS.contains(method)) {
			return fail("Please sign in");
		}
		JSONObject r = ok();
		switch (method) {
		// catalogue
		case "getFeaturedProducts":
			return r.put("results", productList("featured"));
		case "getPromotionProducts":
			return r.put("results", productList("promotion"));
		case "getSizzlingOffers":
			return r.put("results", sizzlingOffers());
		case "getPromoBannerImage":
			JSONObject banner = state.getJSONObject("banner");
			for (String key : new String[] { "banner_image", "banner_image1" }) {
				r.put(key, banner.getString(key));
			}
			for (String key : new String[] { "web_url1", "web_url2" }) {
				r.put(key, banner.getString(key).isEmpty() ? "" : p.get("@base") + banner.getString(key));
			}
			return r;
		case "getProductCategories":
			return r.put("categories", state.getJSONArray("categories"));
		case "getProducts":
			return getProducts(p, r);
		case "getProductDetails":
			return productDetails(p, r);
		case "getGreetingCards":
			return r.put("categories", state.getJSONArray("card_categories")).put("cards", state.getJSONArray("cards"));
		case "getUpcomingHolidays":
			return r.put("results", upcomingHolidays());
		// cart, coupons, vouchers, wishlist
		case "getAllCoupons":
			return r.put("account", new JSONObject().put("mycoupons", validCoupons()));
		case "getDiscount":
			return getDiscount(p, r);
		case "getCreditRedemptionLimit":
			return creditLimit(me, p, r);
		case "getEvvirelVoucher":
			return vouchers(me, p, r);
		case "productAvailabilityCheck":
			return availability(p, r);
		case "addToWishlist":
			if (product(p.get("products_id")) == null) {
				return fail("No such product");
			}
			if (!contains(me.getJSONArray("wishlist"), p.get("products_id"))) {
				me.getJSONArray("wishlist").put(p.get("products_id"));
			}
			return r;
		case "getWishlist":
			JSONArray wished = new JSONArray();
			for (String id : strings(me.getJSONArray("wishlist"))) {
				wished.put(productRow(product(id)));
			}
			return r.put("results", wished);
		case "removeFromWishlist":
			List<String> keep = strings(me.getJSONArray("wishlist"));
			keep.removeAll(Arrays.asList(str(p, "pid").split(",")));
			me.put("wishlist", new JSONArray(keep));
			return r;
		case "emailWishlistItems":
			return emailWishlist(me, p, r);
		// orders and gifts
		case "getGift":
			return getGift(me, p, r);
		case "validateGiftCode":
			JSONObject coded = order(str(p, "orders_id"));
			if (coded == null || !coded.getString("gift_code").equalsIgnoreCase(str(p, "giftcode"))
					|| !recipient(coded).getString("recipient_email").equalsIgnoreCase(str(p, "recipient_email_id"))) {
				return fail("The e-mail does not match this gift");
			}
			coded.put("recipient_id", me.getString("id"));
			return r;
		case "sendMeGiftNow":
			return sendMeGiftNow(me, p, r);
		case "updateGiftStatus":
			return updateGiftStatus(me, p, r);
		case "sendThankYou":
			JSONObject thanked = received(me, p.get("orders_id"));
			if (thanked == null) {
				return fail("No such gift");
			}
			notify(user(thanked.getString("customers_id")), "thankyou", thanked, str(p, "from_name") + " says thank you for your gift",
					new JSONObject().put("note", str(p, "note")).toString());
			return r;
		case "getAllSentGifts":
			return sentGifts(me, r);
		case "getAllReceivedGifts":
			return receivedGifts(me, r);
		// swap
		case "getSwapCart":
			return getSwapCart(me, p, r);
		case "getSavedSwapOrder":
			// the swap order of a gift: the last one the app saved, else the swap cart as it stands
			JSONObject saved = received(me, p.get("original_order_id"));
			if (saved == null) {
				return fail("No such gift");
			}
			return r.put("saved_swap", saved.has("saved_swap") ? saved.getJSONObject("saved_swap") : swapCart(saved));
		case "swapOrder":
			JSONObject swapCart = new JSONObject(str(p, "cart"));
			JSONObject swapped = received(me, swapCart.optString("orderIdBeingSwapped"));
			if (swapped == null) {
				return fail("No gift is being swapped");
			}
			if (!"saveSwap".equals(p.get("swapType")) && swappable(swapped) == 0) {
				return fail("This gift can no longer be swapped");
			}
			swapped.put("saved_swap", swapCart);
			if (!"saveSwap".equals(p.get("swapType"))) {
				swapped.put("newgift", swapCart).put("orders_status", 6).put("sent_now", true);
				swapped.remove("swap_cart");
			}
			return r;
		case "placeOrder":
			return placeOrder(me, p, r);
		case "removeSwapCartItems":
		case "updateSwapCartItems":
			return changeSwapCart(me, method, p, r);
		case "setSwapGift":
			return setSwapGift(me, p, r);
		case "addSwapCartItems":
			return addSwapCartItems(me, p, r);
		// contacts and birthdays
		case "getAllContacts":
			return r.put("data", contacts(me, null, "birthday"));
		case "pickAllContacts":
			return r.put("results", contacts(me, str(p, "type"), "birthday"));
		case "getAllBirthdays":
		case "getUpcomingBirthdays":
			return r.put("results", birthdays(me, "on".equals(p.get("fb")), "all".equals(p.get("result"))));
		case "addEvvirelContacts":
		case "updateEvvirelContacts":
			return saveContacts(me, method.startsWith("add"), new JSONArray(str(p, "usercontacts")), r);
		case "deleteContact":
			return deleteContact(me, p, r);
		// account
		case "forgetPassword":
			JSONObject forgot = userByEmail(str(p, "email"));
			if (forgot == null) {
				return fail("No account with that e-mail");
			}
			mail(forgot.getString("email"), "Reset your Evvirel password", "Your reset code is " + newId(8) + ".");
			return r;
		case "updateProfile":
			return updateProfile(me, p, r);
		case "getAccountSummary":
			return accountSummary(me, r);
		case "sendCreditsEmailToUser":
			String statement = "Dear " + me.getString("name") + ", your Evvirel credits: Rs." + me.getInt("credits") + " available, Rs."
					+ me.getInt("pending_credits") + " pending.";
			if ("showInBrowser".equals(p.get("request_for"))) {
				return "<html><body><h1>Evvirel credits</h1><p>" + statement + "</p></body></html>";
			}
			if (me.getInt("credits") <= 0) {
				return fail("You have no credits");
			}
			mail(str(p, "user_email").isEmpty() ? me.getString("email") : p.get("user_email"), "Your Evvirel credits", statement);
			return r;
		case "contactUs":
			JSONArray feed = new JSONArray(str(p, "contactsfeed"));
			for (int i = 0; i < feed.length(); i++) {
				JSONObject m = feed.getJSONObject(i);
				if (m.optString("message").trim().isEmpty()) {
					return fail("Please write a message");
				}
				mail(m.optString("sender", state.getString("support_email")), "Contact us from " + m.optString("recipient"), m.getString("message"));
			}
			return feed.length() > 0 ? r : fail("Please write a message");
		// notifications
		case "getNotifications":
			return r.put("results", me.getJSONArray("notifications"));
		case "deleteAllNotificaton":
			me.put("notifications", new JSONArray());
			return r;
		// social connect and devices
		case "userGoogleRegister":
			return googleRegister(p, r);
		case "userLogin":
			return login(p, r);
		case "userRegister":
			return register(p, r);
		case "googleConnect":
			JSONObject profile = new JSONObject(str(p, "userprofile"));
			me.put("google", profile);
			for (String key : new String[] { "name", "phone", "gender" }) {
				if (!profile.optString(key).isEmpty()) {
					me.put(key, profile.getString(key));
				}
			}
			return r;
		case "validateGoogleRegisteration":
			boolean google = me.optString("google_id").equals(str(p, "google_id"));
			return (google ? r : fail("Not connected with Google")).put("hasContacts", contacts(me, "google", "bday").length() > 0);
		case "fbConnect":
			JSONObject fb = new JSONObject(str(p, "userprofile"));
			me.put("facebook", fb).put("fbid", fb.optString("id"));
			return r;
		case "addGoogleContacts":
		case "addFacebookContactsAndBirthdays":
			return socialContacts(me, method.equals("addGoogleContacts") ? "google" : "fb", p, r);
		case "registerDevice":
			if (str(p, "regId").isEmpty()) {
				return fail("No registration id");
			}
			if (!contains(me.getJSONArray("devices"), p.get("regId"))) {
				me.getJSONArray("devices").put(p.get("regId"));
			}
			return r;
		default:
			return fail("Unknown method " + method);
		}
	}

	// ---- catalogue ----

	private JSONArray productList(String flag) throws JSONException {
		JSONArray list = new JSONArray();
		JSONArray products = state.getJSONArray("products");
		for (int i = 0; i < products.length(); i++) {
			if (products.getJSONObject(i).optBoolean(flag)) {
				list.put(productRow(products.getJSONObject(i)));
			}
		}
		return list;
	}

	private static JSONObject productRow(JSONObject product) throws JSONException {
		return new JSONObject().put("products_id", product.getString("id")).put("products_name", product.getString("name"))
				.put("products_image", product.getString("image")).put("products_price", product.getDouble("price"))
				.put("product_category_id", product.getString("category_id"));
	}

	private JSONArray sizzlingOffers() throws JSONException {
		JSONArray list = new JSONArray();
		JSONArray offers = state.getJSONArray("offers");
		for (int i = 0; i < offers.length(); i++) {
			JSONObject offer = offers.getJSONObject(i);
			if (offer.getString("expire").compareTo(today()) >= 0) {
				JSONObject row = productRow(product(offer.getString("products_id")));
				for (String key : new String[] { "discount", "discount_type", "expire", "coupon_code" }) {
					row.put(key, offer.get(key));
				}
				list.put(row);
			}
		}
		return list;
	}

	/**
	 * Products of a category and of its sub-categories, each sub-category under its header row.
	 * tag is a tag or its position in the seed's tags, price a position in its price_ranges
	 * (from, below; -1 open), popularity 0 or more lists the most ordered first, without headers.
	 */
	private JSONObject getProducts(Map<String, String> p, JSONObject r) throws JSONException {
		String search = str(p, "searchtext").toLowerCase();
		String tag = str(p, "tag").matches("\\d+") ? state.getJSONArray("tags").optString(Integer.parseInt(p.get("tag"))) : str(p, "tag");
		JSONArray range = str(p, "price").matches("\\d+") ? state.getJSONArray("price_ranges").optJSONArray(Integer.parseInt(p.get("price"))) : null;
		boolean popular = str(p, "popularity").matches("\\d+");
		JSONObject cat = category(state.getJSONArray("categories"), str(p, "catid"));
		JSONArray rows = new JSONArray();
		if (cat == null) {
			JSONArray all = state.getJSONArray("categories");
			for (int i = 0; i < all.length(); i++) {
				addRows(all.getJSONObject(i), search, tag, range, rows, false, popular);
			}
		} else {
			addRows(cat, search, tag, range, rows, false, popular);
		}
		if (popular) {
			List<JSONObject> sorted = new ArrayList<JSONObject>();
			for (int i = 0; i < rows.length(); i++) {
				sorted.add(rows.getJSONObject(i));
			}
			final Map<String, Integer> units = unitsOrdered();
			Collections.sort(sorted, new Comparator<JSONObject>() {
				public int compare(JSONObject a, JSONObject b) {
					return count(units, b.optString("products_id")) - count(units, a.optString("products_id"));
				}
			});
			rows = new JSONArray(sorted);
		}
		int page = str(p, "page").matches("\\d+") ? Integer.parseInt(p.get("page")) : 0;
		JSONArray data = new JSONArray();
		for (int i = page * 20; i < rows.length() && i < page * 20 + 20; i++) {
			data.put(rows.get(i));
		}
		return r.put("data", data);
	}

	private void addRows(JSONObject cat, String search, String tag, JSONArray range, JSONArray rows, boolean header, boolean noHeaders)
			throws JSONException {
		List<JSONObject> found = new ArrayList<JSONObject>();
		JSONArray products = state.getJSONArray("products");
		for (int i = 0; i < products.length(); i++) {
			JSONObject pr = products.getJSONObject(i);
			double price = pr.getDouble("price");
			if (pr.getString("category_id").equals(cat.getString("categories_id"))
					&& (pr.getString("name") + " " + pr.getString("desc")).toLowerCase().contains(search)
					&& (tag.isEmpty() || contains(pr.getJSONArray("tags"), tag))
					&& (range == null || price >= range.getDouble(0) && (range.getDouble(1) < 0 || price < range.getDouble(1)))) {
				found.add(pr);
			}
		}
		if (header && !noHeaders && !found.isEmpty()) {
			rows.put(new JSONObject().put("type", "subcat").put("title", cat.getString("categories_name")));
		}
		for (JSONObject pr : found) {
			// the free-gift screen reads "id" as the product and products_image, split at its dot, as the image name
			rows.put(productItem(pr).put("type", "product").put("id", pr.getString("id")).put("title", pr.getString("name"))
					.put("desc", pr.getString("desc")).put("is_free", pr.getInt("is_free")));
		}
		JSONArray children = cat.getJSONArray("child_categories");
		for (int i = 0; i < children.length(); i++) {
			addRows(children.getJSONObject(i), search, tag, range, rows, true, noHeaders);
		}
	}

	/** A product row with its old price ("" for none) and the discount in whole percent. */
	private static JSONObject productItem(JSONObject pr) throws JSONException {
		double old = pr.optDouble("old_price", 0);
		return productRow(pr).put("products_old_price", old > 0 ? String.valueOf(old) : "")
				.put("discount", String.valueOf(old > 0 ? Math.round((old - pr.getDouble("price")) * 100 / old) : 0));
	}

	private Map<String, Integer> unitsOrdered() throws JSONException {
		Map<String, Integer> units = new HashMap<String, Integer>();
		JSONArray orders = state.getJSONArray("orders");
		for (int i = 0; i < orders.length(); i++) {
			JSONArray items = orders.getJSONObject(i).getJSONObject("cart").getJSONArray("cart_items");
			for (int j = 0; j < items.length(); j++) {
				String id = items.getJSONObject(j).getString("product_id");
				units.put(id, count(units, id) + items.getJSONObject(j).getInt("product_quantity"));
			}
		}
		return units;
	}

	private static int count(Map<String, Integer> units, String id) {
		return units.containsKey(id) ? units.get(id) : 0;
	}

	/** One product with its description, images, shipping and options, one entry per option value. */
	private JSONObject productDetails(Map<String, String> p, JSONObject r) throws JSONException {
		JSONObject pr = product(str(p, "products_id"));
		if (pr == null) {
			return fail("No such product");
		}
		JSONArray options = new JSONArray();
		JSONArray productOptions = pr.getJSONArray("options");
		for (int i = 0; i < productOptions.length(); i++) {
			JSONArray values = productOptions.getJSONObject(i).getJSONArray("values");
			for (int j = 0; j < values.length(); j++) {
				options.put(option(productOptions.getJSONObject(i), values.getJSONObject(j)).put("optionNumber", i + 1));
			}
		}
		JSONArray images = new JSONArray().put(pr.getString("image"));
		for (int i = 0; pr.has("more_images") && i < pr.getJSONArray("more_images").length(); i++) {
			images.put(pr.getJSONArray("more_images").get(i));
		}
		return r.put("product", productItem(pr).put("products_description", pr.getString("desc")).put("is_free", pr.getInt("is_free"))
				.put("shipping_price", pr.optDouble("shipping", 0)).put("images", images).put("product_options", options));
	}

	private static JSONObject category(JSONArray cats, String id) throws JSONException {
		for (int i = 0; i < cats.length(); i++) {
			JSONObject c = cats.getJSONObject(i);
			JSONObject found = c.getString("categories_id").equals(id) ? c : category(c.getJSONArray("child_categories"), id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private JSONArray upcomingHolidays() throws JSONException {
		String monthDay = today().substring(5);
		List<JSONObject> later = new ArrayList<JSONObject>();
		List<JSONObject> nextYear = new ArrayList<JSONObject>();
		JSONArray holidays = state.getJSONArray("holidays");
		for (int i = 0; i < holidays.length(); i++) {
			JSONObject h = holidays.getJSONObject(i);
			(h.getString("holiday_date").compareTo(monthDay) >= 0 ? later : nextYear).add(h);
		}
		later.addAll(nextYear);
		return new JSONArray(later);
	}

	// ---- cart, coupons, vouchers ----

	private JSONArray validCoupons() throws JSONException {
		JSONArray list = new JSONArray();
		JSONArray coupons = state.getJSONArray("coupons");
		for (int i = 0; i < coupons.length(); i++) {
			JSONObject c = coupons.getJSONObject(i);
			if (c.getString("coupon_start_date").compareTo(today()) <= 0 && c.getString("coupon_expire_date").compareTo(today()) >= 0) {
				list.put(c);
			}
		}
		return list;
	}

	private JSONObject getDiscount(Map<String, String> p, JSONObject r) throws JSONException {
		String code = str(p, "code");
		if (code.startsWith("[")) {
			code = new JSONArray(code).optString(0);
		}
		JSONObject coupon = null;
		JSONArray coupons = state.getJSONArray("coupons");
		for (int i = 0; i < coupons.length(); i++) {
			if (coupons.getJSONObject(i).getString("coupon_code").equalsIgnoreCase(code.trim())) {
				coupon = coupons.getJSONObject(i);
			}
		}
		if (coupon == null) {
			return fail("Invalid coupon code");
		}
		if (coupon.getString("coupon_expire_date").compareTo(today()) < 0) {
			return fail("This coupon has expired");
		}
		if (coupon.getString("coupon_start_date").compareTo(today()) > 0) {
			return fail("This coupon is not active yet");
		}
		double eligible = 0;
		double goods = 0;
		JSONArray items = new JSONArray(str(p, "product_items").isEmpty() ? "[]" : p.get("product_items"));
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			goods += item.getDouble("product_price") * item.getInt("product_quantity");
			if (!coupon.has("products") || contains(coupon.getJSONArray("products"), item.getString("product_id"))) {
				eligible += item.getDouble("product_price") * item.getInt("product_quantity");
			}
		}
		if (eligible <= 0) {
			return fail("This coupon does not apply to the items in your cart");
		}
		double minimum = Double.parseDouble(coupon.getString("coupon_minimum_order"));
		if (eligible < minimum) {
			return fail("This coupon needs an order of Rs." + (int) minimum + " or more");
		}
		double value = Double.parseDouble(coupon.getString("coupon_val"));
		double discount = coupon.getString("coupon_type").equals("P") ? Math.round(eligible * value) / 100.0 : Math.min(value, eligible);
		// total is the goods less the discount: the app adds the shipping itself (server-api.md §2).
		return r.put("coupon_type", coupon.getString("coupon_type")).put("coupon_amount", value).put("total", Math.max(0, goods - discount));
	}

	private JSONObject creditLimit(JSONObject me, Map<String, String> p, JSONObject r) throws JSONException {
		double amount = str(p, "amount").matches("-?[0-9.]+") ? Double.parseDouble(p.get("amount")) : 0;
		if (me.getInt("credits") <= 0) {
			return fail("You have no Evvirel credits to redeem");
		}
		if (amount <= 0) {
			return fail("There is nothing to pay with credits");
		}
		double limit = Math.floor(amount * state.getInt("credit_redeem_percent") / 100);
		return r.put("redemption_amt", Math.min(me.getInt("credits"), limit));
	}

	private JSONObject vouchers(JSONObject me, Map<String, String> p, JSONObject r) throws JSONException {
		String email = str(p, "user_email").isEmpty() ? me.getString("email") : p.get("user_email");
		JSONArray list = new JSONArray();
		JSONArray vouchers = state.getJSONArray("vouchers");
		for (int i = 0; i < vouchers.length(); i++) {
			JSONObject v = vouchers.getJSONObject(i);
			if (v.getString("email").equalsIgnoreCase(email) && v.getString("expiry_date").compareTo(today()) >= 0
					&& Double.parseDouble(v.getString("remaining_amount")) > 0) {
				JSONObject row = new JSONObject(v.toString());
				row.remove("email");
				list.put(row);
			}
		}
		return list.length() == 0 ? fail("No vouchers for " + email) : r.put("vouchers", list);
	}

	private JSONObject availability(Map<String, String> p, JSONObject r) throws JSONException {
		JSONObject product = product(p.get("products_id"));
		if (product == null) {
			return fail("No such product");
		}
		if (!str(p, "quantity").matches("\\d+") || Integer.parseInt(p.get("quantity")) < 1) {
			return fail("Please enter a quantity of 1 or more");
		}
		if (Integer.parseInt(p.get("quantity")) > product.getInt("stock")) {
			return fail("Only " + product.getInt("stock") + " left in stock");
		}
		return r.put("message", "");
	}

	private JSONObject emailWishlist(JSONObject me, Map<String, String> p, JSONObject r) throws JSONException {
		StringBuilder names = new StringBuilder();
		for (String id : str(p, "pid").split(",")) {
			if (product(id) != null) {
				names.append(product(id).getString("name")).append("\n");
			}
		}
		List<String> to = new ArrayList<String>();
		for (String address : (str(p, "cid") + "," + str(p, "email")).split(",")) {
			if (address.contains("@")) {
				to.add(address.trim());
			}
		}
		if (names.length() == 0 || to.isEmpty()) {
			return fail("Pick a gift and someone to send it to");
		}
		for (String address : to) {
			mail(address, me.getString("name") + "'s wishlist", names.toString());
		}
		return r;
	}

	// ---- orders and gifts ----

	private static String statusName(int status) {
		switch (status) {
		case 4:
			return "paid";
		case 5:
			return "Processing";
		case 6:
			return "Swapped";
		case 7:
			return "Cancelled";
		default:
			return "Pending";
		}
	}

	/** 1: may be swapped, 2: a swap is under way, 0: neither (unpaid, all free, sent or past its swap time). */
	private static int swappable(JSONObject o) throws JSONException {
		if (o.getInt("orders_status") != 4 || o.optBoolean("sent_now") || System.currentTimeMillis() > o.getLong("swap_until")
				|| o.getJSONObject("cart").optBoolean("isAllFreeLove")) {
			return 0;
		}
		return o.has("swap_selection") && o.getJSONArray("swap_selection").length() > 0 ? 2 : 1;
	}

	private boolean isRecipient(JSONObject me, JSONObject o) throws JSONException {
		return me.getString("id").equals(o.getString("recipient_id"))
				|| (o.getString("recipient_id").isEmpty() && me.getString("email").equalsIgnoreCase(recipient(o).getString("recipient_email")));
	}

	private JSONObject received(JSONObject me, String orderId) throws JSONException {
		JSONObject o = order(orderId);
		return o != null && isRecipient(me, o) ? o : null;
	}

	private static JSONObject recipient(JSONObject o) throws JSONException {
		return o.getJSONObject("cart").getJSONObject("recipient");
	}

	private JSONObject getGift(JSONObject me, Map<String, String> p, JSONObject r) throws JSONException {
		JSONObject o = null;
		if (!str(p, "giftcode").isEmpty()) {
			String code = new JSONArray(p.get("giftcode")).optString(0).trim();
			JSONArray orders = state.getJSONArray("orders");
			for (int i = 0; i < orders.length(); i++) {
				if (orders.getJSONObject(i).getString("gift_code").equalsIgnoreCase(code)) {
					o = orders.getJSONObject(i);
				}
			}
			if (o == null || o.getInt("orders_status") == 7) {
				return fail("invalid giftcode");
			}
			if (o.getInt("is_accepted") == 1 && !isRecipient(me, o)) {
				return fail("gift_already_accepted");
			}
			if (o.getString("recipient_id").isEmpty() && isRecipient(me, o)) {
				o.put("recipient_id", me.getString("id"));
			}
			if (!isRecipient(me, o)) {
				r.put("recipient_email_id", recipient(o).getString("recipient_email"));
			}
		} else {
			o = order(str(p, "orders_id"));
			if (o == null || !(isRecipient(me, o) || o.getString("customers_id").equals(me.getString("id")))) {
				return fail("No such gift");
			}
		}
		JSONObject sender = user(o.getString("customers_id"));
		r.put("gift", o.getJSONObject("cart")).put("orders_id", o.getString("orders_id")).put("sender_fbid", sender.optString("fbid"))
				.put("swappable", swappable(o)).put("swaptime", String.valueOf(o.getLong("swap_until")))
				.put("order_status", String.valueOf(o.getInt("orders_status"))).put("is_accepted", o.getInt("is_accepted"))
				.put("is_card_read", String.valueOf(o.getInt("is_card_read")));
		for (String key : new String[] { "personal_message", "personal_image", "personal_video" }) {
			r.put(key, o.optString(key));
		}
		JSONArray prices = new JSONArray();
		JSONArray status = new JSONArray();
		JSONArray items = o.getJSONObject("cart").getJSONArray("cart_items");
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			// The app pairs prod_options with the item's first chosen option: its name and every value it may take
			JSONObject options = new JSONObject().put("name", "").put("values", new JSONArray());
			JSONObject product = product(item.getString("product_id"));
			JSONArray productOptions = product == null ? new JSONArray() : product.getJSONArray("options");
			JSONObject first = item.getJSONArray("product_options").optJSONObject(0);
			for (int j = 0; first != null && j < productOptions.length(); j++) {
				JSONObject opt = productOptions.getJSONObject(j);
				if (opt.getString("name").equals(first.getString("optionName"))) {
					JSONArray values = new JSONArray();
					for (int k = 0; k < opt.getJSONArray("values").length(); k++) {
						values.put(new JSONObject().put("options_value_name", opt.getJSONArray("values").getJSONObject(k).getString("name")));
					}
					if (values.length() == 0) {
						values.put(new JSONObject().put("options_value_name", first.getString("optionValueName")));
					}
					options = new JSONObject().put("name", opt.getString("name")).put("values", values);
				}
			}
			prices.put(new JSONObject().put("products_id", item.getString("product_id")).put("final_price", String.valueOf(item.getDouble("product_price")))
					.put("prod_options", options));
			status.put(new JSONObject().put("products_id", item.getString("product_id")).put("products_status", statusName(o.getInt("orders_status"))));
		}
		r.put("products_final_price", prices).put("prod_status", status);
		if (p.containsKey("get_new_gift") && o.has("newgift")) {
			r.put("newgift", o.getJSONObject("newgift"));
		}
		return r;
	}

	private JSONObject sendMeGiftNow(JSONObject me, Map<String, String> p, JSONObject r) throws JSONException {
		JSONObject o = received(me, p.get("orders_id"));
		if (o == null) {
			return fail("No such gift");
		}
		String flag = str(p, "update_flag");
		if (flag.equals("updateSwapClicked")) {
			o.put("swap_clicked", 1);
		} else if (flag.equals("updateSendNowClicked")) {
			o.put("sendnow_clicked", 1);
		} else {
			o.put("sent_now", true).put("sendnow_clicked", 1);
			if (o.getInt("orders_status") == 4) {
				o.put("orders_status", 5);
			}
		}
		return r;
	}

	private JSONObject updateGiftStatus(JSONObject me, Map<String, String> p, JSONObject r) throws JSONException {
		JSONObject o = received(me, p.get("orders_id"));
		if (o == null) {
			return fail("No such gift");
		}
		JSONObject sender = user(o.getString("customers_id"));
		if ("2".equals(p.get("status"))) {
			if (o.getInt("is_card_read") == 0) {
				notify(sender, "card read", o, me.getString("name") + " opened your gift", "{}");
			}
			o.put("is_card_read", 1);
		} else if ("3".equals(p.get("status"))) {
			JSONObject rec = recipient(o);
			String[][] fields = { { "street_address", "street_address" }, { "city", "city" }, { "postcode", "postcode" }, { "state", "state" },
					{ "telephone", "recipient_phone" }, { "name", "recipient_name" }, { "landmark", "landmark" } };
			for (String[] f : fields) {
				if (p.containsKey(f[0])) {
					rec.put(f[1], p.get(f[0]));
				}
			}
			int count = str(p, "product_count").matches("\\d+") ? Integer.parseInt(p.get("product_count")) : 0;
			for (int i = 1; i <= count; i++) {
				JSONArray items = o.getJSONObject("cart").getJSONArray("cart_items");
				for (int j = 0; j < items.length(); j++) {
					if (items.getJSONObject(j).getString("product_id").equals(p.get("product_id" + i))) {
						chooseOption(items.getJSONObject(j), "Size", str(p, "prod_size" + i));
						chooseOption(items.getJSONObject(j), "Color", str(p, "prod_color" + i));
					}
				}
			}
			if (o.getInt("is_accepted") == 0) {
				notify(sender, "accepted", o, me.getString("name") + " accepted your gift", "{}");
			}
			o.put("is_accepted", 1).put("is_card_read", 1);
			if (swappable(o) == 0 && o.getInt("orders_status") == 4) {
				o.put("orders_status", 5);
			}
		} else {
			return fail("Unknown gift status");
		}
		return r.put("swappable", swappable(o)).put("swaptime", String.valueOf(o.getLong("swap_until")));
	}

	private void chooseOption(JSONObject item, String name, String value) throws JSONException {
		JSONObject product = product(item.getString("product_id"));
		if (product == null || value.isEmpty() || value.equals("null")) {
			return;
		}
		JSONArray options = product.getJSONArray("options");
		for (int i = 0; i < options.length(); i++) {
			JSONObject opt = options.getJSONObject(i);
			JSONArray values = opt.getJSONArray("values");
			for (int j = 0; opt.getString("name").equals(name) && j < values.length(); j++) {
				if (values.getJSONObject(j).getString("name").equals(value)) {
					JSONArray chosen = item.getJSONArray("product_options");
					for (int k = chosen.length() - 1; k >= 0; k--) {
						if (chosen.getJSONObject(k).getString("optionName").equals(name)) {
							chosen.remove(k);
						}
					}
					chosen.put(option(opt, values.getJSONObject(j)));
				}
			}
		}
	}

	private JSONObject sentGifts(JSONObject me, JSONObject r) throws JSONException {
		JSONArray list = new JSONArray();
		JSONArray orders = state.getJSONArray("orders");
		for (int i = orders.length() - 1; i >= 0; i--) {
			JSONObject o = orders.getJSONObject(i);
			if (o.getString("customers_id").equals(me.getString("id"))) {
				list.put(orderRow(o, false).put("recipient_name", recipient(o).getString("recipient_name")).put("order_total", o.getString("order_total")));
			}
		}
		return r.put("results", new JSONObject().put("orders", list).put("total_orders", list.length()));
	}

	private JSONObject orderRow(JSONObject o, boolean gift) throws JSONException {
		JSONObject row = new JSONObject().put("orders_id", o.getString("orders_id")).put("purchase_date", o.getString("purchase_date"))
				.put("orders_status_name", statusName(o.getInt("orders_status"))).put("orders_status", o.getInt("orders_status"));
		if (gift) {
			row.put("customers_name", user(o.getString("customers_id")).getString("name")).put("swappable", swappable(o))
					.put("unwrappable", o.getInt("orders_status") >= 4 && o.getInt("is_card_read") == 0 ? 1 : 0)
					.put("swap_clicked", o.getInt("swap_clicked")).put("sendnow_clicked", o.getInt("sendnow_clicked"));
		}
		return row;
	}

	private List<JSONObject> receivedList(JSONObject me) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray orders = state.getJSONArray("orders");
		for (int i = orders.length() - 1; i >= 0; i--) {
			JSONObject o = orders.getJSONObject(i);
			if (isRecipient(me, o) && o.getInt("orders_status") != 7) {
				list.add(o);
			}
		}
		return list;
	}

	private JSONObject receivedGifts(JSONObject me, JSONObject r) throws JSONException {
		JSONArray gifts = new JSONArray();
		JSONArray flags = new JSONArray();
		for (JSONObject o : receivedList(me)) {
			gifts.put(orderRow(o, true).put("accepted", o.getInt("is_accepted")));
			flags.put(new JSONObject().put("orders_id", Integer.parseInt(o.getString("orders_id"))).put("swappable", swappable(o)));
		}
		return r.put("results", new JSONObject().put("gifts", gifts).put("total_gifts", gifts.length())).put("swappable_flag", flags);
	}

	private JSONObject accountSummary(JSONObject me, JSONObject r) throws JSONException {
		JSONArray payments = new JSONArray();
		JSONArray orders = state.getJSONArray("orders");
		for (int i = orders.length() - 1; i >= 0; i--) {
			JSONObject o = orders.getJSONObject(i);
			if (o.getString("customers_id").equals(me.getString("id")) && o.getInt("orders_status") < 4 && Double.parseDouble(o.getString("order_total")) > 0) {
				payments.put(orderRow(o, false).put("recipient_name", recipient(o).getString("recipient_name")).put("order_total", o.getString("order_total")));
			}
		}
		JSONArray gifts = new JSONArray();
		JSONArray flags = new JSONArray();
		for (JSONObject o : receivedList(me)) {
			if (o.getInt("is_accepted") == 0) {
				gifts.put(orderRow(o, true).put("is_accepted", 0));
				flags.put(new JSONObject().put("orders_id", Integer.parseInt(o.getString("orders_id"))).put("swappable", swappable(o)));
			}
		}
		JSONObject account = new JSONObject().put("wishlist", String.valueOf(me.getJSONArray("wishlist").length()))
				.put("total_pending_payments", payments.length()).put("total_pending_gifts", gifts.length()).put("mycredits", me.getInt("credits"))
				.put("pending_credits", me.getInt("pending_credits")).put("pending_payments", payments).put("pending_gifts", gifts)
				.put("swappable_flag", flags).put("mycoupons", validCoupons());
		return r.put("account", account);
	}

	/** A new order from the app's cart: 1 Pending until paid, 4 paid when nothing is left to pay. */
	private JSONObject placeOrder(JSONObject me, Map<String, String> p, JSONObject r) throws JSONException {
		JSONObject cart = new JSONObject(str(p, "cart").isEmpty() ? "{}" : p.get("cart"));
		JSONArray items = cart.optJSONArray("cart_items");
		if (items == null || items.length() == 0) {
			return fail("Your cart is empty");
		}
		if (!cart.has("recipient")) {
			return fail("Please choose who the gift is for");
		}
		for (int i = 0; i < items.length(); i++) {
			if (product(items.getJSONObject(i).getString("product_id")) == null) {
				return fail("No such product");
			}
		}
		double credits = cart.optDouble("redeemcreditamount", 0);
		if (credits > me.getInt("credits")) {
			return fail("You do not have that many credits");
		}
		JSONObject voucher = find("vouchers", "code", str(p, "voucher_code"));
		double voucherAmount = cart.optDouble("redeemvoucheramount", 0);
		if (voucherAmount > 0 && (voucher == null || voucherAmount > Double.parseDouble(voucher.getString("remaining_amount")))) {
			return fail("That voucher does not cover the amount");
		}
		me.put("credits", me.getInt("credits") - (int) credits);
		if (voucher != null) {
			voucher.put("remaining_amount", String.valueOf(Double.parseDouble(voucher.getString("remaining_amount")) - voucherAmount));
		}
		JSONArray orders = state.getJSONArray("orders");
		int last = 0;
		for (int i = 0; i < orders.length(); i++) {
			last = Math.max(last, Integer.parseInt(orders.getJSONObject(i).getString("orders_id")));
		}
		String id = String.valueOf(last + 1);
		double due = Math.max(0, cart.optDouble("total", total(cart)));
		long now = System.currentTimeMillis();
		JSONObject o = new JSONObject().put("orders_id", id).put("customers_id", me.getString("id")).put("recipient_id", "")
				.put("gift_code", "GIFT" + newId(8)).put("orders_status", due > 0 ? 1 : 4).put("placed", now)
				.put("swap_until", now + state.getLong("swap_hours") * HOUR).put("purchase_date", new SimpleDateFormat("dd-MM-yyyy").format(new Date(now)))
				.put("cart", cart.put("cartid", id)).put("order_total", String.valueOf(due));
		for (String key : new String[] { "is_accepted", "is_card_read", "swap_clicked", "sendnow_clicked" }) {
			o.put(key, 0);
		}
		if (cart.has("card")) {
			o.put("personal_message", cart.getJSONObject("card").optString("user_message"));
		}
		if (!str(p, "personal_image").isEmpty()) {
			o.put("personal_image", "uploads/greeting_" + id + ".jpg");
		} else if (!str(p, "personal_video").isEmpty()) {
			o.put("personal_video", "uploads/greeting_" + id + ".mp4");
		}
		if (!cart.has("sender")) {
			cart.put("sender", new JSONObject().put("sender_id", me.getString("id")).put("sender_name", me.getString("name")));
		}
		// tag to pay: the payee gets a request to pay; the order stays unpaid until paid
		if (!str(p, "payee_email").isEmpty()) {
			o.put("payee", new JSONObject().put("name", str(p, "payee_name")).put("email", p.get("payee_email")).put("phone", str(p, "payee_phone")));
			if (due > 0) {
				mail(p.get("payee_email"), me.getString("name") + " asks you to pay for a gift",
						"Please pay Rs." + Math.round(due) + " for order " + id + " to " + recipient(o).optString("recipient_name") + ".");
			}
		}
		orders.put(o);
		JSONObject to = userByEmail(recipient(o).optString("recipient_email"));
		if (due <= 0 && to != null) {
			notify(to, "gift", o, me.getString("name") + " sent you a <b>gift</b>", "{}");
		}
		return r.put("orders_id", id);
	}

	// ---- swap ----

	private JSONObject getSwapCart(JSONObject me, Map<String, String> p, JSONObject r) throws JSONException {
		JSONObject o = received(me, p.get("orders_id"));
		if (o == null) {
			return fail("No such gift");
		}
		JSONObject cart = swapCart(o);
		JSONArray given = new JSONArray();
		JSONArray items = o.getJSONObject("cart").getJSONArray("cart_items");
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			if (o.has("swap_selection") && contains(o.getJSONArray("swap_selection"), item.getString("product_id"))) {
				given.put(new JSONObject(item.toString()).put("final_price", item.getDouble("product_price") * item.getInt("product_quantity")));
			}
		}
		return r.put("gift", cart).put("order_status", o.getInt("orders_status")).put("selected_gifts_swap", new JSONObject().put("swapped_items", given));
	}

	private JSONObject swapCart(JSONObject o) throws JSONException {
		if (!o.has("swap_cart")) {
			o.put("swap_cart", new JSONObject(o.getJSONObject("cart").toString()).put("cart_items", new JSONArray()));
		}
		JSONObject cart = o.getJSONObject("swap_cart");
		cart.put("orderIdBeingSwapped", o.getString("orders_id")).put("subtotal", subtotal(cart));
		return cart;
	}

	private JSONObject changeSwapCart(JSONObject me, String method, Map<String, String> p, JSONObject r) throws JSONException {
		JSONObject o = received(me, p.get("orders_id"));
		if (o == null) {
			return fail("No such gift");
		}
		JSONArray items = swapCart(o).getJSONArray("cart_items");
		if ("true".equals(p.get("clear_cart"))) {
			swapCart(o).put("cart_items", new JSONArray());
			return r;
		}
		for (int i = 0; i < items.length(); i++) {
			if (items.getJSONObject(i).getString("product_id").equals(p.get("product_id"))) {
				if (method.equals("removeSwapCartItems")) {
					items.remove(i);
				} else if (str(p, "quantity").matches("\\d+") && Integer.parseInt(p.get("quantity")) > 0) {
					items.getJSONObject(i).put("product_quantity", Integer.parseInt(p.get("quantity")));
				} else {
					return fail("Please enter a quantity of 1 or more");
				}
				swapCart(o);
				return r;
			}
		}
		return fail("That item is not in the swap cart");
	}

	/**
	 * Puts a product with its chosen options (product_options, the cart's shape) into the gift's
	 * swap cart, onto its line if it has one; answers the units now in the swap cart.
	 */
	private JSONObject addSwapCartItems(JSONObject me, Map<String, String> p, JSONObject r) throws JSONException {
		JSONObject o = received(me, p.get("orders_id"));
		JSONObject pr = product(str(p, "product_id"));
		if (o == null || pr == null) {
			return fail(o == null ? "No such gift" : "No such product");
		}
		JSONArray chosen = new JSONArray(str(p, "product_options").isEmpty() ? "[]" : p.get("product_options"));
		JSONArray productOptions = pr.getJSONArray("options");
		for (int i = 0; i < productOptions.length(); i++) {
			boolean found = productOptions.getJSONObject(i).getJSONArray("values").length() == 0;
			for (int j = 0; j < chosen.length(); j++) {
				found |= chosen.getJSONObject(j).getString("optionName").equals(productOptions.getJSONObject(i).getString("name"));
			}
			if (!found) {
				return fail("Please choose the " + productOptions.getJSONObject(i).getString("name"));
			}
		}
		int quantity = str(p, "quantity").matches("\\d+") ? Math.max(1, Integer.parseInt(p.get("quantity"))) : 1;
		JSONArray items = swapCart(o).getJSONArray("cart_items");
		JSONObject line = null;
		int units = quantity;
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			units += item.getInt("product_quantity");
			if (item.getString("product_id").equals(pr.getString("id")) && item.getJSONArray("product_options").toString().equals(chosen.toString())) {
				line = item;
			}
		}
		if (line == null) {
			items.put(new JSONObject().put("product_id", pr.getString("id")).put("product_title", pr.getString("name"))
					.put("product_image", pr.getString("image")).put("product_price", pr.getDouble("price"))
					.put("product_category_id", pr.getString("category_id")).put("product_quantity", quantity)
					.put("is_free", pr.getInt("is_free")).put("product_options", chosen));
		} else {
			line.put("product_quantity", line.getInt("product_quantity") + quantity);
		}
		swapCart(o);
		return r.put("quantity", units);
	}

	private JSONObject setSwapGift(JSONObject me, Map<String, String> p, JSONObject r) throws JSONException {
		JSONObject o = received(me, p.get("orders_id"));
		if (o == null) {
			return fail("No such gift");
		}
		if (swappable(o) == 0) {
			return fail("This gift can no longer be swapped");
		}
		JSONArray chosen = new JSONArray();
		JSONArray products = new JSONObject(str(p, "products")).getJSONArray("swapped_products");
		for (int i = 0; i < products.length(); i++) {
			if (products.getJSONObject(i).optBoolean("selected_swap")) {
				chosen.put(products.getJSONObject(i).getString("products_id"));
			}
		}
		if (chosen.length() == 0) {
			return fail("Pick the gifts to swap");
		}
		o.put("swap_selection", chosen).put("swap_clicked", 1);
		return r;
	}

	// ---- contacts and birthdays ----

	private JSONArray contacts(JSONObject me, String type, String bdayKey) throws JSONException {
		JSONArray list = new JSONArray();
		JSONArray all = me.getJSONArray("contacts");
		for (int i = 0; i < all.length(); i++) {
			JSONObject c = all.getJSONObject(i);
			if (type == null || type.isEmpty() || c.getString("type").equalsIgnoreCase(type)) {
				list.put(new JSONObject().put("name", c.getString("name")).put("type", c.getString("type")).put("phone", c.getString("phone"))
						.put("email", c.getString("email")).put("id", c.getString("id")).put(bdayKey, c.getString("bday")));
			}
		}
		return list;
	}

	/** Month and day of a stored birthday: d/M/yyyy as the app writes it, MM/DD[/YYYY] from Facebook, or yyyy-MM-dd. */
	private static int[] monthDay(JSONObject c) throws JSONException {
		String[] parts = c.getString("bday").split("[/-]");
		try {
			if (c.getString("bday").contains("-") && parts.length == 3) {
				return new int[] { Integer.parseInt(parts[1]), Integer.parseInt(parts[2]) };
			}
			if (parts.length >= 2) {
				boolean fb = c.getString("type").equals("fb");
				return new int[] { Integer.parseInt(parts[fb ? 0 : 1]), Integer.parseInt(parts[fb ? 1 : 0]) };
			}
		} catch (NumberFormatException e) {
			// no birthday to show
		}
		return null;
	}

	private JSONArray birthdays(JSONObject me, boolean fb, boolean all) throws JSONException {
		Calendar now = Calendar.getInstance();
		JSONArray list = new JSONArray();
		JSONArray contacts = me.getJSONArray("contacts");
		for (int i = 0; i < contacts.length(); i++) {
			JSONObject c = contacts.getJSONObject(i);
			int[] md = monthDay(c);
			if (md == null || (!fb && c.getString("type").equals("fb"))) {
				continue;
			}
			Calendar next = Calendar.getInstance();
			next.set(now.get(Calendar.YEAR), md[0] - 1, md[1], 23, 59);
			if (next.before(now)) {
				next.add(Calendar.YEAR, 1);
			}
			if (all || next.getTimeInMillis() - now.getTimeInMillis() < 30 * 24 * HOUR) {
				list.put(new JSONObject().put("type_id", c.getString("id")).put("name", c.getString("name")).put("email", c.getString("email"))
						.put("type", c.getString("type")).put("date", md[0] + "-" + md[1]).put("occasion", "Birthday"));
			}
		}
		return list;
	}

	private JSONObject saveContacts(JSONObject me, boolean add, JSONArray given, JSONObject r) throws JSONException {
		JSONArray contacts = me.getJSONArray("contacts");
		for (int i = 0; i < given.length(); i++) {
			JSONObject g = given.getJSONObject(i);
			String match = g.optString("old_email").isEmpty() ? g.optString("email") : g.getString("old_email");
			JSONObject found = null;
			for (int j = 0; j < contacts.length(); j++) {
				JSONObject c = contacts.getJSONObject(j);
				if (c.getString("type").equals(g.optString("type")) && (c.getString("email").equalsIgnoreCase(match)
						|| (!g.optString("id").isEmpty() && c.getString("id").equals(g.optString("id"))))) {
					found = c;
				}
			}
			if (found != null && add) {
				return fail(g.optString("email") + " is already in your contacts");
			}
			if (found == null) {
				found = new JSONObject();
				contacts.put(found);
			}
			for (String key : new String[] { "name", "email", "type", "bday", "phone", "id" }) {
				found.put(key, g.optString(key));
			}
		}
		return r.put("statusmessage", "Contact saved");
	}

	private JSONObject deleteContact(JSONObject me, Map<String, String> p, JSONObject r) throws JSONException {
		JSONArray contacts = me.getJSONArray("contacts");
		for (int i = 0; i < contacts.length(); i++) {
			JSONObject c = contacts.getJSONObject(i);
			if (c.getString("type").equals(str(p, "type")) && (c.getString("id").equals(str(p, "id")) || c.getString("phone").equals(str(p, "id")))) {
				contacts.remove(i);
				return r;
			}
		}
		return fail("No such contact");
	}

	private JSONObject socialContacts(JSONObject me, String type, Map<String, String> p, JSONObject r) throws JSONException {
		String text = str(p, "usercontacts");
		JSONArray friends = text.startsWith("[") ? new JSONArray(text) : new JSONObject(text).getJSONArray("data");
		JSONArray contacts = me.getJSONArray("contacts");
		for (int i = contacts.length() - 1; i >= 0; i--) {
			if (contacts.getJSONObject(i).getString("type").equals(type)) {
				contacts.remove(i);
			}
		}
		for (int i = 0; i < friends.length(); i++) {
			JSONObject f = friends.getJSONObject(i);
			contacts.put(new JSONObject().put("name", f.optString("name")).put("email", f.optString("email")).put("type", type)
					.put("bday", f.optString("birthday", f.optString("bday"))).put("phone", f.optString("phone")).put("id", f.optString("id")));
		}
		return r;
	}

	// ---- account ----

	private JSONObject updateProfile(JSONObject me, Map<String, String> p, JSONObject r) throws JSONException {
		if (str(p, "name").trim().isEmpty()) {
			return fail("Please enter your name");
		}
		if ("true".equals(p.get("change"))) {
			if (!me.getString("password").equals(str(p, "oldpassword"))) {
				return fail("The old password is wrong");
			}
			if (str(p, "newpassword1").isEmpty() || !p.get("newpassword1").equals(str(p, "newpassword2"))) {
				return fail("The new passwords do not match");
			}
			me.put("password", p.get("newpassword1"));
		}
		me.put("name", p.get("name").trim());
		return r;
	}

	private JSONObject googleRegister(Map<String, String> p, JSONObject r) throws JSONException {
		String email = str(p, "email").trim();
		if (!email.contains("@")) {
			return fail("No Google account e-mail").put("type", "google");
		}
		JSONObject me = userByEmail(email);
		r.put("user_exists", me != null);
		if (me == null) {
			String name = str(p, "first_name").trim().isEmpty() ? email.substring(0, email.indexOf('@')) : p.get("first_name").trim();
			me = newUser(email, name, str(p, "gender"));
		}
		me.put("google_id", str(p, "google_id"));
		return r.put("authToken", signIn(me)).put("custId", me.getString("id")).put("custName", me.getString("name"))
				.put("has_contacts", me.getJSONArray("contacts").length() > 0);
	}

	private JSONObject newUser(String email, String name, String gender) throws JSONException {
		JSONObject me = new JSONObject().put("id", String.valueOf(101 + state.getJSONArray("users").length())).put("email", email).put("password", "")
				.put("name", name).put("phone", "").put("gender", gender).put("credits", 0).put("pending_credits", 0).put("fbid", "")
				.put("wishlist", new JSONArray()).put("contacts", new JSONArray()).put("notifications", new JSONArray()).put("devices", new JSONArray());
		state.getJSONArray("users").put(me);
		return me;
	}

	/** The sign-in screen's e-mail and password; answers like userGoogleRegister, with the e-mail and phone. */
	private JSONObject login(Map<String, String> p, JSONObject r) throws JSONException {
		JSONObject me = userByEmail(str(p, "email"));
		if (me == null) {
			return fail("No account with this e-mail").put("type", "login");
		}
		if (me.getString("password").isEmpty() || !me.getString("password").equals(str(p, "password"))) {
			return fail("Wrong password").put("type", "login");
		}
		return signedIn(me, r.put("user_exists", true));
	}

	/** The sign-in screen's registration: name, e-mail, phone and password make a new account. */
	private JSONObject register(Map<String, String> p, JSONObject r) throws JSONException {
		String email = str(p, "email").trim();
		if (!email.contains("@") || str(p, "first_name").trim().isEmpty() || str(p, "password").isEmpty()) {
			return fail("Name, e-mail and password are needed").put("type", "register");
		}
		if (userByEmail(email) != null) {
			return fail("This e-mail is already registered").put("type", "register");
		}
		JSONObject me = newUser(email, p.get("first_name").trim(), "").put("password", p.get("password")).put("phone", str(p, "phone").trim());
		return signedIn(me, r.put("user_exists", false));
	}

	private JSONObject signedIn(JSONObject me, JSONObject r) throws JSONException {
		return r.put("authToken", signIn(me)).put("custId", me.getString("id")).put("custName", me.getString("name"))
				.put("has_contacts", me.getJSONArray("contacts").length() > 0).put("email", me.getString("email")).put("phone", me.getString("phone"));
	}

	/** Issues a new token for the user; the sign-in methods answer with it. */
	private String signIn(JSONObject user) throws JSONException {
		String token = newId(32);
		state.getJSONObject("tokens").put(token, user.getString("id"));
		return token;
	}

	// ---- state helpers ----

	private JSONObject seedCart(JSONObject o, JSONArray seedItems) throws JSONException {
		JSONArray items = new JSONArray();
		boolean allFree = true;
		for (int i = 0; i < seedItems.length(); i++) {
			JSONObject si = seedItems.getJSONObject(i);
			JSONObject product = product(si.getString("products_id"));
			JSONObject chosenOptions = si.optJSONObject("options");
			JSONArray options = new JSONArray();
			JSONArray productOptions = product.getJSONArray("options");
			for (int j = 0; chosenOptions != null && j < productOptions.length(); j++) {
				JSONObject opt = productOptions.getJSONObject(j);
				String value = chosenOptions.optString(opt.getString("name"));
				JSONObject valueObj = new JSONObject().put("id", 0).put("name", value);
				for (int k = 0; k < opt.getJSONArray("values").length(); k++) {
					if (opt.getJSONArray("values").getJSONObject(k).getString("name").equals(value)) {
						valueObj = opt.getJSONArray("values").getJSONObject(k);
					}
				}
				options.put(option(opt, valueObj));
			}
			allFree &= product.getInt("is_free") == 1;
			items.put(new JSONObject().put("product_id", product.getString("id")).put("product_title", product.getString("name"))
					.put("product_image", product.getString("image")).put("product_price", product.getDouble("price"))
					.put("product_category_id", product.getString("category_id")).put("product_quantity", si.getInt("quantity"))
					.put("is_free", product.getInt("is_free")).put("product_options", options));
		}
		JSONObject sender = user(o.getString("customers_id"));
		JSONObject recipient = new JSONObject(o.getJSONObject("recipient").toString()).put("recipient_type", "evvirel").put("recipient_id", o.getString("recipient_id"));
		recipient.put("landmark", recipient.optString("landmark"));
		for (String key : new String[] { "is_accepted", "is_card_read", "swap_clicked", "sendnow_clicked" }) {
			o.put(key, o.optInt(key));
		}
		JSONObject cart = new JSONObject().put("cartid", o.getString("orders_id")).put("cartshippingvalue", 0.0).put("discounttotal", 0.0)
				.put("discountvalue", 0.0).put("discounttype", "").put("discountcode", "").put("orderIdBeingSwapped", "").put("swapDifference", 0.0)
				.put("redeemcreditamount", 0.0).put("redeemvoucheramount", 0.0).put("isAllFreeLove", allFree).put("cart_items", items)
				.put("recipient", recipient).put("sender", new JSONObject().put("sender_id", sender.getString("id")).put("sender_name", sender.getString("name")));
		if (o.has("card")) {
			JSONObject card = o.getJSONObject("card");
			cart.put("card", card.put("sel_cat_id", card.getInt("cat_id")).put("sel_cat_pos", card.getInt("cat_id") - 1));
		}
		return cart.put("subtotal", subtotal(cart));
	}

	private static JSONObject option(JSONObject productOption, JSONObject value) throws JSONException {
		return new JSONObject().put("optionName", productOption.getString("name")).put("optionValueName", value.getString("name"))
				.put("optionValueId", value.getInt("id")).put("optionType", productOption.getInt("type"));
	}

	private static double subtotal(JSONObject cart) throws JSONException {
		double sum = 0;
		JSONArray items = cart.getJSONArray("cart_items");
		for (int i = 0; i < items.length(); i++) {
			if (items.getJSONObject(i).optInt("is_free") != 1) {
				sum += items.getJSONObject(i).getDouble("product_price") * items.getJSONObject(i).getInt("product_quantity");
			}
		}
		return sum;
	}

	private static double total(JSONObject cart) throws JSONException {
		return Math.max(0, subtotal(cart) + cart.optDouble("cartshippingvalue", 0) - cart.optDouble("discounttotal", 0)
				- cart.optDouble("redeemcreditamount", 0) - cart.optDouble("redeemvoucheramount", 0));
	}

	private void notify(JSONObject to, String type, JSONObject order, String message, String flags) throws JSONException {
		JSONArray old = to.getJSONArray("notifications");
		JSONArray list = new JSONArray().put(new JSONObject().put("idfortype", order.getString("orders_id")).put("type", type).put("message", message)
				.put("date", String.valueOf(System.currentTimeMillis())).put("flags", flags));
		for (int i = 0; i < old.length(); i++) {
			list.put(old.get(i));
		}
		to.put("notifications", list);
	}

	private void mail(String to, String subject, String body) throws JSONException {
		// Nothing is delivered: each mail only joins the outbox in state, where tests read it,
		// unlike a backend that sends real e-mail.
		state.getJSONArray("outbox").put(new JSONObject().put("to", to).put("subject", subject).put("body", body));
	}

	private JSONObject user(String id) throws JSONException {
		return find("users", "id", id);
	}

	private JSONObject userByEmail(String email) throws JSONException {
		JSONArray users = state.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			if (users.getJSONObject(i).getString("email").equalsIgnoreCase(email.trim())) {
				return users.getJSONObject(i);
			}
		}
		return null;
	}

	/** A product by its id; a row's "id" with an image extension ("208.jpg") names product 208. */
	private JSONObject product(String id) throws JSONException {
		return find("products", "id", String.valueOf(id).split("\\.")[0]);
	}

	private JSONObject order(String id) throws JSONException {
		return find("orders", "orders_id", id);
	}

	private JSONObject find(String list, String key, String value) throws JSONException {
		JSONArray array = state.getJSONArray(list);
		for (int i = 0; i < array.length(); i++) {
			if (array.getJSONObject(i).getString(key).equals(value)) {
				return array.getJSONObject(i);
			}
		}
		return null;
	}

	private static boolean contains(JSONArray array, String value) throws JSONException {
		return strings(array).contains(value);
	}

	private static List<String> strings(JSONArray array) throws JSONException {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < array.length(); i++) {
			list.add(array.getString(i));
		}
		return list;
	}

	private static String str(Map<String, String> p, String key) {
		return p.containsKey(key) && p.get(key) != null ? p.get(key) : "";
	}

	/** URL-safe random id of the given length. */
	private String newId(int length) {
		String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			sb.append(chars.charAt(random.nextInt(chars.length())));
		}
		return sb.toString();
	}

	private static String today() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	private static JSONObject ok() throws JSONException {
		return new JSONObject().put("status", "success");
	}

	private static JSONObject fail(String message) throws JSONException {
		// statusmessage is what the contact screens show of a refusal (server-api.md §5)
		return new JSONObject().put("status", "failure").put("message", message).put("statusmessage", message);
	}
}
