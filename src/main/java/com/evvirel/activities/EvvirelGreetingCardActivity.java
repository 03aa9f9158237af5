/*
 * Lets a shopper choose a greeting card for the order held in the application's cart. An AsyncTask
 * downloads categories and cards as JSON, then onFetchedCategoriesAndCards builds one tab per
 * category and displayCards inflates the cards of the current category. A tab opens a popup of
 * that category's messages, and picking one re-runs displayCards with the new text. The color
 * picker reports back through colorChanged, which repaints whichever card view is held as
 * selected. Selection state lives in fields shared by these methods and in the cart's selected
 * card, which the proceed or skip buttons write before moving on.
 */
package com.evvirel.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Settings;
import com.evvirel.android.R;
import com.evvirel.application.EvvirelApplication;
import com.evvirel.bean.EvvirelCategory;
import com.evvirel.bean.EvvirelGreetingCard;
import com.evvirel.business.EvvirelCart;
import com.evvirel.constants.EvvirelConstants;
import com.evvirel.util.EvvirelColorPickerDialog;
import com.evvirel.util.EvvirelUtilities;

import java.util.ArrayList;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the picker's listener, so each EvvirelColorPickerDialog opened here, from a card's
 * change-color link or the color_picker image, delivers its result to colorChanged.
 */
