/*
 * Shows and edits the swap cart for a gift order that is being swapped. On start it works out the
 * order id from the intent or from the app-wide cart and fetches that order's swap cart from the
 * server. When no recipient is cached, it also loads the saved swap order to fill the recipient
 * fields. The original items are drawn in a strip, and their final prices are summed into sAmount.
 * The new cart fills the list adapter, and adjustAmounts sums it into nAmount, shows the remaining
 * or extra amount and asks the server for a credit redemption limit. Quantity edits and removals
 * run as AsyncTasks against the same PHP endpoint and rebuild totals through refreshCart. State is
 * shared through EvvirelApplication and through fields that background tasks write before their
 * onPostExecute callbacks run on the UI thread.
 */
package com.evvirel.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.facebook.Settings;
import com.evvirel.android.R;
import com.evvirel.application.EvvirelActionBarUtil;
import com.evvirel.application.EvvirelApplication;
import com.evvirel.bean.EvvirelContact;
import com.evvirel.bean.EvvirelProduct;
import com.evvirel.bean.EvvirelProductOptions;
import com.evvirel.business.EvvirelCart;
import com.evvirel.constants.EvvirelConstants;
import com.evvirel.util.EvvirelUtilities;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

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

public class EvvirelSwapCartActivity extends ActionBarActivity {
	private final String TAG = "EvvirelSwapCartActivity";
	private ListView mListView;
	private EvvirelApplication application;
	private ProgressDialog progressDialog;
	private EvvirelCart sCart;
	/**
	 * Items of the original order, parsed from selected_gifts_swap by setSwappedItems. That method
	 * only appends to this list, and populateGiftSwapping draws and sums whatever it holds.
	 */
	private ArrayList<EvvirelProduct> swappedProducts = new ArrayList<EvvirelProduct>();
	/**
	 * Products of the new swap cart, replaced from sCart after each fetch or refresh. Here it is
	 * only used to count quantities for the cart badge.
	 */
	private ArrayList<EvvirelProduct> giftProduct = new ArrayList<EvvirelProduct>();
	/**
	 * sAmount is the sum of final prices of the swapped-out items and is only added to. nAmount is
	 * recomputed from zero in adjustAmounts as price times quantity of the new cart.
	 */
	private Double sAmount = 0.0, nAmount = 0.0;
	private Typeface rupeeTypeface;
	private MenuItem cartMenuItem;
	private CartItemsAdapter cia;
	private ProgressBar redeemPB;
	private TextView remAmtLabel;
	Map<String, String> newQuantityProducts = new HashMap<String, String>();
	private CheckBox useCredits;
	private Dialog dialog;
	/**
	 * Written by FetchSwapCartData on its background thread and read in onGotSwapCart. It starts
	 * as an empty object, so if the server omits selected_gifts_swap, setSwappedItems hits a
	 * JSONException and adds no items.
	 */
	private JSONObject selectedGiftsForSwap = new JSONObject();
	private Double redeemLimit = 0.0;
	private String discountCode = "";
	private Double redeemCreditAmount = 0.0;
	private String swappingOrderId;
	/**
	 * Set from order_status in the swap cart response and left at 0 when that key is missing or
	 * null. proceedToSwapSummary only lets the swap continue when this equals 4.
	 */
	private int orderStatus;
	/**
	 * Cached from the app cart. When it is null in onCreate, GetGift is started to load it from
	 * the saved swap order.
	 */
	private EvvirelContact recipient = null;
	private ImageView recipientImage;
	private TextView recipientName, recipientEmail, recipientPhone;
	private EditText recipientStreetAddress, recipientCity, recipientPostcode,
			recipientState;
	/**
	 * Kept as a field because proceedToSwapSummary disables it once a swap save has been started.
	 */
	TextView proceedToSwap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_swap_cart);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setLogo(R.drawable.gz_logo);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		application = (EvvirelApplication) getApplication();
		// Set before init and before the menu is built, because onCreateOptionsMenu and the
		// navigation from this screen read the swap flow flag.
		application.setIsSwapFlow(true);
		// init must run first: it resolves swappingOrderId, starts the cart fetch and binds the
		// recipient views that displayRecipient writes to. The fetch's onPostExecute is posted to
		// the UI thread, so it runs only after onCreate has assigned cia below.
		init();
		cia = new CartItemsAdapter(this);
		setListAdapter(cia);
		recipient = application.getEvvirelCart().getRecipient();
		// No cached recipient, so the saved swap order is fetched with the original order id. Its
		// result replaces the app cart in updateRecipientDetails.
		if (recipient == null) {
			Log.d(TAG, "Appication is null");
			GetGift gg = new GetGift();
			gg.execute(application.getEldCustId(), application.getEldAuthToken(),
					swappingOrderId);
		} else {
			displayRecipient();
		}
	}

	/**
	 * @Description Performs all the initial declaration of variables. All the
	 *              instance variables will be assigned values from the view.
	 */
	private void init() {
		// Loaded once here and applied by the adapter to the currency symbol view of every row.
		rupeeTypeface = Typeface.createFromAsset(getAssets(),
				"fonts/Rupee.ttf");

		TextView continueShopping = (TextView) findViewById(R.id.continueShopping);
		proceedToSwap = (TextView) findViewById(R.id.proceedToSwap);
		ImageView cancelSwap = (ImageView) findViewById(R.id.cancelSwap);
		remAmtLabel = (TextView) findViewById(R.id.remAmtLabel);

		// Returns to the home screen with the swap order id under "swappingOrder" and finishes
		// this screen, so Back does not come back here.
		continueShopping.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// creating an intent to start new activity of Home Page.
				Intent intent = new Intent(EvvirelSwapCartActivity.this,
						EvvirelHomeActivity.class);
				intent.putExtra("swappingOrder", swappingOrderId);
				startActivity(intent); // starting Home Page.
				finish(); // finish the current activity. e.i, cart page
			}
		});

		proceedToSwap.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				proceedToSwapSummary();
			}
		});

		// Cancel clears the swap flags locally at once. Navigation away happens only if the server
		// removal succeeds.
		cancelSwap.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				resetSwapping();
			}
		});

		// The intent extra "orderId" takes precedence. Otherwise the order id stored on the app
		// cart is used, and if neither is present, swappingOrderId stays unset.
		if (getIntent().getExtras() != null
				&& getIntent().getExtras().containsKey("orderId")
				&& !getIntent().getExtras().isEmpty()) {
			swappingOrderId = getIntent().getExtras().getString("orderId");
			Log.i("On Swap cart", "swap_order_id_intent: " + swappingOrderId);
		} else if (application.getEvvirelCart().getOrderIdBeingSwapped() != null
				&& application.getEvvirelCart().getOrderIdBeingSwapped() != "") {
			swappingOrderId = application.getEvvirelCart()
					.getOrderIdBeingSwapped();
			Log.i("On Swap cart", "swap_order_id_cart: " + swappingOrderId);
		}

		// When offline no fetch is started, so the list, the item strip and the amounts stay
		// empty.
		if (EvvirelUtilities.isOnline(this)) {
			// This dialog is dismissed in onGotSwapCart when the fetch returns, whether or not it
			// succeeded.
			progressDialog = ProgressDialog.show(this, "",
					getString(R.string.fetchng_det), true);
			FetchSwapCartData fsd = new FetchSwapCartData();
			fsd.execute(application.getEldCustId(), application.getEldAuthToken(),
					swappingOrderId);

		} else {
			Toast.makeText(this, getString(R.string.net_unavble_toast),
					Toast.LENGTH_LONG).show();
		}

		// Initialize all the variables with values from corresponding view.
		recipientImage = (ImageView) findViewById(R.id.contactImageView);
		recipientName = (TextView) findViewById(R.id.contactName);
		recipientPhone = (TextView) findViewById(R.id.contactPhone);
		recipientEmail = (TextView) findViewById(R.id.contactEmail);
		recipientStreetAddress = (EditText) findViewById(R.id.contactStreetAddress);
		recipientCity = (EditText) findViewById(R.id.contactCity);
		recipientPostcode = (EditText) findViewById(R.id.contactPostcode);
		recipientState = (EditText) findViewById(R.id.contactState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		// The action bar home button goes to the gift types screen and finishes this one. Every
		// other item is left unhandled by returning false.
		switch (item.getItemId()) {
		case android.R.id.home: {
			Intent giftTypesIntent = new Intent(this, EvvirelGiftTypesActivity.class);
			startActivity(giftTypesIntent);
			finish();
			result = true;
			break;
		}
		default:
			result = false;
		}

		return result;
	}

	/**
	 * Looks up the list by the platform id android.R.id.list once and caches it. setListAdapter
	 * and the height sizing in onGotSwapCart both go through this method.
	 */
	public ListView getListView() {
		if (mListView == null) {
			mListView = (ListView) findViewById(android.R.id.list);
		}
		return mListView;
	}

	public void setListAdapter(ListAdapter adapter) {
		getListView().setAdapter(adapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		int swapCount;
		// The swap menu is used when the swap flow is on and an order id is present, and its badge
		// counts swap items. Otherwise the home menu is used with the regular cart quantity.
		// cartMenuItem is kept so the badge can be updated later.
		if (application.getIsSwapFlow() && (!swappingOrderId.isEmpty())) {
			getMenuInflater().inflate(R.menu.activity_swap_menu, menu);
			cartMenuItem = menu.findItem(R.id.cart);
			swapCount = application.getSwapItemCount();
			Log.d(TAG, "SWAP COUNT=" + swapCount);
		} else {
			getMenuInflater().inflate(R.menu.activity_home, menu);
			cartMenuItem = menu.findItem(R.id.cart);
			swapCount = application.getEvvirelCart().getQuantity();
			Log.d(TAG, "SWAP COUNT2=" + swapCount);
		}

		EvvirelActionBarUtil actionUtil = new EvvirelActionBarUtil(
				EvvirelSwapCartActivity.this);
		actionUtil.init();
		actionUtil.setActionMenu(menu, true, application.getIsSwapFlow(),
				swapCount,swappingOrderId);
		return true;
	}

	@SuppressLint("InflateParams")
	private void populateGiftSwapping() {
		TextView headText = (TextView) findViewById(R.id.headText);
		headText.setText("Gift " + swappingOrderId + " swapping in progress");
		TextView swapAmount = (TextView) findViewById(R.id.swapAmt);
		LinearLayout selectedCartGiftLayout = (LinearLayout) findViewById(R.id.selectedCartGiftLayout);
		selectedCartGiftLayout.setVisibility(View.VISIBLE);

		// sAmount is not reset here, so the total builds on its previous value. Example: starting
		// at 0.0, items with final prices 250.0 and 150.0 give 400.0, shown as "Rs 400.0".
		for (EvvirelProduct epr : swappedProducts) {
			sAmount += epr.getProductFinalPrice();
		}

		Iterator<EvvirelProduct> it = swappedProducts.iterator();

		Log.i("Evvirel", "Length = " + swappedProducts.size());
		View newView;
		LayoutInflater inflater = getLayoutInflater();
		while (it.hasNext()) {
			EvvirelProduct epr = it.next();
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			llp.setMargins(5, 0, 0, 0);
			newView = inflater.inflate(R.layout.featured_product_swap, null);
			newView.setLayoutParams(llp);
			newView.setBackgroundResource(R.drawable.background_shadow);
			TextView vProductTitle = (TextView) newView
					.findViewById(R.id.product_title);
			vProductTitle.setText(epr.getProductTitle());
			// With an empty image name, the card keeps the image its layout provides.
			if (!epr.getProductImage().isEmpty()) {
				ImageView vProductImage = (ImageView) newView
						.findViewById(R.id.product_image);
				Log.d(TAG, "img name valu=" + epr.getProductImage());
				// The file name is split on dots, "v" is appended to the first piece and only the
				// second piece is kept as the extension. Example: "mug.jpg" becomes "mugv.jpg",
				// "cake" becomes "cakev", and "a.b.png" becomes "av.b".
				String imageNames[] = epr.getProductImage().split("\\.");
				String part1 = imageNames[0] + "v";
				String part2 = imageNames.length > 1 ? "." + imageNames[1] : "";
				String newImageName = part1 + part2;
				String imageUrl = EvvirelConstants.SERVER_URL + "gifts/images/"
						+ newImageName;
				UrlImageViewHelper.setUrlDrawable(vProductImage, imageUrl);
			}

			selectedCartGiftLayout.addView(newView);
		}
		swapAmount.setText("Rs " + sAmount);
	}

	/**
	 * The order of steps matters here. The dialog is dismissed first. Then the swapped items are
	 * parsed and drawn, which sums sAmount. Then the new cart is built from the gift string and
	 * fed to the adapter. Finally adjustAmounts compares the new total against the sAmount just
	 * computed.
	 */
	private void onGotSwapCart(String cartData) {
		progressDialog.dismiss();
		setSwappedItems(selectedGiftsForSwap);
		populateGiftSwapping();

		sCart = new EvvirelCart(cartData);
		cia.updateEntries(sCart.getProducts());
		giftProduct = sCart.getProducts();
		// Sums quantities rather than rows. Example: rows with quantities 2 and 1 give a badge of
		// 3.
		int prodQuant = 0;
		for (EvvirelProduct gifts : giftProduct) {
			prodQuant += gifts.getProductQuantity();
		}

		// cartMenuItem is null until the options menu is created. In that case the count is only
		// stored through setSwapItemCount, which onCreateOptionsMenu reads later.
		if (cartMenuItem != null) {
			TextView cartTextView = (TextView) MenuItemCompat.getActionView(
					cartMenuItem).findViewById(R.id.cartMenu);
			cartTextView.setText("" + prodQuant);
		}
		application.setSwapItemCount(prodQuant);
		// Resizes the list to the full height of its rows after the adapter content changed.
		EvvirelUtilities.setListViewHeightBasedOnChildren(getListView());
		adjustAmounts(sCart.getProducts());
	}

	/**
	 * Recomputes nAmount from the cart's price times quantity, while sAmount comes from final
	 * prices. Example: with sAmount 400.0 and one item of 300.0, the remaining label shows "Rs
	 * 100.0". With two of that item (nAmount 600.0), the additional label shows "Rs 200.0". Equal
	 * totals take the additional branch with 0.0.
	 */
	private void adjustAmounts(ArrayList<EvvirelProduct> products) {
		nAmount = 0.0;
		TextView newAmount = (TextView) findViewById(R.id.newAmt);
		TextView remAmount = (TextView) findViewById(R.id.remAmt);
		TextView tAndC = (TextView) findViewById(R.id.tandc);

		Iterator<EvvirelProduct> it = products.iterator();
		while (it.hasNext()) {
			EvvirelProduct gp = it.next();
			nAmount += gp.getProductPrice() * gp.getProductQuantity();
		}

		Double rAmount = 0.0;
		if (sAmount > nAmount) {
			remAmtLabel.setText(getString(R.string.swapcart_rem_amount));
			tAndC.setText(getString(R.string.swapcart_avlble_amt));
			rAmount = sAmount - nAmount;
			remAmount.setText("Rs " + rAmount);
		} else {
			remAmtLabel.setText(getString(R.string.swapcart_addit_amount));
			tAndC.setText(getString(R.string.swapcart_swp_paymnt));
			rAmount = nAmount - sAmount;
			remAmount.setText("Rs " + rAmount);
		}

		// The difference is sent to GetRedemptionLimit, whose result is stored with
		// application.setCredLimit. When offline, a toast is shown and no limit is stored.
		if (EvvirelUtilities.isOnline(this)) {
			GetRedemptionLimit grl = new GetRedemptionLimit();
			grl.execute(application.getEldCustId(), application.getEldAuthToken(),
					rAmount + "");
		} else {
			Toast.makeText(this, getString(R.string.net_unavble_toast),
					Toast.LENGTH_LONG).show();
		}
		newAmount.setText("Rs " + nAmount);
	}

	/**
	 * Each entry of swapped_items must have product_id, product_title, product_image,
	 * product_price, final_price and product_quantity. is_free is optional and defaults to 0. A
	 * missing or bad key throws JSONException, which ends the loop and keeps the items already
	 * added.
	 */
	private void setSwappedItems(JSONObject jObj) {
		try {
			JSONArray cartItems = jObj.getJSONArray("swapped_items");
			int len = cartItems.length();
			Log.i("data", "length : " + len);
			for (int i = 0; i < len; i++) {
				JSONObject products = cartItems.getJSONObject(i);
				String productId = products.getString("product_id");
				String productTitle = products.getString("product_title");
				String productImage = products.getString("product_image");
				Double productPrice = products.getDouble("product_price");
				Double productFinalPrice = products.getDouble("final_price");
				int productQuantity = products.getInt("product_quantity");
				int isf = 0;

				if (products.has("is_free")) {
					isf = products.getInt("is_free");
				}

				EvvirelProduct ep = new EvvirelProduct(productId,
						productTitle, productImage, productPrice);
				ep.setProductQuantity(productQuantity);
				ep.setProductFinalPrice(productFinalPrice);
				ep.setIs_free(isf);
				swappedProducts.add(ep);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void updateRecipientDetails(String gift) {
		Log.d(TAG, "Updating recipient");
		// no saved swap came back: the app's cart stays as it is
		if (gift.isEmpty()) {
			return;
		}
		// A non-empty saved swap replaces the whole app cart with the cart parsed from it.
		// displayRecipient then reads the recipient from that new cart.
		EvvirelCart receivedGifts = new EvvirelCart(gift);
		recipient = receivedGifts.getRecipient();
		application.getEvvirelCart().setRecipient(recipient);
		application.setEvvirelCart(receivedGifts);
		displayRecipient();
	}

	/**
	 * Every field is cleared first, so a null recipient or a blank part leaves empty fields
	 * instead of stale text. The recipient is reread from the app cart on each call.
	 */
	public void displayRecipient() {
		recipientImage.setImageResource(R.drawable.ic_contact_picture);
		recipientName.setText("");
		recipientPhone.setText("");
		recipientEmail.setText("");
		recipientStreetAddress.setText("");
		recipientCity.setText("");
		recipientPostcode.setText("");
		recipientState.setText("");
		recipient = application.getEvvirelCart().getRecipient();
		if (recipient != null) {
			recipientName.setText("Name :" + recipient.getName());
			String imageUrl;

			// For contacts of type "fb", the profile picture is loaded from the Facebook Graph
			// picture URL using the app's stored access token. Every other type keeps the
			// placeholder image.
			if (recipient.getType().equals("fb")) {
				imageUrl = "https://graph.facebook.com/" + recipient.getId()
						+ "/picture?type=normal&access_token="
						+ application.getFbAccessToken();
				UrlImageViewHelper.setUrlDrawable(recipientImage, imageUrl);
			} else {
				recipientImage.setImageResource(R.drawable.ic_contact_picture);
			}

			if (!recipient.getPhone().isEmpty()) {
				recipientPhone.setText("Phone : " + recipient.getPhone());
			}
			if (!recipient.getEmail().isEmpty()) {
				recipientEmail.setText("Email : " + recipient.getEmail());
			}

			if (!recipient.getStreetAddress().isEmpty()) {
				recipientStreetAddress.setText(recipient.getStreetAddress());
			}

			if (!recipient.getCity().isEmpty()) {
				recipientCity.setText(recipient.getCity());
			}

			if (!recipient.getPincode().isEmpty()) {
				recipientPostcode.setText(recipient.getPincode());
			}

			if (!recipient.getState().isEmpty()) {
				recipientState.setText(recipient.getState());
			}

		}
	}

	/**
	 * Proceeds only when orderStatus is 4. The swap flow must also be on and nAmount positive,
	 * which requires at least one priced item in the new cart. Any other status turns the swap
	 * flow off, zeroes the swap count and shows an alert that leads home.
	 */
	public void proceedToSwapSummary() {

		String msg = "";

		if (orderStatus == 4) {
			if (application.getIsSwapFlow() && nAmount > 0) {

				// Stops repeat taps from starting a second save. This screen never enables the
				// button again.
				proceedToSwap.setEnabled(false);

				// The address fields the user may have edited are copied into the recipient before
				// the cart is serialised with toJSONString.
				recipient.setCity(recipientCity.getText().toString());
				recipient.setPincode(recipientPostcode.getText().toString());
				recipient.setState(recipientState.getText().toString());
				recipient.setStreetAddress(recipientStreetAddress
						.getText().toString());
				application.getEvvirelCart().setRecipient(recipient);

				if (EvvirelUtilities.isOnline(this)) {
					if (EvvirelUtilities.isOnline(this)) {
						// The save runs with swapType "saveSwap", and its result is not awaited.
						// The summary screen opens straight away.
						new saveSwapOrder().execute(application.getEldCustId(),
								application.getEldAuthToken(),
								application.getEvvirelCart().toJSONString(),
								"saveSwap");
					} else {
						Toast.makeText(this, getString(R.string.net_unavble_toast),
								Toast.LENGTH_LONG).show();
					}
				}

				Intent swapOrder = new Intent(this, EvvirelOrderSummaryActivity.class);
				swapOrder.putExtra("orderIdFromSwapRecipient", swappingOrderId);
				// The summary screen receives the swap cart through the application object, so it
				// is stored before startActivity.
				application.setEvvirelSwapCart(sCart);
				startActivity(swapOrder);
			} else {
				msg = getString(R.string.swapcart_select_item);

				EmptyCartAlert(msg);
			}
		} else {

			application.setIsSwapFlow(false);
			application.setSwapItemCount(0);
			msg = getString(R.string.swapcart_swap_save);
			PayementAlert(msg);
		}

	}

	/**
	 * Only closes the dialog and leaves the user on the cart. PayementAlert uses the same title
	 * but also returns home and finishes this screen.
	 */
	private void EmptyCartAlert(String msg) {
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.giftrecieve_pendingpay))
				.setMessage(msg)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}

				}).show();
	}

	private void PayementAlert(String msg) {
		new AlertDialog.Builder(this)

		.setTitle(getString(R.string.giftrecieve_pendingpay))
				.setMessage(msg)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						Intent homeIntent = new Intent(
								EvvirelSwapCartActivity.this,
								EvvirelHomeActivity.class);
						startActivity(homeIntent);
						EvvirelSwapCartActivity.this.finish();
					}
				}).show();
	}

	/**
	 * Unlike onGotSwapCart, this works from the locally modified sCart without refetching and
	 * leaves sAmount unchanged. Only the new total, the list and the badge are recomputed.
	 */
	private void refreshCart() {

		adjustAmounts(sCart.getProducts());

		cia.updateEntries(sCart.getProducts());
		giftProduct = sCart.getProducts();
		int prodQuant = 0;
		for (EvvirelProduct gifts : giftProduct) {
			prodQuant += gifts.getProductQuantity();
		}
		if (cartMenuItem != null) {
			TextView cartTextView = (TextView) MenuItemCompat.getActionView(
					cartMenuItem).findViewById(R.id.cartMenu);
			cartTextView.setText("" + prodQuant);
		}

		application.setSwapItemCount(prodQuant);
	}

	/**
	 * 
	 * Cancelling Swap
	 */

	private void resetSwapping() {
		// The flag and the swap limit are cleared even when the device is offline or the server
		// call later fails.
		application.setIsSwapFlow(false);
		application.setSwapLimit(0.0);
		if (EvvirelUtilities.isOnline(this)) {
			progressDialog = ProgressDialog.show(this, "",
					getString(R.string.processng), true);
			RemoveSwapCart removeSwapCart = new RemoveSwapCart();
			removeSwapCart.execute(application.getEldCustId(), application.getEldAuthToken(),
					swappingOrderId);
		} else {
			Toast.makeText(this, getString(R.string.net_unavble_toast),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * On anything other than "success", the dialog is dismissed and the user stays on this screen.
	 */
	private void onRemoveCart(String result) {
		progressDialog.dismiss();
		if (result.equals("success")) {
			application.setIsSwapFlow(false);
			application.setSwapItemCount(0);
			Intent browse = new Intent(this, EvvirelProductListingActivity.class);
			browse.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(browse);
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Calls the Facebook SDK's install publishing with the app id on every resume.
		Settings.publishInstallAsync(getApplicationContext(), getString(R.string.app_id));
	}

	/**
	 * Sends userid, token and the amount in the query string. The result is 0.0 for a null body,
	 * any exception or a non-success status. This inner redeemLimit shadows the activity's field,
	 * so only the application's credit limit is updated.
	 */
	private class GetRedemptionLimit extends AsyncTask<String, Void, Double> {

		private Double redeemLimit = 0.0;
		private String msg = "";

		@Override
		protected Double doInBackground(String... params) {
			String url = EvvirelConstants.SERVER_URL + "gifts/evvirel_api.php?method=getCreditRedemptionLimit&userid="
					+ params[0] + "&token=" + params[1] + "&amount=" + params[2];

			HttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet(url);
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			try {
				String responseBody = client.execute(get, responseHandler);
				Log.d(TAG, "RAW RESPONSE 2: " + responseBody);
				if (responseBody == null) {
					return redeemLimit;
				}
				JSONObject jsonObject = new JSONObject(responseBody);
				try {

					// On a non-success status the server message is captured in msg but is not
					// shown anywhere.
					if (!jsonObject.get("status").equals("success")) {

						msg = jsonObject.getString("message");

					} else {
						redeemLimit = jsonObject.getDouble("redemption_amt");

					}
				} catch (Exception e1) {

				}

			} catch (Exception ex) {
				ex.printStackTrace();
				return redeemLimit;
			}
			return redeemLimit;
		}

		@Override
		protected void onPostExecute(Double couponAmount) {
			application.setCredLimit(couponAmount);
		}
	};

	private class UpdateGiftStatus extends AsyncTask<String, Void, String> {
		private int swappable = 0;
		private boolean isProceed = false;
		private boolean isAccepted = false;

		@Override
		protected String doInBackground(String... params) {

			String url = EvvirelConstants.SERVER_URL + "gifts/evvirel_api.php";
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url);
			String responseBody = null;
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

			nameValuePairs.add(new BasicNameValuePair("method",
					"updateGiftStatus"));
			nameValuePairs.add(new BasicNameValuePair("userid", params[0]));
			nameValuePairs.add(new BasicNameValuePair("token", params[1]));
			nameValuePairs.add(new BasicNameValuePair("orders_id", params[2]));
			nameValuePairs.add(new BasicNameValuePair("status", params[3]));

			if (params[3].equals(String.valueOf(3))) {
				nameValuePairs.add(new BasicNameValuePair("street_address",
						params[4]));
				nameValuePairs.add(new BasicNameValuePair("city", params[5]));
				nameValuePairs.add(new BasicNameValuePair("postcode", params[6]));
				nameValuePairs.add(new BasicNameValuePair("state", params[7]));
				nameValuePairs.add(new BasicNameValuePair("phone", params[8]));
				nameValuePairs.add(new BasicNameValuePair("name", params[9]));
				nameValuePairs
						.add(new BasicNameValuePair("landmark", params[10]));
				Log.i("landmark", params[10]);

			}
			if (params.length == 12) {
				if (params[11].equals("proceed")) {
					nameValuePairs
							.add(new BasicNameValuePair("proceed", params[11]));

					isProceed = true;
				}
			}

			try {

				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			BasicResponseHandler responseHandler = new BasicResponseHandler();
			try {
				responseBody = httpclient
						.execute(httppost, responseHandler);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (responseBody == null) {
				return "failure";
			}
			Log.d(TAG, url + "  RAW RESPONSE Update Gift Status: " + responseBody);
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(responseBody);
				if (jsonObject.getString("status").equals("success")) {
					return "success";
				} else {
					return "failure";
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return "failure";
			}
		}

		@Override
		protected void onPostExecute(String status) {
			if (status.equals("success")) {
			}
		}
	}

	/**
	 * Posts the serialised cart with method swapOrder and the given swapType, and returns
	 * "success" or "failure". onPostExecute ignores that result.
	 */
	private class saveSwapOrder extends AsyncTask<String, Void, String> {
		private String orderId = "";

		@Override
		protected String doInBackground(String... params) {

			String url = EvvirelConstants.SERVER_URL + "gifts/evvirel_api.php";
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			String responseBody = null;
			nameValuePairs.add(new BasicNameValuePair("method", "swapOrder"));
			nameValuePairs.add(new BasicNameValuePair("userid", params[0]));
			nameValuePairs.add(new BasicNameValuePair("token", params[1]));
			try {
				// The cart JSON is percent-encoded here before UrlEncodedFormEntity encodes the
				// form, so the cart field is encoded twice on the wire.
				nameValuePairs.add(new BasicNameValuePair("cart", URLEncoder
						.encode(params[2], "UTF-8")));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
				return "failure";
			}

			Log.d("SwapOrderAsynk", "Swap Cart Val=" + params[2]);
			nameValuePairs.add(new BasicNameValuePair("swapType", params[3]));

			try {
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return "failure";
			}

			BasicResponseHandler responseHandler = new BasicResponseHandler();
			try {
				responseBody = httpclient
						.execute(httppost, responseHandler);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (responseBody == null) {
				return "failure";
			}

			Log.d(TAG, "RAW RESPONSE 2: " + responseBody);
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(responseBody);
				if (jsonObject.getString("status").equals("success")) {
					return "success";
				} else {
					return "failure";
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return "failure";
			}

		}

		@Override
		protected void onPostExecute(String status) {

		}
	}

	/**
	 * Clears the whole swap cart of the order (clear_cart=true). Any exception, a null body or a
	 * non-success status yields "failure", which is handed to onRemoveCart.
	 */
	private class RemoveSwapCart extends AsyncTask<String, Void, String> {
		String url = "";

		@Override
		protected String doInBackground(String... params) {
			url = EvvirelConstants.SERVER_URL + "gifts/evvirel_api.php?method=removeSwapCartItems"
					+ "&userid=" + params[0] + "&token=" + params[1]
					+ "&orders_id=" + params[2] + "&clear_cart=true";

			// the auth token is masked in the log
			Log.d(TAG, "URL: " + url.replace("&token=" + params[1], "&token=***"));
			HttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet(url);
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			try {
				String responseBody = client.execute(get, responseHandler);
				Log.i("EvvirelSwapCartActivity", "RAW RESPONSE 1: " + responseBody);
				if (responseBody == null) {
					return "failure";
				}
				JSONObject jsonObject = new JSONObject(responseBody);

				try {

					if (jsonObject.get("status").equals("success")) {
						return "success";
					} else {
						return "failure";
					}

				} catch (Exception e1) {
					return "failure";
				}

			} catch (Exception ex) {
				ex.printStackTrace();
				return "failure";
			}

		}

		@Override
		protected void onPostExecute(String result) {
			onRemoveCart(result);
		}

	};

	/**
	 * Sets one product's quantity on the server. On success it calls refreshCart again, which
	 * redraws the list from the local values already changed by the quantity field.
	 */
	private class UpdateSwapProduct extends AsyncTask<String, Void, String> {
		String url = "";

		@Override
		protected String doInBackground(String... params) {
			url = EvvirelConstants.SERVER_URL + "gifts/evvirel_api.php?method=updateSwapCartItems"
					+ "&userid="
					+ params[0]
					+ "&token="
					+ params[1]
					+ "&orders_id="
					+ params[2]
					+ "&product_id="
					+ params[3]
					+ "&quantity=" + params[4];

			// the auth token is masked in the log
			Log.d(TAG, "URL: " + url.replace("&token=" + params[1], "&token=***"));
			HttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet(url);
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			try {
				String responseBody = client.execute(get, responseHandler);
				Log.i("EvvirelSwapCartActivity", "RAW RESPONSE 1: " + responseBody);
				if (responseBody == null) {
					return "failure";
				}
				JSONObject jsonObject = new JSONObject(responseBody);

				try {

					if (jsonObject.get("status").equals("success")) {
						return "success";
					} else {
						return "failure";
					}

				} catch (Exception e1) {
					return "failure";
				}

			} catch (Exception ex) {
				ex.printStackTrace();
				return "failure";
			}

		}

		@Override
		protected void onPostExecute(String result) {

			progressDialog.dismiss();
			if (result.equals("success")) {
				refreshCart();
			}
			Log.i("removeItems", "removal-status : " + result);
		}

	};

	/**
	 * Uses the same removeSwapCartItems method as RemoveSwapCart but sends a product_id and no
	 * clear_cart, so only that product is removed. The row has already been removed from sCart
	 * locally, and on failure that local removal stays.
	 */
	private class RemoveProduct extends AsyncTask<String, Void, String> {
		String url = "";

		@Override
		protected String doInBackground(String... params) {
			url = EvvirelConstants.SERVER_URL + "gifts/evvirel_api.php?method=removeSwapCartItems"
					+ "&userid="
					+ params[0]
					+ "&token="
					+ params[1]
					+ "&orders_id="
					+ params[2]
					+ "&product_id"
					+ "=" + params[3];

			// the auth token is masked in the log
			Log.d(TAG, "URL: " + url.replace("&token=" + params[1], "&token=***"));

			HttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet(url);
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			try {
				String responseBody = client.execute(get, responseHandler);
				Log.i("EvvirelSwapCartActivity", "RAW RESPONSE 1: " + responseBody);
				if (responseBody == null) {
					return "failure";
				}
				JSONObject jsonObject = new JSONObject(responseBody);

				try {

					if (jsonObject.get("status").equals("success")) {
						return "success";
					} else {
						return "failure";
					}

				} catch (Exception e1) {
					return "failure";
				}

			} catch (Exception ex) {
				ex.printStackTrace();
				return "failure";
			}

		}

		@Override
		protected void onPostExecute(String result) {

			progressDialog.dismiss();
			if (result.equals("success")) {
				refreshCart();
			}

			Log.i("removeItems", "removal-status : " + result);

		}

	};

	private class FetchSwapCartData extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {

			String gift = "";

			// An empty order id skips the network and returns "", so onGotSwapCart still runs and
			// dismisses the progress dialog.
			if (!params[2].isEmpty()) {
				JSONObject jsonObject;
				String url = EvvirelConstants.SERVER_URL + "gifts/evvirel_api.php?method=getSwapCart"
						+ "&userid="
						+ params[0]
						+ "&orders_id="
						+ params[2]
						+ "&token=" + params[1];

				// the auth token is masked in the log
				Log.d(TAG, "URL: " + url.replace("&token=" + params[1], "&token=***"));
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				try {
					String responseBody = client.execute(get, responseHandler);
					Log.d("GET SWAP CART", "RAW RESPONSE: " + responseBody);
					if (responseBody == null) {
						return gift;
					}

					try {
						jsonObject = new JSONObject(responseBody);
					} catch (JSONException e) {
						return gift;
					}

					try {

						if (jsonObject.get("status").equals("success")) {
							if (jsonObject.has("gift")
									&& !jsonObject.isNull("gift")) {
								gift = jsonObject.getString("gift");
							}

							if (jsonObject.has("order_status")
									&& !jsonObject.isNull("order_status")) {
								// orderStatus and selectedGiftsForSwap are written on the
								// background thread. AsyncTask runs onPostExecute after
								// doInBackground returns, so onGotSwapCart sees these values.
								orderStatus = jsonObject
										.getInt("order_status");
							}

							if (jsonObject.has("selected_gifts_swap")
									&& !jsonObject
											.isNull("selected_gifts_swap")) {
								selectedGiftsForSwap = jsonObject
										.getJSONObject("selected_gifts_swap");
							}
						}

					} catch (Exception e1) {

					}

				} catch (Exception ex) {
					ex.printStackTrace();
					return gift;
				}

			}
			return gift;
		}

		@Override
		protected void onPostExecute(String gift) {
			onGotSwapCart(gift);
		}
	}

	/**
	 * Fetches the saved swap order for the original order id. It returns the saved_swap string, or
	 * "" on a null body, bad JSON, a non-success status or any exception. updateRecipientDetails
	 * ignores "".
	 */
	private class GetGift extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String gift = "";

			JSONObject jsonObject;
			String url = EvvirelConstants.SERVER_URL + "gifts/evvirel_api.php?method=getSavedSwapOrder"
					+ "&userid="
					+ params[0]
					+ "&token="
					+ params[1]
					+ "&original_order_id=" + params[2];

			// the auth token is masked in the log
			Log.d(TAG, "URL=" + url.replace("&token=" + params[1], "&token=***"));
			HttpClient client = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url);
			ResponseHandler<String> responseHandler = new BasicResponseHandler();

			try {
				String responseBody = client.execute(httppost, responseHandler);
				Log.d(TAG, "RAW RESPONSE gift:" + responseBody);
				if (responseBody == null) {
					return gift;
				}
				try {
					jsonObject = new JSONObject(responseBody);
				} catch (JSONException e) {
					return gift;
				}

				try {
					if (jsonObject.get("status").equals("success")) {
						Log.d(TAG, "succes");
						if (jsonObject.has("saved_swap")
								&& !jsonObject.isNull("saved_swap")) {
							Log.d(TAG, "saved_swap found");
							gift = jsonObject.getString("saved_swap");
						}
					}

				} catch (Exception e1) {
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				return gift;
			}
			return gift;
		}

		@Override
		protected void onPostExecute(String gift) {
			super.onPostExecute(gift);
			updateRecipientDetails(gift);

		}

	}

	/**
	 * Keeps its own list of product references, replaced only through updateEntries. getView
	 * inflates a fresh row on every call and does not reuse cartItemView, so each row gets new
	 * listeners bound to its own product.
	 */
	private class CartItemsAdapter extends BaseAdapter {
		private ArrayList<EvvirelProduct> products = new ArrayList<EvvirelProduct>();
		private LayoutInflater mLayoutInflater;

		public CartItemsAdapter(Context context) {
			mLayoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(final int position, View cartItemView,
				ViewGroup parent) {
			final EvvirelProduct ep = products.get(position);
			View view = mLayoutInflater.inflate(R.layout.swap_cart_item_row,
					null);
			String imageNames[] = ep.getProductImage().split("\\.");
			String part1 = imageNames[0] + "v";
			String part2 = imageNames.length > 1 ? "." + imageNames[1] : "";
			String newImageName = part1 + part2;
			String imageUrl = EvvirelConstants.SERVER_URL + "gifts/images/"
					+ newImageName;

			ImageView moveToWishList = (ImageView) view
					.findViewById(R.id.moveToWishList);
			moveToWishList.setVisibility(View.INVISIBLE);

			final ImageView mainImage = (ImageView) view
					.findViewById(R.id.product_image);
			// The image URL uses the same "v" rename as the strip. With an empty image name, the
			// layout's image is kept.
			if (!ep.getProductImage().isEmpty()) {
				UrlImageViewHelper.setUrlDrawable(mainImage, imageUrl);
			}
			mainImage.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// The tapped product is handed over through the application object, and the
					// order id is passed so the details screen stays in the swap. The title
					// listener below does the same.
					application.setSelectedEvvirelProduct(ep);
					Intent prodDetailsIntent = new Intent(EvvirelSwapCartActivity.this,
							EvvirelProductDetailsActivity.class);
					prodDetailsIntent.putExtra("swappingOrder", swappingOrderId);
					prodDetailsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(prodDetailsIntent);
				}
			});
			TextView productTitle = (TextView) view
					.findViewById(R.id.product_title);
			productTitle.setText(ep.getProductTitle());
			productTitle.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					application.setSelectedEvvirelProduct(ep);
					Intent prodDetailsIntent = new Intent(EvvirelSwapCartActivity.this,
							EvvirelProductDetailsActivity.class);
					prodDetailsIntent.putExtra("swappingOrder", swappingOrderId);
					prodDetailsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(prodDetailsIntent);
				}
			});

			TextView vRupeeSymbol = (TextView) view
					.findViewById(R.id.rupee_symbol);
			vRupeeSymbol.setTypeface(rupeeTypeface);
			vRupeeSymbol.setText("` ");
			TextView productPrice = (TextView) view
					.findViewById(R.id.product_price);

			productPrice.setText(Math.round(ep.getProductPrice()) + "");
			StringBuilder sb = new StringBuilder();
			for (EvvirelProductOptions epo : ep.getSelectedOptions()) {
				if (!epo.getOptionValueName().isEmpty()) {
					// An option named "Picture" shows the image at its value's path on the server.
					// Other options are joined as "Name: Value,". Example: Size L and Colour Red
					// become "Size: L,Colour: Red" after the trailing comma is dropped.
					if (epo.getProductOptionName().equals("Picture")) {
						String userImageUrl = EvvirelConstants.SERVER_URL + "gifts/"
								+ epo.getOptionValueName();
						ImageView userImageView = (ImageView) view
								.findViewById(R.id.user_image_view);
						userImageView.setVisibility(View.VISIBLE);
						UrlImageViewHelper.setUrlDrawable(userImageView,
								userImageUrl);
					} else {
						sb.append(epo.getProductOptionName() + ": "
								+ epo.getOptionValueName() + ",");
					}
				}
			}

			// Drop the trailing comma of the selected options
			if (sb.length() > 1) {
				sb.deleteCharAt(sb.length() - 1);
			}
			String productOptions = sb.toString();
			TextView productOptionsView = (TextView) view
					.findViewById(R.id.product_options);
			productOptionsView.setText(productOptions);

			// Get and display the quantity
			EditText productQuantity = (EditText) view
					.findViewById(R.id.quantity);
			productQuantity.setText(String.valueOf(ep.getProductQuantity()));
			productQuantity.setTag(R.id.prid, ep.getProductId());
			productQuantity.setTag(R.id.prpos, position);
			Log.d(TAG, "CAT ID=" + ep.getProductCategoryId());
			// The category id must be numeric text, or parseInt throws. Products in category 30
			// cannot have their quantity edited.
			if (Integer.parseInt(ep.getProductCategoryId()) == 30) {
				productQuantity.setEnabled(false);
			}

			productQuantity.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable qty) {

					Log.i("EvvirelSwapCartActivity", "cart quant text change");
					String s = qty.toString();

					// Empty text is ignored, so clearing the field keeps the previous quantity.
					// Each other edit sets the local quantity, sends it to the server and
					// refreshes the totals at once from the local value, without waiting for the
					// server reply.
					if (!s.isEmpty()) {
						ep.setProductQuantity(
								Integer.parseInt(s));
						UpdateSwapProduct updateProduct = new UpdateSwapProduct();
						updateProduct.execute(application.getEldCustId(),
								application.getEldAuthToken(), swappingOrderId,
								ep.getProductId(), s);

						refreshCart();
					}

				}

				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1,
						int arg2, int arg3) {
				}

				@Override
				public void onTextChanged(CharSequence arg0, int arg1,
						int arg2, int arg3) {
				}
			});
			ImageView removeFromCart = (ImageView) view
					.findViewById(R.id.removeFromCart);

			// The position is read back in the confirm dialog to index into sCart. This works
			// because the adapter list is copied from sCart.getProducts() after every change, so
			// both use the same order.
			removeFromCart.setTag(position);
			removeFromCart.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(final View v) {

					new AlertDialog.Builder(EvvirelSwapCartActivity.this)
							.setTitle(
									getString(R.string.swapcart_rmvitem))
							.setMessage(
									getString(R.string.swapcart_rmvitem_msg))
							.setPositiveButton("Yes",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											// Remove the item from Cart;

											int pos = (Integer) v.getTag();
											// The product id is read before removeProduct, because
											// after removal the same index points at the next
											// item.
											final String pId = sCart
													.getProducts().get(pos)
													.getProductId();
											// The row is dropped locally even when offline. In
											// that branch no server call is made and the list is
											// not refreshed.
											sCart.removeProduct(pos);
											if (EvvirelUtilities
													.isOnline(EvvirelSwapCartActivity.this)) {
												progressDialog = ProgressDialog
														.show(EvvirelSwapCartActivity.this,
																"",
																getString(R.string.processng),
																true);
												RemoveProduct rProduct = new RemoveProduct();
												rProduct.execute(
														application.getEldCustId(),
														application.getEldAuthToken(),
														swappingOrderId, pId);
											} else {
												Toast.makeText(
														EvvirelSwapCartActivity.this,
														getString(R.string.net_unavble_toast),
														Toast.LENGTH_LONG)
														.show();
											}
										}
									})
							.setNegativeButton("No",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// User cancelled the dialog
											dialog.cancel();
										}
									}).show();
				}
			});

			return view;
		}

		/**
		 * Replaces the shown products with the given list.
		 */
		public void updateEntries(ArrayList<EvvirelProduct> p) {
			products.clear();
			products.addAll(p);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return products.size();
		}

		@Override
		public Object getItem(int position) {
			return products.get(position);
		}

		@Override
		public long getItemId(int position) {
			// A row's id is its position in the list.
			return position;
		}

	}

}
