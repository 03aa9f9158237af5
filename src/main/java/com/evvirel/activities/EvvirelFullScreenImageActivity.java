/*
 * Shows a swipeable full-screen gallery of the image URLs passed in the launching intent, opening
 * at the page whose URL matches the tapped image. The home button returns to the gift types
 * screen, and each resume reports an app install through the Facebook SDK.
 */
package com.evvirel.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.facebook.Settings;
import com.evvirel.adapter.ImageAdapter;
import com.evvirel.android.R;

public class EvvirelFullScreenImageActivity extends ActionBarActivity {
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setLogo(R.drawable.gz_logo);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		setContentView(R.layout.activity_fullscreen_image);
		String imageUrl = getIntent().getExtras().getString("imageUrl");
		String[] allURL = getIntent().getExtras()
				.getStringArray("allURL");
		// Only the first imageCount entries of allURL are searched, so imageCount must not exceed
		// the array length. For example, an imageUrl equal to allURL[2] gives currentPos 2, and no
		// match leaves it at 0.
		int imageCount = getIntent().getExtras().getInt("imageCount", 0);
		int currentPos = 0;
		for (int i = 0; i < imageCount; i++) {
			if (imageUrl.equals(allURL[i])) {
				currentPos = i;
				break;
			}
		}
		ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
		ImageAdapter adapter = new ImageAdapter(this, imageCount, allURL);
		viewPager.setAdapter(adapter);
		// Page 0 is where a new pager already starts, so only a later match needs a scroll.
		if (currentPos > 0) {
			viewPager.setCurrentItem(currentPos, true);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		{
			switch (item.getItemId()) {

			case android.R.id.home:
				// Home starts the gift types screen and finishes this one instead of popping back.
				Intent giftTypesIntent = new Intent(this,EvvirelGiftTypesActivity.class);
				startActivity(giftTypesIntent);
				finish();
				result = true;
				break;
			}
			return result;
		}

	}

    @Override
    protected void onResume() {
	super.onResume();
	Settings.publishInstallAsync(getApplicationContext(),
		  getString(R.string.app_id));
    }
}
