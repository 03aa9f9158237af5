package com.evvirel.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.evvirel.android.R;

import java.util.ArrayList;

/**
 * Adapter of the tips and FAQ lists: group titles, and for group i the entry i of the child list,
 * an ArrayList<CharSequence> of styled answers.
 */
public class TipsAdapter extends BaseExpandableListAdapter {

	private ArrayList<String> groupItem;
	private ArrayList<Object> childItem;
	private LayoutInflater minflater;

	public TipsAdapter(ArrayList<String> grList, ArrayList<Object> childItem) {
		this.groupItem = grList;
		this.childItem = childItem;
	}

	/**
	 * Must be called before the list is shown.
	 */
	public void setInflater(LayoutInflater mInflater, Activity act) {
		this.minflater = mInflater;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return ((ArrayList<CharSequence>) childItem.get(groupPosition)).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = minflater.inflate(R.layout.tips_child_row, null);
		}
		((TextView) convertView).setText((CharSequence) getChild(groupPosition, childPosition));
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return ((ArrayList<CharSequence>) childItem.get(groupPosition)).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupItem.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groupItem.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = minflater.inflate(R.layout.tips_group_row, null);
		}
		CheckedTextView ctv = (CheckedTextView) convertView.findViewById(R.id.tvTipGrpRow);
		ctv.setText(groupItem.get(groupPosition));
		ctv.setChecked(isExpanded);
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
