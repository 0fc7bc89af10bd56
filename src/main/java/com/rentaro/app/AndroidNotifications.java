/*
 * Connects a web page shown in a WebView to Android push notifications. The page posts JSON
 * messages carrying an action and an id, and each reply is sent back with that id. Enabling runs
 * in steps: fetch the Firebase settings from the server and store them, initialize Firebase, ask
 * for notification permission if needed, then get the messaging token and register it, which
 * stores the returned binding. Network calls run one at a time on a single worker thread, and a
 * shared generation counter lets clearAccount and close make pending work stop without replying.
 * The hosting activity must pass permission results to onPermissionResult and call close when it
 * is done.
 */
package com.rentaro.app;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.core.app.NotificationManagerCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

final class AndroidNotifications {
    /**
     * Request code passed to requestPermissions; onPermissionResult handles only results that
     * carry this code.
     */
    static final int PERMISSION_REQUEST = 1003;
    private static final String BASE = "https://portal.example";
    private final Activity activity;
    private final SharedPreferences prefs;
    /**
     * One worker thread, so server requests run in order of submission and never on the UI thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    // Incremented to invalidate replies of requests that are still in flight.
    private final AtomicInteger generation = new AtomicInteger();
    /**
     * Continuation pair stored by enable while the permission dialog is open. Only one pair is
     * kept, so a second explicit enable before the result replaces the first.
     */
    private Runnable permissionAccepted;
    private Runnable permissionDenied;

    /**
     * The bridge's implementation adds the message id and posts on the UI thread, so finish may be
     * called from any thread.
     */
    interface Reply { void finish(JSONObject response); }

