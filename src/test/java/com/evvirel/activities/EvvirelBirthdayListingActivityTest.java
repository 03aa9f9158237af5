package com.evvirel.activities;

import static com.evvirel.ShopBackendRule.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evvirel.ShopBackendRule;
import com.evvirel.android.R;
import com.evvirel.application.EvvirelApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The birthday list, signed in as asha, whose backend contacts have two evvirel birthdays and a
 * Facebook one.
 */
@RunWith(RobolectricTestRunner.class)
public class EvvirelBirthdayListingActivityTest {

	@Rule
	public final ShopBackendRule backend = new ShopBackendRule();
	private final EvvirelApplication application = (EvvirelApplication) RuntimeEnvironment.getApplication();

	@Before
	public void signIn() throws Exception {
		// Starting the launcher first creates the contacts database; the sign-in then asserts that
		// the application holds a non-empty auth token.
		backend.launchAndSignIn("asha@example.com", "asha123");
	}

	private static List<String> rows(EvvirelBirthdayListingActivity screen) {
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		List<String> rows = new ArrayList<String>();
		// The null check makes a screen whose adapter was never set read as zero rows rather than
		// failing.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			// Each row is built with a null convert view, so this works whether or not the list
			// has laid out its children.
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.contact_name)).getText() + "|"
					+ ((TextView) row.findViewById(R.id.contact_birthday)).getText() + "|"
					+ ((TextView) row.findViewById(R.id.contact_occasion)).getText());
		}
		return rows;
	}

	private EvvirelBirthdayListingActivity open() {
		EvvirelBirthdayListingActivity screen = Robolectric.buildActivity(EvvirelBirthdayListingActivity.class).setup().get();
		// The rule runs requests inline, but their results are posted to the main looper, so this
		// idle is what fills the list.
		idle();
		return screen;
	}

	@Test
	public void homesBirthdaysListsThemByMonthNameAndATapPicksTheRecipient() throws Exception {
		// The flag is set before the home screen is built, so the listing it leads to asks for the
		// third birthday as well.
		application.getEvvirelMenuManager().facebookConnected(true);
		EvvirelHomeActivity home = Robolectric.buildActivity(EvvirelHomeActivity.class).setup().visible().get();
		idle();
		home.findViewById(R.id.birthdays).performClick();
		Intent started = shadowOf(home).getNextStartedActivity();
		// The listing is built from the intent the home button started, so it gets whatever extras
		// home put on it.
		EvvirelBirthdayListingActivity screen = Robolectric.buildActivity(EvvirelBirthdayListingActivity.class, started).setup().get();
		idle();

		// The rows keep the backend's order and are not sorted by date: January 3 follows February
		// 14.
		assertEquals(Arrays.asList("Ravi Kumar|February 14|Birthday", "Meera Iyer|January 3|Birthday", "Priya Shah|July 21|Birthday"), rows(screen));
		assertEquals(View.GONE, screen.findViewById(R.id.updatingLayout).getVisibility());

		// Position 1 is the second row, which the checks below expect to become the cart's
		// recipient before the screen finishes and starts the product listing.
		shadowOf((ListView) screen.findViewById(android.R.id.list)).performItemClick(1);

		assertTrue(screen.isFinishing());
		assertEquals("Meera Iyer", application.getEvvirelCart().getRecipient().getName());
		assertEquals("meera@example.com", application.getEvvirelCart().getRecipient().getEmail());
		assertEquals(EvvirelProductListingActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void facebookBirthdaysAreAskedForOnlyWhileFacebookIsConnected() throws Exception {
		EvvirelBirthdayListingActivity screen = open();
		assertEquals("Select contacts from the menu", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Ravi Kumar|February 14|Birthday", "Meera Iyer|January 3|Birthday"), rows(screen));

		application.getEvvirelMenuManager().facebookConnected(true);
		// A freshly opened screen lists all three once the flag is set.
		assertEquals(3, rows(open()).size());
	}

	@Test
	public void aRefusedRequestLeavesTheListEmptyAndStopsWaiting() throws Exception {
		application.setEldAuthToken("expired");

		EvvirelBirthdayListingActivity screen = open();

		assertEquals(0, rows(screen).size());
		assertEquals(View.GONE, screen.findViewById(R.id.updatingLayout).getVisibility());
	}
}
