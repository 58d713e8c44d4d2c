package ru.lormenia.web;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.view.Menu;
import android.webkit.WebView;

import com.android.vending.billing.StandInBillingService;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part, played for the tests and the start example: the Play Store's billing service,
 * the renderer's page loads, and waiting for the app's background work.
 */
public class Host {

    public static StandInBillingService installPlayStore() {
        Application app = RuntimeEnvironment.getApplication();
        StandInBillingService billing = new StandInBillingService(app);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"),
                billing);
        return billing;
    }

    public static MainActivity startApp() {
        installPlayStore();
        return Robolectric.setupActivity(MainActivity.class);
    }

    public static ShadowWebView webView(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.web_view));
    }

    /** Plays the renderer loading the URL the view was last asked for. */
    public static void loadPage(MainActivity activity) {
        ShadowWebView webView = webView(activity);
        String url = webView.getLastLoadedUrl();
        webView.getWebViewClient().onPageStarted(null, url, null);
        webView.getWebViewClient().onPageFinished(null, url);
    }

    /** The options menu as the action bar would prepare it now. */
    public static Menu menu(MainActivity activity) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    public static void waitFor(BooleanSupplier condition) {
        for (int tries = 0; !condition.getAsBoolean(); tries++) {
            if (tries == 1000) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
