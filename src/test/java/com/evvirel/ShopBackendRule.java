package com.evvirel;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.evvirel.activities.EvvirelLoginActivity;
import com.evvirel.android.R;
import com.evvirel.application.EvvirelApplication;
import com.evvirel.constants.EvvirelConstants;

import java.time.Duration;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.ShopBackend;

/**
 * The shop backend stand-in on a free port for one test, the app pointed at it, requests run as
 * they are started (idling the main looper then delivers their results), and sign-in through the
 * real login screen.
 */
public class ShopBackendRule extends ExternalResource {

	private ShopBackend backend;

	@Override
	protected void before() throws Throwable {
		backend = ShopBackend.start(0);
		EvvirelConstants.SERVER_URL = backend.getUrl();
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable command) {
				command.run();
			}
		});
	}

	@Override
	protected void after() {
		backend.stop();
	}

	public JSONObject state() {
		return backend.state();
	}

	/** Runs what is due on the main looper, the action bar's menu included. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Signs in through the login screen and forgets the screens started so far. */
	public void signIn(String email, String password) {
		EvvirelApplication application = (EvvirelApplication) RuntimeEnvironment.getApplication();
		EvvirelLoginActivity login = Robolectric.buildActivity(EvvirelLoginActivity.class,
				new Intent(application, EvvirelLoginActivity.class).putExtra("action", "login")).setup().get();
		((EditText) login.findViewById(R.id.login_email)).setText(email);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.login_submit).performClick();
		idle();
		assertFalse(application.getEldAuthToken().isEmpty());
		while (shadowOf(application).getNextStartedActivity() != null) {
			continue;
		}
	}

	public JSONObject find(String list, String key, String value) throws Exception {
		JSONArray array = backend.state().getJSONArray(list);
		for (int i = 0; i < array.length(); i++) {
			if (array.getJSONObject(i).getString(key).equals(value)) {
				return array.getJSONObject(i);
			}
		}
		throw new AssertionError("no " + key + " " + value + " in " + list);
	}

	/** The newest notification the backend keeps for a user. */
	public JSONObject latestNotification(String userId) throws Exception {
		return find("users", "id", userId).getJSONArray("notifications").getJSONObject(0);
	}
}
