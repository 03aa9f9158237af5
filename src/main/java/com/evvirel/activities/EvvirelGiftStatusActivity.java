/*
 * Confirms a just-sent gift and routes the user onward. onCreate takes the recipient from the
 * shared cart or the intent, then reads and clears the application's tagged-to-pay flag, and that
 * flag decides the rest of the screen. When the flag is false, the main button and the back key
 * lead to payment or to a pay-later prompt for the posted order. When it is true, featured
 * products are listed as shortcuts into product details and the button returns to the home screen.
 * The main button and the pay-later choice empty the shared cart before leaving.
 */
package com.evvirel.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.facebook.Settings;
import com.evvirel.android.R;
import com.evvirel.application.EvvirelApplication;
import com.evvirel.bean.EvvirelContact;
import com.evvirel.bean.EvvirelProduct;
import com.evvirel.constants.EvvirelConstants;
import com.evvirel.util.EvvirelUtilities;

import java.util.ArrayList;

public class EvvirelGiftStatusActivity extends ActionBarActivity {

	private EvvirelApplication application;
	private Typeface rupeeTypeface;

	/**
	 * This stays empty unless the intent carries orderIdToPost, and it is forwarded unchanged to
	 * the payment screen.
	 */
	private String orderIdToPost = "";
	/**
	 * Copied once in onCreate from the application, then read by the main button, the back key and
	 * the featured list setup.
	 */
	private boolean tagged2Pay = false;
	private ArrayList<EvvirelProduct> featuredEvvirelProducts = new ArrayList<EvvirelProduct>();
	private final String TAG = "EvvirelGiftStatusActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gift_status);
		ActionBar actionBar = getSupportActionBar();
		// Upadting the ActionBar tile with logo image
		actionBar.setLogo(R.drawable.gz_logo);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		application = (EvvirelApplication) getApplication();
		String recipientName = "";
		EvvirelContact recipient = application.getEvvirelCart().getRecipient();
		if(recipient != null){
			recipientName = recipient.getName();
		} else {
			// Fall back to the intent extra when the cart has no recipient.
			recipientName = getIntent().getExtras().getString("recipient_name");
		}

		String inviteFriendText = "Think other friends would like to send " + recipientName + " a gift too ?";
		tagged2Pay = application.isTagged2Pay();
		// Clearing the shared flag right after reading it makes it a one-shot signal: a later
		// launch of this screen sees false unless something sets the flag again.
		application.setTagged2Pay(false);
		Log.d("TAG", "tagg2pay=" + tagged2Pay);
		String inviteMessage = getString(R.string.giftstatus_sent_notif);
		TextView vInviteFriendText = (TextView) findViewById(R.id.inviteMsg);
		vInviteFriendText.setText(inviteMessage);
		
		if (getIntent().hasExtra("orderIdToPost")) {

			orderIdToPost = getIntent().getExtras().getString("orderIdToPost");

		}
		
		TextView proceedToPayBtn = (TextView) findViewById(R.id.proceedToPay);
		
		// Featured products appear only when the flag is set and the application has at least one.
		// The button label changes either way, so an empty list still gives the store button.
		if (tagged2Pay) {
			featuredEvvirelProducts = application.getFeaturedProducts();
			if(featuredEvvirelProducts.size() > 0){
				
				LinearLayout featuredProductsContainer = (LinearLayout) findViewById(R.id.feature_products);
				featuredProductsContainer.setVisibility(View.VISIBLE);
				displayFeaturedProducts();
			}
			proceedToPayBtn.setText("Go Back To Store");
		}
		

		proceedToPayBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				// If the target already runs in this task, CLEAR_TOP removes the activities
				// stacked above it, for both the home and the payment target.
				if(tagged2Pay){
					Intent homeAct = new Intent(EvvirelGiftStatusActivity.this,
							EvvirelHomeActivity.class);
					homeAct.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(homeAct);
				} else {
				Intent payment = new Intent(EvvirelGiftStatusActivity.this,
						EvvirelPaymentActivity.class);
				payment.putExtra("orderIdToPost", orderIdToPost);
				payment.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(payment);
				}
				// The cart is emptied after startActivity returns but before the new screen is
				// created, so the next screen finds the cart empty and the payment screen relies
				// on the order id extra alone.
				application.getEvvirelCart().emptyCart();
				finish();
			}
		});
	}
	
	/**
	 * Builds one row per featured product into featuredProductsLinearLayout and wires the browse
	 * link. It expects featuredEvvirelProducts to be loaded already, and it empties the shared
	 * cart first.
	 */
	public void displayFeaturedProducts(){
		application.getEvvirelCart().emptyCart();

		TextView shopByCategory = (TextView) findViewById(R.id.browseGifts);
		shopByCategory.setOnClickListener(new View.OnClickListener() {

			TextView vShopByCategoryMessage = (TextView) findViewById(R.id.shopby_category_message);

			@Override
			public void onClick(View arg0) {
				// The browse link and each product row both check connectivity first, and only
				// show a toast when offline.
				if (EvvirelUtilities.isOnline(EvvirelGiftStatusActivity.this)) {
					Intent prodListIntent = new Intent(
							EvvirelGiftStatusActivity.this,
							EvvirelProductListingActivity.class);
					startActivity(prodListIntent);
				} else {
					Toast.makeText(EvvirelGiftStatusActivity.this,
							getString(R.string.net_unavble_toast),
							Toast.LENGTH_LONG).show();
				}
			}
		});

		LayoutInflater mInflater = getLayoutInflater();
		LinearLayout featuredProductsLinearLayout = (LinearLayout) findViewById(R.id.featuredProductsLinearLayout);
		ProgressBar vFeaturedProductProgressbar = (ProgressBar) findViewById(R.id.featured_product_progressbar);
		if (vFeaturedProductProgressbar != null)
			vFeaturedProductProgressbar.setVisibility(View.GONE);
		TextView vFeaturedProductMessage = (TextView)findViewById(R.id.featured_product_message);
		if (featuredEvvirelProducts.size() > 0) {
			if (vFeaturedProductMessage != null)
				vFeaturedProductMessage.setVisibility(View.GONE);
			// Clearing the old rows keeps a repeated call from listing the products twice.
			featuredProductsLinearLayout.removeAllViews();
	        featuredProductsLinearLayout.invalidate();
			int	position = 0;
			for (EvvirelProduct elp : featuredEvvirelProducts) {
				View inflatedView = mInflater.inflate(R.layout.featured_products_item, null);
				TextView vProductTitle = (TextView) inflatedView.findViewById(R.id.product_title);
				vProductTitle.setText(elp.getProductTitle());
				final ProgressBar featuredProgress = (ProgressBar) inflatedView.findViewById(R.id.featured_progress);
				TextView vRupeeSymbol = (TextView) inflatedView.findViewById(R.id.rupee_symbol);
				
				vRupeeSymbol.setTypeface(rupeeTypeface);
				vRupeeSymbol.setText("` ");
				
				TextView vProductPrice = (TextView) inflatedView.findViewById(R.id.product_price);
				 if(vProductPrice != null)
                     vProductPrice.setText(""+Math.round(elp.getProductPrice()));
				// Prices are rounded to whole units, so 499.6 shows as 500. A price of exactly 0
				// hides both the symbol and the number.
				if (elp.getProductPrice() == 0)
				 {
					 vRupeeSymbol.setVisibility(View.GONE);
					 vProductPrice.setVisibility(View.GONE);
				 } 
				
				// The row index is stored as its tag. The third product gets 2, and the click
				// handler parses "2" back to pick featuredEvvirelProducts.get(2) before opening
				// its details.
				inflatedView.setTag(position);
				inflatedView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View productView) {
						if (EvvirelUtilities.isOnline(EvvirelGiftStatusActivity.this)) {
							int pos = Integer.parseInt(productView.getTag()
									.toString());
							application.setSelectedEvvirelProduct(featuredEvvirelProducts
									.get(pos));
							Intent prodDetailsIntent = new Intent(
									EvvirelGiftStatusActivity.this,
									EvvirelProductDetailsActivity.class);
							prodDetailsIntent
									.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(prodDetailsIntent);
						} else {
							Toast.makeText(EvvirelGiftStatusActivity.this,
									getString(R.string.net_unavble_toast),
									Toast.LENGTH_LONG).show();
						}
					}
				});

				// An image is fetched only when the product's image field is non-empty, but the
				// URL is built from the product id. The logo stands in until loading ends, and
				// 24*60*60*1000 sets a one-day cache age in milliseconds (86,400,000).
				if (!elp.getProductImage().isEmpty()) {
					ImageView vProductImage = (ImageView) inflatedView.findViewById(R.id.product_image);
					featuredProgress.setVisibility(View.VISIBLE);
					String imageUrl = EvvirelConstants.SERVER_URL + "gifts/images/id" + elp.getProductId() + "v.jpg";
					UrlImageViewHelper.setUrlDrawable(vProductImage, imageUrl, R.drawable.gz_logo, 24*60*60*1000, new UrlImageViewCallback(){
								@Override
								public void onLoaded(ImageView imageView,Bitmap loadedBitmap,String url,boolean loadedFromCache){
									// The row spinner is hidden whether the bitmap came from the
									// cache or from the network.
									featuredProgress.setVisibility(View.INVISIBLE);
									
								}
								
							});
					
				}
				featuredProductsLinearLayout.addView(inflatedView);
					
				
				++position;
			}
		} else {
			// onCreate calls this method only with a non-empty list, so this message appears only
			// if another caller passes an empty one.
			vFeaturedProductMessage.setText(getString(R.string.no_featured_gifts));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		{
			// Only the home icon is handled: it opens the home screen and finishes this one, and
			// other items return false.
			switch (item.getItemId()) {
			case android.R.id.home:
				Intent homeIntent = new Intent(this,EvvirelHomeActivity.class);
				startActivity(homeIntent);
				finish();
				result = true;
				break;
			}
			return result;
		}

	}

	@Override
    protected void onDestroy() {
    	super.onDestroy();
    }
	
	 @Override
	    protected void onResume() {
		super.onResume();
		// Each resume reports an app install to the Facebook SDK under the app_id string.
		Settings.publishInstallAsync(getApplicationContext(),
			  getString(R.string.app_id));
	    }
	
	 @Override
	 public void onBackPressed() {
		// super.onBackPressed is never called, so back never simply closes this screen. An
		// untagged order gets a choice that cannot be cancelled.
		if(!tagged2Pay){
			new AlertDialog.Builder(this)
		    .setTitle("Pay Later?")
		    .setMessage("You can pay later from Menu > My Accounts > Sent Gifts. We will send you 1 payment reminder after 12 hours. If the payment is not completed within 24 hours, the order will be automatically cancelled")
		    .setCancelable(false)
		    .setPositiveButton("PAY NOW", new DialogInterface.OnClickListener() {
		        // PAY NOW only dismisses the dialog, leaving the user here to use the pay button.
		        public void onClick(DialogInterface dialog, int which) { 
		        	dialog.dismiss(); 
		        }
		     })
		    .setNegativeButton("PAY LATER", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) { 
		        	// PAY LATER empties the cart and returns home, leaving the order for later
		        	// payment as the dialog text describes.
		        	application.getEvvirelCart().emptyCart();
		        	Intent homeIntent = new Intent(EvvirelGiftStatusActivity.this,
							EvvirelHomeActivity.class);
					homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(homeIntent);
					finish();
		        	
		        }
		     })
		    .show();
		} else {
			// When the flag is set, back goes home without emptying the cart or finishing this
			// screen.
			Intent homeInt = new Intent(this,
					EvvirelHomeActivity.class);
			homeInt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(homeInt);
		}
	}
	 
	
	
	
}
