package com.evvirel.activities;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.speech.RecognizerIntent;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import com.appillary.urlimageviewer.UrlImageViewer;
import com.evvirel.adapter.FilterAdapter;
import com.evvirel.android.R;
import com.evvirel.application.EvvirelApplication;
import com.evvirel.application.EvvirelMenuManager;
import com.evvirel.bean.EvvirelContact;
import com.evvirel.bean.EvvirelCoupon;
import com.evvirel.bean.EvvirelProduct;
import com.evvirel.bean.EvvirelUser;
import com.evvirel.constants.EvvirelConstants;
import com.evvirel.util.EvvirelUtilities;
import java.util.ArrayList;
import java.util.Iterator;

public class EvvirelHomeActivity extends ActionBarActivity {
    private EvvirelApplication application;
    private MenuItem cartMenuItem;
    private FilterAdapter fAdapter;
    private HorizontalScrollView hsvUpcomingBirthdays;
    private DrawerLayout mDrawerLayout;
    private ExpandableListView mDrawerList;
    ImageView offerBanner;
    private Typeface rupeeTypeface;
    private String subCatName;
    private ArrayList<EvvirelContact> evvirelUpcomingBirthdays = new ArrayList<EvvirelContact>();
    private ArrayList<EvvirelProduct> gzProducts = new ArrayList<EvvirelProduct>();
    private Button social_signin;
    private LinearLayout llSocialConnect;
    private TextView signin_msg;
    private FetchBirthdaysAsyncTask fbdAsyncTask = null;
    private EvvirelMenuManager emm = null;
    private TextView signIn = null;
    private TextView newGiftReceived = null;
    private TextView welcome = null;
    private String custId = "";
    private String custAuthToken = "";
    private LinearLayout birthdaysLinearLayout = null;
    private TextView birthdays = null;
    private ProgressBar vBirthdaysProgressbar = null;
    private TextView birthdays_message = null;
    private ArrayList<EvvirelCoupon> couponList = new ArrayList<EvvirelCoupon>();
    private boolean subcategDisplayed = false;
    private boolean subcateg2Displayed = false;
    /**
     * Fills the sizzling offers strip from gzProducts, one inflated row per product, and hides the
     * loading spinner whatever the outcome.
     */
    public void displaySizzlingOffers() {
        Log.i("EvvirelHomeActivity", "displaySizzlingOffers()");
        LayoutInflater mInflater = getLayoutInflater();
        LinearLayout sizzlingOffersLinearLayout = (LinearLayout) findViewById(R.id.sizzlingOffersLinearLayout);
        ProgressBar vSizzlingOffersProgressbar = (ProgressBar) findViewById(R.id.sizzling_offers_progressbar);
        if (vSizzlingOffersProgressbar != null) {
            vSizzlingOffersProgressbar.setVisibility(View.GONE);
        }
        TextView vFeaturedProductMessage = (TextView) findViewById(R.id.sizzling_offers_message);
        if (gzProducts.size() > 0) {
            Log.i("EvvirelHomeActivity", "displaySizzlingOffers avail");
            if (vFeaturedProductMessage != null) {
                vFeaturedProductMessage.setVisibility(View.GONE);
            }
            // Old rows are cleared first, so calling this again redraws the list instead of adding
            // to it.
            sizzlingOffersLinearLayout.removeAllViews();
            sizzlingOffersLinearLayout.invalidate();
            int position = 0;
            for (Iterator<EvvirelProduct> evvirelIt = gzProducts.iterator(); evvirelIt
                    .hasNext(); ) {
                Log.i("EvvirelHomeActivity", "displaySizzlingOffers inside");
                final EvvirelProduct product = evvirelIt.next();
                final View inflatedView = mInflater.inflate(R.layout.home_sizzling_item, null);
                TextView vProductTitle = (TextView) inflatedView.findViewById(R.id.product_title);
                vProductTitle.setText(product.getProductTitle());
                TextView vRupeeSymbol = (TextView) inflatedView.findViewById(R.id.randp_symbol);
                TextView vDiscount = (TextView) inflatedView.findViewById(R.id.discountValue);
                TextView vDiscount1 = (TextView) inflatedView.findViewById(R.id.discountValue1);
                // Discount type "f" shows the amount next to the rupee glyph from rupeeTypeface;
                // any other type, including an unexpected one, is shown as a percentage. A null
                // discount type throws here.
                if (product.getDiscount_type().equalsIgnoreCase("f")) {
                    vRupeeSymbol.setTypeface(rupeeTypeface);
                    // The backtick is the character rupeeTypeface draws as the rupee sign; without
                    // that typeface it shows as a plain backtick.
                    vRupeeSymbol.setText("` ");
                    vDiscount1.setVisibility(View.VISIBLE);
                    // Math.round of the discount drops the fraction, so 12.5 shows as 13.
                    vDiscount1.setText("" + Math.round(product.getDiscount()));
                } else {
                    vRupeeSymbol.setText("%");
                    vDiscount.setVisibility(View.VISIBLE);
                    vDiscount.setText("" + Math.round(product.getDiscount()));
                }
                TextView vProductPrice = (TextView) inflatedView.findViewById(R.id.product_price);
                if (vProductPrice != null) {
                    vProductPrice.setText("" + Math.round(product.getProductPrice()));
                    Log.i("EvvirelHomeActivity", "price=" + product.getProductPrice());
                }
                // A zero price hides both the symbol and the price text. vProductPrice is
                // null-checked above but not here, so a layout without product_price would throw
                // at this line.
                if (product.getProductPrice() == 0) {
                    vRupeeSymbol.setVisibility(View.GONE);
                    vProductPrice.setVisibility(View.GONE);
                }
                TextView vCode = (TextView) inflatedView.findViewById(R.id.offer_code);
                vCode.setText(product.getCouponCode());
                TextView vExpirey = (TextView) inflatedView.findViewById(R.id.expirey);
                vExpirey.setText(product.getDate());
                // The row index is stored on the view so the shared listener can find its product;
                // it must stay in step with the iteration order of gzProducts.
                inflatedView.setTag(position);
                inflatedView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View productView) {
                        if (EvvirelUtilities.isOnline(EvvirelHomeActivity.this)) {

                            // The tag is the index set when the row was built, so it is only valid
                            // while gzProducts still holds the same list it was rendered from.
                            int pos = Integer.parseInt(productView.getTag().toString());

                            application.setSelectedEvvirelProduct(gzProducts.get(pos));
                            Intent prodDetailsIntent =
                                    new Intent(EvvirelHomeActivity.this, EvvirelProductDetailsActivity.class);
                            prodDetailsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(prodDetailsIntent);

                        } else {
                            Toast.makeText(EvvirelHomeActivity.this,
                                    getString(R.string.net_unavble_toast), Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                });
                // Rows with an empty image name keep the default image from the layout and fetch
                // nothing.
                if (!product.getProductImage().isEmpty()) {
                    ImageView vProductImage = (ImageView) inflatedView
                            .findViewById(R.id.product_image);
                    Log.d("EvvirelHomeActivity", "img name=" + product.getProductImage());
                    // The offer thumbnail is the product image name with a "v" appended before the extension
                    String[] imageNames = product.getProductImage().split("\\.");

                    // Assumes the image name has at least one dot; with none, imageNames has
                    // length 1 and imageNames[1] throws. Only the text before the first dot and
                    // between the first and second dots is kept, so "gift.box.jpg" becomes
                    // "giftv.box".
                    String part1 = imageNames[0] + "v";
                    String part2 = imageNames[1];

                    String newImageName = part1 + "." + part2;
                    String imageUrl = "http://media-cdn.example/gifts/images/"
                            + newImageName;

                    UrlImageViewer.setUrlDrawable(
                            vProductImage,
                            imageUrl, R.drawable.gz_logo, (long) (24 * 60 * 60 * 1000));
                }
                sizzlingOffersLinearLayout.addView(inflatedView);
                position++;
            }
        } else {
            // With no products only the message text changes; vFeaturedProductMessage is not
            // null-checked on this path.
            vFeaturedProductMessage.setText(getString(R.string.no_featured_gifts));
        }
    }

