package com.rentaro.app;

import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

// Stands in for the WebView engine (Chromium), which Robolectric does not run: it offers the
// web-message listener feature and keeps the listeners the app registers, so that a test can post
// messages as the page would.
public final class Page {
    static final Map<String, WebViewCompat.WebMessageListener> listeners = new ConcurrentHashMap<>();

    @Implements(WebViewFeature.class)
    public static class Feature {
        @Implementation
        public static boolean isFeatureSupported(String feature) {
            return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature);
        }
    }

    @Implements(WebViewCompat.class)
    public static class Compat {
        @Implementation
        public static void addWebMessageListener(WebView webView, String name, Set<String> origins,
                                                 WebViewCompat.WebMessageListener listener) {
            listeners.put(name, listener);
        }
    }
}
