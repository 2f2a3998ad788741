/*
 * Subclass of WizardTemporaryActivity that supplies its dependencies, binds its views and moves
 * chosen calls onto the right thread. onCreate creates the prefs and API clients before the base
 * onCreate, which sets result code 1. Setting the layout then fires onViewChanged, which binds
 * tvInfoTemporaryCard and btAdd, wires the button to bt_add and calls onAfterViews to fill in the
 * description. When next asks for setBusy(true) and then submit or cardApply, the busy change is
 * posted to the main thread and the network call is queued on the background executor.
 */
package com.dalmevik.pasnl.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.dalmevik.pasnl.Prefs_;
import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.api.ApiClient_;
import com.dalmevik.pasnl.api.Card;
import com.dalmevik.pasnl.api.Field;
import com.dalmevik.pasnl.api.UploadClient_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class WizardTemporaryActivity_
    extends WizardTemporaryActivity
    implements HasViews, OnViewChangedListener
{


    /**
     * Per-instance notifier; the listeners registered in init_ are fired by each setContentView
     * override.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps this notifier in as the static current one so init_'s registration targets it.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Must precede super.onCreate, which runs the base onCreate and its setResult(1) with the
        // injected fields already set.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Puts the earlier notifier back, limiting the swap to this creation.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Runs after base creation; the override below fires onViewChanged, so tvInfoTemporaryCard
        // is bound before onAfterViews sets its text.
        setContentView(R.layout.activity_wizard_temporary);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Lookup used by onViewChanged; returns null for an id not in the layout.
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        mPrefs = new Prefs_(this);
        mPrefs = new Prefs_(this);
        // Registers this activity with the notifier that onCreate has just swapped in.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Created on every onCreate, with this activity as their context.
        mApi = new ApiClient_(this);
        mUploadApi = new UploadClient_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Fires only after super.setContentView has built the view tree; the other two overloads
        // do the same.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static WizardTemporaryActivity_.IntentBuilder_ intent(Context context) {
        return new WizardTemporaryActivity_.IntentBuilder_(context);
    }

    public static WizardTemporaryActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new WizardTemporaryActivity_.IntentBuilder_(fragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        ivLogo = ((ImageView) hasViews.internalFindViewById(R.id.iv_logo));
        tvCardName = ((TextView) hasViews.internalFindViewById(R.id.tv_cardname));
        tvProgress = ((TextView) hasViews.internalFindViewById(R.id.tv_progress));
        // tvInfoTemporaryCard is read unchecked by onAfterViews, and btAdd by the base setBusy, so
        // both ids have to be in the layout.
        tvInfoTemporaryCard = ((TextView) hasViews.internalFindViewById(R.id.tv_info_temporary_card));
        btAdd = ((Button) hasViews.internalFindViewById(R.id.bt_add));
        // The listener is attached only when btAdd was found; a tap calls bt_add, which calls
        // next.
        if (btAdd!= null) {
            btAdd.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    bt_add();
                }

            }
            );
        }
        // Last step, once every field is assigned and the button is wired.
        onAfterViews();
    }

    @Override
    public void setBusy(final boolean busy) {
        // One post to the main thread: the base setBusy, which also toggles btAdd, runs
        // only after one queue trip. btAdd is therefore not yet disabled when this returns.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                WizardTemporaryActivity_.super.setBusy(busy);
            }

        }
        , 0);
    }

    @Override
    public void showConnectionDialog(final int titleRes, final int messRes) {
        // Posted to the main thread, so background tasks can call it; the dialog appears after the
        // caller returns.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                WizardTemporaryActivity_.super.showConnectionDialog(titleRes, messRes);
            }

        }
        , 0);
    }

    @Override
    public void showUpdateDialog(final int titleRes, final int messRes, final int negBtnRes) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                WizardTemporaryActivity_.super.showUpdateDialog(titleRes, messRes, negBtnRes);
            }

        }
        , 0);
    }

    @Override
    public void showNeutralDialog(final int titleRes, final int messRes) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                WizardTemporaryActivity_.super.showNeutralDialog(titleRes, messRes);
            }

        }
        , 0);
    }

    @Override
    public void showNeutralDialog(final int titleRes, final String mess) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                WizardTemporaryActivity_.super.showNeutralDialog(titleRes, mess);
            }

        }
        , 0);
    }

    @Override
    protected void editFinished() {
        // Posted with zero delay; the base editFinished runs on the main thread after this
        // returns.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                WizardTemporaryActivity_.super.editFinished();
            }

        }
        , 0);
    }

    @Override
    protected void done(final String message, final long refreshedId, final long newCardId) {
        // Background tasks finish through this; the base done runs on the main thread with the
        // captured message and ids.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                WizardTemporaryActivity_.super.done(message, refreshedId, newCardId);
            }

        }
        , 0);
    }

    @Override
    public void openUrl(final String url) {
        // Posted so that the base openUrl always runs on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                WizardTemporaryActivity_.super.openUrl(url);
            }

        }
        , 0);
    }

    @Override
    public void tryToOpenProfileFinishActivity(final Card card, final int requestCode) {
        // Queues the base call on the background executor and returns at once.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    WizardTemporaryActivity_.super.tryToOpenProfileFinishActivity(card, requestCode);
                } catch (Throwable e) {
                    // Any throwable is passed to the default uncaught-exception handler as if
                    // uncaught on this worker thread; the caller never sees it.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void cardCheck(final String barcode, final int categoryId) {
        // Base cardCheck runs on a worker thread; its UI updates go through the posted methods.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    WizardTemporaryActivity_.super.cardCheck(barcode, categoryId);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void cardApply(final Field[] fields, final String label) {
        // Reached from next when there is no barcode extra, as cardApply(null, null); the base
        // method runs on a worker thread, after the busy post has been queued.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    WizardTemporaryActivity_.super.cardApply(fields, label);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void submit(final Card card, final Field[] fields) {
        // Each submit overload queues its base call the same way and returns immediately.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    WizardTemporaryActivity_.super.submit(card, fields);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void submit(final boolean optIn) {
        // Reached from next as submit(false) when a barcode extra is present; it runs on a worker
        // thread, not on the click thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    WizardTemporaryActivity_.super.submit(optIn);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void submit(final String username, final String password, final String label) {
        // Username, password and label are captured by the task until it runs on the worker
        // thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    WizardTemporaryActivity_.super.submit(username, password, label);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void openUrlToApply() {
        // Queued on the background executor; the base openUrlToApply runs off the main thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    WizardTemporaryActivity_.super.openUrlToApply();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Builds the Intent for this activity; startForResult picks how to start it.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<WizardTemporaryActivity_.IntentBuilder_>
    {

        /**
         * Non-null only when built from a Fragment; it then receives the result.
         */
        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, WizardTemporaryActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // Takes the fragment's host activity as context, so the fragment must be attached.
            super(fragment.getActivity(), WizardTemporaryActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                // The fragment path delivers the result to the fragment and does not pass
                // lastOptions.
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                } else {
                    // A non-Activity context gets a plain start, and requestCode is ignored.
                    context.startActivity(intent);
                }
            }
            // Returned on every branch, wrapping the builder's context.
            return new PostActivityStarter(context);
        }

    }

}
