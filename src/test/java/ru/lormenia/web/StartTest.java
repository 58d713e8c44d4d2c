/*
 * Robolectric checks that a launcher start loads the site's home page with the progress view shown
 * until the page finishes. It also checks that an analytics event sent through GAHelper reaches
 * the tracker, whose hits appear in the log under "Tracker".
 */
package ru.lormenia.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensHomePageAndReportsFirstPage() {
        MainActivity activity = Host.startApp();
        assertEquals("http://lormenia.ru/", Host.webView(activity).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress).getVisibility());

        Host.loadPage(activity);
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void analyticsEventReachesTheAppsTracker() {
        GAHelper.getInstance().sendEvent(GAHelper.CATEGORY_REMINDER, "Test action");
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker")) {
            // The stub tracker logs the whole hit map, so the category and action show as their
            // ec= and ea= parameters.
            logged |= item.msg.contains("ec=" + GAHelper.CATEGORY_REMINDER) && item.msg.contains("ea=Test action");
        }
        assertTrue(logged);
    }
}
