/*
 * Stand-in for android.support.v7.app.ActionBar (support library v7 appcompat): the members the
 * app calls, passed on to the framework's own action bar of the activity.
 */
package android.support.v7.app;

import android.view.View;

/**
 * Appcompat's ActionBar is abstract; here it is concrete and wraps a framework bar, so a null bar
 * fails only at the first call.
 */
public class ActionBar {

	public static final int DISPLAY_SHOW_CUSTOM = android.app.ActionBar.DISPLAY_SHOW_CUSTOM;

	private final android.app.ActionBar bar;

	ActionBar(android.app.ActionBar bar) {
		this.bar = bar;
	}

	public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
		bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
	}

	public void setDisplayShowHomeEnabled(boolean showHome) {
		bar.setDisplayShowHomeEnabled(showHome);
	}

	public void setDisplayShowTitleEnabled(boolean showTitle) {
		bar.setDisplayShowTitleEnabled(showTitle);
	}

	public void setDisplayUseLogoEnabled(boolean useLogo) {
		bar.setDisplayUseLogoEnabled(useLogo);
	}

	public void setDisplayShowCustomEnabled(boolean showCustom) {
		bar.setDisplayShowCustomEnabled(showCustom);
	}

	public void setDisplayOptions(int options) {
		bar.setDisplayOptions(options);
	}

	public void setCustomView(View view) {
		bar.setCustomView(view);
	}

	public void setLogo(int resId) {
		bar.setLogo(resId);
	}

	public void setIcon(int resId) {
		bar.setIcon(resId);
	}

	public void setTitle(int resId) {
		bar.setTitle(resId);
	}

	public void hide() {
		bar.hide();
	}
}
