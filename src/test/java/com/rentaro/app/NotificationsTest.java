package com.rentaro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.CookieManager;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Page.Feature.class, Page.Compat.class})
public class NotificationsTest {
    private static final String ORIGIN = "https://portal.example";
    private Portal portal;
    private Portal.Session session;
    private Activity activity;
    private SharedPreferences prefs;
    private int lastId;

    @Before
    public void setUp() throws Exception {
        portal = new Portal();
        portal.firebase = new JSONObject().put("project_id", "moiat").put("application_id", "1:42:android:moiat")
                .put("api_key", "key").put("sender_id", "42");
        session = portal.login("ana");
        CookieManager.getInstance().setCookie(ORIGIN, session.cookie());
        activity = LaunchTest.launch();
        prefs = MoyatVhodApplication.preferences(activity);
    }

    @After
    public void tearDown() {
        portal.stop();
    }

    // What the page sent, and the replies it got back.
    private static final class Request {
        final String id;
        final List<String> replies = new CopyOnWriteArrayList<>();

        Request(String id) { this.id = id; }
    }

    private Request send(String action, String csrf, String origin, boolean mainFrame) throws Exception {
        Request request = new Request(String.valueOf(++lastId));
        Page.listeners.get("AndroidNotifications").onPostMessage(LaunchTest.webView(activity),
                new WebMessageCompat(new JSONObject().put("id", request.id).put("action", action).put("csrf", csrf).toString()),
                Uri.parse(origin), mainFrame, new JavaScriptReplyProxy() {
                    @Override public void postMessage(String message) { request.replies.add(message); }
                    @Override public void postMessage(byte[] message) {}
                });
        return request;
    }

    private JSONObject await(Request request, long waitMillis) throws Exception {
        for (long deadline = System.currentTimeMillis() + waitMillis; request.replies.isEmpty() && System.currentTimeMillis() < deadline; Thread.sleep(10))
            shadowOf(Looper.getMainLooper()).idle();
        if (request.replies.isEmpty()) return null;
        JSONObject reply = new JSONObject(request.replies.get(0));
        assertEquals(request.id, reply.getString("id"));
        return reply;
    }

    private JSONObject post(String action) throws Exception {
        return await(send(action, session.csrf, ORIGIN, true), 10000);
    }

