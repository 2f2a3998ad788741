package com.dalmevik.pasnl;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

import java.util.function.BooleanSupplier;

/** Waits in a test for work on other threads: the main looper runs while the condition is checked, for up to 60 s. */
public final class Await {

    private Await() {
    }

    public static void await(BooleanSupplier done) {
        for (long end = System.nanoTime() + 60_000_000_000L; !done.getAsBoolean() && System.nanoTime() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    /** The screen's work is done: nothing is due on the main thread and none of its loaders waits for its data. */
    public static boolean settled(FragmentActivity screen) {
        return shadowOf(Looper.getMainLooper()).isIdle() && !LoaderManager.getInstance(screen).hasRunningLoaders();
    }
}
