/*
 * Serves an SQLite database shipped in the app's assets. createDataBase copies the asset into the
 * database folder when no readable copy exists there. openDataBase then opens that file read-write
 * into myDataBase, which exec, the insert methods and query all use. Callers need that order,
 * because myDataBase stays null until openDataBase runs.
 */
package com.evvirel.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

/**
 * Serves a database shipped in the assets folder: the asset is copied byte for byte to the
 * context's database path (DB_PATH), and all queries then go through myDataBase.
 */
public class DataBaseHelper extends SQLiteOpenHelper {
 
    //The Android's default system path of your application database.
    private static String DB_PATH = "/data/data/com.evvirel.android/databases/";
 
    private static String DB_NAME = "evvirel";
 
    private SQLiteDatabase myDataBase; 
 
    private final Context myContext;
 

    public DataBaseHelper(Context context) { 
        super(context, DB_NAME, null, 1);
        this.myContext = context;
        // DB_PATH is static, so each new helper resets it for every instance to the folder the
        // platform reports, ending in a slash so DB_NAME can be appended.
        DB_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";
    }	
 
 
    public void createDataBase() throws IOException{
    	
    	boolean dbExist = checkDataBase();
    	
    	if(!dbExist){
    		try {
				// Opening through the helper creates the database file and its folder, so the
				// FileOutputStream below has somewhere to write; a failure here is only logged.
				this.getWritableDatabase();
			} catch(Exception ex) {
				Log.d("DBHelper", "Could not get writable DB");
			}
        	try {
    			copyDataBase();
    		} catch (IOException e) {
    			Log.d("DBHelper", "Error copying database");
        		// Wrapping the failure in an Error means callers that catch IOException will not
        		// catch it.
        		throw new Error("Error copying database");
        	}
    	}
    }
 
    private boolean checkDataBase(){
 
    	SQLiteDatabase checkDB = null;
    	 
    	try{
    		String myPath = DB_PATH + DB_NAME;
    		// A missing or unreadable file throws here, leaving checkDB null, so the database
    		// counts as absent and is copied.
    		checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
    	}catch(SQLiteException e){
    		//database does't exist yet.
    	}
 
    	if(checkDB != null){
    		checkDB.close();
    	}
 
    	return checkDB != null ? true : false;
    }
 
    private void copyDataBase() throws IOException{
    	
    	InputStream myInput = myContext.getAssets().open(DB_NAME);

        String outFileName = DB_PATH + DB_NAME;
 
    	OutputStream myOutput = new FileOutputStream(outFileName);

    	byte[] buffer = new byte[1024];
    	int length;
    	// read returns -1 at end of stream, and only the bytes actually read are written, so the
    	// last partial chunk is copied exactly.
    	while ((length = myInput.read(buffer))>0){
    		myOutput.write(buffer, 0, length);
    	}
 
    	myOutput.flush();
    	myOutput.close();
    	myInput.close();
 
    }
 
    public void openDataBase() throws SQLException{
    	
    	
    	Log.d("DataBaseHelper", "DATABASE OPENED");
    	String myPath = DB_PATH + DB_NAME;
    	myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
 
    }
 
    @Override
	public synchronized void close() {
    
	    if(myDataBase != null) { 
    		Log.d("DataBaseHelper", "DATABASE CLOSED");
    	    myDataBase.close();
    	    super.close();
	    }
	}
    
	@Override
	public void onCreate(SQLiteDatabase db) {}
 
        
	public void exec(String sql) 
	{ 
		myDataBase.execSQL(sql);
	}
	
	public void insertContact(JSONObject contact) {
		try{
			// Null or missing bday and id become empty strings so getString accepts them; the
			// caller's object is changed in place.
			if(contact.isNull("bday")) {
				contact.put("bday", "");
			}
			if(contact.isNull("id")) {
				contact.put("id", "");
			}

			String sql = "Insert into contacts ('id','name','email','type','bday','phone') values (?,?,?,?,?,?)";
			String[] selectionArgs = new String[]{
					contact.getString("id"),
					contact.getString("name"),
					contact.getString("email"),
					contact.getString("type"),
					contact.getString("bday"),
					contact.getString("phone"),
					};
			// A missing name, email, type or phone throws before this line; the error is printed
			// and the row is skipped.
			myDataBase.execSQL(sql, selectionArgs);
		} catch(Exception e) { 
			e.printStackTrace();
		}
	} 
	
	public void insertUser(String id, String city) 
	{
		String sql = "Insert into users ('userid','homecity') values (?,?)"; 
	 	myDataBase.execSQL(sql, new String[]{id, city});
	}
	
	public Cursor query(String sql)
	{ 
		Cursor cursor = myDataBase.rawQuery(sql, null); 
		return cursor;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
 
}
