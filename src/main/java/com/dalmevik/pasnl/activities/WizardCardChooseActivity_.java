/*
 * Subclass of WizardCardChooseActivity that connects it to the Android lifecycle and to threads.
 * onCreate creates the preference and API clients, and setting the layout then triggers
 * onViewChanged. onViewChanged binds the logo, name, progress and info views, attaches the apply,
 * scan and register click handlers, and finally calls onAfterViews. Busy state, dialogs,
 * editFinished, done and openUrl are re-run on the main thread through UiThreadExecutor. Card
 * checks, applications, submissions and the profile and apply-URL openers are pushed onto
 * BackgroundExecutor, so worker code can call the UI methods safely. The nested builder creates an
 * Intent for this class from a Context or a Fragment.
 */
package com.dalmevik.pasnl.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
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
 * Implements HasViews so the notifier can look up views through it, and OnViewChangedListener so
 * it is told once a layout has been installed.
 */
public final class WizardCardChooseActivity_ extends WizardCardChooseActivity
        implements HasViews, OnViewChangedListener {

    /**
     * Notifier owned by this instance; its view-changed call reaches only listeners that
     * registered while it was the current static notifier.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this instance's notifier the current one, so the registration inside init_
        // attaches here and not to another screen's notifier; the previous notifier is kept so it
        // can be restored.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Prefs and clients are filled before super.onCreate runs, so any use of them inside the
        // base onCreate finds them already set.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Restores the outer notifier, so later registrations elsewhere do not attach to this
        // instance.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Installing the layout fires notifyViewChanged, which runs onViewChanged and through it
        // onAfterViews; until this line the view fields are still null.
        setContentView(R.layout.activity_wizard_card_apply);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Lookup used by onViewChanged; it returns null when the id is not in the current layout.
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        mPrefs = new Prefs_(this);
        mPrefs = new Prefs_(this);
        // This call has to happen between the two replaceNotifier calls in onCreate, because it
        // registers with whichever notifier is current at that moment.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mApi = new ApiClient_(this);
        mUploadApi = new UploadClient_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView overload notifies again, so replacing the layout rebinds the fields
        // and runs onAfterViews a second time.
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
     * Returns a builder whose Intent targets this subclass rather than the base activity, so the
     * client setup and view binding here take place.
     */
    public static WizardCardChooseActivity_.IntentBuilder_ intent(Context context) {
        return new WizardCardChooseActivity_.IntentBuilder_(context);
    }

    /**
     * Fragment form of the builder; startForResult then delivers the result to the fragment.
     */
    public static WizardCardChooseActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new WizardCardChooseActivity_.IntentBuilder_(fragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A field stays null when the layout lacks its id, and onAfterViews sees that null.
        ivLogo = hasViews.internalFindViewById(R.id.iv_logo);
        tvCardName = hasViews.internalFindViewById(R.id.tv_cardname);
        tvProgress = hasViews.internalFindViewById(R.id.tv_progress);
        tvInfoLarge = hasViews.internalFindViewById(R.id.tv_info_large);
        View view_bt = hasViews.internalFindViewById(R.id.bt_apply);
        View view_bt_scan = hasViews.internalFindViewById(R.id.bt_scan);
        View view_bt_register = hasViews.internalFindViewById(R.id.bt_register);
        // The buttons are needed only for their click handlers, so they are kept as locals, and a
        // button missing from the layout simply gets no listener.
        if (view_bt != null) {
            view_bt.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View view) {
                    bt_apply();
                }
            });
        }
        if (view_bt_scan != null) {
            view_bt_scan.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View view) {
                    bt_scan();
                }
            });
        }
        if (view_bt_register != null) {
            view_bt_register.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View view) {
                    bt_register();
                }
            });
        }
        // Runs last, so the base class sees every field above bound and every listener attached.
        onAfterViews();
    }

    @Override
    public void setBusy(final boolean busy) {
        // Moves the call to the main thread, so background tasks such as cardCheck can toggle the
        // busy state; the base method may run after this call has returned.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                WizardCardChooseActivity_.super.setBusy(busy);
            }
        }, 0L);
    }

    /**
     * Like setBusy, each dialog override and editFinished, done and openUrl only forward their
     * arguments to the base method on the main thread, with no id and no delay.
     */
    @Override
    public void showConnectionDialog(final int titleRes, final int messRes) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                WizardCardChooseActivity_.super.showConnectionDialog(titleRes, messRes);
            }
        }, 0L);
    }

    @Override
    public void showUpdateDialog(final int titleRes, final int messRes, final int negBtnRes) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                WizardCardChooseActivity_.super.showUpdateDialog(titleRes, messRes, negBtnRes);
            }
        }, 0L);
    }

    @Override
    public void showNeutralDialog(final int titleRes, final int messRes) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                WizardCardChooseActivity_.super.showNeutralDialog(titleRes, messRes);
            }
        }, 0L);
    }

    @Override
    public void showNeutralDialog(final int titleRes, final String mess) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                WizardCardChooseActivity_.super.showNeutralDialog(titleRes, mess);
            }
        }, 0L);
    }

    @Override
    protected void editFinished() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                WizardCardChooseActivity_.super.editFinished();
            }
        }, 0L);
    }

    @Override
    protected void done(final String message, final long refreshedId, final long newCardId) {
        // Completion is forwarded on the main thread, so background submit code can pass its
        // message and ids straight in.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                WizardCardChooseActivity_.super.done(message, refreshedId, newCardId);
            }
        }, 0L);
    }

    @Override
    public void openUrl(final String url) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                WizardCardChooseActivity_.super.openUrl(url);
            }
        }, 0L);
    }

    @Override
    public void tryToOpenProfileFinishActivity(final Card card, final int requestCode) {
        // The base method runs on a pooled worker. The empty id and serial make the task
        // uncancellable by id and unordered relative to other tasks, and the zero delay starts it
        // at once.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    WizardCardChooseActivity_.super.tryToOpenProfileFinishActivity(card, requestCode);
                } catch (Throwable e) {
                    // Throwables are handed to the process-wide default handler instead of
                    // vanishing with the worker thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }

            }
        });
    }

    @Override
    protected void cardCheck(final String barcode, final int categoryId) {
        // The barcode and category check runs off the main thread, so the caller returns before
        // the base check starts.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    WizardCardChooseActivity_.super.cardCheck(barcode, categoryId);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }

            }
        });
    }

    @Override
    protected void cardApply(final Field[] fields, final String label) {
        // Applying with the given fields and label uses the same worker hand-off and error
        // routing.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    WizardCardChooseActivity_.super.cardApply(fields, label);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }

            }
        });
    }

    @Override
    protected void submit(final Card card, final Field[] fields) {
        // All three submit overloads (card with fields, opt-in flag, username/password/label) take
        // this same worker path.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    WizardCardChooseActivity_.super.submit(card, fields);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }

            }
        });
    }

    @Override
    protected void submit(final boolean optIn) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    WizardCardChooseActivity_.super.submit(optIn);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }

            }
        });
    }

    @Override
    protected void submit(final String username, final String password, final String label) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    WizardCardChooseActivity_.super.submit(username, password, label);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }

            }
        });
    }

    @Override
    public void openUrlToApply() {
        // Also runs on a worker; from there, only the main-thread overrides in this class are
        // suitable for touching views.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    WizardCardChooseActivity_.super.openUrlToApply();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }

            }
        });
    }

    /**
     * Builds the Intent for this subclass; as an ActivityIntentBuilder it holds the intent and the
     * last options that startForResult reads.
     */
    public static class IntentBuilder_ extends ActivityIntentBuilder<WizardCardChooseActivity_.IntentBuilder_> {

        /**
         * Set only by the fragment constructor; when it is present, startForResult takes the
         * fragment route.
         */
        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, WizardCardChooseActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // Uses the fragment's host activity as the context, so the fragment must be attached
            // when the builder is created.
            super(fragment.getActivity(), WizardCardChooseActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // There are three routes. A fragment receives the result. An Activity context starts
            // for a result with any stored options. Any other context, for example an application
            // context, starts without a result and ignores requestCode and the options.
            if (fragmentSupport_!=null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                } else {
                    context.startActivity(intent);
                }
            }
            // Returned so that callers can chain a transition after the start.
            return new PostActivityStarter(context);
        }

    }

}
