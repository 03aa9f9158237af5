/*
 * Tests DatePickerFragment inside a host activity that implements OnDateSelected. show adds the
 * fragment under a tag and runs pending work so its DatePickerDialog exists. pressOk clicks the
 * positive button, and the fragment reports the chosen date to the host together with the tag it
 * was shown under.
 */
package com.evvirel.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.ActionBarActivity;

import com.evvirel.business.OnDateSelected;

@RunWith(RobolectricTestRunner.class)
public class DatePickerFragmentTest {

	/** Stands where EvvirelEditContactActivity stands: shows the picker and takes the date. */
	public static class HostActivity extends ActionBarActivity implements OnDateSelected {
		/**
		 * The last date reported, as tag, year, zero-based month and day separated by spaces.
		 */
		String picked;

		@Override
		public void OnDateSelected(String type, int year, int monthOfYear, int dayOfMonth) {
			picked = type + " " + year + " " + monthOfYear + " " + dayOfMonth;
		}
	}

	private DatePickerDialog show(ActionBarActivity host, DatePickerFragment fragment, String tag) {
		fragment.show(host.getSupportFragmentManager(), tag);
		// The fragment transaction is committed lazily; executing it now creates the dialog before
		// getDialog reads it.
		host.getSupportFragmentManager().executePendingTransactions();
		shadowOf(Looper.getMainLooper()).idle();
		return (DatePickerDialog) fragment.getDialog();
	}

	private void pressOk(DatePickerDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling after the click lets the date reach the host before the assertions read picked.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void presetDateOpensInTheMonthGivenAndComesBackWithTheTag() {
		HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
		DatePickerFragment fragment = new DatePickerFragment();
		// updateDate takes March as 3; the picker and the listener count months from 0.
		fragment.updateDate(1985, 3, 7);
		pressOk(show(host, fragment, "datePicker"));
		// The preset March, given as 3, reaches the host as month 2.
		assertEquals("datePicker 1985 2 7", host.picked);
	}

	@Test
	public void withoutPresetTodayIsOfferedAndPicked() {
		HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
		DatePickerDialog dialog = show(host, new DatePickerFragment(), "birthday");
		pressOk(dialog);
		// Without updateDate the dialog opens on today, so today's date is expected back, with its
		// zero-based month.
		Calendar today = Calendar.getInstance();
		assertEquals("birthday " + today.get(Calendar.YEAR) + " " + today.get(Calendar.MONTH)
				+ " " + today.get(Calendar.DAY_OF_MONTH), host.picked);
	}

	/**
	 * A host that does not implement OnDateSelected makes showing the fragment throw
	 * ClassCastException.
	 */
	@Test(expected = ClassCastException.class)
	public void aHostThatTakesNoDateIsRefused() {
		ActionBarActivity host = Robolectric.buildActivity(ActionBarActivity.class).setup().get();
		show(host, new DatePickerFragment(), "datePicker");
	}
}
