/*
 * Edits the signed-in customer's display name and, when the checkbox is ticked, the password as
 * well, then reports the outcome in a dialog. The save button runs changePassword or
 * changeDisplayName, depending on the checkbox flag. Each method checks its fields and
 * connectivity, shows a progress dialog and starts ChangePasswordTask with the id, token and field
 * values. On a "success" status the task stores the new name in shared preferences. onPostExecute
 * then hands the result to onUpdateProfile, whose OK button reads that stored name back, returns
 * it to the caller with result code 45 and closes the screen.
 */
package com.evvirel.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Settings;
import com.evvirel.android.R;
import com.evvirel.application.EvvirelApplication;
import com.evvirel.constants.EvvirelConstants;
import com.evvirel.util.EvvirelUtilities;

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

public class EvvirelUpdateProfileActivity extends ActionBarActivity {

	private String name;
	private EditText account_name;
	private EditText old_password;
	private EditText new_password1;
	private EditText new_password2;
	// Set once the screen is destroyed; a request ending later has no window to show its result in.
	private boolean destroyed = false;
	private ProgressDialog progressDialog;
	private EvvirelApplication application = null;
	/**
	 * Written by the checkbox listener on the UI thread and read again inside
	 * ChangePasswordTask.doInBackground. The task's parameter layout must therefore match the
	 * value this flag has when the task runs.
	 */
	private Boolean isPasswordChangeSelected = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_evvirel_change_password);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setLogo(R.drawable.gz_logo);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);

		application = (EvvirelApplication) getApplication();

		account_name = (EditText)findViewById(R.id.account_name);
		old_password = (EditText)findViewById(R.id.old_password);
		new_password1 = (EditText)findViewById(R.id.new_password1);
		new_password2 = (EditText)findViewById(R.id.new_password2);

		TextView cancel_button = (TextView)findViewById(R.id.cancel_button);
		TextView save_button = (TextView)findViewById(R.id.save_button);
		CheckBox change_password = (CheckBox)findViewById(R.id.change_password_checkbox);
		
		change_password.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unticking hides the password fields with INVISIBLE rather than GONE, so they
				// keep their space in the layout and their typed text.
				if(isChecked) {
					old_password.setVisibility(View.VISIBLE);
					new_password1.setVisibility(View.VISIBLE);
					new_password2.setVisibility(View.VISIBLE);
					isPasswordChangeSelected = true;
				} else {
					old_password.setVisibility(View.INVISIBLE);
					new_password1.setVisibility(View.INVISIBLE);
					new_password2.setVisibility(View.INVISIBLE);
					isPasswordChangeSelected = false;
				}
			}
		});

		// Prefills the name field with the name held by the application object, so a plain save
		// resubmits the current name unchanged.
		account_name.setText(application.getEldCustName());

		save_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(isPasswordChangeSelected == true) {
					changePassword();
				} else {
					changeDisplayName();
				}
			}
		});

		cancel_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Only the home icon is consumed here. It opens the gift types screen and finishes this one,
	 * so no result is set on that path.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean eventConsumed;
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent giftTypesIntent = new Intent(this, EvvirelGiftTypesActivity.class);
			startActivity(giftTypesIntent);				
			finish();
			eventConsumed = true;
			break;
		default:
			eventConsumed = false;
		}
		return eventConsumed;
	}

	/**
	 * Sends three task parameters (id, token, name), which the task reads as params[0..2] when the
	 * password flag is false.
	 */
	public void changeDisplayName() {
		account_name.setError(null);

		name = account_name.getText().toString();

		if (TextUtils.isEmpty(name)) {
			account_name.setError(getString(R.string.error_field_required));
		} else {
			// The offline check happens before any dialog is shown, so no progress dialog is left
			// open when there is no network.
			if(EvvirelUtilities.isOnline(getApplicationContext())) {
				progressDialog = ProgressDialog.show(this,"",getString(R.string.updateprof_updating),true);
				ChangePasswordTask cp = new ChangePasswordTask();
				cp.execute(application.getEldCustId(), application.getEldAuthToken(), name);
			} else {
				Toast.makeText(getApplicationContext(),getString(R.string.net_unavble_toast),Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Sends six task parameters: id, token, name, old password and both copies of the new
	 * password.
	 */
	public void changePassword() {
		account_name.setError(null);
		old_password.setError(null);
		new_password1.setError(null);
		new_password2.setError(null);

		name = account_name.getText().toString();
		String oldpassword = old_password.getText().toString();
		String newpassword1 = new_password1.getText().toString();
		String newpassword2 = new_password2.getText().toString();

		boolean cancel = false;
		View focusView = null;

		// The name check stands apart from the password chain, so an empty name is flagged
		// alongside at most one password error.
		if (TextUtils.isEmpty(name)) {
			account_name.setError(getString(R.string.error_field_required));
			focusView = account_name;
			cancel = true;
		}
		// The password checks form an else-if chain, so only the first failing one is marked.
		// Focus goes to the last field flagged: with both name and old password empty, it lands on
		// old_password.
		if (TextUtils.isEmpty(oldpassword)) {
			old_password.setError(getString(R.string.error_field_required));
			focusView = old_password;
			cancel = true;
		} else if (TextUtils.isEmpty(newpassword1)) {
			new_password1.setError(getString(R.string.error_field_required));
			focusView = new_password1;
			cancel = true;
		} else if (newpassword1.length() < 7) {
			new_password1.setError(getString(R.string.error_invalid_password));
			focusView = new_password1;
			cancel = true;
		} else if(!newpassword1.equals(newpassword2)) {
			new_password2.setError(getString(R.string.error_password_mismatch));
			focusView = new_password2;
			cancel = true;
		}


		// focusView is non-null whenever cancel is true, because every branch that sets cancel
		// also sets focusView.
		if (cancel) {
			focusView.requestFocus();
		} else {
			if(EvvirelUtilities.isOnline(getApplicationContext())) {
				progressDialog = ProgressDialog.show(this,"",getString(R.string.updateprof_updating),true);
				ChangePasswordTask cp = new ChangePasswordTask();
				cp.execute(application.getEldCustId(),application.getEldAuthToken(),name,oldpassword,newpassword1,newpassword2);
			} else {
				Toast.makeText(getApplicationContext(),getString(R.string.net_unavble_toast),Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		destroyed = true;
	}

	/**
	 * Shows the same dialog layout for success and failure; only the message string changes.
	 */
	public void onUpdateProfile(Boolean status) {
		if(progressDialog != null) {
			progressDialog.dismiss();
		}

		DialogInterface.OnClickListener OKlistener = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The name is read back from preferences rather than from the field. After a
				// failed update this is the last name the task stored, or "" if none was ever
				// stored.
				SharedPreferences settings = getSharedPreferences("ELDPrefsFile", MODE_PRIVATE);
				Intent returnIntent = new Intent();
				String custName = settings.getString("eld_cust_name", "");
				application.setEldCustName(custName);
				returnIntent.putExtra("upCustName",custName);
				// Result code 45 is sent with upCustName whether the update succeeded or not, so
				// the caller must check the name itself.
				setResult(45,returnIntent);
				finish();
			}
		};

		String msg;
		if(status) {
			msg = getString(R.string.updateprof_update_succ);
		} else {
			msg = getString(R.string.updateprof_update_fail);
		}
		
		new AlertDialog.Builder(this).
		setPositiveButton("OK", OKlistener)
		.setTitle(getString(R.string.updateprof_title))
		.setMessage(msg)
		.show();
	}

	/**
	 * Returns true only when the server answers with a JSON object whose "status" equals
	 * "success". A null body, unparsable JSON, a missing status or any thrown exception all give
	 * false.
	 */
	private class ChangePasswordTask extends AsyncTask<String, Void, Boolean> {
		protected Boolean doInBackground(String... params) {
			Boolean returnstatus = false;
			String url = EvvirelConstants.SERVER_URL + "gifts/api.php";
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url);

			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("method","updateProfile"));
				nameValuePairs.add(new BasicNameValuePair("userid",params[0]));
				nameValuePairs.add(new BasicNameValuePair("token",params[1]));
				
				// Both branches send "name" from params[2]; the "change" field tells the server
				// whether the password fields are present.
				if(isPasswordChangeSelected) {
				//Change is true; set name; oldpassword; newpassword1; newpassword2
				nameValuePairs.add(new BasicNameValuePair("name",params[2]));
				nameValuePairs.add(new BasicNameValuePair("oldpassword",params[3]));
				nameValuePairs.add(new BasicNameValuePair("newpassword1",params[4]));
				nameValuePairs.add(new BasicNameValuePair("newpassword2",params[5]));
				nameValuePairs.add(new BasicNameValuePair("change","true"));
				} else {
				//Change is false; set name
				nameValuePairs.add(new BasicNameValuePair("name",params[2]));
				nameValuePairs.add(new BasicNameValuePair("change","false"));
				}

				// The form is URL-encoded, and BasicResponseHandler turns any non-2xx reply into
				// an exception, which the outer catch maps to false.
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				String responseBody = httpclient.execute(httppost, responseHandler);
				Log.i("password change ","response Body" + responseBody);
				if(responseBody == null) {
					returnstatus = false;
				} else {
					JSONObject object;
					try {
						// An unparsable body returns false at once and skips the preference writes
						// below.
						object = new JSONObject(responseBody);
					} catch (JSONException e) {
						return false;
					}
					try {
						String msg = object.getString("status");
						Log.i("cp ",msg);
						if(msg.equals("success")) {
							returnstatus = true;
							SharedPreferences settings = getSharedPreferences("ELDPrefsFile", MODE_PRIVATE);
							SharedPreferences.Editor editor = settings.edit();
							String oldCustNameArr = settings.getString("cust_name_arr",null);		
							// The first stored name is written with a trailing "|". Each later one
							// is appended with a trailing ",": after "Ann" and then "Bo" the value
							// is "Ann|Bo,".
							if(oldCustNameArr == null || oldCustNameArr.isEmpty()) {
								editor.putString("cust_name_arr",params[2]+"|");
							} else {
								editor.putString("cust_name_arr",(oldCustNameArr+params[2])+",");
							}
							// This key is what onUpdateProfile reads back, so the caller receives
							// the new name only after this commit.
							editor.putString("eld_cust_name", params[2]);
							editor.commit();
						}
					} catch(Exception e) {
						returnstatus = false;
					}
				}
			} catch (Exception e) {
				returnstatus = false;
			}
			return returnstatus;
		}

		/**
		 * Runs on the UI thread, so onUpdateProfile may touch views and dialogs directly.
		 */
		protected void onPostExecute(Boolean status) {
			// A screen destroyed meanwhile (e.g. rotated) has no window to show the result in
			if (!destroyed) {
				onUpdateProfile(status);
			}
		}
	}

	/**
	 * Each resume passes the app_id string resource to Settings.publishInstallAsync, which runs
	 * without blocking this thread.
	 */
	protected void onResume() {
		super.onResume();

		String appId = getString(R.string.app_id);
		Settings.publishInstallAsync(getApplicationContext(), appId);
	}
}
