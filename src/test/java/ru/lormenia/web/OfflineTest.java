package ru.lormenia.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ProviderInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

import ru.lormenia.offline.provider.OfflineData;

@RunWith(RobolectricTestRunner.class)
public class OfflineTest {

    private static final String PAGE = "http://lormenia.ru/gogol";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer mCheckServer;

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        if (mCheckServer != null) {
            mCheckServer.stop(0);
        }
    }

    private static void failPage(MainActivity activity) {
        failPage(activity, PAGE);
    }

    private static void failPage(MainActivity activity, String page) {
        ShadowWebView webView = Host.webView(activity);
        webView.getWebViewClient().shouldOverrideUrlLoading(null, page);
        webView.getWebViewClient().onPageStarted(null, page, null);
        webView.getWebViewClient().onReceivedError(null, -2, "net::ERR_NAME_NOT_RESOLVED", page);
        webView.getWebViewClient().onPageFinished(null, page);
    }

    @Test
    public void failedPageShowsOfflineAppsHtml() {
        ProviderInfo info = new ProviderInfo();
        info.authority = "ru.lormenia.offline.provider.OfflineData";
        info.name = OfflineData.class.getName();
        info.packageName = "ru.lormenia.offline";
        shadowOf(app.getPackageManager()).addOrUpdateProvider(info);
        ContentProviderController.of(new OfflineData(Collections.singletonMap("/gogol", "<p>Гоголь</p>")))
                .create(info);

        MainActivity activity = Host.startApp();
        // A page the offline app lacks gives nothing; its answer comes back before the next one.
        failPage(activity, "http://lormenia.ru/pushkin");
        failPage(activity);
        ShadowWebView webView = Host.webView(activity);
        Host.waitFor(() -> webView.getLastLoadDataWithBaseURL() != null);
        assertEquals("<p>Гоголь</p>", webView.getLastLoadDataWithBaseURL().data);
        assertEquals(PAGE, webView.getLastLoadDataWithBaseURL().baseUrl);
        assertEquals(View.GONE, activity.findViewById(R.id.no_internet).getVisibility());
    }

    @Test
    public void withoutOfflineAppNoInternetScreenShowsAndRetryHidesIt() {
        MainActivity activity = Host.startApp();
        failPage(activity);
        View screen = activity.findViewById(R.id.no_internet);
        assertEquals(View.VISIBLE, screen.getVisibility());
        assertFalse(ShadowLog.getLogsForTag("Tracker").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("Tracker").get(0).msg.contains("ec=" + GAHelper.CATEGORY_INTERNET_ERROR));

        activity.findViewById(R.id.retry).performClick();
        assertEquals(1, Host.webView(activity).getReloadInvocations());
        Host.webView(activity).getWebViewClient().onPageStarted(null, PAGE, null);
        Host.webView(activity).getWebViewClient().onPageFinished(null, PAGE);
        assertEquals(View.GONE, screen.getVisibility());
    }

    @Test
    public void remindMeSetsPreferencesAndStartsTheService() {
        MainActivity activity = Host.startApp();
        failPage(activity);
        long before = System.currentTimeMillis();
        shadowOf(app).clearStartedServices();
        activity.findViewById(R.id.remind_offline).performClick();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertTrue(prefs.getBoolean("remindOffline", false));
        assertTrue(prefs.getLong("remindOfflineTime", 0) >= before);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(WiFiConnectionService.class.getName(), service.getComponent().getClassName());
    }

    private AtomicInteger startCheckServer(String answer) throws Exception {
        AtomicInteger requests = new AtomicInteger();
        mCheckServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mCheckServer.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        mCheckServer.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(mCheckServer.getAddress().getPort()));
        return requests;
    }

    private ServiceController<WiFiConnectionService> turnWifiOn() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("remindOffline", true)
                .putLong("remindOfflineTime", System.currentTimeMillis() - 60000).commit();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ServiceController<WiFiConnectionService> service =
                Robolectric.buildService(WiFiConnectionService.class).create().startCommand(0, 1);
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    @Test
    public void wifiOnWithRightAnswerShowsReminderOnceAndStops() throws Exception {
        AtomicInteger requests = startCheckServer("vWaVaku2");
        ServiceController<WiFiConnectionService> service = turnWifiOn();

        assertEquals(1, requests.get());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).size());
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.offline_notification_title),
                shadowOf(notification).getContentTitle());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("remindOffline", true));
        assertTrue(ShadowLog.getLogsForTag("Tracker").get(0).msg.contains("utc=" + GAHelper.CATEGORY_REMINDER));
    }

    @Test
    public void wifiOnWithWrongAnswerShowsNothing() throws Exception {
        AtomicInteger requests = startCheckServer("captive portal");
        ServiceController<WiFiConnectionService> service = turnWifiOn();

        assertEquals(1, requests.get());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).size());
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
    }
}
