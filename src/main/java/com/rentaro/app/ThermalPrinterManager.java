/*
 * Lets the user pick a thermal printer and prints to it over USB, Bluetooth classic RFCOMM,
 * generic BLE GATT, or the Funny LX BLE packet protocol. The selection dialogs store an address, a
 * display name and a mode in SharedPreferences. Every print entry point reads those back, checks
 * permissions and the device, then runs the job on a single-thread executor, with printInProgress
 * allowing one job at a time. Text and QR codes are drawn into 384-pixel-wide bitmaps, then turned
 * into ESC/POS raster commands for USB, classic and BLE, or into 1-bit rows sent as numbered
 * packets after a CRC challenge for Funny LX. A USB permission request parks the pending document,
 * and the permission receiver restarts it once access is granted.
 */
package com.rentaro.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.BluetoothStatusCodes;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.provider.Settings;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Must be created and called from the UI thread: dialogs, receivers and the LE scan state are
 * touched there, while print jobs run on the executor and GATT callbacks arrive on binder threads.
 */
final class ThermalPrinterManager {
    /**
     * Standard Serial Port Profile UUID, used to open the RFCOMM socket in printClassic.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Dot width of every rendered bitmap; 384 / 8 gives the 48 bytes per raster row used by both
     * raster packers.
     */
    private static final int PRINTER_WIDTH = 384;
    private static final String MODE_CLASSIC = "classic";
    /**
     * Stored for printers picked from the LE scan; printPayloadForMode checks it before falling
     * back to classic RFCOMM.
     */
    private static final String MODE_BLE = "";
    private static final String MODE_USB = "usb";
    private static final String MODE_FUNNY_LX = "funny_lx";
    private static final String PREFS = "thermal_printer";
    private static final String PREF_NAME = "name";
    private static final String PREF_ADDRESS = "address";
    private static final String PREF_MODE = "mode";
    private static final String PREF_DEBUG_LOG = "debug_log";
    /**
     * Upper bound on the stored log; addDebugLog drops the oldest whole lines to stay under it.
     */
    private static final int MAX_DEBUG_LOG_CHARS = 14000;
    private static final int BLE_CONNECT_TIMEOUT_SECONDS = 8;
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG_UUID =
            UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    private static final int FUNNY_LX_CONNECT_TIMEOUT_SECONDS = 3;
    /**
     * Raster bytes per Funny LX packet, which is two 48-byte rows; each packet on the wire is 100
     * bytes once the 3-byte header and trailing byte are added.
     */
    private static final int FUNNY_LX_PACKET_DATA_BYTES = 96;
    private static final int FUNNY_LX_WINDOW_FEEDBACK_MS = 250;
    /**
     * Caps windows per sendFunnyLxPacketWindows call, including re-sent ones; with no resends, 16
     * × 200 packets × 96 bytes allows 307200 raster bytes, or 6400 rows.
     */
    private static final int FUNNY_LX_MAX_TRANSFER_WINDOWS = 16;
    private static final int FUNNY_LX_INITIAL_WRITE_DELAY_MS = 15;
    private static final int FUNNY_LX_RECOVERY_WRITE_DELAY_MS = 20;
    /**
     * Packets sent back to back before the code stops to listen for a ready or resume reply.
     */
    private static final int FUNNY_LX_PACKET_WINDOW = 200;
    /**
     * Number of random challenge bytes in the handshake; one CRC is computed for each byte.
     */
    private static final int FUNNY_LX_HANDSHAKE_BYTES = 10;
    /**
     * Blank rows between the text and the QR code in the single Funny LX document bitmap.
     */
    private static final int FUNNY_LX_QR_GAP_PX = 52;
    private static final int FUNNY_LX_FEED_COMMANDS = 0;
    /**
     * Shared source of the handshake challenge bytes.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String USB_PERMISSION_ACTION = "com.rentaro.app.USB_PRINTER_PERMISSION";
    /**
     * Request code matched in onRequestPermissionsResult to recognise this class's Bluetooth
     * permission prompt.
     */
    private static final int BLUETOOTH_PERMISSION_REQUEST = 2201;

    /**
     * Reports the outcome of printDocument. status is one of "success", "failed", "busy",
     * "invalid_document", "permission_required" or "printer_not_configured". It can be called on
     * the caller's thread for early rejections, on the executor thread after a job, or on the main
     * thread from the USB permission receiver.
     */
    interface PrintResultCallback {
        void onResult(boolean success, String status, String printerName, String message);
    }

    private final Activity activity;
    private final BluetoothAdapter adapter;
    private final UsbManager usbManager;
    private final SharedPreferences preferences;
    /**
     * A single worker thread, so jobs that do get submitted run one after another and never share
     * a transport.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set with compareAndSet before a job is submitted and cleared in the job's finally block; a
     * second request while it is set is turned away instead of queued.
     */
    private final AtomicBoolean printInProgress = new AtomicBoolean(false);
    /**
     * Keyed by address so repeat sightings do not add rows; insertion order is what maps a dialog
     * row index back to a device in deviceAt.
     */
    private final Map<String, BluetoothDevice> discoveredDevices = new LinkedHashMap<>();
    /**
     * Addresses seen by the LE scan, kept separately because the stored BluetoothDevice does not
     * record how it was found; used to decide BLE versus classic mode.
     */
    private final Set<String> bleDeviceAddresses = new HashSet<>();
    private AlertDialog deviceDialog;
    private ArrayAdapter<String> deviceListAdapter;
    /**
     * Guards registering and unregistering the discovery receiver, so either can be called
     * repeatedly.
     */
    private boolean receiverRegistered;
    private boolean usbPermissionReceiverRegistered;
    /**
     * Holds the result of startLeScan, so stopLeScan is only called for a scan that actually
     * started.
     */
    private boolean leScanning;
    /**
     * Set when the Bluetooth option had to ask for permissions, so a grant reopens the printer
     * chooser without another tap.
     */
    private boolean openSettingsAfterPermission;
    private final BluetoothAdapter.LeScanCallback leScanCallback;
    /**
     * Receives classic discovery results. It is also registered for discovery-finished, which it
     * ignores.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                // API 33 added the typed getParcelableExtra; older releases only have the untyped,
                // now deprecated form.
                BluetoothDevice device = Build.VERSION.SDK_INT >= 33
                        ? intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice.class)
                        : intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) {
                    addDebugLog("bluetooth found: " + bluetoothDeviceDebug(device, false));
                    addDevice(device, false);
                }
            }
        }
    };

    /**
     * adapter is null on devices without Bluetooth and usbManager can be null, so later code
     * checks both before use.
     */
    ThermalPrinterManager(Activity activity) {
        this.activity = activity;
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        this.usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        this.preferences = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // LE scan results arrive off the main thread; addDevice is posted to the UI thread because
        // it changes the list adapter behind the open dialog.
        this.leScanCallback = (device, rssi, scanRecord) -> {
            if (device != null) this.activity.runOnUiThread(() -> addDevice(device, true));
        };
    }

    String getPrinterName() {
        return preferences.getString(PREF_NAME, "");
    }

    String getDebugLog() {
        return preferences.getString(PREF_DEBUG_LOG, "");
    }

    /**
     * Synchronized like addDebugLog, so no concurrent append can slip in between the removal and
     * the first new entry.
     */
    synchronized void clearDebugLog() {
        preferences.edit().remove(PREF_DEBUG_LOG).apply();
        addDebugLog("debug log cleared");
    }

    /**
     * Row 0 is USB and any other row is Bluetooth, matching the order of the options array.
     */
    void openPrinterSettings() {
        addDebugLog("open printer settings");
        String[] options = new String[]{
                activity.getString(R.string.printer_usb),
                activity.getString(R.string.printer_bluetooth)
        };
        new AlertDialog.Builder(activity)
                .setTitle(R.string.printer_connection_title)
                .setItems(options, (dialog, which) -> {
                    if (which == 0) showUsbDeviceDialog();
                    else openBluetoothPrinterSettings();
                })
                .setNegativeButton(R.string.printer_close, null)
                .show();
    }

    /**
     * The checks run in order: adapter present, permissions granted, radio enabled. Only when all
     * pass is the scan dialog shown; a permission request sets the reopen flag first.
     */
    private void openBluetoothPrinterSettings() {
        addDebugLog("open bluetooth settings, adapter=" + (adapter != null));
        if (adapter == null) {
            addDebugLog("bluetooth adapter missing");
            toast("Това устройство няма Bluetooth.");
            return;
        }
        if (!hasBluetoothPermissions()) {
            addDebugLog("bluetooth permissions missing, requesting");
            openSettingsAfterPermission = true;
            requestBluetoothPermissions();
            return;
        }
        if (!adapter.isEnabled()) {
            addDebugLog("bluetooth disabled");
            toast(activity.getString(R.string.printer_bluetooth_disabled));
            // Opening the system Bluetooth settings is best effort; if no activity handles the
            // intent, the toast has already told the user.
            try {
                activity.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
            } catch (Exception ignored) {
            }
            return;
        }
        showDeviceDialog();
    }

    /**
     * Returns false for request codes this class did not send, so the caller can pass them on. An
     * empty results array, which is what a cancelled prompt gives, counts as denied.
     */
    boolean onRequestPermissionsResult(int requestCode, int[] grantResults) {
        if (requestCode != BLUETOOTH_PERMISSION_REQUEST) return false;
        addDebugLog("bluetooth permission result received, count=" + grantResults.length);
        boolean granted = grantResults.length > 0;
        for (int grantResult : grantResults) granted = granted && grantResult == PackageManager.PERMISSION_GRANTED;
        addDebugLog("bluetooth permission granted=" + granted);
        // Reopens the chooser rather than the Bluetooth dialog directly, so the user picks the
        // transport again.
        if (granted && openSettingsAfterPermission) {
            openSettingsAfterPermission = false;
            openPrinterSettings();
        } else if (!granted) {
            toast(activity.getString(R.string.printer_permission_required));
        }
        return true;
    }

    void testPrint() {
        testTextPrint();
    }

