/*
 * Drives the scheduled-SMS path end to end. A fired alarm intent carrying number and message
 * extras goes to MainRecieve, which starts MyAlarmService. The service sends the text through the
 * default SmsManager and then stops itself, and Robolectric records the started service, the sent
 * text and the self-stop.
 */
package com.evvirel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import android.app.Application;
import android.content.Intent;
import android.telephony.SmsManager;

@RunWith(RobolectricTestRunner.class)
public class MainRecieveTest {

	@Test
	public void anAlarmSendsTheScheduledSms() {
		Application app = RuntimeEnvironment.getApplication();
		Intent alarm = new Intent();
		alarm.putExtra("number", "9845012345");
		alarm.putExtra("message", "Happy birthday Asha!");

		new MainRecieve().onReceive(app, alarm);

		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(MyAlarmService.class.getName(), started.getComponent().getClassName());
		// Robolectric does not run a service on startService, so nothing is sent until this line
		// builds the service from the recorded intent and runs onCreate and onStartCommand with no
		// flags and start id 1.
		MyAlarmService service = Robolectric.buildService(MyAlarmService.class, started).create().startCommand(0, 1).get();

		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("9845012345", sms.getDestinationAddress());
		assertEquals("Happy birthday Asha!", sms.getText());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}
}
