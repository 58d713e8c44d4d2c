/*
 * Serves path lookups and prefix suggestions from a prebuilt SQLite file shipped as an asset.
 * Building the helper compares a version number kept in default shared preferences with
 * DATABASE_VERSION; when it is missing or older, the asset is copied over the database file on a
 * background thread and the listener learns of success or failure through a Handler, otherwise it
 * is told ready at once. The isReady flag set by that listener gates the random and type lookups,
 * which return defaults until then; the prefix search does not check it.
 */
package ru.lormenia.web.data;

import android.app.SearchManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import ru.lormenia.web.utils.FileUtils;

public class QueriesDatabase {
    private static final String TAG = "QueriesDatabase";
    
    //The columns of the queries table
    public static final String KEY_ID = "id";
    /**
     * These values equal the SearchManager suggestion column names, so rows from this table can be
     * returned directly as search suggestions.
     */
    public static final String KEY_TITLE = "suggest_text_1";
    public static final String KEY_PATH = "suggest_intent_data";
    public static final String KEY_EXTRA= "suggest_text_2";
    public static final String KEY_HASH = "hash";
    public static final String KEY_TYPE = "target_type";
    public static final String KEY_VISITS = "visits";
    public static final String KEY_UPDATED = "updated";
    
    /**
     * Values stored in target_type; getPathType falls back to QUERY_TYPE_WORK, not
     * QUERY_TYPE_UNKNOWN, when nothing is found.
     */
    public static final int QUERY_TYPE_UNKNOWN = -1;
    public static final int QUERY_TYPE_WORK = 1;
    public static final int QUERY_TYPE_AUTHOR = 2;
    public static final int QUERY_TYPE_AUTHORS = 3;
    
    private static final String DATABASE_NAME = "queries";
    
    private static final String TABLE_QUERIES = "queries";
    private static final String TABLE_QUERIES_FTS = "queries_fts";
    /**
     * Raising this makes checkDatabase copy the asset again the next time a helper is built,
     * because the stored version is then lower.
     */
    private static final int DATABASE_VERSION = 17;
    
    private static final String DATABASE_ASSET_FILENAME = "briefly_queries_sqlitedb";
    
    private static final String SP_KEY_DATABASE_VERSION = "database_version";
    /**
     * Maps requested column names to SQL expressions, exposing rowid both as _id and as the
     * suggestion intent data id.
     */
    private static final HashMap<String,String> mColumnMap = buildColumnMap();
    
    private boolean isReady = false;

    private final QueriesOpenHelper mDatabaseOpenHelper;
    
    
    public QueriesDatabase(Context context) {
    	
    	// The listener runs either synchronously inside the helper constructor when the stored
    	// version is current, or later through the Handler after the copy, so isReady can turn
    	// true after this constructor returns.
    	mDatabaseOpenHelper = new QueriesOpenHelper(context, new QueriesOpenHelper.QueriesOpenHelperListener() {
			@Override
			public void OnReady() {
				isReady = true;
			}
			
			@Override
			public void OnFailed() {
				isReady = false;
			}
		});
    }

    private static HashMap<String,String> buildColumnMap() {
        HashMap<String,String> map = new HashMap<String,String>();
        map.put("_id", "rowid AS _id");
        map.put(KEY_ID, KEY_ID);
        map.put(KEY_TITLE, KEY_TITLE);
        map.put(KEY_PATH, KEY_PATH);
        map.put(KEY_EXTRA, KEY_EXTRA);
        map.put(KEY_HASH, KEY_HASH);
        map.put(KEY_TYPE, KEY_TYPE);
        map.put(KEY_VISITS, KEY_VISITS);
        map.put(KEY_UPDATED, KEY_UPDATED);
        map.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, "rowid AS " +
                SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
        return map;
    }
    
    /**
     * Returns the path of one matching row, or null when the helper is not ready, no row has this
     * type, or the query throws.
     */
    public String getRandomQueryByUrlType(int type){
    	String path = null;

    	
    	if(! isReady) {
    		return path;
    	}

    	try {
        	SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
    		
    		// Ordering by RANDOM() with a limit of 1 picks a single random row among those with
    		// the given type.
    		Cursor cursor = db.query(
    			TABLE_QUERIES,
    			new String[] {KEY_PATH},
    			KEY_TYPE + "=?",
    			new String[] { String.valueOf(type) },
    			null,
    			null,
    			"RANDOM()",
    			"1");
    		
    		if (cursor != null && cursor.moveToFirst()) {
    			path = cursor.getString(cursor.getColumnIndexOrThrow(KEY_PATH));
    		}
    		if (cursor != null) {
    			cursor.close();
    		}
    	} catch(Exception e){
    		
    		e.printStackTrace();
    	}
		return path;
    }
    
    /**
     * Looks up the target_type of the first row with exactly this path; falls back to
     * QUERY_TYPE_WORK when not ready, not found or on error, so a missing path cannot be told
     * apart from a work.
     */
    public int getPathType(String path){
    	int type = QUERY_TYPE_WORK;
    	
    	if(! isReady) {
    		return type;
    	}

    	try {
        	SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
    		
    		Cursor cursor = db.query(
    			TABLE_QUERIES,
    			new String[] {KEY_TYPE},
    			KEY_PATH + "=?",
    			new String[] { path },
    			null,
    			null,
    			null,
    			"1");
    		
    		if (cursor != null && cursor.moveToFirst()) {
    			type = cursor.getInt(cursor.getColumnIndexOrThrow(KEY_TYPE));
    		}
    		if (cursor != null) {
    			cursor.close();
    		}
    	} catch(Exception e){
    		
    		e.printStackTrace();
    	}
		return type;
    }

