/*
 * Runtime wiring for BarcodeBoostActivity: onCreate swaps in its own OnViewChangedNotifier,
 * creates the preferences helper and API client, runs the base onCreate, restores the old notifier
 * and loads the barcode-boost layout. Loading a layout notifies this object, which binds the
 * checkbox and done button, routes done clicks to onDoneClicked and then calls onAfterViews.
 * UI-facing methods are re-dispatched to the UI thread, the profile-opening method to a background
 * executor, and the nested IntentBuilder_ starts this subclass.
 */
package com.dalmevik.pasnl.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.core.app.ActivityCompat;

import com.dalmevik.pasnl.Prefs_;
import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.api.ApiClient_;
import com.dalmevik.pasnl.api.Card;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class BarcodeBoostActivity_ extends BarcodeBoostActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Holds the listener registered by init_; each setContentView call fires it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration in init_ goes to whichever notifier is current, which is why this swap
        // comes before it.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Restored before the layout loads, so objects created afterwards register with the
        // previous notifier rather than this one.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // View binding happens here, after the base onCreate has returned.
        setContentView(R.layout.activity_barcode_boost);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null for an id missing from the current content view; the casts below pass that
        // null through.
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        mPrefs = new Prefs_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mApi = new ApiClient_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
        super.setContentView(view, layoutParams);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Both lookups may yield null; only the button is checked, and onDoneClicked reads
        // cbVisibility, so the layout must contain cb_visibility for done clicks to work.
        cbVisibility = ((CheckBox) hasViews.internalFindViewById(R.id.cb_visibility));
        btDone = ((Button) hasViews.internalFindViewById(R.id.bt_done));
        if (btDone!= null) {
            btDone.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    onDoneClicked();
                }

            }
            );
        }
        // Runs on every setContentView, so onAfterViews can run more than once per instance.
        onAfterViews();
    }

    @Override
    public void setBusy(final boolean busy) {
        // Any thread may call this; the base setBusy is executed on the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                BarcodeBoostActivity_.super.setBusy(busy);
            }

        }
        , 0);
    }

    @Override
    public void showConnectionDialog(final int titleRes, final int messRes) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                BarcodeBoostActivity_.super.showConnectionDialog(titleRes, messRes);
            }

        }
        , 0);
    }

    @Override
    public void showUpdateDialog(final int titleRes, final int messRes, final int negBtnRes) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                BarcodeBoostActivity_.super.showUpdateDialog(titleRes, messRes, negBtnRes);
            }

        }
        , 0);
    }

    @Override
    public void showNeutralDialog(final int titleRes, final int messRes) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                BarcodeBoostActivity_.super.showNeutralDialog(titleRes, messRes);
            }

        }
        , 0);
    }

    @Override
    public void showNeutralDialog(final int titleRes, final String mess) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                BarcodeBoostActivity_.super.showNeutralDialog(titleRes, mess);
            }

        }
        , 0);
    }

    @Override
    public void tryToOpenProfileFinishActivity(final Card card, final int requestCode) {
        // Executes the base method off the UI thread; a Throwable is passed to the default
        // uncaught-exception handler together with the worker thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            public void execute() {
                try {
                    BarcodeBoostActivity_.super.tryToOpenProfileFinishActivity(card, requestCode);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<BarcodeBoostActivity_.IntentBuilder_>
    {

        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, BarcodeBoostActivity_.class);
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragmentSupport) {
            // The fragment's host activity serves as the launching context and is read at
            // construction time.
            super(fragmentSupport.getActivity(), BarcodeBoostActivity_.class);
            fragmentSupport_ = fragmentSupport;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // From a fragment the result returns to the fragment; from an Activity context it
            // returns to that activity, with lastOptions; a non-Activity Context cannot receive
            // results, so requestCode is ignored there.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    ActivityCompat.startActivityForResult(((Activity) context),intent, requestCode, lastOptions);
                } else {
                    context.startActivity(intent);
                }
            }
            // The returned starter wraps the same context, for chaining follow-up calls such as a
            // transition animation.
            return new PostActivityStarter(context);
        }

    }

}
