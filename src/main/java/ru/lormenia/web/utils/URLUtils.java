/*
 * Builds and inspects URLs for the site host over http, and pulls the q query parameter out of
 * Google links. Malformed input is printed, reported through ACRA with the input attached, and
 * turned into a null result.
 */
package ru.lormenia.web.utils;

import android.net.Uri;

import java.net.MalformedURLException;
import java.net.URL;

import org.acra.ACRA;

public class URLUtils {

    private final static String PROTOCOL = "http";
    private final static String HOST = "lormenia.ru";
    private final static String GOOGLE_HOST = "www.google.com";
    private final static String GOOGLE_Q = "q";

    public static String resolveBrieflyUrl(final String incomingURL) {
        final Uri incomingURI = Uri.parse(incomingURL);
        if (incomingURI.getHost().equals(GOOGLE_HOST)) {
           return  incomingURI.getQueryParameter(GOOGLE_Q);
        }
        return null;
    }

    public static URL getUrlByPath(final String path) {
        URL url = null;
        try {
            // The path becomes the file part after the protocol and host, so "/news" yields the
            // site root followed by /news.
            url = new URL(PROTOCOL, HOST, path);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            ACRA.getErrorReporter().putCustomData("path", path);
            ACRA.getErrorReporter().handleException(e, true);
        }
        return url;
    }

    public static URL getUrlByAbsUrl(final String absUrl) {
        URL url = null;
        try {
            url = new URL(absUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            ACRA.getErrorReporter().putCustomData("absUrl", absUrl);
            ACRA.getErrorReporter().handleException(e, true);
        }
        return url;
    }

    public static boolean isNative(final URL url) {
        return url.getHost().equals(HOST);
    }

    public static boolean isGoogle(final URL url) {
        return url.getHost().equals(GOOGLE_HOST);
    }

    /**
     * Input must be well-formed, because this helper and the one below dereference a result that
     * is null on malformed input.
     */
    public static String getPathByAbsUrl(final String absUrl) {
        return getUrlByAbsUrl(absUrl).getPath();
    }

    public static String getAbsUrlByPath(final String path) {
        return getUrlByPath(path).toString();
    }

}
