/*
 * Stand-in for a Yahoo sign-in: no Yahoo library is named anywhere in the app, so the Yahoo
 * connect screen signs in through this plain stand-in, which signs in the local profile of
 * standin.SocialProfile as the other sign-in stand-ins do, and fails when there is no profile.
 */
package standin;

import org.json.JSONObject;

public final class YahooSignIn {

	private YahooSignIn() {
	}

	/** Signs in the local profile: its e-mail, or null when there is no profile to sign in. */
	public static String signIn() {
		JSONObject profile = SocialProfile.load();
		return profile == null ? null : profile.optString("email", null);
	}
}
