/*
 * Shows the signed-in user's wishlist from the gifts API and lets them act on the products they
 * tick: open one in product details, delete several, or email them to a friend. onCreate either
 * sends the user to login or starts GetWishlist, whose result fills WishlistAdapter. Each row's
 * checkbox writes its state onto the product object, and the three action handlers walk
 * adapter.wishlistProducts to collect the flagged items. Emailing runs in two steps:
 * displayEmailOption stores the chosen ids in selectedProductIds, and then either its Send button
 * or the contact picker's result starts EmailWishlist. Login and the other screens report back
 * through onActivityResult, where result code 2 triggers a fresh fetch.
 */
package com.evvirel.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
import com.evvirel.android.R;
import com.evvirel.application.EvvirelActionBarUtil;
import com.evvirel.application.EvvirelApplication;
import com.evvirel.bean.EvvirelProduct;
import com.evvirel.constants.EvvirelConstants;
import com.evvirel.util.EvvirelUtilities;
import com.evvirel.util.ValidatorUtils;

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
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EvvirelWishlistActivity extends ActionBarActivity{

	public static final String TAG = "EvvirelWishlistActivity";
	
	/**
	 * The adapter's list is the single copy of the wishlist; the action handlers read and change
	 * it directly rather than keeping their own lists.
	 */
	private WishlistAdapter adapter;
	private EvvirelApplication application;
	private ListView mListView;
	private Typeface rupeeTypeface;
	ProgressBar loadingProgress;
	/**
	 * Set only when an email request starts; onEmailedWishList shows its result toast only while
	 * this is non-null.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Holds the "emails" extra returned by the contact picker, which is sent as the cid form
	 * field.
	 */
	private String selectedContacts = "";
	/**
	 * Comma-joined product ids of the current selection, written by the delete confirmation and by
	 * displayEmailOption; the contact-picker path reads the value stored when the email dialog was
	 * opened.
	 */
	private String selectedProductIds = "";
	private EvvirelActionBarUtil actionUtil = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wishlist);
		
		init();

		// With no token the list stays empty here; it is fetched later in onActivityResult, and
		// only if the login screen returns result code 2.
		if(application.getEldAuthToken().isEmpty()){
			Intent loginIntent = new Intent(this, EvvirelLoginActivity.class);
			loginIntent.putExtra("action", "login");
			startActivityForResult(loginIntent, 0);  
		}else{
			//check for internet connection
			if(EvvirelUtilities.isOnline(this)){
				GetWishlist gwl = new GetWishlist();
				gwl.execute(application.getEldCustId(), application.getEldAuthToken());
			}else{
				Toast.makeText(this, this.getString(R.string.network_unavailable), Toast.LENGTH_LONG).show();
			}
		}
		
		// The adapter is attached before any data arrives, so the list shows nothing until
		// onFetchedWishlist hands it the products.
		setListAdapter(adapter);
		
		// The three button handlers are wired whether or not the user is logged in yet; with no
		// data they find no selection and only show their prompt dialogs.
		moveToCart();
		
		removeFromWishlist();
			
		emailToFriend();
		

	}
	
	/**
	 * Looks up the list view once and caches it, the way ListActivity resolves android.R.id.list,
	 * so the layout must contain a ListView with that id.
	 */
	protected ListView getListView() {
        if (mListView == null) {
            mListView = (ListView) findViewById(android.R.id.list);
        }
        return mListView;
    }
	
	protected void setListAdapter(ListAdapter adapter) {
        getListView().setAdapter(adapter);
    }


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}



	/**
	 * Must run first in onCreate, because the login check, the fetch and setListAdapter all use
	 * application and adapter.
	 */
	private void init() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setLogo(R.drawable.gz_logo);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		
		loadingProgress = (ProgressBar) findViewById(R.id.loading);
		application = (EvvirelApplication) getApplication();
		// Loaded once and shared by every row's price symbol, rather than being read from the
		// assets on each getView call.
		rupeeTypeface = Typeface.createFromAsset(getAssets(), "fonts/Rupee.ttf");
		
		adapter = new WishlistAdapter(this);
	}


	/**
	 * Takes the user id as params[0] and the token as params[1]. Any failure on the way (network,
	 * HTTP status, bad JSON, or a status other than success) returns an empty list instead of an
	 * error, so the screen just shows no items.
	 */
	private class GetWishlist extends AsyncTask<String, Void, ArrayList<EvvirelProduct>>{

		@Override
		protected ArrayList<EvvirelProduct> doInBackground(String... params) {
			ArrayList<EvvirelProduct> evvirelProducts = new ArrayList<EvvirelProduct>();

			String url = EvvirelConstants.SERVER_URL + "gifts/api.php"+"?method=getWishlist&userid="+params[0]+"&token="+params[1];
			HttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet(url);
			// The token is masked in the log, while the rest of the URL stays readable.
			Log.d(TAG, "URL: " + url.replace("&token=" + params[1], "&token=***"));
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			String responseBody;
			try {
				// BasicResponseHandler throws for HTTP statuses of 300 and above; the catch below
				// turns that into an empty result.
				responseBody = client.execute(get, responseHandler);
				Log.d(TAG, "RAW RESPONSE: " + responseBody);
				if(responseBody == null)
					return evvirelProducts;
			} catch (Exception ex) {
				ex.printStackTrace();
				return evvirelProducts;
			}

			JSONObject jsonObject = null;
			try{
				jsonObject = new JSONObject(responseBody);
			}catch(JSONException je){
				return evvirelProducts;
			}

			JSONArray results = new JSONArray();
			try{
				// Expects a body like {"status":"success","results":[...]}. A missing key, or
				// results that are not an array (the cast throws), lands in the catch and gives an
				// empty list.
				if(jsonObject.get("status").equals("success")){
					results = (JSONArray) jsonObject.get("results");
				}else{
					return evvirelProducts;
				}
			}catch(Exception ex){
				return evvirelProducts;
			}

			// Each entry is parsed on its own: if one of three entries lacks products_price, it is
			// logged and skipped and the other two are still returned.
			for (int i = 0; i < results.length(); i++) {
				try {
					JSONObject jObj = results.getJSONObject(i);
					String id = jObj.getString("products_id");
					String categId = jObj.getString("product_category_id");
					String title = jObj.getString("products_name");
					String image = jObj.getString("products_image");
					Double price = jObj.getDouble("products_price");
					EvvirelProduct evvirelProduct = new EvvirelProduct(id, title, image, price);
					evvirelProduct.setProductCategoryId(categId);
					evvirelProducts.add(evvirelProduct);
				} catch (Exception ex) {
					Log.d(TAG, "Exception parsing: " + ex.getMessage());
				}
			}

			return evvirelProducts;
		}
		
		@Override
		protected void onPostExecute(ArrayList<EvvirelProduct> evvirelProducts){
			// Runs on the UI thread, so the spinner can be hidden and the adapter updated here
			// directly.
			loadingProgress.setVisibility(View.GONE);
			onFetchedWishlist(evvirelProducts);
		}
	}



	/**
	 * Selection state lives on each EvvirelProduct through setIsSelected, not in the row views, so
	 * ticks survive scrolling and rows being rebuilt.
	 */
	private class WishlistAdapter extends BaseAdapter{

		ArrayList<EvvirelProduct> wishlistProducts = new ArrayList<EvvirelProduct>();

		private LayoutInflater mLayoutInflater= null;

		public WishlistAdapter (Context context) {
			mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(final int position, View wishlistView, ViewGroup parent) {
			final EvvirelProduct ep = wishlistProducts.get(position);
			// A new row is inflated on every call and the recycled view is ignored, so each row
			// gets fresh listeners bound to its own product.
			View view = mLayoutInflater.inflate(R.layout.wishlist_row, null);

			TextView vProductTitle = (TextView) view.findViewById(R.id.productName);
			vProductTitle.setText(ep.getProductTitle());

			TextView vRupeeSymbol = (TextView) view.findViewById(R.id.rupee_symbol);
			vRupeeSymbol.setTypeface(rupeeTypeface);
			vRupeeSymbol.setText("`"+" ");

			TextView vProductPrice = (TextView) view.findViewById(R.id.productPrice);
			// The price is rounded to a whole number, so 499.5 shows as 500 and 499.4 as 499.
			vProductPrice.setText(""+Math.round(ep.getProductPrice()));

			// A non-empty category id must be numeric for parseInt; for category 30 the price and
			// its symbol are hidden but still take up their space.
			if(!ep.getProductCategoryId().isEmpty() && Integer.parseInt(ep.getProductCategoryId()) == 30){
				vRupeeSymbol.setVisibility(View.INVISIBLE);
				vProductPrice.setVisibility(View.INVISIBLE);
			}

			if(!ep.getProductImage().isEmpty()){
				ImageView vProductImage = (ImageView) view.findViewById(R.id.productImage);
				Log.d(TAG, "image nm="+ep.getProductImage());
				String imageUrl;
				// Thumbnail variant: "name.ext" becomes "namev.ext", the extension being after the last dot
				String imageNames[] = ep.getProductImage().split("\\.(?=[^.]*$)");
				String part1 = imageNames[0]+"v";
				// Because the split is at the last dot only, "ring.large.jpg" gives
				// "ring.largev.jpg", while a name with no dot such as "ring" has no extension part
				// and becomes "ringv".
				String part2 = imageNames.length > 1 ? "."+imageNames[1] : "";
				String newImageName = part1+part2;
				imageUrl = EvvirelConstants.SERVER_URL + "gifts/images/"+newImageName;
				UrlImageViewHelper.setUrlDrawable(vProductImage, imageUrl);
			}
			
			CheckBox wishlistItemCheckBox = (CheckBox) view.findViewById(R.id.wishlistItemCheckBox);
			
			// The checked state is set before any listener is attached, so restoring it here
			// cannot fire the listener below.
			if(ep.getIsSelected()){
				wishlistItemCheckBox.setChecked(true);
			}else{
				wishlistItemCheckBox.setChecked(false);
			}
			
			wishlistItemCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			      @Override
			      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			    	  if(isChecked){
			    		  ep.setIsSelected(true);
			    	  }else{
			    		  ep.setIsSelected(false);
			    	  }
			      }
			 });
			
			view.setTag(position);
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int pos = Integer.parseInt(v.getTag().toString());

					// The tapped product is handed over through the application object rather than
					// the intent, and CLEAR_TOP reuses an existing details screen in the back
					// stack.
					application.setSelectedEvvirelProduct(adapter.getItem(pos));
					Intent prodDetailsIntent = new Intent(EvvirelWishlistActivity.this, EvvirelProductDetailsActivity.class);
					prodDetailsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(prodDetailsIntent);
				}
			});

			return view;
		}
		
		/**
		 * Clears every selection and redraws; it runs after an email attempt so the next action
		 * starts from no ticks.
		 */
		public void refresh() {
			Iterator<EvvirelProduct> i = wishlistProducts.iterator();
			while(i.hasNext()){
				EvvirelProduct e = i.next();
				e.setIsSelected(false);
			}
			
			notifyDataSetChanged();
        }

		/**
		 * Replaces the contents in place, so the list object the action handlers iterate stays the
		 * same.
		 */
		public void updateEntries(ArrayList<EvvirelProduct> evvirelProducts) {
			wishlistProducts.clear();
			wishlistProducts.addAll(evvirelProducts);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return wishlistProducts.size();
		}

		@Override
		public EvvirelProduct getItem(int position) {
			return wishlistProducts.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are just positions, so they are not stable once items are removed.
			return position;
		}
	}
	
	/**
	 * Exactly one ticked product is needed: none or more than one shows an information dialog, and
	 * one is taken off the list and opened in product details.
	 */
	private void moveToCart(){
		TextView moveToCart = (TextView) findViewById(R.id.move_to_cart);
		moveToCart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ArrayList<EvvirelProduct> productsToMove = new ArrayList<EvvirelProduct>();
				Iterator<EvvirelProduct> i = adapter.wishlistProducts.iterator();
				while(i.hasNext()){
					EvvirelProduct e = i.next();
					if(e.getIsSelected() == true){
						productsToMove.add(e);
					}
				}
				int selectedProducts = productsToMove.size();
				if(selectedProducts == 0){
					new AlertDialog.Builder(EvvirelWishlistActivity.this)
				    .setTitle(getString(R.string.wishlist_titleinf))
				    .setMessage(getString(R.string.wishlist_select_one))
				    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int id) {
				            dialog.cancel();
				        }
				    })
				    .show();
				}else if(selectedProducts > 0){
						if(selectedProducts == 1){
							int pos = 0;
							// The product is removed from the local list before, and whatever the
							// outcome of, the server call; offline, only a toast appears and the
							// screen still moves on.
							adapter.wishlistProducts.removeAll(productsToMove);
							adapter.notifyDataSetChanged();
							// A single selected product is taken off the wishlist and opened in product details
							if(EvvirelUtilities.isOnline(EvvirelWishlistActivity.this)){
								RemoveItemsFromWistList rifw = new RemoveItemsFromWistList();
								rifw.execute(application.getEldCustId(), application.getEldAuthToken(), productsToMove.get(pos).getProductId());
							}else{
								Toast.makeText(EvvirelWishlistActivity.this, getString(R.string.network_unavailable), Toast.LENGTH_LONG).show();
							}
							application.setSelectedEvvirelProduct(productsToMove.get(pos));
							Intent productdetails = new Intent(EvvirelWishlistActivity.this, EvvirelProductDetailsActivity.class);
							productdetails.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							// The category extra is sent only when the product has a category id;
							// otherwise the details screen gets none.
							if(!productsToMove.get(pos).getProductCategoryId().isEmpty()){
								productdetails.putExtra("selected_categ_id", Integer.parseInt(productsToMove.get(pos).getProductCategoryId()));
							}
							startActivity(productdetails);
							// Finishing here means Back from product details does not come back to
							// this wishlist.
							finish();
						}else if(selectedProducts > 1){
							new AlertDialog.Builder(EvvirelWishlistActivity.this)
						    .setTitle(getString(R.string.wishlist_titleinf))
						    .setMessage(getString(R.string.wishlist_only_one))
						    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
						        @Override
						        public void onClick(DialogInterface dialog, int id) {
						            dialog.cancel();
						        }
						    })
						    .show();
						}
					
				}
			}
		});
	}
	
	/**
	 * Collects ticked products and their ids, each followed by a comma, then asks for confirmation
	 * before deleting anything.
	 */
	private void removeFromWishlist(){
		ImageView removeFromWishlist = (ImageView) findViewById(R.id.remove_from_wishlist);
		removeFromWishlist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				final StringBuilder sb = new StringBuilder();
				final ArrayList<EvvirelProduct> productsToRemove = new ArrayList<EvvirelProduct>();
				Iterator<EvvirelProduct> i = adapter.wishlistProducts.iterator();
		    	while(i.hasNext()){
		    		EvvirelProduct e = i.next();
		    		if(e.getIsSelected() == true){
		    			sb.append(e.getProductId()).append(",");
		    			productsToRemove.add(e);
		    		}
		    	}
		    	if(productsToRemove.size() > 0){
		    		new AlertDialog.Builder(EvvirelWishlistActivity.this)
					    .setTitle("Delete Products")
					    .setMessage("Do you want to delete the products?")
					    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					        @Override
					        public void onClick(DialogInterface dialog, int id) {
					        	// Drops the trailing comma, so ids 12 and 15 collected as "12,15,"
					        	// are sent as "12,15".
					        	if(sb.length() > 0){
					        		sb.deleteCharAt(sb.length()-1);
					        	}
					        	selectedProductIds = sb.toString();
					        	Log.i(TAG, "selected pids="+selectedProductIds);
					        	// As with moving a product, the rows disappear locally as soon as
					        	// the user confirms, before the server answers and even when
					        	// offline.
					        	adapter.wishlistProducts.removeAll(productsToRemove);
								adapter.notifyDataSetChanged();
								if(EvvirelUtilities.isOnline(EvvirelWishlistActivity.this)){
									RemoveItemsFromWistList rifw = new RemoveItemsFromWistList();
									rifw.execute(application.getEldCustId(), application.getEldAuthToken(), selectedProductIds);
								}else{
									Toast.makeText(EvvirelWishlistActivity.this, getString(R.string.network_unavailable), Toast.LENGTH_LONG).show();
								}
					        	
					        }
					     })
					    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					        @Override
					        public void onClick(DialogInterface dialog, int id) {
					            dialog.cancel();
					        }
					    })
					    .show();
		    	}else{
		    		new AlertDialog.Builder(EvvirelWishlistActivity.this)
				    .setTitle("Information")
				    .setMessage("Select the product(s) to proceed.")
				    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int id) {
				            dialog.cancel();
				        }
				    })
				    .show();
		    	}
				
				
			}
		});
	}
	
