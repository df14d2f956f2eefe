/*
 * Runs WebView camera, microphone and geolocation requests, plus caller-supplied capture actions,
 * through one queue so that at most one is active. The Trusted check is applied to an origin on
 * entry, again when it is dequeued, and again after the system dialog; a failed check denies the
 * entry. pump() takes the next entry and runs its capture action, grants it at once if the
 * permissions are held, or asks Android for the missing ones. The activity must forward permission
 * results to result(), and capture owners must call finishCapture().
 */
package com.oblavo.liveui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.widget.Toast;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

final class WebCapabilityPermissions {
    /**
     * Passed to requestPermissions; result() ignores any other code.
     */
    static final int REQUEST = 1401;
    private final Activity activity;
    private final Trusted trusted;
    /**
     * While this reports true, pump() leaves entries queued, and resume() retries them later.
     */
    private final BooleanSupplier externalBusy;
    private final ArrayDeque<Entry> queue = new ArrayDeque<>();
    /**
     * The active entry. While it is non-null pump() starts nothing; it is cleared on grant, on
     * deny or by finishCapture.
     */
    private Entry current;
    /**
     * True from requestPermissions until the matching result() call.
     */
    private boolean systemPending;
    private AlertDialog denial;
    /**
     * Set during cancel() so that deny callbacks which re-enter enqueue or pump cannot add or
     * start entries mid-clear.
     */
    private boolean clearing;

    interface Trusted {
        boolean check(String origin);
    }

    WebCapabilityPermissions(Activity activity, Trusted trusted, BooleanSupplier externalBusy) {
        this.activity = activity;
        this.trusted = trusted;
        this.externalBusy = externalBusy;
    }

    WebCapabilityPermissions(Activity activity, Trusted trusted) {
        this(activity, trusted, () -> false);
    }

    /**
     * pump() otherwise runs only on new entries or completions, so this restarts a queue that was
     * held back.
     */
    void resume() {
        pump();
    }

