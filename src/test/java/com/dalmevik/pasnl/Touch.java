package com.dalmevik.pasnl;

import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/** A finger on the screen in a test: the slide that slides a redeem slider to its end, and a drag. */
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

    /** A finger drags the view by dy in steps, then rests before it lifts (no fling). */
    public static void drag(View view, int dy) {
        long down = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f - dy / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * step, MotionEvent.ACTION_MOVE, x, y + dy * step / 10f, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 10, 0));
    }
}
