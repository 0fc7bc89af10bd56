/*
 * One Robolectric test that takes the launched activity and its WebView from LaunchTest and prints
 * one line per fact: the application and activity classes, the WebView's last loaded URL and
 * JavaScript setting, the AndroidPrinter interface, the keys of Page.listeners and the push
 * channel's name. Nothing is asserted, so the test fails only if launching or a lookup throws.
 */
package com.rentaro.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// The README's start command: Robolectric, the Android host here, launches the app through the
// manifest's launcher intent and this prints what it loaded and which bridges it registered.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Page.Feature.class, Page.Compat.class})
public class Start {
    @Test
    public void start() throws Exception {
        Activity activity = LaunchTest.launch();
        WebView webView = LaunchTest.webView(activity);
        System.out.println("Application:      " + activity.getApplication().getClass().getName());
        System.out.println("Launcher:         " + activity.getClass().getName() + " (" + activity.getTitle() + ")");
        System.out.println("WebView loaded:   " + shadowOf(webView).getLastLoadedUrl()
                + ", JavaScript " + (webView.getSettings().getJavaScriptEnabled() ? "on" : "off"));
        System.out.println("JS interface:     AndroidPrinter "
                + (shadowOf(webView).getJavascriptInterface("AndroidPrinter") != null ? "registered" : "missing"));
        System.out.println("Message listener: " + Page.listeners.keySet() + " (page engine stand-in)");
        // A missing channel gives null here, so getName() throws and the test fails instead of
        // printing, unlike the interface line, which just prints "missing".
        System.out.println("Push channel:     " + activity.getSystemService(NotificationManager.class)
                .getNotificationChannel(MoyatMessagingService.CHANNEL_ID).getName());
    }
}
