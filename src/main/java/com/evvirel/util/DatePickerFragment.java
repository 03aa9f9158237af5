/*
 * Shows a date picker dialog preset to today, or to a date given to updateDate, and reports the
 * chosen date to the host activity captured in onAttach.
 */
package com.evvirel.util;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import com.evvirel.business.OnDateSelected;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment implements
		DatePickerDialog.OnDateSetListener {

	private static final String TAG = "DatePickerFragment";
	private boolean useCurrentDate = true;
	private int year;
	private int monthOfYear;
	private int dayOfMonth;
	private OnDateSelected dateSelected;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			dateSelected = (OnDateSelected) activity;
		} catch (ClassCastException e) {
			// A host without OnDateSelected fails at attach time, not when a date is picked.
			throw new ClassCastException(activity.toString()
					+ " must implement OnDateSelected");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		DatePickerDialog dialog = null;
		if (useCurrentDate) {
			final Calendar calendar = Calendar.getInstance();
			int currentYear = calendar.get(Calendar.YEAR);
			int currentMonth = calendar.get(Calendar.MONTH);
			int currentDay = calendar.get(Calendar.DAY_OF_MONTH);

			dialog = new DatePickerDialog(getActivity(), this, currentYear,
					currentMonth, currentDay);
		} else {
			// updateDate takes a 1-based month while DatePickerDialog wants a 0-based one, so
			// month 3 becomes index 2.
			dialog = new DatePickerDialog(getActivity(), this, year,
					monthOfYear - 1, dayOfMonth);
		}

		return dialog;
	}

	public void updateDate(int year, int monthOfYear, int dayOfMonth) {
		this.year = year;
		this.monthOfYear = monthOfYear;
		this.dayOfMonth = dayOfMonth;
		this.useCurrentDate = false;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		// The tag becomes the type, so the fragment must be shown with a non-null tag; the month
		// is passed on 0-based, as the picker gives it.
		String type = getTag().toString();
		dateSelected.OnDateSelected(type, year, month, day);
	}

}
