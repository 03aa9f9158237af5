/*
 * Shows a form that either creates a new contact or edits an existing one, chosen by the boolean
 * "addContact" intent extra, then saves the result to the server and mirrors it into the local
 * contacts table. onCreate finds the views and calls addContact or editContact, and each installs
 * its own save handler with its own validation; edit mode reads the contact held on the
 * application object. A save starts one of two background tasks. Each builds a one-element JSON
 * array, POSTs it as a form with user id and token, and on a "success" status replaces the
 * matching local row. Results come back through onContactSaved, whose OK button finishes with code
 * 15 after an add and 17 after an edit.
 */
package com.evvirel.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import android.widget.Toast;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.facebook.Settings;
import com.evvirel.android.R;
import com.evvirel.application.EvvirelApplication;
import com.evvirel.bean.EvvirelContact;
import com.evvirel.business.OnDateSelected;
import com.evvirel.constants.EvvirelConstants;
import com.evvirel.dao.DataBaseHelper;
import com.evvirel.util.DatePickerFragment;
import com.evvirel.util.EvvirelUtilities;
import com.evvirel.util.ValidatorUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class EvvirelEditContactActivity extends ActionBarActivity implements OnDateSelected {
	public static final String TAG = "EvvirelEditContactActivity";
	private EvvirelApplication application;
	private EditText contactName;
	private EditText contactEmail;
	private EditText contactPhone;
	private TextView contactBday;
	private TextView contactType;
	/**
	 * The contact being edited, taken from the application in editContact; UpdateContactAsynTask
	 * reads its type to pick the server method on the edit path, and it stays null in add mode.
	 */
	private EvvirelContact contact;
	/**
	 * Shown when a save request starts and dismissed in onContactSaved, or in the failure branch
	 * of UpdateExistingContactAsynTask.
	 */
	private ProgressDialog progressDialog;
	private TextView ecSave;
	/**
	 * Set only in addContact, so it stays false in edit mode; onContactSaved uses it to choose
	 * result code 15 or 17.
	 */
	private boolean isAdd;
	/**
	 * Epoch millis of the picked birthday, set by OnDateSelected; only the add path copies it into
	 * the new contact, and it stays 0 if no date was picked.
	 */
	private long birthdayTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_contact);
		application = (EvvirelApplication) this.getApplication();

		ActionBar actionBar = getSupportActionBar();
		actionBar.setLogo(R.drawable.gz_logo);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
         
		contactName = (EditText) findViewById(R.id.contactName);
		contactEmail = (EditText) findViewById(R.id.contactEmail);
		contactPhone = (EditText) findViewById(R.id.contactPhone);
		contactBday = (TextView) findViewById(R.id.contactBday);
		contactType = (TextView) findViewById(R.id.contactType);
		ecSave = (TextView) findViewById(R.id.ecSave);
		TextView ecBack = (TextView) findViewById(R.id.ecBack);
		// Add mode needs the extra to be both present and true; an absent or false extra falls
		// through to edit mode, which requires a contact on the application object.
		if (getIntent().hasExtra("addContact") && getIntent().getExtras().getBoolean("addContact")) {
			addContact();
		} else {
			editContact();
		}
		ecBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Repeats the same test so the caller gets 15 from an add screen and 17 from an
				// edit screen, with the launching intent handed back as the result data.
				if (getIntent().hasExtra("addContact") && getIntent().getExtras().getBoolean("addContact")) {
					setResult(15, getIntent());
				} else {
					setResult(17, getIntent());
				}
				finish();
			}
		});
	}

	@SuppressLint("NewApi")
	public void addContact() {
		// getExtras is non-null here because onCreate calls this only after hasExtra returned
		// true.
		isAdd = getIntent().getExtras().getBoolean("addContact");
		ImageView contactImageView = (ImageView) findViewById(R.id.contactImageView);
		// A new contact has no picture; INVISIBLE hides the image but keeps its space in the
		// layout.
		contactImageView.setVisibility(View.INVISIBLE);
		contactType.setText("Evvirel Contact");
		contactType.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		contactBday.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				DatePickerFragment dateFragment = new DatePickerFragment();
				dateFragment.show(getSupportFragmentManager(), "datePicker");
			}
		});
		ecSave.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			public void onClick(View arg0) {
				// Checks run in order and stop at the first failure: a name is required, then at
				// least one of email or phone, then the email must match the pattern before
				// anything is sent.
				if (contactName.getText().toString().isEmpty()) {
					Toast.makeText(EvvirelEditContactActivity.this, getString(R.string.editcontact_name_toast),
							Toast.LENGTH_LONG).show();
				} else if (contactEmail.getText().toString().isEmpty() && contactPhone.getText().toString().isEmpty()) {
					Toast.makeText(EvvirelEditContactActivity.this, getString(R.string.editcontact_email_toast),
							Toast.LENGTH_LONG).show();
				} else if (!(ValidatorUtils.isValidMailId(contactEmail.getText().toString(),
						"^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$"))) {
					Toast.makeText(EvvirelEditContactActivity.this, getString(R.string.editcontact_valideml_toast),
							Toast.LENGTH_LONG).show();
				} else if (contactEmail.getText().toString().isEmpty()) {
					Toast.makeText(EvvirelEditContactActivity.this, getString(R.string.editcontact_email_toast),
							Toast.LENGTH_LONG).show();
				} else {
					// The network check comes before the progress dialog, so no dialog is left
					// showing when no request is started.
					if (EvvirelUtilities.isOnline(getApplicationContext())) {
						progressDialog = ProgressDialog.show(EvvirelEditContactActivity.this, "", "Adding contact...",
								true);
						// The email is used as both id and email and the type is fixed to
						// "evvirel", so after a successful save the local delete matches on id
						// equal to that email.
						EvvirelContact c = new EvvirelContact(contactEmail.getText().toString(), contactName
								.getText().toString(), contactEmail.getText().toString(), "evvirel",
								contactBday.getText().toString(), contactPhone.getText().toString());
						c.setBdayInMillis(birthdayTime);
						// Passing true makes the task send addEvvirelContacts whatever the
						// contact's type.
						UpdateContactAsynTask ucat = new UpdateContactAsynTask(application.getEldCustId(),
								application.getEldAuthToken(), true);
						ucat.execute(c);
					} else {

						Toast.makeText(EvvirelEditContactActivity.this, getString(R.string.net_unavble_toast),
								Toast.LENGTH_LONG).show();

					}
				}
			}
		});

	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent intent = new Intent(this, EvvirelGiftTypesActivity.class); 
			startActivity(intent);
			this.finish();
			return true;
			
		default:
			return false;
		}
	}
	public void editContact() {
		// If the application holds no contact, getType below throws a NullPointerException, so
		// callers must set it before opening edit mode.
		contact = application.getEvvirelContact();
		if (contact.getType().equals("fb")) {
			ImageView contactImageView = (ImageView) findViewById(R.id.contactImageView);
			// Facebook contacts show their Graph picture, fetched by URL from the contact id and
			// the app's Facebook access token.
			String imageUrl = "https://graph.facebook.com/" + contact.getId() + "/picture?type=normal&access_token="
					+ application.getFbAccessToken();
				UrlImageViewHelper.setUrlDrawable(contactImageView, imageUrl);
		}
		contactName.setText(contact.getName());
		contactEmail.setText(contact.getEmail());
			contactPhone.setText(contact.getPhone());
			
			// Phone contacts cannot change their number; for that type the local row is found by
			// phone, not by id.
			if (contact.getType().equals("phone")) {
			contactPhone.setEnabled(false);
		}
		contactBday.setText(contact.getBday());
		contactBday.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Log.d(TAG, "DISPLAY DATE PICKER");
				DatePickerFragment dateFragment = new DatePickerFragment();
				dateFragment.show(getSupportFragmentManager(), "datePicker");
			}
		});
		ecSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Edit validation matches add up to the email pattern, then also requires the
				// phone text to be exactly 10 characters, so "555123456" (9) is rejected with the
				// phone toast.
				if (contactName.getText().toString().isEmpty()) {
					Toast.makeText(EvvirelEditContactActivity.this, getString(R.string.editcontact_name_toast),
							Toast.LENGTH_LONG).show();
				} else if (contactEmail.getText().toString().isEmpty() && contactPhone.getText().toString().isEmpty()) {
					Toast.makeText(EvvirelEditContactActivity.this, getString(R.string.editcontact_email_toast),
							Toast.LENGTH_LONG).show();
				} else if (!(ValidatorUtils.isValidMailId(contactEmail.getText().toString(),
						"^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$"))) {
					Toast.makeText(EvvirelEditContactActivity.this, getString(R.string.editcontact_valideml_toast),
							Toast.LENGTH_LONG).show();
				} else if (contactPhone.getText().toString().length() != 10) {
					Toast.makeText(EvvirelEditContactActivity.this, getString(R.string.editcontact_validph_toast),
							Toast.LENGTH_LONG).show();
				} else {
					if (EvvirelUtilities.isOnline(getApplicationContext())) {

						progressDialog = ProgressDialog.show(EvvirelEditContactActivity.this, "", "Updating contact...",
								true);
						// The id and type are kept from the original contact so the same local row
						// is replaced; the email before editing goes along as old_email in the
						// request.
						EvvirelContact c = new EvvirelContact(contact.getId(), contactName.getText().toString(),
								contactEmail.getText().toString(), contact.getType(), contactBday.getText().toString(),
								contactPhone.getText().toString());
						c.setOldEmail(contact.getEmail());
						// Evvirel contacts go through UpdateContactAsynTask, which maps that type
						// to updateEvvirelContacts; contacts from other sources use
						// UpdateExistingContactAsynTask, which always sends updateEvvirelContacts.
						if (contact.getType().equals("evvirel")) {

							UpdateContactAsynTask ucat = new UpdateContactAsynTask(application.getEldCustId(),
									application.getEldAuthToken(), false);
							ucat.execute(c);
						} else {
							UpdateExistingContactAsynTask ucat = new UpdateExistingContactAsynTask(
									application.getEldCustId(), application.getEldAuthToken(), false);

							ucat.execute(c);
						}
					} else {

						Toast.makeText(EvvirelEditContactActivity.this, getString(R.string.net_unavble_toast),
								Toast.LENGTH_LONG).show();

					}
				}
			}
		});
		// Each source gets its own label and icon; evvirel sets only the text, and a type not
		// listed leaves the label as laid out.
		if (contact.getType().equals("fb")) {
			contactType.setText(getString(R.string.editcontact_fb));
			contactType.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.facebook), null, null,
					null);
		} else if (contact.getType().equals("phone")) {
			contactType.setText(getString(R.string.editcontact_ph));
			contactType.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.local), null, null, null);
		} else if (contact.getType().equals("yahoo")) {
			contactType.setText(getString(R.string.editcontact_yah));
			contactType.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.yahoo), null, null, null);
		} else if (contact.getType().equals("google")) {
			contactType.setText(getString(R.string.editcontact_gogl));
			contactType.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.google), null, null, null);
		} else if (contact.getType().equals("outlook")) {
			contactType.setText(getString(R.string.editcontact_outlk));
			contactType.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.outlook), null, null, null);
		} else if (contact.getType().equals("evvirel")) {
			contactType.setText(getString(R.string.editcontact_giftz));
		}
	}

	/**
	 * Runs on the UI thread from a task's onPostExecute; the progress dialog is dismissed first so
	 * it does not sit under the result dialog.
	 */
	public void onContactSaved(String status, String message) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		DialogInterface.OnClickListener OKlistener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
				dialog.dismiss();
				// The activity finishes only after OK is pressed, returning 15 for an add and 17
				// for an edit with an empty intent, whereas the back button returns the launching
				// intent.
				if (isAdd == true) {
					Log.i(TAG, " inside isadd");
					Intent returnIntent = new Intent();
					setResult(15, returnIntent);
				} else {
					Intent returnIntent = new Intent();
					setResult(17, returnIntent);
				}

				finish();
			}
		};
		DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
				dialog.dismiss();
			}
		};
		String msg;
		// On success a fixed saved message is shown; otherwise the server's statusmessage if it is
		// non-empty, else a generic not-saved text.
		if (status.equals("success")) {
			msg = getString(R.string.editcontact_contsavd);
		} else if (message.isEmpty()) {
			msg = getString(R.string.editcontact_contnotsavd);
		} else {
			msg = message;
		}
		AlertDialog dialog = new AlertDialog.Builder(this).setPositiveButton("OK", OKlistener).setTitle("Contacts")
				.setMessage(msg).show();

	}

	@Override
	public void OnDateSelected(String type, int year, int monthOfYear, int dayOfMonth) {
		// monthOfYear is zero-based as in java.util.Calendar, so (2020, 0, 5) displays as
		// "5/1/2020", day first and without zero padding.
		contactBday.setText(dayOfMonth + "/" + (monthOfYear + 1) + "/" + year);
		Calendar calendar = Calendar.getInstance();
		// Starting from the current time keeps today's hour, minute and second, since set(year,
		// month, day) changes only the date fields.
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.set(year, monthOfYear, dayOfMonth);
		birthdayTime = calendar.getTimeInMillis();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Publishes the app install to Facebook on each resume, using the app_id string resource.
		Settings.publishInstallAsync(getApplicationContext(), getString(R.string.app_id));
	}

	// Doubles single quotes so the value can sit inside a quoted SQL literal
	private static String escapeSql(String value) {
		// Null passes through as null, which string concatenation then writes as the text null;
		// for example O'Brien becomes O''Brien.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Sends one contact to the server and, on success, replaces its row in the local contacts
	 * table; the outcome goes to onContactSaved.
	 */
	private class UpdateContactAsynTask extends AsyncTask<EvvirelContact, Void, String> {
		/**
		 * Starts empty so onContactSaved sees "" and shows the generic text when the request fails
		 * before a response is parsed.
		 */
		private String respMsg = "";
		private String userid;
		private String token;
		private Boolean isAdd;

		public UpdateContactAsynTask(String userId, String authToken, Boolean add) {
			userid = userId;
			token = authToken;
			isAdd = add;

		}

		@Override
		protected String doInBackground(EvvirelContact... params) {
			// Only the first contact passed to execute is used.
			EvvirelContact c = params[0];

			DataBaseHelper myDbHelper = new DataBaseHelper(EvvirelEditContactActivity.this);
			try {
				JSONObject jObj = new JSONObject();
				jObj.put("name", c.getName());
				jObj.put("email", c.getEmail());
				jObj.put("type", c.getType());
				jObj.put("bday", c.getBday());
				jObj.put("phone", c.getPhone());
				jObj.put("id", c.getId());
				jObj.put("old_email", c.getOldEmail());
				Log.i(TAG, "old email=" + c.getOldEmail());
                
				// Facebook contacts carry the birthday a second time under the "birthday" key.
				if (c.getType().equals("fb")) {
					jObj.put("birthday", c.getBday());
				}

				JSONArray myContacts = new JSONArray();
				myContacts.put(jObj);

				// An add always uses addEvvirelContacts; an edit picks by the outer contact's
				// type, which equals c's type because editContact copies it, and an unlisted type
				// leaves the method empty.
				String method = "";
				if (isAdd) {
					method = "addEvvirelContacts";
				} else {
					if (contact.getType().equals("fb")) {
						method = "addFacebookContactsAndBirthdays";
					} else if (contact.getType().equals("phone")) {
						method = "addLocalContacts";
					} else if (contact.getType().equals("yahoo")) {
						method = "addYahooContacts";
					} else if (contact.getType().equals("google")) {
						method = "addGoogleContacts";
					} else if (contact.getType().equals("outlook")) {
						method = "addOutlookContacts";
					} else if (contact.getType().equals("evvirel")) {
						method = "updateEvvirelContacts";
					}
				}
				// The request is a form POST with method, usercontacts, userid and token;
				// usercontacts is URL-encoded JSON, which the form entity then encodes again.
				String url = EvvirelConstants.SERVER_URL + "gifts/api.php";
				Log.i(TAG, "url=" + url + " " + method);
				DefaultHttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(url);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("method", method));

				// Facebook contacts are wrapped as {"data":[...]}; all others are sent as the bare
				// array.
				if (c.getType().equals("fb")) {
					JSONObject j = new JSONObject();
					j.put("data", myContacts);
					Log.i("editId", "id---: " + myContacts);
					String jsonContacts = j.toString();
					String encodedContacts = URLEncoder.encode(jsonContacts, "UTF-8");
					nameValuePairs.add(new BasicNameValuePair("usercontacts", encodedContacts));
				} else {
					String jsonContacts = myContacts.toString();
					String encodedContacts = URLEncoder.encode(jsonContacts, "UTF-8");
					Log.i(TAG, "usercontacts=" + encodedContacts);
					nameValuePairs.add(new BasicNameValuePair("usercontacts", encodedContacts));
				}
				nameValuePairs.add(new BasicNameValuePair("userid", userid));
				nameValuePairs.add(new BasicNameValuePair("token", token));

				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				// BasicResponseHandler throws on a non-2xx status, which lands in the catch and
				// yields "failure".
				String responseBody = httpclient.execute(httppost, responseHandler);
				if (responseBody == null) {
					return "failure";
				} else {
					Log.d(TAG, "RAW RESPONSE: " + responseBody);
					JSONObject jsonObject = new JSONObject(responseBody);
					// getString throws if status or statusmessage is missing, which also ends in
					// "failure".
					String msg = jsonObject.getString("status");
					respMsg = jsonObject.getString("statusmessage");
					if (msg.equals("success")) {
						// The local copy is replaced by deleting first and then inserting: phone
						// contacts are matched by type and phone, all others by type and id.
						myDbHelper.openDataBase();
						String sql = null;
						if (c.getType().equals("phone")) {
							sql = "delete from contacts"
									+ " where type = '" + escapeSql(c.getType())
									+ "' and phone = '" + escapeSql(c.getPhone())+"'";
						} else {
							sql = "delete from contacts"
									+ " where type = '" + escapeSql(c.getType())
									+ "' and id = '" + escapeSql(c.getId())+"'";
						}
						myDbHelper.exec(sql);

						// The row inserted is built from the same JSON object that was sent to the
						// server.
						myDbHelper.insertContact(jObj);
						myDbHelper.close();
						return "success";
					} else {
						return "failure";
					}
				}
			}

			catch (Exception e) {
				e.printStackTrace();
				myDbHelper.close();

			}

			return "failure";

		}

		@Override
		protected void onPostExecute(String status) {

			// Runs on the UI thread, so onContactSaved can safely touch dialogs and views.
			onContactSaved(status, respMsg);

		}

	}

	/**
	 * Used when editing contacts from sources other than evvirel; it always sends
	 * updateEvvirelContacts as a bare array with no "birthday" key, and replaces the local row the
	 * same way on success.
	 */
	private class UpdateExistingContactAsynTask extends AsyncTask<EvvirelContact, Void, String> {
		/**
		 * Starts null, unlike the other task, but is read only on the success path, where it has
		 * already been set.
		 */
		private String respMsg;
		private String userid;
		private String token;
		private Boolean isAdd;

		public UpdateExistingContactAsynTask(String userId, String authToken, Boolean add) {
			userid = userId;
			token = authToken;
			isAdd = add;

		}

		@Override
		protected String doInBackground(EvvirelContact... params) {
			EvvirelContact c = params[0];

			DataBaseHelper myDbHelper = new DataBaseHelper(EvvirelEditContactActivity.this);
			try {
				JSONObject jObj = new JSONObject();
				jObj.put("name", c.getName());
				jObj.put("email", c.getEmail());
				jObj.put("type", c.getType());
				jObj.put("bday", c.getBday());
				jObj.put("phone", c.getPhone());
				jObj.put("id", c.getId());
				jObj.put("old_email", c.getOldEmail());
				Log.i(TAG, "old email=" + c.getOldEmail());

				JSONArray myContacts = new JSONArray();
				myContacts.put(jObj);

				String method = "updateEvvirelContacts";
				String url = EvvirelConstants.SERVER_URL + "gifts/api.php";
				Log.i(TAG, "url=" + url + " " + method);
				DefaultHttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(url);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("method", method));

				String jsonContacts = myContacts.toString();
				String encodedContacts = URLEncoder.encode(jsonContacts, "UTF-8");
				Log.i(TAG, "usercontacts=" + encodedContacts);
				nameValuePairs.add(new BasicNameValuePair("usercontacts", encodedContacts));

				nameValuePairs.add(new BasicNameValuePair("userid", userid));
				nameValuePairs.add(new BasicNameValuePair("token", token));

				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				String responseBody = httpclient.execute(httppost, responseHandler);
				if (responseBody == null) {
					return "failure";
				} else {
					Log.d(TAG, "RAW RESPONSE: " + responseBody);
					JSONObject jsonObject = new JSONObject(responseBody);
					String msg = jsonObject.getString("status");
					respMsg = jsonObject.getString("statusmessage");
					if (msg.equals("success")) {
						myDbHelper.openDataBase();

						String sql = null;
						if (c.getType().equals("phone")) {
							sql = "delete from contacts"
									+ " where type = '" + escapeSql(c.getType())
									+ "' and phone = '" + escapeSql(c.getPhone())+"'";
						} else {
							sql = "delete from contacts"
									+ " where type = '" + escapeSql(c.getType())
									+ "' and id = '" + escapeSql(c.getId())+"'";
						}
						myDbHelper.exec(sql);

						myDbHelper.insertContact(jObj);
						myDbHelper.close();
						return "success";
					} else {
						return "failure";
					}
				}
			}

			catch (Exception e) {
				e.printStackTrace();
				myDbHelper.close();

			}

			return "failure";

		}

		@Override
		protected void onPostExecute(String status) {

			// Only success reaches the result dialog; on failure this task dismisses the progress
			// dialog itself and shows a fixed toast, leaving the screen open and not showing the
			// server's message.
			if (status.equals("success")) {
				onContactSaved(status, respMsg);
			} else {
				progressDialog.dismiss();
				Toast.makeText(getApplicationContext(), "Contact Updated failed", Toast.LENGTH_LONG).show();
			}

		}
	}

}
