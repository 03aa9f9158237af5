/*
 * Exercises My Account, the profile update, the forgotten password and Contact Us against
 * ShopBackendRule. Most tests first call backend.signIn, then start a screen through the rule's
 * start helper. They check the screen through text and type, and the server through
 * backend.state() or backend.find. Mails the app asks the server to send land in the state's
 * "outbox" array, so sending, or not sending, is checked by its length and its last entry. Several
 * tests destroy a screen before idle() runs, to pin down what happens when a request ends after
 * its screen is gone.
 */
package com.evvirel.activities;

import static com.evvirel.ShopBackendRule.idle;
import static com.evvirel.ShopBackendRule.start;
import static com.evvirel.ShopBackendRule.text;
import static com.evvirel.ShopBackendRule.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.evvirel.ShopBackendRule;
import com.evvirel.android.R;
import com.evvirel.application.EvvirelApplication;
import com.evvirel.business.EvvirelCart;
import com.evvirel.constants.EvvirelConstants;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The account screens through the real app against the shop backend stand-in: My Account, the
 * profile update, the forgotten password and Contact Us.
 */
@RunWith(RobolectricTestRunner.class)
public class EvvirelMyAccountActivityTest {

	@Rule
	public final ShopBackendRule backend = new ShopBackendRule();
	private final EvvirelApplication application = (EvvirelApplication) RuntimeEnvironment.getApplication();

	/**
	 * Opens My Account for whoever backend.signIn last signed in. It is called again after a
	 * second signIn to get a screen loaded for the new user.
	 */
	private EvvirelMyAccountActivity myAccount() {
		return start(EvvirelMyAccountActivity.class, new Intent(application, EvvirelMyAccountActivity.class));
	}

	/**
	 * Each entry holds "to", "subject" and "body". Tests compare lengths taken before and after an
	 * action to prove that no mail was sent.
	 */
	private JSONArray outbox() throws Exception {
		return backend.state().getJSONArray("outbox");
	}

