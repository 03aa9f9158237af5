/*
 * Collects credentials in one form that switches between sign-in and registration, checks them on
 * the device, then posts them off the main thread and sends the user onward. attemptLogin
 * validates the fields and starts LoginTask only when every check passes and the device is online.
 * LoginTask runs the request in doInBackground and reports back in onPostExecute, which calls
 * onLoginSuccess or onLoginFailure on the main thread. The register flag read in onCreate is
 * shared by the layout, the validation and the request, so it decides which fields are shown,
 * required and sent.
 */
package com.evvirel.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evvirel.android.R;
import com.evvirel.application.EvvirelApplication;
import com.evvirel.application.EvvirelMenuManager;
import com.evvirel.bean.EvvirelContact;
import com.evvirel.bean.EvvirelUser;
import com.evvirel.business.EvvirelCart;
import com.evvirel.constants.EvvirelConstants;
import com.evvirel.util.EvvirelUtilities;
import com.evvirel.util.ValidatorUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in with e-mail and password, or registration (name, e-mail, phone, password) when started
 * with register=true. On success the session is kept, then showActivity="account" opens My
 * Account, showGiftSend opens the gift types above Home, a caller waiting for a result gets 2,
 * and otherwise Home opens. Back gives the caller 3.
 */
public class EvvirelLoginActivity extends ActionBarActivity {

	private static final String TAG = "EvvirelLoginActivity";

	private EvvirelApplication application;
	/**
	 * Read once from the launching intent; false means sign-in, so name and phone are hidden, not
	 * checked and not sent.
	 */
	private boolean register = false;
	private EditText etName, etEmail, etPhone, etPassword;
	private TextView errorText;
	/**
	 * Shown by attemptLogin and dismissed in LoginTask.onPostExecute, whether the request
	 * succeeded or not.
	 */
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		application = (EvvirelApplication) getApplication();
		register = getIntent().getBooleanExtra("register", false);

		etName = (EditText) findViewById(R.id.login_name);
		etEmail = (EditText) findViewById(R.id.login_email);
		etPhone = (EditText) findViewById(R.id.login_phone);
		etPassword = (EditText) findViewById(R.id.login_password);
		errorText = (TextView) findViewById(R.id.login_error);
		Button submit = (Button) findViewById(R.id.login_submit);
		TextView forgot = (TextView) findViewById(R.id.login_forgot);

