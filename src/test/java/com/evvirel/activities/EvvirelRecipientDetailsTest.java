/*
 * Exercises the recipient-choosing screens: picking a stored contact or typing a new one, name and
 * phone validation, the gift-for-myself path with its address form, and the newer recipient
 * screen. Each test builds the activity, acts on its views and idles. It then checks the cart
 * recipient held by the application, the contacts stored by the backend and the class of the next
 * started activity. That class shows whether the flow went on to the greeting card or straight to
 * the order summary.
 */
package com.evvirel.activities;

import static com.evvirel.ShopBackendRule.idle;
import static com.evvirel.ShopBackendRule.text;
import static com.evvirel.ShopBackendRule.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvirel.ShopBackendRule;
import com.evvirel.android.R;
import com.evvirel.application.EvvirelApplication;
import com.evvirel.bean.EvvirelContact;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The recipient screens, signed in as asha, with two of her evvirel contacts and a phone contact in
 * the local database.
 */
@RunWith(RobolectricTestRunner.class)
public class EvvirelRecipientDetailsTest {

	/**
	 * Annotated so JUnit wraps every test in the rule; tests read server-side contacts through it.
	 */
	@Rule
	public final ShopBackendRule backend = new ShopBackendRule();
	private final EvvirelApplication application = (EvvirelApplication) RuntimeEnvironment.getApplication();

	/**
	 * Runs before each test so every screen starts signed in with the same stored contacts: two
	 * evvirel contacts and one phone contact, as the icon test shows.
	 */
	@Before
	public void signIn() throws Exception {
		backend.launchAndSignIn("asha@example.com", "asha123");
		backend.storeContacts(ShopBackendRule.ASHAS_CONTACTS);
	}

	/**
	 * Builds the first recipient screen and idles so its contact list has loaded before rows are
	 * counted or picked.
	 */
	private EvvirelRecipientDetailsActivity open() {
		EvvirelRecipientDetailsActivity screen = Robolectric.buildActivity(EvvirelRecipientDetailsActivity.class).setup().visible().get();
		idle();
		return screen;
	}

