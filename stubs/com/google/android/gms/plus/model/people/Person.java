/*
 * Stand-in for Google Play services' com.google.android.gms.plus.model.people.Person: the
 * signed-in person, read from the local profile of standin.SocialProfile.
 */
package com.google.android.gms.plus.model.people;

import org.json.JSONObject;

public final class Person {

	private final JSONObject profile;

	public Person(JSONObject profile) {
		this.profile = profile;
	}

	public String getId() {
		return profile.optString("id");
	}

	public String getDisplayName() {
		return profile.optString("name");
	}

	/** The first of the display name's words. */
	public String getNickname() {
		return getDisplayName().split(" ")[0];
	}

	public String getBirthday() {
		return profile.optString("birthday", null);
	}

	/** 0 male, 1 female, 2 other, as the real Person.Gender. */
	public int getGender() {
		String gender = profile.optString("gender");
		return gender.equals("male") ? 0 : gender.equals("female") ? 1 : 2;
	}

	public String getUrl() {
		return profile.optString("profile_url", null);
	}

	public Image getImage() {
		return new Image(profile.optString("picture", null));
	}

	public static final class Image {
		private final String url;

		Image(String url) {
			this.url = url;
		}

		public String getUrl() {
			return url;
		}
	}
}
