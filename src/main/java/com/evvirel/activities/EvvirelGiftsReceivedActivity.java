/*
 * Shows the signed-in user's received gifts as a list and sends each one to a follow-up screen.
 * onCreate starts GetGiftsReceived with the customer id and token held by the application object.
 * Its result reaches onGotGiftsReceived on the UI thread, which fills GiftsReceivedAdapter and
 * shows the server's total. Each row either opens another activity with its order id, or starts
 * GetGift, whose result goes to onGotGift to open an order summary. The fields orderIdReceive,
 * orderStatus, is_card_read, is_accepted and jArr are written by click handlers and GetGift and
 * read by onGotGift, so a click must set the order fields before its GetGift starts.
 */
package com.evvirel.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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
import java.util.HashMap;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EvvirelGiftsReceivedActivity extends ActionBarActivity {
	public static final String TAG = "EvvirelGiftsReceivedActivity";
	private EvvirelApplication application = null;
	private GiftsReceivedAdapter adapter;
	private ProgressBar pb;
	private ListView mListView;
	/**
	 * Stays -1 until a row click copies the clicked order's status here; onGotGift sends it as the
	 * orderStatus extra.
	 */
	private int orderStatus = -1;
	private String orderIdReceive = "";
	/**
	 * Set by GetGift only when the response carries the key, so a fetch without it keeps the value
	 * from an earlier fetch; the same holds for is_accepted.
	 */
	private String is_card_read="";
	private String is_accepted="";
	/**
	 * Per-order overrides from the list response's swappable_flag array; GetGiftsReceived uses
	 * them to raise a gift's swappable status to 2.
	 */
	private JSONArray swapStatus = new JSONArray();
	/**
	 * Holds products_final_price from the latest GetGift response and is sent to the summary as
	 * JSON text; it stays "[]" until a response contains that key.
	 */
	private JSONArray jArr = new JSONArray();
	/**
	 * Shown by the row click handlers before a GetGift starts and dismissed in onGotGift.
	 */
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gifts_received);

		ActionBar actionBar = getSupportActionBar();
	    actionBar.setLogo(R.drawable.gz_logo);
	    actionBar.setDisplayUseLogoEnabled(true);
	    actionBar.setDisplayShowHomeEnabled(true);
	
		application = (EvvirelApplication) this.getApplication();
		adapter = new GiftsReceivedAdapter(this);
		pb = (ProgressBar) findViewById(R.id.receivedProgressBar);

		// The load runs only when online; otherwise a toast is shown and the list never gets an
		// adapter.
		if (EvvirelUtilities.isOnline(this.getApplicationContext())) {
			GetGiftsReceived ggr = new GetGiftsReceived();
			ggr.execute(application.getEldCustId(),
					application.getEldAuthToken());
			// The adapter is attached while still empty; rows appear once onGotGiftsReceived calls
			// updateEntries on the UI thread.
			setListAdapter(adapter);
		} else {
			Toast.makeText(this, getString(R.string.net_unavble_toast),Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Looks up android.R.id.list on first use and caches it, giving this activity a
	 * ListActivity-style accessor.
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
		getMenuInflater().inflate(R.menu.activity_home, menu);
		// Sets up the action bar menu with the cart's current quantity from the application
		// object.
		EvvirelActionBarUtil actionUtil = new EvvirelActionBarUtil(this);
		// Init the action menu
		actionUtil.init();
		// Set the default action bar here
		actionUtil.setActionMenu(menu, true, false, application.getEvvirelCart()
				.getQuantity(), "");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the home item is handled; returning false for others leaves them to default
		// handling.
		boolean handled = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Home goes to the gift types screen and finishes this one, so Back does not return
			// here.
			Intent giftTypesIntent = new Intent(this,EvvirelGiftTypesActivity.class);
			this.startActivity(giftTypesIntent);
			finish();
			handled = true;
			break;
		}
		return handled;
	}

	/**
	 * Takes params[0] as the customer id and params[1] as the token; totalOrders is written on the
	 * background thread and read in onPostExecute.
	 */
	private class GetGiftsReceived extends
			AsyncTask<String, Void, ArrayList<EvvirelOrder>> {

		int totalOrders = 0;

		@Override
		protected ArrayList<EvvirelOrder> doInBackground(String... params) {

			ArrayList<EvvirelOrder> receivedOrders = new ArrayList<EvvirelOrder>();

			String url = EvvirelConstants.SERVER_URL + "gifts/api.php?method=getAllReceivedGifts"
					+ "&userid=" + params[0] + "&token=" + params[1];

			HttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet(url);

			String responseBody = "";
			JSONObject jsonObject = null;
			// Keep the auth token out of the log
			Log.d(TAG, "URL: " + url.replaceAll("token=[^&]*", "token=***"));
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			try {
				responseBody = client.execute(get, responseHandler);
				Log.d(TAG, "RAW RESPONSE: " + responseBody);
				// Every failure path returns an empty list, so the screen then shows no rows and a
				// total of 0.
				if (responseBody == null) {
					return receivedOrders;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				return receivedOrders;
			}

			try {
				jsonObject = new JSONObject(responseBody);

			} catch (JSONException e) {
				return receivedOrders;
			}

			JSONObject jObj = new JSONObject();
			JSONArray giftProds = new JSONArray();
			try {
				// get("status") throws if the key is missing; the catch below then returns the
				// empty list.
				if (jsonObject.get("status")
						.equals("success")) {
					jObj = jsonObject.getJSONObject("results");
					giftProds = jObj.getJSONArray("gifts");
					// totalOrders is the server's count and can differ from the parsed list,
					// because gifts that fail to parse are dropped.
					totalOrders = jObj.getInt("total_gifts");
					// swappable_flag is optional; without it no override is applied.
					if (jsonObject.has("swappable_flag")
							&& !jsonObject.isNull("swappable_flag")) {
						swapStatus = jsonObject.getJSONArray("swappable_flag");
						Log.i("swapstatus","swap length = " + String.valueOf(swapStatus));
					}
				} else {
					return receivedOrders;

				}
			} catch (Exception e) {
				return receivedOrders;
			}
			// Each gift is parsed on its own; any missing or mistyped field throws, and the empty
			// catch drops only that gift.
			for (int i = 0; i < giftProds.length(); i++) {
				try {
					JSONObject gift = giftProds.getJSONObject(i);
					 EvvirelOrder neo = new EvvirelOrder(gift.getString("orders_id"), gift.getString("customers_name"), gift.getString("purchase_date"), "received");
					neo.setOrderStatusName(gift.getString("orders_status_name"));
					neo.setSwappableStatus(gift.getInt("swappable"));
					neo.setOrderStatus(gift.getInt("orders_status"));
					neo.setUnwrappableStatus(gift.getInt("unwrappable"));
					neo.setIsAccepted(gift.getInt("accepted"));
					neo.setIsSwapClicked(gift.getInt("swap_clicked"));
					neo.setIsSendNowClicked(gift.getInt("sendnow_clicked"));
					
					Log.d(TAG, "total orders="+totalOrders+" swap cliced="+neo.getIsSwapClicked());
					// Looks for a swappable_flag entry with the same numeric order id and
					// swappable 2. Example: gift "105" with swappable 1 and entry {orders_id:105,
					// swappable:2} gives 2, so the row takes the swap branch; entries with other
					// values change nothing.
					if (jsonObject.has("swappable_flag") && !jsonObject.isNull("swappable_flag")) {
					    for(int k=0;k< swapStatus.length();k++){
					    	JSONObject jobj = swapStatus.getJSONObject(k);
					    	// A non-numeric orders_id makes parseInt throw, which drops the gift.
					    	if(jobj.getInt("orders_id")== Integer.parseInt(gift.getString("orders_id"))&& jobj.getInt("swappable")==2) {
					    		neo.setSwappableStatus(jobj.getInt("swappable"));
					    		break;
					    	}
					    }
					}

					receivedOrders.add(neo);
				} catch (Exception e) {
				}
			}

			return receivedOrders;

		}

		@Override
		protected void onPostExecute(ArrayList<EvvirelOrder> receivedOrders) {
			// Runs on the UI thread, so onGotGiftsReceived may touch views.
			onGotGiftsReceived(totalOrders, receivedOrders);
		}

	}

	/**
	 * Runs on the UI thread after the load. It hides the spinner and shows totalOrders, the
	 * server's count, not receivedOrders.size().
	 */
	public void onGotGiftsReceived(int totalOrders, ArrayList<EvvirelOrder> receivedOrders) {
		pb.setVisibility(View.GONE);
		// Replaces the adapter's rows with the parsed gifts, even when the list is empty.
		adapter.updateEntries(receivedOrders);
		// Update the count that we have
		TextView vTotalOrders = (TextView) this.findViewById(R.id.totalOrders);
		vTotalOrders.setText("You have received a total of " + totalOrders + " gifts");
	}

	/**
	 * Keeps its own list of orders; getView inflates a fresh row on each call and ignores the
	 * recycled view passed in.
	 */
	private class GiftsReceivedAdapter extends BaseAdapter {
		ArrayList<EvvirelOrder> receivedOrders;

		private LayoutInflater mLayoutInflater;
		/**
		 * Set to true once any unwrappable row is drawn and never reset; it is passed to the
		 * receive screen as the unwrapstatus extra.
		 */
		private Boolean unwrapstatus = false;

		public GiftsReceivedAdapter(Context context) {
			receivedOrders = new ArrayList<EvvirelOrder>();
			mLayoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public View getView(int position, View giftreceivedView,
				ViewGroup parent) {
			// The row's state is picked in this order: swappable 1, swappable 2, unwrappable 1,
			// then status name "Processing" or "Swapped", else a clickable row with no button.
			final EvvirelOrder eo = receivedOrders.get(position);
			View view = mLayoutInflater.inflate(R.layout.gift_received_row,
					null);

			TextView senderName = (TextView) view
					.findViewById(R.id.senderName);
			senderName.setText("From " + eo.getCustomerName());
			TextView receiveDate = (TextView) view
					.findViewById(R.id.receiveDate);
			receiveDate.setText("on " + eo.getDatePurchased());
			TextView receivedOrderId = (TextView) view
					.findViewById(R.id.receivedOrderId);
			receivedOrderId.setText("Order Id " + eo.getOrderId());
			final TextView unwrap = (TextView) view.findViewById(R.id.unwrap);
			// The button starts hidden and only the branches below show it.
			unwrap.setVisibility(View.GONE);

			Log.i(TAG,"Igft order id="+eo.getOrderId() + " Gift satus="+eo.getOrderStatusName() + " swappable item swappable status code:"+eo.getSwappableStatus() + " Accepted="+eo.getIsAccepted());
			
		    // For swappable 1, the text defaults to unwrap_txt. For "paid" (any case) the swap
		    // label is set last and wins when both clicked flags are 1; otherwise send_now wins.
		    // Example: paid with both flags 1 shows swap_txt, the same order unpaid shows
		    // send_now.
		    if (eo.getSwappableStatus() == 1) {
		        unwrap.setVisibility(View.VISIBLE);
		        unwrap.setVisibility(View.VISIBLE);
		        unwrap.setTag(eo.getOrderId());
		        unwrap.setBackgroundColor(getResources().getColor(R.color.btn_cancel));
		        unwrap.setText(R.string.unwrap_txt);
		        		        
		        if (eo.getOrderStatusName().equalsIgnoreCase("paid")) {
		        	unwrap.setBackgroundColor(getResources().getColor(R.color.leaf_green));
		        	if(eo.getIsSendNowClicked()==1){
		        		Log.d(TAG, "SenNow Clicked");
		        		unwrap.setText(R.string.send_now);
		        	}
		        	if(eo.getIsSwapClicked()==1){
		        		Log.d(TAG, "Swap Clicked");
		        		unwrap.setText(R.string.swap_txt);
		        	}
		        } else {
		        	unwrap.setBackgroundColor(getResources().getColor(R.color.btn_cancel));
		        	if(eo.getIsSendNowClicked()==1){
		        		unwrap.setText(R.string.send_now);
		        	}else if(eo.getIsSwapClicked()==1){
		        		unwrap.setText(R.string.swap_txt);
		        	}else {
		        		unwrap.setText(R.string.unwrap);
		        	}	        
		        }       
		        unwrap.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// The id comes from the tag set above, which holds the same order id as
						// eo.
						String orderId = v.getTag().toString();
						Log.i(TAG,"swap orderstatus="+eo.getOrderStatus());
						Intent swapGift = new Intent(
								EvvirelGiftsReceivedActivity.this,
								EvvirelReceiveGiftActivity.class);
						// Opens the receive screen with this order's status and id, then finishes
						// the list.
						swapGift.putExtra("orderStatus",eo.getOrderStatus());
						swapGift.putExtra("orderId",
								orderId);
						startActivity(swapGift);
						finish();
					}
				});
			} else if (eo.getSwappableStatus() == 2) {
				
				unwrap.setVisibility(View.VISIBLE);
				view.setClickable(false);
				unwrap.setTag(eo.getOrderId());
		        unwrap.setBackgroundColor(getResources().getColor(R.color.btn_cancel));
				if (eo.getOrderStatusName().equalsIgnoreCase("paid")) {
					unwrap.setTag(eo.getOrderId());
			        unwrap.setBackgroundColor(getResources().getColor(R.color.leaf_green));
				} else {
			        unwrap.setTag(eo.getOrderId());
			        unwrap.setBackgroundColor(getResources().getColor(R.color.btn_cancel));
				}
				if(eo.getIsSendNowClicked()==1){
	        		unwrap.setText(R.string.send_now);
	        	}else{
	        		unwrap.setText(R.string.swap_txt);
	        	}
				unwrap.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						String orderId = v.getTag().toString();
						Intent swapGift = new Intent(
								EvvirelGiftsReceivedActivity.this,
								EvvirelSwapCartActivity.class);
						Log.i("orderid", "order_id: " + orderId);
						swapGift.putExtra("orderId",orderId);
						startActivity(swapGift);
						finish();
					}
				});

			} else if (eo.getUnwrappableStatus() == 1) {
				unwrapstatus = true;
				unwrap.setVisibility(View.VISIBLE);
				unwrap.setTag(eo.getOrderId());
				view.setClickable(false);
				unwrap.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						String orderId = v.getTag().toString();
						Intent receiveGift = new Intent(
								EvvirelGiftsReceivedActivity.this,
								EvvirelReceiveGiftActivity.class);
						receiveGift.putExtra("orderId",orderId);
						receiveGift.putExtra("orderStatus",eo.getOrderStatus());
						receiveGift.putExtra("unwrapstatus", unwrapstatus);
						startActivity(receiveGift);
						
						Intent ri = getIntent();
						
						setResult(26, ri);
						finish();
					}
				});

			} else {
				Log.d(TAG, "Gift status Name="+eo.getOrderStatusName());
				// This match is case-sensitive, unlike the "paid" checks above.
				if (eo.getOrderStatusName().equals("Processing")) {
					unwrap.setVisibility(View.VISIBLE);
					view.setClickable(false);
					unwrap.setTag(eo.getOrderId());
					unwrap.setBackgroundColor(getResources().getColor(R.color.leaf_green));
					unwrap.setText(getString(R.string.ord_processng));

					unwrap.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The click stores the order id and status in activity fields before
							// GetGift runs, because onGotGift reads them from there.
							orderIdReceive = eo.getOrderId().toString();
							orderStatus=	eo.getOrderStatus();
							if (EvvirelUtilities.isOnline(EvvirelGiftsReceivedActivity.this.getApplicationContext())) { 
								progressDialog = ProgressDialog.show(EvvirelGiftsReceivedActivity.this, "", "Fetching details...", true);
								GetGift gg = new GetGift();
								gg.execute(application.getEldCustId(),application.getEldAuthToken(),eo.getOrderId());
							} else {
								Toast.makeText(EvvirelGiftsReceivedActivity.this, getString(R.string.net_unavble_toast),
										Toast.LENGTH_LONG).show();
							}
						}
					});
					
				}else if(eo.getOrderStatusName().equals("Swapped")){
					unwrap.setVisibility(View.VISIBLE);
					view.setClickable(false);
					unwrap.setTag(eo.getOrderId());
					unwrap.setBackgroundColor(getResources().getColor(R.color.leaf_green));
					unwrap.setText(getString(R.string.swapped));

					unwrap.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							orderIdReceive = eo.getOrderId().toString();
							orderStatus=	eo.getOrderStatus();
							if (EvvirelUtilities.isOnline(EvvirelGiftsReceivedActivity.this.getApplicationContext())) { 
								progressDialog = ProgressDialog.show(EvvirelGiftsReceivedActivity.this, "", "Fetching details...", true);
								GetGift gg = new GetGift();
								gg.execute(application.getEldCustId(),application.getEldAuthToken(),eo.getOrderId(),"getnewgift");
							} else {
								Toast.makeText(EvvirelGiftsReceivedActivity.this, getString(R.string.net_unavble_toast),
										Toast.LENGTH_LONG).show();
							}
						}
					});
					
				} else {
					// Other gifts get no button; the whole row is clickable, and its position goes
					// in the tag so the order is read from receivedOrders at click time.
					unwrap.setVisibility(View.GONE);
					view.setTag(position);
						
						view.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								int pos = Integer.parseInt(v.getTag().toString());
								EvvirelOrder order = receivedOrders.get(pos);
								orderIdReceive = order.getOrderId().toString();
								orderStatus=    order.getOrderStatus();
								if (EvvirelUtilities.isOnline(EvvirelGiftsReceivedActivity.this.getApplicationContext())) { 
			                         progressDialog = ProgressDialog.show(EvvirelGiftsReceivedActivity.this, "", "Fetching details...", true); 
									GetGift gg = new GetGift();
									gg.execute(application.getEldCustId(),application.getEldAuthToken(),order.getOrderId());
								} else {
									Toast.makeText(EvvirelGiftsReceivedActivity.this, getString(R.string.net_unavble_toast),
											Toast.LENGTH_LONG).show();
								}
	
							}
						});

				}
				
			}
			
			return view;
		}

		/**
		 * Copies the given orders into the adapter's own list, so later changes to the argument
		 * are not shown until the next call.
		 */
		public void updateEntries(ArrayList<EvvirelOrder> orders) {
			receivedOrders.clear();
			receivedOrders.addAll(orders);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return receivedOrders.size();
		}

		@Override
		public EvvirelOrder getItem(int position) {
			return receivedOrders.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are positions, so they change when the list is replaced.
			return position;
		}

	}
	
	/**
	 * Takes customer id, token, order id and an optional fourth "getnewgift". Fields filled in the
	 * background are read in onPostExecute; deliveryStatus maps products_id to products_status.
	 */
	private class GetGift extends AsyncTask<String, Void, String> {
		
		private String senderFbId = "";
		private boolean hasNewGift = false;
		private String newgift = "";
		 HashMap < String , String > deliveryStatus = new HashMap<String,String>();
	
		@Override
		protected String doInBackground(String... params) {

			String gift = "";
			String url = "";
			// Only a fourth argument equal to "getnewgift" adds get_new_gift to the request.
			if (params.length == 4 && params[3].equals("getnewgift")) {
				hasNewGift = true;
				
				url = EvvirelConstants.SERVER_URL + "gifts/api.php?method=getGift" + "&userid="
						+ params[0] + "&token=" + params[1] + "&orders_id="
						+ params[2] + "&get_new_gift=" + params[3] ;
			} else {
				url = EvvirelConstants.SERVER_URL + "gifts/api.php?method=getGift" + "&userid="
						+ params[0] + "&token=" + params[1] + "&orders_id="
						+ params[2];
			}

			// Keep the auth token out of the log
			Log.d(TAG, "URL: " + url.replaceAll("token=[^&]*", "token=***"));
			HttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet(url);
			
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			String responseBody;
			try {
				responseBody = client.execute(get, responseHandler);
				Log.d(TAG, "RAW RESPONSE: " + responseBody);
				if (responseBody == null) {
					// An empty result makes onGotGift show the failure toast instead of opening
					// the summary.
					return "";
				}
			} catch (Exception ex) {
				Log.d(TAG,"COUNT NOT GET evvirelProducts: " + ex.getMessage());
				ex.printStackTrace();
				return "";
			}

			JSONObject jsonObject = null;

			try {
				jsonObject = new JSONObject(responseBody);
			} catch (JSONException e) {
				Log.d("SO", "Error parsing data " + e.toString());
				return "";
			}
			
			
			// A non-success status leaves gift empty. An exception after gift is read keeps gift,
			// so the summary opens with whatever was parsed so far, e.g. a partial deliveryStatus
			// map and the previous jArr.
			try {
				if (jsonObject.get("status").equals("success")) {
					gift = jsonObject.getString("gift");
					if (jsonObject.has("newgift") && !jsonObject.isNull("newgift")) {
						newgift = jsonObject.getString("newgift");
					}
					
					if (jsonObject.has("sender_fbid") && !jsonObject.isNull("sender_fbid")) {
						senderFbId = jsonObject.getString("sender_fbid");
					}
					if (jsonObject.has("is_card_read") && !jsonObject.isNull("is_card_read")) {
						is_card_read = jsonObject.getString("is_card_read");
					}
					if (jsonObject.has("is_accepted") && !jsonObject.isNull("is_accepted")) {
						is_accepted = jsonObject.getString("is_accepted");
					}
					
					if (jsonObject.has("prod_status") && !jsonObject.isNull("prod_status")) {
						final JSONArray pArr = jsonObject.getJSONArray("prod_status");
						int len = pArr.length();
				        for (int i=0;i<len;i++){ 
				            JSONObject pstatus = pArr.getJSONObject(i);
				                deliveryStatus.put(pstatus.getString("products_id"),pstatus.getString("products_status"));
				            
				         }  
					}
					if (jsonObject.has("products_final_price") && !jsonObject.isNull("products_final_price")) {
						Log.d(TAG, "");
						 // jArr is an activity field, so when this key is missing the summary gets
						 // the array from an earlier fetch.
						 jArr = jsonObject.getJSONArray("products_final_price");
					}
					
				}
			} catch (Exception ex) {
				Log.d(TAG, "Exception getting result: " + ex.getMessage());
			}

			return gift;
		}

		@Override
		protected void onPostExecute(String gift) {
			// Runs on the UI thread with the values collected in doInBackground.
			onGotGift(gift,newgift,senderFbId,deliveryStatus);
		}
	}

	public void onGotGift(String gift,String newGift,String senderFbId,HashMap<String, String> deliveryStatus) {
		
		// The dialog may be null if no click has shown one.
		if (progressDialog!=null) {
			progressDialog.dismiss();
		}
		
		// gift is never null here: it starts as "" and getString returns non-null text.
		if (!gift.isEmpty()) {
			// The delivery map is stored on the application object before the summary screen
			// starts.
			application.setProductsDeliveryStatus(deliveryStatus);
			Log.i(TAG,"orderstatus="+orderStatus+ " is_accepted="+is_accepted);
			
				Intent osa = new Intent(EvvirelGiftsReceivedActivity.this,
						EvvirelOrderSummaryActivity.class);
				// The summary opens view-only, with the old and new carts as the raw JSON strings
				// from the response.
				osa.putExtra("viewOnly", true);
				osa.putExtra("oldCart", gift);
				osa.putExtra("newCart", newGift);
				osa.putExtra("product_shipping", jArr.toString());
				osa.putExtra("orderStatus",orderStatus);
				osa.putExtra("orderIdReceive",orderIdReceive);
				osa.putExtra("is_card_read",is_card_read);
				osa.putExtra("is_accepted",is_accepted);
				startActivity(osa);
				
		} else {
			Toast.makeText(this, getString(R.string.giftrcvd_fetchdetls), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reports an app install to Facebook through its SDK with the app_id string, on every
		// resume.
		Settings.publishInstallAsync(getApplicationContext(),getString(R.string.app_id));
	}
	
}
