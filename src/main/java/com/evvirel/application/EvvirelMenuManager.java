package com.evvirel.application;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.evvirel.activities.EvvirelContactUsActivity;
import com.evvirel.activities.EvvirelFAQActivity;
import com.evvirel.activities.EvvirelFacebookConnectActivity;
import com.evvirel.activities.EvvirelFreeLoveDetailsActivity;
import com.evvirel.activities.EvvirelGoogleConnectActivity;
import com.evvirel.activities.EvvirelHomeActivity;
import com.evvirel.activities.EvvirelLoginActivity;
import com.evvirel.activities.EvvirelMyAccountActivity;
import com.evvirel.activities.EvvirelTipsActivity;
import com.evvirel.activities.EvvirelYahooConnectActivity;
import com.evvirel.android.R;
import com.evvirel.business.EvvirelContactsManager;
import com.evvirel.business.EvvirelLocalContactsManager;

/**
 * The options menu every screen opens from its options item, shown over whichever activity was
 * last given by setContext, and the keeper of which contact networks are connected. The sign-in
 * state and the network flags live in the "ELDPrefsFile" preferences with the rest of the session.
 */
public class EvvirelMenuManager {

	public static final String TAG = "EvvirelMenuManager";

	private static final String[] SESSION_KEYS = { "eld_uemail", "eld_cust_id", "eld_auth_token",
			"eld_cust_name", "cust_name_arr", "cust_phn_no", "fb_acc_token", "eld_is_fb_on",
			"eld_is_gg_on", "eld_is_ym_on", "eld_is_phone_on", "eld_is_evvirel_on" };

	private Activity activity = null;
	private EvvirelApplication application = null;
	private Dialog optionsDialog = null;
	private boolean loggedIn = false;
	/**
	 * Set when a sign-in asked for Facebook too; the next setupFacebookConnect then opens the
	 * Facebook connect screen.
	 */
	private boolean fbConnect = false;

