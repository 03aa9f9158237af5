/*
 * Collects the recipient of the current cart order. The recipient is either the signed-in customer
 * or a contact picked from a list loaded from the local contacts table, plus a shipping address
 * form that may be shown or hidden. onCreate binds the views and fills the fields through
 * displayRecipient. When EvvirelUtilities.isOnline is true it also starts LoadContacts to fill
 * ContactsAdapter, and it ties typing in the name field to the adapter's name filter. The proceed
 * button checks the visible address form, starts UpdateExistingContactAsynTask to post the contact
 * to the server and replace its local row, then lets verifyRecipient build the cart recipient
 * before opening the greeting card or order summary screen. State is shared through
 * EvvirelApplication (cart, picked contact, for-myself flag) and the "ELDPrefsFile" preferences.
 */
package com.evvirel.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.facebook.Settings;
import com.evvirel.android.R;
import com.evvirel.application.EvvirelApplication;
import com.evvirel.bean.EvvirelContact;
import com.evvirel.constants.EvvirelConstants;
import com.evvirel.dao.DataBaseHelper;
import com.evvirel.util.EvvirelUtilities;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The view fields are bound in onCreate, and some again in CheckForAddress. The click listeners,
 * the two AsyncTasks and verifyRecipient read them, so every binding must happen before the first
 * listener or task can run.
 */
public class EvvirelRecipientDetailsActivity  extends ActionBarActivity {
	private final String TAG = "EvvirelRecipientDetailsActivity";	
	private EvvirelApplication application;
	private int width;
	private int height;
	private ImageView recipientImage;
	private EditText recipientName;
	private EditText recipientPhone;
	private EditText recipientEmail;
	
	private EditText lastName,firstName;
	
	private EditText recipientStreetAddress;
	private EditText recipientCity;
	private EditText recipientPostcode;
	private EditText recipientState,recipientLandmark;
	private EditText contactNo;
	
	/**
	 * Read by verifyRecipient. When true and an auth token is stored, the name, email and phone
	 * come from preferences instead of the form, the name and phone checks are skipped, and the
	 * phone is taken from contactNo and saved back.
	 */
	boolean byMyself = false;
	
	private RadioButton forMe;
	private RadioButton forOther;
	
	/**
	 * The contact the order goes to. displayRecipient reloads it from the application, a list
	 * click replaces it, verifyRecipient creates or updates it, and the update task reads it on
	 * its background thread.
	 */
	private EvvirelContact pickedContact;
	private ListView mListView;
	
	private String connectedNetworks;
	/**
	 * Passed to LoadContacts as its second argument. "yes" limits the query to rows with a
	 * non-empty email and shows a checkbox on each row; any other value loads every row and makes
	 * the checkbox invisible.
	 */
	private String filterByEmail="no";
	private ProgressBar contactPB=null;
	/**
	 * Holds the list from the latest load. It is the same object that upDateEntries hands to the
	 * adapter.
	 */
	private ArrayList<EvvirelContact> contactsList;
	
	private ContactsAdapter adapter = null;	
	ProgressBar contactsProgress;
	SharedPreferences settings;
	
	
	private RelativeLayout rootView;
	TextView infoText;
	ImageView questionMark;
	TextView surpMsg;
	

	ScrollView shippingDetLyt;
	private TextView showShipping;
	/**
	 * Flipped on every click of showShipping. True shows the address form and hides the contact
	 * list; false does the reverse. Neither happens while mListView is still null.
	 */
	boolean showshippingVal=false;
	private TextView proceed;
	TextView shippingHeading;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	      setContentView(R.layout.activity_recipient_details);	   
	      
	      ActionBar actionBar = getSupportActionBar();	      
	      actionBar.setLogo(R.drawable.gz_logo);
	      actionBar.setDisplayUseLogoEnabled(true);
	      actionBar.setDisplayShowHomeEnabled(true);	  	  

		 application = (EvvirelApplication) getApplication();
		 // Private preferences that hold cust_phn_no, eld_auth_token, eld_cust_name and
		 // eld_uemail. The for-myself prefill and verifyRecipient read these keys.
		 settings = getSharedPreferences("ELDPrefsFile", Context.MODE_PRIVATE);

		 DisplayMetrics metrics = new DisplayMetrics();
		 getWindowManager().getDefaultDisplay().getMetrics(metrics);
		 // Screen size in pixels. addToolTip uses it to place its tooltip, so it has to be read
		 // before that method runs.
		 width=metrics.widthPixels;
		 height=metrics.heightPixels;
		 
		 
		 if (application.getEvvirelCart().getSelectedGreetingCard()!=null){
			 
		 }		 
		 RelativeLayout secretMsgLyt = (RelativeLayout) findViewById(R.id.surprise_gift_lyt);	
		 shippingHeading = (TextView)findViewById(R.id.shippingDetailsheading);
		 infoText =(TextView)findViewById(R.id.infoTxt);
		 questionMark =(ImageView)findViewById(R.id.question_mark);
		 surpMsg =(TextView)findViewById(R.id.surprise_msg);
		 
