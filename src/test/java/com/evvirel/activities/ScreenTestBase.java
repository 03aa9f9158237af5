package com.evvirel.activities;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.evvirel.android.R;
import com.evvirel.application.EvvirelApplication;
import com.evvirel.constants.EvvirelConstants;

import java.util.concurrent.Executor;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.ShopBackend;

/**
 * What the screen tests share: the shop backend stand-in the app is pointed at, requests run as
 * they are started (idling the main looper delivers their results), and signing in through the
 * real login screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase {

	protected ShopBackend backend;
	protected final EvvirelApplication application = (EvvirelApplication) RuntimeEnvironment.getApplication();

	@Before
	public void startBackend() throws Exception {
		backend = ShopBackend.start(0);
		EvvirelConstants.SERVER_URL = backend.getUrl();
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable command) {
				command.run();
			}
		});
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static <T extends Activity> T start(Class<T> screen, Intent intent) {
		T activity = Robolectric.buildActivity(screen, intent).setup().visible().get();
		idle();
		return activity;
	}

	/** Signs in through the login screen and forgets the screens it started. */
	protected void signIn(String email, String password) {
		Intent intent = new Intent(application, EvvirelLoginActivity.class).putExtra("action", "login");
		EvvirelLoginActivity login = Robolectric.buildActivity(EvvirelLoginActivity.class, intent).setup().get();
		((EditText) login.findViewById(R.id.login_email)).setText(email);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.login_submit).performClick();
		idle();
		assertFalse(application.getEldAuthToken().isEmpty());
		while (shadowOf(application).getNextStartedActivity() != null) {
			continue;
		}
	}

	protected static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	protected static void type(Activity screen, int id, String value) {
		((TextView) screen.findViewById(id)).setText(value);
	}
}