    /**
     * A single unsupported resource makes the whole result null, so the request is denied
     * outright. Duplicates collapse: video, audio, video yields CAMERA, RECORD_AUDIO.
     */
    static String[] androidPermissions(String[] resources) {
        if (resources == null || resources.length == 0) return null;
        ArrayList<String> values = new ArrayList<>();
        for (String resource : resources) {
            String permission;
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) permission =
                    Manifest.permission.CAMERA;
            else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) permission =
                    Manifest.permission.RECORD_AUDIO;
            else return null;
            if (!values.contains(permission)) values.add(permission);
        }
        return values.toArray(new String[0]);
    }

    boolean busy() {
        return systemPending || current != null || !queue.isEmpty();
    }

    void media(PermissionRequest request) {
        String[] permissions = androidPermissions(request.getResources());
        if (permissions == null || !trusted.check(request.getOrigin().toString())) {
            request.deny();
            return;
        }
        Entry entry = new Entry();
        entry.media = request;
        entry.origin = request.getOrigin().toString();
        entry.permissions = permissions;
        // A copy, so the later grant passes exactly the resources that were checked here.
        entry.resources = request.getResources().clone();
        enqueue(entry);
    }

    void location(String origin, GeolocationPermissions.Callback callback) {
        if (!trusted.check(origin)) {
            callback.invoke(origin, false, false);
            return;
        }
        Entry entry = new Entry();
        entry.location = callback;
        entry.origin = origin;
        // Both are requested, but allowed() accepts either one.
        entry.permissions =
                new String[] {
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
                };
        enqueue(entry);
    }

    /**
     * A capture entry needs no permissions. pump() runs perform and keeps the entry current until
     * finishCapture(); cancel runs only if the entry is denied.
     */
    void capture(String origin, Runnable perform, Runnable cancel) {
        Entry entry = new Entry();
        entry.origin = origin;
        entry.capture = perform;
        entry.cancel = cancel;
        enqueue(entry);
    }

    void finishCapture() {
        // Only a capture entry is cleared, so a stray call during a permission request does
        // nothing.
        if (current != null && current.capture != null) {
            current = null;
            pump();
        }
    }

    private void enqueue(Entry entry) {
        // Beyond four waiting entries, new ones are denied immediately instead of queued.
        if (clearing || queue.size() >= 4 || !trusted.check(entry.origin)) entry.deny();
        else {
            queue.add(entry);
            pump();
        }
    }

    private void pump() {
        // Any of these conditions leaves the queue untouched until a later completion, result() or
        // resume().
        if (clearing
                || systemPending
                || current != null
                || externalBusy.getAsBoolean()
                || activity.isFinishing()
                || activity.isDestroyed()) return;
        while (!queue.isEmpty()) {
            Entry entry = queue.remove();
            // Trust is rechecked because it may change while the entry waits.
            if (!trusted.check(entry.origin)) {
                entry.deny();
                continue;
            }
            current = entry;
            if (entry.capture != null) {
                // current stays set, so the queue is blocked until finishCapture() or a cancel.
                entry.capture.run();
                return;
            }
            if (allowed(entry)) {
                complete();
                return;
            }
            ArrayList<String> missing = new ArrayList<>();
            for (String permission : entry.permissions) if (!granted(permission))
                missing.add(permission);
            // Set before the request so that a nested pump() cannot start a second entry.
            systemPending = true;
            activity.requestPermissions(missing.toArray(new String[0]), REQUEST);
            return;
        }
    }

    private boolean allowed(Entry entry) {
        // For location, coarse alone is enough; media needs every mapped permission.
        if (entry.location != null)
            return granted(Manifest.permission.ACCESS_COARSE_LOCATION)
                    || granted(Manifest.permission.ACCESS_FINE_LOCATION);
        for (String permission : entry.permissions) if (!granted(permission)) return false;
        return true;
    }

    private boolean granted(String permission) {
        return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    void result(int requestCode) {
        if (requestCode != REQUEST) return;
        // Cleared first, so the pump() calls below can proceed.
        systemPending = false;
        // A cancel during the dialog already cleared the entry; just move on.
        if (current == null) {
            pump();
            return;
        }
        if (!trusted.check(current.origin)) {
            Entry denied = current;
            current = null;
            denied.deny();
            pump();
            return;
        }
        if (allowed(current)) complete();
        else {
            Entry denied = current;
            current = null;
            denied.deny();
            // The dialog is not built on a finishing or destroyed activity, but the queue still
            // advances.
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                denial =
                        new AlertDialog.Builder(activity)
                                .setTitle("Permission not enabled")
                                .setMessage(
                                        "Try this feature again to allow access, or enable its permission in Android Settings.")
                                .setNegativeButton("Close", null)
                                .setPositiveButton("Open Settings", (dialog, which) -> settings())
                                .create();
                denial.show();
            }
            pump();
        }
    }

    /**
     * current is cleared before grant or invoke, so callbacks that enqueue see no active entry.
     */
    private void complete() {
        Entry entry = current;
        current = null;
        if (entry.media != null) entry.media.grant(entry.resources);
        if (entry.location != null) entry.location.invoke(entry.origin, true, false);
        pump();
    }

    void canceled(PermissionRequest request) {
        queue.removeIf(
                entry -> {
                    // Matched by identity, so only this exact request object is denied.
                    if (entry.media == request) {
                        entry.deny();
                        return true;
                    }
                    return false;
                });
        if (current != null && current.media == request) {
            Entry entry = current;
            current = null;
            entry.deny();
            pump();
        }
    }

    /**
     * Denies every pending location entry, whatever its origin.
     */
    void cancelLocation() {
        queue.removeIf(
                entry -> {
                    if (entry.location != null) {
                        entry.deny();
                        return true;
                    }
                    return false;
                });
        if (current != null && current.location != null) {
            Entry entry = current;
            current = null;
            entry.deny();
            pump();
        }
    }

    void cancel() {
        // No pump() follows, so the queue stays empty after the deny callbacks finish.
        clearing = true;
        if (denial != null) {
            denial.dismiss();
            denial = null;
        }
        Entry item = current;
        current = null;
        if (item != null) item.deny();
        while (!queue.isEmpty()) queue.remove().deny();
        clearing = false;
    }

    /**
     * If no settings screen resolves, a toast gives manual directions instead.
     */
    void settings() {
        try {
            activity.startActivity(
                    new Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + activity.getPackageName())));
        } catch (ActivityNotFoundException error) {
            Toast.makeText(
                            activity,
                            "Open Android Settings, then Apps > Ulemi > Permissions.",
                            Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Each constructing path sets only one of media, location or capture, plus origin.
     */
    private static final class Entry {
        PermissionRequest media;
        GeolocationPermissions.Callback location;
        String origin;
        String[] resources;
        String[] permissions;
        Runnable capture;
        Runnable cancel;

        /**
         * Each kind is answered with refusal: a media deny, a location invoke with false, or the
         * capture's cancel runnable.
         */
        void deny() {
            if (media != null) media.deny();
            if (location != null) location.invoke(origin, false, false);
            if (cancel != null) cancel.run();
        }
    }
}
