/*
 * Shows the contacts kept in the local database as a searchable list and lets the user pick one as
 * gift recipient or payee, tick several to return their emails, or add, edit and delete entries.
 * onCreate reads intent extras into mode flags, starts LoadContacts to fill ContactsAdapter off
 * the main thread, and wires the search box to the adapter's Filter, which narrows a working list
 * while the full loaded list is kept aside. Row clicks and the Done button hand results back to
 * the caller with result code 19 and close the activity. Additions and edits come back through
 * onActivityResult and start a fresh load. A delete runs DeleteContactAsyncTask, which removes the
 * row locally and then on the server, after which refreshRecord reloads the list on the main
 * thread.
 */
package com.evvirel.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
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
import com.evvirel.bean.EvvirelContact;
import com.evvirel.constants.EvvirelConstants;
import com.evvirel.dao.DataBaseHelper;
import com.evvirel.util.EvvirelUtilities;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class EvvirelContactsListingActivity extends ActionBarActivity {
	public static final String TAG = "EvvirelContactsListingActivity";
	private EvvirelApplication application;
	private ListView mListView;    
	private ContactsAdapter adapter = null;
	private EditText inputSearch;
	/**
	 * Mode flag held as the text "yes" or "no" because it is also passed as the second string
	 * parameter of LoadContacts; "yes" means email-picking mode with checkboxes and a Done button.
	 */
	private String filterByEmail = "no";
	/**
	 * Position read from the tag of the last delete button pressed; it indexes the adapter's
	 * current, possibly filtered, list and is read again only for logging after the delete.
	 */
	private int deletePosition;
	/**
	 * Placed inside an SQL "type in (...)" clause by refreshRecord, so it must be a
	 * comma-separated list of SQL literals; an empty value triggers the toast in onCreate.
	 */
	private String connectedNetworks;
	private ProgressBar contactPB = null;
	/**
	 * When true, a row click stores the contact as payee; it is checked before the email mode in
	 * the click handler, so it wins if both extras are set.
	 */
	private boolean selectPayee = false;
	
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contacts_listing);
		
		//Set up logo and home button to be enabled
		ActionBar actionBar = getSupportActionBar();
		actionBar.setLogo(R.drawable.gz_logo);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		
		//Initialize
		contactPB = (ProgressBar)findViewById(R.id.contactPB);
		application = (EvvirelApplication) getApplication();
		connectedNetworks = application.getEvvirelMenuManager().getConnectedNetworksAsQuotedString();
		if (connectedNetworks.isEmpty()) {
			Toast.makeText(this, getString(R.string.selectmenu_toast), Toast.LENGTH_LONG).show();
		}
		// Created before the load starts, so LoadContacts, the text watcher and the list all share
		// this one adapter.
		adapter = new ContactsAdapter(this);
		
		//See if this is popped in the email section or not
		if (getIntent().getExtras() != null) {
			// A missing extra leaves the default "no".
			if (getIntent().getExtras().containsKey("email") && getIntent().getExtras().getBoolean("email")) {
				filterByEmail = "yes";
			}
		}
		
		//See if we are choosing a payee
		if (getIntent().getExtras() != null) {
			if (getIntent().getExtras().containsKey("select_payee") && getIntent().getExtras().getBoolean("select_payee")) {
				selectPayee = true;
			}
		}
		
		//Load the local storage contacts
		if (EvvirelUtilities.isOnline(getApplicationContext())) {
			LoadContacts lc = new LoadContacts(this, adapter);
			lc.execute(new String[] {connectedNetworks, filterByEmail});
			// The adapter starts with empty lists, so the list shows nothing until onPostExecute
			// passes the loaded rows to upDateEntries.
			setListAdapter(adapter);
		} else
			Toast.makeText(this, getString(R.string.net_unavble_toast), Toast.LENGTH_LONG).show();
				
		//Setup the search filter
		inputSearch = (EditText) findViewById(R.id.inputSearch);
		setupFilter();
				
		//add a listener for the add contact
		TextView addContact = (TextView) this.findViewById(R.id.addContact);
		addContact.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent addContactIntent = new Intent(EvvirelContactsListingActivity.this, EvvirelEditContactActivity.class);
				addContactIntent.putExtra("addContact", true);
				// Request code 14 is paired with result code 15 in onActivityResult, which reloads
				// the list after an addition.
				startActivityForResult(addContactIntent, 14);
			}
		});
		
		//Add listener if this is from email modal
		TextView contactDone = (TextView) this.findViewById(R.id.contactDone);
		if (filterByEmail.equals("yes")) {
			contactDone.setVisibility(View.VISIBLE);
			
			contactDone.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					//Return list of emails selected and close activity
					StringBuilder sb = new StringBuilder();
					for (String s : adapter.getSelectedContacts())
					{
					    sb.append(s);
					    sb.append(",");
					}
					if (sb.length() > 0) {
						sb.deleteCharAt(sb.length() - 1);
					}
					final String selectedContacts = sb.toString();
					
					// The launching intent is reused as the result data, so the caller gets its
					// own extras back along with "emails"; 19 is the same result code the
					// row-click paths use.
					Intent ri = getIntent();
					ri.putExtra("emails", selectedContacts);
					setResult(19, ri);	
					finish();
				}
			});
		}
	}
	
	/**
	 * Looks the list up lazily and attaches the row click listener on the first call only, so the
	 * lookup and listener setup happen once.
	 */
	public ListView getListView() {
		if (mListView == null) {
			mListView = (ListView) findViewById(android.R.id.list);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
										
					// Payee mode stores the contact on the application. Otherwise, outside email
					// mode, the contact becomes the cart's recipient and the current contact. In
					// email mode a row click does nothing, since picking happens through the
					// checkboxes.
					if (selectPayee) {
						//Set the payee info to the selected contact and close activity
						EvvirelContact contact = adapter.getItem(position);
						//Set the contact in the application and close the activity
						application.setPayeeContact(contact);
					
						Intent ri = getIntent();
						setResult(19, ri);
						finish();
					} else if (filterByEmail.equals("no")) {
						//Set the chosen contact into the gift, update gift returning data in the intent object, and close activity
						EvvirelContact contact = adapter.getItem(position);
						application.getEvvirelCart().setRecipient(contact);
						
						//Set the contact in the application and close the activity
						application.setEvvirelContact(contact);
					
						Intent ri = getIntent();
						setResult(19, ri);
						finish();
					}
				}
			});
		}
		return mListView;
	}
	
	/**
	 * Goes through getListView rather than the field, so the list and its click listener exist
	 * before the adapter is attached.
	 */
	public void setListAdapter(ListAdapter adapter) {
		getListView().setAdapter(adapter);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_home, menu);
		EvvirelActionBarUtil actionUtil = new EvvirelActionBarUtil(this);
		actionUtil.init();
		// Passes the cart quantity as it is when the menu is built to the action bar helper, which
		// needs init before it sets up the menu.
		actionUtil.setActionMenu(menu, true, false, application.getEvvirelCart().getQuantity(), "");
		
		@SuppressWarnings("unused")
		MenuItem cart = menu.findItem(R.id.cart);
		@SuppressWarnings("unused")
		MenuItem search = menu.findItem(R.id.search);
		return true;
	}
	
	/*
	 * Setup filter
	 */
	public void setupFilter() {
        inputSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
            	// arg2 is the number of characters replaced and arg3 the number inserted, so arg2
            	// > arg3 means the text got shorter; e.g. "abc" to "ab" gives 1 and 0. The working
            	// list is then pointed back at the full list before the filter runs.
            	if (arg2 > arg3) {
            		//reset adapter contacts to original on delete before filter
            		//so the filter doesn't do the full list from before the delete
            		adapter.resetContacts();
            	}
                // When user changed the Text
                adapter.getFilter().filter(cs);   
            }
             
            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }
             
            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both branches clear the application's current contact, empty the search box through the
		// text watcher and reload with "no", so every contact is loaded. Any other request and
		// result pair, such as a canceled edit, changes nothing.
		if (requestCode == 14 && resultCode == 15) {
			//Process new contact, refresh contacts list
			//Clear the contact in the application
			application.setEvvirelContact(null);
			
			//Repopulate contact list
			inputSearch.setText("");
			LoadContacts lc = new LoadContacts(this, adapter);
			lc.execute(new String[] {connectedNetworks, "no"});
		} else if (requestCode == 16 && resultCode == 17) {
			//Process edited contact, refresh contacts list
			//Clear the contact in the application
			Log.i(TAG, "edit");
			application.setEvvirelContact(null);
			
			//Repopulate contact list
			inputSearch.setText("");
			LoadContacts lc = new LoadContacts(this, adapter);
			lc.execute(new String[] {connectedNetworks, "no"});
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch(item.getItemId()) {
			// The home button opens the gift types screen and finishes this one without setting a
			// result.
			case android.R.id.home:
				Intent giftTypesIntent = new Intent(EvvirelContactsListingActivity.this, EvvirelGiftTypesActivity.class);
				startActivity(giftTypesIntent);
				finish();
				handled = true;
				break;
		}
		return handled;
	}
	
	/**
	 * Called on the main thread from DeleteContactAsyncTask.onPostExecute; it reloads from the
	 * local database, where the row was already removed before the server call.
	 */
	public void onContactDeleted(String status) {
		//Clear the selected contact
		application.setEvvirelContact(null);
		
		//Update the model and refresh the list
		Log.i("position", "contacts_length: " + adapter.contacts.size() + " original: " + adapter.originalContacts.size() + " pos: " + deletePosition);
		Toast.makeText(this, "Contact deleted", Toast.LENGTH_LONG).show();
		this.refreshRecord();
	}
	
	/**
	 * Reads contacts from the local database on a worker thread and hands them to the adapter on
	 * the main thread; params[1] must be "yes" or "no".
	 */
	private class LoadContacts extends AsyncTask<String, Void, ArrayList<EvvirelContact>> {
		private final ContactsAdapter mAdapter;
		private Activity activity;
		
		public LoadContacts(Activity a, ContactsAdapter adapter)
		{
			mAdapter = adapter;
			activity = a;
		}
		
		@Override
		protected ArrayList<EvvirelContact> doInBackground(String... params) {
			ArrayList<EvvirelContact> contacts = new ArrayList<EvvirelContact>();
			
			//create database helper object with reference to my activity
			DataBaseHelper myDbHelper = new DataBaseHelper(this.activity);
		        
			try{								
				String sql; 
				// params[1] alone chooses the query: "yes" keeps rows with a non-empty email,
				// anything else takes every row, both sorted by name.
				if (params[1].equals("yes")) {
					sql = "select * from contacts where email != \"\" order by name asc";
				} else {
					sql = "select * from contacts order by name asc";
				}
				
				Log.d(TAG, "LOADING CONTACTS: " + sql);
				myDbHelper.openDataBase();
				Cursor cur = myDbHelper.query(sql);
				int col_id = cur.getColumnIndex("id");
				int col_name = cur.getColumnIndex("name");
				int col_email = cur.getColumnIndex("email");
				int col_type = cur.getColumnIndex("type");
				int col_bday = cur.getColumnIndex("bday");
				int col_phone = cur.getColumnIndex("phone");
				// The do-while runs only when the count is positive, so getString is only called
				// on a valid row; a result with no rows leaves the list empty.
				cur.moveToFirst();
				
				if (cur != null && cur.getCount() > 0) {
					do {
						String id = cur.getString(col_id);
						String name = cur.getString(col_name);
						String email = cur.getString(col_email);
						String type = cur.getString(col_type);
						String bday = cur.getString(col_bday);
						String phone = cur.getString(col_phone);
						
						EvvirelContact contact = new EvvirelContact(
							id,
							name,
							email,
							type,
							bday,
							phone
						);
						contacts.add(contact);
					} while (cur.moveToNext());
				} 
				
				//close the db
				myDbHelper.close();
			}catch(SQLException sqle){
					// The database is closed and the exception rethrown, so it surfaces from
					// doInBackground.
					myDbHelper.close();
					throw sqle;
			}
					
			Log.w(TAG, "contacts size=" + contacts.size());
			return contacts;
		}

		@Override
		protected void onPostExecute(ArrayList<EvvirelContact> contacts) {				
			//hide the loading indicator
			if (contactPB != null) {
				contactPB.setVisibility(View.GONE);
			}
			mAdapter.upDateEntries(contacts);
		}
	}
	
	/**
	 * Backs the ListView with two lists: contacts is the working list that is shown and indexed by
	 * position, and originalContacts is the last full load that filtering starts from. They often
	 * refer to the same ArrayList object, e.g. right after upDateEntries or after an empty search.
	 */
	private class ContactsAdapter extends BaseAdapter {
		private LayoutInflater mLayoutInflater;
		private ArrayList<EvvirelContact> contacts = new ArrayList<EvvirelContact>();
		private ArrayList<EvvirelContact> originalContacts = new ArrayList<EvvirelContact>();
		/**
		 * Holds the emails of ticked rows in tick order, one entry per tick, so two ticked
		 * contacts sharing an email give two entries and unticking one removes only the first
		 * match.
		 */
		private ArrayList<String> selectedContacts = new ArrayList<String>();

		@SuppressWarnings("static-access")
		public ContactsAdapter(Context context) {
			mLayoutInflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
		}
		
		public void resetContacts() {
			// Makes the working list refer to the full list itself, not to a copy.
			this.contacts = this.originalContacts;
		}
		
		public ArrayList<String> getSelectedContacts() {
			return this.selectedContacts;
		}

		public View getView(int position, View contactView, ViewGroup parent) {
			Log.w(TAG, "inside get view of ContactsAdapter");
			// position indexes the working list, so after filtering it is the position among the
			// matches, not among all contacts.
			final EvvirelContact contact = contacts.get(position);
			
			// A new row is inflated on every call and the recycled contactView is not used, so no
			// state from earlier rows carries over.
			View view = mLayoutInflater.inflate(R.layout.contact_row, null);
			TextView contactName = (TextView) view.findViewById(R.id.contactName);
			contactName.setText(contact.getName());
			TextView contactEmail = (TextView) view.findViewById(R.id.contactEmail);
			contactEmail.setText(contact.getEmail());
			TextView contactBday = (TextView) view.findViewById(R.id.contactBday);
			// A birthday stored as the text "null" is left blank instead of shown.
			if (!contact.getBday().equals("null")) {
				Log.d(TAG, "Contact email="+contact.getBday());
				contactBday.setText(contact.getBday());
			}
			TextView contactPhone = (TextView) view.findViewById(R.id.contactPhone);
			contactPhone.setText(contact.getPhone());
			
			if (contact.getType().equals("fb")) {
				ImageView contactImageView = (ImageView) view.findViewById(R.id.contactImageView);
				// Facebook contacts get their profile picture from the Graph API, keyed by the
				// contact id and the access token held by the application.
				String imageUrl = "https://graph.facebook.com/" + contact.getId() + "/picture?type=normal&access_token=" + application.getFbAccessToken();
				UrlImageViewHelper.setUrlDrawable(contactImageView, imageUrl);
			}
			
			//set up the edit contact button click handler
			ImageView editContactImageView = (ImageView) view.findViewById(R.id.editContact);
			// The position rides on the view tag, so the handler reads it back at click time and
			// looks it up in whichever working list is current then.
			editContactImageView.setTag(position);
			editContactImageView.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					int position = (Integer) v.getTag();
					//Get the EvvirelContact
					EvvirelContact contact = contacts.get(position);
					application.setEvvirelContact(contact);
					
					Intent editContactIntent = new Intent(EvvirelContactsListingActivity.this, EvvirelEditContactActivity.class);
					// Request code 16 pairs with result code 17 in onActivityResult; the contact
					// to edit travels through the application, not through the intent.
					startActivityForResult(editContactIntent, 16);
				}});
			
			//set up the delete contact button click handler
			ImageView deleteContactImageView = (ImageView) view.findViewById(R.id.deleteContact);
			deleteContactImageView.setTag(position);
			Log.w(TAG, "delete tag pos="+position);
			deleteContactImageView.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					//Delete the item in the model
					deletePosition = (Integer) v.getTag();
					Log.w(TAG, "delete pos="+deletePosition);
					
					//Get the EvvirelContact
					final EvvirelContact contact = contacts.get(deletePosition);
					application.setEvvirelContact(contact);
					
					DialogInterface.OnClickListener OKlistener = new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int i) {
							dialog.dismiss();
							
							// The connection is checked when Yes is pressed, not when the dialog
							// opens.
							if (EvvirelUtilities.isOnline(getApplicationContext())) {
								//Contact deletion asyncTask
								DeleteContactAsyncTask dcat = new DeleteContactAsyncTask(application.getEldCustId(), application.getEldAuthToken());
								dcat.execute(new EvvirelContact[] {contact});
							} else
								Toast.makeText(EvvirelContactsListingActivity.this, getString(R.string.net_unavble_toast), Toast.LENGTH_LONG).show();
						}
					};
					
					DialogInterface.OnClickListener Cancellistener = new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int i) {
							dialog.dismiss();
						}
					};
									
					//Launch the modal
					new AlertDialog.Builder(EvvirelContactsListingActivity.this)
					.setPositiveButton("Yes", OKlistener)
					.setNegativeButton("No", Cancellistener)
					.setTitle(R.string.delete_contact)
					.setMessage(R.string.delete_contact_msg)
					.show();
				}
			});

			//set up the image for contact type 
			ImageView typeImage = (ImageView) view.findViewById(R.id.typeImage);
			if (contact.getType().equals("fb")) {
				typeImage.setImageDrawable(getResources().getDrawable(R.drawable.facebook));
			} else if (contact.getType().equals("yahoo")) {
				typeImage.setImageDrawable(getResources().getDrawable(R.drawable.yahoo));
			} else if (contact.getType().equals("google")) {
				typeImage.setImageDrawable(getResources().getDrawable(R.drawable.google));
			} else if (contact.getType().equals("phone")) {
				typeImage.setImageDrawable(getResources().getDrawable(R.drawable.local));
			} else if (contact.getType().equals("outlook")) {
				typeImage.setImageDrawable(getResources().getDrawable(R.drawable.outlook));
			} else if (contact.getType().equals("evvirel")) {
				typeImage.setImageDrawable(getResources().getDrawable(R.drawable.gz_logo));
			}
			
			//set up the isSelected feature for contact emailing
			CheckBox contactCheckBox = (CheckBox) view.findViewById(R.id.contactCheckBox);
			// The checked state comes from the contact and is set before the listener is attached,
			// so restoring it does not add the email to selectedContacts a second time.
			if (contact.getIsSelected())
				contactCheckBox.setChecked(true);
			else
				contactCheckBox.setChecked(false);
			contactCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
					if (isChecked) {
						contact.setIsSelected(true);
						selectedContacts.add(contact.getEmail());
					} else {
						contact.setIsSelected(false);
						selectedContacts.remove(contact.getEmail());
					}
				}
			});
			
			// Email mode shows the checkbox and hides edit and delete; otherwise the checkbox is
			// INVISIBLE, which keeps its space in the row layout.
			if (filterByEmail.equals("yes")) {
				contactCheckBox.setVisibility(View.VISIBLE);
				deleteContactImageView.setVisibility(View.GONE);
				editContactImageView.setVisibility(View.GONE);
			} else {
				contactCheckBox.setVisibility(View.INVISIBLE);
			}
			
			//tag each view with its position            
			view.setTag(position);

			return view;
		}

		public void upDateEntries(ArrayList<EvvirelContact> newcontacts) {
			// clear empties the list the working list points at before both fields move to the new
			// list, which also empties originalContacts when the two were the same object. Both
			// fields end up sharing newcontacts.
			contacts.clear();
			contacts = newcontacts;
			originalContacts = newcontacts;
			notifyDataSetChanged();
		}

		public int getCount() {
			return (contacts.size());
		}

		public EvvirelContact getItem(int position) {
			return (contacts.get(position));
		}

		public long getItemId(int position) {
			return (position);
		}
		
		public Filter getFilter() {
		return new Filter() {

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) { 
				
				// The working list is replaced by the result list; with an empty query that result
				// is originalContacts itself.
				contacts = (ArrayList<EvvirelContact>) results.values; // has the filtered values
				notifyDataSetChanged();  // notifies the data with new filtered values
			}
			 
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();        // Holds the results of a filtering operation in values
				ArrayList<EvvirelContact> filteredContacts = new ArrayList<EvvirelContact>();
			 
				// A null or empty query returns the full list unchanged.
				if (constraint == null || constraint.length() == 0) {
					results.count = originalContacts.size();
					results.values = originalContacts;
				} else {
					constraint = constraint.toString().toLowerCase();
					 
					// Filters the full originalContacts list, so any change of the text, not only
					// a character added at the end, matches against every contact.
					for (int i = 0; i < originalContacts.size(); i++) {	
						EvvirelContact ci = originalContacts.get(i);
			 
						// Case-insensitive prefix match on the name only; e.g. "al" matches
						// "Alpha" but not "Sally", and email and phone are not searched.
						if (ci.getName().toLowerCase().startsWith(constraint.toString()))  {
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
		}

	}
	
	//Reload contacts from local database
	private void refreshRecord() {	
		// create arraylist to hold each contact object
		ArrayList<EvvirelContact> contacts = new ArrayList<EvvirelContact>();
			
		//create database helper object with reference to my activity
		DataBaseHelper myDbHelper = new DataBaseHelper(this);
			    
		try{						
			String sql; 
			// Unlike LoadContacts, this query also limits rows to the types in connectedNetworks,
			// and it runs on the calling thread, which is the main thread when called from
			// onContactDeleted.
			if (filterByEmail.equals("yes")) {
				sql = "select * from contacts where type in (" + connectedNetworks + ") and email != \"\" order by name asc";
			} else {
				sql = "select * from contacts where type in (" + connectedNetworks + ") order by name asc";
			}
				
			Log.d(TAG, "LOADING CONTACTS: " + sql);
			myDbHelper.openDataBase();
			Cursor cur = myDbHelper.query(sql);
			int col_id = cur.getColumnIndex("id");
			int col_name = cur.getColumnIndex("name");
			int col_email = cur.getColumnIndex("email");
			int col_type = cur.getColumnIndex("type");
			int col_bday = cur.getColumnIndex("bday");
			int col_phone = cur.getColumnIndex("phone");
			cur.moveToFirst();
			
			if (cur != null && cur.getCount() > 0) {
				do {
					String id = cur.getString(col_id);
					String name = cur.getString(col_name);
					String email = cur.getString(col_email);
					String type = cur.getString(col_type);
					String bday = cur.getString(col_bday);
					String phone = cur.getString(col_phone);
						
					EvvirelContact contact = new EvvirelContact(
						id,
						name,
						email,
						type,
						bday,
						phone
					);
					contacts.add(contact);
				} while (cur.moveToNext());
			} 
				
			//close the db
			myDbHelper.close();
		}catch(SQLException sqle){
				myDbHelper.close();
				throw sqle;
		}
				
		Log.w(TAG, "contacts size=" + contacts.size());
				
		// upDateEntries swaps both lists to the new rows and notifies the list.
		adapter.upDateEntries(contacts);
		adapter.notifyDataSetChanged();
	}
	
	//Quote a value as an SQL string literal; null becomes the text 'null'
	private static String sqlQuote(String value) {
		// String.valueOf turns null into "null" before escaping; sqlEscapeString wraps the value
		// in single quotes and doubles any quote inside, e.g. it's becomes 'it''s'.
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	
	//Contact deletion asyncTask
	private class DeleteContactAsyncTask extends AsyncTask<EvvirelContact, Void, String> {
		/**
		 * The user id and token given at construction are sent with the delete request as userid
		 * and token.
		 */
		private String userid;
		private String token;
		public DeleteContactAsyncTask(String userId, String authToken) {
			this.userid = userId;
			this.token = authToken;
		}
		
		@Override
		protected String doInBackground(EvvirelContact... params) {		
			// Only the first contact passed is deleted.
			EvvirelContact c = params[0];
						
			//Delete from local database
			DataBaseHelper myDbHelper = new DataBaseHelper(EvvirelContactsListingActivity.this);
			String status;
			try {
				myDbHelper.openDataBase();
				String sql;
				String id;
				// Phone contacts are matched by phone number and their number is sent as the
				// remote id; every other type is matched by email and its own id, and sent with
				// that id.
				if (c.getType().equals("phone")) {
					sql = "delete from contacts where type = " + sqlQuote(c.getType()) + " and phone = " + sqlQuote(c.getPhone());
					id = c.getPhone();
				} else {
					sql = "delete from contacts where type = " + sqlQuote(c.getType()) + " and email = " + sqlQuote(c.getEmail()) + " and id = " + sqlQuote(c.getId());
					id = c.getId();
				}
				Log.i("query", sql);
				// The local row is removed and the database closed before the server is called, so
				// the local delete stands whatever the server answers.
				myDbHelper.exec(sql);
				myDbHelper.close();
				
				Log.w(TAG, "del type="+c.getType() + " id=" + id);
				//Delete remotely
				// Create a new HttpClient and Post Header
				String url = EvvirelConstants.SERVER_URL + "store/api.php";
				DefaultHttpClient httpclient = new DefaultHttpClient();  
				HttpPost httppost = new HttpPost(url);
				
				// Add your data
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("type", c.getType()));
				nameValuePairs.add(new BasicNameValuePair("id", id));
				nameValuePairs.add(new BasicNameValuePair("method", "deleteContact"));
				nameValuePairs.add(new BasicNameValuePair("userid", this.userid));
				nameValuePairs.add(new BasicNameValuePair("token", this.token));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				BasicResponseHandler responseHandler = new BasicResponseHandler();
				
				// BasicResponseHandler returns the body for a 2xx reply and throws for a status of
				// 300 or above, which the catch below turns into "failure".
				String responseBody = httpclient.execute(httppost, responseHandler);
				if (responseBody == null)
				{
					status = "failure";
				}
				else
				{
					Log.d(TAG, "RAW RESPONSE: " + responseBody);
					JSONObject jsonObject  = new JSONObject(responseBody);
					// Only a JSON object whose status field is exactly "success" counts as
					// success; a missing field makes getString throw, which also ends in
					// "failure".
					if (jsonObject.getString("status").equals("success")) {
						status = "success";
					} else {
						status = "failure";
					}
				}
			}
				// handle exception
			catch (Exception e) {
				// Any exception, local or remote, closes the database and reports "failure".
				e.printStackTrace();
				myDbHelper.close();
				status = "failure";
			}
			return status;
		}

		@Override
		protected void onPostExecute(String status) {
			// Runs on the main thread, so onContactDeleted can touch views and the adapter.
			onContactDeleted(status);
		}	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reports the app install through the Facebook SDK on every resume, using the app id from
		// resources.
		Settings.publishInstallAsync(getApplicationContext(), getString(R.string.app_id));
		
	}
}
