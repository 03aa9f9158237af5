package com.evvirel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvirel.constants.EvvirelConstants;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.Collector;
import standin.Helpdesk;
import standin.PaymentGateway;
import standin.ShopBackend;

/**
 * The start, not a test (README "Start"; surefire runs it only when named): starts the stand-in
 * servers on this machine (shop backend, payment gateway, helpdesk, analytics collector), takes
 * the manifest's MAIN/LAUNCHER activity, starts it with the app's real Application, lays it out visible, prints the texts on screen and writes
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EvvirelStart {

	@Test
	public void start() throws Exception {
		// The port comes from the evvirel.port system property, else ShopBackend.PORT.
		ShopBackend backend = ShopBackend.start(Integer.getInteger("evvirel.port", ShopBackend.PORT));
		// Set before any activity is built, so the app's first requests already go to this
		// backend.
		EvvirelConstants.SERVER_URL = backend.getUrl();
		System.out.println("Shop backend stand-in on " + backend.getUrl());
		PaymentGateway gateway = PaymentGateway.start(PaymentGateway.PORT);
		Helpdesk helpdesk = Helpdesk.start(8766);
		Collector collector = Collector.start(8767);
		System.out.println("Payment gateway, helpdesk and analytics collector stand-ins on ports 8768, 8766, 8767");
		// The servers are stopped in finally, so a failed launch or screenshot does not leave the
		// ports taken.
		try {
			Context context = RuntimeEnvironment.getApplication();
			Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			// Requires a MAIN/LAUNCHER activity in the manifest. Otherwise launch is null and this
			// line throws.
			Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(launcher, launch).setup().visible().get();
			// Runs posted work and delivers finished requests, so the texts and screenshot show
			// loaded content.
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("Started " + launcher.getName() + " in " + context.getClass().getName() + "; on screen:");
			View screen = activity.getWindow().getDecorView();
			printTexts(screen);

			// Relies on visible() having laid out the decor view. A zero width or height makes
			// createBitmap throw.
			Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(shot));
			File png = new File("target/start.png");
			FileOutputStream out = new FileOutputStream(png);
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("Screenshot: " + png.getAbsolutePath());
		} finally {
			backend.stop();
			gateway.stop();
			helpdesk.stop();
			collector.stop();
		}
	}

	private static void printTexts(View view) {
		// A hidden view's whole subtree is skipped, children included.
		if (!view.isShown()) {
			return;
		}
		// Pages beside the one shown are laid out too, but lie outside the screen.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getGlobalVisibleRect(new Rect())) {
			System.out.println("  " + ((TextView) view).getText());
		}
		// Depth-first, so texts print in view-tree order.
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
