/*
 * Fetches the user's Facebook profile and friends and pushes both to the Evvirel server, showing a
 * loading layout meanwhile. makeMeRequest starts the chain: its callback stores the access token
 * and Facebook id and starts a background task with method "fbConnect". Only then does it request
 * friends, whose callback starts a second task with "addFacebookContactsAndBirthdays". That second
 * task rewrites the local fb contacts table before posting. Each finished task reports to
 * onEvvirelUpdatedWithFacebookData. Once both have reported, or right away when checkAllThreads is
 * false, the host activity gets result code 8 with the friends JSON and finishes. mAsyncTaskLock
 * guards the two task fields shared between the Graph callbacks and onPause, which cancels both
 * tasks.
 */
package com.evvirel.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.model.GraphObject;
import com.evvirel.android.R;
import com.evvirel.application.EvvirelApplication;
import com.evvirel.constants.EvvirelConstants;
import com.evvirel.dao.DataBaseHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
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

public class EvvirelFacebookConnectFragment extends Fragment {
	
    private static final String TAG = "EvvirelFacebookConnectFragment";

    private EvvirelApplication application;
    private ProgressBar contactsProgressBar;
    private TextView contactsProgressMessage;
	
    /**
     * Filled from the application in onCreate, which runs before any request can be made. Sent to
     * the server as the userid and token form fields.
     */
    private String custId = "";
    private String custAuthToken = "";
    private String meFacebookData = "";
    private String meFriendsFacebookData = "";
    
    /**
     * At most one task of each kind runs at a time. A field is non-null only while its task is
     * pending and is read and written under mAsyncTaskLock.
     */
    private UpdateEvvirelWithFacebookData fbfriends = null;
    private UpdateEvvirelWithFacebookData fbme = null;

    /**
     * Set only by onEvvirelUpdatedWithFacebookData. Both must be true before the host activity is
     * finished in the all-threads mode.
     */
    private boolean fbmedone = false;
    private boolean fbfriendsdone = false;
    
    private int progress = 0;
    
    /**
     * When true, onResume hides the progress bar and message.
     */
    private Boolean isLoginCheck = false;
    
    /**
     * True means wait for both the profile task and the friends task before finishing. False means
     * finish as soon as any task reports. It is overwritten by each getFacebookFriends call.
     */
    private Boolean checkAllThreads = true;


    
    private final Object mAsyncTaskLock = new Object();  

    //Facebook constants    
    private static final int REAUTH_ACTIVITY_CODE = 100;
    private static final Uri M_FACEBOOK_URL = Uri.parse("http://m.facebook.com");

