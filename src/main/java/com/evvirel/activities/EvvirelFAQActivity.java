/*
 * Shows a help screen as an expandable list. Section titles come from the faq_grp string array and
 * each section's entries come from one of eight text arrays; both are loaded into fields and
 * handed to a TipsAdapter. onCreate sets the action bar logo and gives the shared menu manager
 * this activity before init builds the list, so the manager is ready when the options item is
 * chosen. The action bar handles cart, options and home, and home replaces this screen with the
 * gift types screen. The activity finishes itself whenever it is paused, so it does not remain on
 * the back stack once another screen covers it.
 */
package com.evvirel.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;

import com.facebook.Settings;
import com.evvirel.adapter.TipsAdapter;
import com.evvirel.android.R;
import com.evvirel.application.EvvirelActionBarUtil;
import com.evvirel.application.EvvirelApplication;
import com.evvirel.application.EvvirelMenuManager;

import java.util.ArrayList;

public class EvvirelFAQActivity  extends ActionBarActivity 
{
	
	public static final String TAG = "EvvirelFAQActivity";
		
	private MenuItem options;
	private MenuItem searchMenuItem;
	
	/**
	 * Set in onCreate and used later for the menu manager and for the cart quantity shown in the
	 * action bar.
	 */
	private EvvirelApplication application = null;
	private EvvirelMenuManager emm = null;
	/**
	 * Both lists are only appended to and never cleared. init fills them once per activity
	 * instance, so calling setGroupData or setChildGroupData a second time would duplicate every
	 * entry.
	 */
	private ArrayList<String> groupItem = new ArrayList<String>();
    private ArrayList<Object> childItem = new ArrayList<Object>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tips_list);

    	// The cast holds only if the manifest names EvvirelApplication as the application class.
    	// Otherwise this throws ClassCastException at startup.
    	application = (EvvirelApplication) this.getApplication();
    	
    	//Replace home button with logo
    	ActionBar actionBar = getSupportActionBar();
    	actionBar.setLogo(R.drawable.gz_logo);
    	actionBar.setDisplayUseLogoEnabled(true);
    	actionBar.setDisplayShowHomeEnabled(true);    	
    	
    	// The menu manager comes from the application. It gets this activity as its context before
    	// any menu item can be chosen, because the options item calls emm.displayOptions().
    	this.emm = this.application.getEvvirelMenuManager();
    	this.emm.setContext(this);        
        
        this.init();
    }

    public void init() 
    {
    	ExpandableListView elv = (ExpandableListView) this.findViewById(R.id.tipsExpandableListView);
    	// The built-in expand indicators are turned off. The group row's CheckedTextView check
    	// mark serves as the arrow instead and is swapped in the click listener below.
    	elv.setGroupIndicator(null);
    	elv.setChildIndicator(null);
    	elv.setChildDivider(this.getResources().getDrawable(R.color.white));
    	elv.setDividerHeight(2);
    	elv.setClickable(true);
    	
    	// Groups and children must be loaded before the adapter is built, because the adapter
    	// receives both lists when it is constructed.
    	this.setGroupData();
    	this.setChildGroupData();

    	/*TipsAdapter for ExpandableListView */
    	TipsAdapter adapter = new TipsAdapter( this.groupItem, this.childItem);
    	adapter.setInflater((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE), this);
    	elv.setAdapter(adapter);    
    	
    	elv.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
    		
    		  public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,long id) 
              {         
    			  	// Toggles the row's own check state. An unchecked row becomes checked with the
    			  	// "down" drawable, and a checked row becomes unchecked with the "more"
    			  	// drawable. The state lives in the row view, not in the adapter data.
    			  	CheckedTextView ctv = (CheckedTextView)v.findViewById(R.id.tvTipGrpRow);
    			  	if(!ctv.isChecked())
    			  	{
        			  	ctv.setChecked(true);
        			    ctv.setCheckMarkDrawable(R.drawable.down);    			  		
    			  	}                	  
    			  	else
    			  	{
        			  	ctv.setChecked(false);
        			  	ctv.setCheckMarkDrawable(R.drawable.more);    			  		
    			  	}
    			  	
                	  	// Returning false leaves the click unconsumed, so the ExpandableListView
                	  	// still expands or collapses the group itself.
                	  	return false;                	  
              }  
    	});
    }

    public void setGroupData() 
    {
    	// Each entry of faq_grp becomes one group title, in array order.
    	String[] grp = this.getResources().getStringArray(R.array.faq_grp);
    	for(String grpItem : grp)
    	{
    		this.groupItem.add(grpItem);
    	}
    }  
    
    /**
     * Adds eight child lists to childItem in a fixed order, one per text array. getTextArray keeps
     * any styling in the resources, which is why the entries are CharSequence. Pairing these lists
     * with groupItem by position only works if faq_grp lists the same eight sections in this
     * order.
     */
    public void setChildGroupData() 
    {
    	/**
    	 * Add Data For About Evvirel(1st) menu
    	 */
    	ArrayList<CharSequence> child = new ArrayList<CharSequence>();
    	CharSequence[] childAbout = this.getResources().getTextArray(R.array.about_evvirel);
    	for(CharSequence childAboutItem : childAbout )
    	{
    		child.add(childAboutItem);
    	}
    	this.childItem.add(child);

    	/**
    	 * Add Data For My Account(2nd) menu
    	 */
        child = new ArrayList<CharSequence>();
    	CharSequence[] childMyAcc = this.getResources().getTextArray(R.array.my_account);
    	for(CharSequence childMyAccItem : childMyAcc )
    	{
    		child.add(childMyAccItem);
    	}
    	this.childItem.add(child);

    	
    	/**
    	 * Add Data For Payment Methods(3rd) menu
    	 */
        child = new ArrayList<CharSequence>();
    	CharSequence[] childPayMethods = this.getResources().getTextArray(R.array.payment_methods);
    	for(CharSequence childPayMethodsItem : childPayMethods )
    	{
    		child.add(childPayMethodsItem);
    	}
    	this.childItem.add(child);
    	
    	/**
    	 * Add Data For Track Orders(4th) menu
    	 */
        child = new ArrayList<CharSequence>();
    	CharSequence[] childTrackOrd = this.getResources().getTextArray(R.array.track_orders);
    	for(CharSequence childTrackOrdItem : childTrackOrd )
    	{
    		child.add(childTrackOrdItem);
    	}
    	this.childItem.add(child);
    	

    	
    	/**
    	 * Add Data For Sending Gifts(5th) menu
    	 */
        child = new ArrayList<CharSequence>();
    	CharSequence[] childSendngGifts = this.getResources().getTextArray(R.array.sending_gifts);
    	for(CharSequence childSendngGiftsItem : childSendngGifts )
    	{
    		child.add(childSendngGiftsItem);
    	}
    	this.childItem.add(child);

    	
    	/**
    	 * Add Data For Receiving Gifts(6th) menu
    	 */
        child = new ArrayList<CharSequence>();
    	CharSequence[] childRecGifts = this.getResources().getTextArray(R.array.receiving_gifts);
    	for(CharSequence childRecGiftsItem : childRecGifts )
    	{
    		child.add(childRecGiftsItem);
    	}
    	this.childItem.add(child);

    	
    	/**
    	 * Add Data For Gift Delivery(7th) menu
    	 */
        child = new ArrayList<CharSequence>();
    	CharSequence[] childGiftDelivery = this.getResources().getTextArray(R.array.gift_delivery);
    	for(CharSequence childGiftDeliveryItem : childGiftDelivery )
    	{
    		child.add(childGiftDeliveryItem);
    	}
    	this.childItem.add(child);

    	/**
    	 * Add Data For Gift Cancellation(8th) menu
    	 */
        child = new ArrayList<CharSequence>();
    	CharSequence[] childGiftCancellation = this.getResources().getTextArray(R.array.gift_cancellation);
    	for(CharSequence childGiftCancellationItem : childGiftCancellation )
    	{
    		child.add(childGiftCancellationItem);
    	}
    	this.childItem.add(child);

    }      
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
    	super.onCreateOptionsMenu(menu);

		getMenuInflater().inflate(R.menu.activity_home, menu);		

		EvvirelActionBarUtil actionUtil = new EvvirelActionBarUtil(this);
		actionUtil.init();
		// Passes the current item count of the application's cart to the action bar helper along
		// with the menu.
		actionUtil.setActionMenu(menu, true, false, this.application.getEvvirelCart().getQuantity(),"");
		return true;
    }   
    
    public void showCart()
    {
    	Intent cart = new Intent(this, EvvirelViewCartActivity.class);
    	this.startActivity(cart);    	
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	boolean result = false;
         // Handle item selection
         switch (item.getItemId()) 
         {
	         case R.id.cart:
	        	 result = true;
	        	 showCart();
	             break;  
	             
      	     // Finishes this screen first and then starts the gift types screen. It returns true
      	     // right away instead of falling through to the shared return.
      	     case android.R.id.home:
      	    	 	result = true;
		        	this.finish();
	    	   		Intent giftTypesIntent = new Intent(
					                                    EvvirelFAQActivity.this,
														EvvirelGiftTypesActivity.class
												      );
	    	  		this.startActivity(giftTypesIntent);
	    	     	return true;
      	     case R.id.options:
      	    	 	 result = true;
	        	 emm.displayOptions();
      	    	 break;
         }
         
         return result;
    }    
	
    @Override
    protected void onPause()
    {
    	super.onPause();
    	// Finishing on every pause means that opening the cart or any other screen ends this
    	// activity. Returning to help needs a fresh start and onCreate runs again.
    	this.finish();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Asks the Facebook SDK to report an app install in the background for the app id stored
        // in R.string.app_id.
        Settings.publishInstallAsync(this.getApplicationContext(), getString(R.string.app_id)); 
    }

}
