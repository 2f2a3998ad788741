/*
 * Wraps WizardFormValidationActivity with view binding, dependency setup and thread switching
 * around the base class's logic. onCreate installs this instance's notifier while init_ creates
 * the prefs and API clients and registers this object as a listener. The following setContentView
 * fires that notifier, which runs onViewChanged: it binds the views, hooks up the save button and
 * calls onAfterViews. Overrides that touch the UI post the base method to the main thread through
 * UiThreadExecutor, and overrides that do network-style work run the base method in a
 * BackgroundExecutor task. IntentBuilder_ launches this class from a Context or a Fragment.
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

public final class WizardFormValidationActivity_ extends WizardFormValidationActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Owned by this instance; it collects the listener registered in init_ and fires on every
     * setContentView overload below.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier makes this instance's notifier the current static one and returns the
        // old one. The registration in init_ only lands here while it is installed, and restoring
        // the previous one afterwards keeps later registrations out of it.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so mPrefs, mApi and mUploadApi are already set when the base
        // onCreate executes.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The notifier has already been restored, but the listener is stored on
        // onViewChangedNotifier_, so this call still reaches onViewChanged.
        setContentView(R.layout.activity_wizard_form);
    }

    @SuppressWarnings({
        "unchecked",
        "TypeParameterUnusedInFormals"
    })
    @Override
    public<T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        this.mPrefs = new Prefs_(this);
        this.mPrefs = new Prefs_(this);
        // At this point the current notifier is onViewChangedNotifier_, because onCreate swapped
        // it in just before calling init_.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        this.mApi = new ApiClient_(this);
        this.mUploadApi = new UploadClient_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Each overload calls super first and then notifies, so the views exist by the time
        // onViewChanged looks them up.
        super.setContentView(layoutResID);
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
     * Entry point for callers, for example intent(context).startForResult(code). It returns a
     * builder tied to this subclass, not to the base activity.
     */
    public static WizardFormValidationActivity_.IntentBuilder_ intent(Context context) {
        return new WizardFormValidationActivity_.IntentBuilder_(context);
    }

    public static WizardFormValidationActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new WizardFormValidationActivity_.IntentBuilder_(fragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup returns null if the current layout lacks the id. Only btSave is checked for
        // null before use.
        ivLogo = hasViews.internalFindViewById(R.id.iv_logo);
        tvCardName = hasViews.internalFindViewById(R.id.tv_cardname);
        tvProgress = hasViews.internalFindViewById(R.id.tv_progress);
        tvInfoCardValidation = hasViews.internalFindViewById(R.id.tv_info_card_validation);
        vgForm = hasViews.internalFindViewById(R.id.vg_form);
        btSave = hasViews.internalFindViewById(R.id.bt_save);
        if (btSave!= null) {
            btSave.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    WizardFormValidationActivity_.this.bt_save();
                }

            }
            );
        }
        // Runs last, after every field is bound and the click listener is set, so code in
        // onAfterViews can rely on these fields.
        onAfterViews();
    }

    @Override
    public void setBusy(final boolean busy) {
        // Queues the base setBusy on the main thread with no delay. Background tasks such as
        // submit can therefore call setBusy without touching views off the main thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                // Call super.setBusy to be executed on the main thread
                WizardFormValidationActivity_.super.setBusy(busy);
            }

        }, 0L);
    }

    @Override
    public void showConnectionDialog(final int titleRes, final int messRes) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                // Call super.showConnectionDialog to be executed on the main thread
                WizardFormValidationActivity_.super.showConnectionDialog(titleRes, messRes);
            }

        }, 0L);
    }

    @Override
    public void showUpdateDialog(final int titleId, final int messageId, final int okButtonId) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                // Call super.showUpdateDialog to be executed on the main thread
                WizardFormValidationActivity_.super.showUpdateDialog(titleId, messageId, okButtonId);
            }

        }, 0L);
    }

    @Override
    public void showNeutralDialog(final int titleRes, final int messRes) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                // Call super.showNeutralDialog to be executed on the main thread
                WizardFormValidationActivity_.super.showNeutralDialog(titleRes, messRes);
            }

        }, 0L);
    }

    @Override
    public void showNeutralDialog(final int titleRes, final String mess) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                // Call super.showNeutralDialog to be executed on the main thread
                WizardFormValidationActivity_.super.showNeutralDialog(titleRes, mess);
            }

        }, 0L);
    }

    @Override
    protected void editFinished() {
        // The base editFinished is posted to the main thread, so it runs asynchronously relative
        // to the caller.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                // Call super.editFinished to be executed on the main thread
                WizardFormValidationActivity_.super.editFinished();
            }

        }, 0L);
    }

    @Override
    protected void done(final String message, final long refreshedId, final long newCardId) {
        // done is typically reached from a background task, and posting it here lets the base
        // implementation update dialogs and views on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                // Call super.done to be executed on the main thread
                WizardFormValidationActivity_.super.done(message, refreshedId, newCardId);
            }

        }, 0L);
    }

    @Override
    public void openUrl(final String url) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                // Call super.openUrl to be executed on the main thread
                WizardFormValidationActivity_.super.openUrl(url);
            }

        }, 0L);
    }

    @Override
    public void tryToOpenProfileFinishActivity(final Card card, final int requestCode) {
        // Runs the base method on a background thread and returns at once. A Throwable is passed
        // to the default uncaught-exception handler instead of being swallowed by the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    WizardFormValidationActivity_.super.tryToOpenProfileFinishActivity(card, requestCode);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void cardCheck(final String barcode, final int categoryId) {
        // Same pattern for cardCheck: the caller returns immediately, and any results must come
        // back through the main-thread overrides above.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    WizardFormValidationActivity_.super.cardCheck(barcode, categoryId);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void cardApply(final Field[] fields, final String label) {
        // cardApply receives the fields array by reference, so changes made to it before the task
        // runs are visible to the base method.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    WizardFormValidationActivity_.super.cardApply(fields, label);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void submit(final Card card, final Field[] fields) {
        // Each submit overload gets its own task; several calls can be in flight at once unless
        // the base class prevents it.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    WizardFormValidationActivity_.super.submit(card, fields);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void submit(final boolean optIn) {
        // Background wrapper for the opt-in submit variant.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    WizardFormValidationActivity_.super.submit(optIn);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void submit(final String username, final String password, final String label) {
        // Background wrapper for the credential submit. WizardLoginActivity calls it with a null
        // password for activation codes.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    WizardFormValidationActivity_.super.submit(username, password, label);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void openUrlToApply() {
        // Runs the base openUrlToApply off the main thread. Any UI it needs, such as openUrl, is
        // posted back through the override above.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    WizardFormValidationActivity_.super.openUrlToApply();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Builder returned by intent(...). It targets this subclass so that the wiring above runs when
     * the activity starts.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<WizardFormValidationActivity_.IntentBuilder_>
    {

        /**
         * Set only by the Fragment constructor. When present, the result is delivered to the
         * fragment instead of its activity.
         */
        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, WizardFormValidationActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's host activity serves as the Context for building the intent.
            super(fragment.getActivity(), WizardFormValidationActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Tries the fragment first, then an Activity context with lastOptions. A plain Context
            // cannot receive results, so in that case requestCode is dropped and the activity is
            // started normally.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    Activity activity = ((Activity) context);
                    ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
                } else {
                    context.startActivity(intent);
                }
            }
            // The returned starter lets the caller chain follow-up calls, such as a transition,
            // after launch.
            return new PostActivityStarter(context);
        }

    }

}
