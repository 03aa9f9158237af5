/*
 * Shows the signed-in user's account page. A GetAccountSummary task fetches the summary from the
 * gift API in the background, and onGotAccountSummary fills the name, credits, coupons, received
 * gifts, pending payments and wishlist sections, each of which collapses when its header is
 * tapped. onCreate starts that fetch along with a Handler timeout that cancels it after three
 * minutes, and the result callback removes the timeout. Tapping a pending-payment row first stores
 * orderIdSent and orderStatus, then runs GetGift, which fills is_card_read, is_accepted and jArr;
 * onGotGift reads all of these to open the order summary. CreditsTask mails the credit statement,
 * and other taps hand off to further activities, several of which finish this one.
 */
package com.evvirel.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Settings;
import com.evvirel.android.R;
import com.evvirel.application.EvvirelActionBarUtil;
import com.evvirel.application.EvvirelApplication;
import com.evvirel.application.EvvirelMenuManager;
import com.evvirel.bean.EvvirelCoupon;
import com.evvirel.bean.EvvirelMyAccount;
import com.evvirel.bean.EvvirelOrder;
import com.evvirel.constants.EvvirelConstants;
import com.evvirel.util.EvvirelUtilities;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class EvvirelMyAccountActivity extends ActionBarActivity {
	public static final String TAG = "EvvirelMyAccountActivity";
	private EvvirelApplication application = null;
	/**
	 * Status of the pending payment last tapped. It is set before GetGift starts and passed on by
	 * onGotGift, and it stays -1 until a row is tapped.
	 */
	private int orderStatus = -1;
	private ProgressDialog progressDialog;
	/**
	 * Assigned only on the UI thread in onGotAccountSummary. It stays null until the summary
	 * arrives, or when the fetch failed, and both credit buttons check it before acting.
	 */
	private EvvirelMyAccount myAccount = null;
	/**
	 * more is the collapsed-section arrow and down the expanded one. The other three are the left
	 * icons of the section headers, set again on every toggle.
	 */
	private Drawable more, down, dr_giftsreceived,dr_giftssent,dr_mycoupons;
	private LinearLayout pendingPaymentsLayout,giftsReceivedLayout, myCouponsLayout;
	/**
	 * Started in onCreate only when online. Offline it stays null, which both the timeout runnable
	 * and onDestroy check.
	 */
	private GetAccountSummary gac = null;
	private Runnable cancelGetAccountSummary = null;
	private Handler handler = null;
	private MenuItem cartMenuItem,searchMenuItem;
	/**
	 * orderIdSent is set on a row tap, and the two fields below are set by GetGift in the
	 * background before onGotGift reads them. A response without is_card_read or is_accepted
	 * leaves the value from an earlier fetch in place.
	 */
	private String orderIdSent = "";
	private String is_card_read = "";
	private String is_accepted = "";
	private Typeface rupeeTypeface;
	private EvvirelMenuManager emm=null;
	/**
	 * Product price array from the last GetGift response, passed on as a JSON string. Until a
	 * response carries products_final_price it stays an empty array, which prints as "[]".
	 */
	private JSONArray jArr = new JSONArray();

	// URL-encodes a query parameter value; null is sent as "null"
	private static String encodeParam(String value) {
		// String.valueOf turns a null into the four-letter text before encoding, so no null
		// reaches URLEncoder.
		String text = String.valueOf(value);
		try {
			// Form encoding turns spaces into '+' and '@' into %40, so "a b@c" becomes "a+b%40c".
			// UTF-8 is always supported by Java, so the fallback that returns the raw text is not
			// expected to run.
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return text;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setLogo(R.drawable.gz_logo);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		
		setContentView(R.layout.activity_my_account);
		// Loaded once here and applied to the currency symbol view in every coupon row and
		// pending-payment row.
		rupeeTypeface = Typeface.createFromAsset(getAssets(),
				"fonts/Rupee.ttf");
		application = ((EvvirelApplication) getApplication());
		// The menu manager is shared through the application object, so its context is pointed at
		// this activity here and again in onResume, after other screens may have taken it over.
		emm = application.getEvvirelMenuManager();
		emm.setContext(this);
		//adding implementation to mail icon
				ImageView btnSendMail = (ImageView) findViewById(R.id.btnformail);
				// Acts only when the summary has loaded with a positive credit balance. When
				// offline the click does nothing, and the dialog it shows is dismissed by
				// CreditsTask.onPostExecute.
				btnSendMail.setOnClickListener(new OnClickListener() {
				@Override	
				public void onClick(View v) {
						if (myAccount != null && myAccount.getMyCredits() > 0) { 
							if (EvvirelUtilities.isOnline(getApplicationContext())) {
								progressDialog = ProgressDialog.show(
										EvvirelMyAccountActivity.this, "",
										"Sending Mail", true);
								CreditsTask credTask = new CreditsTask();
								// The first argument becomes request_for in CreditsTask's URL, and
								// the next two are the user id and the token.
								credTask.execute("sendMail",
										application.getEldCustId(),
										application.getEldAuthToken());
							}
						}
						else {
							Toast.makeText(getApplicationContext(),
									"No Credits Available", Toast.LENGTH_LONG)
									.show();							
						}
					}					
			});
		
		//initializing implementation to show option

				ImageView btnShowInBrowser = (ImageView) findViewById(R.id.btnforbrowser);
				btnShowInBrowser.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (myAccount != null && myAccount.getMyCredits() > 0) {
							// Uses the same endpoint as CreditsTask, but with
							// request_for=showInBrowser the statement opens in a browser instead
							// of being mailed. Email and name go through encodeParam so that
							// spaces or '&' in them cannot split the query.
							String url = EvvirelConstants.SERVER_URL + "gifts/gift_api.php?method=sendCreditsEmailToUser&userid="+application.getEldCustId()+"&token="+application.getEldAuthToken() + "&user_email="+encodeParam(application.getEldEmail())+"&request_for=showInBrowser"+"&cust_name="+encodeParam(application.getEldCustName());
							// Logs only the part before &token= so the token stays out of the log.
							// The URL above always contains that marker, so indexOf never returns
							// -1.
							Log.d(TAG,"Browser URL="+url.substring(0, url.indexOf("&token=")));
							Uri uri = Uri.parse(url);
							Intent browserIntent = new Intent(
									Intent.ACTION_VIEW, uri);
							browserIntent
									.addCategory(Intent.CATEGORY_BROWSABLE);
							startActivity(browserIntent);
						} else {
							Toast.makeText(getApplicationContext(),
									"No Credits Available", Toast.LENGTH_LONG)
									.show();
							
						}
						

				}
					
			});
				

		
		// Offline, no fetch starts and gac stays null, so the sections keep their layout defaults
		// and myAccount stays null.
		if (EvvirelUtilities.isOnline(getApplicationContext())) {
			progressDialog = ProgressDialog.show(this, "",
					getString(R.string.fetchng_det), true);
			gac = new GetAccountSummary();
			gac.execute(application.getEldCustId(),
					application.getEldAuthToken());
		} else {
			Toast.makeText(this, getString(R.string.net_unavble_toast),
					Toast.LENGTH_LONG).show();
		}
		// These drawables are loaded right after execute, but onPostExecute runs on the UI thread
		// only after onCreate returns, so they are ready before onGotAccountSummary uses them.
		more = getResources().getDrawable(R.drawable.more);
		down = getResources().getDrawable(R.drawable.downred);
		dr_mycoupons = getResources().getDrawable(R.drawable.mycoupons);
		dr_giftsreceived = getResources().getDrawable(R.drawable.giftsreceived);
		dr_giftssent = getResources().getDrawable(R.drawable.giftssent);
		

		// Cancels the fetch only while it is still RUNNING, so a finished task is left alone. A
		// cancelled AsyncTask skips onPostExecute, so the dialog is dismissed here instead. The
		// delay of 180000 ms below is three minutes.
		cancelGetAccountSummary = new Runnable() {
			@Override
			public void run() {
				if (gac == null) {
					return;
				}
				Log.d(TAG,
						"CANCELLED TASK STATUS : "
								+ gac.getStatus());
				if (gac.getStatus() == AsyncTask.Status.RUNNING) {
					gac.cancel(true);
					progressDialog.dismiss();
					Toast.makeText(EvvirelMyAccountActivity.this,
							getString(R.string.unableto_process),
							Toast.LENGTH_LONG).show();
				}
			}
		};
		handler = new Handler();
		handler.postDelayed(cancelGetAccountSummary, 180000);

	}

	@Override
	public void onResume() {
		super.onResume();
		// Reports the app install to the Facebook SDK, using the app id from resources, each time
		// the page resumes.
		Settings.publishInstallAsync(getApplicationContext(),
				getString(R.string.app_id));
		emm.setContext(this);
		// cartMenuItem is set only once onCreateOptionsMenu has run, so the first resume skips
		// this block. Later resumes refresh the badge with the current cart quantity, for example
		// after items were added on another screen.
		if (cartMenuItem != null && application != null) {
			TextView cartTextView = (TextView) MenuItemCompat
					.getActionView(cartMenuItem).findViewById(R.id.cartMenu);
			cartTextView.setText(String.valueOf(application.getEvvirelCart()
					.getQuantity()));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Reuses the home screen's menu, then lets EvvirelActionBarUtil set up the action items
		// with the current cart count.
		getMenuInflater().inflate(R.menu.activity_home, menu);
		cartMenuItem=menu.findItem(R.id.cart);
		EvvirelActionBarUtil actionUtil=new EvvirelActionBarUtil(this);
		actionUtil.init();
		actionUtil.setActionMenu(menu, true,false,application.getEvvirelCart().getQuantity(), "");
		return true;
	}

	public void showCart() {
		Intent cart = new Intent(this, EvvirelViewCartActivity.class);
		startActivity(cart);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returning false for ids not handled here lets the framework pass them on to other
		// handlers.
		boolean handled = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Home leads to the gift types screen and finishes this one, rather than returning up
			// the back stack.
			Intent giftTypesIntent = new Intent(this,EvvirelGiftTypesActivity.class);
			startActivity(giftTypesIntent);
			finish();
			break;
		case R.id.cart:
			showCart();
			break;
		case R.id.options:
			emm.displayOptions();
			break;
		default:
			handled = false;
			break;
		}
		return handled;

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		emm=null;
		// Removing the callback keeps the timeout from firing on a destroyed activity. Because a
		// cancelled task skips onPostExecute, onGotAccountSummary cannot run after this point.
		handler.removeCallbacks(cancelGetAccountSummary);
		if (gac != null) {
			gac.cancel(true);
		}
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Runs on the UI thread from GetAccountSummary.onPostExecute, with the parsed account or with
	 * null after any failure. It clears the timeout first, then fills every section from the
	 * account.
	 */
	public void onGotAccountSummary(EvvirelMyAccount ema) {
		handler.removeCallbacks(cancelGetAccountSummary);
		progressDialog.dismiss();
		myAccount = ema;
		if (myAccount == null) {
			Toast.makeText(this, getString(R.string.unable_toconnect),
					Toast.LENGTH_LONG).show();
		} else {
			TextView myaccount_name = (TextView) findViewById(R.id.myaccount_name);
			TextView myaccount_email = (TextView)findViewById(R.id.myaccount_email);
			TextView myDetailsHeader = (TextView) findViewById(R.id.myDetailsHeader);
			myaccount_name.setText(application.getEldCustName());
			myaccount_email.setText(application.getEldEmail());
			
			myDetailsHeader.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					
					Intent updateProfileIntent = new Intent(EvvirelMyAccountActivity.this,EvvirelUpdateProfileActivity.class);
					// Request code 44 pairs with result 45 in onActivityResult, which then shows
					// the name freshly read from the application.
					startActivityForResult(updateProfileIntent, 44);
					
					}
			});
			

			TextView myCredits = (TextView) findViewById(R.id.myCredits);
			myCredits.setText("You have " + myAccount.getMyCredits() + " credits");
			// The pending-credits block stays hidden as the layout defines it unless the count is
			// positive.
			if(myAccount.getPendingCredits()>0){
				LinearLayout layout=(LinearLayout) findViewById(R.id.pending_lyt); 
				layout.setVisibility(View.VISIBLE);
				TextView pendingCredits = (TextView) findViewById(R.id.pending_credits);
				pendingCredits.setText("You have " + myAccount.getPendingCredits() + " pending credits");				
				ImageView img=(ImageView) findViewById(R.id.pending_info); 
				img.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View view) {
	                   Toast.makeText(getApplicationContext(), R.string.pending_msg, Toast.LENGTH_LONG).show();

				}
					});
			}
			myCouponsLayout = (LinearLayout) findViewById(R.id.myCouponsLayout);
			TextView myCoupons = (TextView) findViewById(R.id.myCoupons);
			// The header text always shows the count, even when it is zero, while rows are added
			// only for a non-empty list.
			myCoupons.setText("You have " + myAccount.getAvailableCoupons().size() + " coupons available to redeem");
			if(myAccount.getAvailableCoupons().size()>0) {
				// One LayoutParams instance is shared by all coupon rows.
				LayoutParams rlp = new LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				rlp.setMargins(20, 0, 20, 0);

				LayoutInflater mInflater = getLayoutInflater();
				View cView = null;
				for (EvvirelCoupon coupon : myAccount.getAvailableCoupons()) {
					cView = mInflater.inflate(R.layout.coupon_row, null);

					TextView couponTitle = (TextView) cView
							.findViewById(R.id.couponTitle);
					TextView couponDescription = (TextView) cView
							.findViewById(R.id.couponDescription);
					TextView couponCode = (TextView) cView
							.findViewById(R.id.couponCode);
					TextView couponValue = (TextView) cView
							.findViewById(R.id.couponValue);
					TextView couponExpiry = (TextView) cView
							.findViewById(R.id.couponExpiry);
					TextView couponStart = (TextView) cView
							.findViewById(R.id.couponStart);
					
					couponTitle.setText(coupon.getCouponTitle());
					couponDescription.setText(coupon.getCouponDescription());
					couponCode.setText("Coupon Code: " + coupon.getCouponCode());
					couponStart.setText("Start on: "+coupon.getCouponStartDate());
					couponExpiry.setText("Expires: "+coupon.getCouponExpiryDate());
					cView.setLayoutParams(rlp);

					TextView vRupeeSymbol = (TextView) cView
							.findViewById(R.id.rupee_symbol);
					// The symbol view uses the font loaded in onCreate, and whether it is visible
					// depends on the coupon type below.
					vRupeeSymbol.setTypeface(rupeeTypeface);
					vRupeeSymbol.setText("`");
					String couponValMsg = "";
					// Type F shows the value as an amount with the symbol, and P as a percentage
					// without it; any other type leaves the value text empty. Math.round of the
					// value times 100 gives a long, and dividing by 100L truncates, so only whole
					// numbers appear: "12.5" gives 1250/100 = 12, and "99.999" gives 10000/100 =
					// 100.
					if(coupon.getCouponType().equals("F")){		//flat
						vRupeeSymbol.setVisibility(View.VISIBLE);
						couponValMsg = ""+((Math.round(Double.valueOf(coupon.getCouponValue())*100.0))/100L);
					} else if(coupon.getCouponType().equals("P")){ //Percentage
						vRupeeSymbol.setVisibility(View.GONE);
						couponValMsg = ((Math.round(Double.valueOf(coupon.getCouponValue())*100.0))/100L)+"% of order total";
					}
					couponValue.setText(couponValMsg);
														

					myCouponsLayout.addView(cView);
				
				}
				
			}
			TextView myCouponsHeader = (TextView) findViewById(R.id.myCouponsHeader);
			// Each toggle returns after its first branch; without that return, the GONE check
			// right after would see the section it just hid and show it again. Of the two drawable
			// calls, the second sets intrinsic bounds, so it decides the size of the icons shown.
			myCouponsHeader.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if (myCouponsLayout.getVisibility() == View.VISIBLE) {
						myCouponsLayout.setVisibility(View.GONE);
						myCouponsHeader.setCompoundDrawables(dr_mycoupons, null, more, null);
						myCouponsHeader.setCompoundDrawablesWithIntrinsicBounds(dr_mycoupons, null, more, null);
						
						return;
					}
					if (myCouponsLayout.getVisibility() == View.GONE) {
						myCouponsLayout.setVisibility(View.VISIBLE);
						myCouponsHeader.setCompoundDrawables(dr_mycoupons, null, down, null);
						myCouponsHeader.setCompoundDrawablesWithIntrinsicBounds(dr_mycoupons, null, down, null);
						
						return;
					}
				}
			});


			// This inflater serves the received-gift rows, the pending-payment rows and both
			// show-all rows below.
			LayoutInflater mInflater = getLayoutInflater();
			View grView = null;
			
			giftsReceivedLayout = (LinearLayout) findViewById(R.id.giftsReceivedLayout);
			TextView giftsReceivedHeader = (TextView) findViewById(R.id.giftsReceivedHeader);
			giftsReceivedHeader.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if (giftsReceivedLayout.getVisibility() == View.VISIBLE) {
						giftsReceivedLayout.setVisibility(View.GONE);
						giftsReceivedHeader.setCompoundDrawables(dr_giftsreceived, null, more, null);
						giftsReceivedHeader.setCompoundDrawablesWithIntrinsicBounds(dr_giftsreceived, null, more, null);
						return;
					}
					if (giftsReceivedLayout.getVisibility() == View.GONE) {
						giftsReceivedLayout.setVisibility(View.VISIBLE);
						giftsReceivedHeader.setCompoundDrawables(dr_giftsreceived, null, down, null);
						giftsReceivedHeader.setCompoundDrawablesWithIntrinsicBounds(dr_giftsreceived, null, down, null);
						return;
					}
				}
			});

			
			TextView giftsReceived = (TextView) findViewById(R.id.giftsReceived);
			giftsReceived.setText("You have " + myAccount.getTotalPendingGifts() + " pending gifts");
			// Rows are built only when the server's total is positive. The loop then walks the
			// parsed pendingGifts list, which is shorter than that total if some entries failed to
			// parse.
			if(myAccount.getTotalPendingGifts()>0) {
				LayoutParams rlp = new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				rlp.setMargins(20, 0, 18, 0);
				for (EvvirelOrder gift : myAccount.getPendingGifts()) {
					grView = mInflater.inflate(R.layout.gift_received_row, null);

					TextView senderName = (TextView) grView
							.findViewById(R.id.senderName);
					senderName.setText("From " + gift.getCustomerName());
					TextView receiveDate = (TextView) grView
							.findViewById(R.id.receiveDate);
					receiveDate.setText("on " + gift.getDatePurchased());
					TextView receivedOrderId = (TextView) grView
							.findViewById(R.id.receivedOrderId);
					receivedOrderId.setText("Order Id " + gift.getOrderId());																							
					grView.setLayoutParams(rlp);
					
					// The action label starts hidden. Each branch below makes it visible and
					// chooses its colour, text and target from the swappable status, which
					// GetAccountSummary may already have raised to 2.
					final TextView unwrap = (TextView) grView.findViewById(R.id.unwrap);
					unwrap.setVisibility(View.GONE); 
										
					Log.i(TAG, "Igft order id="+gift.getOrderId()+" Gift satus="+gift.getOrderStatusName()+" swappable item swappable status code:"+gift.getSwappableStatus() );

					// For a paid gift with both the send-now and swap flags set, swap_txt is set
					// last and wins. For an unpaid gift the else-if makes send_now win, and with
					// neither flag set the label reads unwrap.
					if(gift.getSwappableStatus()==1){		//gift can be unwrapped, swapped or sent now
						unwrap.setVisibility(View.VISIBLE); 
						unwrap.setTag(gift.getOrderId());
						unwrap.setBackgroundColor(getResources().getColor(R.color.btn_cancel));
						unwrap.setText(R.string.unwrap_txt);
						if(gift.getOrderStatusName().equalsIgnoreCase("paid")){		//if gift is paid
							unwrap.setBackgroundColor(getResources().getColor(R.color.leaf_green));
							if(gift.getIsSendNowClicked()==1){			//if item is marked as send now
								Log.d(TAG,"SenNow Clicked");
								unwrap.setText(R.string.send_now);
							}
							if(gift.getIsSwapClicked()==1){				//if item is marked as swap item
								Log.d(TAG,"Swap Clicked");
								unwrap.setText(R.string.swap_txt);
							}
						}
						else{										//if gift is not paid till now
							unwrap.setBackgroundColor(getResources().getColor(R.color.btn_cancel));
							if(gift.getIsSendNowClicked()==1){
								unwrap.setText(R.string.send_now); 
							}
							else if(gift.getIsSwapClicked()==1){
								unwrap.setText(R.string.swap_txt);
							}
							else{
								unwrap.setText(R.string.unwrap);
							}
						}
						
						unwrap.setOnClickListener(new OnClickListener() { 
							@Override
							public void onClick(View v) {
								// The order id comes from the view's tag set above, while the
								// status comes from the captured gift.
								String orderId = v.getTag().toString();
								Log.i("EvvirelMyAccountActivity", "swap orderstatus="+gift.getOrderStatus());

								Intent swapGift = new Intent(EvvirelMyAccountActivity.this, EvvirelReceiveGiftActivity.class);
					 			swapGift.putExtra("orderStatus", gift.getOrderStatus());
					 			swapGift.putExtra("orderId", orderId);
								startActivity(swapGift);
								finish();
							}
						});	
					}
					else if(gift.getSwappableStatus()==2){
						unwrap.setVisibility(View.VISIBLE);
						unwrap.setBackgroundColor(getResources().getColor(R.color.btn_cancel));
						if(gift.getOrderStatusName().equalsIgnoreCase("paid")){
							unwrap.setTag(gift.getOrderId());
							unwrap.setBackgroundColor(getResources().getColor(R.color.leaf_green));
						}
						else{
							unwrap.setTag(gift.getOrderId());
							unwrap.setBackgroundColor(getResources().getColor(R.color.btn_cancel));
						}
						
						if(gift.getIsSendNowClicked()==1){
							unwrap.setText(R.string.send_now); 
						}
						else{
							unwrap.setText(R.string.swap_txt);
						}
						unwrap.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								String orderId = v.getTag().toString();
					 			Intent swapGift = new Intent(EvvirelMyAccountActivity.this, EvvirelSwapCartActivity.class);
								Log.i("orderid", "order_id: "+orderId);
					 			swapGift.putExtra("orderId", orderId);								
					 			startActivity(swapGift);
					 			finish();
							}
						});	
						
					}

					
					else {
						
						// Any other status opens the receive screen with unwrapstatus true, and
						// the label keeps the text from its layout.
						final Boolean unwrapstatus = true;
						unwrap.setVisibility(View.VISIBLE);
						unwrap.setTag(gift.getOrderId());
						unwrap.setBackgroundColor(getResources().getColor(R.color.btn_cancel)); 					
						unwrap.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								String orderId = v.getTag().toString();
								Intent receiveGift = new Intent(EvvirelMyAccountActivity.this, EvvirelReceiveGiftActivity.class);
								receiveGift.putExtra("orderId", orderId);	
								receiveGift.putExtra("orderStatus", gift.getOrderStatus());
								receiveGift.putExtra("unwrapstatus",unwrapstatus);		 
								startActivity(receiveGift);
								// Sets result 26 on this activity's own intent for whichever
								// activity started it for a result, then finishes.
								Intent ri = getIntent();
								setResult(26,ri);
								finish();
							}
						});	
						
					}
					
					
								
					giftsReceivedLayout.addView(grView);				
				
				}
				
			}
			
			// The show-all row is appended even when no gifts are pending, so the full list can
			// always be reached. Request 23 pairs with result 26 in onActivityResult.
			View showAllReceivedGifts = mInflater.inflate(R.layout.show_all_view, null);
			TextView showAllReceivedOptions = (TextView) showAllReceivedGifts.findViewById(R.id.showAllOptions);
			showAllReceivedOptions.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent gri = new Intent(EvvirelMyAccountActivity.this,
							EvvirelGiftsReceivedActivity.class);
					startActivityForResult(gri,23);
					
				}
			});
			giftsReceivedLayout.addView(showAllReceivedGifts);
			

			//Gifts Sent Tab
			
			pendingPaymentsLayout = (LinearLayout) findViewById(R.id.pendingPaymentsLayout);
			TextView giftsSentHeader = (TextView) findViewById(R.id.giftsSentHeader);
			// Toggles the pending-payments section the same way as the other headers.
			giftsSentHeader.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View arg0) {
					if (pendingPaymentsLayout.getVisibility() == View.VISIBLE) {
						pendingPaymentsLayout.setVisibility(View.GONE);
						giftsSentHeader.setCompoundDrawables(dr_giftssent, null, more, null);
						giftsSentHeader.setCompoundDrawablesWithIntrinsicBounds(dr_giftssent, null, more, null);		
						return;
					}
					if (pendingPaymentsLayout.getVisibility() == View.GONE) {
						pendingPaymentsLayout.setVisibility(View.VISIBLE);
						giftsSentHeader.setCompoundDrawables(dr_giftssent, null, more, null);
						giftsSentHeader.setCompoundDrawablesWithIntrinsicBounds(dr_giftssent, null, down, null);
						return;
					}
				}
			});
			
			TextView giftsSent = (TextView) findViewById(R.id.giftsSent);
			giftsSent.setText("You have " + myAccount.getTotalPendingPayments() + " pending payments");
			if(myAccount.getTotalPendingPayments()>0) {
				
				LayoutParams rlp = new LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				rlp.setMargins(20, 0, 20, 0);
				// position counts only the rows actually added, so each row's tag is its index in
				// getPendingPayments(); the third row is tagged 2, and its click fetches element
				// 2.
				int position=0;
				for (EvvirelOrder payment : myAccount.getPendingPayments()) {
					View ppView = mInflater.inflate(R.layout.pending_payment_row, null);
					
					TextView recipientName = (TextView) ppView.findViewById(R.id.recipientName);
					recipientName.setText("Gifted " + payment.getCustomerName() + " on "+ payment.getDatePurchased());
					TextView orderAmount = (TextView) ppView.findViewById(R.id.orderAmount);
					TextView orderId = (TextView) ppView.findViewById(R.id.orderid);
					
					TextView vRupeeSymbol = (TextView) ppView.findViewById(R.id.rupee_symbol);
					vRupeeSymbol.setTypeface(rupeeTypeface);
					vRupeeSymbol.setText("`");
					
					orderAmount.setText( " "+payment.getOrderTotal());
					orderId.setText("Order Id : "+payment.getOrderId());

					ppView.setLayoutParams(rlp);
					Button payNow = (Button) ppView.findViewById(R.id.payNow);
					payNow.setTag((payment.getOrderId()));
					// Pay now goes straight to payment with this order's id and finishes this
					// page. A tap on the row itself instead fetches and shows the order.
					payNow.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							Intent pay = new Intent(EvvirelMyAccountActivity.this,EvvirelPaymentActivity.class);
							pay.putExtra("orderIdToPost", payment.getOrderId());
							
							startActivity(pay);
							finish();
						}
					});
					ppView.setTag(position);
					ppView.setOnClickListener(new OnClickListener(){

						@Override
						public void onClick(View v) {
							// The order id and status are stored in fields before GetGift starts
							// because onGotGift reads them from there, not from the task.
							if (EvvirelUtilities
									.isOnline(getApplicationContext())) {
								progressDialog = ProgressDialog
										.show(EvvirelMyAccountActivity.this, "",
												"Fetching details...", true);
								int pos = Integer.parseInt(v.getTag().toString());			
								EvvirelOrder order  = myAccount.getPendingPayments().get(pos);
								orderIdSent = order.getOrderId().toString();
								orderStatus = order.getOrderStatus();								
								GetGift gg = new GetGift();
								gg.execute(application.getEldCustId(),
										application.getEldAuthToken(), order.getOrderId());
							} else {
								Toast.makeText(EvvirelMyAccountActivity.this,
										getString(R.string.net_unavble_toast),
										Toast.LENGTH_LONG).show();
							}
							
						}
					});			
					
				
					pendingPaymentsLayout.addView(ppView);
					position++;
				}
			}
			
			View showAllSentGifts = mInflater.inflate(R.layout.show_all_view, null);
			TextView showAllSentOptions = (TextView) showAllSentGifts.findViewById(R.id.showAllOptions);
			showAllSentOptions.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent gsi = new Intent(EvvirelMyAccountActivity.this,
							EvvirelGiftsSentActivity.class);
					// Request 22 pairs with result 25 in onActivityResult.
					startActivityForResult(gsi,22);
					
				}
			});
			pendingPaymentsLayout.addView(showAllSentGifts);
			
			TextView myWishListHeader = (TextView) findViewById(R.id.myWishlistHeader);
			// Both the header and the count open the wishlist with request 24, and a result of 27
			// finishes this page.
			myWishListHeader.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View arg0) {
						Intent wli = new Intent(EvvirelMyAccountActivity.this,
								EvvirelWishlistActivity.class);
						startActivityForResult(wli,24);
				}
			});
			
			
			TextView myWishList = (TextView) findViewById(R.id.myWishlist);
			myWishList.setText("You have " + myAccount.getWishlistItems() + " items in your wishlist");
			myWishList.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View arg0) {
						Intent wli = new Intent(EvvirelMyAccountActivity.this,
								EvvirelWishlistActivity.class);
						startActivityForResult(wli,24);
				}
			});
									
		}
		
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	  super.onActivityResult(requestCode, resultCode, data);
	  // Each request code has one result code that finishes this page: 24 with 27, 23 with 26, and
	  // 22 with 25. Any other result leaves the page open. Request 44 with result 45 refreshes the
	  // name shown instead.
	  if(requestCode==24){
		  if(resultCode==27){ 
			  this.finish();
			}
	  }
	  if(requestCode==23){
		  if(resultCode==26){ 
			  this.finish();
			}
	  }
	  if(requestCode==22){
		  if(resultCode==25){ 
			  this.finish();
			}
	  }
	  if(requestCode==44){
		  if(resultCode == 45){
				Log.i(TAG, "act result:"+ application.getEldCustName());			  
				TextView myaccount_name = (TextView) findViewById(R.id.myaccount_name);
				myaccount_name.setText(application.getEldCustName());			    
		  }	  
	  }
	}


	/**
	 * Fetches and parses the summary off the UI thread. A network failure, a non-JSON body, a
	 * status other than "success" or a missing account object all yield null. A malformed entry
	 * inside a list is logged and skipped, so the other entries still load.
	 */
	private class GetAccountSummary extends
			AsyncTask<String, Void, EvvirelMyAccount> {
		/**
		 * Holds the optional swappable_flag array. It is read before pending_gifts so that each
		 * gift can be matched against it.
		 */
		private JSONArray swapStatus = new JSONArray();
		@Override
		protected EvvirelMyAccount doInBackground(String... params) {

			String url = EvvirelConstants.SERVER_URL + "gifts/gift_api.php?method=getAccountSummary&userid="
					+ params[0] + "&token=" + params[1];

			HttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet(url);

			Log.d("GetAccountSummary", "URL: " + url.substring(0, url.indexOf("&token=")));
			String responseBody = null;
			JSONObject jsonObject = null;
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			try {
				// BasicResponseHandler throws for HTTP statuses of 300 and above, so those replies
				// go to the catch block and return null.
				responseBody = client.execute(get, responseHandler);
				Log.d("GetAccountSummary", "RAW RESPONSE: "
						+ responseBody);
				if (responseBody == null) {
					return null;
				}
			} catch (Exception ex) {
				Log.d("GetAccountSummary",
						"COUNT NOT GET evvirelProducts: " + ex.getMessage());
				ex.printStackTrace();
				return null;
			}
			try {
				jsonObject = new JSONObject(responseBody);
			} catch (JSONException e) {
				Log.d("GetAccountSummary", "Error parsing data " + e.toString());
				return null;
			}
			ArrayList<EvvirelOrder> pendingPayments = new ArrayList<EvvirelOrder>();
			ArrayList<EvvirelOrder> pendingGifts = new ArrayList<EvvirelOrder>();
			ArrayList<EvvirelCoupon> availableCoupons = new ArrayList<EvvirelCoupon>();
			JSONObject account = null;
			// This local hides the activity field of the same name; the field is set only in
			// onGotAccountSummary on the UI thread.
			EvvirelMyAccount myAccount= null;
			try {
				// If the status key is missing, get throws, and the outer catch turns that into
				// null.
				if (jsonObject.get("status").equals("success")) {
					account = jsonObject.getJSONObject("account");
					if (account.has("pending_payments") && !account.isNull("pending_payments")) {
						JSONArray pp = account.getJSONArray("pending_payments");
						JSONObject payment = null;
						if (pp.length() > 0) {
							for (int i = 0; i < pp.length(); i++) {
								try {
									payment = pp.getJSONObject(i);
									// A missing key in a payment entry throws inside the per-entry
									// try, so only that payment is dropped.
									EvvirelOrder neo = new EvvirelOrder(
											payment.getString("orders_id"),
											payment.getString("recipient_name"),
											payment.getString("purchase_date"),
											payment.getString("order_total"),
											"sent");
									neo.setOrderStatus(payment.getInt("orders_status"));
									pendingPayments.add(neo);
								} catch (Exception e) {
									e.printStackTrace(); 
								}
							}
						}
					}
					
					if (account.has("swappable_flag") && !account.isNull("swappable_flag")) {
						swapStatus = account.getJSONArray("swappable_flag");
						Log.i("swapstatus", "swap length = "+swapStatus);
					}
					
					if (account.has("pending_gifts") && !account.isNull("pending_gifts")) {
						JSONArray pg = account.getJSONArray("pending_gifts");
						JSONObject gift = null;
						if (pg.length() > 0) {
							for (int i = 0; i < pg.length(); i++) {
								try {
									gift = pg.getJSONObject(i);
									EvvirelOrder neo = new EvvirelOrder(
											gift.getString("orders_id"),
											gift.getString("customers_name"),
											gift.getString("purchase_date"), "received");
									neo.setOrderStatusName(gift.getString("orders_status_name"));
									neo.setSwappableStatus(gift.getInt("swappable"));
									neo.setOrderStatus(gift.getInt("orders_status"));
									neo.setUnwrappableStatus(gift.getInt("unwrappable"));
									neo.setIsAccepted(gift.getInt("is_accepted"));
									neo.setIsSwapClicked(gift.getInt("swap_clicked"));
									neo.setIsSendNowClicked(gift.getInt("sendnow_clicked"));
									// An entry in swappable_flag with the same order id and a
									// swappable value of 2 overrides the gift's own value, and all
									// other entries are ignored. For example, gift 105 with
									// swappable 1 and an entry {orders_id:105, swappable:2} ends
									// with status 2. The id comparison parses orders_id as an int,
									// so a non-numeric id throws and drops the gift.
									if (account.has("swappable_flag") && !account.isNull("swappable_flag")) {
										for(int k=0;k<swapStatus.length();k++){
											JSONObject jobj = swapStatus.getJSONObject(k);
											if((jobj.getInt("orders_id") == Integer.parseInt(gift.getString("orders_id")))&&(jobj.getInt("swappable") == 2)){
												neo.setSwappableStatus(jobj.getInt("swappable"));
												break;
											}
										}
									}
									pendingGifts.add(neo);
								} catch (Exception e) {
									e.printStackTrace();
								}														
													
							}
						}
					}
					
					if (account.has("mycoupons") && !account.isNull("mycoupons")) {
						JSONArray mc = account.getJSONArray("mycoupons");
						JSONObject coupon = null;
						if (mc.length() > 0) {
							for (int i = 0; i < mc.length(); i++) {
								try {
									coupon = mc.getJSONObject(i);
									
									EvvirelCoupon ec = new EvvirelCoupon(coupon.getString("coupon_id"),coupon.getString("coupon_title"),coupon.getString("coupon_desc"),coupon.getString("coupon_type"),coupon.getString("coupon_val"));
									ec.setCouponCode(coupon.getString("coupon_code"));
									// A non-numeric minimum order throws NumberFormatException and
									// drops only that coupon.
									ec.setCouponMinOrder(Double.valueOf(coupon.getString("coupon_minimum_order")));
									ec.setCouponExpiryDate(coupon.getString("coupon_expire_date"));
									ec.setCouponStartDate(coupon.getString("coupon_start_date"));
									availableCoupons.add(ec);
								} catch (Exception e) {
									e.printStackTrace();
								}														
													
							}
						}
					}
				} else {

					Log.d("GetAccountSummary",
							"COULD NOT RETRIEVE DATA FROM SHOP SERVERS: "
									+ jsonObject.get("message"));
					return null;
				}
				
			} catch (Exception ex) {
				Log.d("GetAccountSummary",
						"Exception getting result: " + ex.getMessage());
				return null;
			}
			try {
				// wishlist is read as a string and then parsed, so either a JSON number or a
				// numeric string works. If this line or either total fails, myAccount stays null.
				myAccount = new EvvirelMyAccount(Integer.parseInt(account.getString("wishlist")),
						 							account.getInt("total_pending_payments"), account.getInt("total_pending_gifts"));
				// Credits and pending credits default to 0 when their keys are absent.
				int credits=0,pendingCredits=0;
				
				if (account.has("mycredits")) {
					credits = account.getInt("mycredits");
				}
				if (account.has("pending_credits")) {
					pendingCredits = account.getInt("pending_credits");
				}
				// The account's lists are replaced with the parsed entries. A failure after
				// construction skips the remaining steps and returns the account as built so far.
				myAccount.getPendingPayments().clear();
				myAccount.getPendingPayments().addAll(
						pendingPayments);
				myAccount.getPendingGifts().clear();
				myAccount.getPendingGifts().addAll(pendingGifts);
				myAccount.setMyCredits(credits);
				myAccount.setPendingCredits(pendingCredits);
				myAccount.getAvailableCoupons().clear();
				myAccount.getAvailableCoupons().addAll(availableCoupons);
			
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			
			catch (JSONException e) {
				e.printStackTrace();
			}

			return myAccount;

		}

		@Override
		protected void onPostExecute(EvvirelMyAccount myAccount) {
			// Not called for a cancelled task, so a timed-out or destroyed page never gets a
			// result.
			onGotAccountSummary(myAccount);
		}
	}

		// asks the server to mail the user's credits
		private class CreditsTask extends AsyncTask<String, Void, String> {

			private String requestFor = "";
			private String serverResponse = "";

			@Override
			protected String doInBackground(String... params) {
				
				// The trimmed name is used only in the log line; the URL encodes the untrimmed
				// name.
				String custName = application.getEldCustName().trim();
				Log.d(TAG,"USer EmailId="+application.getEldEmail()+" User Name="+custName); 
				requestFor = params[0];
				String url = EvvirelConstants.SERVER_URL + "gifts/gift_api.php?method=sendCreditsEmailToUser&userid="+params[1]+"&token="+params[2] + "&user_email="+encodeParam(application.getEldEmail())+"&request_for="+params[0]+"&cust_name="+encodeParam(application.getEldCustName());
				Log.d(TAG, "URL: " + url.substring(0, url.indexOf("&token=")));
				HttpClient client = new DefaultHttpClient();
				// Sent as a POST, but every parameter travels in the query string and the body is
				// empty.
				HttpPost get = new HttpPost(url);
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				String responseBody = null;
				try {
					responseBody = client.execute(get, responseHandler);
					Log.d(TAG, "RAW RESPONSE: " + responseBody);
					if (responseBody == null) {
						return "failure";
					}
				} catch (Exception ex) {
					Log.d(TAG,
							"error in sending mail: "
									+ ex.getMessage());
					ex.printStackTrace();
					return "failure";
				}

				JSONObject jsonObject = null;

				try {
					jsonObject = new JSONObject(responseBody);
				} catch (JSONException e) {
					Log.d("SO", "Error parsing data " + e.toString());
					return "failure";
				}
				try {
					// Any status other than "success", including a missing key, yields "failure".
					return (jsonObject.get("status").equals("success")?"success":"failure");
				} catch (Exception ex) {
					Log.d(TAG,
							"Exception getting result: " + ex.getMessage());
					return "failure";
				}
			}
			@Override
			protected void onPostExecute(String result) {
				// Dismisses the mail dialog in either case, and a failure shows no toast.
				progressDialog.dismiss();
				if (result.equals("success")){
					Toast.makeText(getApplicationContext(), "Email Sent", Toast.LENGTH_LONG).show();
					
				}
				
			}

		}
		
	/**
	 * An empty gift string is how GetGift reports every failure, so it leads to the error toast.
	 * On success, the per-product delivery statuses are stored on the application before the
	 * summary screen opens in view-only mode for the sender.
	 */
	public void onGotGift(String gift, String senderFbId,HashMap<String,String> deliveryStatus) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		if (!gift.isEmpty()) {	
			application.setProductsDeliveryStatus(deliveryStatus);
			Intent osa;
				osa = new Intent(this,
						EvvirelOrderSummaryActivity.class);
				
				osa.putExtra("viewOnly", true);
				osa.putExtra("oldCart", gift);
				// jArr and the is_ fields were set by GetGift before onPostExecute. If the
				// response lacked them, they keep values from an earlier fetch or their initial
				// defaults.
				osa.putExtra("product_shipping",jArr.toString());
				osa.putExtra("orderStatus", orderStatus);
				osa.putExtra("viewer", "sender");
				osa.putExtra("orderIdSent", orderIdSent);
				osa.putExtra("is_card_read", is_card_read);			
				osa.putExtra("is_accepted", is_accepted);
			startActivity(osa);
		
		} else {
			Toast.makeText(this, getString(R.string.unable_tofetch),
					Toast.LENGTH_LONG).show();
		}
		
	}

	/**
	 * Fetches one order by id, taking the user id, token and order id as params. It returns the
	 * gift string, or "" on failure, and leaves the sender id, the delivery statuses and the
	 * activity's is_card_read, is_accepted and jArr fields for onGotGift to read.
	 */
	private class GetGift extends AsyncTask<String, Void, String> {
		private String senderFbId = "";
		HashMap<String,String> deliveryStatus = new HashMap<String,String>();

		@Override
		protected String doInBackground(String... params) {

			String gift = "";
			String url = EvvirelConstants.SERVER_URL + "gifts/gift_api.php?method=getGift&userid="
					+ params[0] + "&token=" + params[1] + "&orders_id=" + params[2];

			Log.d(TAG, "URL: " + url.substring(0, url.indexOf("&token=")));
			HttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet(url);
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			String responseBody = null;
			try {
				responseBody = client.execute(get, responseHandler);
				Log.d(TAG, "RAW RESPONSE: " + responseBody);
				if (responseBody == null) {
					return gift;
				}
			} catch (Exception ex) {
				Log.d(TAG,
						"COUNT NOT GET evvirelProducts: " + ex.getMessage());
				ex.printStackTrace();
				return gift;
			}
			JSONObject jsonObject = null;

			try {
				jsonObject = new JSONObject(responseBody);
			} catch (JSONException e) {
				Log.d("SO", "Error parsing data " + e.toString());
				return gift;
			}
			try {
				// If the status is success but a later step throws, gift already holds its value
				// and is still returned, along with only the fields read before the error.
				if (jsonObject.get("status").equals("success")) {
					gift = jsonObject.getString("gift");
					
					if (jsonObject.has("sender_fbid")
							&& !jsonObject.isNull("sender_fbid")) {
						senderFbId = jsonObject.getString("sender_fbid");
					}
					if (jsonObject.has("is_card_read")
							&& !jsonObject.isNull("is_card_read")) {
						is_card_read = jsonObject.getString("is_card_read");
					}
					if (jsonObject.has("is_accepted")
							&& !jsonObject.isNull("is_accepted")) {
						is_accepted = jsonObject.getString("is_accepted");
					}

					if (jsonObject.has("prod_status")
							&& !jsonObject.isNull("prod_status")) {
						JSONObject pstatus = null;
						JSONArray prodStatus = jsonObject
								.getJSONArray("prod_status");
						
						int len = prodStatus.length();
						
						// Maps each product id to its status; when an id repeats, the last status
						// wins.
						for (int i = 0; i < len; i++) {
							pstatus = prodStatus.getJSONObject(i);	
							
							deliveryStatus.put(pstatus.getString("products_id"),
									pstatus.getString("products_status"));
						}
						
					}

					if (jsonObject.has("products_final_price")
							&& ! jsonObject.isNull("products_final_price")) {
						
						Log.d(TAG, "");
						jArr = jsonObject.getJSONArray("products_final_price");					}				
					
				}
			} catch (Exception ex) {
				Log.d(TAG,
						"Exception getting result: " + ex.getMessage());
			}
			return gift;
		}

		@Override
		protected void onPostExecute(String gift) {
			// Runs on the UI thread, so onGotGift can dismiss the dialog and start the next
			// activity.
			onGotGift(gift,senderFbId, deliveryStatus);
		}
	}

}
