/*
 * Background service that waits for Wi-Fi to be switched on. When offline data is not yet
 * available, it polls until Wi-Fi connects and then probes a check URL for an exact response body.
 * If the probe succeeds and the reminder preference is set, it posts a one-time notification that
 * opens a store page. A receiver registered in onCreate starts the Wi-Fi poll, and the poll hands
 * over to the probe, which runs as an AsyncTask and is retried after failures. One Handler
 * schedules both runnables and holds their retry counters in step.
 */
package ru.lormenia.web;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class WiFiConnectionService extends Service {

    private static final String TAG = "WIFI connection service";

    /**
     * Milliseconds between a failed probe and the next one.
     */
    private static final int CHECK_CONNECTION_DELAY = 10000;

    /**
     * Exact body the probe must return; it is compared after the lines are joined without
     * separators.
     */
    private static final String SECRET_WORD = "vWaVaku2";

    private static final String CHECK_URL = "http://checkhost.example/check.html";

    private static final int CHECK_CONNECTION_DELAY_LIMIT = 3;

    /**
     * Connect timeout in milliseconds; no read timeout is set.
     */
    private static final int CHECK_CONNECTION_DELAY_TIMEOUT = 1500;

    private static final int CHECK_WIFI_DELAY = 5000;

    private static final int CHECK_WIFI_DELAY_LIMIT = 10;

    private final WiFiStatusReceiver mWiFiStatusReceiver = new WiFiStatusReceiver();

    /**
     * Created while the service is constructed on the main thread, so the runnables and
     * onPostExecute all run there and share the counters without locking.
     */
    private final Handler handler = new Handler();

    private CheckConnectionAsync mCheckConnectionTask;

    private int mCheckWifiCount = 0;

    private int mCheckConnectionCount = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Runnable mCheckConnectionDelayed = new Runnable() {
        @Override
        public void run() {
            // Allows three probes. For example, with counts 0, 1 and 2 three probes run, then it
            // gives up; each retry comes 10 s after a failure.
            if (mCheckConnectionCount < CHECK_CONNECTION_DELAY_LIMIT) {
                Log.v(TAG, "Checking connection " + mCheckConnectionCount);
                mCheckConnectionCount++;
                mCheckConnectionTask = new CheckConnectionAsync();
                mCheckConnectionTask.execute(CHECK_URL);
            } else {
                Log.v(TAG, "Connection still fucked up after 3 tries. Give up");
            }

        }
    };

    private Runnable mCheckWifiDelayed = new Runnable() {
        @Override
        public void run() {
            // Allows ten checks 5 s apart, so about 45 s pass between the first and the last check
            // before it gives up.
            if (mCheckWifiCount < CHECK_WIFI_DELAY_LIMIT) {
                Log.v(TAG, "Checking wifi " + mCheckWifiCount);
                mCheckWifiCount++;
                if (MainActivity.isWifiConnected(WiFiConnectionService.this)) {
                    // Resets the probe counter so that each successful Wi-Fi check gets the full
                    // three probes.
                    mCheckConnectionCount = 0;
                    // A zero delay still queues the runnable; it runs after the current one
                    // returns.
                    handler.postDelayed(mCheckConnectionDelayed, 0);
                } else {
                    handler.postDelayed(this, CHECK_WIFI_DELAY);
                    Log.v(TAG, "Wifi not connected, check again");
                }

            } else {
                Log.v(TAG, "Wifi not connected after 10 tries. Give up");
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // Only Wi-Fi state changes are received, from onCreate until onDestroy.
        registerReceiver(mWiFiStatusReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mWiFiStatusReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start does no work itself; the receiver drives everything. Sticky means the system
        // recreates the service after killing it.
        return START_STICKY;
    }


    public class WiFiStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                int oldState = intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, -1);
                int newState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
                // Acts only on a transition into the enabled state. A missing extra reads as -1
                // and is ignored. Enabled means the radio is on, not that a network is joined,
                // hence the poll that follows.
                if (newState != oldState && newState == WifiManager.WIFI_STATE_ENABLED) {
                    if (!MainActivity.isOfflineDataAvailable(WiFiConnectionService.this)) {
                        // Resets the poll counter so each enable event gets the full ten checks.
                        mCheckWifiCount = 0;
                        handler.postDelayed(mCheckWifiDelayed, 0);
                    }
                }
            }
        }
    }

    class CheckConnectionAsync extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                URL url = new URL(strings[0]);
                HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                urlc.setConnectTimeout(CHECK_CONNECTION_DELAY_TIMEOUT);
                urlc.connect();

                InputStream stream = urlc.getInputStream();
                InputStreamReader isReader = new InputStreamReader(stream);
                BufferedReader br = new BufferedReader(isReader);
                StringBuilder builder = new StringBuilder();
                String aux;

                // readLine strips line terminators, so a multi-line body is compared as one joined
                // string.
                while ((aux = br.readLine()) != null) {
                    builder.append(aux);
                }
                br.close();

                // Both a 200 status and the exact body are required; any other status or body
                // counts as no connection.
                return urlc.getResponseCode() == HttpURLConnection.HTTP_OK &&
                        SECRET_WORD.equals(builder.toString());
            } catch (IOException e) {
                Log.e(TAG, "Error checking internet connection", e);
                return false;
            }
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                showNotificationIfNeeded();
            } else {
                // The next probe is scheduled here; the runnable itself enforces the three-try
                // limit.
                handler.postDelayed(mCheckConnectionDelayed, CHECK_CONNECTION_DELAY);
            }
        }
    }

    private void showOfflineNotification() {
        Intent resultIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ru.lormenia.offline"));

        // A new-task flag is needed to start an activity from a non-activity context.
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_offline);
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this)
                        .setLargeIcon(bmp)
                        .setSmallIcon(R.drawable.ic_stat_bw)
                        .setContentTitle(getString(R.string.offline_notification_title))
                        .setContentText(getString(R.string.offline_notification_text))
                        .setTicker(getString(R.string.offline_notification_ticker))
                        .setContentIntent(resultPendingIntent)
                        .setAutoCancel(true);

        Notification n = builder.build();
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // A fixed ID of 0, so a later notification with the same ID replaces this one.
        notificationManager.notify(0, n);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Stored time in milliseconds; 0 means unset, and then no timing hit is sent. For example,
        // a value set 90,000 ms ago gives an interval of 90 seconds.
        long timeSinceReminder = sharedPrefs.getLong("remindOfflineTime", 0);

        if (timeSinceReminder > 0) {
            long interval =  (System.currentTimeMillis() - timeSinceReminder) / 1000;
            GAHelper.getInstance().sendTiming(GAHelper.CATEGORY_REMINDER, "Shown after", interval);
        }

    }

    private void showNotificationIfNeeded() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean needNotification = sharedPrefs.getBoolean("remindOffline", false);
        if (needNotification) {
            // The flag is cleared before showing the notification, so it appears once per setting.
            // stopSelf then ends the service, and onDestroy unregisters the receiver. When the
            // flag is false the service keeps running.
            sharedPrefs.edit().putBoolean("remindOffline", false).apply();
            showOfflineNotification();
            stopSelf();
        }
    }

}
