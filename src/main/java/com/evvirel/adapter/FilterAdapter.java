/*
 * Drives an expandable filter list in which each group's children are strings and at most one
 * child per group is selected. Tapping a child toggles its index in that group's field (group 0
 * category, 1 discount, 2 tag, 3 popular). notifyDataSetChanged then redraws the rows so the
 * selected one is grey. Callers read the choices through the position getters, where -1 means
 * none, and reset them with clearFilterSelection. setInflater must be called before the list
 * draws, because both row builders use the inflater and activity it stores.
 */
package com.evvirel.adapter;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvirel.android.R;

import java.util.ArrayList;

public class FilterAdapter extends BaseExpandableListAdapter {

	private ArrayList<String> groupItem;
	/**
	 * Each element is an ArrayList<String> of child labels for the group at the same index in
	 * groupItem; getChildView and getChildrenCount cast to that type.
	 */
	private ArrayList<Object> Childtem = new ArrayList<Object>();
	private Activity activity;

	private LayoutInflater minflater;
	/**
	 * -1 means no child is chosen; each field holds a child index within one group.
	 */
	private int filterPriceRangePosition = -1;
	private int filterCategoryPosition = -1;
	private int filterTagPosition = -1;
	private int filterPopularPosition = -1;
	private int filterDiscountPosition = -1;

	protected static final String TAG = "FilterAdapter";

	/**
	 * Set by callers through setIsBackPressed and cleared by clearFilterSelection; the adapter
	 * only stores it.
	 */
	private boolean bkPressed = false;

	public FilterAdapter(ArrayList<String> grList, ArrayList<Object> childItem) {

		this.groupItem = grList;
		this.Childtem = childItem;

	}

	public void setInflater(LayoutInflater mInflater, Activity act) {
		this.minflater = mInflater;
		activity = act;
	}

	public void clearFilterSelection() {
		filterPriceRangePosition = -1;
		filterCategoryPosition = -1;
		filterPopularPosition = -1;
		filterTagPosition = -1;
		filterDiscountPosition = -1;
		bkPressed = false;
		// The redraw rebuilds every child row, so all grey highlights disappear.
		notifyDataSetChanged();
	}

	public int getFilterPriceRangePosition() {
		return filterPriceRangePosition;
	}

	public int getFilterCategoryPosition() {
		return filterCategoryPosition;
	}

	public int getFilterTagPosition() {
		return filterTagPosition;
	}

	public int getFilterPopularPosition() {
		return filterPopularPosition;
	}

	public int getFilterDiscountPosition() {
		return filterDiscountPosition;
	}

	public boolean isBackPressed() {
		return bkPressed;
	}

	public void setIsBackPressed(boolean flag) {
		bkPressed = flag;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		ArrayList<String> tempChild = (ArrayList<String>) Childtem
				.get(groupPosition);
		TextView text = null;
		// Inflates fresh every time instead of reusing convertView, so no grey background carries
		// over from another row; only the checks below paint it.
		convertView = minflater.inflate(R.layout.filter_childrow, null);
		text = (TextView) convertView.findViewById(R.id.textView1);
		text.setText(tempChild.get(childPosition));

		// Each group is compared only with its own field; group 1 is matched against the discount
		// selection.
		if (groupPosition == 1 && childPosition == filterDiscountPosition)
			convertView.setBackgroundColor(activity.getResources().getColor(
					R.color.grey_tab));

		if (groupPosition == 0 && childPosition == filterCategoryPosition)
			convertView.setBackgroundColor(activity.getResources().getColor(
					R.color.grey_tab));

		if (groupPosition == 2 && childPosition == filterTagPosition)
			convertView.setBackgroundColor(activity.getResources().getColor(
					R.color.grey_tab));

		if (groupPosition == 3 && childPosition == filterPopularPosition)
			convertView.setBackgroundColor(activity.getResources().getColor(
					R.color.grey_tab));

		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Paints the tapped row at once; the redraw below rebuilds the rows, so a row
				// toggled off returns to the plain background.
				v.setBackgroundColor(activity.getResources().getColor(
						R.color.grey_tab));

				Log.i(TAG, "child selected group pos=" + groupPosition);

				// selecting the already selected child toggles it off
				if (groupPosition == 1) {
					// With filterDiscountPosition at 2, tapping child 2 sets it to -1 and tapping
					// child 4 moves it to 4; taps in groups above 3 change nothing.
					if (filterDiscountPosition == childPosition) {
						filterDiscountPosition = -1;
					} else {
						filterDiscountPosition = childPosition;
					}
				} else if (groupPosition == 0) {
					if (filterCategoryPosition == childPosition) {
						filterCategoryPosition = -1;
					} else {
						filterCategoryPosition = childPosition;
					}
				} else if (groupPosition == 2) {
					if (filterTagPosition == childPosition) {
						filterTagPosition = -1;
					} else {
						filterTagPosition = childPosition;
					}
				} else if (groupPosition == 3) {
					if (filterPopularPosition == childPosition) {
						filterPopularPosition = -1;
					} else {
						filterPopularPosition = childPosition;
					}
				}

				Log.i(TAG,
						"child selected cat pos=" + filterCategoryPosition);
				Log.i(TAG, "child selected discount pos="
						+ filterDiscountPosition);

				// Needed so the previously selected row is rebuilt without grey and the new one
				// with it.
				notifyDataSetChanged();

			}
		});

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Relies on Childtem having a list at every group index; a missing index throws
		// IndexOutOfBoundsException.
		return ((ArrayList<String>) Childtem.get(groupPosition)).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		// Returns null like getChild; the row builders read labels from groupItem and Childtem
		// directly.
		return null;
	}

	@Override
	public int getGroupCount() {
		return groupItem.size();
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {
		super.onGroupCollapsed(groupPosition);
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
		super.onGroupExpanded(groupPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Every group id is 0, and hasStableIds reports false to match.
		return 0;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		Log.w(TAG, "groupview");
		Log.w(TAG, "exp=" + isExpanded);

		// Unlike child rows, group rows reuse a recycled view; text, check state and icon are all
		// set again below.
		if (convertView == null) {

			convertView = minflater.inflate(R.layout.filter_grouprow, null);
		}
		// group names double as string and drawable resource names
		((CheckedTextView) convertView.findViewById(R.id.checkedtv))
				.setText(activity.getResources().getIdentifier(
						"string/"
								+ groupItem
										.get(groupPosition), null,
						activity.getPackageName()));

		((CheckedTextView) convertView.findViewById(R.id.checkedtv))
				.setChecked(isExpanded);
		// The icon is the drawable whose name equals the group name, looked up in the app's
		// package; getIdentifier returns 0 when no drawable matches.
		ImageView imgvGroup = (ImageView) convertView.findViewById(R.id.imgvGrp);

		imgvGroup.setImageResource(activity.getResources().getIdentifier(
				groupItem.get(groupPosition), "drawable",
				activity.getPackageName()));

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {

		// Every child reports as selectable, so taps reach the click listener set in getChildView.
		return true;
	}

}
