/*
 * Drives the gift-swap screens under Robolectric against the shop data held by ShopBackendRule,
 * then checks three things: the screens' text, the swap state kept on EvvirelApplication and its
 * cart, and the order JSON the backend holds afterwards. Most tests begin with enterSwapOf5004,
 * which signs in, gives up one item of order 5004 and takes Home's intent. That leaves the swap
 * flag, swap limit and cart in place before a swap cart or recipient screen is started. Started
 * screens are taken in order from nextStarted or the application shadow's queue, so a test that
 * expects no new screen asserts that queue is empty.
 */
package com.evvirel.activities;

import static com.evvirel.ShopBackendRule.idle;
import static com.evvirel.ShopBackendRule.nextStarted;
import static com.evvirel.ShopBackendRule.start;
import static com.evvirel.ShopBackendRule.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evvirel.ShopBackendRule;
import com.evvirel.android.R;
import com.evvirel.application.EvvirelApplication;
import com.evvirel.bean.EvvirelProduct;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Swapping a received gift through the real screens against the shop backend stand-in: choosing
 * what to give up, Home in swap mode, the swap cart and the swap recipient screen. (The summary's
 * Confirm is EvvirelCheckoutTest's.)
 */
@RunWith(RobolectricTestRunner.class)
public class EvvirelSwapTest {

	/**
	 * JUnit builds a fresh instance per test, so this rule and the application field below are set
	 * up anew for every test method.
	 */
	@Rule
	public final ShopBackendRule backend = new ShopBackendRule();
	private final EvvirelApplication application = (EvvirelApplication) RuntimeEnvironment.getApplication();

	/**
	 * Reads the order's swap cart items from the backend's JSON; a missing swap_cart or cart_items
	 * key throws JSONException and fails the test.
	 */
	private JSONArray swapItems(String orderId) throws Exception {
		return backend.order(orderId).getJSONObject("swap_cart").getJSONArray("cart_items");
	}

	/**
	 * Only the order id goes in the intent; the screen loads the gift's items itself.
	 */
	private static EvvirelSwapGiftActivity swapGift(String orderId) {
		return start(EvvirelSwapGiftActivity.class, new Intent(RuntimeEnvironment.getApplication(), EvvirelSwapGiftActivity.class)
				.putExtra("orderId", orderId));
	}

	/** The gift's item shown under the given title on the swap gift screen. */
	private static View giftItem(EvvirelSwapGiftActivity screen, String title) {
		// Matches rows by their product_title text and returns the first match; with no match it
		// throws an AssertionError naming the title, so a wrong fixture fails clearly instead of
		// with a null pointer.
		ViewGroup items = (ViewGroup) screen.findViewById(R.id.giftsLayout);
		for (int i = 0; i < items.getChildCount(); i++) {
			if (((TextView) items.getChildAt(i).findViewById(R.id.product_title)).getText().toString().equals(title)) {
				return items.getChildAt(i);
			}
		}
		throw new AssertionError("no item " + title);
	}

	/** Asha gives up the Lily Bouquet of gift 5004 on the swap gift screen; answers Home's intent. */
	private Intent enterSwapOf5004() {
		// Signing in must come first, since the swap gift screen loads order 5004 for the
		// signed-in user.
		backend.signIn("asha@example.com", "asha123");
		EvvirelSwapGiftActivity screen = swapGift("5004");
		giftItem(screen, "Lily Bouquet").performClick();
		screen.findViewById(R.id.swapProcess).performClick();
		// idle() runs before nextStarted so that Home's intent, sent after the swap selection is
		// handled, is already queued.
		idle();
		return nextStarted(EvvirelHomeActivity.class);
	}

	private EvvirelSwapCartActivity swapCart(String orderId) {
		return start(EvvirelSwapCartActivity.class, new Intent(application, EvvirelSwapCartActivity.class).putExtra("orderId", orderId));
	}

	/** Row i of the swap cart's list, as its adapter binds it. */
	private static View cartRow(EvvirelSwapCartActivity cart, int i) {
		// Passing a null convertView makes the adapter build a new row on each call, so every call
		// returns a separate view bound to item i.
		ListView list = (ListView) cart.findViewById(android.R.id.list);
		return list.getAdapter().getView(i, null, list);
	}

	private static void answerLatestDialog(int button) {
		// Fails with assertNotNull rather than a null pointer when the step before opened no
		// dialog; idle() afterwards lets the button's handler finish before the caller asserts.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		dialog.getButton(button).performClick();
		idle();
	}

	// ---- the swap gift screen ----

	@Test
	public void givingUpAnItemOfAReceivedGiftEntersTheSwapFlowOnHome() throws Exception {
		// Order 5001 has two gift items; choosing the T-shirt makes 599.0 the swap amount, the
		// backend records product "205" as the swap selection, and the app enters swap mode with
		// that amount as its limit.
		backend.signIn("ravi@example.com", "ravi123");
		EvvirelSwapGiftActivity screen = swapGift("5001");
		assertEquals("Gift 5001 swapping in progress", text(screen, R.id.orderSummaryHeader));
		assertEquals(2, ((ViewGroup) screen.findViewById(R.id.giftsLayout)).getChildCount());

		giftItem(screen, "Printed T-Shirt").performClick();
		assertEquals(screen.getString(R.string.swapgift_avlble_swapamt) + "599.0", text(screen, R.id.amountLabel));
		assertEquals(1, ((ViewGroup) screen.findViewById(R.id.selectedGiftLayout)).getChildCount());
		screen.findViewById(R.id.swapProcess).performClick();
		idle();

		assertEquals("[\"205\"]", backend.order("5001").getJSONArray("swap_selection").toString());
		Intent home = nextStarted(EvvirelHomeActivity.class);
		assertEquals("5001", home.getStringExtra("swappingOrder"));
		assertTrue(application.getIsSwapFlow());
		// The swap limit equals the amount of the items given up, 599.0 here.
		assertEquals(599.0, application.getSwapLimit(), 0.001);
		assertEquals("5001", application.getEvvirelCart().getOrderIdBeingSwapped());
		assertEquals("Ravi Kumar", application.getEvvirelCart().getRecipient().getName());
	}

	@Test
	public void freeItemsStayAndNothingIsSentUntilAnItemIsChosen() throws Exception {
		// A free item cannot be given up and adds nothing; a second click on the same item clears
		// its selection, so the amount returns to 0.0 and the selected layout is empty again.
		backend.signIn("asha@example.com", "asha123");
		EvvirelSwapGiftActivity screen = swapGift("5004");
		String amount = screen.getString(R.string.swapgift_avlble_swapamt);

		giftItem(screen, "Free Love E-Card").performClick();
		assertEquals(screen.getString(R.string.swapgift_cannot_swap), ShadowToast.getTextOfLatestToast());
		assertEquals(amount + "0.0", text(screen, R.id.amountLabel));
		View lily = giftItem(screen, "Lily Bouquet");
		lily.performClick();
		lily.performClick();
		assertEquals(amount + "0.0", text(screen, R.id.amountLabel));
		assertEquals(0, ((ViewGroup) screen.findViewById(R.id.selectedGiftLayout)).getChildCount());

		// With nothing chosen, Swap only shows a toast: no screen starts and swap mode stays off.
		screen.findViewById(R.id.swapProcess).performClick();
		idle();
		assertEquals(screen.getString(R.string.swapgift_selectitem_toast), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(application).getNextStartedActivity());
		assertFalse(application.getIsSwapFlow());
	}

	@Test
	public void aGiftPastSwappingCountsEachUnitButTheServerKeepsTheFlowClosed() throws Exception {
		// Order 5003 has two units of the mug, and the amount counts both units.
		backend.signIn("asha@example.com", "asha123");
		EvvirelSwapGiftActivity screen = swapGift("5003");
		giftItem(screen, "Photo Mug").performClick();
		// two mugs at 349 each
		assertEquals(screen.getString(R.string.swapgift_avlble_swapamt) + "698.0", text(screen, R.id.amountLabel));

		// The backend refuses this swap, so no swap_selection key is written, Home is not started
		// and the flag stays false.
		screen.findViewById(R.id.swapProcess).performClick();
		idle();
		assertFalse(backend.order("5003").has("swap_selection"));
		assertNull(shadowOf(application).getNextStartedActivity());
		assertFalse(application.getIsSwapFlow());
	}

	// ---- Home in swap mode ----

	@Test
	public void homeInSwapModeShowsTheSwapCountAndLeavingTheSwapClearsItsCart() throws Exception {
		enterSwapOf5004();
		EvvirelSwapCartActivity cart = swapCart("5004");
		// Continue Shopping hands back a Home intent; starting it shows Home in swap mode with the
		// swap cart's one item on the cart badge.
		cart.findViewById(R.id.continueShopping).performClick();
		EvvirelHomeActivity home = start(EvvirelHomeActivity.class, nextStarted(EvvirelHomeActivity.class));
		assertTrue(home.findViewById(R.id.swapLinearLayout).isShown());
		assertEquals("1", ((TextView) home.getWindow().getDecorView().findViewById(R.id.cartMenu)).getText().toString());

		// Exit asks for confirmation; after the positive answer the backend's swap cart is empty,
		// swap mode and the item count are reset, and the swap bar and badge update at once.
		home.findViewById(R.id.exitTextView).performClick();
		answerLatestDialog(DialogInterface.BUTTON_POSITIVE);

		assertEquals(0, swapItems("5004").length());
		assertFalse(application.getIsSwapFlow());
		assertEquals(0, application.getSwapItemCount());
		assertFalse(home.findViewById(R.id.swapLinearLayout).isShown());
		assertEquals("0", ((TextView) home.getWindow().getDecorView().findViewById(R.id.cartMenu)).getText().toString());
	}

	// ---- the swap cart ----

	@Test
	public void theSwapCartShowsWhatIsGivenUpWhatIsChosenAndTheBalance() throws Exception {
		// Worked numbers: Lily Bouquet given up is 999.0, the chosen chocolate box is 499.0, and
		// 999 − 499 leaves 500 to the user, shown under the remaining-amount label.
		enterSwapOf5004();
		EvvirelSwapCartActivity cart = swapCart("5004");

		assertEquals("Gift 5004 swapping in progress", text(cart, R.id.headText));
		ViewGroup given = (ViewGroup) cart.findViewById(R.id.selectedCartGiftLayout);
		assertEquals(1, given.getChildCount());
		assertEquals("Lily Bouquet", ((TextView) given.getChildAt(0).findViewById(R.id.product_title)).getText().toString());
		assertEquals("Rs 999.0", text(cart, R.id.swapAmt));
		assertEquals(1, ((ListView) cart.findViewById(android.R.id.list)).getAdapter().getCount());
		assertEquals("Dark Chocolate Box", ((TextView) cartRow(cart, 0).findViewById(R.id.product_title)).getText().toString());
		assertEquals("Rs 499.0", text(cart, R.id.newAmt));
		assertEquals(cart.getString(R.string.swapcart_rem_amount), text(cart, R.id.remAmtLabel));
		assertEquals("Rs 500.0", text(cart, R.id.remAmt));
		assertEquals("Name :Asha Rao", text(cart, R.id.contactName));
		assertEquals(1, application.getSwapItemCount());
		// a quarter of the 500 left, within Asha's 500 credits
		assertEquals(125.0, application.getCredLimit(), 0.001);
	}

	@Test
	public void changingAQuantityUpdatesTheSwapCartAndTurnsTheBalanceIntoAnAmountToPay() throws Exception {
		// Setting the quantity text, with no button pressed, is enough for the backend's item to
		// change once idle() runs.
		enterSwapOf5004();
		EvvirelSwapCartActivity cart = swapCart("5004");

		((EditText) cartRow(cart, 0).findViewById(R.id.quantity)).setText("3");
		idle();

		assertEquals(3, swapItems("5004").getJSONObject(0).getInt("product_quantity"));
		// 3 × 499 = 1497, now more than the 999 given up, so the label switches to the
		// additional-amount one and 1497 − 999 = 498 is due.
		assertEquals("Rs 1497.0", text(cart, R.id.newAmt));
		assertEquals(cart.getString(R.string.swapcart_addit_amount), text(cart, R.id.remAmtLabel));
		assertEquals("Rs 498.0", text(cart, R.id.remAmt));
		assertEquals(3, application.getSwapItemCount());
		// A quarter of the 498 due is 124.5, and the test expects 124.0.
		assertEquals(124.0, application.getCredLimit(), 0.001);
	}

	@Test
	public void removingTheOnlyChosenItemLeavesNothingToProceedWith() throws Exception {
		// Removing asks for confirmation; after yes the backend's swap cart, the list and the new
		// amount are all empty or zero.
		enterSwapOf5004();
		EvvirelSwapCartActivity cart = swapCart("5004");

		cartRow(cart, 0).findViewById(R.id.removeFromCart).performClick();
		answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, swapItems("5004").length());
		assertEquals(0, ((ListView) cart.findViewById(android.R.id.list)).getAdapter().getCount());
		assertEquals("Rs 0.0", text(cart, R.id.newAmt));
		assertEquals(0, application.getSwapItemCount());

		// With nothing chosen, Proceed only shows the select-item alert: no screen starts and no
		// saved_swap is written.
		cart.findViewById(R.id.proceedToSwap).performClick();
		idle();
		assertEquals(cart.getString(R.string.swapcart_select_item), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(application).getNextStartedActivity());
		assertFalse(backend.order("5004").has("saved_swap"));
	}

	@Test
	public void cancellingTheSwapClearsItsCartAndReturnsToBrowsing() throws Exception {
		// Cancel clears the backend's swap cart and the app's swap state, opens product listing
		// and finishes the cart screen.
		enterSwapOf5004();
		EvvirelSwapCartActivity cart = swapCart("5004");

		cart.findViewById(R.id.cancelSwap).performClick();
		idle();

		assertEquals(0, swapItems("5004").length());
		assertFalse(application.getIsSwapFlow());
		assertEquals(0, application.getSwapItemCount());
		nextStarted(EvvirelProductListingActivity.class);
		assertTrue(cart.isFinishing());
	}

	/** Proceeds from the swap cart of 5004 with the recipient's city changed. */
	private void proceedFromTheSwapCartWithCity(String city) {
		// The city field is set before Proceed so that the saved swap carries the edited address.
		enterSwapOf5004();
		EvvirelSwapCartActivity cart = swapCart("5004");
		((EditText) cart.findViewById(R.id.contactCity)).setText(city);
		cart.findViewById(R.id.proceedToSwap).performClick();
		idle();
	}

	@Test
	public void proceedingSavesTheSwapWithTheEditedAddressAndOpensTheSummary() throws Exception {
		// Proceeding stores the swap under saved_swap with the edited recipient and the swapped
		// order's id, moves orders_status to 4 and opens the summary with the order id as an
		// extra.
		proceedFromTheSwapCartWithCity("Howrah");

		JSONObject saved = backend.order("5004").getJSONObject("saved_swap");
		assertEquals("Howrah", saved.getJSONObject("recipient").getString("city"));
		assertEquals("5004", saved.getString("orderIdBeingSwapped"));
		assertEquals(4, backend.order("5004").getInt("orders_status"));
		Intent intent = nextStarted(EvvirelOrderSummaryActivity.class);
		assertEquals("5004", intent.getStringExtra("orderIdFromSwapRecipient"));
		EvvirelOrderSummaryActivity summary = start(EvvirelOrderSummaryActivity.class, intent);
		// The summary lists name, street and city on separate lines, and the city shown is the
		// edited one.
		assertTrue(text(summary, R.id.recipientDetails).startsWith("Asha Rao\n4 Park Street\nHowrah"));
	}

	@Test
	public void openedFromTheAccountScreensTheSwapCartTakesItsRecipientFromTheSwapOrder() throws Exception {
		// My Account and Gifts Received open the swap cart with only the order id
		backend.signIn("asha@example.com", "asha123");
		// Without enterSwapOf5004 no swap flow is set up, so the cart screen must take its
		// recipient and swapped order id from the order itself.
		EvvirelSwapCartActivity cart = swapCart("5004");

		assertEquals("Name :Asha Rao", text(cart, R.id.contactName));
		assertEquals("Kolkata", text(cart, R.id.contactCity));
		assertEquals("5004", application.getEvvirelCart().getOrderIdBeingSwapped());
		cart.findViewById(R.id.proceedToSwap).performClick();
		idle();

		assertEquals("Kolkata", backend.order("5004").getJSONObject("saved_swap").getJSONObject("recipient").getString("city"));
		nextStarted(EvvirelOrderSummaryActivity.class);
	}

	@Test
	public void aSwapOfAGiftNoLongerPaidIsSavedForLaterAndTheFlowEnds() throws Exception {
		backend.signIn("asha@example.com", "asha123");
		// Order 5003 is opened directly; Proceed shows the swap-save message and swap mode is
		// already off before the dialog is answered.
		EvvirelSwapCartActivity cart = swapCart("5003");

		cart.findViewById(R.id.proceedToSwap).performClick();
		idle();
		assertEquals(cart.getString(R.string.swapcart_swap_save), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(application.getIsSwapFlow());
		// Answering yes opens Home and finishes the cart screen.
		answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
		nextStarted(EvvirelHomeActivity.class);
		assertTrue(cart.isFinishing());
	}

	@Test
	public void aSwapCartItemOpensItsDetailsWithinTheSwap() throws Exception {
		// Both the image and the title of a row open product details, carrying the swapped order
		// id as swappingOrder.
		enterSwapOf5004();
		EvvirelSwapCartActivity cart = swapCart("5004");

		cartRow(cart, 0).findViewById(R.id.product_image).performClick();
		assertEquals("5004", nextStarted(EvvirelProductDetailsActivity.class).getStringExtra("swappingOrder"));
		cartRow(cart, 0).findViewById(R.id.product_title).performClick();
		assertEquals("5004", nextStarted(EvvirelProductDetailsActivity.class).getStringExtra("swappingOrder"));
	}

	@Test
	public void itemsWhoseImageNameLacksAnExtensionShowOnTheSwapScreens() throws Exception {
		// the gift's Lily Bouquet named without an extension, the chosen chocolate box with no image name
		backend.order("5004").getJSONObject("cart").getJSONArray("cart_items").getJSONObject(0).put("product_image", "lily_bouquet");
		swapItems("5004").getJSONObject(0).put("product_image", "");
		enterSwapOf5004();
		EvvirelSwapCartActivity cart = swapCart("5004");

		ViewGroup given = (ViewGroup) cart.findViewById(R.id.selectedCartGiftLayout);
		assertEquals("Lily Bouquet", ((TextView) given.getChildAt(0).findViewById(R.id.product_title)).getText().toString());
		assertEquals("Dark Chocolate Box", ((TextView) cartRow(cart, 0).findViewById(R.id.product_title)).getText().toString());
	}

	@Test
	public void aSwapThatCannotBeFetchedLeavesTheAppCartAsItWas() throws Exception {
		backend.signIn("asha@example.com", "asha123");
		// One product in the app cart is the baseline; neither swap screen may replace it when its
		// fetch fails.
		application.getEvvirelCart().addProduct(new EvvirelProduct("203", "Dark Chocolate Box", "dark_choco.jpg", 499.0));
		// the session has ended on the server, so it hands back no saved swap
		backend.state().put("tokens", new JSONObject());

		swapCart("5004");
		assertEquals(1, application.getEvvirelCart().getProducts().size());
		start(EvvirelSwapRecipientDetailsActivity.class, new Intent(application, EvvirelSwapRecipientDetailsActivity.class).putExtra("orderId", "5004"));
		assertEquals(1, application.getEvvirelCart().getProducts().size());
	}

	// ---- the swap recipient screen ----

	@Test
	public void leavingTheSwapRecipientScreenWhileItFetchesAndComingBackShowsTheRecipient() throws Exception {
		backend.signIn("asha@example.com", "asha123");
		// Clearing the recipient forces the recipient screen to fetch it instead of reading it
		// from the cart.
		application.getEvvirelCart().setRecipient(null);
		Intent intent = new Intent(application, EvvirelSwapRecipientDetailsActivity.class).putExtra("orderId", "5004");
		// The screen is destroyed before its fetch ends, and idle() then lets that fetch finish
		// with no screen to update.
		Robolectric.buildActivity(EvvirelSwapRecipientDetailsActivity.class, intent).create().destroy();
		idle();

		// A second start with the same intent must still fetch and show the recipient, which the
		// result arriving for the destroyed screen must not prevent.
		EvvirelSwapRecipientDetailsActivity screen = start(EvvirelSwapRecipientDetailsActivity.class, intent);
		assertEquals("Name :Asha Rao", text(screen, R.id.contactName));
	}

	@Test
	public void theSwapRecipientScreenShowsTheRecipientAndGoesOnToTheSwapSummary() throws Exception {
		// With swap mode on, the recipient comes from the app cart set up by enterSwapOf5004.
		enterSwapOf5004();
		// the cart screen opens it with no extras while the swap flow is on
		EvvirelSwapRecipientDetailsActivity screen = start(EvvirelSwapRecipientDetailsActivity.class,
				new Intent(application, EvvirelSwapRecipientDetailsActivity.class));
		assertEquals("Name :Asha Rao", text(screen, R.id.contactName));
		assertEquals("4 Park Street", text(screen, R.id.contactStreetAddress));

		// Proceed opens the summary with orderIdFromSwapRecipient and finishes the recipient
		// screen.
		screen.findViewById(R.id.proceed_swap).performClick();
		Intent summary = nextStarted(EvvirelOrderSummaryActivity.class);
		assertTrue(summary.hasExtra("orderIdFromSwapRecipient"));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void withNoRecipientAtHandTheSwapRecipientScreenLoadsTheSavedSwapIntoTheCart() throws Exception {
		// The saved swap carries Howrah, so the city shown after reloading proves the data came
		// from the saved swap and not from the order's original address.
		proceedFromTheSwapCartWithCity("Howrah");
		application.getEvvirelCart().setRecipient(null);

		EvvirelSwapRecipientDetailsActivity screen = start(EvvirelSwapRecipientDetailsActivity.class,
				new Intent(application, EvvirelSwapRecipientDetailsActivity.class).putExtra("orderId", "5004"));
		assertEquals("Name :Asha Rao", text(screen, R.id.contactName));
		assertEquals("Howrah", text(screen, R.id.contactCity));
		assertEquals("5004", application.getEvvirelCart().getOrderIdBeingSwapped());
		assertEquals("Howrah", application.getEvvirelCart().getRecipient().getCity());
	}
}
