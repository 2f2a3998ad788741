/*
 * Subclass of BarcodeView that wires in the AndroidAnnotations runtime. It reroutes
 * loadBitmapInBackground to the library's background executor, and showBitmap and
 * showErrorDrawable to its UI thread executor, each calling the parent method inside a task. The
 * static build methods give code-created instances the same one-time view-changed notification
 * that XML inflation triggers.
 */
package com.dalmevik.pasnl.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class BarcodeView_
    extends BarcodeView
    implements HasViews
{

    /**
     * Makes the notification fire once, even when build and the framework both call
     * onFinishInflate.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public BarcodeView_(Context context) {
        super(context);
        init_();
    }

    public BarcodeView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public BarcodeView_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    /**
     * Views created in code are not inflated, so onFinishInflate is called here by hand.
     */
    public static BarcodeView build(Context context) {
        BarcodeView_ instance = new BarcodeView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Swaps in this view's notifier and restores the previous one at once. Nothing registers
        // in between, so the global notifier ends up unchanged.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * The cast is unchecked, so asking for the wrong type fails with ClassCastException where the
     * result is assigned.
     */
    public <T extends View> T internalFindViewById(int id) {
        View view = findViewById(id);
        return ((T) view);
    }

    public static BarcodeView build(Context context, AttributeSet attrs) {
        BarcodeView_ instance = new BarcodeView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static BarcodeView build(Context context, AttributeSet attrs, int defStyleRes) {
        BarcodeView_ instance = new BarcodeView_(context, attrs, defStyleRes);
        instance.onFinishInflate();
        return instance;
    }

    protected void showErrorDrawable() {
        // Posts the parent method to the main thread with no delay, so callers on the background
        // task can touch views.
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                BarcodeView_.super.showErrorDrawable();
            }

        }
        , 0);
    }

    protected void showBitmap(final Bitmap b) {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                BarcodeView_.super.showBitmap(b);
            }

        }
        , 0);
    }

    protected void loadBitmapInBackground() {
        // Empty id and serial strings with zero delay put the task on the default executor without
        // grouping.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            public void execute() {
                try {
                    BarcodeView_.super.loadBitmapInBackground();
                } catch (Throwable e) {
                    // The parent already catches Exception, so only Errors reach this line. They
                    // are handed to the process default handler.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

}
