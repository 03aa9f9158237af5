/*
 * Shows the user's upcoming birthdays fetched from the Evvirel server, lets them narrow the list
 * by name prefix, and makes a tapped contact the cart recipient before opening the product
 * listing. onCreate decides from the menu manager whether Facebook birthdays are requested, then,
 * if online, starts FetchBirthdaysAsyncTask with the customer id and token. The task builds the
 * URL, GETs and parses the JSON into EvvirelContact objects, and onPostExecute passes them to
 * displayUpcomingBirthdays, which hides the updating layout and loads them into BirthdaysAdapter.
 * The adapter keeps the shown list and the full fetched list; the search box filters the first and
 * restores from the second.
 */
package com.evvirel.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.facebook.Settings;
import com.evvirel.android.R;
import com.evvirel.application.EvvirelActionBarUtil;
import com.evvirel.application.EvvirelApplication;
import com.evvirel.application.EvvirelMenuManager;
import com.evvirel.bean.EvvirelContact;
import com.evvirel.constants.EvvirelConstants;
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

public class EvvirelBirthdayListingActivity extends ActionBarActivity {

	/**
	 * Tag for every Log call in this activity and its inner task.
	 */
	public static final String TAG = "EvvirelBirthdayListingActivity";
	
	private EvvirelApplication application;
	private EvvirelMenuManager emm;
	private FetchBirthdaysAsyncTask fbdAsyncTask;
	private ListView mListView;
	private BirthdaysAdapter adapter;
	/**
	 * Becomes true only when at least one network is connected and Facebook is among them; handed
	 * to the task to pick fb=on or fb=off.
	 */
	private Boolean isFbOn = false;
	private EditText inputSearch;
	private LinearLayout updatingLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_birthday_listing);

		getSupportActionBar().setDisplayShowTitleEnabled(false);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		updatingLayout = (LinearLayout) findViewById(R.id.updatingLayout);

		// so we can share information across different activities
      	application = (EvvirelApplication)getApplication();
      	
		// Create an instance of the menu manager for this activity
      	emm = application.getEvvirelMenuManager();
      	
      	String connectedNetworks = emm.getConnectedNetworksAsQuotedString();
		// An empty string means no network is selected; a toast is shown and isFbOn stays false,
		// but the fetch below still runs when online.
		if (connectedNetworks.isEmpty()){
			// if there were no selected networks, show a message
			makeToast(getString(R.string.selectmenu_toast));
		}
		// check to see if the user wants to be shown birthdays on facebook
		else if (emm.isFacebookConnected()) {
			isFbOn = true;
		}

		// Created before the online check, so the search filter has an adapter to work on even
		// when no fetch starts.
		adapter = new BirthdaysAdapter(this);
		if (EvvirelUtilities.isOnline(getApplicationContext())) {
			fbdAsyncTask = new FetchBirthdaysAsyncTask(isFbOn);
	        // Argument order matters: doInBackground reads params[0] as the customer id and
	        // params[1] as the token.
	        fbdAsyncTask.execute(application.getEldCustId(), application.getEldAuthToken());
	        	// Going through setListAdapter also runs getListView, which attaches the row click
	        	// listener.
	        	this.setListAdapter(adapter);
	        } else {
	        	makeToast(getString(R.string.net_unavble_toast));
	        }
	    
		inputSearch = (EditText) findViewById(R.id.inputSearch);
		setupFilter();
	}

	/**
	 * Looks up the list and attaches the click listener only on the first call; later calls return
	 * the cached view.
	 */
	public ListView getListView() {
		if (mListView == null) {
			mListView = (ListView) findViewById(android.R.id.list);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Position indexes the adapter's current, possibly filtered, list, so the
					// contact matches the tapped row.
					EvvirelContact contact = adapter.getItem(position);
					application.getEvvirelCart().setRecipient(contact);

					Intent prodListIntent = new Intent(EvvirelBirthdayListingActivity.this, EvvirelProductListingActivity.class);
					startActivity(prodListIntent);
					finish();
				}

			});
		}
		return mListView;
	}

	public void setListAdapter(ListAdapter adapter) {
		getListView().setAdapter(adapter);
	}

	public void setupFilter() {
		inputSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence cs, int start, int before,
					int count) {
				// Fewer characters than before means text was deleted; filtering narrows from the
				// current list, so it is first reset to the full list, e.g. going from "ann" back
				// to "an" can bring back "andy".
				if (before > count) {

					adapter.resetContacts();

				}

				// Filtering runs on a worker thread and publishResults later swaps the shown list
				// on the UI thread.
				adapter.getFilter().filter(cs);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;

		switch (item.getItemId()) {

		// The up button opens the gift types screen and finishes this activity.
		case android.R.id.home:
			Intent giftTypesIntent = new Intent(this,
					EvvirelGiftTypesActivity.class);
			startActivity(giftTypesIntent);
			finish();
			handled = true;
			break;

		}

		// Only the home item is handled here; other items return false.
		return handled;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_home, menu);

		// Initialize the action bar
		EvvirelActionBarUtil actionUtil = new EvvirelActionBarUtil(this);
		actionUtil.init();
		actionUtil.setActionMenu(menu, true, false, application.getEvvirelCart().getQuantity(), "");
		
		return true;
	}

	private void makeToast(String text) {
		
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}
	   
	public void displayUpcomingBirthdays(ArrayList<EvvirelContact> ebc){
			
			if (adapter != null){
				// change the view and shove the data in
				updatingLayout.setVisibility(View.GONE);
				adapter.upDateEntries(ebc);
			}
	}
	private class FetchBirthdaysAsyncTask extends AsyncTask<String, Void, ArrayList<EvvirelContact>> {
		
		/**
		 * Separate copy of the flag, fixed when the task is constructed.
		 */
		private Boolean isFbOn = false;
		
	    public FetchBirthdaysAsyncTask(Boolean fbStatus) {
	        isFbOn = fbStatus;
	    }
	    
	    @Override
	    protected ArrayList<EvvirelContact> doInBackground(String... params) {
	    	 
	    	 // Every exit below returns this list, empty or partly filled, so onPostExecute never
	    	 // receives null.
	    	 ArrayList<EvvirelContact> ebc = new ArrayList<EvvirelContact>();
	    	 
	    	 String custId = params[0];         
			 String custAuthToken = params[1];
			 String url = "";
			 
			 // Construct the url
			 if (isFbOn) {
	         
				// The two URLs differ only in the fb parameter.
				url = EvvirelConstants.SERVER_URL + "gifts/api.php?method=getAllBirthdays&userid="+custId+"&token="+custAuthToken+"&fb=on&result=all";
			 } else {
				url = EvvirelConstants.SERVER_URL + "gifts/api.php?method=getAllBirthdays&userid="+custId+"&token="+custAuthToken+"&fb=off&result=all";
			 }
			 
			// log the url without the auth token
			Log.d(TAG,"URL: "+url.substring(0, url.indexOf("&token=")));
			 
			HttpClient client = new DefaultHttpClient(); 
			HttpGet get = new HttpGet(url);			
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			String responseBody = null;
			
			// Get the resposne from the server
			try{
				// BasicResponseHandler returns the body as a string and throws for non-2xx
				// statuses, which the catch turns into an empty result.
				responseBody = client.execute(get, responseHandler);
				Log.d(TAG,"RAW RESPONSE: "+responseBody);
				
				if (responseBody == null){
					return ebc;
				}
			} catch (Exception ex) {
				Log.d(TAG,"COUNT NOT GET evvirelProducts: "+ex.getMessage());
				ex.printStackTrace();
				return ebc;
			}
	    	 	
			
			
			// If we made it to here, we were successful in retrieving the response
			JSONObject jsonObject;
			
			try{
				jsonObject = new JSONObject(responseBody);
			} catch (JSONException e) {
				Log.d("SO", "Error parsing data "+e.toString());
				return ebc;
			}
			
			// Check the status of the response
			JSONArray bdays = new JSONArray();
			try{
				// A status other than the string "success" logs the server message and returns an
				// empty list; a missing key throws JSONException, caught below.
				Object status = jsonObject.get("status");		
				
				if(! status.equals("success")) {
					
					Object response_message = jsonObject.get("message");
					Log.d(TAG,"COULD NOT RETRIEVE DATA FROM EVVIREL SERVERS: "+response_message);
					return ebc;
				}
				
				// Retrieve the birthdays
			    bdays = (JSONArray) jsonObject.get("results");
			} catch (Exception ex) {
				Log.d(TAG,"Exception getting result: "+ex.getMessage());
				return ebc;
			}
	    
			for (int i = 0; i < bdays.length(); i += 1) {

				// Each entry has its own try, so a malformed entry is logged and skipped while the
				// rest are kept; type_id, name, type, date and occasion are required, email is
				// optional.
				try{
					JSONObject jObj = bdays.getJSONObject(i);
					String id = jObj.getString("type_id");
					String name = jObj.getString("name");
					String email = "";
					if (jObj.has("email")){
						email = jObj.getString("email");
					}
					String type = jObj.getString("type");
					String date = jObj.getString("date");
					String occasion = jObj.getString("occasion");
					String phone = "";
					// Constructor order is id, name, email, type, date, phone, occasion; phone is
					// always empty here.
					EvvirelContact ec = new EvvirelContact(id, name, email, type, date, phone, occasion);
					ebc.add(ec);

				} catch (Exception e) {
					Log.d(TAG, "Exception parsing: "+e.getMessage());
				}

			}

	    	  return ebc;  
	     }
	     
	     @Override
	    protected void onPostExecute(ArrayList<EvvirelContact> ebc) {
	    	 displayUpcomingBirthdays(ebc);
	    	 // Clearing the field tells onDestroy there is no running task to cancel.
	    	 fbdAsyncTask = null;
	     }

	     @Override
	    protected void onCancelled() {
	    	 fbdAsyncTask = null;
	     }
	}

	private class BirthdaysAdapter extends BaseAdapter {

		private LayoutInflater mLayoutInflater;
		/**
		 * birthdays is what the list shows and filters; originalBirthdays is the full fetched set
		 * used by resetContacts and by an empty search.
		 */
		private ArrayList<EvvirelContact> birthdays = new ArrayList<EvvirelContact>();
		private ArrayList<EvvirelContact> originalBirthdays = new ArrayList<EvvirelContact>();

		public BirthdaysAdapter(Context context) {

			mLayoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void resetContacts() {
			// Assigns the reference, so both fields then point to the same list.
			this.birthdays = originalBirthdays;
		}

		@Override
		public View getView(int position, View contactView, ViewGroup parent) {
			
			EvvirelContact ec = birthdays.get(position);

			// A new row is inflated on every call and contactView is not reused.
			View view = mLayoutInflater.inflate(R.layout.upcoming_birthdays,
					null);

			ImageView vContactPic = (ImageView) view.findViewById(R.id.contact_pic);
			
			// Only "fb" contacts get a picture, loaded from the Graph API by contact id with the
			// app's Facebook token; other rows keep the layout's default image.
			if (ec.getType().equals("fb")){
				String imageUrl = "https://graph.facebook.com/"+ec.getId()+"/picture?access_token="+application.getFbAccessToken();
				UrlImageViewHelper.setUrlDrawable(vContactPic, imageUrl);
			}
			
			TextView vContactName = (TextView) view.findViewById(R.id.contact_name);
			vContactName.setText(ec.getName());

			TextView vBirthdayDate = (TextView) view.findViewById(R.id.contact_birthday);
			
			// The date is read as month-day, e.g. "3-14" becomes getMonth(3) followed by " 14";
			// fewer than two parts or a non-numeric month leaves the text empty.
			String[] parts = ec.getBday().split("-");
			String dt = "";
			if (parts.length >= 2){
				try{
					dt = EvvirelUtilities.getMonth(Integer.parseInt(parts[0]))+" "+parts[1];
				} catch (Exception e){
				}
			}
			vBirthdayDate.setText(dt);

			TextView vOccasion = (TextView) view.findViewById(R.id.contact_occasion);
			vOccasion.setText(ec.getOccasion());

			ImageView vContactType = (ImageView) view.findViewById(R.id.contact_type);

			String ctype = ec.getType();
			
			// Types not listed leave the icon as the layout default.
			if(ctype.equals("fb")) {
				vContactType.setImageDrawable(getResources().getDrawable(R.drawable.facebook));
			} else if (ctype.equals("yahoo")) {
				vContactType.setImageDrawable(getResources().getDrawable(R.drawable.yahoo));
			} else if (ctype.equals("google")) {
				vContactType.setImageDrawable(getResources().getDrawable(R.drawable.google));
			} else if (ctype.equals("phone")) {
				vContactType.setImageDrawable(getResources().getDrawable(R.drawable.local));
			} else if (ctype.equals("outlook")) {
				vContactType.setImageDrawable(getResources().getDrawable(R.drawable.outlook));
			} else if (ctype.equals("evvirel")) {
				vContactType.setImageDrawable(getResources().getDrawable(R.drawable.gz_logo));
			}
			
			view.setTag(position);
			
			return view;
		}

		public void upDateEntries(ArrayList<EvvirelContact> newcontacts) {
			this.birthdays.clear();
			// After this, both fields reference the same new list.
			this.birthdays = newcontacts;
			this.originalBirthdays = newcontacts;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return birthdays.size();
		}

		@Override
		public EvvirelContact getItem(int position) {
			return birthdays.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the row id.
			return position;
		}

		public Filter getFilter() {
			Filter filter = new Filter() {
				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint,
						FilterResults results) {

					// Replaces the shown list with the filter's result; an empty constraint puts
					// back the full list.
					birthdays = (ArrayList<EvvirelContact>) results.values;
					notifyDataSetChanged();
				}

				@Override
				protected FilterResults performFiltering(
						CharSequence constraint) {

					FilterResults results = new FilterResults();
					ArrayList<EvvirelContact> filteredContacts = new ArrayList<EvvirelContact>();

					if (constraint == null || constraint.length() == 0) {

						results.count = originalBirthdays.size();
						results.values = originalBirthdays;

					} else {
						constraint = constraint.toString().toLowerCase();
						// Scans the current list, so each extra typed character narrows the
						// previous result.
						for (int i = 0; i < birthdays.size(); i++) {
							EvvirelContact ci = birthdays.get(i);
							// Case-insensitive prefix match on the name: "An" matches "anna" but
							// not "Joan".
							if (ci.getName().toLowerCase()
									.startsWith(constraint.toString())) {
								filteredContacts.add(ci);
							}

						}
						results.count = filteredContacts.size();
						System.out.println(results.count);
						results.values = filteredContacts;
					}

					return results;
				}
			};
			return filter;
		}
	}

     @Override
	protected void onDestroy() {
    	 super.onDestroy();
    	 // cancel(true) may interrupt the running request; onPostExecute is then skipped and
    	 // onCancelled runs instead.
    	 if (fbdAsyncTask != null){
	    	 fbdAsyncTask.cancel(true);
	    	 fbdAsyncTask = null;
    	 }
    	 emm = null;
     }
     
     @Override
     protected void onResume() {
       super.onResume();
       // Asks the Facebook SDK to publish an install event for the app id on each resume.
       Settings.publishInstallAsync(getApplicationContext(), getString(R.string.app_id));
     }
     
}
