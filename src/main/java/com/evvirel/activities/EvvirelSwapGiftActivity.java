/*
 * Loads one earlier gift order from the server, lists its products, and lets the user mark items
 * to swap, adding each marked item's final price to an available swap amount. onCreate starts
 * GetGift in the background; its onPostExecute calls onGotGift, which passes the returned gift
 * string to displayGiftForSwap to build the cart, price each product from jArr and inflate one row
 * per product. Taps on a row or its checkbox go through adjustSwapImages, which keeps
 * availableSwapAmt, totalSwaps and the selected-gifts strip in step. The swap button posts every
 * product's selection flag through SendSwappedProducts, and onDataSent moves on to the home screen
 * only on success with a positive amount.
 */
package com.evvirel.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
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
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.facebook.Settings;
import com.evvirel.android.R;
import com.evvirel.application.EvvirelApplication;
import com.evvirel.bean.EvvirelContact;
import com.evvirel.bean.EvvirelProduct;
import com.evvirel.business.EvvirelCart;
import com.evvirel.constants.EvvirelConstants;
import com.evvirel.util.EvvirelUtilities;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EvvirelSwapGiftActivity extends ActionBarActivity {

private static final String TAG = "EvvirelSwapGiftActivity";
/**
 * Built in displayGiftForSwap; adjustSwapImages indexes its product list by a row's tag, so rows
 * exist only after this is set.
 */
private EvvirelCart evvirelCart = null;
/**
 * Shared by both background tasks: shown just before each task starts and dismissed in onGotGift
 * or onDataSent.
 */
private ProgressDialog progressDialog;
/**
 * Taken from the intent extra and possibly replaced by the orders_id the server returns; it is
 * sent with the swap request and handed to the home screen.
 */
private String orderId = ""; 
private EvvirelApplication application;
/**
 * Sum of the final prices of the products currently selected; for example, selecting items at 12.5
 * and 7.5 gives 20.0, and deselecting the second gives 12.5.
 */
private double availableSwapAmt = 0.00;
/**
 * Strip that mirrors the selected products; each child is tagged with its product's position so
 * removeItem can find it.
 */
private LinearLayout seledtGiftLayout;
/**
 * Price entries from products_final_price, each read for products_id and final_price; GetGift
 * replaces it in the background before onPostExecute, so displayGiftForSwap sees the fetched
 * array.
 */
private JSONArray jArr = new JSONArray();
private View greetingCardView = null;
private TextView cardHeader = null;

	/**
	 * Every product of the fetched order, selected or not; the swap request lists each one with
	 * its selected flag.
	 */
	private ArrayList<EvvirelProduct> swapTotal = null;

	/**
	 * Sets up the swap screen and starts fetching the order to be swapped.
	 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_evvirel_swap_gift);
        
       	//Setting Home as Action Item
       	ActionBar actionBar = getSupportActionBar();
        actionBar.setLogo(R.drawable.gz_logo);
       	actionBar.setDisplayUseLogoEnabled(true);
       	actionBar.setDisplayShowHomeEnabled(true);
        
       	application = (EvvirelApplication) getApplication();
       	swapTotal = new ArrayList<EvvirelProduct>();
       	seledtGiftLayout = (LinearLayout) findViewById(R.id.selectedGiftLayout);
       	TextView swapBack = (TextView)findViewById(R.id.swapBack);
       	ImageView close = (ImageView)findViewById(R.id.close);
        String giftCode = "";
       	
       	swapBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
		    	cancelSwap();
			}
		});
       	
       	close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
		    	cancelSwap();
			}
		});
       	
    	getDisplayDimensions();
    	
		/*
		 * Checking to see if an order id was passed to this activity
		 * */
		if(getIntent().getExtras()!=null){
	    	// The order id is replaced only when the extra is present and the bundle is non-empty;
	    	// otherwise it stays empty and GetGift makes no request.
	    	if(getIntent().getExtras().containsKey("orderId")&&!getIntent().getExtras().isEmpty()){
	    		orderId = getIntent().getExtras().getString("orderId");
	    	}
		}
		
    	// Fetching the gift
    	if(EvvirelUtilities.isOnline(getApplicationContext())){
    		// The dialog must exist before GetGift runs because onGotGift dismisses it
    		// unconditionally; when offline no fetch happens and the screen stays empty.
    		progressDialog = ProgressDialog.show(this, "", getString(R.string.fetchng_det), true);
    		GetGift gg = new GetGift();
    		// Positions matter: params[0] is the user id, params[1] the token and params[3] the
    		// order id read by GetGift.
    		gg.execute(
    				application.getEldCustId(), 
    				application.getEldAuthToken(),
    				giftCode,
    				orderId
    			);
		}else{
			Toast.makeText(this, getString(R.string.net_unavble_toast), Toast.LENGTH_LONG).show();
		}
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// The home icon returns to the gift types screen and closes this one; other items return
    	// false so default handling applies.
    	switch (item.getItemId()) {
    	case android.R.id.home:
    		Intent giftTypesIntent = new Intent(this, EvvirelGiftTypesActivity.class);
			startActivity(giftTypesIntent);
			finish();
			return true;
		default:
    		return false;
    	}
    }
    
	/**
	 * Cancel the current swapping activity.
	 */
	private void cancelSwap() {
		finish();
	}
	
	/**
	 * After we have fetched the order supposed to be swapped
	 * @param gift
	 */
	public void onGotGift(String gift,String oid){
		progressDialog.dismiss();
		
		// A non-empty orders_id from the server overrides the extra before the header shows it.
		if(!oid.isEmpty()){
			orderId = oid;
		}
		
		TextView orderSummaryHeader = (TextView)findViewById(R.id.orderSummaryHeader);
		orderSummaryHeader.setText("Gift "+orderId+" swapping in progress");
		
		// With an empty gift no rows are built and the swap button gets no listener.
		if(!gift.isEmpty()){
			displayGiftForSwap(gift);
		}
	}
	
	public void displayGiftForSwap(String gift){
		/*
		 *- Iterating and displaying all the gift items
		 */
		evvirelCart = new EvvirelCart(gift);
		EvvirelContact recipient = evvirelCart.getRecipient();
		application.getEvvirelCart().setRecipient(recipient);
	
		// Shows the amount before any selection, 0.0 on a fresh load.
		adjustSwapAmt();
		
		LayoutInflater mInflater = getLayoutInflater();
		LinearLayout chosenGiftsLayout = (LinearLayout) findViewById(R.id.giftsLayout);
		swapTotal.addAll(evvirelCart.getProducts());
		
		Iterator<EvvirelProduct> epit = evvirelCart.getProducts().iterator();
		int position =0;
		while (epit.hasNext()) {
			EvvirelProduct epr = epit.next();

			Log.i("lenght","ar lenght---"+jArr.length());

			// Matches the product to price entries by products_id; its final price becomes
			// final_price times quantity, e.g. "4.25" with quantity 2 gives 8.5. A later matching
			// entry overwrites an earlier one, and any exception skips that entry silently.
			for (int index = 0; index < jArr.length(); index++) {
				JSONObject details;
				try {
					details = jArr.getJSONObject(index);
					Log.i("finalPrice","id--- :"+details.getString("products_id")+" = "+epr.getProductId());
					int prodQuantity = epr.getProductQuantity();
					Log.i(TAG,"product quantity="+prodQuantity);
					if(epr.getProductId().equals(details.getString("products_id"))){
						epr.setProductFinalPrice(Double.parseDouble(details.getString("final_price"))*prodQuantity);
						Log.i("finalPrice","finalPrice :"+epr.getProductFinalPrice());
					
					}
				} catch (Exception e) {
					
				}
			    
			}
			
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			llp.setMargins(5, 0, 0, 0);
			
			View newView = mInflater.inflate(R.layout.featured_product_swap,
					null);
			newView.setBackgroundResource(R.drawable.background_shadow);
			newView.setLayoutParams(llp);

			TextView vProductTitle = (TextView) newView
					.findViewById(R.id.product_title);
			vProductTitle.setText(epr.getProductTitle());

			final CheckBox checkGift = (CheckBox) newView
					.findViewById(R.id.selectToSwap);

			// Products with no image get no row, but position still advances so every tag equals
			// the product's index in the cart list.
			if (!epr.getProductImage().isEmpty()) {
				final ImageView vProductImage = (ImageView) newView
						.findViewById(R.id.product_image);
				final ImageView vSwapImage = (ImageView) newView
						.findViewById(R.id.swap_image);
				
				// Inserts "v" before the first dot, e.g. "rose.jpg" becomes "rosev.jpg"; a name
				// without a dot becomes "rosev", and only the first two dot-separated parts are
				// kept.
				String[] imageNames = epr.getProductImage().split("\\.");
				String part1 = imageNames[0] + "v";
				String part2 = imageNames.length > 1 ? "." + imageNames[1] : "";
				String newImageName = part1 + part2;
				String imageUrl = EvvirelConstants.SERVER_URL + "gifts/images/"
						+ newImageName;
				UrlImageViewHelper.setUrlDrawable(vProductImage, imageUrl);
				// Row and checkbox carry the same position so either click leads adjustSwapImages
				// to the same product.
				newView.setTag(position);
				checkGift.setTag(position);
				checkGift.setVisibility(View.VISIBLE);
				checkGift.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						adjustSwapImages(v, vSwapImage, checkGift);
					}
				});
				newView.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						adjustSwapImages(v, vSwapImage, checkGift);
					}
				});

				chosenGiftsLayout.addView(newView);
			}
			position++;

		}
		
		
		TextView swapProcess = (TextView)findViewById(R.id.swapProcess);
		swapProcess.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				/*
				 * - Saving the items selected for swapping
				 * */
				if(totalSwaps == 0) {
					Toast.makeText(EvvirelSwapGiftActivity.this, 
							getString(R.string.swapgift_selectitem_toast), Toast.LENGTH_LONG).show();
				} else {
					Iterator<EvvirelProduct> ept = swapTotal.iterator();
			    	JSONObject products = new JSONObject();				
					JSONArray produtcStatus = new JSONArray();
					
					// Builds {"swapped_products":[{"products_id":…,"selected_swap":…},…]} over all
					// products; the array is re-put each pass, so the last put holds the full
					// list.
					while (ept.hasNext()) {
						EvvirelProduct e = ept.next();
						JSONObject jObj = new JSONObject();
							
							try {
								jObj.put("products_id", e.getProductId());
								jObj.put("selected_swap", e.getIsSelected());
								produtcStatus.put(jObj);
							} catch (JSONException e1) {
								e1.printStackTrace();
							}

							try {
								products.put("swapped_products", produtcStatus);
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
					}
					
					// Second use of the shared dialog, dismissed in onDataSent; arguments are user
					// id, token, order id and the JSON text.
					if(EvvirelUtilities.isOnline(getApplicationContext())){
						progressDialog = ProgressDialog.show(EvvirelSwapGiftActivity.this, "", getString(R.string.sending_det), true);
						SendSwappedProducts ssp = new SendSwappedProducts();
						ssp.execute(
	    						application.getEldCustId(), 
	    						application.getEldAuthToken(),
	    						orderId,
	    						products.toString()
	    					);
					}else{
						Toast.makeText(EvvirelSwapGiftActivity.this, getString(R.string.net_unavble_toast), Toast.LENGTH_LONG).show();
					}
					
				}
			}
		});
	}
	
	/**
	 * A method called after we tried to send the information about the products
	 * that were swapped
	 * @param result
	 */
	private void onDataSent(String result){
		// Only a "success" result with a positive amount stores the swap limit, the swap flag and
		// the order id app-wide and opens the home screen; otherwise the user stays here with no
		// message.
		progressDialog.dismiss();
		
		if (result.equals("success")) {
			if(availableSwapAmt>0.00){
				application.setSwapLimit(availableSwapAmt);
				application.setIsSwapFlow(true);
				application.getEvvirelCart().setOrderIdBeingSwapped(orderId);
				Intent ProductList = new Intent(EvvirelSwapGiftActivity.this, EvvirelHomeActivity.class);
				ProductList.putExtra("swappingOrder", orderId);
				startActivity(ProductList);
				finish();
			}
		}
	}
	
	/**
	 * Adjusting the icon that is supposed to be displayed on the image
	 * @param vSwapImage
	 * The swap icon used to indicate that the image has been selected for swapping
	 * @param checkGift
	 * The checkbox of the gift
	 */
	private void adjustSwapImages(View v,ImageView vSwapImage,CheckBox checkGift){
		// The tag gives the product's index in the cart; products whose free flag is 1 are refused
		// with a toast and left unchanged.
		int pos = Integer.parseInt(v.getTag().toString());		
		EvvirelProduct gift = evvirelCart.getProducts().get(pos);
		
		if(gift.getIs_free()==1){
			Toast.makeText(EvvirelSwapGiftActivity.this, getString(R.string.swapgift_cannot_swap), Toast.LENGTH_LONG).show();
		}else{
			
			// Deselecting subtracts the price, hides the swap icon, lowers the count and removes
			// the product from the strip; selecting does the reverse, so the amount and count
			// always follow the product's flag.
			if(gift.getIsSelected()){
				gift.setIsSelected(false);
				vSwapImage.setVisibility(View.GONE);
				// The amount changes before adjustSwapAmt so the label shows the new total.
				availableSwapAmt -= gift.getProductFinalPrice();
				adjustSwapAmt();
				totalSwaps -= 1;
				checkGift.setChecked(false);
				removeItem(pos);
			}else{
				gift.setIsSelected(true);
				vSwapImage.setVisibility(View.VISIBLE);
				availableSwapAmt += gift.getProductFinalPrice();
				adjustSwapAmt();
				totalSwaps += 1;
				checkGift.setChecked(true);
				addSeletedGiftToSwapLayout(gift, pos);
			}
		
		}
	}
	
	/**
	 * Adjusting the total available swAp amount
	 */
	private void adjustSwapAmt(){
		
		// Appends the double's default text form, so 20 shows as "20.0".
		TextView amountLabel = (TextView)findViewById(R.id.amountLabel);
		amountLabel.setText(getString(R.string.swapgift_avlble_swapamt)+availableSwapAmt);
	}

	/**
	 * Adding the selected gift item to the swap layout
	 * @param epr
	 * The gift which has been selected
	 */
	private void addSeletedGiftToSwapLayout(EvvirelProduct epr,int tag){
		
		// The strip is revealed on the first selection; removeItem never hides it again.
		if(seledtGiftLayout.getVisibility()==View.GONE){
			seledtGiftLayout.setVisibility(View.VISIBLE);
		}
		
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		llp.setMargins(5, 0, 0, 0);
		
		View newView = getLayoutInflater().inflate(R.layout.featured_product_swap,
				null);
		newView.setLayoutParams(llp);
		newView.setBackgroundResource(R.drawable.background_shadow);

		TextView vProductTitle = (TextView) newView
				.findViewById(R.id.product_title);
		vProductTitle.setText(epr.getProductTitle());

		// Same image-name rule as the rows in displayGiftForSwap.
		if (!epr.getProductImage().isEmpty()) {
			final ImageView vProductImage = (ImageView) newView
					.findViewById(R.id.product_image);

			String[] imageNames = epr.getProductImage().split("\\.");
			String part1 = imageNames[0] + "v";
			String part2 = imageNames.length > 1 ? "." + imageNames[1] : "";
			String newImageName = part1 + part2;
			String imageUrl = EvvirelConstants.SERVER_URL + "gifts/images/"
					+ newImageName;
			UrlImageViewHelper.setUrlDrawable(vProductImage, imageUrl);
		}
		// The position tag is what removeItem matches against.
		newView.setTag(tag);
		seledtGiftLayout.addView(newView);
	}
	
	/**
	 * Removing the Item
	 */
	private void removeItem(int tag){
		// A product has at most one child here, because it is added only on select and removed
		// only on deselect.
		for(int i=0;i<seledtGiftLayout.getChildCount();i++){
			int pos = Integer.parseInt(seledtGiftLayout.getChildAt(i).getTag().toString());
			if(pos==tag ){
				seledtGiftLayout.removeViewAt(i);
			}
		}
	}
	
	/**
	 * Reads the size of the default display.
	 */
	@SuppressLint("NewApi")
	public void getDisplayDimensions(){ 
		Display display = getWindowManager().getDefaultDisplay(); 
		Point size = new Point();
		int width = 0; 
		int height = 0;

		// Display.getSize is used from API 13 on; older systems fall back to the deprecated
		// getters. The results stay in local variables.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2){
			display.getSize(size);
			width = size.x;
			height = size.y;
		}else{
			width = display.getWidth(); // deprecated
			height = display.getHeight(); // deprecated
		}
	} 
    
	private class SendSwappedProducts extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {

			// Sends method=setSwapGift, userid, token, orders_id and products as a form-encoded
			// POST to the API script.
			String url = EvvirelConstants.SERVER_URL + "gifts/api.php";
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url);
			
			String responseBody = null;
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("method", "setSwapGift"));
			nameValuePairs.add(new BasicNameValuePair("userid", params[0]));
			nameValuePairs.add(new BasicNameValuePair("token",  params[1]));
			nameValuePairs.add(new BasicNameValuePair("orders_id",  params[2]));
			nameValuePairs.add(new BasicNameValuePair("products",  params[3]));
			
			try {
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}			

			Log.d("url", "datatest--- "+ url + params[3]);
			BasicResponseHandler responseHandler = new BasicResponseHandler();
			try {
				responseBody = httpclient.execute(httppost, responseHandler);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// The result is "success" only when the body parses as JSON whose status is "success";
			// a network error (null body), invalid JSON or a missing status all give "failure".
			String status;
			try {
				if (responseBody == null) {
					status = "failure";
				} else {
					JSONObject json = new JSONObject(responseBody);
					if (json.getString("status").equals("success")) {
						status = "success";
					} else {
						status = "failure";
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				status = "failure";
			}
			return status;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the main thread, so onDataSent can update views and start activities.
			onDataSent(result);
		}
	}
	
	/**
	 * Number of products currently selected; adjustSwapImages raises and lowers it and the swap
	 * button checks it for zero.
	 */
	private int totalSwaps = 0;
	
	private class GetGift extends AsyncTask<String, Void, String> {
		/**
		 * Set in the background and read in onPostExecute; it stays empty unless the server
		 * returns orders_id.
		 */
		private String oid = "";
		@Override
		protected String doInBackground(String... params) {
			String gift = "";
			String fromSwap = "from_swap";
			// An empty order id skips the request, so onGotGift receives an empty gift and an
			// empty oid.
			if (!params[3].isEmpty()) {

				// Parameters go in the query string of a POST with no body, with from_swap fixed
				// to "from_swap".
				String url = EvvirelConstants.SERVER_URL + "gifts/api.php?"
						+ "method=getGift&" 
						+ "userid=" + params[0] + "&"
						+ "token=" + params[1] + "&"
						+ "orders_id=" + params[3] + "&"
						+ "from_swap=" + fromSwap;

				HttpClient client = new DefaultHttpClient();
				HttpPost post = new HttpPost(url);
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				String responseBody;

				try {
					responseBody = client.execute(post, responseHandler);
					Log.d(TAG, "RAW RESPONSE: " + responseBody);
					// A null body or any network exception returns the empty gift.
					if (responseBody == null) {
						return gift;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					return gift;
				}

				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(responseBody);
				} catch (JSONException e) {
					return gift;
				}

				try {
					// Fields are read only when status is "success"; gift, orders_id and
					// products_final_price are each optional and ignored when null, and an
					// exception keeps whatever was read before it.
					if (jsonObject.get("status").equals("success")) {
						if (jsonObject.has("gift")) {
							if (!jsonObject.isNull("gift")) {
								gift = jsonObject.getString("gift");
							}
						}
						if(jsonObject.has("orders_id")){
							if(!jsonObject.isNull("orders_id")){
								oid  = jsonObject.getString("orders_id");
							}
						}
						
						if(jsonObject.has("products_final_price")){
							if(!jsonObject.isNull("products_final_price")){
								jArr  = jsonObject.getJSONArray("products_final_price");
							}
						}
						
					}
				} catch (Exception e) {
					;
				}
			}
			return gift;
		}
		@Override
		protected void onPostExecute(String gift) {
			// Hands both the gift text and the returned order id to the activity on the main
			// thread.
			onGotGift(gift, oid);
		}
	}

    @Override
	protected void onResume() {
		super.onResume();
		// Reports the app install through the Facebook SDK using the app_id string, on every
		// resume.
		Settings.publishInstallAsync(this.getApplicationContext(), getString(R.string.app_id));
	}
}
