package com.evvirel.activities;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.speech.RecognizerIntent;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;
import com.evvirel.adapter.FilterAdapter;
import com.evvirel.android.R;
import com.evvirel.application.EvvirelApplication;
import com.evvirel.application.EvvirelMenuManager;
import com.evvirel.bean.EvvirelCategory;
import com.evvirel.util.DialogUtil;
import com.evvirel.util.EvvirelUtilities;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;

public class EvvirelHomeActivity extends ActionBarActivity  {

	private EvvirelApplication application;
	String[] TextToSwitched;
	TextSwitcher textSwitcher;

	Animation slide_in_left, slide_out_right;
	private ArrayList<EvvirelCategory> evvirelCategories = new ArrayList<EvvirelCategory>();
	private FetchFeaturedProducts ffpAsyncTask = null;
	private GetCouponSummary fetchCouponTask = null;
	private FetchSizzlingOffers fsoAsyncTask = null;
	private GetProductCategoriesAsynTask gpcap = null;
	private EvvirelMenuManager emm = null;
	private String custAuthToken = "";
	private ActionBarDrawerToggle mDrawerToggle; 
	private DrawerLayout mDrawerLayout;
	private ExpandableListView mDrawerList;
	private FilterAdapter fAdapter;
	private LinearLayout llHomeFilter;

	Dialog socialDioalog = null;

	private ArrayList<String> filterGroupItem = new ArrayList<String>();
	private ArrayList<Object> filterChildItem = new ArrayList<Object>();

	private int priceRang = -1;
	private int filterCatPos = -1;
	private int filterPopularPos = -1;
	private int filterTagPos = -1;
	private int selectedCatID = -1; 

	/**
	 * Builds the right-hand filter drawer. It adds the clear/close header and the apply footer to
	 * mDrawerList. It must run before initFilterNavDrawer, which uses mDrawerList and sets
	 * fAdapter, and mDrawerLayout must already be assigned. Each call adds another header and
	 * footer to the list.
	 */
	@SuppressLint("NewApi")
	public void createNavDrawer() {
		filterGroupItem.clear();
		filterChildItem.clear();
		mDrawerList = (ExpandableListView)findViewById(R.id.right_drawer);
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

		mDrawerLayout.setFocusableInTouchMode(false);
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.drawable.filter_menu, 
				R.string.drawer_open, 
				R.string.drawer_close) {  

			public void onDrawerClosed(View view) {
				// When the back flag is set, the new selections are not read or acted on. The
				// drawer is only relocked below.
				if(fAdapter.isBackPressed()==false){
					Log.i("EvvirelHomeActivity","Drawer closed dis pos="+fAdapter.getFilterDiscountPosition());
					ActivityCompat.invalidateOptionsMenu(EvvirelHomeActivity.this);

					priceRang = fAdapter.getFilterPriceRangePosition();

					filterCatPos = fAdapter.getFilterCategoryPosition();

					filterPopularPos = fAdapter.getFilterPopularPosition();

					filterTagPos = fAdapter.getFilterTagPosition();

					// A category position of -1 means none was chosen, so the first category's id
					// becomes the default selected id. Both branches leave selectedCatID unchanged
					// when the category list is empty.
					if(filterCatPos != -1){
						if(!evvirelCategories.isEmpty()){
							selectedCatID = evvirelCategories.get(filterCatPos).getCategoryId();
						}
					}else{
						if(!evvirelCategories.isEmpty()){
							selectedCatID = evvirelCategories.get(0).getCategoryId();
						}
					}

					Log.i("EvvirelHomeActivity","closed filter cat pos="+filterCatPos);
					// A category with subcategories is shown in place on this screen. A category
					// without any opens the product listing with every filter position. Offline,
					// only a toast is shown.
					if(filterCatPos >= 0) {
						if(evvirelCategories.get(filterCatPos).getSubCatList().size() > 0){
							TextView shopByCategory = (TextView)findViewById(R.id.shopByCategory);
							shopByCategory.setText(evvirelCategories.get(filterCatPos).getCategoryName());
							displaySubCategory(evvirelCategories.get(filterCatPos).getCategoryName());
						} else if (EvvirelUtilities.isOnline(EvvirelHomeActivity.this)) {
							Intent navDrawerIntent = new Intent(EvvirelHomeActivity.this, EvvirelProductListingActivity.class);
							navDrawerIntent.putExtra("navDrawer", "navDrawer");
							navDrawerIntent.putExtra("priceRange", priceRang);
							navDrawerIntent.putExtra("filterCatPost", filterCatPos);
							navDrawerIntent.putExtra("filterPopPos", filterPopularPos);
							navDrawerIntent.putExtra("filterTagPos", filterTagPos);
							navDrawerIntent.putExtra("selectCatId", selectedCatID);
							EvvirelHomeActivity.this.startActivity(navDrawerIntent);
						} else {
							Toast.makeText(EvvirelHomeActivity.this, "Network Unavailable", Toast.LENGTH_LONG).show();
						}
					} 
				}
				// The drawer stays locked closed except while open. Swiping cannot open it, so it
				// opens only through llHomeFilter.
				mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);	
			}