		 // A surprise order shows the surprise message, renames the heading and hides the info
		 // text and its help icon. The flag is cleared right after it is read, so it affects only
		 // this one creation of the screen.
		 if(application.getSurprise()){
			TextView tab =(TextView)findViewById(R.id.surprise_msg);
			tab.setVisibility(View.VISIBLE);
			shippingHeading.setText("Shipping Details");
			infoText.setVisibility(View.GONE);
			questionMark.setVisibility(View.GONE);
		 }
		 application.setSurprise(false);
		shippingDetLyt=(ScrollView) findViewById(R.id.recip_scrollview);
		showShipping =(TextView)findViewById(R.id.show_shipping);
		// Same view as shippingDetLyt, since both are looked up by recip_scrollview. The final
		// local is there so the anonymous listener can capture it.
		final ScrollView recipScroll=(ScrollView) findViewById(R.id.recip_scrollview);
		showShipping.setOnClickListener(new OnClickListener() {					
												
			@Override
			public void onClick(View v) {				
				// The list side of the toggle needs mListView, which exists only after
				// setListAdapter ran in the online branch. Offline, a click only flips the flag.
				showshippingVal = !showshippingVal;
				if(showshippingVal){
					if (mListView != null) {
						mListView.setVisibility(View.GONE);
						recipScroll.setVisibility(View.VISIBLE);
					}
				}else{
					if (mListView != null) {
						mListView.setVisibility(View.VISIBLE);
						recipScroll.setVisibility(View.GONE);
					}
					
				}
							
			}
			
	    });
		proceed=(TextView) findViewById(R.id.proceed_recipient);
		TextView back=(TextView)findViewById(R.id.back_recipient);		
 
		 ImageView selContactImage =(ImageView)findViewById(R.id.sel_contact);		
		 rootView =(RelativeLayout)findViewById(R.id.root_view);
		 
		// When the cart reports getAllFreeLove, the address form starts hidden. The proceed button
		// then skips CheckForAddress unless another click shows the form again.
		if (application.getEvvirelCart().getAllFreeLove()){
			shippingDetLyt.setVisibility(View.GONE);
		}
			
		    
	    contactPB = (ProgressBar) findViewById(R.id.contactPB);
	    	    
	    recipientName =(EditText)findViewById(R.id.contactName);
	    recipientImage =(ImageView)findViewById(R.id.contactImageView);
	    recipientPhone =(EditText)findViewById(R.id.contactPhone);
	    recipientEmail =(EditText)findViewById(R.id.contactEmail);	   
	    recipientStreetAddress =(EditText)findViewById(R.id.contactStreetAddress);
	    recipientCity =(EditText)findViewById(R.id.contactCity);
	    recipientPostcode =(EditText)findViewById(R.id.contactPostcode);
	    recipientState =(EditText)findViewById(R.id.contactState);	   
	    recipientLandmark =(EditText)findViewById(R.id.contactLandmark);	   
	    contactNo =(EditText)findViewById(R.id.contactNo);		   	   
	    
	    contactsProgress = (ProgressBar) findViewById(R.id.refreshContacts);
	    
	    adapter = new ContactsAdapter(this);		
	    
	    // Must run after every form field is bound, because it clears those fields and refills
	    // them from the application's current contact.
	    displayRecipient();
	    
		// Contacts load only when online. setListAdapter also creates mListView and its item click
		// listener, so offline the list reference stays null and every null check on it skips the
		// list.
		if(EvvirelUtilities.isOnline(getApplicationContext())){				
			LoadContacts lc = new LoadContacts(this, adapter);
			lc.execute(connectedNetworks, filterByEmail);
			setListAdapter(adapter);			
		}
		// Hooked up after the adapter exists, because each keystroke in the name field calls
		// adapter.getFilter().
		setupFilter();
		
			
		forMe	= (RadioButton) findViewById(R.id.rad_myself);
		 
		// Switches to a self order. It hides the recipient-address note, sets the application's
		// for-myself flag, hides the list, shows the form, and prefills name and email from the
		// application and phone from the cust_phn_no preference.
		forMe.setOnClickListener(new OnClickListener() {
		  @Override
		  public void onClick(View v) {
			
			TextView reciptext=(TextView)findViewById(R.id.recip_address);
			reciptext.setVisibility(View.GONE);
			
		application.setForMyself(true);
		  
		if (mListView != null) {
		    mListView.setVisibility(View.GONE);
		}
		shippingDetLyt.setVisibility(View.VISIBLE);
		recipientName.setText(""+application.getEldCustName());
		recipientEmail.setText(""+application.getEldEmail());
		recipientPhone.setText(settings.getString("cust_phn_no", ""));
		
		  }
		}); 
		
		forOther	= (RadioButton) findViewById(R.id.rad_someone);
		 
		// Switches to ordering for someone else. It clears the for-myself flag, shows the list and
		// note, hides the form and empties every field except contactNo. pickedContact and the
		// cart recipient are left untouched.
		forOther.setOnClickListener(new OnClickListener() {
		  @Override
		  public void onClick(View v) {		
			  application.setForMyself(false);
		if (mListView != null) {
		    mListView.setVisibility(View.VISIBLE);
		}
		TextView reciptext=(TextView)findViewById(R.id.recip_address);
		reciptext.setVisibility(View.VISIBLE);
		shippingDetLyt.setVisibility(View.GONE);
		// Setting the name text to empty fires the TextWatcher from setupFilter. With an empty
		// constraint the list returns to the full original contacts.
		recipientName.setText("");
		recipientEmail.setText("");
		recipientPhone.setText("");
		recipientStreetAddress.setText("");
		recipientCity.setText("");
		recipientPostcode.setText("");
		recipientState.setText("");
		recipientLandmark.setText("");
		
		  }
		});		
	
		
		// Click listeners do not fire for the state the layout starts in. So when the self option
		// is already checked, the same prefill and flag as the forMe click are applied here.
		if (forMe.isChecked()) {			
			recipientName.setText(""+application.getEldCustName());
			recipientEmail.setText(""+application.getEldEmail());
			recipientPhone.setText(settings.getString("cust_phn_no", ""));
			application.setForMyself(true);
		}
		
