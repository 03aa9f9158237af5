package com.evvirel.activities;

import static com.evvirel.ShopBackendRule.idle;
import static com.evvirel.ShopBackendRule.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.evvirel.ShopBackendRule;
import com.evvirel.android.R;
import com.evvirel.application.EvvirelApplication;
import com.evvirel.bean.EvvirelContact;
import com.evvirel.bean.EvvirelProduct;
import com.evvirel.business.EvvirelCart;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The gift cart and the wishlist against the shop backend stand-in. The cart: its lines and
 * totals, quantities, coupons, credits, vouchers, moving or removing a line, and proceeding. The
 * wishlist: listing, removing, e-mailing and moving an item on to its details; asha's holds the
 * Lily Bouquet (202) and a Rs.1000 gift voucher (206).
 */
@RunWith(RobolectricTestRunner.class)
public class EvvirelCartAndWishlistTest {

	@Rule
	public final ShopBackendRule backend = new ShopBackendRule();
	private final EvvirelApplication application = (EvvirelApplication) RuntimeEnvironment.getApplication();

	/**
	 * Unlike the rule's signIn, this uses the caller's intent and returns the login activity, so a
	 * test can hand its result code and result intent back to the screen that asked for the login.
	 */
	private EvvirelLoginActivity signIn(Intent intent, String email, String password) {
		EvvirelLoginActivity login = Robolectric.buildActivity(EvvirelLoginActivity.class, intent).setup().get();
		((EditText) login.findViewById(R.id.login_email)).setText(email);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.login_submit).performClick();
		idle();
		return login;
	}

	/**
	 * The cart is created on first use because the application may hold none. Each call adds one
	 * line with its own quantity and shipping. For example, fillCart's two calls give 2 × 799 +
	 * 599 = 2197 of goods.
	 */
	private void addToCart(String id, String title, String image, double price, String categoryId, int quantity, double shipping) {
		if (application.getEvvirelCart() == null) {
			application.setEvvirelCart(new EvvirelCart());
		}
		EvvirelProduct product = new EvvirelProduct(id, title, image, price);
		product.setProductCategoryId(categoryId);
		product.setProductQuantity(quantity);
		product.setShippingPrice(shipping);
		application.getEvvirelCart().addProduct(product);
	}

	/** Two roses bouquets and a T-shirt with Rs.50 shipping: 2197 of goods, 2247 to pay. */
	private void fillCart() {
		addToCart("201", "Red Rose Bouquet", "rose_bouquet.jpg", 799.0, "11", 2, 0);
		addToCart("205", "Printed T-Shirt", "tshirt.jpg", 599.0, "14", 1, 50.0);
	}

	private EvvirelViewCartActivity openCart() {
		// visible() attaches the window so that views report themselves as shown. The idle lets
		// the requests the cart makes on opening finish, such as the credits check.
		EvvirelViewCartActivity cart = Robolectric.buildActivity(EvvirelViewCartActivity.class).setup().visible().get();
		idle();
		return cart;
	}

	/** Asha signed in, the cart filled and opened. */
	private EvvirelViewCartActivity ashasCart() {
		backend.signIn("asha@example.com", "asha123");
		fillCart();
		return openCart();
	}

	private static View row(ListView list, int position) {
		// The row is built from the adapter instead of being read from the list's children, so it
		// works even when the list has not laid its rows out.
		return list.getAdapter().getView(position, null, list);
	}

	private static View row(EvvirelViewCartActivity cart, int position) {
		return row(cart.getListView(), position);
	}

	private static String latestMessage() {
		// Both dialog helpers read the most recent AlertDialog. The input helper expects that
		// dialog's custom view to be an EditText.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static EditText latestInput() {
		return (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
	}

	private static void clickButton(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		// The idle after the click lets any request the button started finish and post its result
		// before the next check.
		idle();
	}

	private JSONArray asha(String key) throws Exception {
		return backend.state().getJSONArray("users").getJSONObject(0).getJSONArray(key);
	}

	private JSONArray outbox() throws Exception {
		return backend.state().getJSONArray("outbox");
	}

	// ---- the cart ----

	@Test
	public void theCartShowsItsLinesAndTotals() throws Exception {
		EvvirelViewCartActivity cart = ashasCart();

		// The item count adds up quantities, 2 + 1 = 3, while the adapter holds only 2 lines. The
		// total 2247.0 is the 2197 of goods plus 50.0 shipping.
		assertEquals("You have 3 items in your Gift Cart", text(cart, R.id.cartMessage));
		assertEquals(2, cart.getListView().getAdapter().getCount());
		View roses = row(cart, 0);
		assertEquals("Red Rose Bouquet", text(roses, R.id.product_title));
		// The line price shows no decimals, while the totals keep one, as in "799" against
		// "2247.0".
		assertEquals("799", text(roses, R.id.product_price));
		assertEquals("2", text(roses, R.id.quantity));
		assertEquals("Printed T-Shirt", text(row(cart, 1), R.id.product_title));
		assertEquals("50.0", text(cart, R.id.shippingTotalAmount));
		assertEquals("2247.0", text(cart, R.id.totalAmount));
		assertTrue(cart.findViewById(R.id.useCredits).isEnabled());
	}

	@Test
	public void voucherLinesAddNoShippingAndEarnNoCredits() throws Exception {
		backend.signIn("asha@example.com", "asha123");
		addToCart("205", "Printed T-Shirt", "tshirt.jpg", 599.0, "14", 1, 50.0);
		addToCart("206", "Gift Voucher Rs.1000", "voucher1000.jpg", 1000.0, "30", 1, 0);
		EvvirelViewCartActivity mixed = openCart();
		assertTrue(mixed.findViewById(R.id.shippingtotal).getVisibility() == View.VISIBLE);
		// A T-shirt and a voucher total 599 + 50 + 1000 = 1649.0, so the voucher line adds no
		// shipping of its own.
		assertEquals("1649.0", text(mixed, R.id.totalAmount));
		assertTrue(mixed.findViewById(R.id.useCredits).isEnabled());

		// A fresh cart holding only the voucher, to check the case where nothing is left to pay
		// with credits.
		application.setEvvirelCart(new EvvirelCart());
		addToCart("206", "Gift Voucher Rs.1000", "voucher1000.jpg", 1000.0, "30", 1, 0);
		EvvirelViewCartActivity vouchers = openCart();

		// The shipping row is made INVISIBLE, not GONE, so it still takes up its space.
		assertEquals(View.INVISIBLE, vouchers.findViewById(R.id.shippingtotal).getVisibility());
		assertEquals("1000.0", text(vouchers, R.id.totalAmount));
		assertEquals("There is nothing to pay with credits", ShadowToast.getTextOfLatestToast());
		assertFalse(vouchers.findViewById(R.id.useCredits).isEnabled());
	}

	@Test
	public void aCartOfFreeGiftsOnlyIsMarkedSoAndOffersNoDiscountOrCredits() throws Exception {
		backend.signIn("asha@example.com", "asha123");
		application.setEvvirelCart(new EvvirelCart());
		// its image name has no extension
		EvvirelProduct hug = new EvvirelProduct("208", "Free Hug Coupon", "hug_coupon", 0.0);
		hug.setProductCategoryId("21");
		// The line is marked free; with every line free the cart reports getAllFreeLove as true.
		hug.setIs_free(1);
		application.getEvvirelCart().addProduct(hug);

		EvvirelViewCartActivity cart = openCart();

		assertEquals("Free Hug Coupon", text(row(cart, 0), R.id.product_title));
		assertTrue(application.getEvvirelCart().getAllFreeLove());
		assertFalse(cart.findViewById(R.id.haveDiscountCode).isEnabled());
		assertFalse(cart.findViewById(R.id.useCredits).isEnabled());
	}

	@Test
	public void aNewQuantityIsKeptOnlyWhileTheProductIsInStock() throws Exception {
		EvvirelViewCartActivity cart = ashasCart();

		// 3 roses and 1 T-shirt make 4 items, and the total becomes 3 × 799 + 599 + 50 = 3046.0.
		changeQuantity(cart, 0, "3");

		assertEquals("You have 4 items in your Gift Cart", text(cart, R.id.cartMessage));
		assertEquals(3, application.getEvvirelCart().getProducts().get(0).getProductQuantity());
		assertEquals("3046.0", text(cart, R.id.totalAmount));

		// 25 is more than the stock the toast reports, so the quantity stays 3 in both the cart
		// and the row's field.
		changeQuantity(cart, 0, "25");

		assertEquals("Only 20 left in stock", ShadowToast.getTextOfLatestToast());
		assertEquals(3, application.getEvvirelCart().getProducts().get(0).getProductQuantity());
		assertEquals("3", text(row(cart, 0), R.id.quantity));
	}

	private static void changeQuantity(EvvirelViewCartActivity cart, int position, String quantity) {
		EditText field = (EditText) row(cart, position).findViewById(R.id.quantity);
		long now = SystemClock.uptimeMillis();
		// A touch on the field comes first, as when a user taps it before typing. The idle after
		// setText lets the stock check that follows run and deliver its result.
		field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
		field.setText(quantity);
		idle();
	}

	@Test
	public void aPickedCouponIsDiscountedByTheBackendAndShippingAddedOnce() throws Exception {
		EvvirelViewCartActivity cart = ashasCart();

		cart.findViewById(R.id.haveDiscountCode).performClick();
		idle();
		Dialog coupons = ShadowDialog.getLatestDialog();
		ListView list = (ListView) coupons.findViewById(R.id.couponlist);
		assertEquals(4, list.getAdapter().getCount());
		View welcome = list.getAdapter().getView(0, null, list);
		assertEquals("Coupon Code: WELCOME10", text(welcome, R.id.couponCode));
		list.performItemClick(welcome, 0, 0);
		idle();

		assertEquals("Coupon applied successfully", ShadowToast.getTextOfLatestToast());
		CheckBox discount = (CheckBox) cart.findViewById(R.id.haveDiscountCode);
		assertEquals("10.0% discount applied.(WELCOME10)", discount.getText().toString());
		// 2197 of goods less 10%, then the Rs.50 shipping.
		assertEquals("2027.3", text(cart, R.id.totalAmount));
		assertEquals("WELCOME10", application.getEvvirelCart().getDiscountCode());
		assertFalse(cart.findViewById(R.id.useCredits).isEnabled());
		EvvirelOrderSummaryActivity summary = Robolectric.buildActivity(EvvirelOrderSummaryActivity.class).setup().get();
		// The order summary shows the same 2027.3 total without its decimals.
		assertEquals("2027", text(summary, R.id.totalAmount));

		// The coupon is asked again for the changed cart: 2796 less 10%, then 2 x Rs.50 shipping.
		changeQuantity(cart, 1, "2");
		assertEquals("2616.4", text(cart, R.id.totalAmount));
		// The box stays checked after the coupon is asked for again.
		assertTrue(discount.isChecked());
	}

	@Test
	public void aTypedCouponThatDoesNotApplyIsRefusedWithTheBackendsMessage() throws Exception {
		EvvirelViewCartActivity cart = ashasCart();

		cart.findViewById(R.id.haveDiscountCode).performClick();
		idle();
		Dialog coupons = ShadowDialog.getLatestDialog();
		// Accepting an empty code only sets an error on the field. The code typed next has a
		// trailing space and still gets the backend's answer.
		coupons.findViewById(R.id.gift_accept).performClick();
		assertNotNull(((EditText) coupons.findViewById(R.id.gift_code)).getError());
		((EditText) coupons.findViewById(R.id.gift_code)).setText("CHOCO50 ");
		coupons.findViewById(R.id.gift_accept).performClick();
		idle();

		assertEquals("This coupon does not apply to the items in your cart", ShadowToast.getTextOfLatestToast());
		// After the refusal the box is unchecked, no discount code is kept and the total stays
		// 2247.0.
		assertFalse(((CheckBox) cart.findViewById(R.id.haveDiscountCode)).isChecked());
		assertEquals("", application.getEvvirelCart().getDiscountCode());
		assertEquals("2247.0", text(cart, R.id.totalAmount));
	}

	@Test
	public void creditsAreRedeemedUpToTheBackendsLimit() throws Exception {
		EvvirelViewCartActivity cart = ashasCart();
		CheckBox useCredits = (CheckBox) cart.findViewById(R.id.useCredits);

		useCredits.performClick();
		AlertDialog redeem = ShadowAlertDialog.getLatestAlertDialog();
		// The limit of 500.0 comes from the backend. Typing 600 brings up a second dialog, and
		// nothing is redeemed.
		assertTrue(shadowOf(redeem).getMessage().toString().startsWith("You can redeem a max of 500.0 "));
		EditText points = (EditText) shadowOf(redeem).getView();
		points.setText("600");
		clickButton(DialogInterface.BUTTON_POSITIVE);

		assertFalse(useCredits.isChecked());
		assertEquals("Please enter an amount up to 500.0", latestMessage());
		assertEquals(0.0, application.getEvvirelCart().getRedeemCreditAmount(), 0.001);

		useCredits.performClick();
		latestInput().setText("100");
		clickButton(DialogInterface.BUTTON_POSITIVE);

		assertEquals("Redeemed 100.0 points", useCredits.getText().toString());
		// 100 points are within the limit: 2247 − 100 = 2147.0. The coupon box is then disabled,
		// just as credits are disabled once a coupon is applied.
		assertEquals("2147.0", text(cart, R.id.totalAmount));
		assertFalse(cart.findViewById(R.id.haveDiscountCode).isEnabled());
	}

	@Test
	public void withoutCreditsTheBackendsReasonIsShownAndCreditsStayOff() throws Exception {
		backend.signIn("ravi@example.com", "ravi123");
		fillCart();

		EvvirelViewCartActivity cart = openCart();

		assertEquals("You have no Evvirel credits to redeem", ShadowToast.getTextOfLatestToast());
		assertFalse(cart.findViewById(R.id.useCredits).isEnabled());
	}

	@Test
	public void anAppliedVoucherPaysUpToItsRemainingAmount() throws Exception {
		// an address with a plus, as the sign-up allows
		backend.find("users", "id", "101").put("email", "asha+gifts@example.com");
		// The voucher's owner address is changed along with the user's, so the voucher is still
		// listed for the renamed account.
		backend.find("vouchers", "code", "ACME-0001").put("email", "asha+gifts@example.com");
		backend.signIn("asha+gifts@example.com", "asha123");
		fillCart();
		EvvirelViewCartActivity cart = openCart();
		CheckBox voucher = (CheckBox) cart.findViewById(R.id.haveEvvirelVoucher);

		voucher.performClick();
		idle();
		Dialog vouchers = ShadowDialog.getLatestDialog();
		ListView list = (ListView) vouchers.findViewById(R.id.voucherlist);
		assertEquals(1, list.getChildCount());
		View acme = list.getChildAt(0);
		assertEquals("Code: ACME-0001", text(acme, R.id.voucher_code));
		// The apply button is inside the voucher's row. Clicking it closes the dialog without a
		// separate confirm.
		acme.findViewById(R.id.apply_voucher).performClick();

		assertFalse(vouchers.isShowing());
		assertEquals("Voucher applied (1500.0)", voucher.getText().toString());
		// The voucher's 1500.0 comes off the 2247.0 total, leaving 747.0.
		assertEquals("747.0", text(cart, R.id.totalAmount));
		assertEquals("ACME-0001", application.getEvvirelCart().getAppliedVcCode());

		// the order that uses it takes the amount off the voucher on the backend
		application.getEvvirelCart().setRecipient(new EvvirelContact("meera@example.com", "Meera Iyer", "meera@example.com", "evvirel", "", "", ""));
		Robolectric.buildActivity(EvvirelOrderSummaryActivity.class).setup().get().findViewById(R.id.confirmOrder).performClick();
		idle();
		// The full 1500 was used, so the voucher on the backend has nothing left.
		assertEquals(0.0, Double.parseDouble(backend.find("vouchers", "code", "ACME-0001").getString("remaining_amount")), 0.001);
	}

	@Test
	public void aLineMovedToTheWishlistLeavesTheCartAndIsWishedForOnlyWhenSignedIn() throws Exception {
		fillCart();
		EvvirelViewCartActivity guestCart = openCart();
		row(guestCart, 1).findViewById(R.id.moveToWishList).performClick();
		// Signed out, the move is refused and both lines stay in the cart.
		assertEquals("Please sign in first", ShadowToast.getTextOfLatestToast());
		assertEquals(2, application.getEvvirelCart().getProducts().size());

		backend.signIn("asha@example.com", "asha123");
		EvvirelViewCartActivity cart = openCart();
		row(cart, 1).findViewById(R.id.moveToWishList).performClick();
		idle();

		assertEquals("Moved to wishlisht", ShadowToast.getTextOfLatestToast());
		assertEquals(1, cart.getListView().getAdapter().getCount());
		assertEquals("You have 2 items in your Gift Cart", text(cart, R.id.cartMessage));
		// The moved product is added after the two items already in the wishlist.
		assertEquals("[\"202\",\"206\",\"205\"]", asha("wishlist").toString());
	}

	@Test
	public void aRemovedLineLeavesTheCartAndItsTotal() throws Exception {
		EvvirelViewCartActivity cart = ashasCart();

		row(cart, 0).findViewById(R.id.removeFromCart).performClick();
		// The negative button cancels the removal. Only the positive one below removes the rose
		// line.
		clickButton(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, cart.getListView().getAdapter().getCount());
		row(cart, 0).findViewById(R.id.removeFromCart).performClick();
		clickButton(DialogInterface.BUTTON_POSITIVE);

		assertEquals(1, cart.getListView().getAdapter().getCount());
		assertEquals("Printed T-Shirt", text(row(cart, 0), R.id.product_title));
		assertEquals("You have 1 item in your Gift Cart", text(cart, R.id.cartMessage));
		// The T-shirt is left: 599 + 50 = 649.0, and the message uses the singular "item".
		assertEquals("649.0", text(cart, R.id.totalAmount));
	}

	@Test
	public void proceedingSignedOutSignsInFirstThenGoesOnToTheRecipient() throws Exception {
		fillCart();
		EvvirelViewCartActivity cart = openCart();
		// Signed out, the voucher box starts disabled.
		assertFalse(cart.findViewById(R.id.haveEvvirelVoucher).isEnabled());

		cart.findViewById(R.id.proceed).performClick();
		assertEquals("Please sign in to proceed", latestMessage());
		// The positive button starts the login screen for a result, not as a plain start.
		clickButton(DialogInterface.BUTTON_POSITIVE);
		Intent loginIntent = shadowOf(cart).getNextStartedActivityForResult().intent;
		assertEquals(EvvirelLoginActivity.class.getName(), loginIntent.getComponent().getClassName());
		EvvirelLoginActivity login = signIn(loginIntent, "asha@example.com", "asha123");
		// The login's result is handed back to the cart. After the idle, the voucher box is
		// enabled and both lines are still there.
		shadowOf(cart).receiveResult(loginIntent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		idle();

		assertTrue(cart.findViewById(R.id.haveEvvirelVoucher).isEnabled());
		assertEquals(2, cart.getListView().getAdapter().getCount());
		cart.findViewById(R.id.proceed).performClick();
		assertEquals(EvvirelRecipientDetailsActivity.class.getName(), shadowOf(cart).getNextStartedActivity().getComponent().getClassName());
		// Signed in, proceeding goes straight to the recipient screen and finishes the cart.
		assertTrue(cart.isFinishing());
	}

	// ---- the wishlist ----

	private EvvirelWishlistActivity openWishlist() {
		// The user signs in through the rule first, and the idle lets the wishlist request deliver
		// its items.
		backend.signIn("asha@example.com", "asha123");
		EvvirelWishlistActivity wishlist = Robolectric.buildActivity(EvvirelWishlistActivity.class).setup().visible().get();
		idle();
		return wishlist;
	}

	private static ListView list(EvvirelWishlistActivity wishlist) {
		return (ListView) wishlist.findViewById(android.R.id.list);
	}

	private static View row(EvvirelWishlistActivity wishlist, int position) {
		return row(list(wishlist), position);
	}

	private static void select(EvvirelWishlistActivity wishlist, int position) {
		// Clicking the row's checkbox toggles it, so a second click deselects the item.
		row(wishlist, position).findViewById(R.id.wishlistItemCheckBox).performClick();
	}

	@Test
	public void theWishlistListsTheWishedProductsAndHidesAVouchersPrice() throws Exception {
		EvvirelWishlistActivity wishlist = openWishlist();

		assertEquals(2, list(wishlist).getAdapter().getCount());
		View lily = row(wishlist, 0);
		assertEquals("Lily Bouquet", text(lily, R.id.productName));
		assertEquals("999", text(lily, R.id.productPrice));
		assertTrue(lily.findViewById(R.id.productPrice).getVisibility() == View.VISIBLE);
		View voucher = row(wishlist, 1);
		assertEquals("Gift Voucher Rs.1000", text(voucher, R.id.productName));
		// The voucher's price is hidden with INVISIBLE, and the loading view is no longer shown
		// once the list has arrived.
		assertEquals(View.INVISIBLE, voucher.findViewById(R.id.productPrice).getVisibility());
		assertFalse(wishlist.findViewById(R.id.loading).isShown());
	}

	@Test
	public void signedOutTheWishlistAsksForASignInAndThenLists() throws Exception {
		EvvirelWishlistActivity wishlist = Robolectric.buildActivity(EvvirelWishlistActivity.class).setup().visible().get();
		// Opened signed out, the screen at once starts the login for a result and shows an empty
		// list.
		ShadowActivity.IntentForResult started = shadowOf(wishlist).getNextStartedActivityForResult();
		assertEquals(EvvirelLoginActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(0, list(wishlist).getAdapter().getCount());

		EvvirelLoginActivity login = signIn(started.intent, "asha@example.com", "asha123");
		// Once the login result is delivered and the looper idled, the screen lists both items.
		shadowOf(wishlist).receiveResult(started.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		idle();

		assertEquals(2, list(wishlist).getAdapter().getCount());
	}

	@Test
	public void selectedItemsAreRemovedOnlyAfterConfirming() throws Exception {
		EvvirelWishlistActivity wishlist = openWishlist();
		wishlist.findViewById(R.id.remove_from_wishlist).performClick();
		// With nothing selected, the button only shows this message.
		assertEquals("Select the product(s) to proceed.", latestMessage());

		select(wishlist, 0);
		select(wishlist, 1);
		wishlist.findViewById(R.id.remove_from_wishlist).performClick();
		clickButton(DialogInterface.BUTTON_NEGATIVE);
		// Cancelling keeps both items on the screen and on the backend.
		assertEquals(2, list(wishlist).getAdapter().getCount());
		assertEquals(2, asha("wishlist").length());

		wishlist.findViewById(R.id.remove_from_wishlist).performClick();
		// Confirming removes both items from the list and from the backend's wishlist.
		clickButton(DialogInterface.BUTTON_POSITIVE);

		assertEquals(0, list(wishlist).getAdapter().getCount());
		assertEquals(0, asha("wishlist").length());
	}

	@Test
	public void theSelectedItemsAreEmailedToATypedAddress() throws Exception {
		EvvirelWishlistActivity wishlist = openWishlist();
		select(wishlist, 0);

		wishlist.findViewById(R.id.email_to_friend).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText("kiran@example.com");
		clickButton(DialogInterface.BUTTON_POSITIVE);

		assertEquals("Your wishlist has been sent", ShadowToast.getTextOfLatestToast());
		assertEquals(1, outbox().length());
		JSONObject mail = outbox().getJSONObject(0);
		assertEquals("kiran@example.com", mail.getString("to"));
		// The body holds one product name per line for each selected item.
		assertEquals("Lily Bouquet\n", mail.getString("body"));
		// Sending clears the selection.
		assertFalse(((CheckBox) row(wishlist, 0).findViewById(R.id.wishlistItemCheckBox)).isChecked());
	}

	@Test
	public void nothingIsEmailedWithoutASelectionOrToAnInvalidAddress() throws Exception {
		EvvirelWishlistActivity wishlist = openWishlist();
		wishlist.findViewById(R.id.email_to_friend).performClick();
		assertEquals("Please select the products to share", latestMessage());

		select(wishlist, 0);
		// An empty address and one with no dot after the @ both get the same message. The dialog
		// is reopened for each try, and no mail goes out.
		for (String typed : new String[] { "", "kiran@example" }) {
			wishlist.findViewById(R.id.email_to_friend).performClick();
			latestInput().setText(typed);
			clickButton(DialogInterface.BUTTON_POSITIVE);
			assertEquals("Please enter a valid email address", latestMessage());
		}

		assertEquals(0, outbox().length());
	}

	@Test
	public void theSelectedItemsAreEmailedToThePickedContacts() throws Exception {
		EvvirelWishlistActivity wishlist = openWishlist();
		select(wishlist, 1);
		wishlist.findViewById(R.id.email_to_friend).performClick();

		// The negative button of the address dialog opens the contacts picker for a result with
		// the email extra set.
		clickButton(DialogInterface.BUTTON_NEGATIVE);
		ShadowActivity.IntentForResult picker = shadowOf(wishlist).getNextStartedActivityForResult();
		assertEquals(EvvirelContactsListingActivity.class.getName(), picker.intent.getComponent().getClassName());
		assertTrue(picker.intent.getBooleanExtra("email", false));
		// The picker's reply is faked with result code 19 and comma-separated addresses. One mail
		// goes to each address, in the order given.
		shadowOf(wishlist).receiveResult(picker.intent, 19,
				new Intent(picker.intent).putExtra("emails", "meera@example.com,ravi@example.com"));
		idle();

		assertEquals("Your wishlist has been sent", ShadowToast.getTextOfLatestToast());
		assertEquals(2, outbox().length());
		assertEquals("ravi@example.com", outbox().getJSONObject(1).getString("to"));
		assertEquals("Gift Voucher Rs.1000\n", outbox().getJSONObject(1).getString("body"));

		// then to a typed address: the contacts picked before are not mailed again
		select(wishlist, 0);
		wishlist.findViewById(R.id.email_to_friend).performClick();
		latestInput().setText("kiran@example.com");
		clickButton(DialogInterface.BUTTON_POSITIVE);
		// The typed address adds one mail only, so the outbox grows from 2 to 3.
		assertEquals(3, outbox().length());
		assertEquals("kiran@example.com", outbox().getJSONObject(2).getString("to"));
	}

	@Test
	public void aWishedProductWithoutCategoryOrImageExtensionIsListedAndMovesOn() throws Exception {
		backend.find("products", "id", "202").put("category_id", "").put("image", "lily_bouquet");
		EvvirelWishlistActivity wishlist = openWishlist();
		assertEquals("Lily Bouquet", text(row(wishlist, 0), R.id.productName));

		select(wishlist, 0);
		wishlist.findViewById(R.id.move_to_cart).performClick();
		idle();

		Intent details = shadowOf(wishlist).getNextStartedActivity();
		assertEquals(EvvirelProductDetailsActivity.class.getName(), details.getComponent().getClassName());
		// With no category, the details intent carries no selected_categ_id extra.
		assertFalse(details.hasExtra("selected_categ_id"));
		assertEquals("202", application.getSelectedEvvirelProduct().getProductId());
	}

	@Test
	public void oneSelectedItemMovesOnToItsDetailsAndLeavesTheWishlist() throws Exception {
		EvvirelWishlistActivity wishlist = openWishlist();
		wishlist.findViewById(R.id.move_to_cart).performClick();
		// Moving on needs exactly one selected item; with none or two it only shows a message.
		assertEquals("Please select a product", latestMessage());
		select(wishlist, 0);
		select(wishlist, 1);
		wishlist.findViewById(R.id.move_to_cart).performClick();
		assertEquals("Please select only one product", latestMessage());
		assertEquals(2, asha("wishlist").length());

		// Clicking row 1 again deselects the voucher and leaves the Lily Bouquet selected.
		select(wishlist, 1);
		wishlist.findViewById(R.id.move_to_cart).performClick();
		idle();

		Intent details = shadowOf(wishlist).getNextStartedActivity();
		assertEquals(EvvirelProductDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(12, details.getIntExtra("selected_categ_id", 0));
		assertEquals("202", application.getSelectedEvvirelProduct().getProductId());
		// The moved item leaves the backend wishlist, and the screen finishes.
		assertEquals("[\"206\"]", asha("wishlist").toString());
		assertTrue(wishlist.isFinishing());
		// The details screen is built from the started intent to check that it shows the chosen
		// product.
		EvvirelProductDetailsActivity shown = Robolectric.buildActivity(EvvirelProductDetailsActivity.class, details).setup().get();
		assertEquals("Lily Bouquet", text(shown, R.id.product_title));
	}
}