			public void onDrawerOpened(View drawerView) {
				Log.i("EvvirelHomeActivity","Drawer opened");
				// Unlocking while open lets the user swipe the drawer shut. Clearing the back flag
				// means a normal close applies the filters.
				mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
				fAdapter.setIsBackPressed(false);
				ActivityCompat.invalidateOptionsMenu(EvvirelHomeActivity.this);
			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		LayoutInflater inflater = (LayoutInflater) getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		final View clearFilterView=inflater.inflate(R.layout.clear_filter, null, false);
		ImageButton btnClearFilter = (ImageButton)clearFilterView.findViewById(R.id.btnClearFilter);
		ImageView ivCloseDrawer = (ImageView)clearFilterView.findViewById(R.id.ivCloseDrw);
		// The header and footer are added before initFilterNavDrawer sets the adapter.
		mDrawerList.addHeaderView(clearFilterView);

		LayoutInflater inflater1 = (LayoutInflater) getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		final View v=inflater1.inflate(R.layout.apply_filter, null, false);
		TextView applyFilter = (TextView)v.findViewById(R.id.applyFilter);
		mDrawerList.addFooterView(v);
		applyFilter.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Applying is just closing. onDrawerClosed then reads the adapter's selections.
				mDrawerLayout.closeDrawer(mDrawerList);
			}
		});

		btnClearFilter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("EvvirelHomeActivity","btn clicked nav clear");
				fAdapter.clearFilterSelection();
				// This clears both the adapter's own selection state and the list's checked items.
				mDrawerList.clearChoices();
			}
		});

		ivCloseDrawer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDrawerLayout.closeDrawer(mDrawerList);
			}
		});
	}

	/**
	 * Fills the filter groups and children, installs the adapter, and shares it through the
	 * application object. The filter group rows then open and close like an accordion. Every group
	 * starts expanded.
	 */
	@SuppressLint("NewApi")
	public void initFilterNavDrawer() {
		Log.e("EvvirelHomeActivity", "init filter nav");
		mDrawerList.setDividerHeight(2);
		mDrawerList.setGroupIndicator(null);
		mDrawerList.setClickable(true);

		setGroupData();
		setChildGroupData();
		fAdapter = new FilterAdapter(filterGroupItem, filterChildItem);
		
		fAdapter.setInflater((LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE ), this);
		application.setFilterAdapter(fAdapter);
		mDrawerList.setAdapter(fAdapter);

		mDrawerList.setOnGroupClickListener(new OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView arg0, View v, int arg2,
					long arg3) {	
				CheckedTextView ctView = (CheckedTextView)v.findViewById(R.id.checkedtv);
				Boolean cc = ctView.isChecked();
				Log.i("EvvirelHomeActivity","bool cc="+cc);
				// The check state of the row doubles as the expanded flag. It swaps the arrow icon
				// between down and more.
				if(!ctView.isChecked()){
					Log.i("EvvirelHomeActivity","elv down");
					ctView.setChecked(true);
					ctView.setCheckMarkDrawable(R.drawable.down);	
				} else {
					Log.i("EvvirelHomeActivity","elv up");
					ctView.setChecked(false);
					ctView.setCheckMarkDrawable(R.drawable.more);		
				}
				// Returning false lets ExpandableListView still expand or collapse the group
				// itself.
				return false;
			}
		});

		mDrawerList.setOnChildClickListener(new OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				Log.d("EvvirelHomeActivity", "Child clicked");
				// Returning false leaves child click handling to the adapter or list defaults.
				return false;
			}
		});

		llHomeFilter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("EvvirelHomeActivity", "home filter ll clicked");
				mDrawerLayout.openDrawer(mDrawerList);	
			}
		});

		mDrawerLayout.setEnabled(true);

		expandAll();
	}

	private void expandAll() {
		int count = fAdapter.getGroupCount();
		Log.d("EvvirelHomeActivity", "Group count="+count);
		for (int i = 0; i < count; i++) {
			mDrawerList.expandGroup(i);
		}
	}

	@SuppressWarnings("unused")
	private void collapseAll() {
		int count = fAdapter.getGroupCount();
		for (int i = 0; i < count; i++) {
			mDrawerList.collapseGroup(i);
		}
	}

	//Filter array groups
	public void setGroupData(){
		filterGroupItem.clear();
		filterGroupItem.addAll(Arrays.asList(getResources().getStringArray(R.array.filter_grp_arr)));
	}

	//Get categories array in new array list and create array list 
	public void setChildGroupData(){
		filterChildItem.clear();

		ArrayList<String> child0 = new ArrayList<String>();
		// This list is not filled or used here.
		ArrayList<Boolean> child0CheckBoolean = new ArrayList<Boolean>();
		Iterator<EvvirelCategory> evvirelCatIt = evvirelCategories.iterator();
		while (evvirelCatIt.hasNext()) {
			EvvirelCategory cat = (EvvirelCategory) evvirelCatIt.next();
			if(cat.getCategoryName().equalsIgnoreCase("FREE LOVE")){
				//skip
			} else {
				child0.add(cat.getCategoryName());
			}					
		}

		if(!child0.isEmpty()){
			filterChildItem.add((ArrayList<String>) child0);
		}
	}

	/**
	 * Starts free-form speech recognition in the default locale with request code 100. Devices
	 * with no recognizer raise ActivityNotFoundException, which shows a toast instead of crashing.
	 */
	private void promptSpeechInput() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Say something to search");
		try {
			startActivityForResult(intent, 100);
		} catch (ActivityNotFoundException a) {
			Toast.makeText(getApplicationContext(), "Speach not supported", Toast.LENGTH_SHORT).show();
		}
	}

	public void initForGifts() {
	}

	/**
	 * Loads the tips from tips_arr and stores their count in the application object. It sets up
	 * the TextSwitcher with slide animations and black italic left-aligned text. Tapping the tips
	 * area opens EvvirelTipsActivity. No tip text is set here.
	 */
	public void initTextSwitcher() {
		TextToSwitched = getResources().getStringArray(R.array.tips_arr);
		application.setTipsLen(TextToSwitched.length);
		Log.i("EvvirelHomeActivity","tips length "+TextToSwitched.length);
		textSwitcher = (TextSwitcher) findViewById(R.id.tips);
		final LinearLayout llTips = (LinearLayout)findViewById(R.id.llTips);

		slide_in_left = AnimationUtils.loadAnimation(this,
				android.R.anim.slide_in_left);
		slide_out_right = AnimationUtils.loadAnimation(this,
				android.R.anim.slide_out_right);
		textSwitcher.setInAnimation(slide_in_left);
		textSwitcher.setOutAnimation(slide_out_right);
		textSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
			public View makeView() {
				TextView textView = new TextView(EvvirelHomeActivity.this);
				textView.setTextColor(Color.BLACK);
				textView.setGravity(Gravity.LEFT);
				textView.setTypeface(null, Typeface.ITALIC);
				return textView;
			}
		});
		
		llTips.setOnClickListener(new OnClickListener (){
			@Override
			public void onClick(View v) {
				Log.i("EvvirelHomeActivity", "Text switcher ll clicked");
				Intent newIntent = new Intent(EvvirelHomeActivity.this, EvvirelTipsActivity.class);
				  startActivity(newIntent);
			}
			
		});
	}

	/**
	 * Shows a full-screen dialog of social sign-in choices. Each provider already connected is
	 * disabled and shown with its greyed icon. Any choice dismisses the dialog first.
	 */
	public void displaySocialOptions() {
		int width = LayoutParams.MATCH_PARENT;
		int height = LayoutParams.MATCH_PARENT;
		socialDioalog = DialogUtil.createDialog(this, R.style.CustomDialogTheme, R.layout.social_options, 
				width, height, false);

		final TextView birthdays_facebook_signin = (TextView)socialDioalog.findViewById(R.id.birthdays_facebook_signin);
		final TextView birthdays_google_signin = (TextView)socialDioalog.findViewById(R.id.birthdays_google_signin);
		TextView birthdays_yahoo_signin = (TextView)socialDioalog.findViewById(R.id.birthdays_yahoo_signin);
		
		if(emm.isFacebookConnected()){
			birthdays_facebook_signin.setEnabled(false);
			birthdays_facebook_signin.setCompoundDrawablesWithIntrinsicBounds(R.drawable.facebook_disabled, 0, 0, 0);
			
		}
		if(emm.getGGConnectStatus()){
			birthdays_google_signin.setEnabled(false);
			birthdays_google_signin.setCompoundDrawablesWithIntrinsicBounds(R.drawable.google_disabled, 0, 0, 0);
		}
		if(emm.getYMConnectStatus()){
			birthdays_yahoo_signin.setEnabled(false);
			birthdays_yahoo_signin.setCompoundDrawablesWithIntrinsicBounds(R.drawable.yahoo_disabled, 0, 0, 0);
		}
		birthdays_facebook_signin.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				socialDioalog.dismiss();
				// An empty auth token means no customer is logged in. The login screen opens with
				// request code 40 instead of the provider connect flow.
				if(custAuthToken.isEmpty()) {
					Intent newIntent = new Intent(EvvirelHomeActivity.this, EvvirelLoginActivity.class);
					newIntent.putExtra("action","login");
					newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivityForResult(newIntent, 40);
				} else {
					Log.d("EvvirelHomeActivity","CALL Fb CONNECT");
					// Request code 7 marks the returning result as the Facebook connect.
					Intent fbLoginIntent = new Intent(getApplicationContext(), EvvirelFacebookConnectActivity.class);
					fbLoginIntent.putExtra("isMakeMeRequest",true);
					fbLoginIntent.putExtra("fbconnect",true);
					startActivityForResult(fbLoginIntent,7);				
				}
			}
		});

		birthdays_google_signin.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				socialDioalog.dismiss();
				if(custAuthToken.isEmpty()) {
					Intent newIntent = new Intent(EvvirelHomeActivity.this, EvvirelLoginActivity.class);
					newIntent.putExtra("action","login");
					newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivityForResult(newIntent, 40);
				} else {
					Log.d("EvvirelHomeActivity","CALL GOOGLE CONNECT");
					Intent ggLoginIntent = new Intent(getApplicationContext(), EvvirelGoogleConnectActivity.class);
					// The same value, 12, goes as the "connect" extra and as the request code.
					ggLoginIntent.putExtra("connect", 12);
					startActivityForResult(ggLoginIntent,12);				
				}				
			}
		});

		birthdays_yahoo_signin.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				socialDioalog.dismiss();
				if(custAuthToken.isEmpty()) {
					Intent newIntent = new Intent(EvvirelHomeActivity.this, EvvirelLoginActivity.class);
					newIntent.putExtra("action","login");
					newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivityForResult(newIntent, 40);
				} else {
					Log.d("EvvirelHomeActivity","CALL YAHOO CONNECT");
					Intent ymLoginIntent = new Intent(getApplicationContext(), EvvirelYahooConnectActivity.class);
					// The same value, 10, goes as the "connect" extra and as the request code.
					ymLoginIntent.putExtra("connect", 10);
					startActivityForResult(ymLoginIntent,10);				
				}
			}
		});
		socialDioalog.show();
	}

	/**
	 * Starts the home screen loads: featured products, sizzling offers, coupon summary and product
	 * categories. Coupons are fetched only when online. Otherwise their section is hidden. The
	 * Facebook-connected and not-connected paths start the same tasks.
	 */
	public void displayHomeScreen() {
		Log.i("EvvirelHomeActivity","displayHomeScreen()");
		if (emm.isFacebookConnected()) {
			// From API 13 on, tasks go to THREAD_POOL_EXECUTOR, so the fetches run at the same
			// time. Plain execute() would queue them one after another.
			if (Build.VERSION.SDK_INT <= 12) {
				ffpAsyncTask = new FetchFeaturedProducts();
				ffpAsyncTask.execute();
				fsoAsyncTask = new FetchSizzlingOffers();
				fsoAsyncTask.execute();
				if(EvvirelUtilities.isOnline(getApplicationContext())){
					fetchCouponTask = new GetCouponSummary();
					fetchCouponTask.execute();
				} else {
					LinearLayout couponsOffersLinearLayout = (LinearLayout)findViewById(R.id.couponsOffersLinearLayout);
					couponsOffersLinearLayout.setVisibility(View.GONE);
				}
				gpcap = new GetProductCategoriesAsynTask();
				gpcap.execute();
			} else {
				fsoAsyncTask = new FetchSizzlingOffers();
				fsoAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				ffpAsyncTask = new FetchFeaturedProducts();
				ffpAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				if(EvvirelUtilities.isOnline(getApplicationContext())){
					fetchCouponTask = new GetCouponSummary();
					fetchCouponTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					LinearLayout couponsOffersLinearLayout = (LinearLayout)findViewById(R.id.couponsOffersLinearLayout);
					couponsOffersLinearLayout.setVisibility(View.GONE);
				}
				gpcap = new GetProductCategoriesAsynTask();
				gpcap.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}else {
			if (Build.VERSION.SDK_INT <= 12) {
				ffpAsyncTask = new FetchFeaturedProducts();
				ffpAsyncTask.execute();
				fsoAsyncTask = new FetchSizzlingOffers();
				fsoAsyncTask.execute();
				if(EvvirelUtilities.isOnline(getApplicationContext())){
					fetchCouponTask = new GetCouponSummary();
					fetchCouponTask.execute();
				} else {
					LinearLayout couponsOffersLinearLayout = (LinearLayout)findViewById(R.id.couponsOffersLinearLayout);
					couponsOffersLinearLayout.setVisibility(View.GONE);
				}
				// This local variable hides the gpcap field, which therefore keeps its earlier
				// value on this path.
				GetProductCategoriesAsynTask	gpcap = new GetProductCategoriesAsynTask();
				gpcap.execute();
			} else {
				ffpAsyncTask = new FetchFeaturedProducts();
				ffpAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				fsoAsyncTask = new FetchSizzlingOffers();
				fsoAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				if(EvvirelUtilities.isOnline(getApplicationContext())){
					fetchCouponTask = new GetCouponSummary();
					fetchCouponTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					LinearLayout couponsOffersLinearLayout = (LinearLayout)findViewById(R.id.couponsOffersLinearLayout);
					couponsOffersLinearLayout.setVisibility(View.GONE);
				}
				GetProductCategoriesAsynTask	gpcap = new GetProductCategoriesAsynTask();
				gpcap.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}
}
