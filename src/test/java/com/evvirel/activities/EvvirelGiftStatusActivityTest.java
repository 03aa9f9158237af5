/*
 * Drives the gift status screen with Robolectric. Before each test, the setup signs a user in,
 * puts one product and a recipient into the application's shared cart, and starts the screen with
 * an order id extra. Each test then leaves the screen by a different route: paying, or answering
 * the back-button dialog. It checks which activity starts, what extra that activity gets, and
 * whether the shared cart is emptied. After each action that may post work, ShopBackendRule's
 * idle() runs before any assertion reads the result.
 */
package com.evvirel.activities;

import static com.evvirel.ShopBackendRule.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.evvirel.ShopBackendRule;
import com.evvirel.android.R;
import com.evvirel.application.EvvirelApplication;
import com.evvirel.bean.EvvirelContact;
import com.evvirel.bean.EvvirelProduct;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The gift status screen Home opens after a checkout that is still to be paid: pay now or later. */
@RunWith(RobolectricTestRunner.class)
public class EvvirelGiftStatusActivityTest {

	@Rule
	public final ShopBackendRule backend = new ShopBackendRule();
	/**
	 * The cart lives on this application object, so assertions on its quantity see what the screen
	 * did to it.
	 */
	private final EvvirelApplication application = (EvvirelApplication) RuntimeEnvironment.getApplication();
	private EvvirelGiftStatusActivity status;

	/** Asha's checked-out cart for Meera, order 5002 still unpaid, and the screen Home opens for it. */
	@Before
	public void checkedOut() {
		backend.signIn("asha@example.com", "asha123");
		// Adding the one product once makes the cart quantity 1. Later assertions compare against
		// that: 0 after leaving the screen, 1 after staying.
		EvvirelProduct chocolates = new EvvirelProduct("203", "Dark Chocolate Box", "dark_choco.jpg", 499.0);
		chocolates.setProductCategoryId("12");
		application.getEvvirelCart().addProduct(chocolates);
		application.getEvvirelCart().setRecipient(new EvvirelContact("meera@example.com", "Meera Iyer", "meera@example.com", "evvirel", "", "", ""));
		// The order id extra is what the payment screen must receive unchanged. setup() runs the
		// activity through create to resume, and visible() attaches its window so clicks and
		// dialogs work.
		status = Robolectric.buildActivity(EvvirelGiftStatusActivity.class,
				new Intent(application, EvvirelGiftStatusActivity.class).putExtra("orderIdToPost", "5002")).setup().visible().get();
		idle();
	}

	@Test
	public void payingOpensThePaymentOfTheOrderAndEmptiesTheCart() {
		// The invite message must already show the sent-notification string before the click,
		// which shows the screen rendered for this order.
		assertEquals(status.getString(R.string.giftstatus_sent_notif), ((TextView) status.findViewById(R.id.inviteMsg)).getText().toString());
		status.findViewById(R.id.proceedToPay).performClick();

		// getNextStartedActivity removes the intent from the queue as it reads it, so the test
		// reads it only once.
		Intent payment = shadowOf(application).getNextStartedActivity();
		assertEquals(EvvirelPaymentActivity.class.getName(), payment.getComponent().getClassName());
		assertEquals("5002", payment.getStringExtra("orderIdToPost"));
		assertEquals(0, application.getEvvirelCart().getQuantity());
		assertTrue(status.isFinishing());
	}

	@Test
	public void backAsksPayNowOrLaterAndLaterGoesHomeWithAnEmptyCart() {
		// The dialog is not cancelable, so a second back press cannot dismiss it; one of its
		// buttons must be chosen.
		status.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Pay Later?", shadowOf(ask).getTitle().toString());
		assertFalse(shadowOf(ask).isCancelable());
		// The positive button keeps the user on the screen. The screen does not finish, the cart
		// still holds its one item, and no activity is started.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(status.isFinishing());
		assertEquals(1, application.getEvvirelCart().getQuantity());
		assertEquals(null, shadowOf(application).getNextStartedActivity());

		// A second back press opens a new dialog, and getLatestAlertDialog returns that new one
		// rather than the first.
		status.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		Intent home = shadowOf(application).getNextStartedActivity();
		assertEquals(EvvirelHomeActivity.class.getName(), home.getComponent().getClassName());
		// Choosing to pay later empties the cart the same way paying does: the quantity goes from
		// 1 to 0.
		assertEquals(0, application.getEvvirelCart().getQuantity());
		assertTrue(status.isFinishing());
	}
}
