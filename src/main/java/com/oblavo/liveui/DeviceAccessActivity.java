/*
 * Runs five short collection jobs from a screen built in code: a Bluetooth LE scan, DNS-SD service
 * discovery, a USB device list, a live sensor reading and a one-time location reading. Each job
 * calls begin, which stops whatever was running and gets a session token. Platform callbacks
 * either post to the main handler or check the token directly, so after stopAll their results are
 * dropped. Results build up in found (display rows) and deviceData (JSON) and become an
 * observation. When the launching intent allows it, the Use button returns that observation to the
 * caller.
 */
package com.oblavo.liveui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native Android device and sensor workspace. Collectors are owned only by
 * this visible Activity and all platform callbacks are ignored after a stop.
 */
public final class DeviceAccessActivity extends Activity {
    /**
     * Scan, discovery and resolve callbacks are posted here so the shared maps, queue and views
     * are only touched on the main thread; stopAll removes every pending message, which also
     * cancels the scan and location timeouts.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Each collector gets a token from start() via begin and checks accepts(token) before acting;
     * stopAll calls stop(), and the code relies on this to make callbacks from a stopped or
     * superseded run do nothing.
     */
    private final DeviceAccessPolicy.Session session = new DeviceAccessPolicy.Session();
    private LinearLayout cards;
    private TextView status;
    private TextView results;
    private Button use;

    private NsdManager nsd;
    private NsdManager.DiscoveryListener discovery;
    /**
     * True while one resolveService call is outstanding; resolveNext will not start another until
     * a result, a failure or an exception clears it, and stopAll resets it together with the
     * queue.
     */
    private boolean resolving;
    private BluetoothLeScanner scanner;
    private ScanCallback scanCallback;
    private SensorManager sensors;
    private SensorEventListener sensorListener;
    private LocationManager locations;
    private LocationListener locationListener;
    private WifiManager.MulticastLock multicast;

    private int permissionRequests;
    /**
     * Latest JSON built by DeviceObservation.create; null until a collector captures something,
     * and begin resets it so the Use button never offers data from an earlier action.
     */
    private JSONObject observation;
    /**
     * Structured per-device data keyed exactly like found (Bluetooth address, service name or USB
     * device name), so an update or removal touches the matching display row and JSON entry
     * together.
     */
    private final LinkedHashMap<String, JSONObject> deviceData = new LinkedHashMap<>();
    /**
     * elapsedRealtime of the last sensor event shown; readSensor resets it to 0 so the first event
     * passes the 200 ms throttle.
     */
    private long lastSensorUpdate;
    /**
     * Set in onResume and cleared in onPause; permission requests and deferred actions only run
     * while it is true, and stopAll uses it to decide whether to show the paused message.
     */
    private boolean foreground;
    /**
     * Action waiting on the system permission dialog; while it is non-null, permission refuses new
     * requests, so only one dialog is outstanding, and onDestroy drops it.
     */
    private Runnable pendingPermission;
    /**
     * Purpose of the outstanding request; the value "Location" makes onRequestPermissionsResult
     * accept either coarse or fine location instead of requiring every result.
     */
    private String permissionPurpose;
    /**
     * Action whose permissions were granted but which has not run yet; continueGrantedAction runs
     * it once, at once if in the foreground, otherwise from onResume.
     */
    private Runnable grantedAction;
    /** Names become stable rows so a discovery refresh cannot reorder them under the user. */
    private final LinkedHashMap<String, String> found = new LinkedHashMap<>();
    /** Services are resolved one at a time; the rest wait here until the current resolve finishes. */
    private final ArrayDeque<NsdServiceInfo> resolveQueue = new ArrayDeque<>();

