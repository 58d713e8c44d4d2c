/*
 * Stand-in for the companion offline app's content provider (authority
 * ru.lormenia.offline.provider.OfflineData), which is outside this project: it answers the "html"
 * column of the page whose path is the selection argument, from the pages its creator gives it
 * (no row for a page it doesn't hold).
 * Installing it is the host's part (tests, start example).
 */
package ru.lormenia.offline.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Map;

public class OfflineData extends ContentProvider {

    private final Map<String, String> mPages;

    public OfflineData(Map<String, String> pages) {
        mPages = pages;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        String html = mPages.get(selectionArgs[0]);
        MatrixCursor cursor = new MatrixCursor(new String[] {"html"});
        if (html != null) {
            cursor.addRow(new Object[] {html});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "text/html";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
