package com.evvirel.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * Root layout that tells its listeners when the soft keyboard shows or hides, judged from its
 * own height: it shrinks by more than a quarter when the keyboard opens and grows back when it
 * closes.
 */
public class SoftKeyboardLayout extends LinearLayout {

	public interface SoftKeyboardLsner {
		public void onSoftKeyboardShow();

		public void onSoftKeyboardHide();
	}

	private ArrayList<SoftKeyboardLsner> lsners = new ArrayList<SoftKeyboardLsner>();

	public SoftKeyboardLayout(Context context) {
		super(context);
	}

	public SoftKeyboardLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addSoftKeyboardLsner(SoftKeyboardLsner lsner) {
		lsners.add(lsner);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// the first layout (old height 0) and width changes are not the keyboard
		if (oldh == 0 || w != oldw) {
			return;
		}
		for (SoftKeyboardLsner lsner : lsners) {
			// Shrinking by more than a quarter of the old height counts as the keyboard opening.
			// For example, going from 1000 to 700 px is a drop of 300, which is above 250.
			if (oldh - h > oldh / 4) {
				lsner.onSoftKeyboardShow();
			} else if (h - oldh > h / 4) {
				lsner.onSoftKeyboardHide();
			}
		}
	}
}