		questionMark.setOnClickListener(new OnClickListener(){
			
			@Override
			public void onClick(View v) {
				
				// The dialog only explains the address field. OK just dismisses it, with no other
				// effect.
				DialogInterface.OnClickListener OKlistener = new DialogInterface.OnClickListener() {	
	    		    
					public void onClick(DialogInterface dialog, int which) {
	    		        dialog.dismiss();
	    		        
	    		    }};

	    		    
	    		    new AlertDialog.Builder(EvvirelRecipientDetailsActivity.this)
	    		    .setPositiveButton("OK", OKlistener)
	    		    .setTitle("Address")
	    		    .setMessage(getString(R.string.recip_address))
	    		    .show();  
			}
		});
		
		
		proceed.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				
				// For a self order the typed phone becomes the sender's phone on the cart. This
				// happens before any validation, so it is stored even if the checks below fail.
				if(application.isForMyself()){
					application.getEvvirelCart().getSender().setPhone(recipientPhone.getText().toString());
				}
				
				// Continues when the form is hidden, or when it is visible and CheckForAddress
				// finds every required field filled. For example, a visible form with an empty
				// city shows "City is required" and nothing else happens on this click.
				if ((shippingDetLyt.getVisibility()==View.VISIBLE && CheckForAddress()) || shippingDetLyt.getVisibility()!=View.VISIBLE){
					
					//add to database
		    		   if (!application.getEldCustId().isEmpty()&& !recipientName.getText().toString().isEmpty() && !recipientEmail.getText().toString().isEmpty()){
		    			   // The contact sync runs only when a customer id, a name and an email
		    			   // are all present. It is started and not awaited. It reads
		    			   // pickedContact and the text fields when it runs, which may be after
		    			   // verifyRecipient below has changed pickedContact.
		    			   UpdateExistingContactAsynTask ucat = new UpdateExistingContactAsynTask(application.getEldCustId(), application.getEldAuthToken(), false);
		   				ucat.execute();
		    		   }   					
		    		   
		    		// A self order drops any selected greeting card, image and video and goes
		    		// straight to the order summary. Otherwise the greeting card screen opens
		    		// next. This activity is not finished in either case.
		    		if (verifyRecipient()){
		    			   if (!application.isForMyself()){
		    				   Intent greetingCard= new Intent(EvvirelRecipientDetailsActivity.this,	EvvirelGreetingCardActivity.class);
							   startActivity(greetingCard);
		    			   }else{
		    				   
		    				   application.getEvvirelCart().setSelectedGreetingCard(null);
		    				   application.setUploadedGreetingImage("");
		    				   application.setUploadedGreetingVideo("");
		    				   
		    				   Intent ordSummary= new Intent(EvvirelRecipientDetailsActivity.this,	EvvirelOrderSummaryActivity.class);
							   startActivity(ordSummary);
		    			   }			   
						}
					
				}	
				
			}
		});
		
		back.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The on-screen back button opens the cart and finishes this screen. Unlike
				// onBackPressed, it adds no intent flags.
				Intent viewCartInt = new Intent(EvvirelRecipientDetailsActivity.this, EvvirelViewCartActivity.class);
				startActivity(viewCartInt);
				finish();
			}
		});	
		
	}


	
	/**
	 * Returns the application's physical voucher flag. When the flag is true it also forces the
	 * address form visible and hides the contact list if one exists.
	 */
	private boolean checkForPhysicalVoucher(){
		boolean check;
		if (application.getPhysicalVoucherType()){
			check=true;		
		 ((ScrollView) findViewById(R.id.recip_scrollview)).setVisibility(View.VISIBLE);
		 if (mListView!=null){
			 mListView.setVisibility(View.GONE);
		 }
		
		}else{
			check=false;			
		}
		return check;			
	}
		

	 
	 /**
	  * Creates the list reference on first use and attaches the item click listener once. Later
	  * calls return the same ListView.
	  */
	 public ListView getListView() {
	        if (mListView == null) {
	            mListView = (ListView) findViewById(android.R.id.list);
	            mListView.setOnItemClickListener(new OnItemClickListener() {
	                @Override
	                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {	                	
	                	// The position indexes the adapter's current list, which may be a filtered
	                	// subset, so the clicked row and the contact always match.
	                	EvvirelContact contact = adapter.getItem(position);
	                	pickedContact = contact;
	                	// The picked contact is stored both as the cart recipient and as the
	                	// application's current contact. displayRecipient reads the latter back,
	                	// except for a rakhi gift, where it reads the payee contact instead.
	                	application.getEvvirelCart().setRecipient(contact);
	                	application.setEvvirelContact(contact);
	                	if (!contact.getEmail().isEmpty()) {
	                		recipientEmail.setVisibility(View.VISIBLE);	                		
	                	}else{
	                		recipientEmail.setVisibility(View.GONE);
	                	}
	                	
	                	// These setText calls fire the name TextWatcher, which filters the list to
	                	// names starting with the picked name. displayRecipient then clears and
	                	// refills the same fields.
	                	recipientName.setText(contact.getName());
	                	recipientEmail.setText(contact.getEmail());			
	                	recipientPhone.setText(contact.getPhone());
	                	
	                	displayRecipient();
	                	
						// Reloads the contacts from the database after each pick. upDateEntries
						// replaces both adapter lists once the query finishes, which drops any
						// name filter in force at that time.
						if(EvvirelUtilities.isOnline(getApplicationContext())){				
							LoadContacts lc = new LoadContacts(EvvirelRecipientDetailsActivity.this, adapter);
							lc.execute(connectedNetworks, filterByEmail);
							setListAdapter(adapter);			
						}
						
	                }
	            });
	        }
	        return mListView;
	    }
	 

    /**
     * Goes through getListView, so the first call also creates mListView and its click listener.
     */
    public void setListAdapter(ListAdapter adapter) { 
        getListView().setAdapter(adapter);
    }
    
    /**
     * Looks the fields up again and assigns firstName and lastName, which verifyRecipient reads
     * later. Fields are checked in order: first name, last name, street, city, postcode, state.
     * Only the first empty one gets a toast. Landmark is optional.
     */
    private boolean CheckForAddress(){
    	firstName =(EditText)findViewById(R.id.recip_fname);
    	lastName =(EditText)findViewById(R.id.recip_lname);
    	recipientStreetAddress = (EditText) findViewById(R.id.contactStreetAddress);
	    recipientCity=(EditText) findViewById(R.id.contactCity);
	    recipientPostcode=(EditText) findViewById(R.id.contactPostcode);
	    recipientState=(EditText) findViewById(R.id.contactState);	    
	    recipientLandmark=(EditText) findViewById(R.id.contactLandmark);
	    boolean valid=true;
	    
	   if (firstName.getText().toString().isEmpty()){
		   valid=false;
		   Toast.makeText(getApplicationContext(), "First Name is required", Toast.LENGTH_LONG).show();
	   }else if (lastName.getText().toString().isEmpty()){
		   valid=false;
		   Toast.makeText(getApplicationContext(), "Last Name is required", Toast.LENGTH_LONG).show();
	   }else if (recipientStreetAddress.getText().toString().isEmpty()){
		   valid=false;
		   Toast.makeText(getApplicationContext(), "Street Address is required", Toast.LENGTH_LONG).show();
	   }else if(recipientCity.getText().toString().isEmpty()){
		   valid=false;
		   Toast.makeText(getApplicationContext(), "City is required", Toast.LENGTH_LONG).show();
	   }else if(recipientPostcode.getText().toString().isEmpty()){
		   valid=false;
		   Toast.makeText(getApplicationContext(), "Pincode is required", Toast.LENGTH_LONG).show();
	   }else if(recipientState.getText().toString().isEmpty()){
		   valid=false;
		   Toast.makeText(getApplicationContext(), "State is required", Toast.LENGTH_LONG).show();
	   }	  
			   
		return valid;
    }
    
    /**
     * Adds the info tooltip to rootView, 250 px wide, with a left margin of 30% of the width and a
     * top margin of a third of the height. For example, 1080x1920 gives margins of 324 and 640.
     */
    private void addToolTip(){
    	LayoutInflater layoutInflater 
	      = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		final View loadMoreView = layoutInflater.inflate(R.layout.info_tooltip, null, false);	
		RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(250, RelativeLayout.LayoutParams.WRAP_CONTENT);
		llp.setMargins(width * 30/100, height/3, 0, 0); 
		
		rootView.addView(loadMoreView, llp);
		rootView.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL);

		// The close icon is found through the activity after the tooltip is added to rootView.
		// Clicking it removes the inflated tooltip.
		ImageView close = (ImageView) findViewById(R.id.imicon);
		close.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				if (loadMoreView != null) {				
					rootView.removeView(loadMoreView);
				}
			}								
		});				
    }
	
	
	/**
	 * Clears all eight form fields, then refills name, phone, email and picture from the chosen
	 * contact. The contact is the payee for a rakhi gift, otherwise the application's current
	 * contact. If neither is set, the fields stay empty.
	 */
	public void displayRecipient(){
		
		recipientName.setText("");
    	recipientPhone.setText("");
    	recipientEmail.setText("");	
    	   	
		recipientStreetAddress.setText("");
	    recipientCity.setText("");
	    recipientPostcode.setText("");
	    recipientState.setText("");
	    recipientLandmark.setText("");
	    
	    if (application.isRakhiGift()){
	    	pickedContact = application.getPayeeContact();
	    }else{
	    	pickedContact=application.getEvvirelContact();
	    }    	
		if (pickedContact != null) {
			recipientName.setText(pickedContact.getName());
			// A contact of type "fb" gets its picture from the Facebook Graph picture URL for its
			// id and the stored access token. Any other type shows the select_contact drawable.
			if (pickedContact.getType().equals("fb")) {
				recipientImage.setVisibility(View.VISIBLE);
				String imageUrl = "https://graph.facebook.com/" + pickedContact.getId() + "/picture?type=normal&access_token="
						+ application.getFbAccessToken();
				UrlImageViewHelper.setUrlDrawable(
						recipientImage,
						imageUrl);
			} else {				
				recipientImage.setImageResource(R.drawable.select_contact);
			}
			if (!pickedContact.getPhone().isEmpty()) {
				// format the phone number differently to remove prefix
				recipientPhone.setText(pickedContact.getPhone().replace(" ",
						"").replace("+91", ""));
			}
			Log.d(TAG, "Phone=" + pickedContact.getPhone() + " type="
					+ pickedContact.getType());
			
			// A leading "0" is cut once. For example, "+91 98765 43210" becomes "9876543210" above
			// and passes the 10-character check in verifyRecipient, while "09876543210" loses its
			// first digit here.
			String phoneNum = recipientPhone.getText().toString();
			if(phoneNum.startsWith("0")){
				Toast.makeText(getApplicationContext(), "start with", Toast.LENGTH_LONG).show();
				recipientPhone.setText(phoneNum.substring(1,phoneNum.length()));
			}
			// The email field is hidden for a contact without an email. It keeps its empty text,
			// which blocks the contact sync on proceed.
			if (!pickedContact.getEmail().isEmpty()) {
				recipientEmail.setVisibility(View.VISIBLE);
				recipientEmail.setText(pickedContact.getEmail());
			}else{
				recipientEmail.setVisibility(View.GONE);
			}
		}
		    
	}
	


	/**
	 * Returns true when the recipient passes the checks, and on success sets the cart recipient.
	 * Unless byMyself is true, the name must be non-empty and the phone exactly 10 characters
	 * long, spaces included. Only the first failing check shows its toast.
	 */
	public boolean verifyRecipient(){
    	String name = recipientName.getText().toString();
    	String phone = recipientPhone.getText().toString();
    	String email = recipientEmail.getText().toString();
    	
    	String streetAddress = recipientStreetAddress.getText().toString();
	    String city=recipientCity.getText().toString();
	    String pincode=recipientPostcode.getText().toString();
	    String state=recipientState.getText().toString();
	   
	    String landmark=recipientLandmark.getText().toString();
	    
	    String contactNoVal = contactNo.getText().toString();
	    
	    // The stored details replace the form only for a self order with a saved auth token.
	    // Without a token, the form values are used.
	    String custAuthToken=settings.getString("eld_auth_token", "");
		if (byMyself && !custAuthToken.isEmpty()){
			name=settings.getString("eld_cust_name", "");
	    	email=settings.getString("eld_uemail", "");
	    	phone=settings.getString("cust_phn_no", "");
		}else{
			name = recipientName.getText().toString();
	    	phone = recipientPhone.getText().toString();
	    	email = recipientEmail.getText().toString();	
		}
		
		boolean valid=true;   	
    	
    	
    	if (!byMyself && name.isEmpty()) {
			Toast.makeText(this, getString(R.string.recipdetails_emptyname_toast), Toast.LENGTH_LONG).show();
			valid=false;			
		} else if (!byMyself && phone.isEmpty()) {
			Toast.makeText(this, getString(R.string.recipdetails_emptyphone_toast), Toast.LENGTH_LONG).show();
			valid = false;
		}else if(!byMyself && phone.length()!=10){					
				
				Toast.makeText(this, getString(R.string.recipdetails_validphone_toast), Toast.LENGTH_LONG).show();
				valid = false;				
		} else {
			// really need to store this in an EvvirelContact
			if(byMyself){
				// A self order takes its phone from contactNo, even when it is empty, and commits
				// it under cust_phn_no for later prefills.
				phone=contactNoVal;
				Editor editor = settings.edit();
				editor.putString("cust_phn_no", phone);
	    		editor.commit();
			}			
			if (pickedContact == null) {
				// A new contact created from the form uses the email as both its first constructor
				// argument and its id, with type "evvirel".
				pickedContact = new EvvirelContact(email, name, email, "evvirel", "", phone);
				pickedContact.setStreetAddress(streetAddress);
				pickedContact.setCity(city);
			    pickedContact.setPincode(pincode);
			    pickedContact.setState(state);
			    pickedContact.setId(email);
			    pickedContact.setLandmark(landmark);			    
			} else {
				pickedContact.setName(name);
				pickedContact.setEmail(email);
				pickedContact.setPhone(phone);
				pickedContact.setStreetAddress(streetAddress);				
				pickedContact.setCity(city);
			    pickedContact.setPincode(pincode);
			    pickedContact.setState(state);
			    pickedContact.setLandmark(landmark);
			}
			// For a self order, the name typed into the address form's first and last name fields
			// replaces the recipient name while that form is shown, where CheckForAddress has
			// looked those fields up and found them filled.
			if (forMe.isChecked() && shippingDetLyt.getVisibility() == View.VISIBLE){
	    		String fName=firstName.getText().toString();
	    		String lName=lastName.getText().toString();
	    		String nameVal=fName+" "+lName;
	    		pickedContact.setName(nameVal);
	    	}
			// Runs only on the success branch, so a failed check leaves the cart recipient as it
			// was.
			application.getEvvirelCart().setRecipient(pickedContact);	
			
		}  
		
		return valid;
	}
	
	  /**
	   * Request 1 with result 2 asks the menu manager to log in, and result 3 does nothing.
	   * Request 18 with result 19 redisplays the recipient from the application state.
	   */
	  @Override
	   public void onActivityResult(int requestCode, int resultCode, Intent data) {
	      super.onActivityResult(requestCode, resultCode, data);
	      if (requestCode == 1) {
	         if (resultCode == 2) {
	            application.getEvvirelMenuManager().login();
	         } else if (resultCode == 3) {
	         }
	      }
	      if (requestCode == 18){
	    	  if (resultCode == 19){
	    		  displayRecipient();
	    	  }
	      } 
	     
	   }

	  //Action bar back functionality...

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
		    // The action bar home button opens the gift types screen and finishes this one. Any
		    // other item is reported as not handled.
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
	   * Drops references to views and the picked contact after the framework teardown. Code that
	   * runs later, such as a listener or a task still in flight, sees null in these fields.
	   */
	  @Override
	  protected void onDestroy() {
	      super.onDestroy();
	      proceed = null;
	      recipientImage = null;
	      recipientName = null;
	      recipientPhone = null;
	      recipientEmail = null;
	      recipientStreetAddress=null;
	      recipientCity=null;
	      recipientPostcode=null;
	      recipientState=null;	      
	      pickedContact = null;
        
	  }
	  
	  //Back button functionality: 
	  @Override
		public void onBackPressed() {
			Intent viewCartInt = new Intent(EvvirelRecipientDetailsActivity.this, EvvirelViewCartActivity.class);

			// FLAG_ACTIVITY_CLEAR_TOP reuses a cart activity already in the task and removes the
			// activities above it, instead of stacking a new one.
			viewCartInt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(viewCartInt);
			finish();
		}
	  

		@Override
		protected void onResume() {
			super.onResume();
			// Reports the app install to Facebook with the app_id string on every resume. The call
			// runs asynchronously and does not block the screen.
			Settings.publishInstallAsync(getApplicationContext(),getString(R.string.app_id));
		}

		/**
		 * Filters the contact list as the name field changes. The filter only scans the currently
		 * shown list, so when characters are removed the full list is restored first. For example,
		 * going from "ann" back to "an" would otherwise miss "andy", which the "ann" filter had
		 * already dropped.
		 */
		public void setupFilter() {
			recipientName.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence cs, int start, int before, int count) {
					// text was removed, so filter again from the full list
					if (before > count) {
						adapter.resetContacts();
					}
					adapter.getFilter().filter(cs);
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
		}
		
		//Load contacts !!

	// Uses an AsyncTask to load the contacts from the local database away
	// from the main UI thread and copies them into an array of
	// EvvirelContact objects.
	// The array is displayed by the ContactsAdapter class.
	private class LoadContacts extends
			AsyncTask<String, Void, ArrayList<EvvirelContact>> {
		/**
		 * Used only to give DataBaseHelper a context.
		 */
		private Activity activity;
		private final ContactsAdapter mAdapter;

		public LoadContacts(Activity a, ContactsAdapter adapter) {
			super();
			mAdapter = adapter;
			this.activity = a;

		}

		/**
		 * The second argument selects email-only rows when it is "yes". The first argument is not
		 * read. The rows come back sorted by name.
		 */
		@Override
		protected ArrayList<EvvirelContact> doInBackground(String... networks) {

			ArrayList<EvvirelContact> contacts = new ArrayList<EvvirelContact>();				
			DataBaseHelper myDbHelper = new DataBaseHelper(activity);
				
			
			try {
				String sql;
				if (networks[1].equals("yes")) {
					// only return filtered..
					sql = "select * from contacts where email != \"\" order by name asc";
				} else {
					// return whole address book
					sql = "select * from contacts order by name asc";
				}
				
				Log.d(TAG, "LOADING CONTACTS: " + sql);
				myDbHelper.openDataBase();
				Cursor cur = myDbHelper.query(sql);
				// get column indecies for quicker access to data				
				int col_id = cur.getColumnIndex("id");
				int col_name = cur.getColumnIndex("name");
				int col_email = cur.getColumnIndex("email");
				int col_type = cur.getColumnIndex("type");
				int col_bday = cur.getColumnIndex("bday");
				int col_phone = cur.getColumnIndex("phone");
			
				// The loop reads each row's id, name, email, type, bday and phone by the column
				// indexes found above, creating one contact per row.
				cur.moveToFirst();
				if (cur != null && cur.getCount() > 0) {
	                do {
	                    String id = cur.getString(col_id);
	                    String name = cur.getString(col_name);
	                    String email = cur.getString(col_email);
	                    String type = cur.getString(col_type);
	                    String bday = cur.getString(col_bday);
	                    
	                    String phone = cur.getString(col_phone);
	                    EvvirelContact contact = new EvvirelContact(id, name, email, type, bday, phone);
	                    
	                    contacts.add(contact);
	                } while (cur.moveToNext());
	                
	                
	            }
				myDbHelper.close();        
		       
		        
			}catch (SQLException sqle) {
					myDbHelper.close();
					throw sqle;
				}
			Log.w(TAG, "contacts size="+contacts.size());
			// Return all the contacts
			return contacts;
		}
		
		/**
		 * Runs on the UI thread after the query. It hides both progress bars and hands the new
		 * list to the adapter, which refreshes the ListView.
		 */
		@Override
		protected void onPostExecute(ArrayList<EvvirelContact> contacts) {
			if (contactPB != null) {
				contactPB.setVisibility(View.GONE);
			}
			
			contactsProgress.setVisibility(View.GONE);			
			contactsList = contacts;
			mAdapter.upDateEntries(contactsList);
		}

	}

	// The ContactsAdapter manages all 'personal'
	// contact candidates (in data storage or from social networks)
	// ready for display in the 'Recipient Details'
	// section of the app
	private class ContactsAdapter extends BaseAdapter {
		private ArrayList<EvvirelContact> contacts = new ArrayList<EvvirelContact>();
		// A copy of the original array - populated on each update
		private ArrayList<EvvirelContact> originalContacts = new ArrayList<EvvirelContact>();
		// An array of selected contacts...
		private ArrayList<String> selectedContacts = new ArrayList<String>();				
		private LayoutInflater mLayoutInflater;
		public ContactsAdapter(Context context) {
			// initialize
			mLayoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void resetContacts() {
			contacts = originalContacts;
		}

		public ArrayList<String> getSelectedContacts() {
			return selectedContacts;
		}

		/**
		 * A new row is inflated on every call, ignoring the recycled view. Because of that, the
		 * checkbox state set below cannot trigger a listener left over from another row.
		 */
		@Override
		public View getView(int position, View contactView, ViewGroup parent) {
			Log.w(TAG, "inside get view of ContactsAdapter");
			final EvvirelContact contact = contacts.get(position);
			ImageView contactImageView;
			TextView contactEmail;
			TextView contactName;
			TextView contactPhone;

			contactView = mLayoutInflater.inflate(R.layout.contact_row, null);

			contactName = (TextView) contactView.findViewById(R.id.contactName);
			contactName.setText(contact.getName());

			contactEmail = (TextView) contactView
					.findViewById(R.id.contactEmail);
			contactEmail.setText(contact.getEmail());
			
			TextView contactBday = (TextView) contactView
					.findViewById(R.id.contactBday);
			// The birthday text is set only when the stored value is not the string "null".
			if(!contact.getBday().equals("null")){
				Log.d(TAG, "Contact email=" + contact.getBday());
				contactBday.setText(contact.getBday());
				
			}			

			contactPhone = (TextView) contactView
					.findViewById(R.id.contactPhone);
			contactPhone.setText(contact.getPhone());
			
			
			
			if (contact.getType().equals("fb")) {
				contactImageView = (ImageView) contactView
						.findViewById(R.id.contactImageView);
				String imageUrl = "https://graph.facebook.com/" + contact.getId()
						+ "/picture?type=normal&access_token="
						+ application.getFbAccessToken();
				UrlImageViewHelper.setUrlDrawable(contactImageView, imageUrl);
			}
			
					
			ImageView editContactImageView = (ImageView) contactView.findViewById(R.id.editContact);
			editContactImageView.setVisibility(View.GONE);	
			 ImageView deleteContactImageView = (ImageView) contactView.findViewById(R.id.deleteContact);
			 deleteContactImageView.setVisibility(View.GONE);
				
				// The edit icon is hidden, but its tag and click handler are still set. A click
				// stores that row's contact in the application and opens the edit screen with
				// request code 16.
				editContactImageView.setTag(position);
				
				editContactImageView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						int position = (Integer) v.getTag();												
						// set the reference
						EvvirelContact contact = contacts.get(position);
						application.setEvvirelContact(contact);	
						Intent editContactIntent = new Intent(EvvirelRecipientDetailsActivity.this,	EvvirelEditContactActivity.class);
						startActivityForResult(editContactIntent, 16);	
						
															
					}

				});		
				
			// Picks the source icon by type: fb, yahoo, google, phone, outlook or evvirel. Any
			// other type keeps the layout's default image.
			ImageView typeImage = (ImageView) contactView	.findViewById(R.id.typeImage);
			if (contact.getType().equals("fb")) {
				typeImage.setImageDrawable(getResources().getDrawable(
						R.drawable.facebook));
			} else if (contact.getType().equals("yahoo")) {
				typeImage.setImageDrawable(getResources().getDrawable(
						R.drawable.yahoo));
			} else if (contact.getType().equals("google")) {
				typeImage.setImageDrawable(getResources().getDrawable(
						R.drawable.google));
			} else if (contact.getType().equals("phone")) {
				typeImage.setImageDrawable(getResources().getDrawable(
						R.drawable.local));
			} else if (contact.getType().equals("outlook")) {
				typeImage.setImageDrawable(getResources().getDrawable(
						R.drawable.outlook));
			} else if (contact.getType().equals("evvirel")) {
				typeImage.setImageDrawable(getResources().getDrawable(
						R.drawable.gz_logo));
			}
			

			CheckBox contactCheckBox = (CheckBox) contactView
					.findViewById(R.id.contactCheckBox);

			// The checked state is restored from the contact before the listener is attached, so
			// this setChecked does not add or remove a selected email.
			if (contact.getIsSelected()) {
				contactCheckBox.setChecked(true);
			} else {
				contactCheckBox.setChecked(false);
			}

			contactCheckBox
					.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {

							// Each toggle updates both the contact's own flag and the
							// selectedContacts list of emails.
							if (isChecked) {
								contact.setIsSelected(true);
								selectedContacts.add(contact.getEmail());
							} else {
								contact.setIsSelected(false);
								selectedContacts.remove(contact.getEmail());
							}

						}
					});
			// if filterByEmail is false then this is not a list to send
			// reminders
			if (filterByEmail.equals("yes")) {
				contactCheckBox.setVisibility(View.VISIBLE);
				editContactImageView.setVisibility(View.GONE);
			} else {
				// INVISIBLE keeps the checkbox's space in the row, so rows line up the same in
				// both modes.
				contactCheckBox.setVisibility(View.INVISIBLE);
			}

			contactView.setTag(position);
			return contactView;
		}

		/**
		 * Clears the previously shown list object, then makes both lists the new one. That is the
		 * same object the activity keeps in contactsList.
		 */
		public void upDateEntries(ArrayList<EvvirelContact> newcontacts) {
			contacts.clear();
			contacts = newcontacts;
			originalContacts = newcontacts;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return contacts.size();
		}

		@Override
		public EvvirelContact getItem(int position) {
			return contacts.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows have no stable ids, so the position is used as the id.
			return position;
		}

		/**
		 * Creates a new Filter on each call. performFiltering runs on the Filter's worker thread
		 * and publishResults on the UI thread.
		 */
		public Filter getFilter() {
			Filter filter = new Filter() {

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint,
						FilterResults results) {
					contacts = (ArrayList<EvvirelContact>) results.values; // includes
																			// EvvirelContacts
																			// which
																			// matched
																			// search
					notifyDataSetChanged();
				}

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults results = new FilterResults();
					ArrayList<EvvirelContact> filteredContacts = new ArrayList<EvvirelContact>();

					// An empty constraint restores the full original list. Otherwise names from
					// the shown list are kept when their lowercased form starts with the
					// lowercased text. For example, "AN" keeps "Anna" and "andy" but not "Joanne".
					if (constraint == null || constraint.length() == 0) {
						results.count = originalContacts.size();
						results.values = originalContacts;
					} else {
						constraint = constraint.toString().toLowerCase();
						for (int i = 0; i < contacts.size(); i++) {
							EvvirelContact ci = contacts.get(i);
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

	

	/**
	 * Sends the current recipient to the server's contact update method and, on a "success"
	 * status, replaces the matching local contact row. The execute arguments are not read.
	 */
	private class UpdateExistingContactAsynTask extends AsyncTask<EvvirelContact, Void, String>{
		private String userid;
		private String token;
		private String respMsg;
		private Boolean isAdd;
		
		public UpdateExistingContactAsynTask(String userid, String token, Boolean isAdd) {
					this.userid = userid;
					this.token = token;
					this.isAdd = isAdd;
				}
		
		
		@Override
		protected String doInBackground(EvvirelContact... params) {
			
			String responseStr;
			DataBaseHelper myDbHelper = new DataBaseHelper(EvvirelRecipientDetailsActivity.this);
			try { 
				
				// The payload takes name, email and phone from the on-screen fields. Type, bday,
				// id and old_email come from the picked contact, or fall back to "evvirel" and
				// empty strings when no contact is picked.
				EvvirelContact c = pickedContact;				
				// Builds one JSON object. The same object is both sent in the payload and inserted
				// locally afterwards.
				JSONObject jObj = new JSONObject();
				if (c!=null){
					jObj.put("name", recipientName.getText().toString());
					jObj.put("email", recipientEmail.getText().toString());
					jObj.put("type", c.getType());
					jObj.put("bday", c.getBday());
					jObj.put("phone", recipientPhone.getText().toString());
					jObj.put("id", c.getId());
					jObj.put("old_email", c.getOldEmail());
				}else{
					jObj.put("name", recipientName.getText().toString());
					jObj.put("email", recipientEmail.getText().toString());
					jObj.put("type", "evvirel");
					jObj.put("bday", "");
					jObj.put("phone", recipientPhone.getText().toString());
					jObj.put("id", "");
					jObj.put("old_email","");
				}				
							
				JSONArray myContacts = new JSONArray();
				myContacts.put(jObj);
				String method = "updateEvvirelContacts";
				String url = EvvirelConstants.SERVER_URL + "gifts/store_api.php";
				Log.i(TAG, "url=" + url + " " + method);
				DefaultHttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(url);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("method", method));
				String jsonContacts = myContacts.toString();
				// The JSON is percent-encoded here and encoded again by UrlEncodedFormEntity, so
				// the usercontacts value travels encoded twice in the request body.
				String encodedContacts = URLEncoder.encode(jsonContacts, "UTF-8");
				Log.i(TAG, "usercontacts=" + encodedContacts);
				nameValuePairs.add(new BasicNameValuePair("usercontacts", encodedContacts));
				nameValuePairs.add(new BasicNameValuePair("userid", userid));
				nameValuePairs.add(new BasicNameValuePair("token", token));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				BasicResponseHandler responseHandler = new BasicResponseHandler();
				// BasicResponseHandler returns the body as a string and throws for HTTP status
				// codes of 300 and above, which ends up in the catch below.
				String responseBody = httpclient.execute(httppost, responseHandler);
				if (responseBody == null) {
					responseStr = "failure";
				} else {
					Log.d(TAG, "RAW RESPONSE: " + responseBody);
					JSONObject jsonObject = new JSONObject(responseBody);
					// Both "status" and "statusmessage" must be present, or JSONObject throws into
					// the catch. respMsg keeps the message.
					String msg = jsonObject.getString("status");
					respMsg = jsonObject.getString("statusmessage");
					
					
					if (msg.equals("success")) {
						myDbHelper.openDataBase();						
						String sql;	   		                	               
		                // quotes in the values are doubled so they stay inside the SQL literals
		                if (c!=null){
		                	// Phone-type contacts are matched on type and their stored phone. All
		                	// other contacts, and the no-contact case, are matched on the email
		                	// shown on screen.
		                	if(c.getType().equals("phone")){
		                		sql = "delete from contacts where type = '"+c.getType().replace("'", "''")+"' and phone = '"+String.valueOf(c.getPhone()).replace("'", "''")+"'";
		                	}else{
		                		sql = "delete from contacts where email = '"+recipientEmail.getText().toString().replace("'", "''")+"'";
		                	}
		                }else{
		                	sql = "delete from contacts where email = '"+recipientEmail.getText().toString().replace("'", "''")+"'";
		                }
		                
				  		myDbHelper.exec(sql);
								    			   		           
						// The old row is deleted first so the insert replaces it rather than
						// adding a second row for the same contact.
						myDbHelper.insertContact(jObj);
						myDbHelper.close();
						
						responseStr = "success";
					} else {
						responseStr = "failure";
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				myDbHelper.close();
				responseStr="success";
			}
			return responseStr;
		}
		
	}
}