    /**
     * A quick check that the saved printer responds. For USB, a missing permission only triggers
     * the request; unlike printDocument, the test is not parked and must be started again after
     * the grant.
     */
    void testTextPrint() {
        String address = preferences.getString(PREF_ADDRESS, "");
        String name = preferences.getString(PREF_NAME, "");
        String mode = preferences.getString(PREF_MODE, MODE_CLASSIC);
        addDebugLog("test text print requested, mode=" + mode + ", name=" + name + ", address=" + maskAddress(address));
        if (address.isEmpty()) {
            toast(activity.getString(R.string.printer_not_selected));
            activity.runOnUiThread(this::openPrinterSettings);
            return;
        }
        if (MODE_USB.equals(mode)) {
            UsbDevice usbDevice = findSelectedUsbDevice(address);
            if (usbDevice == null) {
                addDebugLog("selected usb device not found");
                toast(activity.getString(R.string.printer_usb_not_found));
                activity.runOnUiThread(this::showUsbDeviceDialog);
                return;
            }
            if (usbManager == null || !usbManager.hasPermission(usbDevice)) {
                addDebugLog("usb permission missing for " + usbDeviceLabel(usbDevice));
                requestUsbPermission(usbDevice);
                return;
            }
        } else if (!hasBluetoothPermissions()) {
            addDebugLog("bluetooth permissions missing before test text");
            toast(activity.getString(R.string.printer_permission_required));
            return;
        }
        // Bluetooth discovery competes with connection setup for the radio, so scans are stopped
        // before any job connects.
        stopBluetoothScanningOnly();
        if (!printInProgress.compareAndSet(false, true)) {
            addDebugLog("test text print ignored: another print job is active");
            toast("Изчакайте текущият печат да приключи.");
            return;
        }
        toast(activity.getString(R.string.printer_printing, name));
        // The job runs on the executor. Funny LX printers receive one bitmap of the app name; all
        // other modes receive a plain ESC/POS text payload.
        executor.execute(() -> {
            try {
                if (MODE_FUNNY_LX.equals(mode)) {
                    List<Bitmap> bitmaps = new ArrayList<>();
                    bitmaps.add(renderText(activity.getString(R.string.app_name)));
                    addDebugLog("test text funny lx pages=" + bitmaps.size());
                    printFunnyLx(address, bitmaps);
                } else {
                    byte[] bytes = buildSimpleEscPosTestPayload();
                    addDebugLog("test text payload bytes=" + bytes.length);
                    printPayloadForMode(address, mode, bytes);
                }
                addDebugLog("test text print completed");
                toast(activity.getString(R.string.printer_success));
            } catch (Exception exception) {
                addDebugLog("test text print failed: " + exceptionSummary(exception));
                toastPrintError(exception);
            } finally {
                // Cleared in finally so a failed or interrupted job never leaves later prints
                // rejected as busy.
                printInProgress.set(false);
            }
        });
    }

    /**
     * Builds a version 1 test document whose text is the app name, plus the same entry that
     * buildPrintPayload reads as the QR link, and sends it through printDocument so the whole
     * document path is exercised. JSON put errors are reported as an invalid document.
     */
    void testImagePrint() {
        JSONObject document = new JSONObject();
        try {
            document.put("version", 1);
            document.put("type", "test");
            document.put("text", activity.getString(R.string.app_name));
            document.put("", "https://print-demo.example");
            printDocument(document.toString());
        } catch (Exception ignored) {
            toast(activity.getString(R.string.printer_invalid_document));
        }
    }

    void printDocument(String source) {
        printDocument(source, null);
    }

    /**
     * Validates before queuing, in this order: a saved address, Bluetooth permissions for non-USB
     * modes, a JSON body with non-blank "text", then for USB the device and its permission, and
     * finally the busy flag. Each rejection toasts and reports a status through the callback; only
     * a job that reaches the executor can report "success" or "failed".
     */
    void printDocument(String source, PrintResultCallback resultCallback) {
        String address = preferences.getString(PREF_ADDRESS, "");
        String name = preferences.getString(PREF_NAME, "");
        String mode = preferences.getString(PREF_MODE, MODE_CLASSIC);
        addDebugLog("print document requested, mode=" + mode + ", name=" + name + ", address=" + maskAddress(address));
        if (address.isEmpty()) {
            toast(activity.getString(R.string.printer_not_selected));
            notifyPrintResult(resultCallback, false, "printer_not_configured", name, activity.getString(R.string.printer_not_selected));
            activity.runOnUiThread(this::openPrinterSettings);
            return;
        }
        if (!MODE_USB.equals(mode) && !hasBluetoothPermissions()) {
            addDebugLog("bluetooth permissions missing before document print");
            toast(activity.getString(R.string.printer_permission_required));
            notifyPrintResult(resultCallback, false, "permission_required", name, activity.getString(R.string.printer_permission_required));
            return;
        }
        JSONObject document;
        try {
            document = new JSONObject(source);
            // Whitespace-only text is rejected here, so the renderers never receive an empty
            // document.
            if (document.optString("text").trim().isEmpty()) throw new IllegalArgumentException("Missing text");
            addDebugLog("document parsed, type=" + document.optString("type") + ", textChars="
                    + document.optString("text").length() + ", hasQr=" + !document.optString("", "").trim().isEmpty());
        } catch (Exception exception) {
            addDebugLog("document parse failed: " + exceptionSummary(exception));
            toast(activity.getString(R.string.printer_invalid_document));
            notifyPrintResult(resultCallback, false, "invalid_document", name, activity.getString(R.string.printer_invalid_document));
            return;
        }

        // USB checks come after parsing, so only documents that parsed are parked for the
        // permission receiver.
        if (MODE_USB.equals(mode)) {
            UsbDevice usbDevice = findSelectedUsbDevice(address);
            if (usbDevice == null) {
                addDebugLog("selected usb device not found before document print");
                toast(activity.getString(R.string.printer_usb_not_found));
                notifyPrintResult(resultCallback, false, "printer_not_configured", name, activity.getString(R.string.printer_usb_not_found));
                activity.runOnUiThread(this::showUsbDeviceDialog);
                return;
            }
            if (usbManager == null || !usbManager.hasPermission(usbDevice)) {
                addDebugLog("usb permission missing before document print: " + usbDeviceLabel(usbDevice));
                // A later parked request replaces these values, so at most one document waits for
                // a USB grant.
                pendingUsbPrintDocument = source;
                pendingUsbPrintCallback = resultCallback;
                requestUsbPermission(usbDevice);
                return;
            }
        }

        stopBluetoothScanningOnly();
        // compareAndSet makes the check and the claim one atomic step, so two quick taps cannot
        // both start jobs.
        if (!printInProgress.compareAndSet(false, true)) {
            addDebugLog("document print ignored: another print job is active");
            toast("Изчакайте текущият печат да приключи.");
            notifyPrintResult(resultCallback, false, "busy", name, "Друг печат все още не е приключил.");
            return;
        }
        toast(activity.getString(R.string.printer_printing, name));
        // document and mode are captured here, so a printer change saved while the job runs does
        // not affect it.
        executor.execute(() -> {
            try {
                if (MODE_FUNNY_LX.equals(mode)) {
                    List<Bitmap> bitmaps = buildDocumentBitmaps(document);
                    addDebugLog("document funny lx pages=" + bitmaps.size());
                    printFunnyLx(address, bitmaps);
                } else {
                    byte[] bytes = buildPrintPayload(document);
                    addDebugLog("document payload bytes=" + bytes.length);
                    printPayloadForMode(address, mode, bytes);
                }
                addDebugLog("document print completed");
                toast(activity.getString(R.string.printer_success));
                notifyPrintResult(resultCallback, true, "success", name, activity.getString(R.string.printer_success));
            } catch (Exception exception) {
                addDebugLog("document print failed: " + exceptionSummary(exception));
                toastPrintError(exception);
                notifyPrintResult(resultCallback, false, "failed", name, exceptionSummary(exception));
            } finally {
                printInProgress.set(false);
            }
        });
    }

    /**
     * Replaces null status, name and message with defaults before calling back. Exceptions thrown
     * by the callback are logged and swallowed, so a failing success callback inside the job does
     * not drop into the job's catch block and report a second, failed result.
     */
    private void notifyPrintResult(PrintResultCallback callback, boolean success, String status,
                                   String printerName, String message) {
        if (callback == null) return;
        try {
            callback.onResult(success,
                    status == null ? (success ? "success" : "failed") : status,
                    printerName == null ? "" : printerName,
                    message == null ? "" : message);
        } catch (Exception exception) {
            addDebugLog("print result callback failed: " + exceptionSummary(exception));
        }
    }

    /**
     * USB and BLE are matched explicitly; every other stored mode, including the default, goes to
     * classic RFCOMM. Funny LX jobs never reach here because callers branch on that mode first.
     */
    private void printPayloadForMode(String address, String mode, byte[] bytes) throws Exception {
        addDebugLog("print payload mode=" + mode + ", bytes=" + bytes.length);
        if (MODE_USB.equals(mode)) printUsb(address, bytes);
        else if (MODE_BLE.equals(mode)) printBle(address, bytes);
        else printClassic(address, bytes);
    }

    private void toastPrintError(Exception exception) {
        String message = exception.getMessage();
        if (message == null || message.trim().isEmpty()) message = exception.getClass().getSimpleName();
        toast(activity.getString(R.string.printer_error, message));
    }

