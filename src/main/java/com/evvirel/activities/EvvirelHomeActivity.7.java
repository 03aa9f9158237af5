package com.evvirel.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.appillary.urlimageviewer.UrlImageViewCallback;
import com.appillary.urlimageviewer.UrlImageViewer;
import com.flurry.android.FlurryAgent;
import com.evvirel.android.R;
import com.evvirel.application.EvvirelActionBarUtil;
import com.evvirel.application.EvvirelApplication;
import com.evvirel.application.EvvirelMenuManager;
import com.evvirel.bean.EvvirelCoupon;
import com.evvirel.bean.EvvirelUpcomingHolidays;
import com.evvirel.dao.DataBaseHelper;
import com.google.android.gms.analytics.GoogleAnalytics;
import java.util.ArrayList;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EvvirelHomeActivity extends ActionBarActivity {

	private ActionBarDrawerToggle mDrawerToggle;
	private FetchHolidaysAsyncTask fhdAsyncTask = null;
	private EvvirelMenuManager emm = null;

	private EvvirelApplication application;

	private String custId = "";
	private String custAuthToken = "";

	ProgressDialog progressDialog;
	private ArrayList<EvvirelCoupon> couponList = new ArrayList<EvvirelCoupon>();
	private LinearLayout promoLayout, promoLayout2;

	private MenuItem cartMenuItem;

	// for swap flow
	private String swappingOrderId = "";
	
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.voice_btn:
			promptSpeechInput();
			return true;
		case R.id.options:
			emm.displayOptions();
			return true;
		case android.R.id.home:
			return true;
		}
		

		return false;
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggle
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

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

		if (!link_url.isEmpty()) {
			promo_iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					View promoWinView = getLayoutInflater().inflate(
							R.layout.popup_webiew, null);
					WebView pop_web = (WebView) promoWinView
							.findViewById(R.id.popup_web);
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
		final ImageView promo_iv = (ImageView) findViewById(R.id.promo_banner);
		String PROMO_URL = "http://www.shop.example/gifts/images/promo_images/"
				+ picture_iden;
		Log.d("EvvirelHomeActivity", "PROMO_URL" + PROMO_URL);
		
		UrlImageViewer.setUrlDrawable(promo_iv, PROMO_URL, R.drawable.gz_logo,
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
		final ImageView promo_iv = (ImageView) findViewById(R.id.promo_banner2);
		String PROMO_URL = "http://www.shop.example/gifts/images/promo_images/"
				+ picture_iden;
		Log.d("EvvirelHomeActivity", "PROMO_URL" + PROMO_URL);

		UrlImageViewer.setUrlDrawable(promo_iv, PROMO_URL, R.drawable.gz_logo,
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

	private void onRemoveCart(String result) {
		// if cart is removed successfully then proceed
		progressDialog.dismiss();
		if (result.equals("success")) {
			
			application.setSwapItemCount(0);
			
			invalidateOptionsMenu();
		}

	}


	@Override
	protected void onStart() {
		super.onStart();
		// Added GA to each Activity
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		// Start FLurry after GA
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");

	}
	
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

		String url = "";

		@Override
		protected String doInBackground(String... userid) {
			url = "http://www.shop.example/gifts/shop_api.php?method=removeSwapCartItems&userid="
					+ userid[0]
					+ "&token="
					+ userid[1]
					+ "&orders_id="
					+ swappingOrderId + "&clear_cart=true";
			// keep the auth token out of the log
			Log.d("EvvirelHomeActivity", "URL: " + url.replace("&token=" + userid[1], "&token=***"));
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

	private class GetAllFriendsTask extends AsyncTask<String, Void, String> {

		private String method = "";
		private Activity activity;

		public GetAllFriendsTask(Activity activity) {
			this.activity = activity;
		}

		@Override
		protected String doInBackground(String... params) {
			String url = "http://www.shop.example/gifts/shop_api.php?method=getAllContacts&userid="
					+ custId + "&token=" + custAuthToken;

			String success = "failure";
			// keep the auth token out of the log
			Log.d("EvvirelHomeActivity", "GET ALL CONTACTS URL=" + url.replace("&token=" + custAuthToken, "&token=***"));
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
						if (len > 0) {
							for (int i = 0; i < len; i++) {
								myContact = new JSONObject();
								JSONObject data = allContacts.getJSONObject(i);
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



	private class GetCouponSummary extends
			AsyncTask<String, Void, ArrayList<EvvirelCoupon>> {

		@Override
		protected ArrayList<EvvirelCoupon> doInBackground(String... params) {

			String url = "http://www.shop.example/gifts/shop_api.php?method=getAllCoupons"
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
					if (o.has("mycoupons") && !o.isNull("mycoupons")) {
						JSONArray coupon_list = o.getJSONArray("mycoupons");

						// return a coupon object with details

						if (coupon_list.length() > 0) {

							for (int i = 0; i < coupon_list.length(); i++) {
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
			ArrayList<EvvirelUpcomingHolidays> holidaysList = new ArrayList<EvvirelUpcomingHolidays>();

			String httpUrl = "http://www.shop.example/gifts/shop_api.php?method=getUpcomingHolidays&userid="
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
					Object obj = jObj.get("results");
					responseArray = (JSONArray) obj;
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
			fhdAsyncTask = null;
		}

		@Override
		protected void onCancelled() {
			fhdAsyncTask = null;
		}
	}
}
