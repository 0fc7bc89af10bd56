package com.rentaro.app;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

public class MainActivity extends Activity {
    private WebView webView;
    private AndroidNotifications notifications;
    private ThermalPrinterManager printer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        notifications = new AndroidNotifications(this, webView);
        printer = new ThermalPrinterManager(this);
        webView.addJavascriptInterface(new PrinterBridge(), "AndroidPrinter");
        webView.loadUrl(getString(R.string.start_url));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (!notifications.onPermissionResult(requestCode, grantResults)) {
            printer.onRequestPermissionsResult(requestCode, grantResults);
        }
    }

    @Override
    protected void onDestroy() {
        notifications.close();
        printer.close();
        super.onDestroy();
    }

    // The page's printer bridge; the page receives printDocument's result in window.onAndroidPrintResult.
    private final class PrinterBridge {
        @JavascriptInterface
        public String getPrinterName() {
            return printer.getPrinterName();
        }

        @JavascriptInterface
        public void openPrinterSettings() {
            runOnUiThread(printer::openPrinterSettings);
        }

        @JavascriptInterface
        public void testPrint() {
            printer.testPrint();
        }

        @JavascriptInterface
        public void testImagePrint() {
            printer.testImagePrint();
        }

        @JavascriptInterface
        public void printDocument(String json) {
            printer.printDocument(json, (success, status, printerName, message) -> {
                String result;
                try {
                    result = new JSONObject().put("success", success).put("status", status)
                            .put("printerName", printerName).put("message", message).toString();
                } catch (Exception exception) {
                    return;
                }
                runOnUiThread(() -> webView.evaluateJavascript(
                        "window.onAndroidPrintResult && window.onAndroidPrintResult(" + result + ")", null));
            });
        }

        @JavascriptInterface
        public String getDebugLog() {
            return printer.getDebugLog();
        }

        @JavascriptInterface
        public void clearDebugLog() {
            printer.clearDebugLog();
        }
    }
}
