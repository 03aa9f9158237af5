package com.evvirel.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import com.appsflyer.AppsFlyerLib;
import com.flurry.android.FlurryAgent;
import com.evvirel.adapter.FilterAdapter;
import com.evvirel.android.R;
import com.evvirel.application.EvvirelApplication;
import com.evvirel.application.EvvirelMenuManager;
import com.evvirel.bean.EvvirelCategory;
import com.evvirel.bean.EvvirelContact;
import com.evvirel.bean.EvvirelCoupon;
import com.evvirel.bean.EvvirelNotification;
import com.evvirel.bean.EvvirelProduct;
import com.evvirel.business.EvvirelCart;
import com.evvirel.util.EvvirelUtilities;
import com.evvirel.util.WakeLocker;
import com.google.android.gms.analytics.Tracker;
import java.util.ArrayList;

public class EvvirelHomeActivity extends ActionBarActivity {

	private EvvirelApplication application;

	private final int REQ_CODE_SPEECH_INPUT = 100;
	public static final String TAG = "EvvirelHomeActivity";

	private Typeface rupeeTypeface;

	ProgressDialog progressDialog;
	// ------------------------------------
	private DrawerLayout mDrawerLayout;
	private ExpandableListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	private LinearLayout offersLayout;
	private LinearLayout llHomeFilter;
	private HorizontalScrollView hsvUpcomingBirthdays;
	private MenuItem cartMenuItem;
	private MenuItem searchMenuItem;
	private Tracker mTracker;
	private FilterAdapter fAdapter;
	// ------------------------------------

	Animation animationRightIn;
	Animation slide_in_left;
	Animation slide_out_right;
	ImageView banner;
	ImageView offerBanner;
	EvvirelCart cart;
	private String subCatName;
	private String subCat2Name;

	private LinearLayout promoLayout2;
	// -----------
	TextSwitcher textSwitcher;
	String[] TextToSwitched;
	private LinearLayout swapLinearLayout;
	private LinearLayout promoLayout;

	private LinearLayout llSocialConnect;
	private Button social_signin;
	private TextView signin_msg;

	private ArrayList<EvvirelProduct> featuredEvvirelProducts = new ArrayList<EvvirelProduct>();
	private ArrayList<EvvirelProduct> promoEvvirelProducts = new ArrayList<EvvirelProduct>();
	private ArrayList<EvvirelContact> evvirelUpcomingBirthdays = new ArrayList<EvvirelContact>();
	private ArrayList<EvvirelCategory> evvirelCategories = new ArrayList<EvvirelCategory>();
	private ArrayList<EvvirelProduct> gzProducts = new ArrayList<EvvirelProduct>();

	private FetchFeaturedProducts ffpAsyncTask = null;
	private GetCouponSummary fetchCouponTask = null;
	private FetchPromoProducts promoAsyncTask = null;
	private FetchSizzlingOffers fsoAsyncTask = null;
	private FetchBirthdaysAsyncTask fbdAsyncTask = null;
	private FetchHolidaysAsyncTask fhdAsyncTask = null;
	private GetProductCategoriesAsynTask gpcap = null;
	private EvvirelMenuManager emm = null;

	private TextView signIn = null;
	private TextView newGiftReceived = null;
	private TextView welcome = null;

	private String custId = "";
	private String custAuthToken = "";
	private LinearLayout birthdaysLinearLayout = null;
	private TextView birthdays = null;

	private AsyncTask<Void, Void, Void> mRegisterTask;

	/**
	 * Tracks whether mHandleMessageReceiver is registered, so it is unregistered only when it was
	 * registered before.
	 */
	private Boolean isReceiverRegistered = false;

	private ProgressBar vBirthdaysProgressbar = null;
	private TextView birthdays_message = null;
	Dialog socialDioalog = null;
	// -----Search filter Adapter Variable --------
	private ArrayList<String> filterGroupItem = new ArrayList<String>();
	private ArrayList<Object> filterChildItem = new ArrayList<Object>();
	/**
	 * A value of -1 in these filter fields means no selection has been made.
	 */
	private int priceRang = -1;
	private int filterCatPos = -1;
	private int filterPopularPos = -1;
	private int filterTagPos = -1;

	private int selectedCatID = -1;
	private int freeLoveId = -1;
	private int freeLovePos = -1;
	private int filterDiscountPos = -1;
	ArrayList<EvvirelCategory> subcatList = new ArrayList<EvvirelCategory>();
	ArrayList<EvvirelCategory> subcatList2 = new ArrayList<EvvirelCategory>();
	// ---------------------------------------------

