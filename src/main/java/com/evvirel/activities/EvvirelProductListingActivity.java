/*
 * Lists products from one getProducts request built from the intent's extras and shows them in a
 * grid through EvvirelProductsAdapter. The shared menu manager and cart are created on the
 * application first when missing. A tap stores the product as the application's selected product
 * and then starts the details screen with the swap order id; the details screen reads both in its
 * onCreate. onResume refreshes the cart badge, and createCartMenu builds the action bar for both
 * catalogue screens.
 */
package com.evvirel.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Settings;
import com.evvirel.adapter.EvvirelProductsAdapter;
import com.evvirel.android.R;
import com.evvirel.application.EvvirelActionBarUtil;
import com.evvirel.application.EvvirelApplication;
import com.evvirel.application.EvvirelMenuManager;
import com.evvirel.bean.EvvirelProduct;
import com.evvirel.business.EvvirelCart;
import com.evvirel.constants.EvvirelConstants;
import com.evvirel.util.EvvirelUtilities;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the products of a category ("id" or "selectCatId"), of a search ("searchText") or of the
 * send-gift and drawer filters ("filterTagPos", "filterPopPos", "priceRange"), as getProducts
 * returns them. A tap selects the product in the application and opens its details; in the swap
 * flow "swappingOrder" is passed on.
 */
public class EvvirelProductListingActivity extends ActionBarActivity {

	public static final String TAG = "EvvirelProductListingActivity";

