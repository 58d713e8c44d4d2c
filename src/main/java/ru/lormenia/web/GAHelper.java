/*
 * Lazily created singleton that sends exception, event and timing hits through the application's
 * analytics tracker. setUp must be called with the application before any send, or checkApp throws
 * a RuntimeException. Each send builds a new hit.
 */
package ru.lormenia.web;

import com.google.android.gms.analytics.HitBuilders;

public class GAHelper {

    public static final String CATEGORY_REMINDER = "Reminder";
    public static final String CATEGORY_INTERNET_ERROR = "No Internet Screen";

    private static GAHelper instance;

    private BrieflyApplication mApplication;

    /**
     * Synchronized so that concurrent first calls create only one instance. setUp is not
     * synchronized, and a later call replaces the stored application.
     */
    public static synchronized GAHelper getInstance() {
        if (instance == null) {
            instance = new GAHelper();
        }
        return instance;
    }

    public void setUp(BrieflyApplication application) {
        mApplication = application;
    }

    private void checkApp() {
        if (mApplication == null) {
            throw new RuntimeException("You must call setUp method before using GAHelper");
        }
    }

    public void sendException(String description, boolean fatal) {
        checkApp();
        HitBuilders.ExceptionBuilder builder = new HitBuilders.ExceptionBuilder();
        builder.setDescription(description);
        builder.setFatal(fatal);
        mApplication.getTracker().send(builder.build());
    }

    public void sendEvent(String category, String action) {
        // Passes -1 when the caller gives no value, so every event carries a value field.
        sendEvent(category, action, -1);
    }

    public void sendEvent(String category, String action, long value) {
        checkApp();
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        builder.setCategory(category);
        builder.setAction(action);
        builder.setValue(value);
        mApplication.getTracker().send(builder.build());
    }

    /**
     * WiFiConnectionService passes the number of seconds since a reminder was set as the value.
     */
    public void sendTiming(String category, String variable, long value) {
        checkApp();
        HitBuilders.TimingBuilder builder = new HitBuilders.TimingBuilder();
        builder.setCategory(category);
        builder.setVariable(variable);
        builder.setValue(value);
        mApplication.getTracker().send(builder.build());
    }
}
