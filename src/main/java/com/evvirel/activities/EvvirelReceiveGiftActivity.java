/*
 * Shows a received gift to its recipient and takes them through unwrapping it, accepting it with a
 * shipping address, thanking the sender and choosing to swap or ship. onCreate starts GetGift, and
 * its result arrives in onGotGift. That method either asks for a corrected gift code, checks the
 * recipient's e-mail through ValidateGiftCode, or calls displayGift, which builds the greeting
 * card, the gift rows and the personal message, image and video. Accept and proceed send the
 * address through UpdateGiftStatus, and then addThankYouNote and addSwapRedirect replace the
 * flipper content with the swap screen. The background tasks write activity fields such as
 * swapTime, isAccepted, orderStatus and optionsList, which the UI methods read once each task has
 * finished; addGifts builds customOptList, which UpdateGiftStatus later posts as product options.
 */
package com.evvirel.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.Settings;
import com.facebook.widget.WebDialog;
import com.evvirel.android.R;
import com.evvirel.application.EvvirelApplication;
import com.evvirel.bean.EvvirelContact;
import com.evvirel.bean.EvvirelGreetingCard;
import com.evvirel.bean.EvvirelProduct;
import com.evvirel.bean.EvvirelProductOptions;
import com.evvirel.business.EvvirelCart;
import com.evvirel.constants.EvvirelConstants;
import com.evvirel.util.EvvirelUtilities;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * UI work runs on the main thread, while the AsyncTask subclasses at the end talk to the gift API
 * off it and report back through the public on... methods.
 */
public class EvvirelReceiveGiftActivity extends ActionBarActivity {

	private static final String TAG = "EvvirelReceiveGiftActivity";
	private EvvirelApplication application;
	private EditText streetAddress;
	private EditText city;
	private EditText pincode;
	private EditText state;
	private EditText phone;
	private EditText fullname;
	private EditText lastName;
	private ViewFlipper receiveGiftViewFlipper;
	private Dialog dialog;
	private EvvirelContact recipient = null;
	private EvvirelCart receivedGifts = null;
	private LayoutInflater mInflater = null;
	private LinearLayout chosenGiftsLayout = null;
	private LinearLayout giftDetailLinearLayout = null;
	private LinearLayout shippingDetailsLayout = null;
	private EditText landmark;
	private ProgressDialog progressDialog;
	private TextView unwrapGift = null;
	private CheckBox postToFB = null;
	/**
	 * Starts from the intent extra and is overwritten by the orders_id the server returns in
	 * onGotGift. Every later API call, the video cache key and the swap screen use this value.
	 */
	private String orderId = "";
	/**
	 * When non-empty, GetGift posts it to look the gift up. The retry dialogs in onGotGift replace
	 * it with what the user typed.
	 */
	private String giftCode = "";
	/**
	 * Screen width in pixels, filled by getDisplayDimensions in onCreate before any card is sized
	 * from it.
	 */
	private int width;
	/**
	 * Written by GetGift on its background thread and read by postToFacebook as the feed target.
	 */
	private String senderFacebookId = "";
	/**
	 * Preferences file that holds a single cached personal video entry; see playDownloadVideo and
	 * getVideoUri.
	 */
	SharedPreferences settings;

	/**
	 * Filled from the server's order_status. The value "5" makes displayGift hide the proceed
	 * button at first.
	 */
	private String orderStatus = "";
	/**
	 * Set when the loaded recipient already has a complete address. Accept then skips form
	 * validation and sends the stored values.
	 */
	private Boolean shippingDetailsAvailable = false;
	/**
	 * Only ever switched on, either by GetGift's swappable flag or by a successful
	 * UpdateGiftStatus. It picks the swap wording and what send-now does.
	 */
	private Boolean isSwappable = false;
	/**
	 * Comes from the intent and selects which branch displayGift follows when setting up accept,
	 * proceed and the shipping form.
	 */
	private Boolean unwrapstatus = false;
	private Boolean applyDiscount = false;
	/**
	 * Stays -1 until GetGift reads is_accepted. A value of 1 shows proceed instead of accept.
	 */
	private int isAccepted = -1;
	/**
	 * The swap screen currently in the flipper, kept so that UpdateGiftStatus can refresh its
	 * deadline text when its response arrives after the screen is built.
	 */
	private View swapRedView;
	/**
	 * Swap deadline as epoch milliseconds in text form, parsed with Long.parseLong wherever it is
	 * formatted.
	 */
	private String swapTime;

	private ScrollView scrollView = null;
	/**
	 * Set at the end of addGifts. The layout listener in onCreate removes itself on the first
	 * layout pass after this turns true.
	 */
	private boolean disableScrollListner = false;
	private BroadcastReceiver receiver_complete;
	private TextView yourGift;
	private EvvirelGreetingCard egc;
	private DownloadManager downloadManager;
	/**
	 * Id of the enqueued video download. The completion receiver ignores broadcasts for any other
	 * id.
	 */
	private long downloadReference;
	private EvvirelProduct giftTemp;