    /**
     * Returns a Cursor over all queries that match the given query
     *
     * @param query The string to search for
     * @param columns Currently ignored
     * @return Cursor over all queries that match, or null if none found.
     */
    public Cursor getQueriesMatches(String query, String[] columns) {
        return query(query, columns);
    }

    /**
     * Joins the table with its FTS index on rowid = docid, matches the hash column, and keeps the
     * ten most visited rows. For input "abc" the MATCH argument becomes "abc*".
     */
    private Cursor query(String query, String[] columns) {
        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        
        String ALL_FIELDS = ""
        + TABLE_QUERIES + "." + KEY_TITLE
        + ", " + TABLE_QUERIES + "." + KEY_PATH
        + ", " + TABLE_QUERIES + "." + KEY_EXTRA
        + ", " + TABLE_QUERIES + ".rowid as _id";
        
        String sql = "SELECT " + ALL_FIELDS + " FROM " + TABLE_QUERIES
        + ", " + TABLE_QUERIES_FTS + " WHERE " 
        + TABLE_QUERIES + ".rowid=" + TABLE_QUERIES_FTS + ".docid AND " + TABLE_QUERIES_FTS + "." + KEY_HASH
    	+ " MATCH ? ORDER BY " + TABLE_QUERIES + "." + KEY_VISITS + " DESC LIMIT 10";
    	
    	// Prefix search over the full-text index
    	Cursor cursor = db.rawQuery(sql, new String[] { query + "*" });
    	// An empty result is closed and turned into null, so callers must handle null rather than
    	// an empty cursor.
    	if (cursor != null && !cursor.moveToFirst()) {
    		cursor.close();
    		cursor = null;
    	}
        return cursor;
    }
    
    
    /**
     * Owns the database file: on construction it decides whether to replace it with the asset and
     * reports the outcome through QueriesOpenHelperListener.
     */
    public static class QueriesOpenHelper extends SQLiteOpenHelper {

        private final Context mHelperContext;
        private long mStartTime = 0;
        
        private static final int SUCCESS = 0x01;
        private static final int FAIL = 0x02;
        
        private boolean mSucceed = false;
        
        private final QueriesOpenHelperListener mHelperListener;
        
        /**
         * A Handler built with no looper argument binds to the constructing thread's looper, so
         * the copy thread's SUCCESS or FAIL message makes the listener run there rather than on
         * the copy thread.
         */
        private Handler mHandler = new Handler() {
        	@Override
        	public void handleMessage(Message msg) {
        		if (mHelperListener == null) {
        			return;
        		}
        		switch (msg.what) {
				case SUCCESS:
					mHelperListener.OnReady();
					break;
				case FAIL:
					mHelperListener.OnFailed();
					break;
				}
        	}
        };
        
        public QueriesOpenHelper(Context context) {
        	this(context, null);
        }

        /**
         * checkDatabase runs inside the constructor, so building the helper may open the database
         * and start a copy thread.
         */
        public QueriesOpenHelper(Context context, QueriesOpenHelperListener listener) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mHelperContext = context;
            mHelperListener = listener;
            checkDatabase();
        }
        
        private void checkDatabase() {
        	checkDatabase(false);
        }
        
        private void checkDatabase(boolean force) {
        	
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mHelperContext);
        	int oldVersion = prefs.getInt(SP_KEY_DATABASE_VERSION, 0);
        	
        	// Example: a stored 16 against DATABASE_VERSION 17 copies the asset; a stored 17 skips
        	// the copy and reports ready immediately.
        	if(oldVersion == 0 || oldVersion < DATABASE_VERSION || force){
        		updateData();
        	} else if(mHelperListener != null) {
        		mHelperListener.OnReady();
        	}
    		
        }
    
        
        private void updateData(){
        	// Opening first makes sure the database file and its directory exist; closing lets the
        	// next open read the asset written over it.
        	getReadableDatabase();
        	close();
        	copyData();
        }
        
        /**
         * The stored version is written only after a successful copy, so a failed copy is tried
         * again the next time a helper is built.
         */
        private void copyData(){
        	mStartTime = System.currentTimeMillis();
        	
        	Thread thread = new Thread(
        			new Runnable() {
        				public void run() {
        					try {
        						copyFromAsset(DATABASE_ASSET_FILENAME);
        						mSucceed = true;
        					} catch (IOException e) {
        						e.printStackTrace();
        						mSucceed = false;
        					} finally {
        						if(mSucceed){
        							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mHelperContext);
        				        	// commit writes the preference synchronously on this
        				        	// background thread before the success message is sent.
        				        	prefs.edit().putInt(SP_KEY_DATABASE_VERSION, DATABASE_VERSION).commit();
        							mHandler.sendEmptyMessage(SUCCESS);
        						} else {
        							mHandler.sendEmptyMessage(FAIL);
        						}
        					}
        				}
            		}
        			
        	);
        	thread.start();
        }
        
        /**
         * Overwrites the context's database file byte for byte with the asset.
         */
        private void copyFromAsset(String filename) throws IOException{
			InputStream in = mHelperContext.getAssets().open(filename);
			OutputStream out = new FileOutputStream(mHelperContext.getDatabasePath(DATABASE_NAME));
			// The stream copy is left to FileUtils.copyStream; an IOException from opening the
			// asset or copying reaches copyData, which then sends FAIL.
			FileUtils.copyStream(in, out);
        }

        /**
         * No schema is created or migrated here; the tables come from the asset copied over the
         * file.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {}

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
        
        public interface QueriesOpenHelperListener {
        	void OnReady();
        	void OnFailed();
        }
    }
}
