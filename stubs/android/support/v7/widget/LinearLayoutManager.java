/*
 * Stand-in for android.support.v7.widget.LinearLayoutManager (support library v7 recyclerview):
 * lists a RecyclerView's item views one after another in a scrolling LinearLayout.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Unlike the library's, every item is bound up front inside a ScrollView, which scrolls only
 * vertically, so horizontal items do not scroll.
 */
public class LinearLayoutManager extends RecyclerView.LayoutManager {

	public static final int VERTICAL = LinearLayout.VERTICAL;

	private int orientation = VERTICAL;

	public LinearLayoutManager(Context context) {
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	@Override
	void layoutItems(RecyclerView recyclerView, RecyclerView.Adapter adapter) {
		Context context = recyclerView.getContext();
		LinearLayout list = new LinearLayout(context);
		list.setOrientation(orientation);
		for (int position = 0; position < adapter.getItemCount(); position++) {
			RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(recyclerView, adapter.getItemViewType(position));
			adapter.onBindViewHolder(holder, position);
			list.addView(holder.itemView);
		}
		ScrollView scroller = new ScrollView(context);
		scroller.addView(list);
		recyclerView.addView(scroller, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
	}
}