    AndroidNotifications(Activity activity, WebView webView) {
        this.activity = activity;
        prefs = MoyatVhodApplication.preferences(activity);
        // The installation id and the proof are created together only when no installation id is
        // stored yet. The proof is two dashless UUIDs, 64 characters. commit is synchronous, so
        // later reads in this class see both values.
        if (!prefs.contains("installation_id"))
            prefs.edit().putString("installation_id", UUID.randomUUID().toString()).putString("proof", UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "")).commit();
        // Without this WebView feature no listener is added, and the page has no bridge object to
        // call.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
        WebViewCompat.addWebMessageListener(webView, "AndroidNotifications",
                new HashSet<>(Arrays.asList("https://portal.example", "https://www.portal.example")),
                (view, message, source, main, replyProxy) -> {
                    // Checks the origin again inside the handler: messages from subframes or from
                    // other schemes or hosts are dropped with no reply.
                    if (!main || !"https".equals(source.getScheme()) || (!"portal.example".equals(source.getHost()) && !"www.portal.example".equals(source.getHost()))) return;
                    try {
                        // Malformed JSON throws into the outer catch, so the page gets no reply. A
                        // missing id becomes an empty string, which is echoed back.
                        JSONObject in = new JSONObject(message.getData());
                        String id = in.optString("id");
                        Reply reply = body -> activity.runOnUiThread(() -> {
                            try { body.put("id", id); replyProxy.postMessage(body.toString()); } catch (Exception ignored) {}
                        });
                        String action = in.optString("action");
                        // Unknown actions get no reply. "refresh" runs enable with explicit set to
                        // false, so it only does work for a user who has already opted in.
                        if ("status".equals(action)) reply.finish(state());
                        else if ("clear".equals(action)) { clearAccount(); reply.finish(state()); }
                        else if ("enable".equals(action) || "refresh".equals(action)) enable(in.optString("csrf"), "enable".equals(action), reply);
                        else if ("disable".equals(action)) disable(in.optString("csrf"), reply);
                        else if ("test".equals(action)) test(in.optString("csrf"), reply);
                    } catch (Exception ignored) {}
                });
    }

    /**
     * enabled needs all three at once: opted in, a non-empty binding, and permission. If
     * notifications are later turned off in system settings, this reports false even while a
     * binding is stored.
     */
    private JSONObject state() {
        JSONObject response = new JSONObject();
        try {
            response.put("ok", true);
            response.put("enabled",
                    prefs.getBoolean("opted_in", false) && !prefs.getString("binding", "").isEmpty() && permitted());
        } catch (Exception ignored) {}
        return response;
    }

    private void failure(Reply reply, String error) {
        try { reply.finish(new JSONObject().put("ok", false).put("error", error)); } catch (Exception ignored) {}
    }

    private boolean permitted() {
        // Below API 33 there is no runtime POST_NOTIFICATIONS permission, so only the app-level
        // notification switch is checked.
        return (Build.VERSION.SDK_INT < 33 || activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) && NotificationManagerCompat.from(activity).areNotificationsEnabled();
    }

    private void enable(String csrf, boolean explicit, Reply reply) {
        if (csrf.isEmpty()) { failure(reply, "Отворете страницата отново и опитайте."); return; }
        // A refresh without a prior opt-in only reports the current state and makes no network
        // call.
        if (!explicit && !prefs.getBoolean("opted_in", false)) { reply.finish(state()); return; }
        // Captured before any async step. A later clearAccount or close changes the counter, and
        // each check against this value then ends the chain silently.
        int requestGeneration = generation.get();
        String cookie = CookieManager.getInstance().getCookie(BASE);
        executor.execute(() -> {
            try {
                // A GET with no body, so no CSRF header is sent. Any exception in this block,
                // including a missing "firebase" object, gives the no-connection failure.
                JSONObject config = request("/android-push/config", null, null, null, requestGeneration);
                if (!config.optBoolean("enabled")) { failure(reply, "Свързването на известията с телефона още се подготвя."); return; }
                JSONObject firebase = config.getJSONObject("firebase");
                if (requestGeneration != generation.get()) return;
                SharedPreferences.Editor editor = prefs.edit();
                // getString throws if any of the four keys is missing, and the edit is then never
                // committed, so no partial settings are saved.
                for (String name : Arrays.asList("project_id", "application_id", "api_key", "sender_id"))
                    editor.putString(name, firebase.getString(name));
                editor.commit();
                // Firebase setup and the permission request happen on the UI thread.
                activity.runOnUiThread(() -> {
                    if (requestGeneration != generation.get()) return;
                    if (!MoyatVhodApplication.initializeFirebase(activity)) {
                        failure(reply, "Не успяхме да свържем известията.");
                        return;
                    }
                    Runnable post = () -> tokenAndRegister(csrf, cookie, explicit, requestGeneration, reply);
                    // Three outcomes. If already permitted, register at once. If on API 33+,
                    // acting on an explicit request and lacking the runtime permission, ask for
                    // it. Otherwise, for example when the app's notifications are switched off or
                    // during a refresh, tell the user to allow them in settings.
                    if (permitted()) post.run();
                    else if (Build.VERSION.SDK_INT >= 33 && explicit && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                        permissionAccepted = post;
                        permissionDenied = () -> failure(reply, "Не е дадено разрешение за известия.");
                        activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSION_REQUEST);
                    } else failure(reply, "Разрешете известията от настройките на телефона.");
                });
            } catch (Exception ignored) { failure(reply, "Няма връзка. Опитайте отново."); }
        });
    }

    private void tokenAndRegister(String csrf, String cookie, boolean explicit, int requestGeneration, Reply reply) {
        // The token arrives asynchronously. The generation is checked in the callback, again when
        // the worker starts, and again after the response, because a clear can happen during any
        // of these waits.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (requestGeneration != generation.get()) return;
            if (!task.isSuccessful() || task.getResult() == null) { failure(reply, "Не успяхме да свържем телефона. Проверете Google Play услугите."); return; }
            executor.execute(() -> {
                if (requestGeneration != generation.get()) return;
                try {
                    // The proof and installation id go with the token, and "interactive" tells the
                    // server whether the user asked for this directly.
                    JSONObject result = request("/android-push/register", new JSONObject()
                            .put("installation_id", prefs.getString("installation_id", ""))
                            .put("proof", prefs.getString("proof", ""))
                            .put("token", task.getResult())
                            .put("interactive", explicit), csrf, cookie, requestGeneration);
                    if (requestGeneration != generation.get()) return;
                    if (!result.optBoolean("ok")) {
                        // If the server reports the binding as disabled, local state is cleared as
                        // well, which also ends any other work still in flight.
                        if (result.optBoolean("disabled")) clearAccount();
                        failure(reply, result.optString("error", "Неуспешно свързване."));
                        return;
                    }
                    // Success sets opted_in, stores the binding and resets token_changed in one
                    // commit, then lets Firebase messaging start automatically.
                    prefs.edit().putString("binding", result.getString("binding")).putBoolean("opted_in", true).putBoolean("token_changed", false).commit();
                    FirebaseMessaging.getInstance().setAutoInitEnabled(true);
                    JSONObject response = state();
                    response.put("message", "Известията са активни за този телефон.");
                    reply.finish(response);
                } catch (Exception ignored) { failure(reply, "Не успяхме да свържем телефона. Опитайте отново."); }
            });
        });
    }

    private void disable(String csrf, Reply reply) {
        String cookie = CookieManager.getInstance().getCookie(BASE);
        // Local state is cleared before contacting the server, so notifications stay off even when
        // the revoke request fails. The generation is read only after that clear, so the revoke
        // itself is not dropped.
        clearAccount();
        executor.execute(() -> {
            try {
                request("/android-push/revoke", new JSONObject().put("installation_id", prefs.getString("installation_id", "")), csrf, cookie, generation.get());
                JSONObject response = state();
                response.put("message", "Известията са изключени за този телефон.");
                reply.finish(response);
            } catch (Exception ignored) {
                failure(reply, "Известията на телефона са изключени. Няма връзка за отписване от сървъра.");
            }
        });
    }

    private void test(String csrf, Reply reply) {
        String cookie = CookieManager.getInstance().getCookie(BASE);
        int requestGeneration = generation.get();
        executor.execute(() -> {
            try {
                // The server's JSON, including any ok or error fields, is passed back to the page
                // unchanged.
                JSONObject response = request("/android-push/test", new JSONObject(), csrf, cookie, requestGeneration);
                if (requestGeneration != generation.get()) return;
                reply.finish(response);
            } catch (Exception ignored) { failure(reply, "Няма връзка за тестово известие."); }
        });
    }

    void clearAccount() {
        // Any request started before this point drops its reply. Removing "seen" together with the
        // binding resets the stored account state, and cancelAll removes notifications already
        // shown.
        generation.incrementAndGet();
        prefs.edit().remove("binding").putBoolean("opted_in", false).remove("seen").commit();
        NotificationManagerCompat.from(activity).cancelAll();
        try {
            // Auto-init is switched off only if Firebase can be initialized. Runtime exceptions
            // from Firebase are ignored, so clearing never fails because of it.
            if (MoyatVhodApplication.initializeFirebase(activity)) {
                FirebaseMessaging.getInstance().setAutoInitEnabled(false);
            }
        } catch (RuntimeException ignored) {}
    }

    boolean onPermissionResult(int requestCode, int[] results) {
        // Returns false so the caller can handle other request codes. Empty results, such as a
        // cancelled dialog, count as a denial.
        if (requestCode != PERMISSION_REQUEST) return false;
        Runnable action = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED ? permissionAccepted : permissionDenied;
        permissionAccepted = null;
        permissionDenied = null;
        if (action != null) action.run();
        return true;
    }

    /**
     * A null body means GET, otherwise POST with a JSON body and a CSRF header. Redirects are not
     * followed, so a 3xx, such as a redirect to a login page, becomes an exception. An error
     * status with a JSON body is returned like a normal response.
     */
    private JSONObject request(String path, JSONObject body, String csrf, String cookie, int requestGeneration) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept", "application/json");
        if (cookie != null) connection.setRequestProperty("Cookie", cookie);
        try {
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("X-CSRF-Token", csrf == null ? "" : csrf);
                try (OutputStream output = connection.getOutputStream()) { output.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            }
            int status = connection.getResponseCode();
            // Bodies with status 400 and above come from the error stream, which can be null and
            // then gives "Unavailable".
            try (InputStream input = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                if (status >= 300 && status < 400) throw new Exception("Authentication required");
                if (input == null) throw new Exception("Unavailable");
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int count; (count = input.read(buffer)) != -1;) {
                    // The body is capped at 65536 bytes. Sixteen full 4096-byte reads fit exactly,
                    // and a seventeenth would exceed the cap and throw.
                    if (output.size() + count > 65536) throw new Exception("Invalid response");
                    output.write(buffer, 0, count);
                }
                JSONObject response = new JSONObject(output.toString("UTF-8"));
                // Only a successful register for the current generation copies its Set-Cookie
                // headers into the WebView cookie store. flush writes them to storage so the page
                // and later requests share the session.
                if (status < 300 && response.optBoolean("ok") && path.equals("/android-push/register") && requestGeneration == generation.get()) {
                    for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet())
                        if ("Set-Cookie".equalsIgnoreCase(header.getKey())) for (String value : header.getValue())
                            CookieManager.getInstance().setCookie(BASE, value);
                    CookieManager.getInstance().flush();
                }
                return response;
            }
        } finally { connection.disconnect(); }
    }

    void close() {
        // Bumping the counter makes pending callbacks drop their replies, and shutdownNow
        // interrupts the running request.
        generation.incrementAndGet();
        executor.shutdownNow();
    }
}
