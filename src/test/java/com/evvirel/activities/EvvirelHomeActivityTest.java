/*
 * Starts Home through ShopBackendRule.start and checks each strip it builds from the backend's
 * seed data: featured products, sizzling offers, coupons, promo banners, locally kept contacts,
 * the category filter drawer and upcoming birthdays. The titles helper reads strips child by
 * child. Clicks on a child are checked through the product or cart held by the shared application,
 * the next started activity, or the latest dialog. Tests that reshape backend state do so before
 * Home starts. The birthday tests also sign in through Home's social button and hand the login
 * screen's result back to Home.
 */
package com.evvirel.activities;

import static com.evvirel.ShopBackendRule.idle;
import static com.evvirel.ShopBackendRule.start;
import static com.evvirel.ShopBackendRule.text;
import static com.evvirel.ShopBackendRule.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.support.v4.widget.DrawerLayout;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.evvirel.ShopBackendRule;
import com.evvirel.android.R;
import com.evvirel.application.EvvirelApplication;
import com.evvirel.util.EvvirelUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Home's own strips through the real app against the shop backend stand-in: featured products,
 * sizzling offers, coupons, the promo banner and the upcoming birthdays.
 */
@RunWith(RobolectricTestRunner.class)
public class EvvirelHomeActivityTest {

	@Rule
	public final ShopBackendRule backend = new ShopBackendRule();
	private final EvvirelApplication application = (EvvirelApplication) RuntimeEnvironment.getApplication();

	/**
	 * Each call starts a fresh Home, which loads with the sign-in state in effect at that moment;
	 * a test that calls it twice gets two separate instances.
	 */
	private EvvirelHomeActivity home() {
		return start(EvvirelHomeActivity.class, new Intent(application, EvvirelHomeActivity.class));
	}

