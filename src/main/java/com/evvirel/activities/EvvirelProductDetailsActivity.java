/*
 * Shows one product, starting from the product the application holds as selected. It draws that
 * product at once, then fetches the full details in GetProductDetails; on success it redraws and
 * builds one spinner per option group. The add-to-cart button stays disabled until that fetch
 * succeeds, so addToCart only reads optionSpinners and optionValues after both are filled in
 * matching order. addToCart posts the chosen options to the swap cart through AddToSwapCart when a
 * swap order id came in the intent, otherwise it adds a new line to the application's local cart;
 * both paths end in onAddedToCart refreshing the cart badge.
 */
package com.evvirel.activities;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.facebook.Settings;
import com.evvirel.android.R;
import com.evvirel.application.EvvirelApplication;
import com.evvirel.application.EvvirelMenuManager;
import com.evvirel.bean.EvvirelProduct;
import com.evvirel.bean.EvvirelProductOptions;
import com.evvirel.constants.EvvirelConstants;
import com.evvirel.util.EvvirelUtilities;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the product selected in the application with its details from getProductDetails: images
 * (a tap opens them full screen), price and discount, description and options, one value of each
 * to be chosen. Adds it to the cart, or with "swappingOrder" to that gift's swap cart, and to the
 * wishlist.
 */
public class EvvirelProductDetailsActivity extends ActionBarActivity {

	public static final String TAG = "EvvirelProductDetailsActivity";

