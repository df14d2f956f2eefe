/*
 * The app's button look: primary buttons are black with white text, secondary ones white with
 * black text and a grey outline. Pressed and disabled states get their own fill, so each state
 * can be told apart while the text stays readable.
 */
package com.oblavo.liveui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.Button;

final class NativeStyle {
    private NativeStyle() {}

    static Button button(Context context, String label, boolean primary) {
        float density = context.getResources().getDisplayMetrics().density;
        Button button = new Button(context);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(16);
        button.setStateListAnimator(null);
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[] {-android.R.attr.state_enabled},
            shape(primary ? 0xff8a8a8a : 0xfff0f0f0, 0xffdddddd, density));
        background.addState(new int[] {android.R.attr.state_pressed},
            shape(primary ? 0xff3d3d3d : 0xffe4e4e4, 0xffbbbbbb, density));
        background.addState(new int[0], shape(primary ? 0xff000000 : 0xffffffff, 0xffcccccc, density));
        button.setBackground(background);
        button.setTextColor(new ColorStateList(
            new int[][] {{-android.R.attr.state_enabled}, {}},
            primary ? new int[] {0xffffffff, 0xffffffff} : new int[] {0xff555555, 0xff171717}));
        return button;
    }

    private static GradientDrawable shape(int fill, int stroke, float density) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(16 * density);
        drawable.setStroke(Math.round(density), stroke);
        return drawable;
    }
}
