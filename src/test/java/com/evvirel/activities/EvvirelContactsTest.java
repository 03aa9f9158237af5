/*
 * Exercises the contact list and the add and edit contact screen against the backend rule, with
 * each test starting signed in and with a stored set of contacts. Rows are read by asking the
 * list's adapter for views directly and compared as name, email, phone and birthday joined with
 * bars, while saves are checked both in the server's copy and in the local store. Request and
 * result codes link the screens, and a finished editor's result is handed back to the list with
 * receiveResult, as returning to it would. idle() after clicks lets background requests and their
 * callbacks finish before anything is asserted.
 */
package com.evvirel.activities;

import static com.evvirel.ShopBackendRule.idle;
import static com.evvirel.ShopBackendRule.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evvirel.ShopBackendRule;
import com.evvirel.android.R;
import com.evvirel.application.EvvirelApplication;
import com.evvirel.bean.EvvirelContact;
import com.evvirel.constants.EvvirelConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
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
 * The contact list and the add/edit contact screen, signed in as asha, with two of her evvirel
 * contacts and a phone contact in the local database.
 */
@RunWith(RobolectricTestRunner.class)
public class EvvirelContactsTest {

	/**
	 * A new rule instance comes with each test object, so deletions and saves in one test do not
	 * leak into the next.
	 */
	@Rule
	public final ShopBackendRule backend = new ShopBackendRule();
	private final EvvirelApplication application = (EvvirelApplication) RuntimeEnvironment.getApplication();

	@Before
	public void signIn() throws Exception {
		// Runs before every test, so each one opens the list with the same three stored contacts
		// and both contact sources marked connected.
		backend.launchAndSignIn("asha@example.com", "asha123");
		backend.storeContacts(ShopBackendRule.ASHAS_CONTACTS);
		application.getEvvirelMenuManager().evvirelContactsConnected(true);
		application.getEvvirelMenuManager().localContactsConnected(true);
	}

	private EvvirelContactsListingActivity openList(Intent intent) {
		// visible() attaches the window so row and button clicks reach real listeners; idle() lets
		// the list finish loading before rows are read.
		EvvirelContactsListingActivity list = Robolectric.buildActivity(EvvirelContactsListingActivity.class, intent).setup().visible().get();
		idle();
		return list;
	}

	private Intent listIntent() {
		return new Intent(application, EvvirelContactsListingActivity.class);
	}

	private static ListView listOf(EvvirelContactsListingActivity list) {
		return (ListView) list.findViewById(android.R.id.list);
	}

