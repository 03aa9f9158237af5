package com.ralrolor.mobihelp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v7.app.ActionBarActivity;

/**
 * A screen that hears the SDK service's broadcasts while it is resumed.
 */
public abstract class EventfulActionBarActivity extends ActionBarActivity {

  private final BroadcastReceiver serviceResultReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      handleServiceResult(context, intent);
    }
  };

  protected abstract String[] getActionFilters();

  protected abstract void handleServiceResult(Context context, Intent intent);

  @Override
  protected void onResume() {
    super.onResume();
    IntentFilter filter = new IntentFilter();
    for (String action : getActionFilters()) {
      filter.addAction(action);
    }
    // The flag is only available from API 33. RECEIVER_NOT_EXPORTED keeps broadcasts from other
    // apps out.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(serviceResultReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(serviceResultReceiver, filter);
    }
  }

  @Override
  protected void onPause() {
    // This pairs with the register in onResume. Unregistering a receiver that is not registered
    // throws, so the two must stay in matching callbacks.
    unregisterReceiver(serviceResultReceiver);
    super.onPause();
  }
}
