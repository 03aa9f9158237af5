/*
 * Signs the user in with Google through a GoogleApiClient using the Plus API, registers that
 * person with the app's server, and then shows an editable profile form. onStart connects the
 * client. onConnectionFailed stores a resolvable failure, and once the sign-in button has been
 * tapped it launches the resolution; onActivityResult then reconnects. onConnected turns the
 * person into the userProfile JSON and starts GoogleRegistrationTask, whose success path saves the
 * account to shared preferences and the application object before displayGoogleProfile opens
 * either the gift-types screen or the form. When the intent's "action" extra is "logout", the
 * account is cleared and the activity finishes instead.
 */
package com.evvirel.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.evvirel.android.R;
import com.evvirel.application.EvvirelApplication;
import com.evvirel.bean.EvvirelContact;
import com.evvirel.bean.EvvirelUser;
import com.evvirel.constants.EvvirelConstants;
import com.evvirel.dao.DataBaseHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener and as both connection listeners of the client, so every sign-in
 * event comes back into the methods below on the main thread.
 */
public class EvvirelGoogleConnectActivity extends Activity implements
		View.OnClickListener, GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	private static final String TAG = "EvvirelGoogleConnectActivity";

	/**
	 * Request code given to startResolutionForResult; onActivityResult ignores results that carry
	 * any other code.
	 */
	private static final int RC_SIGN_IN = 0;
	// Profile pic image size in pixels
	private static final int PROFILE_PIC_SIZE = 400;
	/**
	 * Shown in UpdateUserProfile's onPreExecute and dismissed in its onPostExecute.
	 */
	ProgressDialog progressDialog;
	private GoogleApiClient mGoogleApiClient;
	/**
	 * True while a resolution activity is open, so further failure callbacks neither replace
	 * mConnectionResult nor launch a second resolution; cleared in onActivityResult or when
	 * launching fails.
	 */
	private boolean mIntentInProgress;

	/**
	 * Set by a tap on the sign-in button and cleared on connect or on a non-OK resolution result;
	 * while false, failures are only stored, so no account chooser opens until the user asks.
	 */
	private boolean mSignInClicked;
	/**
	 * Copied from the server's "user_exists" flag by GoogleRegistrationTask; displayGoogleProfile
	 * uses it to choose between the home screen and the form.
	 */
	private boolean userExists = false;
	private boolean hasContacts = false;

	/**
	 * Last resolvable failure; while it is null, resolveSignInError does nothing.
	 */
	private ConnectionResult mConnectionResult;

	private SignInButton btnSignIn;
	private ProgressBar contactsProgressBar;

	/**
	 * Stays "login" unless the starting intent overrides it; only the value "logout" changes the
	 * flow.
	 */
	String action = "login";
	/**
	 * JSON text built in getProfileInformation; it is empty until then, and onConnected relies on
	 * that to fetch and register once.
	 */
	String userProfile = "";

	private EvvirelApplication application;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_google);

		application = (EvvirelApplication) getApplication();
		Intent intent = getIntent();
		// Without the extra, action keeps its "login" default.
		if(intent.hasExtra("action"))
			action = intent.getExtras().getString("action");
		
		btnSignIn = (SignInButton) findViewById(R.id.btn_sign_in);


		// Button click listeners
		btnSignIn.setOnClickListener(this);
		
		Log.d(TAG,"action="+action);


		// Initializing google plus api client
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).addApi(Plus.API)
				.addScope(Plus.SCOPE_PLUS_LOGIN).build();

		// Hides the button so logout mode never offers sign-in.
		if(action.equals("logout"))
		{
			btnSignIn.setVisibility(View.GONE);
			signOutFromGplus();
		}
		
	}


	@Override
	protected void onStart() {
		super.onStart();
		
		// The outcome arrives later in onConnected or onConnectionFailed.
		mGoogleApiClient.connect();
	}


	@Override
	protected void onStop() {
		super.onStop();
		if (mGoogleApiClient.isConnected()) {
			mGoogleApiClient.disconnect();
		}
	}

	/**
	 * Method to resolve any signin errors
	 * */
	private void resolveSignInError() {
		// Sets the flag before launching, so a failure callback that arrives meanwhile cannot
		// start a second resolution. If the intent cannot be sent, the flag is cleared and the
		// client reconnects, which yields a fresh failure result to store.
		if (mConnectionResult != null && mConnectionResult.hasResolution()) {
			try {
				mIntentInProgress = true;
				mConnectionResult.startResolutionForResult(this, RC_SIGN_IN);
			} catch (IntentSender.SendIntentException e) {
				mIntentInProgress = false;
				mGoogleApiClient.connect();
			}
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		if (!result.hasResolution()) {
			GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), this,
					0).show();
			return;
		}

		if (!mIntentInProgress) {
			// Store the ConnectionResult for later usage
			mConnectionResult = result;

			if (mSignInClicked) {
				// The user has already clicked 'sign-in' so we attempt to
				// resolve all
				// errors until the user is signed in, or they cancel.
				resolveSignInError();
			}
		}

	}

	/**
	 * A non-OK result, such as the user cancelling, clears mSignInClicked so the next failure is
	 * stored but not auto-resolved. The client always reconnects unless it is already connecting,
	 * which lets a successful resolution end in onConnected.
	 */
	protected void onActivityResult(int requestCode, int responseCode,
			Intent intent) {
		if (requestCode == RC_SIGN_IN) {
			if (responseCode != RESULT_OK) {
				mSignInClicked = false;
			}

			mIntentInProgress = false;

			if (!mGoogleApiClient.isConnecting()) {
				mGoogleApiClient.connect();
			}
		}
	}

	@Override
	public void onConnected(Bundle arg0) {
		mSignInClicked = false;
		
		
		if(!action.equals("logout")){
			// A reconnect after a stop (userProfile already read) registers no second time
			if (userProfile.isEmpty())
				getProfileInformation();
			updateUI(true);
		}else
		{
			// Logout mode reaches this point after onStart's connect, when signOutFromGplus can
			// run.
			signOutFromGplus();
		}
	}

	/**
	 * Updating the UI, showing/hiding the sign-in button
	 * */
	private void updateUI(boolean isSignedIn) {
		if (isSignedIn) {
			btnSignIn.setVisibility(View.GONE);
		} else {
			btnSignIn.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Fetching user's information name, email, profile pic
	 * */
	private void getProfileInformation() {
		try {
			if (Plus.PeopleApi.getCurrentPerson(mGoogleApiClient) != null) {
				Person currentPerson = Plus.PeopleApi
						.getCurrentPerson(mGoogleApiClient);
				String personName = currentPerson.getDisplayName();
				int genderVal = currentPerson.getGender();
				String gender = "";
				// Gender code 0 maps to "male" and every other value maps to "female";
				// displayGoogleProfile later reads this string back.
				if (genderVal == 0)
					gender = "male";
				else
					gender = "female";
				String id= currentPerson.getId();
				String nickName = currentPerson.getNickname();
				String personPhotoUrl = currentPerson.getImage().getUrl();
				String personGooglePlusProfile = currentPerson.getUrl();
				String email = Plus.AccountApi.getAccountName(mGoogleApiClient);

				Log.e(TAG, "Name: " + personName + ", plusProfile: "
						+ personGooglePlusProfile + ", email: " + email
						+ ", Image: " + personPhotoUrl);

				JSONObject profileObj = new JSONObject();

				profileObj.put("name", personName);
				profileObj.put("email", email);
				profileObj.put("given_name", nickName);
				profileObj.put("gender", gender);
				profileObj.put("id", id);

				userProfile = profileObj.toString();
				String ppStr = personPhotoUrl.substring(0,personPhotoUrl.length() - 2);
				String profilePic = ppStr + PROFILE_PIC_SIZE;

			// The task reads these values by position: email, display name as first name, empty
			// last name, numeric gender code as text, empty date of birth, and the email again as
			// google_id.
			new GoogleRegistrationTask().execute(email, personName, "", genderVal
			 			+ "", "", email);

			} else {
				Toast.makeText(getApplicationContext(),
						"Person information is null", Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Downloads the contacts feed as JSON, replaces the locally stored rows of type google, and
	 * posts the kept contacts to the server's addGoogleContacts method. It makes blocking HTTP
	 * calls, so it must run off the main thread; any exception is only logged, so rows that were
	 * already deleted or inserted stay that way.
	 */
	private void updateGoogleContacts(String userId, String token)
	{
		 Log.d(TAG, "UPDATE GOOGLE CONTACTS");
		JSONObject jsonObject = null;
		JSONArray myContacts = new JSONArray();

		DataBaseHelper myDbHelper = new DataBaseHelper(this);
		BasicResponseHandler responseHandler = null;
		String responseBody = "";
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		try {
			HttpClient httpclient = new DefaultHttpClient();
			
			HttpGet request = new HttpGet("https://www.google.com/m8/feeds/contacts/default/thin?alt=json&max-results=9999");
			String TOKEN ="";
			Log.d(TAG,"TOKEN=" + TOKEN);
			request.addHeader("Content-length", "0");
            request.addHeader("Authorization","OAuth " + TOKEN);
            
            Log.d(TAG,"REQUEST: " + request.getURI() + " ");

			responseHandler = new BasicResponseHandler();
			responseBody = httpclient.execute(request, responseHandler);
			Log.d(TAG, "RAW RESPONSE: " + responseBody);
			try {
				myDbHelper.openDataBase();
				// The delete runs only after the download has succeeded, so a failed request keeps
				// the old rows.
				String sql = "delete from contacts where type = 'google'";
				myDbHelper.exec(sql);
			} catch (Exception ex) {
				ex.printStackTrace();
				myDbHelper.close();
			}

			JSONObject jsonResponse = new JSONObject(responseBody);
			JSONObject feed = (JSONObject) jsonResponse.get("feed");
			// getJSONArray throws when "entry" is missing, and that ends the method in the outer
			// catch after the delete.
			JSONArray entries = feed.getJSONArray("entry");
			int nlen = entries.length();
			contactsProgressBar.setMax(nlen);
			for (int i = 0; i < nlen; i++) {

				JSONObject myContact = new JSONObject();
				myContact.put("type", "google");

				
				JSONObject entry = entries.getJSONObject(i);
				JSONObject title = entry.getJSONObject("title");

				String name = "";
				
				// The title's "$t" value is the display name; when it is empty, name stays "".
				if (title.getString("$t") != null
						&& title.getString("$t").length() > 0) {
					if (title.has("$t"))
						name = title.getString("$t");
						Log.d(TAG,"NAME: " + name);

				}
				// Only the first address is used. An entry with no "gd$email" key throws and ends
				// the whole loop.
				JSONArray emails = entry.getJSONArray("gd$email");
				String email = "";
				if (emails.length() > 0) {
					email = emails.getJSONObject(0).getString("address");
					myContact.put("email", email);
					
					if (name.isEmpty())
						myContact.put("name", email);
					else
						myContact.put("name", name);

				}
			
				// Only contacts with both a name and an email are stored and sent, and the email
				// also serves as the id.
				if(!name.isEmpty() && !email.isEmpty()){	
					myContact.put("bday", "");
					myContact.put("phone", "");
					myContact.put("id", email);
					myDbHelper.insertContact(myContact);
					myContacts.put(myContact);
				}	
				
			}
			// With no contact kept, no request is sent.
			if(myContacts.length() > 0)
			{
				String url = EvvirelConstants.SERVER_URL + "gifts/api.php";
				DefaultHttpClient postClient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(url);		
				// The value is URL-encoded here and again by UrlEncodedFormEntity, so after its
				// normal form decoding the server still receives it in encoded form.
				String encodedContacts = URLEncoder.encode(myContacts.toString(),
						"UTF-8");
				nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("method",
						"addGoogleContacts"));
				nameValuePairs.add(new BasicNameValuePair("usercontacts",
						encodedContacts));
				nameValuePairs.add(new BasicNameValuePair("userid", userId));
				nameValuePairs.add(new BasicNameValuePair("token", token));

				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				responseHandler = new BasicResponseHandler();
				// Execute HTTP Post Request

				responseBody = postClient
						.execute(httppost, responseHandler);
				 Log.d(TAG, "ADD GOOGLE RAW RESPONSE: " + responseBody);
				jsonObject = new JSONObject(responseBody);

				String msg = jsonObject.getString("status");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, "EXCEPTION=" + e.getMessage());
		}

	}

	/**
	 * Button on click listener
	 * */
	@Override
	public void onClick(View v) {
		// Only the sign-in button is routed here.
		switch (v.getId()) {
		case R.id.btn_sign_in:
			// Signin button clicked
			signInWithGplus();
			break;
		}
	}

	/**
	 * Sign-in into google
	 * */
	private void signInWithGplus() {
		// Taps are ignored while connecting. If no failure is stored yet, nothing opens now, but
		// the flag makes the next onConnectionFailed resolve it.
		if (!mGoogleApiClient.isConnecting()) {
			mSignInClicked = true;
			resolveSignInError();
		}
	}

	/**
	 * Sign-out from google
	 * */
	private void signOutFromGplus() {
		// Runs only when connected. Clearing the default account makes the next connect ask for an
		// account again, and the disconnect and connect apply that. The starting intent is
		// returned with result code 37 before finishing.
		if (mGoogleApiClient.isConnected()) {
			Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
			mGoogleApiClient.disconnect();
			mGoogleApiClient.connect();
            Intent intent = getIntent();
            setResult(37,intent);            
            finish();
		}
	}

	/**
	 * Revoking access from google
	 * */
	private void revokeGplusAccess() {
		// Clears the default account and revokes the grant; the callback then reconnects and shows
		// the sign-in button again.
		if (mGoogleApiClient.isConnected()) {
			Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
			Plus.AccountApi.revokeAccessAndDisconnect(mGoogleApiClient)
					.setResultCallback(new ResultCallback<Status>() {
						@Override
						public void onResult(Status arg0) {
							Log.e(TAG, "User access revoked!");
							mGoogleApiClient.connect();
							updateUI(false);
						}

					});
		}
	}

	@Override
	public void onConnectionSuspended(int arg0) {
		mGoogleApiClient.connect();
	}


	/**
	 * Saves the account fields to the "ELDPrefsFile" preferences and copies them to the
	 * application object before displayGoogleProfile, which reads the id and token back from
	 * there. The cart's customer and its sender contact both take the same customer id.
	 */
	private void onGoogleRegistrationSuccess(EvvirelUser eu) {
		SharedPreferences settings = getSharedPreferences("ELDPrefsFile",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString("eld_uemail", eu.getCustEmail());
		editor.putString("eld_cust_id", eu.getCustId());
		editor.putString("eld_auth_token", eu.getCustAuthToken());
		editor.putString("eld_cust_name", eu.getCustName());
		// The name is stored with a trailing comma, so "Ann" becomes "Ann,".
		editor.putString("cust_name_arr", eu.getCustName() + ",");
		editor.putString("cust_phn_no", eu.getPhoneNo());
		editor.commit();

		application.setEldCustId(eu.getCustId());
		application.setEldCustName(eu.getCustName());
		application.setEldAuthToken(eu.getCustAuthToken());
		application.setEldEmail(eu.getCustEmail());

		Log.i(TAG, "Evvirel User Registered Email : " + eu.getCustEmail());
		application.setEvvirelUser(eu);
		application.getEvvirelMenuManager().init();
		application.getEvvirelCart().setCustId(eu.getCustId());
		EvvirelContact sender = new EvvirelContact(eu.getCustId(),
				eu.getCustName(), "", "sender", "", "");
		sender.setElId(eu.getCustId());

		application.getEvvirelCart().setSender(sender);

		displayGoogleProfile(userProfile, application.getEldCustId(), application.getEldAuthToken());

    }

   
	/**
	 * A "failure" from validation opens the profile form. Any other result shows the
	 * account-in-use dialog, whose OK button clears the application's stored fb token and id and
	 * then finishes.
	 */
	private void afterValidatingUser(String result) {
		if (result.equals("failure"))
		{
			displayGoogleProfile(userProfile, application.getEldCustId(), application.getEldAuthToken());
		}
		else {
			new AlertDialog.Builder(this)
					.setTitle("User Exists")
					.setMessage(
							"You can't connect to Google as This Google account is already in use on EvviRel.")
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									application.setFbAccessToken("");
									application.setFbId("");
									dialog.cancel();
									finish();
								}
							}).show();
		}
	}

	
	/**
	 * Posts the edited profile to the server's googleConnect method with the user id and token. On
	 * a "success" status the menu manager is told the account is connected; the activity finishes
	 * either way.
	 */
	private void updateEvvirelWithGoogleProfile(final String userid, final String token,
			final String userProfile) {

		 Log.d(TAG, "UPDATE GOOGLE PROFILE");
		class UpdateUserProfile extends AsyncTask<String, Void, String> {
			@Override
			protected void onPreExecute() {
				// Kept in the field so onPostExecute can dismiss it.
				progressDialog = ProgressDialog.show(EvvirelGoogleConnectActivity.this,
						"", "Please wait..");
			}

			@Override
			protected String doInBackground(String... params) {
				String result = "success";
				try {
					String url = EvvirelConstants.SERVER_URL + "gifts/api.php";
					DefaultHttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(url);
					
					String encodedUserProfile = URLEncoder.encode(
							userProfile, "UTF-8");

					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("method",
							"googleConnect"));
					nameValuePairs.add(new BasicNameValuePair(
							"userprofile", encodedUserProfile));
					nameValuePairs.add(new BasicNameValuePair("userid",
							userid));
					nameValuePairs.add(new BasicNameValuePair("token",
							token));
					httppost.setEntity(new UrlEncodedFormEntity(
							nameValuePairs));

					// Execute HTTP Post Request
					ResponseHandler<String> responseHandler = new BasicResponseHandler();
					String responseBody = httpclient.execute(httppost,
							responseHandler);
					// BasicResponseHandler throws for HTTP status 300 and above, and the catch
					// turns that into "failure".
					if (responseBody == null) {
						result = "failure";
					} else {
						Log.d(TAG, "RAW RESPONSE: " + responseBody);
						JSONObject jsonObject = new JSONObject(responseBody);
						String msg = jsonObject.getString("status");
						if (msg.equals("success")) {
							// This local variable shadows the field but holds the same application
							// object.
							EvvirelApplication application = (EvvirelApplication) getApplication();
							application.getEvvirelMenuManager()
									.googleConnected(true);
						} else {
							result = "failure";
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
					result = "failure";
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				progressDialog.dismiss();
				finish();
			}
		}

		// No parameters are passed; the task uses the captured final arguments.
		new UpdateUserProfile().execute();

	}

	// AsyncTask registering the Google user with the server
	public class GoogleRegistrationTask extends AsyncTask<String, Void, String> {
		private String mEmail;
		private String aToken = "";

		private String custId = "";
		private String custFirstName = "";
		private String custLastName = "";
		private String custName = "";
		private String gender;
		private String dob = "";
		private String googleId;
		private String type = "";
		private String phnNo = "";
		private String failMsg = "";
		private String gcmRegId = "";

		@SuppressLint("NewApi")
		@Override
		protected String doInBackground(String... params) {
			String result = "success";

			String url = EvvirelConstants.SERVER_URL + "gifts/api.php";
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url);
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("method",
						"userGoogleRegister"));

				// Parameters are positional; passing fewer than six throws inside the try, and the
				// task returns "failure".
				mEmail = params[0];
				custFirstName = params[1];
				custLastName = params[2];
				gender = params[3];
				dob = params[4];
				googleId = params[5];
				nameValuePairs.add(new BasicNameValuePair("email", mEmail));
				nameValuePairs.add(new BasicNameValuePair("first_name",
						custFirstName));
				nameValuePairs.add(new BasicNameValuePair("last_name",
						custLastName));
				nameValuePairs.add(new BasicNameValuePair("dob", dob));
				nameValuePairs.add(new BasicNameValuePair("gender", gender));
				nameValuePairs.add(new BasicNameValuePair("google_id", googleId));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				// Execute HTTP Post Request
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				String responseBody = httpclient
						.execute(httppost, responseHandler);
				if (responseBody == null) {
					result = "failure";
				} else {
					Log.d(TAG, "Google Registeration RESPONSE: "
							+ responseBody);
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(responseBody);
					} catch (JSONException e) {
						Log.d(TAG, "Error parsing data " + e.toString());
						// Returns directly, skipping the status handling below.
						return "failure";
					}

					try {
						String msg = jsonObject.getString("status");

						if (msg.equals("success")) {
							aToken = jsonObject.getString("authToken");
							custId = jsonObject.getString("custId");
							custName = jsonObject.getString("custName");
							// This writes the activity field from the background thread; it is
							// read later on the main thread in displayGoogleProfile, which
							// onPostExecute reaches.
							userExists = jsonObject.getBoolean("user_exists");
							hasContacts = jsonObject.getBoolean("has_contacts");
							SharedPreferences settings = getSharedPreferences(
									"ELDPrefsFile", MODE_PRIVATE);
							SharedPreferences.Editor editor = settings.edit();
							editor.putString("gcmRegId", gcmRegId);
							editor.putBoolean("eld_is_fb_on", true);
							editor.commit();

							result = "success";

						} else {
							result = "failure";
							failMsg = jsonObject.getString("message");
							type = jsonObject.getString("type");

						}

					} catch (Exception ex) {
						Log.d(TAG, "Exception getting result: " + ex.getMessage());
						result = "failure";
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				result = "failure";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String success) {
			// Capitalizes only the first letter, so "ann lee" becomes "Ann lee". On failure it
			// shows a toast and finishes with result code 35.
			if (success.equals("success")) {

				EvvirelUser eu = new EvvirelUser(custId, mEmail, aToken);
				if (!custName.isEmpty())
					custName = Character.toUpperCase(custName.charAt(0))
							+ custName.substring(1);
				eu.setCustName(custName);
				eu.setPhoneNo(phnNo);
				onGoogleRegistrationSuccess(eu);
			} else {
				Toast.makeText(getApplicationContext(),
						"Sorry Google Login failed. Try again",
						Toast.LENGTH_LONG).show();
				Intent intent = getIntent();
	            setResult(35,intent);
	            finish();
			}
		}

	}

	/**
	 * Asks the server's validateGoogleRegisteration method whether a Google id is registered,
	 * sending the current customer id and token.
	 */
	private class ValidateUserAsync extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			String result = "success";

			String url = EvvirelConstants.SERVER_URL + "gifts/api.php";
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url);
			String googleId = params[0];
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("method",
						"validateGoogleRegisteration"));
				nameValuePairs.add(new BasicNameValuePair("userid", application
						.getEldCustId()));
				nameValuePairs.add(new BasicNameValuePair("token", application
						.getEldAuthToken()));
				nameValuePairs.add(new BasicNameValuePair("google_id", googleId));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				// Execute HTTP Post Request
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				String responseBody = httpclient
						.execute(httppost, responseHandler);
				if (responseBody == null) {
					result = "failure";
				} else {
					Log.d(TAG, "GET REGISt USER  RESPONSE: " + responseBody);
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(responseBody);
					} catch (JSONException e) {
						Log.d(TAG, "Error parsing data " + e.toString());
						return "failure";
					}

					try {
						String msg = jsonObject.getString("status");
						// This is read before the status check, so a response without
						// "hasContacts" throws and counts as "failure" even when the status is
						// success.
						hasContacts = jsonObject.getBoolean("hasContacts");
						Log.d(TAG," HAS CONTACTS="+hasContacts);
						if (msg.equals("success")) {
							result = "success";
						} else {
							result = "failure";
						}

					} catch (Exception ex) {
						ex.printStackTrace();
						result = "failure";
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				result = "failure";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the main thread, where showing the dialog or swapping the layout is allowed.
			afterValidatingUser(result);
		}
	}

		/**
		 * Background Async task to load user profile picture from url
		 * */
		private class LoadProfileImage extends AsyncTask<String, Void, Bitmap> {
			ImageView bmImage;

			public LoadProfileImage(ImageView bmImage) {
				this.bmImage = bmImage;
			}

			@Override
			protected Bitmap doInBackground(String... urls) {
				String urldisplay = urls[0];
				Bitmap mIcon11 = null;
				try {
					InputStream in = new java.net.URL(urldisplay).openStream();
					mIcon11 = BitmapFactory.decodeStream(in);
				} catch (Exception e) {
					Log.e("Error", e.getMessage());
					e.printStackTrace();
				}
				return mIcon11;
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				bmImage.setImageBitmap(result);
			}
		}
		
		/**
		 * An existing user goes to the gift-types screen and this activity finishes. Otherwise the
		 * layout is swapped for the form, prefilled from userProfile, and the confirm button sends
		 * the edited JSON through updateEvvirelWithGoogleProfile.
		 */
		private void displayGoogleProfile(String userProfile, final String userid, final String token) {
			 Log.d(TAG,"display Google Profile");

			if (userExists) {
				Intent homeIntent = new Intent(this,
						EvvirelGiftTypesActivity.class);
				startActivity(homeIntent);
				finish();
			} else {
				setContentView(R.layout.google_profile);

				try {
					final JSONObject googleJSON = new JSONObject(userProfile);
					
					final EditText name = (EditText) findViewById(R.id.name);
					final EditText email = (EditText) findViewById(R.id.contactEmail);
					
					final EditText phoneNumber = (EditText) findViewById(R.id.contactPhone);
					
					final RadioButton men = (RadioButton) findViewById(R.id.men);
					final RadioButton women = (RadioButton) findViewById(R.id.women);

					TextView confirm = (TextView) findViewById(R.id.confirm);
					
					// The listener is attached before the fields are read, so a missing key below
					// still leaves a working confirm button.
					confirm.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Save Changes in jsonobject
							try {
								googleJSON.put("name", name.getText().toString());
								googleJSON.put("email", email.getText().toString());
								// Gender is saved as the checked button's label text, not as the
								// original "male" or "female" value.
								if(men.isChecked())
									googleJSON.put("gender", men.getText().toString());
								else
									googleJSON.put("gender", women.getText().toString());
								// Adds a phone key that the original profile did not have.
								googleJSON.put("phone", phoneNumber.getText().toString());
							} catch (JSONException e) {
								e.printStackTrace();
							}

							String profileJSON = googleJSON.toString();
							updateEvvirelWithGoogleProfile(userid,token,profileJSON);
						}
					});
					
					String fname = googleJSON.getString("name");
					String userEmail = googleJSON.getString("email");
					String gender = googleJSON.getString("gender");
					
					name.setText(fname);
					email.setText(userEmail);
					// Any value other than "male", ignoring case, checks the women button.
					if(gender.equalsIgnoreCase("male"))
						men.setChecked(true);
					else
						women.setChecked(true);
					
					
				} catch (JSONException e) {
					e.printStackTrace();
				}

				
			}
		}
	
}