    /**
     * Builds a top bar, a scrolling column (title, live status, selectable results, five action
     * cards) and, outside the scroll area, the Stop all, Permissions and Use buttons, so those
     * stay reachable however long the results get.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Fetched once here; stopAll and chooseSensor both check it for null before use.
        sensors = (SensorManager) getSystemService(SENSOR_SERVICE);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(22), dp(12), dp(22), dp(12));
        root.setBackgroundColor(Color.WHITE);
        /* Draw edge-to-edge and keep every action and the sticky stop control
         * reachable above the system bars. */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) getWindow().setDecorFitsSystemWindows(false);
        // Padding is rebuilt from the base 22/12 dp on each dispatch rather than added to the
        // current padding, so repeated inset passes never accumulate; on API 30+ it covers system
        // bars and display cutout on all four sides.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = insets.getInsets(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                view.setPadding(dp(22) + bars.left, dp(12) + bars.top,
                    dp(22) + bars.right, dp(12) + bars.bottom);
            } else {
                // Before API 30 only the top and bottom system window insets are applied;
                // horizontal padding stays at the base 22 dp.
                @SuppressWarnings("deprecation") int top = insets.getSystemWindowInsetTop();
                @SuppressWarnings("deprecation") int bottom =
                    insets.getSystemWindowInsetBottom();
                view.setPadding(dp(22), dp(12) + top, dp(22),
                    dp(12) + bottom);
            }
            return insets;
        });

        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        Button back = button("Back", false);
        back.setOnClickListener(view -> finish());
        top.addView(back, new LinearLayout.LayoutParams(dp(72), dp(48)));
        TextView brand = text("U", 26);
        brand.setTypeface(Typeface.DEFAULT_BOLD);
        brand.setGravity(Gravity.RIGHT);
        top.addView(brand, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(top);

        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        cards = new LinearLayout(this);
        cards.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(cards);
        // Height 0 with weight 1 gives the scroll view whatever height is left between the top bar
        // and the bottom controls.
        root.addView(scrollView, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        TextView title = text("Devices & sensors", 29);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        title.setPadding(0, dp(20), 0, dp(8));
        cards.addView(title);
        cards.addView(text("Find nearby devices and take a reading.", 15));

        // Status line shared by all collectors; stopAll overwrites it with a paused note when the
        // Activity is not in the foreground.
        status = text("Nothing is active", 15);
        status.setTypeface(Typeface.DEFAULT_BOLD);
        status.setPadding(0, dp(12), 0, dp(8));
        /* Async results change below the action buttons. Announce them
         * without moving focus away from the chosen action. */
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        cards.addView(status);
        results = text("", 14);
        // Selectable so addresses and values can be copied out of the results.
        results.setTextIsSelectable(true);
        results.setPadding(0, 0, 0, dp(16));
        cards.addView(results);

        // Each card's button runs its method reference: Bluetooth and Location go through the
        // permission flow first, network and sensors first show a choice dialog, and USB lists at
        // once.
        addAction("Bluetooth", "Discover nearby Bluetooth LE devices for 15 seconds.",
            "Find devices", this::requestBluetooth);
        addAction("Local network",
            "Find advertised HTTP, MQTT or HomeKit services on your current network.",
            "Find services", this::chooseNetwork);
        addAction("USB", "List attached USB devices.", "View USB devices", this::showUsb);
        addAction("Sensors",
            "See available motion and environment sensors, then select one to read.",
            "Explore sensors", this::chooseSensor);
        addAction("Location", "Request a current location once. Approximate location is supported.",
            "Get location", this::requestLocation);

        LinearLayout actions = new LinearLayout(this);
        actions.setPadding(0, dp(8), 0, 0);
        Button stop = button("Stop all", true);
        // stopAll leaves the status alone while in the foreground, so the explicit "Stopped" text
        // is set afterwards.
        stop.setOnClickListener(view -> { stopAll(); status.setText("Stopped"); });
        actions.addView(stop, new LinearLayout.LayoutParams(0, dp(50), 1));
        Button permissions = button("Permissions", false);
        permissions.setOnClickListener(view -> {
            // Collectors are stopped before the app details settings screen opens, where the user
            // can change the grants this Activity checks.
            stopAll();
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName())));
        });
        LinearLayout.LayoutParams permissionsParams =
            new LinearLayout.LayoutParams(0, dp(50), 1);
        permissionsParams.leftMargin = dp(10);
        actions.addView(permissions, permissionsParams);
        root.addView(actions);

        use = button("Use in workspace", true);
        // Starts disabled and dimmed; updateUse enables it only once an observation exists and the
        // launching intent set workspaceAvailable.
        use.setEnabled(false);
        use.setAlpha(0.4f);
        use.setOnClickListener(view -> useObservation());
        LinearLayout.LayoutParams useParams =
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50));
        useParams.topMargin = dp(10);
        root.addView(use, useParams);
        // Without the workspaceAvailable extra the Use button can never become enabled, so a note
        // explains where this screen has to be opened from instead.
        if (!getIntent().getBooleanExtra("workspaceAvailable", false)) {
            TextView availability = text("Open Devices from your signed-in workspace to add a reading to its message draft.", 12);
            availability.setPadding(0, dp(8), 0, 0);
            root.addView(availability);
        }
        setContentView(root);
    /* Request insets now so the sticky controls are padded clear of the
     * system bars from the first layout. */
        root.requestApplyInsets();
    }

    /**
     * Builds one grey rounded card with a bold title, a description and a full-width primary
     * button, appended to the scrolling column with 14 dp above it.
     */
    private void addAction(String kind, String detail, String label, Runnable action) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(16), dp(16), dp(16), dp(16));
        card.setBackground(rounded(0xfff6f6f6, 20));
        TextView name = text(kind, 19); name.setTypeface(Typeface.DEFAULT_BOLD);
        card.addView(name);
        TextView description = text(detail, 14);
        description.setPadding(0, dp(6), 0, dp(12));
        card.addView(description);
        Button button = button(label, true);
        button.setOnClickListener(view -> action.run());
        card.addView(button, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(14);
        cards.addView(card, params);
    }

    /**
     * Rounds density × value to whole pixels; at density 2.75, dp(22) is 60.5, which rounds to 61.
     */
    private int dp(int value) {
        return Math.round(getResources().getDisplayMetrics().density * value);
    }

    /**
     * The size goes to setTextSize, which reads it as sp; the line spacing adds 3 dp between
     * wrapped lines.
     */
    private TextView text(String value, int size) {
        TextView view = new TextView(this);
        view.setText(value); view.setTextSize(size); view.setTextColor(0xff181818);
        view.setLineSpacing(dp(3), 1f);
        return view;
    }

    /**
     * The corner radius is given in dp and converted here, so cards and buttons keep the same
     * rounding on every density.
     */
    private GradientDrawable rounded(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color); drawable.setCornerRadius(dp(radius)); return drawable;
    }

    /**
     * Primary buttons are dark with white text, secondary ones light grey with black text;
     * clearing the background tint list stops the theme tint from recolouring the rounded
     * drawable.
     */
    private Button button(String label, boolean primary) {
        Button button = new Button(this);
        button.setText(label); button.setTextSize(15); button.setAllCaps(false);
        button.setMinWidth(0); button.setMinimumWidth(0); button.setPadding(dp(12), 0, dp(12), 0);
        /* Push-button styling instead of Material's pill-shaped controls. */
        button.setStateListAnimator(null); button.setElevation(0);
        button.setBackgroundTintList(null);
        button.setTextColor(primary ? 0xffffffff : 0xff000000);
        /* Ripple feedback drawn over the rounded push-button background. */
        button.setBackground(new RippleDrawable(
            ColorStateList.valueOf(primary ? 0xff555555 : 0xffdddddd),
            rounded(primary ? 0xff171717 : 0xffeeeeee, 14), null));
        return button;
    }

    /**
     * A permission result that arrived while foreground was false parks its action in
     * grantedAction, and this call runs it once the Activity is visible again.
     */
    @Override protected void onResume() {
        super.onResume(); foreground = true; continueGrantedAction();
    }

    /**
     * Clearing foreground before stopAll makes stopAll show the paused message; every collector is
     * torn down whenever the Activity leaves the foreground.
     */
    @Override protected void onPause() {
        foreground = false; stopAll(); super.onPause();
    }

    /**
     * Dropping the pending action means a permission result delivered after this point has nothing
     * to run.
     */
    @Override protected void onDestroy() {
        pendingPermission = null; stopAll(); super.onDestroy();
    }

    /**
     * Common start for each collector: tears down whatever is running, clears rows, device data
     * and the observation so results of two actions never mix, disables Use, scrolls the status
     * into view and returns the new token callbacks must present.
     */
    private long begin(String message) {
        stopAll(); found.clear(); deviceData.clear(); observation = null; updateUse();
        results.setText(""); status.setText(message);
        /* Point the main scroll view at the status instead of resetting it to the top. */
        status.requestRectangleOnScreen(
            new Rect(0, 0, status.getWidth(), status.getHeight()), false);
        return session.start();
    }

    /**
     * Called from begin, timeouts, failures, lifecycle methods and the Stop button. Each step
     * checks its field before acting and nulls it afterwards, and platform exceptions from stop
     * calls are swallowed so one failing step cannot skip the rest. found, deviceData and
     * observation are left intact, so a finished scan's results stay usable.
     */
    private void stopAll() {
        // Removing all messages cancels the 15 s and 30 s timeouts and any callback already posted
        // but not yet run.
        session.stop(); main.removeCallbacksAndMessages(null);
        if (scanner != null && scanCallback != null) {
            try { scanner.stopScan(scanCallback); } catch (RuntimeException ignored) {}
        }
        scanner = null; scanCallback = null;
        if (nsd != null && discovery != null) {
            try { nsd.stopServiceDiscovery(discovery); } catch (RuntimeException ignored) {}
        }
        discovery = null; resolveQueue.clear(); resolving = false;
        // The lock was made non-reference-counted in scanNetwork, so one release frees it.
        if (multicast != null && multicast.isHeld()) {
            try { multicast.release(); } catch (RuntimeException ignored) {}
        }
        multicast = null;
        if (sensors != null && sensorListener != null) sensors.unregisterListener(sensorListener);
        sensorListener = null;
        if (locations != null && locationListener != null) {
            try { locations.removeUpdates(locationListener); } catch (RuntimeException ignored) {}
        }
        locationListener = null;
        // In the foreground the caller sets its own status after this call; only in the background
        // does the paused text appear.
        if (status != null && !foreground) status.setText("Paused — tap an action to start again");
    }

    private boolean granted(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Runs onGrant at once when every listed permission is already held. Otherwise it stops
     * collectors, records purpose and action, and asks for the whole list with request code 1287.
     * Calls made in the background or while a request is outstanding are ignored, so a double tap
     * cannot open two dialogs.
     */
    private void permission(String purpose, String[] permissions, Runnable onGrant) {
        if (!foreground || pendingPermission != null) return;
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!granted(permission)) missing.add(permission);
        }
        if (missing.isEmpty()) {
            onGrant.run();
            return;
        }
        stopAll(); permissionPurpose = purpose; pendingPermission = onGrant;
        permissionRequests++;
        requestPermissions(permissions, 1287);
    }

    /**
     * Takes and clears grantedAction before running it, so the action runs at most once.
     */
    private void continueGrantedAction() {
        if (!foreground || grantedAction == null) return;
        Runnable action = grantedAction; grantedAction = null; action.run();
    }

    /**
     * Takes the parked action, decides whether access is sufficient, then either hands it to
     * continueGrantedAction or shows a denial message.
     */
    @Override public void onRequestPermissionsResult(
        int request, String[] names, int[] results) {
        super.onRequestPermissionsResult(request, names, results);
        if (request != 1287) return;
        Runnable action = pendingPermission; pendingPermission = null;
        // An empty results array, which the platform delivers for an interrupted request, counts
        // as denied; otherwise every requested permission must be granted.
        boolean ok = results.length > 0;
        for (int result : results) ok &= result == PackageManager.PERMISSION_GRANTED;
        // For location the per-result check is replaced: approximate access alone is enough, so
        // granting coarse while declining precise still continues.
        if ("Location".equals(permissionPurpose)) {
            ok = granted(Manifest.permission.ACCESS_COARSE_LOCATION)
                || granted(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (ok) {
            grantedAction = action;
            continueGrantedAction();
        } else {
            // this.results is needed because the parameter named results hides the TextView field.
            status.setText("Access not granted");
            this.results.setText("Try the action again, or open Permissions to allow access in Android settings.");
        }
    }
    /**
     * The permission list depends on the SDK level through
     * DeviceAccessPolicy.bluetoothPermissions; scanBluetooth runs once all of them are held.
     */
    private void requestBluetooth() {
        permission("Nearby Bluetooth devices",
            DeviceAccessPolicy.bluetoothPermissions(Build.VERSION.SDK_INT), this::scanBluetooth);
    }

    /**
     * Checks adapter, radio and, below Android 12, location services before starting a low-power
     * BLE scan that lasts up to 15 seconds. Results post to the main handler, are deduplicated by
     * address and capped at 60 devices, and each one rebuilds the observation. Any
     * RuntimeException from the platform stops everything with a generic message.
     */
    private void scanBluetooth() {
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null) { status.setText("Bluetooth is not available on this device"); return; }
        try {
            if (!adapter.isEnabled()) {
                status.setText("Turn on Bluetooth to discover devices");
                startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                return;
            }
            // Below Android 12 (S), BLE scans return results only with a location provider
            // enabled, so the user is sent to Location settings instead of getting an empty scan.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                LocationManager locationManager =
                    (LocationManager) getSystemService(LOCATION_SERVICE);
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                    !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    status.setText("Android requires Location to scan Bluetooth on this version");
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    return;
                }
            }
            // begin runs only after the pre-checks pass, so a failed check leaves the previous
            // results on screen.
            long token = begin("Scanning Bluetooth · 15 seconds");
            scanner = adapter.getBluetoothLeScanner();
            // stopAll here also invalidates the token just issued, so nothing can act on it.
            if (scanner == null) {
                stopAll(); status.setText("Bluetooth scanning is unavailable"); return;
            }
            scanCallback = new ScanCallback() {
                @Override public void onScanResult(int type, ScanResult result) {
                    main.post(() -> {
                        if (!session.accepts(token)) return;
                        try {
                            String name = result.getDevice().getName();
                            String address = result.getDevice().getAddress();
                            // Once 60 addresses are listed, new ones are dropped but known ones
                            // still update; put on an existing key keeps its LinkedHashMap
                            // position, so a device first seen second stays second while its RSSI
                            // changes.
                            if (found.size() >= 60 && !found.containsKey(address)) return;
                            found.put(address,
                                (name == null ? "Unnamed device" : name) + "\n" + address +
                                    " · " + result.getRssi() + " dBm");
                            try {
                                // "Unnamed device" replaces a null name in both the row and the
                                // JSON, and the sample time is the scan result's own timestamp.
                                deviceData.put(address, new JSONObject()
                                    .put("name", name == null ? "Unnamed device" : name)
                                    .put("address", address)
                                    .put("rssi", result.getRssi()).put("unit", "dBm")
                                    .put("sampleElapsedNanos", result.getTimestampNanos()));
                            } catch (JSONException unreadable) {
                                status.setText("Could not read Bluetooth metadata");
                            }
                            showFound();
                            // Each result rebuilds the whole observation from every device so far,
                            // so tapping Use during the scan sends the current list.
                            captureDevices("bluetooth", "Android Bluetooth LE scan");
                        } catch (SecurityException revoked) {
                            stopAll(); status.setText("Bluetooth permission was revoked");
                        }
                    });
                }
                // Failures are posted like results, so one only stops the scan run that its token
                // belongs to; the platform error code is shown as a number.
                @Override public void onScanFailed(int error) {
                    main.post(() -> {
                        if (session.accepts(token)) {
                            stopAll(); status.setText("Bluetooth scan could not start (" + error + ")");
                        }
                    });
                }
            };
            // A null filter list reports every advertiser; low-power mode trades discovery speed
            // for battery.
            scanner.startScan(null, new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build(), scanCallback);
            // The timeout is tied to this token; if it fires, results stay on screen and only the
            // status summarises whether anything was found.
            main.postDelayed(() -> {
                if (session.accepts(token)) {
                    stopAll(); status.setText(found.isEmpty() ? "No Bluetooth LE devices found" : "Bluetooth scan complete");
                }
            }, 15000);
        } catch (RuntimeException denied) {
            stopAll(); status.setText("Bluetooth is unavailable or access was denied");
        }
    }

    /**
     * Rows appear in insertion order, separated by a blank line.
     */
    private void showFound() {
        results.setText(String.join("\n\n", found.values()));
    }

    /**
     * Returns early until onCreate has created the button; it is enabled only with an observation
     * and a launch intent that allows workspace use.
     */
    private void updateUse() {
        if (use == null) return;
        boolean available = observation != null &&
            getIntent().getBooleanExtra("workspaceAvailable", false);
        use.setEnabled(available); use.setAlpha(available ? 1f : 0.4f);
    }

    /**
     * Wraps the collector's type, source, JSON data and preview text through
     * DeviceObservation.create, then refreshes the Use button.
     */
    private void captured(String type, String source, JSONObject data, String preview) {
        observation = DeviceObservation.create(type, source, data, preview);
        updateUse();
    }

    /**
     * Does nothing while deviceData is empty, keeping any earlier observation; otherwise every
     * entry goes into a "devices" array in insertion order, with the display rows as preview.
     */
    private void captureDevices(String type, String source) {
        if (deviceData.isEmpty()) return;
        try {
            captured(type, source, new JSONObject().put("devices", new JSONArray(deviceData.values())),
                String.join("\n\n", found.values()));
        } catch (JSONException ignored) {
            status.setText("Could not prepare device information");
        }
    }

    /**
     * Repeats the checks from updateUse so a stale click does nothing; the observation is
     * serialized before stopAll, then returned as the "deviceObservation" extra with RESULT_OK
     * before the Activity closes.
     */
    private void useObservation() {
        if (observation == null ||
            !getIntent().getBooleanExtra("workspaceAvailable", false)) return;
        String value = observation.toString();
        stopAll();
        setResult(RESULT_OK, new Intent().putExtra("deviceObservation", value));
        finish();
    }

    /**
     * labels and types are parallel arrays, so the tapped index picks the DNS-SD type: index 1
     * ("MQTT devices") scans "_mqtt._tcp.".
     */
    private void chooseNetwork() {
        String[] labels = {"HTTP devices", "MQTT devices", "HomeKit accessories"};
        String[] types = {"_http._tcp.", "_mqtt._tcp.", "_hap._tcp."};
        new AlertDialog.Builder(this).setTitle("Find a service")
            .setItems(labels, (dialog, index) -> scanNetwork(types[index]))
            .setNegativeButton("Cancel", null).show();
    }

    /**
     * Runs a 15-second DNS-SD discovery for one service type while holding a Wi-Fi multicast lock.
     * Found services are queued and resolved one at a time by resolveNext, and only resolved
     * services with a host and a positive port become rows. Lost services are removed by name and
     * the observation is rebuilt or cleared.
     */
    private void scanNetwork(String type) {
        long token = begin("Finding local services · 15 seconds");
        nsd = (NsdManager) getSystemService(NSD_SERVICE);
        if (nsd == null) { stopAll(); status.setText("Local discovery is unavailable"); return; }
        discovery = new NsdManager.DiscoveryListener() {
            @Override public void onStartDiscoveryFailed(String serviceType, int error) {
                main.post(() -> { if (session.accepts(token)) {
                    stopAll(); status.setText("Local discovery failed (" + error + ")");
                }});
            }
            @Override public void onStopDiscoveryFailed(String serviceType, int error) {}
            @Override public void onDiscoveryStarted(String serviceType) {}
            @Override public void onDiscoveryStopped(String serviceType) {}
            @Override public void onServiceFound(NsdServiceInfo service) {
                main.post(() -> {
                    // Both the row count and the queue are capped at 60; services found beyond
                    // that are dropped.
                    if (session.accepts(token) && found.size() < 60 && resolveQueue.size() < 60) {
                        resolveQueue.add(service); resolveNext(token);
                    }
                });
            }
            @Override public void onServiceLost(NsdServiceInfo service) {
                main.post(() -> {
                    if (session.accepts(token)) {
                        // Rows and data are keyed by service name, so a lost service removes both.
                        found.remove(service.getServiceName());
                        deviceData.remove(service.getServiceName());
                        showFound();
                        // When the last service is lost, the observation is cleared rather than
                        // left describing a vanished device.
                        if (deviceData.isEmpty()) { observation = null; updateUse(); }
                        else captureDevices("network", "Android DNS-SD discovery");
                    }
                });
            }
        };
        try {
            WifiManager wifi = (WifiManager) getApplicationContext()
                .getSystemService(WIFI_SERVICE);
            if (wifi != null) {
                // The lock is acquired before discovery starts so multicast DNS replies reach the
                // app over Wi-Fi.
                multicast = wifi.createMulticastLock("ulemi-device-discovery");
                multicast.setReferenceCounted(false);
                multicast.acquire();
            }
            // A RuntimeException from taking the lock or starting discovery sends control to
            // stopAll, which also releases a lock already held.
            nsd.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, discovery);
        } catch (RuntimeException denied) {
            stopAll(); status.setText("Local discovery is unavailable or access was denied");
            return;
        }
        // Posted only after discovery started; stopAll from any failure path removes it first.
        main.postDelayed(() -> {
            if (session.accepts(token)) {
                stopAll(); status.setText(found.isEmpty() ? "No advertised services found on this network" :
                    "Local discovery complete");
            }
        }, 15000);
    }

    /**
     * Starts resolving the head of the queue unless the token is stale, a resolve is running or
     * the queue is empty. Each non-stale outcome (failure, success or an exception from
     * resolveService) clears resolving and calls resolveNext again, so the queue drains one
     * service at a time. Stale results return at once; stopAll has already reset the flag and
     * queue.
     */
    private void resolveNext(long token) {
        if (!session.accepts(token) || resolving || resolveQueue.isEmpty()) return;
        resolving = true;
        @SuppressWarnings("deprecation")
        NsdServiceInfo service = resolveQueue.remove();
        try {
            nsd.resolveService(service, new NsdManager.ResolveListener() {
                @Override public void onResolveFailed(NsdServiceInfo serviceInfo, int error) {
                    main.post(() -> {
                        if (!session.accepts(token)) return;
                        resolving = false;
                        status.setText("A service could not be resolved (" + error + "); continuing discovery");
                        resolveNext(token);
                    });
                }
                @Override public void onServiceResolved(NsdServiceInfo serviceInfo) {
                    main.post(() -> {
                        if (!session.accepts(token)) return;
                        resolving = false;
                        try {
                            // Services without a host or with port 0 get no row but still move the
                            // queue on.
                            if (serviceInfo.getHost() != null && serviceInfo.getPort() > 0) {
                                String address = serviceInfo.getHost().getHostAddress();
                                JSONObject metadata = new JSONObject();
                                // Each TXT attribute becomes one Base64 string; a key with a null
                                // value is encoded as an empty string, and NO_WRAP keeps it on a
                                // single line.
                                for (Map.Entry<String, byte[]> entry :
                                    serviceInfo.getAttributes().entrySet()) {
                                    /* TXT values are arbitrary bytes, not text;
                                     * keep them lossless as Base64. */
                                    metadata.put(entry.getKey(), Base64.encodeToString(
                                        entry.getValue() == null ? new byte[0] : entry.getValue(),
                                        Base64.NO_WRAP));
                                }
                                // Keyed by service name so a later onServiceLost for that name
                                // removes it; resolving the same name again overwrites its entry
                                // in place.
                                deviceData.put(serviceInfo.getServiceName(), new JSONObject()
                                    .put("name", serviceInfo.getServiceName())
                                    .put("type", serviceInfo.getServiceType())
                                    .put("host", address).put("port", serviceInfo.getPort())
                                    /* One JSON value per TXT key. */
                                    .put("txtBase64", metadata));
                                found.put(serviceInfo.getServiceName(), serviceInfo.getServiceName() + "\n" +
                                    serviceInfo.getServiceType() + " · " + address + ":" +
                                    serviceInfo.getPort());
                                showFound();
                                captureDevices("network", "Android DNS-SD discovery");
                            }
                        } catch (JSONException unreadable) {
                            status.setText("Could not prepare service details");
                        }
                        resolveNext(token);
                    });
                }
            });
        } catch (RuntimeException unavailable) {
            // A failure thrown at once is handled like a reported one, so the next queued service
            // still gets its turn.
            resolving = false; status.setText("Service details unavailable"); resolveNext(token);
        }
    }

    /**
     * Lists each attached device from UsbManager without asking for access, builds the
     * observation, then calls stopAll because nothing stays running; the token from begin is not
     * kept since no callback follows.
     */
    private void showUsb() {
        begin("Attached USB devices");
        UsbManager manager = (UsbManager) getSystemService(USB_SERVICE);
        if (manager == null) { stopAll(); status.setText("USB host is not available"); return; }
        for (UsbDevice device : manager.getDeviceList().values()) {
            // Rows are keyed by device name, with IDs printed as four-digit uppercase hex: vendor
            // 255 and product 16 show as "00FF:0010"; hasPermission only reports an earlier grant.
            found.put(device.getDeviceName(),
                "USB " + String.format(Locale.US, "%04X:%04X", device.getVendorId(), device.getProductId()) +
                    "\n" + device.getInterfaceCount() + " interfaces · " +
                    (manager.hasPermission(device) ? "Access previously granted" : "Not authorized"));
            try {
                JSONArray interfaces = new JSONArray();
                for (int index = 0; index < device.getInterfaceCount(); index++) {
                    UsbInterface usbInterface = device.getInterface(index);
                    interfaces.put(new JSONObject()
                        .put("id", usbInterface.getId())
                        .put("class", usbInterface.getInterfaceClass())
                        .put("subclass", usbInterface.getInterfaceSubclass())
                        .put("protocol", usbInterface.getInterfaceProtocol())
                        .put("endpoints", usbInterface.getEndpointCount()));
                }
                deviceData.put(device.getDeviceName(), new JSONObject()
                    .put("vendorId", device.getVendorId()).put("productId", device.getProductId())
                    .put("interfaces", interfaces).put("authorized", manager.hasPermission(device)));
            } catch (JSONException unreadable) {
                status.setText("Could not prepare USB device details");
            }
        }
        // captureDevices runs before stopAll, which leaves the observation in place; an empty
        // device list gets an explanatory note instead.
        showFound(); captureDevices("usb", "Android USB host inventory"); stopAll();
        if (found.isEmpty()) results.setText("No USB devices attached. This phone may require a USB host adapter.");
    }

    /**
     * Lists every sensor and marks the ones the policy will not read as inventory only; labels are
     * built in sensorList order, so the tapped index maps back to the same Sensor.
     */
    private void chooseSensor() {
        if (sensors == null) { status.setText("Sensors are not available"); return; }
        List<Sensor> sensorList = sensors.getSensorList(Sensor.TYPE_ALL);
        List<String> labels = new ArrayList<>();
        for (Sensor sensor : sensorList) {
            labels.add(sensor.getName() + (DeviceAccessPolicy.canReadSensor(sensor.getType()) ? "" : " · inventory only"));
        }
        if (sensorList.isEmpty()) { status.setText("No sensors are available on this device"); return; }
        new AlertDialog.Builder(this).setTitle("Available sensors")
            .setItems(labels.toArray(new String[0]), (dialog, index) -> readSensor(sensorList.get(index)))
            .setNegativeButton("Cancel", null).show();
    }

    /**
     * For readable types, registers a listener at normal delay and shows at most one event per 200
     * ms, each becoming the new observation; other types only show vendor and type. The listener
     * stays registered until stopAll, so readings keep updating until the user stops, leaves or
     * starts another action.
     */
    private void readSensor(Sensor sensor) {
        long token = begin(sensor.getName());
        if (!DeviceAccessPolicy.canReadSensor(sensor.getType())) {
            stopAll();
            results.setText(sensor.getVendor() + "\n" + sensor.getStringType() +
                "\nThis sensor is listed only. No health, activity or private sensor access is requested.");
            return;
        }
        results.setText("Waiting for a sensor reading…"); lastSensorUpdate = 0;
        sensorListener = new SensorEventListener() {
            @Override public void onSensorChanged(SensorEvent event) {
                if (!session.accepts(token)) return;
                // Throttle: with the last update at 1000 ms, an event at 1100 ms is dropped (100 <
                // 200) and one at 1250 ms is shown and becomes the new reference.
                if (SystemClock.elapsedRealtime() - lastSensorUpdate < 200) return;
                lastSensorUpdate = SystemClock.elapsedRealtime();
                StringBuilder values = new StringBuilder();
                // The on-screen text rounds each component to three decimals, while the preview
                // below uses full Double.toString precision.
                for (int i = 0; i < event.values.length; i++) {
                    values.append(i == 0 ? "" : "\n").append("Component ").append(i + 1)
                        .append(": ").append(String.format(Locale.US, "%.3f", event.values[i]));
                }
                results.setText(values + "\n" + DeviceAccessPolicy.unit(sensor.getType()) +
                    "\nAccuracy: " + event.accuracy +
                    "\nUpdated " + new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()) +
                    " · not saved or uploaded");
                try {
                    JSONArray observed = new JSONArray();
                    for (float value : event.values) observed.put(value);
                    JSONObject data = new JSONObject()
                        .put("sensorType", sensor.getType())
                        .put("sensorStringType", sensor.getStringType())
                        .put("vendor", sensor.getVendor()).put("values", observed)
                        .put("unit", DeviceAccessPolicy.unit(sensor.getType()))
                        .put("accuracy", event.accuracy)
                        .put("sampleElapsedNanos", event.timestamp);
                    // Converts the event's elapsed-realtime timestamp to wall time by subtracting
                    // its age from the current clock: with the clock at 10,000 ms, elapsed now
                    // 5,000,000,000 ns and the event at 4,800,000,000 ns, the age is 200 ms and
                    // the sample time 9,800 ms; a negative age is clamped to zero.
                    long sampleUnix = System.currentTimeMillis() -
                        TimeUnit.NANOSECONDS.toMillis(Math.max(
                            0, SystemClock.elapsedRealtimeNanos() - event.timestamp));
                    data.put("sampleTimeUnixMillis", sampleUnix);
                    StringBuilder preview = new StringBuilder();
                    for (int i = 0; i < event.values.length; i++) {
                        preview.append(i == 0 ? "" : "\n").append("Component ").append(i + 1)
                            .append(": ").append(Double.toString(event.values[i]));
                    }
                    captured("sensor", "Android sensor: " + sensor.getName(), data,
                        preview + "\nUnit: " + DeviceAccessPolicy.unit(sensor.getType()) +
                            "\nSample time: " + DeviceObservation.timestamp(sampleUnix) +
                            "\nAccuracy: " + event.accuracy);
                } catch (JSONException invalid) {
                    status.setText("Sensor returned an invalid value");
                }
            }
            @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}
        };
        try {
            // registerListener returns false when the sensor cannot deliver events; stopAll then
            // drops the listener and the session.
            if (!sensors.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL)) {
                stopAll(); status.setText("This sensor cannot provide a live reading");
            }
        } catch (RuntimeException denied) {
            stopAll(); status.setText("Sensor access is unavailable");
        }
    }

    /**
     * Permissions come from DeviceAccessPolicy.locationPermissions; the "Location" purpose lets
     * coarse access alone satisfy the request.
     */
    private void requestLocation() {
        permission("Location", DeviceAccessPolicy.locationPermissions(), this::readLocation);
    }

    /**
     * Waits up to 30 seconds for a current position from one provider, with updates requested
     * every second on the main looper. The first one that DeviceAccessPolicy.freshLocation accepts
     * stops everything, so only one reading is shown and captured; rejected ones leave the
     * listener waiting.
     */
    private void readLocation() {
        long token = begin("Waiting for current location · up to 30 seconds");
        locations = (LocationManager) getSystemService(LOCATION_SERVICE);
        locationListener = new LocationListener() {
            @Override public void onLocationChanged(Location location) {
                if (!session.accepts(token)) return;
                if (!DeviceAccessPolicy.freshLocation(
                    SystemClock.elapsedRealtimeNanos(),
                    location.getElapsedRealtimeNanos(), location.hasAccuracy(),
                    location.getAccuracy())) return;
                // stopAll runs before the result is shown, removing the updates and the 30-second
                // timeout so no later update can replace this reading.
                stopAll(); status.setText("Current location");
                // The Precise or Approximate label reflects whether fine location is granted at
                // display time, not which provider was used.
                results.setText(String.format(Locale.US,
                    "%.5f, %.5f\nAccuracy ±%.0f m\n%s location · not saved or uploaded",
                    location.getLatitude(), location.getLongitude(), location.getAccuracy(),
                    granted(Manifest.permission.ACCESS_FINE_LOCATION) ? "Precise" : "Approximate"));
                try {
                    captured("location", "Android " + location.getProvider() + " location", new JSONObject()
                        .put("latitude", location.getLatitude())
                        .put("longitude", location.getLongitude())
                        .put("coordinateUnit", "degrees")
                        .put("accuracyMeters", location.getAccuracy())
                        .put("fixTimeUnixMillis", location.getTime())
                        .put("sampleElapsedNanos", location.getElapsedRealtimeNanos()),
                        "Latitude: " + Double.toString(location.getLatitude()) +
                            " degrees\nLongitude: " + Double.toString(location.getLongitude()) +
                            " degrees\nAccuracy: " + Float.toString(location.getAccuracy()) +
                            " m\nFix time: " + DeviceObservation.timestamp(location.getTime()) +
                            (granted(Manifest.permission.ACCESS_FINE_LOCATION) ?
                                "\nPrecise location" : "\nApproximate location"));
                } catch (JSONException invalid) {
                    status.setText("Location returned invalid coordinates");
                }
            }
            @Override public void onProviderEnabled(String provider) {}
            @Override public void onProviderDisabled(String provider) {}
            @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
        };
        try {
            String provider = null;
            // The network provider is tried first; GPS is used only when fine permission is held,
            // since coarse access alone does not allow that provider.
            if (locations.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                provider = LocationManager.NETWORK_PROVIDER;
            } else if (granted(Manifest.permission.ACCESS_FINE_LOCATION) &&
                locations.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                provider = LocationManager.GPS_PROVIDER;
            }
            if (provider == null) {
                stopAll(); status.setText("Turn on Location, then try again");
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                return;
            }
            // Minimum interval 1000 ms and distance 0, so any new position is delivered; callbacks
            // run on the main looper, which is why the listener checks the token without posting
            // to the handler.
            locations.requestLocationUpdates(provider, 1000, 0, locationListener, Looper.getMainLooper());
            // Cancelled by stopAll as soon as a reading is accepted; if it fires, the token is
            // still current and the user is told nothing arrived.
            main.postDelayed(() -> {
                if (session.accepts(token)) {
                    stopAll(); status.setText("No current location received. Try again outdoors or check Location settings.");
                }
            }, 30000);
        } catch (RuntimeException denied) {
            stopAll(); status.setText("Location is unavailable or access was denied");
        }
    }
}
