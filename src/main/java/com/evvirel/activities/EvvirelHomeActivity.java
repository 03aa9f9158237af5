/*
 * Builds the home screen of a gifting app. It restores the cart and login from the "ELDPrefsFile"
 * preferences, then starts AsyncTasks that fetch featured products, sizzling offers, coupons,
 * categories, banners and birthdays with HTTP GET requests to SERVER_URL, and draws each result as
 * a strip of inflated rows. Each row keeps its list index as a view tag, and its click handler
 * uses that tag to look up the backing list and launch a detail or listing screen. Category
 * browsing goes down at most two levels, and onBackPressed steps back using the subcategDisplayed
 * and subcateg2Displayed flags. The filter drawer is filled only after categories arrive, GCM
 * pushes reach mHandleMessageReceiver, and the cart is saved back to preferences as URL-encoded
 * JSON on pause and destroy.
 */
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
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import com.google.android.gms.analytics.HitBuilders;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.graphics.Color;
import android.os.Build;
import android.speech.RecognizerIntent;
import android.support.v4.app.ActivityCompat;
import android.view.Gravity;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageButton;
import android.widget.ViewSwitcher;
import com.evvirel.util.DialogUtil;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import android.support.v4.view.MenuItemCompat;
import com.facebook.Settings;
import com.evvirel.android.GCMServerUtilities;
import com.google.android.gcm.GCMRegistrar;
import java.net.URLEncoder;
import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import android.app.SearchManager;
import com.evvirel.bean.EvvirelUser;
import com.evvirel.constants.EvvirelConstants;
import android.app.Activity;
import android.content.res.Configuration;
import android.view.Menu;
import android.webkit.WebView;
import com.evvirel.application.EvvirelActionBarUtil;
import com.evvirel.bean.EvvirelUpcomingHolidays;
import com.evvirel.dao.DataBaseHelper;
import com.google.android.gms.analytics.GoogleAnalytics;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the support ActionBarActivity, so the support action bar, MenuItemCompat action views
 * and ActivityCompat menu invalidation used below all work. Most view fields are set in init() and
 * stay null until it runs, so any code that touches them must run after onCreate has called
 * init().
 */
public class EvvirelHomeActivity extends ActionBarActivity {

	/**
	 * Cast from getApplication() in init() and again in setApplicationContext(). The application
	 * object holds the cart, login identity, swap state, filter adapter and analytics tracker,
	 * which other activities read after this screen hands over control.
	 */
	private EvvirelApplication application;

	/**
	 * Request code for the speech recognizer. onActivityResult matches it to turn the first spoken
	 * result into a product search, so it must stay different from the literal codes 1, 4, 7, 10,
	 * 12, 40 and 41 used by the other startActivityForResult calls.
	 */
	private final int REQ_CODE_SPEECH_INPUT = 100;
	public static final String TAG = "EvvirelHomeActivity";

	/**
	 * Loaded once in onCreate from the bundled font asset. The featured and sizzling rows set it
	 * on their symbol view before writing the backtick text into that view.
	 */
	private Typeface rupeeTypeface;

	/**
	 * Shown by the exit-swap dialog just before RemoveSwapCart starts, and dismissed in
	 * onRemoveCart. onRemoveCart expects it to have been set by that dialog first.
	 */
	ProgressDialog progressDialog;
	// ------------------------------------
	private DrawerLayout mDrawerLayout;
	/**
	 * Found only in createNavDrawer, so it stays null on the offline start path, where fetchGifts
	 * never builds the drawer. mDrawerLayout, declared just above, is disabled in init() and
	 * enabled only by initFilterNavDrawer. The up button and onBackPressed check isEnabled()
	 * before touching the drawer.
	 */
	private ExpandableListView mDrawerList;
	/**
	 * Created in createNavDrawer with the open and close callbacks that apply filter choices.
	 * onConfigurationChanged forwards configuration changes to it.
	 */
	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Made visible by displayPromotions when at least one promotion product exists.
	 */
	private LinearLayout offersLayout;
	/**
	 * The home filter bar. Its click listener is set in initFilterNavDrawer, so tapping it does
	 * nothing until the categories have loaded and the drawer adapter exists.
	 */
	private LinearLayout llHomeFilter;
	/**
	 * Hidden by onResume while Facebook is not connected, and shown again by
	 * displayUpcomingBirthdays.
	 */
	private HorizontalScrollView hsvUpcomingBirthdays;
	/**
	 * Set in onCreateOptionsMenu. onResume and onNewIntent refresh its cart badge only when it is
	 * non-null, because the menu can be created after the first onResume.
	 */
	private MenuItem cartMenuItem;
	private MenuItem searchMenuItem;
	/**
	 * Google Analytics tracker taken from the application in init(). It is used there to send one
	 * action event each time the activity is created.
	 */
	private Tracker mTracker;
	/**
	 * Built by initFilterNavDrawer and also published to the application. The drawer's close
	 * callback reads the price, category, popularity and tag positions from it, and onBackPressed
	 * clears its selection.
	 */
	private FilterAdapter fAdapter;
	// ------------------------------------

	Animation animationRightIn;
	/**
	 * The tip switcher's in and out animations, loaded from the platform's slide animations in
	 * initTextSwitcher.
	 */
	Animation slide_in_left;
	Animation slide_out_right;
	/**
	 * The static banner image. init() sizes it from the bundled drawable and gives it LinearLayout
	 * params, which getBitmapScalingFactor then reads for its margins.
	 */
	ImageView banner;
	/**
	 * The first promo banner view, found again and enabled by displayCouponOffers.
	 */
	ImageView offerBanner;
	EvvirelCart cart;
	/**
	 * Name of the top-level category whose children are on screen. onBackPressed passes it back to
	 * displaySubCategory to redraw that level when leaving the second level.
	 */
	private String subCatName;
	/**
	 * Name of the second-level category whose children displaySubCategory2 last drew.
	 */
	private String subCat2Name;

	/**
	 * Container for the second promo banner. updateBannerLayout shows it when called with
	 * firstLayoutFlag false.
	 */
	private LinearLayout promoLayout2;
	// -----------
	TextSwitcher textSwitcher;
	/**
	 * Tip strings from tips_arr. Only their count goes to the application; the shown index
	 * advances through the saved selTip on each onPause.
	 */
	String[] TextToSwitched;
	/**
	 * The swap bar, made visible by doSwapFlow only while a swap flow with a known order id is
	 * active, and hidden again when the user confirms leaving the swap.
	 */
	private LinearLayout swapLinearLayout;
	/**
	 * Container for the first promo banner, shown by updateBannerLayout when firstLayoutFlag is
	 * true.
	 */
	private LinearLayout promoLayout;

	/**
	 * Social connect prompt inside the birthday area. It is hidden as soon as at least one
	 * upcoming birthday is drawn.
	 */
	private LinearLayout llSocialConnect;
	/**
	 * Sends a guest to login with request code 40, or sends a signed-in customer straight to
	 * Facebook connect with request code 7. The choice depends on whether custAuthToken is empty
	 * when the button is tapped.
	 */
	private Button social_signin;
	private TextView signin_msg;

	/**
	 * Replaced as a whole by FetchFeaturedProducts.onPostExecute, which then redraws the strip.
	 * Featured rows use their tag as an index into this list when tapped.
	 */
	private ArrayList<EvvirelProduct> featuredEvvirelProducts = new ArrayList<EvvirelProduct>();
	/**
	 * Filled by FetchPromoProducts.onPostExecute. displayPromotions links the banner to its first
	 * element.
	 */
	private ArrayList<EvvirelProduct> promoEvvirelProducts = new ArrayList<EvvirelProduct>();
	/**
	 * Copy target for displayUpcomingBirthdays. Birthday rows index into it by tag, and their
	 * click handler checks the bounds before using it.
	 */
	private ArrayList<EvvirelContact> evvirelUpcomingBirthdays = new ArrayList<EvvirelContact>();
	/**
	 * Cleared and refilled on a background thread by GetProductCategoriesAsynTask.doInBackground.
	 * It is read on the UI thread by the category strip, the drawer's close callback and
	 * setChildGroupData. onPostExecute redraws the strip only after the refill has finished.
	 */
	private ArrayList<EvvirelCategory> evvirelCategories = new ArrayList<EvvirelCategory>();
	/**
	 * Sizzling offers, replaced as a whole by FetchSizzlingOffers.onPostExecute before
	 * displaySizzlingOffers redraws them.
	 */
	private ArrayList<EvvirelProduct> gzProducts = new ArrayList<EvvirelProduct>();

	/**
	 * Featured-products task handle. displayHomeScreen sets it, and the task clears it in its own
	 * onPostExecute or onCancelled.
	 */
	private FetchFeaturedProducts ffpAsyncTask = null;
	/**
	 * Coupon task handle. It is started only when a network connection is available at the time
	 * displayHomeScreen runs.
	 */
	private GetCouponSummary fetchCouponTask = null;
	private FetchPromoProducts promoAsyncTask = null;
	/**
	 * Sizzling-offers task handle, cleared by the task's own onPostExecute or onCancelled.
	 */
	private FetchSizzlingOffers fsoAsyncTask = null;
	/**
	 * Birthday task handle. onActivityResult sets it after a Facebook connect or login, and the
	 * task clears it when it finishes or is cancelled.
	 */
	private FetchBirthdaysAsyncTask fbdAsyncTask = null;
	private FetchHolidaysAsyncTask fhdAsyncTask = null;
	/**
	 * Category task handle. The task's onPostExecute sets it back to null.
	 */
	private GetProductCategoriesAsynTask gpcap = null;
	/**
	 * Menu manager holding the Facebook, Google and Yahoo connection state, login and logout.
	 * init() creates one and setApplicationContext() replaces it with a second instance. Both are
	 * published to the application, and the later instance is the one used from then on.
	 */
	private EvvirelMenuManager emm = null;

	/**
	 * Header view pair: welcome and signIn share the header with newGiftReceived. Each
	 * display*Notification method hides these two and shows newGiftReceived, and the
	 * notification's tap or dialog button brings them back.
	 */
	private TextView signIn = null;
	private TextView newGiftReceived = null;
	private TextView welcome = null;

	/**
	 * Set from preferences in setApplicationContext and refreshed after a login result. The
	 * birthday, holiday and category fetch tasks read it when they run on their background thread,
	 * so they use whatever value it holds at that moment.
	 */
	private String custId = "";
	/**
	 * An empty string means the user is signed out. Several click handlers branch on isEmpty() to
	 * choose between login (request code 40) and a connect flow. onResume rereads it from
	 * preferences on every return.
	 */
	private String custAuthToken = "";
	/**
	 * Row container for upcoming birthdays. Logout paths clear it with removeAllViewsInLayout.
	 */
	private LinearLayout birthdaysLinearLayout = null;
	private TextView birthdays = null;

	/**
	 * Background task that sends an existing GCM registration id to the app server. Its
	 * onPostExecute sets this field back to null.
	 */
	private AsyncTask<Void, Void, Void> mRegisterTask;

	/**
	 * Guards registerReceiver and unregisterReceiver for mHandleMessageReceiver. It is set true by
	 * setApplicationContext, fetchGifts and registerForGCM, and is checked in fetchGifts and
	 * onDestroy.
	 */
	private Boolean isReceiverRegistered = false;

	/**
	 * Birthday spinner. The FetchBirthdaysAsyncTask constructor shows it, so that task must be
	 * created on the UI thread after init() has looked the view up.
	 */
	private ProgressBar vBirthdaysProgressbar = null;
	/**
	 * Birthday status text, hidden by displayUpcomingBirthdays whether or not the list is empty.
	 */
	private TextView birthdays_message = null;
	/**
	 * Kept as a field so each option's click handler in displaySocialOptions can dismiss the
	 * dialog before starting the chosen flow.
	 */
	Dialog socialDioalog = null;
	// -----Search filter Adapter Variable --------
	private ArrayList<String> filterGroupItem = new ArrayList<String>();
	/**
	 * Child rows for the filter drawer, one list per group, built by setChildGroupData.
	 * filterGroupItem, just above, holds the group headers from filter_grp_arr.
	 */
	private ArrayList<Object> filterChildItem = new ArrayList<Object>();
	/**
	 * Price, category, popularity and tag positions copied from fAdapter when the drawer closes,
	 * with -1 meaning nothing chosen. filterCatPos is converted from a drawer row to an index into
	 * evvirelCategories.
	 */
	private int priceRang = -1;
	private int filterCatPos = -1;
	private int filterPopularPos = -1;
	private int filterTagPos = -1;

	/**
	 * Category id sent with the drawer's listing intent. With no category chosen it falls back to
	 * the first category's id.
	 */
	private int selectedCatID = -1;
	/**
	 * Id of the category named "FREE LOVE" (matched ignoring case), recorded while its row is
	 * built. It stays -1 until a strip containing that category has been drawn, and both free-love
	 * buttons send it when tapped.
	 */
	private int freeLoveId = -1;
	/**
	 * Index of the "FREE LOVE" row within the level being drawn, sent as "pos" by both free-love
	 * buttons.
	 */
	private int freeLovePos = -1;
	private int filterDiscountPos = -1;
	/**
	 * Children of the category chosen at the first level. displaySubCategory replaces it with the
	 * matching category's own list object; the list is not copied.
	 */
	ArrayList<EvvirelCategory> subcatList = new ArrayList<EvvirelCategory>();
	/**
	 * Children of the second-level category, replaced the same way by displaySubCategory2.
	 */
	ArrayList<EvvirelCategory> subcatList2 = new ArrayList<EvvirelCategory>();
	// ---------------------------------------------

	private ArrayList<EvvirelCoupon> couponList = new ArrayList<EvvirelCoupon>();
	/**
	 * True after displaySubCategory draws a non-empty level. displayShopByCategory resets it to
	 * false, and onBackPressed reads it to decide where back goes. couponList, declared just
	 * above, is appended to by GetCouponSummary on its background thread and indexed by tag in the
	 * coupon rows.
	 */
	private boolean subcategDisplayed = false;
	/**
	 * True after displaySubCategory2 draws a non-empty level. onBackPressed clears it when
	 * stepping back up one level.
	 */
	private boolean subcateg2Displayed = false;
	/**
	 * Non-empty while an order is being swapped. It comes from the "swappingOrder" extra or else
	 * from the cart, and it is passed on with every category listing intent and used by
	 * RemoveSwapCart.
	 */
	private String swappingOrderId = "";

