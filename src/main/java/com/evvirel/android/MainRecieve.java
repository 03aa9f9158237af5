/*
 * Starts MyAlarmService with every extra of the received broadcast; if that throws, it shows a
 * long toast containing the exception and prints the stack trace.
 */
package com.evvirel.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

public class MainRecieve extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			Log.i("scheduleSMS", "scheduling broadcast");

			Intent myIntent = new Intent(context, MyAlarmService.class);
			myIntent.putExtras(intent.getExtras());
			context.startService(myIntent);
		} catch (Exception e) {
			Toast.makeText(
					context,
					"There was an error somewhere, but we still received an alarm"
							+ e, Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}

	}
}