	/**
	 * Clicks the row whose contact name equals name, through the ListView shadow so the item-click
	 * listener fires as on a tap, then idles. It throws AssertionError when no contact has that
	 * name.
	 */
	private static void pick(EvvirelRecipientDetailsActivity screen, String name) {
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((EvvirelContact) list.getAdapter().getItem(i)).getName().equals(name)) {
				shadowOf(list).performItemClick(i);
				idle();
				return;
			}
		}
		throw new AssertionError(name + " is not listed");
	}

	/**
	 * Class name of the next activity the screen started, or null when there is none; each call
	 * takes that intent off Robolectric's queue, so a second call sees the following one.
	 */
	private static String nextScreen(Activity screen) {
		Intent next = shadowOf(screen).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void aPickedContactIsUpdatedOnTheServerAndTheCardComesNext() throws Exception {
		EvvirelRecipientDetailsActivity screen = open();
		assertEquals(3, ((ListView) screen.findViewById(android.R.id.list)).getAdapter().getCount());

		// Picking fills name, email and phone. Editing the phone and proceeding pushes the new
		// number to the server's copy of the contact, puts it on the cart recipient and moves on
		// to the greeting card.
		pick(screen, "Meera Iyer");
		assertEquals("Meera Iyer", text(screen, R.id.contactName));
		assertEquals("meera@example.com", text(screen, R.id.contactEmail));
		assertEquals("9800000003", text(screen, R.id.contactPhone));
		type(screen, R.id.contactPhone, "9811111111");
		screen.findViewById(R.id.proceed_recipient).performClick();
		idle();

		assertEquals("9811111111", backend.serverContact("meera@example.com").getString("phone"));
		assertEquals("Meera Iyer", application.getEvvirelCart().getRecipient().getName());
		assertEquals("9811111111", application.getEvvirelCart().getRecipient().getPhone());
		assertEquals(EvvirelGreetingCardActivity.class.getName(), nextScreen(screen));
	}

	@Test
	public void aTypedInRecipientBecomesANewEvvirelContact() throws Exception {
		EvvirelRecipientDetailsActivity screen = open();
		type(screen, R.id.contactName, "Nila Das");
		type(screen, R.id.contactEmail, "nila@example.com");
		type(screen, R.id.contactPhone, "9800000009");

		// A name, email and phone not yet listed create an evvirel-type contact on the server, and
		// the cart recipient takes the email as its id.
		screen.findViewById(R.id.proceed_recipient).performClick();
		idle();

		JSONObject nila = backend.serverContact("nila@example.com");
		assertEquals("Nila Das", nila.getString("name"));
		assertEquals("evvirel", nila.getString("type"));
		EvvirelContact recipient = application.getEvvirelCart().getRecipient();
		assertEquals("nila@example.com", recipient.getId());
		assertEquals("evvirel", recipient.getType());
		assertEquals(EvvirelGreetingCardActivity.class.getName(), nextScreen(screen));
	}

	@Test
	public void aSurpriseGiftShowsTheSurpriseMessage() {
		EvvirelGiftTypesActivity types = ShopBackendRule.start(EvvirelGiftTypesActivity.class, new Intent(application, EvvirelGiftTypesActivity.class));
		// Choosing the surprise type and confirming on the gift types screen changes what the next
		// recipient screen shows: the surprise message and a "Shipping Details" heading.
		types.findViewById(R.id.img_surprise).performClick();
		types.findViewById(R.id.try_it_now).performClick();

		EvvirelRecipientDetailsActivity screen = open();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.surprise_msg).getVisibility());
		assertEquals("Shipping Details", text(screen, R.id.shippingDetailsheading));
	}

	@Test
	public void aRecipientNeedsANameAndATenDigitPhone() throws Exception {
		EvvirelRecipientDetailsActivity screen = open();
		// A phone contact's number loses its spaces and +91; it has no email to show.
		pick(screen, "Zoya Khan");
		assertEquals("9800000007", text(screen, R.id.contactPhone));
		assertEquals(View.GONE, screen.findViewById(R.id.contactEmail).getVisibility());

		// The checks run in order: name, then phone present, then phone valid. "98000" has only
		// five digits, so it fails as invalid, and none of the three clicks starts another screen.
		type(screen, R.id.contactName, "");
		screen.findViewById(R.id.proceed_recipient).performClick();
		assertEquals("Please enter the recipient's name", ShadowToast.getTextOfLatestToast());
		type(screen, R.id.contactName, "Zoya Khan");
		type(screen, R.id.contactPhone, "");
		screen.findViewById(R.id.proceed_recipient).performClick();
		assertEquals("Please enter the recipient's phone number", ShadowToast.getTextOfLatestToast());
		type(screen, R.id.contactPhone, "98000");
		screen.findViewById(R.id.proceed_recipient).performClick();
		assertEquals("Please enter a valid phone number", ShadowToast.getTextOfLatestToast());

		assertNull(nextScreen(screen));
	}

	@Test
	public void aGiftForMyselfNeedsTheAddressAndGoesStraightToTheSummary() throws Exception {
		EvvirelRecipientDetailsActivity screen = open();
		// Choosing myself fills in the sender's own name, email and phone and opens the address
		// form.
		screen.findViewById(R.id.rad_myself).performClick();
		assertEquals("Asha Rao", text(screen, R.id.contactName));
		assertEquals("asha@example.com", text(screen, R.id.contactEmail));
		assertEquals("9800000001", text(screen, R.id.contactPhone));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.recip_scrollview).getVisibility());

		type(screen, R.id.recip_fname, "Asha");
		type(screen, R.id.recip_lname, "Rao");
		type(screen, R.id.contactStreetAddress, "12 MG Road");
		type(screen, R.id.contactCity, "Pune");
		// With the postcode empty, proceed toasts and stays put. Once postcode and state are typed
		// it goes straight to the order summary without a greeting card; the sender phone is set
		// and no card is selected.
		screen.findViewById(R.id.proceed_recipient).performClick();
		assertEquals("Pincode is required", ShadowToast.getTextOfLatestToast());
		assertNull(nextScreen(screen));

		type(screen, R.id.contactPostcode, "411001");
		type(screen, R.id.contactState, "Maharashtra");
		screen.findViewById(R.id.proceed_recipient).performClick();
		idle();

		assertEquals(EvvirelOrderSummaryActivity.class.getName(), nextScreen(screen));
		EvvirelContact recipient = application.getEvvirelCart().getRecipient();
		assertEquals("Asha Rao", recipient.getName());
		assertEquals("Pune", recipient.getCity());
		assertEquals("411001", recipient.getPincode());
		assertEquals("9800000001", application.getEvvirelCart().getSender().getPhone());
		assertNull(application.getEvvirelCart().getSelectedGreetingCard());
	}

	@Test
	public void theDeliveryAddressTabSwitchesBetweenTheFormAndTheContacts() throws Exception {
		EvvirelRecipientDetailsActivity screen = open();
		View form = screen.findViewById(R.id.recip_scrollview);
		View list = screen.findViewById(android.R.id.list);

		// Each tap of show_shipping toggles between the address form and the contact list, hiding
		// one while the other shows.
		screen.findViewById(R.id.show_shipping).performClick();
		assertEquals(View.VISIBLE, form.getVisibility());
		assertEquals(View.GONE, list.getVisibility());
		screen.findViewById(R.id.show_shipping).performClick();
		assertEquals(View.GONE, form.getVisibility());
		assertEquals(View.VISIBLE, list.getVisibility());
	}

	@Test
	public void aGiftForMyselfWithTheAddressFormPutAwayKeepsMyNameAndGoesToTheSummary() throws Exception {
		EvvirelRecipientDetailsActivity screen = open();
		screen.findViewById(R.id.rad_myself).performClick();
		// the delivery address tab shows the form, a second tap puts it away
		screen.findViewById(R.id.show_shipping).performClick();
		screen.findViewById(R.id.show_shipping).performClick();
		// With the form put away, proceeding for myself passes despite the empty address fields
		// that blocked the previous test, and still reaches the summary with the sender's name.
		screen.findViewById(R.id.proceed_recipient).performClick();
		idle();

		assertEquals(EvvirelOrderSummaryActivity.class.getName(), nextScreen(screen));
		assertEquals("Asha Rao", application.getEvvirelCart().getRecipient().getName());
	}

	@Test
	public void theNewRecipientScreenGoesOnToTheCardAndAnEGiftNeedsTheAddress() throws Exception {
		// The contact handed over through the application is preselected; its phone "09800000002"
		// is shown and stored as "9800000002", without the leading zero.
		application.setEvvirelContact(new EvvirelContact("ravi@example.com", "Ravi Kumar", "ravi@example.com", "evvirel", "", "09800000002"));
		EvvirelRecipientDetailsActivityNew screen = Robolectric.buildActivity(EvvirelRecipientDetailsActivityNew.class).setup().visible().get();
		idle();

		screen.findViewById(R.id.proceed_recipient).performClick();
		idle();
		assertEquals(EvvirelGreetingCardActivity.class.getName(), nextScreen(screen));
		assertEquals("Ravi Kumar", application.getEvvirelCart().getRecipient().getName());
		assertEquals("9800000002", application.getEvvirelCart().getRecipient().getPhone());

		// Choosing e-gift makes the street address required, so the same proceed now toasts and
		// starts nothing.
		screen.findViewById(R.id.rad_egift).performClick();
		screen.findViewById(R.id.proceed_recipient).performClick();
		assertEquals("Street Address is required", ShadowToast.getTextOfLatestToast());
		assertNull(nextScreen(screen));
	}

	@Test
	public void theNewRecipientScreenListsEachContactWithItsOwnTypeIcon() throws Exception {
		application.setEvvirelContact(new EvvirelContact("ravi@example.com", "Ravi Kumar", "ravi@example.com", "evvirel", "", "09800000002"));
		EvvirelRecipientDetailsActivityNew screen = Robolectric.buildActivity(EvvirelRecipientDetailsActivityNew.class).setup().visible().get();
		idle();
		assertEquals("Ravi Kumar", text(screen, R.id.contactName));
		assertEquals("9800000002", text(screen, R.id.contactPhone));

		// Reaches the rows through the recycler's first child and that child's first child; these
		// casts depend on that nesting.
		ViewGroup rows = (ViewGroup) ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.contact_list_recycler)).getChildAt(0)).getChildAt(0);
		assertEquals(3, rows.getChildCount());
		// In this data the rows come in name order, the two evvirel contacts with gz_logo and the
		// phone contact with local. The name is the assertion message, so a failing row is
		// identified.
		int[] icons = { R.drawable.gz_logo, R.drawable.gz_logo, R.drawable.local };
		String[] names = { "Meera Iyer", "Ravi Kumar", "Zoya Khan" };
		for (int i = 0; i < 3; i++) {
			View row = rows.getChildAt(i);
			assertEquals(names[i], ((TextView) row.findViewById(R.id.contactName)).getText().toString());
			ImageView icon = (ImageView) row.findViewById(R.id.typeImage);
			assertEquals(names[i], icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
		}
	}
}
