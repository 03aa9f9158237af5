/*
 * Drives the gift-sending flow through real activities under Robolectric, against the server held
 * by ShopBackendRule. Each test starts screens with start, clicks views, and passes the intent or
 * activity result from one screen on to the next. It then checks text, visibility, the
 * application's cart and upload fields, the contacts database or the backend's recorded orders.
 * Helpers find children by title text, fill the recipient box, read contacts back, fill a cart for
 * the greeting-card tests and fake a camera app. The nested Gallery provider and its two static
 * maps decide whether a picked content URI resolves to a file path or only to a readable stream.
 */
package com.evvirel.activities;

import static com.evvirel.ShopBackendRule.idle;
import static com.evvirel.ShopBackendRule.start;
import static com.evvirel.ShopBackendRule.text;
import static com.evvirel.ShopBackendRule.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvirel.ShopBackendRule;
import com.evvirel.android.R;
import com.evvirel.application.EvvirelApplication;
import com.evvirel.bean.EvvirelContact;
import com.evvirel.bean.EvvirelGreetingCard;
import com.evvirel.bean.EvvirelProduct;
import com.evvirel.constants.EvvirelConstants;
import com.evvirel.dao.DataBaseHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
 * Sending a gift through the real screens against the shop backend stand-in: choosing a category
 * and a price range, the contacts the screen loads, the greeting card and the greeting picture.
 */
@RunWith(RobolectricTestRunner.class)
public class EvvirelSendGiftActivityTest {

	/**
	 * Supplies the server the screens talk to, plus its port, its recorded state and the sign-in
	 * helpers used below.
	 */
	@Rule
	public final ShopBackendRule backend = new ShopBackendRule();
	/**
	 * Robolectric's application is cast to the app's own class so tests can read and set the cart,
	 * upload fields and flags it holds.
	 */
	private final EvvirelApplication application = (EvvirelApplication) RuntimeEnvironment.getApplication();

	/** Opens the send screen from the gift types screen's "try it now". */
	private EvvirelSendGiftActivity sendGift() {
		// The send screen is reached the way a user reaches it, so it receives whatever intent the
		// gift types screen builds; getNextStartedActivity pops the intent recorded by the click,
		// so it must follow the click directly.
		EvvirelGiftTypesActivity types = start(EvvirelGiftTypesActivity.class, new Intent(application, EvvirelGiftTypesActivity.class));
		types.findViewById(R.id.try_it_now).performClick();
		return start(EvvirelSendGiftActivity.class, shadowOf(types).getNextStartedActivity());
	}

