/*
 * Loads one order's amount and status from the backend when opened, then lets the user send it to
 * the gateway with Pay now. GetAmountDue fills amountDue and enables Pay now only when something
 * is owed; MakePayment posts the order id with that amount and shows the outcome. Each click
 * disables Pay now, and only a failed payment enables it again. The progress bar and the message
 * view are shared by both tasks.
 */
package com.evvirel.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evvirel.android.R;
import com.evvirel.application.EvvirelApplication;
import com.evvirel.business.EvvirelCart;
import com.evvirel.constants.EvvirelConstants;
import com.evvirel.util.EvvirelUtilities;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Pays for one order (extra orderIdToPost): shows the amount due, read from the order the backend
 * holds, and hands the order to the payment gateway at EvvirelConstants.PAYMENT_URL. An order the
 * gateway does not pay stays unpaid and can be paid later from My Account or Gifts Sent.
 */
public class EvvirelPaymentActivity extends ActionBarActivity {

	private final String TAG = "EvvirelPaymentActivity";

	private EvvirelApplication application;
	/**
	 * Stays empty when the intent has no orderIdToPost; the order is then requested with an empty
	 * id.
	 */
	private String orderIdToPost = "";
	/**
	 * Written by GetAmountDue on its background thread and read by the Pay now click, which sends
	 * it as text, for example 499.0.
	 */
	private double amountDue = 0;
	private TextView payNow;
	private TextView paymentMessage;
	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payment);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setLogo(R.drawable.gz_logo);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		application = (EvvirelApplication) getApplication();
		if (getIntent().hasExtra("orderIdToPost")) {
			orderIdToPost = getIntent().getExtras().getString("orderIdToPost");
		}
		((TextView) findViewById(R.id.orderid)).setText("Order Id : " + orderIdToPost);
		TextView vRupeeSymbol = (TextView) findViewById(R.id.rupee_symbol);
		vRupeeSymbol.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Rupee.ttf"));
		vRupeeSymbol.setText("` ");
		payNow = (TextView) findViewById(R.id.payNow);
		paymentMessage = (TextView) findViewById(R.id.paymentMessage);
		progressBar = (ProgressBar) findViewById(R.id.paymentProgressBar);

		payNow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabling first stops a second tap from posting the payment again while
				// MakePayment runs.
				payNow.setEnabled(false);
				progressBar.setVisibility(View.VISIBLE);
				paymentMessage.setVisibility(View.GONE);
				new MakePayment().execute(orderIdToPost, String.valueOf(amountDue));
			}
		});

		// Offline, the bar is hidden and no amount is fetched, so the amount and Pay now stay as
		// the layout set them.
		if (EvvirelUtilities.isOnline(this)) {
			new GetAmountDue().execute(application.getEldCustId(), application.getEldAuthToken(), orderIdToPost);
		} else {
			progressBar.setVisibility(View.GONE);
			Toast.makeText(this, getString(R.string.net_unavble_toast), Toast.LENGTH_LONG).show();
		}
	}

	private void showMessage(String message, int colorId) {
		paymentMessage.setText(message);
		paymentMessage.setTextColor(getResources().getColor(colorId));
		paymentMessage.setVisibility(View.VISIBLE);
	}

	/**
	 * Reads the order with getGift; returns its order status, or -1 when it could not be read.
	 * The amount due is what the order's cart comes to.
	 */
	private class GetAmountDue extends AsyncTask<String, Void, Integer> {
		@Override
		protected Integer doInBackground(String... args) {
			// The customer id, token and order id go into the query string without encoding.
			String url = EvvirelConstants.SERVER_URL + "gifts/api.php?method=getGift&userid=" + args[0] + "&token=" + args[1]
					+ "&orders_id=" + args[2];
			try {
				String response = new DefaultHttpClient().execute(new HttpGet(url), new BasicResponseHandler());
				Log.d(TAG, "RAW RESPONSE: " + response);
				JSONObject jResp = new JSONObject(response);
				if (jResp.getString("status").equals("success")) {
					// The amount is the order cart's total with credits and vouchers applied,
					// clamped at zero; order_status defaults to 1 when missing, and a non-numeric
					// status throws and gives -1.
					amountDue = Math.max(0, new EvvirelCart(jResp.getString("gift")).getTotalPrice(true));
					return Integer.parseInt(jResp.optString("order_status", "1"));
				}
			} catch (Exception e) {
				Log.d(TAG, "Could not read the order: " + e.getMessage());
			}
			return -1;
		}

		@Override
		protected void onPostExecute(Integer orderStatus) {
			progressBar.setVisibility(View.GONE);
			// -1 covers a network error, a status other than success and unreadable JSON alike.
			if (orderStatus < 0) {
				showMessage(getString(R.string.unable_tofetch), R.color.tomato_dark_red);
				return;
			}
			((TextView) findViewById(R.id.orderAmount)).setText(Math.round(amountDue) + "");
			// Status 4 or higher, or nothing to pay, leaves Pay now disabled: 7 gets the cancelled
			// text, while for example status 5 or an amount of 0 gets the nothing-left text.
			if (orderStatus >= 4 || amountDue <= 0) {
				showMessage(orderStatus == 7 ? "This order was cancelled." : "There is nothing left to pay for this order.", R.color.leaf_green);
			} else {
				payNow.setEnabled(true);
			}
		}
	}

	/**
	 * Hands the order to the gateway; params are the order id and the amount. Returns the gateway's
	 * reply, or null when it could not be reached.
	 */
	private class MakePayment extends AsyncTask<String, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(String... args) {
			// The gateway gets the order id, amount, customer id and e-mail; no auth token is
			// sent.
			HttpPost httppost = new HttpPost(EvvirelConstants.PAYMENT_URL + "pay");
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("order_id", args[0]));
			nameValuePairs.add(new BasicNameValuePair("amount", args[1]));
			nameValuePairs.add(new BasicNameValuePair("customer_id", application.getEldCustId()));
			nameValuePairs.add(new BasicNameValuePair("email", application.getEldEmail()));
			try {
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				String response = new DefaultHttpClient().execute(httppost, new BasicResponseHandler());
				Log.d(TAG, "GATEWAY RESPONSE: " + response);
				return new JSONObject(response);
			} catch (Exception e) {
				Log.d(TAG, "Could not reach the payment gateway: " + e.getMessage());
				return null;
			}
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			progressBar.setVisibility(View.GONE);
			// Only a status of paid counts as success; any other status, an unreadable reply or no
			// reply is a failure.
			if (result != null && "paid".equals(result.optString("status"))) {
				showMessage("Thank you, your payment was received.", R.color.leaf_green);
				return;
			}
			// The gateway's message is appended when present; with no reply the text keeps only
			// the generic sentence.
			String reason = result == null ? "" : result.optString("message");
			showMessage("Your payment did not go through" + (reason.isEmpty() ? "." : ": " + reason + ".")
					+ " The order stays unpaid; you can pay for it later from My Account or Gifts Sent.", R.color.tomato_dark_red);
			payNow.setEnabled(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The Up button returns to an existing Home, clearing the screens above it, and leaves the
		// order as it stands.
		if (item.getItemId() == android.R.id.home) {
			Intent homeIntent = new Intent(this, EvvirelHomeActivity.class);
			homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(homeIntent);
			finish();
			return true;
		}
		return false;
	}
}
