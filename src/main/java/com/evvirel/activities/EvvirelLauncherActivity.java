/*
 * Prepares the app's local database through DataBaseHelper, then shows a four-page swipeable intro
 * whose pages come from ImagePagerAdapter. Four indicator images under the pager show which page
 * is selected. Sign-in and register buttons open EvvirelLoginActivity for a result with request
 * code 1. A skip link appears on the last page; it opens the login screen and closes this
 * activity. Each time the activity resumes, it reports an app install through the Facebook SDK.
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

public class EvvirelLauncherActivity extends ActionBarActivity {

	public int currentimageindex = 0;
	TimerTask task;
	Timer timer;
	ImageView slidingimage1, slidingimage2, slidingimage3, slidingimage4;
	private EvvirelApplication application;
	private EvvirelMenuManager emm;
	private EvvirelCart cart;

	/**
	 * The page listener reads only index 0 of each array: a big circle marks the selected page and
	 * small circles mark the rest.
	 */
	private int[] IMAGE_BIG = new int[] { R.drawable.big_cir, R.drawable.small_cir };
	private int[] IMAGE_SMALL = new int[] { R.drawable.small_cir };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs before setContentView, so a database failure ends the app with an Error before any
		// layout is inflated.
		createDatabase();
		setContentView(R.layout.evvirel_launcher);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setLogo(R.drawable.gz_logo);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);

		slidingimage1 = (ImageView) findViewById(R.id.imageView1);
		slidingimage2 = (ImageView) findViewById(R.id.imageView2);
		slidingimage3 = (ImageView) findViewById(R.id.imageView3);
		slidingimage4 = (ImageView) findViewById(R.id.imageView4);


		ViewPager imageViewPager =   (ViewPager) findViewById(R.id.view_pager); 
		ImagePagerAdapter adapter = new ImagePagerAdapter();
		imageViewPager.setAdapter(adapter);

		final TextView skipId = (TextView) findViewById(R.id.skip_id);
		// The pager opens on page 0, where skip must be hidden; only selecting position 3 reveals
		// it.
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

				// Each branch enlarges exactly one indicator. For example, swiping to position 2
				// makes imageView3 big and the other three small. Position 3 is the last of the
				// four adapter pages, so only that branch shows skip; swiping back hides it again.
				if (position == 0) {
					slidingimage1.setImageResource(IMAGE_BIG[0]);
					slidingimage2.setImageResource(IMAGE_SMALL[0]);
					slidingimage3.setImageResource(IMAGE_SMALL[0]);
					slidingimage4.setImageResource(IMAGE_SMALL[0]);
					skipId.setVisibility(View.GONE);
				}

				else if (position == 1) {
					slidingimage1.setImageResource(IMAGE_SMALL[0]);
					slidingimage2.setImageResource(IMAGE_BIG[0]);
					slidingimage3.setImageResource(IMAGE_SMALL[0]);
					slidingimage4.setImageResource(IMAGE_SMALL[0]);
					skipId.setVisibility(View.GONE);
				} else if (position == 2) {
					slidingimage1.setImageResource(IMAGE_SMALL[0]);
					slidingimage2.setImageResource(IMAGE_SMALL[0]);
					slidingimage3.setImageResource(IMAGE_BIG[0]);
					slidingimage4.setImageResource(IMAGE_SMALL[0]);
					skipId.setVisibility(View.GONE);
				} else if (position == 3) {
					slidingimage1.setImageResource(IMAGE_SMALL[0]);
					slidingimage2.setImageResource(IMAGE_SMALL[0]);
					slidingimage3.setImageResource(IMAGE_SMALL[0]);
					slidingimage4.setImageResource(IMAGE_BIG[0]);
					skipId.setVisibility(View.VISIBLE);
				}
			}

		});

		Button newsignIn = (Button) findViewById(R.id.newsignin);
		Button newRegister = (Button) findViewById(R.id.new_register);

		newsignIn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent newIntent = new Intent(EvvirelLauncherActivity.this,
						EvvirelLoginActivity.class);
				// Sign-in passes action "login" and showGiftSend true; the register button below
				// sends the same extras plus register true.
				newIntent.putExtra("action", "login");
				newIntent.putExtra("showGiftSend", true);
				// With CLEAR_TOP, if a login activity is already in the task, the activities above
				// it are closed and this intent is delivered to it instead of stacking a new copy.
				newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(newIntent, 1);
			}
		});

		newRegister.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent newIntent = new Intent(EvvirelLauncherActivity.this,
						EvvirelLoginActivity.class);
				newIntent.putExtra("action", "login");
				newIntent.putExtra("register", true);
				newIntent.putExtra("showGiftSend", true);
				newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(newIntent, 1);
			}
		});
		
		// Skip sends neither showGiftSend nor register. Unlike the two buttons it does not wait
		// for a result, and it finishes this activity, so Back from login will not return to the
		// intro.
		skipId.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent newIntent = new Intent(EvvirelLauncherActivity.this,
						EvvirelLoginActivity.class);
				newIntent.putExtra("action", "login");
				newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(newIntent);
				finish();
			}
		});

	}

	/**
	 * Any IOException from createDataBase becomes an unchecked Error, which stops the app. The
	 * finally block closes the helper on success and on failure.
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
		// onResume runs on every return to the foreground, so this call repeats each time, not
		// only on first launch.
		Settings.publishInstallAsync(getApplicationContext(), getString(R.string.app_id));
	}


	/**
	 * The four arrays are parallel and indexed by page position. getCount uses mImages.length, so
	 * mTitle, mDescription and mDescription2 need at least as many entries or instantiateItem
	 * throws for the higher positions.
	 */
	private class ImagePagerAdapter extends PagerAdapter {
		private int[] mImages = new int[] {R.drawable.surprise, R.drawable.tag, R.drawable.location, R.drawable.exchanger};
		
		private String[] mTitle = new String[] {"No more worrying","No more worrying","No more worrying","EVVIREL",};
		
		private String[] mDescription = new String[] {"if she likes","about her","about her","You eGift"};
		
		private String[] mDescription2 = new String[] {"what you gifted","dress size or color preference","delivery address","They Customize/Exchange & Receive"};
		
		@Override
		public int getCount() {
			return mImages.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the inflated page view itself as the key, so an identity
			// check is enough. The cast requires the root of launcher_items to be a LinearLayout.
			return view == ((LinearLayout) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			// The view is inflated without a parent and then added to the pager by hand, because
			// instantiateItem must put the page into the container itself.
			View infaltedView = getLayoutInflater().inflate(R.layout.launcher_items, null);
			TextView title = (TextView) infaltedView.findViewById(R.id.title);
			ImageView slideImage = (ImageView) infaltedView .findViewById(R.id.slide_img);
			TextView titleImg= (TextView) infaltedView.findViewById(R.id.img_desc);
			TextView titleDesc2 = (TextView) infaltedView.findViewById(R.id.img_desc2);
			titleDesc2.setText(mDescription2[position]);
			title.setText(mTitle[position]);
			slideImage.setImageResource(mImages[position]);
			titleImg.setText(mDescription[position]);
			((ViewPager) container).addView(infaltedView, 0);

			return infaltedView;
		}

		/**
		 * Removes a page the pager no longer keeps, using the same view key that instantiateItem
		 * returned.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((LinearLayout) object);
		}

	}
}
