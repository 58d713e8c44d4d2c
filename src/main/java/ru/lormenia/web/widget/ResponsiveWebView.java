/*
 * Extends WebView to report scroll movement and the first render of new content to a single
 * listener. It also keeps its own stack of visited paths with scroll positions, which survives
 * instance-state save and restore. Render detection hooks invalidate: after
 * requestNotifyContentRender resets the tracked height, the next redraw with a larger positive
 * height notifies the listener once. putToHistory pushes entries, updateHistory refreshes the
 * scroll of the top entry, and getHistoryPrevPath pops it.
 */
package ru.lormenia.web.widget;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import ru.lormenia.web.data.HistoryItem;
import ru.lormenia.web.data.PrivateState;

public class ResponsiveWebView extends WebView {

    private static final String TAG = "ResponsiveWebView";

    private static final int SAVE_SCROLL_THRESHOLD = 1000;

    public interface ResponsiveWebViewListener {
        public void onScrollChange(int totalScroll, int delta);
        public void onContentRender();
    }

    private ArrayList<HistoryItem> mHistory = new ArrayList<HistoryItem>();

    private ResponsiveWebViewListener mListener;

    private boolean mNotifyContentHeight = false;
    private int mCurrentContentHeight = 0;

    public ResponsiveWebView(final Context context) {
        super(context);
    }

    public ResponsiveWebView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ResponsiveWebView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setListener(final ResponsiveWebViewListener listener) {
        mListener = listener;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        final PrivateState privateState = new PrivateState(superState);
        // ArrayList.clone is shallow, so the saved list is detached from later adds and removes
        // but still shares the HistoryItem objects.
        privateState.mHistory = (List<HistoryItem>)mHistory.clone();
        return privateState;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only state produced by onSaveInstanceState carries history; any other Parcelable goes to
        // the superclass unchanged, and the current history stays as it is.
        if (state instanceof PrivateState) {
            final PrivateState privateState = (PrivateState) state;
            super.onRestoreInstanceState(privateState.getSuperState());
            mHistory = (ArrayList<HistoryItem>)privateState.mHistory;
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    public void requestNotifyContentRender() {
        mCurrentContentHeight = 0; //Reset content height
        mNotifyContentHeight = true;
    }

    @Override
    public void invalidate() {
        super.invalidate();
        int contentHeight = getContentHeight();
        // mCurrentContentHeight only grows between resets, so the listener hears about the first
        // increase after a reset, not about every redraw.
        if ((mCurrentContentHeight < contentHeight) && (contentHeight > 0)) {
            mCurrentContentHeight = contentHeight;
            if (mNotifyContentHeight && (mListener != null)) {
               mNotifyContentHeight = false; //Listener will be notified explicitly once
                mListener.onContentRender();
            }
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (mListener != null) {
            // delta is the old offset minus the new one, so scrolling from 300 to 250 gives 50; a
            // positive value means moving toward the top.
            mListener.onScrollChange(getScrollY(), oldt - t);
        }
    }

        /**
         * Only the last entry is adjusted, and only if it has the same path; otherwise nothing
         * changes.
         */
        public void updateHistory(final String path, final int scroll) {
        final int count = mHistory.size();
        final HistoryItem lastHistoryItem = (count > 0 ?  mHistory.get(count - 1) : null);
        if ((lastHistoryItem != null) && (lastHistoryItem.getPath().equals(path))) {
            lastHistoryItem.updateScroll(scroll);
        }
    }

    public void putToHistory(final String path, final int scroll) {
        final int count = mHistory.size();
        final HistoryItem lastHistoryItem = (count > 0 ?  mHistory.get(count - 1) : null);
        // A path equal to the last entry is not pushed again, so showing the same page twice in a
        // row keeps a single entry.
        if ((lastHistoryItem == null) || !(lastHistoryItem.getPath().equals(path))) {
            mHistory.add(new HistoryItem(path, scroll));
        }
    }

    public int getHistoryLength() {
        return mHistory.size();
    }

    /**
     * Drops the current entry and returns the one now on top; for example, A, B, C becomes A, B
     * and B is returned. With fewer than two entries, nothing is removed and null is returned.
     */
    public HistoryItem getHistoryPrevPath() {
        final int count = mHistory.size();
        final HistoryItem currentHistoryItem = (count > 1 ? mHistory.remove(count - 1) : null);
        return (count > 1 ? mHistory.get(count - 2) : null);
    }

}