	private static String latestDialogMessage() {
		// Reads the newest alert dialog. If none has been shown, getLatestAlertDialog gives null
		// and this throws, failing the test.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Presses the positive button and lets any work it triggers settle, for example the profile or
	 * forgot-password screen finishing.
	 */
	private static void pressOk() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void theAccountShowsCreditsPaymentsGiftsCouponsAndWishlist() throws Exception {
		backend.signIn("asha@example.com", "asha123");

		EvvirelMyAccountActivity account = myAccount();

		assertEquals("Asha Rao", text(account, R.id.myaccount_name));
		assertEquals("asha@example.com", text(account, R.id.myaccount_email));
		// Credit, pending-credit, coupon, payment, gift and wishlist counts all come from the
		// seeded account's data on the backend.
		assertEquals("You have 500 credits", text(account, R.id.myCredits));
		assertEquals("You have 100 pending credits", text(account, R.id.pending_credits));
		assertTrue(account.findViewById(R.id.pending_lyt).getVisibility() == View.VISIBLE);
		assertEquals("You have 4 coupons available to redeem", text(account, R.id.myCoupons));
		ViewGroup coupons = (ViewGroup) account.findViewById(R.id.myCouponsLayout);
		// One row per coupon. The first is a percentage coupon, shown as text. The second is a
		// fixed amount, so it shows a bare number with the rupee symbol visible beside it.
		assertEquals(4, coupons.getChildCount());
		assertEquals("Coupon Code: WELCOME10", ((TextView) coupons.getChildAt(0).findViewById(R.id.couponCode)).getText().toString());
		assertEquals("10% of order total", ((TextView) coupons.getChildAt(0).findViewById(R.id.couponValue)).getText().toString());
		assertEquals("100", ((TextView) coupons.getChildAt(1).findViewById(R.id.couponValue)).getText().toString());
		assertEquals(View.VISIBLE, coupons.getChildAt(1).findViewById(R.id.rupee_symbol).getVisibility());

		assertEquals("You have 1 pending payments", text(account, R.id.giftsSent));
		ViewGroup payments = (ViewGroup) account.findViewById(R.id.pendingPaymentsLayout);
		assertEquals("Order Id : 5002", ((TextView) payments.getChildAt(0).findViewById(R.id.orderid)).getText().toString());
		// Only the prefix is fixed; the row text goes on after "on ".
		assertTrue(((TextView) payments.getChildAt(0).findViewById(R.id.recipientName)).getText().toString().startsWith("Gifted Meera Iyer on "));
		assertEquals("You have 1 pending gifts", text(account, R.id.giftsReceived));
		ViewGroup gifts = (ViewGroup) account.findViewById(R.id.giftsReceivedLayout);
		assertEquals("From Meera Iyer", ((TextView) gifts.getChildAt(0).findViewById(R.id.senderName)).getText().toString());
		assertEquals("You have 2 items in your wishlist", text(account, R.id.myWishlist));
	}

	@Test
	public void aRejectedSessionShowsThatTheServerCouldNotBeReached() throws Exception {
		backend.signIn("asha@example.com", "asha123");
		// Replacing the token map with an empty object voids every issued token, so the stored
		// session is refused on the next request.
		backend.state().put("tokens", new JSONObject());

		EvvirelMyAccountActivity account = myAccount();

		// A refused session is reported the same way as an unreachable server, and the account
		// fields stay empty.
		assertEquals(application.getString(R.string.unable_toconnect), ShadowToast.getTextOfLatestToast());
		assertEquals("", text(account, R.id.myaccount_name));
	}

	@Test
	public void leavingTheAccountWhileItLoadsDropsTheLoad() throws Exception {
		backend.signIn("asha@example.com", "asha123");
		ActivityController<EvvirelMyAccountActivity> screen = Robolectric.buildActivity(EvvirelMyAccountActivity.class,
				new Intent(application, EvvirelMyAccountActivity.class)).create();
		Dialog loading = ShadowDialog.getLatestDialog();

		// Destroying before idle() makes the request finish after the screen is gone. The test
		// requires the dialog to be dismissed and no field to be filled.
		screen.destroy();
		idle();

		assertFalse(loading.isShowing());
		assertEquals("", text(screen.get(), R.id.myaccount_name));
	}

	@Test
	public void theCreditsAreMailedOrShownInTheBrowserOnlyWhenThereAreSome() throws Exception {
		backend.signIn("asha@example.com", "asha123");
		EvvirelMyAccountActivity account = myAccount();

		account.findViewById(R.id.btnformail).performClick();
		idle();

		assertEquals("Email Sent", ShadowToast.getTextOfLatestToast());
		// The last outbox entry is the credits mail. Its body carries the 500 credits loaded
		// above.
		JSONObject mail = outbox().getJSONObject(outbox().length() - 1);
		assertEquals("asha@example.com", mail.getString("to"));
		assertTrue(mail.getString("body").contains("Rs.500 available"));

		account.findViewById(R.id.btnforbrowser).performClick();
		// The browser button opens a page URL whose query names the server method, the
		// "showInBrowser" mode and the customer.
		Uri page = shadowOf(account).getNextStartedActivity().getData();
		assertEquals("sendCreditsEmailToUser", page.getQueryParameter("method"));
		assertEquals("showInBrowser", page.getQueryParameter("request_for"));
		assertEquals("Asha Rao", page.getQueryParameter("cust_name"));

		backend.signIn("ravi@example.com", "ravi123");
		account = myAccount();
		// The outbox length is taken after this user's screen has loaded, so only the button
		// presses below could change it.
		int mails = outbox().length();
		account.findViewById(R.id.btnformail).performClick();
		idle();
		// For a user with no credits the mail button only shows a toast, and the browser button
		// starts nothing.
		assertEquals("No Credits Available", ShadowToast.getTextOfLatestToast());
		account.findViewById(R.id.btnforbrowser).performClick();
		assertNull(shadowOf(account).getNextStartedActivity());
		assertEquals(mails, outbox().length());
	}

	@Test
	public void tappingAPendingPaymentOpensItsOrderToViewOnly() throws Exception {
		backend.signIn("asha@example.com", "asha123");
		EvvirelMyAccountActivity account = myAccount();

		((ViewGroup) account.findViewById(R.id.pendingPaymentsLayout)).getChildAt(0).performClick();
		// Opening the order needs a server round trip, so the summary screen is only started after
		// idle().
		idle();

		Intent summary = shadowOf(account).getNextStartedActivity();
		assertEquals(EvvirelOrderSummaryActivity.class.getName(), summary.getComponent().getClassName());
		assertTrue(summary.getBooleanExtra("viewOnly", false));
		assertEquals("5002", summary.getStringExtra("orderIdSent"));
		assertEquals(1, summary.getIntExtra("orderStatus", 0));
		// "oldCart" carries the whole order as a serialized cart, rebuilt here through
		// EvvirelCart's String constructor.
		EvvirelCart cart = new EvvirelCart(summary.getStringExtra("oldCart"));
		assertEquals("Meera Iyer", cart.getRecipient().getName());
		assertEquals(1, new JSONArray(summary.getStringExtra("product_shipping")).length());
		// The order's delivery statuses are also put into a map on the application; its only value
		// here is "Pending".
		assertEquals("Pending", application.getProductsDeliveryStatus().values().iterator().next());
	}

	@Test
	public void aPendingGiftWithASwapChosenOpensTheSwapCart() throws Exception {
		backend.signIn("asha@example.com", "asha123");
		EvvirelMyAccountActivity account = myAccount();
		TextView button = (TextView) ((ViewGroup) account.findViewById(R.id.giftsReceivedLayout)).getChildAt(0).findViewById(R.id.unwrap);
		// A gift whose receiver has already chosen a swap shows the swap label instead of the
		// unwrap one.
		assertEquals(application.getString(R.string.swap_txt), button.getText().toString());

		// No idle() follows, because the swap cart is started and My Account finished directly on
		// the click.
		button.performClick();

		Intent swap = shadowOf(account).getNextStartedActivity();
		assertEquals(EvvirelSwapCartActivity.class.getName(), swap.getComponent().getClassName());
		assertEquals("5004", swap.getStringExtra("orderId"));
		assertTrue(account.isFinishing());
	}

	@Test
	public void theProfileNameIsUpdatedOnTheServerAndInTheAccount() throws Exception {
		backend.signIn("asha@example.com", "asha123");
		EvvirelMyAccountActivity account = myAccount();
		account.findViewById(R.id.myDetailsHeader).performClick();
		// Details open for a result, which My Account later uses to refresh the name.
		Intent forProfile = shadowOf(account).getNextStartedActivityForResult().intent;
		EvvirelUpdateProfileActivity profile = start(EvvirelUpdateProfileActivity.class, forProfile);
		assertEquals("Asha Rao", text(profile, R.id.account_name));

		type(profile, R.id.account_name, "Asha R");
		profile.findViewById(R.id.save_button).performClick();
		idle();
		assertEquals(application.getString(R.string.updateprof_update_succ), latestDialogMessage());
		pressOk();

		assertEquals("Asha R", backend.find("users", "email", "asha@example.com").getString("name"));
		// With the password box unchecked, only the name changes; the stored password stays as it
		// was.
		assertEquals("asha123", backend.find("users", "email", "asha@example.com").getString("password"));
		assertTrue(profile.isFinishing());
		// The update screen finishes with result code 45. Handing that result back to My Account
		// makes it show the new name without reloading.
		assertEquals(45, shadowOf(profile).getResultCode());
		shadowOf(account).receiveResult(forProfile, 45, shadowOf(profile).getResultIntent());
		assertEquals("Asha R", text(account, R.id.myaccount_name));
	}

	@Test
	public void aProfileUpdateThatEndsAfterTheScreenIsGoneShowsNoDialog() throws Exception {
		backend.signIn("asha@example.com", "asha123");
		ActivityController<EvvirelUpdateProfileActivity> screen = Robolectric.buildActivity(EvvirelUpdateProfileActivity.class,
				new Intent(application, EvvirelUpdateProfileActivity.class)).setup();
		type(screen.get(), R.id.account_name, "Asha R");
		// The save is sent, but idle() is held back until the screen has been torn down.
		screen.get().findViewById(R.id.save_button).performClick();
		AlertDialog saving = ShadowAlertDialog.getLatestAlertDialog();

		screen.pause().stop().destroy();
		idle();

		// The latest alert dialog is still the same one, so the request's result, which ended
		// after destroy, opened no new dialog. The name change still reached the server.
		assertEquals(saving, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Asha R", backend.find("users", "email", "asha@example.com").getString("name"));
	}

	@Test
	public void aPasswordChangeNeedsTheOldPasswordAndTwoMatchingNewOnes() throws Exception {
		backend.signIn("asha@example.com", "asha123");
		EvvirelUpdateProfileActivity profile = start(EvvirelUpdateProfileActivity.class,
				new Intent(application, EvvirelUpdateProfileActivity.class));
		((CheckBox) profile.findViewById(R.id.change_password_checkbox)).setChecked(true);
		assertTrue(profile.findViewById(R.id.old_password).isShown());
		// Snapshot of the latest dialog, used to prove that the local checks below never reach the
		// point of showing a new one.
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();

		type(profile, R.id.old_password, "asha123");
		type(profile, R.id.new_password1, "short");
		profile.findViewById(R.id.save_button).performClick();
		// A too-weak new password is flagged on its own field before anything is sent.
		assertNotNull(((EditText) profile.findViewById(R.id.new_password1)).getError());
		type(profile, R.id.new_password1, "lotus2024");
		type(profile, R.id.new_password2, "lotus2025");
		profile.findViewById(R.id.save_button).performClick();
		// Two new passwords that differ are flagged on the second field.
		assertNotNull(((EditText) profile.findViewById(R.id.new_password2)).getError());
		assertEquals(shown, ShadowAlertDialog.getLatestAlertDialog());

		type(profile, R.id.old_password, "wrong");
		type(profile, R.id.new_password2, "lotus2024");
		profile.findViewById(R.id.save_button).performClick();
		idle();
		// Both new passwords now match, but the old one is wrong, so the server refuses and the
		// stored password is unchanged.
		assertEquals(application.getString(R.string.updateprof_update_fail), latestDialogMessage());
		assertEquals("asha123", backend.find("users", "email", "asha@example.com").getString("password"));

		type(profile, R.id.old_password, "asha123");
		profile.findViewById(R.id.save_button).performClick();
		idle();
		assertEquals(application.getString(R.string.updateprof_update_succ), latestDialogMessage());
		// With the right old password the server stores the new one.
		assertEquals("lotus2024", backend.find("users", "email", "asha@example.com").getString("password"));
	}

	@Test
	public void aForgottenPasswordIsMailedOnlyToAnAccountThatExists() throws Exception {
		EvvirelLoginActivity login = start(EvvirelLoginActivity.class,
				new Intent(application, EvvirelLoginActivity.class).putExtra("action", "login"));
		login.findViewById(R.id.login_forgot).performClick();
		// The forgot link starts the screen plainly, not for a result, so its intent comes from
		// the ordinary started-activity queue.
		EvvirelForgotPasswordActivity forgot = start(EvvirelForgotPasswordActivity.class, shadowOf(login).getNextStartedActivity());

		type(forgot, R.id.etEmail, "asha@example");
		forgot.findViewById(R.id.save_button).performClick();
		assertNotNull(((EditText) forgot.findViewById(R.id.etEmail)).getError());
		// A malformed address is stopped on the field, and no dialog of any kind is shown.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		type(forgot, R.id.etEmail, "nobody@example.com");
		forgot.findViewById(R.id.save_button).performClick();
		idle();
		// An unknown address gets the no-account dialog, and nothing is mailed.
		assertEquals(application.getString(R.string.forgotpass_noaccount), latestDialogMessage());
		assertEquals(0, outbox().length());

		type(forgot, R.id.etEmail, "asha@example.com");
		forgot.findViewById(R.id.save_button).performClick();
		idle();
		assertEquals("An email is sent to asha@example.com. Please check your email.", latestDialogMessage());
		assertEquals("asha@example.com", outbox().getJSONObject(0).getString("to"));
		// Only after OK is pressed on the confirmation does the screen finish.
		pressOk();
		assertTrue(forgot.isFinishing());
	}

	/** Opens Contact Us from Home's options menu. */
	private EvvirelContactUsActivity contactUs() {
		// idle() lets Contact Us finish its own loading before the test types into it.
		EvvirelContactUsActivity contact = contactUsScreen().get();
		idle();
		return contact;
	}

	/**
	 * Returns the controller rather than the activity so a test can pause, stop and destroy the
	 * screen mid-send.
	 */
	private ActivityController<EvvirelContactUsActivity> contactUsScreen() {
		EvvirelHomeActivity home = start(EvvirelHomeActivity.class, new Intent(application, EvvirelHomeActivity.class));
		shadowOf(home).clickMenuItem(R.id.options);
		ShadowDialog.getLatestDialog().findViewById(R.id.menu_contact_us).performClick();
		// The screen is built from the intent Home started, so it receives exactly what the menu
		// entry sends.
		return Robolectric.buildActivity(EvvirelContactUsActivity.class, shadowOf(home).getNextStartedActivity()).setup().visible();
	}

	@Test
	public void contactUsSendsTheMessageWithTheUsersAddress() throws Exception {
		EvvirelContactUsActivity contact = contactUs();
		type(contact, R.id.etEmailId, "guest@example.com");
		type(contact, R.id.etSendMsg, "Where is my order?");

		contact.findViewById(R.id.btnSend).performClick();
		idle();

		assertEquals(application.getString(R.string.contactus_msg_toast), ShadowToast.getTextOfLatestToast());
		JSONObject mail = outbox().getJSONObject(0);
		// The mail goes to whatever address the screen shows in tvEmailId, not to the sender. The
		// sender's address goes into the subject instead.
		assertEquals(text(contact, R.id.tvEmailId), mail.getString("to"));
		assertEquals("Contact us from guest@example.com", mail.getString("subject"));
		assertEquals("Where is my order?", mail.getString("body"));
		// After a successful send the message box is cleared.
		assertEquals("", text(contact, R.id.etSendMsg));
	}

	@Test
	public void contactUsSaysSoWhenTheMessageCannotBeSentAndKeepsIt() throws Exception {
		EvvirelContactUsActivity contact = contactUs();
		type(contact, R.id.etEmailId, "guest@example.com");
		type(contact, R.id.etSendMsg, "Where is my order?");
		// Points the app at a local port the backend is not on: 1, or 2 when the backend itself
		// holds port 1. The send therefore fails to connect.
		EvvirelConstants.SERVER_URL = "http://localhost:" + (backend.getPort() == 1 ? 2 : 1) + "/";

		contact.findViewById(R.id.btnSend).performClick();
		idle();

		assertEquals(application.getString(R.string.contactus_msgfaild_toast), ShadowToast.getTextOfLatestToast());
		// On failure the typed message is kept, so the user can try again.
		assertEquals("Where is my order?", text(contact, R.id.etSendMsg));
	}

	@Test
	public void contactUsLeftWhileSendingTakesItsSpinnerAlongAndStillTellsTheResult() throws Exception {
		ActivityController<EvvirelContactUsActivity> screen = contactUsScreen();
		type(screen.get(), R.id.etEmailId, "guest@example.com");
		type(screen.get(), R.id.etSendMsg, "Where is my order?");
		screen.get().findViewById(R.id.btnSend).performClick();
		Dialog sending = ShadowDialog.getLatestDialog();

		// The spinner must be gone as soon as the screen is destroyed, before the send has even
		// finished.
		screen.pause().stop().destroy();
		assertFalse(sending.isShowing());
		idle();

		// Even with its screen gone, the send completes and its toast is still shown.
		assertEquals(application.getString(R.string.contactus_msg_toast), ShadowToast.getTextOfLatestToast());
		assertEquals("Where is my order?", outbox().getJSONObject(0).getString("body"));
	}

	@Test
	public void contactUsChecksTheAddressAndTheMessageBeforeSending() throws Exception {
		EvvirelContactUsActivity contact = contactUs();
		type(contact, R.id.etEmailId, "guest@example");

		contact.findViewById(R.id.btnSend).performClick();
		idle();

		assertNotNull(((EditText) contact.findViewById(R.id.etEmailId)).getError());
		// Both problems are reported together in one press: a malformed address and an empty
		// message.
		assertNotNull(((EditText) contact.findViewById(R.id.etSendMsg)).getError());
		assertEquals(0, outbox().length());
		// With no toast and no outbox entry, no request was made.
		assertNull(ShadowToast.getTextOfLatestToast());
	}
}
