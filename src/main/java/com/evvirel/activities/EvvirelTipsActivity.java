/*
 * Shows tips as an expandable list of groups whose entries come from string array resources.
 * onCreate gives the shared menu manager this activity and calls init, which fills the group list,
 * then the child lists, and only then builds the TipsAdapter from both. Group rows flip an arrow
 * icon on click while the list keeps its own expand and collapse. The action bar offers the cart,
 * the options menu and a way back to the gift types screen, and leaving the screen in any way
 * finishes it.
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

public class EvvirelTipsActivity extends ActionBarActivity {

	public static final String TAG ="EvvirelTipsActivity";
	private EvvirelApplication application = null;
	private EvvirelMenuManager emm = null;
	private MenuItem searchMenuItem, options;

   /**
    * Filled by setGroupData and setChildGroupData; both only append, so calling init twice on one
    * instance would repeat every entry.
    */
   private ArrayList<String> tipGroupItem = new ArrayList<String>();
   private  ArrayList<Object> tipChildItem = new ArrayList<Object>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tips_list);
		application = (EvvirelApplication) getApplication();
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setLogo(R.drawable.gz_logo);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		emm = application.getEvvirelMenuManager();
		// Done in onCreate, ahead of any tap on the options item, which calls emm.displayOptions.
		emm.setContext(this);
		init();
		
	}
	
	
	
	
	public void init() {
		       
		ExpandableListView   elv = (ExpandableListView) findViewById(R.id.tipsExpandableListView);
		elv.setGroupIndicator(null);
		elv.setChildIndicator(null);
		// Child rows are separated by the white color resource, and setDividerHeight sets a gap of
		// 2 pixels between rows.
		elv.setChildDivider(getResources().getDrawable(R.color.white));
		elv.setDividerHeight(2);
	    elv.setClickable(true);
        
	    //Set Data For Groups
	    setGroupData();
	    
	    //Set Data For Child
	    setChildGroupData();
	   
	    // By this point tipChildItem holds the sender, recipient and all lists at indexes 0, 1 and
	    // 2, beside the group titles in tipGroupItem.
	    TipsAdapter tipAdapter = new TipsAdapter(tipGroupItem, tipChildItem);
	    tipAdapter.setInflater((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE),this);
	    elv.setAdapter(tipAdapter);
        
	    elv.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener(){
	    	 @Override
	         public boolean onGroupClick(ExpandableListView arg0, View v,
	                 int groupPosition, long id) {
	        
	              CheckedTextView ctv = (CheckedTextView)v.findViewById(R.id.tvTipGrpRow);
	              // The check state lives on the row view itself: an unchecked row switches to the
	              // down arrow and becomes checked, a checked row returns to the more arrow.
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
	         


	             // Returning false leaves the click unconsumed, so the list still expands or
	             // collapses the group itself.
	             return false;
	         }
	    });
		
		
	}
	
	
	public void setGroupData(){

	     String[] tipGrp = getResources().getStringArray(R.array.tips_group);
	     
	     
	     for(String grpItem : tipGrp){
	    	 
	    	 
	    	 tipGroupItem.add(grpItem);
	    	 
	    
	    	 
	     }

	}
	 
	  public void setChildGroupData() {
	        /**
	         * Add Data For Child tips
	         */

	        // Child Sender
	        ArrayList<CharSequence> senderTips = new ArrayList<CharSequence>();
	        // getTextArray keeps any styling in the resource text, unlike getStringArray, which
	        // the group titles use.
	        CharSequence[] tipChildSender = getResources().getTextArray(R.array.tips_sender);
	        
	        for (CharSequence childSenderItem : tipChildSender) {
	          
	        	
	        	senderTips.add(childSenderItem);
	        	
	        	
	        }
	        
	        // Each child list is added as one element, so the three calls give indexes 0 sender, 1
	        // recipient, 2 all.
	        tipChildItem.add(senderTips);
	
	        // Child Recipient
	        ArrayList<CharSequence> recipientTips = new ArrayList<CharSequence>();
	        CharSequence[] tipChildRecipient = getResources().getTextArray(R.array.tips_recipient);
	        
	        for (CharSequence childRecipientItem : tipChildRecipient) {
	          
	        	
	        	recipientTips.add(childRecipientItem);
	        	
	        	
	        }
	        
		   tipChildItem.add(recipientTips);
	        
	        // Child All
	        ArrayList<CharSequence> allTips = new ArrayList<CharSequence>();
	        CharSequence[] tipChildAll = getResources().getTextArray(R.array.tips_all);
	        
	        for (CharSequence childAllItem : tipChildAll) {
	          
	        	
	        	allTips.add(childAllItem);
	        	
	        	
	        }
	
	        tipChildItem.add(allTips);
         
	
	}
	 
	 
	 

	 @Override
	 public boolean onCreateOptionsMenu(Menu menu) {
	        super.onCreateOptionsMenu(menu);
	        getMenuInflater().inflate(R.menu.activity_home, menu);
	        EvvirelActionBarUtil actionUtil = new EvvirelActionBarUtil(this);
	        actionUtil.init();
	        // The cart quantity is read from the application's cart each time the menu is created.
	        actionUtil.setActionMenu(menu, true, false,application.getEvvirelCart().getQuantity(), "");	        
	        return true;
	 }
	 
	 public void showCart(){
			Intent cart =new Intent(this,EvvirelViewCartActivity.class);
			startActivity(cart);
		}
	
	 @Override
		public boolean onOptionsItemSelected(MenuItem item) {
			boolean retVal = true;

			
			switch (item.getItemId()) {
	        
			case R.id.cart:
				showCart();
				break;
			case android.R.id.home:
			
				// finish only marks this activity to close, so the gift types screen still starts
				// on the next line.
				finish();
				Intent giftTypesIntent = new Intent(this, EvvirelGiftTypesActivity.class);
                startActivity(giftTypesIntent);
				break;
            case R.id.options:
            	emm.displayOptions();
				break;
			default:
				// Unhandled items return false so the framework can process them.
				retVal = false;
			}
			
			
			
			return retVal;
		}
	 
	
	
	 @Override
	   protected void onPause() {
			
			super.onPause();
			// Finishing in onPause ends the screen whenever it leaves the foreground, including
			// when showCart opens the cart, so Back from there does not come back to the tips and
			// the next visit rebuilds the list from onCreate.
			finish();
	      
	 }
		
	 @Override
		protected void onResume() {		
			super.onResume();
			// Reports the app install to Facebook through its SDK, using the app_id string
			// resource, each time the screen resumes.
			Settings.publishInstallAsync(getApplicationContext(), getString(R.string.app_id));
	 }


}
