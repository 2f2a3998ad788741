package com.dalmevik.pasnl;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

import com.dalmevik.pasnl.services.CardService;
import com.dalmevik.pasnl.services.CardService_;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** Waits in a test for work on other threads: the main looper runs while the condition is checked, for up to 60 s. */
public final class Await {

    private Await() {
    }

    public static void await(BooleanSupplier done) {
        boolean met = false; // the value that ended the loop: a worker may post to the main thread after it
        for (long end = System.nanoTime() + 60_000_000_000L; !(met = done.getAsBoolean()) && System.nanoTime() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue(met);
    }

    /**
     * As await, while the app's clock moves on too: 10 s at most, as on a fast machine (a scanner gives up after 20 s);
     * then runs what is due.
     */
    public static void awaitInAppTime(BooleanSupplier done) {
        long end = System.nanoTime() + 60_000_000_000L;
        boolean met = false;
        for (int i = 0; !(met = done.getAsBoolean()) && System.nanoTime() < end; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(i < 200 ? 50 : 0));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(met);
    }

    /** Runs the card service's commands to their end, as it does them on its own thread; a null service is created first. */
    public static ServiceController<CardService_> cardService(ServiceController<CardService_> service, Intent... commands) {
        if (service == null) {
            service = Robolectric.buildService(CardService_.class).create();
        }
        for (Intent command : commands) {
            service.withIntent(command).startCommand(0, 1);
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(CardService.class.getCanonicalName())) {
                shadowOf(((HandlerThread) thread).getLooper()).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /** The screen's work is done: nothing is due on the main thread and none of its loaders waits for its data. */
    public static boolean settled(FragmentActivity screen) {
        return shadowOf(Looper.getMainLooper()).isIdle() && !LoaderManager.getInstance(screen).hasRunningLoaders();
    }
}
