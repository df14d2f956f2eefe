/*
 * Robolectric tests for two screens, run against the activities as Robolectric builds and sets
 * them up. The image viewer test answers the same picker request three times (cancelled, a file
 * that does not exist, then a real PNG), checking after each answer for the message or the shown
 * drawable. The assistant test checks the idle screen with no model: a download offer, a disabled
 * Ask control and no update block.
 */
package com.oblavo.liveui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Test public void imageViewerShowsPickedImageAndExplainsFailures() throws Exception {
        ImageViewerActivity activity = Robolectric.buildActivity(ImageViewerActivity.class).setup().get();
        // Setting up the viewer starts the picker at once, and each later result is delivered as
        // the answer to this same request.
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertNotNull(MainActivityTest.find(activity.getWindow().getDecorView(), "No image was picked."));
        // The file is never written, so opening its URI fails.
        File missing = new File(activity.getCacheDir(), "missing.png");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(missing)));
        assertNotNull(MainActivityTest.find(activity.getWindow().getDecorView(), "This image could not be opened."));
        File image = new File(activity.getCacheDir(), "image.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A real 4×4 PNG, so decoding it succeeds and the view gets a drawable.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // Depends on the layout: the content root's first child is a group whose first child is
        // the ImageView, so layout changes break these casts.
        ImageView shown = (ImageView) ((android.view.ViewGroup) ((android.view.ViewGroup)
            activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertNotNull(shown.getDrawable());
    }

    @Test public void offlineAssistantOffersDownloadAndDoesNotBlockUpdatesWhenIdle() {
        LocalAssistantActivity activity = Robolectric.buildActivity(LocalAssistantActivity.class).setup().get();
        android.view.View root = activity.getWindow().getDecorView();
        assertNotNull(MainActivityTest.find(root, "Download model"));
        assertFalse(MainActivityTest.find(root, "Ask").isEnabled());
        // Checked through a static method, so an idle assistant leaves app updates free to run.
        assertFalse(LocalAssistantActivity.isUpdateBlocked());
    }
}
