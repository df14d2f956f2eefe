/*
 * Turns a file-picker result into content URIs, from the multi-select ClipData when present, else
 * the single data URI. It returns null if the result is not OK or any URI fails ConnectionPolicy's
 * upload check.
 */
package com.oblavo.liveui;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

final class UploadSelection {
    static Uri[] parse(int code, Intent data) {
        if (code != Activity.RESULT_OK || data == null) return null;
        ClipData clip = data.getClipData();
        if (clip != null) {
            int count = clip.getItemCount();
            // An empty or over-32 selection yields null, never a partial array.
            if (count < 1 || count > 32) return null;
            Uri[] values = new Uri[count];
            for (int index = 0; index < count; index++) if
            (!valid(values[index] = clip.getItemAt(index).getUri())) return null;
            return values;
        }
        return valid(data.getData()) ? new Uri[] {data.getData()} : null;
    }

    private static boolean valid(Uri value) {
        return value != null && ConnectionPolicy.isContentUpload(value.toString());
    }
}
