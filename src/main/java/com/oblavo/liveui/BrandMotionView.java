/*
 * The app mark drawn in code: a dark rounded square holding a white dot that pulses while the view
 * is active. Motion starts when the view is attached and stops on setActive(false), on detach, or
 * when system animations are off.
 */
package com.oblavo.liveui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

final class BrandMotionView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ValueAnimator pulse = ValueAnimator.ofFloat(0f, 1f);
    private boolean active = true;

    BrandMotionView(Context context) {
        super(context);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        pulse.setDuration(1200);
        pulse.setRepeatCount(ValueAnimator.INFINITE);
        pulse.setRepeatMode(ValueAnimator.REVERSE);
        pulse.addUpdateListener(animation -> invalidate());
    }

    void setActive(boolean value) {
        active = value;
        if (active && isAttachedToWindow() && ValueAnimator.areAnimatorsEnabled()) {
            if (!pulse.isStarted()) pulse.start();
        } else pulse.cancel();
        invalidate();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setActive(active);
    }

    @Override protected void onDetachedFromWindow() {
        pulse.cancel();
        super.onDetachedFromWindow();
    }

    @Override protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2f, top = (getHeight() - size) / 2f;
        paint.setColor(0xff171717);
        canvas.drawRoundRect(left, top, left + size, top + size, size * 0.22f, size * 0.22f, paint);
        float phase = pulse.isRunning() ? (Float) pulse.getAnimatedValue() : 0f;
        paint.setColor(0xffffffff);
        canvas.drawCircle(left + size / 2f, top + size / 2f, size * (0.18f + 0.06f * phase), paint);
    }
}