	private EvvirelApplication application;
	private EvvirelMenuManager emm = null;
	private EvvirelProductsAdapter adapter;
	private ProgressBar loadingProgress;
	private TextView noProducts;
	private MenuItem cartMenuItem;
	private String swappingOrderId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_listing);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setLogo(R.drawable.gz_logo);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		application = (EvvirelApplication) getApplication();
		// A free-gift notification opens this screen before any other has made these.
		if (application.getEvvirelMenuManager() == null) {
			application.setEvvirelMenuManager(new EvvirelMenuManager(this));
			// init is called right after creation, before the manager is used below.
			application.getEvvirelMenuManager().init();
		}
		if (application.getEvvirelCart() == null) {
			application.setEvvirelCart(new EvvirelCart());
		}
		emm = application.getEvvirelMenuManager();
		emm.setContext(this);

		loadingProgress = (ProgressBar) findViewById(R.id.loading);
		noProducts = (TextView) findViewById(R.id.no_products);
		adapter = new EvvirelProductsAdapter(this);
		GridView productGrid = (GridView) findViewById(R.id.product_grid);
		productGrid.setAdapter(adapter);
		productGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				application.setSelectedEvvirelProduct((EvvirelProduct) adapter.getItem(position));
				Intent prodDetailsIntent = new Intent(EvvirelProductListingActivity.this,
						EvvirelProductDetailsActivity.class);
				// Always passed, even when empty; the details screen treats an empty id as the
				// normal cart.
				prodDetailsIntent.putExtra("swappingOrder", swappingOrderId);
				startActivity(prodDetailsIntent);
			}
		});

		Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
		if (extras.getString("swappingOrder") != null) {
			swappingOrderId = extras.getString("swappingOrder");
		}
		// A category tapped on Home comes as "id", the filters' category as "selectCatId"; -1 or 0
		// (none chosen) lists every category.
		int catId = extras.getInt("id", extras.getInt("selectCatId", 0));
		String searchText = extras.getString("searchText") != null ? extras.getString("searchText") : "";
		int tagPos = extras.getInt("filterTagPos", -1);

		if (EvvirelUtilities.isOnline(this)) {
			GetProducts gp = new GetProducts();
			// A negative tag position is sent as an empty tag, while missing popularity and price
			// positions are sent as -1.
			gp.execute(String.valueOf(catId), searchText, tagPos >= 0 ? String.valueOf(tagPos) : "",
					String.valueOf(extras.getInt("filterPopPos", -1)), String.valueOf(extras.getInt("priceRange", -1)));
		} else {
			loadingProgress.setVisibility(View.GONE);
			Toast.makeText(this, getString(R.string.net_unavble_toast), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * params: category id, search text, tag position, popularity position, price range position.
	 * Returns null when the request fails, else the product rows (sub-category headers skipped).
	 */
	private class GetProducts extends AsyncTask<String, Void, ArrayList<EvvirelProduct>> {

		@Override
		protected ArrayList<EvvirelProduct> doInBackground(String... params) {
			// Filled only with product rows; it is returned empty when the response has no "data".
			ArrayList<EvvirelProduct> evvirelProducts = new ArrayList<EvvirelProduct>();
			String responseBody;
			try {
				String url = EvvirelConstants.SERVER_URL + "gifts/shop_api.php?method=getProducts&catid=" + params[0]
						+ "&page=0&searchtext=" + URLEncoder.encode(params[1], "UTF-8") + "&tag=" + params[2]
						+ "&popularity=" + params[3] + "&price=" + params[4]
						+ "&userid=" + application.getEldCustId() + "&token=" + application.getEldAuthToken();
				Log.d(TAG, "URL: " + url.replace("&token=" + application.getEldAuthToken(), "&token=***"));
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				responseBody = client.execute(get, responseHandler);
				// A null body counts as a failed request.
				if (responseBody == null)
					return null;
			} catch (Exception ex) {
				ex.printStackTrace();
				return null;
			}

			JSONArray data;
			try {
				JSONObject jsonObject = new JSONObject(responseBody);
				if (!jsonObject.getString("status").equals("success"))
					return null;
				// A success response without "data" gives an empty list, so the no-products text
				// is shown instead of an error.
				if (!jsonObject.has("data"))
					return evvirelProducts;
				data = jsonObject.getJSONArray("data");
			} catch (JSONException je) {
				return null;
			}

			for (int i = 0; i < data.length(); i++) {
				try {
					JSONObject jObj = data.getJSONObject(i);
					// Rows of any type other than "product" are skipped.
					if (jObj.getString("type").equals("product")) {
						EvvirelProduct ep = new EvvirelProduct(jObj.getString("products_id"), jObj.getString("products_name"),
								jObj.getString("products_image"), jObj.getDouble("products_price"));
						ep.setProductCategoryId(jObj.getString("product_category_id"));
						ep.setProductDescription(jObj.getString("desc"));
						ep.setIs_free(jObj.getInt("is_free"));
						// Missing old price and discount fall back to "" and "0", so the details
						// screen hides the struck-out price.
						ep.setOldPrice(jObj.optString("products_old_price", ""));
						ep.setDiscountVal(jObj.optString("discount", "0"));
						evvirelProducts.add(ep);
					}
				} catch (Exception ex) {
					Log.d(TAG, "Exception parsing: " + ex.getMessage());
				}
			}
			return evvirelProducts;
		}

		@Override
		protected void onPostExecute(ArrayList<EvvirelProduct> evvirelProducts) {
			onProductsFetched(evvirelProducts);
		}
	}

	/**
	 * null means the request failed: a toast is shown and the grid is left as it was. An empty
	 * list shows the no-products text.
	 */
	private void onProductsFetched(ArrayList<EvvirelProduct> evvirelProducts) {
		loadingProgress.setVisibility(View.GONE);
		if (evvirelProducts == null) {
			Toast.makeText(this, getString(R.string.unable_toconnect), Toast.LENGTH_LONG).show();
		} else {
			adapter.upDateEntries(evvirelProducts);
			noProducts.setVisibility(evvirelProducts.isEmpty() ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Settings.publishInstallAsync(getApplicationContext(), getString(R.string.app_id));
		emm.setContext(this);
		// the details screen may have added to the cart meanwhile
		if (cartMenuItem != null) {
			TextView cartTextView = (TextView) MenuItemCompat.getActionView(cartMenuItem).findViewById(R.id.cartMenu);
			// Shows the local cart quantity in the normal flow and the stored swap count in the
			// swap flow.
			cartTextView.setText(String.valueOf(swappingOrderId.isEmpty() ? application.getEvvirelCart().getQuantity()
					: application.getSwapItemCount()));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		cartMenuItem = createCartMenu(this, menu, swappingOrderId);
		return true;
	}

	/**
	 * The action bar of both catalogue screens: in the swap flow the swap cart with its count,
	 * else the cart. Returns the cart item.
	 */
	static MenuItem createCartMenu(ActionBarActivity activity, Menu menu, String swappingOrderId) {
		// The badge count comes from the application: its swap count in the swap flow, otherwise
		// the cart quantity.
		EvvirelApplication application = (EvvirelApplication) activity.getApplication();
		int cartCount = 0;
		if (!swappingOrderId.isEmpty()) {
			activity.getMenuInflater().inflate(R.menu.activity_swap_menu, menu);
			cartCount = application.getSwapItemCount();
		} else {
			activity.getMenuInflater().inflate(R.menu.activity_home, menu);
			cartCount = application.getEvvirelCart().getQuantity();
		}
		EvvirelActionBarUtil actionUtil = new EvvirelActionBarUtil(activity);
		actionUtil.init();
		// The swap flag and order id let the action bar utility set up the swap cart instead of
		// the normal cart.
		actionUtil.setActionMenu(menu, true, !swappingOrderId.isEmpty(), cartCount, swappingOrderId);
		return menu.findItem(R.id.cart);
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