	/**
	 * One map per entry of the server's products_final_price, in response order, holding
	 * product_id, option_name and option_values (a JSON array as text). addGifts reads it by
	 * product position.
	 */
	private ArrayList<Object> optionsList = new ArrayList();
	/**
	 * Number of size or colour choices recorded so far. It is both the next index in customOptList
	 * and the count UpdateGiftStatus sends.
	 */
	private int customProdCount = 0;
	/**
	 * Chosen size or colour per product, at the index given by the position part of the spinner
	 * tag. UpdateGiftStatus posts the first customProdCount entries.
	 */
	ArrayList<HashMap<String, String>> customOptList = new ArrayList<HashMap<String, String>>();
	/**
	 * Product id of the gift row addGifts is building; the spinner tags and the initial option
	 * maps copy it.
	 */
	String prdId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_receive_gift);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setLogo(R.drawable.gz_logo);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);

		// To get disply dimensions
		getDisplayDimensions();
		application = (EvvirelApplication) getApplication();
		// Private preferences, used here only for the cached personal video entry.
		settings = getSharedPreferences("ELDPrefsFile", Context.MODE_PRIVATE);
		scrollView = (ScrollView) findViewById(R.id.scReceiveGift);

		// The extras are optional. A missing orderId or giftCode keeps the empty default, and when
		// both are empty GetGift makes no request and returns no gift.
		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("orderId") && !getIntent().getExtras().isEmpty()) {
			orderId = getIntent().getExtras().getString("orderId");
		}

		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("giftCode") && !getIntent().getExtras().isEmpty()) {
			giftCode = getIntent().getExtras().getString("giftCode");
			Log.d("GiftRecieved", "GiftCode=" + giftCode);
		}
		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("orderStatus") && !getIntent().getExtras().isEmpty()) {
			getIntent().getExtras().getInt("orderStatus");
		}
		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("unwrapstatus") && !getIntent().getExtras().isEmpty()) {
			unwrapstatus = getIntent().getExtras().getBoolean("unwrapstatus");
		}

		// ---------------Shipping Details Section-----------------//
		shippingDetailsLayout = (LinearLayout) findViewById(R.id.shippingDetailsLayout);
		streetAddress = (EditText) findViewById(R.id.contactStreetAddress);
		city = (EditText) findViewById(R.id.contactCity);
		pincode = (EditText) findViewById(R.id.contactPostcode);
		state = (EditText) findViewById(R.id.contactState);
		phone = (EditText) findViewById(R.id.contactPhone);
		fullname = (EditText) findViewById(R.id.fullname);
		lastName = (EditText) findViewById(R.id.last_name);
		landmark = (EditText) findViewById(R.id.contactLandmark);

		// ---------------Gfit Detail Section-----------------//
		giftDetailLinearLayout = (LinearLayout) findViewById(R.id.giftDetailLinearLayout);
		receiveGiftViewFlipper = (ViewFlipper) findViewById(R.id.receiveGiftViewFlipper);
		mInflater = getLayoutInflater();

		// Nothing is fetched while offline; only a toast explains why.
		if (EvvirelUtilities.isOnline(getApplicationContext()) == true) {
			final GetGift gg = new GetGift();
			// Parameter order matters: GetGift reads index 0 as user id, 1 as token, 2 as gift
			// code and 3 as order id.
			gg.execute(new String[] { application.getEldCustId(), application.getEldAuthToken(), giftCode, orderId });
		} else {
			Toast.makeText(this, getString(R.string.net_unavble_toast), Toast.LENGTH_LONG).show();
		}

		// Keeps the scroll view at the top while gift rows and cards are added and resize it. Each
		// layout pass scrolls up, and once addGifts has finished, the listener unregisters itself
		// on the next pass.
		scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				scrollView.fullScroll(ScrollView.FOCUS_UP);
				if (disableScrollListner) {
					Log.d(TAG, "Removing tree observer");
					scrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Lets the Facebook SDK publish the app install for the configured app id. This runs on
		// every resume.
		Settings.publishInstallAsync(getApplicationContext(), getString(R.string.app_id));
		Log.d(TAG, "On resume called");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar home button opens the gift types screen and finishes this one, so back
		// does not return here. Other items get false and are left to default handling.
		case android.R.id.home:
			Intent giftTypesIntent = new Intent(EvvirelReceiveGiftActivity.this, EvvirelGiftTypesActivity.class);
			startActivity(giftTypesIntent);
			finish();
			return true;
		default:
			return false;
		}
	}

	/**
	 * Builds the sender's greeting card from egc, adds it to the flipper and then builds the gift
	 * rows. egc must be set, and its template id must be 1 or 2, because any other id leaves
	 * greetingCardView null.
	 */
	private void addGreetingCard() {

		View greetingCardView = null;
		switch (egc.getTemplateId()) {
		case 1:
			greetingCardView = mInflater.inflate(R.layout.greeting_card_template_1, null);
			break;
		case 2:
			greetingCardView = mInflater.inflate(R.layout.greeting_card_template_2, null);
			break;
		}
		// The card is 90% of the screen width, capped at 600 px, and 30% taller than it is wide. A
		// 1080 px screen gives 972, capped to 600, so 600 by 780; a 480 px screen gives 432 by
		// 561.
		int cardWidth = (int) (width * 0.9);
		if (cardWidth > 600) {
			cardWidth = 600;
		}
		int cardHeight = cardWidth + (int) (cardWidth * 0.3);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(cardWidth, cardHeight);
		params.setMargins(10, 0, 0, 0);
		greetingCardView.setLayoutParams(params);

		EditText cardMessage = (EditText) greetingCardView.findViewById(R.id.user_message);
		cardMessage.setWidth((int) (width * 0.6));
		cardMessage.setText(egc.getUserMessage());
		cardMessage.setTextColor(egc.getBackgroundColor());
		cardMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		cardMessage.setBackgroundResource(R.drawable.card_msg_bg);

		TextView vRecipient = (TextView) greetingCardView.findViewById(R.id.recipient);
		vRecipient.setText(recipient.getName());
		vRecipient.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

		ImageView vEditor = (ImageView) greetingCardView.findViewById(R.id.editicon);
		vEditor.setVisibility(View.INVISIBLE);

		TextView from = (TextView) greetingCardView.findViewById(R.id.from);
		from.setText(receivedGifts.getSender().getName());

		RelativeLayout greetingCardBg = (RelativeLayout) greetingCardView.findViewById(R.id.bgcolor);
		greetingCardBg.setBackgroundColor(egc.getBackgroundColor());

		// addGifts runs from here, so the gift rows and the status update follow the card.
		// displayGift calls addGifts directly only when there is no card.
		receiveGiftViewFlipper.addView(greetingCardView);
		addGifts();
	}

	/**
	 * Adds a second card in template 1 that shows the sender's personal message, using one fixed
	 * colour for both the text and the background. It is sized exactly as in addGreetingCard and,
	 * unlike that method, does not call addGifts.
	 */
	private void personalisedGreeting(String personalMsg) {
		View greetingCardView = mInflater.inflate(R.layout.greeting_card_template_1, null);
		int cardWidth = (int) (width * 0.9);
		if (cardWidth > 600) {
			cardWidth = 600;
		}
		int cardHeight = cardWidth + (int) (cardWidth * 0.3);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(cardWidth, cardHeight);
		params.setMargins(10, 0, 0, 0);
		greetingCardView.setLayoutParams(params);

		EditText cardMessage = (EditText) greetingCardView.findViewById(R.id.user_message);
		cardMessage.setWidth((int) (width * 0.6));
		cardMessage.setText(personalMsg);
		int backGroundColor = -6724096;
		cardMessage.setTextColor(backGroundColor);
		cardMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		cardMessage.setBackgroundResource(R.drawable.card_msg_bg);

		TextView vRecipient = (TextView) greetingCardView.findViewById(R.id.recipient);
		vRecipient.setText(recipient.getName());
		vRecipient.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

		ImageView vEditor = (ImageView) greetingCardView.findViewById(R.id.editicon);
		vEditor.setVisibility(View.INVISIBLE);

		TextView from = (TextView) greetingCardView.findViewById(R.id.from);
		from.setText(receivedGifts.getSender().getName());

		RelativeLayout greetingCardBg = (RelativeLayout) greetingCardView.findViewById(R.id.bgcolor);
		greetingCardBg.setBackgroundColor(backGroundColor);
		receiveGiftViewFlipper.addView(greetingCardView);
	}

	/**
	 * Loads the personal image from the server's gifts folder into the personal image view, with
	 * the logo as placeholder and a cache lifetime of one day (1000*60*60*24 ms). Once the bitmap
	 * arrives, it resizes the view to fit the screen.
	 */
	private void personalisedImage(String imageUrl) {

		LinearLayout image_layout = (LinearLayout) findViewById(R.id.personal_layout);
		image_layout.setVisibility(View.VISIBLE);
		ImageView bannerImage = (ImageView) findViewById(R.id.personal_img);
		String newimageUrl = EvvirelConstants.SERVER_URL + "gifts/" + imageUrl;
		Log.d(TAG, "Personals image" + newimageUrl);

		UrlImageViewHelper.setUrlDrawable(bannerImage, newimageUrl, R.drawable.gz_logo, 1000 * 60 * 60 * 24, new UrlImageViewCallback() {
			@Override
			public void onLoaded(ImageView imageView, Bitmap bmap, String url, boolean loadedFromCache) {
				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				int height = metrics.heightPixels;
				int widthn = metrics.widthPixels;
				float bmapWidth = bmap.getWidth();
				float bmapHeight = bmap.getHeight();

				Log.d(TAG, "BIT WID=" + bmapWidth + " HT=" + bmapHeight);
				Log.d(TAG, "SCREEN WID=" + widthn + " HT=" + height);

				// Uses the smaller of the width and height scale factors so the whole picture
				// fits. On a 1080x1920 screen, a 540x1200 bitmap gives 2.0 and 1.6; 1.6 is used,
				// so the view becomes 864x1920.
				float ratioMultiplier = widthn / bmapWidth;
				float hRatio = height / bmapHeight;

				if ((hRatio < ratioMultiplier)) {
					Log.d(TAG, "RT MULTI HT");
					ratioMultiplier = hRatio;
				}

				int newBmapWidth = (int) (bmapWidth * ratioMultiplier);
				int newBmapHeight = (int) (bmapHeight * ratioMultiplier);
				Log.d(TAG, "NEW BMAP WID=" + newBmapWidth + " HT=" + newBmapHeight);

				dpToPx(30);

				ImageView iView = (ImageView) findViewById(R.id.personal_img);
				iView.setLayoutParams(new LinearLayout.LayoutParams(newBmapWidth, newBmapHeight));
			}
		});
	}

	/**
	 * Shows the video area. If preferences hold a cached file for this order, it plays that;
	 * otherwise it starts a download whose completion plays the video.
	 */
	private void personalisedVideo(String videoUrl) {
		LinearLayout video_lyt = (LinearLayout) findViewById(R.id.personal_video_lyt);
		video_lyt.setVisibility(View.VISIBLE);
		VideoView view = (VideoView) findViewById(R.id.personal_video);
		String videoUri = EvvirelConstants.SERVER_URL + "gifts/" + videoUrl;
		// Play the cached copy for this order if one was downloaded before
		String val = getVideoUri(orderId);
		if (!val.isEmpty()) {
			Uri prefUri = Uri.parse(val);
			playDownloadVideo(prefUri);
		} else {
			downloadVideo(videoUri);
		}
	}

	/**
	 * Registers a receiver for download-complete broadcasts. When the finished id matches
	 * downloadReference, it looks up the local file name and plays that file.
	 */
	private void registerDownloadReceiver() {

		IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		receiver_complete = new BroadcastReceiver() {

			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				Log.d(TAG, "action=" + action);
				if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
					long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
					if (downloadId == downloadReference) {
						DownloadManager.Query query = new DownloadManager.Query();
						query.setFilterById(downloadId);
						Cursor c = downloadManager.query(query);
						// a download that was removed has no row, and one that failed has no file
						boolean found = c.moveToFirst();
						int colIdx = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
						String savedFilePath = found ? c.getString(colIdx) : null;
						Log.d(TAG, "saved file =" + savedFilePath);

						// Nothing plays and no toast appears when the row is missing or the file
						// name is empty.
						if (savedFilePath != null && !savedFilePath.isEmpty()) {
							Toast toast = Toast.makeText(EvvirelReceiveGiftActivity.this, "Personalised Video Download Complete", Toast.LENGTH_SHORT);
							toast.show();

							Uri FileUri = Uri.fromFile(new File(savedFilePath));
							playDownloadVideo(FileUri);
						}

					}

				}

			}

		};

		registerReceiver(receiver_complete, intentFilter);

	}

	private void playDownloadVideo(Uri videoUri) {
		SharedPreferences.Editor prefEdit = settings.edit();

		LinearLayout video_lyt = (LinearLayout) findViewById(R.id.personal_video_lyt);
		video_lyt.setVisibility(View.VISIBLE);
		Log.d(TAG, "Playing Video uri" + videoUri);
		VideoView view = (VideoView) findViewById(R.id.personal_video);
		view.setVideoURI(videoUri);
		prefEdit.putString("video_uri", (orderId + "__" + videoUri.toString()));
		prefEdit.commit();
		String val = getVideoUri(orderId);
		MediaController mc = new MediaController(this);
		mc.setAnchorView(view);
		view.setMediaController(mc);
		view.start();
	}

	private String getVideoUri(String orderId) {
		String uriVal = "";
		// Get Video URI stored in Prefs
		String uri = settings.getString("video_uri", "");
		if (!uri.isEmpty()) {
			String arr[] = uri.split("__");
			String ordVal = arr[0];
			if (ordVal.equals(orderId)) {
				uriVal = arr[1];
			}
			Log.d(TAG, "uri in pref=" + uriVal + " ordIdVal=" + ordVal);
		}
		return uriVal;

	}

	/**
	 * Queues the personal video with the system DownloadManager into this app's external Downloads
	 * folder as evvirel_personalised.mp4. It allows Wi-Fi or mobile data but not roaming, then
	 * registers the completion receiver.
	 */
	private void downloadVideo(String videoUrl) {

		Uri URi = Uri.parse(Environment.getExternalStorageDirectory() + "evvirel_personalised.mp4");
		Log.d(TAG, "Download Uri=" + URi.toString());
		downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		Uri Download_Uri = Uri.parse(videoUrl);

		DownloadManager.Request request = new DownloadManager.Request(Download_Uri);

		// Restrict the types of networks over which this download may proceed.
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
		// Set whether this download may proceed over a roaming connection.
		request.setAllowedOverRoaming(false);
		// Set the title of this download, to be displayed in notifications (if enabled).
		request.setTitle("My Data Download");
		// Set a description of this download, to be displayed in notifications (if enabled)
		request.setDescription("Android Data download using DownloadManager.");

		request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, "evvirel_personalised.mp4");

		// Enqueue a new download and same the referenceId
		downloadReference = downloadManager.enqueue(request);

		// Show toast message'
		Toast toast = Toast.makeText(EvvirelReceiveGiftActivity.this, "Downloading Personalised Video", Toast.LENGTH_SHORT);
		toast.show();
		// downloadReference is already set at this point, so the receiver can match the completion
		// broadcast. Each call registers a new receiver.
		registerDownloadReceiver();

	}

	/**
	 * Converts density-independent pixels to pixels, rounded: 30 dp is 60 px at density 2.0 and 45
	 * px at 1.5.
	 */
	private int dpToPx(int dp) {
		float density = getApplicationContext().getResources().getDisplayMetrics().density;
		return Math.round(dp * density);
	}

	/**
	 * Posts status 2 through UpdateGiftStatus, fills the shipping form from the recipient and adds
	 * one detail row per product with its image and any size, colour or custom options. It must
	 * run after displayGift has set receivedGifts and recipient, and it reads optionsList as
	 * GetGift left it.
	 */
	public void addGifts() {
		Log.i("counting", "I am In Add gift------.");

		if (EvvirelUtilities.isOnline(getApplicationContext()) == true) {
			UpdateGiftStatus ugs = new UpdateGiftStatus();
			ugs.execute(new String[] { application.getEldCustId(), application.getEldAuthToken(), orderId, String.valueOf(2) });
		} else {
			Toast.makeText(this, getString(R.string.net_unavble_toast), Toast.LENGTH_LONG).show();
		}

		// The address counts as complete only when street, city, state, pincode and name are all
		// non-empty. Either way the form stays visible so it can be edited.
		if (receivedGifts.getRecipient().getStreetAddress().isEmpty() == false && receivedGifts.getRecipient().getCity().isEmpty() == false
				&& receivedGifts.getRecipient().getState().isEmpty() == false && receivedGifts.getRecipient().getPincode().isEmpty() == false
				&& receivedGifts.getRecipient().getName().isEmpty() == false) {

			shippingDetailsAvailable = true;
			shippingDetailsLayout.setVisibility(View.VISIBLE);
		} else {

			shippingDetailsLayout.setVisibility(View.VISIBLE);
		}
		// Each field is filled only when the recipient has a value, so an empty server field
		// leaves the form field as it was.
		if (recipient.getStreetAddress().isEmpty() == false) {
			streetAddress.setText(recipient.getStreetAddress());
		}
		if (recipient.getCity().isEmpty() == false) {
			city.setText(recipient.getCity());
		}
		if (recipient.getPincode().isEmpty() == false) {
			pincode.setText(recipient.getPincode());
		}
		if (recipient.getState().isEmpty() == false) {
			state.setText(recipient.getState());
		}
		if (recipient.getPhone().isEmpty() == false) {
			phone.setText(recipient.getPhone());
		}
		if (recipient.getName().isEmpty() == false) {
			fullname.setText(recipient.getName());
			// A name containing a space is split on single spaces. The first piece goes to the
			// first-name field and the second to the last-name field, so "Ann Marie Lee" gives Ann
			// and Marie.
			if (recipient.getName().trim().contains(" ")) {
				String val[] = recipient.getName().trim().split(" ");

				fullname.setText(val[0]);
				lastName.setText(val[1]);
			}
		}

		if (recipient.getLandmark().isEmpty() == false) {
			landmark.setText(recipient.getLandmark());
		}

		// i counts products, so each row reads the options map at the same position in
		// optionsList.
		Iterator<EvvirelProduct> epit = receivedGifts.getProducts().iterator();
		int i = 0;
		while (epit.hasNext()) {
			EvvirelProduct gift = epit.next();
			View viewGifts = mInflater.inflate(R.layout.gift_detail_item, null);

			ImageView giftImage = (ImageView) viewGifts.findViewById(R.id.giftImage);
			TextView giftName = (TextView) viewGifts.findViewById(R.id.giftName);

			// --------OPTIONS-------//
			prdId = gift.getProductId();
			String savedPrdId = "";
			// When optionsList is non-empty, it must hold an entry for every product position,
			// because get(i) runs before the try block.
			if (optionsList.size() > 0) {
				HashMap<String, String> optionValues = (HashMap) optionsList.get(i);
				savedPrdId = optionValues.get("product_id");
				String optName = optionValues.get("option_name");
				String optionsJSONArr = optionValues.get("option_values");
				RelativeLayout optionsLyt = (RelativeLayout) viewGifts.findViewById(R.id.options_layout);
				RelativeLayout cuatomizeLyt = (RelativeLayout) viewGifts.findViewById(R.id.customize_layout);
				Log.d("opt prdID=" + savedPrdId, " optname=" + optName + "prdid =" + prdId);
				try {
					// option_values is a JSON array whose entries each carry options_value_name.
					// For the option name Size they fill the size list; for any other name they
					// fill the colour list.
					JSONArray optArray = new JSONArray(optionsJSONArr);
					ArrayList<String> sizeList = new ArrayList<String>();
					ArrayList<String> colorList = new ArrayList<String>();
					if (optArray.length() > 0) {
						for (int j = 0; j < optArray.length(); j++) {
							JSONObject obj = optArray.getJSONObject(j);
							if (optName.equals("Size")) {
								String sizeVal = obj.getString("options_value_name");
								sizeList.add(j, sizeVal);
							} else {
								String colorVal = obj.getString("options_value_name");
								colorList.add(j, colorVal);
							}
						}

						// The options area is shown whenever the array is non-empty, even if the
						// name matches none of the cases below.
						optionsLyt.setVisibility(View.VISIBLE);
						if (optName.equals("Size") && sizeList.size() > 0) {
							Log.d("SIZE", "OPTION TRUE");
							LinearLayout sizeLayout = (LinearLayout) viewGifts.findViewById(R.id.size_lyt);
							sizeLayout.setVisibility(View.VISIBLE);
							final Spinner sizeOption = (Spinner) viewGifts.findViewById(R.id.size_options);

							ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, sizeList);
							adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							sizeOption.setAdapter(adapter);
							// The listener replaces this product's entry in customOptList with the
							// picked size and an empty colour. A tag of "0:42" means entry 0 for
							// product 42. The product id must be numeric, or parseInt throws
							// inside the callback.
							sizeOption.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

								@Override
								public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
									// Tag holds "<position in customOptList>:<product id>"
									String tag = (String) sizeOption.getTag();
									String[] values = tag.split(":");
									int position = Integer.parseInt(values[0]);
									int productId = Integer.parseInt(values[1]);

									String selected_val = sizeOption.getSelectedItem().toString();
									Log.d("SIZE", "OPTION TRUE prdid=" + productId);

									HashMap<String, String> prodMap = new HashMap<String, String>();
									prodMap.put("product_id", (productId + ""));
									prodMap.put("sizevalue", selected_val);
									prodMap.put("colorvalue", "");
									customOptList.set(position, prodMap);

								}

								@Override
								public void onNothingSelected(AdapterView<?> arg0) {
								}
							});

							// The spinner starts on the sender's first selected option, which
							// requires at least one selected option. getPosition returns -1 for a
							// value that is not in the list.
							ArrayList<EvvirelProductOptions> optionList = (ArrayList<EvvirelProductOptions>) gift.getSelectedOptions();
							Log.d("TSG", "OPT LIST SIZE=" + optionList.size() + "OPT VAL NM=" + optionList.get(0).getOptionValueName());
							String selectedOption = optionList.get(0).getOptionValueName();
							int spinnerPosition = adapter.getPosition(selectedOption);
							Log.d("TAG", "POS=" + spinnerPosition + " size values=" + sizeList.toString());
							sizeOption.setSelection(spinnerPosition);
							// The tag and the new customOptList entry share the index
							// customProdCount, which lets the listener overwrite the right entry
							// later. The initial map holds only product_id and sizevalue until the
							// listener replaces it.
							sizeOption.setTag(customProdCount + ":" + prdId);
							HashMap<String, String> prodMap = new HashMap<String, String>();
							prodMap.put("product_id", prdId);

							prodMap.put("sizevalue", selectedOption);
							customOptList.add(customProdCount, prodMap);
							customProdCount++;

						}

						else if (optName.equals("Color") && colorList.size() > 0) {
							LinearLayout colorLayout = (LinearLayout) viewGifts.findViewById(R.id.color_lyt);
							colorLayout.setVisibility(View.VISIBLE);
							final Spinner colorOption = (Spinner) viewGifts.findViewById(R.id.color_options);
							// Uses the same scheme as the size spinner: the listener stores the
							// chosen colour with an empty size at the position from the tag.
							colorOption.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

								@Override
								public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
									// Tag holds "<position in customOptList>:<product id>"
									String tag = (String) colorOption.getTag();
									String[] values = tag.split(":");
									int position = Integer.parseInt(values[0]);
									int productId = Integer.parseInt(values[1]);

									String selected_val = colorOption.getSelectedItem().toString();
									Log.d("COLOR", "OPTION TRUE prd id=" + productId);

									HashMap<String, String> prodMap = new HashMap<String, String>();
									prodMap.put("product_id", (productId + ""));
									prodMap.put("colorvalue", selected_val);
									prodMap.put("sizevalue", "");
									customOptList.set(position, prodMap);
								}

								@Override
								public void onNothingSelected(AdapterView<?> arg0) {
								}
							});

							// The tag is set before the adapter and the selection, so it is in
							// place whenever a selection reaches the listener.
							colorOption.setTag(customProdCount + ":" + prdId);
							ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, colorList);
							adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							colorOption.setAdapter(adapter);

							ArrayList<EvvirelProductOptions> optionList = (ArrayList<EvvirelProductOptions>) gift.getSelectedOptions();
							Log.d("TSG", "OPT LIST SZ=" + optionList.size() + "OPT VAL NM=" + optionList.get(0).getOptionValueName());
							String selectedOption = optionList.get(0).getOptionValueName();
							int spinnerPosition = adapter.getPosition(selectedOption);

							colorOption.setSelection(spinnerPosition);
							HashMap<String, String> prodMap = new HashMap<String, String>();
							prodMap.put("product_id", prdId);

							prodMap.put("colorvalue", selectedOption);
							customOptList.add(customProdCount, prodMap);
							customProdCount++;
							Log.d("TAG", "POS=" + spinnerPosition + " color values=" + colorList.toString());

						}

						else if (optName.isEmpty() == false) {
							ArrayList<EvvirelProductOptions> optionList = (ArrayList<EvvirelProductOptions>) gift.getSelectedOptions();

							if (optionList.size() > 0) {
								cuatomizeLyt.setVisibility(View.VISIBLE);
								for (int op = 0; op < optionList.size(); op++) {

									String optNameVl = optionList.get(op).getProductOptionName();
									String optValue = optionList.get(op).getOptionValueName();
									if (optNameVl.equals("Picture")) {
										TextView imgDesc = (TextView) viewGifts.findViewById(R.id.image_title);
										imgDesc.setVisibility(View.VISIBLE);
										ImageView customImg = (ImageView) viewGifts.findViewById(R.id.custom_img);
										customImg.setVisibility(View.VISIBLE);
										String imageUrl = EvvirelConstants.SERVER_URL + "gifts/" + optValue;
										UrlImageViewHelper.setUrlDrawable(customImg, imageUrl);

										Log.d("PERSONALIZED", "OPT VAL =" + optValue + " opt NAME=" + optNameVl + " IMG URL=" + imageUrl);
									} else {

										Log.d("PERSONALIZED", "OPT VAL =" + optValue + " opt NAME=" + optNameVl);
										TextView customTxt = (TextView) viewGifts.findViewById(R.id.custom_txt);
										customTxt.setVisibility(View.VISIBLE);
										customTxt.setText(optValue);

									}

								}

							}
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// i advances once per product whether or not options were found, which keeps it
			// aligned with optionsList.
			i++;
			Log.i(TAG, "prod quan=" + gift.getProductQuantity());
			giftName.setText(gift.getProductTitle());
			Log.i(TAG, "prod desc=" + gift.getProductDescription());
			if (!gift.getProductImage().isEmpty()) {
				Log.d(TAG, "img nm=" + gift.getProductImage());
				// The row uses a variant image whose name gets a "v" before the extension:
				// "rose.jpg" becomes "rosev.jpg", "rose" becomes "rosev", and "a.b.c" keeps only
				// two pieces, giving "av.b".
				String[] imageNames = gift.getProductImage().split("\\.");
				String part1 = imageNames[0] + "v";
				String part2 = imageNames.length > 1 ? "." + imageNames[1] : "";
				String newImageName = part1 + part2;
				String imageUrl = EvvirelConstants.SERVER_URL + "gifts/images/" + newImageName;
				UrlImageViewHelper.setUrlDrawable(giftImage, imageUrl);
			}

			giftDetailLinearLayout.addView(viewGifts);
		}
		// Lets the layout listener from onCreate stop forcing the scroll to the top after its next
		// pass.
		disableScrollListner = true;
	}

	/**
	 * Returns true without any checks when receivedGifts.getAllFreeLove() is true. Otherwise it
	 * checks street, city, pincode, state, last name and phone in that order, and at the first
	 * empty one it shows a toast and returns false. On success it copies the form into recipient,
	 * joining first and last name with a space. The first-name and landmark fields are not
	 * required.
	 */
	public Boolean verifyAddressAndEnableAccept() {

		if (receivedGifts.getAllFreeLove()) {
			return true;
		} else {
			if (streetAddress.getText().toString().isEmpty()) {
				Toast.makeText(this, getString(R.string.giftrecieve_street), Toast.LENGTH_LONG).show();
				return false;
			}
			if (city.getText().toString().isEmpty()) {
				Toast.makeText(this, getString(R.string.giftrecieve_city), Toast.LENGTH_LONG).show();
				return false;
			}
			if (pincode.getText().toString().isEmpty()) {
				Toast.makeText(this, getString(R.string.giftrecieve_pincode), Toast.LENGTH_LONG).show();
				return false;
			}
			if (state.getText().toString().isEmpty()) {
				Toast.makeText(this, getString(R.string.giftrecieve_state), Toast.LENGTH_LONG).show();
				return false;
			}
			if (lastName.getText().toString().isEmpty()) {
				Toast.makeText(this, "Enter lastname", Toast.LENGTH_LONG).show();
				return false;
			}
			if (phone.getText().toString().isEmpty()) {
				Toast.makeText(this, getString(R.string.giftrecieve_phone), Toast.LENGTH_LONG).show();
				return false;
			}
			String name = fullname.getText().toString() + " " + lastName.getText().toString();
			recipient.setStreetAddress(streetAddress.getText().toString());
			recipient.setCity(city.getText().toString());
			recipient.setPincode(pincode.getText().toString());
			recipient.setState(state.getText().toString());

			recipient.setPhone(phone.getText().toString());
			recipient.setLandmark(landmark.getText().toString());
			recipient.setName(name);
			return true;
		}
	}

	/**
	 * Shows the thank-you dialog and at once replaces the flipper content behind it with the swap
	 * screen. Send requires non-empty text, closes the dialog and starts SendThankYou, whose
	 * result comes back through onSentThankYou. Skip closes the dialog, advances the flipper and
	 * rebuilds the swap screen.
	 */
	public void addThankYouNote() {

		dialogCreator(R.layout.thank_you_note);
		dialog.show();
		TextView thankyouNote = (TextView) dialog.findViewById(R.id.thankyouNote);
		thankyouNote.setText("Send " + receivedGifts.getSender().getName() + " a thank you note");
		TextView sendThankyouNote = (TextView) dialog.findViewById(R.id.sendThankyouNote);
		TextView skipThankyouNote = (TextView) dialog.findViewById(R.id.skipThankyouNote);
		TextView postToFBText = (TextView) dialog.findViewById(R.id.postToFBText);
		postToFBText.setText("Post to " + receivedGifts.getSender().getName() + "'s wall");
		postToFB = (CheckBox) dialog.findViewById(R.id.postToFB);
		// Posting to the sender's wall is offered only when the sender's type is "fb". For any
		// other sender the checkbox cannot be clicked, so the user cannot change it.
		if (!receivedGifts.getSender().getType().equals("fb")) {
			postToFB.setClickable(false);
		}

		sendThankyouNote.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EditText thankYouText = (EditText) dialog.findViewById(R.id.thankYouText);
				if (thankYouText.getText().toString().isEmpty()) {
					Toast.makeText(EvvirelReceiveGiftActivity.this, getString(R.string.giftrecieve_thanku), Toast.LENGTH_LONG).show();
				} else {
					dialog.dismiss();
					if (EvvirelUtilities.isOnline(getApplicationContext()) == true) {
						// onSentThankYou dismisses this progress dialog when the task finishes.
						progressDialog = ProgressDialog.show(EvvirelReceiveGiftActivity.this, "", getString(R.string.giftrecieve_sendingthanku), true);
						SendThankYou sty = new SendThankYou();
						// SendThankYou reads user id, token, order id, the sender's El id, the
						// recipient name and the note, in that order.
						sty.execute(new String[] { application.getEldCustId(), application.getEldAuthToken(), orderId, receivedGifts.getSender().getElId(),
								receivedGifts.getRecipient().getName(), thankYouText.getText().toString() });
					} else {
						Toast.makeText(EvvirelReceiveGiftActivity.this, getString(R.string.net_unavble_toast), Toast.LENGTH_LONG).show();
					}
				}
			}

		});

		skipThankyouNote.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				receiveGiftViewFlipper.showNext();
				addSwapRedirect();
			}

		});

		addSwapRedirect();
	}

	/**
	 * Clears every view from the flipper and adds the swap screen, whose wording and deadline
	 * depend on isSwappable and swapTime. It can run several times; each call rebuilds the screen
	 * and updates swapRedView.
	 */
	public void addSwapRedirect() {
		receiveGiftViewFlipper.removeAllViews();
		Log.i(TAG, "addSwapRedirect()");
		View swapRedirect = mInflater.inflate(R.layout.swap_redirect, null);
		swapRedView = swapRedirect;
		RelativeLayout swapGiftLayout = (RelativeLayout) swapRedirect.findViewById(R.id.swapGiftLayout);
		TextView swapGiftMessage = (TextView) swapRedirect.findViewById(R.id.swapGiftMessage);
		TextView swapTimeMsg = (TextView) swapRedirect.findViewById(R.id.swapTimeMsg);
		TextView sendGiftNow = (TextView) swapRedirect.findViewById(R.id.sendGiftNow);

		Log.i(TAG, "isswappable=" + isSwappable);
		if (isSwappable) {
			// swapTime must be present and numeric whenever isSwappable is true, or parseLong
			// throws here.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy' 'h:mm a");
			String dateformat = simpleDateFormat.format(Long.parseLong(swapTime));
			Log.i(TAG, "swap date time=" + dateformat);

			swapTimeMsg.setVisibility(View.VISIBLE);
			swapTimeMsg.setText(getString(R.string.swap_changes_msg) + " " + dateformat);
			swapGiftMessage.setText(R.string.swap_available_text);
		} else {
			swapTimeMsg.setVisibility(View.GONE);
			swapGiftMessage.setText(R.string.swap_unavailable_text);
		}

		// Tapping swap records the click on the server with the flag updateSwapClicked when
		// online. It then opens the swap screen for this order even when offline.
		swapGiftLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (EvvirelUtilities.isOnline(getApplicationContext()) == true) {
					SendGiftNow sendGift = new SendGiftNow();
					sendGift.execute(new String[] { application.getEldCustId(), application.getEldAuthToken(), orderId, "updateSwapClicked" });
				}
				Intent swapIntent = new Intent(EvvirelReceiveGiftActivity.this, EvvirelSwapGiftActivity.class);
				swapIntent.putExtra("orderId", orderId);
				startActivity(swapIntent);
			}
		});

		// Disable swap layout
		if (receivedGifts.getAllFreeLove()) {
			Log.i(TAG, "all products are free love ");
			swapGiftLayout.setVisibility(View.GONE);
		} else {
			swapGiftLayout.setVisibility(View.VISIBLE);
		}

		// When a swap is available, send-now asks the server to ship with no flag and closes this
		// screen. Otherwise it only records the click with updateSendNowClicked and shows a dialog
		// titled from giftrecieve_pendingpay.
		sendGiftNow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isSwappable) {
					if (EvvirelUtilities.isOnline(getApplicationContext()) == true) {
						SendGiftNow sendGift = new SendGiftNow();
						sendGift.execute(new String[] { application.getEldCustId(), application.getEldAuthToken(), orderId });
						Toast.makeText(EvvirelReceiveGiftActivity.this, getString(R.string.toast_send_gift_now_msg), Toast.LENGTH_LONG).show();
						finish();
					} else {
						Toast.makeText(EvvirelReceiveGiftActivity.this, getString(R.string.net_unavble_toast), Toast.LENGTH_LONG).show();
					}
				} else {
					if (EvvirelUtilities.isOnline(getApplicationContext()) == true) {
						SendGiftNow sendGift = new SendGiftNow();
						sendGift.execute(
								new String[] { application.getEldCustId(), application.getEldAuthToken(), orderId, "updateSendNowClicked" });
					}
					new AlertDialog.Builder(EvvirelReceiveGiftActivity.this).setTitle(getString(R.string.giftrecieve_pendingpay))
							.setMessage(getString(R.string.giftrecieve_giftsaved)).setPositiveButton("Ok", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							}).show();
				}
			}
		});
		receiveGiftViewFlipper.addView(swapRedirect);
	}

	/**
	 * Parses the gift JSON into receivedGifts, shows the sender, wires the accept and proceed
	 * buttons, and then builds the card and the gift rows. The visible button follows isAccepted:
	 * 1 shows proceed, and any other value shows accept.
	 */
	public void displayGift(String gift, String senderFbId) {

		receivedGifts = new EvvirelCart(gift);
		recipient = receivedGifts.getRecipient();
		TextView senderName = (TextView) findViewById(R.id.senderName);
		if (receivedGifts.getSender().getName().isEmpty() == false) {
			senderName.setText("Gift " + orderId + " From " + receivedGifts.getSender().getName());
		}
		ImageView senderPic = (ImageView) findViewById(R.id.senderPic);
		// The sender's photo is fetched from the Facebook Graph picture endpoint only when the app
		// holds a Facebook access token.
		if (application.getFbAccessToken().isEmpty() == false) {
			String imageUrl = "https://graph.facebook.com/" + senderFbId + "/picture?type=normal&access_token=" + application.getFbAccessToken();
			UrlImageViewHelper.setUrlDrawable(senderPic, imageUrl);
		}
		final TextView acceptGift = (TextView) findViewById(R.id.acceptGift);
		final TextView proceed = (TextView) findViewById(R.id.proceed);
		final LinearLayout layout = (LinearLayout) findViewById(R.id.sendNoteLayout);
		TextView giftOptions = (TextView) findViewById(R.id.giftOptions);

		// An order_status of "5" hides proceed at the start, but the branches at the end show it
		// again when isAccepted is 1.
		if (orderStatus.isEmpty() == false && orderStatus.equals("5")) {
			proceed.setVisibility(View.INVISIBLE);
		}

		// Proceed validates the form, hides the form and the gift rows, posts status 3 with the
		// address and the flag "proceed", and moves to the swap screen. When offline, nothing
		// changes except a toast.
		proceed.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (verifyAddressAndEnableAccept() == true) {

					if (EvvirelUtilities.isOnline(getApplicationContext()) == true) {
						shippingDetailsLayout.setVisibility(View.GONE);
						proceed.setVisibility(View.GONE);
						giftDetailLinearLayout.setVisibility(View.GONE);
						UpdateGiftStatus ugs = new UpdateGiftStatus();
						ugs.execute(new String[] { application.getEldCustId(), application.getEldAuthToken(), orderId, String.valueOf(3),
								recipient.getStreetAddress(), recipient.getCity(), recipient.getPincode(), recipient.getState(), recipient.getPhone(),
								recipient.getName(), recipient.getLandmark(), "proceed" });
						addSwapRedirect();
						receiveGiftViewFlipper.showNext();
					} else {
						Toast.makeText(EvvirelReceiveGiftActivity.this, getString(R.string.net_unavble_toast), Toast.LENGTH_LONG).show();
					}
				}
			}
		});

		// Accept posts status 3 with the flag "accepted". If the loaded address was already
		// complete, it sends the recipient's current values without validating the form. Otherwise
		// the form must pass verifyAddressAndEnableAccept, which first copies it into recipient.
		// In both cases the thank-you dialog follows.
		acceptGift.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Log.d("accept ", "clicked");

				if (EvvirelUtilities.isOnline(getApplicationContext()) == true) {
					if (shippingDetailsAvailable == true) {
						Log.d("accept ", "inside");
						shippingDetailsLayout.setVisibility(View.GONE);
						acceptGift.setVisibility(View.GONE);
						giftDetailLinearLayout.setVisibility(View.GONE);
						UpdateGiftStatus ugs = new UpdateGiftStatus();
						ugs.execute(new String[] { application.getEldCustId(), application.getEldAuthToken(), orderId, String.valueOf(3),
								recipient.getStreetAddress(), recipient.getCity(), recipient.getPincode(), recipient.getState(), recipient.getPhone(),
								recipient.getName(), recipient.getLandmark(), "accepted" });
						receiveGiftViewFlipper.showNext();
						// Show thank you note option
						addThankYouNote();
					} else if (verifyAddressAndEnableAccept() == true) {
						Log.d("accept ", "inside");
						shippingDetailsLayout.setVisibility(View.GONE);
						acceptGift.setVisibility(View.GONE);
						giftDetailLinearLayout.setVisibility(View.GONE);
						UpdateGiftStatus ugs = new UpdateGiftStatus();
						ugs.execute(new String[] { application.getEldCustId(), application.getEldAuthToken(), orderId, String.valueOf(3),
								recipient.getStreetAddress(), recipient.getCity(), recipient.getPincode(), recipient.getState(), recipient.getPhone(),
								recipient.getName(), recipient.getLandmark(), "accepted" });
						receiveGiftViewFlipper.showNext();
						// Show thank you note option
						addThankYouNote();
					}
				} else {
					Toast.makeText(EvvirelReceiveGiftActivity.this, getString(R.string.net_unavble_toast), Toast.LENGTH_LONG).show();
				}
			}
		});

		// With a greeting card, addGreetingCard adds the card and then the gift rows; without one,
		// addGifts is called directly. Either way, the rows are built once per call to this
		// method.
		egc = receivedGifts.getSelectedGreetingCard();
		if (egc != null) {
			if (unwrapstatus == false) {
				addGreetingCard();
				giftOptions.setVisibility(View.GONE);
				shippingDetailsLayout.setVisibility(View.VISIBLE);
				if (isAccepted == 1) {
					proceed.setVisibility(View.VISIBLE);
					acceptGift.setVisibility(View.GONE);
				} else {
					acceptGift.setVisibility(View.VISIBLE);
				}
			} else {
				addGreetingCard();
			}
		} else {
			addGifts();
			if (unwrapstatus == false) {
				if (isAccepted == 1) {
					proceed.setVisibility(View.VISIBLE);
					acceptGift.setVisibility(View.GONE);
				} else {
					acceptGift.setVisibility(View.VISIBLE);
				}
				giftOptions.setVisibility(View.GONE);
				shippingDetailsLayout.setVisibility(View.VISIBLE);
			} else {
				if (isAccepted == 1) {
					proceed.setVisibility(View.VISIBLE);
					acceptGift.setVisibility(View.GONE);
				} else {
					acceptGift.setVisibility(View.VISIBLE);
				}
				// Here a complete address needs only street, city, state and pincode. The form is
				// made visible only when getAllFreeLove() is false.
				if (receivedGifts.getRecipient().getStreetAddress().isEmpty() == false
						&& receivedGifts.getRecipient().getCity().isEmpty() == false
						&& receivedGifts.getRecipient().getState().isEmpty() == false
						&& receivedGifts.getRecipient().getPincode().isEmpty() == false) {
					shippingDetailsAvailable = true;
					if (receivedGifts.getAllFreeLove() == false) {
						shippingDetailsLayout.setVisibility(View.VISIBLE);
					}
				} else {
					if (receivedGifts.getAllFreeLove() == false) {
						shippingDetailsLayout.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}

	/**
	 * Handles GetGift's result in this order of precedence: a server message, then an e-mail
	 * check, then showing the gift. Only the messages "invalid giftcode" and
	 * "gift_already_accepted" produce a dialog; any other message shows nothing. An empty gift
	 * with no message and no e-mail also shows nothing.
	 */
	public void onGotGift(String msg, String gift, String oid, String senderFbId, String recipientEmailId, int swappable, String personalImage,
			String personalMsg, String personalVideo) {
		scrollView.setVisibility(View.VISIBLE);
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		// A swappable value of 1 turns swapping on; any other value leaves the flag as it was.
		if (swappable == 1) {
			isSwappable = true;
		}
		// The order id from the response replaces the one from the intent, so a response without
		// orders_id leaves it empty.
		orderId = oid;
		if (msg.isEmpty() == false) {

			if (msg.equals("invalid giftcode")) {
				dialogCreator(R.layout.receive_gift_dialog);
				dialog.show();
				TextView txt = (TextView) dialog.findViewById(R.id.infoMsgText);
				final EditText input = (EditText) dialog.findViewById(R.id.giftcode);
				TextView cancelBtn = (TextView) dialog.findViewById(R.id.cancel_btn);
				TextView okBtn = (TextView) dialog.findViewById(R.id.ok_btn);
				txt.setText(getString(R.string.giftrecieve_invalidcode));
				// OK retries GetGift with the newly typed code and the current order id. An empty
				// entry shows an error on the field and keeps the dialog open; when offline, only
				// a toast appears.
				okBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						if (EvvirelUtilities.isOnline(getApplicationContext()) == true) {

							giftCode = input.getText().toString();
							if (input.getText().toString().isEmpty() == false) {
								dialog.dismiss();

								GetGift gg = new GetGift();
								gg.execute(new String[] { application.getEldCustId(), application.getEldAuthToken(), giftCode, orderId });

							} else {
								input.setError("Please provide gift code.");
							}
						} else {
							Toast.makeText(EvvirelReceiveGiftActivity.this, getString(R.string.net_unavble_toast), Toast.LENGTH_LONG).show();
						}

					}

				});

				// Cancel closes both the dialog and the activity.
				cancelBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						finish();
					}

				});
			} else if (msg.equals("gift_already_accepted")) {
				dialogCreator(R.layout.receive_gift_dialog);
				dialog.show();
				TextView txt = (TextView) dialog.findViewById(R.id.infoMsgText);
				final EditText input = (EditText) dialog.findViewById(R.id.giftcode);
				TextView cancelBtn = (TextView) dialog.findViewById(R.id.cancel_btn);
				TextView okBtn = (TextView) dialog.findViewById(R.id.ok_btn);
				txt.setText(getString(R.string.giftrecieve_alreadyrcvd));
				// Follows the same retry flow as the invalid-code dialog, with a different message
				// and error text.
				okBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						if (EvvirelUtilities.isOnline(getApplicationContext()) == true) {

							giftCode = input.getText().toString();
							if (input.getText().toString().isEmpty() == false) {
								dialog.dismiss();

								GetGift gg = new GetGift();
								gg.execute(new String[] { application.getEldCustId(), application.getEldAuthToken(), giftCode, orderId });

							} else {
								input.setError(getString(R.string.giftrecieve_entercode));
							}
						} else {
							Toast.makeText(EvvirelReceiveGiftActivity.this, getString(R.string.net_unavble_toast), Toast.LENGTH_LONG).show();
						}

					}

				});

				cancelBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						finish();
					}

				});
			}

		} else if (recipientEmailId.isEmpty() == false) {
			// When the server names a recipient e-mail, the gift is shown only after the user
			// confirms it.
			displayEmailInputAlert(gift, recipientEmailId, senderFbId);
		} else if (gift.isEmpty() == false) {

			displayGift(gift, senderFbId);
			Log.d(TAG, "personal message=" + personalMsg + " img=" + personalImage);
			// The personal extras are added after displayGift, so the personal message card
			// follows the greeting card in the flipper.
			if (!personalMsg.isEmpty()) {
				personalisedGreeting(personalMsg);
			}
			if (!personalImage.isEmpty()) {
				personalisedImage(personalImage);
			}
			if (!personalVideo.isEmpty()) {
				personalisedVideo(personalVideo);
			}

		}
	}

	/**
	 * Asks the user to type the recipient e-mail and compares it exactly, case included, with the
	 * server's value. A mismatch reopens the prompt. A match asks ValidateGiftCode to confirm when
	 * online, and the gift appears only after that; when offline, a toast shows and nothing else
	 * happens. Cancel finishes the activity.
	 */
	public void displayEmailInputAlert(final String gift, final String recipientEmailId, final String senderFbId) {

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.giftrecieve_rcvegift));
		alert.setMessage(getString(R.string.giftrecieve_rcvegift_email));

		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		alert.setView(input);
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				if (recipientEmailId.equals(input.getText().toString())) {
					if (EvvirelUtilities.isOnline(getApplicationContext()) == true) {
						// the gift shows once the server has accepted the e-mail for it
						ValidateGiftCode vgc = new ValidateGiftCode() {
							@Override
							protected void onPostExecute(String status) {
								if (status.equals("success")) {
									displayGift(gift, senderFbId);
								} else {
									Toast.makeText(EvvirelReceiveGiftActivity.this, getString(R.string.unable_tofetch), Toast.LENGTH_LONG).show();
									displayEmailInputAlert(gift, recipientEmailId, senderFbId);
								}
							}
						};
						// ValidateGiftCode reads user id, token, gift code, e-mail and order id in
						// this order. Its result is "" on a network or parse failure, which also
						// counts as not "success".
						vgc.execute(new String[] { application.getEldCustId(), application.getEldAuthToken(), giftCode, recipientEmailId, orderId });
					} else {
						Toast.makeText(EvvirelReceiveGiftActivity.this, getString(R.string.net_unavble_toast), Toast.LENGTH_LONG).show();
					}
				} else {
					displayEmailInputAlert(gift, recipientEmailId, senderFbId);
				}
			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				finish();
			}
		});

		alert.show();

	}

	/**
	 * Runs after SendThankYou whatever its status. It closes the progress dialog opened when the
	 * note was sent. Then, depending on the checkbox, it either opens the Facebook feed dialog or
	 * moves on to the swap screen.
	 */
	public void onSentThankYou(String status) {

		progressDialog.dismiss();
		if (postToFB.isChecked()) {
			postToFacebook();
		} else {
			addSwapRedirect();
			receiveGiftViewFlipper.showNext();
		}
	}

	/**
	 * Opens a Facebook feed dialog addressed to the sender's Facebook id, with the app name,
	 * caption, description, link and picture, using the active Facebook session.
	 */
	private void postToFacebook() {

		Bundle params = new Bundle();
		params.putString("to", senderFacebookId);
		params.putString("name", getString(R.string.app_name));
		params.putString("caption", getString(R.string.giftrecieve_mobilegifting));
		params.putString("description", getString(R.string.giftrecieve_thnaku));
		params.putString("link", "http://www.gifting-service.example");
		params.putString("picture", EvvirelConstants.SERVER_URL + "web/images/g0001.gif");

		WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(this, Session.getActiveSession(), params)).setOnCompleteListener(new WebDialog.OnCompleteListener() {

			@Override
			public void onComplete(Bundle values, FacebookException error) {
				if (error == null) {
					final String postId = values.getString("post_id");
				} else if (error instanceof FacebookOperationCanceledException) {
					// User clicked the "x" button
				}
				// The flipper advances whether the post succeeded, failed or was cancelled.
				receiveGiftViewFlipper.showNext();
			}

		}).build();
		feedDialog.show();

	}

	/**
	 * Builds the shared dialog field with the given layout but does not show it. The dialog is
	 * sized to its content and is not closed by touches outside. Callers show it and look up its
	 * views afterwards, and each call replaces the previous dialog in the field.
	 */
	private void dialogCreator(int layout) {
		dialog = new Dialog(this, R.style.CustomDialogTheme);
		dialog.setContentView(layout);
		dialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		dialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * Sets width from the default display. From API 13 on it uses getSize; on older releases it
	 * falls back to getWidth.
	 */
	@SuppressWarnings("deprecation")
	public void getDisplayDimensions() {
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		int height;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			display.getSize(size);
			width = size.x;
			height = size.y;

		} else {
			width = display.getWidth(); // deprecated
			height = display.getHeight(); // deprecated
		}
	}

	/**
	 * Fetches the gift for a gift code or an order id, taking user id, token, gift code and order
	 * id as parameters. The background step returns the gift JSON text, or "" on any failure, and
	 * leaves the other response values in this task's fields and in activity fields. onPostExecute
	 * hands them all to onGotGift.
	 */
	private class GetGift extends AsyncTask<String, Void, String> {
		private String senderFbId = "";
		private String recipientEmailId = "";
		private String msg = "";
		private String oid = "";
		private int swappable = 0;
		private String personalImage = "";
		private String personalMessage = "";
		private String personalVideo = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(EvvirelReceiveGiftActivity.this, "", getString(R.string.fetchng_det), true);
		}

		@Override
		protected String doInBackground(String... params) {

			String gift = "";
			String url = "";

			// If a gift code is given, it is posted in the request body
			if (params[2].isEmpty() == false) {
				// The gift code takes priority when both are given, and in that case the order id
				// is not sent.
				url = EvvirelConstants.SERVER_URL + "gifts/gift_api.php?method=getGift&userid=" + params[0] + "&token=" + params[1];

			}
			// Otherwise the gift is looked up by order id
			else if (params[3].isEmpty() == false) {
				url = EvvirelConstants.SERVER_URL + "gifts/gift_api.php?method=getGift&userid=" + params[0] + "&token=" + params[1] + "&orders_id="
						+ params[3];
			} else {
				// With neither a code nor an order id, nothing is requested, and onGotGift
				// receives an empty gift and no message.
				return "";
			}

			// Only the part of the URL before the token is logged.
			Log.d(TAG, "URL: " + url.split("&token=")[0]);
			Log.d(TAG, "GetGift Asynk Giftcode=: " + giftCode);

			HttpClient client = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url);
			if (params[2].isEmpty() == false) {

				// The code is sent as a one-element JSON array in the giftcode form field, so
				// "AB12" is posted as ["AB12"].
				JSONArray giftCodeJson = new JSONArray();
				giftCodeJson.put(params[2]);
				Log.d(TAG, "GetGift Asynk Giftcode=: " + giftCode);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("giftcode", giftCodeJson.toString()));
				Log.i(TAG, "giftcode=" + giftCodeJson.toString());

				try {
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			String responseBody;
			try {
				// BasicResponseHandler throws for a status of 300 or above; the catch block then
				// returns an empty gift.
				responseBody = client.execute(httppost, responseHandler);
				Log.d(TAG, "RAW RESPONSE gift:" + responseBody);
				if (responseBody == null) {
					return gift;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				return gift;
			}
			JSONObject jsonObject;
			try {

				jsonObject = new JSONObject(responseBody);
			} catch (JSONException rex) {
				return gift;
			}
			try {
				// On success, each optional field is read only when it is present and not null. On
				// any other status, only the message is kept.
				if (jsonObject.get("status").equals("success")) {
					if (jsonObject.has("recipient_email_id") && !jsonObject.isNull("recipient_email_id")) {
						recipientEmailId = jsonObject.getString("recipient_email_id");
					}
					if (jsonObject.has("sender_fbid") && !jsonObject.isNull("sender_fbid")) {
						senderFbId = jsonObject.getString("sender_fbid");
						// Also stored on the activity for postToFacebook.
						senderFacebookId = senderFbId;
					}
					if (jsonObject.has("gift") && !jsonObject.isNull("gift")) {
						// All backslashes are stripped from the gift text before EvvirelCart
						// parses it, so an escaped \" becomes a plain quote.
						gift = jsonObject.getString("gift").replace("\\", "");
						Log.d(TAG, "GiftVal" + gift);
					}
					if (jsonObject.has("orders_id") && !jsonObject.isNull("orders_id")) {
						oid = jsonObject.getString("orders_id");
					}
					if (jsonObject.has("swappable") && !jsonObject.isNull("swappable")) {
						swappable = jsonObject.getInt("swappable");
					}
					if (jsonObject.has("swaptime") && !jsonObject.isNull("swaptime")) {
						swapTime = jsonObject.getString("swaptime");
					}
					if (jsonObject.has("order_status") && !jsonObject.isNull("order_status")) {
						orderStatus = jsonObject.getString("order_status");
					}
					if (jsonObject.has("is_accepted") && !jsonObject.isNull("is_accepted")) {
						isAccepted = jsonObject.getInt("is_accepted");
						Log.i("is_accepted", "" + isAccepted);

					}

					if (jsonObject.has("personal_message") && !jsonObject.isNull("personal_message")) {
						personalMessage = jsonObject.getString("personal_message");
					}

					if (jsonObject.has("personal_image") && !jsonObject.isNull("personal_image")) {
						personalImage = jsonObject.getString("personal_image");
					}

					if (jsonObject.has("personal_video") && !jsonObject.isNull("personal_video")) {
						personalVideo = jsonObject.getString("personal_video");
					}

					// Each products_final_price entry becomes one optionsList map, and addGifts
					// matches these maps to products by position.
					if (jsonObject.has("products_final_price")) {
						JSONArray prodFinalPriceArr = jsonObject.getJSONArray("products_final_price");
						if (prodFinalPriceArr.length() > 0) {

							for (int i = 0; i < prodFinalPriceArr.length(); i++) {
								HashMap<String, String> prodOptionsMap = new HashMap<String, String>();
								JSONObject obj = prodFinalPriceArr.getJSONObject(i);
								String productIdVal = obj.getString("products_id");
								JSONObject prodOptions = obj.getJSONObject("prod_options");
								String prodOptName = prodOptions.getString("name");
								JSONArray optionValues = prodOptions.getJSONArray("values");
								Log.d("PROdID", productIdVal + " optVal=" + optionValues.toString());
								prodOptionsMap.put("product_id", productIdVal);
								prodOptionsMap.put("option_name", prodOptName);
								prodOptionsMap.put("option_values", optionValues.toString());
								optionsList.add(i, prodOptionsMap);
							}
						}
					}

				} else {
					if (jsonObject.has("message") && !jsonObject.isNull("message")) {
						msg = jsonObject.getString("message");
					}
				}
			} catch (Exception jsonEx) {
			}

			return gift;
		}

		@Override
		protected void onPostExecute(String gift) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			onGotGift(msg, gift, oid, senderFbId, recipientEmailId, swappable, personalImage, personalMessage, personalVideo);
		}
	}

	/**
	 * Asks the server, with a GET request, to validate the gift code and recipient e-mail for the
	 * order. It returns "success", "failure" for any other status, or "" when the request or the
	 * parsing fails. displayEmailInputAlert supplies the onPostExecute.
	 */
	private class ValidateGiftCode extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {

			String status = "";
			String url = EvvirelConstants.SERVER_URL + "gifts/gift_api.php?method=validateGiftCode&userid=" + params[0] + "&token=" + params[1]
					+ "&giftcode=" + params[2] + "&recipient_email_id=" + params[3] + "&orders_id=" + params[4];
			Log.d(TAG, "URL: " + url.split("&token=")[0]);
			HttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet(url);
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			String responseBody;
			try {
				responseBody = client.execute(get, responseHandler);
				Log.d(TAG, "RAW RESPONSE 4: " + responseBody);
				if (responseBody == null) {
					return status;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				return status;
			}
			JSONObject object;
			try {
				object = new JSONObject(responseBody);
			} catch (JSONException rex) {
				return status;
			}
			try {
				if (object.get("status").equals("success")) {
					status = "success";
				} else {
					status = "failure";
				}
			} catch (Exception jsonEx) {
			}
			return status;
		}

	}

	/**
	 * Calls sendMeGiftNow for an order. Exactly four params with a non-empty fourth add that value
	 * as update_flag; three params send the plain request. It returns "success", "failure" or ""
	 * the same way ValidateGiftCode does.
	 */
	private class SendGiftNow extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {

			String status = "";
			String url = "";

			if (params.length == 4 && params[3].isEmpty() == false) {
				String updateFlag = params[3];
				Log.d(TAG, "Falg value=" + updateFlag);
				url = EvvirelConstants.SERVER_URL + "gifts/gift_api.php?method=sendMeGiftNow&userid=" + params[0] + "&token=" + params[1]
						+ "&orders_id=" + params[2] + "&update_flag=" + params[3];

			} else {
				url = EvvirelConstants.SERVER_URL + "gifts/gift_api.php?method=sendMeGiftNow&userid=" + params[0] + "&token=" + params[1]
						+ "&orders_id=" + params[2];
			}

			Log.d(TAG, "URL: " + url.split("&token=")[0]);
			HttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet(url);
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			String responseBody;
			try {
				responseBody = client.execute(get, responseHandler);
				Log.d(TAG, "RAW RESPONSE 4: " + responseBody);
				if (responseBody == null) {
					return status;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				return status;
			}
			JSONObject object;
			try {
				object = new JSONObject(responseBody);
			} catch (JSONException rex) {
				return status;
			}
			try {
				if (object.get("status").equals("success")) {
					status = "success";
				} else {
					status = "failure";
				}
			} catch (Exception jsonEx) {
			}
			return status;
		}

	}

	/**
	 * Posts updateGiftStatus with the order id and a status. For status 3 it also needs params 4
	 * to 10: street, city, postcode, state, phone, name and landmark. An optional twelfth param
	 * "proceed" is posted as the proceed field. Every recorded product option is appended. On
	 * success it reads swappable and swaptime and refreshes the deadline on the swap screen.
	 */
	private class UpdateGiftStatus extends AsyncTask<String, Void, String> {
		private int swappable = 0;
		private boolean isProceed = false;
		/**
		 * This field shadows the activity's isAccepted, so writes to it here do not reach the
		 * activity field.
		 */
		private boolean isAccepted = false;

		@Override
		protected String doInBackground(String... params) {

			String responseBody = null;
			String url = EvvirelConstants.SERVER_URL + "gifts/gift_api.php";
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("method", "updateGiftStatus"));
			nameValuePairs.add(new BasicNameValuePair("userid", params[0]));
			nameValuePairs.add(new BasicNameValuePair("token", params[1]));
			nameValuePairs.add(new BasicNameValuePair("orders_id", params[2]));
			nameValuePairs.add(new BasicNameValuePair("status", params[3]));
			// Status 3 requires at least 11 params, while status 2 as sent by addGifts has only 4.
			if (params[3].equals(String.valueOf(3))) {
				nameValuePairs.add(new BasicNameValuePair("street_address", params[4]));
				nameValuePairs.add(new BasicNameValuePair("city", params[5]));
				nameValuePairs.add(new BasicNameValuePair("postcode", params[6]));
				nameValuePairs.add(new BasicNameValuePair("state", params[7]));
				nameValuePairs.add(new BasicNameValuePair("telephone", params[8]));
				nameValuePairs.add(new BasicNameValuePair("name", params[9]));
				nameValuePairs.add(new BasicNameValuePair("landmark", params[10]));
				Log.i("landmark", params[10]);
			}

			if (params.length == 12 && params[11].equals("proceed")) {
				nameValuePairs.add(new BasicNameValuePair("proceed", params[11]));
				isProceed = true;
			}

			if (params.length == 12 && params[11].equalsIgnoreCase("accepted")) {
				isAccepted = true;
			}

			if (customOptList.size() > 0) {

				// The loop runs to customProdCount and numbers fields from 1. With two recorded
				// products it sends product_id1, prod_color1, prod_size1, product_id2, prod_color2
				// and prod_size2, plus product_count=2 once per product.
				for (int i = 0; i < customProdCount; i++) {

					HashMap<String, String> optMap = customOptList.get(i);
					String prodId = "" + optMap.get("product_id");
					String sizeVal = "" + optMap.get("sizevalue");
					String colorVal = "" + optMap.get("colorvalue");
					Log.d("OPTIONS", "prod id=" + prodId + "SIZE VALUE=" + sizeVal + " Color val=" + colorVal + "count=" + customProdCount);
					int ind = i + 1;

					nameValuePairs.add(new BasicNameValuePair("product_count", (customProdCount + "")));
					nameValuePairs.add(new BasicNameValuePair("product_id" + ind, prodId));

					nameValuePairs.add(new BasicNameValuePair("prod_color" + ind, colorVal));

					nameValuePairs.add(new BasicNameValuePair("prod_size" + ind, sizeVal));

				}

			}

			try {
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			ResponseHandler<String> responseHandler = new BasicResponseHandler();

			try {
				responseBody = httpclient.execute(httppost, responseHandler);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// A transport error leaves responseBody null, which gives "failure".
			if (responseBody == null) {
				return "failure";
			} else {
				Log.d(TAG, url + "  RAW RESPONSE proceed: " + responseBody);
				JSONObject jsonObject;

				try {
					jsonObject = new JSONObject(responseBody);
					String msg = jsonObject.getString("status");

					if (msg.equals("success")) {
						if (jsonObject.has("swappable") && !jsonObject.isNull("swappable")) {
							swappable = jsonObject.getInt("swappable");
						}
						if (jsonObject.has("swaptime") && !jsonObject.isNull("swaptime")) {
							// swapTime is written on the background thread and read in
							// onPostExecute or by a later addSwapRedirect.
							swapTime = jsonObject.getString("swaptime");
						}
						Log.i(TAG, "swapple=" + swappable);
						return "success";
					} else {
						return "failure";
					}
				} catch (JSONException e) {
					e.printStackTrace();
					return "failure";
				}
			}

		}

		@Override
		protected void onPostExecute(String status) {

			// Only a successful response can turn swapping on. The deadline text is refreshed only
			// when the swap screen already exists.
			if (status.equals("success")) {
				if (swappable == 1) {
					isSwappable = true;
				}
				if (swapRedView != null) {
					TextView swapTimeMsg = (TextView) swapRedView.findViewById(R.id.swapTimeMsg);
					Log.i(TAG, "isswappable=" + String.valueOf(isSwappable));
					if (isSwappable) {

						SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy' 'h:mm a");
						String dateformat = simpleDateFormat.format(Long.parseLong(swapTime));
						Log.i(TAG, "swap date time=" + dateformat);

						swapTimeMsg.setVisibility(View.VISIBLE);
						swapTimeMsg.setText(getString(R.string.swap_changes_msg) + " " + dateformat);
					}
				}

			}
		}

	}

	// ****SENDS THE RECIPIENT'S THANK YOU NOTE TO THE SENDER *******//
	private class SendThankYou extends AsyncTask<String, Void, String> {

		/**
		 * Posts the note with user id, token, order id, the recipient id as to_id, the sender name
		 * as from_name and the note text. It returns "success" only for a success status, and
		 * "failure" for anything else, including transport and JSON errors.
		 */
		@Override
		protected String doInBackground(String... params) {

			String url = EvvirelConstants.SERVER_URL + "gifts/gift_api.php";
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("method", "sendThankYou"));
			nameValuePairs.add(new BasicNameValuePair("userid", params[0]));
			nameValuePairs.add(new BasicNameValuePair("token", params[1]));
			nameValuePairs.add(new BasicNameValuePair("orders_id", params[2]));
			nameValuePairs.add(new BasicNameValuePair("to_id", params[3]));
			nameValuePairs.add(new BasicNameValuePair("from_name", params[4]));
			nameValuePairs.add(new BasicNameValuePair("note", params[5]));

			try {
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			String responseBody = null;
			try {
				responseBody = httpclient.execute(httppost, responseHandler);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			try {
				if (responseBody == null) {
					return "failure";
				} else {
					JSONObject jsonObject = new JSONObject(responseBody);
					String msg = jsonObject.getString("status");
					if (msg.equals("success")) {
						return "success";
					} else {
						return "failure";
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return "failure";
		}

		@Override
		protected void onPostExecute(String result) {
			// The status is passed on, but onSentThankYou carries on the same way for both values.
			onSentThankYou(result);
		}
	}

}
