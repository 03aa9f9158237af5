package com.evvirel.activities;

import android.app.Activity;

public class EvvirelYahooConnectActivity extends Activity {
}
