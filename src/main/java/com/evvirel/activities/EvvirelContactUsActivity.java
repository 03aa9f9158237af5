/*
 * Runs the contact screen: the shown phone number and email address open confirm dialogs that
 * start a call or a mail chooser, and a form posts the user's address and message to the server.
 * The send button validates both fields, shows a spinner and starts ContactUsAsynTask, which posts
 * off the main thread and hands "success" or "failure" to onContactMsg on the UI thread.
 * progressDialog is the state shared across that round trip: set when a send starts, dismissed by
 * onContactMsg or onDestroy. The screen finishes itself whenever it is paused.
 */
package com.evvirel.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Settings;
import com.evvirel.android.R;
import com.evvirel.application.EvvirelActionBarUtil;
import com.evvirel.application.EvvirelApplication;
import com.evvirel.application.EvvirelMenuManager;
import com.evvirel.constants.EvvirelConstants;
import com.evvirel.util.EvvirelUtilities;
import com.evvirel.util.ValidatorUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class EvvirelContactUsActivity extends ActionBarActivity {
	private TextView tvPhoneNo;
	private TextView tvEmailid;
	private EditText etEmailId;
	private EditText etSendMsg;
	/**
	 * Null until onCreateOptionsMenu runs, which is why onResume checks it before refreshing the
	 * cart count.
	 */
	private MenuItem cartMenuItem;
	/**
	 * Set in onCreate from getApplication(); it supplies the menu manager, the cart and the
	 * customer id and auth token sent with each message.
	 */
	private EvvirelApplication application = null;
	private EvvirelMenuManager emm = null;
	private MenuItem searchMenuItem;
	private MenuItem options;
	/**
	 * Stays null until the first send; both onContactMsg and onDestroy check for null before
	 * dismissing it.
	 */
	private ProgressDialog progressDialog;
	public static final String TAG="EvvirelContactUs";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_us);
		Button sendButton;
		Button clearButton;
		Button closeButton;
		
		application = (EvvirelApplication) getApplication();
		ActionBar actionBar = getSupportActionBar();
		actionBar.setLogo(R.drawable.gz_logo);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		
		emm = application.getEvvirelMenuManager();
		// The menu manager comes from the application object and is shared between screens, so
		// each screen sets itself as its context here and again in onResume.
		emm.setContext(EvvirelContactUsActivity.this);
		
		tvPhoneNo = (TextView) findViewById(R.id.tvPhoneNo);
		tvEmailid = (TextView) findViewById(R.id.tvEmailId);
		etEmailId = (EditText) findViewById(R.id.etEmailId);
		etSendMsg = (EditText) findViewById(R.id.etSendMsg);
		sendButton = (Button) findViewById(R.id.btnSend);
		clearButton = (Button) findViewById(R.id.btnClear);
		closeButton = (Button) findViewById(R.id.btnClose);
		
		// Click Listener to make a phone call
		tvPhoneNo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View avs) {
				Log.i(TAG, "phone call");
				AlertDialog.Builder builder = new AlertDialog.Builder(
						EvvirelContactUsActivity.this);
				builder.setCancelable(true);
				builder.setTitle(getString(R.string.contactus_callus));
				builder.setInverseBackgroundForced(true);
				builder.setPositiveButton("Call",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// ACTION_CALL places the call directly rather than opening the
								// dialer with the number filled in.
								Intent phoneIntent = new Intent(Intent.ACTION_CALL);
								String phoneNo=tvPhoneNo.getText().toString().trim();
								// The number is the on-screen text, trimmed, behind a tel: scheme,
								// e.g. " 555 0100 " becomes tel:555 0100.
								phoneIntent.setData(Uri.parse("tel:" +phoneNo));
								try {
									startActivity(phoneIntent);
									// The screen closes only when the call activity starts; if
									// none handles the intent, the toast shows and the screen
									// stays open.
									finish();
									Log.i("Finished making a call...", "");
								} catch (android.content.ActivityNotFoundException anf) {
									Toast.makeText(EvvirelContactUsActivity.this,getString(R.string.contactus_callfaild_toast),Toast.LENGTH_LONG).show();
								}
							}
						});
				builder.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
		
		// click listener for email intent from email text view
		tvEmailid.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {			
				Log.i(TAG, "email clicked");
				AlertDialog.Builder builder = new AlertDialog.Builder(
						EvvirelContactUsActivity.this);
				builder.setCancelable(true);
				builder.setTitle(getString(R.string.contactus_sendemail));
				builder.setInverseBackgroundForced(true);
				builder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String emailId = tvEmailid.getText().toString().trim();
						//Intent to send email
						final Intent email = new Intent(Intent.ACTION_SEND);
						// EXTRA_EMAIL takes an array of addresses; the message/rfc822 type makes
						// the chooser offer apps that handle mail.
						email.putExtra(Intent.EXTRA_EMAIL,new String[] { emailId });
						email.setType("message/rfc822");
						try {
							startActivity(Intent.createChooser(email,getString(R.string.contactus_choosemail)));
							Log.i("email  sent...", "");
						} catch (android.content.ActivityNotFoundException anf) {
							Toast.makeText(EvvirelContactUsActivity.this,getString(R.string.contactus_callfaild_toast),
											Toast.LENGTH_LONG).show();
						}

					}
				});
				builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int which) {
						dialog.dismiss();
					}
				});

				AlertDialog alert = builder.create();
				alert.show();

			}
		});
		
		//Send button on click for sending the user email ID and msg
		sendButton.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			public void onClick(View v) {
				// The address typed by the user becomes the recipient and the address shown on
				// screen the sender; they are passed to the task as sender, message, recipient,
				// matching params[0], params[1] and params[2].
				String email = etEmailId.getText().toString();
				String msg=etSendMsg.getText().toString();
				String sender=tvEmailid.getText().toString();

				// Validation does not stop at the first problem; cancel collects failures so an
				// empty message and a bad address both get their errors marked at once.
				boolean cancel = false;
				if (EvvirelUtilities.isOnline(getApplicationContext())) {
					// Check for a valid email address.
					if (email.isEmpty()) {
						etEmailId.setError(getString(R.string.contactus_email_error));
						cancel = true;
					} else if (!ValidatorUtils.isValidMailId(email,"^[_A-Za-z0-9-\\+]+"+"(\\.[_A-Za-z0-9-]+)*"
									+ "@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*"+ "(\\.[A-Za-z]{2,})$")) {
						etEmailId.setError(getString(R.string.contactus_validemail_error));
						cancel = true;
					}
					if (msg.isEmpty()) {
						etSendMsg.setError(getString(R.string.contactus_msg_error));
						cancel = true;
					}
					if (!cancel) {
						if (EvvirelUtilities.isOnline(getApplicationContext())) {
							// The indeterminate spinner is not cancelable and stays up until
							// onContactMsg runs or the screen is destroyed.
							progressDialog = ProgressDialog.show(
									EvvirelContactUsActivity.this, "",getString(R.string.contactus_sendingmsg),true);

							ContactUsAsynTask cntUs = new ContactUsAsynTask(application.getEldCustId(),
									application.getEldAuthToken(),true);
							cntUs.execute(sender,msg,email);
						}
						else
						{
							Toast.makeText(
									EvvirelContactUsActivity.this,
									getString(R.string.net_unavble_toast),
									Toast.LENGTH_LONG).show();
						}						
					}

				} else {
					Toast.makeText(EvvirelContactUsActivity.this,getString(R.string.net_unavble_toast), Toast.LENGTH_LONG).show();
				}
			}
		});
		
		//onclick listener for clear button: clears email id and message
		clearButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// setError(null) also clears the error marks left by a failed validation.
				etEmailId.setText(null);
				etSendMsg.setText(null);
				etEmailId.setError(null);
				etSendMsg.setError(null);
			}
		});
		
		//onclick listener for close button
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

	}
	//track back to finish 
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reports the install to the Facebook SDK with the app id string on every resume; it runs
		// asynchronously, so it does not hold up the UI.
		Settings.publishInstallAsync(getApplicationContext(),getString(R.string.app_id));
		emm.setContext(EvvirelContactUsActivity.this);
		// The cart count can change on other screens, so the badge is redrawn from the cart each
		// time this screen resumes once the menu exists.
		if (cartMenuItem != null && application != null) {
			TextView tv = (TextView) MenuItemCompat.getActionView(cartMenuItem).findViewById(R.id.cartMenu);
			tv.setText(String.valueOf(application.
							getEvvirelCart().getQuantity()));
			
			
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Any pause, including opening the call screen or the mail chooser, ends this screen, so
		// coming back never returns to it.
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A send still running when the screen closes reports to onContactMsg later; its spinner
		// goes with this screen's window.
		if (progressDialog != null)
			progressDialog.dismiss();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(com.evvirel.android.R.menu.activity_home, menu);
		// Kept so onResume can later update the cart count shown in this item's action view.
		cartMenuItem = menu.findItem(R.id.cart);	
		EvvirelActionBarUtil actionUtil = new EvvirelActionBarUtil(this);
		actionUtil.init();				
		// The cart quantity passed here sets the initial badge; onResume keeps it current
		// afterwards.
		actionUtil.setActionMenu(menu,true,false, application.getEvvirelCart().getQuantity(),"");
		return true;
	
	}
	// opens the cart screen
	public void showCart() {
		Intent cart = new Intent(this, EvvirelViewCartActivity.class);
		startActivity(cart);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		// The home icon opens the gift types screen and closes this one rather than going back.
		case android.R.id.home:
			Intent giftTypesIntent = new Intent(EvvirelContactUsActivity.this,
					EvvirelGiftTypesActivity.class);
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
			// Returning false lets the framework handle items not listed above.
			handled = false;
			break;
		}
		return handled;
	}

	/********* Handling the displayed message from webservice *****************/
	public void onContactMsg(String status) {
		// The task only ever reports "success" or "failure"; on success the fields are cleared, on
		// failure they keep their text so the user can send again.
		if (progressDialog != null)
			progressDialog.dismiss();
		String msg;
		if (status.equalsIgnoreCase("success")) {
			etEmailId.setText(null);
			etSendMsg.setText(null);
			msg=getString(R.string.contactus_msg_toast);
		}
		else
		{
			msg=getString(R.string.contactus_msgfaild_toast);
		}
		Toast.makeText(EvvirelContactUsActivity.this, msg,
				Toast.LENGTH_LONG).show();

	}

	/**
	 * Posts the message to the server on a background thread and returns "success" or "failure" to
	 * onPostExecute; the user id and token are fixed when the task is built.
	 */
	private class ContactUsAsynTask extends AsyncTask<String, Void, String> {
		private String userid;
		private String token;

		public ContactUsAsynTask(String userId, String authToken,Boolean flag) {
			userid = userId;
			token = authToken;
		}

		@Override
		protected String doInBackground(String... params) {

			// Every branch below overwrites this, so the initial value never reaches the caller.
			String response = "success";
			Log.i(TAG, params[0]+" "+ params[1]+" "+ params[2]);
			try {
				JSONObject jObj = new JSONObject();
				jObj.put("sender", params[0]);
				jObj.put("message", params[1]);
				jObj.put("recipient", params[2]);
				
				// The server receives a JSON array holding one object with sender, message and
				// recipient keys.
				JSONArray contactUs = new JSONArray();
				contactUs.put(jObj);
				String method = "contactUs";
				String url = EvvirelConstants.SERVER_URL + "gifts/service_api.php";
				Log.i(TAG, "url="+url+" "+method);
				// Http client to set the url,post values and fetch post response
				DefaultHttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(url);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("method", method));
				//encoding the string 
				String encodedContactUS = URLEncoder.encode(
						contactUs.toString(), "UTF-8");
				Log.i(TAG,"contactsfeed="+ encodedContactUS);
				nameValuePairs.add(new BasicNameValuePair("contactsfeed",
						encodedContactUS));
				nameValuePairs.add(new BasicNameValuePair("userid", userid));
				nameValuePairs.add(new BasicNameValuePair("token", token));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				BasicResponseHandler responseHandler = new BasicResponseHandler();
				// BasicResponseHandler returns the body as text for a 2xx reply and null when the
				// reply has no body, which the null check below treats as failure.
				String responseBody = httpclient.execute(httppost,responseHandler);
				//Checking the response is null 
				if (responseBody == null) {
					response = "failure";
				} else {
					Log.d(TAG,"RAW RESPONSE: " + responseBody);
					JSONObject jsonResponse = new JSONObject(responseBody);
					// get the status from response
					String status = jsonResponse.getString("status");
					if (status.equals("success"))
						response = "success";
					else {
						response = "failure";
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				// Every exception from building, sending or parsing the request, including a
				// non-2xx status that BasicResponseHandler turns into an exception, ends here, and
				// the caller then gets "failure", so the user sees the failed toast and the fields
				// are kept.
				response = "failure";
			}

			return response;
			
		}

		// Displaying the message on post execute
		@Override
		protected void onPostExecute(String status) {
			// onPostExecute runs on the UI thread, so onContactMsg can dismiss the dialog and
			// touch views directly.
			onContactMsg(status);

		}
	}

}
