/*
 * Stand-in for Google Play services' com.google.android.gms.plus.Plus with its PeopleApi and
 * AccountApi. A connected GoogleApiClient's person and account name come from the local profile
 * of standin.SocialProfile; clearing the default account or revoking access forgets the chosen
 * account, so the next connect asks for sign-in again. Nothing touches the network.
 */
package com.google.android.gms.plus;

import org.json.JSONObject;

import standin.SocialProfile;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {

	public static final Api API = new Api("Plus.API");
	public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
	public static final People PeopleApi = new People();
	public static final Account AccountApi = new Account();

	private Plus() {
	}

	private static void checkConnected(GoogleApiClient client) {
		if (!client.isConnected()) {
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
		}
	}

	public static final class People {
		private People() {
		}

		/** The signed-in person, or null when the profile is gone. */
		public Person getCurrentPerson(GoogleApiClient client) {
			checkConnected(client);
			JSONObject profile = SocialProfile.load();
			return profile == null ? null : new Person(profile);
		}
	}

	public static final class Account {
		private Account() {
		}

		public String getAccountName(GoogleApiClient client) {
			checkConnected(client);
			return GoogleApiClient.getAccountName(client.getContext());
		}

		public void clearDefaultAccount(GoogleApiClient client) {
			checkConnected(client);
			GoogleApiClient.setAccountName(client.getContext(), null);
		}

		public PendingResult<Status> revokeAccessAndDisconnect(GoogleApiClient client) {
			checkConnected(client);
			GoogleApiClient.setAccountName(client.getContext(), null);
			client.disconnect();
			return new PendingResult<Status>(new Status());
		}
	}
}
