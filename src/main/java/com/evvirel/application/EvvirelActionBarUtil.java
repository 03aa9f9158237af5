/*
 * Manages action bar and filter drawer behaviour on behalf of one activity. The activity
 * constructs it with itself and calls init before initDrawer, because initDrawer takes its filter
 * adapter from the application. setActionMenu fills in the cart count, the search box and the
 * options item, and records whether the activity is in a swap flow; showCart uses that flag to
 * pick which cart screen to open. createDrawer builds the drawer toggle, and initDrawer fills the
 * drawer list, adding a clear/close header and an apply footer. The filter is only applied when
 * the drawer closes: the close callback reads the adapter's chosen positions and opens the product
 * listing with them.
 */
package com.evvirel.application;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.speech.RecognizerIntent;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.evvirel.activities.EvvirelProductListingActivity;
import com.evvirel.activities.EvvirelSwapCartActivity;
import com.evvirel.activities.EvvirelViewCartActivity;
import com.evvirel.adapter.FilterAdapter;
import com.evvirel.android.R;
import com.evvirel.bean.EvvirelCategory;
import com.evvirel.util.EvvirelUtilities;

import java.util.ArrayList;
import java.util.Locale;

public class EvvirelActionBarUtil {
	private EvvirelApplication application = null;
	private Activity activity = null;

	private DrawerLayout mDrawerLayout = null;
	private ExpandableListView mDrawerList = null;

	private ArrayList<EvvirelCategory> evvirelCategories;
	private FilterAdapter fAdapter;

	/**
	 * Only setActionMenu sets this, and no method here sets it back to false, so once true this
	 * instance keeps sending cart taps to the swap cart.
	 */
	private boolean isSwapFlow = false;
	private String swappingOrderID = "";

	public final static String TAG = "EvvirelMenuManager"; // #DEBUG

