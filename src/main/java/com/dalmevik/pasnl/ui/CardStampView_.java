/*
 * Subclass of CardStampView that wires in the AndroidAnnotations runtime. The static build method
 * lets code create the view and still get the one-time view-changed notification that XML
 * inflation triggers through onFinishInflate.
 */
package com.dalmevik.pasnl.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CardStampView_ extends CardStampView implements HasViews {

    /**
     * Makes the notification fire once, even when build and the framework both call
     * onFinishInflate.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public CardStampView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public static CardStampView build(Context context, AttributeSet attrs) {
        CardStampView_ instance = new CardStampView_(context, attrs);
        // The view is not inflated here, so onFinishInflate is called by hand.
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

}
