/*
 * Lets the user choose or type a gift recipient and a delivery address, then sends them on to
 * greeting-card selection or the order summary. onCreate binds the form and fills it from the
 * contact held by the application through displayRecipient. When the device is online, onCreate
 * also loads saved contacts from the local database on a background task and shows them in a
 * RecyclerView. The proceed handler checks the address when needed, posts the typed name, email
 * and phone to the server on a second background task, and lets verifyRecipient validate the form
 * and store the recipient on the shared cart. State is shared through the application object
 * (cart, chosen contact, surprise flag, customer id and token) and through the "ELDPrefsFile"
 * preferences.
 */
package com.evvirel.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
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

public class EvvirelRecipientDetailsActivityNew extends ActionBarActivity{
	/**
	 * Log tag used by the activity and by its inner adapters and tasks.
	 */
	private final String TAG = "EvvirelRecipientDetailsActivity";
	private EvvirelApplication application ;
	private RadioButton eGiftCheck;
	private RadioButton otherCheck;
	private ImageView recipientImage;
	private EditText recipientName;
	private EditText recipientPhone;
	private EditText recipientEmail;
	private EditText recipientStreetAddress;
	private EditText recipientCity;
	private EditText recipientState;
	private EditText recipientPostcode;
	private EditText recipientLandmark;
	private EditText contactNo;
	/**
	 * The recipient being edited. displayRecipient sets it from the application, verifyRecipient
	 * creates it when it is still null, and UpdateExistingContactAsynTask reads it on its
	 * background thread.
	 */
	private EvvirelContact pickedContact;
	private String connectedNetworks;
	/**
	 * When true, verifyRecipient takes name, email and phone from the saved login preferences and
	 * validates the alternate number field instead. It also makes proceed open the order summary
	 * rather than the greeting card screen.
	 */
	boolean byMyself =false;
	private ListView mListView;
	private ContactsAdapter adapter = null;
	private TextView proceed;
	private RecyclerView recyclerContactList;
	private ArrayList<EvvirelContact> contactsList;
	/**
	 * "yes" limits LoadContacts to rows with a non-empty email and makes the row checkboxes
	 * visible. Any other value loads every row and hides the checkboxes.
	 */
	private String filterByEmail="no";
	private ProgressBar contactPB = null;
	private RelativeLayout rootView;
	/**
	 * Holds the logged-in customer's token, name, email and phone under the keys read in
	 * verifyRecipient.
	 */
	SharedPreferences settings ;
	 /**
	  * Screen size in pixels, captured in onCreate and used by addToolTip to place the tooltip.
	  */
	 private int width, height;

	 ProgressBar contactsProgress ;
	 