		// Registration reuses the sign-in layout: it relabels the title and button and drops the
		// forgot-password link, while sign-in hides the two registration-only fields.
		if (register) {
			((TextView) findViewById(R.id.login_title)).setText(getString(R.string.login_register_title));
			submit.setText(getString(R.string.login_register));
			forgot.setVisibility(View.GONE);
		} else {
			etName.setVisibility(View.GONE);
			etPhone.setVisibility(View.GONE);
		}

		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attemptLogin();
			}
		});

		forgot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(EvvirelLoginActivity.this, EvvirelForgotPasswordActivity.class));
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Result code 3 tells a caller waiting for a result that the user left without signing in;
		// it has to be set before super.onBackPressed finishes the activity to be delivered.
		setResult(3, getIntent());
		super.onBackPressed();
	}

	/**
	 * Every check runs even after one fails, so each bad field gets its own error at once; for
	 * example an empty password and a malformed e-mail mark both fields. Nothing is sent while
	 * cancel is true, and offline only a toast shows and no dialog opens.
	 */
	public void attemptLogin() {
		errorText.setVisibility(View.GONE);
		// E-mail, name and phone are trimmed, but the password is taken as typed, so leading or
		// trailing spaces stay part of it.
		String name = etName.getText().toString().trim();
		String email = etEmail.getText().toString().trim();
		String phone = etPhone.getText().toString().trim();
		String password = etPassword.getText().toString();
		boolean cancel = false;

		if (TextUtils.isEmpty(password)) {
			etPassword.setError(getString(R.string.error_field_required));
			cancel = true;
		}
		if (TextUtils.isEmpty(email)) {
			etEmail.setError(getString(R.string.error_field_required));
			cancel = true;
		} else if (!ValidatorUtils.isValidMailId(email, "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")) {
			etEmail.setError(getString(R.string.error_invalid_email));
			cancel = true;
		}
		// Phone and name are required only in registration mode.
		if (register && TextUtils.isEmpty(phone)) {
			etPhone.setError(getString(R.string.error_field_required));
			cancel = true;
		}
		if (register && TextUtils.isEmpty(name)) {
			etName.setError(getString(R.string.error_field_required));
			cancel = true;
		}

		if (!cancel) {
			if (EvvirelUtilities.isOnline(getApplicationContext())) {
				progressDialog = ProgressDialog.show(EvvirelLoginActivity.this, "", getString(R.string.login_progress), true);
				// Parameters go in the order LoginTask reads them: email, password, name, phone;
				// name and phone are passed in sign-in mode too but sent only when register is
				// set.
				new LoginTask().execute(email, password, name, phone);
			} else {
				Toast.makeText(getApplicationContext(), getString(R.string.net_unavble_toast), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Keeps the session the way EvvirelGoogleConnectActivity.onGoogleRegistrationSuccess does.
	 */
	private void onLoginSuccess(EvvirelUser eu) {
		// These keys in ELDPrefsFile keep the session across launches; cust_name_arr gets the name
		// followed by a comma.
		SharedPreferences settings = getSharedPreferences("ELDPrefsFile", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString("eld_uemail", eu.getCustEmail());
		editor.putString("eld_cust_id", eu.getCustId());
		editor.putString("eld_auth_token", eu.getCustAuthToken());
		editor.putString("eld_cust_name", eu.getCustName());
		editor.putString("cust_name_arr", eu.getCustName() + ",");
		editor.putString("cust_phn_no", eu.getPhoneNo());
		// commit writes synchronously, so the values are stored before the next screen starts.
		editor.commit();

		// The application fields hold the same session in memory for the screens opened next.
		application.setEldCustId(eu.getCustId());
		application.setEldCustName(eu.getCustName());
		application.setEldAuthToken(eu.getCustAuthToken());
		application.setEldEmail(eu.getCustEmail());
		application.setEvvirelUser(eu);

		// Reached from the launcher, no screen has made the menu manager or the cart yet.
		if (application.getEvvirelMenuManager() == null) {
			application.setEvvirelMenuManager(new EvvirelMenuManager(this));
		}
		if (application.getEvvirelCart() == null) {
			application.setEvvirelCart(new EvvirelCart());
		}
		// init runs on every sign-in, whether the manager is new or reused; the cart then takes
		// the signed-in customer id and a sender contact built from the same user.
		application.getEvvirelMenuManager().init();
		application.getEvvirelCart().setCustId(eu.getCustId());
		EvvirelContact sender = new EvvirelContact(eu.getCustId(), eu.getCustName(), "", "sender", "", "");
		sender.setElId(eu.getCustId());
		application.getEvvirelCart().setSender(sender);

		Intent intent = getIntent();
		// Result 2 is set before any branch, so a caller waiting for a result still receives it
		// when another screen is started; finish at the end delivers it.
		setResult(2, intent);
		if ("account".equals(intent.getStringExtra("showActivity"))) {
			startActivity(new Intent(this, EvvirelMyAccountActivity.class));
		} else if (intent.getBooleanExtra("showGiftSend", false)) {
			// Home goes under the gift types: the summary's confirm returns to it for the gift status.
			startActivities(new Intent[] { new Intent(this, EvvirelHomeActivity.class), new Intent(this, EvvirelGiftTypesActivity.class) });
		} else if (getCallingActivity() == null) {
			// Home opens only when nothing called this screen for a result and neither target
			// screen was asked for.
			startActivity(new Intent(this, EvvirelHomeActivity.class));
		}
		finish();
	}

	private void onLoginFailure(String message) {
		errorText.setText(message);
		errorText.setVisibility(View.VISIBLE);
	}

	// Posts userLogin, or userRegister in registration mode; both answer like userGoogleRegister.
	private class LoginTask extends AsyncTask<String, Void, String> {
		/**
		 * Filled by doInBackground and read by onPostExecute on the main thread; the empty
		 * defaults stay when the reply is a failure.
		 */
		private String mEmail, aToken = "", custId = "", custName = "", phnNo = "";
		/**
		 * Holds the server's message for a status other than success; it stays empty when the
		 * request or parsing failed, and onPostExecute then falls back to the login_failed text.
		 */
		private String failMsg = "";

		@Override
		protected String doInBackground(String... params) {
			mEmail = params[0];
			String url = EvvirelConstants.SERVER_URL + "gifts/api.php";
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url);
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				// The same form carries the registration fields when register is set; the body is
				// URL-encoded as UTF-8.
				nameValuePairs.add(new BasicNameValuePair("method", register ? "userRegister" : "userLogin"));
				nameValuePairs.add(new BasicNameValuePair("email", mEmail));
				nameValuePairs.add(new BasicNameValuePair("password", params[1]));
				if (register) {
					nameValuePairs.add(new BasicNameValuePair("first_name", params[2]));
					nameValuePairs.add(new BasicNameValuePair("phone", params[3]));
				}
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				String responseBody = httpclient.execute(httppost, responseHandler);
				Log.d(TAG, "LOGIN RESPONSE: " + responseBody);
				JSONObject jsonObject = new JSONObject(responseBody);
				// On success all four fields must be present, since getString throws JSONException
				// for a missing key and the task then reports failure.
				if (jsonObject.getString("status").equals("success")) {
					aToken = jsonObject.getString("authToken");
					custId = jsonObject.getString("custId");
					custName = jsonObject.getString("custName");
					phnNo = jsonObject.getString("phone");
					return "success";
				}
				// A missing message also throws here and leaves failMsg empty.
				failMsg = jsonObject.getString("message");
			} catch (JSONException e) {
				Log.d(TAG, "Error parsing data " + e.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "failure";
		}

		@Override
		protected void onPostExecute(String result) {
			if (progressDialog != null)
				progressDialog.dismiss();
			if (result.equals("success")) {
				EvvirelUser eu = new EvvirelUser(custId, mEmail, aToken);
				// The first letter of the name is upper-cased, so a name such as sam becomes Sam.
				custName = Character.toUpperCase(custName.charAt(0)) + custName.substring(1);
				eu.setCustName(custName);
				eu.setPhoneNo(phnNo);
				onLoginSuccess(eu);
			} else {
				onLoginFailure(failMsg.isEmpty() ? getString(R.string.login_failed) : failMsg);
			}
		}
	}
}
