/*
 * Runs a password-reset request for an email address the user types. Tapping save goes through
 * forgotPass, which checks the field and the network, shows a progress dialog and starts
 * ForgotPasswordTask. That task POSTs the address to the shop API off the UI thread and reduces
 * the JSON reply to a Boolean. onForgotPassResp then closes the dialog and shows an alert whose OK
 * button finishes the activity. The address and the dialog are kept in fields so the callback can
 * reach them after the task ends.
 */
package com.evvirel.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Settings;
import com.evvirel.android.R;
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

public class EvvirelForgotPasswordActivity extends ActionBarActivity {

	
	private EditText etEmail;
	/**
	 * Holds the address from the last submit, so the success message in onForgotPassResp names the
	 * address that was actually sent.
	 */
	private String emailID;
	/**
	 * Set only when a request starts, so it stays null if validation or the online check stops the
	 * submit.
	 */
	private ProgressDialog progressDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_password);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		etEmail = (EditText)findViewById(R.id.etEmail);
		TextView cancel_button = (TextView)findViewById(R.id.cancel_button);
		TextView save_button = (TextView)findViewById(R.id.save_button);
		
		save_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("forgot pass", "save btn");
				forgotPass();
			}
		});
		

		cancel_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returning false for items not handled here lets the superclass and other handlers
		// process them.
		boolean upPressed = true;
		switch (item.getItemId()) {
		
		case android.R.id.home:
			// Up opens the gift types screen explicitly and finishes this one, rather than
			// returning to whatever screen was below.
			Intent giftTypesIntent= new Intent(EvvirelForgotPasswordActivity.this,EvvirelGiftTypesActivity.class);
			startActivity(giftTypesIntent);
			finish();
			break;
		default:
			upPressed = false;
		}
		return upPressed;
	}
	
	
	public void forgotPass()
	{
		
		// Clears the error from an earlier attempt so a corrected entry no longer shows the old
		// message.
		etEmail.setError(null);
		emailID = etEmail.getText().toString();
		boolean cancel = false;
		
		// An empty field is reported before the format check, so the user sees only one error at a
		// time.
		if (TextUtils.isEmpty(emailID)) 
		{
			etEmail.setError(getString(R.string.error_field_required));
			cancel = true;
		} 
		else if (!ValidatorUtils.isValidMailId(emailID,"^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")) 
		{
			etEmail.setError(getString(R.string.error_invalid_email));
			cancel = true;
		}
		
		// The network check runs only after the field is valid, so an offline user still sees
		// field errors first.
		if (!cancel) 
		{
			if(EvvirelUtilities.isOnline(getApplicationContext()))
			{
				// Indeterminate spinner, dismissed in onForgotPassResp once the task reports back.
				progressDialog = ProgressDialog.show(EvvirelForgotPasswordActivity.this, "", "Sending mail...", true);
				ForgotPasswordTask fp = new ForgotPasswordTask();
				fp.execute(emailID);
			}
			else
			{
				Toast.makeText(getApplicationContext(), getString(R.string.net_unavble_toast), Toast.LENGTH_LONG).show();
			}
		}
		
	}
	
	public void onForgotPassResp(Boolean status)
	{
		if(progressDialog!=null)
			progressDialog.dismiss();
		// The same OK handler is used for both outcomes, so the activity always closes after the
		// user acknowledges the result.
		DialogInterface.OnClickListener OKlistener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {

				dialog.dismiss();
				EvvirelForgotPasswordActivity.this.finish();
			}
		};
		String msg;
		if(status)
		{
			msg ="An email is sent to "+emailID+". Please check your email.";
		}
		else
		{
			// Every false result lands here, including network errors and unreadable replies, not
			// only an unknown account.
			msg = getString(R.string.forgotpass_noaccount);
		}
		
		new AlertDialog.Builder(EvvirelForgotPasswordActivity.this)
				.setPositiveButton("OK", OKlistener)
				.setTitle(getString(R.string.forgotpass_title))
				.setMessage(msg).show();
	}
	
	/**
	 * Takes the email as its single parameter and yields true only for a reply whose status is
	 * exactly "success".
	 */
	private class ForgotPasswordTask extends AsyncTask<String, Void, Boolean>
	{

		@Override
		protected Boolean doInBackground(String... params) 
		{
			// The request is a form-encoded POST with two fields: method=forgetPassword and
			// email=<address>.
			String url = EvvirelConstants.SERVER_URL + "gifts/shop_api.php";
			Boolean returnstatus=false;
			try 
			{  
			    HttpClient httpclient = new DefaultHttpClient();  
			    HttpPost httppost = new HttpPost(url);  
			    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(); 
			    nameValuePairs.add(new BasicNameValuePair("method", "forgetPassword"));
			    nameValuePairs.add(new BasicNameValuePair("email", params[0]));
			    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs)); 
			   					
			    // Execute HTTP Post Request  
			    ResponseHandler<String> responseHandler = new BasicResponseHandler();  
			    // BasicResponseHandler throws for HTTP status codes of 300 and above; the outer
			    // catch turns that into false.
			    String responseBody = httpclient.execute(httppost, responseHandler);  
			    Log.i("forgot password", "response Body"+responseBody);
			    if(responseBody==null)
			    {
			    	returnstatus=false;
			    }
			    else
			    {
			    	JSONObject object= null;
			    	try
			    	{
			    		// A body that is not a JSON object ends the task here with false.
			    		object= new JSONObject(responseBody);
			    	} 
			    	catch (JSONException ex)
					{
			    		returnstatus=false;
						return returnstatus;
					}
			    	try{
			    		// A missing "status" key throws and is caught below as false; any value
			    		// other than "success" is also false.
			    		String msg = object.getString("status");
			    		Log.i("fpass resp msg",msg);
			    		if(msg.equals("success"))
			    		{
			    			returnstatus=true;
			    		}
			    		else
			    		{
			    			returnstatus=false;
			    		}
				    } catch (Exception ex) {
				    	returnstatus=false;
						
					}
			    } 
			} 
			catch (Exception ex) 
			{ 
				returnstatus=false;
			}  
			return returnstatus;
		}

		@Override
		protected void onPostExecute(Boolean status) 
		{
			// onPostExecute runs on the UI thread, so the dialogs can be touched safely from here.
			onForgotPassResp(status);
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Asks the Facebook SDK to publish an app install event, using the app id resource, on
		// every resume.
		Settings.publishInstallAsync(this.getApplicationContext(), getString(R.string.app_id));
	}

}
