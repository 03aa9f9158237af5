/*
 * Tests the phone-contacts switch in the home activity's options dialog against an in-memory
 * address book. signIn registers a ContentProvider under the contacts authority that answers from
 * addressBook, then launches and signs in through ShopBackendRule. Each test fills addressBook,
 * and switchPhoneContactsOn seeds the local table, flips the switch and idles until the import has
 * run. The assertions compare the local rows, the switch state and the menu manager's
 * connected-networks string.
 */
package com.evvirel.business;

import static com.evvirel.ShopBackendRule.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.CompoundButton;

import com.evvirel.ShopBackendRule;
import com.evvirel.activities.EvvirelHomeActivity;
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
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

/**
 * The menu's phone contacts switch, reading the device's address book (a small contacts provider
 * registered here) into the local contacts table.
 */
@RunWith(RobolectricTestRunner.class)
public class EvvirelLocalContactsManagerTest {

	@Rule
	public final ShopBackendRule backend = new ShopBackendRule();
	private final EvvirelApplication application = (EvvirelApplication) RuntimeEnvironment.getApplication();
	/** id, name, phones, emails of each contact in the address book. */
	private final List<String[][]> addressBook = new ArrayList<String[][]>();

	@Before
	public void signIn() throws Exception {
		// Registered under ContactsContract.AUTHORITY, so every contacts query the app makes
		// during a test is answered from addressBook.
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
			@Override
			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				// The top-level contacts query returns one row per entry. HAS_PHONE_NUMBER is 1
				// only when the entry's phone array is non-empty, so an entry without phones
				// reports 0.
				if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
					MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
							ContactsContract.Contacts.HAS_PHONE_NUMBER });
					for (String[][] contact : addressBook) {
						c.addRow(new Object[] { contact[0][0], contact[0][1], contact[1].length > 0 ? "1" : "0" });
					}
					return c;
				}
				// Any other URI is taken as a data query: the phone URI yields the entry's phones
				// and anything else yields its emails. Rows are matched on the first selection
				// argument, so the app must pass the contact id there. Both kinds are served under
				// Phone.NUMBER, the shared data1 column.
				boolean phones = uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
				MatrixCursor c = new MatrixCursor(new String[] { "contact_id", ContactsContract.CommonDataKinds.Phone.NUMBER });
				for (String[][] contact : addressBook) {
					if (contact[0][0].equals(args[0])) {
						for (String value : contact[phones ? 1 : 2]) {
							c.addRow(new Object[] { contact[0][0], value });
						}
					}
				}
				return c;
			}

			@Override
			public boolean onCreate() {
				return true;
			}

			@Override
			public String getType(Uri uri) {
				return null;
			}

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
		});

		// Each test starts with the user already signed in.
		backend.launchAndSignIn("asha@example.com", "asha123");
	}

	/**
	 * Opens the home screen, seeds the local table, taps the phone switch in the options dialog
	 * and idles until the import has run. The switch is returned so callers can check whether it
	 * stayed on.
	 */
	private CompoundButton switchPhoneContactsOn() throws Exception {
		EvvirelHomeActivity home = Robolectric.buildActivity(EvvirelHomeActivity.class).setup().visible().get();
		idle();
		// What the table holds from before: an old phone contact and an evvirel one.
		backend.storeContacts(new String[] { "9800000099", "Old Number", "", "phone", "", "9800000099" },
				new String[] { "ravi@example.com", "Ravi Kumar", "ravi@example.com", "evvirel", "", "" });
		// The options item opens a dialog, and the switch is looked up in the latest dialog shown.
		shadowOf(home).clickMenuItem(R.id.options);
		CompoundButton phone = (CompoundButton) ShadowDialog.getLatestDialog().findViewById(R.id.menu_phone);
		phone.performClick();
		idle();
		return phone;
	}

	@Test
	public void thePhoneSwitchReplacesThePhoneContactsWithTheAddressBooks() throws Exception {
		// The first entry has two phones and two emails, the second has one phone and no email,
		// and the third has no phone at all.
		addressBook.add(new String[][] { { "1", "Zoya Khan" }, { "+91 98000 00007", "022 2345 6789" }, { "zoya@example.com", "zk@example.com" } });
		addressBook.add(new String[][] { { "2", "Kabir Sen" }, { "9800000008" }, {} });
		addressBook.add(new String[][] { { "3", "No Phone" }, {}, { "np@example.com" } });

		CompoundButton phone = switchPhoneContactsOn();

		// Rows come back in name order. The old phone row is replaced and the evvirel row kept.
		// The entry without a phone is left out, and only the first phone and first email of an
		// entry are stored.
		assertEquals(Arrays.asList("Kabir Sen||phone||9800000008|9800000008", "Ravi Kumar|ravi@example.com|evvirel|||ravi@example.com",
				"Zoya Khan|zoya@example.com|phone||+91 98000 00007|+91 98000 00007"), backend.localContacts());
		assertTrue(phone.isChecked());
		// A successful import marks phone, quoted, as a connected network.
		assertEquals("'phone'", application.getEvvirelMenuManager().getConnectedNetworksAsQuotedString());
	}

	@Test
	public void anEmptyAddressBookKeepsTheOldRowsAndLeavesTheSwitchOff() throws Exception {
		// addressBook stays empty here.
		CompoundButton phone = switchPhoneContactsOn();

		// With nothing imported, the old phone row is not removed, the switch springs back off and
		// no network is marked connected.
		assertEquals(Arrays.asList("Old Number||phone||9800000099|9800000099", "Ravi Kumar|ravi@example.com|evvirel|||ravi@example.com"),
				backend.localContacts());
		assertFalse(phone.isChecked());
		assertEquals("", application.getEvvirelMenuManager().getConnectedNetworksAsQuotedString());
	}
}
