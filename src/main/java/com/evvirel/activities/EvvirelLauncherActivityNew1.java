/*
 * Prepares the local database, hides the action bar and shows a four-page intro in which each
 * page's background is a full image. The page listener does nothing, so the skip link stays hidden
 * and the indicator images keep whatever the layout gives them. Sign-in and register open
 * EvvirelLoginActivity for a result with request code 1. Each resume reports an app install
 * through the Facebook SDK.
 */
package com.evvirel.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.Settings;
import com.evvirel.android.R;
import com.evvirel.application.EvvirelApplication;
import com.evvirel.application.EvvirelMenuManager;
import com.evvirel.business.EvvirelCart;
import com.evvirel.dao.DataBaseHelper;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class EvvirelLauncherActivityNew1 extends ActionBarActivity {

	public int currentimageindex = 0;
	TimerTask task;
	Timer timer;
	ImageView slidingimage1, slidingimage2, slidingimage3, slidingimage4;
	private EvvirelApplication application;
	private EvvirelMenuManager emm;
	private EvvirelCart cart;

	private int[] IMAGE_BIG = new int[] { R.drawable.big_cir, R.drawable.small_cir };
	private int[] IMAGE_SMALL = new int[] { R.drawable.small_cir };
	/**
	 * The adapter uses its own array of the same four drawables, not this field.
	 */
	int[] mImages = new int[] {
			R.drawable.mobile_popup_1,
			R.drawable.mobile_popup_2,
			R.drawable.mobile_popup_3,
			R.drawable.mobile_popup_4
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A database failure ends the app with an Error before the layout is set.
		createDatabase();
		setContentView(R.layout.evvirel_launcher);
		ActionBar actionBar = getSupportActionBar();
		// hide runs before and after the logo setup, so the bar stays hidden.
		actionBar.hide();
		actionBar.setLogo(R.drawable.gz_logo);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.hide();

		slidingimage1 = (ImageView) findViewById(R.id.imageView1);
		slidingimage2 = (ImageView) findViewById(R.id.imageView2);
		slidingimage3 = (ImageView) findViewById(R.id.imageView3);
		slidingimage4 = (ImageView) findViewById(R.id.imageView4);


		ViewPager imageViewPager =   (ViewPager) findViewById(R.id.view_pager); 
		ImagePagerAdapter adapter = new ImagePagerAdapter();
		imageViewPager.setAdapter(adapter);

		final TextView skipId = (TextView) findViewById(R.id.skip_id);
		// No code here sets skip visible again, so it stays GONE whichever page is selected.
		skipId.setVisibility(View.GONE);

		imageViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			// Empty, so swiping changes neither the indicators nor skip's visibility.
			@Override
			public void onPageSelected(int position) {
			}

		});

		Button newsignIn = (Button) findViewById(R.id.newsignin);
		Button newRegister = (Button) findViewById(R.id.new_register);

		newsignIn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent newIntent = new Intent(EvvirelLauncherActivityNew1.this,
						EvvirelLoginActivity.class);
				newIntent.putExtra("action", "login");
				newIntent.putExtra("showGiftSend", true);
				// CLEAR_TOP reuses a login activity already in the task and closes the activities
				// above it.
				newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(newIntent, 1);
			}
		});

		newRegister.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent newIntent = new Intent(EvvirelLauncherActivityNew1.this,
						EvvirelLoginActivity.class);
				newIntent.putExtra("action", "login");
				// Register sends the sign-in extras plus register true.
				newIntent.putExtra("register", true);
				newIntent.putExtra("showGiftSend", true);
				newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(newIntent, 1);
			}
		});

		// Skip opens login without showGiftSend and finishes this activity, so Back does not
		// return here.
		skipId.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent newIntent = new Intent(EvvirelLauncherActivityNew1.this,
						EvvirelLoginActivity.class);
				newIntent.putExtra("action", "login");
				newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(newIntent);
				finish();
			}
		});

	}

	/**
	 * An IOException becomes an Error that stops the app; finally closes the helper in both
	 * outcomes.
	 */
	public void createDatabase() {
		DataBaseHelper myDbHelper = new DataBaseHelper(this);

		try {

			myDbHelper.createDataBase();

		} catch (IOException ioe) {

			throw new Error("Unable to create database");

		} finally {
			myDbHelper.close();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the install report repeats each time the screen returns.
		Settings.publishInstallAsync(getApplicationContext(), getString(R.string.app_id));
	}


	/**
	 * getCount follows this array, giving exactly four pages.
	 */
	private class ImagePagerAdapter extends PagerAdapter {

		private int[] mImages = new int[] {
				R.drawable.mobile_popup_1,
				R.drawable.mobile_popup_2,
				R.drawable.mobile_popup_3,
				R.drawable.mobile_popup_4
		};

		@Override
		public int getCount() {
			return mImages.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((LinearLayout) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			// The image becomes the background of slider_item. The inflated root is returned as
			// the page key, and the LinearLayout casts in isViewFromObject and destroyItem require
			// that root to be one.
			View infaltedView = getLayoutInflater().inflate(R.layout.slider_layout, null);
			LinearLayout llView = (LinearLayout) infaltedView .findViewById(R.id.slider_item);
			llView.setBackgroundResource(mImages[position]);
			((ViewPager) container).addView(infaltedView, 0);

			return infaltedView;
		}

		/**
		 * Removes the page view that the pager drops once it leaves the offscreen range.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((LinearLayout) object);
		}

	}
}