	/**
	 * The order matters here. The custom action bar view is inflated before setContentView. init()
	 * must run before setApplicationContext(), which writes to signIn and welcome. The listeners
	 * below need the views init() found. The swap state is settled before doSwapFlow, and
	 * fetchGifts runs last so the strips load after the login state is known.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "oncreate");
		// AF
		AppsFlyerLib.setAppsFlyerKey("YOUR_APPSFLYER_KEY");
		AppsFlyerLib.sendTracking(getApplicationContext());

		FlurryAgent.setLogEnabled(false);
		FlurryAgent.init(EvvirelHomeActivity.this, "YOUR_FLURRY_API_KEY");

		// Typeface.createFromAsset throws if the font asset is missing, which would stop onCreate
		// at this point.
		rupeeTypeface = Typeface.createFromAsset(getAssets(), "fonts/Rupee.ttf");

		// Inflated with a null parent because it becomes the action bar's custom view. Its "up"
		// child is wired further down to toggle the filter drawer.
		View abview = getLayoutInflater().inflate(R.layout.abs__action_bar_home, null);

		getSupportActionBar().setIcon(R.drawable.gz_logo);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		// setDisplayOptions with a single flag replaces every display option set above, so only
		// the custom view remains. The earlier setter calls are overridden by this one.
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		// Installs the home action bar layout, so the standard title, icon and home button are not
		// drawn.
		getSupportActionBar().setCustomView(abview);

		// Must come before init(), whose findViewById calls read this layout.
		setContentView(R.layout.activity_home);


		// Set Application Context
		init();
		// Runs after init() so that signIn and welcome exist. It also restores the cart that the
		// swap check below reads through application.getEvvirelCart().
		setApplicationContext();

		// A launch with startNotifications set to true immediately opens the notifications screen
		// on top. The home screen still finishes building underneath it.
		if ((getIntent().hasExtra("startNotifications")) && (getIntent().getExtras().getBoolean("startNotifications"))) {
			final Intent notifcationIntent = new Intent(this, EvvirelViewNotificationsActivity.class);
			startActivity(notifcationIntent);
		}

		// The action bar button toggles the drawer only after initFilterNavDrawer has enabled it.
		// Until then mDrawerList may still be null, which is why isEnabled() is checked first.
		abview.findViewById(R.id.up).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.i(TAG,"upppppp ");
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


		// Request code 1. onActivityResult treats result 2 as a successful login: it updates the
		// header, reloads the home strips and registers for push.
		signIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent newIntent = new Intent(EvvirelHomeActivity.this, EvvirelLoginActivity.class);
				newIntent.putExtra("action", "login");
				newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				startActivityForResult(newIntent, 1);
			}
		});


		// Opens the birthday list only when the device is online and Facebook is connected.
		// Otherwise it shows a toast naming whichever check failed first, with the network checked
		// before Facebook.
		birthdays.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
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

		// With no token, request code 40 is used, and its success path also fetches birthdays or
		// marks Facebook connect as pending. With a token, Facebook connect starts directly with
		// code 7 and the same two extras that displaySocialOptions sends.
		social_signin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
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


		// The intent extra takes priority over the order id stored in the cart. When neither is
		// present, swappingOrderId stays the empty string it was initialised with.
		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("swappingOrder")) {
			swappingOrderId = getIntent().getExtras().getString("swappingOrder");
			Log.d(TAG, "Swapping orderId=" + swappingOrderId);
		} else if (application.getEvvirelCart().getOrderIdBeingSwapped() != null && application.getEvvirelCart().getOrderIdBeingSwapped() != "") {
			swappingOrderId = application.getEvvirelCart().getOrderIdBeingSwapped();
			Log.i("On Swap cart", "swap_order_id_cart: " + swappingOrderId);
		}

		// With no order id the application's swap flag is cleared, so doSwapFlow and
		// onCreateOptionsMenu show the normal home state.
		if (swappingOrderId.isEmpty()) {
			application.setIsSwapFlow(false);
		}
		// doSwapFlow reads the swap flag settled above. fetchGifts then starts loading the home
		// strips.
		doSwapFlow();
		fetchGifts();
	}

	/**
	 * Shows the swap bar only while the application is in swap flow and an order id is known. The
	 * exit text asks for confirmation, then clears the swap limit and flag locally before asking
	 * the server to remove the swap cart items. The info icon shows a fixed explanation dialog.
	 */
	private void doSwapFlow() {
		ImageView infoicon = (ImageView) findViewById(R.id.infoicon);
		TextView exitTextView = (TextView) findViewById(R.id.exitTextView);
		if (application.getIsSwapFlow()) {
			if (!swappingOrderId.isEmpty()) {
				swapLinearLayout.setVisibility(View.VISIBLE);
				// Remaining swap budget is the swap limit minus the cart total. For example, a
				// limit of 1500.0 and a cart of 1200.0 leave 300.0.
				Double availableSwap = application.getSwapLimit() - application.getEvvirelCart().getTotalPrice(true);

				if (availableSwap >= 0) {
				}
				exitTextView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						new AlertDialog.Builder(EvvirelHomeActivity.this).setTitle(getString(R.string.prod_list_exitswap)).setMessage(getString(R.string.prod_list_swap_msg))
										.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {


										// The local swap state is reset before the network call,
										// so the bar disappears and the swap flag clears even when
										// the device is offline or the server request later fails.
										application.setSwapLimit(0.00);
										application.setIsSwapFlow(false);
										swapLinearLayout.setVisibility(View.GONE);

										if (EvvirelUtilities.isOnline(EvvirelHomeActivity.this)) {
											// Non-cancelable progress dialog. onRemoveCart
											// dismisses it when RemoveSwapCart reports back.
											progressDialog = ProgressDialog.show(EvvirelHomeActivity.this, "", getString(R.string.processng), true);

											Log.d(TAG, "Removing swap cart items for orderId=" + swappingOrderId);
											RemoveSwapCart removeSwapCart = new RemoveSwapCart();
											// Passes the customer id and token as params[0] and
											// params[1]. The task reads the order id from the
											// swappingOrderId field rather than from the third
											// parameter.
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
	 * Receives the app's GCM_MESSAGE broadcasts, whose "message" extra holds notification JSON
	 * that EvvirelUtilities.createNotification parses. A notification with a message shows a toast
	 * and installs a matching tap handler on newGiftReceived. With an empty message, only the two
	 * credit reminder types are handled, without a toast. Unknown types change nothing.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String rawNotificationJSON = intent.getExtras().getString("message");
			// Waking up mobile if it is sleeping

			WakeLocker.acquire(getApplicationContext());

			// The wake lock is acquired on the line above, and the WakeLocker.release at the end
			// of the method ends it.
			EvvirelNotification notif = EvvirelUtilities.createNotification(rawNotificationJSON);

			// Display notification as per type
			if (!notif.getMessage().isEmpty()) {
				// Type strings are compared exactly and case matters. "dispatched" and
				// "itemdispatched" share one handler, as do "delivered" and "itemdelivered".
				if (notif.getType().equals("gift")) {
					Toast.makeText(getApplicationContext(), Html.fromHtml(notif.getMessage()), Toast.LENGTH_LONG).show();
					// For gift notifications, the type-specific id is the order id that the
					// receive-gift screen opens.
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
				// Credit reminders arrive with an empty message body, so no toast is shown. Their
				// display methods still put the empty message text into newGiftReceived.
				if (notif.getType().equals("enable reminder")) {
					displayCreditEnableNotificatoin(notif);
				} else if (notif.getType().equals("expiry reminder")) {
					displayCreditsExpiryNotification(notif);
				}
			}

			WakeLocker.release();
		}
	};

	/**
	 * Sets up shared state and views in a fixed order: first the application and menu manager,
	 * then background fetches for the promo banner and, for a known customer, the contacts. After
	 * that come the analytics event, the view lookups, the four home tiles, the gift type carousel
	 * and the sized banner.
	 */
	private void init() {
		application = (EvvirelApplication)getApplication();
		emm = new EvvirelMenuManager(this);
		emm.init();
		application.setEvvirelMenuManager(emm);
		// Clears the application's forMyself flag. onResume clears it again on every return to
		// this screen.
		application.setForMyself(false);
		
		// Starts at once and needs no login. Its onPostExecute shows promoLayout and promoLayout2,
		// which are found further down this method. onPostExecute is posted to the UI thread, so
		// it can only run after init returns and those fields are set.
		GetAppPromoBanner getBanner = new GetAppPromoBanner();
		getBanner.execute();
		
		// Contacts are synced only when the application already holds a customer id at this point.
		if(!application.getEldCustId().isEmpty()){
			GetAllFriendsTask getAll = new GetAllFriendsTask(this);
			getAll.execute();
		}
		// Obtain the shared Tracker instance.
		mTracker = ((EvvirelApplication ) getApplication()).getTracker(
				EvvirelApplication.TrackerName.APP_TRACKER);
		
		// Sends one "Home Dispayed" action event each time the activity is created, not on each
		// resume.
		mTracker.send(new HitBuilders.EventBuilder()
		.setCategory("Action")
		.setAction("Home Dispayed")
		.build());
		
		vBirthdaysProgressbar = (ProgressBar)findViewById(R.id.birthdays_progressbar);
		birthdays_message = (TextView) findViewById(R.id.birthdays_message);
		llHomeFilter = (LinearLayout)findViewById(R.id.llHomeFilter);
		swapLinearLayout = (LinearLayout)findViewById(R.id.swapLinearLayout);
		
		mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
		// Kept disabled until initFilterNavDrawer runs, which happens only after a successful
		// category fetch. The up button and back handling test this flag.
		mDrawerLayout.setEnabled(false);
		
		// Slide animation played on the category strip each time displaySubCategory or
		// displaySubCategory2 replaces its rows.
		animationRightIn = AnimationUtils.loadAnimation(this, R.anim.right_in);
		
		welcome = (TextView)findViewById(R.id.welcome);
		signIn = (TextView)findViewById(R.id.signIn);
		newGiftReceived = (TextView)findViewById(R.id.newGiftReceived);
		llSocialConnect = (LinearLayout)findViewById(R.id.llSocialConnect);
		hsvUpcomingBirthdays = (HorizontalScrollView)findViewById(R.id.horizontalScrollView2);
		offersLayout = (LinearLayout)findViewById(R.id.offers_layout);
		promoLayout = (LinearLayout)findViewById(R.id.promo_layout);
		promoLayout2 = (LinearLayout)findViewById(R.id.promo_layout2);
		birthdaysLinearLayout = (LinearLayout)findViewById(R.id.birthdaysLinearLayout);
		birthdays = (TextView)findViewById(R.id.birthdays);
		
		social_signin = (Button)findViewById(R.id.login_with_FB);
		signin_msg = (TextView) findViewById(R.id.signin_msg);
		RelativeLayout rlBrowse = (RelativeLayout)findViewById(R.id.rl_browse_gift);
		RelativeLayout rlFreeZapp = (RelativeLayout)findViewById(R.id.rl_free_zapp);
		RelativeLayout rlAccount = (RelativeLayout)findViewById(R.id.rl_account);
		RelativeLayout rlGiftTo = (RelativeLayout)findViewById(R.id.rl_gift_to);
		rlBrowse.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		
		// Same target as freeLoveButtonLyt below. freeLoveId and freeLovePos are read when the
		// user taps, so they are still -1 if no strip containing "FREE LOVE" has been drawn yet.
		rlFreeZapp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent prodListingIntent = new Intent(EvvirelHomeActivity.this, EvvirelProductListingActivity.class);
				prodListingIntent.putExtra("id", freeLoveId);
				Log.d("EvvirelHomeActivity","POSITION="+freeLovePos+" ID="+freeLoveId);
				prodListingIntent.putExtra("pos", freeLovePos);
				prodListingIntent.putExtra("freeLoveId", freeLoveId);
				prodListingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(prodListingIntent);

			}
		});
		
		// A guest is sent to login with the extra showActivity=account and action=login. A
		// signed-in customer opens the account screen directly. The check reads the application's
		// customer id, not custAuthToken.
		rlAccount.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(application.getEldCustId().isEmpty()) {
					Intent loginIntent = new Intent(EvvirelHomeActivity.this, EvvirelLoginActivity.class);
					loginIntent.putExtra("showActivity", "account");
					loginIntent.putExtra("action", "login");
					startActivity(loginIntent);
				 }else{
					Intent myaccountIntent = new Intent(EvvirelHomeActivity.this, EvvirelMyAccountActivity.class);
					startActivity(myaccountIntent);
				 }
			}
		});
		
		// Opens the gift types screen with no extras.
		rlGiftTo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent giftTo = new Intent(EvvirelHomeActivity.this, EvvirelGiftTypesActivity.class);
				startActivity(giftTo);
				
			}
		});
		
		
		LinearLayout freeLoveButtonLyt = (LinearLayout)findViewById(R.id.freeLoveButtonLyt);
		// Second entry point to the free-love listing, sending the same id, position and
		// freeLoveId extras as the tile above.
		freeLoveButtonLyt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent prodListingIntent = new Intent(EvvirelHomeActivity.this, EvvirelProductListingActivity.class);
				prodListingIntent.putExtra("id", freeLoveId);
				Log.d("EvvirelHomeActivity","POSITION="+freeLovePos+" ID="+freeLoveId);
				prodListingIntent.putExtra("pos", freeLovePos);
				prodListingIntent.putExtra("freeLoveId", freeLoveId);
				prodListingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(prodListingIntent);
			}
		});
		
		LinearLayout layout = (LinearLayout) findViewById(R.id.ly_gift_types);
		LinearLayout lytGiftType = (LinearLayout) findViewById(R.id.linear_gift_types);
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.gift_types_progressbar);
		progressBar.setVisibility(View.GONE);
		HorizontalScrollView giftTypesScroll = (HorizontalScrollView) findViewById(R.id.hs_gift_types);
		// Cleared so the carousel holds only the four cards added below.
		lytGiftType.removeAllViews();

		LayoutInflater layoutInflater = getLayoutInflater();
		// The first card keeps the layout's own image and title and gets only the e-gift
		// description. The other three cards override the image and title as well.
		View exchangView = layoutInflater.inflate(R.layout.gift_types_lyt, null);
		TextView exchangeDesc = (TextView) exchangView.findViewById(R.id.description_txt);
		exchangeDesc.setText(getString(R.string.egift_desc));

		// Each card is two thirds of the screen width, so part of the next card shows in the
		// horizontal scroller. For example, a 1080 px width gives cards 720 px wide.
		int width = getWindowManager().getDefaultDisplay().getWidth();
		Log.d("EvvirelHomeActivity", "width=" + width);
		int newWidth = (2 * width) / 3;
		// One LayoutParams object is shared by all four cards, so changing it later would resize
		// every card together.
		ViewGroup.LayoutParams rlParams = new ViewGroup.LayoutParams(newWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
		exchangView.setLayoutParams(rlParams);
		lytGiftType.addView(exchangView);
		
		View surprizeView = layoutInflater.inflate(R.layout.gift_types_lyt, null);
		surprizeView.setLayoutParams(rlParams);
		ImageView surpImage = (ImageView) surprizeView.findViewById(R.id.selected_img_view);
		surpImage.setImageResource(R.drawable.surprise_gift);
		TextView surpriseTitle = (TextView) surprizeView.findViewById(R.id.title_txt);
		surpriseTitle.setText("Surprize Gift");
		TextView surpriseDesc = (TextView) surprizeView.findViewById(R.id.description_txt);
		surpriseDesc.setText(getString(R.string.surprise_desc));
		lytGiftType.addView(surprizeView);
		
		View tagView = layoutInflater.inflate(R.layout.gift_types_lyt, null);
		tagView.setLayoutParams(rlParams);
		ImageView tag2PayImg = (ImageView) tagView.findViewById(R.id.selected_img_view);
		tag2PayImg.setImageResource(R.drawable.tag_2_pay);
		TextView tagTitle = (TextView) tagView.findViewById(R.id.title_txt);
		tagTitle.setText("TAG2PAY");
		TextView tagDesc = (TextView) tagView.findViewById(R.id.description_txt);
		tagDesc.setText(getString(R.string.tag_desc));
		lytGiftType.addView(tagView);
		
		View groupView = layoutInflater.inflate(R.layout.gift_types_lyt, null);
		groupView.setLayoutParams(rlParams);
		ImageView groupImg = (ImageView) groupView.findViewById(R.id.selected_img_view);
		groupImg.setImageResource(R.drawable.group_gift);
		TextView groupTitle = (TextView) groupView.findViewById(R.id.title_txt);
		groupTitle.setText("GROUP GIFT");
		TextView groupDesc = (TextView) groupView.findViewById(R.id.description_txt);
		groupDesc.setText(getString(R.string.group_desc));
		lytGiftType.addView(groupView);
		
		
		
		banner=(ImageView)findViewById(R.id.banner);
		
		DisplayMetrics metrics = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(metrics); 
		int height = metrics.heightPixels; 
		int screenWidth = metrics.widthPixels;
		
		// 30 dp is taken off the banner width below. At density 2.0 that is 60 px.
		int pxVal = dpToPx(30);
		
		// The pixel size of the bundled banner drawable drives the fit. The cast requires that
		// drawable to be a bitmap.
		BitmapDrawable bmap = (BitmapDrawable)getResources().getDrawable(R.drawable.banner);
		
		float bmapWidth = bmap.getBitmap().getWidth();
		float bmapHeight = bmap.getBitmap().getHeight();
		
		// Fit-inside scaling: the smaller of the two ratios wins. For example, a 1080x1920 screen
		// and a 540x300 bitmap give wRatio 2.0 and hRatio 6.4, so 2.0 is used and the scaled size
		// is 1080x600.
		float wRatio = screenWidth/bmapWidth ;
		float hRatio = height/bmapHeight ;
		
		float ratioMultiplier = wRatio;
		if (hRatio < wRatio)
			ratioMultiplier = hRatio;
		
		// Scale the banner dimensions by the ratio just calculated
		int newBmapWidth = (int) (bmapWidth * ratioMultiplier);
		// The height uses the same multiplier as the width, so the aspect ratio is kept until the
		// width is reduced below.
		int newBmapHeight = (int) (bmapHeight * ratioMultiplier);
		
		ImageView iView = (ImageView) findViewById(R.id.banner);
		// Only the width loses pxVal. In the example above at density 2.0, the view becomes
		// 1020x600.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(newBmapWidth-pxVal, newBmapHeight);
		iView.setLayoutParams(layoutParams);
		// displayPromotions, when it runs, sets a new listener on this same view, and that one
		// opens the first promo product instead of the popup.
		banner.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The popup shows a fixed layout with no title bar, so the title set below is not
				// drawn.
				Dialog popupDialog = new Dialog(EvvirelHomeActivity.this);
				popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				popupDialog.setContentView(R.layout.popup_banner_lyt);
				popupDialog.setTitle("#BhaiKoChunaLagao");
				popupDialog.show();
			}
		});
	}


	/**
	 * Returns the available width divided by the bitmap width. For example, a 1080 px display with
	 * 16 px margins on each side and an 800 px bitmap gives 1048 / 800 = 1.31. It requires banner
	 * to have LinearLayout params, which init sets.
	 */
	private float getBitmapScalingFactor(Bitmap bm) {
	      // Get display width from device    
	      float displayWidth = getWindowManager().getDefaultDisplay().getWidth();
	      // Get left and right margins of the ImageView (from the layout)
	      LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) banner.getLayoutParams();
	      int leftMargin = layoutParams.leftMargin;
	      int rightMargin = layoutParams.rightMargin;
	      // Calculate the max width of the ImageView
	      float imageViewWidth = displayWidth - (leftMargin + rightMargin);
	      // Return the ratio of the available width to the bitmap width
	      float imgWidth = bm.getWidth();
	      return imageViewWidth / imgWidth;
	}
	
	
	/**
	 * Scales the view's bitmap to fit a square of boundBoxInDp on each side, keeping its aspect
	 * ratio, then resizes the view to the new bitmap. The bound is compared directly with the
	 * bitmap's pixel size, with no density conversion. For example, 200 on a 400x100 bitmap gives
	 * xScale 0.5, yScale 2.0, scale 0.5, and a 200x50 result.
	 */
	private void scaleImage(ImageView view, float boundBoxInDp)
	{
	    // Get the ImageView and its bitmap
	    Drawable drawing = view.getDrawable();
	    // The view must currently hold a BitmapDrawable and have LinearLayout params, or the casts
	    // here and below throw ClassCastException.
	    Bitmap bitmap = ((BitmapDrawable)drawing).getBitmap();

	    // Get current dimensions

	    int width = bitmap.getWidth();
	    int height = bitmap.getHeight();

	    // Determine how much to scale: the dimension requiring less scaling is
	    // closer to the its side. This way the image always stays inside your
	    // bounding box AND either x/y axis touches it.  
	    float xScale = boundBoxInDp / width;
	    float yScale = boundBoxInDp / height;
	    float scale = (xScale <= yScale) ? xScale : yScale;

	    // Create a matrix for the scaling and add the scaling data
	    Matrix matrix = new Matrix();
	    matrix.postScale(scale, scale);

	    // Create a new bitmap and convert it to a format understood by the ImageView 
	    Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
	    // The true filter flag passed to createBitmap on the line above smooths the scaled pixels.
	    // The new drawable is then built from the resulting bitmap.
	    BitmapDrawable result = new BitmapDrawable(scaledBitmap);
	    width = scaledBitmap.getWidth();
	    height = scaledBitmap.getHeight();

	    // Apply the scaled bitmap
	    view.setImageDrawable(result);

	    // Now change ImageView's dimensions to match the scaled image
	    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams(); 
	    params.width = width;
	    params.height = height;
	    view.setLayoutParams(params);

	}
	/**
	 * Rounds dp times the display density. For example, 30 dp at density 1.5 gives 45 px, and at
	 * density 2.0 gives 60 px.
	 */
	private int dpToPx(int dp) {
	    float density = getApplicationContext().getResources().getDisplayMetrics().density;
	    return Math.round((float) dp * density);
	}
	/**
	 * Restores the saved session into the application: the tip index, the cart (only when the
	 * application has none yet) and, when a token is stored, the customer identity, Facebook token
	 * and GCM registration. It writes to signIn and welcome, so it must run after init.
	 */
	private void setApplicationContext(){
		application = (EvvirelApplication)getApplication();
		// The "ELDPrefsFile" preferences hold the cart, the tip index and the login fields read
		// below.
		SharedPreferences settings = getSharedPreferences("ELDPrefsFile", MODE_PRIVATE);
		
		// selTip defaults to 0 on first run. onPause increments and saves it each time the
		// activity leaves the foreground.
		application.setSelectedTip(settings.getInt("selTip", 0));
		Log.i("EvvirelHomeActivity", "curr indx="+application.getSelectedTip());
		EvvirelCart evvirelCart = application.getEvvirelCart();
		
		// A cart already in memory takes priority over the stored one, so returning to home in the
		// same process keeps its current contents.
		if(evvirelCart == null){
			try {
				// The stored cart is URL-encoded JSON written by onPause and onDestroy. An empty
				// stored string gives a fresh cart. UTF-8 is a standard Java charset, so the catch
				// is not expected to fire.
				String JSONCart = URLDecoder.decode(settings.getString("cart", ""),"UTF-8");
				Log.d("EvvirelHomeActivity","CART OBJ="+JSONCart);
				if(JSONCart.isEmpty()){
					evvirelCart = new EvvirelCart();
				}else{
					evvirelCart = new EvvirelCart(JSONCart);
				}
				application.setEvvirelCart(evvirelCart);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} 
		}else{
			application.setEvvirelCart(evvirelCart);
		}
		
		// A non-empty token is the only sign of a saved login. The customer id, name, email, GCM
		// id and Facebook token are read only in that case.
		custAuthToken = settings.getString("eld_auth_token", "");
		if(!custAuthToken.isEmpty()){
			
			custId = settings.getString("eld_cust_id", "");
			String custName = settings.getString("eld_cust_name", "");
			String custEmail = settings.getString("eld_uemail", "");
			application.setGCMRegId(settings.getString("gcmRegId", ""));
			
			signIn.setVisibility(View.INVISIBLE);
			application.setEldAuthToken(custAuthToken);
			application.setEldCustId(custId);
			application.setEldCustName(custName);
			application.setEldEmail(custEmail);
			
			String tok = settings.getString("fb_acc_token", "");
			if(!tok.isEmpty()){
				application.setFbAccessToken(tok);
			}
			
			// The customer becomes the cart's sender, with custId used as both the contact id and
			// the ElId.
			EvvirelContact sender = new EvvirelContact(custId, custName, "", "sender", "", "");
			sender.setElId(custId);
			
			welcome.setText("Welcome "+custName);
			application.getEvvirelCart().setCustId(custId);	
			application.getEvvirelCart().setSender(sender);
			isReceiverRegistered = true;
			registerReceiver(mHandleMessageReceiver,
					new IntentFilter("com.evvirel.android.GCM_MESSAGE"));
			// Registers the device with GCM and, when an id already exists, with the app server.
			registerForGCM();
		}
		// Replaces the menu manager created in init. Later code on this activity and in the
		// application uses this instance.
		emm = new EvvirelMenuManager(this);
		emm.init();
		application.setEvvirelMenuManager(emm);		
	}

	/**
	 * Offline, the strips are drawn from whatever lists are in memory and no drawer is built.
	 * Online, the drawer shell is created and the fetch tasks start. In both cases the tip
	 * switcher is set up and the push receiver is registered at most once.
	 */
	private void fetchGifts(){
		if(!EvvirelUtilities.isOnline(getApplicationContext())){
			Toast.makeText(EvvirelHomeActivity.this,getString(R.string.net_unavble_toast), Toast.LENGTH_LONG).show();
			Log.i("EvvirelHomeActivity","inside is online is="+!EvvirelUtilities.isOnline(getApplicationContext()));
			
			// Without a network, these draw the current lists, which are usually empty. That stops
			// the progress bars and shows the empty-list messages.
			displayFeaturedProducts();
			
			displayShopByCategory();
			
			// An empty list only hides the birthday spinner and message, leaving the rest of the
			// birthday area as it was.
			displayUpcomingBirthdays(new ArrayList<EvvirelContact>());
		}else {
			// The drawer shell must exist before displayHomeScreen starts the category task,
			// because that task's onPostExecute calls initFilterNavDrawer, which uses mDrawerList.
			createNavDrawer();
			displayHomeScreen();
		}
		initTextSwitcher();
		
		// A signed-in start registered the receiver already; a second registration would hand it
		// every message twice.
		if (!isReceiverRegistered) {
			registerReceiver(mHandleMessageReceiver,
					new IntentFilter("com.evvirel.android.GCM_MESSAGE"));
			isReceiverRegistered = true;
		}

	}

	/**
	 * Builds the drawer shell with its header and footer but no adapter; initFilterNavDrawer
	 * supplies the adapter later. The drawer stays locked closed except while it is open. The
	 * close callback turns the adapter's selections into either a subcategory view or a filtered
	 * listing.
	 */
	@SuppressLint("NewApi")
	public void createNavDrawer() {
		// Drops any earlier filter data before the adapter is rebuilt from the categories that
		// arrive next.
		filterGroupItem.clear();
		filterChildItem.clear();
		mDrawerList = (ExpandableListView)findViewById(R.id.right_drawer);
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		// Locked closed so a swipe cannot open it. Only openDrawer calls from the up button or
		// llHomeFilter can open it.
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

		mDrawerLayout.setFocusableInTouchMode(false);
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.drawable.filter_menu, 
				R.string.drawer_open, 
				R.string.drawer_close) {  

			// Runs on every close. When back caused the close, isBackPressed is true and the
			// selections are ignored. The lock mode is restored at the end in both cases.
			public void onDrawerClosed(View view) {
				if(fAdapter.isBackPressed()==false){
					Log.i("EvvirelHomeActivity","Drawer closed dis pos="+fAdapter.getFilterDiscountPosition());
					ActivityCompat.invalidateOptionsMenu(EvvirelHomeActivity.this);

					// Positions are read from the adapter on close, so choices made while the
					// drawer is open take effect only when it closes.
					priceRang = fAdapter.getFilterPriceRangePosition();

					filterCatPos = fAdapter.getFilterCategoryPosition();
					// The drawer lists the categories without "FREE LOVE"; each one skipped up to
					// the chosen row moves the position on to its index in evvirelCategories.
					for (int i = 0; filterCatPos >= 0 && i <= filterCatPos && i < evvirelCategories.size(); i++) {
						if (evvirelCategories.get(i).getCategoryName().equalsIgnoreCase("FREE LOVE")) {
							filterCatPos++;
						}
					}

					filterPopularPos = fAdapter.getFilterPopularPosition();

					filterTagPos = fAdapter.getFilterTagPosition();

					// A chosen category gives its own id. With none chosen the first category's id
					// is used, and with no categories selectedCatID keeps its previous value.
					if(filterCatPos != -1){
						if(!evvirelCategories.isEmpty()){
							selectedCatID = evvirelCategories.get(filterCatPos).getCategoryId();
						}
					}else{
						if(!evvirelCategories.isEmpty()){
							selectedCatID = evvirelCategories.get(0).getCategoryId();
						}
					}

					Log.i("EvvirelHomeActivity","closed filter cat pos="+filterCatPos);
					// Only a category choice triggers anything. A category with children opens its
					// subcategory strip in place; one without children starts a listing carrying
					// every filter position. Price, popularity or tag choices made without a
					// category do nothing on close.
					if(filterCatPos >= 0) {
						if(evvirelCategories.get(filterCatPos).getSubCatList().size() > 0){
							TextView shopByCategory = (TextView)findViewById(R.id.shopByCategory);
							shopByCategory.setText(evvirelCategories.get(filterCatPos).getCategoryName());
							displaySubCategory(evvirelCategories.get(filterCatPos).getCategoryName());
						} else if (EvvirelUtilities.isOnline(EvvirelHomeActivity.this)) {
							Intent navDrawerIntent = new Intent(EvvirelHomeActivity.this, EvvirelProductListingActivity.class);
							navDrawerIntent.putExtra("navDrawer", "navDrawer");
							navDrawerIntent.putExtra("priceRange", priceRang);
							navDrawerIntent.putExtra("filterCatPost", filterCatPos);
							navDrawerIntent.putExtra("filterPopPos", filterPopularPos);
							navDrawerIntent.putExtra("filterTagPos", filterTagPos);
							navDrawerIntent.putExtra("selectCatId", selectedCatID);
							EvvirelHomeActivity.this.startActivity(navDrawerIntent);
						} else {
							Toast.makeText(EvvirelHomeActivity.this, "Network Unavailable", Toast.LENGTH_LONG).show();
						}
					} 
				}
				mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);	
			}

			// Unlocked while open so the user can swipe it closed. The back flag is reset so the
			// next close applies the selections.
			public void onDrawerOpened(View drawerView) {
				Log.i("EvvirelHomeActivity","Drawer opened");
				mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
				fAdapter.setIsBackPressed(false);
				ActivityCompat.invalidateOptionsMenu(EvvirelHomeActivity.this);
			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		LayoutInflater inflater = (LayoutInflater) getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		final View clearFilterView=inflater.inflate(R.layout.clear_filter, null, false);
		ImageButton btnClearFilter = (ImageButton)clearFilterView.findViewById(R.id.btnClearFilter);
		ImageView ivCloseDrawer = (ImageView)clearFilterView.findViewById(R.id.ivCloseDrw);
		// Header and footer are added before setAdapter, which older ListView versions require.
		mDrawerList.addHeaderView(clearFilterView);

		LayoutInflater inflater1 = (LayoutInflater) getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		final View v=inflater1.inflate(R.layout.apply_filter, null, false);
		TextView applyFilter = (TextView)v.findViewById(R.id.applyFilter);
		mDrawerList.addFooterView(v);
		// Apply only closes the drawer. The close callback then does the filtering.
		applyFilter.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mDrawerLayout.closeDrawer(mDrawerList);
			}
		});

		// Clear resets the adapter's selections and the list's choices but leaves the drawer open.
		btnClearFilter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("EvvirelHomeActivity","btn clicked nav clear");
				fAdapter.clearFilterSelection();
				mDrawerList.clearChoices();
			}
		});

		ivCloseDrawer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDrawerLayout.closeDrawer(mDrawerList);
			}
		});
	}

	/**
	 * Called once the category fetch succeeds. It builds the group and child data from the current
	 * categories, attaches a new FilterAdapter that is also published to the application, wires
	 * the group check marks and the home filter bar, enables the drawer and expands all groups. It
	 * relies on createNavDrawer having run first, because mDrawerList comes from there.
	 */
	@SuppressLint("NewApi")
	public void initFilterNavDrawer() {
		Log.e("EvvirelHomeActivity", "init filter nav");
		mDrawerList.setDividerHeight(2);
		mDrawerList.setGroupIndicator(null);
		mDrawerList.setClickable(true);

		// Group headers must be set before the child lists, and both must be in place before the
		// adapter is built from them.
		setGroupData();
		setChildGroupData();
		fAdapter = new FilterAdapter(filterGroupItem, filterChildItem);
		
		fAdapter.setInflater((LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE ), this);
		application.setFilterAdapter(fAdapter);
		mDrawerList.setAdapter(fAdapter);

		// Returning false lets the list expand or collapse the group as usual. The handler only
		// flips the check mark icon to match.
		mDrawerList.setOnGroupClickListener(new OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView arg0, View v, int arg2,
					long arg3) {	
				CheckedTextView ctView = (CheckedTextView)v.findViewById(R.id.checkedtv);
				Boolean cc = ctView.isChecked();
				Log.i("EvvirelHomeActivity","bool cc="+cc);
				if(!ctView.isChecked()){
					Log.i("EvvirelHomeActivity","elv down");
					ctView.setChecked(true);
					ctView.setCheckMarkDrawable(R.drawable.down);	
				} else {
					Log.i("EvvirelHomeActivity","elv up");
					ctView.setChecked(false);
					ctView.setCheckMarkDrawable(R.drawable.more);		
				}
				return false;
			}
		});

		// Returning false leaves child taps unconsumed, so the adapter's own row handling still
		// applies.
		mDrawerList.setOnChildClickListener(new OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				Log.d("EvvirelHomeActivity", "Child clicked");
				return false;
			}
		});

		llHomeFilter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("EvvirelHomeActivity", "home filter ll clicked");
				mDrawerLayout.openDrawer(mDrawerList);	
			}
		});

		// From here on, the up button and onBackPressed work with the drawer.
		mDrawerLayout.setEnabled(true);

		// Expanding at the end, after setAdapter, so every group shows its options immediately.
		expandAll();
	}

	/**
	 * Expands each group the adapter reports, from 0 to getGroupCount() minus 1.
	 */
	private void expandAll() {
		int count = fAdapter.getGroupCount();
		Log.d("EvvirelHomeActivity", "Group count="+count);
		for (int i = 0; i < count; i++) {
			mDrawerList.expandGroup(i);
		}
	}

	/**
	 * Collapses each group from 0 to getGroupCount() minus 1; the reverse of expandAll.
	 */
	@SuppressWarnings("unused")
	private void collapseAll() {
		int count = fAdapter.getGroupCount();
		for (int i = 0; i < count; i++) {
			mDrawerList.collapseGroup(i);
		}
	}

	//Filter array groups
	public void setGroupData(){
		// Cleared first so repeated calls do not append duplicate headers.
		filterGroupItem.clear();
		filterGroupItem.addAll(Arrays.asList(getResources().getStringArray(R.array.filter_grp_arr)));
	}

	//Get categories array in new array list and create array list 
	public void setChildGroupData(){
		// Only one child list is built: the category names without "FREE LOVE". For example,
		// categories [Flowers, FREE LOVE, Cakes] give [Flowers, Cakes]. Drawer row 1 then
		// corresponds to evvirelCategories index 2, which the loop in onDrawerClosed recovers.
		filterChildItem.clear();

		ArrayList<String> child0 = new ArrayList<String>();
		ArrayList<Boolean> child0CheckBoolean = new ArrayList<Boolean>();
		Iterator<EvvirelCategory> evvirelCatIt = evvirelCategories.iterator();
		while (evvirelCatIt.hasNext()) {
			EvvirelCategory cat = evvirelCatIt.next();
			if(cat.getCategoryName().equalsIgnoreCase("FREE LOVE")){
				//skip
			} else {
				child0.add(cat.getCategoryName());
			}					
		}

		// With no categories no child list is added at all, so the groups have no children.
		if(!child0.isEmpty()){
			filterChildItem.add(child0);
		}
	}

	/**
	 * Launches the platform speech recognizer in free-form mode for the default locale. The result
	 * comes back to onActivityResult under REQ_CODE_SPEECH_INPUT. Devices without a recognizer
	 * throw ActivityNotFoundException, which becomes a short toast.
	 */
	private void promptSpeechInput() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Say something to search");
		try {
			startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);
		} catch (ActivityNotFoundException a) {
			Toast.makeText(getApplicationContext(), "Speach not supported", Toast.LENGTH_SHORT).show();
		}
	}

	public void initForGifts() {
	}

	/**
	 * Loads the tips from tips_arr and stores their count in the application object. It sets up
	 * the TextSwitcher with slide animations and black italic left-aligned text. Tapping the tips
	 * area opens EvvirelTipsActivity. No tip text is set here.
	 */
	public void initTextSwitcher() {
		TextToSwitched = getResources().getStringArray(R.array.tips_arr);
		application.setTipsLen(TextToSwitched.length);
		Log.i("EvvirelHomeActivity","tips length "+TextToSwitched.length);
		textSwitcher = (TextSwitcher) findViewById(R.id.tips);
		final LinearLayout llTips = (LinearLayout)findViewById(R.id.llTips);

		slide_in_left = AnimationUtils.loadAnimation(this,
				android.R.anim.slide_in_left);
		slide_out_right = AnimationUtils.loadAnimation(this,
				android.R.anim.slide_out_right);
		textSwitcher.setInAnimation(slide_in_left);
		textSwitcher.setOutAnimation(slide_out_right);
		textSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
			public View makeView() {
				TextView textView = new TextView(EvvirelHomeActivity.this);
				textView.setTextColor(Color.BLACK);
				textView.setGravity(Gravity.LEFT);
				textView.setTypeface(null, Typeface.ITALIC);
				return textView;
			}
		});
		
		llTips.setOnClickListener(new OnClickListener (){
			@Override
			public void onClick(View v) {
				Log.i("EvvirelHomeActivity", "Text switcher ll clicked");
				Intent newIntent = new Intent(EvvirelHomeActivity.this, EvvirelTipsActivity.class);
				  startActivity(newIntent);
			}
			
		});
	}

	/**
	 * Shows a full-screen dialog with Facebook, Google and Yahoo options, disabling each one that
	 * is already connected and greying its icon. A tap on an enabled option dismisses the dialog,
	 * then sends a guest to login (code 40) or starts that service's connect screen with its own
	 * request code: 7, 12 or 10.
	 */
	public void displaySocialOptions() {
		int width = LayoutParams.MATCH_PARENT;
		int height = LayoutParams.MATCH_PARENT;
		socialDioalog = DialogUtil.createDialog(this, R.style.CustomDialogTheme, R.layout.social_options, 
				width, height, false);

		final TextView birthdays_facebook_signin = (TextView)socialDioalog.findViewById(R.id.birthdays_facebook_signin);
		final TextView birthdays_google_signin = (TextView)socialDioalog.findViewById(R.id.birthdays_google_signin);
		TextView birthdays_yahoo_signin = (TextView)socialDioalog.findViewById(R.id.birthdays_yahoo_signin);
		
		if(emm.isFacebookConnected()){
			birthdays_facebook_signin.setEnabled(false);
			birthdays_facebook_signin.setCompoundDrawablesWithIntrinsicBounds(R.drawable.facebook_disabled, 0, 0, 0);
			
		}
		if(emm.getGGConnectStatus()){
			birthdays_google_signin.setEnabled(false);
			birthdays_google_signin.setCompoundDrawablesWithIntrinsicBounds(R.drawable.google_disabled, 0, 0, 0);
		}
		if(emm.getYMConnectStatus()){
			birthdays_yahoo_signin.setEnabled(false);
			birthdays_yahoo_signin.setCompoundDrawablesWithIntrinsicBounds(R.drawable.yahoo_disabled, 0, 0, 0);
		}
		birthdays_facebook_signin.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				socialDioalog.dismiss();
				if(custAuthToken.isEmpty()) {
					Intent newIntent = new Intent(EvvirelHomeActivity.this, EvvirelLoginActivity.class);
					newIntent.putExtra("action","login");
					newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivityForResult(newIntent, 40);
				} else {
					Log.d("EvvirelHomeActivity","CALL Fb CONNECT");
					Intent fbLoginIntent = new Intent(getApplicationContext(), EvvirelFacebookConnectActivity.class);
					fbLoginIntent.putExtra("isMakeMeRequest",true);
					fbLoginIntent.putExtra("fbconnect",true);
					startActivityForResult(fbLoginIntent,7);				
				}
			}
		});

		birthdays_google_signin.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				socialDioalog.dismiss();
				if(custAuthToken.isEmpty()) {
					Intent newIntent = new Intent(EvvirelHomeActivity.this, EvvirelLoginActivity.class);
					newIntent.putExtra("action","login");
					newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivityForResult(newIntent, 40);
				} else {
					Log.d("EvvirelHomeActivity","CALL GOOGLE CONNECT");
					Intent ggLoginIntent = new Intent(getApplicationContext(), EvvirelGoogleConnectActivity.class);
					// The extra repeats the request code. onActivityResult treats result 13 for
					// code 12 as a successful Google connect.
					ggLoginIntent.putExtra("connect", 12);
					startActivityForResult(ggLoginIntent,12);				
				}				
			}
		});

		birthdays_yahoo_signin.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				socialDioalog.dismiss();
				if(custAuthToken.isEmpty()) {
					Intent newIntent = new Intent(EvvirelHomeActivity.this, EvvirelLoginActivity.class);
					newIntent.putExtra("action","login");
					newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivityForResult(newIntent, 40);
				} else {
					Log.d("EvvirelHomeActivity","CALL YAHOO CONNECT");
					Intent ymLoginIntent = new Intent(getApplicationContext(), EvvirelYahooConnectActivity.class);
					// The extra repeats the request code. onActivityResult treats result 11 for
					// code 10 as a successful Yahoo connect.
					ymLoginIntent.putExtra("connect", 10);
					startActivityForResult(ymLoginIntent,10);				
				}
			}
		});
		socialDioalog.show();
	}

	/**
	 * Starts the featured, sizzling, coupon and category fetches. The Facebook-connected and
	 * non-connected branches start the same four tasks and differ only in the order the first two
	 * start.
	 */
	public void displayHomeScreen() {
		Log.i("EvvirelHomeActivity","displayHomeScreen()");
		if (emm.isFacebookConnected()) {
			// On API 12 and below, the tasks start with execute(). Above that they use
			// THREAD_POOL_EXECUTOR so the fetches can overlap instead of queuing on the default
			// serial executor.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1) {
				ffpAsyncTask = new FetchFeaturedProducts();
				ffpAsyncTask.execute();
				fsoAsyncTask = new FetchSizzlingOffers();
				fsoAsyncTask.execute();
				// Coupons need the network. When offline, the coupon section is hidden instead of
				// showing an empty strip.
				if(EvvirelUtilities.isOnline(getApplicationContext())){
					fetchCouponTask = new GetCouponSummary();
					fetchCouponTask.execute();
				} else {
					LinearLayout couponsOffersLinearLayout = (LinearLayout)findViewById(R.id.couponsOffersLinearLayout);
					couponsOffersLinearLayout.setVisibility(View.GONE);
				}
				gpcap = new GetProductCategoriesAsynTask();
				gpcap.execute();
			} else {
				fsoAsyncTask = new FetchSizzlingOffers();
				fsoAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				ffpAsyncTask = new FetchFeaturedProducts();
				ffpAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				if(EvvirelUtilities.isOnline(getApplicationContext())){
					fetchCouponTask = new GetCouponSummary();
					fetchCouponTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					LinearLayout couponsOffersLinearLayout = (LinearLayout)findViewById(R.id.couponsOffersLinearLayout);
					couponsOffersLinearLayout.setVisibility(View.GONE);
				}
				gpcap = new GetProductCategoriesAsynTask();
				gpcap.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}else {
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1) {
				ffpAsyncTask = new FetchFeaturedProducts();
				ffpAsyncTask.execute();
				fsoAsyncTask = new FetchSizzlingOffers();
				fsoAsyncTask.execute();
				if(EvvirelUtilities.isOnline(getApplicationContext())){
					fetchCouponTask = new GetCouponSummary();
					fetchCouponTask.execute();
				} else {
					LinearLayout couponsOffersLinearLayout = (LinearLayout)findViewById(R.id.couponsOffersLinearLayout);
					couponsOffersLinearLayout.setVisibility(View.GONE);
				}
				GetProductCategoriesAsynTask	gpcap = new GetProductCategoriesAsynTask();
				gpcap.execute();
			} else {
				ffpAsyncTask = new FetchFeaturedProducts();
				ffpAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				fsoAsyncTask = new FetchSizzlingOffers();
				fsoAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				if(EvvirelUtilities.isOnline(getApplicationContext())){
					fetchCouponTask = new GetCouponSummary();
					fetchCouponTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					LinearLayout couponsOffersLinearLayout = (LinearLayout)findViewById(R.id.couponsOffersLinearLayout);
					couponsOffersLinearLayout.setVisibility(View.GONE);
				}
				GetProductCategoriesAsynTask	gpcap = new GetProductCategoriesAsynTask();
				gpcap.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}

	/**
	 * Checks that the device and manifest support GCM; both checks throw when they do not. With no
	 * stored registration id it asks GCM to register, and the result arrives through the GCM
	 * service. With an id already present, it sends the customer name, customer id and
	 * registration id to the app server on a background task.
	 */
	public void registerForGCM()
	{

		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		final String regId = GCMRegistrar.getRegistrationId(this);

		Log.i("gcm", "id: " + regId);
		if (regId.equals("")) {

			Log.i("EvvirelHomeActivity", "regid already presents");
			GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
		} else {

			Log.i("EvvirelHomeActivity", "Registration is not present");
			mRegisterTask = new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {

					GCMServerUtilities.register(EvvirelHomeActivity.this,
							application.getEldCustName(), application.getEldCustId(),regId);
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {

					mRegisterTask = null;
				}
			};

			// The task runs with no parameters. Its onPostExecute clears mRegisterTask.
			mRegisterTask.execute(null, null, null);
		}
		isReceiverRegistered = true;
	}

	/**
	 * Every display*Notification method follows one pattern: hide welcome and signIn, show the
	 * HTML message in newGiftReceived, and replace its click listener, so only the latest
	 * notification is tappable. Here the tap restores the header and opens the receive-gift screen
	 * for orderId.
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
				// signIn comes back only for a guest, judged by custAuthToken at the time of the
				// tap.
				if(custAuthToken.isEmpty()){
					signIn.setVisibility(View.VISIBLE);
				}
				else{
					signIn.setVisibility(View.GONE);
				}
				newGiftReceived.setVisibility(View.GONE);
				Intent receiveGift = new Intent(EvvirelHomeActivity.this, EvvirelReceiveGiftActivity.class);
				receiveGift.putExtra("orderId", orderId);
				startActivity(receiveGift);
			}
			
		});
	}
	
	/**
	 * Same header pattern. The tap opens a dialog that shows the notification's note instead of
	 * its message, and Done restores the header.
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

				// The dialog is built on each tap, so repeated taps before Done open repeated
				// dialogs.
				new AlertDialog.Builder(EvvirelHomeActivity.this)
				.setPositiveButton("Done", OKlistener)
				.setTitle("Thank You Note")
				.setMessage(Html.fromHtml(notif.getNote())).show();

			}

		});
	}
	
	
	/**
	 * Same pattern. The tap shows a "Card Read" dialog with the message, and Done restores the
	 * header.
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
	
	
	/**
	 * Same pattern. The tap shows a "Gift Accepted" dialog, and Done restores the header.
	 */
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

	/**
	 * Shared by the "dispatched" and "itemdispatched" types. The tap shows a "Gift Dispatched"
	 * dialog.
	 */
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
	
	/**
	 * Shared by the "delivered" and "itemdelivered" types. The tap shows a "Gift Delivered"
	 * dialog.
	 */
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
	
	/**
	 * Same pattern for the "accept reminder" type, with an "Accept Reminder" dialog.
	 */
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
	
	/**
	 * Same pattern for the "swap reminder" type, with a "Swap Reminder" dialog.
	 */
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
	 * The dialog offers two choices. Pay Later only restores the header. Pay Now also opens the
	 * payment screen with the notification's type id as orderIdToPost.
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

				// Restores the header before starting the payment screen, so the notification line
				// is already gone when the user comes back.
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
	
	/**
	 * Same pattern for the "expiry reminder" type, which arrives with an empty message.
	 */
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
	
	/**
	 * Same pattern for the "enable reminder" type, which also arrives with an empty message.
	 */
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
	
	/**
	 * Brings the header and social prompts back in line with the current state on every return. It
	 * rereads the token from preferences, refreshes the cart badge, shows the welcome text for a
	 * signed-in customer, and for each of Facebook, Google and Yahoo either shows the sign-in
	 * prompt or reapplies the connected toggle.
	 */
	@Override
	public void onResume(){
		super.onResume();

		// Facebook SDK install event, sent with the app id from resources.
		Settings.publishInstallAsync(getApplicationContext(), getString(R.string.app_id));
		Log.i("EvvirelHomeActivity", "onresume");

		SharedPreferences EMPrefs = getSharedPreferences("ELDPrefsFile", MODE_PRIVATE);
		custAuthToken = EMPrefs.getString("eld_auth_token", "");

		application.setForMyself(false);
		emm.setOnFromHome(false);
		emm.setContext(this);

		// tipsLen and selTip are read here only for logging.
		int tipsLen = application.getTipsLen();
		int selTip = application.getSelectedTip();
		Log.i("EvvirelHomeActivity", "resume sel tip=" + selTip);

		// cartMenuItem is null until onCreateOptionsMenu has run, which can happen after the first
		// onResume. The badge text is the cart quantity.
		if(cartMenuItem != null && application != null){
			TextView cartTextView = (TextView) MenuItemCompat.getActionView(cartMenuItem).findViewById(R.id.cartMenu);
			cartTextView.setText(String.valueOf(application.getEvvirelCart().getQuantity()));
		}

		// The application's token is checked rather than the one just reread. Each sign-in path
		// sets both the application token and custAuthToken.
		if((application != null) && (!application.getEldAuthToken().isEmpty())){
			signIn.setVisibility(View.GONE);
			custId = application.getEldCustId();
			welcome.setText("Welcome "+application.getEldCustName());
		}
		if (EvvirelUtilities.isOnline(this)) {

			Log.i("EvvirelHomeActivity", "resume isfbconnect=" + emm.isFacebookConnected());
		}
		Log.d("EvvirelHomeActivity", "IS FACEBOK ON: "+emm.isFacebookConnected());
		// Without Facebook, the birthday strip is hidden and the connect prompt is shown.
		// setupFacebookConnect gets the menu manager ready for a later connect.
		if(!emm.isFacebookConnected()) {
			emm.setupFacebookConnect();

			hsvUpcomingBirthdays.setVisibility(View.GONE);
			signin_msg.setVisibility(View.VISIBLE);
			social_signin.setVisibility(View.VISIBLE);
		}
		else {
			emm.onFacebookToggle(true);
			emm.setOnFromHome(false);
		}
		Log.d("EvvirelHomeActivity", "IS Google ON: "+emm.getGGConnectStatus());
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

	/**
	 * Advances the tip index by one and saves it together with the URL-encoded cart JSON. commit()
	 * writes synchronously, so the state is stored before the activity can be killed after
	 * pausing. The index is not reduced modulo the tip count here: 4 becomes 5 even with 5 tips.
	 */
	@Override
	public void onPause() {
		// With Google connected, the social prompt is hidden on the way out. onResume decides its
		// visibility again on return.
		if(emm.getGGConnectStatus()){
			signin_msg.setVisibility(View.GONE);
			social_signin.setVisibility(View.GONE);
		}
		super.onPause();
		Log.i("EvvirelHomeActivity", "pause");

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
			final String cart = URLEncoder.encode(application.getEvvirelCart().toJSONString(),"UTF-8");
			editor.putString("cart", cart);

			editor.commit();

		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
		}
	}

	/**
	 * Saves the cart once more, then removes the push receiver and lets the GCM helper clean up.
	 * The broad catch keeps any failure here from escaping onDestroy.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i("EvvirelHomeActivity", "destroy");

		try {
			SharedPreferences settings = getSharedPreferences("ELDPrefsFile",
					MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			final String cart = URLEncoder.encode(application.getEvvirelCart().toJSONString(),"UTF-8");
			editor.putString("cart", cart);
			editor.commit();

			// unregisterReceiver is called only once the receiver is registered or registerForGCM
			// has run. The broad catch stops a failure here from crashing onDestroy.
			if (isReceiverRegistered)
				unregisterReceiver(mHandleMessageReceiver);
			// GCMRegistrar.onDestroy runs even when no receiver was registered.
			GCMRegistrar.onDestroy(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Draws the top category level into the strip, one tappable row per category, and resets
	 * subcategDisplayed. It also publishes the list to the application and records the "FREE LOVE"
	 * id and position while hiding that row. With no categories it only sets the empty message
	 * text, leaving older rows in place.
	 */
	public void displayShopByCategory() {

		Log.i("EvvirelHomeActivity", "displayShopByCategory()");
		final TextView shopByCategory = (TextView) findViewById(R.id.shopByCategory);
		// Resets the heading, which subcategory taps replace with the chosen name.
		shopByCategory.setText("Gift by category");

		LayoutInflater mInflater = getLayoutInflater();
		final LinearLayout shopByCategoryLinearLayout = (LinearLayout) findViewById(R.id.shopByCategoryLinearLayout);
		ProgressBar vShopByCategoryProgressbar = (ProgressBar) findViewById(R.id.shopby_category_progressbar);
		TextView vShopByCategoryMessage = (TextView) findViewById(R.id.shopby_category_message);

		if (vShopByCategoryProgressbar != null) {
			vShopByCategoryProgressbar.setVisibility(View.GONE);
		}
		if (evvirelCategories.size() > 0) {
			subcategDisplayed = false;
			// The application's product category list always holds whichever level is on screen.
			// displaySubCategory and displaySubCategory2 overwrite it with their own levels.
			application.setProductCategory(evvirelCategories);

			if (vShopByCategoryMessage != null) {
				vShopByCategoryMessage.setVisibility(View.GONE);
			}
			shopByCategoryLinearLayout.removeAllViews();
			shopByCategoryLinearLayout.invalidate();

			// The row's index in evvirelCategories is stored as its tag, and the click handler
			// reads it back to find its category, so rows must be added in iteration order with no
			// skips. Hidden rows still count: with the "FREE LOVE" row at index 2, the next row is
			// tagged 3.
			int position = 0;
			final Iterator<EvvirelCategory> evvirelIt = evvirelCategories.iterator();
			while (evvirelIt.hasNext()) {
				final EvvirelCategory elp = evvirelIt.next();
				final View inflatedView = mInflater.inflate(R.layout.featured_home_item, null);

				TextView vProductTitle = (TextView) inflatedView.findViewById(R.id.product_title);
				vProductTitle.setText(elp.getCategoryName());

				final ProgressBar featuredProgress = (ProgressBar) inflatedView.findViewById(R.id.featured_progress);
				LinearLayout vLL = (LinearLayout) inflatedView.findViewById(R.id.llFeatureItem);
				vLL.setVisibility(View.GONE);
				inflatedView.setTag(position);
				inflatedView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View productView) {
						if (EvvirelUtilities.isOnline(EvvirelHomeActivity.this)) {
							// The click reads the list at tap time, not at inflate time, so if
							// evvirelCategories changes without a re-render the tag can point at
							// a different entry or past the end.
							int pos = Integer.parseInt(productView.getTag().toString());
							String catName = evvirelCategories.get(pos).getCategoryName();
							// A category with children drills down in place instead of opening a
							// listing.
							if (evvirelCategories.get(pos).getSubCatList().size() > 0) {
								displaySubCategory(catName);
								shopByCategory.setText(catName);
							} else {
								Intent prodDetailsIntent = new Intent(EvvirelHomeActivity.this,
										EvvirelProductListingActivity.class);
								// The swap order id is passed on with the listing, and is empty
								// when no swap is in progress.
								prodDetailsIntent.putExtra("swappingOrder", swappingOrderId);

								prodDetailsIntent.putExtra("id", evvirelCategories.get(pos).getCategoryId());
								prodDetailsIntent.putExtra("pos", pos);
								prodDetailsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(prodDetailsIntent);
							}
						} else {
							Toast.makeText(EvvirelHomeActivity.this, getString(R.string.net_unavble_toast),
									Toast.LENGTH_LONG).show();
						}
					}
				});
				// The image URL is built from SERVER_URL and the category's image name. The helper
				// shows the logo until the image loads and caches it for 86400000 ms, one day. A
				// row with no image name keeps the layout's default image.
				if (!elp.getImageUrl().isEmpty()) {
					ImageView vProductImage = (ImageView) inflatedView.findViewById(R.id.product_image);
					String imageUrl = EvvirelConstants.SERVER_URL + "gifts/images/categories/" + elp.getImageUrl();
					featuredProgress.setVisibility(View.VISIBLE);// set visible
					UrlImageViewHelper.setUrlDrawable(vProductImage, imageUrl, R.drawable.gz_logo,
							86400000L, new UrlImageViewCallback() {
								@Override
								public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url,
										boolean loadedFromCache) {
									featuredProgress.setVisibility(View.INVISIBLE);
								}
							});
					Log.i("EvvirelHomeActivity", "cat img url=" + imageUrl);
				}
				// Records the id and this strip's index for the free-love buttons and hides the
				// row.
				if (elp.getCategoryName().equalsIgnoreCase("FREE LOVE")) {
					freeLoveId = elp.getCategoryId();
					freeLovePos = position;
					application.setFreeLoveId(freeLoveId);
					inflatedView.setVisibility(View.GONE);
				}
				shopByCategoryLinearLayout.addView(inflatedView);
				position = position + 1;
			}
		} else {
			// Only the message text changes here. Its visibility and any rows already drawn stay
			// as they were.
			vShopByCategoryMessage.setText(getString(R.string.no_category_found));
		}

	}

	/*
	 * Display sub category,if any prepare subcategory data and display
	 */

	public void displaySubCategory(String categoryName) {
		// Finds the first category whose name matches categoryName, ignoring case, and draws its
		// children into the same strip with a slide-in animation. If none matches, subcatList
		// keeps its previous contents and those are drawn again. subcategDisplayed is set only
		// when the level is not empty.
		Log.i("EvvirelHomeActivity", "displaySubCategory() nmae=" + categoryName);
		subCatName = categoryName;
		Iterator<EvvirelCategory> giftzappcatIt = evvirelCategories.iterator();
		while (giftzappcatIt.hasNext()) {
			final EvvirelCategory elp = giftzappcatIt.next();
			Log.i("EvvirelHomeActivity", "cat name=" + elp.getCategoryName());
			if (elp.getCategoryName().equalsIgnoreCase(categoryName)) {
				subcatList = elp.getSubCatList();
				break;
			}
		}
		final TextView shopByCategory = (TextView) findViewById(R.id.shopByCategory);
		LayoutInflater mInflater = getLayoutInflater();
		final LinearLayout shopByCategoryLinearLayout = (LinearLayout) findViewById(R.id.shopByCategoryLinearLayout);
		shopByCategoryLinearLayout.startAnimation(animationRightIn);
		ProgressBar vShopByCategoryProgressbar = (ProgressBar) findViewById(R.id.shopby_category_progressbar);
		TextView vShopByCategoryMessage = (TextView) findViewById(R.id.shopby_category_message);

		if (vShopByCategoryProgressbar != null) {
			vShopByCategoryProgressbar.setVisibility(View.GONE);
		}
		if (subcatList.size() > 0) {
			subcategDisplayed = true;
			application.setProductCategory(subcatList);

			if (vShopByCategoryMessage != null) {
				vShopByCategoryMessage.setVisibility(View.GONE);
			}
			shopByCategoryLinearLayout.removeAllViews();
			shopByCategoryLinearLayout.invalidate();

			int position = 0;
			final Iterator<EvvirelCategory> evvirelIt = subcatList.iterator();
			while (evvirelIt.hasNext()) {
				final EvvirelCategory elp = evvirelIt.next();
				final View inflatedView = mInflater.inflate(R.layout.featured_home_item, null);

				TextView vProductTitle = (TextView) inflatedView.findViewById(R.id.product_title);
				vProductTitle.setText(elp.getCategoryName());

				final ProgressBar featuredProgress = (ProgressBar) inflatedView.findViewById(R.id.featured_progress);
				LinearLayout vLL = (LinearLayout) inflatedView.findViewById(R.id.llFeatureItem);
				vLL.setVisibility(View.GONE);
				inflatedView.setTag(position);
				inflatedView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View productView) {
						if (EvvirelUtilities.isOnline(EvvirelHomeActivity.this)) {
							// pos is an index into subcatList as it is when the user taps.
							int pos = Integer.parseInt(productView.getTag().toString());
							if (subcatList.get(pos).getSubCatList().size() > 0) {
								// A child with its own children moves to the second level, and ">"
								// plus its name is appended to the heading, for example
								// "Flowers>Roses".
								displaySubCategory2(subcatList.get(pos).getCategoryName());
								shopByCategory.setText(shopByCategory.getText().toString() + ">"
										+ subcatList.get(pos).getCategoryName());
							} else {
								Intent prodDetailsIntent = new Intent(EvvirelHomeActivity.this,
										EvvirelProductListingActivity.class);
								prodDetailsIntent.putExtra("swappingOrder", swappingOrderId);

								prodDetailsIntent.putExtra("id", subcatList.get(pos).getCategoryId());
								// pos here is the index within subcatList, not within the full
								// category list, so listing screens receive level-relative
								// positions.
								prodDetailsIntent.putExtra("pos", pos);
								prodDetailsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(prodDetailsIntent);
							}
						} else {
							Toast.makeText(EvvirelHomeActivity.this, getString(R.string.net_unavble_toast),
									Toast.LENGTH_LONG).show();
						}

					}
				});
				if (!elp.getImageUrl().isEmpty()) {
					ImageView vProductImage = (ImageView) inflatedView.findViewById(R.id.product_image);
					String imageUrl = EvvirelConstants.SERVER_URL + "gifts/images/categories/" + elp.getImageUrl();
					featuredProgress.setVisibility(View.VISIBLE);// set visible
					UrlImageViewHelper.setUrlDrawable(vProductImage, imageUrl, R.drawable.gz_logo,
							86400000L, new UrlImageViewCallback() {
								@Override
								public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url,
										boolean loadedFromCache) {
									featuredProgress.setVisibility(View.INVISIBLE);
								}
							});
					Log.i("EvvirelHomeActivity", "cat img url=" + imageUrl);
				}
				// A child named "FREE LOVE" is handled the same way, so its id and index within
				// this level overwrite freeLoveId and freeLovePos.
				if (elp.getCategoryName().equalsIgnoreCase("FREE LOVE")) {
					freeLoveId = elp.getCategoryId();
					freeLovePos = position;
					application.setFreeLoveId(freeLoveId);
					inflatedView.setVisibility(View.GONE);
				}
				shopByCategoryLinearLayout.addView(inflatedView);
				position = position + 1;
			}
		} else {
			vShopByCategoryMessage.setText(getString(R.string.no_category_found));
		}

	}

	/*
	 * Display second level sub category,if any prepare its data and display
	 */

	public void displaySubCategory2(String categoryName) {
		// Same as displaySubCategory one level down, searching subcatList for categoryName. Rows
		// on this level always open a listing, because the strip goes no deeper.
		Log.i("EvvirelHomeActivity", "displaySubCategory() nmae=" + categoryName);
		subCat2Name = categoryName;
		Iterator<EvvirelCategory> giftzappcatIt = subcatList.iterator();
		while (giftzappcatIt.hasNext()) {
			final EvvirelCategory elp = giftzappcatIt.next();
			Log.i("EvvirelHomeActivity", "cat name=" + elp.getCategoryName());
			if (elp.getCategoryName().equalsIgnoreCase(categoryName)) {
				subcatList2 = elp.getSubCatList();
				break;
			}
		}
		final TextView shopByCategory = (TextView) findViewById(R.id.shopByCategory);
		LayoutInflater mInflater = getLayoutInflater();
		final LinearLayout shopByCategoryLinearLayout = (LinearLayout) findViewById(R.id.shopByCategoryLinearLayout);
		shopByCategoryLinearLayout.startAnimation(animationRightIn);
		ProgressBar vShopByCategoryProgressbar = (ProgressBar) findViewById(R.id.shopby_category_progressbar);
		TextView vShopByCategoryMessage = (TextView) findViewById(R.id.shopby_category_message);

		if (vShopByCategoryProgressbar != null) {
			vShopByCategoryProgressbar.setVisibility(View.GONE);
		}
		if (subcatList2.size() > 0) {
			subcateg2Displayed = true;
			application.setProductCategory(subcatList2);

			if (vShopByCategoryMessage != null) {
				vShopByCategoryMessage.setVisibility(View.GONE);
			}
			shopByCategoryLinearLayout.removeAllViews();
			shopByCategoryLinearLayout.invalidate();

			int position = 0;
			final Iterator<EvvirelCategory> evvirelIt = subcatList2.iterator();
			while (evvirelIt.hasNext()) {
				final EvvirelCategory elp = evvirelIt.next();
				final View inflatedView = mInflater.inflate(R.layout.featured_home_item, null);

				TextView vProductTitle = (TextView) inflatedView.findViewById(R.id.product_title);
				vProductTitle.setText(elp.getCategoryName());

				final ProgressBar featuredProgress = (ProgressBar) inflatedView.findViewById(R.id.featured_progress);
				LinearLayout vLL = (LinearLayout) inflatedView.findViewById(R.id.llFeatureItem);
				vLL.setVisibility(View.GONE);
				inflatedView.setTag(position);
				inflatedView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View productView) {
						if (EvvirelUtilities.isOnline(EvvirelHomeActivity.this)) {
							int pos = Integer.parseInt(productView.getTag().toString());
							Intent prodDetailsIntent = new Intent(EvvirelHomeActivity.this,
									EvvirelProductListingActivity.class);
							prodDetailsIntent.putExtra("swappingOrder", swappingOrderId);

							prodDetailsIntent.putExtra("id", subcatList2.get(pos).getCategoryId());
							prodDetailsIntent.putExtra("pos", pos);
							prodDetailsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(prodDetailsIntent);
						} else {
							Toast.makeText(EvvirelHomeActivity.this, getString(R.string.net_unavble_toast),
									Toast.LENGTH_LONG).show();
						}
					}
				});
				if (!elp.getImageUrl().isEmpty()) {
					ImageView vProductImage = (ImageView) inflatedView.findViewById(R.id.product_image);
					String imageUrl = EvvirelConstants.SERVER_URL + "gifts/images/categories/" + elp.getImageUrl();
					featuredProgress.setVisibility(View.VISIBLE);// set visible
					UrlImageViewHelper.setUrlDrawable(vProductImage, imageUrl, R.drawable.gz_logo,
							86400000L, new UrlImageViewCallback() {
								@Override
								public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url,
										boolean loadedFromCache) {
									featuredProgress.setVisibility(View.INVISIBLE);
								}
							});
					Log.i("EvvirelHomeActivity", "cat img url=" + imageUrl);
				}
				if (elp.getCategoryName().equalsIgnoreCase("FREE LOVE")) {
					freeLoveId = elp.getCategoryId();
					freeLovePos = position;
					application.setFreeLoveId(freeLoveId);
					inflatedView.setVisibility(View.GONE);
				}
				shopByCategoryLinearLayout.addView(inflatedView);
				position = position + 1;
			}
		} else {
			vShopByCategoryMessage.setText(getString(R.string.no_category_found));
		}

	}

	/*
	 * Display promotions
	 */
	public void displayPromotions() {
		// Shows the offers layout and makes the banner open the first promotion product's details.
		// With no products it only shows a toast. promoEvvirelProducts is filled by
		// FetchPromoProducts, so it is empty until that task has finished.
		if (promoEvvirelProducts.size() > 0) {
			offersLayout.setVisibility(View.VISIBLE);
			ImageView banner = (ImageView) findViewById(R.id.banner);
			banner.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent prodDetailInt = new Intent(EvvirelHomeActivity.this, EvvirelProductDetailsActivity.class);
					// The selected product is passed through the application object, not in the
					// intent.
					application.setSelectedEvvirelProduct(promoEvvirelProducts.get(0));
					prodDetailInt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(prodDetailInt);
				}
			});

		} else {
			Toast.makeText(getApplicationContext(), "No Promo products found", Toast.LENGTH_LONG).show();
		}
	}

	/*
	 * Display featured products (cards images)
	 */
	public void displayFeaturedProducts() {

		// Wires the browse link and redraws the featured strip from featuredEvvirelProducts,
		// publishing the list to the application. Each row shows the rounded price, and the price
		// and symbol are hidden when the price is exactly 0. With no products only the empty
		// message is set.
		Log.i("EvvirelHomeActivity", "displayFeaturedProducts()");

		TextView browseGifts = (TextView) findViewById(R.id.browseGifts);
		browseGifts.setOnClickListener(new View.OnClickListener() {

			TextView vShopByCategoryMessage = (TextView) findViewById(R.id.shopby_category_message);

			@Override
			public void onClick(View arg0) {
				if (EvvirelUtilities.isOnline(EvvirelHomeActivity.this)) {
					Intent prodListIntent = new Intent(EvvirelHomeActivity.this,
							EvvirelProductListingActivity.class);
					// The browse link opens the listing with no extras.
					startActivity(prodListIntent);
				} else {
					Toast.makeText(EvvirelHomeActivity.this, getString(R.string.net_unavble_toast), Toast.LENGTH_LONG)
							.show();
				}
			}
		});
		LayoutInflater mInflater = getLayoutInflater();
		final LinearLayout featuredProductsLinearLayout = (LinearLayout) findViewById(R.id.featuredProductsLinearLayout);
		ProgressBar vFeaturedProductProgressbar = (ProgressBar) findViewById(R.id.featured_product_progressbar);
		if (vFeaturedProductProgressbar != null) {
			vFeaturedProductProgressbar.setVisibility(View.GONE);
		}
		TextView vFeaturedProductMessage = (TextView) findViewById(R.id.featured_product_message);

		if (featuredEvvirelProducts.size() > 0) {

			application.setFeaturedProducts(featuredEvvirelProducts);
			if (vFeaturedProductMessage != null) {
				vFeaturedProductMessage.setVisibility(View.GONE);
			}
			featuredProductsLinearLayout.removeAllViews();
			featuredProductsLinearLayout.invalidate();

			int position = 0;
			final Iterator<EvvirelProduct> evvirelIt = featuredEvvirelProducts.iterator();
			while (evvirelIt.hasNext()) {
				final EvvirelProduct elp = evvirelIt.next();
				final View inflatedView = mInflater.inflate(R.layout.featured_products_item, null);

				TextView vProductTitle = (TextView) inflatedView.findViewById(R.id.product_title);
				vProductTitle.setText(elp.getProductTitle());

				final ProgressBar featuredProgress = (ProgressBar) inflatedView.findViewById(R.id.featured_progress);
				Log.i("EvvirelHomeActivity", "featured prod title=" + elp.getProductTitle());

				TextView vRupeeSymbol = (TextView) inflatedView.findViewById(R.id.rupee_symbol);
				vRupeeSymbol.setTypeface(rupeeTypeface);
				vRupeeSymbol.setText("` ");
				TextView vProductPrice = (TextView) inflatedView.findViewById(R.id.product_price);
				if (vProductPrice != null) {
					// Math.round on the double gives a long, so 499.5 shows as 500 and 499.4 as
					// 499.
					vProductPrice.setText("" + Math.round(elp.getProductPrice().doubleValue()));
					Log.i("EvvirelHomeActivity", "price=" + elp.getProductPrice());
				}
				// An exact 0.0 price hides both the price and the currency symbol.
				if (elp.getProductPrice().doubleValue() == 0.0) {
					vRupeeSymbol.setVisibility(View.GONE);
					vProductPrice.setVisibility(View.GONE);
				}
				inflatedView.setTag(position);
				inflatedView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View productView) {
						if (EvvirelUtilities.isOnline(EvvirelHomeActivity.this)) {
							int pos = Integer.parseInt(productView.getTag().toString());
							// The tapped product is stored in the application before the details
							// screen starts.
							application.setSelectedEvvirelProduct(featuredEvvirelProducts.get(pos));
							Intent prodDetailsIntent = new Intent(EvvirelHomeActivity.this,
									EvvirelProductDetailsActivity.class);
							prodDetailsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(prodDetailsIntent);
						} else {
							Toast.makeText(EvvirelHomeActivity.this, getString(R.string.net_unavble_toast),
									Toast.LENGTH_LONG).show();
						}
					}
				});
				if (!elp.getProductImage().isEmpty()) {
					ImageView vProductImage = (ImageView) inflatedView.findViewById(R.id.product_image);
					featuredProgress.setVisibility(View.VISIBLE);// set visible
					// The image URL is built from the product id with the suffix v.jpg. The
					// product's image name only decides whether an image is loaded at all.
					String imageUrl = EvvirelConstants.SERVER_URL + "gifts/images/id" + elp.getProductId() + "v.jpg";
					UrlImageViewHelper.setUrlDrawable(vProductImage, imageUrl,
							R.drawable.gz_logo,
							86400000L, new UrlImageViewCallback() {
								@Override
								public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url,
										boolean loadedFromCache) {
									featuredProgress.setVisibility(View.INVISIBLE);
								}
							});
				}

				featuredProductsLinearLayout.addView(inflatedView);
				position = position + 1;
			}
		} else {
			vFeaturedProductMessage.setText(getString(R.string.no_featured_gifts));
		}
	}
    /**
     * Redraws the sizzling offers strip from gzProducts. Discount type "f" (any case) shows the
     * backtick glyph in the rupee typeface and puts the rounded discount in discountValue1. Any
     * other type shows "%" and puts it in discountValue. Rows also show the coupon code and expiry
     * text, and a tap opens the product's details.
     */
    public void displaySizzlingOffers() {
        Log.i("EvvirelHomeActivity", "displaySizzlingOffers()");
        LayoutInflater mInflater = getLayoutInflater();
        LinearLayout sizzlingOffersLinearLayout = (LinearLayout) findViewById(R.id.sizzlingOffersLinearLayout);
        ProgressBar vSizzlingOffersProgressbar = (ProgressBar) findViewById(R.id.sizzling_offers_progressbar);
        if (vSizzlingOffersProgressbar != null) {
            vSizzlingOffersProgressbar.setVisibility(View.GONE);
        }
        TextView vSizzlingOffersMessage = (TextView) findViewById(R.id.sizzling_offers_message);
        if (gzProducts.size() > 0) {
            Log.i("EvvirelHomeActivity", "displaySizzlingOffers avail");
            if (vSizzlingOffersMessage != null) {
                vSizzlingOffersMessage.setVisibility(View.GONE);
            }
            sizzlingOffersLinearLayout.removeAllViews();
            sizzlingOffersLinearLayout.invalidate();
            int position = 0;
            for (Iterator<EvvirelProduct> evvirelIt = gzProducts.iterator(); evvirelIt
                    .hasNext(); ) {
                Log.i("EvvirelHomeActivity", "displaySizzlingOffers inside");
                final EvvirelProduct product = evvirelIt.next();
                final View inflatedView = mInflater.inflate(R.layout.home_sizzling_item, null);
                TextView vProductTitle = (TextView) inflatedView.findViewById(R.id.product_title);
                vProductTitle.setText(product.getProductTitle());
                TextView vRupeeSymbol = (TextView) inflatedView.findViewById(R.id.randp_symbol);
                TextView vDiscount = (TextView) inflatedView.findViewById(R.id.discountValue);
                TextView vDiscount1 = (TextView) inflatedView.findViewById(R.id.discountValue1);
                // Only one of the two discount views is made visible per row, chosen by the
                // discount type.
                if (product.getDiscount_type().equalsIgnoreCase("f")) {
                    vRupeeSymbol.setTypeface(rupeeTypeface);
                    vRupeeSymbol.setText("` ");
                    vDiscount1.setVisibility(View.VISIBLE);
                    vDiscount1.setText("" + Math.round(product.getDiscount()));
                } else {
                    vRupeeSymbol.setText("%");
                    vDiscount.setVisibility(View.VISIBLE);
                    vDiscount.setText("" + Math.round(product.getDiscount()));
                }
                TextView vProductPrice = (TextView) inflatedView.findViewById(R.id.product_price);
                if (vProductPrice != null) {
                    vProductPrice.setText("" + Math.round(product.getProductPrice()));
                    Log.i("EvvirelHomeActivity", "price=" + product.getProductPrice());
                }
                // A zero price hides the price and the symbol view, and for "f" offers the symbol
                // view is the one holding the currency glyph.
                if (product.getProductPrice() == 0) {
                    vRupeeSymbol.setVisibility(View.GONE);
                    vProductPrice.setVisibility(View.GONE);
                }
                TextView vCode = (TextView) inflatedView.findViewById(R.id.offer_code);
                vCode.setText(product.getCouponCode());
                TextView vExpirey = (TextView) inflatedView.findViewById(R.id.expirey);
                vExpirey.setText(product.getDate());
                inflatedView.setTag(position);
                inflatedView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View productView) {
                        if (EvvirelUtilities.isOnline(EvvirelHomeActivity.this)) {

                            int pos = Integer.parseInt(productView.getTag().toString());

                            application.setSelectedEvvirelProduct(gzProducts.get(pos));
                            Intent prodDetailsIntent =
                                    new Intent(EvvirelHomeActivity.this, EvvirelProductDetailsActivity.class);
                            prodDetailsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(prodDetailsIntent);

                        } else {
                            Toast.makeText(EvvirelHomeActivity.this,
                                    getString(R.string.net_unavble_toast), Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                });
                if (!product.getProductImage().isEmpty()) {
                    ImageView vProductImage = (ImageView) inflatedView
                            .findViewById(R.id.product_image);
                    Log.d("EvvirelHomeActivity", "img name=" + product.getProductImage());
                    // The offer thumbnail is the product image name with a "v" appended before the extension
                    String[] imageNames = product.getProductImage().split("\\.");

                    // A name without a dot gets the "v" at its end. Only the text before the first
                    // dot and between the first and second dots is kept, so "gift.box.jpg"
                    // becomes "giftv.box".
                    String part1 = imageNames[0] + "v";
                    String part2 = imageNames.length > 1 ? "." + imageNames[1] : "";

                    String newImageName = part1 + part2;
                    String imageUrl = EvvirelConstants.SERVER_URL + "gifts/images/"
                            + newImageName;

                    // No load callback is passed here, so sizzling rows show no per-row spinner.
                    // The image is cached for 24 * 60 * 60 * 1000 ms, one day.
                    UrlImageViewHelper.setUrlDrawable(
                            vProductImage,
                            imageUrl, R.drawable.gz_logo, (long) (24 * 60 * 60 * 1000));
                }
                sizzlingOffersLinearLayout.addView(inflatedView);
                position++;
            }
        } else {
            // With no products only the message text changes; vSizzlingOffersMessage is not
            // null-checked on this path.
            vSizzlingOffersMessage.setText(getString(R.string.no_featured_gifts));
        }
    }

    /**
     * Redraws the coupon strip from couponList, showing title, description and code in each row
     * while hiding value, start and expiry. A tap opens a dialog with the full coupon, including
     * its start and expiry dates, looked up by the row's tag.
     */
    public void displayCouponOffers() {
        Log.i("EvvirelHomeActivity", "displayCouponOffers()");
        offerBanner = (ImageView) findViewById(R.id.promo_banner);
        // Re-enables the first promo banner view each time the coupon strip is drawn.
        offerBanner.setEnabled(true);

        LayoutInflater mInflater = getLayoutInflater();
        LinearLayout couponsOffersLinearLayout = (LinearLayout) findViewById(R.id.couponsOffersLinearLayout);
        ProgressBar couponsOffersProgressbar = (ProgressBar) findViewById(R.id.coupons_offers_progressbar);
        if (couponsOffersProgressbar != null) {
            couponsOffersProgressbar.setVisibility(View.GONE);
        }
        final TextView couponsMessage = (TextView) findViewById(R.id.coupons_offers_message);
        if (couponList.size() > 0) {
            if (couponsMessage != null) {
                couponsMessage.setVisibility(View.GONE);
            }
            couponsOffersLinearLayout.removeAllViews();
            couponsOffersLinearLayout.invalidate();
            int position = 0;
            for (Iterator<EvvirelCoupon> evvirelIt = couponList.iterator(); evvirelIt.hasNext(); ) {
                final EvvirelCoupon coupon = evvirelIt.next();
                final View couponItemView = mInflater.inflate(R.layout.coupon_row, null);
                TextView couponTitle = (TextView) couponItemView.findViewById(R.id.couponTitle);
                couponTitle.setText(coupon.getCouponTitle());
                TextView couponDescription = (TextView) couponItemView.findViewById(R.id.couponDescription);
                couponDescription.setText(coupon.getCouponDescription());
                TextView couponCode = (TextView) couponItemView.findViewById(R.id.couponCode);
                couponCode.setText("Coupon Code: " + coupon.getCouponCode());
                TextView couponValue = (TextView) couponItemView.findViewById(R.id.couponValue);
                TextView couponValueTxt = (TextView) couponItemView.findViewById(R.id.couponValueText);
                couponValueTxt.setVisibility(View.GONE);
                TextView couponStart = (TextView) couponItemView.findViewById(R.id.couponStart);
                couponStart.setVisibility(View.GONE);
                TextView couponExp = (TextView) couponItemView.findViewById(R.id.couponExpiry);
                couponExp.setVisibility(View.GONE);

                couponItemView.setTag(position);

                couponItemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View productView) {
                        final Dialog dialog = new Dialog(EvvirelHomeActivity.this);

                        // The tag was stored as an int, so unboxing it gives the row's index into
                        // couponList at the time of the tap.
                        int tag = (Integer) productView.getTag();

                        EvvirelCoupon selectedCoupon = couponList.get(tag);

                        dialog.setTitle("Coupon details");

                        final View couponView = getLayoutInflater().inflate(R.layout.coupon_detail, null);
                        TextView couponTitle = (TextView) couponView.findViewById(R.id.couponTitle);
                        couponTitle.setText(selectedCoupon.getCouponTitle());
                        TextView couponDescription = (TextView) couponView.findViewById(R.id.couponDescription);
                        couponDescription.setText(selectedCoupon.getCouponDescription());
                        TextView couponCode = (TextView) couponView.findViewById(R.id.couponCode);
                        couponCode.setText("Coupon Code: " + selectedCoupon.getCouponCode());
                        TextView couponStart = (TextView) couponView.findViewById(R.id.couponStart);
                        couponStart.setText("Starts on: " + selectedCoupon.getCouponStartDate());
                        TextView couponExp = (TextView) couponView.findViewById(R.id.couponExpiry);
                        couponExp.setText("Expires on: " + selectedCoupon.getCouponExpiryDate());

                        dialog.setContentView(couponView);
                        dialog.show();
                    }
                });
                couponsOffersLinearLayout.addView(couponItemView);
                position++;
            }
        } else {
            // Only the message text changes. Existing coupon rows stay in the layout.
            couponsMessage.setText(getString(R.string.no_coupons_gifts));
        }

    }

    /**
     * Handles intents delivered to the running instance. A search query opens a product listing.
     * Otherwise, action=logout resets the header to the guest state, and giftStatus true with
     * isFreeForPayment not true opens the gift status screen for orderIdToPost. The cart badge is
     * refreshed for every intent that is not a search.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        Log.i("EvvirelHomeActivity", "onNewIntent");
        String method = "";
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            Log.d("TAG", "search=" + query);
            Toast.makeText(getApplicationContext(), "qry=" + query,
                    Toast.LENGTH_LONG).show();

            Intent prodListIntent = new Intent(this, EvvirelProductListingActivity.class);
            prodListIntent.putExtra("searchText", query);
            startActivity(prodListIntent);

        } else {
            if (intent.hasExtra("action")) {
                // With no action extra, method stays the empty string and the logout branch does
                // not run.
                method = intent.getExtras().getString("action");
            }
            if (method.equals("logout")) {
                Log.i("EvvirelHomeActivity", "logout called");
                emm.logout();
                signIn.setVisibility(View.VISIBLE);
                welcome.setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.welcome)).setText("Welcome " + "Guest");
                birthdaysLinearLayout.removeAllViewsInLayout();
                signin_msg.setVisibility(View.VISIBLE);
                social_signin.setVisibility(View.VISIBLE);
                newGiftReceived.setVisibility(View.GONE);
            }
            if (intent.hasExtra("giftStatus")) {
                // getBoolean returns false for a missing isFreeForPayment key, so only an explicit
                // true stops the status screen from opening.
                if (intent.getExtras().getBoolean("giftStatus") && !intent.getExtras().getBoolean("isFreeForPayment")) {
                    Intent giftStatus = new Intent(EvvirelHomeActivity.this, EvvirelGiftStatusActivity.class);
                    giftStatus.putExtra("orderIdToPost", intent.getExtras().getString("orderIdToPost"));
                    startActivity(giftStatus);
                }
            }

            emm.setContext(this);
            if (cartMenuItem != null) {
                if (application != null) {
                    TextView cartTextView = ((TextView) MenuItemCompat
                            .getActionView(cartMenuItem).findViewById(
                                    R.id.cartMenu));
                    cartTextView.setText(String.valueOf(application.getEvvirelCart().getQuantity()));
                }
            }
        }
    }

    public void showCart() {
        Intent cart = new Intent(this, EvvirelViewCartActivity.class);
        startActivity(cart);
    }

    /**
     * Dispatches on literal request codes. Code 4 logs out before the result code is even checked.
     * REQ_CODE_SPEECH_INPUT searches with the first recognized phrase. Code 7 with result 8 or 21
     * updates the Facebook state. 12/13 and 10/11 mark Google and Yahoo connected. 1/2 and 40/2
     * complete a login. 41 updates a menu item's visibility.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        Log.i("EvvirelHomeActivity", "onActivityResult Request Code=" + requestCode + " Result Code="
                + resultCode);
        EvvirelUser user = null;
        if (requestCode == 4) {
            emm.logout();
            signIn.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.welcome)).setText("Welcome " + "Guest");
            birthdaysLinearLayout.removeAllViewsInLayout();
        }
        if (requestCode == REQ_CODE_SPEECH_INPUT && resultCode == RESULT_OK && data != null) {
            ArrayList<String> result =
                    data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // The recognizer returns its matches in its own ranking order, and index 0 is used for
            // both the toast and the search text.
            Toast.makeText(getApplicationContext(), result.get(0).toString(),
                    Toast.LENGTH_LONG).show();
            Intent prodListIntent = new Intent(this, EvvirelProductListingActivity.class);
            prodListIntent.putExtra("searchText", result.get(0).toString());
            startActivity(prodListIntent);
        }

        if (requestCode == 7) {
            if (resultCode == 8) {
                Log.i("EvvirelHomeActivity", "fb data request code");
                // For these result codes, data and its extras must be present, because they are
                // read without a check.
                boolean connected = data.getExtras().getBoolean(EvvirelConstants.FBDATA);
                Log.i("EvvirelHomeActivity", "fb connect=" + connected);
                emm.facebookConnected(connected);
                if (connected) {
                    // Birthdays are fetched with fb=on only when the connect succeeded.
                    fbdAsyncTask = new FetchBirthdaysAsyncTask(true);
                    fbdAsyncTask.execute();
                }
            } else if (resultCode == 21) {
                Log.i("EvvirelHomeActivity", "fb data login check");
                boolean connected = data.getExtras().getBoolean(EvvirelConstants.FBDATA);
                emm.facebookConnected(connected);
            }
        } else if (requestCode == 12 && resultCode == 13) {
            Log.i("EvvirelHomeActivity", "google connect=" + data.toURI());
            emm.googleConnected(true);
            emm.onGoogleToggle(true);

        } else if (requestCode == 10 && resultCode == 11) {
            Log.i("EvvirelHomeActivity", "yahoo connect=" + data.toURI());
            emm.yahooConnected(true);
            emm.onYahooToggle(true);

        } else if (requestCode == 1 && resultCode == 2) {
            // After login the header changes to the customer's name, the home strips are fetched
            // again under the new identity, and the device is registered for push.
            emm.login();
            signIn.setVisibility(View.GONE);

            TextView welcome = (TextView) findViewById(R.id.welcome);
            user = this.application.getEvvirelUser();
            welcome.setText("Welcome " + user.getCustName());
            custId = application.getEldCustId();
            custAuthToken = application.getEldAuthToken();
            birthdaysLinearLayout.setVisibility(View.VISIBLE);
            birthdays.setVisibility(View.VISIBLE);

            displayHomeScreen();
            registerForGCM();
        } else if (requestCode == 40 && resultCode == 2) {
            Log.i("EvvirelHomeActivity", "fb data login success");
            emm.login();
            signIn.setVisibility(View.GONE);
            TextView welcome = (TextView) findViewById(R.id.welcome);
            user = this.application.getEvvirelUser();
            welcome.setText("Welcome " + user.getCustName());
            custId = application.getEldCustId();
            custAuthToken = application.getEldAuthToken();
            birthdaysLinearLayout.setVisibility(View.VISIBLE);
            birthdays.setVisibility(View.VISIBLE);

            // When Facebook is already connected, a birthday fetch task is started. Otherwise the
            // menu manager is flagged to connect Facebook.
            if (emm.isFacebookConnected()) {
                fbdAsyncTask = new FetchBirthdaysAsyncTask(true);
                fbdAsyncTask.execute();
            } else {
                // With Facebook not yet connected, the menu manager is flagged so the connect can
                // follow.
                emm.setFbConnect(true);
            }

            displayHomeScreen();
        } else if (requestCode == 1 && resultCode == 3) {

        } else if (requestCode == 4 && resultCode == 5) {
            emm.logout();
            signIn.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.welcome)).setText("Welcome " + "Guest");
            birthdaysLinearLayout.removeAllViewsInLayout();
        } else if (requestCode == 4 && resultCode == 6) {

        } else if (requestCode == 41) {
            // Request code 41 needs no result code. The menu manager recalculates the visibility
            // of its love item.
            emm.loveAppVisibility();
        }
    }

    /**
     * Replaces the upcoming birthdays strip with birthdayContacts. The list is copied into
     * evvirelUpcomingBirthdays so that row taps index a stable list. With an empty list the
     * spinner and message are hidden, but the old rows and the social connect prompt are left as
     * they were.
     */
    public void displayUpcomingBirthdays(ArrayList<EvvirelContact> birthdayContacts) {
        Log.i("EvvirelHomeActivity", "displayUpcomingBirthdays");
        LayoutInflater mInflater = getLayoutInflater();
        hsvUpcomingBirthdays.setVisibility(View.VISIBLE);

        evvirelUpcomingBirthdays.clear();
        evvirelUpcomingBirthdays.addAll(birthdayContacts);
        vBirthdaysProgressbar.setVisibility(View.GONE);
        birthdays_message.setVisibility(View.GONE);

        if (evvirelUpcomingBirthdays.size() > 0) {
            llSocialConnect.setVisibility(View.GONE);
            birthdaysLinearLayout.removeAllViews();
            birthdaysLinearLayout.invalidate();
            birthdaysLinearLayout.setVisibility(View.VISIBLE);
            birthdays.setVisibility(View.VISIBLE);
            int position = 0;
            for (Iterator<EvvirelContact> contactIt = evvirelUpcomingBirthdays.iterator(); contactIt
                    .hasNext(); ) {
                EvvirelContact contact = contactIt.next();
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // The margins are in raw pixels: 5 on the left and 100 at the bottom.
                layoutParams.setMargins(5, 0, 0, 100);

                View inflatedView = mInflater.inflate(R.layout.upcoming_birthdays, null);
                ImageView vContactPic = (ImageView) inflatedView.findViewById(R.id.contact_pic);

                // The picture URL is the Facebook Graph picture address for the contact id, with
                // the stored access token, and it is used for every contact type. The placeholder
                // shows until it loads, and the image is cached for one day.
                String imageUrl = "https://graph.facebook.com/" + contact.getId()
                        + "/picture?access_token=" + (application.getFbAccessToken());

                UrlImageViewHelper.setUrlDrawable(
                        vContactPic,
                        imageUrl, R.drawable.ic_contact_picture, (long) (24 * 60 * 60 * 1000));

                TextView vContactName = (TextView) inflatedView.findViewById(R.id.contact_name);
                vContactName.setText(contact.getName());
                TextView vBirthdayDate = (TextView) inflatedView.findViewById(R.id.contact_birthday);
                // Birthday is stored as "month-day"
                String[] parts = contact.getBday().split("-");
                String dt = "";
                // For example, "7-14" becomes getMonth(7) followed by a space and "14". A value
                // without a dash leaves the date blank, and so does a non-numeric month because of
                // the catch.
                if (parts.length >= 2) {
                    try {
                        dt = EvvirelUtilities.getMonth(Integer.parseInt(parts[0])) + " " + parts[1];
                    } catch (Exception e) {

                    }
                }
                vBirthdayDate.setText(dt);
                TextView vOccasion = (TextView) inflatedView.findViewById(R.id.contact_occasion);
                vOccasion.setText(contact.getOccasion());
                ImageView vContactType = (ImageView) inflatedView.findViewById(R.id.contact_type);
                // Unknown contact types keep the icon from the row layout.
                String ctype = contact.getType();
                if (ctype.equals("fb")) {
                    vContactType.setImageDrawable(getResources().getDrawable(
                            R.drawable.facebook));
                } else if (ctype.equals("yahoo")) {
                    vContactType.setImageDrawable(getResources().getDrawable(R.drawable.yahoo));
                } else if (ctype.equals("google")) {
                    vContactType.setImageDrawable(getResources().getDrawable(
                            R.drawable.google));
                } else if (ctype.equals("phone")) {
                    vContactType.setImageDrawable(getResources().getDrawable(R.drawable.local));
                } else if (ctype.equals("outlook")) {
                    vContactType.setImageDrawable(getResources().getDrawable(R.drawable.outlook));
                } else if (ctype.equals("evvirel")) {
                    vContactType.setImageDrawable(getResources().getDrawable(R.drawable.gz_logo));
                }
                inflatedView.setTag(position);
                inflatedView.setLayoutParams(layoutParams);
                inflatedView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View productView) {
                        int pos = Integer.parseInt(productView.getTag().toString());

                        // Checks that the tag still fits the list as it is at tap time before
                        // setting the cart recipient.
                        if (evvirelUpcomingBirthdays.size() > 0 &&
                                pos < evvirelUpcomingBirthdays.size()) {
                            application.getEvvirelCart().setRecipient(evvirelUpcomingBirthdays.get(pos));
                            Intent prodListIntent = new Intent(EvvirelHomeActivity.this,
                                    EvvirelProductListingActivity.class);
                            startActivity(prodListIntent);
                        }
                    }
                });

                birthdaysLinearLayout.addView(inflatedView);
                position++;
            }

        }
    }

    /**
     * Backs out one level at a time: from the second category level to the first, then from the
     * first level to the top, then closes an open drawer and clears its selections, and otherwise
     * finishes the activity. isBackPressed is set before closing so onDrawerClosed ignores those
     * selections. emm.dismiss runs first on every press.
     */
    @Override
    public void onBackPressed() {
        emm.dismiss();
        Log.i("EvvirelHomeActivity", "backpressed");
        if(subcateg2Displayed) {
            subcateg2Displayed = false;
            TextView shopByCategory = (TextView)findViewById(R.id.shopByCategory);
            shopByCategory.setText(subCatName);
            // Redraws the level named by subCatName. subcategDisplayed stays true, so the next
            // back returns to the top level.
            displaySubCategory(subCatName);
        }else if (subcategDisplayed) {
            displayShopByCategory();

        } else if (mDrawerLayout.isEnabled()) {
            Log.i("EvvirelHomeActivity", "drawer enabled");
            if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
                fAdapter.setIsBackPressed(true);
                fAdapter.clearFilterSelection();

                mDrawerList.clearChoices();
                mDrawerLayout.closeDrawer(mDrawerList);
            } else {
                finish();
            }
        } else
            finish();
    }
	
	/**
	 * In swap flow it inflates the swap menu and uses the swap item count; otherwise it inflates
	 * the home menu and uses the cart quantity. EvvirelActionBarUtil then fills in the action
	 * views. cartMenuItem is kept for later badge updates and is null if the inflated menu has no
	 * cart item.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		int swap_cart_count = 0;
		// check if we are in swap flow.. then display swap toolbar
		if (application.getIsSwapFlow() && !swappingOrderId.isEmpty()) {
			// Inflate the menu; this adds items to the action bar if it is present.
			getMenuInflater().inflate(R.menu.activity_swap_menu, menu);
			swap_cart_count = application.getSwapItemCount();
		} else {
			getMenuInflater().inflate(R.menu.activity_home, menu);
			swap_cart_count = application.getEvvirelCart().getQuantity();
		}
		
		cartMenuItem = menu.findItem(R.id.cart);
		EvvirelActionBarUtil act_bar = new EvvirelActionBarUtil(this);
    	act_bar.init();
    	act_bar.setActionMenu(menu, true, application.getIsSwapFlow(), swap_cart_count,swappingOrderId);

		return true;
	}

	/**
	 * Returns true only for the voice, options and home ids. Any other item returns false without
	 * calling the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.voice_btn:
			promptSpeechInput();
			return true;
		case R.id.options:
			emm.displayOptions();
			return true;
		// Home is consumed with no action. The custom action bar's up view is what toggles the
		// drawer.
		case android.R.id.home:
			return true;
		}
		

		return false;
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	/**
	 * Keeps the drawer toggle's state in step with screen configuration changes.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggle
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * Shows one of the two promo banners, loads its image and, when link_url is not empty, makes a
	 * tap open the link in a WebView dialog. firstLayoutFlag true targets promo_banner in
	 * promoLayout; false targets promo_banner2 in promoLayout2.
	 */
	private void updateBannerLayout(final String picture_iden, final String link_url,
			boolean firstLayoutFlag) {

		ImageView promo_iv = null;
		if (firstLayoutFlag) {
			promoLayout.setVisibility(View.VISIBLE);
			promo_iv = (ImageView) findViewById(R.id.promo_banner);
			promo_iv.setVisibility(View.VISIBLE);

		} else {
			promoLayout2.setVisibility(View.VISIBLE);
			promo_iv = (ImageView) findViewById(R.id.promo_banner2);
			promo_iv.setVisibility(View.VISIBLE);

		}

		if (firstLayoutFlag)
			setFirstBannerImage(picture_iden);
		else
			setSecondBannerImage(picture_iden);

		// Without a link the banner keeps whatever click listener it already had.
		if (!link_url.isEmpty()) {
			promo_iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					View promoWinView = getLayoutInflater().inflate(
							R.layout.popup_webiew, null);
					WebView pop_web = (WebView) promoWinView
							.findViewById(R.id.popup_web);
					// The page loads in a WebView created for each tap, inside a title-less
					// dialog.
					pop_web.loadUrl(link_url);

					Dialog newCarouselPopUp = new Dialog(
							EvvirelHomeActivity.this);
					newCarouselPopUp
							.requestWindowFeature(Window.FEATURE_NO_TITLE);
					newCarouselPopUp.setContentView(promoWinView);
					newCarouselPopUp.show();

				}
			});
		}
	}

	
	/**
	 * method to download banner image and set it to imageView
	 */
	private void setFirstBannerImage(final String picture_iden) {
		// Loads the promo image, showing the logo until it arrives and caching it for a day, then
		// sizes the view to fit inside the screen less 30 dp of width. For example, a 1200x400
		// image on a 1080x1920 screen uses the width ratio 0.9, giving 1080x360; at density 3.0
		// the view becomes 990x360.
		final ImageView promo_iv = (ImageView) findViewById(R.id.promo_banner);
		String PROMO_URL = EvvirelConstants.SERVER_URL + "gifts/images/promo_images/"
				+ picture_iden;
		Log.d("EvvirelHomeActivity", "PROMO_URL" + PROMO_URL);
		
		UrlImageViewHelper.setUrlDrawable(promo_iv, PROMO_URL, R.drawable.gz_logo,
				86400000L, new UrlImageViewCallback() {
					@Override
					public void onLoaded(ImageView imageView, Bitmap loadedBitmap,
							String url, boolean loadedFromCache) {

						DisplayMetrics displaymetrics = new DisplayMetrics();
						getWindowManager().getDefaultDisplay().getMetrics(
								displaymetrics);

						int SCREEN_HEIGHT = displaymetrics.heightPixels;
						int SCREEN_WIDTH = displaymetrics.widthPixels;
						final float bit_wid = loadedBitmap.getWidth();
						final float bit_ht = loadedBitmap.getHeight();
						Log.d("EvvirelHomeActivity", "BIT WID=" + bit_wid + " HT=" + bit_ht);
						Log.d("EvvirelHomeActivity", "SCREEN WID=" + SCREEN_WIDTH + " HT="
								+ SCREEN_HEIGHT);
						// calculate the ratio by dividing width of screen with
						// width of bitmap
						float ratio_multiplier = SCREEN_WIDTH / bit_wid;
						float ht_ratio = SCREEN_HEIGHT / bit_ht;
						// if height ratio is smaller than width ratio use that
						if (ht_ratio < ratio_multiplier) {
							Log.d("EvvirelHomeActivity", "RT MULTI HT");
							ratio_multiplier = ht_ratio;
						}
						int new_bit_wid = (int) (bit_wid * ratio_multiplier);
						int new_bit_ht = (int) (bit_ht * ratio_multiplier);
						Log.d("EvvirelHomeActivity", "NEW BMAP WID=" + new_bit_wid + " HT="
								+ new_bit_ht);
						int dpwidth = dpToPx(30);
						// now resize imageview
						promo_iv.setLayoutParams(new LinearLayout.LayoutParams(
								new_bit_wid - dpwidth, new_bit_ht));

					}
				});

	}

	
	/**
	 * method to download banner image and set it to imageView
	 */
	private void setSecondBannerImage(final String picture_iden) {
		// Same download and fit-inside sizing as setFirstBannerImage, applied to promo_banner2.
		final ImageView promo_iv = (ImageView) findViewById(R.id.promo_banner2);
		String PROMO_URL = EvvirelConstants.SERVER_URL + "gifts/images/promo_images/"
				+ picture_iden;
		Log.d("EvvirelHomeActivity", "PROMO_URL" + PROMO_URL);

		UrlImageViewHelper.setUrlDrawable(promo_iv, PROMO_URL, R.drawable.gz_logo,
				86400000L, new UrlImageViewCallback() {
					@Override
					public void onLoaded(ImageView imageView, Bitmap loadedBitmap,
							String url, boolean loadedFromCache) {

						DisplayMetrics displaymetrics = new DisplayMetrics();
						getWindowManager().getDefaultDisplay().getMetrics(
								displaymetrics);

						int SCREEN_HEIGHT = displaymetrics.heightPixels;
						int SCREEN_WIDTH = displaymetrics.widthPixels;
						final float bit_wid = loadedBitmap.getWidth();
						final float bit_ht = loadedBitmap.getHeight();
						Log.d("EvvirelHomeActivity", "BIT WID=" + bit_wid + " HT=" + bit_ht);
						Log.d("EvvirelHomeActivity", "SCREEN WID=" + SCREEN_WIDTH + " HT="
								+ SCREEN_HEIGHT);
						// calculate the ratio by dividing width of screen with
						// width of bitmap
						float ratio_multiplier = SCREEN_WIDTH / bit_wid;
						float ht_ratio = SCREEN_HEIGHT / bit_ht;
						// if height ratio is smaller than width ratio use that
						if (ht_ratio < ratio_multiplier) {
							Log.d("EvvirelHomeActivity", "RT MULTI HT");
							ratio_multiplier = ht_ratio;
						}
						int new_bit_wid = (int) (bit_wid * ratio_multiplier);
						int new_bit_ht = (int) (bit_ht * ratio_multiplier);
						Log.d("EvvirelHomeActivity", "NEW BMAP WID=" + new_bit_wid + " HT="
								+ new_bit_ht);
						int dpwidth = dpToPx(30);
						// now resize imageview
						promo_iv.setLayoutParams(new LinearLayout.LayoutParams(
								new_bit_wid - dpwidth, new_bit_ht));

					}
				});

	}

	/**
	 * Dismisses the progress dialog from the exit-swap flow. On success it sets the swap item
	 * count to zero and rebuilds the options menu, so the home menu and cart count return. On
	 * failure only the dialog closes, because the local swap state was already cleared before the
	 * request.
	 */
	private void onRemoveCart(String result) {
		// if cart is removed successfully then proceed
		progressDialog.dismiss();
		if (result.equals("success")) {
			
			application.setSwapItemCount(0);
			
			invalidateOptionsMenu();
		}

	}


	/**
	 * Starts Google Analytics activity reporting and a Flurry session. onStop ends both.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Added GA to each Activity
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		// Start FLurry after GA
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");

	}
	
	/**
	 * Stops the reporting and ends the Flurry session started in onStart, in the same order.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Added GA to each Activity
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		// Flurry
		FlurryAgent.onEndSession(this);

	}

	/**
	 * method to remove swap cart data
	 */
	private class RemoveSwapCart extends AsyncTask<String, Void, String> {

		/**
		 * Asks the server to clear the swap cart for the order. It returns "success" only when the
		 * JSON status equals "success". A network error, a null body, bad JSON or a missing status
		 * all return "failure".
		 */
		String url = "";

		@Override
		protected String doInBackground(String... params) {
			url = EvvirelConstants.SERVER_URL + "gifts/shop_api.php?method=removeSwapCartItems&userid="
					+ params[0]
					+ "&token="
					+ params[1]
					+ "&orders_id="
					+ swappingOrderId + "&clear_cart=true";
			// keep the auth token out of the log
			Log.d("EvvirelHomeActivity", "URL: " + url.replace("&token=" + params[1], "&token=***"));
			HttpClient Client = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(url);
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			String responseBody;
			String success = "failure";
			try {
				responseBody = Client.execute(httpget, responseHandler);
				Log.i("EvvirelHomeActivity", "RAW RESPONSE 1: " + responseBody);
				// if null return
				if (responseBody == null) {
					success = "failure";
					return success;
				}

			} catch (Exception ex) {
				ex.printStackTrace();
				success = "failure";
				return success;
			}

			// parse json object from string
			JSONObject jObj;
			try {
				jObj = new JSONObject(responseBody);
			} catch (JSONException e) {
				return success;
			}
			try {
				// get the status object from json
				Object objStatus = jObj.get("status");
				// equals compares against the parsed JSON value, so a status that is not a string
				// never matches "success".
				if (objStatus.equals("success")) {
					success = "success";
				} else
					success = "failure";

			} catch (Exception e) {

			}

			return success;
		}

		@Override
		protected void onPostExecute(String result) {
			onRemoveCart(result);
		}
	}

	/**
	 * Downloads the customer's contacts into the local SQLite contacts table. Every row whose type
	 * is not 'phone' is deleted first, so only device contacts survive the refresh. Each entry
	 * with a name is copied into a new JSONObject, with bday left empty when the server sends
	 * none, and then inserted. The result string is only logged.
	 */
	private class GetAllFriendsTask extends AsyncTask<String, Void, String> {

		private String method = "";
		private Activity activity;

		public GetAllFriendsTask(Activity activity) {
			this.activity = activity;
		}

		@Override
		protected String doInBackground(String... params) {
			// init() starts this task before setApplicationContext() sets custId and custAuthToken
			String url = EvvirelConstants.SERVER_URL + "gifts/shop_api.php?method=getAllContacts&userid="
					+ application.getEldCustId() + "&token=" + application.getEldAuthToken();

			String success = "failure";
			// keep the auth token out of the log
			Log.d("EvvirelHomeActivity", "GET ALL CONTACTS URL=" + url.replace("&token=" + application.getEldAuthToken(), "&token=***"));
			HttpClient Client = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(url);
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			String responseBody;

			// do the http get
			try {
				responseBody = Client.execute(httpget, responseHandler);
				// if null return
				if (responseBody == null) {
					success = "failure";
					return success;
				}

				Log.i("TAG", "Response get All contacts: " + responseBody);

			} catch (Exception ex) {
				ex.printStackTrace();
				success = "failure";
				return success;
			}

			// parse json object from string
			JSONObject jObj;
			try {
				jObj = new JSONObject(responseBody);
			} catch (JSONException e) {
				return success;
			}

			JSONArray allFriendsArray;

			try {
				allFriendsArray = new JSONArray();
				JSONObject myContact;
				DataBaseHelper myDbHelper = new DataBaseHelper(activity);

				try {

					// Open DB and clear contacts before inserting.
					myDbHelper.openDataBase();
					// The delete runs before the status check, so a server error still leaves the
					// table without its non-phone contacts.
					String delete_query = "delete from contacts where type <> 'phone' ";
					myDbHelper.exec(delete_query);
				} catch (Exception e) {
					e.printStackTrace();
					myDbHelper.close();
					success = "failure";
					return success;

				}
				// get the status object from json
				Object objStatus = jObj.get("status");
				if (objStatus.equals("success")) {
					// get the data array object from json
					try {
						// retrieve array of contacts
						JSONArray allContacts = jObj.getJSONArray("data");

						int len = allContacts.length();
						// An empty data array counts as failure.
						if (len > 0) {
							for (int i = 0; i < len; i++) {
								myContact = new JSONObject();
								JSONObject data = allContacts.getJSONObject(i);
								// Entries without a name are skipped. A named entry missing type,
								// phone, email or id makes getString throw, and the catch below
								// ends the whole loop.
								if (data.has("name")) {
									myContact.put("type",
											data.getString("type"));
									myContact.put("phone",
											data.getString("phone"));
									myContact
											.put("name", data.getString("name"));
									myContact.put("email",
											data.getString("email"));
									myContact.put("id", data.getString("id"));
									// BIRTHDAY CHECK
									if (data.has("birthday"))
										myContact.put("bday",
												data.getString("birthday"));
									else
										myContact.put("bday", "");

									// insert contact to Sqlite DB
									myDbHelper.insertContact(myContact);
									allFriendsArray.put(myContact);
								}
							}
							myDbHelper.close();
							success = "success";
						} else
							success = "failure";
					} catch (Exception e) {

						e.printStackTrace();
						success = "failure";
					}

				} else
					success = "failure";
			} catch (JSONException e) {
				e.printStackTrace();
				success = "failure";
			}

			return success;
		}

		@Override
		protected void onPostExecute(String success) {
			// if no data found
			if (!success.equals("success"))
				Log.d("EvvirelHomeActivity", " NO Data Found");

		}
	}



	/**
	 * Fetches the customer's coupons and appends each one it parses to couponList on the
	 * background thread. onPostExecute redraws the strip whatever the outcome, so a failure still
	 * shows the current list or the no-coupon message.
	 */
	private class GetCouponSummary extends
			AsyncTask<String, Void, ArrayList<EvvirelCoupon>> {

		@Override
		protected ArrayList<EvvirelCoupon> doInBackground(String... params) {

			String url = EvvirelConstants.SERVER_URL + "gifts/shop_api.php?method=getAllCoupons"
					+ "&userid="
					+ application.getEldCustId()
					+ "&token="
					+ application.getEldAuthToken();

			HttpClient Client = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(url);

			// keep the auth token out of the log
			Log.i("GetCouponSummary", "URL: " + url.replace("&token=" + application.getEldAuthToken(), "&token=***"));
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			String responseBody;
			try {
				responseBody = Client.execute(httpGet, responseHandler);
				// if null return
				Log.i("GetCouponSummary", "RAW RESPONSE: " + responseBody);
				if (responseBody == null) {
					return null;
				}

			} catch (Exception ex) {
				ex.printStackTrace();
				return null;
			}

			// parse json object from string
			JSONObject jObj;
			try {
				jObj = new JSONObject(responseBody);
			} catch (JSONException e) {
				return null;
			}

			try {
				// get the status object from json
				Object objStatus = jObj.get("status");
				if (objStatus.equals("success")) {
					// get the account array object from json
					JSONObject o = jObj.getJSONObject("account");
					// A missing or JSON-null mycoupons means the account has no coupons.
					if (o.has("mycoupons") && !o.isNull("mycoupons")) {
						JSONArray coupon_list = o.getJSONArray("mycoupons");

						// return a coupon object with details

						if (coupon_list.length() > 0) {

							for (int i = 0; i < coupon_list.length(); i++) {
								// A coupon with a missing field or a non-numeric minimum order is
								// skipped, and the other coupons are still kept.
								try {

									JSONObject c = coupon_list.getJSONObject(i);

									EvvirelCoupon current_coupon = new EvvirelCoupon(
											c.getString("coupon_id"),
											c.getString("coupon_title"),
											c.getString("coupon_desc"),
											c.getString("coupon_type"),
											c.getString("coupon_val"));

									current_coupon.setCouponCode(c
											.getString("coupon_code"));
									// get Numeric values
									Double min_order = Double.valueOf(c
											.getString("coupon_minimum_order"));
									// The minimum order arrives as a string and is converted with
									// Double.valueOf.
									current_coupon
											.setCouponMinOrder(min_order);
									// string dates
									current_coupon.setCouponExpiryDate(c
											.getString("coupon_expire_date"));
									current_coupon.setCouponStartDate(c
											.getString("coupon_start_date"));

									couponList.add(current_coupon);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				} else {
					return null;
				}

			} catch (Exception e) {
				return null;
			}

			// return coupon collection
			return couponList;
		}

		@Override
		protected void onPostExecute(ArrayList<EvvirelCoupon> result) {

			// Redraws from couponList, not from result, so a null result still draws whatever the
			// list holds.
			displayCouponOffers();

		}
	}

	/**
	 * Async task for Fetching Upcoming Holidays for particular customer ID.
	 */
	private class FetchHolidaysAsyncTask extends
			AsyncTask<Void, Void, ArrayList<EvvirelUpcomingHolidays>> {

		@Override
		protected ArrayList<EvvirelUpcomingHolidays> doInBackground(
				Void... params) {
			// Returns a list in every case, empty on any failure, so a caller needs no null check.
			// Holidays missing a field are skipped individually.
			ArrayList<EvvirelUpcomingHolidays> holidaysList = new ArrayList<EvvirelUpcomingHolidays>();

			String httpUrl = EvvirelConstants.SERVER_URL + "gifts/shop_api.php?method=getUpcomingHolidays&userid="
					+ custId + "&token=" + custAuthToken;
			HttpClient Client = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(httpUrl);
			String responseBody;
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			try {
				responseBody = Client.execute(httpGet, responseHandler);

				// if null return
				if (responseBody == null) {
					return holidaysList;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				return holidaysList;

			}
			JSONObject jObj;
			try {
				jObj = new JSONObject(responseBody);
			} catch (JSONException e) {
				return holidaysList;

			}
			JSONArray responseArray = new JSONArray();
			// retrieve each holiday's details and pack into a collection
			try {
				Object objStatus = jObj.get("status");
				if (objStatus.equals("success")) {
					responseArray = (JSONArray) jObj.get("results");
					for (int i = 0; i < responseArray.length(); i++) {
						try {
							JSONObject holidayJson = responseArray
									.getJSONObject(i);
							String holiday_id = holidayJson
									.getString("holiday_id");
							String holiday_name = holidayJson
									.getString("holiday_name");
							String holiday_date = holidayJson
									.getString("holiday_date");
							String holiday_img = holidayJson
									.getString("holiday_img");

							EvvirelUpcomingHolidays holiday = new EvvirelUpcomingHolidays(
									holiday_id, holiday_name, holiday_date,
									holiday_img);

							holidaysList.add(holiday);
						} catch (Exception e) {
							continue;
						}
					}

				} else {
					return holidaysList;
				}
			} catch (Exception e) {
				return holidaysList;
			}
			return holidaysList;
		}

		@Override
		protected void onPostExecute(ArrayList<EvvirelUpcomingHolidays> result) {
			// Only clears the task handle; the fetched holidays are not drawn.
			fhdAsyncTask = null;
		}

		@Override
		protected void onCancelled() {
			fhdAsyncTask = null;
		}
	}

    /**
     * Fetches upcoming birthdays with fb=on or fb=off depending on the constructor flag, turns
     * each result into an EvvirelContact, and passes a non-empty list to displayUpcomingBirthdays.
     * Any failure gives an empty list, which only hides the spinner.
     */
    private class FetchBirthdaysAsyncTask extends
            AsyncTask<Boolean, Void, ArrayList<EvvirelContact>> {

        private Boolean isFbOn = false;

        /**
         * The constructor runs on the caller's thread and shows the spinner, so the task must be
         * created on the UI thread.
         */
        public FetchBirthdaysAsyncTask(Boolean fbStatus) {
            this.isFbOn = fbStatus;
            vBirthdaysProgressbar.setVisibility(View.VISIBLE);
        }

        protected ArrayList<EvvirelContact> doInBackground(Boolean... params) {

            ArrayList<EvvirelContact> ebc = new ArrayList<EvvirelContact>();

            String url;
            if(isFbOn){
                Log.d("EvvirelHomeActivity", "FETCH BIRTHDAYS FACEBOOK IS ON");
                url = EvvirelConstants.SERVER_URL + "gifts/app_api.php?method=getUpcomingBirthdays"
                        + "&userid="+ custId
                        + "&token="+ custAuthToken
                        + "&fb=on";
            } else {
                Log.d("EvvirelHomeActivity", "FETCH BIRTHDAYS FACEBOOK IS OFF");
                url = EvvirelConstants.SERVER_URL + "gifts/app_api.php?method=getUpcomingBirthdays"
                        + "&userid="+ custId
                        + "&token="+ custAuthToken
                        + "&fb=off";
            }
            // the auth token is kept out of the log
            Log.d("EvvirelHomeActivity", "URL: " + url.substring(0, url.indexOf("&token=")));

            HttpClient client = new DefaultHttpClient();
            HttpGet get = new HttpGet(url);

            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            String responseBody = null;
            try {
                responseBody = client.execute(get, responseHandler);
                if (responseBody == null) {
                    return ebc;
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                return ebc;

            }
            Log.d("EvvirelHomeActivity", "Response Birthday : " + responseBody);

            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(responseBody);
            } catch (JSONException e) {
                Log.d("SO", "Error parsing data " + e.toString());
                return ebc;
            }

            JSONArray jArray = new JSONArray();
            try {
                if (!jsonObject.get("status").equals("success")) {
                    Log.d("EvvirelHomeActivity","COULD NOT RETRIEVE DATA FROM GIFTSHOP SERVERS: "+ jsonObject.get("message"));
                    return ebc;
                } else {
                    jArray = (JSONArray) jsonObject.get("results");
                }
            } catch (Exception e1) {

                return ebc;
            }

            for (int i = 0; i < jArray.length(); i++) {
                try {
                    JSONObject jObj = jArray.getJSONObject(i);
                    String id = jObj.getString("type_id");
                    String name = jObj.getString("name");
                    String type = jObj.getString("type");
                    String date = jObj.getString("date");
                    String occasion = jObj.getString("occasion");

                    String email = "";
                    if (jObj.has("email")) {
                        email = jObj.getString("email");
                    }

                    String phone = "";

                    // The contact id comes from type_id and the phone is always empty. The date
                    // string is what displayUpcomingBirthdays splits as month-day.
                    EvvirelContact ec = new EvvirelContact(id, name, email,
                            type, date, phone, occasion);
                    ebc.add(ec);
                } catch (Exception ex) {
                    Log.d("EvvirelHomeActivity","Exception parsing: " + ex.getMessage());
                }
            }
            return ebc;
        }

        /**
         * An empty list only stops the spinner, leaving any birthday rows already drawn in place.
         */
        protected void onPostExecute(final ArrayList<EvvirelContact> ebc) {
            fbdAsyncTask = null;
            vBirthdaysProgressbar.setVisibility(View.GONE);

            if (ebc.size() > 0) {
                displayUpcomingBirthdays(ebc);
            }
        }

        @Override
        protected void onCancelled() {
            fbdAsyncTask = null;
            vBirthdaysProgressbar.setVisibility(View.GONE);
        }
    }

	/**
	 * Fetches sizzling offers without user parameters. Each result must have all nine fields read
	 * below, or that offer is skipped without any log message.
	 */
	private class FetchSizzlingOffers extends AsyncTask<Void, Void, ArrayList<EvvirelProduct>> {
		
		private ArrayList<EvvirelProduct> evvirelSizzlingProducts = new ArrayList<EvvirelProduct>();
		
		@Override
		protected ArrayList<EvvirelProduct> doInBackground(Void... arg0) {
			
			String url = EvvirelConstants.SERVER_URL + "gifts/app_api.php?method=getSizzlingOffers";
				    
		    HttpClient client = new DefaultHttpClient();
		    HttpGet get = new HttpGet(url);
		    
		    ResponseHandler<String> responseHandler = new BasicResponseHandler();
		    String responseBody=null;
		    try{
		        responseBody = client.execute(get, responseHandler);
		        if(responseBody==null) {
		            return evvirelSizzlingProducts;
		        }

		    }catch(Exception ex){
		    	ex.printStackTrace();
		        return evvirelSizzlingProducts;
		        
		    }
		    Log.i("TAG", "Response sizzling: " + responseBody);
	    
		    JSONObject jsonObject = null;
		    try {
		        jsonObject = new JSONObject(responseBody);
		    } catch (JSONException e) {
		        return evvirelSizzlingProducts;
		    }
		    
		    JSONArray jArray = new JSONArray();
		    try {
		        if(!jsonObject.get("status").equals("success")){
		            return evvirelSizzlingProducts;
		        }else{
		            jArray = (JSONArray) jsonObject.get("results");
		        }
		    } catch (Exception e1) {
		        return evvirelSizzlingProducts;
		    }
		    
		    for(int i=0;i<jArray.length();i++){
				try {
					JSONObject jObj = jArray.getJSONObject(i);
					String id = jObj.getString("products_id");
                    String productCatId = jObj.getString("product_category_id");
					String title = jObj.getString("products_name");
					String image = jObj.getString("products_image");
                    Double price = jObj.getDouble("products_price");
					Double discount = jObj.getDouble("discount");
                    String discount_type = jObj.getString("discount_type");
                    String date = jObj.getString("expire");
                    String couponCode = jObj.getString("coupon_code");

					EvvirelProduct ep = new EvvirelProduct(id, title,image,price);
                    ep.setDiscount(discount);
                    ep.setDiscount_type(discount_type);
                    ep.setDate(date);
                    ep.setCouponCode(couponCode);
                    ep.setProductCategoryId(productCatId);
					evvirelSizzlingProducts.add(ep);
				} catch (Exception e) {
		
				}
			    
		    }
		    return evvirelSizzlingProducts;
		}
		
		
		@Override
		protected void onPostExecute(ArrayList<EvvirelProduct> evvirelProducts) {
			fsoAsyncTask=null;
			// The field is replaced by the task's list before redrawing. An empty list shows the
			// empty message.
			gzProducts = evvirelProducts;
			displaySizzlingOffers();
		}

		

		@Override
		protected void onCancelled() {
			fsoAsyncTask=null;
		}
		
	}
	
	/**
	 * Fetches promotion products, each needing an id, name, image and price. onPostExecute only
	 * stores the list in promoEvvirelProducts and draws nothing.
	 */
	private class FetchPromoProducts extends AsyncTask<Void, Void, ArrayList<EvvirelProduct>> {
		
		private ArrayList<EvvirelProduct> promoProducts = new ArrayList<EvvirelProduct>();
		
		@Override
		protected ArrayList<EvvirelProduct> doInBackground(Void... arg0) {
			
			String url = EvvirelConstants.SERVER_URL + "gifts/app_api.php?method=getPromotionProducts";
			Log.d("EvvirelHomeActivity", url);
				    
		    HttpClient client = new DefaultHttpClient();
		    HttpGet get = new HttpGet(url);
		    
		    ResponseHandler<String> responseHandler = new BasicResponseHandler();
		    String responseBody=null;
		    try{
		        responseBody = client.execute(get, responseHandler);
		        if(responseBody==null) {
		            return promoProducts;
		        }

		    }catch(Exception ex){
		    	ex.printStackTrace();
		        return promoProducts;
		    }
		    Log.i("EvvirelHomeActivity", "Response promotions: " + responseBody);
	    
		    JSONObject jsonObject = null;
		    try {
		        jsonObject = new JSONObject(responseBody);
		    } catch (JSONException e) {
		        return promoProducts;
		    }
		    
		    JSONArray jArray = new JSONArray();
		    try {
		        if(!jsonObject.get("status").equals("success")){
		            return promoProducts;
		        }else{
		            jArray = (JSONArray) jsonObject.get("results");
		        }
		    } catch (Exception e1) {
		        return promoProducts;
		    }
		    
		    for(int i=0;i<jArray.length();i++){
				try {
					JSONObject jObj = jArray.getJSONObject(i);
					String id = jObj.getString("products_id");
					Log.d("ProdId",id);
					String title = jObj.getString("products_name");
					String image = jObj.getString("products_image");
				    Double price = jObj.getDouble("products_price");
				    
					EvvirelProduct ep = new EvvirelProduct(id, title,image,price);
					promoProducts.add(ep);
				} catch (Exception e) {
		
				}
			    
		    }
		    return promoProducts;
		}

		@Override
		protected void onPostExecute(ArrayList<EvvirelProduct> evvirelProducts) {
			promoAsyncTask=null;
			promoEvvirelProducts = evvirelProducts;
		}

		

		@Override
		protected void onCancelled() {
			promoAsyncTask=null;
		}
		
	}
	
	/**
	 * Fetches featured products. Each one needs an id, name, image, price and category id, or it
	 * is skipped without any log message.
	 */
	private class FetchFeaturedProducts extends AsyncTask<Void, Void, ArrayList<EvvirelProduct>> {
		
		private ArrayList<EvvirelProduct> evvirelProducts = new ArrayList<EvvirelProduct>();
		
		@Override
		protected ArrayList<EvvirelProduct> doInBackground(Void... arg0) {
			
			String url = EvvirelConstants.SERVER_URL + "gifts/app_api.php?method=getFeaturedProducts";
			Log.d("EvvirelHomeActivity", url);
				    
		    HttpClient client = new DefaultHttpClient();
		    HttpGet get = new HttpGet(url);
		    
		    ResponseHandler<String> responseHandler = new BasicResponseHandler();
		    String responseBody=null;
		    try{
		        responseBody = client.execute(get, responseHandler);
		        if(responseBody==null) {
		            return evvirelProducts;
		        }

		    }catch(Exception ex){
		    	ex.printStackTrace();
		        return evvirelProducts;
		    }
		    Log.i("EvvirelHomeActivity", "Response featured: " + responseBody);
	    
		    JSONObject jsonObject = null;
		    try {
		        jsonObject = new JSONObject(responseBody);
		    } catch (JSONException e) {
		        return evvirelProducts;
		    }
		    
		    JSONArray jArray = new JSONArray();
		    try {
		        if(!jsonObject.get("status").equals("success")){
		            return evvirelProducts;
		        }else{
		            jArray = (JSONArray) jsonObject.get("results");
		        }
		    } catch (Exception e1) {
		        return evvirelProducts;
		    }
		    
		    for(int i=0;i<jArray.length();i++){
				try {
					JSONObject jObj = jArray.getJSONObject(i);
					String id = jObj.getString("products_id");
					Log.d("ProdId",id);
					String title = jObj.getString("products_name");
					String image = jObj.getString("products_image");
				    Double price = jObj.getDouble("products_price");
                    String prodCatId = jObj.getString("product_category_id");

					EvvirelProduct ep = new EvvirelProduct(id, title,image,price);
                    ep.setProductCategoryId(prodCatId);
					evvirelProducts.add(ep);
				} catch (Exception e) {
		
				}
			    
		    }
		    return evvirelProducts;
		}

		@Override
		protected void onPostExecute(ArrayList<EvvirelProduct> evvirelProducts) {
			ffpAsyncTask=null;
			// The field takes the task's list, and the strip is redrawn from it immediately.
			featuredEvvirelProducts = evvirelProducts;
			displayFeaturedProducts();
		}

		

		@Override
		protected void onCancelled() {
			ffpAsyncTask=null;
		}
		
	}

    /**
     * Fetches up to two banner images with optional links. A value is used only when the response
     * has a status key; then a missing banner_image, banner_image1, web_url1 or web_url2 key
     * throws JSONException and the whole result becomes failure. onPostExecute shows each banner
     * that has an image.
     */
    private class GetAppPromoBanner extends AsyncTask<String, Void, String> {
        private String bannerImage="";
        private String bannerImage2="";
        private String webUrl1="";
        private String webUrl2="";

        @Override
        protected String doInBackground(String... strings) {
            String url = EvvirelConstants.SERVER_URL + "gifts/app_api.php?method=getPromoBannerImage";

            HttpClient client = new DefaultHttpClient();
            HttpGet get = new HttpGet(url);
            Log.d("EvvirelHomeActivity", "promo url: " + url);

            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            String responseBody = null;
            try {
                responseBody = client.execute(get, responseHandler);
                Log.d("EvvirelHomeActivity", "PROMO RESPONSE: " + responseBody);
                if (responseBody == null) {
                    return "failure";
                }

            } catch (Exception ex) {
                Log.d("EvvirelHomeActivity","COUNT NOT GET PROMO PRODCUT: "+ex.getMessage()
                );
                ex.printStackTrace();
                return "failure";
            }

            String result = "";
            try {
                JSONObject jsonObject = new JSONObject(responseBody);
                // The status key only needs to be present; its value is never compared.
                if (jsonObject.has("status") &&
                        !jsonObject.getString("banner_image").isEmpty()) {
                    bannerImage = jsonObject.getString("banner_image");
                }
                if (jsonObject.has("status") &&
                        !jsonObject.getString("banner_image1").isEmpty()) {
                    bannerImage2 = jsonObject.getString("banner_image1");
                }
                if (jsonObject.has("status") &&
                        !jsonObject.getString("web_url1").isEmpty()) {
                    webUrl1 = jsonObject.getString("web_url1");
                }
                if (jsonObject.has("status") &&
                        !jsonObject.getString("web_url2").isEmpty()) {
                    webUrl2 = jsonObject.getString("web_url2");
                }

                result = "success";
            } catch (JSONException e) {
                Log.d("EvvirelHomeActivity", "Error parsing data " + e.toString());
                result = "failure";
                return result;
            }
            return result;
        }

        @Override
        protected void onPostExecute(String status) {
            Log.d("EvvirelHomeActivity", "promo res status=" + status);
            if (status.equals("success")) {
                Log.d("EvvirelHomeActivity", "img1=" + bannerImage + " url1=" + webUrl1);
                if (!bannerImage.isEmpty())
                    updateBannerLayout(bannerImage, webUrl1, true);
                // The second banner does not depend on the first, so either one can appear on its
                // own.
                if (!bannerImage2.isEmpty())
                    updateBannerLayout(bannerImage2, webUrl2, false);
            }
        }

    }
	     
        
    /**
     * Fetches the category tree and rebuilds evvirelCategories in the background, recursing
     * through child_categories to any depth. onPostExecute always redraws the strip, and builds
     * the filter drawer only on success.
     */
    private class GetProductCategoriesAsynTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {

            String url = EvvirelConstants.SERVER_URL + "gifts/app_api.php?method=getProductCategories"
                         + "&userid=" + custId
                         + "&token=" + custAuthToken;

            HttpClient client = new DefaultHttpClient();
            HttpGet get = new HttpGet(url);
            // the auth token is kept out of the log
            Log.d("EvvirelHomeActivity", "URL 1: " + url.substring(0, url.indexOf("&token=")));

            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            String responseBody = null;
            try {
                responseBody = client.execute(get, responseHandler);
                Log.d("EvvirelHomeActivity", "RAW RESPONSE: " + responseBody);
                if (responseBody == null) {
                    return false;
                }

            } catch (Exception ex) {
                Log.d("EvvirelHomeActivity", "COUNT NOT GET evvirelProducts: " + ex.getMessage());
                ex.printStackTrace();
                return false;

            }

            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(responseBody);
            } catch (JSONException e) {
                Log.d("EvvirelHomeActivity", "Error parsing data " + e.toString());
                return false;
            }


            try {
                if (!jsonObject.get("status").equals("success")) {
                    return false;

                } else {
                    // Cleared only after a success status, so a failed request keeps the previous
                    // categories. A failure partway through parsing leaves a partial list and
                    // returns false.
                    evvirelCategories.clear();
                    if(jsonObject.has("categories")) {
                        JSONArray categories = jsonObject.getJSONArray("categories");
                        int len = categories.length();
                        Log.d("EvvirelHomeActivity", "cat length=" + len);
                        for (int i = 0; i < len; i++) {
                            ArrayList<EvvirelCategory> subCategoriesList = new ArrayList<EvvirelCategory>();
                            JSONObject catsJSON = categories.getJSONObject(i);
                            // categories_id arrives as a string and is parsed. A non-numeric id
                            // throws NumberFormatException, which the outer catch turns into
                            // false.
                            Integer catId = Integer.parseInt(catsJSON.getString("categories_id"));
                            String catName = catsJSON.getString("categories_name");
                            EvvirelCategory cat = new EvvirelCategory(catId, catName);
                            cat.setImageUrl(catsJSON.getString("categories_image"));
                            JSONArray subCategories = catsJSON.getJSONArray("child_categories");
                            Log.d("EvvirelHomeActivity", "sub cat size=" + subCategories.length());
                            ArrayList<EvvirelCategory> subCatList = new ArrayList<EvvirelCategory>();
                            if (subCategories.length() > 0) {
                                subCatList = getSubcategories(subCategories);
                            }
                            Log.d("EvvirelHomeActivity", "sub catlist size=" + subCatList.size());
                            cat.setSubCatList(subCatList);

                            evvirelCategories.add(cat);
                            Log.i("GiftsCategory", "......" + catName + ".......");
                        }
                    }
                }
            } catch (Exception e1) {
                return false;
            }
            return true;

        }
        /**
         * Recursive: each child's own child_categories is parsed the same way. A child that fails
         * with JSONException is skipped, but a non-numeric id throws NumberFormatException up to
         * the catch in doInBackground.
         */
        private ArrayList<EvvirelCategory> getSubcategories(JSONArray subCat) {
            ArrayList<EvvirelCategory> categoriesList = new ArrayList<EvvirelCategory>();
            for(int i=0;i<subCat.length();i++) {
                JSONObject catObj = null;
                try {
                    catObj = subCat.getJSONObject(i);
                    Integer catId = Integer.parseInt(catObj.getString("categories_id"));
                    String catName = catObj.getString("categories_name");
                    Log.d("EvvirelHomeActivity","sub name="+catName);
                    EvvirelCategory cat = new EvvirelCategory(catId, catName);
                    cat.setImageUrl(catObj.getString("categories_image"));

                    JSONArray subCategories = catObj.getJSONArray("child_categories");
                    ArrayList<EvvirelCategory> subCatList = new ArrayList<EvvirelCategory>();
                    if (subCategories.length() > 0) {
                        subCatList = getSubcategories(subCategories);
                    }
                    cat.setSubCatList(subCatList);

                    categoriesList.add(cat);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return  categoriesList;
        }


        @Override
        protected void onPostExecute(final Boolean status) {
            gpcap = null;

            // Runs on success and on failure alike, so after a failure the strip shows whatever
            // evvirelCategories still holds.
            displayShopByCategory();

            if(status){
                    // initFilterNavDrawer uses mDrawerList, which createNavDrawer sets. fetchGifts
                    // calls createNavDrawer before displayHomeScreen starts this task.
                    initFilterNavDrawer();
            }

        }
    }

}