	public EvvirelActionBarUtil(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Only the activity is replaced; application keeps whatever the last init call fetched.
	 */
	public void setContext(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Must run before initDrawer, which reads the filter adapter from application.
	 */
	public void init() {
		application = (EvvirelApplication) activity.getApplication();
	}

	/*****************************************
	 * ACTION BAR METHODS
	 *****************************************/
	/**
	 * Generic method to set up the Menu, showOption - show or hide the options
	 * icon based on the activity
	 **/

	public void setActionMenu(Menu menu, boolean showOption,
			boolean isSwapFlow, int cartQty, String orderID) {

		// Bottom padding for the cart count: 10 normally, 20 in the swap flow.
		int paddingValue = 10;

		if (isSwapFlow) {
			this.swappingOrderID = orderID;
			this.isSwapFlow = true;
			paddingValue = 20;
		}

		// Cart Menu Item added in Action Bar
		MenuItem itemCart = menu.findItem(R.id.cart);
		TextView cartMenu = (TextView) MenuItemCompat.getActionView(itemCart)
				.findViewById(R.id.cartMenu);

		// setting Quantity
		cartMenu.setText(String.valueOf(cartQty));
		cartMenu.setTextSize(16);
		// The cast requires the count view's parent in the cart item's action layout to be a
		// LinearLayout; matching the parent's width together with centre gravity centres the
		// number across the item.
		LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) cartMenu
				.getLayoutParams();
		lp.width = LayoutParams.MATCH_PARENT;
		cartMenu.setLayoutParams(lp);
		cartMenu.setGravity(Gravity.CENTER_HORIZONTAL
				| Gravity.CENTER_VERTICAL);
		cartMenu.setPadding(0, 0, 0, paddingValue);
		cartMenu.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				showCart();
			}
		});

		// Search Menu Item added in Action Bar
		MenuItem itemSearch = menu.findItem(R.id.search);
		final SearchView searchView = (SearchView) MenuItemCompat
				.getActionView(itemSearch);
		String hint = "Search...";
		searchView.setQueryHint(hint);
		searchView.setInputType(InputType.TYPE_CLASS_TEXT);

		// Get the search text view
		final EditText searchInput = (EditText) searchView
				.findViewById(R.id.search_src_text);

		// Set the input type to text
		searchView.setInputType(InputType.TYPE_CLASS_TEXT);

		if (searchInput != null) {

			// Set the scroller and allow it to scroll
			searchInput.setScroller(new Scroller(activity));
			// A single line plus a scrolling movement method lets a long query scroll inside the
			// box instead of wrapping.
			searchInput.setMaxLines(1);
			searchInput.setVerticalScrollBarEnabled(true);
			searchInput.setMovementMethod(new ScrollingMovementMethod());

		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			searchInput.setTextColor(activity.getResources().getColor(
					R.color.black));
		} else {
			searchInput.setTextColor(activity.getResources().getColor(
					R.color.black));

		}
		searchInput.setHintTextColor(activity.getResources().getColor(
				R.color.black));

		// Only the keyboard's search action is handled. It returns true whether or not the device
		// is online, so that action is consumed either way, while every other action returns false
		// and keeps its default handling.
		searchInput.setOnEditorActionListener(new OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					if (EvvirelUtilities.isOnline(activity)) {
						InputMethodManager imm = (InputMethodManager) activity
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						// Hides the keyboard using the window token of whichever view currently
						// has focus.
						imm.hideSoftInputFromWindow(activity.getCurrentFocus()
								.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

						Intent i = new Intent(activity,
								EvvirelProductListingActivity.class);
						// The query is copied into the intent before the field is cleared;
						// reversing these steps would send an empty search.
						i.putExtra("searchText", searchInput.getText()
								.toString());
						searchInput.setText("");
						searchInput.clearFocus();
						activity.startActivity(i);
					} else {
						Toast.makeText(activity,
								activity.getString(R.string.net_unavble_toast),
								Toast.LENGTH_LONG).show();
					}
					handled = true;
				}
				return handled;
			}
		});

		if (!showOption)

		{
			MenuItem item = menu.findItem(R.id.options);
			item.setVisible(false);
		}

	}

	/**
	 * The request code lets the activity's onActivityResult recognise the speech recogniser's
	 * result.
	 */
	final private int REQ_CODE_SPEECH_INPUT = 100;

	/**
	 * Showing google speech input dialog
	 * */
	private void promptSpeechInput() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
				"Say something to search");
		try {
			// ActivityNotFoundException is thrown when no app can handle speech recognition; it is
			// turned into a short toast.
			activity.startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);
		} catch (ActivityNotFoundException a) {
			Toast.makeText(activity.getApplicationContext(),
					"Speach not supported", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Showing cart activity
	 * */
	public void showCart() {
		// The swap cart receives the recorded order id; the normal cart is started for result with
		// request code 20, so the host activity can react when it returns.
		if (isSwapFlow) {
			Log.d(TAG, "IS IN SWAP FLOW");
			Intent cart = new Intent(activity, EvvirelSwapCartActivity.class);
			cart.putExtra("orderId", swappingOrderID);
			activity.startActivity(cart);
		} else {
			Log.d(TAG, "NOT IN SWAP FLOW");
			Intent cart = new Intent(activity, EvvirelViewCartActivity.class);
			activity.startActivityForResult(cart, 20);
		}

	}

	/**
	 * ActionBarDrawer method to create the drawer when called
	 */
	public ActionBarDrawerToggle createDrawer(DrawerLayout drawLayout,
			ExpandableListView expList,
			ArrayList<EvvirelCategory> giftCategories,
			final FilterAdapter fAdap) {

		this.mDrawerLayout = drawLayout;
		this.mDrawerList = expList;
		this.evvirelCategories = giftCategories;
		this.fAdapter = fAdap;

		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				Gravity.START);

		// The drawer starts locked closed, so swiping cannot open it; onDrawerOpened unlocks it
		// and onDrawerClosed locks it again, leaving only programmatic opening such as the toggle.
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		mDrawerLayout.setFocusableInTouchMode(false);
		mDrawerLayout.setEnabled(false);

		ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(
				activity, /* host Activity */
				mDrawerLayout, /* DrawerLayout object */
				R.drawable.filter_menu, /* nav drawer icon to replace 'Up' caret */
				R.string.drawer_open, /* "open drawer" description */
				R.string.drawer_close /* "close drawer" description */
				) {

			/** Called when a drawer has settled in a completely closed state. */
			public void onDrawerClosed(View view) {

				// When the adapter reports that the drawer was closed by Back, no filter is
				// applied and the drawer is only relocked. The listener reads the fAdapter field,
				// not the fAdap argument, so after initDrawer replaces the field this check uses
				// the application's adapter.
				if (!fAdapter.isBackPressed()) {
					Log.i(TAG, "Drawer closed");
					ActivityCompat.invalidateOptionsMenu(activity); // calls the
																	// onPrepareOptionsMenu
					int priceRang = fAdapter.getFilterPriceRangePosition();
					int filterCatPos = fAdapter.getFilterCategoryPosition();
					// The drawer lists the categories without "FREE LOVE"; each one skipped up to
					// the chosen row moves the position on to its index in evvirelCategories.
					for (int i = 0; filterCatPos >= 0 && i <= filterCatPos && i < evvirelCategories.size(); i++) {
						if (evvirelCategories.get(i).getCategoryName().equalsIgnoreCase("FREE LOVE")) {
							filterCatPos++;
						}
					}
					int filterPopularPos = fAdapter.getFilterPopularPosition();
					int filterTagPos = fAdapter.getFilterTagPosition();
					int selectedCatID = 0;
					// With no category chosen, the first category's id is sent as the default.
					if (filterCatPos == -1)
						selectedCatID = evvirelCategories.get(0)
								.getCategoryId();
					else
						selectedCatID = evvirelCategories.get(filterCatPos)
								.getCategoryId();
					// The listing is opened only if at least one filter is set; with all four at
					// -1 closing the drawer launches nothing.
					if (priceRang != -1 || filterCatPos != -1
							|| filterPopularPos != -1 || filterTagPos != -1) // if
																				// any
																				// filter
																				// option
																				// is
					// ticked
					{
						Log.i(TAG, "filter: " + priceRang + "," + filterCatPos
								+ "," + filterPopularPos + "," + filterTagPos);
						if (EvvirelUtilities.isOnline(activity)) {
							Intent i = new Intent(activity,
									EvvirelProductListingActivity.class);
							i.putExtra("navDrawer", "navDrawer");
							i.putExtra("priceRange", priceRang);
							// The position sent here is the adjusted index into evvirelCategories,
							// not the drawer row.
							i.putExtra("filterCatPost", filterCatPos);
							i.putExtra("filterPopPos", filterPopularPos);
							i.putExtra("filterTagPos", filterTagPos);
							i.putExtra("selectCatId", selectedCatID);
							activity.startActivity(i);
						} else {
							Toast.makeText(activity,
									"Network Unavailable", Toast.LENGTH_LONG)
									.show();
						}
					}
				}
				// lock the drawer closed again
				mDrawerLayout
						.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			}

			/** Called when a drawer has settled in a completely open state. */
			public void onDrawerOpened(View drawerView) {
				Log.i(TAG, "Drawer opened");

				// Unlocked while open so the user can swipe it shut. Clearing the back-press flag
				// means the next close applies the filters unless Back is pressed again.
				mDrawerLayout
						.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
				fAdapter.setIsBackPressed(false);
				ActivityCompat.invalidateOptionsMenu(activity);
			}
		};

		// Set the drawer toggle as the DrawerListener
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		return mDrawerToggle;
	}

	/**
	 * Initialises Filter adapter
	 * 
	 * @param drawLayout
	 * @param expList
	 */
	public void initDrawer(DrawerLayout drawLayout, ExpandableListView expList) {
		this.mDrawerList = expList;
		this.mDrawerLayout = drawLayout;

		mDrawerList.setDividerHeight(2);
		// Removing the default group arrow leaves the check mark icon, swapped in the group click
		// listener, as the only expand indicator.
		mDrawerList.setGroupIndicator(null);
		mDrawerList.setClickable(true);

		// Replaces any adapter passed to createDrawer; the drawer close callback uses this one
		// from now on.
		fAdapter = application.getFilterAdapter();

		LayoutInflater clearBtnInflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = clearBtnInflater.inflate(R.layout.clear_filter, null, false);
		ImageButton btnClearFilter = (ImageButton) v
				.findViewById(R.id.btnClearFilter);
		ImageView ivCloseDrawer = (ImageView) v.findViewById(R.id.ivCloseDrw);
		// The header is added before setAdapter; on older platform versions adding a header after
		// setting the adapter throws.
		mDrawerList.addHeaderView(v);
		mDrawerList.setAdapter(fAdapter); // sets the adapter

		// changing group indicator, group is expanded or collapsed
		mDrawerList
				.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

					public boolean onGroupClick(ExpandableListView parent,
							View v, int groupPosition, long id) {
						CheckedTextView ctView = (CheckedTextView) v
								.findViewById(R.id.checkedtv);
						Boolean checked = ctView.isChecked();
						Log.i(TAG, "bool cc=" + checked);
						if (ctView.isChecked() == false) {
							Log.i(TAG, "elv down");
							ctView.setChecked(true);
							ctView.setCheckMarkDrawable(R.drawable.down);
						} else {
							Log.i(TAG, "elv up");
							ctView.setChecked(false);
							ctView.setCheckMarkDrawable(R.drawable.more);
						}

						// Returning false lets the list still expand or collapse the group itself;
						// the icon swap above only tracks that toggle, switching to "down" when
						// checked and to "more" when unchecked.
						return false;

					}
				});

		// Catching the click events of the buttons in the drawer header
		btnClearFilter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.i(TAG, "btn clicked nav clear");
				// Clears the adapter's selection and the list's checked rows; the drawer stays
				// open, and nothing is searched until it closes.
				fAdapter.clearFilterSelection();
				mDrawerList.clearChoices();
			}
		});

		ivCloseDrawer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Closing here goes through onDrawerClosed, so the close icon applies the current
				// filter selection just as the apply footer does.
				mDrawerLayout.closeDrawer(mDrawerList);
			}
		});

		LayoutInflater applyBtnInflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v2 = applyBtnInflater.inflate(R.layout.apply_filter, null, false);
		TextView applyFilter = (TextView) v2.findViewById(R.id.applyFilter);
		mDrawerList.addFooterView(v2);
		applyFilter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mDrawerLayout.closeDrawer(mDrawerList);
			}
		});

		// Re-enables the layout that createDrawer disabled.
		mDrawerLayout.setEnabled(true);
		expandAll();
	}

	/**
	 * Expands all groups in navigational drawer
	 */
	private void expandAll() {
		// Every group the adapter reports is expanded, so the drawer opens with all filter
		// sections visible.
		int count = fAdapter.getGroupCount();
		for (int i = 0; i < count; i++) {
			mDrawerList.expandGroup(i);
		}
	}

}
