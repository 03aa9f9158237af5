package com.evvirel.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.util.Log;

/**
 * Sends the SMS of an alarm that MainRecieve forwards: extras "number" and "message". Stops
 * itself once sent.
 */
public class MyAlarmService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String number = intent.getStringExtra("number");
		String message = intent.getStringExtra("message");
		if (number != null && message != null) {
			Log.i("scheduleSMS", "sending scheduled sms to " + number);
			SmsManager.getDefault().sendTextMessage(number, null, message, null, null);
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}
}