    /**
     * Tries a secure RFCOMM socket first and, if connect throws, closes it and tries an insecure
     * socket, since some printers accept only one kind. Discovery is cancelled before connecting,
     * and the socket is closed in finally whether or not the write succeeds.
     */
    private void printClassic(String address, byte[] bytes) throws Exception {
        BluetoothSocket socket = null;
        try {
            BluetoothDevice device = adapter.getRemoteDevice(address);
            addDebugLog("classic device: name=" + safeText(device.getName())
                    + ", type=" + device.getType()
                    + ", bond=" + device.getBondState()
                    + ", address=" + maskAddress(address));
            adapter.cancelDiscovery();
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            try {
                addDebugLog("classic secure socket connecting");
                socket.connect();
                addDebugLog("classic secure socket connected");
            } catch (Exception firstError) {
                addDebugLog("classic secure socket failed: " + exceptionSummary(firstError));
                try { socket.close(); } catch (Exception ignored) {}
                socket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                addDebugLog("classic insecure socket connecting");
                socket.connect();
                addDebugLog("classic insecure socket connected");
            }
            OutputStream stream = socket.getOutputStream();
            stream.write(bytes);
            stream.flush();
            addDebugLog("classic payload written, bytes=" + bytes.length);
        } finally {
            if (socket != null) try { socket.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * The device and permission are checked again because time passes between queuing and running,
     * and the printer may have been unplugged or its permission revoked.
     */
    private void printUsb(String address, byte[] bytes) throws Exception {
        if (usbManager == null) throw new Exception("USB печатът не е наличен на това устройство");
        UsbDevice device = findSelectedUsbDevice(address);
        if (device == null) throw new Exception(activity.getString(R.string.printer_usb_not_found));
        if (!usbManager.hasPermission(device)) throw new Exception(activity.getString(R.string.printer_usb_permission_required));

        UsbPrintTarget target = findUsbPrintTarget(device);
        if (target == null) throw new Exception(activity.getString(R.string.printer_usb_endpoint_missing));
        addDebugLog("usb target: " + usbDeviceLabel(device)
                + ", ifaceClass=" + target.usbInterface.getInterfaceClass()
                + ", endpointMaxPacket=" + target.endpoint.getMaxPacketSize());

        UsbDeviceConnection connection = null;
        try {
            connection = usbManager.openDevice(device);
            if (connection == null) throw new Exception("USB връзката не може да бъде отворена");
            // Passing true asks the system to detach any kernel driver bound to the interface
            // before claiming it.
            if (!connection.claimInterface(target.usbInterface, true)) {
                throw new Exception("USB интерфейсът не може да бъде заявен");
            }
            // The endpoint's packet size is raised to at least 64 and capped at 4096. For example,
            // a 512-byte endpoint and a 1300-byte payload give chunks of 512, 512 and 276 bytes.
            int maxPacketSize = Math.max(target.endpoint.getMaxPacketSize(), 64);
            int chunkSize = Math.min(maxPacketSize, 4096);
            int totalSent = 0;
            for (int offset = 0; offset < bytes.length; offset += chunkSize) {
                int length = Math.min(chunkSize, bytes.length - offset);
                int sentInChunk = 0;
                // bulkTransfer may accept only part of a buffer, so the loop re-sends the rest of
                // the chunk until it is done. A negative result or zero bytes accepted fails the
                // job instead of looping forever; each transfer waits up to 7000 ms.
                while (sentInChunk < length) {
                    byte[] part = Arrays.copyOfRange(bytes, offset + sentInChunk, offset + length);
                    int sent = connection.bulkTransfer(target.endpoint, part, part.length, 7000);
                    if (sent < 0) throw new Exception("USB принтерът отказа данните");
                    if (sent == 0) throw new Exception("USB принтерът не прие данни");
                    sentInChunk += sent;
                    totalSent += sent;
                }
                // Short pause between chunks, so small printer buffers can drain.
                Thread.sleep(8);
            }
            addDebugLog("usb payload written, bytes=" + totalSent);
        } finally {
            // The interface is released before the connection is closed, and only if the
            // connection opened.
            if (connection != null) {
                try { connection.releaseInterface(target.usbInterface); } catch (Exception ignored) {}
                connection.close();
            }
        }
    }

    /**
     * Pairs the interface that must be claimed with the bulk OUT endpoint inside it, as chosen by
     * findUsbPrintTarget.
     */
    private static final class UsbPrintTarget {
        private final UsbInterface usbInterface;
        private final UsbEndpoint endpoint;

        private UsbPrintTarget(UsbInterface usbInterface, UsbEndpoint endpoint) {
            this.usbInterface = usbInterface;
            this.endpoint = endpoint;
        }
    }

    /**
     * Builds the ESC/POS job for USB, classic and BLE: the text as raster commands (its bitmap
     * carries 128 blank rows of bottom padding), then a 248-pixel QR code when the link entry is
     * not blank.
     */
    private byte[] buildPrintPayload(JSONObject document) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(new byte[]{});
        printBitmap(bytes, renderText(document.optString("text")));
        String link = document.optString("", "").trim();
        if (!link.isEmpty()) {
            bytes.write(new byte[]{});
            printBitmap(bytes, renderQr(link, 248));
        }
        bytes.write(new byte[]{});
        return bytes.toByteArray();
    }

    /**
     * Funny LX prints one continuous bitmap. The text is drawn with no bottom padding and, when a
     * link is present, a 220-pixel QR code is stacked under it, so the list returned always has
     * one element.
     */
    private List<Bitmap> buildDocumentBitmaps(JSONObject document) throws Exception {
        List<Bitmap> bitmaps = new ArrayList<>();
        Bitmap documentBitmap = renderText(document.optString("text").replaceFirst("", ""), 0);
        String link = document.optString("", "").trim();
        if (!link.isEmpty()) {
            Bitmap qr = renderQr(link, 220);
            documentBitmap = combineFunnyLxDocument(documentBitmap, qr);
        }
        bitmaps.add(documentBitmap);
        addDebugLog("funny lx continuous document height=" + documentBitmap.getHeight()
                + ", pages=1, qr=" + !link.isEmpty());
        return bitmaps;
    }

    /**
     * The height is text + 52 + QR. For example, a 300-row text bitmap and a 236-row QR bitmap
     * give 588 rows. Both inputs are recycled here, so callers must only use the returned bitmap.
     */
    private Bitmap combineFunnyLxDocument(Bitmap textBitmap, Bitmap qrBitmap) {
        Bitmap combined = Bitmap.createBitmap(
                PRINTER_WIDTH,
                textBitmap.getHeight() + FUNNY_LX_QR_GAP_PX + qrBitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(combined);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(textBitmap, 0, 0, null);
        canvas.drawBitmap(qrBitmap, 0,
                textBitmap.getHeight() + FUNNY_LX_QR_GAP_PX, null);
        textBitmap.recycle();
        qrBitmap.recycle();
        return combined;
    }

    /**
     * Plain ASCII lines that check the link works with no raster handling involved; the trailing
     * blank lines feed paper past the last text line.
     */
    private byte[] buildSimpleEscPosTestPayload() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(new byte[]{});
        bytes.write(new byte[]{});
        bytes.write("".getBytes(StandardCharsets.US_ASCII));
        bytes.write("USB TEST PRINT\n".getBytes(StandardCharsets.US_ASCII));
        bytes.write("".getBytes(StandardCharsets.US_ASCII));
        bytes.write("If this line prints,\n".getBytes(StandardCharsets.US_ASCII));
        bytes.write("USB ESC/POS text works.\n".getBytes(StandardCharsets.US_ASCII));
        bytes.write("print-demo.example\n\n\n".getBytes(StandardCharsets.US_ASCII));
        bytes.write(new byte[]{});
        return bytes.toByteArray();
    }

    /**
     * shutdownNow interrupts a running job, so its sleeps and waits throw and its finally blocks
     * close the transport. The manager cannot run jobs after this.
     */
    void close() {
        stopDiscovery();
        unregisterUsbPermissionReceiver();
        executor.shutdownNow();
    }

    /**
     * Starts with only bonded devices, then adds scan results live. The neutral button's listener
     * is replaced after the dialog is shown, because a builder-set button would dismiss the
     * dialog; this way "scan" restarts discovery and the list stays open. Any dismissal stops
     * scanning.
     */
    private void showDeviceDialog() {
        discoveredDevices.clear();
        bleDeviceAddresses.clear();
        deviceListAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new ArrayList<>());
        Set<BluetoothDevice> bonded = adapter.getBondedDevices();
        for (BluetoothDevice device : bonded) addDevice(device, false);
        deviceDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.printer_scan_title)
                .setAdapter(deviceListAdapter, (dialog, which) -> selectDevice(deviceAt(which)))
                .setNeutralButton(R.string.printer_scan, null)
                .setNegativeButton(R.string.printer_close, null)
                .create();
        deviceDialog.setOnShowListener(dialog -> deviceDialog.getButton(AlertDialog.BUTTON_NEUTRAL)
                .setOnClickListener(view -> startDiscovery()));
        deviceDialog.setOnDismissListener(dialog -> stopDiscovery());
        deviceDialog.show();
        startDiscovery();
    }

