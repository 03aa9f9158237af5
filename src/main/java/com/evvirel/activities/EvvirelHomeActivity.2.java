package com.evvirel.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.evvirel.android.R;
import com.evvirel.application.EvvirelApplication;
import com.evvirel.application.EvvirelMenuManager;
import com.evvirel.bean.EvvirelContact;
import com.evvirel.business.EvvirelCart;
import com.evvirel.util.EvvirelUtilities;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

public class EvvirelHomeActivity extends ActionBarActivity {
	Animation animationRightIn;
	private EvvirelApplication application;
	ImageView banner;
	private HorizontalScrollView hsvUpcomingBirthdays;
	private LinearLayout llHomeFilter;
	private LinearLayout llSocialConnect;
	private DrawerLayout mDrawerLayout;
	private Tracker mTracker;
	private LinearLayout offersLayout;
	private LinearLayout promoLayout;
	private LinearLayout promoLayout2;
	private TextView signin_msg;
	private Button social_signin;
	private LinearLayout swapLinearLayout;
	
	private EvvirelMenuManager emm = null;
	private TextView signIn = null;
	private TextView newGiftReceived = null;
	private TextView welcome = null;
	private String custId = "";
	private String custAuthToken = "";
	
	private LinearLayout birthdaysLinearLayout = null;
	private TextView birthdays =null;
	private Boolean isReceiverRegistered = false;
	private ProgressBar vBirthdaysProgressbar = null;
	private TextView birthdays_message = null;
	
	private int freeLoveId = -1;
	private int freeLovePos = -1;
	
	private final BroadcastReceiver mHandleMessageReceiver;

