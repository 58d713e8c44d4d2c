/*
 * Runs asynchronous reads against a content provider for stored HTML and hands the html column of
 * the first row to a listener. startQuery passes the path both as the only selection argument and
 * as the cookie, so onQueryComplete can report which path the result belongs to.
 */
package ru.lormenia.web.data;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

public class OfflineDataAsyncHandler extends AsyncQueryHandler {

	private static final Uri HTML_URI = Uri.parse("content://ru.lormenia.offline.provider.OfflineData/data");
	private static final String HTML_INDEX = "html";
	
	
	public OfflineDataAsyncHandler(ContentResolver cr, OfflineDataAsyncListener listener) {
		super(cr);
		mListener = listener;
	}
	
    public interface OfflineDataAsyncListener {
        public void onQueryComplete(String path, String html);
    }

    private OfflineDataAsyncListener mListener;
    
    public void startQuery(String path) {
    	// The token is always 0 and projection and selection are null, so the provider alone
    	// decides how the single path argument is applied.
    	super.startQuery(0, path,
    			HTML_URI,
    			null,
    			null,
    			new String[] { path },
    			null);
    }
    
    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        if (cursor != null) {
            // An empty cursor is dropped the same way.
            if (cursor.moveToFirst() && mListener != null) {
            	// getColumnIndexOrThrow throws IllegalArgumentException if the result has no html
            	// column.
            	mListener.onQueryComplete((String) cookie, cursor.getString(cursor.getColumnIndexOrThrow(HTML_INDEX)));
            }
            cursor.close();
        }
    }
}
