/*
 * Runs a gift-sending wizard: the user names or picks a recipient, then picks a gift category,
 * then a price range, and the chosen positions and category id are passed as extras to the product
 * listing screen. onCreate starts a background download of the category tree into
 * evvirelCategories, and its onPostExecute either reveals the layout or shows a retry button. The
 * recipient can be typed, picked from the phone book, or chosen in a contacts listing screen for
 * logged-in users, and is stored on the application object that displaySelectedContact reads back.
 * The display methods and onBackPressed share the selection indices and the two sub-level flags,
 * which decide what each back press undoes. On every resume a logged-in user's server contacts are
 * synced into a local database, and a tip counter and the cart are saved to shared preferences.
 */
package com.evvirel.activities;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.facebook.Settings;
import com.evvirel.android.R;
import com.evvirel.application.EvvirelApplication;
import com.evvirel.application.EvvirelMenuManager;
import com.evvirel.bean.EvvirelCategory;
import com.evvirel.bean.EvvirelContact;
import com.evvirel.constants.EvvirelConstants;
import com.evvirel.dao.DataBaseHelper;
import com.evvirel.util.SoftKeyboardLayout;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state lives in the fields below; the category rows, price row and recipient header are
 * swapped in and out by changing visibility rather than by starting new activities.
 */
public class EvvirelSendGiftActivity extends ActionBarActivity {

	/**
	 * Shared application object holding the login details, the chosen recipient, the displayed
	 * category list, the cart and the tip counter; onCreate assigns it before init() runs.
	 */
	private EvvirelApplication application;
	private final String TAG = EvvirelSendGiftActivity.class.getSimpleName();
	/**
	 * Resolves to the same button_layout view as buttonLyt; it is hidden while the soft keyboard
	 * is up so it does not crowd the input.
	 */
	private LinearLayout btnLayout;
	private HorizontalScrollView hsPriceRange, hsProdCategory;
	private LinearLayout llPriceRange, llProdCategory;
	/**
	 * Price labels from resources; the index of the tapped label, not its text, is what reaches
	 * the listing screen as the priceRange extra.
	 */
	private String[] priceRange;
	private TextView errorMsg;
	private Button tryAgain;
	private LinearLayout topLayout, bottomLayout, buttonLyt;
	private ProgressBar lytRenderer;
	Animation animationRightIn, animationFadeIn;
	private EditText etRecipName;
	private ImageView recipImageView;
	private TextView txtGiftFor, txtEmail, txtPhone, orText, loggedInUser,
			giftWho, txtSkip;
	/**
	 * Current recipient; displaySelectedContact reloads it from the application object, so that
	 * copy is the one other screens see.
	 */
	private EvvirelContact pickedContact;
	static final int PICK_CONTACT = 1;
	private int priceRangeValue;
	/**
	 * Empty until onResume copies them for a logged-in user; the category request fired from
	 * onCreate runs before onResume, so it is built with these empty values.
	 */
	private String custId = "", custAuthToken = "";
	/**
	 * Every selection starts at -1, meaning nothing chosen, and is sent as an extra as it stands
	 * when the listing screen opens.
	 */
	private int selectedCatPos = -1, selectedPricePos = -1, selectedCatId = -1,
			filterPopPos = -1, filterTagPos = -1;
	/**
	 * Children of the top-level category or second-level category last drilled into; click
	 * handlers index into these lists by view tag.
	 */
	ArrayList<EvvirelCategory> subcatList = new ArrayList<EvvirelCategory>();
	ArrayList<EvvirelCategory> subcatList2 = new ArrayList<EvvirelCategory>();

	/**
	 * Set by whichever display method drew the row; onBackPressed returns to the top level
	 * whenever either is true.
	 */
	private boolean subcategDisplayed = false, subcateg2Displayed = false;
	/**
	 * Top-level category tree, filled on the background thread of GetProductCategoriesAsynTask and
	 * read on the UI thread afterwards.
	 */
	private ArrayList<EvvirelCategory> evvirelCategories = new ArrayList<EvvirelCategory>();

