/*
 * Opens one image document chosen in the system picker and shows it fitted to the screen. A
 * cancelled pick or an image that cannot be decoded leaves a message and the pick button.
 */
package com.oblavo.liveui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;

/**
 * On first creation onCreate lays out the image, a message line and a pick button, then opens the
 * picker at once. Picking again replaces the result. onActivityResult reads the chosen document
 * through the content resolver and decodes it on the main thread. A decoded bitmap replaces the
 * image and clears the message; otherwise the previous image is cleared too, so a failed pick
 * never leaves an older picture beside the error.
 */
public final class ImageViewerActivity extends Activity {
    /**
     * Request code checked in onActivityResult; results for any other code are ignored.
     */
    private static final int PICK_IMAGE = 43;
    private ImageView image;
    private TextView message;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackgroundColor(0xfffafaf8);
        root.setFitsSystemWindows(true);
        // 16 dp in pixels; at a density of 2.75 this is round(44.0) = 44 px.
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setContentDescription("Opened image");
        // Height 0 with weight 1 gives the image all the height left after the message and button.
        root.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        message = new TextView(this);
        message.setTextColor(0xff171717);
        message.setGravity(Gravity.CENTER);
        message.setPadding(0, pad, 0, pad);
        root.addView(message, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Button pick = NativeStyle.button(this, "Choose image", true);
        pick.setOnClickListener(view -> pick());
        root.addView(pick, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        // State is null only on the first creation, so recreating the activity, for example after
        // rotation, does not open a second picker.
        if (state == null) pick();
    }

    private void pick() {
        try {
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), PICK_IMAGE);
        } catch (ActivityNotFoundException ex) {
            message.setText("No file picker is available.");
        }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != PICK_IMAGE) return;
        // Covers a cancelled picker as well as a result without a document Uri.
        if (result != RESULT_OK || data == null || data.getData() == null) {
            message.setText("No image was picked.");
            return;
        }
        Bitmap bitmap = null;
        // openInputStream may return null, and the try-with-resources block closes the stream once
        // decoding ends.
        try (InputStream input = getContentResolver().openInputStream(data.getData())) {
            if (input != null) bitmap = BitmapFactory.decodeStream(input);
        } catch (Exception ignored) {}
        if (bitmap == null) {
            image.setImageDrawable(null);
            message.setText("This image could not be opened.");
            return;
        }
        image.setImageBitmap(bitmap);
        // Clears an error left by an earlier pick.
        message.setText("");
    }
}
