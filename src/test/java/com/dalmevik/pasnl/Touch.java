package com.dalmevik.pasnl;

import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/** A finger on the screen in a test: the slide that slides a redeem slider to its end. */
public final class Touch {

    private Touch() {
    }

    /** Slides from the slider's right end leftwards past its left edge, then draws the next frame. */
    public static void slide(View slider) {
        float x = slider.getWidth() - 5;
        touch(slider, MotionEvent.ACTION_DOWN, x);
        for (; x > -40; x -= 20) {
            touch(slider, MotionEvent.ACTION_MOVE, x);
        }
        slider.draw(new Canvas()); // the next frame
    }

    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 10, 0));
    }
}
