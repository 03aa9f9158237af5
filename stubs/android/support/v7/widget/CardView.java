/*
 * Stand-in for android.support.v7.widget.CardView (support library v7 cardview): a FrameLayout
 * drawn as a card, a white rounded panel raised by a small elevation, unless the layout gives it
 * its own background.
 */
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CardView extends FrameLayout {

	public CardView(Context context) {
		this(context, null);
	}

	public CardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		if (getBackground() == null) {
			GradientDrawable card = new GradientDrawable();
			card.setColor(Color.WHITE);
			card.setCornerRadius(2 * density);
			setBackground(card);
		}
		setElevation(2 * density);
	}
}