	private int freeLoveId = -1, freeLovePos = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before any findViewById call in this method or in init().
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_gift);
		getSupportActionBar().hide();

		SoftKeyboardLayout layout = (SoftKeyboardLayout) findViewById(R.id.main_layout);
		// When the keyboard closes with a typed name, that name becomes the recipient and the
		// category row appears, the same steps as pressing Done in the name field.
		layout.addSoftKeyboardLsner(new SoftKeyboardLayout.SoftKeyboardLsner() {
			@Override
			public void onSoftKeyboardShow() {
				btnLayout.setVisibility(View.GONE);
			}

			@Override
			public void onSoftKeyboardHide() {
				btnLayout.setVisibility(View.VISIBLE);
				if (!etRecipName.getText().toString().isEmpty()) {
					// The recipient is built from the typed name alone; email and phone stay
					// empty, so displaySelectedContact would hide both lines for it.
					pickedContact = new EvvirelContact("1", etRecipName
							.getText().toString(), "", "", "", "");
					application.setEvvirelContact(pickedContact);
					orText.setText("Select gift category");
					orText.startAnimation(animationFadeIn);
					etRecipName.setVisibility(View.GONE);
					hsProdCategory.setVisibility(View.VISIBLE);
					txtSkip.setVisibility(View.VISIBLE);
					giftWho.setVisibility(View.GONE);
					hsProdCategory.startAnimation(animationRightIn);
					displayProductCategory();
					txtGiftFor.setText("Send gift to "
							+ etRecipName.getText().toString());
				}

			}
		});

		// Must come before init(), which stores the menu manager on this object.
		application = (EvvirelApplication) getApplication();
		init();
		// The greeting shows only when a customer id is stored, meaning a user is logged in.
		if (!application.getEldCustId().isEmpty()) {
			loggedInUser.setVisibility(View.VISIBLE);
			loggedInUser.setText("Hi " + application.getEldCustName());
		}
		// Nothing is shown until this finishes; onPostExecute hides the spinner and reveals the
		// halves or the retry controls.
		new GetProductCategoriesAsynTask().execute();
	}

	/**
	 * Looks up the views and wires all listeners; the keyboard listener and the click handlers all
	 * use the fields assigned here.
	 */
	private void init() {
		errorMsg = (TextView) findViewById(R.id.error_msg);
		tryAgain = (Button) findViewById(R.id.try_again);
		topLayout = (LinearLayout) findViewById(R.id.ll_top_half);
		bottomLayout = (LinearLayout) findViewById(R.id.ll_bottom_half);
		buttonLyt = (LinearLayout) findViewById(R.id.button_layout);
		lytRenderer = (ProgressBar) findViewById(R.id.view_renderer_lyt);
		animationRightIn = AnimationUtils.loadAnimation(this, R.anim.right_in);
		animationFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		EvvirelMenuManager menuManager = new EvvirelMenuManager(this);
		menuManager.init();
		application.setEvvirelMenuManager(menuManager);

		priceRange = getResources().getStringArray(R.array.price_range);
		btnLayout = (LinearLayout) findViewById(R.id.button_layout);
		hsPriceRange = (HorizontalScrollView) findViewById(R.id.hs_price_range);
		hsProdCategory = (HorizontalScrollView) findViewById(R.id.hs_prod_category);
		llPriceRange = (LinearLayout) findViewById(R.id.ll_price_range);
		llProdCategory = (LinearLayout) findViewById(R.id.ll_prod_category);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.rl_pick_contct);
		etRecipName = (EditText) findViewById(R.id.contactName);

		loggedInUser = (TextView) findViewById(R.id.loggedin_user);
		giftWho = (TextView) findViewById(R.id.gift_who);

		// Pressing Done with a non-empty name sets the recipient, moves to the category step and
		// closes the keyboard.
		etRecipName.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// actionId can carry flag bits besides the action, so it is masked to compare only
				// the action value.
				int result = actionId & EditorInfo.IME_MASK_ACTION;
				switch (result) {
				case EditorInfo.IME_ACTION_DONE:
					if (!etRecipName.getText().toString().isEmpty()) {
						pickedContact = new EvvirelContact("1", etRecipName
								.getText().toString(), "", "", "", "");
						application.setEvvirelContact(pickedContact);
						orText.setText("Select gift category");
						orText.startAnimation(animationFadeIn);
						etRecipName.setVisibility(View.GONE);
						hsProdCategory.setVisibility(View.VISIBLE);
						txtSkip.setVisibility(View.VISIBLE);
						giftWho.setVisibility(View.GONE);
						hsProdCategory.startAnimation(animationRightIn);
						displayProductCategory();
						txtGiftFor.setText("Send gift to "
								+ etRecipName.getText().toString());
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(etRecipName.getWindowToken(), 0);
					}
					break;
				default:
					break;
				}
				// Returning false lets the framework run its own handling of the action as well.
				return false;
			}
		});

		recipImageView = (ImageView) findViewById(R.id.img_pick_contact);
		// Retry resets the loading view and starts a fresh download; the task clears the old
		// category list before refilling it.
		tryAgain.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				lytRenderer.setVisibility(View.VISIBLE);
				errorMsg.setVisibility(View.GONE);
				tryAgain.setVisibility(View.GONE);
				new GetProductCategoriesAsynTask().execute();
			}
		});

		txtGiftFor = (TextView) findViewById(R.id.txt_gift_for);
		txtEmail = (TextView) findViewById(R.id.txt_email);
		txtPhone = (TextView) findViewById(R.id.txt_phone);
		orText = (TextView) findViewById(R.id.or_text);
		txtSkip = (TextView) findViewById(R.id.skip_view);
		// Skip advances one step without a choice: from categories it opens the price row, and
		// from the price row it opens the listing with whatever selections exist, -1 for any never
		// made.
		txtSkip.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (hsPriceRange.getVisibility() == View.VISIBLE) {
					Intent prodListing = new Intent(
							EvvirelSendGiftActivity.this,
							EvvirelProductListingActivity.class);
					prodListing.putExtra("from", "giftSend");
					prodListing.putExtra("filterCatPost", selectedCatPos);
					prodListing.putExtra("filterPopPos", filterPopPos);
					prodListing.putExtra("filterTagPos", filterTagPos);
					prodListing.putExtra("priceRange", selectedPricePos);
					prodListing.putExtra("selectCatId", selectedCatId);
					startActivity(prodListing);
				} else {
					hsProdCategory.setVisibility(View.GONE);
					hsPriceRange.setVisibility(View.VISIBLE);
					orText.setText("Choose price range");
					orText.startAnimation(animationFadeIn);
					hsPriceRange.startAnimation(animationRightIn);
					displayPriceRange();
				}
			}
		});

		// Logged-in users choose from the app's contacts listing screen, others from the system
		// contact picker.
		recipImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// logged-in users pick from their synced contacts, others from the phone book
				if (!application.getEldCustId().isEmpty()) {
					Intent recipientPickerIntent = new Intent(
							EvvirelSendGiftActivity.this,
							EvvirelContactsListingActivity.class);
					// Request code 18 is matched in onActivityResult, where only result code 19
					// triggers a refresh.
					startActivityForResult(recipientPickerIntent, 18);
				} else {
					Intent intent = new Intent(Intent.ACTION_PICK,
							ContactsContract.Contacts.CONTENT_URI);
					// The system picker returns the chosen contact's URI in the result intent,
					// which onActivityResult queries.
					startActivityForResult(intent, PICK_CONTACT);
				}
			}
		});

		RelativeLayout rlBrowse = (RelativeLayout) findViewById(R.id.rl_browse_gift);
		RelativeLayout rlFreeZapp = (RelativeLayout) findViewById(R.id.rl_free_zapp);
		RelativeLayout rlAccount = (RelativeLayout) findViewById(R.id.rl_account);
		RelativeLayout rlGiftTo = (RelativeLayout) findViewById(R.id.rl_gift_to);

		rlGiftTo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent giftTo = new Intent(EvvirelSendGiftActivity.this,
						EvvirelGiftTypesActivity.class);
				startActivity(giftTo);
			}
		});

		rlBrowse.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent homeIntent = new Intent(EvvirelSendGiftActivity.this,
						EvvirelHomeActivity.class);
				startActivity(homeIntent);
			}
		});

		// Acts only once the category download has produced at least one entry; the id, pos and
		// freeLoveId extras are fixed values.
		rlFreeZapp.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (evvirelCategories.size() > 0) {
					Intent prodListingIntent = new Intent(
							EvvirelSendGiftActivity.this,
							EvvirelProductListingActivity.class);
					prodListingIntent.putExtra("id", 21);
					prodListingIntent.putExtra("from", "giftSend");
					prodListingIntent.putExtra("pos", 3);
					prodListingIntent.putExtra("freeLoveId", 21);
					startActivity(prodListingIntent);
				}
			}
		});

		// Sends anonymous users to login with extras asking it to show the account screen, and
		// logged-in users straight to their account.
		rlAccount.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (application.getEldCustId().isEmpty()) {
					Intent loginIntent = new Intent(
							EvvirelSendGiftActivity.this,
							EvvirelLoginActivity.class);
					loginIntent.putExtra("showActivity", "account");
					loginIntent.putExtra("action", "login");
					startActivity(loginIntent);
				} else {
					Intent myaccountIntent = new Intent(
							EvvirelSendGiftActivity.this,
							EvvirelMyAccountActivity.class);
					startActivity(myaccountIntent);
				}
			}
		});
	}

	/**
	 * Rebuilds the price row from scratch on each call, so repeated visits do not stack duplicate
	 * views; with an empty resource array it does nothing.
	 */
	private void displayPriceRange() {
		LayoutInflater mInflater = getLayoutInflater();
		if (priceRange.length > 0) {
			llPriceRange.removeAllViews();
			for (int i = 0; i < priceRange.length; i++) {
				final View priceView = mInflater.inflate(
						R.layout.price_range_lyt, null);
				TextView priceVal = (TextView) priceView
						.findViewById(R.id.price_name);
				priceVal.setText(priceRange[i]);

				// The tag stores the label's index; with four labels the tags are 0 to 3, and
				// tapping the third sends priceRange=2.
				priceView.setTag(i);
				priceView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The tag is read from the captured view, which is the same view passed to
						// onClick.
						int pos = Integer.parseInt(priceView.getTag()
								.toString());
						selectedPricePos = pos;
						Log.d(TAG, "SENDING to PROD LISTING cat pos="
								+ selectedCatPos + " price pos="
								+ selectedPricePos + " cat id=" + selectedCatId);
						Intent prodListing = new Intent(
								EvvirelSendGiftActivity.this,
								EvvirelProductListingActivity.class);
						prodListing.putExtra("from", "giftSend");
						prodListing.putExtra("filterCatPost", selectedCatPos);
						prodListing.putExtra("filterPopPos", filterPopPos);
						prodListing.putExtra("filterTagPos", filterTagPos);
						prodListing.putExtra("priceRange", selectedPricePos);
						prodListing.putExtra("selectCatId", selectedCatId);
						startActivity(prodListing);
					}
				});
				llPriceRange.addView(priceView);
			}
		}
	}

	/**
	 * Redraws the row with the top-level categories and clears both sub-level flags; an empty list
	 * leaves the current row and flags untouched.
	 */
	public void displayProductCategory() {
		Log.i(TAG, "displayShopByCategory()");
		LayoutInflater mInflater = getLayoutInflater();
		if (evvirelCategories.size() > 0) {
			subcategDisplayed = false;
			subcateg2Displayed = false;
			llProdCategory.removeAllViews();
			llProdCategory.invalidate();
			// The application object always receives the list of the level being drawn, as the two
			// sub-level methods also do.
			application.setProductCategory(evvirelCategories);

			int position = 0;
			Iterator<EvvirelCategory> evvirelIt = evvirelCategories
					.iterator();
			while (evvirelIt.hasNext()) {
				EvvirelCategory category = evvirelIt.next();
				final View inflatedView = mInflater.inflate(
						R.layout.categories_item, null);
				TextView vProductTitle = (TextView) inflatedView
						.findViewById(R.id.product_title);
				vProductTitle.setText(category.getCategoryName());
				final ProgressBar featuredProgress = (ProgressBar) inflatedView
						.findViewById(R.id.featured_progress);

				LinearLayout vLL = (LinearLayout) inflatedView
						.findViewById(R.id.llFeatureItem);
				vLL.setVisibility(View.GONE);

				// Tags count every category, hidden ones included, so each tag is the item's index
				// in evvirelCategories.
				inflatedView.setTag(position);
				inflatedView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View productView) {
						int pos = Integer.parseInt(productView.getTag()
								.toString());
						// A category with children drills down by name; a leaf stores its position
						// and id and moves on to the price row.
						if (evvirelCategories.get(pos).getSubCatList().size() > 0) {
							displaySubCategory(evvirelCategories.get(pos)
									.getCategoryName());
						} else {
							// This is the index within the level shown; at the top level it is the
							// index in evvirelCategories.
							selectedCatPos = pos;
							selectedCatId = evvirelCategories.get(pos)
									.getCategoryId();
							hsProdCategory.setVisibility(View.GONE);
							hsPriceRange.setVisibility(View.VISIBLE);
							orText.setText("Choose price range");
							orText.startAnimation(animationFadeIn);
							hsPriceRange.startAnimation(animationRightIn);
							displayPriceRange();
						}
					}
				});
				// An image is requested only when the category names one; its spinner stays
				// visible until the load callback hides it.
				if (!category.getImageUrl().isEmpty()) {
					ImageView vProductImage = (ImageView) inflatedView
							.findViewById(R.id.product_image);
					String imageUrl = EvvirelConstants.SERVER_URL + "gifts/images/categories/"
							+ category.getImageUrl();

					featuredProgress.setVisibility(View.VISIBLE);
					// Shows the gz_logo drawable until the download finishes, with a cache
					// duration of 86400000 ms, one day.
					UrlImageViewHelper.setUrlDrawable(vProductImage, imageUrl,
							R.drawable.gz_logo, 86400000L,
							new UrlImageViewCallback() {
								@Override
								public void onLoaded(ImageView imageView,
										Bitmap loadedBitmap, String url,
										boolean loadedFromCache) {
									featuredProgress.setVisibility(View.GONE);
								}
							});
					Log.i(TAG, "cat img url=" + imageUrl);
				}

				// the free category is reached through its own button
				if (category.getCategoryName()
						.equalsIgnoreCase("FREE LOVE")) {
					inflatedView.setVisibility(View.GONE);
				}
				llProdCategory.addView(inflatedView);
				position++;

			}
		}
	}

	/**
	 * Finds the first top-level category whose name matches ignoring case and draws its children;
	 * with no match subcatList keeps its previous list.
	 */
	public void displaySubCategory(String categoryName) {
		Log.i(TAG, "displaySubCategory() nmae=" + categoryName);
		Iterator<EvvirelCategory> giftzappcatIt = evvirelCategories
				.iterator();
		LayoutInflater mInflater = getLayoutInflater();
		while (giftzappcatIt.hasNext()) {
			EvvirelCategory category = giftzappcatIt.next();
			Log.i(TAG, "cat name=" + category.getCategoryName());
			if (category.getCategoryName().equalsIgnoreCase(categoryName)) {
				subcatList = category.getSubCatList();
				break;
			}
		}
		TextView view = (TextView) findViewById(R.id.shopByCategory);
		Log.i(TAG, "sub cat size=" + subcatList.size());
		// If the matched category has no children nothing is redrawn and the flags keep their
		// values.
		if (subcatList.size() > 0) {
			application.setProductCategory(subcatList);
			subcategDisplayed = true;
			subcateg2Displayed = false;
			llProdCategory.removeAllViews();
			llProdCategory.invalidate();
			int position = 0;
			Iterator<EvvirelCategory> evvirelIt = subcatList.iterator();
			while (evvirelIt.hasNext()) {
				EvvirelCategory category = evvirelIt.next();
				final View inflatedView = mInflater.inflate(
						R.layout.categories_item, null);
				TextView vProductTitle = (TextView) inflatedView
						.findViewById(R.id.product_title);
				vProductTitle.setText(category.getCategoryName());
				final ProgressBar featuredProgress = (ProgressBar) inflatedView
						.findViewById(R.id.featured_progress);

				LinearLayout vLL = (LinearLayout) inflatedView
						.findViewById(R.id.llFeatureItem);
				vLL.setVisibility(View.GONE);
				// Tags are indices into subcatList, which the click handler reads when the tap
				// happens.
				inflatedView.setTag(position);
				inflatedView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View productView) {
						int pos = Integer.parseInt(productView.getTag()
								.toString());

						// A child with its own children opens the third level; a leaf records its
						// index within subcatList and its id.
						if (subcatList.get(pos).getSubCatList().size() > 0) {
							displaySubCategory2(subcatList.get(pos)
									.getCategoryName());
						} else {
							// For a subcategory, e.g. the second child of a top-level entry, the
							// stored position is 1, its index in subcatList.
							selectedCatPos = pos;
							selectedCatId = subcatList.get(pos)
									.getCategoryId();
							hsProdCategory.setVisibility(View.GONE);
							hsPriceRange.setVisibility(View.VISIBLE);
							orText.setText("Choose price range");
							orText.startAnimation(animationFadeIn);
							hsPriceRange.startAnimation(animationRightIn);
							displayPriceRange();
						}
					}
				});
				if (!category.getImageUrl().isEmpty()) {
					ImageView vProductImage = (ImageView) inflatedView
							.findViewById(R.id.product_image);
					String imageUrl = EvvirelConstants.SERVER_URL + "gifts/images/categories/"
							+ category.getImageUrl();

					featuredProgress.setVisibility(View.VISIBLE);
					UrlImageViewHelper.setUrlDrawable(vProductImage, imageUrl,
							R.drawable.gz_logo, 86400000L,
							new UrlImageViewCallback() {
								@Override
								public void onLoaded(ImageView imageView,
										Bitmap loadedBitmap, String url,
										boolean loadedFromCache) {
									featuredProgress.setVisibility(View.GONE);
								}
							});
					Log.i(TAG, "cat img url=" + imageUrl);
				}

				if (category.getCategoryName()
						.equalsIgnoreCase("FREE LOVE")) {
					inflatedView.setVisibility(View.GONE);
				}
				llProdCategory.addView(inflatedView);
				position++;

			}
		}
	}

	/**
	 * Draws the third level, searching only within subcatList for the first child whose name
	 * matches ignoring case; deeper children are not shown.
	 */
	public void displaySubCategory2(String categoryName) {
		Log.i(TAG, "displaySubCategory() nmae=" + categoryName);
		LayoutInflater mInflater = getLayoutInflater();
		Iterator<EvvirelCategory> giftzappcatIt = subcatList.iterator();
		while (giftzappcatIt.hasNext()) {
			EvvirelCategory category = giftzappcatIt.next();
			Log.i(TAG, "cat name=" + category.getCategoryName());
			if (category.getCategoryName().equalsIgnoreCase(categoryName)) {
				subcatList2 = category.getSubCatList();
				break;
			}
		}

		// Draws only when the match has children; otherwise the second-level row stays as it was.
		if (subcatList2.size() > 0) {
			subcategDisplayed = false;
			subcateg2Displayed = true;
			llProdCategory.removeAllViews();
			llProdCategory.invalidate();
			application.setProductCategory(subcatList2);
			int position = 0;
			Iterator<EvvirelCategory> evvirelIt = subcatList2.iterator();
			while (evvirelIt.hasNext()) {
				EvvirelCategory category = evvirelIt.next();
				final View inflatedView = mInflater.inflate(
						R.layout.categories_item, null);
				TextView vProductTitle = (TextView) inflatedView
						.findViewById(R.id.product_title);
				vProductTitle.setText(category.getCategoryName());
				final ProgressBar featuredProgress = (ProgressBar) inflatedView
						.findViewById(R.id.featured_progress);

				LinearLayout vLL = (LinearLayout) inflatedView
						.findViewById(R.id.llFeatureItem);
				vLL.setVisibility(View.GONE);
				inflatedView.setTag(position);
				// At this level every tap is final and goes to the price row, whether or not the
				// entry has children.
				inflatedView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View productView) {
						int pos = Integer.parseInt(productView.getTag()
								.toString());
						selectedCatPos = pos;
						selectedCatId = subcatList2.get(pos).getCategoryId();
						hsProdCategory.setVisibility(View.GONE);
						hsPriceRange.setVisibility(View.VISIBLE);
						orText.setText("Choose price range");
						orText.startAnimation(animationFadeIn);
						hsPriceRange.startAnimation(animationRightIn);
						displayPriceRange();
					}
				});
				if (!category.getImageUrl().isEmpty()) {
					ImageView vProductImage = (ImageView) inflatedView
							.findViewById(R.id.product_image);
					String imageUrl = EvvirelConstants.SERVER_URL + "gifts/images/categories/"
							+ category.getImageUrl();

					featuredProgress.setVisibility(View.VISIBLE);
					UrlImageViewHelper.setUrlDrawable(vProductImage, imageUrl,
							R.drawable.gz_logo, 86400000L,
							new UrlImageViewCallback() {
								@Override
								public void onLoaded(ImageView imageView,
										Bitmap loadedBitmap, String url,
										boolean loadedFromCache) {
									featuredProgress.setVisibility(View.GONE);
								}
							});
					Log.i(TAG, "cat img url=" + imageUrl);
				}

				if (category.getCategoryName()
						.equalsIgnoreCase("FREE LOVE")) {
					inflatedView.setVisibility(View.GONE);
				}
				llProdCategory.addView(inflatedView);
				position++;

			}
		}
	}

	/**
	 * Handles both pickers: the contacts listing screen, whose chosen recipient is read from the
	 * application object, and the system phone-book picker.
	 */
	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		// The data intent is ignored here; displaySelectedContact uses the recipient already
		// stored on the application object.
		if (reqCode == 18 && resultCode == 19) {
			displaySelectedContact();
		}

		String name = "", phoneNumber = "", email = "";
		// Reads name, first phone and first email of the picked contact; any exception along the
		// way ends in the toast below.
		if (reqCode == PICK_CONTACT && resultCode == RESULT_OK) {
			try {
				Uri contactData = data.getData();

				Cursor c = managedQuery(contactData, null, null, null, null);
				if (c.moveToFirst()) {
					String id = c.getString(c
							.getColumnIndexOrThrow(ContactsContract.Contacts._ID));

					// The phone table is queried only when the contact is marked as having a
					// number, the flag being the string "1".
					String hasPhone = c
							.getString(c
									.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

					if (hasPhone.equalsIgnoreCase("1")) {
						Cursor phones = getContentResolver().query(
								ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
								null,
								ContactsContract.CommonDataKinds.Phone.CONTACT_ID
										+ " = ?", new String[] { id }, null);
						// Only the first phone row is used when the contact has several.
						phones.moveToFirst();
						phoneNumber = phones
								.getString(phones
										.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					}

					Cursor emailCur = getContentResolver()
							.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
									null,
									ContactsContract.CommonDataKinds.Email.CONTACT_ID
											+ " = ?", new String[] { id }, null);
					// Only the first email is read, and the count check keeps an empty result from
					// being read.
					emailCur.moveToFirst();
					Log.d("COUNT", "row count" + emailCur.getCount());
					if (emailCur.getCount() > 0) {
						email = emailCur
								.getString(emailCur
										.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
					}

					name = c.getString(c
							.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

				}
				// The recipient is replaced only if at least one of name, phone or email was
				// found.
				if(!name.isEmpty() || !phoneNumber.isEmpty() || !email.isEmpty()){
				Log.d("COUNT", "email=" + email + "name=" + name + " phone="
						+ phoneNumber);

				// Keeps digits only, so "+1 (555) 010-2030" becomes "15550102030".
				if (!phoneNumber.isEmpty())
					phoneNumber = phoneNumber.replaceAll("[^0-9]", "");

				pickedContact = new EvvirelContact("1", name, email, "", "",
						phoneNumber);
				application.setEvvirelContact(pickedContact);
				displaySelectedContact();}
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(),
						"Invalid contact. Choose another one", Toast.LENGTH_LONG)
						.show();
				displaySelectedContact();
			}
		}
	}

	/**
	 * Returns the contact's photo decoded from the contacts provider, or null when the provider
	 * gives no photo stream.
	 */
	public static Bitmap loadContactPhoto(ContentResolver cr, long id) {
		Uri uri = ContentUris.withAppendedId(
				ContactsContract.Contacts.CONTENT_URI, id);
		InputStream input = ContactsContract.Contacts
				.openContactPhotoInputStream(cr, uri);
		if (input == null) {
			return null;
		}
		return BitmapFactory.decodeStream(input);
	}

	/**
	 * Applies the application's stored recipient to the header and advances to categories; with
	 * none stored it only re-enables the picker image.
	 */
	private void displaySelectedContact() {
		pickedContact = application.getEvvirelContact();
		if (pickedContact != null) {
			Log.d(TAG, "DISPSEL CONT name=" + pickedContact.getName());
			// The picker is locked while a recipient is set; backing out of the category step
			// unlocks it.
			recipImageView.setEnabled(false);
			orText.setText("Select gift category");
			orText.startAnimation(animationFadeIn);
			hsProdCategory.startAnimation(animationRightIn);
			etRecipName.setVisibility(View.GONE);
			hsProdCategory.setVisibility(View.VISIBLE);
			txtSkip.setVisibility(View.VISIBLE);
			giftWho.setVisibility(View.GONE);
			txtGiftFor.setText("Sending Gift for " + pickedContact.getName());
			txtEmail.setText(pickedContact.getEmail());
			txtPhone.setText(pickedContact.getPhone());
			displayProductCategory();
			// Email and phone lines are hidden when empty, so a typed-name recipient shows only
			// the name.
			if (pickedContact.getEmail().isEmpty()) {
				txtEmail.setVisibility(View.GONE);
			} else {
				txtEmail.setVisibility(View.VISIBLE);
			}
			if (pickedContact.getPhone().isEmpty()) {
				txtPhone.setVisibility(View.GONE);
			} else {
				txtPhone.setVisibility(View.VISIBLE);
			}
			// Recipients of type "fb" get their profile picture from the Graph API using the
			// stored access token; all others show the add-contact icon.
			if (pickedContact.getType().equals("fb")) {
				String imageUrl = "https://graph.facebook.com/"
						+ pickedContact.getId()
						+ "/picture?type=normal&access_token="
						+ application.getFbAccessToken();
				UrlImageViewHelper.setUrlDrawable(recipImageView, imageUrl);
			} else {
				recipImageView.setImageResource(R.drawable.add_contact_icon);
			}
		} else {
			recipImageView.setEnabled(true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reports the app install to Facebook using the app_id string resource.
		Settings.publishInstallAsync(getApplicationContext(),
				getString(R.string.app_id));

		// Each resume of a logged-in user refreshes the credentials used by both request URLs and
		// starts a fresh contacts sync.
		if (!application.getEldCustId().isEmpty()) {
			custId = application.getEldCustId();
			custAuthToken = application.getEldAuthToken();
			loggedInUser.setText("Hi " + application.getEldCustName());
			GetAllFriendsTask getAll = new GetAllFriendsTask(this);
			getAll.execute();
		} else {
			// For anonymous users without a recipient, the header is reset to its blank
			// pick-from-contacts state.
			if (pickedContact == null) {
				loggedInUser.setText("");
				txtGiftFor.setText("Pick from contacts");
				txtEmail.setText("");
				txtPhone.setText("");
				recipImageView
						.setBackgroundResource(R.drawable.add_contact_icon);
			}
		}

		int selTip = application.getSelectedTip();
		// The tip counter goes up by one per resume, e.g. 3 becomes 4, and the new value is
		// written below.
		selTip++;
		Log.i(TAG, "++sel :" + selTip);
		application.setSelectedTip(selTip);
		try {
			SharedPreferences settings = getSharedPreferences("ELDPrefsFile",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("selTip", application.getSelectedTip());
			Log.d(TAG,
					"SAVE USER CART IN PREF "
							+ application.getEvvirelCart().toJSONString());
			// The cart JSON is URL-encoded as UTF-8 before storing, so whatever reads the "cart"
			// key has to decode it.
			editor.putString(
					"cart",
					URLEncoder.encode(application.getEvvirelCart()
							.toJSONString(), "UTF-8"));
			// commit writes synchronously on the UI thread and returns when the preferences are
			// saved.
			editor.commit();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Steps back one stage of the wizard: sub-level to top level, price row to categories,
	 * categories to recipient input, and only then the default back behaviour.
	 */
	@Override
	public void onBackPressed() {
		// From either sub-level the top-level row is redrawn directly, so a third-level view does
		// not return to the second level first.
		if (subcateg2Displayed || subcategDisplayed) {
			displayProductCategory();
		} else {
			if (hsPriceRange.getVisibility() == View.VISIBLE) {
				orText.setText("Select gift category");
				orText.startAnimation(animationFadeIn);
				etRecipName.setVisibility(View.GONE);
				hsProdCategory.setVisibility(View.VISIBLE);
				txtSkip.setVisibility(View.VISIBLE);
				hsPriceRange.setVisibility(View.GONE);
			} else if (hsProdCategory.getVisibility() == View.VISIBLE) {
				hsProdCategory.setVisibility(View.GONE);
				etRecipName.setVisibility(View.VISIBLE);
				txtSkip.setVisibility(View.GONE);
				giftWho.setVisibility(View.VISIBLE);
				txtGiftFor.setText("PICK FROM CONTACTS");
				recipImageView.setEnabled(true);
				recipImageView.setImageResource(R.drawable.add_contact_icon);
				txtPhone.setText("");
				txtEmail.setText("");
				orText.setText("OR");
				orText.startAnimation(animationFadeIn);
			} else {
				super.onBackPressed();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Downloads the logged-in user's contacts and stores them in the local contacts table,
	 * returning "success" or "failure"; the result is only logged.
	 */
	private class GetAllFriendsTask extends AsyncTask<String, Void, String> {

		private Activity activity;
		private String method = "";

		public GetAllFriendsTask(Activity hostActivity) {
			activity = hostActivity;
		}

		@Override
		protected String doInBackground(String... params) {

			// The user id and token come from the fields filled in onResume before this task
			// starts.
			String url = EvvirelConstants.SERVER_URL + "gifts/api.php?method=getAllContacts&userid="
					+ custId + "&token=" + custAuthToken;
			Log.d(TAG, "GET ALL CONTACTS userid=" + custId);
			HttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet(url);
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			String responseBody = null;
			JSONObject jsonObject;
			String allContactStatus = "failure";
			JSONObject myContact;
			JSONArray myContacts = new JSONArray();
			try {
				responseBody = client.execute(get, responseHandler);
				if (responseBody == null)
					return "failure";

				Log.i("TAG", "Response get All contacts: " + responseBody);
			} catch (Exception ex) {
				ex.printStackTrace();
				return "failure";
			}

			// A body that is not a JSON object ends the task as a failure before the database is
			// touched.
			try {
				jsonObject = new JSONObject(responseBody);
			} catch (JSONException e) {
				return allContactStatus;
			}

			try {
				DataBaseHelper myDbHelper = new DataBaseHelper(activity);

				// server contacts are reloaded, phone book contacts are kept
				try {
					myDbHelper.openDataBase();
					String sql = "delete from contacts where type <> 'phone' ";
					myDbHelper.exec(sql);
				} catch (Exception e) {
					e.printStackTrace();
					myDbHelper.close();
					return "failure";
				}
				if (jsonObject.get("status").equals("success")) {
					try {

						JSONArray allContacts = jsonObject.getJSONArray("data");
						int len = allContacts.length();

						// An empty data array is reported as failure even though the delete has
						// already happened.
						if (len > 0) {
							for (int i = 0; i < len; i++) {
								myContact = new JSONObject();
								JSONObject data = allContacts.getJSONObject(i);
								// Entries without a name are skipped; a named entry lacking type,
								// phone, email or id throws, ending the loop as a failure with
								// earlier inserts kept.
								if (data.has("name")) {
									myContact.put("type",
											data.getString("type"));
									myContact.put("phone",
											data.getString("phone"));
									myContact.put("name",
											data.getString("name"));
									myContact.put("email",
											data.getString("email"));
									myContact.put("id", data.getString("id"));
									// A missing birthday is stored as an empty string under the
									// bday key.
									if (data.has("birthday")) {
										myContact.put("bday",
												data.getString("birthday"));
									} else {
										myContact.put("bday", "");
									}
									myDbHelper.insertContact(myContact);
									myContacts.put(myContact);
								}
							}
							myDbHelper.close();
							allContactStatus = "success";
						} else {
							allContactStatus = "failure";
						}

					} catch (Exception e) {
						e.printStackTrace();
						allContactStatus = "failure";
					}
				} else {
					allContactStatus = "failure";
				}

			} catch (JSONException e) {
				e.printStackTrace();
				allContactStatus = "failure";
			}
			return allContactStatus;
		}

		@Override
		protected void onPostExecute(String status) {
			// Any result other than "success", including a failed delete or empty data, is only
			// logged.
			if (!status.equals("success")) {
				Log.d(TAG, " NO Data Found");
			}
		}
	}

	/**
	 * Downloads the category tree and fills evvirelCategories on the background thread;
	 * onPostExecute judges success by whether the list has entries, not by the returned value.
	 */
	private class GetProductCategoriesAsynTask extends
			AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {

			String url = EvvirelConstants.SERVER_URL + "gifts/api.php?method=getProductCategories&userid="
					+ custId + "&token=" + custAuthToken;
			HttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet(url);
			Log.d(TAG, "URL 1: getProductCategories userid=" + custId);
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			String responseBody = null;
			JSONObject jsonObject;

			try {
				responseBody = client.execute(get, responseHandler);
				Log.d(TAG, "RAW RESPONSE: " + responseBody);
				if (responseBody == null)
					return false;
			} catch (Exception ex) {
				Log.d(TAG, "COUNT NOT GET evvirelProducts: " + ex.getMessage());
				ex.printStackTrace();
				return false;
			}

			try {
				jsonObject = new JSONObject(responseBody);
			} catch (JSONException e) {
				Log.d(TAG, "Error parsing data " + e.toString());
				return false;
			}

			try {
				// A non-success status returns without clearing the list, so categories loaded
				// earlier stay in place and are shown again.
				if (!jsonObject.get("status").equals("success")) {
					return null;
				}

				// Cleared before refilling so a retry does not duplicate entries.
				evvirelCategories.clear();
				if (jsonObject.has("categories")) {
					JSONArray categories = jsonObject
							.getJSONArray("categories");
					int len = categories.length();
					Log.d(TAG, "cat length=" + len);
					for (int i = 0; i < len; i++) {
						ArrayList<EvvirelCategory> subCatList = new ArrayList<EvvirelCategory>();
						JSONObject catsJSON = categories.getJSONObject(i);
						// Ids arrive as strings; a non-numeric id throws into the catch below,
						// keeping the categories added before it.
						Integer catId = Integer.parseInt(catsJSON
								.getString("categories_id"));
						String catName = catsJSON.getString("categories_name");
						EvvirelCategory cat = new EvvirelCategory(catId,
								catName);
						cat.setImageUrl(catsJSON.getString("categories_image"));
						// Each top-level entry must carry a child_categories array, or the whole
						// parse ends there.
						JSONArray subCategories = catsJSON
								.getJSONArray("child_categories");
						Log.d(TAG, "sub cat size=" + subCategories.length());
						subCatList = new ArrayList<EvvirelCategory>();
						if (subCategories.length() > 0) {
							subCatList = getSubcategories(subCategories);
						}
						Log.d(TAG, "sub catlist size=" + subCatList.size());
						cat.setSubCatList(subCatList);
						evvirelCategories.add(cat);
						Log.i("GiftsCategory", "......" + catName + ".......");
					}
				}
				return true;
			} catch (Exception e) {
				return false;
			}
		}

		/**
		 * Recursively builds children from nested child_categories arrays of any depth; a JSON
		 * error drops only that entry, while a non-numeric id is not a JSONException and
		 * propagates to doInBackground.
		 */
		private ArrayList<EvvirelCategory> getSubcategories(
				JSONArray subCat) {
			ArrayList<EvvirelCategory> categoriesList = new ArrayList<EvvirelCategory>();
			for (int i = 0; i < subCat.length(); i++) {
				JSONObject catObj;
				try {
					catObj = subCat.getJSONObject(i);
					Integer catId = Integer.parseInt(catObj
							.getString("categories_id"));
					String catName = catObj.getString("categories_name");
					Log.d(TAG, "sub name=" + catName);
					EvvirelCategory cat = new EvvirelCategory(catId, catName);
					cat.setImageUrl(catObj.getString("categories_image"));
					JSONArray subCategories = catObj
							.getJSONArray("child_categories");
					ArrayList<EvvirelCategory> subCatList = new ArrayList<EvvirelCategory>();
					if (subCategories.length() > 0) {
						subCatList = getSubcategories(subCategories);
					}
					cat.setSubCatList(subCatList);
					categoriesList.add(cat);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return categoriesList;
		}

		@Override
		protected void onPostExecute(Boolean status) {

			// The spinner is hidden whatever the result, so the retry path can show it again.
			lytRenderer.setVisibility(View.GONE);

			Log.d(TAG, "categs="
					+ String.valueOf(evvirelCategories));
			// Shows the wizard when any categories exist, including ones kept from an earlier
			// load; otherwise the error text, retry button and a toast appear.
			if (evvirelCategories.size() > 0) {
				topLayout.setVisibility(View.VISIBLE);
				bottomLayout.setVisibility(View.VISIBLE);
				buttonLyt.setVisibility(View.VISIBLE);
				orText.setVisibility(View.VISIBLE);
				application.setProductCategory(evvirelCategories);
			} else {
				errorMsg.setVisibility(View.VISIBLE);
				tryAgain.setVisibility(View.VISIBLE);
				Toast.makeText(getApplicationContext(),
						"Oops some problem occured. Try again",
						Toast.LENGTH_LONG).show();
			}
		}
	}
}
