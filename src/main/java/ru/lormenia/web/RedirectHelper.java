/*
 * Turns raw page-load callbacks into de-duplicated listener events, tracking the URL being loaded
 * and the last failed URL, with a sentinel meaning none. A start while nothing is loading reports
 * onPageStarted. A start with a different URL while one is loading reports onPageRedirected. A
 * finish is reported only for the loading URL when no failure is recorded, and the first such
 * finish per instance also reports onFirstPageLoaded.
 */
package ru.lormenia.web;

public class RedirectHelper {

    public interface RedirectHelperListener {
        public void onPageStarted(String url);

        public void onPageRedirected(String url);

        public void onPageFinished(String url);

        public void onPageFinishedWithError(String url);

        public void onFirstPageLoaded(String url);
    }

    /**
     * Compared with equals, so a real URL equal to this string would be taken as none.
     */
    private static final String EMPTY_URL = "this.is.empty.for.sure";
    private static final String TAG = "RedirectHelper";

    private boolean mIsFirstLaunch = true;

    private String mStartedUrl = EMPTY_URL;

    private String mFailedUrl = EMPTY_URL;

    private RedirectHelperListener mListener;

    public RedirectHelper(RedirectHelperListener listener) {
        mListener = listener;
    }

    /**
     * Ignores its argument and only clears the started URL. For example, with "a" loading,
     * overrideUrl("b") followed by startUrl("b") reports onPageStarted("b") rather than a
     * redirect.
     */
    public void overrideUrl(String url) {
        mStartedUrl = EMPTY_URL;
    }

    public void startUrl(String url) {
        if (mStartedUrl.equals(EMPTY_URL)) {
            mStartedUrl = url;
            mFailedUrl = EMPTY_URL;
            mListener.onPageStarted(url);
        } else if (!mStartedUrl.equals(url)) {
            mListener.onPageRedirected(url);
            mStartedUrl = url;
        }
    }

    /**
     * A URL that fails twice in a row is reported once. The stored failure blocks finishUrl until
     * a fresh start or reset clears it. A redirect does not clear it.
     */
    public void failUrl(String url) {
        if (!mFailedUrl.equals(url)) {
            {
                mFailedUrl = url;
                mListener.onPageFinishedWithError(url);
            }

        }
    }

    public void reset() {
        mFailedUrl = EMPTY_URL;
        mStartedUrl = EMPTY_URL;
    }

    public void finishUrl(String url) {
        // We must switch finished when started is equal to current and failed is empty.
        if (mStartedUrl.equals(url)
                && mFailedUrl.equals(EMPTY_URL)) {
            mListener.onPageFinished(url);
            // Clearing the started URL makes the next startUrl count as a fresh start.
            mStartedUrl = EMPTY_URL;
            if (mIsFirstLaunch) {
                mIsFirstLaunch = false;
                mListener.onFirstPageLoaded(url);
            }
        }
    }
}
