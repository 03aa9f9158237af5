package com.evvirel.activities;

import android.support.v7.app.ActionBarActivity;

public class EvvirelProductListingActivity extends ActionBarActivity {

}
