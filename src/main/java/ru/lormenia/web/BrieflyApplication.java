package ru.lormenia.web;

import android.app.Application;
import android.os.Build;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

import ru.lormenia.web.data.QueriesDatabase;

@ReportsCrashes
public class BrieflyApplication extends Application {

    public static final boolean CAN_USE_ICE_CREAM_SANDWICH_MR1_FEATURES =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;

    private static final String TRACKING_ID = "UA-00000000-0";

    private Tracker mTracker;

    private QueriesDatabase mQueriesDatabase;

    @Override
    public void onCreate() {
        super.onCreate();
        ACRA.init(this);
        GAHelper.getInstance().setUp(this);
        // One database for the process, made on the main thread: its helper posts to this looper.
        mQueriesDatabase = new QueriesDatabase(this);
    }

    public synchronized Tracker getTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(TRACKING_ID);
        }
        return mTracker;
    }

    public QueriesDatabase getQueriesDatabase() {
        return mQueriesDatabase;
    }
}