	public EvvirelMenuManager(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Points the menu at the screen now showing, so the options open over it and start their
	 * screens from it.
	 */
	public void setContext(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Reads the sign-in state from the preferences; call again after a sign-in.
	 */
	public void init() {
		application = (EvvirelApplication) activity.getApplication();
		loggedIn = !getSettings().getString("eld_auth_token", "").isEmpty();
	}

	private SharedPreferences getSettings() {
		return activity.getSharedPreferences("ELDPrefsFile", Context.MODE_PRIVATE);
	}

	// Home says whether the menu opened from it; nothing here depends on that.
	public void setOnFromHome(boolean onFromHome) {
	}

	public void setFbConnect(boolean fbConnect) {
		this.fbConnect = fbConnect;
	}

	public void login() {
		loggedIn = true;
		application.setLogoutClick(false);
	}

	/**
	 * Clears the session in the application and the preferences; when someone was signed in, Home
	 * comes back with action "logout" and shows the guest screen.
	 */
	public void logout() {
		SharedPreferences settings = getSettings();
		boolean wasLoggedIn = !settings.getString("eld_auth_token", "").isEmpty();
		SharedPreferences.Editor editor = settings.edit();
		for (String key : SESSION_KEYS) {
			editor.remove(key);
		}
		editor.commit();
		application.logout();
		loggedIn = false;
		dismiss();
		Log.d(TAG, "LOGGED OUT, was logged in: " + wasLoggedIn);
		if (wasLoggedIn) {
			Intent home = new Intent(activity, EvvirelHomeActivity.class);
			home.putExtra("action", "logout");
			home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			activity.startActivity(home);
		}
	}

	/**
	 * Free Love shows in the menu once Home has found the free love category.
	 */
	public void loveAppVisibility() {
		boolean loveAppVisible = application.getFreeLoveId() != -1;
		if (optionsDialog != null) {
			optionsDialog.findViewById(R.id.menu_free_love).setVisibility(
					loveAppVisible ? View.VISIBLE : View.GONE);
		}
	}

	public void dismiss() {
		if (optionsDialog != null && optionsDialog.isShowing()) {
			optionsDialog.dismiss();
		}
		optionsDialog = null;
	}

	public void displayOptions() {
		dismiss();
		optionsDialog = new Dialog(activity);
		optionsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		optionsDialog.setContentView(R.layout.options_menu);
		optionsDialog.getWindow().setGravity(Gravity.TOP | Gravity.RIGHT);
		optionsDialog.setCanceledOnTouchOutside(true);

		TextView welcome = (TextView) optionsDialog.findViewById(R.id.menu_welcome);
		welcome.setText("Hi " + (loggedIn ? application.getEldCustName() : "Guest"));
		int guestOnly = loggedIn ? View.GONE : View.VISIBLE;
		int userOnly = loggedIn ? View.VISIBLE : View.GONE;
		optionsDialog.findViewById(R.id.menu_signin).setVisibility(guestOnly);
		optionsDialog.findViewById(R.id.menu_signout).setVisibility(userOnly);
		optionsDialog.findViewById(R.id.menu_my_account).setVisibility(userOnly);
		optionsDialog.findViewById(R.id.menu_networks).setVisibility(userOnly);
		loveAppVisibility();

		SharedPreferences settings = getSettings();
		((CompoundButton) optionsDialog.findViewById(R.id.menu_facebook)).setChecked(isFacebookConnected());
		((CompoundButton) optionsDialog.findViewById(R.id.menu_google)).setChecked(getGGConnectStatus());
		((CompoundButton) optionsDialog.findViewById(R.id.menu_yahoo)).setChecked(getYMConnectStatus());
		((CompoundButton) optionsDialog.findViewById(R.id.menu_phone)).setChecked(
				settings.getBoolean("eld_is_phone_on", false));
		((CompoundButton) optionsDialog.findViewById(R.id.menu_evvirel)).setChecked(
				settings.getBoolean("eld_is_evvirel_on", false));

		View.OnClickListener itemClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.menu_signin:
					dismiss();
					Intent loginIntent = new Intent(activity, EvvirelLoginActivity.class);
					loginIntent.putExtra("action", "login");
					// Request 1 and result 2 are what Home and the cart wait for after a sign-in.
					activity.startActivityForResult(loginIntent, 1);
					break;
				case R.id.menu_signout:
					application.setLogoutClick(true);
					logout();
					break;
				case R.id.menu_my_account:
					startScreen(EvvirelMyAccountActivity.class);
					break;
				case R.id.menu_free_love:
					dismiss();
					Intent freeLoveIntent = new Intent(activity, EvvirelFreeLoveDetailsActivity.class);
					freeLoveIntent.putExtra("freelovecatid", String.valueOf(application.getFreeLoveId()));
					activity.startActivityForResult(freeLoveIntent, 41);
					break;
				case R.id.menu_tips:
					startScreen(EvvirelTipsActivity.class);
					break;
				case R.id.menu_faq:
					startScreen(EvvirelFAQActivity.class);
					break;
				case R.id.menu_contact_us:
					startScreen(EvvirelContactUsActivity.class);
					break;
				case R.id.menu_facebook:
					onFacebookToggle(((CompoundButton) v).isChecked());
					break;
				case R.id.menu_google:
					onGoogleToggle(((CompoundButton) v).isChecked());
					break;
				case R.id.menu_yahoo:
					onYahooToggle(((CompoundButton) v).isChecked());
					break;
				case R.id.menu_phone:
					onLocalContactsToggle(((CompoundButton) v).isChecked());
					break;
				case R.id.menu_evvirel:
					onEvvirelContactsToggle(((CompoundButton) v).isChecked());
					break;
				}
			}
		};
		int[] items = { R.id.menu_signin, R.id.menu_signout, R.id.menu_my_account, R.id.menu_free_love,
				R.id.menu_tips, R.id.menu_faq, R.id.menu_contact_us, R.id.menu_facebook, R.id.menu_google,
				R.id.menu_yahoo, R.id.menu_phone, R.id.menu_evvirel };
		for (int id : items) {
			optionsDialog.findViewById(id).setOnClickListener(itemClick);
		}
		optionsDialog.show();
	}

	private void startScreen(Class<?> screen) {
		dismiss();
		activity.startActivity(new Intent(activity, screen));
	}

	/**
	 * Opens the Facebook connect screen when a sign-in asked for it, and otherwise shows the
	 * Facebook switch off.
	 */
	public void setupFacebookConnect() {
		if (fbConnect) {
			fbConnect = false;
			onFacebookToggle(true);
		} else if (optionsDialog != null) {
			((CompoundButton) optionsDialog.findViewById(R.id.menu_facebook)).setChecked(false);
		}
	}

	/*
	 * Switching a network on opens its connect screen unless it is connected already; the screen's
	 * result (requests 7, 12 and 10, as Home sends them) marks it connected. Switching it off
	 * leaves its contacts out of the lists.
	 */
	public void onFacebookToggle(boolean on) {
		if (!on) {
			facebookConnected(false);
		} else if (!isFacebookConnected()) {
			Intent fbLoginIntent = new Intent(activity, EvvirelFacebookConnectActivity.class);
			fbLoginIntent.putExtra("isMakeMeRequest", true);
			fbLoginIntent.putExtra("fbconnect", true);
			activity.startActivityForResult(fbLoginIntent, 7);
		}
	}

	public void onGoogleToggle(boolean on) {
		if (!on) {
			googleConnected(false);
		} else if (!getGGConnectStatus()) {
			Intent ggLoginIntent = new Intent(activity, EvvirelGoogleConnectActivity.class);
			ggLoginIntent.putExtra("connect", 12);
			activity.startActivityForResult(ggLoginIntent, 12);
		}
	}

	public void onYahooToggle(boolean on) {
		if (!on) {
			yahooConnected(false);
		} else if (!getYMConnectStatus()) {
			Intent ymLoginIntent = new Intent(activity, EvvirelYahooConnectActivity.class);
			ymLoginIntent.putExtra("connect", 10);
			activity.startActivityForResult(ymLoginIntent, 10);
		}
	}

	private void onLocalContactsToggle(boolean on) {
		if (on) {
			new EvvirelLocalContactsManager(this, activity).updateEvvirelWithLocalContacts();
		} else {
			localContactsConnected(false);
		}
	}

	private void onEvvirelContactsToggle(boolean on) {
		if (on) {
			new EvvirelContactsManager(this, activity).updateEvvirelWithContacts();
		} else {
			evvirelContactsConnected(false);
		}
	}

	// The connect screens may report from a background thread, so these only store the flag.
	public void facebookConnected(boolean connected) {
		getSettings().edit().putBoolean("eld_is_fb_on", connected).commit();
	}

	public void googleConnected(boolean connected) {
		getSettings().edit().putBoolean("eld_is_gg_on", connected).commit();
	}

	public void yahooConnected(boolean connected) {
		getSettings().edit().putBoolean("eld_is_ym_on", connected).commit();
	}

	public void localContactsConnected(Boolean status) {
		getSettings().edit().putBoolean("eld_is_phone_on", status).commit();
		showSwitch(R.id.menu_phone, status);
	}

	public void evvirelContactsConnected(Boolean status) {
		getSettings().edit().putBoolean("eld_is_evvirel_on", status).commit();
		showSwitch(R.id.menu_evvirel, status);
	}

	private void showSwitch(int id, boolean on) {
		if (optionsDialog != null) {
			((CompoundButton) optionsDialog.findViewById(id)).setChecked(on);
		}
	}

	public boolean isFacebookConnected() {
		return getSettings().getBoolean("eld_is_fb_on", false);
	}

	public boolean getGGConnectStatus() {
		return getSettings().getBoolean("eld_is_gg_on", false);
	}

	public boolean getYMConnectStatus() {
		return getSettings().getBoolean("eld_is_ym_on", false);
	}

	/**
	 * The contact types of the connected networks, each in single quotes and comma separated, for
	 * an SQL "type in (...)"; empty when none is connected.
	 */
	public String getConnectedNetworksAsQuotedString() {
		SharedPreferences settings = getSettings();
		String[] keys = { "eld_is_fb_on", "eld_is_gg_on", "eld_is_ym_on", "eld_is_phone_on", "eld_is_evvirel_on" };
		String[] types = { "fb", "google", "yahoo", "phone", "evvirel" };
		StringBuilder networks = new StringBuilder();
		for (int i = 0; i < keys.length; i++) {
			if (settings.getBoolean(keys[i], false)) {
				if (networks.length() > 0)
					networks.append(",");
				networks.append("'").append(types[i]).append("'");
			}
		}
		return networks.toString();
	}
}