	/**
	 * Collects the text of the given view id from each direct child in display order. An empty
	 * strip gives an empty list.
	 */
	private static List<String> titles(ViewGroup strip, int id) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < strip.getChildCount(); i++) {
			titles.add(text(strip.getChildAt(i), id));
		}
		return titles;
	}

	@Test
	public void featuredProductsShowTheirPriceAndOpenTheirDetails() throws Exception {
		EvvirelHomeActivity home = home();
		ViewGroup featured = (ViewGroup) home.findViewById(R.id.featuredProductsLinearLayout);

		// The titles follow the order in the backend seed data. Clicking the child at index 2
		// picks the third product, whose id is 204.
		assertEquals(Arrays.asList("Red Rose Bouquet", "Dark Chocolate Box", "Photo Mug"), titles(featured, R.id.product_title));
		// The price is shown without decimals, as "799".
		assertEquals("799", text(featured.getChildAt(0), R.id.product_price));

		featured.getChildAt(2).performClick();

		assertEquals(EvvirelProductDetailsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertEquals("204", application.getSelectedEvvirelProduct().getProductId());
	}

	@Test
	public void sizzlingOffersShowAPercentOrAFlatDiscountWithTheirCode() throws Exception {
		// Backend edits have to come before home(), because Home reads this data while it loads.
		backend.find("products", "id", "203").put("image", "dark_choco");
		EvvirelHomeActivity home = home();
		ViewGroup offers = (ViewGroup) home.findViewById(R.id.sizzlingOffersLinearLayout);

		assertEquals(Arrays.asList("Lily Bouquet", "Dark Chocolate Box"), titles(offers, R.id.product_title));
		// A percent offer shows "%" with its value in discountValue, while a flat offer puts its
		// value in the separate discountValue1 view; each test checks the view its type uses.
		View percent = offers.getChildAt(0);
		assertEquals("%", text(percent, R.id.randp_symbol));
		assertEquals("15", text(percent, R.id.discountValue));
		assertEquals(View.VISIBLE, percent.findViewById(R.id.discountValue).getVisibility());
		assertEquals("LILY15", text(percent, R.id.offer_code));
		assertEquals("2099-12-31", text(percent, R.id.expirey));
		View flat = offers.getChildAt(1);
		assertEquals("50", text(flat, R.id.discountValue1));
		assertEquals(View.VISIBLE, flat.findViewById(R.id.discountValue1).getVisibility());
		assertEquals("` ", text(flat, R.id.randp_symbol));

		// Clicking an offer selects its product and also carries the offer's coupon code onto that
		// product.
		flat.performClick();
		assertEquals("203", application.getSelectedEvvirelProduct().getProductId());
		assertEquals("CHOCO50", application.getSelectedEvvirelProduct().getCouponCode());
	}

	@Test
	public void aSignedInUsersCouponsOpenTheirDetailsAndAGuestHasNone() throws Exception {
		EvvirelHomeActivity guestHome = home();
		// A guest Home, started before any sign-in, shows the no-coupons message. The message is
		// looked up from the content root rather than from a strip.
		assertEquals(application.getString(R.string.no_coupons_gifts), text(guestHome.findViewById(android.R.id.content), R.id.coupons_offers_message));

		backend.signIn("asha@example.com", "asha123");
		// Only the second Home, started after sign-in, loads the user's coupons; the guest
		// instance is left as it was.
		EvvirelHomeActivity home = home();
		ViewGroup coupons = (ViewGroup) home.findViewById(R.id.couponsOffersLinearLayout);
		assertEquals(Arrays.asList("Welcome 10%", "Flat 100", "Lilies 15%", "Chocolate 50"), titles(coupons, R.id.couponTitle));
		// The coupon at index 1 hides its expiry in the strip, yet its details dialog below still
		// shows the expiry date.
		assertEquals(View.GONE, coupons.getChildAt(1).findViewById(R.id.couponExpiry).getVisibility());

		coupons.getChildAt(1).performClick();

		Dialog details = ShadowDialog.getLatestDialog();
		assertEquals("Coupon Code: FLAT100", ((TextView) details.findViewById(R.id.couponCode)).getText().toString());
		assertEquals("Expires on: 2099-12-31", ((TextView) details.findViewById(R.id.couponExpiry)).getText().toString());
	}

	@Test
	public void thePromoBannersOpenTheirPagesInAWebView() throws Exception {
		EvvirelHomeActivity home = home();
		// isShown is true only when the banner and all of its ancestors are visible and attached
		// to a window.
		assertTrue(home.findViewById(R.id.promo_banner).isShown());
		assertTrue(home.findViewById(R.id.promo_banner2).isShown());

		home.findViewById(R.id.promo_banner).performClick();
		WebView page = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.popup_web);
		// Both page URLs are built from backend.getUrl() plus a fixed path, so the WebView loads
		// pages from the backend's base address.
		assertEquals(backend.getUrl() + "web/offers.html", shadowOf(page).getLastLoadedUrl());

		home.findViewById(R.id.promo_banner2).performClick();
		page = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.popup_web);
		assertEquals(backend.getUrl() + "web/freelove.html", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void openingHomeSignedInKeepsTheBackendContactsLocally() throws Exception {
		// The contacts are stored in the backend before Home starts, and starting Home writes them
		// locally.
		backend.launchAndSignIn("asha@example.com", "asha123");
		backend.storeContacts(ShopBackendRule.ASHAS_CONTACTS);
		home();
		List<String> names = new ArrayList<String>();
		for (String contact : backend.localContacts()) {
			// The contact name is the part of each stored entry that comes before the first '|'.
			// The expected list is in alphabetical order.
			names.add(contact.substring(0, contact.indexOf('|')));
		}
		assertEquals(Arrays.asList("Meera Iyer", "Priya Shah", "Ravi Kumar", "Zoya Khan"), names);
	}

	/** Signs Asha in through Home's social button and hands Home the login's result. */
	private void signInFromTheSocialButton(EvvirelHomeActivity home) {
		// The social button starts the login screen for a result; the test expects request code
		// 40.
		home.findViewById(R.id.login_with_FB).performClick();
		ShadowActivity.IntentForResult forLogin = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(40, forLogin.requestCode);
		// The login screen is started from the same intent Home sent, so it sees Home's extras.
		EvvirelLoginActivity login = start(EvvirelLoginActivity.class, forLogin.intent);
		((EditText) login.findViewById(R.id.login_email)).setText("asha@example.com");
		((EditText) login.findViewById(R.id.login_password)).setText("asha123");
		login.findViewById(R.id.login_submit).performClick();
		idle();
		// receiveResult hands Home the login's result code and intent, the way the framework would
		// when login returns. The idle() that follows lets Home's follow-up loading finish.
		shadowOf(home).receiveResult(forLogin.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		idle();
	}

	@Test
	public void aSocialSignInWithNoUpcomingBirthdaysStopsTheSpinner() throws Exception {
		// Empties the contacts of the first user record, the account signed in below, so no
		// birthday can be found.
		backend.state().getJSONArray("users").getJSONObject(0).put("contacts", new JSONArray());
		// The birthday tests run with the Facebook preference on, written before Home starts so
		// Home reads it on load.
		application.getSharedPreferences("ELDPrefsFile", 0).edit().putBoolean("eld_is_fb_on", true).commit();
		EvvirelHomeActivity home = home();
		signInFromTheSocialButton(home);

		assertEquals(0, ((ViewGroup) home.findViewById(R.id.birthdaysLinearLayout)).getChildCount());
		// Even with nothing to show, the strip stays empty and the spinner must end up GONE.
		assertEquals(View.GONE, home.findViewById(R.id.birthdays_progressbar).getVisibility());
	}

	@Test
	public void theFilterDrawersCategoryRowsPassOverFreeLove() throws Exception {
		// Moves the last category to the front. It is removed, placed first in a new array, and
		// the rest are appended in their original order.
		JSONArray categories = backend.state().getJSONArray("categories");
		JSONObject freeLove = (JSONObject) categories.remove(categories.length() - 1);
		assertEquals("FREE LOVE", freeLove.getString("categories_name"));
		backend.state().put("categories", new JSONArray().put(freeLove));
		for (int i = 0; i < categories.length(); i++) {
			backend.state().getJSONArray("categories").put(categories.get(i));
		}
		EvvirelHomeActivity home = home();
		home.findViewById(R.id.llHomeFilter).performClick();
		ExpandableListView drawer = (ExpandableListView) home.findViewById(R.id.right_drawer);

		// The adapter's first child row of group 0 is built and clicked directly. With the moved
		// category now first, the expected label "Flowers" shows the row skips over it.
		application.getFilterAdapter().getChildView(0, 0, false, null, drawer).performClick();
		((DrawerLayout) home.findViewById(R.id.drawer_layout)).closeDrawer(drawer);

		assertEquals("Flowers", ((TextView) home.findViewById(R.id.shopByCategory)).getText().toString());
	}

	@Test
	public void signingInFromTheSocialButtonWithFacebookOnShowsTheUpcomingBirthdays() throws Exception {
		// The birthday is set to tomorrow at run time. MONTH is zero-based, hence the +1, and bday
		// is written day/month/year without padding, for example 5/3/1990 for 5 March.
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		int day = tomorrow.get(Calendar.DAY_OF_MONTH);
		int month = tomorrow.get(Calendar.MONTH) + 1;
		JSONObject kiran = new JSONObject().put("name", "Kiran Das").put("email", "kiran@example.com").put("type", "evvirel")
				.put("bday", day + "/" + month + "/1990").put("phone", "9800000077").put("id", "kiran@example.com");
		JSONArray users = backend.state().getJSONArray("users");
		users.getJSONObject(0).put("contacts", new JSONArray().put(kiran));
		application.getSharedPreferences("ELDPrefsFile", 0).edit().putBoolean("eld_is_fb_on", true).commit();
		EvvirelHomeActivity home = home();
		signInFromTheSocialButton(home);

		ViewGroup birthdays = (ViewGroup) home.findViewById(R.id.birthdaysLinearLayout);
		assertEquals(1, birthdays.getChildCount());
		View row = birthdays.getChildAt(0);
		assertEquals("Kiran Das", text(row, R.id.contact_name));
		// The expected label is the month name from EvvirelUtilities.getMonth, then a space and
		// the day; for 5 March that is getMonth(3) followed by " 5".
		assertEquals(EvvirelUtilities.getMonth(month) + " " + day, text(row, R.id.contact_birthday));
		assertEquals("Birthday", text(row, R.id.contact_occasion));
		// Drains every intent already queued, so the next read returns only the intent started by
		// the row click.
		while (shadowOf(home).getNextStartedActivity() != null) {
			continue;
		}
		row.performClick();
		assertEquals(EvvirelProductListingActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		// Clicking a birthday row opens the product listing with that contact already set as the
		// cart's recipient.
		assertEquals("Kiran Das", application.getEvvirelCart().getRecipient().getName());
	}
}