	/**
	 * Collects the title text of visible children only, in child order, so hidden tiles are left
	 * out of the comparison; a visible child without a view of titleId would fail with an
	 * exception.
	 */
	private static List<String> shownTitles(ViewGroup parent, int titleId) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < parent.getChildCount(); i++) {
			if (parent.getChildAt(i).getVisibility() == View.VISIBLE) {
				titles.add(((TextView) parent.getChildAt(i).findViewById(titleId)).getText().toString());
			}
		}
		return titles;
	}

	/**
	 * Returns the first child whose title matches exactly; instead of returning null it throws an
	 * AssertionError naming the title, so a failed lookup says what was sought.
	 */
	private static View child(ViewGroup parent, int titleId, String title) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			if (((TextView) parent.getChildAt(i).findViewById(titleId)).getText().toString().equals(title)) {
				return parent.getChildAt(i);
			}
		}
		throw new AssertionError("no " + title);
	}

	/**
	 * Sending IME_ACTION_DONE runs the field's editor-action handling, as pressing Done on the
	 * keyboard would, rather than only changing the text.
	 */
	private static void enterRecipient(EvvirelSendGiftActivity send, String name) {
		EditText recipient = (EditText) send.findViewById(R.id.contactName);
		recipient.setText(name);
		recipient.onEditorAction(EditorInfo.IME_ACTION_DONE);
	}

	/**
	 * Clicking Personalised replaces the visible tiles with its subcategories, clicking T-Shirts
	 * asks for a price range, and the price tile starts the listing with a category id and a range
	 * index.
	 */
	@Test
	public void aCategoryAndAPriceRangeListTheirProducts() throws Exception {
		EvvirelSendGiftActivity send = sendGift();
		enterRecipient(send, "Kiran");
		ViewGroup categories = (ViewGroup) send.findViewById(R.id.ll_prod_category);
		assertEquals("Send gift to Kiran", text(send, R.id.txt_gift_for));
		assertEquals(Arrays.asList("Flowers", "Chocolates", "Personalised", "Gift Vouchers"), shownTitles(categories, R.id.product_title));

		child(categories, R.id.product_title, "Personalised").performClick();
		assertEquals(Arrays.asList("Mugs", "T-Shirts"), shownTitles(categories, R.id.product_title));
		child(categories, R.id.product_title, "T-Shirts").performClick();
		assertEquals("Choose price range", text(send, R.id.or_text));
		// The price tile is found by its label inside the price row, not by its position.
		child((ViewGroup) send.findViewById(R.id.ll_price_range), R.id.price_name, "500 - 1000").performClick();

		// The extras are read with defaults 0 and -1, so an extra missing from the intent fails
		// the checks instead of passing by chance.
		Intent listing = shadowOf(send).getNextStartedActivity();
		assertEquals(14, listing.getIntExtra("selectCatId", 0));
		assertEquals(1, listing.getIntExtra("priceRange", -1));
		// The listing is built from that exact intent, so the grid holds what the extras select:
		// here a single product.
		EvvirelProductListingActivity list = start(EvvirelProductListingActivity.class, listing);
		GridView grid = (GridView) list.findViewById(R.id.product_grid);
		assertEquals(1, grid.getAdapter().getCount());
		// getView with a null convertView inflates a fresh row, so its title can be read without a
		// layout pass.
		assertEquals("Printed T-Shirt", ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.product_title)).getText().toString());
	}

	@Test
	public void theFreeLoveTileListsOnlyTheFreeGifts() throws Exception {
		EvvirelSendGiftActivity send = sendGift();
		// The free tile starts the listing directly, with no recipient or category chosen first.
		send.findViewById(R.id.rl_free_zapp).performClick();
		EvvirelProductListingActivity list = start(EvvirelProductListingActivity.class, shadowOf(send).getNextStartedActivity());
		GridView grid = (GridView) list.findViewById(R.id.product_grid);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			titles.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.product_title)).getText().toString());
		}
		assertEquals(Arrays.asList("Free Hug Coupon", "Free Love E-Card"), titles);
	}

	@Test
	public void categoriesThatCouldNotBeFetchedCanBeTriedAgain() throws Exception {
		// SERVER_URL is a static field the app reads; it is saved here so it can be put back
		// before the retry.
		String backendUrl = EvvirelConstants.SERVER_URL;
		// Uses port 1, or 2 when the backend itself is on 1, so the URL never names the backend's
		// port and the category fetch fails.
		EvvirelConstants.SERVER_URL = "http://localhost:" + (backend.getPort() == 1 ? 2 : 1) + "/";

		EvvirelSendGiftActivity send = sendGift();

		// A failed fetch shows both the toast and the error view.
		assertEquals("Oops some problem occured. Try again", ShadowToast.getTextOfLatestToast());
		assertTrue(send.findViewById(R.id.error_msg).isShown());
		// Restored before try_again is clicked so the retry reaches the backend.
		EvvirelConstants.SERVER_URL = backendUrl;
		send.findViewById(R.id.try_again).performClick();
		// idle runs the pending work so the retried fetch has finished before the checks.
		idle();
		assertFalse(send.findViewById(R.id.error_msg).isShown());
		assertEquals(View.VISIBLE, send.findViewById(R.id.ll_bottom_half).getVisibility());
		enterRecipient(send, "Kiran");
		assertEquals(4, shownTitles((ViewGroup) send.findViewById(R.id.ll_prod_category), R.id.product_title).size());
	}

	/**
	 * Opens the app database with the screen's context and appends the caller's where clause to
	 * the select as written. Rows are sorted by name so the comparisons do not depend on insertion
	 * order, and the cursor and database are closed before returning.
	 */
	private List<String> contactsOfType(Activity screen, String where) {
		DataBaseHelper db = new DataBaseHelper(screen);
		db.openDataBase();
		Cursor c = db.query("select name from contacts where " + where + " order by name");
		List<String> names = new ArrayList<String>();
		while (c.moveToNext()) {
			names.add(c.getString(0));
		}
		c.close();
		db.close();
		return names;
	}

	/**
	 * One phone contact and one google contact are stored before the send screen opens. Afterwards
	 * the phone row is still there, and the non-phone rows are exactly the server's three
	 * contacts, so the old google row is gone.
	 */
	@Test
	public void signedInTheServersContactsReplaceAllButThePhoneBook() throws Exception {
		backend.launchAndSignIn("asha@example.com", "asha123");
		DataBaseHelper db = new DataBaseHelper(application);
		db.openDataBase();
		// insertContact takes a JSON object with these six keys.
		db.insertContact(new JSONObject().put("type", "phone").put("name", "Dad").put("email", "").put("phone", "9800000100").put("id", "7").put("bday", ""));
		db.insertContact(new JSONObject().put("type", "google").put("name", "Old Friend").put("email", "old@example.com").put("phone", "").put("id", "old@example.com").put("bday", ""));
		db.close();

		EvvirelSendGiftActivity send = sendGift();

		assertEquals("Hi Asha Rao", text(send, R.id.loggedin_user));
		assertEquals(Arrays.asList("Dad"), contactsOfType(send, "type = 'phone'"));
		assertEquals(Arrays.asList("Meera Iyer", "Priya Shah", "Ravi Kumar"), contactsOfType(send, "type <> 'phone'"));
	}

	@Test
	public void aContactPickedFromTheSyncedListIsWhoTheGiftIsFor() throws Exception {
		backend.launchAndSignIn("asha@example.com", "asha123");
		// The preference is written before the send screen opens, so the screen sees it when it
		// starts.
		application.getSharedPreferences("ELDPrefsFile", 0).edit().putBoolean("eld_is_evvirel_on", true).commit();
		EvvirelSendGiftActivity send = sendGift();

		send.findViewById(R.id.img_pick_contact).performClick();
		ShadowActivity.IntentForResult forContact = shadowOf(send).getNextStartedActivityForResult();
		// The contacts listing is opened for a result with request code 18, which the returned
		// result must carry back.
		assertEquals(18, forContact.requestCode);
		EvvirelContactsListingActivity contacts = start(EvvirelContactsListingActivity.class, forContact.intent);
		ListView list = contacts.getListView();
		// Stays -1 if no item is named Ravi Kumar; if several are, the last one wins.
		int ravi = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((EvvirelContact) list.getAdapter().getItem(i)).getName().equals("Ravi Kumar")) {
				ravi = i;
			}
		}
		// Clicking the item only sets the listing's result; the next line delivers it to the send
		// screen.
		list.performItemClick(null, ravi, ravi);
		// receiveResult uses the original intent to find the request code, then passes the
		// listing's result code and intent to the send screen's onActivityResult.
		shadowOf(send).receiveResult(forContact.intent, shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());

		assertEquals("Sending Gift for Ravi Kumar", text(send, R.id.txt_gift_for));
		assertEquals("ravi@example.com", text(send, R.id.txt_email));
		assertEquals("9800000002", text(send, R.id.txt_phone));
		// Picking a contact also sets the cart's recipient; afterwards the category strip shows
		// and the pick button is disabled.
		assertEquals("Ravi Kumar", application.getEvvirelCart().getRecipient().getName());
		assertTrue(send.findViewById(R.id.hs_prod_category).isShown());
		assertFalse(send.findViewById(R.id.img_pick_contact).isEnabled());
	}

	/** Asha's cart with one bouquet for Meera, as the recipient screen leaves it. */
	private void cartForMeera() {
		backend.signIn("asha@example.com", "asha123");
		// The cart holds one product with category id 11 and a recipient, and is marked as not for
		// the user themselves; the greeting screens below are opened in this state.
		EvvirelProduct roses = new EvvirelProduct("201", "Red Rose Bouquet", "rose_bouquet.jpg", 799.0);
		roses.setProductCategoryId("11");
		application.getEvvirelCart().addProduct(roses);
		application.getEvvirelCart().setRecipient(ShopBackendRule.meeraInKolkata());
		application.setForMyself(false);
	}

	private static ViewGroup cards(EvvirelGreetingCardActivity greeting) {
		// The row that holds one view per greeting card.
		return (ViewGroup) greeting.findViewById(R.id.cardsTabsLinearLayout);
	}

	private static void pickColour(int swatch) {
		// Reads the most recent dialog, so a click must open the colour dialog first. The first
		// child of its content holds the swatches, and swatch indexes them: the tests expect index
		// 4 to give Color.RED and index 7 to give Color.GREEN.
		ViewGroup grid = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
		((ViewGroup) grid.getChildAt(0)).getChildAt(swatch).performClick();
	}

	/** A camera app on the device. */
	private static ResolveInfo camera() {
		// Fills in both the activity's and the application's package so the package manager can
		// return it as a match for an intent.
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "com.example.camera.Capture";
		camera.activityInfo.applicationInfo = new ApplicationInfo();
		camera.activityInfo.applicationInfo.packageName = "com.example.camera";
		return camera;
	}

	@Test
	public void aGreetingCardAndPictureGoWithTheOrder() throws Exception {
		// The card screen lists two cards, the first addressed to the recipient; a message and a
		// colour set on that card are saved as card 1 when proceed is clicked.
		cartForMeera();
		EvvirelGreetingCardActivity greeting = start(EvvirelGreetingCardActivity.class, new Intent(application, EvvirelGreetingCardActivity.class));
		assertEquals(2, cards(greeting).getChildCount());
		assertEquals("Meera Iyer", ((TextView) cards(greeting).getChildAt(0).findViewById(R.id.recipient)).getText().toString());
		EditText message = (EditText) cards(greeting).getChildAt(0).findViewById(R.id.user_message);
		assertTrue(message.isEnabled());

		message.setText("See you soon!");
		greeting.findViewById(R.id.color_picker).performClick();
		pickColour(4);
		greeting.findViewById(R.id.proceed_card).performClick();

		EvvirelGreetingCard card = application.getEvvirelCart().getSelectedGreetingCard();
		assertEquals(1, card.getCardId());
		assertEquals("See you soon!", card.getUserMessage());
		assertEquals(Color.RED, card.getBackgroundColor());
		Intent next = shadowOf(greeting).getNextStartedActivity();
		EvvirelVideoGreetingActivity video = start(EvvirelVideoGreetingActivity.class, next);
		// The camera is registered before the selfie click so that ACTION_IMAGE_CAPTURE resolves
		// to an app when the screen asks for it.
		shadowOf(application.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera());
		video.findViewById(R.id.rad_record_greeting).performClick();
		video.findViewById(R.id.selfie_txt).performClick();
		ShadowActivity.IntentForResult capture = shadowOf(video).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		Bitmap selfie = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		// The result carries an 8x8 bitmap under "data", where a camera returns its thumbnail; the
		// screen then shows the preview and stores a non-empty image string.
		shadowOf(video).receiveResult(capture.intent, Activity.RESULT_OK, new Intent().putExtra("data", selfie));
		assertTrue(video.findViewById(R.id.preview_image).isShown());
		assertFalse(application.getUploadedGreetingImage().isEmpty());
		video.findViewById(R.id.proceed_btn).performClick();

		EvvirelOrderSummaryActivity summary = start(EvvirelOrderSummaryActivity.class, shadowOf(video).getNextStartedActivity());
		// The summary shows the card's own text, then the user's message on a new line.
		assertEquals("Happy Birthday!\nSee you soon!", text(summary, R.id.cardMessage));
		assertTrue(summary.findViewById(R.id.greetingImage).isShown());
		summary.findViewById(R.id.confirmOrder).performClick();
		// idle lets the order request reach the backend before its state is read.
		idle();
		JSONArray orders = backend.state().getJSONArray("orders");
		// The newest entry in the backend's orders is the one just placed.
		JSONObject placed = orders.getJSONObject(orders.length() - 1);
		assertEquals("See you soon!", placed.getString("personal_message"));
		assertEquals(Color.RED, placed.getJSONObject("cart").getJSONObject("card").getInt("bgcolor"));
		// The backend names the uploaded picture after the order id: for example, orders_id 42
		// gives uploads/greeting_42.jpg.
		assertEquals("uploads/greeting_" + placed.getString("orders_id") + ".jpg", placed.getString("personal_image"));
	}

	@Test
	public void anotherCardsColourLinkChoosesThatCard() throws Exception {
		cartForMeera();
		EvvirelGreetingCardActivity greeting = start(EvvirelGreetingCardActivity.class, new Intent(application, EvvirelGreetingCardActivity.class));
		View second = cards(greeting).getChildAt(1);

		// The second card's own change_color link is used here, instead of the picker the first
		// test uses.
		second.findViewById(R.id.change_color).performClick();
		pickColour(7);
		((EditText) second.findViewById(R.id.user_message)).setText("Many more!");
		greeting.findViewById(R.id.proceed_card).performClick();

		EvvirelGreetingCard card = application.getEvvirelCart().getSelectedGreetingCard();
		// Using the second card's link makes that card the selected one, so card 2 is saved with
		// its colour and message.
		assertEquals(2, card.getCardId());
		assertEquals(Color.GREEN, card.getBackgroundColor());
		assertEquals("Many more!", card.getUserMessage());
	}

	/** The category tab at a position, white when it is the highlighted one. */
	private static TextView category(EvvirelGreetingCardActivity greeting, int position) {
		// The tab's text view is looked up with its position as the view id.
		return (TextView) ((ViewGroup) greeting.findViewById(R.id.categoryTabsLinearLayout)).getChildAt(position).findViewById(position);
	}

	@Test
	public void theCategoryLastHighlightedIsHighlightedAgainWhenTheCardScreenReopens() throws Exception {
		cartForMeera();
		EvvirelGreetingCardActivity greeting = start(EvvirelGreetingCardActivity.class, new Intent(application, EvvirelGreetingCardActivity.class));
		// 0xFFFFFFFF is opaque white, so the first tab is the highlighted one when the screen
		// first opens.
		assertEquals(0xFFFFFFFF, category(greeting, 0).getCurrentTextColor());
		category(greeting, 2).performClick();
		greeting.findViewById(R.id.proceed_card).performClick();

		// The reopened screen is a new activity, so the highlight on tab 2 must come from state
		// kept outside it, while tab 1 stays black.
		EvvirelGreetingCardActivity again = start(EvvirelGreetingCardActivity.class, new Intent(application, EvvirelGreetingCardActivity.class));
		assertEquals(0xFFFFFFFF, category(again, 2).getCurrentTextColor());
		assertEquals(Color.BLACK, category(again, 1).getCurrentTextColor());
	}

	@Test
	public void cardsThatCouldNotBeFetchedSaySoAndTheCardCanBeSkipped() throws Exception {
		cartForMeera();
		// The same unreachable-port URL as before, so the card fetch fails.
		EvvirelConstants.SERVER_URL = "http://localhost:" + (backend.getPort() == 1 ? 2 : 1) + "/";
		EvvirelGreetingCardActivity greeting = start(EvvirelGreetingCardActivity.class, new Intent(application, EvvirelGreetingCardActivity.class));

		assertEquals(greeting.getString(R.string.unable_tofetch), ShadowToast.getTextOfLatestToast());
		// No cards are added when the fetch fails, yet skip still leads to the video screen.
		assertEquals(0, cards(greeting).getChildCount());
		greeting.findViewById(R.id.skip_card).performClick();
		assertEquals(EvvirelVideoGreetingActivity.class.getName(), shadowOf(greeting).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * The device's media store: each picked item's file, under the DATA column. An item kept
	 * only in the cloud has no file path there and is read through openFile.
	 */
	public static class Gallery extends ContentProvider {
		/**
		 * Both maps are keyed by a URI's last path segment. They are static so the tests and the
		 * provider instance Robolectric creates see the same entries.
		 */
		static final Map<String, File> FILES = new HashMap<String, File>();
		static final Map<String, File> CLOUD = new HashMap<String, File>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Returns a one-row cursor with the DATA column; the path is null when the segment has
			// no FILES entry, which is how an item kept only in the cloud looks.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
			File file = FILES.get(uri.getLastPathSegment());
			cursor.addRow(new Object[] { file == null ? null : file.getPath() });
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Opens the CLOUD file for the segment read-only; since only the last segment is used,
			// images/cloud and video/cloud both map to the key "cloud".
			return ParcelFileDescriptor.open(CLOUD.get(uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public String getType(Uri uri) {
			// Every URI is reported as video/mp4, picture URIs included.
			return "video/mp4";
		}

		/**
		 * The provider is read-only: insert returns null, and delete and update report zero rows.
		 */
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Creates a temp file of exactly the given length with setLength, without writing its
	 * contents, and registers it in FILES under name so query returns its path. For example, 6 *
	 * 1024 * 1024 is 6,291,456 bytes, over 5 MB.
	 */
	private static Uri video(String name, long bytes) throws Exception {
		File file = File.createTempFile(name, ".mp4");
		file.deleteOnExit();
		RandomAccessFile data = new RandomAccessFile(file, "rw");
		data.setLength(bytes);
		data.close();
		Gallery.FILES.put(name, file);
		return Uri.parse("content://gallery.test/video/" + name);
	}

	@Test
	public void anUploadedVideoOver5MbIsRefusedAndASmallerOneReplacesThePicture() throws Exception {
		// Registers Gallery under the authority gallery.test, which the URIs built by video use.
		Robolectric.setupContentProvider(Gallery.class, "gallery.test");
		EvvirelVideoGreetingActivity video = start(EvvirelVideoGreetingActivity.class, new Intent(application, EvvirelVideoGreetingActivity.class));
		// An image string is set first so the test can see it survive a refused video and be
		// cleared by an accepted one.
		application.setUploadedGreetingImage("c2VsZmll");

		video.findViewById(R.id.upload_video_txt).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(video).getNextStartedActivityForResult();
		// The pick intent targets the external video collection, but the result below hands back a
		// gallery.test URI.
		assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
		shadowOf(video).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(video("big", 6 * 1024 * 1024)));

		assertEquals("Please upload file less than 5MB.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("", application.getUploadedGreetingVideo());
		assertEquals("c2VsZmll", application.getUploadedGreetingImage());
		assertFalse(video.findViewById(R.id.preview_video).isShown());

		// The same pick intent is reused for a second result, this time a 3-byte file under the
		// limit.
		shadowOf(video).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(video("small", 3)));

		// trim drops any whitespace around the stored encoded string before it is compared.
		assertEquals("AAAA", application.getUploadedGreetingVideo().trim());
		assertEquals("", application.getUploadedGreetingImage());
		assertTrue(video.findViewById(R.id.preview_video).isShown());
	}

	/** A small picture file, as a camera or the gallery keeps it. */
	private static File png(String name) throws Exception {
		// Writes an 8x8 ARGB bitmap as a PNG at quality 100 into a temp file that is removed when
		// the JVM exits.
		File picture = File.createTempFile(name, ".png");
		picture.deleteOnExit();
		FileOutputStream out = new FileOutputStream(picture);
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return picture;
	}

	@Test
	public void aPictureOrVideoWithNoFilePathIsTakenOrRefusedWithoutACrash() throws Exception {
		Robolectric.setupContentProvider(Gallery.class, "gallery.test");
		EvvirelVideoGreetingActivity video = start(EvvirelVideoGreetingActivity.class, new Intent(application, EvvirelVideoGreetingActivity.class));
		// Only CLOUD gets a "cloud" entry, so query returns a null path for both URIs below, and
		// the picture is read through openFile.
		Gallery.CLOUD.put("cloud", png("cloud"));

		video.findViewById(R.id.upload_img_txt).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(video).getNextStartedActivityForResult();
		shadowOf(video).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.test/images/cloud")));
		assertTrue(video.findViewById(R.id.preview_image).isShown());
		assertFalse(application.getUploadedGreetingImage().isEmpty());

		video.findViewById(R.id.upload_video_txt).performClick();
		pick = shadowOf(video).getNextStartedActivityForResult();
		shadowOf(video).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.test/video/cloud")));
		// A video with no path is refused with a toast; the stored picture is left unchanged.
		assertEquals(video.getString(R.string.clonedoll_unknwpath_toast), ShadowToast.getTextOfLatestToast());
		assertEquals("", application.getUploadedGreetingVideo());
		assertFalse(application.getUploadedGreetingImage().isEmpty());
	}
}
