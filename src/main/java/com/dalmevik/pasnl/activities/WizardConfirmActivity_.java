/*
 * Subclass of WizardConfirmActivity that connects it to the lifecycle and to threads. onCreate
 * creates preferences and API clients, and installing the confirm layout triggers onViewChanged.
 * onViewChanged binds the header views, the save button, checkbox and info text, hooks the save
 * click to bt_save, then calls onAfterViews. setBusy, the dialogs and done are re-posted to the
 * main thread, while cardApply, the submit overloads and the other background methods run on
 * BackgroundExecutor. A save therefore flows from the click on the main thread, to a worker, and
 * back to the main thread once done is called.
 */
package com.dalmevik.pasnl.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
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

/**
 * Acts as both view host and listener for its own notifier, so lookups during binding go through
 * internalFindViewById.
 */
public final class WizardConfirmActivity_ extends WizardConfirmActivity implements HasViews, OnViewChangedListener {

    /**
     * Per-instance notifier; it calls onViewChanged only on listeners registered while it was
     * current.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this notifier current for the duration of init_ and super.onCreate, so the
        // listener registration cannot land on another activity's notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so the clients and prefs already exist for anything the base
        // onCreate does.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Installing the layout is what binds the views; before this line btSave, cbSpam and
        // tvInfo are still null.
        setContentView(R.layout.activity_wizard_confirm);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null for ids that are not in the current layout, which is why onViewChanged
        // checks btSave before attaching its listener.
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        mPrefs = new Prefs_(this);
        mPrefs = new Prefs_(this);
        // Must stay between the two replaceNotifier calls in onCreate to register with this
        // instance's notifier.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mApi = new ApiClient_(this);
        mUploadApi = new UploadClient_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every overload notifies again, so a new layout rebinds the fields and calls onAfterViews
        // again.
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

    /**
     * The builder targets this subclass; starting the base class directly would skip the binding
     * and client setup here.
     */
    public static WizardConfirmActivity_.IntentBuilder_ intent(Context context) {
        return new WizardConfirmActivity_.IntentBuilder_(context);
    }

    public static WizardConfirmActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new WizardConfirmActivity_.IntentBuilder_(fragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        ivLogo = hasViews.internalFindViewById(R.id.iv_logo);
        tvCardName = hasViews.internalFindViewById(R.id.tv_cardname);
        tvProgress = hasViews.internalFindViewById(R.id.tv_progress);
        // btSave and cbSpam are kept as fields because WizardConfirmActivity.setBusy enables and
        // disables both of them.
        btSave = hasViews.internalFindViewById(R.id.bt_save);
        cbSpam = hasViews.internalFindViewById(R.id.cb_spam);
        tvInfo = hasViews.internalFindViewById(R.id.tv_info);
        // Only btSave gets a click handler; the checkbox's state is read in bt_save and is not
        // listened to.
        if (btSave != null) {
            btSave.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View view) {
                    bt_save();
                }
            });
        }
        // Called after every field is bound, because onAfterViews dereferences cbSpam, btSave and
        // tvInfo.
        onAfterViews();
    }

    @Override
    public void setBusy(final boolean busy) {
        // Posted to the main thread, so when bt_save calls setBusy(true) the controls are disabled
        // only after bt_save returns, by which time cardApply or submit has already been handed to
        // a worker.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                WizardConfirmActivity_.super.setBusy(busy);
            }
        }, 0L);
    }

    /**
     * The dialog, editFinished and openUrl overrides forward their arguments unchanged to the base
     * method on the main thread, with no delay.
     */
    @Override
    public void showConnectionDialog(final int titleRes, final int messRes) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                WizardConfirmActivity_.super.showConnectionDialog(titleRes, messRes);
            }
        }, 0L);
    }

    @Override
    public void showUpdateDialog(final int titleRes, final int messRes, final int negBtnRes) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                WizardConfirmActivity_.super.showUpdateDialog(titleRes, messRes, negBtnRes);
            }
        }, 0L);
    }

    @Override
    public void showNeutralDialog(final int titleRes, final int messRes) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                WizardConfirmActivity_.super.showNeutralDialog(titleRes, messRes);
            }
        }, 0L);
    }

    @Override
    public void showNeutralDialog(final int titleRes, final String mess) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                WizardConfirmActivity_.super.showNeutralDialog(titleRes, mess);
            }
        }, 0L);
    }

    @Override
    protected void editFinished() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                WizardConfirmActivity_.super.editFinished();
            }
        }, 0L);
    }

    @Override
    protected void done(final String error, final long cardId, final long openCardId) {
        // Trace of a save: the worker's call to done is posted here, WizardConfirmActivity.done
        // then calls setBusy(false), and this class posts that call once more, so btSave and
        // cbSpam are re-enabled one main-thread turn later.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                WizardConfirmActivity_.super.done(error, cardId, openCardId);
            }
        }, 0L);
    }

    @Override
    public void openUrl(final String url) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                WizardConfirmActivity_.super.openUrl(url);
            }
        }, 0L);
    }

    @Override
    public void tryToOpenProfileFinishActivity(final Card card, final int requestCode) {
        // The base method runs on a pooled worker; the empty id and serial leave the task
        // uncancellable by id and unordered relative to other tasks.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    WizardConfirmActivity_.super.tryToOpenProfileFinishActivity(card, requestCode);
                } catch (Throwable e) {
                    // Throwables are forwarded to the default uncaught-exception handler rather
                    // than being lost on the worker thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }

            }
        });
    }

    @Override
    protected void cardCheck(final String barcode, final int categoryId) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    WizardConfirmActivity_.super.cardCheck(barcode, categoryId);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }

            }
        });
    }

    /**
     * Reached from bt_save as cardApply(null, null) when a new card can be added; the null fields
     * and label pass to the base method unchanged.
     */
    @Override
    protected void cardApply(final Field[] fields, final String label) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    WizardConfirmActivity_.super.cardApply(fields, label);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }

            }
        });
    }

    @Override
    protected void submit(final Card card, final Field[] fields) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    WizardConfirmActivity_.super.submit(card, fields);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }

            }
        });
    }

    @Override
    protected void submit(final boolean optIn) {
        // Reached from bt_save when no new card can be added, carrying the checkbox state as
        // optIn.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    WizardConfirmActivity_.super.submit(optIn);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }

            }
        });
    }

    @Override
    protected void submit(final String username, final String password, final String label) {
        // The credential submit takes the same worker path; the username and password are only
        // captured by the task and are not stored in a field.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    WizardConfirmActivity_.super.submit(username, password, label);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }

            }
        });
    }

    @Override
    public void openUrlToApply() {
        // Also runs on a worker; only the main-thread overrides above should touch views from
        // there.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    WizardConfirmActivity_.super.openUrlToApply();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }

            }
        });
    }

    public static class IntentBuilder_ extends ActivityIntentBuilder<WizardConfirmActivity_.IntentBuilder_> {

        /**
         * Set only by the fragment constructor; it decides which object receives the result.
         */
        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, WizardConfirmActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // Takes the fragment's host activity as the context, so the fragment needs to be
            // attached at this point.
            super(fragment.getActivity(), WizardConfirmActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The fragment is tried first, then an Activity context with the stored options; a
            // plain Context starts without a result and drops requestCode and the options.
            if (fragmentSupport_!=null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                } else {
                    context.startActivity(intent);
                }
            }
            // Lets callers chain a transition after the activity starts.
            return new PostActivityStarter(context);
        }

    }

}
