/*
 * Lists the gift orders the signed-in customer has sent and opens an order's details when one is
 * tapped. onCreate starts GetGiftsSent, which calls getAllSentGifts off the main thread, turns
 * each order into an EvvirelOrder and hands the list and total count to onGotGiftsSent, which
 * fills GiftsSentAdapter. A row tap, or the button labelled R.string.delivered on a "Swapped"
 * order, records the order id and status in activity fields and runs GetGift. GetGift writes the
 * card-read flag, the accepted flag and the price array into shared fields, and onGotGift forwards
 * them with the gift payload to EvvirelOrderSummaryActivity.
 */
package com.evvirel.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Settings;
import com.evvirel.android.R;
import com.evvirel.application.EvvirelActionBarUtil;
import com.evvirel.application.EvvirelApplication;
import com.evvirel.bean.EvvirelOrder;
import com.evvirel.constants.EvvirelConstants;
import com.evvirel.util.EvvirelUtilities;

import java.util.ArrayList;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EvvirelGiftsSentActivity extends ActionBarActivity {

	public static final String TAG = "EvvirelGiftsSentActivity";	
	
	private ListView mListView;	
	private ProgressBar pb;	
	private GiftsSentAdapter adapter;
	private EvvirelApplication application;
	private ProgressDialog progressDialog;
	private Typeface rupeeTypeface; 
	/**
	 * Status of the order whose details are being fetched. It is set before GetGift starts and
	 * read in onGotGift, and stays -1 until a row or button is tapped.
	 */
	private int orderStatus = -1;
	private String orderIdSent = "";
	private String is_card_read = "";
	private String is_accepted = "";
	/**
	 * Holds the products_final_price array from the latest GetGift reply. It is reset to an empty
	 * array each time GetGift starts.
	 */
	private JSONArray jArr = new JSONArray();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gifts_sent);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setLogo(R.drawable.gz_logo);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		application = (EvvirelApplication) getApplication();
		rupeeTypeface= Typeface.createFromAsset(getAssets(),
		        "fonts/Rupee.ttf");
		// The adapter is built even when offline, but it is attached to the list and filled only
		// on the online path.
		adapter = new GiftsSentAdapter(this);
		if (EvvirelUtilities.isOnline(getApplicationContext())) {
			// pb is looked up only here; onGotGiftsSent hides it and runs only after this task
			// finishes.
			pb = (ProgressBar) findViewById(R.id.sentProgressBar);
			GetGiftsSent ggs = new GetGiftsSent();
			// The arguments must be the customer id and then the auth token, because
			// doInBackground reads them as args[0] and args[1].
			ggs.execute(application.getEldCustId(), application.getEldAuthToken());
			// The list is attached right after the task starts, so it stays empty until
			// onPostExecute calls updateEntries.
			setListAdapter(adapter);
		} else {
			Toast.makeText(this, getString(R.string.net_unavble_toast),
					Toast.LENGTH_LONG).show();
		}		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up navigation always opens EvvirelGiftTypesActivity and finishes this screen, rather
			// than popping the back stack.
			Intent giftTypesIntent = new Intent(this,
					EvvirelGiftTypesActivity.class);
			startActivity(giftTypesIntent);
			finish();
			return true;

		}
		// Returning false leaves every other menu item to default handling.
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_home, menu);
		EvvirelActionBarUtil actionUtil = new EvvirelActionBarUtil(this);
		actionUtil.init();
		actionUtil.setActionMenu(menu, true, false, application
				.getEvvirelCart().getQuantity(), "");
		return true;
	}

	/**
	 * The layout must contain a ListView with id android.R.id.list; it is looked up once and then
	 * cached in mListView.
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

	/**
	 * Keeps its own list of orders, which updateEntries replaces as a whole.
	 */
	private class GiftsSentAdapter extends BaseAdapter {

		private LayoutInflater mLayoutInflater;
		ArrayList<EvvirelOrder> sentOrders = new ArrayList<EvvirelOrder>();

		public GiftsSentAdapter(Context context) {
			mLayoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View giftsentView, ViewGroup parent) {
			final EvvirelOrder eo = sentOrders.get(position);
			// A fresh row is inflated on every call and giftsentView is not reused, so each row
			// gets new listeners and button state.
			View view = mLayoutInflater.inflate(R.layout.pending_payment_row, null);
			TextView vRecipientName = (TextView) view.findViewById(R.id.recipientName);
			vRecipientName.setText("To " + eo.getCustomerName() + " on " + eo.getDatePurchased());
			TextView vRupeeSymbol = (TextView) view.findViewById(R.id.rupee_symbol);
			vRupeeSymbol.setTypeface(rupeeTypeface);
			vRupeeSymbol.setText("` ");
			TextView vOrderAmount = (TextView) view.findViewById(R.id.orderAmount);
			vOrderAmount.setText(eo.getOrderTotal());
			TextView vOrderId = (TextView) view.findViewById(R.id.orderid);
			vOrderId.setText("(Order Id : " + eo.getOrderId() + " )");
			
			
			final Button payNowBtn = (Button) view.findViewById(R.id.payNow);
			
			// A row is payable when its status is below 4 and its total is above zero. For
			// example, status 2 with total "150.00" shows the pay button, while total "0" falls
			// through to the other branches. parseDouble throws if order_total is not numeric.
			if(eo.getOrderStatus() < 4 && Double.parseDouble(eo.getOrderTotal())>0){
				payNowBtn.setVisibility(View.VISIBLE);
				payNowBtn.setTag(eo.getOrderId());
				payNowBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent payment = new Intent(EvvirelGiftsSentActivity.this,EvvirelPaymentActivity.class);
						payment.putExtra("orderIdToPost", eo.getOrderId());
						startActivity(payment);
						EvvirelGiftsSentActivity.this.finish();
					}
				});
			}else if(eo.getOrderStatusName().equals("Swapped")){
				// A "Swapped" order that is not payable reuses the same button under the
				// R.string.delivered label. Tapping it fetches details like a row tap, but forces
				// orderStatus to 7.
				payNowBtn.setVisibility(View.VISIBLE);
				payNowBtn.setTag(eo.getOrderId());				
				payNowBtn.setText(R.string.delivered);
				payNowBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// These fields must be written before GetGift runs, because onGotGift
						// reads them when the reply arrives.
						orderIdSent = eo.getOrderId();
						orderStatus = 7;
						if (EvvirelUtilities.isOnline(getApplicationContext())) {
							progressDialog = ProgressDialog.show(EvvirelGiftsSentActivity.this, "", "Fetching details...", true);
							GetGift gg = new GetGift();
							gg.execute(application.getEldCustId(), application.getEldAuthToken(), eo.getOrderId());
						} else {
							Toast.makeText(EvvirelGiftsSentActivity.this, getString(R.string.net_unavble_toast),
									Toast.LENGTH_LONG).show();
						}
					}
				});
			}else{
				payNowBtn.setVisibility(View.GONE);
			}
			
			// The row stores its position as a tag, and the click handler parses it back to index
			// sentOrders.
			view.setTag(position);
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int position = Integer.parseInt(v.getTag().toString());
					EvvirelOrder order = sentOrders.get(position);					
					orderIdSent = order.getOrderId().toString();
					// adapter.getItem(position) returns the same element as order, since both read
					// the same sentOrders list.
					Log.d(TAG, "ITEM POSITION: " + position + " ORDER ID: "+ adapter.getItem(position).getOrderId());
					orderStatus = adapter.getItem(position).getOrderStatus();
					if (EvvirelUtilities.isOnline(getApplicationContext())) {
						progressDialog = ProgressDialog.show(EvvirelGiftsSentActivity.this, "", "Fetching details...", true);
						GetGift gg = new GetGift();
						gg.execute(application.getEldCustId(), application.getEldAuthToken(), adapter.getItem(position).getOrderId());
					} else {
						Toast.makeText(EvvirelGiftsSentActivity.this, getString(R.string.net_unavble_toast),
								Toast.LENGTH_LONG).show();
					}
					
				}
			});
			return view;
		}

		/**
		 * Copies the given orders into the adapter's own list and then notifies the ListView to
		 * redraw. Passing an empty list clears the rows.
		 */
		public void updateEntries(ArrayList<EvvirelOrder> so) {
			sentOrders.clear();
			sentOrders.addAll(so);
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return sentOrders.size();
		}

		@Override
		public EvvirelOrder getItem(int position) {
			return sentOrders.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows have no stable ids, so the position serves as the id.
			return position;
		}
	}
	/**
	 * Runs on the main thread from GetGift.onPostExecute. An empty gift string is what every
	 * failure path in GetGift returns: network error, bad JSON, a non-success status, or a missing
	 * gift field. Any of these ends in the toast instead of the summary screen.
	 */
	@SuppressLint("NewApi") public void onGotGift(String gift, String senderFbId) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		if (!gift.isEmpty()) {
			Intent osa = new Intent(this, EvvirelOrderSummaryActivity.class);
			osa.putExtra("viewOnly", true);
			osa.putExtra("oldCart", gift);
			osa.putExtra("orderStatus", orderStatus);
			osa.putExtra("viewer", "sender");
			// jArr holds what the most recent GetGift stored; if that reply had no
			// products_final_price, an empty array is passed on.
			osa.putExtra("product_shipping", jArr.toString());
			osa.putExtra("orderIdSent", orderIdSent);
			// These two flags are set by the background task and are empty when a reply omits
			// them.
			osa.putExtra("is_card_read", is_card_read);
			osa.putExtra("is_accepted", is_accepted);
			// The delivered and dispatched flags are always sent as "1" from this screen, whatever
			// the order's state.
			osa.putExtra("is_delivered", "1");
			osa.putExtra("is_dispatched", "1");
			startActivity(osa);
		} else {
			Toast.makeText(this, "Could not fetch details",
					Toast.LENGTH_LONG).show();
		}

	}
	
	/**
	 * totalOrders comes from the server's total_orders, so it can differ from the list size when
	 * some orders fail to parse.
	 */
	public void onGotGiftsSent(int totalOrders, ArrayList<EvvirelOrder> sentOrders) {
		pb.setVisibility(View.GONE);
		adapter.updateEntries(sentOrders);
		TextView vTotalOrders = (TextView) findViewById(R.id.totalOrders);
		vTotalOrders.setText("You have sent a total of " + totalOrders + " gift");
	}	
	
	////////// BACKGROUND TASKS /////////////
	
	private class GetGiftsSent extends AsyncTask<String, Void, ArrayList<EvvirelOrder>> {
		/**
		 * Written in doInBackground and read in onPostExecute; it stays 0 on any failure before
		 * total_orders is read.
		 */
		int totalOrders = 0;
		@Override
		protected ArrayList<EvvirelOrder> doInBackground(String... args) {
			// Every failure path returns this list, possibly empty, so onPostExecute still runs
			// and the progress bar is hidden.
			ArrayList<EvvirelOrder> sentOrders = new ArrayList<EvvirelOrder>();
			// GET GIFTS FROM SERVER
			String url = EvvirelConstants.SERVER_URL + "gifts/api.php?method=getAllSentGifts&userid="
					+ args[0] + "&token=" + args[1];
			HttpClient httpclient = new DefaultHttpClient();
			HttpGet request = new HttpGet(url);
			// the auth token is left out of the log
			Log.d(TAG, "URL: " + url.substring(0, url.indexOf("&token=")));
			String response = null;
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			try {
				response = httpclient.execute(request, responseHandler);
				Log.d(TAG, "RAW RESPONSE: " + response);
				if (response == null) {
					return sentOrders;
				}
			} catch (Exception e) {
				Log.d(TAG, "COUNT NOT GET evvirelProducts: " + e.getMessage());
				e.printStackTrace();
				return sentOrders;
			}
			JSONObject jResp;
			JSONObject jResult = new JSONObject();
			JSONArray jOrders = new JSONArray();
			try {
				jResp = new JSONObject(response);
			} catch (JSONException e) {
				Log.d(TAG, "Error parsing data " + e.toString());
				return sentOrders;
			}
			try {
				// Only a status of "success" fills the list; any other status logs the server
				// message. A reply without a status throws, which the outer catch logs, and the
				// list stays empty.
				if (jResp.get("status").equals("success")) {
					jResult = jResp.getJSONObject("results");
					jOrders = jResult.getJSONArray("orders");
					totalOrders = jResult.getInt("total_orders");
					for (int i = 0; i < jOrders.length(); i++) {
						// Each order is parsed inside its own try, so a malformed order is skipped
						// and the rest are kept. For example, with three orders where the second
						// lacks orders_status, two rows appear while the total still comes from
						// total_orders.
						try {
							JSONObject sentgift = jOrders.getJSONObject(i);							
							// recipient_name fills the customer-name slot, which getView shows
							// after "To".
							EvvirelOrder neo = new EvvirelOrder(sentgift.getString("orders_id"), sentgift.getString("recipient_name"), sentgift.getString("purchase_date"), sentgift.getString("order_total"), "sent");
							neo.setOrderStatusName(sentgift.getString("orders_status_name"));
							neo.setOrderStatus(sentgift.getInt("orders_status"));
							sentOrders.add(neo);
						} catch (Exception e) {
							Log.d(TAG, "Exception parsing: " + e.getMessage());
						}
					}

				} else {
					Log.d(TAG,
							"COULD NOT RETRIEVE DATA FROM EVVIREL SERVERS: "
									+ jResp.get("message"));
				}

			} catch (Exception e) {
				Log.d(TAG, "Exception getting result: " + e.getMessage());
			}
			return sentOrders;
		}

		@Override
		protected void onPostExecute(ArrayList<EvvirelOrder> result) {
			onGotGiftsSent(totalOrders, result);
		}
	}

	private class GetGift extends AsyncTask<String, Void, String> {		
			/**
			 * Stays empty unless the reply has a non-null sender_fbid.
			 */
			private String SenderFbId = "";
			@Override
			protected String doInBackground(String... args) {
				String gift = "";
				// the flags and prices of an order opened before are not this order's
				is_card_read = "";
				is_accepted = "";
				// The reset happens before the request, so a failed fetch forwards empty flags and
				// an empty price array.
				jArr = new JSONArray();
				String url = EvvirelConstants.SERVER_URL + "gifts/api.php?method=getGift&userid="
						+ args[0] + "&token=" + args[1] + "&orders_id=" + args[2];
				// the auth token is left out of the log
				Log.d(TAG, "URL: " + url.substring(0, url.indexOf("&token=")));
				HttpClient httpclient = new DefaultHttpClient();
				HttpGet request = new HttpGet(url);
				String response = null;
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				try {
					response = httpclient.execute(request, responseHandler);
					Log.d(TAG, "RAW RESPONSE: " + response);
					if (response == null) {
						return gift;
					}
				} catch (Exception e) {
					Log.d(TAG,
							"COUNT NOT GET evvirelProducts: " + e.getMessage());
					e.printStackTrace();
					return gift;
				}
				JSONObject jResp;
				try {
					jResp = new JSONObject(response);
				} catch (JSONException e) {
					Log.d("SO", "Error parsing data " + e.toString());
					return gift;
				}
				try {
					if (jResp.get("status").equals("success")) {
						// If the gift field is missing, getString throws before any flag is read.
						// The catch then leaves gift as "" and the flags empty.
						gift = jResp.getString("gift");
						 // The has and isNull checks keep a JSON null from being stored as the
						 // string "null".
						 if( jResp.has("is_card_read") && !jResp.isNull("is_card_read")){
								is_card_read = jResp.getString("is_card_read");
							}
						 if( jResp.has("is_accepted") && !jResp.isNull("is_accepted")){
								is_accepted = jResp.getString("is_accepted");
							}
						if( jResp.has("sender_fbid") && !jResp.isNull("sender_fbid") ){
							SenderFbId = jResp.getString("sender_fbid");
						}
						if( jResp.has("products_final_price") && !jResp.isNull("products_final_price") ){
							Log.d(TAG, "");
							jArr = jResp.getJSONArray("products_final_price");
						}
					}
				} catch (Exception e) {
					Log.d(TAG, "Exception getting result: " + e.getMessage());
				}
				return gift;
			}

			@Override
			protected void onPostExecute(String result) {
				// Runs on the main thread, so onGotGift can dismiss the dialog and start the next
				// activity.
				onGotGift(result, SenderFbId);
			}
		}

	@Override
	protected void onResume() {
		super.onResume();
		// On every resume, asks the Facebook SDK to publish the app install asynchronously, using
		// the app id from resources.
		Settings.publishInstallAsync(getApplicationContext(), getString(R.string.app_id));
	}
}
