/*
 * Drives the gift-receiving screens end to end under Robolectric against the backend held by
 * ShopBackendRule, then asserts on the visible views and on the order and notification records
 * that rule exposes. Each test signs a user in and reaches EvvirelReceiveGiftActivity in one of
 * three ways: a giftCode or orderId extra, Home's new-gift banner, or the received-gifts list. It
 * then clicks through dialogs and buttons, calling idle() after each step so the screen's pending
 * work finishes before anything is checked. Helpers build the screens and pull option values or
 * list rows out of JSON and adapters.
 */
package com.evvirel.activities;

import static com.evvirel.ShopBackendRule.idle;
import static com.evvirel.ShopBackendRule.nextStarted;
import static com.evvirel.ShopBackendRule.start;
import static com.evvirel.ShopBackendRule.text;
import static com.evvirel.ShopBackendRule.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evvirel.ShopBackendRule;
import com.evvirel.android.R;
import com.evvirel.application.EvvirelApplication;
import com.google.android.gcm.GCMRegistrar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Receiving a gift (by gift code, from Home's gift banner or from the received-gifts list) through
 * the real screens against the shop backend stand-in: opening, accepting, thanking, sending now and
 * swapping.
 */
@RunWith(RobolectricTestRunner.class)
public class EvvirelReceiveGiftTest {

	/**
	 * The rule is public and annotated so JUnit wraps every test in it; tests read and edit the
	 * backend's orders, tokens and notifications through this field.
	 */
	@Rule
	public final ShopBackendRule backend = new ShopBackendRule();
	/**
	 * Robolectric's application, cast to the app's own type so tests can build intents against it
	 * and read the activities it started through shadowOf.
	 */
	private final EvvirelApplication application = (EvvirelApplication) RuntimeEnvironment.getApplication();

	/**
	 * Builds the receive screen with one string extra (giftCode or orderId in the tests below) and
	 * takes it through setup and visible. It then idles so the lookup the screen starts has
	 * finished before the caller asserts on views or dialogs.
	 */
	private EvvirelReceiveGiftActivity receive(String extra, String value) {
		EvvirelReceiveGiftActivity screen = Robolectric.buildActivity(EvvirelReceiveGiftActivity.class,
				new Intent(application, EvvirelReceiveGiftActivity.class).putExtra(extra, value)).setup().visible().get();
		idle();
		return screen;
	}

	/**
	 * Returns the newest notification the backend queued for a user id such as "101", so
	 * assertions can check its type, message and flags.
	 */
	private JSONObject latestNotification(String userId) throws Exception {
		return backend.latestNotification(userId);
	}

	/**
	 * Returns the optionValueName of the first option called name on a cart item whose product_id
	 * matches, or null when nothing matches. The product check sits in the inner loop's condition,
	 * so other products' options are never scanned; optionOf(order, "205", "Size") looks only at
	 * item 205 and gives "L" after the size change below.
	 */
	private static String optionOf(JSONObject order, String productId, String name) throws Exception {
		JSONArray items = order.getJSONObject("cart").getJSONArray("cart_items");
		for (int i = 0; i < items.length(); i++) {
			JSONArray options = items.getJSONObject(i).getJSONArray("product_options");
			for (int j = 0; items.getJSONObject(i).getString("product_id").equals(productId) && j < options.length(); j++) {
				if (options.getJSONObject(j).getString("optionName").equals(name)) {
					return options.getJSONObject(j).getString("optionValueName");
				}
			}
		}
		return null;
	}

	/** Ravi opens gift 5001 by its code, accepts it and skips the thank-you note. */
	private EvvirelReceiveGiftActivity acceptedGift5001() {
		backend.signIn("ravi@example.com", "ravi123");
		EvvirelReceiveGiftActivity screen = receive("giftCode", "GIFT5001");
		screen.findViewById(R.id.acceptGift).performClick();
		idle();
		// Accepting opens the thank-you dialog; skipping it leaves the screen showing the
		// post-accept actions (swap, send now) that the calling tests click next.
		ShadowDialog.getLatestDialog().findViewById(R.id.skipThankyouNote).performClick();
		idle();
		return screen;
	}

	/** Types meera's address into the shipping details and accepts the gift. */
	private static void acceptWithMeerasAddress(EvvirelReceiveGiftActivity screen) {
		// Fills the address fields that a recipient without a saved address must supply before
		// accept goes through; the landmark is left empty.
		type(screen, R.id.contactStreetAddress, "7 Lake Road");
		type(screen, R.id.contactCity, "Chennai");
		type(screen, R.id.contactPostcode, "600001");
		type(screen, R.id.contactState, "Tamil Nadu");
		screen.findViewById(R.id.acceptGift).performClick();
		idle();
	}

	@Test
	public void aGiftCodeOpensTheGiftAndTellsTheSenderItWasOpened() throws Exception {
		backend.signIn("ravi@example.com", "ravi123");
		EvvirelReceiveGiftActivity screen = receive("giftCode", "GIFT5001");

		assertEquals("Gift 5001 From Asha Rao", text(screen, R.id.senderName));
		ViewGroup gifts = (ViewGroup) screen.findViewById(R.id.giftDetailLinearLayout);
		// One child view per item of the gift, in the order the two name checks below expect.
		assertEquals(2, gifts.getChildCount());
		assertEquals("Red Rose Bouquet", ((TextView) gifts.getChildAt(0).findViewById(R.id.giftName)).getText().toString());
		assertEquals("Printed T-Shirt", ((TextView) gifts.getChildAt(1).findViewById(R.id.giftName)).getText().toString());
		ViewGroup cards = (ViewGroup) screen.findViewById(R.id.receiveGiftViewFlipper);
		assertEquals("Have a great day, Ravi", ((TextView) cards.getChildAt(0).findViewById(R.id.user_message)).getText().toString());
		assertEquals("Enjoy your day!", ((TextView) cards.getChildAt(1).findViewById(R.id.user_message)).getText().toString());
		// A recipient with a saved address sees the shipping form prefilled, and a gift not yet
		// accepted offers accept rather than proceed.
		assertTrue(screen.findViewById(R.id.personal_layout).isShown());
		assertEquals("12 MG Road", text(screen, R.id.contactStreetAddress));
		assertEquals("Kumar", text(screen, R.id.last_name));
		assertTrue(screen.findViewById(R.id.acceptGift).isShown());
		assertFalse(screen.findViewById(R.id.proceed).isShown());

		// Merely opening the gift marks its card read and queues a "card read" notification for
		// sender 101, before any button is pressed.
		assertEquals(1, backend.order("5001").getInt("is_card_read"));
		assertEquals("card read", latestNotification("101").getString("type"));
	}

	@Test
	public void anInvalidCodeAsksAgainAndTheRightCodeThenOpensTheGift() {
		backend.signIn("ravi@example.com", "ravi123");
		EvvirelReceiveGiftActivity screen = receive("giftCode", "GIFT9999");

		// An unknown code yields an info dialog holding a code field. Pressing OK while the wrong
		// code is still there keeps the dialog open and sets an error on that field.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.giftrecieve_invalidcode), ((TextView) dialog.findViewById(R.id.infoMsgText)).getText().toString());
		dialog.findViewById(R.id.ok_btn).performClick();
		assertTrue(dialog.isShowing());
		assertNotNull(((EditText) dialog.findViewById(R.id.giftcode)).getError());

		((EditText) dialog.findViewById(R.id.giftcode)).setText("GIFT5001");
		// Once a valid code is typed, OK closes the dialog and loads the gift into the same screen
		// instance.
		dialog.findViewById(R.id.ok_btn).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertEquals("Gift 5001 From Asha Rao", text(screen, R.id.senderName));
	}

	@Test
	public void aGiftAcceptedBySomeoneElseSaysSoAndCancelCloses() throws Exception {
		backend.signIn("meera@example.com", "meera123");
		EvvirelReceiveGiftActivity screen = receive("giftCode", "GIFT5003");

		// A gift already accepted by another account shows the already-received message and adds
		// no gift rows; cancel finishes the activity.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.giftrecieve_alreadyrcvd), ((TextView) dialog.findViewById(R.id.infoMsgText)).getText().toString());
		assertEquals(0, ((ViewGroup) screen.findViewById(R.id.giftDetailLinearLayout)).getChildCount());
		dialog.findViewById(R.id.cancel_btn).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aGiftSentToAnotherEmailIsShownOnlyOnceThatEmailIsTyped() throws Exception {
		backend.signIn("ravi@example.com", "ravi123");
		EvvirelReceiveGiftActivity screen = receive("giftCode", "GIFT5002");

		// Gift 5002 was sent to another email than the signed-in one, so the screen first asks for
		// the recipient email. Typing the signed-in user's own email is not enough: recipient_id
		// stays empty, no rows appear and a fresh prompt replaces the first.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText("ravi@example.com");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("", backend.order("5002").getString("recipient_id"));
		assertEquals(0, ((ViewGroup) screen.findViewById(R.id.giftDetailLinearLayout)).getChildCount());

		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(again != ask && again.isShowing());
		((EditText) shadowOf(again).getView()).setText("meera@example.com");
		again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("102", backend.order("5002").getString("recipient_id"));
		assertEquals("Gift 5002 From Asha Rao", text(screen, R.id.senderName));
		assertEquals(1, ((ViewGroup) screen.findViewById(R.id.giftDetailLinearLayout)).getChildCount());
	}

	@Test
	public void aGiftWhoseEmailTheServerDoesNotAcceptStaysHiddenAndTheEmailIsAskedAgain() throws Exception {
		backend.signIn("ravi@example.com", "ravi123");
		EvvirelReceiveGiftActivity screen = receive("giftCode", "GIFT5002");
		// Emptying the backend's tokens after the screen has loaded makes the following email
		// check fail. The screen reports this with the unable_tofetch toast, keeps the gift hidden
		// and shows a new prompt.
		backend.state().put("tokens", new JSONObject());

		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText("meera@example.com");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(screen.getString(R.string.unable_tofetch), ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((ViewGroup) screen.findViewById(R.id.giftDetailLinearLayout)).getChildCount());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() != ask && ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void aPersonalVideoWhoseDownloadWasRemovedLeavesTheGiftOpen() throws Exception {
		// Giving order 5001 a personal video makes opening it enqueue a DownloadManager download;
		// the test takes that download's id from the first row of an unfiltered query.
		backend.order("5001").put("personal_video", "uploads/greeting_5001.mp4");
		backend.signIn("ravi@example.com", "ravi123");
		EvvirelReceiveGiftActivity screen = receive("giftCode", "GIFT5001");
		DownloadManager downloads = (DownloadManager) application.getSystemService(Context.DOWNLOAD_SERVICE);
		Cursor download = downloads.query(new DownloadManager.Query());
		download.moveToFirst();
		long id = download.getLong(download.getColumnIndex(DownloadManager.COLUMN_ID));

		// Removing the download and then broadcasting its completion sends a completion for a
		// download that no longer exists. The screen answers with the downloading toast and keeps
		// the gift on show.
		downloads.remove(id);
		application.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		idle();
		assertEquals("Downloading Personalised Video", ShadowToast.getTextOfLatestToast());
		assertEquals("Gift 5001 From Asha Rao", text(screen, R.id.senderName));
	}

	@Test
	public void acceptingWithAnotherSizeSendsItAndShowsTheSwapDeadline() throws Exception {
		backend.signIn("ravi@example.com", "ravi123");
		EvvirelReceiveGiftActivity screen = receive("giftCode", "GIFT5001");
		View tShirt = ((ViewGroup) screen.findViewById(R.id.giftDetailLinearLayout)).getChildAt(1);
		Spinner sizes = (Spinner) tShirt.findViewById(R.id.size_options);
		assertTrue(sizes.isShown());
		// The T-shirt is the second row; its size spinner starts on M, and position 2 is L, as the
		// order check below confirms.
		assertEquals("M", sizes.getSelectedItem());
		sizes.setSelection(2);
		idle();

		screen.findViewById(R.id.acceptGift).performClick();
		idle();

		// Accepting does several things at once. It stores the chosen size with the unchanged
		// colour, sets is_accepted, notifies sender 101 and opens the thank-you dialog. It also
		// shows a swap deadline whose text begins with swap_changes_msg and a space.
		JSONObject accepted = backend.order("5001");
		assertEquals(1, accepted.getInt("is_accepted"));
		assertEquals("L", optionOf(accepted, "205", "Size"));
		assertEquals("Black", optionOf(accepted, "205", "Color"));
		assertEquals("accepted", latestNotification("101").getString("type"));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		TextView deadline = (TextView) screen.findViewById(R.id.swapTimeMsg);
		assertTrue(deadline.isShown());
		assertTrue(deadline.getText().toString().startsWith(screen.getString(R.string.swap_changes_msg) + " "));
	}

	@Test
	public void acceptingAGiftWithoutAnAddressNeedsEveryFieldAndSendsWhatWasTyped() throws Exception {
		backend.signIn("meera@example.com", "meera123");
		EvvirelReceiveGiftActivity screen = receive("giftCode", "GIFT5002");
		// This recipient has no saved address, so only the name fields are prefilled.
		assertEquals("Meera", text(screen, R.id.fullname));
		assertEquals("Iyer", text(screen, R.id.last_name));

		screen.findViewById(R.id.acceptGift).performClick();
		idle();
		// Validation reports one missing field per click, street first. With street and city
		// typed, the next complaint is the pincode, and the order stays unaccepted.
		assertEquals(screen.getString(R.string.giftrecieve_street), ShadowToast.getTextOfLatestToast());
		type(screen, R.id.contactStreetAddress, "7 Lake Road");
		type(screen, R.id.contactCity, "Chennai");
		screen.findViewById(R.id.acceptGift).performClick();
		idle();
		assertEquals(screen.getString(R.string.giftrecieve_pincode), ShadowToast.getTextOfLatestToast());
		assertEquals(0, backend.order("5002").getInt("is_accepted"));

		type(screen, R.id.contactPostcode, "600001");
		type(screen, R.id.contactState, "Tamil Nadu");
		type(screen, R.id.contactLandmark, "Near the temple");
		screen.findViewById(R.id.acceptGift).performClick();
		idle();

		// The typed address and landmark, the first and last name joined by a space, and the
		// account phone are all written into the cart's recipient.
		JSONObject accepted = backend.order("5002");
		assertEquals(1, accepted.getInt("is_accepted"));
		JSONObject to = accepted.getJSONObject("cart").getJSONObject("recipient");
		assertEquals("7 Lake Road", to.getString("street_address"));
		assertEquals("Chennai", to.getString("city"));
		assertEquals("600001", to.getString("postcode"));
		assertEquals("Tamil Nadu", to.getString("state"));
		assertEquals("Near the temple", to.getString("landmark"));
		assertEquals("Meera Iyer", to.getString("recipient_name"));
		assertEquals("9800000003", to.getString("recipient_phone"));
		// This gift shows swap_unavailable_text and no swap deadline, unlike order 5001.
		assertEquals(screen.getString(R.string.swap_unavailable_text), text(screen, R.id.swapGiftMessage));
		assertFalse(screen.findViewById(R.id.swapTimeMsg).isShown());
	}

	@Test
	public void aGiftWithNoCardOrMessageOpenedFromHomesBannerIsAccepted() throws Exception {
		backend.launchAndSignIn("meera@example.com", "meera123");
		EvvirelHomeActivity home = start(EvvirelHomeActivity.class, new Intent(application, EvvirelHomeActivity.class));
		// The push's price payload names order 5002 with type gift and empty flags. Feeding it to
		// GCMRegistrar makes Home show its new-gift banner, and tapping the banner starts the
		// receive screen, which the test builds from that intent.
		Bundle push = new Bundle();
		push.putString("price", new JSONObject().put("idfortype", "5002").put("type", "gift").put("message", "Asha Rao sent you a <b>gift</b>")
				.put("date", String.valueOf(System.currentTimeMillis())).put("flags", "{}").toString());
		GCMRegistrar.sendMessage(application, push);
		idle();
		home.findViewById(R.id.newGiftReceived).performClick();
		EvvirelReceiveGiftActivity screen = start(EvvirelReceiveGiftActivity.class, nextStarted(EvvirelReceiveGiftActivity.class));
		acceptWithMeerasAddress(screen);

		assertEquals(1, backend.order("5002").getInt("is_accepted"));
	}

	@Test
	public void aThankYouNoteReachesTheSenderAndAnEmptyOneIsRefused() throws Exception {
		backend.signIn("ravi@example.com", "ravi123");
		EvvirelReceiveGiftActivity screen = receive("giftCode", "GIFT5001");
		screen.findViewById(R.id.acceptGift).performClick();
		idle();
		Dialog note = ShadowDialog.getLatestDialog();
		assertEquals("Send Asha Rao a thank you note", ((TextView) note.findViewById(R.id.thankyouNote)).getText().toString());

		// Sending an empty note shows the giftrecieve_thanku toast and keeps the dialog open. It
		// queues nothing new, so sender 101's latest notification is still the acceptance.
		note.findViewById(R.id.sendThankyouNote).performClick();
		idle();
		assertEquals(screen.getString(R.string.giftrecieve_thanku), ShadowToast.getTextOfLatestToast());
		assertTrue(note.isShowing());
		assertEquals("accepted", latestNotification("101").getString("type"));

		((EditText) note.findViewById(R.id.thankYouText)).setText("Loved the roses!");
		// A real note closes the dialog and sends a thankyou notification for 5001. Its message
		// starts with the recipient's full name, its flags JSON carries the note, and send now
		// becomes visible.
		note.findViewById(R.id.sendThankyouNote).performClick();
		idle();
		assertFalse(note.isShowing());
		JSONObject thanks = latestNotification("101");
		assertEquals("thankyou", thanks.getString("type"));
		assertEquals("5001", thanks.getString("idfortype"));
		assertTrue(thanks.getString("message").startsWith("Ravi Kumar"));
		assertEquals("Loved the roses!", new JSONObject(thanks.getString("flags")).getString("note"));
		assertTrue(screen.findViewById(R.id.sendGiftNow).isShown());
	}

	@Test
	public void swapIsRecordedAndOpensTheSwapScreen() throws Exception {
		EvvirelReceiveGiftActivity screen = acceptedGift5001();
		screen.findViewById(R.id.swapGiftLayout).performClick();
		idle();

		// Tapping swap records swap_clicked on the order and starts the swap screen with the order
		// id as an extra.
		assertEquals(1, backend.order("5001").getInt("swap_clicked"));
		Intent swap = shadowOf(application).getNextStartedActivity();
		assertEquals(EvvirelSwapGiftActivity.class.getName(), swap.getComponent().getClassName());
		assertEquals("5001", swap.getStringExtra("orderId"));
	}

	@Test
	public void sendNowSendsASwappableGiftAndCloses() throws Exception {
		EvvirelReceiveGiftActivity screen = acceptedGift5001();
		screen.findViewById(R.id.sendGiftNow).performClick();
		idle();

		JSONObject sent = backend.order("5001");
		// For this gift, send now sets orders_status to 5, records the click, shows the send-now
		// toast and finishes the screen.
		assertEquals(5, sent.getInt("orders_status"));
		assertEquals(1, sent.getInt("sendnow_clicked"));
		assertEquals(screen.getString(R.string.toast_send_gift_now_msg), ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void sendNowOnAnUnpaidGiftOnlyRecordsTheClickAndSaysPaymentIsPending() throws Exception {
		backend.signIn("meera@example.com", "meera123");
		EvvirelReceiveGiftActivity screen = receive("giftCode", "GIFT5002");
		acceptWithMeerasAddress(screen);
		ShadowDialog.getLatestDialog().findViewById(R.id.skipThankyouNote).performClick();

		screen.findViewById(R.id.sendGiftNow).performClick();
		idle();

		// Here send now leaves orders_status at 1 and sets only sendnow_clicked. It shows the
		// giftsaved alert and keeps the screen open.
		JSONObject unpaid = backend.order("5002");
		assertEquals(1, unpaid.getInt("sendnow_clicked"));
		assertEquals(1, unpaid.getInt("orders_status"));
		AlertDialog pending = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.giftrecieve_giftsaved), shadowOf(pending).getMessage().toString());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void anAcceptedGiftShowsItsPersonalisationAndOffersProceedWhichKeepsTheAddress() throws Exception {
		backend.signIn("asha@example.com", "asha123");
		// Opening an already accepted order by its id hides accept and shows proceed; the mug row
		// shows its custom image and the "White" customisation text.
		EvvirelReceiveGiftActivity screen = receive("orderId", "5003");
		assertFalse(screen.findViewById(R.id.acceptGift).isShown());
		assertTrue(screen.findViewById(R.id.proceed).isShown());
		View mug = ((ViewGroup) screen.findViewById(R.id.giftDetailLinearLayout)).getChildAt(0);
		assertTrue(mug.findViewById(R.id.custom_img).isShown());
		assertEquals("White", ((TextView) mug.findViewById(R.id.custom_txt)).getText().toString());
		type(screen, R.id.contactLandmark, "Opposite the park");

		// Proceed stores the edited landmark in the cart recipient without accepting again, and
		// then offers send now.
		screen.findViewById(R.id.proceed).performClick();
		idle();

		assertEquals("Opposite the park", backend.order("5003").getJSONObject("cart").getJSONObject("recipient").getString("landmark"));
		assertTrue(screen.findViewById(R.id.sendGiftNow).isShown());
	}

	// ---- Gifts received ----

	private EvvirelGiftsReceivedActivity giftsReceived() {
		// Builds the received-gifts list for whoever is signed in and idles so the fetched gifts
		// fill the adapter before rows are read.
		EvvirelGiftsReceivedActivity list = Robolectric.buildActivity(EvvirelGiftsReceivedActivity.class).setup().visible().get();
		idle();
		return list;
	}

	/**
	 * Inflates each adapter position fresh, with no recycled view, and matches its "Order Id "
	 * label against the wanted id. It throws AssertionError when none matches, so a missing row
	 * fails clearly. The returned row is not attached to the ListView, yet its click listeners
	 * still start activities, as the tests below rely on.
	 */
	private static View row(EvvirelGiftsReceivedActivity list, String orderId) {
		ListView rows = list.getListView();
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			View row = rows.getAdapter().getView(i, null, rows);
			if (((TextView) row.findViewById(R.id.receivedOrderId)).getText().toString().equals("Order Id " + orderId)) {
				return row;
			}
		}
		throw new AssertionError("no row for order " + orderId);
	}

	@Test
	public void theReceivedListShowsEachGiftWithWhatCanBeDoneWithIt() {
		backend.signIn("asha@example.com", "asha123");
		EvvirelGiftsReceivedActivity list = giftsReceived();

		// Two orders are received: 5004, being swapped, offers swap_txt, while 5003 shows the
		// processing label.
		assertEquals("You have received a total of 2 gifts", text(list, R.id.totalOrders));
		assertEquals(2, list.getListView().getAdapter().getCount());
		View swapping = row(list, "5004");
		assertEquals("From Meera Iyer", ((TextView) swapping.findViewById(R.id.senderName)).getText().toString());
		assertEquals(list.getString(R.string.swap_txt), ((TextView) swapping.findViewById(R.id.unwrap)).getText().toString());
		assertEquals(list.getString(R.string.ord_processng), ((TextView) row(list, "5003").findViewById(R.id.unwrap)).getText().toString());
	}

	@Test
	public void tappingAReceivedGiftShowsItsOrderToViewOnly() {
		backend.signIn("asha@example.com", "asha123");
		// A processing gift opens the order summary with viewOnly true, which hides confirm and
		// lists the order's items under its id.
		row(giftsReceived(), "5003").findViewById(R.id.unwrap).performClick();
		idle();

		Intent intent = shadowOf(application).getNextStartedActivity();
		assertEquals(EvvirelOrderSummaryActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra("viewOnly", false));
		EvvirelOrderSummaryActivity summary = Robolectric.buildActivity(EvvirelOrderSummaryActivity.class, intent).setup().visible().get();
		assertFalse(summary.findViewById(R.id.confirmOrder).isShown());
		assertEquals("Order Id : 5003", text(summary, R.id.summaryTitle));
		assertEquals("Photo Mug", ((TextView) ((ViewGroup) summary.findViewById(R.id.orderItems)).getChildAt(0)
				.findViewById(R.id.product_title)).getText().toString());
	}

	@Test
	public void aSwappedGiftShowsTheGiftItWasSwappedFor() throws Exception {
		JSONObject swapped = backend.order("5004");
		// Setting orders_status 6 and copying swap_cart into newgift turns 5004's button into
		// "swapped". Tapping it passes both carts as JSON strings, the new holding product 203 and
		// the old 202.
		swapped.put("orders_status", 6).put("newgift", swapped.getJSONObject("swap_cart"));
		backend.signIn("asha@example.com", "asha123");
		EvvirelGiftsReceivedActivity list = giftsReceived();
		TextView button = (TextView) row(list, "5004").findViewById(R.id.unwrap);
		assertEquals(list.getString(R.string.swapped), button.getText().toString());
		button.performClick();
		idle();

		Intent intent = shadowOf(application).getNextStartedActivity();
		assertEquals(EvvirelOrderSummaryActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("203", new JSONObject(intent.getStringExtra("newCart")).getJSONArray("cart_items").getJSONObject(0).getString("product_id"));
		assertEquals("202", new JSONObject(intent.getStringExtra("oldCart")).getJSONArray("cart_items").getJSONObject(0).getString("product_id"));
	}

	@Test
	public void aNewGiftOpensToUnwrapAndOneBeingSwappedOpensItsSwapCart() {
		backend.signIn("ravi@example.com", "ravi123");
		EvvirelGiftsReceivedActivity list = giftsReceived();
		// An unopened gift offers unwrap, which starts the receive screen with the order id and
		// finishes the list.
		TextView unwrap = (TextView) row(list, "5001").findViewById(R.id.unwrap);
		assertEquals(list.getString(R.string.unwrap_txt), unwrap.getText().toString());
		unwrap.performClick();
		Intent open = shadowOf(application).getNextStartedActivity();
		assertEquals(EvvirelReceiveGiftActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("5001", open.getStringExtra("orderId"));
		assertTrue(list.isFinishing());

		// Signing in as another account mid-test switches the session, so a freshly built list
		// shows that user's gifts; the gift being swapped opens the swap cart.
		backend.signIn("asha@example.com", "asha123");
		EvvirelGiftsReceivedActivity asha = giftsReceived();
		row(asha, "5004").findViewById(R.id.unwrap).performClick();
		Intent swap = shadowOf(application).getNextStartedActivity();
		assertEquals(EvvirelSwapCartActivity.class.getName(), swap.getComponent().getClassName());
		assertEquals("5004", swap.getStringExtra("orderId"));
	}

	@Test
	public void aGiftThatCannotBeFetchedSaysSo() throws Exception {
		backend.signIn("asha@example.com", "asha123");
		EvvirelGiftsReceivedActivity list = giftsReceived();
		// Tokens are cleared after the list has loaded, so the tap's fetch fails: the
		// giftrcvd_fetchdetls toast appears and no activity is started.
		backend.state().put("tokens", new JSONObject());
		row(list, "5003").findViewById(R.id.unwrap).performClick();
		idle();

		assertEquals(list.getString(R.string.giftrcvd_fetchdetls), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(application).getNextStartedActivity());
	}
}
