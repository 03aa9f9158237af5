package com.evvirel.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.evvirel.constants.EvvirelConstants;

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

/**
 * Hands the device's GCM registration id to the shop backend, so pushes reach this customer.
 */
public final class GCMServerUtilities {

	private static final String TAG = "GCMServerUtilities";

	/**
	 * Posts method=registerDevice with the customer id, auth token, name and registration id.
	 * Does network work, so call it off the main thread; a failure is only logged.
	 */
	public static void register(Context context, String name, String custId, String regId) {
		SharedPreferences settings = context.getSharedPreferences("ELDPrefsFile", Context.MODE_PRIVATE);
		String custAuthToken = settings.getString("eld_auth_token", "");
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(EvvirelConstants.SERVER_URL + "gifts/api.php");
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("method", "registerDevice"));
			nameValuePairs.add(new BasicNameValuePair("userid", custId));
			nameValuePairs.add(new BasicNameValuePair("token", custAuthToken));
			nameValuePairs.add(new BasicNameValuePair("name", name));
			nameValuePairs.add(new BasicNameValuePair("regId", regId));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			String responseBody = httpclient.execute(httppost, responseHandler);
			Log.i(TAG, "register response: " + responseBody);
		} catch (Exception e) {
			Log.d(TAG, "register failed: " + e.getMessage());
		}
	}
}