    // Posts "enable" and waits until the app asks for the notification permission.
    private Request enableUntilPrompt() throws Exception {
        Request request = send("enable", session.csrf, ORIGIN, true);
        for (long deadline = System.currentTimeMillis() + 10000; shadowOf(activity).getLastRequestedPermission() == null && System.currentTimeMillis() < deadline; Thread.sleep(10))
            shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest prompt = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, prompt.requestedPermissions[0]);
        return request;
    }

    private void answerPrompt(int result) {
        if (result == PackageManager.PERMISSION_GRANTED)
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowActivity.PermissionsRequest prompt = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, new int[]{result});
    }

    private JSONObject enableGranted() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        return post("enable");
    }

    @Test
    public void statusReportsDisabledBeforeOptIn() throws Exception {
        JSONObject reply = post("status");
        assertTrue(reply.getBoolean("ok"));
        assertFalse(reply.getBoolean("enabled"));
    }

    @Test
    public void enableAsksForThePermissionThenRegistersThePhone() throws Exception {
        Request request = enableUntilPrompt();
        answerPrompt(PackageManager.PERMISSION_GRANTED);
        JSONObject reply = await(request, 10000);
        assertTrue(reply.getBoolean("enabled"));
        assertEquals("Известията са активни за този телефон.", reply.getString("message"));
        Portal.Registration registration = portal.registrations.get(prefs.getString("installation_id", ""));
        assertEquals(registration.binding, prefs.getString("binding", ""));
        assertTrue(registration.interactive);
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), registration.token);
        assertTrue(CookieManager.getInstance().getCookie(ORIGIN).contains("push_binding=" + registration.binding));
    }

    @Test
    public void refreshRegistersAgainOnlyAfterAnOptIn() throws Exception {
        assertFalse(post("refresh").getBoolean("enabled"));
        assertTrue(portal.registrations.isEmpty());
        enableGranted();
        JSONObject reply = post("refresh");
        assertTrue(reply.getBoolean("enabled"));
        Portal.Registration registration = portal.registrations.get(prefs.getString("installation_id", ""));
        assertFalse(registration.interactive);
        assertEquals(registration.binding, prefs.getString("binding", ""));
    }

    @Test
    public void disableRevokesThePhone() throws Exception {
        enableGranted();
        JSONObject reply = post("disable");
        assertFalse(reply.getBoolean("enabled"));
        assertEquals("Известията са изключени за този телефон.", reply.getString("message"));
        assertTrue(portal.registrations.isEmpty());
        assertFalse(prefs.getBoolean("opted_in", true));
    }

    @Test
    public void testAsksThePortalToPushToThisPhone() throws Exception {
        enableGranted();
        JSONObject reply = post("test");
        assertTrue(reply.getBoolean("ok"));
        assertEquals("Изпратихме тестово известие.", reply.getString("message"));
        assertEquals(List.of(FirebaseMessaging.getInstance().getToken().getResult()), portal.pushedTokens);
    }

    @Test
    public void clearDropsTheBindingAndShownNotifications() throws Exception {
        enableGranted();
        arrive("Ново съобщение", "Имате нов документ.");
        JSONObject reply = post("clear");
        assertFalse(reply.getBoolean("enabled"));
        assertFalse(prefs.contains("binding"));
        assertTrue(shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        assertFalse(FirebaseMessaging.getInstance().isAutoInitEnabled());
    }

    private void arrive(String title, String body) {
        Bundle data = new Bundle();
        data.putString("title", title);
        data.putString("body", body);
        Robolectric.setupService(MoyatMessagingService.class).onMessageReceived(new RemoteMessage(data));
    }

    @Test
    public void anArrivingPushIsShownAndOpensTheApp() {
        arrive("Ново съобщение", "Имате нов документ.");
        List<Notification> shown = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals(MoyatMessagingService.CHANNEL_ID, notification.getChannelId());
        assertEquals(R.drawable.ic_notification, notification.getSmallIcon().getResId());
        assertEquals("Ново съобщение", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Имате нов документ.", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    private void assertError(String error, JSONObject reply) throws Exception {
        assertFalse(reply.getBoolean("ok"));
        assertEquals(error, reply.getString("error"));
    }

    @Test
    public void enableRefusesWithoutCsrfPortalSettingsOrPermission() throws Exception {
        assertError("Отворете страницата отново и опитайте.", await(send("enable", "", ORIGIN, true), 10000));
        Request denied = enableUntilPrompt();
        answerPrompt(PackageManager.PERMISSION_DENIED);
        assertError("Не е дадено разрешение за известия.", await(denied, 10000));
        portal.firebase = null;
        assertError("Свързването на известията с телефона още се подготвя.", post("enable"));
    }

    @Test
    public void portalRefusalsAndFailuresReachThePage() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertError("Невалидна сесия. Презаредете страницата.", await(send("enable", "forged", ORIGIN, true), 10000));
        post("enable");
        portal.disabledAccounts.add("ana");
        assertError("Известията за този профил са изключени.", post("refresh"));
        assertFalse(prefs.getBoolean("opted_in", true));
        assertFalse(prefs.contains("binding"));
        CookieManager.getInstance().removeAllCookies(null);
        assertError("Не успяхме да свържем телефона. Опитайте отново.", post("enable"));
        portal.firebase.put("project_id", "x".repeat(65536));
        assertError("Няма връзка. Опитайте отново.", post("enable"));
        portal.stop();
        JSONObject reply = post("disable");
        assertEquals("Известията на телефона са изключени. Няма връзка за отписване от сървъра.", reply.getString("error"));
    }

    @Test
    public void staleRepliesAreDroppedAndForeignMessagesIgnored() throws Exception {
        Request enable = enableUntilPrompt();
        post("clear");
        answerPrompt(PackageManager.PERMISSION_GRANTED);
        assertNull(await(enable, 1000));
        assertTrue(portal.registrations.isEmpty());
        assertNull(await(send("status", session.csrf, ORIGIN, false), 200));
        assertNull(await(send("status", session.csrf, "https://other.example", true), 200));
    }
}