    /**
     * Fills the coupon strip from couponList and enables the promo banner. Tapping a row opens a
     * dialog with the full coupon details.
     */
    public void displayCouponOffers() {
        Log.i("EvvirelHomeActivity", "displayCouponOffers()");
        offerBanner = (ImageView) findViewById(R.id.promo_banner);
        offerBanner.setEnabled(true);

        LayoutInflater mInflater = getLayoutInflater();
        LinearLayout couponsOffersLinearLayout = (LinearLayout) findViewById(R.id.couponsOffersLinearLayout);
        ProgressBar couponsOffersProgressbar = (ProgressBar) findViewById(R.id.coupons_offers_progressbar);
        if (couponsOffersProgressbar != null) {
            couponsOffersProgressbar.setVisibility(View.GONE);
        }
        final TextView couponsMessage = (TextView) findViewById(R.id.coupons_offers_message);
        if (couponList.size() > 0) {
            if (couponsMessage != null) {
                couponsMessage.setVisibility(View.GONE);
            }
            couponsOffersLinearLayout.removeAllViews();
            couponsOffersLinearLayout.invalidate();
            int position = 0;
            for (Iterator<EvvirelCoupon> evvirelIt = couponList.iterator(); evvirelIt.hasNext(); ) {
                final EvvirelCoupon coupon = evvirelIt.next();
                final View couponItemView = mInflater.inflate(R.layout.coupon_row, null);
                TextView couponTitle = (TextView) couponItemView.findViewById(R.id.couponTitle);
                couponTitle.setText(coupon.getCouponTitle());
                TextView couponDescription = (TextView) couponItemView.findViewById(R.id.couponDescription);
                couponDescription.setText(coupon.getCouponDescription());
                TextView couponCode = (TextView) couponItemView.findViewById(R.id.couponCode);
                couponCode.setText("Coupon Code: " + coupon.getCouponCode());
                TextView couponValue = (TextView) couponItemView.findViewById(R.id.couponValue);
                TextView couponValueTxt = (TextView) couponItemView.findViewById(R.id.couponValueText);
                // The value, start and expiry fields are hidden in the compact row and only shown
                // in the details dialog.
                couponValueTxt.setVisibility(View.GONE);
                TextView couponStart = (TextView) couponItemView.findViewById(R.id.couponStart);
                couponStart.setVisibility(View.GONE);
                TextView couponExp = (TextView) couponItemView.findViewById(R.id.couponExpiry);
                couponExp.setVisibility(View.GONE);

                couponItemView.setTag(position);

                couponItemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View productView) {
                        final Dialog dialog = new Dialog(EvvirelHomeActivity.this);

                        // The tag is an Integer set from position, so unboxing it directly works;
                        // it indexes couponList as it was when the rows were built.
                        int tag = (Integer) productView.getTag();

                        EvvirelCoupon selectedCoupon = couponList.get(tag);

                        dialog.setTitle("Coupon details");

                        final View couponView = getLayoutInflater().inflate(R.layout.coupon_detail, null);
                        TextView couponTitle = (TextView) couponView.findViewById(R.id.couponTitle);
                        couponTitle.setText(selectedCoupon.getCouponTitle());
                        TextView couponDescription = (TextView) couponView.findViewById(R.id.couponDescription);
                        couponDescription.setText(selectedCoupon.getCouponDescription());
                        TextView couponCode = (TextView) couponView.findViewById(R.id.couponCode);
                        couponCode.setText("Coupon Code: " + selectedCoupon.getCouponCode());
                        TextView couponStart = (TextView) couponView.findViewById(R.id.couponStart);
                        couponStart.setText("Starts on: " + selectedCoupon.getCouponStartDate());
                        TextView couponExp = (TextView) couponView.findViewById(R.id.couponExpiry);
                        couponExp.setText("Expires on: " + selectedCoupon.getCouponExpiryDate());

                        dialog.setContentView(couponView);
                        dialog.show();
                    }
                });
                couponsOffersLinearLayout.addView(couponItemView);
                position++;
            }
        } else {
            // couponsMessage is only null-checked on the non-empty path; here a missing view
            // throws.
            couponsMessage.setText(getString(R.string.no_coupons_gifts));
        }

    }

    @Override
    protected void onNewIntent(final Intent intent) {
        Log.i("EvvirelHomeActivity", "onNewIntent");
        String method = "";
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            Log.d("TAG", "search=" + query);
            Toast.makeText(getApplicationContext(), "qry=" + query,
                    Toast.LENGTH_LONG).show();

            Intent prodListIntent = new Intent(this, EvvirelProductListingActivity.class);
            prodListIntent.putExtra("searchText", query);
            startActivity(prodListIntent);

        } else {
            if (intent.hasExtra("action")) {
                // method stays "" when the extra is missing, so the equals check below never sees
                // null from this path.
                method = intent.getExtras().getString("action");
            }
            if (method.equals("logout")) {
                Log.i("EvvirelHomeActivity", "logout called");
                emm.logout();
                signIn.setVisibility(View.VISIBLE);
                welcome.setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.welcome)).setText("Welcome " + "Guest");
                birthdaysLinearLayout.removeAllViewsInLayout();
                signin_msg.setVisibility(View.VISIBLE);
                social_signin.setVisibility(View.VISIBLE);
                newGiftReceived.setVisibility(View.GONE);
            }
            if (intent.hasExtra("giftStatus")) {
                // The gift status screen opens only when the gift succeeded and isFreeForPayment
                // is false; a missing boolean extra reads as false.
                if (intent.getExtras().getBoolean("giftStatus") && !intent.getExtras().getBoolean("isFreeForPayment")) {
                    Intent giftStatus = new Intent(EvvirelHomeActivity.this, EvvirelGiftStatusActivity.class);
                    giftStatus.putExtra("orderIdToPost", intent.getExtras().getString("orderIdToPost"));
                    startActivity(giftStatus);
                }
            }

            // The menu manager is pointed at this activity again because the activity is being
            // reused.
            emm.setContext(this);
            if (cartMenuItem != null) {
                if (application != null) {
                    TextView cartTextView = ((TextView) MenuItemCompat
                            .getActionView(cartMenuItem).findViewById(
                                    R.id.cartMenu));
                    // Refreshes the cart badge, which can change while another screen is on top.
                    // It runs only once the options menu has set cartMenuItem.
                    cartTextView.setText(String.valueOf(application.getEvvirelCart().getQuantity()));
                }
            }
        }
    }

    public void showCart() {
        Intent cart;
        cart = new Intent(this, EvvirelViewCartActivity.class);
        startActivity(cart);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        Log.i("EvvirelHomeActivity", "onActivityResult Request Code=" + requestCode + " Result Code="
                + resultCode);
        EvvirelUser user = null;
        // Request 4 logs out whatever the result code. The later 4/5 branch therefore repeats the
        // same logout.
        if (requestCode == 4) {
            emm.logout();
            signIn.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.welcome)).setText("Welcome " + "Guest");
            birthdaysLinearLayout.removeAllViewsInLayout();
        }
        // The first speech recognition result is used as the search text. An empty result list
        // would throw on get(0).
        if (requestCode == 100 && resultCode == RESULT_OK && data != null) {
            ArrayList<String> result =
                    data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            Toast.makeText(getApplicationContext(), result.get(0).toString(),
                    Toast.LENGTH_LONG).show();
            Intent prodListIntent = new Intent(this, EvvirelProductListingActivity.class);
            prodListIntent.putExtra("searchText", result.get(0).toString());
            startActivity(prodListIntent);
        }

        if (requestCode == 7) {
            if (resultCode == 8) {
                Log.i("EvvirelHomeActivity", "fb data request code");
                // The data intent must carry extras here; a null data or null extras throws.
                boolean connected = data.getExtras().getBoolean(EvvirelConstants.FBDATA);
                Log.i("EvvirelHomeActivity", "fb connect=" + connected);
                emm.facebookConnected(connected);
            } else if (resultCode == 21) {
                Log.i("EvvirelHomeActivity", "fb data login check");
                boolean connected = data.getExtras().getBoolean(EvvirelConstants.FBDATA);
                emm.facebookConnected(connected);
            }
        } else if (requestCode == 12 && resultCode == 13) {
            data.getExtras();
            Log.i("EvvirelHomeActivity", "google connect=" + data.toURI());
            emm.googleConnected(true);
            emm.onGoogleToggle(true);

        } else if (requestCode == 10 && resultCode == 11) {
            data.getExtras();
            Log.i("EvvirelHomeActivity", "yahoo connect=" + data.toURI());
            emm.yahooConnected(true);
            emm.onYahooToggle(true);

        } else if (requestCode == 1 && resultCode == 2) {
            emm.login();
            signIn.setVisibility(View.GONE);

            // This local welcome hides the field of the same name.
            TextView welcome = (TextView) findViewById(R.id.welcome);
            user = this.application.getEvvirelUser();
            welcome.setText("Welcome " + user.getCustName());
            custId = application.getEldCustId();
            custAuthToken = application.getEldAuthToken();
            birthdaysLinearLayout.setVisibility(View.VISIBLE);
            birthdays.setVisibility(View.VISIBLE);

            displayHomeScreen();
            // Only the plain login path (request 1) registers for GCM. The request 40 path does
            // not.
            registerForGCM();
        } else if (requestCode == 40 && resultCode == 2) {
            Log.i("EvvirelHomeActivity", "fb data login success");
            emm.login();
            signIn.setVisibility(View.GONE);
            TextView welcome = (TextView) findViewById(R.id.welcome);
            user = this.application.getEvvirelUser();
            welcome.setText("Welcome " + user.getCustName());
            custId = application.getEldCustId();
            custAuthToken = application.getEldAuthToken();
            birthdaysLinearLayout.setVisibility(View.VISIBLE);
            birthdays.setVisibility(View.VISIBLE);

            // When Facebook is already connected, a birthday fetch task is created. Otherwise the
            // menu manager is flagged to connect Facebook.
            if (emm.isFacebookConnected()) {
                fbdAsyncTask = new FetchBirthdaysAsyncTask(true);
            } else {
                emm.setFbConnect(true);
            }

            displayHomeScreen();
        } else if (requestCode == 1 && resultCode == 3) {

        } else if (requestCode == 4 && resultCode == 5) {
            emm.logout();
            signIn.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.welcome)).setText("Welcome " + "Guest");
            birthdaysLinearLayout.removeAllViewsInLayout();
        } else if (requestCode == 4 && resultCode == 6) {

        } else if (requestCode == 41) {
            emm.loveAppVisibility();
        }
    }

    /**
     * Replaces the upcoming birthdays strip with birthdayContacts. The list is copied into
     * evvirelUpcomingBirthdays so that row taps index a stable list. With an empty list the
     * spinner and message are hidden, but the old rows and the social connect prompt are left as
     * they were.
     */
    public void displayUpcomingBirthdays(ArrayList<EvvirelContact> birthdayContacts) {
        Log.i("EvvirelHomeActivity", "displayUpcomingBirthdays");
        LayoutInflater mInflater = getLayoutInflater();
        hsvUpcomingBirthdays.setVisibility(View.VISIBLE);

        evvirelUpcomingBirthdays.clear();
        evvirelUpcomingBirthdays.addAll(birthdayContacts);
        vBirthdaysProgressbar.setVisibility(View.GONE);
        birthdays_message.setVisibility(View.GONE);

        if (evvirelUpcomingBirthdays.size() > 0) {
            llSocialConnect.setVisibility(View.GONE);
            birthdaysLinearLayout.removeAllViews();
            birthdaysLinearLayout.invalidate();
            birthdaysLinearLayout.setVisibility(View.VISIBLE);
            birthdays.setVisibility(View.VISIBLE);
            int position = 0;
            for (Iterator<EvvirelContact> contactIt = evvirelUpcomingBirthdays.iterator(); contactIt
                    .hasNext(); ) {
                EvvirelContact contact = contactIt.next();
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // Margins are in pixels, not dp: 5 on the left and 100 on the bottom.
                layoutParams.setMargins(5, 0, 0, 100);

                View inflatedView = mInflater.inflate(R.layout.upcoming_birthdays, null);
                ImageView vContactPic = (ImageView) inflatedView.findViewById(R.id.contact_pic);

                String imageUrl = "https://graph.facebook.com/" + contact.getId()
                        + "/picture?access_token=" + (application.getFbAccessToken());

                UrlImageViewer.setUrlDrawable(
                        vContactPic,
                        imageUrl, R.drawable.ic_contact_picture, (long) (24 * 60 * 60 * 1000));

                TextView vContactName = (TextView) inflatedView.findViewById(R.id.contact_name);
                vContactName.setText(contact.getName());
                TextView vBirthdayDate = (TextView) inflatedView.findViewById(R.id.contact_birthday);
                // Birthday is stored as "month-day"
                String[] parts = contact.getBday().split("-");
                String dt = "";
                // A bday such as "3-14" shows as the month name for 3, then 14. Anything
                // malformed, including a bad month number, leaves the date blank instead of
                // failing.
                if (parts.length >= 2) {
                    try {
                        dt = EvvirelUtilities.getMonth(Integer.parseInt(parts[0])) + " " + parts[1];
                    } catch (Exception e) {

                    }
                }
                vBirthdayDate.setText(dt);
                TextView vOccasion = (TextView) inflatedView.findViewById(R.id.contact_occasion);
                vOccasion.setText(contact.getOccasion());
                ImageView vContactType = (ImageView) inflatedView.findViewById(R.id.contact_type);
                String ctype = contact.getType();
                // Unknown contact types keep the layout's default icon. A null type throws.
                if (ctype.equals("fb")) {
                    vContactType.setImageDrawable(getResources().getDrawable(
                            R.drawable.facebook));
                } else if (ctype.equals("yahoo")) {
                    vContactType.setImageDrawable(getResources().getDrawable(R.drawable.yahoo));
                } else if (ctype.equals("google")) {
                    vContactType.setImageDrawable(getResources().getDrawable(
                            R.drawable.google));
                } else if (ctype.equals("phone")) {
                    vContactType.setImageDrawable(getResources().getDrawable(R.drawable.local));
                } else if (ctype.equals("outlook")) {
                    vContactType.setImageDrawable(getResources().getDrawable(R.drawable.outlook));
                } else if (ctype.equals("evvirel")) {
                    vContactType.setImageDrawable(getResources().getDrawable(R.drawable.gz_logo));
                }
                inflatedView.setTag(position);
                inflatedView.setLayoutParams(layoutParams);
                inflatedView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View productView) {
                        int pos = Integer.parseInt(productView.getTag().toString());

                        // The bounds check guards against the list having been replaced by a
                        // shorter one after this row was drawn.
                        if (evvirelUpcomingBirthdays.size() > 0 &&
                                pos < evvirelUpcomingBirthdays.size()) {
                            // The tapped contact becomes the cart recipient before the product
                            // listing opens.
                            application.getEvvirelCart().setRecipient(evvirelUpcomingBirthdays.get(pos));
                            Intent prodListIntent = new Intent(EvvirelHomeActivity.this,
                                    EvvirelProductListingActivity.class);
                            startActivity(prodListIntent);
                        }
                    }
                });

                birthdaysLinearLayout.addView(inflatedView);
                position++;
            }

        }
    }

    @Override
    public void onBackPressed() {
        emm.dismiss();
        Log.i("EvvirelHomeActivity", "backpressed");
        if(subcateg2Displayed) {
            subcateg2Displayed = false;
            TextView shopByCategory = (TextView)findViewById(R.id.shopByCategory);
            // subCatName must still hold the parent subcategory picked earlier; it is used for
            // both the header and the redraw.
            shopByCategory.setText(subCatName);
            displaySubCategory(subCatName);
        }else if (subcategDisplayed) {
            displayShopByCategory();

        } else if (mDrawerLayout.isEnabled()) {
            Log.i("EvvirelHomeActivity", "drawer enabled");
            if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
                // The flag is set before the selection is cleared so the adapter can tell this
                // clear apart from a user change.
                fAdapter.setIsBackPressed(true);
                fAdapter.clearFilterSelection();

                mDrawerList.clearChoices();
                mDrawerLayout.closeDrawer(mDrawerList);
            } else {
                finish();
            }
        } else
            finish();
    }

}