	private void init() {
		application = (EvvirelApplication)getApplication();
		emm = new EvvirelMenuManager(this);
		emm.init();
		application.setEvvirelMenuManager(emm);
		// Reset the "for myself" flag each time the home screen initialises, so a previous choice
		// does not carry over.
		application.setForMyself(false);
		
		GetAppPromoBanner getBanner = new GetAppPromoBanner();
		getBanner.execute();
		
		// An empty customer id means the user is not signed in, so the friends list is only
		// fetched for a signed-in customer. The account button below relies on the same test.
		if(!application.getEldCustId().isEmpty()){
			GetAllFriendsTask getAll = new GetAllFriendsTask(this);
			getAll.execute();
		}
		// Obtain the shared Tracker instance.
		mTracker = ((EvvirelApplication ) getApplication()).getTracker(
				EvvirelApplication.TrackerName.APP_TRACKER);
		
		// Record one analytics event each time the home screen is built.
		mTracker.send(new HitBuilders.EventBuilder()
		.setCategory("Action")
		.setAction("Home Dispayed")
		.build());
		
		vBirthdaysProgressbar = (ProgressBar)findViewById(R.id.birthdays_progressbar);
		birthdays_message = (TextView) findViewById(R.id.birthdays_message);
		llHomeFilter = (LinearLayout)findViewById(R.id.llHomeFilter);
		swapLinearLayout = (LinearLayout)findViewById(R.id.swapLinearLayout);
		
		mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
		// The drawer starts disabled.
		mDrawerLayout.setEnabled(false);
		
		animationRightIn = AnimationUtils.loadAnimation(this, R.anim.right_in);
		
		welcome = (TextView)findViewById(R.id.welcome);
		signIn = (TextView)findViewById(R.id.signIn);
		newGiftReceived = (TextView)findViewById(R.id.newGiftReceived);
		llSocialConnect = (LinearLayout)findViewById(R.id.llSocialConnect);
		hsvUpcomingBirthdays = (HorizontalScrollView)findViewById(R.id.horizontalScrollView2);
		offersLayout = (LinearLayout)findViewById(R.id.offers_layout);
		promoLayout = (LinearLayout)findViewById(R.id.promo_layout);
		promoLayout2 = (LinearLayout)findViewById(R.id.promo_layout2);
		birthdaysLinearLayout = (LinearLayout)findViewById(R.id.birthdaysLinearLayout);
		birthdays = (TextView)findViewById(R.id.birthdays);
		
		social_signin = (Button)findViewById(R.id.login_with_FB);
		signin_msg = (TextView) findViewById(R.id.signin_msg);
		RelativeLayout rlBrowse = (RelativeLayout)findViewById(R.id.rl_browse_gift);
		RelativeLayout rlFreeZapp = (RelativeLayout)findViewById(R.id.rl_free_zapp);
		RelativeLayout rlAccount = (RelativeLayout)findViewById(R.id.rl_account);
		RelativeLayout rlGiftTo = (RelativeLayout)findViewById(R.id.rl_gift_to);
		rlBrowse.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		
		rlFreeZapp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent prodListingIntent = new Intent(EvvirelHomeActivity.this, EvvirelProductListingActivity.class);
				// freeLoveId and freeLovePos remain -1 until set elsewhere, so the listing screen
				// must handle -1.
				prodListingIntent.putExtra("id", freeLoveId);
				Log.d("EvvirelHomeActivity","POSITION="+freeLovePos+" ID="+freeLoveId);
				prodListingIntent.putExtra("pos", freeLovePos);
				prodListingIntent.putExtra("freeLoveId", freeLoveId);
				// CLEAR_TOP reuses an existing listing activity in the back stack instead of
				// stacking a new one.
				prodListingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(prodListingIntent);

			}
		});
		
		rlAccount.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(application.getEldCustId().isEmpty()) {
					Intent loginIntent = new Intent(EvvirelHomeActivity.this, EvvirelLoginActivity.class);
					loginIntent.putExtra("showActivity", "account");
					loginIntent.putExtra("action", "login");
					startActivity(loginIntent);
				 }else{
					Intent myaccountIntent = new Intent(EvvirelHomeActivity.this, EvvirelMyAccountActivity.class);
					startActivity(myaccountIntent);
				 }
			}
		});
		
		rlGiftTo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent giftTo = new Intent(EvvirelHomeActivity.this, EvvirelGiftTypesActivity.class);
				startActivity(giftTo);
				
			}
		});
		
		
		LinearLayout freeLoveButtonLyt = (LinearLayout)findViewById(R.id.freeLoveButtonLyt);
		freeLoveButtonLyt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// This does the same as the rl_free_zapp handler, so both entry points open the
				// same listing.
				Intent prodListingIntent = new Intent(EvvirelHomeActivity.this, EvvirelProductListingActivity.class);
				prodListingIntent.putExtra("id", freeLoveId);
				Log.d("EvvirelHomeActivity","POSITION="+freeLovePos+" ID="+freeLoveId);
				prodListingIntent.putExtra("pos", freeLovePos);
				prodListingIntent.putExtra("freeLoveId", freeLoveId);
				prodListingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(prodListingIntent);
			}
		});
		
		LinearLayout layout = (LinearLayout) findViewById(R.id.ly_gift_types);
		LinearLayout lytGiftType = (LinearLayout) findViewById(R.id.linear_gift_types);
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.gift_types_progressbar);
		progressBar.setVisibility(View.GONE);
		HorizontalScrollView giftTypesScroll = (HorizontalScrollView) findViewById(R.id.hs_gift_types);
		// The container is cleared first so that running init again does not append a second set
		// of cards.
		lytGiftType.removeAllViews();

		LayoutInflater layoutInflater = getLayoutInflater();
		View exchangView = layoutInflater.inflate(R.layout.gift_types_lyt, null);
		TextView exchangeDesc = (TextView) exchangView.findViewById(R.id.description_txt);
		exchangeDesc.setText(getString(R.string.egift_desc));

		int width = getWindowManager().getDefaultDisplay().getWidth();
		Log.d("EvvirelHomeActivity", "width=" + width);
		// Integer division makes each gift-type card two thirds of the display width, rounded
		// down. For example, 1080 gives 720 and 1000 gives 666.
		int newWidth = (2 * width) / 3;
		// This single LayoutParams instance is shared by all four cards, so changing it later
		// would resize every card together.
		ViewGroup.LayoutParams rlParams = new ViewGroup.LayoutParams(newWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
		exchangView.setLayoutParams(rlParams);
		lytGiftType.addView(exchangView);
		
		View surprizeView = layoutInflater.inflate(R.layout.gift_types_lyt, null);
		surprizeView.setLayoutParams(rlParams);
		ImageView surpImage = (ImageView) surprizeView.findViewById(R.id.selected_img_view);
		surpImage.setImageResource(R.drawable.surprise_gift);
		TextView surpriseTitle = (TextView) surprizeView.findViewById(R.id.title_txt);
		surpriseTitle.setText("Surprize Gift");
		TextView surpriseDesc = (TextView) surprizeView.findViewById(R.id.description_txt);
		surpriseDesc.setText(getString(R.string.surprise_desc));
		lytGiftType.addView(surprizeView);
		
		View tagView = layoutInflater.inflate(R.layout.gift_types_lyt, null);
		tagView.setLayoutParams(rlParams);
		ImageView tag2PayImg = (ImageView) tagView.findViewById(R.id.selected_img_view);
		tag2PayImg.setImageResource(R.drawable.tag_2_pay);
		TextView tagTitle = (TextView) tagView.findViewById(R.id.title_txt);
		tagTitle.setText("TAG2PAY");
		TextView tagDesc = (TextView) tagView.findViewById(R.id.description_txt);
		tagDesc.setText(getString(R.string.tag_desc));
		lytGiftType.addView(tagView);
		
		View groupView = layoutInflater.inflate(R.layout.gift_types_lyt, null);
		groupView.setLayoutParams(rlParams);
		ImageView groupImg = (ImageView) groupView.findViewById(R.id.selected_img_view);
		groupImg.setImageResource(R.drawable.group_gift);
		TextView groupTitle = (TextView) groupView.findViewById(R.id.title_txt);
		groupTitle.setText("GROUP GIFT");
		TextView groupDesc = (TextView) groupView.findViewById(R.id.description_txt);
		groupDesc.setText(getString(R.string.group_desc));
		lytGiftType.addView(groupView);
		
		
		
		banner=(ImageView)findViewById(R.id.banner);
		
		DisplayMetrics metrics = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(metrics); 
		int height = metrics.heightPixels; 
		int screenWidth = metrics.widthPixels;
		
		// On a density of 3.0, 30dp becomes 90px, which is subtracted from the banner width below.
		int pxVal = dpToPx(30);
		
		// This cast only holds while R.drawable.banner is a bitmap resource; a vector or shape
		// drawable would throw ClassCastException here.
		BitmapDrawable bmap = (BitmapDrawable)getResources().getDrawable(R.drawable.banner);
		
		float bmapWidth = bmap.getBitmap().getWidth();
		float bmapHeight = bmap.getBitmap().getHeight();
		
		// Fit the banner inside the screen by taking the smaller of the two ratios, so neither
		// side overflows. For example, a 1080x1920 screen and a 720x300 bitmap give wRatio 1.5 and
		// hRatio 6.4. The multiplier is 1.5, so the banner becomes 1080x450.
		float wRatio = screenWidth/bmapWidth ;
		float hRatio = height/bmapHeight ;
		
		float ratioMultiplier = wRatio;
		if (hRatio < wRatio)
			ratioMultiplier = hRatio;
		
		// Scale the banner dimensions by the ratio just calculated
		int newBmapWidth = (int) (bmapWidth * ratioMultiplier);
		int newBmapHeight = (int) (bmapHeight * ratioMultiplier);
		
		ImageView iView = (ImageView) findViewById(R.id.banner);
		// The width is reduced by the 30dp value computed above, while the height keeps the scaled
		// value. The banner is therefore slightly narrower than the fitted aspect ratio. This cast
		// assumes the banner's parent is a LinearLayout.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(newBmapWidth-pxVal, newBmapHeight);
		iView.setLayoutParams(layoutParams);
		banner.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Dialog popupDialog = new Dialog(EvvirelHomeActivity.this);
				popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				popupDialog.setContentView(R.layout.popup_banner_lyt);
				popupDialog.setTitle("#BhaiKoChunaLagao");
				popupDialog.show();
			}
		});
	}


	private float getBitmapScalingFactor(Bitmap bm) {
	      // Get display width from device    
	      float displayWidth = getWindowManager().getDefaultDisplay().getWidth();
	      // Get left and right margins of the ImageView (from the layout)
	      LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) banner.getLayoutParams();
	      int leftMargin = layoutParams.leftMargin;
	      int rightMargin = layoutParams.rightMargin;
	      // Calculate the max width of the ImageView
	      float imageViewWidth = displayWidth - (leftMargin + rightMargin);
	      // Return the ratio of the available width to the bitmap width
	      float imgWidth = bm.getWidth();
	      // Available width divided by bitmap width. For example, a 1080 display with 20px margins
	      // on each side and a 520px bitmap gives 1040 / 520 = 2.0.
	      return imageViewWidth / imgWidth;
	}
	
	
	private void scaleImage(ImageView view, float boundBoxInDp)
	{
	    // Get the ImageView and its bitmap
	    Drawable drawing = view.getDrawable();
	    // This cast requires the ImageView to hold a BitmapDrawable; any other drawable type
	    // throws ClassCastException.
	    Bitmap bitmap = ((BitmapDrawable)drawing).getBitmap();

	    // Get current dimensions

	    int width = bitmap.getWidth();
	    int height = bitmap.getHeight();

	    // Determine how much to scale: the dimension requiring less scaling is
	    // closer to the its side. This way the image always stays inside your
	    // bounding box AND either x/y axis touches it.  
	    float xScale = ((float) boundBoxInDp) / width;
	    float yScale = ((float) boundBoxInDp) / height;
	    // Take the smaller scale so the whole image stays inside the box, with one side touching
	    // it. For example, a 200x100 bitmap with a box of 50 gives xScale 0.25 and yScale 0.5. The
	    // result uses 0.25 and becomes 50x25.
	    float scale = (xScale <= yScale) ? xScale : yScale;

	    // Create a matrix for the scaling and add the scaling data
	    Matrix matrix = new Matrix();
	    matrix.postScale(scale, scale);

	    // Create a new bitmap and convert it to a format understood by the ImageView 
	    Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
	    BitmapDrawable result = new BitmapDrawable(scaledBitmap);
	    // The sizes are re-read from the scaled bitmap because createBitmap rounds the scaled
	    // dimensions.
	    width = scaledBitmap.getWidth();
	    height = scaledBitmap.getHeight();

	    // Apply the scaled bitmap
	    view.setImageDrawable(result);

	    // Now change ImageView's dimensions to match the scaled image
	    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams(); 
	    params.width = width;
	    params.height = height;
	    view.setLayoutParams(params);

	}
	private int dpToPx(int dp) {
	    float density = getApplicationContext().getResources().getDisplayMetrics().density;
	    // The result is rounded to the nearest pixel; a density of 1.5 turns 15dp into 22.5, which
	    // becomes 23.
	    return Math.round((float) dp * density);
	}
	private void setApplicationContext(){
		application = (EvvirelApplication)getApplication();
		// Mode 0 is Context.MODE_PRIVATE. The same "ELDPrefsFile" name holds the cart, the tip
		// index and the login fields read below.
		SharedPreferences settings = getSharedPreferences("ELDPrefsFile", 0);
		
		application.setSelectedTip(settings.getInt("selTip", 0));
		Log.i("EvvirelHomeActivity", "curr indx="+application.getSelectedTip());
		EvvirelCart evvirelCart = application.getEvvirelCart();
		
		// The stored cart is restored only when the application does not already hold one, so the
		// in-memory cart always wins over the saved copy.
		if(evvirelCart == null){
			try {
				// The cart is stored URL-encoded. An empty stored value creates a fresh cart. If
				// decoding throws, the application's cart is left unset.
				String JSONCart = URLDecoder.decode(settings.getString("cart", ""),"UTF-8");
				Log.d("EvvirelHomeActivity","CART OBJ="+JSONCart);
				if(JSONCart.isEmpty()){
					evvirelCart = new EvvirelCart();
				}else{
					evvirelCart = new EvvirelCart(JSONCart);
				}
				application.setEvvirelCart(evvirelCart);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} 
		}else{
			application.setEvvirelCart(evvirelCart);
		}
		
		custAuthToken = settings.getString("eld_auth_token", "");
		// A non-empty auth token is treated as the signed-in state. Only then are the customer
		// fields copied into the application and the GCM receiver registered.
		if(!custAuthToken.isEmpty()){
			
			custId = settings.getString("eld_cust_id", "");
			String custName = settings.getString("eld_cust_name", "");
			String custEmail = settings.getString("eld_uemail", "");
			application.setGCMRegId(settings.getString("gcmRegId", ""));
			
			signIn.setVisibility(View.INVISIBLE);
			application.setEldAuthToken(custAuthToken);
			application.setEldCustId(custId);
			application.setEldCustName(custName);
			application.setEldEmail(custEmail);
			
			String tok = settings.getString("fb_acc_token", "");
			if(!tok.isEmpty()){
				application.setFbAccessToken(tok);
			}
			
			EvvirelContact sender = new EvvirelContact(custId, custName, "", "sender", "", "");
			sender.setElId(custId);
			
			welcome.setText("Welcome "+custName);
			// This depends on the cart being set on the application by the block above.
			application.getEvvirelCart().setCustId(custId);	
			application.getEvvirelCart().setSender(sender);
			// The flag is set alongside registration so that later code can tell whether the
			// receiver is registered.
			isReceiverRegistered = true;
			registerReceiver(mHandleMessageReceiver,
					new IntentFilter("com.evvirel.android.GCM_MESSAGE"));
			registerForGCM();
		}
		// The menu manager is rebuilt after the login fields are set, so that its init sees the
		// current sign-in state.
		emm = new EvvirelMenuManager(this);
		emm.init();
		application.setEvvirelMenuManager(emm);		
	}

	private void fetchGifts(){
		// When offline, the featured products, categories and an empty birthday list are shown,
		// and the nav drawer is not built. The online path builds the drawer and the full home
		// screen instead.
		if(!EvvirelUtilities.isOnline(getApplicationContext())){
			Toast.makeText(EvvirelHomeActivity.this,getString(R.string.net_unavble_toast), Toast.LENGTH_LONG).show();
			Log.i("EvvirelHomeActivity","inside is online is="+!EvvirelUtilities.isOnline(getApplicationContext()));
			
			displayFeaturedProducts();
			
			displayShopByCategory();
			
			// An empty list is passed rather than null, so the birthday view renders with no
			// entries.
			displayUpcomingBirthdays(new ArrayList<EvvirelContact>());
		}else {
			createNavDrawer();
			displayHomeScreen();
		}
		// This runs on both paths, after the content views are in place.
		initTextSwitcher();
		
		registerReceiver(mHandleMessageReceiver,
				new IntentFilter("com.evvirel.android.GCM_MESSAGE"));

	}
	
}
