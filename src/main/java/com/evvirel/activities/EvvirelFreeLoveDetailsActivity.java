/*
 * Shows the free items of one category, given as a string extra, and lets the user add one to the
 * shared cart. onCreate starts GetFreeLoveProductsAsynTask, which GETs the product list with the
 * stored customer id and token. It turns each JSON entry into either a subcategory header or a
 * product. onProductsFetched hands the result to FreeLoveItemsAdapter, which draws headers and
 * products differently in the same ListView. Tapping a product opens a full-screen popup. Adding
 * an item, from a row or from the popup, puts quantity 1 in the application cart, refreshes the
 * action-bar cart count and finishes the activity. The application object supplies the
 * credentials, the cart and the menu manager.
 */
package com.evvirel.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.facebook.Settings;
import com.evvirel.android.R;
import com.evvirel.application.EvvirelActionBarUtil;
import com.evvirel.application.EvvirelApplication;
import com.evvirel.application.EvvirelMenuManager;
import com.evvirel.bean.EvvirelProduct;
import com.evvirel.constants.EvvirelConstants;

import java.util.ArrayList;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EvvirelFreeLoveDetailsActivity extends ActionBarActivity {
	
	
	public static final String TAG = "EvvirelFreeLoveDetailsActivity";
	
	/**
	 * Copied from the application object in onCreate and sent as the userid and token query
	 * parameters.
	 */
	private String custId = "";
	private String custAuthToken = "";
	private ProgressBar pb = null;
	/**
	 * Accumulates fetched products; the adapter is given this same list through upDateEntries.
	 */
	private ArrayList<EvvirelProduct> evvirelProducts= new ArrayList<EvvirelProduct>();
	private FreeLoveItemsAdapter fla;
	/**
	 * Stays 0 when the intent has no usable "freelovecatid" extra; for example "12" becomes 12.
	 */
	private int selectedCategoryId = 0;
	private EvvirelMenuManager emm = null;
	private EvvirelApplication application;
	/**
	 * Keeps the most recently shown popup so its button handlers can dismiss it.
	 */
	private PopupWindow freeLovePopup;
	/**
	 * Assigned in onCreateOptionsMenu; onResume skips the count refresh while it is still null.
	 */
	private MenuItem cartMenuItem;
	 private MenuItem searchMenuItem;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_free_love_details);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		application=(EvvirelApplication)getApplication();        
        custId=application.getEldCustId();
		custAuthToken=application.getEldAuthToken();
		
		emm = application.getEvvirelMenuManager();
		// The menu manager comes from the application object and is shared, so it is pointed at
		// this activity here and again in onResume.
		emm.setContext(this);
		
		this.pb = (ProgressBar)this.findViewById(R.id.freeloveproductProgressBar);
		
		if(getIntent().hasExtra("freelovecatid") && !getIntent().getExtras().getString("freelovecatid").isEmpty())
		{
			selectedCategoryId = Integer.parseInt(getIntent().getExtras().getString("freelovecatid"));
		}
		
		ListView freeLoveList =  (ListView) findViewById(R.id.freeLoveList);
		fla = new FreeLoveItemsAdapter(EvvirelFreeLoveDetailsActivity.this);
		freeLoveList.setAdapter(fla);
		
		
		
		// The category id is passed by constructor because the task ignores its varargs.
		GetFreeLoveProductsAsynTask flp = new GetFreeLoveProductsAsynTask(selectedCategoryId);
		flp.execute();
		
		// The bar is hidden again in onProductsFetched on both success and failure.
		this.pb.setVisibility(View.VISIBLE);
		
	}
	private class GetFreeLoveProductsAsynTask extends AsyncTask<String, Void, Boolean> 
	{
		/**
		 * A separate list owned by the task; it reaches the activity only through
		 * onProductsFetched.
		 */
		private ArrayList<EvvirelProduct> evvirelProducts = new ArrayList<EvvirelProduct>();
		private int selectedCategoryId = 0;
		
		public GetFreeLoveProductsAsynTask(int id)
		{
		  selectedCategoryId = id;
		}
		
		protected Boolean doInBackground(String... params) 
		{
			// Requests page 0 with empty searchtext and tag and popularity=-1, filtered only by
			// category and user.
			String url = EvvirelConstants.SERVER_URL + "gifts/shop_api.php?method=getProducts&catid="+selectedCategoryId+"&page=0&searchtext=&tag=&userid="+custId+"&token="+custAuthToken+"&popularity=-1";		
			HttpClient client = new DefaultHttpClient();
			HttpGet hg =new HttpGet(url);
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			String responseBody;
			try 
			{
				// Non-2xx replies throw inside the handler, and any exception here makes the task
				// report false.
				responseBody = client.execute(hg, responseHandler);
				if(responseBody==null)
					return false;
			} 
			catch (Exception ex) 
			{
				ex.printStackTrace();
				return false;
			}
			JSONObject jsonObject = null;
			try 
			{
				jsonObject = new JSONObject(responseBody);
			} 
			catch (JSONException ex)
			{
				return false;
			}
			try 
			{
				// A non-string status throws a ClassCastException, which the outer catch turns
				// into false.
				String status = (String) jsonObject.get("status");
				
				if(status.equals("success"))
				{
					// A success reply without "data" still returns true with an empty list, so no
					// failure toast appears.
					if (jsonObject.has("data")) 
					{
		
						JSONArray ChildList = jsonObject.getJSONArray("data");
						int len =ChildList.length();
		
						JSONObject jObj =null;
						
						for (int k=0;k <len;k++)
						{
							try
							{
								jObj = ChildList.getJSONObject(k);
								// Entries of type "subcat" become header items whose id is the
								// literal "subcat", with an empty image and price 0. Other types
								// are skipped, and an entry missing a required field is dropped
								// silently by the inner catch.
								if(jObj.getString("type").equals("subcat"))
								{
									
									String title=jObj.getString("title");
									String image="";
									Double price=0.00;
									
									EvvirelProduct ep = new EvvirelProduct("subcat",title,image,price);
									
									evvirelProducts.add(ep);
								}else if(jObj.getString("type").equals("product"))
								{
									String id=jObj.getString("id");
									String title=jObj.getString("title");
									// optString yields an empty string when the key is absent,
									// which makes the adapter show a placeholder image.
									String image=jObj.optString("products_image");
									Double price=0.00;
									String description=jObj.getString("desc");
									// Price is fixed at 0 for both kinds of entry; only is_free is
									// read from the reply.
									int isfree=jObj.getInt("is_free");
									EvvirelProduct ep = new EvvirelProduct(id,title,image,price);
									ep.setProductDescription(description);
									ep.setIs_free(isfree);
									evvirelProducts.add(ep);
								}
							}
							catch(Exception ex)
							{
							}
						}
					}
				}
				else
				{
					return false;
				}
			}	
			catch (Exception e) 
			{
				return false;
			} 
			return true;
		}

		@Override
		protected void onPostExecute(Boolean status) {
			if(EvvirelFreeLoveDetailsActivity.this!=null)
			{
				onProductsFetched(status,evvirelProducts);
			}
		}
	
	}
	/**
	 * Row adapter over a list that upDateEntries replaces wholesale; headers and products share
	 * one row layout and are told apart by an id equal to "subcat".
	 */
	private class FreeLoveItemsAdapter extends BaseAdapter
	{
		private ArrayList<EvvirelProduct> evvirelProducts =new  ArrayList<EvvirelProduct>();
		private Activity activity;
		
		public FreeLoveItemsAdapter(Activity a)
		{
			activity = a;
		}
		@Override
		public View getView(final int position, View freeLoveItemView, ViewGroup parent) 
		{
			final EvvirelProduct product = evvirelProducts.get(position);
			// Every row drawn overwrites the application's selected product, so it ends up as the
			// last row rendered, not the one tapped.
			application.setSelectedEvvirelProduct(product);
			LayoutInflater mInflater = activity.getLayoutInflater();
			// Recycled rows are reused as they are, so each branch below must reset any property
			// the other branch changes.
			if (freeLoveItemView == null)
				freeLoveItemView = mInflater.inflate(R.layout.free_love_item_list, null);
			
			
			final TextView vProductTitle = (TextView)freeLoveItemView.findViewById(R.id.product_name);
			vProductTitle.setText(product.getProductTitle());
			final TextView vProductDescription = (TextView)freeLoveItemView.findViewById(R.id.product_description);
			final StringBuilder sb;
			// Descriptions over 20 characters are cut to the first 20 plus a tab and "....". A
			// 26-letter alphabet shows "abcdefghijklmnopqrst\t....", "Nice gift" shows "Nice
			// gift\t....", and an empty description shows nothing.
			if(product.getProductDescription().length()>20)
			{
				sb = new StringBuilder(new StringBuffer(product.getProductDescription()).substring(0,20).toString()).append("\t....");
			}else if(product.getProductDescription().isEmpty()){
				sb = new StringBuilder("");
			}else
				sb = new StringBuilder(product.getProductDescription()).append("\t....");
			vProductDescription.setText(sb.toString());
			final TextView vAddToCart = (TextView)freeLoveItemView.findViewById(R.id.add);
				// The row position is stored as the tag so the shared click handler can look up
				// the product.
				vAddToCart.setTag(position);
	
				//set product image
				ImageView vProductImage= (ImageView)freeLoveItemView.findViewById(R.id.free_love_product_image);
				if(!product.getProductImage().isEmpty())
					{
						// The image name gets "v" inserted before its first dot. "rose.jpg"
						// becomes "rosev.jpg", "rose" becomes "rosev", and "a.b.jpg" becomes
						// "av.b" because only the first two parts are kept.
						String[] imageNames=product.getProductImage().split("\\.");
						String part1=imageNames[0]+"v";
						String part2=imageNames.length > 1 ? "." + imageNames[1] : "";
						String newImageName=part1 + part2;
						 String imageUrl = EvvirelConstants.SERVER_URL + "gifts/images/"+newImageName;
						 UrlImageViewHelper.setUrlDrawable(vProductImage,imageUrl);
				    }
				else
				       vProductImage.setImageResource(R.drawable.swap);
				// Header rows hide their image, description and add button, take a tinted
				// background and larger teal title, and are made non-clickable.
				if(product.getProductId().equals("subcat"))
				{
					vProductDescription.setVisibility(View.GONE);
					vProductImage.setVisibility(View.GONE);
					vAddToCart.setVisibility(View.GONE);
					freeLoveItemView.setBackgroundColor(Color.parseColor("#f2efeb"));
					vProductTitle.setTextSize(16);
					vProductTitle.setTextColor(Color.parseColor("#0090AA"));
					freeLoveItemView.setClickable(false);
					
				}
				else
				{
					// Restores everything the header branch changes, for the case where this view
					// was last used as a header.
					vProductDescription.setVisibility(View.VISIBLE);
					vProductImage.setVisibility(View.VISIBLE);
					vAddToCart.setVisibility(View.VISIBLE);
					freeLoveItemView.setBackgroundDrawable(null);
					vProductTitle.setTextSize(14);
					vProductTitle.setTextColor(getResources().getColor(R.color.darkgrey));
					freeLoveItemView.setTag(position); 
					freeLoveItemView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							int pos = Integer.valueOf(v.getTag().toString());
							EvvirelProduct ep  = evvirelProducts.get(pos);
							showDetailsPopup(ep);
						}
					});
				}
			
				vAddToCart.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Adds quantity 1 of the row's product, updates the cart count in the
						// action bar and closes the activity.
						int pos = Integer.valueOf(v.getTag().toString());
						EvvirelProduct ep = evvirelProducts.get(pos);
						ep.setProductQuantity(1);
						application.getEvvirelCart().addProduct(ep);
						TextView cartTextView = (TextView) MenuItemCompat.getActionView(cartMenuItem).findViewById(
								R.id.cartMenu);
						cartTextView.setText(String.valueOf(application
								.getEvvirelCart().getQuantity()));
						Toast.makeText(getApplicationContext(), getString(R.string.clonedoll_prdadded_toast),Toast.LENGTH_LONG).show();
						finish();
					}
				});
				// Set again for every row, so header rows also carry their position as a tag.
				freeLoveItemView.setTag(position);
				return freeLoveItemView;
		}
		
		/**
		 * Replaces the list reference rather than copying it, then redraws.
		 */
		public void upDateEntries(ArrayList<EvvirelProduct> eps) {
			this.evvirelProducts = eps;
			notifyDataSetChanged();
		}
		@Override
		public int getCount() 
		{
			return this.evvirelProducts.size();
		}
		@Override
		public Object getItem(int position) 
		{
			return this.evvirelProducts.get(position);
		}
		@Override
		public long getItemId(int position) 
		{
			// Row ids are plain positions, so they change whenever the list changes.
			return position;
		}


}
	
	@Override
	public void onResume() {
		super.onResume();
		Settings.publishInstallAsync(this.getApplicationContext(), getString(R.string.app_id));
		// Re-points the shared menu manager, which another activity may have taken over while this
		// one was paused.
		emm.setContext(EvvirelFreeLoveDetailsActivity.this);
		// Refreshes the cart count, which may have changed on the cart screen.
		if (cartMenuItem != null && application!=null) 
    	{
    		TextView cartTextView = (TextView) MenuItemCompat.getActionView(cartMenuItem).findViewById(
    				R.id.cartMenu);
    		cartTextView.setText(String.valueOf(application
    					.getEvvirelCart().getQuantity()));
    	}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_home, menu);
		cartMenuItem = menu.findItem(R.id.cart);
        EvvirelActionBarUtil actionUtil  = new EvvirelActionBarUtil(EvvirelFreeLoveDetailsActivity.this);
        actionUtil.init();
        // Builds the action bar menu with the current cart quantity, so the count is right from
        // the first draw.
        actionUtil.setActionMenu(menu, true, false, application.getEvvirelCart().getQuantity(),"");
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	
		boolean upPressed = true;
		switch (item.getItemId()) 
		{
		case android.R.id.home:
			// Up opens the home screen explicitly and finishes this activity.
			Intent homeIntent= new Intent(EvvirelFreeLoveDetailsActivity.this,EvvirelHomeActivity.class);
			startActivity(homeIntent);
			finish();
			break;
		case R.id.cart:
			showCart();
			break;
		case R.id.options:
			emm.displayOptions();
			break;
		default:
			upPressed = false;
		}
		return upPressed;
	}
	/**
	 * Opens the cart screen without finishing this one, so back returns here.
	 */
	public void showCart() 
	{
		Intent cart = new Intent(EvvirelFreeLoveDetailsActivity.this,EvvirelViewCartActivity.class);
		startActivity(cart);
	}
	
	/**
	 * Builds a focusable popup the size of the whole display, using getSize on API 13 and later
	 * and the older getWidth/getHeight below that.
	 */
	public void showDetailsPopup(final EvvirelProduct ep)
    {
    	LayoutInflater inflater =(LayoutInflater) getSystemService( LAYOUT_INFLATER_SERVICE );
    	View freeLovePopupView = inflater.inflate( R.layout.free_love_details_popup, null, false);
    	Display display = getWindowManager().getDefaultDisplay();
    	Point size = new Point();
    	int width = 0;
    	int height = 0;
    	if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR2)
    	{
    		display.getSize(size);
    		width = size.x;
    		height = size.y;
    	}
    	else
    	{
    		width = display.getWidth();
        	height = display.getHeight(); 
    	}
    	freeLovePopup = new PopupWindow(freeLovePopupView,width, height,true);
    	// A non-null background lets the focusable popup be dismissed with back or an outside
    	// touch.
    	freeLovePopup.setBackgroundDrawable(new BitmapDrawable());
    	freeLovePopup.setAnimationStyle(R.style.AnimationPopup);
    	// Sets the blur flag on the activity window itself, not on the popup.
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);   
    	freeLovePopup.showAtLocation(freeLovePopupView, Gravity.CENTER, 0, 0);
		final ImageView vProductImage = (ImageView)freeLovePopupView.findViewById(R.id.product_image);
		final TextView vProductName = (TextView)freeLovePopupView.findViewById(R.id.product_name);
		final TextView vProductDescription = (TextView)freeLovePopupView.findViewById(R.id.product_description);
		final TextView vAddToCart = (TextView)freeLovePopupView.findViewById(R.id.add);
		final TextView vCancel = (TextView)freeLovePopupView.findViewById(R.id.cancel);
		
		if(!ep.getProductImage().isEmpty())
		{
			// Same image-name rewrite as the list rows, but with a contact-picture placeholder
			// instead.
			String[] imageNames=ep.getProductImage().split("\\.");
			String part1=imageNames[0]+"v";
			String part2=imageNames.length > 1 ? "." + imageNames[1] : "";
			String newImageName=part1 + part2;
			 String imageUrl = EvvirelConstants.SERVER_URL + "gifts/images/"+newImageName;
			 UrlImageViewHelper.setUrlDrawable(vProductImage,imageUrl);
		}else
			vProductImage.setImageResource(R.drawable.ic_contact_picture);
		vProductName.setText(ep.getProductTitle());
		vProductDescription.setText(ep.getProductDescription());
		
		vAddToCart.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same cart update as the row's add button, plus closing the popup before the
				// activity finishes.
				ep.setProductQuantity(1);
				application.getEvvirelCart().addProduct(ep);
				TextView cartTextView = (TextView) MenuItemCompat.getActionView(
						cartMenuItem).findViewById(R.id.cartMenu);
				cartTextView.setText(String.valueOf(application.getEvvirelCart()
						.getQuantity()));
				Toast.makeText(getApplicationContext(), getString(R.string.clonedoll_prdadded_toast),Toast.LENGTH_LONG).show();
				freeLovePopup.dismiss();
				finish();
			}
		});
		
		vCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only closes the popup; the list stays open.
				freeLovePopup.dismiss();
			}
		});
		
    }
	
	/**
	 * Appends the fetched items to the existing list, then hands that list to the adapter; on
	 * failure only a toast is shown and the list is left as it was.
	 */
	public void onProductsFetched(boolean status,ArrayList<EvvirelProduct> eps)
	{	
		if(status)
		{
			this.evvirelProducts.addAll(eps);
			this.fla.upDateEntries(this.evvirelProducts);
			this.pb.setVisibility(View.GONE);
		} else
				{
					this.pb.setVisibility(View.GONE);
					Toast.makeText(this, getString(R.string.no_prd_diaplay),Toast.LENGTH_LONG).show();
				}
	}

}
