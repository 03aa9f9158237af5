/*
 * The local profile that the sign-in stand-ins (Facebook Session/Request/LoginButton/WebDialog,
 * Google+ GoogleApiClient/Plus/Person) sign in: one JSON file with name, email, id, birthday,
 * gender, access token, picture and, for Facebook, a few friends with birthdays.
 *
 * The file is stubs/standin/social-profile.json, or the one the system property
 * standin.profile names; an empty property, or use(null) from a test, means no profile, and the
 * stand-ins then fail sign-in the way the real ones report it.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

public final class SocialProfile {
	private static final String DEFAULT_FILE = "stubs/standin/social-profile.json";
	private static String file = System.getProperty("standin.profile", DEFAULT_FILE);

	private SocialProfile() {
	}

	/** Points the stand-ins at another profile file; null for none. */
	public static synchronized void use(String path) {
		file = path;
	}

	/** The profile, or null when there is none (no file named, or it can't be read). */
	public static synchronized JSONObject load() {
		if (file == null || file.isEmpty() || !new File(file).isFile()) {
			return null;
		}
		try {
			return new JSONObject(new String(Files.readAllBytes(new File(file).toPath()), "UTF-8"));
		} catch (IOException e) {
			return null;
		} catch (JSONException e) {
			return null;
		}
	}
}
