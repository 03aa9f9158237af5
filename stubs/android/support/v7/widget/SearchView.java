/*
 * Stand-in for android.support.v7.widget.SearchView (support library v7 appcompat): the
 * framework's SearchView, whose query field carries the app's id search_src_text (as appcompat's
 * does) when the app's resources define it, so the app can find the field and take the submitted
 * query from it.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

public class SearchView extends android.widget.SearchView {

	public SearchView(Context context) {
		this(context, null);
	}

	public SearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		int id = context.getResources().getIdentifier("search_src_text", "id",
				context.getPackageName());
		View queryField = findEditText(this);
		// Where the app defines no such id, a lookup by search_src_text finds nothing, unlike
		// appcompat.
		if (id != 0 && queryField != null) {
			queryField.setId(id);
		}
	}

	private static View findEditText(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			View found = child instanceof EditText ? child
					: child instanceof ViewGroup ? findEditText((ViewGroup) child) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
