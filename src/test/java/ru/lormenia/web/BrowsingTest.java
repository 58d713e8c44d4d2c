package ru.lormenia.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import ru.lormenia.web.widget.ResponsiveWebView;

@RunWith(RobolectricTestRunner.class)
public class BrowsingTest {

    @Test
    public void nativeLinkThenBackRestoresFirstPageAndItsScroll() {
        MainActivity activity = Host.startApp();
        ResponsiveWebView view = activity.findViewById(R.id.web_view);
        ShadowWebView webView = Host.webView(activity);
        Host.loadPage(activity);
        view.scrollTo(0, 300);

        assertTrue(webView.getWebViewClient().shouldOverrideUrlLoading(view, "http://lormenia.ru/gogol"));
        assertEquals("http://lormenia.ru/gogol", webView.getLastLoadedUrl());
        Host.loadPage(activity);
        view.scrollTo(0, 40);
        assertEquals(2, view.getHistoryLength());

        activity.onBackPressed();
        assertEquals("http://lormenia.ru/", webView.getLastLoadedUrl());
        Host.loadPage(activity);
        activity.onContentRender();
        assertEquals(300, view.getScrollY());
        assertEquals(1, view.getHistoryLength());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void googleLinkOpensItsTarget() {
        MainActivity activity = Host.startApp();
        ShadowWebView webView = Host.webView(activity);
        webView.getWebViewClient().shouldOverrideUrlLoading(null,
                "http://www.google.com/url?q=http://lormenia.ru/gogol&sa=U");
        assertEquals("http://lormenia.ru/gogol", webView.getLastLoadedUrl());
    }

    @Test
    public void otherHostOpensOutside() {
        MainActivity activity = Host.startApp();
        ShadowWebView webView = Host.webView(activity);
        assertTrue(webView.getWebViewClient().shouldOverrideUrlLoading(null, "http://example.org/page"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://example.org/page", started.getDataString());
        assertEquals("http://lormenia.ru/", webView.getLastLoadedUrl());
    }

    @Test
    public void historySurvivesRecreation() {
        Host.installPlayStore();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Host.loadPage(controller.get());
        Host.webView(controller.get()).getWebViewClient().shouldOverrideUrlLoading(null, "http://lormenia.ru/gogol");
        Host.loadPage(controller.get());

        MainActivity activity = controller.recreate().get();
        ResponsiveWebView view = activity.findViewById(R.id.web_view);
        assertEquals("http://lormenia.ru/gogol", Host.webView(activity).getLastLoadedUrl());
        assertEquals(2, view.getHistoryLength());
        Host.loadPage(activity);
        assertEquals(2, view.getHistoryLength());
        activity.onBackPressed();
        assertEquals("http://lormenia.ru/", Host.webView(activity).getLastLoadedUrl());
    }
}
