/*
 * Shows the shopping cart kept on the application object and lets the user change quantities,
 * remove items or move them to a wishlist, pick a recipient, and apply a discount code, credit
 * points or a voucher before going on to the recipient details screen. onCreate binds views
 * through init, fills the list and starts the server lookups. Background tasks report back on the
 * UI thread through the onGot callbacks. refreshTheCart is the central rebuild: it applies pending
 * quantity edits, recomputes totals, re-requests the discount or redemption limit and saves the
 * cart to shared preferences. A discount code and credits are kept mutually exclusive by enabling
 * and disabling their checkboxes.
 */
package com.evvirel.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.facebook.Settings;
import com.flurry.android.FlurryAgent;
import com.evvirel.android.R;
import com.evvirel.application.EvvirelActionBarUtil;
import com.evvirel.application.EvvirelApplication;
import com.evvirel.bean.EvviRelVoucher;
import com.evvirel.bean.EvvirelContact;
import com.evvirel.bean.EvvirelCoupon;
import com.evvirel.bean.EvvirelGreetingCard;
import com.evvirel.bean.EvvirelProduct;
import com.evvirel.bean.EvvirelProductOptions;
import com.evvirel.business.EvvirelCart;
import com.evvirel.constants.EvvirelConstants;
import com.evvirel.util.EvvirelUtilities;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EvvirelViewCartActivity extends ActionBarActivity {
    private static final String TAG = "EvvirelViewCartActivity";
    /**
     * Pending quantity edits, keyed "productId|rowPosition". An empty value means the row's
     * quantity field was touched but no availability check has passed yet. refreshTheCart applies
     * the non-empty values and then clears the map.
     */
    private Map<String, String> newQuantityProducts = new HashMap<String, String>();
    private EvvirelApplication application;
    private MenuItem cartMenuItem;
    private TextView recipientTextView;
    ProgressDialog progressDialog;
    private EditText changeEditText;
    private CheckBox haveDiscountCode;
    private TextView proceed;
    private ProgressBar discountPB;
    private ProgressBar redeemPB;
    private ProgressBar refreshCartPB;
    private ImageView recipientImage;
    private ImageView removeRecipient;
    private ListView mListView;
    private CartItemsAdapter cia;
    private CouponListAdapter cla;
    private TextView shippingTotalAmount;
    private TextView totalAmount;
    private Typeface rupeeTypeface;
    private ListView list;
    private ArrayList<EvvirelCoupon> myCouponsList = new ArrayList<EvvirelCoupon>();
    private ProgressBar couponDataProgressBar;
    private ArrayList<EvviRelVoucher> evvirelVoucherList = new ArrayList<EvviRelVoucher>();
    /**
     * Set from the voucher list size once GetEvviRelVoucher succeeds; voucherListAdapter reports
     * it as its row count.
     */
    private int listCount = -1;
    /**
     * Set when a quantity field is touched. It forms the key into newQuantityProducts and is the
     * product id sent to the availability check. refreshTheCart resets it to "".
     */
    private String currProductId = "";
    /**
     * The code being applied or already applied. While it is non-empty, checking useCredits does
     * not open the redeem dialog, and refreshTheCart re-requests the discount instead of the
     * redemption limit.
     */
    private String discountCode = "";
    /**
     * JSON array text built from the non-free products (id, quantity, price, category).
     * ApplyDiscountCode posts it as product_items.
     */
    private String prodIds;
    /**
     * Last points value accepted in the redeem dialog. It is reset to 0 when credits are
     * unchecked.
     */
    private Double redeemCreditAmount = 0.0;
    /**
     * Maximum points the redeem dialog accepts. It is read from the application's credit limit,
     * which onGotRedemptionLimit stores.
     */
    private Double redeemLimit = 0.0;
    /**
     * Swap limit minus the current cart total, computed in refreshTheCart. A negative value means
     * the cart is over the limit, which is when credits may be enabled in swap flow.
     */
    private Double availableSwap = 0.0;
    private Dialog dialog;
    private CheckBox useCredits;
    private TextView availableTextView;
    private CheckBox haveEvvirelVoucher;
    private voucherListAdapter vcAdapter;
    private ListView voucherListView;
    private ProgressBar voucherProgressBar;
    /**
     * Becomes true in proceedToRecipientDetails. While it is true, refreshTheCart stops before
     * requesting the redemption limit.
     */
    private Boolean proceedClicked = false;
    /**
     * True when every product has is_free equal to 1. An empty cart also leaves it true, because
     * it starts true and only a paying product clears it. While true, discount and credits are
     * disabled.
     */
    private Boolean isAllFreeLoveProducts = false;
    /**
     * Row index paired with currProductId, so two rows holding the same product id keep separate
     * pending quantities.
     */
    private int currProductPostition = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_cart);
        // init must run first. It assigns the checkbox, progress bar and amount fields and makes
        // sure the application holds a cart, and everything below reads both.
        init();

        FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");
        FlurryAgent.onPageView();

        // Before the options menu exists, cartMenuItem is null, so only the in-page cart message
        // is updated here.
        setCartMessage();

        ActionBar actionBar = getSupportActionBar();
        actionBar.setLogo(R.drawable.gz_logo);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        // Clearing the swap flag sends proceedToRecipientDetails to the normal recipient screen
        // and turns off the swap branches in refreshTheCart and onGotRedemptionLimit.
        application.setIsSwapFlow(false);

        final TextView vRupeeSymbolTotal = (TextView) findViewById(R.id.rupee_symbol_total);
        vRupeeSymbolTotal.setTypeface(rupeeTypeface);
        vRupeeSymbolTotal.setText("` ");

        cia = new CartItemsAdapter(this);

        // The total is only written when the cart price is positive; otherwise the layout's own
        // text stays.
        if (application.getEvvirelCart().getTotalCartPriceVal(true) > 0) {
            totalAmount.setText(application.getEvvirelCart().getTotalPrice(true).toString());
        }
        final TextView vRupeeSymbolShipping = (TextView) findViewById(R.id.rupee_symbol_shipping);
        // Shipping is shown unless every product is in the voucher category (see
        // checkAllAreVouchers). For an all-voucher cart, discount and credits are disabled and the
        // total excludes shipping.
        if (!checkAllAreVouchers(application.getEvvirelCart().getProducts())) {
            vRupeeSymbolShipping.setTypeface(rupeeTypeface);
            vRupeeSymbolShipping.setText("` ");

            if (application.getEvvirelCart().getTotalCartPriceVal(true) > 0) {
                shippingTotalAmount.setText(application.getEvvirelCart().getTotalShippingPrice().toString());
                application.getEvvirelCart().setTotalShippingPrice(application.getEvvirelCart().getTotalShippingPrice());
            } else {
                shippingTotalAmount.setText("0");
                totalAmount.setText("0");
            }
        } else {
            useCredits.setEnabled(false);
            haveDiscountCode.setEnabled(false);

            final TextView shippigText = (TextView) findViewById(R.id.shippingtotal);
            shippigText.setVisibility(View.INVISIBLE);
            vRupeeSymbolShipping.setVisibility(View.INVISIBLE);
            // Example: total price 500.0 with shipping 50.0 shows "450.0" as the total.
            double totPrice = application.getEvvirelCart().getTotalPrice(true);
            double shipPrice = application.getEvvirelCart().getTotalShippingPrice();
            double bal = totPrice - shipPrice;
            totalAmount.setText(String.valueOf(bal));
        }

        setListAdapter(cia);
        cia.updateEntries(application.getEvvirelCart().getProducts());
        final ArrayList<EvvirelProduct> allProducts = application.getEvvirelCart().getProducts();
        // The cart is persisted so init can rebuild it when the application object holds no cart.
        SharedPreferences settings = getSharedPreferences("ELDPrefsFile",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putInt("selTip", application.getSelectedTip());

        Log.d(TAG, "SAVE USER CART IN PREF " + application.getEvvirelCart().toJSONString());
        try {
            // The JSON is URL-encoded in UTF-8, and init reverses this with URLDecoder before
            // parsing.
            editor.putString("cart", URLEncoder.encode(application.getEvvirelCart().toJSONString(), "UTF-8"));
            editor.commit();
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        // Builds the same product list as getProductItems, but also works out
        // isAllFreeLoveProducts. The flag is first set true and cleared by any product whose
        // is_free is not 1.
        JSONArray prdIdsJson = new JSONArray();
        Iterator<EvvirelProduct> itr = allProducts.iterator();
        isAllFreeLoveProducts = true;
        while (itr.hasNext()) {
            EvvirelProduct ep = itr.next();
            if (ep.getIs_free() != 1) {
                JSONObject prod = new JSONObject();
                isAllFreeLoveProducts = false;


                Log.i(TAG, "is not a free products product id = " + ep.getProductId());
                try {
                    prod.put("product_id", ep.getProductId());
                    prod.put("product_quantity", ep.getProductQuantity());
                    prod.put("product_price", ep.getProductPrice());
                    prod.put("product_category_id", ep.getProductCategoryId());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                prdIdsJson.put(prod);
            }
        }

        prodIds = prdIdsJson.toString();

        Log.i(TAG, "product id string " + prodIds);
        // Stores the all-free result on the cart, where onGotRedemptionLimit later reads it
        // through getAllFreeLove.
        application.getEvvirelCart().setAllFreeLove(isAllFreeLoveProducts);

        // Discount and credits require at least one paying product and a non-empty auth token,
        // meaning a signed-in user.
        if (isAllFreeLoveProducts || allProducts.size() == 0 || application.getEldAuthToken().isEmpty()) {
            haveDiscountCode.setEnabled(false);
            useCredits.setEnabled(false);

        } else {
            haveDiscountCode.setEnabled(true);
            useCredits.setEnabled(true);
            // Restores credits redeemed on an earlier visit. Credits stay checked and the discount
            // box is locked, so the two are never active together.
            if (0 < application.getEvvirelCart().getRedeemCreditAmount()) {
                useCredits.setChecked(true);
                haveDiscountCode.setChecked(false);
                haveDiscountCode.setEnabled(false);
            }

            // Shows a previously applied voucher amount in the voucher checkbox label.
            if (0 < application.getEvvirelCart().getRedeemVoucherAmount()) {
                haveEvvirelVoucher.setChecked(true);
                haveEvvirelVoucher.setText("Voucher applied" + " (" + application.getEvvirelCart().getRedeemVoucherAmount() + ")");
            }
            // A stored discount code is sent to the server again because init reset the cart's
            // discount amount. Credits are zeroed and locked while the code is in use.
            discountCode = application.getEvvirelCart().getDiscountCode();
            if (!discountCode.isEmpty()) {
                haveDiscountCode.setChecked(true);
                useCredits.setChecked(false);
                useCredits.setEnabled(false);
                application.getEvvirelCart().setRedeemCreditAmount(0.0);
                discountPB.setVisibility(View.VISIBLE);
                ApplyDiscountCode apc = new ApplyDiscountCode();
                // The discount request is only sent when the swap limit is exactly 0.0 and the
                // device is online.
                if (application.getSwapLimit() == 0.0) {
                    if (EvvirelUtilities.isOnline(getApplicationContext())) {
                        apc.execute(application.getEldCustId(), application.getEldAuthToken(), discountCode,
                                String.valueOf(application.getEvvirelCart().getTotalPrice(false)));
                    } else {
                        Toast.makeText(this, getString(R.string.net_unavble_toast), Toast.LENGTH_LONG).show();
                    }

                }
            }
        }

        // Logging only; the selected greeting card is not otherwise used in onCreate.
        if (application.getEvvirelCart().getSelectedGreetingCard() != null) {
            Log.d(TAG, "CARD ID: " + application.getEvvirelCart().getSelectedGreetingCard().getCardId());
        }

        // redeemPB is hidden again by onGotRedemptionLimit when the limit request below returns.
        if (application.getSwapLimit() == 0.0) {
            redeemPB.setVisibility(View.VISIBLE);
        }

        // Checking the voucher box opens the voucher list dialog. Unchecking it zeroes the
        // redeemed voucher amount, resets the label and rebuilds the cart so totals include the
        // removed amount.
        haveEvvirelVoucher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    displayEvviRelVoucher();
                } else {
                    application.getEvvirelCart().setRedeemVoucherAmount(0.0);
                    haveEvvirelVoucher.setText("Apply Giftshop Voucher");
                    refreshTheCart(true);
                }
            }
        });

        // The redemption limit is requested for the cart total minus the prices of
        // voucher-category products, as computed by getRedemptionAmountWithVoucher.
        if (EvvirelUtilities.isOnline(getApplicationContext())) {
            GetRedemptionLimit grl = new GetRedemptionLimit();
            grl.execute(application.getEldCustId(), application.getEldAuthToken(), String.valueOf(getRedemptionAmountWithVoucher()));
        } else {
            Toast.makeText(this, getString(R.string.net_unavble_toast), Toast.LENGTH_LONG).show();
        }

        ImageView refreshCart = (ImageView) findViewById(R.id.refreshCart);
        refreshCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                refreshTheCart(true);
            }
        });

        TextView continueShopping = (TextView) findViewById(R.id.continueShopping);
        continueShopping.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                finish();
            }
        });

        // Signed-out users get a sign-in prompt that starts the login screen with request code 1,
        // handled in onActivityResult. Signed-in users go straight to recipient details.
        proceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (application.getEldAuthToken() == null || application.getEldAuthToken().isEmpty()) {
                    AlertDialog alertDialog = new AlertDialog.Builder(EvvirelViewCartActivity.this).setTitle(getString(R.string.app_name))
                            .setMessage(getString(R.string.viewcart_signin_proceed))
                            .setPositiveButton("Sign in", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {

                                            Intent loginIntent = new Intent(EvvirelViewCartActivity.this, EvvirelLoginActivity.class);
                                            loginIntent.putExtra("fromCart", true);
                                            loginIntent.putExtra("action", "login");
                                            startActivityForResult(loginIntent, 1);
                                        }
                                    }
                            )
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    }
                            ).show();
                } else {
                    proceedToRecipientDetails();
                }
            }
        });

        // An empty cart hides the proceed button; refreshTheCart shows or hides it again after
        // each rebuild.
        if (application.getEvvirelCart().getQuantity() == 0) {
            proceed.setVisibility(View.GONE);
        }

        recipientTextView = (TextView) findViewById(R.id.recipientTextView);
        recipientImage = (ImageView) findViewById(R.id.recipientImage);
        removeRecipient = (ImageView) findViewById(R.id.removeRecipient);

        EvvirelContact recipient = application.getEvvirelCart().getRecipient();

        // For a contact of type "fb", the picture is loaded from the Graph API URL built from the
        // contact id and the stored Facebook access token. Other contacts keep the layout's
        // default image.
        if (recipient != null && recipient.getType().equals("fb")) {
            ImageView recipientImage = (ImageView) findViewById(R.id.recipientImage);
            String imageUrl = "https://graph.facebook.com/" + recipient.getId() + "/picture?type=normal&access_token=" + application.getFbAccessToken();
            UrlImageViewHelper.setUrlDrawable(recipientImage, imageUrl);
        }

        if (recipient != null) {
            recipientTextView.setText(recipient.getName());

            removeRecipient.setVisibility(View.VISIBLE);
        }

        // Both the name and the image open the contacts listing with request code 18.
        // onActivityResult reacts to result code 19 for that request.
        recipientTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent recipientPickerIntent = new Intent(EvvirelViewCartActivity.this, EvvirelContactsListingActivity.class);
                startActivityForResult(recipientPickerIntent, 18);
            }
        });

        recipientImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent recipientPickerIntent = new Intent(EvvirelViewCartActivity.this, EvvirelContactsListingActivity.class);
                startActivityForResult(recipientPickerIntent, 18);
            }
        });

        // Removing the recipient clears it on the cart and restores the default account image.
        removeRecipient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                application.getEvvirelCart().setRecipient(null);
                recipientTextView.setText("");
                recipientImage.setImageDrawable(getResources().getDrawable(R.drawable.my_account));
                removeRecipient.setVisibility(View.GONE);
            }
        });

        // Checking the box opens the coupon dialog only when no code is held yet. Unchecking
        // clears the code and discount, restores the price saved by onGotDiscount as original,
        // rebuilds the cart, and re-enables credits if paying products remain.
        haveDiscountCode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
                // The label is reset on every change, so a "discount applied" text from
                // onGotDiscount disappears once the box is toggled.
                haveDiscountCode.setText(getString(R.string.viewcart_have_disc));
                if (isChecked) {
                    if (discountCode.isEmpty()) {
                        displayDiscountCode();
                    }
                } else {
                    discountCode = "";
                    application.getEvvirelCart().setDiscountCode("");
                    application.getEvvirelCart().setDiscount("", 0.0);

                    totalAmount.setText(String.valueOf(application.getEvvirelCart().getOriginalCartPrice()));

                    // Puts the pre-discount price back as the cart total, undoing the
                    // setTotalCartPrice(totalAmt) done when the discount was applied.
                    application.getEvvirelCart().setTotalCartPrice(application.getEvvirelCart().getOriginalCartPrice());

                    application.getEvvirelCart().toJSONString();
                    refreshTheCart(true);
                    if (isAllFreeLoveProducts || application.getEvvirelCart().getProducts().size() == 0) {
                        useCredits.setEnabled(false);
                    } else {
                        useCredits.setEnabled(true);
                    }
                }

            }
        });

        // Checking credits opens the redeem dialog only when no discount code is held. Unchecking
        // zeroes the redeemed points, refreshes the total and re-enables the discount box.
        useCredits.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
                if (isChecked) {
                    if (discountCode.isEmpty()) {
                        displayRedeemOption();
                    }
                } else {
                    useCredits.setText(getString(R.string.viewcart_red_credits));
                    redeemCreditAmount = 0.0;
                    application.getEvvirelCart().setRedeemCreditAmount(0.0);
                    totalAmount.setText(String.valueOf(application.getEvvirelCart().getTotalPrice(true)));
                    haveDiscountCode.setEnabled(true);
                    // The box is already unchecked here, so this call causes no further change
                    // event.
                    useCredits.setChecked(false);
                }
            }

        });
        // Signed-out users lose the discount and voucher options whatever the branches above
        // decided.
        if (application.getEldAuthToken().isEmpty()) {
            haveDiscountCode.setEnabled(false);
            haveEvvirelVoucher.setEnabled(false);
        }
    }

    /**
     * Returns true only for a non-empty list in which every product has a non-empty category id
     * that parses to 30. The first product failing this returns false at once, and an empty list
     * returns false.
     */
    private boolean checkAllAreVouchers(ArrayList<EvvirelProduct> products) {
        boolean checkAllVouchers = false;
        if (products.size() > 0) {
            Iterator<EvvirelProduct> prodIterator = products.iterator();
            EvvirelProduct prd;
            while (prodIterator.hasNext()) {
                // Example: categories ["30","30"] give true, and ["30","12"] stop at the second
                // product with false.
                prd = prodIterator.next();
                // Category 30 holds the vouchers
                if (prd.getProductCategoryId().isEmpty() || Integer.parseInt(prd.getProductCategoryId()) != 30) {
                    return false;
                } else {
                    checkAllVouchers = true;
                }
            }
        }
        return checkAllVouchers;
    }

    /**
     * Binds the view fields and makes sure the application has a cart. It must run before any code
     * that reads those fields or the cart.
     */
    private void init() {
        this.getSupportActionBar().setDisplayShowTitleEnabled(false);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The cart and session data used throughout this activity live on this application object,
        // so they outlive this screen.
        application = (EvvirelApplication) getApplication();
        SharedPreferences settings = getSharedPreferences("ELDPrefsFile",
                Context.MODE_PRIVATE);
        settings.edit();

        EvvirelCart cart;
        cart = application.getEvvirelCart();
        if (cart != null) {
            Log.d(TAG, "cart val=" + cart.toJSONString());
        }
        // With no cart in memory, the cart is rebuilt from the URL-encoded JSON saved under
        // "cart". Any decoding or parsing exception is only logged.
        if (cart == null) {
            String cartJSON = "";
            try {
                cartJSON = URLDecoder.decode(settings.getString("cart", ""), "UTF-8");
                Log.d(TAG, "cart val=" + cartJSON);
                EvvirelCart nCart = new EvvirelCart(cartJSON);
                application.setEvvirelCart(nCart);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Any discount amount left on the cart is cleared on entry. onCreate re-validates a stored
        // discount code with the server instead of trusting the old amount.
        application.getEvvirelCart().setDiscount("", 0.0);
        // The typeface loaded from assets is applied to the currency symbol views in onCreate and
        // in each cart row.
        rupeeTypeface = Typeface.createFromAsset(this.getAssets(), "fonts/Rupee.ttf");

        haveDiscountCode = (CheckBox) findViewById(R.id.haveDiscountCode);
        haveEvvirelVoucher = (CheckBox) findViewById(R.id.haveEvvirelVoucher);
        useCredits = (CheckBox) findViewById(R.id.useCredits);
        proceed = (TextView) findViewById(R.id.proceed);

        discountPB = (ProgressBar) findViewById(R.id.discountPB);
        redeemPB = (ProgressBar) findViewById(R.id.redeemPB);
        refreshCartPB = (ProgressBar) findViewById(R.id.refreshCartPB);
        availableTextView = (TextView) findViewById(R.id.availableTextView);

        final TextView view = (TextView) findViewById(R.id.exitTextView);

        shippingTotalAmount = (TextView) findViewById(R.id.shippingTotalAmount);
        totalAmount = (TextView) findViewById(R.id.totalAmount);

    }

    /**
     * Rebuilds prodIds from the current cart so the next ApplyDiscountCode posts up-to-date
     * quantities. It only ever clears isAllFreeLoveProducts; refreshTheCart sets the flag back to
     * true before its own loop.
     */
    private void getProductItems() {
        final ArrayList<EvvirelProduct> allProducts = application.getEvvirelCart().getProducts();
        JSONArray prdIdsJson = new JSONArray();
        Iterator<EvvirelProduct> itr = allProducts.iterator();
        while (itr.hasNext()) {
            EvvirelProduct ep = itr.next();
            if (ep.getIs_free() != 1) {
                JSONObject prod = new JSONObject();
                isAllFreeLoveProducts = false;

                Log.i(TAG, "is not a free products product id = " + ep.getProductId());
                try {

                    prod.put("product_id", ep.getProductId());
                    prod.put("product_quantity", ep.getProductQuantity());
                    prod.put("product_price", ep.getProductPrice());
                    prod.put("product_category_id", ep.getProductCategoryId());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                prdIdsJson.put(prod);
            }
        }

        prodIds = prdIdsJson.toString();

        Log.i(TAG, "product id string " + prodIds);
    }

    /**
     * Chooses the swap or the normal recipient details screen by the application's swap flag, and
     * finishes this activity in both cases.
     */
    public void proceedToRecipientDetails() {

        // Recorded so a cart refresh that still happens does not start another redemption limit
        // request.
        proceedClicked = true;
        if (application.getIsSwapFlow()) {
            Intent swapRecipientDetails = new Intent(EvvirelViewCartActivity.this, EvvirelSwapRecipientDetailsActivity.class);
            startActivity(swapRecipientDetails);
            this.finish();
        } else {
            Intent recipientDetails = new Intent(EvvirelViewCartActivity.this, EvvirelRecipientDetailsActivity.class);
            startActivity(recipientDetails);
            this.finish();
        }

    }

    /**
     * Asks for a number of points and accepts it only if it is greater than 0 and no more than
     * redeemLimit. An accepted value is stored on the cart, and the discount code is cleared and
     * locked.
     */
    public void displayRedeemOption() {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        // The limit comes from the application, where onGotRedemptionLimit stored the last server
        // answer. With no answer yet, whatever value the application holds is used.
        redeemLimit = application.getCredLimit();
        Log.d(TAG, "cred Limit=" + redeemLimit);
        alert.setTitle(getString(R.string.viewcart_red_credits));
        alert.setMessage("You can redeem a max of " + redeemLimit + " redeem Limit credits for this order. Please input number of points to be redeemed");

        final EditText input = new EditText(this);
        input.setInputType(0x00000002);
        alert.setView(input);

        alert.setPositiveButton("Redeem", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                // An empty entry unchecks credits, which runs the useCredits listener's reset
                // branch, and shows a toast.
                if (input.getText().toString() == null || input.getText().toString().isEmpty()) {
                    useCredits.setChecked(false);
                    Toast.makeText(EvvirelViewCartActivity.this, getString(R.string.viewcart_value_tored_toast), Toast.LENGTH_LONG).show();
                } else {
                    // Example with redeemLimit 200.0: entering 250 or 0 unchecks credits and shows
                    // a dialog quoting 200.0. Entering 150 stores 150.0 on the cart, clears any
                    // discount and labels the box "Redeemed 150.0 points".
                    redeemCreditAmount = Double.valueOf(input.getText().toString());
                    if (redeemCreditAmount > redeemLimit || redeemCreditAmount <= 0) {
                        useCredits.setChecked(false);
                        DialogInterface.OnClickListener OKlistener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                dialog.dismiss();

                            }
                        };
                        AlertDialog alert = new AlertDialog.Builder(EvvirelViewCartActivity.this)
                                .setPositiveButton("OK", OKlistener)
                                .setTitle(getString(R.string.viewcart_red_credits))
                                .setMessage(getString(R.string.viewcart_enter_number) + String.valueOf(redeemLimit))
                                .show();
                    } else {
                        application.getEvvirelCart().setRedeemCreditAmount(redeemCreditAmount);
                        discountCode = "";
                        application.getEvvirelCart().setDiscountCode("");
                        application.getEvvirelCart().setDiscount("", 0.0);
                        totalAmount.setText(String.valueOf(application.getEvvirelCart().getTotalPrice(true)));
                        haveDiscountCode.setText(getString(R.string.viewcart_have_disc));
                        haveDiscountCode.setEnabled(false);
                        useCredits.setText("Redeemed " + String.valueOf(redeemCreditAmount) + " points");
                    }
                }
            }
        });

        // Cancel leaves no credits applied and gives the discount option back.
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                application.getEvvirelCart().setRedeemCreditAmount(0.0);
                totalAmount.setText(String.valueOf(application.getEvvirelCart().getTotalPrice(true)));
                haveDiscountCode.setEnabled(true);
                useCredits.setChecked(false);
                useCredits.setText(getString(R.string.viewcart_red_credits));
            }
        });

        alert.show();

    }

    private void onRedeemSuccess() {

        useCredits.setEnabled(false);
    }

    /**
     * Opens the coupon dialog and starts fetching the user's saved coupons at the same time. The
     * task's onPostExecute runs on the UI thread only after this method returns, so list,
     * couponDataProgressBar and cla are assigned by then.
     */
    public void displayDiscountCode() {
        if (EvvirelUtilities.isOnline(getApplicationContext())) {
            GetCouponSummary couponData = new GetCouponSummary();
            couponData.execute(application.getEldCustId(), application.getEldAuthToken());
            // The shared dialog must be created before any findViewById call on it below.
            dialogCreator(R.layout.coupon_list_view);
            final ImageView close = (ImageView) dialog.findViewById(R.id.close);
            final EditText couponCode = (EditText) dialog.findViewById(R.id.gift_code);
            final Button sendCode = (Button) dialog.findViewById(R.id.gift_accept);
            list = (ListView) dialog.findViewById(R.id.couponlist);
            couponDataProgressBar = (ProgressBar) dialog.findViewById(R.id.progressBar1);
            cla = new CouponListAdapter(this);
            list.setAdapter(cla);

            // Tapping a saved coupon applies its code. The position indexes myCouponsList, the
            // same list the adapter displays.
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    String str = myCouponsList.get(position)
                            .getCouponCode();
                    useCoupon(str);
                }

            });

            // A typed code is trimmed before use. An empty field shows an inline error instead of
            // sending a request.
            sendCode.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (!couponCode.getText().toString().isEmpty()) {
                        String str = couponCode.getText().toString().trim();
                        useCoupon(str);
                    } else {
                        couponCode.setError(getString(R.string.viewcart_enter_code));
                    }
                }
            });

            // Closing the dialog is treated as abandoning the discount: code, discount and credits
            // are cleared and the box is unchecked.
            close.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    cleanCouponInfo();
                }
            });
            dialog.show();

        } else {
            Toast.makeText(this, getString(R.string.net_unavble_toast), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The shared home menu is inflated in onCreateOptionsMenu, and its search and voice items are
     * removed for this screen.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.removeItem(R.id.search);
        menu.removeItem(R.id.voice_btn);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d(TAG, "oncreate option menu");
        getMenuInflater().inflate(R.menu.activity_home, menu);
        // Kept so setCartMessage can update the quantity badge in the action bar.
        cartMenuItem = menu.findItem(R.id.cart);
        EvvirelActionBarUtil actionUtil = new EvvirelActionBarUtil(this);
        actionUtil.init();
        actionUtil.setActionMenu(menu, true, false, application.getEvvirelCart().getQuantity(), "");
        return true;
    }

    /**
     * Finds the list once and attaches its click handler once. Later calls return the cached view.
     */
    public ListView getListView() {
        if (mListView == null) {
            mListView = (ListView) findViewById(android.R.id.list);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                    // The position indexes the cart's own product list, which matches the adapter
                    // rows because updateEntries copies that list in order.
                    application.setSelectedEvvirelProduct(application.getEvvirelCart().getProducts().get(position));

                    Intent prodDetailsIntent = new Intent(EvvirelViewCartActivity.this, EvvirelProductDetailsActivity.class);
                    prodDetailsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(prodDetailsIntent);
                }
            });
        }
        return mListView;
    }

    public void setListAdapter(ListAdapter adapter) {
        getListView().setAdapter(adapter);
    }

    /**
     * Replaces the shared dialog field. The coupon and voucher dialogs both use it, so dialog
     * always refers to the most recently created one.
     */
    private void dialogCreator(int layoutId) {

        dialog = new Dialog(this, R.style.CustomDialogTheme);
        dialog.setContentView(layoutId);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * A null list, returned on any request or parse failure, leaves the coupon rows unchanged, but
     * the progress bar is still hidden and the list shown.
     */
    private void onGotCouponSummary(ArrayList<EvvirelCoupon> myAccount) {
        couponDataProgressBar.setVisibility(View.GONE);
        list.setVisibility(View.VISIBLE);
        if (myAccount != null) {
            cla.updateEntries(myAccount);
        }
    }

    /**
     * Clears code, discount and credits, then unchecks the box. If the box was checked, that runs
     * the haveDiscountCode listener's reset branch, which also refreshes the cart.
     */
    private void cleanCouponInfo() {
        dialog.dismiss();

        discountCode = "";
        application.getEvvirelCart().setDiscountCode("");
        application.getEvvirelCart().setDiscount("", 0.0);
        application.getEvvirelCart().setRedeemCreditAmount(0.0);
        totalAmount.setText(String.valueOf(application.getEvvirelCart().getTotalPrice(true)));

        haveDiscountCode.setChecked(false);
        refreshTheCart(true);
    }

    /**
     * Closes the coupon dialog, zeroes and locks credits, and asks the server to validate the code
     * against the pre-discount total. onGotDiscount handles the answer.
     */
    private void useCoupon(String code) {

        String couponCode = code;
        Log.i("couponCode", "Coupon : " + couponCode);

        discountPB.setVisibility(View.VISIBLE);
        // The code is stored before the request so onGotDiscount and later refreshes can label and
        // re-send it.
        discountCode = couponCode;
        dialog.dismiss();
        application.getEvvirelCart().setRedeemCreditAmount(0.0);
        useCredits.setEnabled(false);

        ApplyDiscountCode apc = new ApplyDiscountCode();
        // As in onCreate, the request is only sent when the swap limit is exactly 0.0 and the
        // device is online.
        if (application.getSwapLimit() == 0.0) {
            if (EvvirelUtilities.isOnline(getApplicationContext())) {
                apc.execute(application.getEldCustId(), application.getEldAuthToken(), discountCode,
                        String.valueOf(application.getEvvirelCart().getTotalPrice(false)));
            } else {

                Toast.makeText(this, getString(R.string.net_unavble_toast), Toast.LENGTH_LONG).show();

            }

        }

    }

    /**
     * A text-entry dialog for a discount code. It removes all whitespace from the entry, so "AB
     * 12" becomes "AB12", before sending the same discount request as useCoupon.
     */
    private void couponUse() {
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.viewcart_disc_title));
        alert.setMessage(getString(R.string.viewcart_disc_code));
        final EditText input = new EditText(this);
        alert.setView(input);
        alert.setPositiveButton("Apply", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                discountPB.setVisibility(View.VISIBLE);
                discountCode = input.getText().toString().replaceAll("\\s", "");
                if (discountCode.isEmpty()) {
                    alert.setMessage(getString(R.string.viewcart_disc_valid));
                } else {
                    dialog.dismiss();
                    application.getEvvirelCart().setRedeemCreditAmount(0.0);
                    useCredits.setEnabled(false);

                    ApplyDiscountCode apc = new ApplyDiscountCode();
                    if (application.getSwapLimit() == 0.0) {
                        if (EvvirelUtilities.isOnline(getApplicationContext())) {
                            apc.execute(application.getEldCustId(), application.getEldAuthToken(), discountCode,
                                    String.valueOf(application.getEvvirelCart().getTotalPrice(false)));
                        } else {
                            Toast.makeText(EvvirelViewCartActivity.this, getString(R.string.net_unavble_toast), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });

        // Cancel clears any code, discount and credits, unchecks the discount box and locks
        // credits.
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                discountCode = "";
                application.getEvvirelCart().setDiscountCode("");
                application.getEvvirelCart().setDiscount("", 0.0);
                application.getEvvirelCart().setRedeemCreditAmount(0.0);
                totalAmount.setText(String.valueOf(application.getEvvirelCart().getTotalPrice(true)));

                haveDiscountCode.setChecked(false);
                useCredits.setEnabled(false);
            }
        });
        alert.show();
    }

    /**
     * Only the home button is handled, opening the gift types screen and finishing this one. Other
     * items return false so default handling applies.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent giftTypesIntent = new Intent(EvvirelViewCartActivity.this,
                        EvvirelGiftTypesActivity.class);
                startActivity(giftTypesIntent);
                finish();
                result = true;
                break;
        }
        return result;
    }

    /**
     * Request 1 is the sign-in started from proceed. Result 2 runs the menu manager's login and
     * rebuilds the cart, and result 3 is ignored. Request 18 with result 19 reads the picked
     * contact from the cart rather than from the returned intent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == 2) {

            application.getEvvirelMenuManager().login();
            refreshTheCart(true);
        } else if (requestCode == 1 && resultCode == 3) {
            //Don't do anything
        } else if (requestCode == 18 && resultCode == 19) {
            EvvirelContact pickedContact = application.getEvvirelCart().getRecipient();
            recipientTextView.setText(pickedContact.getName());
            removeRecipient.setVisibility(View.VISIBLE);
            // A Facebook contact shows its Graph API picture, and any other type resets to the
            // default image.
            if (pickedContact.getType().equals("fb")) {
                String imageUrl = "https://graph.facebook.com/" + pickedContact.getId() + "/picture?type=normal&access_token=" + application.getFbAccessToken();
                UrlImageViewHelper.setUrlDrawable(recipientImage, imageUrl);
            } else {
                recipientImage.setImageResource(R.drawable.my_account);
            }
        }
    }

    /**
     * Updates the action bar badge once the menu exists and the in-page message in every case. A
     * quantity of 1 gives "item" and any other count, 0 included, gives "items".
     */
    public void setCartMessage() {
        int qty = application.getEvvirelCart().getQuantity();
        if (cartMenuItem != null) {
            TextView cartTextView = (TextView) MenuItemCompat.getActionView(cartMenuItem).findViewById(R.id.cartMenu);
            cartTextView.setText("" + qty);
        }

        TextView cartMessage = (TextView) findViewById(R.id.cartMessage);
        if (qty == 1) {
            cartMessage.setText("You have " + qty + " item in your Gift Cart");
        } else {
            cartMessage.setText("You have " + qty + " items in your Gift Cart");

        }
    }

    /**
     * Rebuilds the cart from its current products. It applies pending quantities, drops
     * zero-quantity rows, recomputes totals and swap headroom, re-requests the discount or
     * redemption limit, and saves the cart to preferences. Adding, removing, quantity checks and
     * sign-in all end here.
     */
    public void refreshTheCart(Boolean refreshRedemption) {
        refreshCartPB.setVisibility(View.VISIBLE);

        // Redemption amounts, swap order id, recipient and greeting card are saved first and put
        // back after emptyCart and the re-adding of products.
        Double redeemCreditAmount = application.getEvvirelCart().getRedeemCreditAmount();
        Double redeemVoucherAmount = application.getEvvirelCart().getRedeemVoucherAmount();
        String orderIdBeingSwapped = application.getEvvirelCart().getOrderIdBeingSwapped();
        EvvirelContact recipient = application.getEvvirelCart().getRecipient();
        EvvirelGreetingCard gc = application.getEvvirelCart().getSelectedGreetingCard();

        // A copy is iterated because emptyCart clears the cart's own list.
        ArrayList<EvvirelProduct> products = new ArrayList<EvvirelProduct>();

        products.addAll(application.getEvvirelCart().getProducts());
        application.getEvvirelCart().emptyCart();
        haveDiscountCode.setEnabled(true);

        Iterator<EvvirelProduct> it = products.iterator();
        EvvirelProduct ep = null;
        int pos = 0;
        isAllFreeLoveProducts = true;

        while (it.hasNext()) {
            ep = it.next();
            // The key uses the product's position in the old list, matching the tag the row
            // adapter gave its quantity field. Example: product "42" at row 1 with pending "3"
            // becomes quantity 3, while an empty pending value leaves the quantity as it was.
            String key = ep.getProductId() + "|" + pos;
            if (newQuantityProducts.containsKey(key)) {
                if (!newQuantityProducts.get(key).isEmpty()) {
                    ep.setProductQuantity(Integer.parseInt(newQuantityProducts.get(key)));
                }
            }

            // Products whose quantity is 0 are not re-added, so an accepted quantity of 0 removes
            // the row.
            if (ep.getProductQuantity() > 0) {
                application.getEvvirelCart().addProduct(ep);
            }
            if (ep.getIs_free() != 1) {
                isAllFreeLoveProducts = false;
            }
            pos++;
        }
        application.getEvvirelCart().setAllFreeLove(isAllFreeLoveProducts);
        Log.i(TAG, "isAllFreeLoveProducts inside refreshCart " + application.getEvvirelCart().getAllFreeLove());
        // An empty or all-free cart cannot take a discount or credits.
        if (application.getEvvirelCart().getProducts().size() == 0 || isAllFreeLoveProducts) {
            haveDiscountCode.setEnabled(false);
            useCredits.setEnabled(false);
        }
        application.getEvvirelCart().setRecipient(recipient);
        application.getEvvirelCart().setSelectedGreetingCard(gc);

        // Pending edits are consumed here, so each accepted quantity is applied only once.
        newQuantityProducts.clear();
        currProductId = "";
        cia.updateEntries(application.getEvvirelCart().getProducts());
        setCartMessage();
        if (application.getEvvirelCart().getQuantity() == 0) {
            proceed.setVisibility(View.GONE);
        } else {
            proceed.setVisibility(View.VISIBLE);
        }

        application.getEvvirelCart().setRedeemCreditAmount(redeemCreditAmount);
        application.getEvvirelCart().setRedeemVoucherAmount(redeemVoucherAmount);
        application.getEvvirelCart().setOrderIdBeingSwapped(orderIdBeingSwapped);
        // Example: swap limit 1000 with total 800 gives 200, shown in blue with credits disabled.
        // A swap limit of 0 with total 800 gives -800, shown as 800 over the limit in red with
        // credits enabled.
        availableSwap = application.getSwapLimit() - application.getEvvirelCart().getTotalPrice(true);

        if (availableSwap >= 0) {
            useCredits.setEnabled(false);
            availableTextView.setText(getString(R.string.viewcart_swaplimit) + availableSwap);
            availableTextView.setTextColor(getResources().getColor(R.color.nice_blue));
        } else {
            availableTextView.setText(getString(R.string.viewcart_abovlimit) + -1 * availableSwap);
            availableTextView.setTextColor(getResources().getColor(R.color.tomato_dark_red));
            useCredits.setEnabled(true);
        }

        totalAmount.setText(String.valueOf(application.getEvvirelCart().getTotalPrice(true)));

        // Shipping is shown for a positive total that is not all vouchers. Otherwise the shipping
        // labels are hidden and the shown total excludes shipping.
        if (application.getEvvirelCart().getTotalCartPriceVal(true) > 0 && !checkAllAreVouchers(application.getEvvirelCart().getProducts())) {

            final TextView vRupeeSymbolTotal = (TextView) findViewById(R.id.rupee_symbol_total);
            final TextView shippigText = (TextView) findViewById(R.id.shippingtotal);
            vRupeeSymbolTotal.setVisibility(View.VISIBLE);
            shippigText.setVisibility(View.VISIBLE);
            shippingTotalAmount.setText(application.getEvvirelCart().getTotalShippingPrice().toString());
        } else {
            final TextView vRupeeSymbolTotal = (TextView) findViewById(R.id.rupee_symbol_total);
            final TextView shippigText = (TextView) findViewById(R.id.shippingtotal);
            vRupeeSymbolTotal.setVisibility(View.INVISIBLE);
            shippigText.setVisibility(View.INVISIBLE);

            double totPrice = application.getEvvirelCart().getTotalPrice(true);
            double shipPrice = application.getEvvirelCart().getTotalShippingPrice();
            double bal = totPrice - shipPrice;
            totalAmount.setText(String.valueOf(bal));

        }

        // prodIds must be rebuilt before the discount request below so it posts the new
        // quantities.
        getProductItems();

        // With a code held, the discount is re-requested (except in swap flow) and the refresh
        // spinner is hidden now. After proceed, or in swap flow with a non-negative limit, nothing
        // more is fetched. Otherwise the redemption limit is requested, and onGotRedemptionLimit
        // hides the spinner.
        if (!discountCode.isEmpty()) {
            haveDiscountCode.setChecked(true);
            discountPB.setVisibility(View.VISIBLE);
            if (!application.getIsSwapFlow()) {
                if (EvvirelUtilities.isOnline(getApplicationContext())) {
                    ApplyDiscountCode apc = new ApplyDiscountCode();
                    apc.execute(application.getEldCustId(), application.getEldAuthToken(), discountCode,
                            String.valueOf(application.getEvvirelCart().getTotalPrice(false)));
                } else {
                    Toast.makeText(this, getString(R.string.net_unavble_toast), Toast.LENGTH_LONG).show();

                }

            }
            refreshCartPB.setVisibility(View.GONE);
        } else if (proceedClicked || (application.getIsSwapFlow() && application.getSwapLimit() >= 0)) {
            refreshCartPB.setVisibility(View.GONE);
        } else {
            if (EvvirelUtilities.isOnline(getApplicationContext())) {
                GetRedemptionLimit grl = new GetRedemptionLimit();
                grl.execute(application.getEldCustId(), application.getEldAuthToken(), String.valueOf(getRedemptionAmountWithVoucher()));
            } else {
                Toast.makeText(this, getString(R.string.net_unavble_toast), Toast.LENGTH_LONG).show();
            }
        }
        // A signed-in user regains the voucher option after each rebuild; a signed-out user loses
        // both discount and voucher.
        if (application.getEldAuthToken().isEmpty()) {
            haveDiscountCode.setEnabled(false);
            haveEvvirelVoucher.setEnabled(false);
        } else {
            haveEvvirelVoucher.setEnabled(true);
        }
        //set in sharedpreferences
        SharedPreferences settings = getSharedPreferences("ELDPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putInt("selTip", application.getSelectedTip());

        Log.d(TAG, "SAVE USER CART IN PREF " + application.getEvvirelCart().toJSONString());
        try {
            // Same key and URL-encoded format that init reads back.
            editor.putString("cart", URLEncoder.encode(application.getEvvirelCart().toJSONString(), "UTF-8"));
            editor.commit();
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

    }

    /**
     * Returns the pre-discount cart total minus the summed getProductPrice of category-30
     * products. Example: total 1500 with one voucher product priced 500 gives 1000.
     */
    private double getRedemptionAmountWithVoucher() {
        double totalPrice = application.getEvvirelCart().getTotalPrice(false);
        ArrayList<EvvirelProduct> gzProducts = application.getEvvirelCart().getProducts();
        Iterator<EvvirelProduct> prdIt = gzProducts.iterator();
        EvvirelProduct prd;
        double voucherPrice = 0.0;
        while (prdIt.hasNext()) {
            prd = prdIt.next();
            Log.d(TAG, "PRD CAT ID=" + prd.getProductCategoryId() + "PRD ID=" + prd.getProductId());
            if (!prd.getProductCategoryId().isEmpty() && Integer.parseInt(prd.getProductCategoryId()) == 30) {
                voucherPrice = voucherPrice + prd.getProductPrice();
            }
        }
        double finalPrice = totalPrice - voucherPrice;
        return finalPrice;
    }

    /**
     * Applies the server's discount answer. An empty or all-free cart discards any discount. On
     * success it labels the box, stores the code, type and amount, and computes the shown total.
     * On error it unchecks the box and shows the message.
     */
    public void onGotDiscount(String couponType, Double couponAmount, String errorMsg, Double totalAmt) {
        discountPB.setVisibility(View.GONE);

        if (isAllFreeLoveProducts || application.getEvvirelCart().getProducts().size() == 0) {
            application.getEvvirelCart().setDiscountCode("");
            application.getEvvirelCart().setDiscount("", 0.0);
            application.getEvvirelCart().setRedeemCreditAmount(0.0);
            haveDiscountCode.setEnabled(false);
            useCredits.setEnabled(false);
            haveDiscountCode.setChecked(false);
            useCredits.setChecked(false);
        } else {
            // An empty errorMsg is the success signal set by ApplyDiscountCode.
            if (errorMsg.isEmpty()) {
                Toast.makeText(getApplicationContext(), "Coupon applied successfully", Toast.LENGTH_LONG).show();
                // Type "P" is labelled as a percentage and "F" as a fixed amount; any other type
                // keeps the current label.
                if (couponType.equals("P")) {
                    haveDiscountCode.setText(couponAmount + "% discount applied." + "(" + discountCode + ")");
                } else if (couponType.equals("F")) {
                    haveDiscountCode.setText("Rs." + couponAmount + " discount applied. (" + discountCode + ")");
                }
                application.getEvvirelCart().setDiscountCode(discountCode);
                application.getEvvirelCart().setDiscount(couponType, couponAmount);
                double redmVcAmount = application.getEvvirelCart().getRedeemVoucherAmount();
                // Example: server total 900, voucher 100, free-shipping minimum 500, shipping 50.
                // 900 - 100 = 800 is above 500, so 50 is added and 850 is shown. A result below 0
                // is shown as 0.
                double amountVal = totalAmt - redmVcAmount;

                if (amountVal > application.getEvvirelCart().getMinCartValueForFreeShipping()) {
                    amountVal = amountVal + application.getEvvirelCart().getTotalShippingPrice();
                }
                if (amountVal < 0) {
                    amountVal = 0.0;
                }
                double shipping = application.getEvvirelCart().getTotalShippingPrice();
                Log.d(TAG, "new AMount val=" + amountVal + " shipping val=" + application.getEvvirelCart().getTotalShippingPrice() + "Total min val="
                        + application.getEvvirelCart().getMinCartValueForFreeShipping());
                totalAmount.setText(String.valueOf(amountVal));
                application.getEvvirelCart().setRedeemCreditAmount(0.0);
                useCredits.setEnabled(false);
                // The pre-discount price is saved before the total is overwritten, so unchecking
                // the discount can restore it.
                application.getEvvirelCart().setOriginalCartPrice(application.getEvvirelCart().getTotalPrice(true));
                application.getEvvirelCart().setTotalCartPrice(totalAmt);
                application.getEvvirelCart().toJSONString();
                application.getEvvirelCart().setMinShipping(shipping);
            } else {

                // Unchecking runs the haveDiscountCode listener's reset branch, which clears the
                // code and rebuilds the cart.
                haveDiscountCode.setChecked(false);
                useCredits.setEnabled(false);
                Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Stores the limit on the application for displayRedeemOption and hides both spinners. Credits
     * are enabled only for a positive limit with no server message and no discount code, and in
     * swap flow only when the cart is over the swap limit.
     */
    public void onGotRedemptionLimit(Double limit, String msg) {
        Log.d("onGotRedemptionLimit", "Called");
        application.setCredLimit(limit);
        refreshCartPB.setVisibility(View.GONE);
        redeemPB.setVisibility(View.GONE);

        if (limit > 0.0 && msg.isEmpty()) {
            if (discountCode.isEmpty()) {
                if (application.getIsSwapFlow()) {
                    // An availableSwap of exactly 0 matches neither branch and leaves the credits
                    // box as it was.
                    if (availableSwap < 0) {
                        useCredits.setEnabled(true);
                        redeemLimit = limit;
                    } else if (availableSwap > 0) {
                        useCredits.setEnabled(false);
                    }
                } else if (!isAllFreeLoveProducts) {
                    useCredits.setEnabled(true);
                    redeemLimit = limit;
                }
            }
        } else {

            // Any zero limit or server message disables credits. The message is only shown when
            // the cart holds paying products.
            useCredits.setChecked(false);
            useCredits.setEnabled(false);
            redeemLimit = 0.0;
            if (!msg.isEmpty() && !application.getEvvirelCart().getAllFreeLove() && application.getEvvirelCart().getProducts().size() != 0) {
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Asks the server whether a typed quantity is available. On success it records the quantity in
     * newQuantityProducts for the current row. Both outcomes rebuild the cart.
     */
    private class ProductQuantityCheck extends AsyncTask<String, Void, String> {
        /**
         * Kept from doInBackground so onPostExecute can store the checked quantity.
         */
        String quantityVal = "";
        private String messageVal = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A modal, indeterminate progress dialog held in the activity field until
            // onPostExecute dismisses it.
            progressDialog = ProgressDialog.show(EvvirelViewCartActivity.this, "", "Checking availability", true);
        }

        @Override
        protected String doInBackground(String... params) {

            String productId = params[0];
            quantityVal = params[1];

            // Product id and quantity go into the query string as given, without encoding.
            String url = EvvirelConstants.SERVER_URL + "gifts/giftshop_api.php?method=productAvailabilityCheck&products_id=" + productId + "&quantity=" + quantityVal;
            HttpClient client = new DefaultHttpClient();
            HttpGet get = new HttpGet(url);

            Log.d(TAG, "URL 1: " + url);

            String responseBody;
            ResponseHandler<String> responseHandler = new BasicResponseHandler();

            try {
                responseBody = client.execute(get, responseHandler);
                Log.d(TAG, "RAW RESPONSE: " + responseBody);

                // A null body or any request exception gives "failure", and messageVal stays
                // empty.
                if (responseBody == null) {
                    return "failure";
                }
            } catch (Exception ex) {
                Log.d(TAG, "COUNT NOT check " + ex.getMessage());
                ex.printStackTrace();
                return "failure";
            }

            JSONObject jsonObject;
            try {

                jsonObject = new JSONObject(responseBody);
            } catch (JSONException e) {
                Log.d(TAG, "Error parsing data " + e.toString());
                return "failure";
            }


            // The server's message is kept for the failure toast; only a status of "success"
            // passes.
            String status = "failure";
            try {
                messageVal = jsonObject.getString("message");
                if (jsonObject.get("status").equals("success")) {
                    status = "success";
                } else {
                    status = "failure";
                }
            } catch (JSONException e) {
                e.printStackTrace();
                status = "success";
            }
            return status;
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            if (result.equalsIgnoreCase("success")) {
                // The key uses the row current when the answer arrives, and replaces the empty
                // placeholder left by the touch handler.
                String key = currProductId + "|" + currProductPostition;
                newQuantityProducts.remove(key);
                newQuantityProducts.put(key, quantityVal);
                refreshTheCart(true);
            } else {
                // On failure the placeholder entry is still empty, so the rebuild keeps the row's
                // previous quantity.
                Toast.makeText(getApplicationContext(), messageVal, Toast.LENGTH_LONG).show();
                refreshTheCart(true);
            }
        }
    }

    /**
     * Fetches the user's vouchers by id, token and URI-encoded email and refills the shared
     * evvirelVoucherList that the voucher adapter reads.
     */
    public class GetEvviRelVoucher extends AsyncTask<String, Void, String> {
        private JSONObject voucherObj = null;

        private JSONArray voucherArr = null;
        private ArrayList<JSONObject> voucherList = new ArrayList<JSONObject>();

        @Override
        protected String doInBackground(String... params) {
            String userId = params[0];
            String token = params[1];
            String email = params[2];

            String url = EvvirelConstants.SERVER_URL + "gifts/giftshop_api.php?method=getEvvirelVoucher&userid=" + userId + "&token=" + token
                    + "&user_email=" + Uri.encode(email);

            HttpClient client = new DefaultHttpClient();
            HttpGet get = new HttpGet(url);

            // The token is masked before the URL is logged.
            Log.i("GetEvvirelVoucher", "URL: " + url.replace("&token=" + token, "&token=***"));

            String responseBody = null;
            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            JSONObject responseObj;

            try {
                responseBody = client.execute(get, responseHandler);
                Log.i("GetEvviRelVoucher", "RAW RESPONSE: " + responseBody);

                if (responseBody == null) {
                    return "failure";
                }

                responseObj = new JSONObject(responseBody);
            } catch (Exception e) {
                e.printStackTrace();
                return "failure";
            }

            try {
                // On a success status the old list is cleared before refilling. A success with
                // zero vouchers returns "failure", so onPostExecute leaves listCount and the
                // dialog untouched.
                if (responseObj.getString("status").equals("success")) {
                    evvirelVoucherList.clear();
                    voucherArr = responseObj.getJSONArray("vouchers");
                    Log.d(TAG, "VOUCHER COUNT=" + voucherArr.length());
                    if (voucherArr.length() > 0) {
                        for (int i = 0; i < voucherArr.length(); i++) {
                            voucherObj = voucherArr.getJSONObject(i);

                            String corpId = voucherObj.getString("corporate_id");
                            String totalAmt = voucherObj.getString("total_amount");
                            String remAmt = voucherObj.getString("remaining_amount");
                            String code = voucherObj.getString("code");
                            String pin = voucherObj.getString("pin");
                            String expiryDate = voucherObj.getString("expiry_date");

                            EvviRelVoucher gzVoucher = new EvviRelVoucher(corpId, totalAmt, remAmt, code, pin, expiryDate);
                            evvirelVoucherList.add(gzVoucher);
                        }
                    } else {
                        return "failure";
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return "success";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.d(TAG, "voucherSize=" + evvirelVoucherList.size());
            if (result.equals("success")) {
                // listCount is set before the callback so the adapter reports the new row count.
                listCount = evvirelVoucherList.size();
                onGotEvviRelVoucher(evvirelVoucherList);
            } else {
                Log.d(TAG, "Could not get Result");
            }
        }
    }

    /**
     * Fetches the user's saved coupons. It returns null on any request, parse or status failure,
     * and an empty list when the account has no "mycoupons" entries.
     */
    private class GetCouponSummary extends AsyncTask<String, Void, ArrayList<EvvirelCoupon>> {

        @Override
        protected ArrayList<EvvirelCoupon> doInBackground(String... params) {
            ArrayList<EvvirelCoupon> availableCoupons = null;
            String userId = params[0];
            String token = params[1];

            String url = EvvirelConstants.SERVER_URL + "gifts/giftshop_api.php?method=getAllCoupons&userid=" + userId + "&token=" + token;

            HttpClient client = new DefaultHttpClient();
            HttpGet get = new HttpGet(url);

            Log.i("GetCouponSummary", "URL: " + url.replace("&token=" + token, "&token=***"));

            String responseBody = null;
            ResponseHandler<String> responseHandler = new BasicResponseHandler();

            try {
                responseBody = client.execute(get, responseHandler);
                Log.i("GetCouponSummary", "RAW RESPONSE: " + responseBody);

                if (responseBody == null) {
                    return null;
                }
            } catch (Exception ex) {

                ex.printStackTrace();
                return null;
            }

            JSONObject jsonObject;
            try {

                jsonObject = new JSONObject(responseBody);
            } catch (JSONException e) {
                return availableCoupons;
            }
            try {
                if (jsonObject.get("status").equals("success")) {
                    availableCoupons = new ArrayList<EvvirelCoupon>();
                } else {
                    return null;
                }
            } catch (Exception e) {
                return null;
            }

            JSONObject account;
            try {
                account = jsonObject.getJSONObject("account");
                // A missing or JSON-null "mycoupons" field gives an empty list rather than a
                // failure.
                if (account.has("mycoupons") && !account.isNull("mycoupons")) {
                    JSONArray pg = account.getJSONArray("mycoupons");
                    if (pg.length() > 0) {
                        for (int i = 0; i < pg.length(); i++) {
                            // Each coupon is parsed on its own, so one with a missing field or an
                            // unparsable minimum order is skipped and the rest are kept.
                            try {
                                JSONObject coupon = pg.getJSONObject(i);

                                EvvirelCoupon ec = new EvvirelCoupon(coupon.getString("coupon_id"), coupon.getString("coupon_title"),
                                        coupon.getString("coupon_desc"), coupon.getString("coupon_type"), coupon.getString("coupon_val"));

                                ec.setCouponCode(coupon.getString("coupon_code"));
                                ec.setCouponMinOrder(Double.valueOf(coupon.getString("coupon_minimum_order")));
                                ec.setCouponExpiryDate(coupon.getString("coupon_expire_date"));
                                ec.setCouponStartDate(coupon.getString("coupon_start_date"));

                                availableCoupons.add(ec);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                return null;
            }
            return availableCoupons;
        }

        @Override
        protected void onPostExecute(ArrayList<EvvirelCoupon> myAccount) {
            onGotCouponSummary(myAccount);
        }
    }

    /**
     * Posts an addToWishlist form with user id, token, product id and category id. Only a
     * "success" status gives a toast; failures are silent.
     */
    private class AddToWishlist extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String url = EvvirelConstants.SERVER_URL + "gifts/giftshop_api.php";
            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url);
            String responseBody = null;

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

            nameValuePairs.add(new BasicNameValuePair("method", "addToWishlist"));
            nameValuePairs.add(new BasicNameValuePair("userid", params[0]));
            nameValuePairs.add(new BasicNameValuePair("token", params[1]));
            nameValuePairs.add(new BasicNameValuePair("products_id", params[2]));
            nameValuePairs.add(new BasicNameValuePair("category_id", params[3]));

            try {
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            BasicResponseHandler responseHandler = new BasicResponseHandler();
            try {
                responseBody = httpclient.execute(httppost, responseHandler);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            String status = "failure";
            try {
                if (responseBody == null) {
                    status = "failure";
                } else {
                    JSONObject responseObject = new JSONObject(responseBody);
                    if (responseObject.getString("status").equals("success")) {
                        status = "success";
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return status;
        }

        @Override
        protected void onPostExecute(String status) {
            if (status.equals("success")) {
                Toast.makeText(getApplicationContext(), "Moved to wishlisht", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Binds cart products to rows with image, title, price, options, a quantity field and remove
     * and wishlist buttons. Row actions write back to the application cart and call
     * refreshTheCart.
     */
    private class CartItemsAdapter extends BaseAdapter {

        /**
         * A private copy filled by updateEntries, so emptying the cart during a refresh does not
         * change rows until the next update.
         */
        private ArrayList<EvvirelProduct> products = new ArrayList<EvvirelProduct>();
        private LayoutInflater mLayoutInflater;

        public CartItemsAdapter(Context context) {
            mLayoutInflater = (LayoutInflater) context.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View cartItemView, final ViewGroup parent) {
            final EvvirelProduct ep = products.get(position);
            Log.d(TAG, "PRD CAT ID" + ep.getProductCategoryId());
            // A new row is inflated on every call and the recycled view is not reused, so each
            // listener is attached to a fresh view.
            View view = mLayoutInflater.inflate(R.layout.cart_item_row, null);
            // Inserts "v" before the last extension: "rose.jpg" becomes "rosev.jpg", "a.b.png"
            // becomes "a.bv.png", and a name without a dot just gets "v" appended.
            String[] imageNames = ep.getProductImage().split("\\.(?=[^.]*$)");
            String part1 = imageNames[0] + "v";
            String part2 = imageNames.length > 1 ? "." + imageNames[1] : "";
            String newImageName = part1 + part2;
            String imageUrl = EvvirelConstants.SERVER_URL + "gifts/images/" + newImageName;
            final ImageView mainImage = (ImageView) view.findViewById(R.id.product_image);
            UrlImageViewHelper.setUrlDrawable(mainImage, imageUrl);
            mainImage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    application.setSelectedEvvirelProduct(ep);
                    Intent prodDetailsIntent = new Intent(EvvirelViewCartActivity.this, EvvirelProductDetailsActivity.class);
                    prodDetailsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(prodDetailsIntent);
                }
            });
            TextView productTitle = (TextView) view.findViewById(R.id.product_title);
            productTitle.setText(ep.getProductTitle());
            productTitle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    application.setSelectedEvvirelProduct(ep);
                    Intent prodDetailsIntent = new Intent(EvvirelViewCartActivity.this, EvvirelProductDetailsActivity.class);
                    prodDetailsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(prodDetailsIntent);
                }
            });
            TextView vRupeeSymbol = (TextView) view.findViewById(R.id.rupee_symbol);
            vRupeeSymbol.setTypeface(rupeeTypeface);
            vRupeeSymbol.setText("` ");
            TextView productPrice = (TextView) view.findViewById(R.id.product_price);
            // The price is shown rounded to a whole number, so 499.5 shows as 500.
            productPrice.setText(Math.round(ep.getProductPrice()) + "");
            StringBuilder sb = new StringBuilder();
            // A non-empty "Picture" option shows the uploaded image from the server path. Other
            // options are joined as "Name: Value" with the trailing comma dropped, e.g. "Color:
            // Red,Size: M".
            Iterator<EvvirelProductOptions> it = ep.getSelectedOptions().iterator();
            while (it.hasNext()) {
                EvvirelProductOptions epo = it.next();
                if (!epo.getOptionValueName().isEmpty()) {
                    if (epo.getProductOptionName().equals("Picture")) {
                        String userImageUrl = EvvirelConstants.SERVER_URL + "gifts/" + epo.getOptionValueName();
                        ImageView userImageView = (ImageView) view.findViewById(R.id.user_image_view);
                        userImageView.setVisibility(View.VISIBLE);
                        UrlImageViewHelper.setUrlDrawable(userImageView, userImageUrl);
                    } else {
                        sb.append(epo.getProductOptionName() + ": " + epo.getOptionValueName() + ",");
                    }
                }
            }
            if (sb.length() > 1) {
                sb.deleteCharAt(sb.length() - 1);
            }
            String productOptions = sb.toString();
            TextView productOptionsView = (TextView) view.findViewById(R.id.product_options);
            productOptionsView.setText(productOptions);
            final EditText productQuantity = (EditText) view.findViewById(R.id.quantity);
            // The text is set before the watcher below is added, so filling the row does not start
            // an availability check.
            productQuantity.setText(String.valueOf(ep.getProductQuantity()));
            // The tags carry the product id and row index so the shared touch handler knows which
            // row is being edited.
            productQuantity.setTag(R.id.prid, ep.getProductId());
            productQuantity.setTag(R.id.prpos, position);

            productQuantity.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Log.i(TAG, "cart quant touch");
                    currProductId = v.getTag(R.id.prid).toString();
                    currProductPostition = Integer.parseInt(v.getTag(R.id.prpos).toString());
                    String key = currProductId + "|" + currProductPostition;
                    // The empty placeholder marks the row as being edited without changing its
                    // quantity yet. Returning false lets the field still take focus and show the
                    // keyboard.
                    newQuantityProducts.put(key, "");
                    return false;
                }
            });

            productQuantity.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable qty) {
                    Log.i(TAG, "cart quant text change");

                    String s = qty.toString();
                    // Every non-empty edit starts its own availability check for the touched
                    // product; clearing the field starts none.
                    if (!s.isEmpty()) {
                        changeEditText = productQuantity;
                        ProductQuantityCheck qtyCheck = new ProductQuantityCheck();
                        qtyCheck.execute(currProductId, s);
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }
            });
            // After confirmation, the product at the tagged position is removed from the cart and
            // the cart is rebuilt.
            ImageView removeFromCart = (ImageView) view.findViewById(R.id.removeFromCart);
            removeFromCart.setTag(position);
            removeFromCart.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    new AlertDialog.Builder(EvvirelViewCartActivity.this).setTitle(getString(R.string.swapcart_rmvitem))
                            .setMessage(getString(R.string.swapcart_rmvitem_msg))
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {

                                            int pos = (Integer) v.getTag();
                                            application.getEvvirelCart().removeProduct(pos);
                                            refreshTheCart(true);
                                        }
                                    }
                            ).setNegativeButton("No", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    }
                            ).show();
                }
            });
            // Requires a signed-in user and a connection. The wishlist request is sent with the
            // product at the tagged position, which is then removed from the cart at once without
            // waiting for the server's answer.
            ImageView addToWishlist = (ImageView) view.findViewById(R.id.moveToWishList);
            addToWishlist.setTag(position);
            addToWishlist.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (application.getEldAuthToken() == null || application.getEldAuthToken().isEmpty()) {
                        Toast.makeText(EvvirelViewCartActivity.this, getString(R.string.prod_details_signin_toast), Toast.LENGTH_LONG).show();
                    } else {
                        int pos = (Integer) v.getTag();
                        if (EvvirelUtilities.isOnline(getApplicationContext())) {

                            Bundle bd = new Bundle();

                            String[] imgNames = ep.getProductImage().split("\\.");
                            String imgUrl = EvvirelConstants.SERVER_URL + "gifts/images/" + imgNames[0] + "v." + imgNames[1];

                            bd.putString("DEEP_LINK", "giftshop://wishlist");
                            bd.putString("product_name", ep.getProductTitle());
                            bd.putString("user_name", application.getEldCustName());
                            bd.putString("image_url", imgUrl);

                            AddToWishlist atwl = new AddToWishlist();
                            atwl.execute(application.getEldCustId(), application.getEldAuthToken(),
                                    application.getEvvirelCart().getProducts().get(pos).getProductId(),
                                    application.getEvvirelCart().getProducts().get(pos).getProductCategoryId());
                            application.getEvvirelCart().removeProduct(pos);
                            refreshTheCart(true);
                        } else {
                            Toast.makeText(EvvirelViewCartActivity.this, getString(R.string.net_unavble_toast), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
            return view;

        }

        /**
         * Copies the given list into the adapter's own list and redraws.
         */
        public void updateEntries(ArrayList<EvvirelProduct> productList) {
            this.products.clear();
            this.products.addAll(productList);
            this.notifyDataSetChanged();
        }


        @Override
        public int getCount() {
            return products.size();
        }


        @Override
        public Object getItem(int position) {
            return products.get(position);
        }


        @Override
        public long getItemId(int position) {
            return position;
        }

    }

    /**
     * Shows the coupons held in the activity's myCouponsList. The coupon dialog's item click reads
     * the same list by position.
     */
    private class CouponListAdapter extends BaseAdapter {
        private LayoutInflater mLayoutInflater;

        public CouponListAdapter(Context context) {
            mLayoutInflater = (LayoutInflater) context.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return myCouponsList.size();
        }

        /**
         * Replaces the shared coupon list contents in place and redraws.
         */
        public void updateEntries(ArrayList<EvvirelCoupon> coupons) {
            myCouponsList.clear();
            myCouponsList.addAll(coupons);
            this.notifyDataSetChanged();

        }

        @Override
        public Object getItem(int position) {
            return myCouponsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View couponItemView, ViewGroup parent) {

            EvvirelCoupon ep = myCouponsList.get(position);
            couponItemView = mLayoutInflater.inflate(R.layout.coupon_row, null);

            TextView couponTitle = (TextView) couponItemView.findViewById(R.id.couponTitle);
            couponTitle.setText(ep.getCouponTitle());

            TextView couponDescription = (TextView) couponItemView.findViewById(R.id.couponDescription);
            couponDescription.setText(ep.getCouponDescription());

            TextView couponCode = (TextView) couponItemView.findViewById(R.id.couponCode);
            couponCode.setText("Coupon Code: " + ep.getCouponCode());

            TextView couponValue = (TextView) couponItemView.findViewById(R.id.couponValue);
            // The coupon value string is parsed and rounded half up, so "12.5" shows as 13.
            couponValue.setText("" + Math.round(Double.parseDouble(ep.getCouponValue())));

            TextView couponStart = (TextView) couponItemView.findViewById(R.id.couponStart);
            couponStart.setText("Start on: " + ep.getCouponStartDate());

            TextView couponExp = (TextView) couponItemView.findViewById(R.id.couponExpiry);
            couponExp.setText("Expires: " + ep.getCouponExpiryDate());

            return couponItemView;
        }
    }

    /**
     * Validates a discount code with the server. The parameters are user id, token, code and cart
     * amount. Type, amount and new total reach onGotDiscount, and proceed stays disabled while the
     * request runs.
     */
    private class ApplyDiscountCode extends AsyncTask<String, Void, Double> {
        private String errorMsg = "";
        /**
         * Defaults returned when the request fails: fixed type, zero amount and zero total, with
         * errorMsg explaining the failure.
         */
        private String couponType = "F";
        private Double couponAmount = 0.0;
        private Double totalAmt = 0.0;

        public ApplyDiscountCode() {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            proceed.setEnabled(false);
        }

        @Override
        protected Double doInBackground(String... params) {

            // The amount goes in the query string, and the products and code go in the form body
            // below.
            String url = EvvirelConstants.SERVER_URL + "gifts/giftshop_api.php?method=getDiscount&userid=" + params[0] + "&token=" + params[1] + "&amount="
                    + params[3];

            Log.i(TAG, "URL: " + url.replace("&token=" + params[1], "&token=***") + "prod ids string=" + prodIds);
            // The single code is wrapped in a JSON array, so "SAVE10" is sent as ["SAVE10"].
            JSONArray codeJson = new JSONArray();
            codeJson.put(params[2]);
            HttpClient client = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url);
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);


            nameValuePairs.add(new BasicNameValuePair("product_items", prodIds));
            nameValuePairs.add(new BasicNameValuePair("code", codeJson.toString()));

            Log.i(TAG, "code=" + codeJson.toString());
            try {
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            String responseBody = null;
            ResponseHandler<String> responseHandler = new BasicResponseHandler();

            try {
                responseBody = client.execute(httppost, responseHandler);
                Log.i(TAG, "RAW RESPONSE 1: " + responseBody);

                // A null body, request exception, unparsable JSON or missing field all set the
                // generic discount error. A non-success status sets the server's own message.
                if (responseBody == null) {
                    errorMsg = getString(R.string.viewcart_disc_error);
                    return couponAmount;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                errorMsg = getString(R.string.viewcart_disc_error);
                return couponAmount;
            }

            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(responseBody);
            } catch (JSONException e) {
                errorMsg = getString(R.string.viewcart_disc_error);
                return couponAmount;
            }

            try {
                if (!jsonObject.get("status").equals("success")) {
                    errorMsg = jsonObject.getString("message");
                    return couponAmount;
                } else {
                    couponType = jsonObject.getString("coupon_type");
                    couponAmount = jsonObject.getDouble("coupon_amount");
                    totalAmt = jsonObject.getDouble("total");
                }
            } catch (Exception e) {
                errorMsg = getString(R.string.viewcart_disc_error);
                return couponAmount;
            }
            return couponAmount;
        }

        @Override
        protected void onPostExecute(Double couponAmount) {

            onGotDiscount(couponType, couponAmount, errorMsg, totalAmt);
            // Proceed is enabled again only after onGotDiscount has updated the totals.
            proceed.setEnabled(true);
        }
    }

    /**
     * Requests the number of credit points redeemable for a given amount. The parameters are user
     * id, token and amount.
     */
    private class GetRedemptionLimit extends AsyncTask<String, Void, Double> {
        private String msg = "";
        /**
         * This field, not the activity's, holds the answer. It stays 0.0 on any failure, and
         * onGotRedemptionLimit treats 0 as no credits available.
         */
        private Double redeemLimit = 0.0;

        @Override
        protected Double doInBackground(String... params) {
            Log.d(TAG, "AMT =" + params[2]);
            String url = EvvirelConstants.SERVER_URL + "gifts/giftshop_api.php?method=getCreditRedemptionLimit&userid=" + params[0] + "&token=" + params[1]
                    + "&amount=" + params[2];
            HttpClient client = new DefaultHttpClient();
            HttpGet get = new HttpGet(url);

            String responseBody;
            ResponseHandler<String> responseHandler = new BasicResponseHandler();

            try {
                responseBody = client.execute(get, responseHandler);
                Log.d(TAG, "RAW RESPONSE 2: " + responseBody);

                if (responseBody == null) {
                    return redeemLimit;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return redeemLimit;
            }

            JSONObject jsonObject;
            try {

                jsonObject = new JSONObject(responseBody);
            } catch (JSONException e) {
                return redeemLimit;
            }
            try {
                // A non-success status keeps the server's message, which onGotRedemptionLimit may
                // show as a toast.
                if (!jsonObject.get("status").equals("success")) {
                    msg = jsonObject.getString("message");
                    return redeemLimit;
                } else {
                    redeemLimit = jsonObject.getDouble("redemption_amt");
                }
            } catch (Exception e) {
                return redeemLimit;
            }
            return redeemLimit;
        }

        @Override
        protected void onPostExecute(Double couponAmount) {

            // Passes this task's stored limit and message to the activity callback.
            onGotRedemptionLimit(redeemLimit, msg);

        }
    }

    /**
     * Reveals the voucher list and hides its spinner. The rows are drawn from evvirelVoucherList
     * and listCount, which GetEvviRelVoucher set before this call.
     */
    private void onGotEvviRelVoucher(ArrayList<EvviRelVoucher> vcList) {
        voucherListView.setVisibility(View.VISIBLE);
        voucherProgressBar.setVisibility(View.GONE);
        vcAdapter.updateEntries(vcList);
    }

    /**
     * Opens the voucher dialog and starts the fetch. The views and adapter are assigned here
     * before the task's onPostExecute can run on the UI thread.
     */
    private void displayEvviRelVoucher() {
        dialogCreator(R.layout.voucher_row_list);
        GetEvviRelVoucher getGiftZvoucher = new GetEvviRelVoucher();
        getGiftZvoucher.execute(application.getEldCustId(), application.getEldAuthToken(), application.getEldEmail());
        voucherListView = (ListView) dialog.findViewById(R.id.voucherlist);
        voucherProgressBar = (ProgressBar) dialog.findViewById(R.id.progressBar1);
        vcAdapter = new voucherListAdapter(this);
        voucherListView.setAdapter(vcAdapter);
        voucherListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
            }

        });

        // Closing unchecks the voucher box, which zeroes any voucher amount and rebuilds the cart.
        ImageView closeBtn = (ImageView) dialog.findViewById(R.id.close);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                haveEvvirelVoucher.setChecked(false);
            }
        });
        dialog.show();
    }

    /**
     * Shows a dialog stating the largest voucher amount redeemable, the smaller of the voucher's
     * remaining amount and the cart total. Example: remaining 300 with cart 500 states 300.
     */
    private void showRedeemDialog(final double remainingAmount, final double cartTotal,
                                  String voucherCode, String corpId) {
        final Dialog redmDialog = new Dialog(this, R.style.CustomDialogTheme);
        redmDialog.setContentView(R.layout.redeem_voucher);
        redmDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        redmDialog.setCanceledOnTouchOutside(false);
        redmDialog.show();

        final EditText voucherRedmemAmt;
        ImageView closeBtn = (ImageView) redmDialog.findViewById(R.id.close);
        voucherRedmemAmt = (EditText) redmDialog.findViewById(R.id.redeem_amount);
        TextView totRedmAmt = (TextView) redmDialog.findViewById(R.id.headline);


        if (cartTotal > remainingAmount) {
            totRedmAmt.setText("You can redeem max of " + remainingAmount);
        } else {
            totRedmAmt.setText("You can redeem max of " + cartTotal);
        }
        Button button = (Button) redmDialog.findViewById(R.id.redeem_btn);

        closeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                redmDialog.dismiss();
            }
        });
    }

    /**
     * Lists the fetched vouchers, with a button per row that applies that voucher to the cart.
     */
    private class voucherListAdapter extends BaseAdapter {

        private LayoutInflater lytInflator;

        private voucherListAdapter(Context context) {
            Log.d(TAG, "VC LIST");
            lytInflator = (LayoutInflater) context.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            Log.d(TAG, "VCSIZE=" + listCount);
            return listCount;
        }

        @Override
        public Object getItem(int position) {
            return evvirelVoucherList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public void updateEntries(ArrayList<EvviRelVoucher> vcList) {
            Log.d(TAG, "VC LIST UPDATE=" + vcList.size());
        }

        @Override
        public View getView(int position, View inflatView, ViewGroup parent) {

            Log.d(TAG, "vc view" + position);
            View view = lytInflator.inflate(R.layout.voucher_row, null);
            final EvviRelVoucher gzVoucher = evvirelVoucherList.get(position);

            TextView totAmt = (TextView) view.findViewById(R.id.total_amount);
            TextView remAmt = (TextView) view.findViewById(R.id.remaining_amount);
            TextView vcCode = (TextView) view.findViewById(R.id.voucher_code);
            TextView vcPin = (TextView) view.findViewById(R.id.voucher_pin);
            TextView expiryDate = (TextView) view.findViewById(R.id.expiry_date);

            Button redeemBtn = (Button) view.findViewById(R.id.apply_voucher);
            // The redeemed amount is the smaller of the voucher's remaining amount and the cart
            // total. Example: remaining 800 with cart 500 redeems 500, after which the total is 0
            // and discount and credits are locked.
            redeemBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    double cartTotal = application.getEvvirelCart().getTotalPrice(true);
                    double remainAmt = Double.parseDouble(gzVoucher.getRemainingAmount());
                    double redmAmtVal = remainAmt;

                    if (remainAmt > cartTotal) {
                        redmAmtVal = cartTotal;
                    } else {
                        redmAmtVal = remainAmt;
                    }

                    application.getEvvirelCart().setRedeemVoucherAmount(redmAmtVal);

                    if (application.getEvvirelCart().getTotalPrice(true) == 0.0) {
                        useCredits.setEnabled(false);
                        haveDiscountCode.setEnabled(false);
                    }
                    haveEvvirelVoucher.setText("Voucher applied" + " (" + application.getEvvirelCart().getRedeemVoucherAmount() + ")");
                    // The code and corporate id are stored so later screens can find the applied
                    // voucher.
                    application.getEvvirelCart().setAppliedVcCode(gzVoucher.getCode());
                    application.setCorpId(gzVoucher.getCorporteId());
                    totalAmount.setText("" + application.getEvvirelCart().getTotalPrice(true));
                    // Closes the shared dialog, which is the voucher dialog opened by
                    // displayEvviRelVoucher.
                    dialog.dismiss();
                }
            });

            totAmt.setText("Total: " + gzVoucher.getTotalAmount());
            remAmt.setText("Remainig: " + gzVoucher.getRemainingAmount());
            vcCode.setText("Code: " + gzVoucher.getCode());
            vcPin.setText("Pin: " + gzVoucher.getPin());
            expiryDate.setText("Expiry Date: " + gzVoucher.getEpiry_date());
            return view;
        }

    }

    /**
     * On every resume, the Facebook SDK's publishInstallAsync is called with the app id from
     * resources.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Settings.publishInstallAsync(getApplicationContext(), getString(R.string.app_id));
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

}
