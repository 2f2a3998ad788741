/*
 * Wires this wizard edit screen's dependencies, binds its views and moves its methods onto the
 * right threads before delegating each one to the superclass. onCreate installs its own view
 * notifier while init_ creates the preferences and API clients and registers this instance, then
 * restores the old notifier. Each setContentView overload then fires that notifier, which runs
 * onViewChanged: it looks up the views, attaches the save click and calls onAfterViews. Dialog,
 * busy and finish methods are handed to the UI thread executor, while card checks, applications,
 * submits and URL lookups run on BackgroundExecutor. IntentBuilder_ starts the screen from a
 * Context or a support Fragment.
 */
package com.dalmevik.pasnl.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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

public final class WizardEditActivity_ extends com.dalmevik.pasnl.activities.WizardEditActivity implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier that was current, and the registration inside init_
        // goes to whichever notifier is current, so this swap must surround init_; restoring it
        // afterwards leaves the global notifier as it was.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate so that mPrefs, mApi and mUploadApi are already set
        // when the superclass's onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Views are bound only through this call: the override below notifies
        // onViewChangedNotifier_, which calls onViewChanged and then onAfterViews.
        setContentView(R.layout.activity_wizard_form);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked, so a caller that assigns the result to the wrong view type gets a
        // ClassCastException at the assignment rather than here.
        return (T) findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        mPrefs = new Prefs_(this);
        mPrefs = new Prefs_(this);
        // Registers this instance with onViewChangedNotifier_, the notifier installed in onCreate,
        // so later notifications reach onViewChanged.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mApi = new ApiClient_(this);
        mUploadApi = new UploadClient_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every overload notifies, so replacing the content view again rebinds all view fields and
        // runs onAfterViews once more.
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

    public static WizardEditActivity_.IntentBuilder_ intent(Context context) {
        return new WizardEditActivity_.IntentBuilder_(context);
    }

    public static WizardEditActivity_.IntentBuilder_ intent(Fragment supportFragment) {
        return new WizardEditActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // An id missing from the layout leaves its field null; only btSave is null-checked here
        // before use.
        ivLogo = (ImageView) hasViews.internalFindViewById(R.id.iv_logo);
        tvCardName = (TextView) hasViews.internalFindViewById(R.id.tv_cardname);
        tvProgress = (TextView) hasViews.internalFindViewById(R.id.tv_progress);
        btSave = (Button) hasViews.internalFindViewById(R.id.bt_save);
        vgForm = (ViewGroup) hasViews.internalFindViewById(R.id.vg_form);
        vgFoot = (ViewGroup) hasViews.internalFindViewById(R.id.vg_foot);
        rlTerms = (RelativeLayout) hasViews.internalFindViewById(R.id.rl_terms);
        tvInfoCardValidation = (TextView) hasViews.internalFindViewById(R.id.tv_info_card_validation);
        if (btSave != null) {
            btSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A click on the save button calls the superclass's bt_save handler.
                    WizardEditActivity_.this.bt_save();
                }
            });
        }
        // Runs only after every view field has been assigned, so the superclass setup can use
        // them.
        onAfterViews();
    }

    @Override
    public void setBusy(final boolean busy) {
        // The superclass call is handed to the UI thread executor, so background tasks such as the
        // submits below can call it.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                WizardEditActivity_.super.setBusy(busy);
            }
        }, 0);
    }

    @Override
    public void showConnectionDialog(final int titleRes, final int messRes) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                WizardEditActivity_.super.showConnectionDialog(titleRes, messRes);
            }
        }, 0);
    }

    @Override
    public void showUpdateDialog(final int titleRes, final int messRes, final int negBtnRes) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                WizardEditActivity_.super.showUpdateDialog(titleRes, messRes, negBtnRes);
            }
        }, 0);
    }

    @Override
    public void showNeutralDialog(final int titleRes, final int messRes) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                WizardEditActivity_.super.showNeutralDialog(titleRes, messRes);
            }
        }, 0);
    }

    @Override
    public void showNeutralDialog(final int titleRes, final String mess) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                WizardEditActivity_.super.showNeutralDialog(titleRes, mess);
            }
        }, 0);
    }

    @Override
    protected void editFinished() {
        // Routed to the UI thread like the dialogs, since the superclass implementation finishes
        // the activity.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                WizardEditActivity_.super.editFinished();
            }
        }, 0);
    }

    @Override
    protected void done(final String message, final long refreshedId, final long newCardId) {
        // The message and both ids are passed through unchanged to the superclass on the UI
        // thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                WizardEditActivity_.super.done(message, refreshedId, newCardId);
            }
        }, 0);
    }

    @Override
    public void openUrl(final String url) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                WizardEditActivity_.super.openUrl(url);
            }
        }, 0);
    }

    @Override
    public void tryToOpenProfileFinishActivity(final Card card, final int requestCode) {
        // The superclass work runs on a BackgroundExecutor thread and this method returns without
        // waiting for it.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    WizardEditActivity_.super.tryToOpenProfileFinishActivity(card, requestCode);
                } catch (Throwable e) {
                    // The caller has already returned and cannot catch anything, so any throwable
                    // is handed to the process's default uncaught exception handler.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void cardCheck(final String barcode, final int categoryId) {
        // The barcode check runs off the main thread; results must reach the UI through the
        // UI-thread methods above.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    WizardEditActivity_.super.cardCheck(barcode, categoryId);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void cardApply(final com.dalmevik.pasnl.api.Field[] fields, final String label) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    // fields is captured by reference, not copied, so changes made by the
                    // caller after this call are seen by the task.
                    WizardEditActivity_.super.cardApply(fields, label);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void submit(final Card card, final com.dalmevik.pasnl.api.Field[] fields) {
        // Each of the three submit overloads is wrapped the same way, so the form code may call
        // them straight from a click handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    WizardEditActivity_.super.submit(card, fields);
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
                    WizardEditActivity_.super.submit(optIn);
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
                    WizardEditActivity_.super.submit(username, password, label);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void openUrlToApply() {
        // Also runs in the background, even though its name suggests a URL is opened.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    WizardEditActivity_.super.openUrlToApply();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Builds the launch intent for this activity; the type parameter makes builder methods return
     * IntentBuilder_.
     */
    public static class IntentBuilder_ extends ActivityIntentBuilder<WizardEditActivity_.IntentBuilder_> {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, WizardEditActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's activity becomes the context, so the fragment must be attached when
            // the builder is created.
            super(fragment.getActivity(), WizardEditActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // With a fragment, the result is delivered to that fragment's onActivityResult instead
            // of to the activity.
            if (fragmentSupport_ != null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    Activity activity = (Activity) context;
                    // From an activity the start goes through ActivityCompat and carries
                    // lastOptions, the options bundle kept by the builder.
                    ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
                } else {
                    // A context that is not an activity cannot receive a result, so requestCode is
                    // dropped and a plain start is made.
                    context.startActivity(intent);
                }
            }
            // Returned so the caller can chain steps such as a transition after the start.
            return new PostActivityStarter(context);
        }

    }

}
