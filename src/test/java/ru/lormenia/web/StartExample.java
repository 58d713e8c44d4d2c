package ru.lormenia.web;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the launcher would, plays the host's part (the Play Store's billing service,
 * the renderer loading the page) and prints what the activity shows. Not part of the test run:
 * mvn -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    /**
     * Prints instead of asserting. The class comment gives the command that runs it alone.
     */
    @Test
    public void start() {
        MainActivity activity = Host.startApp();
        // Printed before loadPage, so it shows the URL the launcher start asked for.
        System.out.println("Loaded: " + Host.webView(activity).getLastLoadedUrl());
        Host.loadPage(activity);
        Menu menu = Host.menu(activity);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            System.out.println("Menu: " + item.getTitle() + (item.isVisible() ? "" : " (hidden)")
                    + (item.isEnabled() ? "" : " (off)"));
        }
        // android.R.id.content holds the activity's layout.
        print(activity.findViewById(android.R.id.content), "");
    }

    private static void print(View view, String indent) {
        // A view that is not visible is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        System.out.println("View: " + indent + view.getClass().getSimpleName()
                + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : ""));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
