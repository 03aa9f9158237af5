package com.evvirel.activities;

import static com.evvirel.ShopBackendRule.idle;
import static com.evvirel.ShopBackendRule.nextStarted;
import static com.evvirel.ShopBackendRule.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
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

import standin.PaymentGateway;

/**
 * Checkout, viewing a sent order, swapping and paying through the real screens, against the shop
 * backend and payment gateway stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class EvvirelCheckoutTest {

	@Rule
	public final ShopBackendRule backend = new ShopBackendRule();
	private PaymentGateway gateway;
	private final EvvirelApplication application = (EvvirelApplication) RuntimeEnvironment.getApplication();

	@Before
	public void startGateway() throws Exception {
		gateway = PaymentGateway.start(0);
		EvvirelConstants.PAYMENT_URL = gateway.getUrl();
	}

	@After
	public void stopGateway() {
		gateway.stop();
	}

	private void forgetStartedScreens() {
		while (shadowOf(application).getNextStartedActivity() != null) {
			continue;
		}
	}

	/** The Gifts Sent row of an order, as the screen's list binds it. */
	private View sentRow(EvvirelGiftsSentActivity sent, String orderId) {
		ListView list = sent.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (((TextView) row.findViewById(R.id.orderid)).getText().toString().contains(orderId)) {
				return row;
			}
		}
		throw new AssertionError("no row for order " + orderId);
	}

	private EvvirelGiftsSentActivity giftsSent() {
		EvvirelGiftsSentActivity sent = Robolectric.buildActivity(EvvirelGiftsSentActivity.class).setup().visible().get();
		idle();
		return sent;
	}

	@Test
	public void aCartCheckedOutBecomesAnOrderAndOpensTheGiftStatus() throws Exception {
		backend.signIn("asha@example.com", "asha123");
		EvvirelProduct roses = new EvvirelProduct("201", "Red Rose Bouquet", "rose_bouquet.jpg", 799.0);
		roses.setProductQuantity(2);
		roses.setProductCategoryId("11");
		application.getEvvirelCart().addProduct(roses);
		EvvirelContact meera = new EvvirelContact("meera@example.com", "Meera Iyer", "meera@example.com", "evvirel", "3/1/1992", "9800000003",
				"Birthday");
		meera.setStreetAddress("4 Park Street");
		meera.setCity("Kolkata");
		meera.setPincode("700016");
		meera.setState("West Bengal");
		application.getEvvirelCart().setRecipient(meera);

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

		Intent toHome = nextStarted(EvvirelHomeActivity.class);
		assertFalse(toHome.getBooleanExtra("isFreeForPayment", true));
		ActivityController<EvvirelHomeActivity> home = Robolectric.buildActivity(EvvirelHomeActivity.class).setup();
		idle();
		forgetStartedScreens();
		home.newIntent(toHome);
		Intent giftStatus = nextStarted(EvvirelGiftStatusActivity.class);
		assertEquals(placed.getString("orders_id"), giftStatus.getStringExtra("orderIdToPost"));
	}

	@Test
	public void aSentOrderOpenedFromGiftsSentShowsOnlyToView() throws Exception {
		backend.signIn("asha@example.com", "asha123");
		EvvirelGiftsSentActivity sent = giftsSent();
		sentRow(sent, "5001").performClick();
		idle();

		Intent intent = nextStarted(EvvirelOrderSummaryActivity.class);
		EvvirelOrderSummaryActivity summary = Robolectric.buildActivity(EvvirelOrderSummaryActivity.class, intent).setup().visible().get();

		assertFalse(summary.findViewById(R.id.confirmOrder).isShown());
		assertEquals("Order Id : 5001", text(summary, R.id.summaryTitle));
		assertEquals("Paid, card not read yet, not accepted yet", text(summary, R.id.orderStatus));
		ViewGroup items = (ViewGroup) summary.findViewById(R.id.orderItems);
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
		assertEquals("203", swapped.getJSONObject("newgift").getJSONArray("cart_items").getJSONObject(0).getString("product_id"));
		assertFalse(application.getIsSwapFlow());
		nextStarted(EvvirelHomeActivity.class);
	}

	@Test
	public void payingAnOrderGetsTheGatewaysUnpaidAnswerAndTheOrderStaysUnpaid() throws Exception {
		backend.signIn("asha@example.com", "asha123");
		sentRow(giftsSent(), "5002").findViewById(R.id.payNow).performClick();
		Intent intent = nextStarted(EvvirelPaymentActivity.class);
		EvvirelPaymentActivity payment = Robolectric.buildActivity(EvvirelPaymentActivity.class, intent).setup().visible().get();
		idle();
		String due = String.valueOf(Math.round(Double.parseDouble(backend.order("5002").getString("order_total"))));
		assertEquals(due, text(payment, R.id.orderAmount));

		payment.findViewById(R.id.payNow).performClick();
		idle();

		assertTrue(payment.findViewById(R.id.paymentMessage).isShown());
		assertTrue(text(payment, R.id.paymentMessage).startsWith("Your payment did not go through"));
		assertEquals(1, gateway.requests().size());
		Map<String, String> asked = gateway.requests().get(0);
		assertEquals("5002", asked.get("order_id"));
		assertEquals(due, String.valueOf(Math.round(Double.parseDouble(asked.get("amount")))));
		assertEquals(1, backend.order("5002").getInt("orders_status"));
		assertTrue(sentRow(giftsSent(), "5002").findViewById(R.id.payNow).getVisibility() == View.VISIBLE);
	}
}
