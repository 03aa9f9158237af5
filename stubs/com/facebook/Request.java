/*
 * Stand-in for the Facebook Android SDK 3.x class com.facebook.Request.
 * Answers the Graph paths the app asks for ("me" and "me/friends") from the local profile of
 * standin.SocialProfile, with the fields the "fields" parameter names (and the id), never over
 * the network. A session that is not open, or an access token that is not the profile's, gets
 * the OAuth error of the real Graph API (category AUTHENTICATION_REOPEN_SESSION); another path
 * gets a BAD_REQUEST error. The callback runs on the main thread.
 */
package com.facebook;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.SocialProfile;
import android.os.AsyncTask;
import android.os.Bundle;

import com.facebook.model.GraphObject;

public class Request {

	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final Callback callback;

	public interface Callback {
		void onCompleted(Response response);
	}

	/**
	 * The method is ignored: every path is answered as a read, so a POST or DELETE changes
	 * nothing.
	 */
	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters == null ? new Bundle() : parameters;
		this.callback = callback;
	}

	public void executeAsync() {
		new AsyncTask<Void, Void, Response>() {
			@Override
			protected Response doInBackground(Void... params) {
				return answer();
			}

			@Override
			protected void onPostExecute(Response response) {
				if (callback != null) {
					callback.onCompleted(response);
				}
			}
		}.execute();
	}

	private Response answer() {
		JSONObject profile = SocialProfile.load();
		String token = parameters.getString("access_token");
		if (token == null && session != null) {
			token = session.getAccessToken();
		}
		if (session == null || !session.isOpened() || profile == null || token == null
				|| !token.equals(profile.optString("access_token"))) {
			return new Response(null, new FacebookRequestError("Error validating access token: the session is invalid.",
					FacebookRequestError.Category.AUTHENTICATION_REOPEN_SESSION));
		}
		List<String> fields = parameters.containsKey("fields")
				? Arrays.asList(parameters.getString("fields").split(",")) : null;
		try {
			if ("me".equals(graphPath)) {
				// The names are split from the profile's name: "A B C" gives first "A" and last
				// "C", where the Graph API gives the account's stored names.
				String name = profile.optString("name");
				JSONObject me = new JSONObject(profile.toString());
				me.put("first_name", name.contains(" ") ? name.substring(0, name.indexOf(' ')) : name);
				me.put("last_name", name.contains(" ") ? name.substring(name.lastIndexOf(' ') + 1) : "");
				return new Response(GraphObject.Factory.create(select(me, fields)), null);
			}
			if ("me/friends".equals(graphPath)) {
				JSONArray friends = profile.optJSONArray("friends");
				JSONArray data = new JSONArray();
				for (int i = 0; friends != null && i < friends.length(); i++) {
					data.put(select(friends.getJSONObject(i), fields));
				}
				return new Response(GraphObject.Factory.create(new JSONObject().put("data", data)), null);
			}
		} catch (JSONException e) {
			return new Response(null, new FacebookRequestError(e.getMessage(), FacebookRequestError.Category.CLIENT));
		}
		return new Response(null, new FacebookRequestError("(#803) Some of the aliases you requested do not exist: "
				+ graphPath, FacebookRequestError.Category.BAD_REQUEST));
	}

	/** The object's id and the named fields it has; all but the friends list when no fields are named. */
	private static JSONObject select(JSONObject object, List<String> fields) throws JSONException {
		JSONObject selected = new JSONObject();
		JSONArray names = object.names();
		for (int i = 0; names != null && i < names.length(); i++) {
			String name = names.getString(i);
			boolean wanted = fields == null ? !name.equals("friends") && !name.equals("access_token")
					: fields.contains(name);
			if (name.equals("id") || wanted) {
				selected.put(name, object.get(name));
			}
		}
		return selected;
	}
}