	 ImageView questionMark;
	 TextView shippingHeading,surpMsg,infoText;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gift_recipient);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setLogo(R.drawable.gz_logo);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		application = (EvvirelApplication)getApplication();
		// Must be assigned before displayRecipient or verifyRecipient can run, because
		// verifyRecipient reads the login details from it.
		settings = getSharedPreferences("ELDPrefsFile", Context.MODE_PRIVATE);
	    DisplayMetrics displayMetrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
	    width = displayMetrics.widthPixels;
	    height = displayMetrics.heightPixels;

		if(application.getEvvirelCart().getSelectedGreetingCard()!=null){
		}
		// Cleared on each creation of the screen. Only the proceed handler sets it again, and only
		// after the address check passes.
		application.setSurprise(false);
	    
	    proceed = (TextView) findViewById (R.id.proceed_recipient);
	    TextView back = (TextView) findViewById(R.id.back_recipient);

		this.contactPB = (ProgressBar)findViewById(R.id.contactPB);
		
		recipientName = (EditText) findViewById(R.id.contactName);
		recipientImage = (ImageView) findViewById(R.id.contactImageView);
		recipientPhone = (EditText) findViewById(R.id.contactPhone);
		recipientEmail = (EditText) findViewById(R.id.contactEmail);
		contactNo = (EditText) findViewById(R.id.contactNo);
		recipientStreetAddress = (EditText)findViewById(R.id.contactStreetAddress);
		recipientCity = (EditText)findViewById(R.id.contactCity);
		recipientPostcode = (EditText)findViewById(R.id.contactPostcode);
		recipientState = (EditText)findViewById(R.id.contactState);
		recipientLandmark = (EditText)findViewById(R.id.contactLandmark);
		eGiftCheck = (RadioButton) findViewById(R.id.rad_egift);
		
		    this.contactsProgress = (ProgressBar)findViewById(R.id.refreshContacts);

		    recyclerContactList = (RecyclerView)findViewById(R.id.contact_list_recycler);
	        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
	        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
	        recyclerContactList.setLayoutManager(layoutManager);

		
		// Must run after the EditText fields above are bound, because it writes into them.
		displayRecipient();

		// When offline, no contacts are loaded. The progress bars are hidden only in
		// LoadContacts.onPostExecute, so they keep the visibility the layout gives them.
		if (EvvirelUtilities.isOnline(getApplicationContext())) {
			// contacts list is loaded in the background
			LoadContacts lc = new LoadContacts(this, adapter);
			// doInBackground reads only index 1 to choose its query; index 0 carries
			// connectedNetworks.
			String[] param = new String[2];
			param[0] = this.connectedNetworks; 
			param[1] = this.filterByEmail;
			lc.execute(param);
			}
		
		proceed.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Stays false when neither the radio button nor the surprise flag is set. In that
				// case the address is not required and the surprise flag is left unchanged.
				boolean addressCheck = false;
				if(eGiftCheck.isChecked() || application.getSurprise()){
					addressCheck = CheckForAddress();
				  if(!addressCheck){
					return;
				  }
				   		
				}
				
				if(addressCheck){
					Log.d(TAG, "Is SurpiseGift");
					application.setSurprise(true);
				}
				
				// Sync runs only when a customer id exists and both name and email are non-empty;
				// the phone may be empty. The task runs in the background and does not wait for
				// verifyRecipient, so the server may be updated even when validation below fails.
				if(!application.getEldCustId().isEmpty() && !recipientName.getText().toString().isEmpty() && !recipientEmail.getText().toString().isEmpty()){
					
					UpdateExistingContactAsynTask ucat = new UpdateExistingContactAsynTask(application.getEldCustId(),application.getEldAuthToken(),false,recipientName.getText().toString(),recipientEmail.getText().toString(),recipientPhone.getText().toString());
					ucat.execute();
				}
				// On the byMyself path the address is checked a second time. A missing field shows
				// its toast again and keeps the user on this screen.
				if(verifyRecipient()){
					if(!byMyself){
						Intent greetingCard = new Intent(EvvirelRecipientDetailsActivityNew.this,EvvirelGreetingCardActivity.class);
					     startActivity(greetingCard);
					}else{
						if(CheckForAddress()){
							application.getEvvirelCart().setSelectedGreetingCard(null);
							Intent ordSummary = new Intent(EvvirelRecipientDetailsActivityNew.this,EvvirelOrderSummaryActivity.class);
							startActivity(ordSummary);
						}
						
					}
				}
			}
		});
		
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Returns to the cart and finishes this screen. Unlike onBackPressed, this adds no
				// CLEAR_TOP flag.
				Intent viewCartInt = new Intent(EvvirelRecipientDetailsActivityNew.this,EvvirelViewCartActivity.class);
				startActivity(viewCartInt);
				finish();
			}
		});
	
	  }
	
	/**
	 * Shows a toast for the first empty required field only, in the order street, city, pincode,
	 * state. Landmark is optional. The fields are looked up again here; verifyRecipient reads them
	 * through the references set in onCreate.
	 */
	private boolean CheckForAddress() {
		recipientStreetAddress = (EditText)findViewById(R.id.contactStreetAddress);
		recipientCity = (EditText)findViewById(R.id.contactCity);
		recipientPostcode = (EditText)findViewById(R.id.contactPostcode);
		recipientState = (EditText)findViewById(R.id.contactState);
		recipientLandmark = (EditText)findViewById(R.id.contactLandmark);
		
		// Example: street "12 Main Road" with an empty city shows only "City is required" and
		// returns false; pincode and state are not examined.
		boolean valid= false ;
		if(recipientStreetAddress.getText().toString().isEmpty()){
			Toast.makeText(getApplicationContext(), "Street Address is required", Toast.LENGTH_LONG).show();
		}else if(recipientCity.getText().toString().isEmpty()){
			Toast.makeText(getApplicationContext(),"City is required", Toast.LENGTH_LONG).show();
		}else if(recipientPostcode.getText().toString().isEmpty()){
			Toast.makeText(getApplicationContext(), "Pincode is required", Toast.LENGTH_LONG).show();
		}else if(recipientState.getText().toString().isEmpty()){
			Toast.makeText(getApplicationContext(), "State is required", Toast.LENGTH_LONG).show();
		}else{
			valid =true;
		}
		return valid;
	}

	/**
	 * Adds the info tooltip over rootView with a fixed width of 250 pixels. It is placed 30% of
	 * the screen width from the left and a third of the height from the top; on a 1080x1920 screen
	 * the margins are 324 and 640.
	 */
	private void addToolTip() {
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View loadMoreView = layoutInflater.inflate(R.layout.info_tooltip,null,false);

        RelativeLayout.LayoutParams llp  = new RelativeLayout.LayoutParams(250, ViewGroup.LayoutParams.WRAP_CONTENT);
        int x = width*30/100;
        int y=height/3;
        llp.setMargins(x, y, 0, 0);
       
        rootView.addView(loadMoreView,llp);
        rootView.setGravity(Gravity.CENTER);

        // Looked up through the activity's view tree, which contains the tooltip's close icon only
        // once addView has attached it. This lookup must therefore stay after the addView call.
        ImageView close = (ImageView) findViewById(R.id.imicon);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(loadMoreView!=null){
                rootView.removeView(loadMoreView);
           }
            }
        });
    }
	   
	/*
	 * Displays selected recipient for the gift
	 */
	public void displayRecipient() {
		
		// Fields are cleared first, so returning from the edit screen with no contact leaves the
		// form empty rather than showing stale values.
		recipientName.setText("");
		recipientPhone.setText("");
		recipientEmail.setText("");
		
		// For a gift flagged by isRakhiGift the payee contact is shown; otherwise the
		// application's general contact is shown.
		if(application.isRakhiGift()) {
		   pickedContact = application.getPayeeContact();
		} else {	
		   pickedContact = application.getEvvirelContact();
		}
			
		if(pickedContact!= null){
			recipientName.setText(pickedContact.getName());
			
			// Contacts of type "fb" get a picture loaded asynchronously from a URL built from the
			// contact id and the stored access token. Every other type shows the static
			// select_contact image.
			if(pickedContact.getType().equals("fb")){
				recipientImage.setVisibility(View.VISIBLE);
				String imageUrl="https://graph.facebook.com/"+pickedContact.getId()+"/picture?type=normal&access_token="+application.getFbAccessToken();
				UrlImageViewHelper.setUrlDrawable(recipientImage,imageUrl);
				
			}else {
				recipientImage.setImageResource(R.drawable.select_contact);
			}
			if (!pickedContact.getPhone().isEmpty()) {
				// Spaces and the "+91" prefix are removed. For example, "+91 98765 43210" becomes
				// "9876543210", which passes the ten-digit check in verifyRecipient.
				recipientPhone.setText(pickedContact.getPhone().replace(" ", "").replace("+91", ""));
			}
			Log.d(TAG, "Phone="+pickedContact.getPhone()+" type="+pickedContact.getType());
			String phoneNum = recipientPhone.getText().toString();
			// A single leading zero is dropped. For example, "09876543210" becomes "9876543210".
			if (phoneNum.startsWith("0")) {
				Toast.makeText(getApplicationContext(), "start with", Toast.LENGTH_LONG).show();
				recipientPhone.setText(phoneNum.substring(1, phoneNum.length()));
			}
			// When the contact has no email the field is hidden. Its text stays the empty string
			// set at the top of this method, and verifyRecipient reads that value.
			if (!pickedContact.getEmail().isEmpty()) {
				recipientEmail.setVisibility(View.VISIBLE);
				recipientEmail.setText(pickedContact.getEmail());
			}else {
				recipientEmail.setVisibility(View.GONE);
			}
			
		}
    }
	
	/*
	 * Verifies user edits on recipient details and stores the recipient in the cart
	 */
	public boolean verifyRecipient() {
		String name;
		String email;
		String phone;
		String streetAddress;
		String city;
		String state;
		String pincode;
		String landmark;
		String alternateNo;
		
		recipientName.getText().toString();
		recipientPhone.getText().toString();
		recipientEmail.getText().toString();

		streetAddress = recipientStreetAddress.getText().toString();
		city = recipientCity.getText().toString();
		pincode = recipientPostcode.getText().toString();
		state = recipientState.getText().toString();
		landmark = recipientLandmark.getText().toString();
		alternateNo = contactNo.getText().toString();

		
		// A non-empty token stands for a logged-in customer. Without one, byMyself still reads the
		// typed fields.
		String custAuthToken = settings.getString("eld_auth_token", "");
		if((this.byMyself) && (!custAuthToken.isEmpty())) {
		   // populate with the logged in customer's details
		   name = settings.getString("eld_cust_name", "");
		   email = settings.getString("eld_uemail", "");
		   phone = settings.getString("cust_phn_no", "");
		} else {
		   name = recipientName.getText().toString();
		   phone = recipientPhone.getText().toString();
		   email = recipientEmail.getText().toString();
		}
		
		// Checks run in order, and the first failure shows its toast and returns false. For
		// example, with byMyself false and phone "98765", the length is 5, so the valid-phone
		// toast appears.
		if((!this.byMyself) && name.isEmpty()){
            Toast.makeText(this, getString(R.string.recipdetails_emptyname_toast), Toast.LENGTH_LONG).show();
            return false;
       }else if((!this.byMyself) && phone.isEmpty()){
            Toast.makeText(this, getString(R.string.recipdetails_emptyphone_toast), Toast.LENGTH_LONG).show();
            return false;
       }else if ( (!this.byMyself) &&  phone.length() != 10){
    	   Toast.makeText(this, getString(R.string.recipdetails_validphone_toast), Toast.LENGTH_LONG).show();
           return false;
       }else if(this.byMyself && this.contactNo.getVisibility() == View.VISIBLE && alternateNo.isEmpty()){
	            Toast.makeText(this, getString(R.string.recipdetails_emptyphone_toast), Toast.LENGTH_LONG).show();
	            return false;
	       }else if (this.byMyself && this.contactNo.getVisibility()== View.VISIBLE && alternateNo.length() != 10){
	    	   Toast.makeText(this, getString(R.string.recipdetails_validphone_toast), Toast.LENGTH_LONG).show();
	           return false;
	       }else {
	    	   // On success in byMyself mode the alternate number becomes the recipient phone. It
	    	   // is also saved to preferences, and commit writes it synchronously.
	    	   if(this.byMyself){
	    		   phone = alternateNo;
	    		   SharedPreferences.Editor editor = settings.edit();
	    		   editor.putString("cust_phn_no", phone);
	    		   editor.commit();
	    	   }
	    	   // A contact typed in by hand is created as type "evvirel", with its email used as
	    	   // its id.
	    	   if(this.pickedContact == null){
	        	   this.pickedContact = new EvvirelContact(email, name, email, "evvirel", "", phone);
	        	   pickedContact.setStreetAddress(streetAddress);
	        	   pickedContact.setCity(city);
	        	   pickedContact.setPincode(pincode);
	        	   pickedContact.setState(state);
	        	   pickedContact.setId(email);
	        	   pickedContact.setLandmark(landmark);
	        }else{
	        	   pickedContact.setName(name);
	        	   pickedContact.setEmail(email);
	        	   pickedContact.setPhone(phone);
	        	   pickedContact.setStreetAddress(streetAddress);
	        	   pickedContact.setCity(city);
	        	   pickedContact.setPincode(pincode);
	        	   pickedContact.setState(state);
	        	   pickedContact.setLandmark(landmark);
	         }
	    	   // The cart receives the same object as pickedContact, so any later change through
	    	   // either reference is seen by both.
	    	   this.application.getEvvirelCart().setRecipient(this.pickedContact);
	       	return true;
	        }
	}
	
	@Override
    public void onActivityResult(int requestCode,  int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 2 for request 1 triggers a login through the menu manager, and result 3 is
        // accepted with no action. Result 19 for request 18 redraws the recipient from the
        // application's contact.
        if(requestCode == 1 && resultCode == 2){
            this.application.getEvvirelMenuManager().login();
        }else if(requestCode == 1 && resultCode == 3){
        } else if((requestCode == 18) && (resultCode == 19)) {
        	// returned from edit contact page
        	displayRecipient();
        }
       
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	
		// The action-bar home item opens the gift types screen and finishes this one. Any other
		// item returns false and is left unhandled here.
		case android.R.id.home:
			Intent giftTypesIntent = new Intent(EvvirelRecipientDetailsActivityNew.this,EvvirelGiftTypesActivity.class);
			startActivity(giftTypesIntent);
			finish();
			return true;
		default:
			return false;
		}
	
	}
	@Override
    protected void onDestroy(){
        super.onDestroy();
        // After this, a contact sync still running would see pickedContact as null and send the
        // record as a new "evvirel" contact. contactNo, recipientLandmark and contactsProgress are
        // not cleared.
        proceed = null;
  	 	recipientImage = null;
 		recipientName = null;
 		recipientPhone= null;
 		recipientEmail = null;
 		recipientStreetAddress = null;
 		recipientCity = null;
 		recipientPostcode =null;
 		recipientState=null;
        pickedContact = null;
    }
	
	@Override
	public void onBackPressed() {
		Intent viewCartInt = new Intent(EvvirelRecipientDetailsActivityNew.this,EvvirelViewCartActivity.class);
		// CLEAR_TOP brings an existing cart activity in the task back to the front and removes the
		// activities above it, instead of stacking a new copy.
		viewCartInt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(viewCartInt);
		finish();

	};
	
	 @Override
	 protected void onResume() {
	 	super.onResume();
	 	// Runs on every resume and passes the app_id string resource. The call returns at once and
	 	// does its work asynchronously.
	 	Settings.publishInstallAsync(getApplicationContext(), getString(R.string.app_id));
	 }
	 
	 /**
	  * ListView adapter with name-prefix filtering. contacts is the list on display, and
	  * originalContacts is the full list given to upDateEntries.
	  */
	 private class ContactsAdapter extends BaseAdapter {
			private ArrayList<EvvirelContact> contacts = new ArrayList<EvvirelContact>();
			private ArrayList<EvvirelContact> originalContacts = new ArrayList<EvvirelContact>();
			private LayoutInflater mLayoutInflater = null;
			/**
			 * Emails of checked rows, in the order they were checked. Unchecking removes the first
			 * matching email.
			 */
			private ArrayList<String> selectedContacts = new ArrayList<String>();
			
			public ContactsAdapter(Context context) {
				mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			
			/**
			 * Points back to the full list without notifying. The filter call that setupFilter
			 * makes next publishes the change.
			 */
			public void resetContacts() {
				contacts = originalContacts;
				
			}

			public ArrayList<String> getSelectedContacts() {
				return this.selectedContacts;
			}
			
			/**
			 * A new row is inflated on every call and contactView is ignored, so no row views are
			 * reused.
			 */
			public View getView(int position, View contactView, ViewGroup group) {
				Log.w(TAG, "inside get view of ContactsAdapter");
				final EvvirelContact contact = contacts.get(position);
				View view = mLayoutInflater.inflate(R.layout.contact_row, null);
				TextView contactName = (TextView) view.findViewById(R.id.contactName);
				contactName.setText(contact.getName());
				TextView contactEmail = (TextView) view.findViewById(R.id.contactEmail);
				contactEmail.setText(contact.getEmail());
				TextView contactBday = (TextView) view.findViewById(R.id.contactBday);
				// A birthday stored as the text "null" counts as absent, and the row keeps its
				// layout default.
				if(!contact.getBday().equals("null")){
					Log.d(TAG, "Contact email="+contact.getBday());
				contactBday.setText(contact.getBday());
				}
				TextView contactPhone = (TextView) view.findViewById(R.id.contactPhone);
				contactPhone.setText(contact.getPhone());
				if(contact.getType().equals("fb")){
					ImageView contactImageView = (ImageView) view.findViewById(R.id.contactImageView);
					String imageUrl="https://graph.facebook.com/"+contact.getId()+"/picture?type=normal&access_token="+application.getFbAccessToken();
					UrlImageViewHelper.setUrlDrawable(contactImageView,imageUrl);
				}
				ImageView editContactImageView =  (ImageView)view.findViewById(R.id.editContact);
				 editContactImageView.setVisibility(View.GONE);
				 
				 ImageView delContct =  (ImageView)view.findViewById(R.id.deleteContact);
				 delContct.setVisibility(View.GONE);
				editContactImageView.setTag(position);
				editContactImageView.setOnClickListener(
					      new View.OnClickListener() {
					    	  
					         public void onClick(View v) {
					        	int position = (Integer) v.getTag();
					        	EvvirelContact contact = contacts.get(position);
					        	application.setEvvirelContact(contact);
					        	Intent editContactIntent = new Intent(EvvirelRecipientDetailsActivityNew.this,EvvirelEditContactActivity.class);
					        	startActivityForResult(editContactIntent, 16);
					         }
					   });
				
		        ImageView typeImage =  (ImageView)view.findViewById(R.id.typeImage);
		        
		        if (contact.getType().equals("fb")) {
		        	typeImage.setImageDrawable(getResources().getDrawable(R.drawable.facebook));
		        } else if (contact.getType().equals("yahoo")) {
		        	typeImage.setImageDrawable(getResources().getDrawable(R.drawable.yahoo));
		        } else if (contact.getType().equals("google")) {
                    typeImage.setImageDrawable(getResources().getDrawable(R.drawable.google));
                } else if (contact.getType().equals("phone")) {
                    typeImage.setImageDrawable(getResources().getDrawable(R.drawable.local));
                }else if (contact.getType().equals("outlook")) {
                    typeImage.setImageDrawable(getResources().getDrawable(R.drawable.outlook));
                }else if (contact.getType().equals("evvirel")) {
                    typeImage.setImageDrawable(getResources().getDrawable(R.drawable.gz_logo));
                }
		        
		        CheckBox contactCheckBox = (CheckBox) view.findViewById(R.id.contactCheckBox);
		        if (contact.getIsSelected()) {
		        	contactCheckBox.setChecked(true);
		        } else {
		        	contactCheckBox.setChecked(false);
		        }
		        // The listener is attached after setChecked, so showing the stored selection does
		        // not add or remove emails.
		        contactCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						// when checked
						contact.setIsSelected(true);
						selectedContacts.add(contact.getEmail());
					} else {
						//when unchecked
						contact.setIsSelected(false);
						selectedContacts.remove(contact.getEmail());
						
					}
				}
		    	});
		        
		        if (filterByEmail.equals("yes")) {
		        	contactCheckBox.setVisibility(View.VISIBLE);
		        	editContactImageView.setVisibility(View.GONE);
		        } else {
		        	contactCheckBox.setVisibility(View.INVISIBLE);
		        }
		        
				view.setTag(position);
				return view;
			}

			/**
			 * Both fields end up referring to newcontacts, so the full list and the shown list are
			 * one object until a filter publishes a new list. The clear call empties the previous
			 * list object for every holder of it.
			 */
			public void upDateEntries(ArrayList<EvvirelContact> newcontacts) {
				this.contacts.clear();
				this.contacts = newcontacts;
				originalContacts= newcontacts;
				this.notifyDataSetChanged();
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
				return position;
			}
			
			/**
			 * A new Filter is built on each call. Its performFiltering runs on a worker thread,
			 * and publishResults runs on the UI thread.
			 */
			public Filter getFilter() {
		        Filter filter = new Filter() {
		        	@SuppressWarnings("unchecked")
		            @Override
		             protected void publishResults(CharSequence constraint, FilterResults results) {
		                contacts = (ArrayList<EvvirelContact>) results.values; // has the filtered values
		                notifyDataSetChanged();  // notifies the data with new filtered values
		            }      
		            @Override
		            protected FilterResults performFiltering(CharSequence constraint) {
		                FilterResults results = new FilterResults();        // Holds the results of a filtering operation in values
		                ArrayList<EvvirelContact> filteredContacts = new ArrayList<EvvirelContact>();  
		                /**
		                 * If there's nothing to filter on, return the original data for your list
		                 */
		                if (constraint == null || constraint.length() == 0) {    
		                    // An empty or null constraint restores the full list.
		                    results.count = originalContacts.size();
		                    results.values = originalContacts;
		                } else {
		                    constraint = constraint.toString().toLowerCase();
		                    // Matching runs over the list currently shown, not the full one, so
		                    // each added character narrows the previous result. For example, "an"
		                    // over Anil, Bob and Anna keeps Anil and Anna.
		                    for (int i =0 ;  i < contacts.size() ; i++) {
		                        final EvvirelContact ci =  contacts.get(i);
		                        if (ci.getName().toLowerCase().startsWith(constraint.toString())) filteredContacts.add(ci);
		                    }
		                    // set the Filtered result to return       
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
	  * RecyclerView adapter that builds each contact card, using the same row rules as
	  * ContactsAdapter.
	  */
	 public class ContactsListRecycleAdapter extends RecyclerView.Adapter<ContactsListRecycleAdapter.PersonViewHolder>{
		 
	        ArrayList<EvvirelContact> contacts;

	        ContactsListRecycleAdapter(ArrayList<EvvirelContact> contacts) {
	            this.contacts = contacts;
	        }

	        // Each row is its own view type, so onCreateViewHolder gets the row's position.
	        @Override
	        public int getItemViewType(int position) {
	            return position;
	        }

	        @Override
	        public PersonViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
	            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.contact_item, viewGroup, false);
	            EvvirelContact contact = contacts.get(position);
	            
	            TextView contactName = (TextView) v.findViewById(R.id.contactName);
		 		contactName.setText(contact.getName());
		 		TextView contactEmail = (TextView) v.findViewById(R.id.contactEmail);
		 		contactEmail.setText(contact.getEmail());
		 		TextView contactBday = (TextView) v.findViewById(R.id.contactBday);
		 		if(!contact.getBday().equals("null")){
		 			Log.d(TAG, "Contact email="+contact.getBday());
		 			contactBday.setText(contact.getBday());
		 		}
		 		TextView contactPhone = (TextView) v.findViewById(R.id.contactPhone);
		 		contactPhone.setText(contact.getPhone());
		 		if(contact.getType().equals("fb")){
		 			ImageView contactImageView = (ImageView) v.findViewById(R.id.contactImageView);
		 			String imageUrl="https://graph.facebook.com/"+contact.getId()+"/picture?type=normal&access_token="+application.getFbAccessToken();
		 			UrlImageViewHelper.setUrlDrawable(contactImageView,imageUrl);
		 		}
		 		ImageView editContactImageView =  (ImageView)v.findViewById(R.id.editContact);
		 		editContactImageView.setVisibility(View.GONE);
		 		
		 		ImageView delContct =  (ImageView)v.findViewById(R.id.deleteContact);
				 delContct.setVisibility(View.GONE);
		 		editContactImageView.setTag(position);
		 		// The tag holds the row position, which lets the listener find the contact.
		 		// Clicking starts the edit screen with request code 16.
		 		editContactImageView.setOnClickListener(
		 				new View.OnClickListener() {
		 					public void onClick(View v) {
		 						int position = (Integer) v.getTag();
		 						EvvirelContact contact = contacts.get(position);
		 						application.setEvvirelContact(contact);
		 						Intent editContactIntent = new Intent(EvvirelRecipientDetailsActivityNew.this,EvvirelEditContactActivity.class);
		 						startActivityForResult(editContactIntent, 16);
		 					}
		 				});
		 		
		 		ImageView typeImage =  (ImageView)v.findViewById(R.id.typeImage);
		 		
		 		if (contact.getType().equals("fb")) {
		 			typeImage.setImageDrawable(getResources().getDrawable(R.drawable.facebook));
		 		} else if (contact.getType().equals("yahoo")) {
		 			typeImage.setImageDrawable(getResources().getDrawable(R.drawable.yahoo));
		 		} else if (contact.getType().equals("google")) {
		 			typeImage.setImageDrawable(getResources().getDrawable(R.drawable.google));
		 		} else if (contact.getType().equals("phone")) {
		 			typeImage.setImageDrawable(getResources().getDrawable(R.drawable.local));
		 		}else if (contact.getType().equals("outlook")) {
		 			typeImage.setImageDrawable(getResources().getDrawable(R.drawable.outlook));
		 		}else if (contact.getType().equals("evvirel")) {
                    typeImage.setImageDrawable(getResources().getDrawable(R.drawable.gz_logo));
                }
		 		
		 		CheckBox contactCheckBox = (CheckBox) v.findViewById(R.id.contactCheckBox);
		 		if (contact.getIsSelected()) {
		 			contactCheckBox.setChecked(true);
		 		} else {
		 			contactCheckBox.setChecked(false);
		 		}
		 		
		 		if (filterByEmail.equals("yes")) {
		 			contactCheckBox.setVisibility(View.VISIBLE);
		 			editContactImageView.setVisibility(View.GONE);
		 		} else {
		 			contactCheckBox.setVisibility(View.INVISIBLE);
		 		}
		 		
		 		v.setTag(position);
		 		
	            PersonViewHolder pvh = new PersonViewHolder(v);
	            return pvh;
	        }

	        
	        @Override
	        public void onBindViewHolder(PersonViewHolder personViewHolder, int i) {
	        	// Only the four text fields are refreshed from the current list. Images, the type
	        	// icon and the checkbox are set only when the holder is created.
	        	personViewHolder.contactName.setText(contacts.get(i).getName());
	            personViewHolder.contactEmail.setText(contacts.get(i).getEmail());
	            personViewHolder.contactPhone.setText(contacts.get(i).getPhone());
	            personViewHolder.contactBdday.setText(contacts.get(i).getBday());
	        }

	        @Override
	        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
	            super.onAttachedToRecyclerView(recyclerView);
	        }

	        @Override
	        public int getItemCount() {
	            return contacts.size();
	        }

	        /**
	         * Looks up the card's child views once, so binding does not search the view tree
	         * again.
	         */
	        public class PersonViewHolder extends RecyclerView.ViewHolder {
	        	CardView contactCard;
	            TextView contactName;
	            TextView contactPhone;
	            TextView contactEmail;
	            TextView contactBdday;
	            ImageView contactImage;
	            ImageView imageType;
	            ImageView editContact;
	            ImageView deleteContact;

	            PersonViewHolder(View itemView) {
	                super(itemView);
	                contactCard = (CardView)itemView.findViewById(R.id.contact_card);
	                contactName = (TextView)itemView.findViewById(R.id.contactName);
	                contactPhone = (TextView)itemView.findViewById(R.id.contactPhone);
	                contactEmail = (TextView)itemView.findViewById(R.id.contactEmail);
	                contactBdday = (TextView)itemView.findViewById(R.id.contactBday);
	                contactImage = (ImageView)itemView.findViewById(R.id.contactImageView);
	                imageType = (ImageView)itemView.findViewById(R.id.typeImage);
	                editContact = (ImageView)itemView.findViewById(R.id.editContact);
	                deleteContact = (ImageView)itemView.findViewById(R.id.deleteContact);
	            }
	        }
	    }
	 
	/**
	 * Attaches name-field filtering to the ListView adapter, so adapter must be assigned before
	 * any text changes.
	 */
	public void setupFilter() {
		recipientName.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// before > count means characters were deleted, for example "Ann" to "An" gives
				// before 1 and count 0. The full list is restored so the shorter prefix is matched
				// against every contact.
				if (before > count) {
					adapter.resetContacts();
				}
				adapter.getFilter().filter(s);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
	}
		
	/**
	 * Reads saved contacts off the UI thread and hands them to the recycler on the UI thread.
	 */
	private class LoadContacts extends AsyncTask<String, Void, ArrayList<EvvirelContact>> {
	    private Activity activity;
	    private final ContactsAdapter mAdapter;

	    public LoadContacts(Activity a, ContactsAdapter adapter) {
	        this.mAdapter = adapter;
	    	this.activity = a;
	    }

	    /**
	     * Loads contacts from the local database
	     */
	    @Override
	    protected ArrayList<EvvirelContact> doInBackground(String... params) {
	    	
	    	ArrayList<EvvirelContact> contacts = new ArrayList<EvvirelContact>();
	    	DataBaseHelper myDbHelper = new DataBaseHelper(this.activity);
	    	
	    	try {
	            String sql;
	            // params[1] is the filterByEmail value. With "yes", rows with an empty email are
	            // excluded; both queries sort by name.
	            if (params[1].equals("yes")) {
	            	// only contacts with an email
	            	sql = "select * from contacts where email != \"\" order by name asc";
	            } else {
	            	// all contacts
	            	sql = "select * from contacts order by name asc";
	            }
	            		
	            Log.d(TAG, "LOADING CONTACTS: "+sql);
	          // The database must be opened before query is called.
	          myDbHelper.openDataBase();	
	          Cursor cur = myDbHelper.query(sql);
	          // Column indices are looked up once by name and reused for every row.
	          final int col_id = cur.getColumnIndex("id");
	      	  final int col_name = cur.getColumnIndex("name");
	      	  final int col_email = cur.getColumnIndex("email");
	      	  final int col_type = cur.getColumnIndex("type");
	      	  final int col_bday = cur.getColumnIndex("bday");
	      	  final int col_phone = cur.getColumnIndex("phone");
	      	  // The cursor moves to the first row before the count check. The loop then reads one
	      	  // contact per row until moveToNext returns false.
	      	  cur.moveToFirst();
	          if(cur != null && cur.getCount() > 0) {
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
    	   } catch (SQLException sqle) {
    		   // The database is closed before the SQLException is rethrown, which ends the task
    		   // with that exception on the background thread.
    		   myDbHelper.close();
    		   throw sqle;
    	   }
	    	 Log.w(TAG, "contacts size="+contacts.size());
	    	 return contacts;
	    	
	    }
	    
	    /**
	     * Updating UI with the loaded contacts
	     */
	    @Override
	    protected void onPostExecute(ArrayList<EvvirelContact> contacts) {
	    	if (contactPB != null) {
	    		  contactPB.setVisibility(View.GONE);
	    	  }
	    	  // Unlike contactPB, this field is used without a null check and must be bound in
	    	  // onCreate.
	    	  contactsProgress.setVisibility(View.GONE);
	    	  // The loaded list replaces contactsList, and a new recycler adapter is built over
	    	  // it.
	    	  contactsList = contacts;
	    	  updateRecyclerAdapter();
	    	 
	    }	    
	}

	 private void updateRecyclerAdapter() {
	    	// A fresh adapter is set each time rather than notifying the existing one, so the
	    	// RecyclerView rebuilds every card.
	    	ContactsListRecycleAdapter recyclerAdapter = new ContactsListRecycleAdapter(contactsList);
			recyclerContactList.setAdapter(recyclerAdapter);
		 
		}
	 
	 /**
	  * Posts one contact to the server method "updateEvvirelContacts". When the server reports
	  * success, it replaces the matching local database row with the record that was sent.
	  */
	 private class UpdateExistingContactAsynTask extends AsyncTask<EvvirelContact, Void, String> {
			private String userid;
			private String token;
			private Boolean isAdd;
			/**
			 * Holds the server's "statusmessage" once a response has been parsed.
			 */
			private String respMsg;
			private String name;
			private String email;
			private String phone;
			
			public UpdateExistingContactAsynTask(String userid, String token, Boolean isAdd, String name, String email, String phone) {
				this.userid = userid;
				this.token = token;
				this.isAdd = isAdd;
				this.name = name;
				this.email = email;
				this.phone = phone;
			}
			
			@Override
		    protected String doInBackground(EvvirelContact... params) {
				String status = "failure";
				
				String method = "updateEvvirelContacts";

				DataBaseHelper myDbHelper = new DataBaseHelper(EvvirelRecipientDetailsActivityNew.this);
				
				try {
					// pickedContact is read when the background work starts, not when the task is
					// created.
					EvvirelContact c = pickedContact;
					
					// construct json object
					JSONObject jObj = new JSONObject();
				
					// With no chosen contact, the record is sent as a new "evvirel" contact with
					// an empty id and old email.
					if (c == null) {
						jObj.put("name", name);
						jObj.put("email", email);
						jObj.put("type", "evvirel");
						jObj.put("bday", "");
						jObj.put("phone", phone);
						jObj.put("id", "");
						jObj.put("old_email", "");
					} else {
					
						// Name, email and phone come from the typed fields, while type, birthday,
						// id and old email come from the chosen contact.
						jObj.put("name", name);
						jObj.put("email", email);
						jObj.put("type", c.getType());
						jObj.put("bday", c.getBday());
						jObj.put("phone", phone);
						jObj.put("id", c.getId());
						jObj.put("old_email", c.getOldEmail());
					}
				
					// construct json array holding the contact
					JSONArray myContacts = new JSONArray();
					myContacts.put(jObj);
				
					
					String url = EvvirelConstants.SERVER_URL + "gifts/api.php";
				    Log.i(TAG, "url=" + url + " " + method);
				    
				    DefaultHttpClient httpclient = new DefaultHttpClient();
				    HttpPost httppost = new HttpPost(url);
				    
				    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				    nameValuePairs.add(new BasicNameValuePair("method", method));
       
				    String jsonContacts = myContacts.toString();
				    // The JSON is URL-encoded here, and the form entity then encodes the whole
				    // field again.
				    String encodedContacts =  URLEncoder.encode(jsonContacts, "UTF-8");
				    Log.i(TAG, "usercontacts="+encodedContacts);
				    nameValuePairs.add(new BasicNameValuePair("usercontacts", encodedContacts));		 

				    nameValuePairs.add(new BasicNameValuePair("userid", this.userid));		 
				    nameValuePairs.add(new BasicNameValuePair("token", this.token));		 
				    
				    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				                    
					// Create a response handler
					BasicResponseHandler responseHandler = new BasicResponseHandler();
					// The response handler returns the body as a string. It throws for HTTP status
					// 300 and above, and the catch block below receives that exception.
					String responseBody = httpclient.execute(httppost, responseHandler);
            
				    if (responseBody == null) {
					    // error processing empty response
				    	status = "failure";
				    } else {
				    	Log.d(TAG, "RAW RESPONSE: "+responseBody);
				    	// The body must be a JSON object with "status" and "statusmessage" keys;
				    	// if either key is missing, getString throws and the catch block runs.
				    	JSONObject jsonObject = new JSONObject(responseBody);
				    	String msg = jsonObject.getString("status");
				    	this.respMsg = jsonObject.getString("statusmessage");
				    	if (msg.equals("success")) {
				    		myDbHelper.openDataBase();
				    		String sql ="";
				    		if(c != null){
					    	  // Phone contacts are matched by type and phone, and all other
					    	  // contacts by the typed email. Single quotes are doubled for the SQL
					    	  // literal, so O'Neil becomes O''Neil.
					    	  if(c.getType().equals("phone")) {
					    		  sql = "delete from contacts where type = '"+c.getType()+"' and phone = '"+String.valueOf(c.getPhone()).replace("'", "''")+"'";
					    	  } else {
					    		  sql = "delete from contacts where email = '"+email.replace("'", "''")+"'";
					    	  }
				    		}else{
				    			sql = "delete from contacts where email = '"+email.replace("'", "''")+"'";
				    		}
				    	  myDbHelper.exec(sql);
				    	  // The deleted row is replaced with the JSON just sent, so the local
				    	  // table holds what the server accepted.
				    	  myDbHelper.insertContact(jObj);
				    	  myDbHelper.close();
				    	  status = "success";
				    	} else {
				    		status = "failure";
				    	}
				    }
				} catch (Exception e) {
					e.printStackTrace();
					// The database is closed on any exception, including network, HTTP status and
					// JSON parsing failures.
					myDbHelper.close();
					status = "success";
				}
			
				return status;
			}
		}
	
}
