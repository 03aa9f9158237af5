/*
 * Drives the checkout, sent-order, swap and payment screens end to end under Robolectric, against
 * the backend rule and a payment gateway created for each test. A click only queues an intent: the
 * test takes it with nextStarted and builds the next activity from it, so the order of clicks,
 * idle() and nextStarted calls decides what each assertion sees. idle() runs queued background
 * work and its callbacks, so backend state is read only after it. The cart, recipient and swap
 * flag live on the shared application object, which lets a test fill the cart in code and then
 * open a screen that reads it.
 */
package com.evvirel.activities;

import static com.evvirel.ShopBackendRule.idle;
import static com.evvirel.ShopBackendRule.meeraInKolkata;
import static com.evvirel.ShopBackendRule.nextStarted;
import static com.evvirel.ShopBackendRule.start;
import static com.evvirel.ShopBackendRule.text;
import static com.evvirel.ShopBackendRule.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evvirel.ShopBackendRule;
import com.evvirel.android.R;
import com.evvirel.application.EvvirelApplication;
import com.evvirel.bean.EvvirelContact;
import com.evvirel.bean.EvvirelProduct;
import com.evvirel.constants.EvvirelConstants;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.PaymentGateway;

/**
 * Checkout, viewing a sent order, swapping and paying through the real screens, against the shop
 * backend and payment gateway stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class EvvirelCheckoutTest {

	/**
	 * JUnit applies the rule around every test, and a new instance comes with each test object, so
	 * sign-in and placed orders do not carry from one test to the next.
	 */
	@Rule
	public final ShopBackendRule backend = new ShopBackendRule();
	/**
	 * Replaced in startGateway before each test and stopped in stopGateway after it, so requests()
	 * only reflects calls made by the current test.
	 */
	private PaymentGateway gateway;
	/**
	 * The same application object the activities under test use, so cart, payee and swap state set
	 * here are exactly what the screens read and write.
	 */
	private final EvvirelApplication application = (EvvirelApplication) RuntimeEnvironment.getApplication();

	@Before
	public void startGateway() throws Exception {
		gateway = PaymentGateway.start(0);
		// The payment endpoint is a static field read by the app, so it has to point at this
		// test's gateway before any payment screen is built.
		EvvirelConstants.PAYMENT_URL = gateway.getUrl();
	}

	@After
	public void stopGateway() {
		gateway.stop();
	}

	private void forgetStartedScreens() {
		// getNextStartedActivity removes the intent it returns, so the empty loop drains the queue
		// and the next nextStarted call only sees screens started after this point.
		while (shadowOf(application).getNextStartedActivity() != null) {
			continue;
		}
	}

	/** The Gifts Sent row of an order, as the screen's list binds it. */
	private View sentRow(EvvirelGiftsSentActivity sent, String orderId) {
		// Rows are built fresh from the adapter with no recycled view, so their text is exactly
		// what the adapter binds for that position.
		ListView list = sent.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Matching uses contains, so an id that is part of a longer id, such as 500 inside
			// 5001, would select the first such row.
			if (((TextView) row.findViewById(R.id.orderid)).getText().toString().contains(orderId)) {
				return row;
			}
		}
		// An AssertionError makes a missing order fail the test here instead of surfacing later as
		// a null view.
		throw new AssertionError("no row for order " + orderId);
	}

	private EvvirelGiftsSentActivity giftsSent() {
		// setup() runs the activity through create, start and resume, and visible() attaches its
		// window so clicks on rows reach real listeners; idle() then lets the order list finish
		// loading before rows are read.
		EvvirelGiftsSentActivity sent = Robolectric.buildActivity(EvvirelGiftsSentActivity.class).setup().visible().get();
		idle();
		return sent;
	}

	/**
	 * The cart must already hold items and a recipient; the order returned is taken as the last
	 * entry of the backend's orders array, on the assumption that the confirm appended it there.
	 */
	private JSONObject confirmSummary() throws Exception {
		EvvirelOrderSummaryActivity summary = Robolectric.buildActivity(EvvirelOrderSummaryActivity.class).setup().visible().get();
		summary.findViewById(R.id.confirmOrder).performClick();
		idle();
		JSONArray orders = backend.state().getJSONArray("orders");
		return orders.getJSONObject(orders.length() - 1);
	}

	/** Home as the summary reopens it, and the gift status screen it then asks for. */
	private Intent giftStatusThroughHome(Intent toHome) {
		// A home screen is built and its own startup intents are drained first, so they cannot be
		// mistaken for the gift status intent wanted here.
		ActivityController<EvvirelHomeActivity> home = Robolectric.buildActivity(EvvirelHomeActivity.class).setup();
		idle();
		forgetStartedScreens();
		// newIntent delivers the summary's intent to an already running home, which is how home is
		// reopened after a checkout, and it is this delivery that starts gift status.
		home.newIntent(toHome);
		return nextStarted(EvvirelGiftStatusActivity.class);
	}

	@Test
	public void aCartCheckedOutBecomesAnOrderAndOpensTheGiftStatus() throws Exception {
		backend.signIn("asha@example.com", "asha123");
		// Two of these at 799.0 each give 2 × 799.0 = 1598.0, the total the summary shows as 1598
		// and the backend stores as order_total.
		EvvirelProduct roses = new EvvirelProduct("201", "Red Rose Bouquet", "rose_bouquet.jpg", 799.0);
		roses.setProductQuantity(2);
		roses.setProductCategoryId("11");
		application.getEvvirelCart().addProduct(roses);
		application.getEvvirelCart().setRecipient(meeraInKolkata());

		EvvirelOrderSummaryActivity summary = Robolectric.buildActivity(EvvirelOrderSummaryActivity.class).setup().visible().get();
		assertEquals("Red Rose Bouquet", ((TextView) ((ViewGroup) summary.findViewById(R.id.orderItems)).getChildAt(0)
				.findViewById(R.id.product_title)).getText().toString());
		assertTrue(text(summary, R.id.recipientDetails).startsWith("Meera Iyer\n4 Park Street"));
		assertEquals("1598", text(summary, R.id.totalAmount));
		summary.findViewById(R.id.confirmOrder).performClick();
		idle();

		JSONArray orders = backend.state().getJSONArray("orders");
		JSONObject placed = orders.getJSONObject(orders.length() - 1);
		assertEquals("101", placed.getString("customers_id"));
		assertEquals(1, placed.getInt("orders_status"));
		assertEquals(1598.0, Double.parseDouble(placed.getString("order_total")), 0.001);
		JSONObject item = placed.getJSONObject("cart").getJSONArray("cart_items").getJSONObject(0);
		assertEquals("201", item.getString("product_id"));
		assertEquals(2, item.getInt("product_quantity"));
		assertEquals("Kolkata", placed.getJSONObject("cart").getJSONObject("recipient").getString("city"));

		// The summary hands control to home, not to gift status; the extra's default is true, so
		// the assertion proves the summary put false there explicitly.
		Intent toHome = nextStarted(EvvirelHomeActivity.class);
		assertFalse(toHome.getBooleanExtra("isFreeForPayment", true));
		Intent giftStatus = giftStatusThroughHome(toHome);
		// The placed order's id travels from summary to home to gift status under the
		// orderIdToPost extra.
		assertEquals(placed.getString("orders_id"), giftStatus.getStringExtra("orderIdToPost"));
	}

	@Test
	public void aSentOrderOpenedFromGiftsSentShowsOnlyToView() throws Exception {
		backend.signIn("asha@example.com", "asha123");
		EvvirelGiftsSentActivity sent = giftsSent();
		// Clicking a row built by sentRow runs the row's own click handling, which starts the
		// summary for that order.
		sentRow(sent, "5001").performClick();
		idle();

		Intent intent = nextStarted(EvvirelOrderSummaryActivity.class);
		EvvirelOrderSummaryActivity summary = Robolectric.buildActivity(EvvirelOrderSummaryActivity.class, intent).setup().visible().get();

		// A sent order opens in view-only mode, so the confirm button is not shown while the
		// order, status and items are.
		assertFalse(summary.findViewById(R.id.confirmOrder).isShown());
		assertEquals("Order Id : 5001", text(summary, R.id.summaryTitle));
		assertEquals("Paid, card not read yet, not accepted yet", text(summary, R.id.orderStatus));
		ViewGroup items = (ViewGroup) summary.findViewById(R.id.orderItems);
		// This order holds two items; the second one also carries its chosen size and colour as a
		// single options line.
		assertEquals(2, items.getChildCount());
		assertEquals("Printed T-Shirt", ((TextView) items.getChildAt(1).findViewById(R.id.product_title)).getText().toString());
		assertEquals("Size: M, Color: Black", ((TextView) items.getChildAt(1).findViewById(R.id.product_options)).getText().toString());
		assertTrue(text(summary, R.id.recipientDetails).startsWith("Ravi Kumar\n12 MG Road"));
		assertEquals("Happy Birthday!\nHave a great day, Ravi", text(summary, R.id.cardMessage));
	}

	@Test
	public void confirmingASwapFromTheSwapCartCompletesIt() throws Exception {
		backend.signIn("asha@example.com", "asha123");
		application.getEvvirelCart().setRecipient(new EvvirelContact("101", "Asha Rao", "asha@example.com", "evvirel", "", "9800000001", ""));
		EvvirelSwapCartActivity swapCart = Robolectric.buildActivity(EvvirelSwapCartActivity.class,
				new Intent(application, EvvirelSwapCartActivity.class).putExtra("orderId", "5004")).setup().visible().get();
		idle();
		swapCart.findViewById(R.id.proceedToSwap).performClick();
		idle();

		Intent intent = nextStarted(EvvirelOrderSummaryActivity.class);
		EvvirelOrderSummaryActivity summary = Robolectric.buildActivity(EvvirelOrderSummaryActivity.class, intent).setup().visible().get();
		assertEquals("Dark Chocolate Box", ((TextView) ((ViewGroup) summary.findViewById(R.id.orderItems)).getChildAt(0)
				.findViewById(R.id.product_title)).getText().toString());
		summary.findViewById(R.id.confirmOrder).performClick();
		idle();

		JSONObject swapped = backend.order("5004");
		assertEquals(6, swapped.getInt("orders_status"));
		// The replacement items are stored under newgift on the original order, not placed as a
		// new order.
		assertEquals("203", swapped.getJSONObject("newgift").getJSONArray("cart_items").getJSONObject(0).getString("product_id"));
		// Confirming the swap clears the application's swap flag, so a later checkout places an
		// ordinary order again.
		assertFalse(application.getIsSwapFlow());
		nextStarted(EvvirelHomeActivity.class);
	}

	@Test
	public void payingAnOrderGetsTheGatewaysUnpaidAnswerAndTheOrderStaysUnpaid() throws Exception {
		backend.signIn("asha@example.com", "asha123");
		// The pay button sits inside the row view that sentRow built, so the click goes to that
		// row's own listener.
		sentRow(giftsSent(), "5002").findViewById(R.id.payNow).performClick();
		Intent intent = nextStarted(EvvirelPaymentActivity.class);
		EvvirelPaymentActivity payment = Robolectric.buildActivity(EvvirelPaymentActivity.class, intent).setup().visible().get();
		idle();
		// The screen shows the order total rounded to a whole number; a total of 1249.5, for
		// example, would be expected as 1250, since Math.round rounds halves up.
		String due = String.valueOf(Math.round(Double.parseDouble(backend.order("5002").getString("order_total"))));
		assertEquals(due, text(payment, R.id.orderAmount));

		payment.findViewById(R.id.payNow).performClick();
		idle();

		assertTrue(payment.findViewById(R.id.paymentMessage).isShown());
		assertTrue(text(payment, R.id.paymentMessage).startsWith("Your payment did not go through"));
		// Exactly one request reached the gateway, and its order id and amount are compared after
		// the same rounding as the screen.
		assertEquals(1, gateway.requests().size());
		Map<String, String> asked = gateway.requests().get(0);
		assertEquals("5002", asked.get("order_id"));
		assertEquals(due, String.valueOf(Math.round(Double.parseDouble(asked.get("amount")))));
		assertEquals(1, backend.order("5002").getInt("orders_status"));
		// A freshly built Gifts Sent screen still offers payment for the order, matching the
		// unchanged status.
		assertTrue(sentRow(giftsSent(), "5002").findViewById(R.id.payNow).getVisibility() == View.VISIBLE);
	}

	@Test
	public void aGiftForMyselfAfterTheLaunchersSignInIsPlaced() throws Exception {
		// This test signs in through the launcher and login screens instead of backend.signIn, so
		// the session has to come from the login path itself.
		EvvirelLauncherActivity launcher = Robolectric.buildActivity(EvvirelLauncherActivity.class).setup().get();
		launcher.findViewById(R.id.newsignin).performClick();
		EvvirelLoginActivity login = Robolectric.buildActivity(EvvirelLoginActivity.class,
				shadowOf(launcher).getNextStartedActivityForResult().intent).setup().get();
		// setCallingActivity makes the login screen report the launcher as its caller, as it would
		// when started for result from it.
		shadowOf(login).setCallingActivity(launcher.getComponentName());
		type(login, R.id.login_email, "asha@example.com");
		type(login, R.id.login_password, "asha123");
		// Drains what was started before submit, so the nextStarted calls below only see what the
		// login submit started.
		forgetStartedScreens();
		login.findViewById(R.id.login_submit).performClick();
		idle();
		Intent types = nextStarted(EvvirelGiftTypesActivity.class);
		// Home is kept as a controller so the intent started later by the summary can be delivered
		// to this same instance.
		ActivityController<EvvirelHomeActivity> home = Robolectric.buildActivity(EvvirelHomeActivity.class, nextStarted(EvvirelHomeActivity.class)).setup();
		start(EvvirelGiftTypesActivity.class, types);
		forgetStartedScreens();
		application.getEvvirelCart().addProduct(new EvvirelProduct("203", "Dark Chocolate Box", "dark_choco.jpg", 499.0));

		EvvirelRecipientDetailsActivity recipient = start(EvvirelRecipientDetailsActivity.class, new Intent(application, EvvirelRecipientDetailsActivity.class));
		recipient.findViewById(R.id.rad_myself).performClick();
		String[] address = { "Asha", "Rao", "12 MG Road", "Pune", "411001", "Maharashtra" };
		int[] fields = { R.id.recip_fname, R.id.recip_lname, R.id.contactStreetAddress, R.id.contactCity, R.id.contactPostcode, R.id.contactState };
		// The two arrays are walked in step, so each value is typed into the field at the same
		// index; both must stay the same length.
		for (int i = 0; i < fields.length; i++) {
			type(recipient, fields[i], address[i]);
		}
		recipient.findViewById(R.id.proceed_recipient).performClick();
		idle();
		// The summary's intent is dropped because confirmSummary builds its own summary, which
		// works because the cart lives in the application.
		nextStarted(EvvirelOrderSummaryActivity.class);

		JSONObject placed = confirmSummary();
		assertEquals("101", placed.getString("customers_id"));
		assertEquals("Pune", placed.getJSONObject("cart").getJSONObject("recipient").getString("city"));
		// The home built after login receives the summary's intent, as in giftStatusThroughHome
		// but without building a new home.
		home.newIntent(nextStarted(EvvirelHomeActivity.class));
		EvvirelGiftStatusActivity status = start(EvvirelGiftStatusActivity.class, nextStarted(EvvirelGiftStatusActivity.class));
		assertEquals(placed.getString("orders_id"), status.getIntent().getStringExtra("orderIdToPost"));
	}

	@Test
	public void aTaggedToPayOrderCarriesThePayeeAndItsStatusLeadsBackToTheStore() throws Exception {
		backend.signIn("asha@example.com", "asha123");
		EvvirelGiftTypesActivity types = start(EvvirelGiftTypesActivity.class,
				new Intent(application, EvvirelGiftTypesActivity.class).putExtra("tag2pay", true));
		type(types, R.id.payee_name, "Ravi Kumar");
		type(types, R.id.payee_email, "ravi@example.com");
		type(types, R.id.payee_phone, "9800000002");
		types.findViewById(R.id.payee_btn).performClick();
		application.getEvvirelCart().addProduct(new EvvirelProduct("203", "Dark Chocolate Box", "dark_choco.jpg", 499.0));
		application.getEvvirelCart().setRecipient(meeraInKolkata());
		forgetStartedScreens();

		JSONObject placed = confirmSummary();
		assertEquals("ravi@example.com", placed.getJSONObject("payee").getString("email"));
		assertEquals("9800000002", placed.getJSONObject("payee").getString("phone"));
		assertEquals(1, placed.getInt("orders_status"));
		JSONArray outbox = backend.state().getJSONArray("outbox");
		// Placing the tagged order leaves a message in the backend outbox addressed to the payee.
		assertEquals("ravi@example.com", outbox.getJSONObject(outbox.length() - 1).getString("to"));
		EvvirelGiftStatusActivity status = start(EvvirelGiftStatusActivity.class, giftStatusThroughHome(nextStarted(EvvirelHomeActivity.class)));
		// A payee-tagged order's status screen offers a way back to the store instead of payment.
		assertEquals("Go Back To Store", text(status, R.id.proceedToPay));

		// A second checkout with no payee entered must not carry the earlier payee over, and its
		// status screen offers payment again.
		application.getEvvirelCart().addProduct(new EvvirelProduct("203", "Dark Chocolate Box", "dark_choco.jpg", 499.0));
		application.getEvvirelCart().setRecipient(meeraInKolkata());
		forgetStartedScreens();
		JSONObject next = confirmSummary();
		assertFalse(next.has("payee"));
		status = start(EvvirelGiftStatusActivity.class, giftStatusThroughHome(nextStarted(EvvirelHomeActivity.class)));
		assertEquals("Proceed to pay", text(status, R.id.proceedToPay));
	}

	@Test
	public void aPayeePickedFromThePhonesContactsLosesOnlyTheCountryCode() throws Exception {
		backend.launchAndSignIn("asha@example.com", "asha123");
		backend.storeContacts(ShopBackendRule.ASHAS_CONTACTS);
		EvvirelGiftTypesActivity types = start(EvvirelGiftTypesActivity.class,
				new Intent(application, EvvirelGiftTypesActivity.class).putExtra("tag2pay", true));
		// Both contact sources are marked connected before the pick, the same state the contacts
		// tests set up before opening the list.
		application.getEvvirelMenuManager().evvirelContactsConnected(true);
		application.getEvvirelMenuManager().localContactsConnected(true);
		types.findViewById(R.id.sel_contact).performClick();
		// The pick is started for result, so the same intent builds the list and later routes its
		// result back to the gift types screen.
		Intent pick = shadowOf(types).getNextStartedActivityForResult().intent;
		EvvirelContactsListingActivity contacts = start(EvvirelContactsListingActivity.class, pick);

		// Zoya Khan, +91 98000 00007
		shadowOf((ListView) contacts.findViewById(android.R.id.list)).performItemClick(2);
		// receiveResult hands the list's result code and intent back to the gift types screen, as
		// the system would after the list finished.
		shadowOf(types).receiveResult(pick, shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());

		assertEquals("Zoya Khan", text(types, R.id.payee_name));
		// The picked number, shown in the list as "+91 98000 00007", arrives as "9800000007": the
		// country code and spaces are dropped and the ten digits kept.
		assertEquals("9800000007", text(types, R.id.payee_phone));
	}

	@Test
	public void aFreeGiftAddedOnTheMenusFreeLoveScreenIsOrdered() throws Exception {
		backend.signIn("asha@example.com", "asha123");
		EvvirelHomeActivity home = start(EvvirelHomeActivity.class, new Intent(application, EvvirelHomeActivity.class));
		// The menu item opens a dialog, and its free love entry starts the free gift screen for
		// result.
		shadowOf(home).clickMenuItem(R.id.options);
		ShadowDialog.getLatestDialog().findViewById(R.id.menu_free_love).performClick();
		EvvirelFreeLoveDetailsActivity freeLove = start(EvvirelFreeLoveDetailsActivity.class, shadowOf(home).getNextStartedActivityForResult().intent);
		ListView list = (ListView) freeLove.findViewById(R.id.freeLoveList);
		View hug = list.getAdapter().getView(0, null, list);
		assertEquals("Free Hug Coupon", text(hug, R.id.product_name));
		hug.performClick();
		// Tapping the row opens a details popup, found as the application's latest popup; cancel
		// closes it without adding anything.
		PopupWindow details = shadowOf(application).getLatestPopupWindow();
		assertEquals("Free Hug Coupon", text(details.getContentView(), R.id.product_name));
		details.getContentView().findViewById(R.id.cancel).performClick();
		// Only the row's own add button puts the free gift into the cart.
		hug.findViewById(R.id.add).performClick();
		application.getEvvirelCart().setRecipient(meeraInKolkata());

		JSONObject placed = confirmSummary();
		assertEquals("Free Hug Coupon", placed.getJSONObject("cart").getJSONArray("cart_items").getJSONObject(0).getString("product_title"));
		assertEquals(4, placed.getInt("orders_status"));
	}
}