/**
 * Takes params[0] user id, params[1] token and params[2] the pid value. It returns "success" only
 * when the JSON status field equals "success"; any network, HTTP or parsing error gives "failure".
 */
private class RemoveItemsFromWistList extends AsyncTask<String, Void, String>{
		
		@Override
		protected String doInBackground(String... params) {
			// The pid may be a single id or a comma-separated list, depending on which handler
			// started the task.
			String url = ""+EvvirelConstants.SERVER_URL + "gifts/api.php"+"?method=removeFromWishlist&userid="+params[0]+"&token="+params[1]+"&pid="+params[2];
			HttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet(url);
			
			Log.d(TAG, "URL: " + url.replace("&token=" + params[1], "&token=***"));
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			String responseBody;
			String status = "failure";
			try {
				responseBody = client.execute(get, responseHandler);
				if(responseBody == null)
					return "failure";
			} catch (Exception ex) {
				ex.printStackTrace();
				return "failure";
			}
			
			JSONObject jsonObject = null;
			try{
				jsonObject = new JSONObject(responseBody);
			}catch(JSONException je){
				return status;
			}
			
			try{
				if(jsonObject.get("status").equals("success")){
					status = "success";
				}else{
					status = "failure";
				}
			}catch(Exception ex){
				status = "failure";
			}
			
			return status;
			
		}
	}
	
	/**
	 * Checks only that at least one product is ticked; displayEmailOption then collects the ids
	 * itself.
	 */
	private void emailToFriend(){
		ImageView emailToFriend = (ImageView) findViewById(R.id.email_to_friend);
		emailToFriend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ArrayList<EvvirelProduct> productsToMail = new ArrayList<EvvirelProduct>();
				Iterator<EvvirelProduct> i = adapter.wishlistProducts.iterator();
				while(i.hasNext()){
					EvvirelProduct e = i.next();
					if(e.getIsSelected() == true){
						productsToMail.add(e);
					}
				}
				if(productsToMail.size() > 0){
					displayEmailOption();
				}else{
					new AlertDialog.Builder(EvvirelWishlistActivity.this)
				    .setTitle(getString(R.string.wishlist_titleinf))
				    .setMessage(getString(R.string.wishlist_select_prods))
				    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int id) {
				            dialog.cancel();
				        }
				    })
				    .show();
				}
			}
		});
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	    // Respond to the action bar's Up/Home button
	    case android.R.id.home:
	        // Up/Home goes to the gift types screen and finishes this one instead of relying on
	        // the back stack.
	        Intent giftTypesIntent = new Intent(this, EvvirelGiftTypesActivity.class);
	        startActivity(giftTypesIntent);
	        finish();
	        return true;
	    
	    }
		return false;
	}
	
	/**
	 * Stores the ticked ids, then shows a dialog where the user either types one address and
	 * sends, or picks contacts, whose result arrives in onActivityResult.
	 */
	public void displayEmailOption(){
		//Get the checked product ids
		selectedProductIds = "";
		StringBuilder sb = new StringBuilder();
		Iterator<EvvirelProduct> i = adapter.wishlistProducts.iterator();
		while(i.hasNext()){
			EvvirelProduct e = i.next();
			if(e.getIsSelected() == true){
				// Every id is followed by a comma, so ids 12 and 15 give "12,15,", and that string
				// is sent as it is.
				sb.append(e.getProductId()).append(",");
			}
		}
		// Kept in the field because the contact-picker path sends the request later, from
		// onActivityResult.
		selectedProductIds = sb.toString();
		Log.i(TAG, "selected pids="+selectedProductIds);
		
		AlertDialog.Builder emailAlert = new AlertDialog.Builder(this);
		emailAlert.setTitle(this.getString(R.string.wishlist_email_frnd));
		emailAlert.setMessage(this.getString(R.string.wishlist_email_add));
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		emailAlert.setView(input);
		emailAlert.setPositiveButton("Send", new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int whichButton) {
		  dialog.dismiss();
		  // An empty address, or one that fails the pattern, shows a notice instead of sending;
		  // the input dialog is already dismissed, so the user must tap email again.
		  if(input.getText().toString()==null || input.getText().toString().isEmpty() 
				  			|| ValidatorUtils.isValidMailId(input.getText().toString(), "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$") == false){
			  DialogInterface.OnClickListener OKlistener = new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int i) {
						dialog.dismiss();
					}
				};
					
				new AlertDialog.Builder(EvvirelWishlistActivity.this)
				.setPositiveButton("OK",OKlistener)
				.setTitle(EvvirelWishlistActivity.this.getString(R.string.email))
				.setMessage(EvvirelWishlistActivity.this.getString(R.string.wishlist_valid_email))
				.show();
		  }else{
			  String emailaddress = input.getText().toString(); 
			  
			  if(EvvirelUtilities.isOnline(EvvirelWishlistActivity.this)){
					progressDialog = ProgressDialog.show(EvvirelWishlistActivity.this, "", "Emailing...", true);
					EmailWishlist ew = new EmailWishlist();
					// Parameter order is user id, token, cid, pid, email; a typed address goes as
					// email with an empty cid, whereas the contact path sends the reverse.
					ew.execute(application.getEldCustId(), application.getEldAuthToken(), "", selectedProductIds, emailaddress);
				}else{
					Toast.makeText(EvvirelWishlistActivity.this, getString(R.string.network_unavailable), Toast.LENGTH_LONG).show();
				}
			  
		  }
		}});
		emailAlert.setNegativeButton("Pick Contact", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			  Intent recipientPickerIntent = new Intent(EvvirelWishlistActivity.this, EvvirelContactsListingActivity.class);
			  recipientPickerIntent.putExtra("email", true);
			  // Request code 18 pairs with result code 19 and an "emails" extra, which
			  // onActivityResult checks for.
			  startActivityForResult(recipientPickerIntent, 18);
			}});
		
		emailAlert.show();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Only this exact request and result pair sends email; any other request that returns
    	// result code 2, such as login started with code 0, reloads the list.
    	if (requestCode == 18 && resultCode == 19) {
    		Bundle bundle = data.getExtras();
        	selectedContacts = bundle.getString("emails");
        	Log.i(TAG, "act result emails="+selectedContacts);
        	// If no contacts were picked, nothing is sent and no progress dialog appears.
        	if(!selectedContacts.isEmpty()){
        		Log.d(TAG, "GOT EMAILS: " + selectedContacts);
                if(EvvirelUtilities.isOnline(EvvirelWishlistActivity.this)){
                	progressDialog = ProgressDialog.show(EvvirelWishlistActivity.this, "", "Emailing...", true);
                	EmailWishlist ew = new EmailWishlist();
                	ew.execute(application.getEldCustId(), application.getEldAuthToken(), selectedContacts, selectedProductIds, "");
                }else{
                	Toast.makeText(this, getString(R.string.network_unavailable), Toast.LENGTH_LONG).show();
                }
        	}
    	}else if(resultCode == 2){
    		GetWishlist gwl = new GetWishlist();
    		gwl.execute(application.getEldCustId(), application.getEldAuthToken());
    	}
    	
    }
	
	public void onFetchedWishlist(ArrayList<EvvirelProduct> evvirelProducts) {
    	adapter.updateEntries(evvirelProducts);
    }
	
	public void onEmailedWishList(String status){
		// Once set, progressDialog is never cleared, so after the first email every later call
		// also shows a toast; the selections are cleared in every case.
		if(progressDialog != null){
			progressDialog.dismiss();
			String msg;
			if(status.equals("success")){
				msg = getString(R.string.wishlist_email_success);
			}else{
				msg = getString(R.string.wishlist_email_failure);
			}
			Toast.makeText(getApplicationContext(), msg , Toast.LENGTH_LONG).show();
		}
		adapter.refresh();
	}
	
	/**
	 * Posts the request as a URL-encoded form. params are user id, token, cid, pid and email, in
	 * that order; the result reaches onEmailedWishList on the UI thread.
	 */
	private class EmailWishlist extends AsyncTask<String, Void, String>{

		@Override
		protected String doInBackground(String... params) {
			String url = ""+EvvirelConstants.SERVER_URL + "gifts/api.php";
			
			DefaultHttpClient httpclient = new DefaultHttpClient();
	        HttpPost httppost = new HttpPost(url); 
	        String responseBody = null;
	        
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("method", "emailWishlistItems"));
			nameValuePairs.add(new BasicNameValuePair("userid", params[0]));
			nameValuePairs.add(new BasicNameValuePair("token", params[1]));
			nameValuePairs.add(new BasicNameValuePair("cid", params[2]));
			nameValuePairs.add(new BasicNameValuePair("pid", params[3]));
			nameValuePairs.add(new BasicNameValuePair("email", params[4]));
			
			Log.e(TAG, "pid="+params[3]);
			Log.e(TAG, "email="+params[4]);
			Log.e(TAG, "cid="+params[2]);
			
			try {
				// If encoding fails, the error is only logged and the request goes out without a
				// form body.
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
	        BasicResponseHandler responseHandler = new BasicResponseHandler();
	    	try {
				// On a protocol or IO error, or an HTTP status of 300 or above, responseBody stays
				// null and the result is "failure".
				responseBody = httpclient.execute(httppost, responseHandler);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			String status = "failure";
			if(responseBody == null){
				status = "failure";
			}else{
				Log.d(TAG, "RAW RESPONSE: " + responseBody);
				
			
				JSONObject jsonObject = null;
				try{
					jsonObject = new JSONObject(responseBody);
					
					// getString throws if status is missing, which the catch also maps to
					// "failure".
					if(jsonObject.getString("status").equals("success")){
							status = "success";
					}else{
							status = "failure";
					}
					
				}catch(JSONException je){
					je.printStackTrace();
					status = "failure";
				}
			}
			return status;
		}
		
		@Override
		protected void onPostExecute(String status){
			onEmailedWishList(status);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reports the app install through the Facebook SDK on every resume, using the app id from
		// string resources.
		Settings.publishInstallAsync(getApplicationContext(), getString(R.string.app_id));
	}
	
}