public class EvvirelGreetingCardActivity extends ActionBarActivity implements
		EvvirelColorPickerDialog.OnColorChangedListener {
	private static final String TAG = "EvvirelGreetingCardActivity";
	private EvvirelApplication application = null;
	private LinearLayout categoryTabsLinearLayout = null;
	private LinearLayout cardsTabsLinearLayout = null;

    ArrayList<ArrayList<String>>  categoryCollection;
    ArrayList<String>  listOfCactegory;
    /**
     * Card messages per category, indexed by tab position: entry i holds the messages of every
     * card whose catId matches the i-th category, in the order the cards arrived, and is what a
     * tap on tab i shows in the popup.
     */
    private ArrayList<ArrayList<String>> catevalues =new ArrayList<ArrayList<String>>();;
    private boolean isSelected = false;

	private ArrayList<EvvirelGreetingCard> greetingCards = new ArrayList<EvvirelGreetingCard>();
	/**
	 * Category whose cards displayCards shows; starts at 1 and is replaced by the cart card's
	 * catId after a fetch. Tab taps do not change it.
	 */
	private int selectedCategoryId = 1;
	private EvvirelCart ec = null;
	/**
	 * Card view currently outlined with arts_border; colorChanged needs it non-null, and proceed
	 * writes to the cart only when it is set.
	 */
	private View selectedGreetingCard = null;
	private View prevSelectedGreetingCard = null;
	/**
	 * Index of the highlighted category tab, which is also the id given to that tab's TextView.
	 */
	private int selectedCatPosition = 0;
	private int prevCatPosition = 0;
	/**
	 * ARGB color last applied to the selected card; proceed copies it into the cart's card.
	 */
	private int selectedColor = 0;
	private ProgressDialog pd = null;
	/**
	 * Text put into every card's message field on each displayCards pass; replaced after the fetch
	 * and by each popup pick.
	 */
	private String cardMessage = "wishing you default";
	private HorizontalScrollView horizontalScrollView = null;
	private PopupWindow popupWind = null;
    /**
     * Screen width in pixels, filled by getDisplayDimensions and used to size cards.
     */
    private int width;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_greeting_card);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setLogo(R.drawable.gz_logo);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);

        // Runs before the fetch starts, so width is set by the time displayCards sizes any card.
        getDisplayDimensions();
		application = (EvvirelApplication) this.getApplication();
		ec = this.application.getEvvirelCart();

        final  ImageButton imgLeft = (ImageButton)findViewById(R.id.imgleft);
        final ImageButton imgRight =  (ImageButton)findViewById(R.id.imgright);
         horizontalScrollView= (HorizontalScrollView)findViewById(R.id.categories);

        // Both arrow buttons post the scroll so it runs on the view's next message-loop turn; this
        // one raises the scroll offset by 140 pixels, the other lowers it by 140, and the scroll
        // view clamps the result to its content.
        imgLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Left Clicked");
                horizontalScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        horizontalScrollView.scrollTo(horizontalScrollView.getScrollX() + 140, horizontalScrollView.getScrollY());
                    }
                });
            }
        });

        imgRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Left Clicked");
                horizontalScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        horizontalScrollView.scrollTo(horizontalScrollView.getScrollX() -140, horizontalScrollView.getScrollY());
                    }
                });

            }
        });

		categoryTabsLinearLayout = (LinearLayout) findViewById(R.id.categoryTabsLinearLayout);
		cardsTabsLinearLayout = (LinearLayout) findViewById(R.id.cardsTabsLinearLayout);

		// The download runs only with a connection; offline, a toast is shown and no task starts,
		// so no tabs or cards are built and pd stays null.
		if (EvvirelUtilities.isOnline(getApplicationContext())) {
			pd = ProgressDialog.show(this, "Greeting Cards", "Fetching...",
					true);
			// The customer id and auth token become params[0] and params[1] of doInBackground.
			FetchCategoriesAndCards fcnc = new FetchCategoriesAndCards();
			fcnc.execute(application.getEldCustId(),
					application.getEldAuthToken());
		} else {
			Toast.makeText(this, getString(R.string.net_unavble_toast),
					Toast.LENGTH_LONG).show();
		}
	}

    public void getDisplayDimensions(){
      final  Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // Display.getSize exists from API 13; older devices fall back to the deprecated getWidth.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(size);
            width = size.x;
        } else {
            width = display.getWidth(); // Deprecated
        }
    }
	/**
	 * Rebuilds the card strip from scratch for selectedCategoryId and re-establishes which card
	 * view is selected, either the card already in the cart or a default. Called after the fetch
	 * and after each message pick from the popup, so anything typed into a card is overwritten by
	 * cardMessage on each call.
	 */
	public void displayCards() {
		Log.d(TAG, "displayCards");
		LayoutInflater mInflater = getLayoutInflater();
		cardsTabsLinearLayout.removeAllViews();
		// pos counts every card in greetingCards, shown or not, so the tags set from it index
		// straight back into that list.
		int pos = 0;
		for (EvvirelGreetingCard egc : greetingCards) {
			if (egc.getCatId() == selectedCategoryId) {
				View greetingCardView = null;
				// templateId 1 and 2 pick between the two card layouts.
				switch (egc.getTemplateId()) {
				case 1:
					greetingCardView = mInflater.inflate(
							R.layout.greeting_card_template_1, null);
					break;
				case 2:
					greetingCardView = mInflater.inflate(
							R.layout.greeting_card_template_2, null);
					break;
				}
                // Cards take 80% of the screen width, capped at 600 px, and are 1.3 times as tall:
                // on a 1080 px screen 864 is capped to 600, giving 600 by 780; on a 480 px screen,
                // 384 by 499.
                int cardWidth  = (int)( this.width * 0.8);
                if (cardWidth > 600){
                    cardWidth = 600;
                }

                int cardHeight = cardWidth + (int) (cardWidth * 0.3); //make the height 30% more than card width to maintain aspect ratio
                RelativeLayout.LayoutParams lp = new
                        RelativeLayout.LayoutParams(
                        cardWidth, cardHeight);
                greetingCardView.setLayoutParams(lp);
				greetingCardView.setTag(pos);
				View umcover = greetingCardView.findViewById(R.id.umcover);
				umcover.setTag(pos);
                EditText um = (EditText) greetingCardView
                        .findViewById(R.id.user_message);

                // While a finger is on the message field, the parent is asked not to intercept
                // touches so the field itself can scroll or place the cursor; the request is
                // lifted on ACTION_UP. Returning false leaves the event to the EditText's normal
                // handling.
                um.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View view, MotionEvent event) {
                        if (view.getId() == R.id.user_message) {
                            view.getParent().requestDisallowInterceptTouchEvent(true);
                            switch (event.getAction() & MotionEvent.ACTION_MASK){
                                case MotionEvent.ACTION_UP:
                                    view.getParent().requestDisallowInterceptTouchEvent(false);
                                    break;
                            }
                        }
                        return false;
                    }
                });
				um.setText(cardMessage);
                Log.d(TAG,"message="+cardMessage);
                um.setTextColor(egc.getBackgroundColor());
				TextView recipient = (TextView) greetingCardView
						.findViewById(R.id.recipient);
				// Expects the cart's recipient to be set already when this screen builds cards.
				recipient.setText(ec.getRecipient().getName());
				TextView from = (TextView) greetingCardView
						.findViewById(R.id.from);
				from.setText(application.getEldCustName());
				TextView colorChange = (TextView) greetingCardView
						.findViewById(R.id.change_color);
				colorChange.setTag(pos);
				// Tapping change-color makes this card the cart's selected card through its tag,
				// moves the border from the previously outlined card to this one and opens the
				// picker. The four getParent steps climb from the link to the card root and depend
				// on the template layouts' nesting; the link's direct parent is the umcover view
				// holding the message field.
				colorChange.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						int sel_pos = Integer.parseInt(v.getTag().toString());
						application.getEvvirelCart().setSelectedGreetingCard(
								greetingCards.get(sel_pos));
						if (prevSelectedGreetingCard != null) {
							prevSelectedGreetingCard
									.setBackgroundResource(R.color.transparent);
						}
						selectedGreetingCard = (View) v.getParent().getParent()
								.getParent().getParent();
						selectedGreetingCard
								.setBackgroundResource(R.drawable.arts_border);
						prevSelectedGreetingCard = selectedGreetingCard;
						View umcover = (View) v.getParent();
						View text = umcover
								.findViewById(R.id.user_message);
						text.setEnabled(true);
						new EvvirelColorPickerDialog(
								EvvirelGreetingCardActivity.this,
								EvvirelGreetingCardActivity.this, 0xFF00FFFF)
								.show();
					}
				});

				RelativeLayout greetingCardBg = (RelativeLayout) greetingCardView
						.findViewById(R.id.bgcolor);
				greetingCardBg.setBackgroundColor(egc.getBackgroundColor());
				// With no card in the cart yet, the first card in the whole list becomes the
				// default, but only if it is drawn in this pass; because pos counts every card,
				// that happens only when greetingCards.get(0) belongs to selectedCategoryId. The
				// default's color, the current tab position and the category id are written into
				// the cart straight away.
				if (application.getEvvirelCart().getSelectedGreetingCard() == null) {
					if (pos == 0) {
						Log.d(TAG, "DISPLAY CARD: GC IS NULL");

						selectedGreetingCard = greetingCardView;
						prevSelectedGreetingCard = selectedGreetingCard;
						selectedGreetingCard
								.setBackgroundResource(R.drawable.arts_border);
						View userMessage = selectedGreetingCard
								.findViewById(R.id.user_message);
						userMessage.setEnabled(true);
						selectedGreetingCard
								.findViewById(R.id.umcover);
						EditText text = (EditText) selectedGreetingCard
								.findViewById(R.id.user_message);
						selectedColor = greetingCards.get(0)
								.getBackgroundColor();

						application.getEvvirelCart()
								.setSelectedGreetingCard(greetingCards.get(0));
						application.getEvvirelCart()
								.getSelectedGreetingCard()
								.setSelectedCatPosition(selectedCatPosition);
						application.getEvvirelCart()
								.getSelectedGreetingCard()
								.setSelectedCategoryId(selectedCategoryId);

					}
				} else {

					// Restores an earlier choice: the view of the cart's card becomes selected,
					// its saved color is repainted through colorChanged, and the saved tab
					// position and category id are taken back into the fields.
					if (egc.getCardId() == application.getEvvirelCart()
							.getSelectedGreetingCard().getCardId()) {
						selectedGreetingCard = greetingCardView;
						prevSelectedGreetingCard = selectedGreetingCard;
						View userMessage = selectedGreetingCard
								.findViewById(R.id.user_message);
						userMessage.setEnabled(true);
						selectedGreetingCard
								.findViewById(R.id.umcover);

						EditText text = (EditText) selectedGreetingCard
								.findViewById(R.id.user_message);

						selectedColor = application.getEvvirelCart()
								.getSelectedGreetingCard().getBackgroundColor();
						selectedCatPosition = application.getEvvirelCart()
								.getSelectedGreetingCard()
								.getSelectedCatPosition();
						selectedCategoryId = application.getEvvirelCart()
								.getSelectedGreetingCard()
								.getSelectedCategoryId();
						colorChanged(selectedColor);
						Log.d(TAG,
								"DISPLAY CARD: GC IS NOT NULL:  CAT ID: "
										+ selectedCategoryId);
					}
				}

				cardsTabsLinearLayout.addView(greetingCardView);
			}
			pos++;
		}
	}

	/**
	 * Runs on the UI thread once the task ends, with whatever lists it filled; after a failed
	 * fetch both are empty, so no tabs are built and the toast below is shown. Tabs, their message
	 * lists and the action buttons are all wired here, so they have no listeners until this runs.
	 */
	public void onFetchedCategoriesAndCards(
			ArrayList<EvvirelCategory> categories,
			ArrayList<EvvirelGreetingCard> cards) {
		// pd is shown in onCreate before the task starts, so it is set whenever this callback
		// runs.
		pd.dismiss();
		ArrayList<EvvirelCategory> cardCategories = new ArrayList<EvvirelCategory>();
		cardCategories.clear();
		catevalues.clear();
		cardCategories.addAll(categories);
		greetingCards.clear();
		greetingCards.addAll(cards);
		LayoutInflater mInflater = getLayoutInflater();

        /* Setting Selected Category Id from earlier chosen Greeting Card */
        if (application.getEvvirelCart().getSelectedGreetingCard() != null) {
            selectedCategoryId = application.getEvvirelCart().getSelectedGreetingCard().getCatId();
        }

        int position = 0;
        for (EvvirelCategory cat : cardCategories) {
            ArrayList<String> CatgValues =new ArrayList<String>();
            View categView = mInflater.inflate(R.layout.card_categ, null);
            final TextView categName = (TextView) categView
                    .findViewById(R.id.categname);
            // The tab TextView's id is its position, which lets enableDisableColor and the
            // highlight below find it with findViewById(position) and lets the tab index
            // catevalues.
            categName.setId(position);
            final int catId = cat.getCategoryId();
            categName.setId(position);
            categName.setText(cat.getCategoryName());

            // Tapping a tab shows that category's messages in a drop-down under the tab and moves
            // the highlight; it does not change which cards are shown.
            categName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "Category Id=" + categName.getId());
                    ArrayList<String> items =catevalues.get(categName.getId());
                    popupWind = cardMessagesPopup(items);
                    popupWind.showAsDropDown(v, -5, 0);
                    enableDisableColor(categName.getId());
                }
            });

           // Collects the messages of this category's cards; a category with no cards gets an
           // empty list, so catevalues stays aligned with the tabs.
           for (EvvirelGreetingCard card : greetingCards) {
                if (card.getCatId() ==catId) {
             CatgValues.add(card.getCardMessage().toString());
                }
           }
                catevalues.add(CatgValues);
            categoryTabsLinearLayout.addView(categView);
            position++;
        }
        Log.d(TAG,"Map Size="+catevalues.size());
        // Replaces the default message before the first displayCards pass.
        cardMessage = "If kisses were raindrops I’d send you a thunderstorm"; //initial card message
        displayCards();
		// highlights the category at the position restored from the chosen card, else the first;
		// a fetch that failed brought no category to highlight
		View selectedCatView = categoryTabsLinearLayout
				.getChildAt(selectedCatPosition);
		if (selectedCatView == null) {
			Toast.makeText(this, getString(R.string.unable_tofetch), Toast.LENGTH_LONG).show();
		} else {
			TextView category = (TextView) selectedCatView.findViewById(selectedCatPosition);
			category.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.arrow_white, 0);
			category.setTextColor(0xFFFFFFFF);
			category.setBackgroundResource(R.drawable.cat_gradient_select);
		}
		// Records the highlighted tab so the first tab tap can reset it.
		prevCatPosition = selectedCatPosition;

		// This picker recolors whatever card is currently selected.
		ImageView colorPicker = (ImageView) findViewById(R.id.color_picker);
		colorPicker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new EvvirelColorPickerDialog(EvvirelGreetingCardActivity.this,
						EvvirelGreetingCardActivity.this, 0xFF00FFFF).show();
			}
		});

		TextView backCard = (TextView) findViewById(R.id.back_card);
		backCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView skipCard = (TextView) findViewById(R.id.skip_card);
		skipCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Skipping clears the cart's card, then routes the same way as proceed.
				application.getEvvirelCart().setSelectedGreetingCard(null);
				if (application.isForMyself()) {
					Intent summary = new Intent(
							EvvirelGreetingCardActivity.this,
							EvvirelOrderSummaryActivity.class);
					startActivity(summary);
				} else {
					Intent summary = new Intent(
							EvvirelGreetingCardActivity.this,
							EvvirelVideoGreetingActivity.class);
					startActivity(summary);
				}
			}
		});

		// Proceed copies the current color, the typed message, the category id and the tab
		// position into the cart's card, then sends a self-purchase to the order summary and any
		// other order to the video greeting screen.
		TextView proceedCard = (TextView) findViewById(R.id.proceed_card);
		proceedCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// a card chosen on an earlier visit is kept as it was when no card of it is shown
				if (application.getEvvirelCart().getSelectedGreetingCard() != null
						&& selectedGreetingCard != null) {
					application.getEvvirelCart()
							.getSelectedGreetingCard()
							.setBackgroundColor(selectedColor);
					EditText userMessage = (EditText) selectedGreetingCard
							.findViewById(R.id.user_message);

					application.getEvvirelCart()
							.getSelectedGreetingCard()
							.setUserMessage(userMessage.getText().toString());
					application.getEvvirelCart()
							.getSelectedGreetingCard()
							.setSelectedCategoryId(selectedCategoryId);
					application.getEvvirelCart().getSelectedGreetingCard()
							.setSelectedCatPosition(selectedCatPosition);

					Log.d(TAG,
							"PROCEED CLICKED. CAT POSITION: "
									+ selectedCatPosition);
				}
				if (application.isForMyself()) {
					Intent summary = new Intent(
							EvvirelGreetingCardActivity.this,
							EvvirelOrderSummaryActivity.class);
					startActivity(summary);
				} else {
					Intent summary = new Intent(
							EvvirelGreetingCardActivity.this,
							EvvirelVideoGreetingActivity.class);
					startActivity(summary);
				}
			}
		});
	}

	/**
	 * Moves the tab highlight: the tab at id gets the white arrow, white text and selected
	 * gradient, and the one at prevCatPosition goes back to black text and the plain gradient
	 * unless it is the same tab. Both lookups rely on each tab's TextView having its position as
	 * id.
	 */
	private void enableDisableColor(int id) {
		// Highlighting Selected Category
		selectedCatPosition = id;
		Log.d(TAG, "SelectedPos=" + selectedCatPosition);
		Log.d(TAG, "PrevPos=" + prevCatPosition);
		View selectedCatView = categoryTabsLinearLayout
				.getChildAt(selectedCatPosition);
		TextView categName = (TextView) selectedCatView
				.findViewById(selectedCatPosition);
		categName.setCompoundDrawablesWithIntrinsicBounds(0, 0,
				R.drawable.arrow_white, 0);
		categName.setTextColor(0xFFFFFFFF);
		categName.setBackgroundResource(R.drawable.cat_gradient_select);

		// Revoking Highlight For Unselected Category
		View viewold = categoryTabsLinearLayout.getChildAt(prevCatPosition);
		if (prevCatPosition != selectedCatPosition) {
			TextView cateprev = (TextView) viewold
					.findViewById(prevCatPosition);
			cateprev.setTextColor(0xFF000000);
			cateprev.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.arrow_black, 0);
			cateprev.setBackgroundResource(R.drawable.cat_gradient);
		}
		prevCatPosition = selectedCatPosition;
	}

	/**
	 * Picker callback, also called from displayCards when restoring a choice; sets the selected
	 * card's background and its message text to the same color and keeps it in selectedColor for
	 * proceed.
	 */
	public void colorChanged(int color) {
		selectedColor = color;
		RelativeLayout greetingCardBg = (RelativeLayout) selectedGreetingCard
				.findViewById(R.id.bgcolor);
		greetingCardBg.setBackgroundColor(color);
		EditText cardMessage = (EditText) selectedGreetingCard
				.findViewById(R.id.user_message);
		cardMessage.setTextColor(color);
	}

	/**
	 * The home button returns to the gift-type list and finishes this screen; other items are left
	 * unconsumed.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consume = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent giftTypesIntent = new Intent(this,
					EvvirelGiftTypesActivity.class);
			startActivity(giftTypesIntent);
			finish();
			consume = true;
			break;
		}
		return consume;
	}

	/**
	 * Builds, but does not show, a full-width drop-down listing the given messages; the caller
	 * keeps it in popupWind, which the item listener dismisses. Choosing a message makes it
	 * cardMessage and redraws the cards, so every shown card gets that text.
	 */
	public PopupWindow cardMessagesPopup(ArrayList<String> cardMessages) {
		PopupWindow popupWindow = new PopupWindow(this);
		String[] items = cardMessages.toArray(new String[cardMessages.size()]);
		final ListView listViewCateg = new ListView(this);
		listViewCateg.setBackgroundResource(R.drawable.cat_gradient);
		listViewCateg.setAdapter(cardMessagesAdapter(items));
		listViewCateg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
				// The row view's context is this activity, which is where popupWind is read from.
				Context mContext = v.getContext();
				// parent activity
				EvvirelGreetingCardActivity mainActivity = (EvvirelGreetingCardActivity)mContext;

				// Add Animation between Popup switchover
				Animation fadeInAnimation = AnimationUtils.loadAnimation(v.getContext(), android.R.anim.fade_in);
				// A 10 ms fade, so the tapped row flashes briefly before the popup closes.
				fadeInAnimation.setDuration(10);
				v.startAnimation(fadeInAnimation);
				mainActivity.popupWind.dismiss();

				String selectedItemText = ((TextView) v).getText().toString();
                cardMessage = selectedItemText;
                displayCards();
				}
		});

		FrameLayout layout = new FrameLayout(this);
		layout.setBackgroundResource(R.drawable.cat_gradient);
		// Focusable lets the list take key and touch focus while shown.
		popupWindow.setFocusable(true);
		popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setContentView(listViewCateg);

		return popupWindow;
	}

	private ArrayAdapter<String> cardMessagesAdapter(String[] cardMessages) {
		// Each row is a fresh TextView with 16sp black text and 10 px padding, built in code on
		// every call.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, cardMessages) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				String item = getItem(position);

				TextView listItem = new TextView(
						EvvirelGreetingCardActivity.this);
				listItem.setText(item);
				listItem.setTextSize(16);
				listItem.setPadding(10, 10, 10, 10);
				listItem.setTextColor(Color.BLACK);
				return listItem;
			}
		};

		return adapter;
	}

	/**
	 * Downloads and parses the card catalogue off the UI thread into its own two lists, which
	 * onPostExecute hands to the activity. An HTTP, JSON or status failure returns early with both
	 * lists empty, while a malformed category or card entry is skipped alone; onPostExecute runs
	 * in every case.
	 */
	private class FetchCategoriesAndCards extends
			AsyncTask<String, Void, Void> {
		private ArrayList<EvvirelCategory> asyncCardCategories = new ArrayList<EvvirelCategory>();
		private ArrayList<EvvirelGreetingCard> asyncGreetingCards = new ArrayList<EvvirelGreetingCard>();

		protected Void doInBackground(String... params) {
			String url = EvvirelConstants.SERVER_URL + "gifts/shop_api.php?method=getGreetingCards&userid="
					+ params[0] + "&token=" + params[1];
			// the auth token is left out of the log
			Log.d(TAG, "URL: " + url.substring(0, url.indexOf("&token=")));
			HttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet(url);
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			String responseBody;
			try {
				// BasicResponseHandler returns the body as a string and throws for a status of 300
				// or above, which lands in the catch.
				responseBody = client.execute(get, responseHandler);
				Log.d(TAG, "RAW RESPONSE: " + responseBody);
				if (responseBody == null) {
					return null;
				}
			} catch (Exception ex) {
				Log.d(TAG,
						"COUNT NOT GET evvirelProducts: " + ex.getMessage());
				ex.printStackTrace();
				return null;
			}

			JSONObject responseJSONObject = null;
			try {
				responseJSONObject = new JSONObject(responseBody);
			} catch (JSONException e) {
				Log.d("SO", "Error parsing data " + e.toString());
				return null;
			}

			JSONArray categories = new JSONArray();
			JSONArray cards = new JSONArray();
			try {
				// Only a status of success is accepted; any other value, or a missing key or
				// array, ends the fetch with no data.
				if (responseJSONObject.get("status").equals("success")) {
					categories = responseJSONObject.getJSONArray("categories");
					cards = responseJSONObject.getJSONArray("cards");

				} else {
					return null;
				}
			} catch (Exception ex) {
				Log.d(TAG, "Exception getting result: " + ex.getMessage());
				return null;
			}

			for (int i = 0; i < categories.length(); i++) {
				try {
					JSONObject jObj = categories.getJSONObject(i);
					// Ids arrive as strings and are parsed to int; a non-numeric id skips only
					// that entry.
					asyncCardCategories.add(new EvvirelCategory(Integer
							.parseInt(jObj.getString("id")), jObj
							.getString("name")));
				} catch (Exception e) {
					Log.d(TAG, "Exception parsing: " + e.getMessage());
				}
			}

			for (int i = 0; i < cards.length(); i++) {
				try {
					JSONObject jObj = cards.getJSONObject(i);
					int cardid = Integer.parseInt(jObj.getString("id"));
					int catid = Integer.parseInt(jObj.getString("cat_id"));
					int tmplid = Integer.parseInt(jObj.getString("template_id"));
					String msg = jObj.getString("message");
					// color is "r,g,b" in decimal, so "255,0,128" becomes Color.rgb(255, 0, 128),
					// fully opaque; fewer than three parts throws and drops the card.
					String[] colorRGB = jObj.getString("color").split(",");
					asyncGreetingCards.add(new EvvirelGreetingCard(cardid, catid,
							tmplid, msg, Color.rgb(
									Integer.parseInt(colorRGB[0]),
									Integer.parseInt(colorRGB[1]),
									Integer.parseInt(colorRGB[2]))));
				} catch (Exception e) {
					Log.d(TAG, "Exception parsing: " + e.getMessage());
				}
			}
			return null;
		}

		/**
		 * Called on the UI thread after doInBackground, whatever it returned.
		 */
		protected void onPostExecute(Void params) {
			EvvirelGreetingCardActivity.this.onFetchedCategoriesAndCards(
					asyncCardCategories, asyncGreetingCards);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reports the app install to the Facebook SDK on each resume, using app_id from resources;
		// the call runs asynchronously.
		Settings.publishInstallAsync(getApplicationContext(),
				getString(R.string.app_id));
	}
}
