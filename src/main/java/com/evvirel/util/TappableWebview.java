package com.evvirel.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * WebView (an animated product image in the products list) that reports a single tap as a click
 * to its OnClickListener, which a plain WebView swallows.
 */
public class TappableWebview extends WebView {

	private GestureDetector gestureDetector;

	public TappableWebview(Context context) {
		this(context, null);
	}

	public TappableWebview(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// The tap counts as a click only once the finger lifts. The detector's result is
				// not used by onTouchEvent.
				return performClick();
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector only watches the event. The WebView still gets every event, so its own
		// touch handling is kept.
		gestureDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}
}
