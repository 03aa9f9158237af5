package com.evvirel.activities;

import android.support.v7.app.ActionBarActivity;

public class EvvirelFacebookConnectActivity extends ActionBarActivity {
}