    /**
     * Lists only devices that have a bulk OUT endpoint. Picking one saves it at once if permission
     * is held; otherwise the permission receiver saves it after the grant.
     */
    private void showUsbDeviceDialog() {
        if (usbManager == null) {
            toast("USB печатът не е наличен на това устройство.");
            return;
        }
        List<UsbDevice> devices = findUsbPrinterDevices();
        addDebugLog("usb scan devices=" + devices.size());
        if (devices.isEmpty()) {
            toast(activity.getString(R.string.printer_usb_not_found));
            return;
        }
        ArrayAdapter<String> usbAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new ArrayList<>());
        for (UsbDevice device : devices) usbAdapter.add(usbDeviceLabel(device));
        new AlertDialog.Builder(activity)
                .setTitle(R.string.printer_usb_scan_title)
                .setAdapter(usbAdapter, (dialog, which) -> {
                    // The range check guards against an index outside the captured device list.
                    UsbDevice selected = which >= 0 && which < devices.size() ? devices.get(which) : null;
                    if (selected == null) return;
                    if (usbManager.hasPermission(selected)) saveUsbDevice(selected);
                    else requestUsbPermission(selected);
                })
                .setNegativeButton(R.string.printer_close, null)
                .show();
    }

    private List<UsbDevice> findUsbPrinterDevices() {
        List<UsbDevice> devices = new ArrayList<>();
        if (usbManager == null) return devices;
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            addDebugLog("usb seen: " + usbDeviceLabel(device) + ", ifaceCount=" + device.getInterfaceCount());
            if (findUsbPrintTarget(device) != null) devices.add(device);
        }
        return devices;
    }

    /**
     * Parses keys made by usbDeviceKey, such as "usb:1155:22304:/dev/bus/usb/001/004". The split
     * limit of 4 keeps a device name that contains colons whole. An exact device-name match wins;
     * otherwise the first vendor/product match is used, which covers a printer that was re-plugged
     * under a new path. Unparsable ids become -1, which matches no device.
     */
    private UsbDevice findSelectedUsbDevice(String address) {
        if (usbManager == null || address == null || !address.startsWith("usb:")) return null;
        String[] parts = address.split(":", 4);
        int vendorId = parts.length > 1 ? parseInt(parts[1], -1) : -1;
        int productId = parts.length > 2 ? parseInt(parts[2], -1) : -1;
        String deviceName = parts.length > 3 ? parts[3] : "";
        UsbDevice vendorProductFallback = null;
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() != vendorId || device.getProductId() != productId) continue;
            if (device.getDeviceName().equals(deviceName)) return device;
            if (vendorProductFallback == null) vendorProductFallback = device;
        }
        return vendorProductFallback;
    }

    // Picks a bulk OUT endpoint, preferring one on a printer-class interface.
    private UsbPrintTarget findUsbPrintTarget(UsbDevice device) {
        // Returns null when no interface has a bulk OUT endpoint, which is what keeps such devices
        // out of the USB list.
        UsbPrintTarget fallback = null;
        for (int index = 0; index < device.getInterfaceCount(); index++) {
            UsbInterface usbInterface = device.getInterface(index);
            for (int endpointIndex = 0; endpointIndex < usbInterface.getEndpointCount(); endpointIndex++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(endpointIndex);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                        && endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    UsbPrintTarget target = new UsbPrintTarget(usbInterface, endpoint);
                    if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                        return target;
                    }
                    if (fallback == null) fallback = target;
                }
            }
        }
        return fallback;
    }

    /**
     * The receiver is registered before the request, so the result broadcast cannot arrive
     * unheard. On API 31+ the PendingIntent must be mutable, because the system adds the device
     * and granted extras to it. Setting the package keeps the broadcast inside this app.
     */
    private void requestUsbPermission(UsbDevice device) {
        if (usbManager == null) {
            toast("USB печатът не е наличен на това устройство.");
            return;
        }
        addDebugLog("request usb permission: " + usbDeviceLabel(device));
        registerUsbPermissionReceiver();
        int flags = Build.VERSION.SDK_INT >= 31
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent intent = PendingIntent.getBroadcast(activity, 0, new Intent(USB_PERMISSION_ACTION)
                .setPackage(activity.getPackageName()), flags);
        usbManager.requestPermission(device, intent);
        toast(activity.getString(R.string.printer_usb_permission_required));
    }

    private void registerUsbPermissionReceiver() {
        if (usbPermissionReceiverRegistered) return;
        IntentFilter filter = new IntentFilter(USB_PERMISSION_ACTION);
        ContextCompat.registerReceiver(activity, usbPermissionReceiver, filter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
        usbPermissionReceiverRegistered = true;
    }

    private void unregisterUsbPermissionReceiver() {
        if (!usbPermissionReceiverRegistered) return;
        try { activity.unregisterReceiver(usbPermissionReceiver); } catch (Exception ignored) {}
        usbPermissionReceiverRegistered = false;
    }

    /**
     * Runs on the main thread. A denial clears the parked document and reports
     * permission_required. A grant saves the device as the selected printer, then resubmits the
     * parked document through printDocument, which repeats every check with the permission now in
     * place.
     */
    private final BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!USB_PERMISSION_ACTION.equals(intent.getAction())) return;
            UsbDevice device = getUsbDeviceExtra(intent);
            boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
            if (device == null || !granted) {
                pendingUsbPrintDocument = null;
                PrintResultCallback resultCallback = pendingUsbPrintCallback;
                pendingUsbPrintCallback = null;
                toast(activity.getString(R.string.printer_usb_permission_required));
                notifyPrintResult(resultCallback, false, "permission_required", getPrinterName(), activity.getString(R.string.printer_usb_permission_required));
                return;
            }
            saveUsbDevice(device);
            String pendingDocument = pendingUsbPrintDocument;
            PrintResultCallback resultCallback = pendingUsbPrintCallback;
            pendingUsbPrintDocument = null;
            pendingUsbPrintCallback = null;
            if (pendingDocument != null) printDocument(pendingDocument, resultCallback);
        }
    };

    private String pendingUsbPrintDocument;
    private PrintResultCallback pendingUsbPrintCallback;

    /**
     * Overwrites any Bluetooth selection; from then on every print uses USB mode with this key.
     */
    private void saveUsbDevice(UsbDevice device) {
        String name = usbDeviceLabel(device);
        preferences.edit()
                .putString(PREF_ADDRESS, usbDeviceKey(device))
                .putString(PREF_NAME, name)
                .putString(PREF_MODE, MODE_USB)
                .apply();
        addDebugLog("usb printer saved: " + name);
        toast(activity.getString(R.string.printer_saved, name));
    }

    /**
     * Vendor and product ids find the device again later, and the device path tells apart
     * identical printers.
     */
    private String usbDeviceKey(UsbDevice device) {
        return "usb:" + device.getVendorId() + ":" + device.getProductId() + ":" + device.getDeviceName();
    }

    /**
     * Prefers "manufacturer product", then whichever one is present, then a generic name, and
     * always appends the numeric ids so identical models can be told apart.
     */
    private String usbDeviceLabel(UsbDevice device) {
        String vendor = safeUsbString(device.getManufacturerName());
        String product = safeUsbString(device.getProductName());
        String label;
        if (!product.isEmpty() && !vendor.isEmpty()) label = vendor + " " + product;
        else if (!product.isEmpty()) label = product;
        else if (!vendor.isEmpty()) label = vendor;
        else label = "USB принтер";
        return label + "" + device.getVendorId() + " · PID " + device.getProductId();
    }

    private String safeUsbString(String value) {
        return value == null ? "" : value.trim();
    }

    private int parseInt(String value, int fallback) {
        try { return Integer.parseInt(value); } catch (Exception exception) { return fallback; }
    }

    private UsbDevice getUsbDeviceExtra(Intent intent) {
        if (Build.VERSION.SDK_INT >= 33) return intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
        return intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
    }

    /**
     * Synchronized because it is called from the UI thread, the executor and GATT binder threads.
     * Each call reads the whole log, appends one line and writes it back. When the log grows too
     * long, the last 14000 characters are kept and everything up to the first newline is dropped.
     * For example, 14030 characters with the first newline at index 37 of the kept tail leave
     * 13962 characters that start on a whole entry.
     */
    private synchronized void addDebugLog(String message) {
        String timestamp = new SimpleDateFormat("", Locale.US).format(new Date());
        String next = timestamp + " | " + message + "\n";
        String previous = preferences.getString(PREF_DEBUG_LOG, "");
        previous += next;
        if (previous.length() > MAX_DEBUG_LOG_CHARS) {
            previous = previous.substring(previous.length() - MAX_DEBUG_LOG_CHARS);
            int firstBreak = previous.indexOf('\n');
            // The second check keeps the text when the only newline is the final one, so a single
            // very long entry is truncated rather than erased.
            if (firstBreak >= 0 && firstBreak + 1 < previous.length()) {
                previous = previous.substring(firstBreak + 1);
            }
        }
        preferences.edit().putString(PREF_DEBUG_LOG, previous).apply();
    }

    /**
     * Reading the name or bond state throws SecurityException when the connect permission is
     * missing on newer Android, so that case is logged instead of crashing the scan callback.
     */
    private String bluetoothDeviceDebug(BluetoothDevice device, boolean fromBle) {
        if (device == null) return "null device";
        try {
            return "name=" + safeText(device.getName())
                    + ", address=" + maskAddress(device.getAddress())
                    + ", type=" + device.getType()
                    + ", bond=" + device.getBondState()
                    + ", fromBleScan=" + fromBle;
        } catch (SecurityException exception) {
            return "bluetooth permission unavailable, fromBleScan=" + fromBle;
        }
    }

    private String exceptionSummary(Exception exception) {
        String message = exception.getMessage();
        if (message == null || message.trim().isEmpty()) message = exception.getClass().getSimpleName();
        return exception.getClass().getSimpleName() + ": " + message;
    }

    /**
     * Keeps only the last five characters for the log. For example, "AA:BB:CC:DD:EE:FF" becomes
     * "***EE:FF", and anything shorter than five characters becomes empty.
     */
    private String maskAddress(String address) {
        if (address == null || address.length() < 5) return "";
        return "***" + address.substring(address.length() - 5);
    }

    private String safeText(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Runs classic discovery and an LE scan at the same time, since a printer may show up on only
     * one of them. The receiver is registered once. Classic discovery is cancelled and restarted
     * so a second tap starts a fresh cycle, while the LE scan is only started if it is not already
     * running.
     */
    private void startDiscovery() {
        if (!hasBluetoothPermissions()) {
            addDebugLog("start discovery skipped: missing bluetooth permissions");
            return;
        }
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            if (Build.VERSION.SDK_INT >= 33) activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            else activity.registerReceiver(receiver, filter);
            receiverRegistered = true;
        }
        adapter.cancelDiscovery();
        adapter.startDiscovery();
        if (!leScanning) leScanning = adapter.startLeScan(leScanCallback);
        addDebugLog("bluetooth discovery started, bonded=" + adapter.getBondedDevices().size());
        toast(activity.getString(R.string.printer_scanning));
    }

    /**
     * Used when the device dialog closes; unlike stopBluetoothScanningOnly, it also unregisters
     * the discovery receiver.
     */
    private void stopDiscovery() {
        stopBluetoothScanningOnly();
        if (receiverRegistered) {
            try { activity.unregisterReceiver(receiver); } catch (Exception ignored) {}
            receiverRegistered = false;
        }
    }

    /**
     * Called before every connection attempt. Without permissions it does nothing, because the
     * cancel and stop calls would throw SecurityException.
     */
    private void stopBluetoothScanningOnly() {
        if (adapter == null || !hasBluetoothPermissions()) return;
        adapter.cancelDiscovery();
        if (leScanning) {
            adapter.stopLeScan(leScanCallback);
            leScanning = false;
            addDebugLog("bluetooth le scan stopped");
        }
    }

    /**
     * LE sightings are recorded even for addresses already listed, so a bonded device later seen
     * over LE can change mode. The stored device object is never replaced.
     */
    private void addDevice(BluetoothDevice device, boolean fromBle) {
        addDebugLog("bluetooth add device: " + bluetoothDeviceDebug(device, fromBle));
        String address = device.getAddress();
        if (fromBle) bleDeviceAddresses.add(address);
        if (discoveredDevices.containsKey(address)) {
            refreshDeviceList();
            return;
        }
        discoveredDevices.put(address, device);
        refreshDeviceList();
    }

    /**
     * Rebuilds every row from discoveredDevices in insertion order, keeping row indexes in line
     * with deviceAt.
     */
    private void refreshDeviceList() {
        if (deviceListAdapter == null) return;
        deviceListAdapter.clear();
        for (BluetoothDevice device : discoveredDevices.values()) {
            String address = device.getAddress();
            // With && binding tighter than ||, a device counts as classic when it is bonded and
            // not LE-only, or when it was never seen by the LE scan and is not LE-only. For
            // example, an LE-only device is always BLE, and an unbonded dual-mode device seen only
            // by the LE scan is BLE.
            boolean fromBle = !(device.getBondState() == BluetoothDevice.BOND_BONDED
                    && device.getType() != BluetoothDevice.DEVICE_TYPE_LE
                    || !bleDeviceAddresses.contains(address)
                    && device.getType() != BluetoothDevice.DEVICE_TYPE_LE);
            String name = device.getName();
            if (name == null || name.trim().isEmpty()) name = "Bluetooth устройство";
            String tag = fromBle ? "" : device.getBondState() == BluetoothDevice.BOND_BONDED ? "" : "";
            deviceListAdapter.add(name + "\n" + address + tag);
        }
        deviceListAdapter.notifyDataSetChanged();
    }

    /**
     * Copies the values in insertion order, the same order refreshDeviceList used for the rows, so
     * the tapped index points at the right device.
     */
    private BluetoothDevice deviceAt(int index) {
        List<BluetoothDevice> values = new ArrayList<>(discoveredDevices.values());
        if (index < 0 || index >= values.size()) return null;
        return values.get(index);
    }

    /**
     * Classic devices that are not bonded only start pairing; nothing is saved, and the user picks
     * the device again once bonding completes. Otherwise the mode is Funny LX when the name
     * matches, else BLE or classic from the same bonded and LE-sighting rules as the list.
     */
    private void selectDevice(BluetoothDevice device) {
        if (device == null) return;
        stopDiscovery();
        if (deviceDialog != null && deviceDialog.isShowing()) deviceDialog.dismiss();
        String name = device.getName();
        if (name == null || name.trim().isEmpty()) name = device.getAddress();
        boolean bonded = device.getBondState() == BluetoothDevice.BOND_BONDED
                && device.getType() != BluetoothDevice.DEVICE_TYPE_LE;
        boolean ble = !bonded && (bleDeviceAddresses.contains(device.getAddress())
                || device.getType() == BluetoothDevice.DEVICE_TYPE_LE);
        if (!ble && !bonded && device.getBondState() != BluetoothDevice.BOND_BONDED) {
            device.createBond();
            toast(activity.getString(R.string.printer_pairing, name));
            return;
        }
        String mode = isFunnyLxPrinterName(name) ? MODE_FUNNY_LX : (ble ? MODE_BLE : MODE_CLASSIC);
        preferences.edit()
                .putString(PREF_ADDRESS, device.getAddress())
                .putString(PREF_NAME, name)
                .putString(PREF_MODE, mode)
                .apply();
        addDebugLog("bluetooth printer saved: name=" + name + ", mode=" + mode
                + ", " + bluetoothDeviceDebug(device, ble));
        toast(activity.getString(R.string.printer_saved, name));
    }

    /**
     * Compares the trimmed, upper-cased name, so " lx-01" becomes "LX-01" and counts as a Funny LX
     * printer.
     */
    private boolean isFunnyLxPrinterName(String name) {
        if (name == null) return false;
        String normalized = name.trim().toUpperCase(Locale.US);
        return normalized.startsWith("LX") || normalized.equals("");
    }

    /**
     * API 31+ needs both BLUETOOTH_SCAN and BLUETOOTH_CONNECT. Older releases need fine location
     * for discovery results, and only that permission is checked.
     */
    private boolean hasBluetoothPermissions() {
        if (Build.VERSION.SDK_INT >= 31) {
            return activity.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
                    == PackageManager.PERMISSION_GRANTED
                    && activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void requestBluetoothPermissions() {
        if (Build.VERSION.SDK_INT >= 31) {
            activity.requestPermissions(new String[]{
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT
            }, BLUETOOTH_PERMISSION_REQUEST);
        } else {
            activity.requestPermissions(new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
            }, BLUETOOTH_PERMISSION_REQUEST);
        }
    }

    /**
     * Up to three attempts, each with a fresh session because its latches only fire once. Each
     * attempt closes its session in finally. The waits after failures are 450, 900 and 1350 ms. A
     * retry resends the whole payload from the start, and the last error is rethrown.
     */
    private void printBle(String address, byte[] bytes) throws Exception {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        Exception lastError = null;
        for (int attempt = 1; attempt <= 3; attempt++) {
            BlePrinterSession session = new BlePrinterSession(device);
            try {
                session.connect();
                session.write(bytes);
                return;
            } catch (Exception exception) {
                lastError = exception;
            } finally {
                session.close();
            }
            Thread.sleep(450L * attempt);
        }
        throw lastError == null ? new Exception("BLE връзката не беше установена") : lastError;
    }

    /**
     * Uses a notifying session with a 511-byte MTU request and a 3-second connect timeout. Connect
     * and handshake failures are retried up to three times, but once page data has started the
     * error is rethrown at once. The outer finally recycles every page, so callers must not reuse
     * the bitmaps.
     */
    private void printFunnyLx(String address, List<Bitmap> pages) throws Exception {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        try {
            Exception lastError = null;
            for (int attempt = 1; attempt <= 3; attempt++) {
                BlePrinterSession session = new BlePrinterSession(device, true, 511, FUNNY_LX_CONNECT_TIMEOUT_SECONDS);
                boolean transferStarted = false;
                try {
                    addDebugLog("funny lx print attempt " + attempt + " start");
                    session.connect();
                    funnyLxHandshake(session, address);
                    int pageNumber = 0;
                    for (Bitmap bitmap : pages) {
                        pageNumber++;
                        transferStarted = true;
                        sendFunnyLxPage(session, bitmap, pageNumber);
                    }
                    sendFunnyLxFeed(session);
                    addDebugLog("funny lx print attempt " + attempt + " completed");
                    return;
                } catch (Exception exception) {
                    lastError = exception;
                    addDebugLog("funny lx print attempt " + attempt + " failed: "
                            + exception.getClass().getSimpleName() + ": " + exception.getMessage());
                    // Once image data was sent, the whole job is not repeated automatically.
                    if (transferStarted) {
                        addDebugLog("funny lx automatic full-job retry blocked after transfer start");
                        throw exception;
                    }
                } finally {
                    session.close();
                }
                Thread.sleep(450L * attempt);
            }
            throw lastError == null ? new Exception("Funny LX print failed") : lastError;
        } finally {
            for (Bitmap bitmap : pages) {
                if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
            }
        }
    }

    /**
     * Three request and reply exchanges, each allowed 6 seconds. The status reply gives the
     * printer MAC in bytes 4 to 9, with the saved Bluetooth address as a fallback. Ten random
     * bytes are sent and the reply must echo their low CRC bytes from offset 2. The high CRC bytes
     * then finish the handshake. The same CRC depends on both the challenge and the MAC, so a
     * wrong MAC fails at the second exchange.
     */
    private void funnyLxHandshake(BlePrinterSession session, String address) throws Exception {
        addDebugLog("funny lx handshake start");
        byte[] status = session.writeAndWait(
                new byte[]{},
                response -> startsWith(response, new byte[]{}),
                6000,
                "funny status");

        byte[] mac = macBytesFromStatus(status);
        String macSource = "status";
        if (mac == null) {
            mac = macBytesFromAddress(address);
            macSource = "address";
        }
        if (mac == null) throw new Exception("Funny LX: printer MAC could not be verified");

        byte[] random = new byte[FUNNY_LX_HANDSHAKE_BYTES];
        RANDOM.nextBytes(random);
        FunnyLxCrc crc = funnyLxChallengeCrc(random, mac);
        session.writeAndWait(
                concat(new byte[]{}, random),
                response -> startsWith(response, new byte[]{})
                        && bytesEqualAt(response, 2, crc.low),
                6000,
                "");

        session.writeAndWait(
                concat(new byte[]{}, crc.high),
                response -> startsWith(response, new byte[]{}),
                6000,
                "funny high crc");
        addDebugLog("funny lx handshake complete, status=" + bytesPreview(status)
                + ", macSource=" + macSource);
        // Only statuses whose bytes 2 and 3 are 0x00 and 0x03 get this extra write, followed by a
        // 180 ms pause before page data begins.
        if (status != null && status.length >= 4 && status[2] == 0x00 && status[3] == 0x03) {
            session.writeRaw(new byte[]{}, true);
            addDebugLog("funny lx darkness set level=4");
            Thread.sleep(180);
        }
    }

    /**
     * The raster is 48 bytes per row, split into 96-byte packets. For example, a 1000-row page is
     * 48000 bytes, or 500 packets, and the count is sent as 0x01 0xF4. A short last packet is
     * zero-padded. The steps are: header with the count, packet windows, a recovery loop for
     * resume requests, then a footer the printer must acknowledge.
     */
    private void sendFunnyLxPage(BlePrinterSession session, Bitmap bitmap, int pageNumber) throws Exception {
        byte[] raster = packFunnyLxRaster(bitmap);
        int packetCount = (raster.length + FUNNY_LX_PACKET_DATA_BYTES - 1) / FUNNY_LX_PACKET_DATA_BYTES;
        byte[] countBytes = u16be(packetCount);
        // Each packet: marker byte, 16-bit index, raster data, trailing zero byte.
        List<byte[]> packets = new ArrayList<>();
        for (int index = 0; index < packetCount; index++) {
            int dataOffset = index * FUNNY_LX_PACKET_DATA_BYTES;
            byte[] packet = new byte[3 + FUNNY_LX_PACKET_DATA_BYTES + 1];
            packet[0] = 0x55;
            packet[1] = (byte) ((index >> 8) & 0xFF);
            packet[2] = (byte) (index & 0xFF);
            System.arraycopy(raster, dataOffset, packet, 3,
                    Math.min(FUNNY_LX_PACKET_DATA_BYTES, raster.length - dataOffset));
            packet[packet.length - 1] = 0;
            packets.add(packet);
        }
        addDebugLog("funny lx page " + pageNumber + ": height=" + bitmap.getHeight()
                + ", raster=" + raster.length + ", packets=" + packetCount);
        // Stale handshake or earlier-page notifications are dropped, so they cannot be read as
        // this page's ready or resume reply.
        session.clearNotifications();

        session.writeRaw(concat(new byte[]{}, countBytes,
                new byte[]{0, 0}), true);
        boolean ready = sendFunnyLxPacketWindows(session, packets, 0, "initial",
                FUNNY_LX_INITIAL_WRITE_DELAY_MS);

        // Each recovery pass resets the 30-second deadline. The limit of five passes stops a
        // printer that keeps asking for the same packets from looping forever.
        long recoveryDeadline = System.currentTimeMillis() + 30000;
        int recoveryPasses = 0;
        while (!ready && System.currentTimeMillis() < recoveryDeadline) {
            byte[] response = session.waitForNotification(1200, "funny image ready");
            if (response == null) continue;
            if (startsWith(response, new byte[]{})) {
                ready = true;
                break;
            }
            if (startsWith(response, new byte[]{}) && response.length >= 4) {
                // The resume index is a big-endian 16-bit value in bytes 2 and 3; for example,
                // 0x01 0x2C requests packet 300. An index outside the packet list is ignored.
                int missing = ((response[2] & 0xFF) << 8) | (response[3] & 0xFF);
                if (missing >= 0 && missing < packets.size()) {
                    recoveryPasses++;
                    if (recoveryPasses > 5) throw new Exception("Funny LX: packet recovery limit exceeded at " + missing);
                    addDebugLog("funny lx recovery pass=" + recoveryPasses + ", resume packet=" + missing
                            + ", remaining=" + (packets.size() - missing));
                    ready = sendFunnyLxPacketWindows(session, packets, missing,
                            "recovery " + recoveryPasses, FUNNY_LX_RECOVERY_WRITE_DELAY_MS);
                    recoveryDeadline = System.currentTimeMillis() + 30000;
                }
            }
        }
        if (!ready) throw new Exception("Funny LX: image transfer was not accepted by printer");

        // The acknowledgement must be 90, 0x04, the two count bytes and 0x01, which ties it to
        // this page's packet count; it may take up to 10 seconds.
        session.writeAndWait(concat(new byte[]{}, countBytes,
                new byte[]{0x01}),
                response -> response != null && response.length >= 5
                        && response[0] == 90 && response[1] == 0x04
                        && response[2] == countBytes[0] && response[3] == countBytes[1]
                        && response[4] == 0x01,
                10000,
                "funny footer");
        addDebugLog("funny lx page " + pageNumber + " completed");
    }

    /**
     * Sends packets from startIndex in windows of up to 200, pausing packetDelayMs after each,
     * then listens for up to 250 ms. A ready reply returns true at once. A resume reply moves the
     * cursor to the requested packet, backward or forward. Otherwise the next window begins. For
     * example, 500 packets with no replies go out as 0-199, 200-399 and 400-499, and the method
     * returns false so the caller keeps waiting for ready.
     */
    private boolean sendFunnyLxPacketWindows(BlePrinterSession session, List<byte[]> packets,
                                             int startIndex, String label,
                                             int packetDelayMs) throws Exception {
        int cursor = startIndex;
        int windows = 0;
        long started = System.currentTimeMillis();
        while (cursor < packets.size()) {
            windows++;
            if (windows > FUNNY_LX_MAX_TRANSFER_WINDOWS) {
                throw new Exception("Funny LX: packet window limit exceeded at " + cursor);
            }
            int windowEnd = Math.min(packets.size(), cursor + FUNNY_LX_PACKET_WINDOW);
            for (int index = cursor; index < windowEnd; index++) {
                session.writeRaw(packets.get(index), false);
                Thread.sleep(packetDelayMs);
            }
            int resumeAt = -1;
            long feedbackDeadline = System.currentTimeMillis() + FUNNY_LX_WINDOW_FEEDBACK_MS;
            while (System.currentTimeMillis() < feedbackDeadline) {
                // At least 1 ms is used so the poll timeout stays positive right at the deadline.
                long remaining = Math.max(1, feedbackDeadline - System.currentTimeMillis());
                byte[] response = session.waitForNotification(remaining, "funny packet window");
                if (response == null) break;
                if (startsWith(response, new byte[]{})) {
                    addDebugLog("funny lx " + label + " accepted during window " + windows);
                    return true;
                }
                if (startsWith(response, new byte[]{}) && response.length >= 4) {
                    resumeAt = ((response[2] & 0xFF) << 8) | (response[3] & 0xFF);
                    break;
                }
            }
            if (resumeAt >= 0 && resumeAt < packets.size()) {
                addDebugLog("funny lx " + label + " window=" + windows
                        + ", sent=" + cursor + "-" + (windowEnd - 1)
                        + ", printer requests=" + resumeAt);
                cursor = resumeAt;
            } else {
                addDebugLog("funny lx " + label + " window=" + windows
                        + ", sent=" + cursor + "-" + (windowEnd - 1)
                        + ", next=" + windowEnd);
                cursor = windowEnd;
            }
        }
        long elapsed = System.currentTimeMillis() - started;
        addDebugLog("funny lx " + label + " windowed transfer sent="
                + (packets.size() - startIndex) + ", windows=" + windows
                + ", elapsedMs=" + elapsed + ", delayMs=" + packetDelayMs);
        return false;
    }

    private void sendFunnyLxFeed(BlePrinterSession session) throws Exception {
    }

    /**
     * Always emits 48 bytes per row, with the leftmost pixel in the high bit and pixels past the
     * bitmap width treated as white. Luma uses the 299/587/114 weights. For example, RGB
     * (200,120,50) gives 135, below the 160 threshold, so the dot is printed.
     */
    private byte[] packFunnyLxRaster(Bitmap bitmap) {
        int widthBytes = PRINTER_WIDTH / 8;
        ByteArrayOutputStream output = new ByteArrayOutputStream(bitmap.getHeight() * widthBytes);
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < widthBytes; x++) {
                int value = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int pixelX = x * 8 + bit;
                    int pixel = pixelX < bitmap.getWidth() ? bitmap.getPixel(pixelX, y) : Color.WHITE;
                    int gray = (Color.red(pixel) * 299
                            + Color.green(pixel) * 587
                            + Color.blue(pixel) * 114) / 1000;
                    if (gray < 160) value |= 1 << (7 - bit);
                }
                output.write(value);
            }
        }
        return output.toByteArray();
    }

    /**
     * For each challenge byte, takes the CRC-16/XMODEM of that byte followed by the six MAC bytes,
     * and splits it into low and high bytes. Ten challenge bytes give two 10-byte arrays.
     */
    private FunnyLxCrc funnyLxChallengeCrc(byte[] random, byte[] mac) {
        byte[] low = new byte[random.length];
        byte[] high = new byte[random.length];
        for (int index = 0; index < random.length; index++) {
            int crc = crc16Xmodem(new byte[]{random[index]}, mac);
            low[index] = (byte) (crc & 0xFF);
            high[index] = (byte) ((crc >> 8) & 0xFF);
        }
        return new FunnyLxCrc(low, high);
    }

    /**
     * CRC-16/XMODEM: polynomial 0x1021, start value 0, most significant bit first, no final XOR.
     * For example, the single byte 0x01 starts as 0x0100, reaches 0x8000 after seven shifts, and
     * the eighth shift with XOR gives 0x1021.
     */
    private int crc16Xmodem(byte[]... parts) {
        int crc = 0x0000;
        for (byte[] part : parts) {
            for (byte value : part) {
                crc ^= (value & 0xFF) << 8;
                for (int bit = 0; bit < 8; bit++) {
                    if ((crc & 0x8000) != 0) crc = (crc << 1) ^ 0x1021;
                    else crc <<= 1;
                    crc &= 0xFFFF;
                }
            }
        }
        return crc & 0xFFFF;
    }

    /**
     * Bytes 4 to 9 of the status reply hold the MAC; shorter replies return null, so the address
     * fallback is used.
     */
    private byte[] macBytesFromStatus(byte[] status) {
        if (status == null || status.length < 10) return null;
        return Arrays.copyOfRange(status, 4, 10);
    }

    /**
     * Strips colons and dashes and needs exactly 12 hex digits. For example, "AA:BB:CC:DD:EE:FF"
     * becomes the bytes 0xAA to 0xFF; any other length or a non-hex pair gives null.
     */
    private byte[] macBytesFromAddress(String address) {
        if (address == null) return null;
        String hex = address.replace(":", "").replace("-", "").trim();
        if (hex.length() != 12) return null;
        byte[] bytes = new byte[6];
        for (int index = 0; index < bytes.length; index++) {
            try {
                bytes[index] = (byte) Integer.parseInt(hex.substring(index * 2, index * 2 + 2), 16);
            } catch (Exception exception) {
                return null;
            }
        }
        return bytes;
    }

    /**
     * Big-endian 16-bit encoding; for example, 500 becomes {0x01, 0xF4}. Higher bits are dropped,
     * so counts above 65535 wrap.
     */
    private byte[] u16be(int value) {
        return new byte[]{(byte) ((value >> 8) & 0xFF), (byte) (value & 0xFF)};
    }

    private byte[] concat(byte[]... parts) {
        int size = 0;
        for (byte[] part : parts) size += part.length;
        byte[] result = new byte[size];
        int offset = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, result, offset, part.length);
            offset += part.length;
        }
        return result;
    }

    /**
     * Lets writeAndWait pick the one expected reply out of a stream of notifications.
     */
    private interface NotificationMatcher {
        boolean matches(byte[] response);
    }

    /**
     * Low and high CRC bytes per challenge byte; the low bytes check the printer's reply and the
     * high bytes go in the final handshake message.
     */
    private static final class FunnyLxCrc {
        private final byte[] low;
        private final byte[] high;

        private FunnyLxCrc(byte[] low, byte[] high) {
            this.low = low;
            this.high = high;
        }
    }

    /**
     * A null value or one shorter than the prefix never matches, so callers need no null or length
     * checks of their own.
     */
    private boolean startsWith(byte[] value, byte[] prefix) {
        if (value == null || value.length < prefix.length) return false;
        for (int index = 0; index < prefix.length; index++) if (value[index] != prefix[index]) return false;
        return true;
    }

    private boolean bytesEqualAt(byte[] value, int offset, byte[] expected) {
        if (value == null || value.length < offset + expected.length) return false;
        for (int index = 0; index < expected.length; index++) {
            if (value[offset + index] != expected[index]) return false;
        }
        return true;
    }

    /**
     * Formats at most 20 bytes, then adds the total length, so large notifications do not flood
     * the log.
     */
    private String bytesPreview(byte[] value) {
        if (value == null) return "null";
        int length = Math.min(value.length, 20);
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < length; index++) {
            if (index > 0) builder.append(' ');
            builder.append(String.format(Locale.US, "", value[index] & 0xFF));
        }
        if (value.length > length) {
            builder.append(" ... ");
            builder.append(value.length);
            builder.append(" bytes");
        }
        return builder.toString();
    }

    /**
     * One GATT connection. It is both the callback and the blocking API used by the print thread.
     * Callbacks arrive on binder threads and release latches the print thread waits on, so shared
     * fields are volatile. The connect latches fire only once, so each attempt needs a new
     * session.
     */
    private final class BlePrinterSession extends BluetoothGattCallback {
        private final BluetoothDevice device;
        private final CountDownLatch connectedLatch = new CountDownLatch(1);
        private final CountDownLatch servicesLatch = new CountDownLatch(1);
        private final CountDownLatch mtuLatch = new CountDownLatch(1);
        private final boolean notificationsRequired;
        private final int requestedMtu;
        private final int connectTimeoutSeconds;
        private final BlockingQueue<byte[]> notificationQueue = new LinkedBlockingQueue<>();
        private volatile CountDownLatch writeLatch;
        private volatile CountDownLatch descriptorLatch;
        private volatile CountDownLatch notificationLatch;
        private volatile BluetoothGatt gatt;
        private volatile BluetoothGattCharacteristic writeCharacteristic;
        private volatile BluetoothGattCharacteristic notifyCharacteristic;
        /**
         * Statuses start as failure, so a callback that never arrives reads as failure after its
         * latch times out.
         */
        private volatile int connectionStatus = BluetoothGatt.GATT_FAILURE;
        private volatile int serviceStatus = BluetoothGatt.GATT_FAILURE;
        private volatile int writeStatus = BluetoothGatt.GATT_FAILURE;
        private volatile int descriptorStatus = BluetoothGatt.GATT_FAILURE;
        private volatile byte[] lastNotification;
        /**
         * 23 is the default BLE ATT MTU, used when the MTU request fails or gets no answer.
         */
        private volatile int negotiatedMtu = 23;

        /**
         * Generic printers need no notifications and ask for a 247-byte MTU.
         */
        BlePrinterSession(BluetoothDevice device) {
            this(device, false, 247, BLE_CONNECT_TIMEOUT_SECONDS);
        }

        BlePrinterSession(BluetoothDevice device, boolean notificationsRequired, int requestedMtu) {
            this(device, notificationsRequired, requestedMtu, BLE_CONNECT_TIMEOUT_SECONDS);
        }

        BlePrinterSession(BluetoothDevice device, boolean notificationsRequired, int requestedMtu,
                          int connectTimeoutSeconds) {
            this.device = device;
            this.notificationsRequired = notificationsRequired;
            this.requestedMtu = requestedMtu;
            this.connectTimeoutSeconds = connectTimeoutSeconds;
        }

        /**
         * Connects over LE without auto-connect and waits for the connection, then asks for high
         * priority, pauses 250 ms, and discovers services for up to 8 seconds. It fails if no
         * writable characteristic was found. The MTU wait is bounded at 2 seconds and its result
         * is optional. Notifications are enabled last, only for sessions that need them.
         */
        void connect() throws Exception {
            stopBluetoothScanningOnly();
            if (Build.VERSION.SDK_INT >= 26) {
                gatt = device.connectGatt(activity, false, this,
                        BluetoothDevice.TRANSPORT_LE,
                        BluetoothDevice.PHY_LE_1M_MASK);
            } else {
                gatt = device.connectGatt(activity, false, this, BluetoothDevice.TRANSPORT_LE);
            }
            if (gatt == null) throw new Exception("Android не създаде BLE сесия");
            addDebugLog("ble connecting, timeout=" + connectTimeoutSeconds + "");
            if (!connectedLatch.await(connectTimeoutSeconds, TimeUnit.SECONDS)
                    || connectionStatus != BluetoothGatt.GATT_SUCCESS || gatt == null) {
                throw new Exception("BLE връзката не беше установена (status " + connectionStatus + ")");
            }
            addDebugLog("ble connected");
            gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
            Thread.sleep(250);
            if (!gatt.discoverServices()) throw new Exception("BLE услугите не могат да бъдат прочетени");
            if (!servicesLatch.await(8, TimeUnit.SECONDS)
                    || serviceStatus != BluetoothGatt.GATT_SUCCESS || writeCharacteristic == null) {
                throw new Exception("Не е намерен канал за печат (status " + serviceStatus + ")");
            }
            if (gatt.requestMtu(requestedMtu)) mtuLatch.await(2, TimeUnit.SECONDS);
            if (notificationsRequired) enableNotifications();
        }

        /**
         * The chunk size is negotiatedMtu - 3, clamped to 20 to 180 bytes; an MTU of 247 gives
         * 180, 23 gives 20 and 100 gives 97. Unacknowledged writes are paced with sleeps of 24 ms
         * for 20-byte chunks and 12 ms otherwise. Acknowledged writes wait up to 4 seconds for
         * each callback.
         */
        void write(byte[] bytes) throws Exception {
            boolean withoutResponse = (writeCharacteristic.getProperties()
                    & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0;
            int payloadSize = Math.max(20, Math.min(180, negotiatedMtu - 3));
            for (int offset = 0; offset < bytes.length; offset += payloadSize) {
                byte[] part = Arrays.copyOfRange(bytes, offset, Math.min(bytes.length, offset + payloadSize));
                int writeType = withoutResponse
                        ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                        : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
                if (withoutResponse) {
                    if (!enqueueWriteWithRetry(part, writeType, "ble payload")) {
                        throw new Exception("BLE принтерът отказа данните");
                    }
                    Thread.sleep(payloadSize <= 20 ? 24 : 12);
                } else {
                    writeStatus = BluetoothGatt.GATT_FAILURE;
                    writeLatch = new CountDownLatch(1);
                    boolean accepted = enqueueWrite(part, writeType);
                    if (!accepted || !writeLatch.await(4, TimeUnit.SECONDS)
                            || writeStatus != BluetoothGatt.GATT_SUCCESS) {
                        throw new Exception("Прекъсване при BLE печат");
                    }
                }
            }
        }

        void writeRaw(byte[] bytes, boolean preferResponse) throws Exception {
            int properties = writeCharacteristic.getProperties();
            // With && binding tighter than ||, a response is used when it is preferred and
            // supported, or when write-without-response is not available. For example, a
            // characteristic with both properties uses a response only when preferResponse is
            // true.
            boolean response = preferResponse
                    && (properties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
                    || (properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == 0;
            int writeType = response
                    ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                    : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
            if (!response) {
                if (!enqueueWriteWithRetry(bytes, writeType, "")) {
                    throw new Exception("BLE printer refused data");
                }
                return;
            }
            writeStatus = BluetoothGatt.GATT_FAILURE;
            writeLatch = new CountDownLatch(1);
            boolean accepted = enqueueWrite(bytes, writeType);
            if (!accepted || !writeLatch.await(4, TimeUnit.SECONDS)
                    || writeStatus != BluetoothGatt.GATT_SUCCESS) {
                throw new Exception("BLE write failed, status=" + writeStatus);
            }
        }

        /**
         * Up to eight tries, sleeping 35, 70, and so on up to 280 ms after each refusal, about
         * 1.26 seconds in all. The platform refuses a write while another GATT operation is
         * pending.
         */
        private boolean enqueueWriteWithRetry(byte[] bytes, int writeType, String logPrefix)
                throws InterruptedException {
            for (int attempt = 1; attempt <= 8; attempt++) {
                if (enqueueWrite(bytes, writeType)) {
                    if (attempt > 1) {
                        addDebugLog(logPrefix + " write queued after retry "
                                + attempt + ", bytes=" + bytes.length);
                    }
                    return true;
                }
                addDebugLog(logPrefix + " write queue busy attempt=" + attempt
                        + ", bytes=" + bytes.length + ", type=" + writeType);
                Thread.sleep(35L * attempt);
            }
            return false;
        }

        @SuppressWarnings("deprecation")
        private boolean enqueueWrite(byte[] bytes, int writeType) {
            if (Build.VERSION.SDK_INT >= 33) {
                int status = gatt.writeCharacteristic(writeCharacteristic, bytes, writeType);
                if (status != BluetoothStatusCodes.SUCCESS) {
                    addDebugLog("ble writeCharacteristic status=" + status
                            + ", bytes=" + bytes.length
                            + ", type=" + writeType);
                }
                return status == BluetoothStatusCodes.SUCCESS;
            }
            writeCharacteristic.setWriteType(writeType);
            writeCharacteristic.setValue(bytes);
            return gatt.writeCharacteristic(writeCharacteristic);
        }

        /**
         * The queue is cleared before writing, so an earlier reply cannot satisfy this matcher.
         * Polls are at most 1 second each until the deadline. Notifications that do not match are
         * logged and discarded, and a timeout throws with the label.
         */
        byte[] writeAndWait(byte[] bytes, NotificationMatcher matcher, long timeoutMillis, String label) throws Exception {
            clearNotifications();
            writeRaw(bytes, true);
            long deadline = System.currentTimeMillis() + timeoutMillis;
            while (System.currentTimeMillis() < deadline) {
                long remaining = Math.max(1, deadline - System.currentTimeMillis());
                byte[] notification = notificationQueue.poll(Math.min(remaining, 1000), TimeUnit.MILLISECONDS);
                if (notification == null) continue;
                addDebugLog(label + " notification=" + bytesPreview(notification));
                if (matcher.matches(notification)) return notification;
            }
            throw new Exception(label + " timed out");
        }

        /**
         * Returns null on timeout, which callers read as no feedback rather than an error.
         */
        byte[] waitForNotification(long timeoutMillis, String label) throws Exception {
            byte[] notification = notificationQueue.poll(timeoutMillis, TimeUnit.MILLISECONDS);
            if (notification != null) addDebugLog(label + " notification=" + bytesPreview(notification));
            return notification;
        }

        void clearNotifications() {
            notificationQueue.clear();
            lastNotification = null;
        }

        /**
         * Enabling notifications takes two steps: the local subscription and a write to the client
         * configuration descriptor. Indication is requested only when the characteristic supports
         * indicate but not notify. Without the descriptor, only the local step is done.
         */
        private void enableNotifications() throws Exception {
            if (notifyCharacteristic == null) throw new Exception("BLE notify channel not found");
            if (!gatt.setCharacteristicNotification(notifyCharacteristic, true)) {
                throw new Exception("BLE notifications could not be enabled");
            }
            BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID);
            if (descriptor != null) {
                descriptorStatus = BluetoothGatt.GATT_FAILURE;
                descriptorLatch = new CountDownLatch(1);
                int properties = notifyCharacteristic.getProperties();
                byte[] value = (properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
                        && (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0
                        ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                        : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
                descriptor.setValue(value);
                boolean accepted = gatt.writeDescriptor(descriptor);
                if (!accepted || !descriptorLatch.await(4, TimeUnit.SECONDS)
                        || descriptorStatus != BluetoothGatt.GATT_SUCCESS) {
                    throw new Exception("BLE notification descriptor failed, status=" + descriptorStatus);
                }
            }
            addDebugLog("ble notifications enabled: " + notifyCharacteristic.getUuid());
        }

        /**
         * Called in every attempt's finally. Errors while closing are ignored, and gatt is set to
         * null so a repeat call does nothing.
         */
        void close() {
            if (gatt != null) {
                try {
                    gatt.disconnect();
                    gatt.close();
                } catch (Exception ignored) {
                }
                gatt = null;
            }
        }

        /**
         * Any disconnect or failed status also releases the latch, so connect fails at once
         * instead of waiting out the timeout; connect then checks connectionStatus.
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            connectionStatus = status;
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                this.gatt = gatt;
                connectedLatch.countDown();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                connectedLatch.countDown();
            }
        }

        /**
         * The latch is released even on failure, so connect reads serviceStatus right away. The
         * characteristics are chosen here, on the callback thread, before the latch lets connect
         * continue.
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            serviceStatus = status;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (notificationsRequired) {
                    logGattServices(gatt);
                }
                writeCharacteristic = findWritableCharacteristic(gatt);
                if (notificationsRequired) {
                    notifyCharacteristic = findNotifyCharacteristic(gatt, writeCharacteristic);
                }
                if (writeCharacteristic != null) {
                    addDebugLog("ble write selected: " + shortUuid(writeCharacteristic.getUuid())
                            + " props=" + charProps(writeCharacteristic));
                }
                if (notifyCharacteristic != null) {
                    addDebugLog("ble notify selected: " + shortUuid(notifyCharacteristic.getUuid())
                            + " props=" + charProps(notifyCharacteristic));
                }
            }
            servicesLatch.countDown();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            writeStatus = status;
            // The latch is read into a local first, because the print thread may replace
            // writeLatch at the same time.
            CountDownLatch latch = writeLatch;
            if (latch != null) latch.countDown();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            descriptorStatus = status;
            CountDownLatch latch = descriptorLatch;
            if (latch != null) latch.countDown();
        }

        /**
         * Pre-33 form, which reads the value from the characteristic; both forms feed the same
         * queue.
         */
        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            handleNotification(characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            handleNotification(value);
        }

        /**
         * Copies the value, since the platform may reuse the array. When more than 80
         * notifications are waiting, the oldest are dropped so a chatty printer cannot grow the
         * queue without limit.
         */
        private void handleNotification(byte[] value) {
            if (value == null) return;
            byte[] copy = lastNotification = Arrays.copyOf(value, value.length);
            while (notificationQueue.size() > 80) notificationQueue.poll();
            notificationQueue.offer(copy);
            addDebugLog("ble notification rx: " + bytesPreview(value));
            CountDownLatch latch = notificationLatch;
            if (latch != null) latch.countDown();
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // A failed or undersized result keeps the current MTU, but the latch is still
            // released.
            if (status == BluetoothGatt.GATT_SUCCESS && mtu >= 23) negotiatedMtu = mtu;
            mtuLatch.countDown();
        }

        /**
         * Tries known printer service and characteristic pairs in list order. If none matches, it
         * takes the first characteristic anywhere that supports write-without-response, then the
         * first that supports plain write, and returns null when none is writable.
         */
        private BluetoothGattCharacteristic findWritableCharacteristic(BluetoothGatt gatt) {
            String[][] preferred = {
                    {"000018F0-0000-1000-8000-00805F9B34FB", "00002AF1-0000-1000-8000-00805F9B34FB"},
                    {"49535343-FE7D-4AE5-8FA9-9FAFD205E455", "49535343-8841-43F4-A8D4-ECBE34729BB3"},
                    {"E7810A71-73AE-499D-8C15-FAA9AEF0C3F2", "BEF8D6C9-9C21-4C9E-B632-BD58C1009F9F"},
                    {"0000FF00-0000-1000-8000-00805F9B34FB", "0000FF02-0000-1000-8000-00805F9B34FB"},
                    {"0000AE30-0000-1000-8000-00805F9B34FB", "0000AE01-0000-1000-8000-00805F9B34FB"},
                    {"0000FFE0-0000-1000-8000-00805F9B34FB", "0000FFE1-0000-1000-8000-00805F9B34FB"},
                    {"0000FFF0-0000-1000-8000-00805F9B34FB", "0000FFF2-0000-1000-8000-00805F9B34FB"}
            };
            for (String[] item : preferred) {
                BluetoothGattService service = gatt.getService(UUID.fromString(item[0]));
                if (service == null) continue;
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(item[1]));
                if (characteristic != null && isWritable(characteristic)) return characteristic;
            }
            BluetoothGattCharacteristic fallback = null;
            for (BluetoothGattService service : gatt.getServices()) {
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    int properties = characteristic.getProperties();
                    if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) return characteristic;
                    if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0 && fallback == null) {
                        fallback = characteristic;
                    }
                }
            }
            return fallback;
        }

        /**
         * Search order: known pairs, then another notifiable characteristic in the write
         * characteristic's service, then any notifiable characteristic. The write characteristic
         * itself is skipped only in the second step.
         */
        private BluetoothGattCharacteristic findNotifyCharacteristic(BluetoothGatt gatt,
                                                                     BluetoothGattCharacteristic writeCharacteristic) {
            String[][] preferred = {
                    {"000018F0-0000-1000-8000-00805F9B34FB", "00002AF0-0000-1000-8000-00805F9B34FB"},
                    {"49535343-FE7D-4AE5-8FA9-9FAFD205E455", "49535343-1E4D-4BD9-BA61-23C647249616"},
                    {"0000FF00-0000-1000-8000-00805F9B34FB", "0000FF01-0000-1000-8000-00805F9B34FB"},
                    {"0000AE30-0000-1000-8000-00805F9B34FB", "0000AE02-0000-1000-8000-00805F9B34FB"},
                    {"0000FFE0-0000-1000-8000-00805F9B34FB", "0000FFE1-0000-1000-8000-00805F9B34FB"},
                    {"0000FFF0-0000-1000-8000-00805F9B34FB", "0000FFF1-0000-1000-8000-00805F9B34FB"}
            };
            for (String[] item : preferred) {
                BluetoothGattService service = gatt.getService(UUID.fromString(item[0]));
                if (service == null) continue;
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(item[1]));
                if (characteristic != null && isNotifiable(characteristic)) return characteristic;
            }
            if (writeCharacteristic != null && writeCharacteristic.getService() != null) {
                for (BluetoothGattCharacteristic characteristic : writeCharacteristic.getService().getCharacteristics()) {
                    if (characteristic.getUuid().equals(writeCharacteristic.getUuid())) continue;
                    if (isNotifiable(characteristic)) return characteristic;
                }
            }
            for (BluetoothGattService service : gatt.getServices()) {
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    if (isNotifiable(characteristic)) return characteristic;
                }
            }
            return null;
        }

        private boolean isWritable(BluetoothGattCharacteristic characteristic) {
            int properties = characteristic.getProperties();
            return (properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
                    || (properties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0;
        }

        private boolean isNotifiable(BluetoothGattCharacteristic characteristic) {
            int properties = characteristic.getProperties();
            return (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                    || (properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
        }

        private void logGattServices(BluetoothGatt gatt) {
            StringBuilder builder = new StringBuilder("ble services discovered:");
            for (BluetoothGattService service : gatt.getServices()) {
                builder.append("\n service ").append(shortUuid(service.getUuid()));
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    builder.append("\n  char ").append(shortUuid(characteristic.getUuid()))
                            .append(" props=").append(charProps(characteristic));
                }
            }
            addDebugLog(builder.toString());
        }

        /**
         * Falls back to the raw bit value when none of the known properties is set, so the log
         * never shows an empty list.
         */
        private String charProps(BluetoothGattCharacteristic characteristic) {
            int properties = characteristic.getProperties();
            List<String> names = new ArrayList<>();
            if ((properties & BluetoothGattCharacteristic.PROPERTY_READ) != 0) names.add("read");
            if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) names.add("write");
            if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) names.add("write_no_response");
            if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) names.add("notify");
            if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) names.add("indicate");
            if (names.isEmpty()) names.add(String.valueOf(properties));
            return TextUtils.join("|", names);
        }

        private String shortUuid(UUID uuid) {
            String value = uuid.toString();
            return value.startsWith("0000") && value.endsWith("")
                    ? value.substring(4, 8)
                    : value;
        }
    }

    /**
     * The default bottom padding of 128 blank rows feeds the last line past the tear edge on
     * ESC/POS printers.
     */
    private Bitmap renderText(String text) {
        return renderText(text, 128);
    }

    /**
     * 23-pixel bold monospace text, centred and wrapped at 360 pixels, drawn 12 pixels in from the
     * top and left, which leaves 12 pixels on the right. The height is layout height + 12 +
     * padding; negative padding counts as 0.
     */
    private Bitmap renderText(String text, int bottomPadding) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(23f);
        paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, PRINTER_WIDTH - 24)
                .setAlignment(Layout.Alignment.ALIGN_CENTER)
                .setIncludePad(true)
                .setLineSpacing(1f, 1f)
                .build();
        int margin = 12;
        int safeBottomPadding = Math.max(0, bottomPadding);
        Bitmap bitmap = Bitmap.createBitmap(PRINTER_WIDTH, layout.getHeight() + margin + safeBottomPadding, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.translate(margin, margin);
        layout.draw(canvas);
        return bitmap;
    }

    /**
     * ZXing encodes the value into a size × size matrix, which is copied pixel by pixel and
     * centred on a white 384-wide canvas with 8 pixels above and below. For example, a size of 248
     * gives a left offset of 68 and a height of 264.
     */
    private Bitmap renderQr(String value, int size) throws Exception {
        BitMatrix matrix = new MultiFormatWriter().encode(value, BarcodeFormat.QR_CODE, size, size);
        Bitmap qr = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) qr.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
        }
        Bitmap bitmap = Bitmap.createBitmap(PRINTER_WIDTH, size + 16, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(qr, (PRINTER_WIDTH - size) / 2f, 8f, null);
        qr.recycle();
        return bitmap;
    }

    /**
     * Emits one ESC/POS GS v 0 raster command per 128-row band, with width in bytes and row count
     * each written low byte first. For example, a 384 × 300 bitmap gives width 48 and bands of
     * 128, 128 and 44 rows. Dots past the bitmap width stay white, and the source is recycled
     * afterwards.
     */
    private void printBitmap(OutputStream output, Bitmap source) throws Exception {
        int widthBytes = (source.getWidth() + 7) / 8;
        int chunkHeight = 128;
        for (int y0 = 0; y0 < source.getHeight(); y0 += chunkHeight) {
            int rows = Math.min(chunkHeight, source.getHeight() - y0);
            ByteArrayOutputStream raster = new ByteArrayOutputStream(widthBytes * rows);
            for (int y = y0; y < y0 + rows; y++) {
                for (int x = 0; x < widthBytes; x++) {
                    int value = 0;
                    for (int bit = 0; bit < 8; bit++) {
                        int pixelX = x * 8 + bit;
                        if (pixelX >= source.getWidth()) continue;
                        int pixel = source.getPixel(pixelX, y);
                        int gray = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
                        if (gray < 160) value |= 1 << (7 - bit);
                    }
                    raster.write(value);
                }
            }
            output.write(new byte[]{0x1D, 0x76, 0x30, 0x00, (byte) widthBytes, (byte) (widthBytes >> 8), (byte) rows, (byte) (rows >> 8)});
            output.write(raster.toByteArray());
        }
        source.recycle();
    }

    /**
     * Posts to the UI thread, so jobs on the executor and binder callbacks can show messages
     * safely.
     */
    private void toast(String message) {
        activity.runOnUiThread(() -> Toast.makeText(activity, message, Toast.LENGTH_LONG).show());
    }
}