    private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.loading, container, false);
	    this.contactsProgressBar = (ProgressBar)view.findViewById(R.id.contactsProgressBar);
	    this.contactsProgressBar.setProgress(0);
	    
	    this.contactsProgressMessage = (TextView)view.findViewById(R.id.contactsProgressMessage);
 
        return view;
    }
    
    public void setIsLoginCheck(Boolean isLogin){this.isLoginCheck = isLogin;}
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        this.application = (EvvirelApplication) getActivity().getApplication();
        
        this.custId = this.application.getEldCustId();
        this.custAuthToken = this.application.getEldAuthToken();
    }

    @Override
    public void onResume() {
        super.onResume();
        
        if(this.isLoginCheck)
        {
    	    this.contactsProgressMessage.setVisibility(View.INVISIBLE);
    	    this.contactsProgressBar.setVisibility(View.INVISIBLE);    
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // After cancel(true), AsyncTask runs onCancelled instead of onPostExecute. A task stopped
        // here therefore never sets its done flag, and the activity is not finished by this
        // fragment.
        synchronized(this.mAsyncTaskLock)
        {
            if(this.fbfriends!=null)
            {
            	this.fbfriends.cancel(true);
            	this.fbfriends = null;
            }
            
            if(this.fbme!=null)
            {
            	this.fbme.cancel(true);
            	this.fbme = null;
            }        
        }
    }

    /**
     * Requests the "me" Graph node with the listed fields. The callback runs later on the main
     * thread. On an error response it shows a dialog, and on a null response it only logs.
     */
    public void makeMeRequest(final Session session) {
        Request.Callback meCallback = new Request.Callback() {
            @Override
            public void onCompleted(Response response) {
                if(response==null)
                {
                	Log.d(TAG,"FRIENDS RESPONSE IS NULL");
                }
                else
                {
	            	if(response.getError()==null)
	            	{
		            	// access the GraphObject
		            	GraphObject jsonResponse = response.getGraphObject();
		            	JSONObject data = jsonResponse.getInnerJSONObject();
		            	
		            	// The token is stored before the id is parsed, so it is saved even when
		            	// the response has no "id".
		            	application.setFbAccessToken(session.getAccessToken());
		            	
		            	//GET FB ID
		            	String fbId = "";
		        	    // If "id" is missing, fbId stays empty and the application's Facebook id
		        	    // is left unchanged. The profile JSON is still sent to the server.
		        	    try {
		        	        fbId = data.getString("id");
		        	        application.setFbId(fbId);
		        	    }
		        	    catch(JSONException e) {
		        	        e.printStackTrace(); 
		        	    }
	
		        	    meFacebookData = data.toString();
		            	Log.d(TAG,"ME FACEBOOK "+meFacebookData);		        	    
		        	    
		            	
		            	synchronized(mAsyncTaskLock)
		                {  
		                	// Skips the whole step, including the friends request, while an
		                	// earlier profile task is still pending.
		                	if(fbme==null)
	                    	{
		                		fbme = new UpdateEvvirelWithFacebookData(getActivity()); 
	                    		fbme.execute("fbConnect",meFacebookData,custId,custAuthToken);
	                    		
	                    		//make call for friends
	                    		getFacebookFriends(session, true);
		                	}
		                }  
		            }
	            	else
	            	{
	            		handleError(response.getError());
	            	}
                }
            }
        };


        Bundle params = new Bundle();
        //Requested fields
        params.putString("fields", "name,hometown,location,email,gender,likes,username,first_name,last_name,birthday");
        
  
        // The session token is also sent explicitly as a request parameter.
        params.putString("access_token", session.getAccessToken()); 
        
        
        
        // Make the API call
        Request meRequest = new Request(session, "me", params, null, meCallback);
        
        meRequest.executeAsync(); 
        
        
    }
    
    
    /**
     * Requests "me/friends" with birthday, name and relationship status. The callback stores the
     * raw JSON in meFriendsFacebookData and starts the contacts task unless one is already
     * pending.
     */
    public void getFacebookFriends(final Session session, Boolean callOnPostExecute) {
    	
    	// Set before the request is sent, so it governs how the eventual task reports are handled.
    	this.checkAllThreads = callOnPostExecute;
    	
        Request.Callback fbFriendsCallback = new Request.Callback() {
            @Override
            public void onCompleted(Response response) {
                if(response==null)
                {
                	Log.d(TAG,"FRIENDS RESPONSE IS NULL");
                }
                else
                {
	            	if(response.getError()==null)
	            	{
		            	// access the GraphObject
		            	GraphObject jsonResponse = response.getGraphObject();
		            	JSONObject data = jsonResponse.getInnerJSONObject();
		            	
		            	Log.d(TAG,"FRIENDS RESPONSE:"+data.toString());
					 
		            	meFriendsFacebookData = data.toString();
		            	
		            	synchronized(mAsyncTaskLock)
		                {  
		                	if(fbfriends==null)
	                    	{
		                		fbfriends = new UpdateEvvirelWithFacebookData(getActivity()); 
	                    		fbfriends.execute("addFacebookContactsAndBirthdays",meFriendsFacebookData,custId,custAuthToken);                       		
		                	}
		                }  
		            }
	            	else
	            	{
	            		handleError(response.getError());
	            	}
                }
            }
        };


        Bundle params = new Bundle();
  
        //Requested fields
        params.putString("fields", "birthday,name,relationship_status");
        
  
        params.putString("access_token", session.getAccessToken()); 
        
        
        
        // Make the API call
        Request friendsRequest = new Request(session, "me/friends", params, null, fbFriendsCallback);
        
        friendsRequest.executeAsync(); 
        
        
    }

    /**
     * Called from each task's onPostExecute. The status argument is not consulted, so a failed
     * post counts as done. Example: "fbConnect" reports first, which gives fbmedone true and
     * fbfriendsdone false, so nothing happens yet. When the friends task reports, both flags are
     * true, the activity receives result 8 and it finishes.
     */
    public void onEvvirelUpdatedWithFacebookData(Boolean status, String method) 
    {
    	if(this.checkAllThreads)
    	{
	        if(method.equals("fbConnect"))
	        {
	        	// A flag is set only if its task field is still non-null. A task already cleared
	        	// by onPause or by an earlier report does not count.
	        	if(this.fbme!=null){
	        		this.fbme.cancel(true);
	        		this.fbme = null;
	        		this.fbmedone = true;
	        	}
	        }
	        else if(method.equals("addFacebookContactsAndBirthdays"))
	        {
	        	if(this.fbfriends!=null)
	        	{
	        		this.fbfriends.cancel(true);
	        		this.fbfriends = null;
	        		this.fbfriendsdone = true;
	        	}
	        }	
	        
	        if(this.fbmedone && this.fbfriendsdone)
	        {   
	        	Log.d(TAG,"QUITTING FACEBOOK LOGIN ACTIVITY");
	        	
	        	if(getActivity()!=null)
	        	{
			        Intent returnIntent = getActivity().getIntent();
			        returnIntent.putExtra(EvvirelConstants.FBDATA,true); 
			        returnIntent.putExtra("jsonFBFriends",this.meFriendsFacebookData); 
					// The caller reads result code 8, the FBDATA flag and the raw friends JSON
					// under "jsonFBFriends" from this intent.
					getActivity().setResult(8,returnIntent);
					
					getActivity().finish();	        		
	        	}
	        }	        
    	}
    	else
    	{
	   		// Single-report mode finishes on the first report, whichever task it comes from.
	   		Intent returnIntent = getActivity().getIntent();
	   		returnIntent.putExtra(EvvirelConstants.FBDATA,true); 
	   		returnIntent.putExtra("jsonFBFriends",this.meFriendsFacebookData); 
			getActivity().setResult(8,returnIntent);
			
			getActivity().finish();    		
    	}
    }

    
    /**
     * Runs off the main thread. params are ordered as method name, JSON payload, customer id and
     * auth token, and are read by index at 0 through 3.
     */
    private class UpdateEvvirelWithFacebookData extends AsyncTask<String, Void, Boolean> 
    {
    	private Activity activity = null;
    	private String method = "";
    	int numOfParams = 0;
    	
    	public UpdateEvvirelWithFacebookData(Activity hostActivity)
    	{
    		this.activity = hostActivity;
    	}
    	
    	@Override
    	protected Boolean doInBackground(String... params) 
    	{
    		
            this.method = params[0];
            this.numOfParams = params.length;
            
            // Only the contacts method touches the local database. The profile method skips
            // straight to the server post.
            if(method.equals("addFacebookContactsAndBirthdays"))
            {
                //Save to local database
                JSONArray myContacts = new JSONArray();
            	DataBaseHelper myDbHelper = new DataBaseHelper(this.activity);
            	
            	//Empty database table
                try
                {
                	myDbHelper.openDataBase();
                	// Removes every previously stored Facebook contact, so the table holds only
                	// the latest friends list afterwards.
                	String sql = "delete from contacts where type = 'fb'";
                	myDbHelper.exec(sql);
                }
                catch(Exception e)
                {
                	e.printStackTrace();
                	myDbHelper.close();
    				// If opening the database or deleting fails, the task returns false and makes
    				// no server post.
    				return false;
                }

                //Insert data into database
                try {
					// Expects the Graph friends response shape: an object whose "data" array holds
					// one object per friend.
					JSONArray allContacts = new JSONObject(params[1]).getJSONArray("data");
					
					
					int len = allContacts.length();
					contactsProgressBar.setMax(len);
					 
					
					for(int i=0; i < len; i++)
					{
						JSONObject myContact = new JSONObject();
						
						myContact.put("type","fb");
						myContact.put("phone","");
						
						JSONObject data = allContacts.getJSONObject(i);
						
						// Friends without "name" are skipped. A named friend without "id" makes
						// getString throw. That ends the loop, closes the database, and the post
						// below still goes ahead with whatever rows were already inserted.
						if(data.has("name"))
						{
							myContact.put("name",data.getString("name"));
							myContact.put("email","");
							myContact.put("id",data.getString("id"));
							
							if(data.has("birthday"))
							{
								myContact.put("bday",data.getString("birthday"));
							}
							else
							{
								// A missing birthday is stored as an empty string rather than
								// being left out.
								myContact.put("bday","");
							}
							
							//Put into database
							myDbHelper.insertContact(myContact);
							
							myContacts.put(myContact);
						}
						
					}				
					
                	myDbHelper.close();		
				} 
                catch (Exception e) 
				{
					e.printStackTrace();
					myDbHelper.close();
				}  			 
            }
                
            
            //Send data to server
            String url = EvvirelConstants.SERVER_URL + "gifts/api.php";
        	
        	HttpClient httpclient = new DefaultHttpClient();
    	    HttpPost httppost = new HttpPost(url);

    	    //get url data
    	    String data = "";
            try {
            	String sparam = params[1];
				// UTF-8 is always available, so the catch does not fire in practice.
				// UrlEncodedFormEntity encodes this already-encoded value again.
				data = URLEncoder.encode(sparam, "UTF-8");
			} catch (UnsupportedEncodingException e) 
			{
				e.printStackTrace();
			}
            // Index 2 is the customer id and index 3 the auth token.
            String userid = params[2];
            String token = params[3];
            
            Log.d(TAG,"URL METHOD:"+this.method);
    		Log.d(TAG,"URL DATA:"+data);

        	
            Boolean result;
            
            //Return data
	        String msg = "";

        	try 
	        {
			    // Add data
	            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	            // The JSON goes in "usercontacts" for the contacts method and in "userprofile" for
	            // every other method.
	            nameValuePairs.add(new BasicNameValuePair("method",this.method));
	            
	            //fb contact
	            if(this.method.equals("addFacebookContactsAndBirthdays"))
	            {
	    		    nameValuePairs.add(new BasicNameValuePair("usercontacts",data));
	            }
	            else
	            {
	    		    nameValuePairs.add(new BasicNameValuePair("userprofile",data));
	            }
	            
			    nameValuePairs.add(new BasicNameValuePair("userid",userid));
			    nameValuePairs.add(new BasicNameValuePair("token",token));
			    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			   	
			       
		        // Create a response handler
		        ResponseHandler<String> responseHandler = new BasicResponseHandler();
		        // BasicResponseHandler throws for HTTP status 300 and above. The outer catch turns
		        // that into false.
		        String responseBody = httpclient.execute(httppost, responseHandler);
		        if(responseBody==null)
		        {
		        	result = false;
		        }
		        else
		        {
		        
		        	Log.d(TAG,"RAW RESPONSE: "+responseBody);
		        
			    	JSONObject jsonObject;
			    	try 
			    	{
			    	    jsonObject = new JSONObject(responseBody);
			    	} 
			    	catch (JSONException e) 
			    	{
			    	    Log.d(TAG, "Error parsing data "+e.toString());
			    	    // A body that is not JSON returns false at once.
			    	    return false;
			    	}
			    	 
			    	try
			    	{
			    	    // The task succeeds only when the body's "status" is exactly "success". A
			    	    // missing key gives false.
			    	    msg = jsonObject.getString("status");
			    	    if(msg.equals("success"))
			    	    {
			    	    	result = true;
			    	    }
			    	    else
			    	    {
			    	    	result = false;
			    	    }
			    	 }
			    	 catch (Exception ex)
			    	 {
			    		Log.d(TAG, "Exception getting result: "+ex.getMessage());
			    		result = false;
			    	 }
		        }
	        }
			catch (Exception e) 
			{
				e.printStackTrace();
				result = false;
			} 

	        return result;
    	}
    	
        
        protected void onPostExecute(Boolean result) 
        {
        	//Inform last thread is done.
    		if(this.numOfParams!=5)
    		{
    			onEvvirelUpdatedWithFacebookData(result,method);
    		}
        }    	
    }
    
    /**
     * Asks for publish_actions with a friends-only default audience. The reply comes back with
     * request code 100, and a null session does nothing.
     */
    private void requestPublishPermissions(Session session) {
        if (session != null) 
        {
            Session.NewPermissionsRequest newPermissionsRequest = new Session
                    .NewPermissionsRequest(this, PERMISSIONS)
                    .setDefaultAudience(SessionDefaultAudience.FRIENDS)
                    .setRequestCode(REAUTH_ACTIVITY_CODE);
            session.requestNewPublishPermissions(newPermissionsRequest);
        }
    }
    
    private void handleError(FacebookRequestError error) 
    {
        DialogInterface.OnClickListener listener = null;
        String dialogBody = null;

        // A null error still shows the generic unknown-error dialog.
        if (error == null) {
            dialogBody = getString(R.string.error_unknown);
        } else {
            switch (error.getCategory()) {
                case AUTHENTICATION_RETRY:
                    // tell the user what happened by getting the message id
                    String userAction = (error.shouldNotifyUser()) ? "" :
                            getString(error.getUserActionMessageId());
                    dialogBody = getString(R.string.error_authentication_retry, userAction);
                    listener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Confirming opens the mobile Facebook site so the user can sort out
                            // the login there.
                            Intent intent = new Intent(Intent.ACTION_VIEW, M_FACEBOOK_URL);
                            startActivity(intent);
                        }
                    };
                    break;

                case AUTHENTICATION_REOPEN_SESSION:
                    // close the session
                    dialogBody = getString(R.string.error_authentication_reopen);
                    listener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Confirming closes the active session and clears its token so that
                            // the next login starts over.
                            Session session = Session.getActiveSession();
                            if (session != null && !session.isClosed()) {
                                session.closeAndClearTokenInformation();
                            }
                        }
                    };
                    break;

                case PERMISSION:
                    // request the publish permission
                    dialogBody = getString(R.string.error_permission);
                    listener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            requestPublishPermissions(Session.getActiveSession());
                        }
                    };
                    break;

                // No listener is set, so the dialog button only dismisses the dialog.
                case SERVER:
                case THROTTLING:
                    // this is usually temporary
                    dialogBody = getString(R.string.error_server);
                    break;

                case BAD_REQUEST:
                    dialogBody = getString(R.string.error_bad_request, error.getErrorMessage());
                    break;

                case OTHER:
                case CLIENT:
                default:
                	//Check if fragment is still attached to an activity
                	if(this.getActivity()!=null)
                	{
                        dialogBody = getString(R.string.error_unknown);
                        listener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // do nothing
                            }
                        };
                        
                        break;
                	}
                	return;
            }
        }

        // All cases except the detached one end here. getActivity() supplies the dialog's context.
        new AlertDialog.Builder(getActivity())
                .setPositiveButton(R.string.error_dialog_button_text, listener)
                .setTitle(R.string.error_dialog_title)
                .setMessage(dialogBody)
                .show();
    }    

}