	private EvvirelApplication application;
	/**
	 * Shared menu manager owned by the application; its context is pointed back at this screen in
	 * onCreate and again in onResume.
	 */
	private EvvirelMenuManager emm = null;
	private Typeface rupeeTypeface;
	/**
	 * Set in onCreateOptionsMenu and null until the menu is built, which is why onAddedToCart
	 * checks it before touching the badge.
	 */
	private MenuItem cartMenuItem;
	private ProgressBar loadingProgress;
	private TextView addToCart;
	private EvvirelProduct product;
	/**
	 * Empty means the normal cart. Non-empty sends addToCart to the swap cart and switches the
	 * action bar to the swap menu.
	 */
	private String swappingOrderId = "";
	/**
	 * Starts as the product's own category and may be replaced by the "selected_categ_id" extra.
	 * It is refilled from the fetched details only while still empty, and it is read by
	 * showProduct to hide prices and sent with the wishlist request.
	 */
	private String categoryId = "";
	/**
	 * Never null at start; an empty array means no image, and both the tap handler and showProduct
	 * skip the image in that case.
	 */
	private String[] imageUrls = new String[0];
	/**
	 * One spinner per option, in the option's order; entry 0 of a spinner is the prompt, entry i
	 * the value at i-1 of the same option in optionValues.
	 */
	private ArrayList<Spinner> optionSpinners = new ArrayList<Spinner>();
	/**
	 * Parallel to optionSpinners: index i of both lists belongs to the same option group.
	 */
	private ArrayList<List<EvvirelProductOptions>> optionValues = new ArrayList<List<EvvirelProductOptions>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_details);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setLogo(R.drawable.gz_logo);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		application = (EvvirelApplication) getApplication();
		emm = application.getEvvirelMenuManager();
		emm.setContext(this);
		rupeeTypeface = Typeface.createFromAsset(getAssets(), "fonts/Rupee.ttf");
		loadingProgress = (ProgressBar) findViewById(R.id.loading);

		// Requires the caller to have stored the product in the application first; the listing
		// screen does this on a tap, just before starting this screen.
		product = application.getSelectedEvvirelProduct();
		categoryId = product.getProductCategoryId();
		if (getIntent().getExtras() != null) {
			if (getIntent().getExtras().getString("swappingOrder") != null) {
				swappingOrderId = getIntent().getExtras().getString("swappingOrder");
			}
			if (getIntent().getExtras().containsKey("selected_categ_id")) {
				// The extra is read as an int and kept as text; for example 30 becomes "30", which
				// showProduct treats as a no-price category.
				categoryId = String.valueOf(getIntent().getExtras().getInt("selected_categ_id"));
			}
		}
		// A URL is built only for a non-empty image name, so a product without one leaves
		// imageUrls empty.
		if (!product.getProductImage().isEmpty()) {
			imageUrls = new String[] { EvvirelConstants.SERVER_URL + "gifts/images/" + product.getProductImage() };
		}
		// First draw uses the partial data the listing already had; it is redrawn once the details
		// arrive.
		showProduct();

		findViewById(R.id.product_image).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty imageUrls makes the tap do nothing. Otherwise every URL and the count
				// are passed so the full-screen pager can page through all images, opening at the
				// first.
				if (imageUrls.length > 0) {
					Intent fullScreen = new Intent(EvvirelProductDetailsActivity.this, EvvirelFullScreenImageActivity.class);
					fullScreen.putExtra("imageUrl", imageUrls[0]);
					fullScreen.putExtra("imageTitle", product.getProductTitle());
					fullScreen.putExtra("allURL", imageUrls);
					fullScreen.putExtra("imageCount", imageUrls.length);
					startActivity(fullScreen);
				}
			}
		});

		// enabled once the options have come
		addToCart = (TextView) findViewById(R.id.add_to_cart);
		addToCart.setEnabled(false);
		addToCart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addToCart();
			}
		});

		findViewById(R.id.add_to_wishlist).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty token is taken as signed out, so the user is sent to login instead of
				// the request being made.
				if (application.getEldAuthToken().isEmpty()) {
					Toast.makeText(EvvirelProductDetailsActivity.this, getString(R.string.prod_details_signin_toast), Toast.LENGTH_LONG).show();
					Intent loginIntent = new Intent(EvvirelProductDetailsActivity.this, EvvirelLoginActivity.class);
					loginIntent.putExtra("action", "login");
					startActivity(loginIntent);
				} else if (EvvirelUtilities.isOnline(EvvirelProductDetailsActivity.this)) {
					AddToWishlist atwl = new AddToWishlist();
					// Argument order must match the indexes AddToWishlist reads: user id, token,
					// product id, category id.
					atwl.execute(application.getEldCustId(), application.getEldAuthToken(), product.getProductId(), categoryId);
				} else {
					Toast.makeText(EvvirelProductDetailsActivity.this, getString(R.string.net_unavble_toast), Toast.LENGTH_LONG).show();
				}
			}
		});

		if (EvvirelUtilities.isOnline(this)) {
			GetProductDetails gpd = new GetProductDetails();
			gpd.execute(product.getProductId());
		} else {
			// When offline there is no fetch, so add to cart stays disabled and no options are
			// shown.
			loadingProgress.setVisibility(View.GONE);
			Toast.makeText(this, getString(R.string.net_unavble_toast), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Runs twice, first with the listing's data and again with the fetched details; it only sets
	 * view contents, so a second run overwrites the first.
	 */
	private void showProduct() {
		if (imageUrls.length > 0) {
			UrlImageViewHelper.setUrlDrawable((ImageView) findViewById(R.id.product_image), imageUrls[0]);
		}
		((TextView) findViewById(R.id.product_title)).setText(product.getProductTitle());
		((TextView) findViewById(R.id.product_description)).setText(product.getProductDescription());

		TextView vRupeeSymbol = (TextView) findViewById(R.id.rupee_symbol);
		vRupeeSymbol.setTypeface(rupeeTypeface);
		vRupeeSymbol.setText("` ");
		TextView vProductPrice = (TextView) findViewById(R.id.product_price);
		// Math.round gives a whole number, so a price of 499.5 shows as 500.
		vProductPrice.setText(Math.round(product.getProductPrice()) + "");
		// free items and vouchers (category 30) show no price
		boolean noPrice = product.getIs_free() == 1 || categoryId.equals("30");
		vRupeeSymbol.setVisibility(noPrice ? View.GONE : View.VISIBLE);
		vProductPrice.setVisibility(noPrice ? View.GONE : View.VISIBLE);

		TextView oldPrice = (TextView) findViewById(R.id.product_old_price);
		// The old price is shown only when it is non-empty, parses above zero and the price itself
		// is visible. For example "799.00" is shown as 799 and struck through.
		if (!product.getOldPrice().isEmpty() && Double.parseDouble(product.getOldPrice()) > 0 && !noPrice) {
			oldPrice.setText(Math.round(Double.parseDouble(product.getOldPrice())) + "");
			oldPrice.setPaintFlags(oldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			oldPrice.setVisibility(View.VISIBLE);
		} else {
			oldPrice.setVisibility(View.GONE);
		}
		TextView discount = (TextView) findViewById(R.id.product_discount);
		discount.setText("(" + product.getDiscountVal() + "% Off)");
		// The discount copies the old price's visibility, so it only ever appears next to a
		// struck-out price.
		discount.setVisibility(oldPrice.getVisibility());
	}

	/**
	 * Fetches the product by id; on success the product, its image URLs and its options grouped
	 * by option name are left in the task's fields.
	 */
	private class GetProductDetails extends AsyncTask<String, Void, Boolean> {
		/**
		 * These three fields are written in doInBackground and read in onPostExecute; urls and
		 * details stay null if the fetch fails.
		 */
		private EvvirelProduct details;
		private String[] urls;
		/**
		 * Insertion order is kept, so option groups turn into spinners in the order their first
		 * row appears in the response.
		 */
		private Map<String, List<EvvirelProductOptions>> options = new LinkedHashMap<String, List<EvvirelProductOptions>>();

		@Override
		protected Boolean doInBackground(String... params) {
			String url = EvvirelConstants.SERVER_URL + "gifts/shop_api.php?method=getProductDetails&products_id=" + params[0]
					+ "&userid=" + application.getEldCustId() + "&token=" + application.getEldAuthToken();
			// The token is replaced with stars so it does not appear in the log.
			Log.d(TAG, "URL: " + url.replace("&token=" + application.getEldAuthToken(), "&token=***"));
			HttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet(url);
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			try {
				String responseBody = client.execute(get, responseHandler);
				Log.d(TAG, "RAW RESPONSE: " + responseBody);
				JSONObject jsonObject = new JSONObject(responseBody);
				// A status other than "success" is reported as a failure, which leads to the
				// unable-to-fetch toast.
				if (!jsonObject.getString("status").equals("success"))
					return false;
				JSONObject jObj = jsonObject.getJSONObject("product");
				details = new EvvirelProduct(jObj.getString("products_id"), jObj.getString("products_name"),
						jObj.getString("products_image"), jObj.getDouble("products_price"));
				details.setProductCategoryId(jObj.getString("product_category_id"));
				details.setProductDescription(jObj.getString("products_description"));
				details.setIs_free(jObj.getInt("is_free"));
				details.setShippingPrice(jObj.getDouble("shipping_price"));
				details.setOldPrice(jObj.getString("products_old_price"));
				details.setDiscountVal(jObj.getString("discount"));

				JSONArray images = jObj.getJSONArray("images");
				urls = new String[images.length()];
				for (int i = 0; i < images.length(); i++) {
					urls[i] = EvvirelConstants.SERVER_URL + "gifts/images/" + images.getString(i);
				}

				JSONArray productOptions = jObj.getJSONArray("product_options");
				for (int i = 0; i < productOptions.length(); i++) {
					JSONObject option = productOptions.getJSONObject(i);
					String optionName = option.getString("optionName");
					// Rows sharing an optionName join one list. For example Size/S, Color/Red,
					// Size/M group as Size:[S, M] and Color:[Red].
					if (!options.containsKey(optionName)) {
						options.put(optionName, new ArrayList<EvvirelProductOptions>());
					}
					options.get(optionName).add(new EvvirelProductOptions(option.getInt("optionType"), optionName,
							option.getInt("optionValueId"), option.getString("optionValueName"), option.getInt("optionNumber")));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean status) {
			// The progress bar is hidden whether the fetch succeeded or failed.
			loadingProgress.setVisibility(View.GONE);
			if (status) {
				onGotProductDetails(details, urls, options);
			} else {
				Toast.makeText(EvvirelProductDetailsActivity.this, getString(R.string.unable_tofetch), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Replaces the selected product with the fetched one; a categoryId already set from the intent
	 * or the listing is kept.
	 */
	private void onGotProductDetails(EvvirelProduct details, String[] urls, Map<String, List<EvvirelProductOptions>> options) {
		product = details;
		if (categoryId.isEmpty()) {
			categoryId = details.getProductCategoryId();
		}
		imageUrls = urls;
		showProduct();

		LinearLayout optionsLayout = (LinearLayout) findViewById(R.id.product_options);
		for (Map.Entry<String, List<EvvirelProductOptions>> option : options.entrySet()) {
			ArrayList<String> names = new ArrayList<String>();
			// The prompt takes index 0 of each spinner, so every value sits one place after its
			// index in optionValues.
			names.add(getString(R.string.prod_details_choose, option.getKey()));
			for (EvvirelProductOptions value : option.getValue()) {
				names.add(value.getOptionValueName());
			}
			Spinner spinner = new Spinner(this);
			spinner.setAdapter(new ArrayAdapter<String>(this, R.layout.spinner_item, names));
			optionsLayout.addView(spinner);
			// Added together with optionValues so the same index names the same group in both
			// lists.
			optionSpinners.add(spinner);
			optionValues.add(option.getValue());
		}
		// Enabled only here, so addToCart can rely on the spinners being built.
		addToCart.setEnabled(true);
	}

	private void addToCart() {
		ArrayList<EvvirelProductOptions> chosen = new ArrayList<EvvirelProductOptions>();
		for (int i = 0; i < optionSpinners.size(); i++) {
			int pos = optionSpinners.get(i).getSelectedItemPosition();
			// Position 0 is the prompt and -1 means nothing is selected; either one stops the add.
			// The toast names the group through the option name of its first value.
			if (pos <= 0) {
				Toast.makeText(this, getString(R.string.prod_details_choose_option, optionValues.get(i).get(0).getProductOptionName()),
						Toast.LENGTH_LONG).show();
				return;
			}
			// Shifts past the prompt: spinner position 2 picks the value at index 1.
			chosen.add(optionValues.get(i).get(pos - 1));
		}

		if (!swappingOrderId.isEmpty()) {
			if (EvvirelUtilities.isOnline(this)) {
				JSONArray productOptions = new JSONArray();
				try {
					for (EvvirelProductOptions epo : chosen) {
						// Each chosen option is sent with the same keys the details response uses
						// for product_options.
						productOptions.put(new JSONObject().put("optionName", epo.getProductOptionName())
								.put("optionValueName", epo.getOptionValueName()).put("optionValueId", epo.getOptionValueId())
								.put("optionType", epo.getProductOptionType()).put("optionNumber", epo.getOptionNumber()));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				AddToSwapCart atsc = new AddToSwapCart();
				atsc.execute(application.getEldCustId(), application.getEldAuthToken(), swappingOrderId, product.getProductId(),
						productOptions.toString());
			} else {
				Toast.makeText(this, getString(R.string.net_unavble_toast), Toast.LENGTH_LONG).show();
			}
			// Returns here, so an add made in the swap flow never touches the local cart.
			return;
		}

		// each add is a line of its own, with its own options and quantity
		EvvirelProduct ep = new EvvirelProduct(product.getProductId(), product.getProductTitle(), product.getProductImage(),
				product.getProductPrice());
		ep.setProductCategoryId(product.getProductCategoryId());
		ep.setProductDescription(product.getProductDescription());
		ep.setIs_free(product.getIs_free());
		ep.setShippingPrice(product.getShippingPrice());
		// Quantity is fixed at 1; each add is a separate line.
		ep.setProductQuantity(1);
		ep.getSelectedOptions().addAll(chosen);
		application.getEvvirelCart().addProduct(ep);
		// The badge shows the local cart's total quantity after the add.
		onAddedToCart(application.getEvvirelCart().getQuantity());
	}

	/**
	 * cartCount is either the local cart quantity or the swap count returned by the server,
	 * depending on the caller.
	 */
	private void onAddedToCart(int cartCount) {
		if (cartMenuItem != null) {
			TextView cartTextView = (TextView) MenuItemCompat.getActionView(cartMenuItem).findViewById(R.id.cartMenu);
			cartTextView.setText(String.valueOf(cartCount));
		}
		Toast.makeText(this, getString(R.string.clonedoll_prdadded_toast), Toast.LENGTH_LONG).show();
	}

	/**
	 * params: user id, token, order id being swapped, product id, chosen options as the cart's
	 * product_options JSON. Returns "success" or the message to show; on success leaves the units
	 * now in the swap cart in swapCount.
	 */
	private class AddToSwapCart extends AsyncTask<String, Void, String> {
		/**
		 * Written in the background and read in onPostExecute only after a "success" result.
		 */
		private int swapCount;

		@Override
		protected String doInBackground(String... params) {
			String url = EvvirelConstants.SERVER_URL + "gifts/evvirel_api.php";
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("method", "addSwapCartItems"));
			nameValuePairs.add(new BasicNameValuePair("userid", params[0]));
			nameValuePairs.add(new BasicNameValuePair("token", params[1]));
			nameValuePairs.add(new BasicNameValuePair("orders_id", params[2]));
			nameValuePairs.add(new BasicNameValuePair("product_id", params[3]));
			nameValuePairs.add(new BasicNameValuePair("quantity", "1"));
			nameValuePairs.add(new BasicNameValuePair("product_options", params[4]));
			try {
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				JSONObject responseObject = new JSONObject(httpclient.execute(httppost, new BasicResponseHandler()));
				if (responseObject.getString("status").equals("success")) {
					swapCount = responseObject.getInt("quantity");
					return "success";
				}
				// Uses the server's message when there is one, otherwise a generic failure text.
				return responseObject.optString("message", getString(R.string.unableto_process));
			} catch (Exception e) {
				e.printStackTrace();
				// Network or JSON errors are shown as a connection failure.
				return getString(R.string.unable_toconnect);
			}
		}

		@Override
		protected void onPostExecute(String status) {
			if (status.equals("success")) {
				// Stored in the application so the listing's onResume and createCartMenu show the
				// same swap count.
				application.setSwapItemCount(swapCount);
				onAddedToCart(swapCount);
			} else {
				Toast.makeText(EvvirelProductDetailsActivity.this, status, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * params: user id, token, product id, category id. Returns "success" only when the server says
	 * so; any other status or any exception gives "failure".
	 */
	private class AddToWishlist extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String url = EvvirelConstants.SERVER_URL + "gifts/giftshop_api.php";
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("method", "addToWishlist"));
			nameValuePairs.add(new BasicNameValuePair("userid", params[0]));
			nameValuePairs.add(new BasicNameValuePair("token", params[1]));
			nameValuePairs.add(new BasicNameValuePair("products_id", params[2]));
			nameValuePairs.add(new BasicNameValuePair("category_id", params[3]));
			String status = "failure";
			try {
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				JSONObject responseObject = new JSONObject(httpclient.execute(httppost, new BasicResponseHandler()));
				if (responseObject.getString("status").equals("success")) {
					status = "success";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return status;
		}

		@Override
		protected void onPostExecute(String status) {
			Toast.makeText(getApplicationContext(), getString(status.equals("success") ? R.string.prod_details_wishlisted
					: R.string.unableto_process), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reports the app install to the Facebook SDK under this app's id on every resume.
		Settings.publishInstallAsync(getApplicationContext(), getString(R.string.app_id));
		// The shared menu manager may still point at another screen, so it is pointed back at this
		// one.
		emm.setContext(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Menu building is shared with the listing screen; the returned cart item is kept for
		// badge updates.
		cartMenuItem = EvvirelProductListingActivity.createCartMenu(this, menu, swappingOrderId);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.options:
			emm.displayOptions();
			return true;
		}
		return false;
	}
}