	/**
	 * Empty fields leave adjacent bars, so a contact with only a phone number reads as name, two
	 * bars, number and a trailing bar.
	 */
	private static List<String> rows(EvvirelContactsListingActivity list) {
		ListView view = listOf(list);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			View row = view.getAdapter().getView(i, null, view);
			rows.add(((TextView) row.findViewById(R.id.contactName)).getText() + "|"
					+ ((TextView) row.findViewById(R.id.contactEmail)).getText() + "|"
					+ ((TextView) row.findViewById(R.id.contactPhone)).getText() + "|"
					+ ((TextView) row.findViewById(R.id.contactBday)).getText());
		}
		return rows;
	}

	private static View row(EvvirelContactsListingActivity list, int position) {
		ListView view = listOf(list);
		return view.getAdapter().getView(position, null, view);
	}

	/**
	 * setText replaces the whole text, so each call filters on exactly the given string.
	 */
	private void search(EvvirelContactsListingActivity list, String text) throws Exception {
		((EditText) list.findViewById(R.id.inputSearch)).setText(text);
		// The adapter's filter runs on its own thread and publishes on the main looper.
		for (int i = 0; i < 100; i++) {
			Thread.sleep(20);
			idle();
		}
	}

	private EvvirelEditContactActivity openEditor(ShadowActivity.IntentForResult started) {
		// Building the editor from the intent the list started for result keeps the extras the
		// list put on it, such as the add flag.
		EvvirelEditContactActivity editor = Robolectric.buildActivity(EvvirelEditContactActivity.class, started.intent).setup().visible().get();
		idle();
		return editor;
	}

	private static AlertDialog save(EvvirelEditContactActivity editor) {
		editor.findViewById(R.id.ecSave).performClick();
		idle();
		// The outcome of a save, success or failure, is read as the message of the latest alert
		// dialog.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String messageOf(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void theListShowsTheStoredContactsAndATapMakesOneTheRecipient() throws Exception {
		EvvirelContactsListingActivity list = openList(listIntent());

		assertEquals(Arrays.asList("Meera Iyer|meera@example.com|9800000003|3/1/1992", "Ravi Kumar|ravi@example.com|9800000002|14/2/1990",
				"Zoya Khan||+91 98000 00007|"), rows(list));
		// In the plain list the tick box is invisible, unlike in email mode.
		assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.contactCheckBox).getVisibility());

		// Tapping a row picks that contact: the list finishes with result code 19 and sets it both
		// as the cart's recipient and as the application's current contact.
		shadowOf(listOf(list)).performItemClick(1);

		assertTrue(list.isFinishing());
		assertEquals(19, shadowOf(list).getResultCode());
		assertEquals("Ravi Kumar", application.getEvvirelCart().getRecipient().getName());
		assertEquals("ravi@example.com", application.getEvvirelContact().getEmail());
	}

	@Test
	public void searchNarrowsByNamePrefixAndWidensAgainWhenTextIsRemoved() throws Exception {
		EvvirelContactsListingActivity list = openList(listIntent());

		// Search matches the start of the name, so "r" finds only the contact whose name begins
		// with R, not one that merely contains an r.
		search(list, "r");
		assertEquals(1, rows(list).size());
		assertTrue(rows(list).get(0).startsWith("Ravi Kumar|"));
		// "RX" matches nothing, which shows that a miss after a hit does not keep the earlier
		// rows.
		search(list, "RX");
		assertEquals(0, rows(list).size());
		search(list, "m");
		assertEquals(1, rows(list).size());
		assertTrue(rows(list).get(0).startsWith("Meera Iyer|"));
		// Clearing the text brings back all three contacts.
		search(list, "");
		assertEquals(3, rows(list).size());

		// a letter put in mid-word matches against every contact again
		search(list, "rv");
		assertEquals(0, rows(list).size());
		((EditText) list.findViewById(R.id.inputSearch)).getText().insert(1, "a");
		search(list, "rav");
		assertEquals(1, rows(list).size());
		assertTrue(rows(list).get(0).startsWith("Ravi Kumar|"));
	}

	@Test
	public void choosingAPayeeGoesToThePayeeNotTheCart() throws Exception {
		// The select_payee extra routes the pick to the application's payee and leaves the cart's
		// recipient null.
		EvvirelContactsListingActivity list = openList(listIntent().putExtra("select_payee", true));

		shadowOf(listOf(list)).performItemClick(2);

		assertEquals(19, shadowOf(list).getResultCode());
		assertEquals("Zoya Khan", application.getPayeeContact().getName());
		assertEquals(null, application.getEvvirelCart().getRecipient());
	}

	@Test
	public void inEmailModeOnlyContactsWithAnEmailAreTickedAndHandedBack() throws Exception {
		EvvirelContactsListingActivity list = openList(listIntent().putExtra("email", true));

		// Email mode leaves out the contact that has no email, so two of the three rows remain.
		assertEquals(2, rows(list).size());
		View meera = row(list, 0);
		assertEquals(View.VISIBLE, meera.findViewById(R.id.contactCheckBox).getVisibility());
		assertEquals(View.GONE, meera.findViewById(R.id.deleteContact).getVisibility());
		assertEquals(View.GONE, meera.findViewById(R.id.editContact).getVisibility());
		// The first row is ticked once and the second three times; an odd number of toggles leaves
		// both ticked, so both emails are handed back.
		meera.findViewById(R.id.contactCheckBox).performClick();
		View ravi = row(list, 1);
		ravi.findViewById(R.id.contactCheckBox).performClick();
		ravi.findViewById(R.id.contactCheckBox).performClick();
		ravi.findViewById(R.id.contactCheckBox).performClick();
		// a row tap in email mode picks nobody
		shadowOf(listOf(list)).performItemClick(0);
		assertFalse(list.isFinishing());

		// Done finishes with result code 19 and returns the ticked emails joined by commas in the
		// emails extra.
		list.findViewById(R.id.contactDone).performClick();

		assertTrue(list.isFinishing());
		assertEquals(19, shadowOf(list).getResultCode());
		assertEquals("meera@example.com,ravi@example.com", shadowOf(list).getResultIntent().getStringExtra("emails"));
	}

	@Test
	public void deletingAContactRemovesItHereAndOnTheServer() throws Exception {
		EvvirelContactsListingActivity list = openList(listIntent());

		row(list, 1).findViewById(R.id.deleteContact).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The negative button cancels: after idle the local store still holds all three contacts.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(3, backend.localContacts().size());
		// show() reopens the same confirm dialog so its positive button can now be clicked.
		confirm.show();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		assertEquals("Contact deleted", ShadowToast.getTextOfLatestToast());
		assertEquals(null, backend.serverContact("ravi@example.com"));
		assertEquals(Arrays.asList("Meera Iyer|meera@example.com|9800000003|3/1/1992", "Zoya Khan||+91 98000 00007|"), rows(list));

		// A phone contact is found by its number, here and in the request.
		row(list, 1).findViewById(R.id.deleteContact).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Arrays.asList("Meera Iyer|meera@example.com|9800000003|3/1/1992"), rows(list));
		// Each local row reads name, email, type, birthday, phone and id, joined with bars; only
		// the contact with an email is left.
		assertEquals(Arrays.asList("Meera Iyer|meera@example.com|evvirel|3/1/1992|9800000003|meera@example.com"), backend.localContacts());
	}

	@Test
	public void deletingAFacebookFriendKeepsTheOtherFriendsWithoutAnEmail() throws Exception {
		// Stores one contact plus two friends whose id is a numeric string, whose type is "fb",
		// and whose email is empty.
		backend.storeContacts(ShopBackendRule.ASHAS_CONTACTS[0], new String[] { "100001562088431", "Anil Menon", "", "fb", "", "" },
				new String[] { "100002743190567", "Priya Nair", "", "fb", "", "" });
		EvvirelContactsListingActivity list = openList(listIntent());

		// Both friends share an empty email, so the delete must single out the tapped one by
		// something else; only that one disappears and the other friend stays.
		row(list, 0).findViewById(R.id.deleteContact).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		assertEquals(Arrays.asList("Priya Nair||fb|||100002743190567", "Ravi Kumar|ravi@example.com|evvirel|14/2/1990|9800000002|ravi@example.com"),
				backend.localContacts());
	}

	@Test
	public void addingAContactSavesItOnTheServerAndTheListShowsIt() throws Exception {
		EvvirelContactsListingActivity list = openList(listIntent());
		list.findViewById(R.id.addContact).performClick();
		ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
		// Adding is started with request code 14, and a new contact's editor labels its type as an
		// Evvirel Contact.
		assertEquals(14, started.requestCode);
		EvvirelEditContactActivity editor = openEditor(started);
		assertEquals("Evvirel Contact", ((TextView) editor.findViewById(R.id.contactType)).getText().toString());

		type(editor, R.id.contactName, "Nila Das");
		type(editor, R.id.contactEmail, "nila@example.com");
		type(editor, R.id.contactPhone, "9800000009");
		editor.findViewById(R.id.contactBday).performClick();
		// The birthday picker is shown through a fragment, so pending transactions are run for its
		// dialog to exist before it is looked up.
		editor.getSupportFragmentManager().executePendingTransactions();
		idle();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so (1994, 4, 9) is 9 May, shown and stored as
		// "9/5/1994".
		picker.updateDate(1994, 4, 9);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("9/5/1994", ((TextView) editor.findViewById(R.id.contactBday)).getText().toString());
		AlertDialog done = save(editor);

		assertEquals("Contact saved", messageOf(done));
		JSONObject nila = backend.serverContact("nila@example.com");
		assertEquals("Nila Das", nila.getString("name"));
		assertEquals("evvirel", nila.getString("type"));
		assertEquals("9/5/1994", nila.getString("bday"));
		// A newly added contact's id is its email address.
		assertEquals("nila@example.com", nila.getString("id"));
		assertTrue(backend.localContacts().contains("Nila Das|nila@example.com|evvirel|9/5/1994|9800000009|nila@example.com"));

		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(editor.isFinishing());
		// Closing the success dialog finishes the editor with result code 15 for an added contact.
		assertEquals(15, shadowOf(editor).getResultCode());
		shadowOf(list).receiveResult(started.intent, 15, shadowOf(editor).getResultIntent());
		idle();
		// After the result is passed back, the list reloads and shows the new contact at index 1.
		assertEquals("Nila Das|nila@example.com|9800000009|9/5/1994", rows(list).get(1));
	}

	@Test
	public void editingAContactSendsItsOldEmailAndReplacesTheStoredRow() throws Exception {
		EvvirelContactsListingActivity list = openList(listIntent());
		row(list, 0).findViewById(R.id.editContact).performClick();
		ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
		// Editing is started with request code 16, and the editor is prefilled from the chosen
		// contact.
		assertEquals(16, started.requestCode);
		EvvirelEditContactActivity editor = openEditor(started);
		assertEquals("Meera Iyer", ((EditText) editor.findViewById(R.id.contactName)).getText().toString());
		assertEquals("Evvirel", ((TextView) editor.findViewById(R.id.contactType)).getText().toString());

		type(editor, R.id.contactEmail, "meera.iyer@example.com");
		AlertDialog done = save(editor);

		assertEquals("Contact saved", messageOf(done));
		// The server entry moves from the old email to the new one, and the server still holds
		// three contacts.
		assertEquals(null, backend.serverContact("meera@example.com"));
		assertEquals("Meera Iyer", backend.serverContact("meera.iyer@example.com").getString("name"));
		assertEquals(3, backend.serverContacts().length());
		// The local row gets the new email but keeps the old email as its id, and no extra row is
		// added.
		assertTrue(backend.localContacts().contains("Meera Iyer|meera.iyer@example.com|evvirel|3/1/1992|9800000003|meera@example.com"));
		assertEquals(3, backend.localContacts().size());

		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Closing the success dialog after an edit finishes with result code 17 instead of the 15
		// used for adding.
		assertEquals(17, shadowOf(editor).getResultCode());
		shadowOf(list).receiveResult(started.intent, 17, shadowOf(editor).getResultIntent());
		idle();
		assertEquals("Meera Iyer|meera.iyer@example.com|9800000003|3/1/1992", rows(list).get(0));
	}

	@Test
	public void editingAPhoneContactStoresItOnTheServerUnderItsNumber() throws Exception {
		application.setEvvirelContact(new EvvirelContact("9800000007", "Zoya Khan", "", "phone", "", "9800000007"));
		// Built without an intent, the editor edits the application's current contact, here a
		// phone contact whose id is its number.
		EvvirelEditContactActivity editor = Robolectric.buildActivity(EvvirelEditContactActivity.class).setup().get();
		// A phone contact's number cannot be changed in the editor.
		assertFalse(editor.findViewById(R.id.contactPhone).isEnabled());
		assertEquals("Phone", ((TextView) editor.findViewById(R.id.contactType)).getText().toString());

		type(editor, R.id.contactEmail, "zoya@example.com");
		AlertDialog done = save(editor);

		assertEquals("Contact saved", messageOf(done));
		assertEquals("phone", backend.serverContact("zoya@example.com").getString("type"));
		// On the server the contact is found by its new email but keeps its type and keeps its
		// number as its id.
		assertEquals("9800000007", backend.serverContact("zoya@example.com").getString("id"));
	}

	@Test
	public void invalidInputIsRefusedBeforeAnyRequest() throws Exception {
		// A snapshot of the server's contacts, compared at the end to show that no refused save
		// sent anything.
		String before = backend.serverContacts().toString();
		EvvirelEditContactActivity adder = Robolectric.buildActivity(EvvirelEditContactActivity.class,
				new Intent(application, EvvirelEditContactActivity.class).putExtra("addContact", true)).setup().get();
		// Checks run in a fixed order: a name first, then an email or phone, then a valid email,
		// each refusal shown as a toast.
		adder.findViewById(R.id.ecSave).performClick();
		assertEquals("Please enter a name", ShadowToast.getTextOfLatestToast());
		type(adder, R.id.contactName, "Nila Das");
		adder.findViewById(R.id.ecSave).performClick();
		assertEquals("Please enter an email address or phone number", ShadowToast.getTextOfLatestToast());
		type(adder, R.id.contactEmail, "nila@example");
		adder.findViewById(R.id.ecSave).performClick();
		assertEquals("Please enter a valid email address", ShadowToast.getTextOfLatestToast());

		// This contact's phone is five digits, which is refused as invalid.
		application.setEvvirelContact(new EvvirelContact("ravi@example.com", "Ravi Kumar", "ravi@example.com", "evvirel", "", "98000"));
		EvvirelEditContactActivity editor = Robolectric.buildActivity(EvvirelEditContactActivity.class).setup().get();
		editor.findViewById(R.id.ecSave).performClick();
		assertEquals("Please enter a valid phone number", ShadowToast.getTextOfLatestToast());

		// idle() runs anything queued, so an unchanged server list afterwards means no request was
		// made.
		idle();
		assertEquals(before, backend.serverContacts().toString());
		assertEquals(3, backend.localContacts().size());
	}

	@Test
	public void aSaveThatCannotReachTheServerIsNotShownAsSaved() throws Exception {
		// Points the server URL at port 1, or 2 if the backend itself is on port 1, so the save
		// cannot reach the backend.
		EvvirelConstants.SERVER_URL = "http://localhost:" + (backend.getPort() == 1 ? 2 : 1) + "/";
		EvvirelEditContactActivity adder = Robolectric.buildActivity(EvvirelEditContactActivity.class,
				new Intent(application, EvvirelEditContactActivity.class).putExtra("addContact", true)).setup().get();
		type(adder, R.id.contactName, "Nila Das");
		type(adder, R.id.contactEmail, "nila@example.com");

		// A failed add shows the app's not-saved string instead of the success message.
		assertEquals(application.getString(R.string.editcontact_contnotsavd), messageOf(save(adder)));

		// a phone contact's update says it failed and takes its spinner away
		application.setEvvirelContact(new EvvirelContact("9800000007", "Zoya Khan", "", "phone", "", "9800000007"));
		EvvirelEditContactActivity editor = Robolectric.buildActivity(EvvirelEditContactActivity.class).setup().get();
		type(editor, R.id.contactEmail, "zoya@example.com");
		editor.findViewById(R.id.ecSave).performClick();
		idle();
		assertEquals("Contact Updated failed", ShadowToast.getTextOfLatestToast());
		// After the failed update no dialog is left showing and the editor stays open.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(editor.isFinishing());
		assertEquals(3, backend.localContacts().size());
	}

	@Test
	public void aRefusalShowsTheServersMessageAndKeepsTheContactsAsTheyWere() throws Exception {
		EvvirelEditContactActivity adder = Robolectric.buildActivity(EvvirelEditContactActivity.class,
				new Intent(application, EvvirelEditContactActivity.class).putExtra("addContact", true)).setup().get();
		type(adder, R.id.contactName, "Ravi K");
		type(adder, R.id.contactEmail, "ravi@example.com");

		AlertDialog done = save(adder);

		// The server refuses a duplicate email with its own message, and both copies of the
		// existing contact stay unchanged.
		assertEquals("ravi@example.com is already in your contacts", messageOf(done));
		assertEquals("Ravi Kumar", backend.serverContact("ravi@example.com").getString("name"));
		assertTrue(backend.localContacts().contains("Ravi Kumar|ravi@example.com|evvirel|14/2/1990|9800000002|ravi@example.com"));
		assertEquals(3, backend.localContacts().size());

		// an expired session is refused with its message, not taken for saved
		application.setEldAuthToken("expired");
		application.setEvvirelContact(new EvvirelContact("meera@example.com", "Meera Iyer", "meera@example.com", "evvirel", "", "9800000003"));
		EvvirelEditContactActivity editor = Robolectric.buildActivity(EvvirelEditContactActivity.class).setup().get();
		type(editor, R.id.contactName, "Meera I");
		// The server's session message is shown and the contact's name is unchanged on the server
		// and locally.
		assertEquals("Your session has expired, please sign in again", messageOf(save(editor)));
		assertEquals("Meera Iyer", backend.serverContact("meera@example.com").getString("name"));
		assertTrue(backend.localContacts().contains("Meera Iyer|meera@example.com|evvirel|3/1/1992|9800000003|meera@example.com"));
	}
}
