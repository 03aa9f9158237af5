/*
 * Stand-in for android.support.v7.widget.RecyclerView (support library v7 recyclerview): a
 * FrameLayout whose LayoutManager lists a view for each of the Adapter's items, created and bound
 * through the adapter's ViewHolders. It builds every item view at once and recycles none.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class RecyclerView extends FrameLayout {

	public static abstract class Adapter<VH extends ViewHolder> {
		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public int getItemViewType(int position) {
			return 0;
		}

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();

		public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		}
	}

	public static abstract class ViewHolder {
		public final View itemView;

		public ViewHolder(View itemView) {
			if (itemView == null) {
				throw new IllegalArgumentException("itemView may not be null");
			}
			this.itemView = itemView;
		}
	}

	public static abstract class LayoutManager {
		/** Replaces the recycler view's children by the adapter's item views. */
		abstract void layoutItems(RecyclerView recyclerView, Adapter adapter);
	}

	private Adapter adapter;
	private LayoutManager layoutManager;

	public RecyclerView(Context context) {
		super(context);
	}

	public RecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setLayoutManager(LayoutManager layoutManager) {
		this.layoutManager = layoutManager;
		layoutItems();
	}

	public void setAdapter(Adapter adapter) {
		this.adapter = adapter;
		if (adapter != null) {
			adapter.onAttachedToRecyclerView(this);
		}
		layoutItems();
	}

	/**
	 * Every item view is built and bound here, and only when the adapter or the layout manager is
	 * set. The support library binds items as they scroll into view and lays them out again on the
	 * adapter's notify calls.
	 */
	private void layoutItems() {
		removeAllViews();
		if (adapter != null && layoutManager != null) {
			layoutManager.layoutItems(this, adapter);
		}
	}
}
