/*
 * Shows the gift-swap recipient for an order and forwards that order to the summary screen.
 * onCreate reads the order id, binds the views and shows whatever recipient the application's cart
 * already holds. Only when that cart has no recipient does it start GetGift, which asks the server
 * for the saved swap off the main thread and passes the raw string to updateRecipientDetails. That
 * method replaces the application's cart and redraws through displayRecipient, which always reads
 * from the cart rather than from the recipient field. The progressDialog field is shared: GetGift
 * opens it and updateRecipientDetails closes it.
 */
package com.evvirel.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.facebook.Settings;
import com.evvirel.android.R;
import com.evvirel.application.EvvirelApplication;
import com.evvirel.bean.EvvirelContact;
import com.evvirel.business.EvvirelCart;
import com.evvirel.constants.EvvirelConstants;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the recipient of a gift swap for the order id passed as "orderId" and then hands that
 * order id on to the order summary screen.
 */
public class EvvirelSwapRecipientDetailsActivity extends ActionBarActivity {
	private  EvvirelApplication application;
	private TextView proceedSwap;

	private ImageView recipientImage;
	private TextView recipientName;
	private TextView recipientPhone;
	private TextView recipientEmail;
	private EditText recipientStreetAddress;
	private EditText recipientCity;
	private EditText recipientPostcode;
	private EditText recipientState;
	private EvvirelContact recipient = null;
	/**
	 * Stays "" when no "orderId" extra arrives, and "" is then sent both to the server query and
	 * to the summary screen.
	 */
	private String swappingOrderId = "";
	private String giftCode = "";
	private Dialog dialog;
	private ProgressDialog progressDialog;
	private GetGift getGift;
	
	
	private final String TAG = "EvvirelSwapRecipientDetailsActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_evvirel_swap_recipient_details);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setLogo(R.drawable.gz_logo);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		if (getIntent().getExtras()!= null) {
			if(getIntent().getExtras().containsKey("orderId")){
				if (!getIntent().getExtras().isEmpty()){			
					swappingOrderId = getIntent().getExtras().getString("orderId");
					Log.d(TAG, "Swapping OrderId="+swappingOrderId);
				}
			}
		} 
			
		application = (EvvirelApplication)getApplication();
		proceedSwap = (TextView) findViewById(R.id.proceed_swap);
		
		recipientImage = (ImageView) findViewById(R.id.contactImageView);
		recipientName = (TextView) findViewById(R.id.contactName);
		recipientPhone = (TextView) findViewById(R.id.contactPhone);
		recipientEmail = (TextView) findViewById(R.id.contactEmail);
		recipientStreetAddress = (EditText) findViewById(R.id.contactStreetAddress);
		recipientCity = (EditText) findViewById(R.id.contactCity);
		recipientPostcode = (EditText) findViewById(R.id.contactPostcode);
		recipientState = (EditText) findViewById(R.id.contactState);
		
		// get recipient details
		recipient = application.getEvvirelCart().getRecipient();
		if(recipient == null){
			Log.d(TAG, "Appication is null");
			// The task is kept in getGift so onDestroy can cancel it; the arguments must stay in
			// the order customer id, token, order id, because doInBackground reads them as
			// params[0], params[1] and params[2].
			getGift = new GetGift();
			getGift.execute(application.getEldCustId(), application.getEldAuthToken(),
					   swappingOrderId);
		}
		
		// Runs before any fetch finishes, so the screen first shows the placeholders ("Empty"
		// name, blank fields) and is drawn again once updateRecipientDetails receives a result.
		displayRecipient();
		
		proceedSwap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent swapOrder = new Intent(EvvirelSwapRecipientDetailsActivity.this, EvvirelOrderSummaryActivity.class);
				// the order summary activity will fetch details from the saved swap
				swapOrder.putExtra("orderIdFromSwapRecipient",swappingOrderId);
				startActivity(swapOrder);
				// Finishing here keeps this screen out of the back stack, so Back from the summary
				// does not return to it.
				finish();
			}
		});
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			 Intent giftTypesIntent = new Intent(this, EvvirelGiftTypesActivity.class);
			 startActivity(giftTypesIntent);
			 finish();
			break;
		
		default:
			// Unhandled items return false so other handlers can still process them.
			retVal = false;
			break;
		}
		return retVal;
	}
	
	/**
	 * Runs on the main thread with the raw saved swap string; an empty string leaves the
	 * application's cart as it is.
	 */
	private void updateRecipientDetails(String gift) {
		Log.d(TAG, "Updating recipient");
		// Dismissed before the empty check so the dialog closes even when the fetch failed or
		// found no saved swap.
		if (progressDialog!=null)
		progressDialog.dismiss();
	
		if (gift.isEmpty()) {
			return;
		}
		EvvirelCart receivedGifts = new EvvirelCart(gift);
		recipient = receivedGifts.getRecipient();
		// The recipient is first written into the cart the application currently holds, and then
		// the whole cart is replaced by the one parsed from the server string; displayRecipient
		// reads from whatever cart the application holds after that.
		application.getEvvirelCart().setRecipient(recipient);
		application.setEvvirelCart(receivedGifts);
		displayRecipient();
	}

	
	public void displayRecipient(){
		// Every view is reset first so that a second draw, after a fetch, leaves nothing from an
		// earlier recipient on screen.
		recipientImage.setImageResource(R.drawable.ic_contact_picture);
		recipientName.setText("Empty");
		recipientPhone.setText("");
		recipientEmail.setText("");
		recipientStreetAddress.setText("");
		recipientCity.setText("");
		recipientPostcode.setText("");
		recipientState.setText("");
		
		// Reads from the cart rather than trusting the field, so both onCreate and
		// updateRecipientDetails go through the same source.
		recipient = application.getEvvirelCart().getRecipient();
		if (recipient!=null) {
			recipientName.setText("Name :" + recipient.getName());
			
			if(recipient.getType().equals("fb")){
				// Only "fb" contacts get a remote picture: the Graph API picture URL is built from
				// the contact id and the stored access token and loaded by UrlImageViewHelper;
				// every other type keeps the built-in contact picture.
				String imageUrl = "https://graph.facebook.com/"+recipient.getId()+"/picture?type=normal&access_token="+application.getFbAccessToken();
				UrlImageViewHelper.setUrlDrawable(recipientImage, imageUrl);
			} else{
				recipientImage.setImageResource(R.drawable.ic_contact_picture);
			}
			
			// Each getter must return a non-null string, since isEmpty is called on it; an empty
			// value leaves the cleared view blank.
			if(!recipient.getPhone().isEmpty())
			recipientPhone.setText("Phone : " + recipient.getPhone());
			
			if(!recipient.getEmail().isEmpty())
			recipientEmail.setText("Email : "+ recipient.getEmail());
			
			if(!recipient.getStreetAddress().isEmpty())
				recipientStreetAddress.setText(recipient.getStreetAddress());
			
			if(!recipient.getCity().isEmpty())
				recipientCity.setText(recipient.getCity());
			
			if(!recipient.getPincode().isEmpty())
			recipientPostcode.setText(recipient.getPincode());
			
			if(!recipient.getState().isEmpty())
			recipientState.setText(recipient.getState());
		}
		
	}
	
	
	
	private class GetGift extends AsyncTask<String, Void, String>  {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The indeterminate dialog is stored in the activity's field so updateRecipientDetails
			// can dismiss it from onPostExecute.
			progressDialog = ProgressDialog.show(EvvirelSwapRecipientDetailsActivity.this, "",getString(R.string.fetchng_det), true);
		}
		
	
		@Override
		protected String doInBackground(String... params) {
		
			String gift = "";
			String URL =
					EvvirelConstants.SERVER_URL + "gifts/gift_api.php?method=getSavedSwapOrder";
			// Values are appended exactly as passed, with no URL encoding, and sent as query
			// parameters of a POST with no body.
			URL += "&userid="+params[0];
			URL += "&token="+params[1];
			URL+="&original_order_id="+params[2];

			Log.d(TAG, "Fetching saved swap for order="+params[2]);
			HttpClient httpclient = new DefaultHttpClient(); 
			HttpPost httppost = new HttpPost(URL);
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			try {
				// BasicResponseHandler returns the body for a 2xx status and throws for 300 or
				// above; that exception, like a network failure, reaches the outer catch and the
				// method returns "".
				String responseBody = httpclient.execute(httppost, responseHandler);
				Log.d(TAG, "RAW RESPONSE gift:"+responseBody);
				if (responseBody != null){
					JSONObject jsonObject = null;
					try {
						jsonObject = new JSONObject(responseBody);
					} catch (JSONException e2) {
						return gift;
					}
					try{
						// A missing status key throws and ends in the inner catch. Example:
						// {"status":"success","saved_swap":"x"} returns "x", while a null or
						// absent saved_swap, or any other status, returns "".
						if(jsonObject.get("status").equals("success")){
							Log.d(TAG, "succes");
							if (jsonObject.has("saved_swap")){
								if (!jsonObject.isNull("saved_swap")){
									Log.d(TAG, "saved_swap found");
									gift = jsonObject.getString("saved_swap");
								}
							}
						}
					}catch (Exception e) {
						return gift;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return gift;

		}

		@Override
		protected void onPostExecute(String gift) {
			super.onPostExecute(gift);
			Log.d("GetGift asynk from swap receipient",gift);
			// onPostExecute runs on the main thread, so the views can be updated directly from
			// here.
			updateRecipientDetails(gift);
		}

	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// a fetch still running ends here, before its result can reach the views released below
		if (getGift != null) {
			getGift.cancel(true);
		}
		application = null;
		proceedSwap = null;
		recipientImage = null;
		recipientName = null;
		recipientPhone = null;
		recipientEmail = null;
		recipientStreetAddress = null;
		recipientCity = null;
		recipientPostcode = null;
		recipientState = null;
		recipient = null;
	}
	
	@Override
	protected void onResume() {		
		super.onResume();
		// Reports the app install to Facebook through its SDK, using the app_id string resource,
		// each time the screen resumes.
		Settings.publishInstallAsync(getApplicationContext(), getString(R.string.app_id));
		 		
	}


}