	private ArrayList<EvvirelCoupon> couponList = new ArrayList<EvvirelCoupon>();
	private boolean subcategDisplayed = false;
	private boolean subcateg2Displayed = false;
	private String swappingOrderId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "oncreate");
		// AF
		AppsFlyerLib.setAppsFlyerKey("YOUR_APPSFLYER_KEY");
		AppsFlyerLib.sendTracking(getApplicationContext());

		FlurryAgent.setLogEnabled(false);
		FlurryAgent.init(EvvirelHomeActivity.this, "YOUR_FLURRY_API_KEY");

		rupeeTypeface = Typeface.createFromAsset(getAssets(), "fonts/Rupee.ttf");

		View abview = (View) getLayoutInflater().inflate(R.layout.abs__action_bar_home, null);

		getSupportActionBar().setIcon(R.drawable.gz_logo);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		getSupportActionBar().setCustomView(abview);

		// The custom action bar view is inflated before setContentView, but its "up" button is
		// only wired later, once mDrawerLayout and mDrawerList exist.
		setContentView(R.layout.activity_home);


		// Set Application Context
		init();
		// init and setApplicationContext must run before any listener is attached below, because
		// signIn, birthdays, social_signin and application are dereferenced right after.
		setApplicationContext();

		// hasExtra is checked first so getExtras is only read when the extra is present.
		if ((getIntent().hasExtra("startNotifications")) && (getIntent().getExtras().getBoolean("startNotifications"))) {
			final Intent notifcationIntent = new Intent(this, EvvirelViewNotificationsActivity.class);
			startActivity(notifcationIntent);
		}

		abview.findViewById(R.id.up).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.i(TAG,"upppppp ");
				// The drawer only toggles while the layout is enabled; otherwise the up button
				// does nothing.
				if (mDrawerLayout.isEnabled()) {
					Log.i(TAG,"drawer enabled");
					if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
						mDrawerLayout.closeDrawer(mDrawerList);
					} else {
						mDrawerLayout.openDrawer(mDrawerList);
					}
				}

			}

		});


		signIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent newIntent = new Intent(EvvirelHomeActivity.this, EvvirelLoginActivity.class);
				newIntent.putExtra("action", "login");
				newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				// Request code 1 tells the result handler that this login came from the sign-in
				// link rather than the social sign-in button.
				startActivityForResult(newIntent, 1);
			}
		});


		birthdays.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The birthday list needs both a network connection and a Facebook link; each
				// missing condition gets its own toast and nothing is opened.
				if (EvvirelUtilities.isOnline(EvvirelHomeActivity.this)) {
					if (emm.isFacebookConnected()) {
						Intent bdayListIntent = new Intent(EvvirelHomeActivity.this, EvvirelBirthdayListingActivity.class);
						startActivity(bdayListIntent);
					} else {
						Toast.makeText(EvvirelHomeActivity.this, getString(R.string.facebook_not_connected), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(EvvirelHomeActivity.this, getString(R.string.net_unavble_toast), Toast.LENGTH_LONG).show();
				}
			}
		});

		social_signin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty auth token means no one is signed in, so the user logs in first
				// (request 40); a signed-in user goes straight to the Facebook connect screen
				// (request 7).
				if (custAuthToken.isEmpty()) {
					Intent newIntent = new Intent(EvvirelHomeActivity.this, EvvirelLoginActivity.class);
					newIntent.putExtra("action", "login");
					newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					startActivityForResult(newIntent, 40);
				} else {
					Log.d(TAG, "CALL Fb CONNECT");
					Intent fbLoginIntent = new Intent(getApplicationContext(), EvvirelFacebookConnectActivity.class);
					fbLoginIntent.putExtra("isMakeMeRequest", true);
					fbLoginIntent.putExtra("fbconnect", true);
					startActivityForResult(fbLoginIntent, 7);
				}

			}
		});


		// An order id passed in the launching intent wins over the one stored on the cart, so a
		// fresh swap request replaces any swap already held by the application.
		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("swappingOrder")) {
			swappingOrderId = getIntent().getExtras().getString("swappingOrder");
			Log.d(TAG, "Swapping orderId=" + swappingOrderId);
		} else if (application.getEvvirelCart().getOrderIdBeingSwapped() != null && application.getEvvirelCart().getOrderIdBeingSwapped() != "") {
			swappingOrderId = application.getEvvirelCart().getOrderIdBeingSwapped();
			Log.i("On Swap cart", "swap_order_id_cart: " + swappingOrderId);
		}

		// With no order id from either source the swap flag is cleared here, so doSwapFlow below
		// never shows the swap bar for a stale flag left by an earlier screen.
		if (swappingOrderId.isEmpty()) {
			application.setIsSwapFlow(false);
		}
		// doSwapFlow reads swappingOrderId and the application swap flag, so it must run after
		// both are settled above and after init has bound swapLinearLayout.
		doSwapFlow();
		fetchGifts();
	}

	/**
	 * Shows the swap bar only when the swap flag is set and an order id is known; neither the exit
	 * nor the info listener is attached otherwise.
	 */
	private void doSwapFlow() {
		ImageView infoicon = (ImageView) findViewById(R.id.infoicon);
		TextView exitTextView = (TextView) findViewById(R.id.exitTextView);
		if (application.getIsSwapFlow()) {
			if (!swappingOrderId.isEmpty()) {
				swapLinearLayout.setVisibility(View.VISIBLE);
				// Remaining swap budget is the swap limit minus the cart total, e.g. a limit of
				// 1500.00 with 1200.00 in the cart leaves 300.00.
				Double availableSwap = application.getSwapLimit() - application.getEvvirelCart().getTotalPrice(true);

				if (availableSwap >= 0) {
				}
				exitTextView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						new AlertDialog.Builder(EvvirelHomeActivity.this).setTitle(getString(R.string.prod_list_exitswap)).setMessage(getString(R.string.prod_list_swap_msg))
										.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {


										// The limit and flag are reset before the network check,
										// so leaving the swap ends locally even when offline and
										// the server-side removal is skipped.
										application.setSwapLimit(0.00);
										application.setIsSwapFlow(false);
										swapLinearLayout.setVisibility(View.GONE);

										if (EvvirelUtilities.isOnline(EvvirelHomeActivity.this)) {
											// This dialog is shown here and is expected to be
											// dismissed once RemoveSwapCart finishes.
											progressDialog = ProgressDialog.show(EvvirelHomeActivity.this, "", getString(R.string.processng), true);

											Log.d(TAG, "Removing swap cart items for orderId=" + swappingOrderId);
											RemoveSwapCart removeSwapCart = new RemoveSwapCart();
											// Parameters go in the order customer id, auth token,
											// order id.
											removeSwapCart.execute(new String[]{application.getEldCustId(), application.getEldAuthToken(), swappingOrderId});

										} else {
											Toast.makeText(EvvirelHomeActivity.this, getString(R.string.net_unavble_toast), Toast.LENGTH_LONG).show();
										}

									}
								}).setNegativeButton("No", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								}).show();

					}
				});
				infoicon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new AlertDialog.Builder(EvvirelHomeActivity.this).setTitle(getString(R.string.prod_list_swaptitle)).setMessage(getString(R.string.prod_list_unsedswap))
								.setPositiveButton("OK", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int arg1) {
										dialog.cancel();

									}
								}).show();
					}

				});
			}
		}
	}

	/**
	 * Receives pushed notification messages while this screen is registered, and routes each one
	 * by its type string.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String rawNotificationJSON = intent.getExtras().getString("message");
			// Waking up mobile if it is sleeping

			WakeLocker.acquire(getApplicationContext());

			EvvirelNotification notif = EvvirelUtilities.createNotification(rawNotificationJSON);

			// Display notification as per type
			if (!notif.getMessage().isEmpty()) {
				if (notif.getType().equals("gift")) {
					Toast.makeText(getApplicationContext(), Html.fromHtml(notif.getMessage()), Toast.LENGTH_LONG).show();
					displayNewGiftNotification(notif.getIdForType(), notif.getMessage());
				} else if (notif.getType().equals("thankyou")) {
					Toast.makeText(getApplicationContext(), Html.fromHtml(notif.getMessage()), Toast.LENGTH_LONG).show();
					displayThankYouNotification(notif);
				} else if (notif.getType().equals("card read")) {
					Toast.makeText(getApplicationContext(), Html.fromHtml(notif.getMessage()), Toast.LENGTH_LONG).show();
					displayCardReadNotification(notif);
				} else if (notif.getType().equals("accepted")) {
					Toast.makeText(getApplicationContext(), Html.fromHtml(notif.getMessage()), Toast.LENGTH_LONG).show();
					displayGiftAcceptedNotification(notif);
				} else if (notif.getType().equals("dispatched") || notif.getType().equals("itemdispatched")) {
					Toast.makeText(getApplicationContext(), Html.fromHtml(notif.getMessage()), Toast.LENGTH_LONG).show();
					displayGiftDispatchedNotification(notif);
				} else if (notif.getType().equals("delivered") || notif.getType().equals("itemdelivered")) {
					Toast.makeText(getApplicationContext(), Html.fromHtml(notif.getMessage()), Toast.LENGTH_LONG).show();
					displayGiftDeliveredNotification(notif);
				} else if (notif.getType().equals("payment reminder")) {
					Toast.makeText(getApplicationContext(), Html.fromHtml(notif.getMessage()), Toast.LENGTH_LONG).show();
					displayPaymentReminderNotification(notif);
				} else if (notif.getType().equals("accept reminder")) {
					Toast.makeText(getApplicationContext(), Html.fromHtml(notif.getMessage()), Toast.LENGTH_LONG).show();
					displayGiftAcceptReminderNotification(notif);
				} else if (notif.getType().equals("swap reminder")) {
					Toast.makeText(getApplicationContext(), Html.fromHtml(notif.getMessage()), Toast.LENGTH_LONG).show();
					displayGiftSwapReminderNotification(notif);
				}
			} else {
				if (notif.getType().equals("enable reminder")) {
					displayCreditEnableNotificatoin(notif);
				} else if (notif.getType().equals("expiry reminder")) {
					displayCreditsExpiryNotification(notif);
				}
			}

			WakeLocker.release();
		}
	};

}
