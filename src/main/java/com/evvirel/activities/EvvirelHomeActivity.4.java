package com.evvirel.activities;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.TextView;
import com.facebook.Settings;
import com.evvirel.android.GCMServerUtilities;
import com.evvirel.android.R;
import com.evvirel.application.EvvirelApplication;
import com.evvirel.application.EvvirelMenuManager;
import com.evvirel.bean.EvvirelNotification;
import com.evvirel.util.EvvirelUtilities;
import com.google.android.gcm.GCMRegistrar;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class EvvirelHomeActivity extends ActionBarActivity {

	//Handlers/managers etc
	private EvvirelApplication application;
	private EvvirelMenuManager emm = null;

	// UI handles
	private HorizontalScrollView hsvUpcomingBirthdays;

	private TextView signIn = null;
	private TextView newGiftReceived = null;
	private TextView welcome = null;

	private String custAuthToken = "";
	private String custId = "";

	private AsyncTask<Void, Void, Void> mRegisterTask = null;
	private Boolean isReceiverRegistered = false;
	private MenuItem cartMenuItem;
	private TextView signin_msg;
	private Button social_signin;

	private final BroadcastReceiver mHandleMessageReceiver;

	/**
	 * Registers this device for GCM push, either by asking GCMRegistrar for a new id or by sending
	 * an existing id to the server. Both paths set isReceiverRegistered, and onDestroy relies on
	 * that flag.
	 */
	public void registerForGCM()
	{

		// checkDevice and checkManifest run before any id lookup, so a device or manifest without
		// GCM support fails here rather than partway through registration.
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		final String regId = GCMRegistrar.getRegistrationId(this);

		Log.i("gcm", "id: " + regId);
		// An empty id means the device holds no registration yet, so it asks GCMRegistrar to
		// register with the sender id instead of calling the server.
		if (regId.equals("")) {

			Log.i("EvvirelHomeActivity", "regid already presents");
			GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
		} else {

			Log.i("EvvirelHomeActivity", "Registration is not present");
			// The server call does network work, so it runs in a background task off the UI
			// thread.
			mRegisterTask = new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {

					// Sends the customer name, customer id and GCM id together, so the server can
					// link the device to this customer.
					GCMServerUtilities.register(EvvirelHomeActivity.this,
							application.getEldCustName(), application.getEldCustId(),regId);
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {

					// Clearing the field after completion lets a non-null mRegisterTask mean a
					// server registration is still running.
					mRegisterTask = null;
				}
			};

			mRegisterTask.execute(null, null, null);
		}
		// This is set on both branches, so onDestroy will call unregisterReceiver after any call
		// to this method.
		isReceiverRegistered = true;
	}

	/**
	 * Swaps the welcome and sign-in views for a new-gift banner. Each call replaces the banner's
	 * click listener, so only the most recent notification stays clickable.
	 */
	public void displayNewGiftNotification(final String orderId, String msg) {
		welcome.setVisibility(View.GONE);
		signIn.setVisibility(View.GONE);
		newGiftReceived.setText(Html
				.fromHtml(msg));
		newGiftReceived.setVisibility(View.VISIBLE);
		
		newGiftReceived.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v) {
				welcome.setVisibility(View.VISIBLE);
				// An empty custAuthToken means no one is signed in. It is refreshed from
				// preferences in onResume, so the sign-in prompt comes back only for signed-out
				// users.
				if(custAuthToken.isEmpty()){
					signIn.setVisibility(View.VISIBLE);
				}
				else{
					signIn.setVisibility(View.GONE);
				}
				newGiftReceived.setVisibility(View.GONE);
				// The receive-gift screen gets the order id from the "orderId" extra. The key must
				// match what that activity reads.
				Intent receiveGift = new Intent(EvvirelHomeActivity.this, EvvirelReceiveGiftActivity.class);
				receiveGift.putExtra("orderId", orderId);
				startActivity(receiveGift);
			}
			
		});
	}
	
	/**
	 * The banner shows getMessage, but the dialog body shows getNote. This is the only
	 * notification here whose dialog text differs from its banner.
	 */
	public void displayThankYouNotification(final EvvirelNotification notif) {
		welcome.setVisibility(View.GONE);
		signIn.setVisibility(View.GONE);
		newGiftReceived.setText(Html
				.fromHtml(notif.getMessage()));
		newGiftReceived.setVisibility(View.VISIBLE);

		newGiftReceived.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// Closing the dialog restores the default home view, with the same sign-in rule as
				// the new-gift banner.
				DialogInterface.OnClickListener OKlistener = new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
				 		welcome.setVisibility(View.VISIBLE);
				 		if(custAuthToken.isEmpty()){
				 			signIn.setVisibility(View.VISIBLE);
						}
						else{
							signIn.setVisibility(View.GONE);
						}
						newGiftReceived.setVisibility(View.GONE);
					} 
				}; 

				new AlertDialog.Builder(EvvirelHomeActivity.this)
				.setPositiveButton("Done", OKlistener)
				.setTitle("Thank You Note")
				.setMessage(Html.fromHtml(notif.getNote())).show();

			}

		});
	}
	
	
	/**
	 * The card-read, accepted, dispatched, delivered, reminder, expiry and enable-credits methods
	 * below share one pattern. The banner and the dialog both show getMessage, and only the dialog
	 * title changes.
	 */
	public void displayCardReadNotification(final EvvirelNotification notif) {
		welcome.setVisibility(View.GONE);
		signIn.setVisibility(View.GONE);
		newGiftReceived.setText(Html
				.fromHtml(notif.getMessage()));
		newGiftReceived.setVisibility(View.VISIBLE);

		newGiftReceived.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				DialogInterface.OnClickListener OKlistener = new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
				 		welcome.setVisibility(View.VISIBLE);
				 		if(custAuthToken.isEmpty()){
				 			signIn.setVisibility(View.VISIBLE);
						}
						else{
							signIn.setVisibility(View.GONE);
						}
						newGiftReceived.setVisibility(View.GONE);
					} 
				}; 

				new AlertDialog.Builder(EvvirelHomeActivity.this)
				.setPositiveButton("Done", OKlistener)
				.setTitle("Card Read")
				.setMessage(Html.fromHtml(notif.getMessage())).show();

			}

		});
	}
	
	
	public void displayGiftAcceptedNotification(final EvvirelNotification notif) {
		welcome.setVisibility(View.GONE);
		signIn.setVisibility(View.GONE);
		newGiftReceived.setText(Html
				.fromHtml(notif.getMessage()));
		newGiftReceived.setVisibility(View.VISIBLE);

		newGiftReceived.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				DialogInterface.OnClickListener OKlistener = new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
				 		welcome.setVisibility(View.VISIBLE);
				 		if(custAuthToken.isEmpty()){
				 			signIn.setVisibility(View.VISIBLE);
						}
						else{
							signIn.setVisibility(View.GONE);
						}
						newGiftReceived.setVisibility(View.GONE);
					} 
				}; 

				new AlertDialog.Builder(EvvirelHomeActivity.this)
				.setPositiveButton("Done", OKlistener)
				.setTitle("Gift Accepted")
				.setMessage(Html.fromHtml(notif.getMessage())).show();

			}

		});
	}

	public void displayGiftDispatchedNotification(final EvvirelNotification notif) {
		welcome.setVisibility(View.GONE);
		signIn.setVisibility(View.GONE);
		newGiftReceived.setText(Html
				.fromHtml(notif.getMessage()));
		newGiftReceived.setVisibility(View.VISIBLE);

		newGiftReceived.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				DialogInterface.OnClickListener OKlistener = new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
				 		welcome.setVisibility(View.VISIBLE);
				 		if(custAuthToken.isEmpty()){
				 			signIn.setVisibility(View.VISIBLE);
						}
						else{
							signIn.setVisibility(View.GONE);
						}
						newGiftReceived.setVisibility(View.GONE);
					} 
				}; 

				new AlertDialog.Builder(EvvirelHomeActivity.this)
				.setPositiveButton("Done", OKlistener)
				.setTitle("Gift Dispatched")
				.setMessage(Html.fromHtml(notif.getMessage())).show();

			}

		});
	}
	
	public void displayGiftDeliveredNotification(final EvvirelNotification notif) {
		welcome.setVisibility(View.GONE);
		signIn.setVisibility(View.GONE);
		newGiftReceived.setText(Html
				.fromHtml(notif.getMessage()));
		newGiftReceived.setVisibility(View.VISIBLE);

		newGiftReceived.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				DialogInterface.OnClickListener OKlistener = new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
				 		welcome.setVisibility(View.VISIBLE);
				 		if(custAuthToken.isEmpty()){
				 			signIn.setVisibility(View.VISIBLE);
						}
						else{
							signIn.setVisibility(View.GONE);
						}
						newGiftReceived.setVisibility(View.GONE);
					} 
				}; 

				new AlertDialog.Builder(EvvirelHomeActivity.this)
				.setPositiveButton("Done", OKlistener)
				.setTitle("Gift Delivered")
				.setMessage(Html.fromHtml(notif.getMessage())).show();

			}

		});
	}
	
	public void displayGiftAcceptReminderNotification(final EvvirelNotification notif) {
		welcome.setVisibility(View.GONE);
		signIn.setVisibility(View.GONE);
		newGiftReceived.setText(Html
				.fromHtml(notif.getMessage()));
		newGiftReceived.setVisibility(View.VISIBLE);

		newGiftReceived.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				DialogInterface.OnClickListener OKlistener = new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
				 		welcome.setVisibility(View.VISIBLE);
				 		if(custAuthToken.isEmpty()){
				 			signIn.setVisibility(View.VISIBLE);
						}
						else{
							signIn.setVisibility(View.GONE);
						}
						newGiftReceived.setVisibility(View.GONE);
					} 
				}; 

				new AlertDialog.Builder(EvvirelHomeActivity.this)
				.setPositiveButton("Done", OKlistener)
				.setTitle("Accept Reminder")
				.setMessage(Html.fromHtml(notif.getMessage())).show();

			}

		});
	}
	
	public void displayGiftSwapReminderNotification(final EvvirelNotification notif) {
		welcome.setVisibility(View.GONE);
		signIn.setVisibility(View.GONE);
		newGiftReceived.setText(Html
				.fromHtml(notif.getMessage()));
		newGiftReceived.setVisibility(View.VISIBLE);

		newGiftReceived.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				DialogInterface.OnClickListener OKlistener = new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
				 		welcome.setVisibility(View.VISIBLE);
				 		if(custAuthToken.isEmpty()){
				 			signIn.setVisibility(View.VISIBLE);
						}
						else{
							signIn.setVisibility(View.GONE);
						}
						newGiftReceived.setVisibility(View.GONE);
					} 
				}; 

				new AlertDialog.Builder(EvvirelHomeActivity.this)
				.setPositiveButton("Done", OKlistener)
				.setTitle("Swap Reminder")
				.setMessage(Html.fromHtml(notif.getMessage())).show();

			}

		});
	}
	
	/**
	 * Unlike the others, this dialog has two buttons. Both restore the home view, and only "Pay
	 * Now" goes on to the payment screen.
	 */
	public void displayPaymentReminderNotification(final EvvirelNotification notif) {
		welcome.setVisibility(View.GONE);
		signIn.setVisibility(View.GONE);
		newGiftReceived.setText(Html
				.fromHtml(notif.getMessage()));
		newGiftReceived.setVisibility(View.VISIBLE);

		newGiftReceived.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				DialogInterface.OnClickListener Donelistener = new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
				 		welcome.setVisibility(View.VISIBLE);
				 		if(custAuthToken.isEmpty()){
				 			signIn.setVisibility(View.VISIBLE);
						}
						else{
							signIn.setVisibility(View.GONE);
						}
						newGiftReceived.setVisibility(View.GONE);
					} 
				};

				DialogInterface.OnClickListener Paylistener = new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
				 		welcome.setVisibility(View.VISIBLE);
				 		if(custAuthToken.isEmpty()){
				 			signIn.setVisibility(View.VISIBLE);
						}
						else{
							signIn.setVisibility(View.GONE);
						}
						newGiftReceived.setVisibility(View.GONE);
						
						//Open payment activity
				 		Intent payment = new Intent(EvvirelHomeActivity.this, EvvirelPaymentActivity.class);
				 		// getIdForType supplies the order to pay. The extra key "orderIdToPost"
				 		// must match what the payment activity reads.
				 		payment.putExtra("orderIdToPost", notif.getIdForType());
			    		startActivity(payment);
					} 
				};
				
				new AlertDialog.Builder(EvvirelHomeActivity.this)
				.setNegativeButton("Pay Later", Donelistener)
				.setPositiveButton("Pay Now", Paylistener).setTitle("Payment Reminder")
				.setMessage(Html.fromHtml(notif.getMessage())).show();

			}

		});
	}
	
	public void displayCreditsExpiryNotification(final EvvirelNotification notif) {
		welcome.setVisibility(View.GONE);
		signIn.setVisibility(View.GONE);
		newGiftReceived.setText(Html
				.fromHtml(notif.getMessage()));
		newGiftReceived.setVisibility(View.VISIBLE);

		newGiftReceived.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				DialogInterface.OnClickListener OKlistener = new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
				 		welcome.setVisibility(View.VISIBLE);
				 		if(custAuthToken.isEmpty()){
				 			signIn.setVisibility(View.VISIBLE);
						}
						else{
							signIn.setVisibility(View.GONE);
						}
						newGiftReceived.setVisibility(View.GONE);
					} 
				}; 

				new AlertDialog.Builder(EvvirelHomeActivity.this)
				.setPositiveButton("Done", OKlistener)
				.setTitle("Credits Expiry")
				.setMessage(Html.fromHtml(notif.getMessage())).show();

			}

		});
	}
	
	public void displayCreditEnableNotificatoin(final EvvirelNotification notif) {
		welcome.setVisibility(View.GONE);
		signIn.setVisibility(View.GONE);
		newGiftReceived.setText(Html
				.fromHtml(notif.getMessage()));
		newGiftReceived.setVisibility(View.VISIBLE);

		newGiftReceived.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				DialogInterface.OnClickListener OKlistener = new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
				 		welcome.setVisibility(View.VISIBLE);
				 		if(custAuthToken.isEmpty()){
				 			signIn.setVisibility(View.VISIBLE);
						}
						else{
							signIn.setVisibility(View.GONE);
						}
						newGiftReceived.setVisibility(View.GONE);
					} 
				}; 

				new AlertDialog.Builder(EvvirelHomeActivity.this)
				.setPositiveButton("Done", OKlistener)
				.setTitle("Enable Credits")
				.setMessage(Html.fromHtml(notif.getMessage())).show();

			}

		});
	}
	
	@Override
	public void onResume(){
		super.onResume();

		// Reports the install or activation to Facebook on every resume, using the app id from
		// resources.
		Settings.publishInstallAsync(getApplicationContext(), getString(R.string.app_id));
		Log.i("EvvirelHomeActivity", "onresume");

		// The token is read from "ELDPrefsFile" on every resume, so sign-ins done in other screens
		// show up here. A missing key gives "", which counts as signed out.
		SharedPreferences EMPrefs = getSharedPreferences("ELDPrefsFile", MODE_PRIVATE);
		custAuthToken = EMPrefs.getString("eld_auth_token", "");

		// Resets shared flags on the application and menu manager each time home comes back to the
		// front. setContext points the menu manager at this activity.
		application.setForMyself(false);
		emm.setOnFromHome(false);
		emm.setContext(this);

		int tipsLen = application.getTipsLen();
		int selTip = application.getSelectedTip();
		Log.i("EvvirelHomeActivity", "resume sel tip=" + selTip);

		// cartMenuItem stays null until the options menu has been built, so the cart badge is
		// refreshed only once the menu exists.
		if(cartMenuItem != null && application != null){
			TextView cartTextView = (TextView) MenuItemCompat.getActionView(cartMenuItem).findViewById(R.id.cartMenu);
			cartTextView.setText(String.valueOf(application.getEvvirelCart().getQuantity()));
		}

		// With a non-empty application token, the user is treated as signed in: the sign-in view
		// is hidden and the welcome line is personalised.
		if((application != null) && (!application.getEldAuthToken().isEmpty())){
			signIn.setVisibility(View.GONE);
			custId = application.getEldCustId();
			welcome.setText("Welcome "+application.getEldCustName());
		}
		if (EvvirelUtilities.isOnline(this)) {

			Log.i("EvvirelHomeActivity", "resume isfbconnect=" + emm.isFacebookConnected());
		}
		Log.d("EvvirelHomeActivity", "IS FACEBOK ON: "+emm.isFacebookConnected());
		// Facebook is the only network whose disconnected state also hides the upcoming-birthdays
		// strip, since that strip is fed from the Facebook connection.
		if(!emm.isFacebookConnected()) {
			emm.setupFacebookConnect();

			hsvUpcomingBirthdays.setVisibility(View.GONE);
			signin_msg.setVisibility(View.VISIBLE);
			social_signin.setVisibility(View.VISIBLE);
		}
		else {
			// Turning a toggle on may change onFromHome, so it is reset to false straight after
			// each toggle.
			emm.onFacebookToggle(true);
			emm.setOnFromHome(false);
		}
		Log.d("EvvirelHomeActivity", "IS Google ON: "+emm.getGGConnectStatus());
		// The social sign-in prompt stays visible if any one of Facebook, Google or Yahoo is not
		// connected. A later connected network does not hide it again.
		if(!emm.getGGConnectStatus()) {
			signin_msg.setVisibility(View.VISIBLE);
			social_signin.setVisibility(View.VISIBLE);
		}
		else {
			emm.onGoogleToggle(true);
			emm.setOnFromHome(false);
		}
		Log.d("EvvirelHomeActivity", "IS Yahoo ON: "+emm.getYMConnectStatus());
		if(!emm.getYMConnectStatus()) {
			signin_msg.setVisibility(View.VISIBLE);
			social_signin.setVisibility(View.VISIBLE);
		}
		else {
			emm.onYahooToggle(true);
			emm.setOnFromHome(false);
		}
		if((!emm.isFacebookConnected()) && (!emm.getGGConnectStatus()) && (!emm.getYMConnectStatus())){
			signin_msg.setVisibility(View.VISIBLE);
			social_signin.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPause() {
		// When Google is connected, the sign-in prompt is hidden before pausing, so it is not left
		// showing on return.
		if(emm.getGGConnectStatus()){
			signin_msg.setVisibility(View.GONE);
			social_signin.setVisibility(View.GONE);
		}
		super.onPause();
		Log.i("EvvirelHomeActivity", "pause");

		// The selected tip moves forward on every pause and is saved, so the next visit starts
		// from a different tip. For example, 2 becomes 3, and "selTip" is stored as 3. Any
		// wrap-around against getTipsLen would have to happen where the value is read.
		int selTip = application.getSelectedTip();
		++selTip;
		Log.i("EvvirelHomeActivity", "++sel :" + selTip);
		application.setSelectedTip(selTip);

		try {
			SharedPreferences settings = getSharedPreferences("ELDPrefsFile",
					MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();

			editor.putInt("selTip", application.getSelectedTip());
			Log.d("EvvirelHomeActivity", "SAVE USER CART IN PREF "+application.getEvvirelCart().toJSONString());
			// The cart JSON is URL-encoded as UTF-8 before storing, so anything reading "cart"
			// back must URL-decode it. For example, a space is stored as "+" and a double quote as
			// "%22".
			final String cart = URLEncoder.encode(application.getEvvirelCart().toJSONString(),"UTF-8");
			editor.putString("cart", cart);

			// commit writes synchronously, so the cart and tip are on disk before the activity can
			// be killed after onPause.
			editor.commit();

		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		// The cart is saved again here as well as in onPause, so a destroy without a matching save
		// still keeps the latest cart.
		super.onDestroy();
		Log.i("EvvirelHomeActivity", "destroy");

		try {
			SharedPreferences settings = getSharedPreferences("ELDPrefsFile",
					MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			final String cart = URLEncoder.encode(application.getEvvirelCart().toJSONString(),"UTF-8");
			editor.putString("cart", cart);
			editor.commit();

			// unregisterReceiver is called only after registerForGCM has run. The broad catch
			// stops a failure here from crashing onDestroy.
			if (isReceiverRegistered)
				unregisterReceiver(mHandleMessageReceiver);
			GCMRegistrar.onDestroy(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}
