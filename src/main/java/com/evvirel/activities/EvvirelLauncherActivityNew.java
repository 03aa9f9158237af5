/*
 * Prepares the local database, hides the action bar and shows a four-page intro in which each
 * page's background is a full image. The skip link appears once the last page has been selected
 * and stays visible afterward. Sign-in and register open EvvirelLoginActivity for a result with
 * request code 1. Skip opens the login screen and finishes this activity. Each resume reports an
 * app install through the Facebook SDK.
 */
package com.evvirel.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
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

public class EvvirelLauncherActivityNew extends ActionBarActivity {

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
	 * The adapter reads its own array of these four drawables, not this field.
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

		createDatabase();
		setContentView(R.layout.evvirel_launcher);
		ActionBar actionBar = getSupportActionBar();
		// hide is called before and after the logo setup, so the bar stays hidden; the logo
		// settings only matter if the bar is shown later.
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
		// Two pages stay alive on each side of the current one. At position 0, pages 0 to 2 exist
		// and page 3 is destroyed; at position 1, all four are kept.
		imageViewPager.setOffscreenPageLimit(2);
		ImagePagerAdapter adapter = new ImagePagerAdapter();
		imageViewPager.setAdapter(adapter);

		final TextView skipId = (TextView) findViewById(R.id.skip_id);
		skipId.setVisibility(View.GONE);

		imageViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int position) {
				// This only ever shows skip. After position 3 has been selected once, skip stays
				// visible even if the user swipes back, and the indicator images never change
				// here.
				if (position == 3) {
					skipId.setVisibility(View.VISIBLE);
				}
			}

		});

		Button newsignIn = (Button) findViewById(R.id.newsignin);
		Button newRegister = (Button) findViewById(R.id.new_register);

		newsignIn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent newIntent = new Intent(EvvirelLauncherActivityNew.this,
						EvvirelLoginActivity.class);
				newIntent.putExtra("action", "login");
				newIntent.putExtra("showGiftSend", true);
				// CLEAR_TOP reuses a login activity already in the task and closes whatever sits
				// above it.
				newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(newIntent, 1);
			}
		});

		newRegister.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent newIntent = new Intent(EvvirelLauncherActivityNew.this,
						EvvirelLoginActivity.class);
				newIntent.putExtra("action", "login");
				// Register sends the sign-in extras plus register true.
				newIntent.putExtra("register", true);
				newIntent.putExtra("showGiftSend", true);
				newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(newIntent, 1);
			}
		});

		// Skip omits showGiftSend and finishes this activity, so Back from login will not return
		// here.
		skipId.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent newIntent = new Intent(EvvirelLauncherActivityNew.this,
						EvvirelLoginActivity.class);
				newIntent.putExtra("action", "login");
				newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(newIntent);
				finish();
			}
		});

	}

	/**
	 * An IOException becomes an Error that stops the app; the helper is closed either way.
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
		// Repeats on every resume, not only on first launch.
		Settings.publishInstallAsync(getApplicationContext(), getString(R.string.app_id));
	}


	/**
	 * getCount follows this array, so the pager has exactly four pages.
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

			// The drawable is applied as the background of the slider_item child. The returned
			// root is the page key, and isViewFromObject casts it to LinearLayout, so
			// slider_layout's root must be one.
			View infaltedView = getLayoutInflater().inflate(R.layout.slider_layout, null);
			LinearLayout llView = (LinearLayout) infaltedView .findViewById(R.id.slider_item);
			llView.setBackgroundResource(mImages[position]);
			((ViewPager) container).addView(infaltedView, 0);

			return infaltedView;
		}

		/**
		 * This View overload is reached because PagerAdapter's ViewGroup version forwards to it.
		 * Each removal is logged under the tag DESTROY, which shows when pages leave the offscreen
		 * range.
		 */
		@Override
		public void destroyItem(View collection, int position, Object view) {
			Log.d("DESTROY", "destroying view at position " + position);
			((ViewPager) collection).removeView((View) view);
		}
	}
}
