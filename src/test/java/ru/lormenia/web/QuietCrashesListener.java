package ru.lormenia.web;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Gives the test JVM a default uncaught-exception handler before ACRA wraps it, so that ACRA
 * hands a background crash on to it instead of ending the JVM.
 */
public class QuietCrashesListener extends RunListener {

    @Override
    public void testRunStarted(Description description) {
        // Set before any test starts the app, so that ACRA finds this handler already in place to
        // hand crashes on to.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                // Print only, so that a background crash never ends the test run.
                e.printStackTrace();
            }
        });
    }
}
