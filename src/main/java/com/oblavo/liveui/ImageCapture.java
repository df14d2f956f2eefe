/*
 * Takes one photo for a capture-enabled image chooser. start asks for the CAMERA permission when it
 * is missing, then opens the camera app with a cache file shared through the app's FileProvider.
 * The content Uri of that file reaches done when a photo was written, and null when the user
 * cancelled; fallback runs instead when the permission is refused or no camera app can be opened.
 * MainActivity forwards every activity and permission result here; other request codes are
 * ignored.
 */
package com.oblavo.liveui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.function.Consumer;

final class ImageCapture {
    static final int REQUEST = 1402;
    static final int PERMISSION = 1403;
    private static final String AUTHORITY = "com.example.liveui.files";
    private final Activity activity;
    private Consumer<Uri> done;
    private Runnable fallback;
    private File file;
    private Uri uri;

    ImageCapture(Activity activity) {
        this.activity = activity;
    }

    /**
     * A chooser whose accept types are all images, such as "image/*" or "image/jpeg".
     */
    static boolean imageOnly(String[] types) {
        if (types == null || types.length == 0) return false;
        for (String type : types) {
            if (type == null || !type.trim().toLowerCase(java.util.Locale.ROOT).startsWith("image/")) return false;
        }
        return true;
    }

    boolean busy() {
        return done != null;
    }

    void start(Consumer<Uri> done, Runnable fallback) {
        cancel();
        this.done = done;
        this.fallback = fallback;
        if (activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) launch();
        else activity.requestPermissions(new String[] {Manifest.permission.CAMERA}, PERMISSION);
    }

    private void launch() {
        try {
            file = File.createTempFile("ulemi-capture-", ".jpg", activity.getCacheDir());
            uri = FileProvider.getUriForFile(activity, AUTHORITY, file);
            activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION),
                REQUEST);
        } catch (java.io.IOException | RuntimeException ex) {
            fallBack();
        }
    }

    private void fallBack() {
        Runnable next = fallback;
        cancel();
        if (next != null) next.run();
    }

    void permissions(int requestCode) {
        if (requestCode != PERMISSION || done == null) return;
        if (activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) launch();
        else fallBack();
    }

    void result(int requestCode, int resultCode) {
        if (requestCode != REQUEST || done == null) return;
        Consumer<Uri> callback = done;
        Uri photo = resultCode == Activity.RESULT_OK && file != null && file.length() > 0 ? uri : null;
        if (photo == null && file != null) file.delete();
        file = null;
        clear();
        callback.accept(photo);
    }

    /**
     * Drops a pending capture without answering it; the caller answers its own chooser.
     */
    void cancel() {
        if (file != null) file.delete();
        file = null;
        clear();
    }

    private void clear() {
        done = null;
        fallback = null;
        uri = null;
    }
}
