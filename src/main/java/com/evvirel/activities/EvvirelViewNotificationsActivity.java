/*
 * Shows the signed-in user's notifications in a list loaded from the server by a background task.
 * onCreate takes the customer id and auth token from the application object, starts
 * GetNotification with them, attaches an empty NotificationAdapter and shows a progress dialog.
 * The task's result travels through onPostExecute to onGotNotifications, which dismisses the
 * dialog and fills or empties the adapter. The isDelete flag is shared by the main thread and the
 * task and switches the request from fetching to deleting all notifications. Leaving the screen
 * finishes it in onPause, and a normal close also opens the home screen.
 */
package com.evvirel.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Settings;
import com.evvirel.android.R;
import com.evvirel.application.EvvirelActionBarUtil;
import com.evvirel.application.EvvirelApplication;
import com.evvirel.application.EvvirelMenuManager;
import com.evvirel.bean.EvvirelNotification;
import com.evvirel.constants.EvvirelConstants;
import com.evvirel.util.EvvirelUtilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EvvirelViewNotificationsActivity extends ActionBarActivity {
	public static final String TAG = "EvvirelViewNotificationsActivity";	
	/**
	 * Created in onCreate only when the device is online; it starts empty and is filled once the
	 * task returns.
	 */
	private NotificationAdapter adapter = null;
	/**
	 * Shown in onCreate while the task runs and dismissed in onGotNotifications.
	 */
	private ProgressDialog pd = null;
	private EvvirelApplication application;
	private EvvirelMenuManager emm = null;
	private ListView mListView;
	private Button btnClearNotification;
	/**
	 * When true, the task calls deleteAllNotificaton instead of getNotifications, and the result
	 * clears the list. It is read on the background thread and reset to false on every failure
	 * path of the task and in onGotNotifications, so the next run fetches again.
	 */
	private  boolean isDelete;
	private MenuItem options,cartMenuItem;
	// Set once the screen is destroyed, e.g. by a rotation; a fetch ending later shows nothing.
	private boolean destroyed = false;
	private MenuItem searchMenuItem;
	private boolean  isThroughHomeActivity =false;
	
	  @Override
	    protected void onCreate(Bundle savedInstanceState) 
		{
		    
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_notifications_listing);
	        application = (EvvirelApplication)getApplication();
	          ActionBar actionBar;
	          actionBar = getSupportActionBar();
	          actionBar.setLogo(R.drawable.gz_logo);
	          actionBar.setDisplayUseLogoEnabled(true);
	          actionBar.setDisplayShowHomeEnabled(true);
	        // Get the shared EvvirelMenuManager; without it the home activity is started instead
	        emm = application.getEvvirelMenuManager();		        
	        if(emm!=null)
		        {
		        emm.setContext(this);
		        
		        // Cancel button from activity_notifications_listing
		        Button btnCancel= (Button)findViewById(R.id.btnCancel);
		         btnCancel.setOnClickListener(new View.OnClickListener() {
		         @Override
		         public void onClick(View v) {
		         finish();
		         Intent sartHomeActivity = new Intent(getApplicationContext(),EvvirelHomeActivity.class);// go back to Home Page
		        EvvirelViewNotificationsActivity.this.startActivity(sartHomeActivity); 
		         }
		        });
		        // Offline, no task starts: the list gets no adapter, no progress dialog appears
		        // and only the toast is shown.
		        if(EvvirelUtilities.isOnline(getApplicationContext()))
			        {
			        	adapter = new NotificationAdapter(EvvirelViewNotificationsActivity.this);
			             GetNotification gn = new GetNotification();
			             gn.execute(application.getEldCustId(),application.getEldAuthToken());
			             setListAdapter(adapter);
			             // pd is assigned after execute, but onPostExecute is posted to the main
			             // thread, which is still inside onCreate here, so the dialog exists
			             // before onGotNotifications dismisses it.
			             pd = ProgressDialog.show(this, "",getString(R.string.fetchng_det), true);
			        }
		        else
		        {
		        	Toast.makeText(this, getString(R.string.net_unavble_toast), Toast.LENGTH_LONG).show();
		        }
		        }
	        else
	        {
	        	finish();
	        	Intent homeIntent = new Intent(this, EvvirelHomeActivity.class);
	        	homeIntent.putExtra("startNotifications", true);
				startActivity(homeIntent);
	        }
	        
	        // This runs on both paths, including when emm is null and the screen is already
	        // finishing; a view holds one click listener, so this replaces the one set above.
	        Button btnCancel= (Button)findViewById(R.id.btnCancel);
	         btnCancel.setOnClickListener(new View.OnClickListener() {

	         @Override
	         public void onClick(View v) {
	        
	         finish();
	         Intent sartHomeActivity = new Intent(getApplicationContext(),EvvirelHomeActivity.class);// go back to Home Page
	        EvvirelViewNotificationsActivity.this.startActivity(sartHomeActivity); 
	         
	         }
	        });
	        
	    }
	 // Reports the app install to Facebook
	  @Override
	  public void onResume() {
	      super.onResume();
	      Settings.publishInstallAsync(getApplicationContext(), getString(R.string.app_id));
	     
	      emm.setContext(EvvirelViewNotificationsActivity.this);
	      
	      // Display cart quantity on Notification Page
	      if (cartMenuItem != null && application != null) 
	        {
	        	  // cartMenuItem is set only in onCreateOptionsMenu, which can run after the first
	        	  // onResume, hence the null check; on later resumes, such as returning from the
	        	  // cart, the count in the action view is refreshed from the cart.
	        	  TextView cartTextView = (TextView) MenuItemCompat.getActionView(cartMenuItem).findViewById(R.id.cartMenu);
	        	  cartTextView.setText(String.valueOf(application.getEvvirelCart().getQuantity()));
	        }
	  }
	    
	    protected ListView getListView() {
		      // Looks up the platform list id once and caches it, so the layout must contain a
		      // ListView with android.R.id.list.
		      if (mListView == null) {
		        mListView = (ListView) findViewById(android.R.id.list);
		      }
			return mListView;
		    }

		    protected void setListAdapter(ListAdapter adapter) {
		      getListView().setAdapter(adapter);
		    }
		    
		    @Override
		    protected void onDestroy() {
		    	super.onDestroy();
		    	// Read by onPostExecute, which can run after this point because the task is not
		    	// cancelled.
		    	destroyed = true;
		    }

		    @Override
			 protected void onPause() {
			     Log.d("View Notification Onpause", "called");
			   	 super.onPause();
			   	 Log.d("View Notification Onpause","Logout clicked"+application.getLogoutClick());
			   	 // Both branches finish the screen, so leaving it never keeps it on the back
			   	 // stack; a rotation keeps it, to be recreated. Home is opened as well only when
			   	 // the screen itself is closing and logout was not clicked, not over a screen
			   	 // (such as the cart) started from here.
			   	 if (application.getLogoutClick() || !isFinishing())
			   	 {   
			   	    if (!isChangingConfigurations())
			   	    	finish();
			   	 }
			   	 else
			   	 {
			   		finish();
			   	  Intent sartHomeActivity = new Intent(getApplicationContext(),EvvirelHomeActivity.class);// go back to Home Page
			      EvvirelViewNotificationsActivity.this.startActivity(sartHomeActivity);  
			   	 }
			}		    
		    
		    /*
		     * This function will create customized Action bar when user is not on Home Page*/  
		    @Override
		    public boolean onCreateOptionsMenu(final Menu menu) {
		        super.onCreateOptionsMenu(menu);
		        MenuInflater menuInflater = getMenuInflater();
		        menuInflater.inflate(R.menu.activity_home, menu);		        
		        // cart item on ActionBar
		        cartMenuItem = menu.findItem(R.id.cart);		        
		        EvvirelActionBarUtil actionUtil = new EvvirelActionBarUtil(this);
		        actionUtil.init();
		        // The cart count is fixed when the menu is built; onResume keeps the action view
		        // current afterwards.
		        actionUtil.setActionMenu(menu, true, false, application.getEvvirelCart().getQuantity(), "");
		        return true;
		    }
		   // Opens EvvirelViewCartActivity
		    public void showCart() 
		    {
				  Intent cart = new Intent(this, EvvirelViewCartActivity.class);
				  startActivity(cart);
		    }   
		    // Handles the cart, options and home action bar items
		    @Override public boolean onOptionsItemSelected(final MenuItem item) { 
		        boolean ret = true; 
		        switch (item.getItemId()) 
		        { case R.id.cart: showCart(); 
		          break; 
		          case R.id.options:
		             emm.displayOptions();  		        	   
		             break;
		          // The logo or up button opens the gift types screen and closes this one.
		          case android.R.id.home: 
		        	  Intent giftTypesIntent = new Intent(this,EvvirelGiftTypesActivity.class);
		  			  startActivity(giftTypesIntent);
		  			  finish();
		        	 break;
		           // Returning false lets the framework and other handlers process items this
		           // screen does not handle.
		           default: ret = false;
		          break;
		        }
		        return ret;
		     }		    
		    
		   private void onGotNotifications(ArrayList<EvvirelNotification> notifs) {
			  // Runs on the main thread after a task started only in the online branch of
			  // onCreate, where pd was created.
			  pd.dismiss();
			  
			// Deleting all notifications
				if(isDelete){
					// A successful delete reaches here with an empty list; clearing the adapter
					// empties the screen and the reset sends the next task back to fetching.
					adapter.clearNotification();
					isDelete = false;
				}
				else{
					adapter.updateEntries(notifs);
					// Every failure in the task also yields an empty list, so a network, HTTP or
					// parse error shows the same no-notifications dialog, whose OK button closes
					// the screen.
					if(notifs.size()==0)
					{
						AlertDialog alertDialog = new AlertDialog.Builder(this)
			    		.setPositiveButton("OK", 
					                new DialogInterface.OnClickListener() {
					                @Override
					                public void onClick(DialogInterface dialog, int which) { 
					                
					                    dialog.cancel();
					                    finish();
					                }
					            })
					 .setTitle(getString(R.string.notifications)).setMessage(getString(R.string.viewnotific_no_notif)).show();
					}
				}
			    
		    }
		   
		    private class NotificationAdapter extends BaseAdapter {
		    	  /**
		    	   * The adapter's own copy; updateEntries replaces its contents rather than
		    	   * keeping the caller's list.
		    	   */
		    	  private ArrayList<EvvirelNotification> notifications = new ArrayList<EvvirelNotification>();
		    	  private LayoutInflater mLayoutInflater;
		    	  public NotificationAdapter(Context context) {
		    	    mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    	  }
		    	  @SuppressLint("NewApi") @Override
		    	  public View getView(int position, View notifView, ViewGroup parent) {
		    	    EvvirelNotification notif = notifications.get(position);
		    	    // A fresh row is inflated for every position; notifView is not reused.
		    	    View view = mLayoutInflater.inflate(R.layout.notification_row, null);
		    	    TextView notificationDatetime = (TextView) view.findViewById(R.id.notificationDatetime);
		    	    TextView notificationMessage = (TextView) view.findViewById(R.id.notificationMessage);
		    	    
		    	   
		    	    TextView thankyoumessage = (TextView) view.findViewById(R.id.thankyoumessage);
		    	    
		    	   
		    	   // hide notificationDatetime when there is no date
		    	    if(notif.getDate()==null)
		    	    {
		    	    	notificationDatetime.setVisibility(View.GONE);
		    	    }
		    	   
		    	    else
		    	    {
		    	    	String date = notif.getDate().toString();
		    	    	Log.i(TAG, "date="+date);
		    	    	SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy' 'h:mm a");

		    	    	// The date is stored as a string of milliseconds since the epoch; it is
		    	    	// parsed to a long and formatted as day/month/year followed by 12-hour
		    	    	// time and an AM/PM marker. A non-numeric value makes Long.parseLong throw
		    	    	// NumberFormatException here.
		    	    	String dateformat = simpleDateFormat.format(Long.parseLong(date));
		    	    	notificationDatetime.setText(dateformat);
		    	    }
		    	    
		    	    // The note is non-empty only for thankyou notifications whose flags carry a
		    	    // note, so other rows hide this view. A note such as thanks is shown as  "
		    	    // thanks " .
		    	    if(!notif.getNote().isEmpty()){
		    	    	thankyoumessage.setVisibility(View.VISIBLE);
		    	    	thankyoumessage.setText( " \" " +notif.getNote() + " \" ");
		    	    }
		    	    else{
		    	    	thankyoumessage.setVisibility(View.GONE);
		    	    }
		    	    
		    	    // The server message may carry HTML markup, which is rendered as styled text.
		    	    notificationMessage.setText(Html.fromHtml(notif.getMessage()));
		    	    
		    	    return view;
		    	  }
		    	  /**
		    	   * Clearing before adding means a second result never doubles the rows;
		    	   * notifyDataSetChanged makes the ListView redraw.
		    	   */
		    	  public void updateEntries(ArrayList<EvvirelNotification> notifs) {
		    	      notifications.clear();
		    	      notifications.addAll(notifs);
		    	      this.notifyDataSetChanged();
		    	    }
		    	  @Override
		    	  public int getCount() {
		    	    return notifications.size();
		    	  }
		    	  @Override
		    	  public EvvirelNotification getItem(int position) {
		    	    return notifications.get(position);
		    	  }
		    	  @Override
		    	  public long getItemId(int position) {
		    	    // Rows have no stable id, so the position serves as one.
		    	    return position;
		    	  }
		    	  public void clearNotification(){
		    		  notifications.clear();
		    		  this.notifyDataSetChanged();
		    	  }
		    	}
		    // Get all notifications from Server    
		    private class GetNotification extends AsyncTask<String, Void, ArrayList<EvvirelNotification>> {
		    	
		    	@Override
		    	protected void onPreExecute() {
		    		Log.d(TAG, "onPreexecute");
		    	}
		    	@Override
		    	protected ArrayList<EvvirelNotification> doInBackground(String... params) {
		    		// Returned empty on every failure below, so onGotNotifications always receives
		    		// a list, never null.
		    		ArrayList<EvvirelNotification> notifs = new ArrayList<EvvirelNotification>();
		    		
		    		// Delete all notifications or fetch them
					String url ;
					// params[0] is the customer id and params[1] the auth token, in the order
					// onCreate passes them.
					if (isDelete)
						url = EvvirelConstants.SERVER_URL + "gifts/service_api.php?method=deleteAllNotificaton&userid="+params[0]+ "&token=" + params[1];
					else
						url = EvvirelConstants.SERVER_URL + "gifts/service_api.php?method=getNotifications&userid="+params[0]+ "&token=" + params[1];
		    		
					HttpClient client = new DefaultHttpClient();
		    		HttpGet get = new HttpGet(url);		    		
		    		// the token is left out of the log
		    		Log.d(TAG, "URL: "+url.substring(0, url.indexOf("&token=")));
		    		// BasicResponseHandler returns the body as a string and throws for any HTTP
		    		// status of 300 or more; that exception lands in the catch below.
		    		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		    		String responseBody; 
		    		try {
		    			responseBody = client.execute(get, responseHandler);    
		    			Log.d(TAG, "RAW RESPONSE: "+responseBody);
		    			if(responseBody == null){
		    				return notifs;
		    			}		    			
		    		} catch (Exception ex) {
		    			Log.d(TAG, "COUNT NOT GET evvirelProducts: "+ex.getMessage());
		    			ex.printStackTrace();
		    			// Reset on failure so a failed delete is not repeated by the next run.
		    			isDelete = false;
		    			return notifs;
		    		}
		    		JSONObject jsonObject;
		    		try {
		    			jsonObject = new JSONObject(responseBody);
		    		} catch(JSONException e) {
		    			Log.d(TAG,"Error parsing data "+e.toString());
		    			isDelete = false;
		    			return notifs;
		    		}	    	
		    		JSONArray results = new JSONArray();
		    		try {
		    			
		    			// A missing status key makes get throw, which the catch below treats like
		    			// a failed request.
		    			if (jsonObject.get("status").equals("success")) {
		    				// A successful delete returns no rows; isDelete stays true, so
		    				// onGotNotifications clears the list instead of showing the
		    				// empty-result dialog.
		    				if(isDelete)
		    					return notifs;
		    				else
		    					results = jsonObject.getJSONArray("results");
		    			} else {
		    				Log.d(TAG, "COULD NOT RETRIEVE DATA FROM EVVIREL SERVERS: "+jsonObject.get("message"));
		    				isDelete = false;
		    				return notifs;
		    			}
		    		} catch(Exception ex) {
		    			Log.d(TAG, "Exception getting result: "+ex.getMessage());
		    			isDelete = false;
		    		    return notifs;
		    		}
		    		// Each row is parsed on its own: a row missing idfortype, type, message or
		    		// date is logged and skipped while the rest are kept.
		    		for(int i = 0; i < results.length(); i++) {
		    			try {
		    				
		    				JSONObject notif = results.getJSONObject(i);
		    				String msg = "";
		    				try {
								if (notif.getString("type").equals("thankyou")){
									// flags arrives as a JSON text inside the row and is parsed a
									// second time to read the note.
									JSONObject flags =  new JSONObject(notif.getString("flags").toString());
									if(flags.has("note"))
										msg = flags.getString("note");		
								} 
							}catch (Exception ex){
								// A bad or missing flags value only loses the note; the row is
								// still added with an empty note.
								Log.i(TAG, "Error parsing Flags :" + ex);
							}
		    				// The fourth and fifth constructor arguments are always an empty
		    				// string and false for server rows.
		    				EvvirelNotification en = new EvvirelNotification(notif.getString("idfortype"),notif.getString("type"), notif.getString("message"), "",false);
		    				en.setDate(notif.getString("date"));
		    				en.setNote(msg);
		    				notifs.add(en);
		    			} catch(Exception e) {
		    				Log.d(TAG, "Exception parsing: "+e.getMessage());
		    			}
		    		}	
		    		return notifs;
		    	}		    	
		    	@Override
		    	protected void onPostExecute(ArrayList<EvvirelNotification> notifs) {
		    		// A screen already left (onPause finishes it) or destroyed shows no result
		    		if (!isFinishing() && !destroyed) {
		    			onGotNotifications(notifs);
		    		}
		    	} 
		    }
}
