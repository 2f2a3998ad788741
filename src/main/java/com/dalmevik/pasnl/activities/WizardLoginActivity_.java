/*
 * Wires the login wizard screen onto its parent activity and reroutes selected parent methods onto
 * the right thread. On create it installs its own view notifier, sets up preferences and API
 * clients, then inflates the layout. Inflating fires onViewChanged, which binds view fields and
 * click listeners and then calls onAfterViews. The remaining overrides call the parent
 * implementation, either posted to the main thread through UiThreadExecutor or run on a worker
 * through BackgroundExecutor, where any Throwable goes to the default uncaught exception handler.
 * A nested builder creates intents that start this class from a context or a support fragment.
 */
package com.dalmevik.pasnl.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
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

public final class WizardLoginActivity_
  extends WizardLoginActivity
  implements HasViews, OnViewChangedListener
{

    /**
     * Per-instance notifier that collects the listener registered in init_ and fires it whenever a
     * content view is set.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this instance's notifier as the static current one, so the registration inside
        // init_ lands here; the previous notifier is put back after the parent onCreate returns.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_ );
        // Runs before the parent onCreate, so mPrefs, mApi and mUploadApi are already assigned
        // when the parent code runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier );
        // Called after the notifier is restored; the override below fires onViewChanged, so view
        // fields are bound only after the parent onCreate has returned.
        setContentView(R.layout.activity_wizard_login);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: a view of the wrong type only fails with ClassCastException at the
        // caller's assignment.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        mPrefs = new Prefs_(this);
        mPrefs = new Prefs_(this);
        // Registers with whatever notifier is current, which during onCreate is
        // onViewChangedNotifier_ because of the swap above.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mApi = new ApiClient_(this);
        mUploadApi = new UploadClient_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Notifies after the parent call so the layout exists when fields are looked up; each call
        // to any overload rebinds fields, reattaches listeners and runs onAfterViews again.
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
     * Entry point for starting this screen from any Context; see IntentBuilder_ for how the
     * request code is handled.
     */
    public static WizardLoginActivity_ .IntentBuilder_ intent(Context context) {
        return new WizardLoginActivity_ .IntentBuilder_(context);
    }

    public static WizardLoginActivity_ .IntentBuilder_ intent(Fragment supportFragment) {
        return new WizardLoginActivity_ .IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup yields null when the id is absent from the inflated layout, and the field
        // stays null.
        ivLogo = ((ImageView) hasViews.internalFindViewById(R.id.iv_logo));
        tvCardName = ((TextView) hasViews.internalFindViewById(R.id.tv_cardname));
        tvProgress = ((TextView) hasViews.internalFindViewById(R.id.tv_progress));
        btNext = ((Button) hasViews.internalFindViewById(R.id.bt_next));
        etName = ((EditText) hasViews.internalFindViewById(R.id.et_name));
        etPass = ((EditText) hasViews.internalFindViewById(R.id.et_pass));
        etCode = ((EditText) hasViews.internalFindViewById(R.id.et_code));
        vgInfo = ((ViewGroup) hasViews.internalFindViewById(R.id.vg_info));
        tvInfoLarge = ((TextView) hasViews.internalFindViewById(R.id.tv_info_large));
        tvInfo = ((TextView) hasViews.internalFindViewById(R.id.tv_info));
        etLabel = ((EditText) hasViews.internalFindViewById(R.id.et_label));
        {
            // bt_info is not kept in a field; it is looked up only to attach its click handler,
            // which is skipped when the layout has no such view.
            View view = hasViews.internalFindViewById(R.id.bt_info);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        WizardLoginActivity_ .this.bt_info();
                    }

                }
                );
            }
        }
        if (tvInfo!= null) {
            tvInfo.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    WizardLoginActivity_ .this.tv_info();
                }

            }
            );
        }
        if (btNext!= null) {
            btNext.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    WizardLoginActivity_ .this.bt_next();
                }

            }
            );
        }
        // Runs last, so it can rely on every field above being assigned and every listener
        // attached.
        onAfterViews();
    }

    /**
     * Callable from any thread; the base implementation always runs on the main thread, through
     * one post.
     */
    @Override
    public void setBusy(final boolean busy) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                // The qualified super call reaches the parent implementation; calling this.setBusy
                // instead would land back in this override and post again without end.
                WizardLoginActivity_ .super.setBusy(busy);
            }

        }
        , 0);
    }

    @Override
    public void showConnectionDialog(final int titleRes, final int messRes) {
        // Same posting pattern as setBusy: the caller returns at once and the dialog appears on a
        // later main-thread turn.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                WizardLoginActivity_ .super.showConnectionDialog(titleRes, messRes);
            }

        }
        , 0);
    }

    @Override
    public void showUpdateDialog(final int title, final int message, final int negativeButton) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                WizardLoginActivity_ .super.showUpdateDialog(title, message, negativeButton);
            }

        }
        , 0);
    }

    @Override
    public void showNeutralDialog(final int titleRes, final int messRes) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                WizardLoginActivity_ .super.showNeutralDialog(titleRes, messRes);
            }

        }
        , 0);
    }

    @Override
    public void showNeutralDialog(final int titleRes, final String mess) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                WizardLoginActivity_ .super.showNeutralDialog(titleRes, mess);
            }

        }
        , 0);
    }

    @Override
    protected void editFinished() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                WizardLoginActivity_ .super.editFinished();
            }

        }
        , 0);
    }

    @Override
    protected void done(final String status, final long idCard, final long idOpenCard) {
        // The parent done runs on the main thread even when the caller is one of the worker tasks
        // below.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                WizardLoginActivity_ .super.done(status, idCard, idOpenCard);
            }

        }
        , 0);
    }

    @Override
    public void openUrl(final String url) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                WizardLoginActivity_ .super.openUrl(url);
            }

        }
        , 0);
    }

    @Override
    public void tryToOpenProfileFinishActivity(final Card card, final int requestCode) {
        // The task has an empty id, zero delay and an empty serial, so it is not queued behind
        // other tasks and may run alongside them.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    WizardLoginActivity_ .super.tryToOpenProfileFinishActivity(card, requestCode);
                } catch (Throwable e) {
                    // A Throwable from the parent method is passed to the default uncaught handler
                    // with the worker thread, instead of ending silently inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void cardCheck(final String barcode, final int categoryId) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    // Parent cardCheck runs on a worker thread, so code in it must not touch views
                    // directly; the dialog and busy overrides above post to the main thread for
                    // it.
                    WizardLoginActivity_ .super.cardCheck(barcode, categoryId);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void cardApply(final Field[] fields, final String label) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    WizardLoginActivity_ .super.cardApply(fields, label);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void submit(final Card card, final Field[] fields) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    WizardLoginActivity_ .super.submit(card, fields);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void submit(final boolean optIn) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    WizardLoginActivity_ .super.submit(optIn);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void submit(final String username, final String password, final String label) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    WizardLoginActivity_ .super.submit(username, password, label);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void openUrlToApply() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    WizardLoginActivity_ .super.openUrlToApply();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<WizardLoginActivity_ .IntentBuilder_>
    {

        /**
         * Stays null when the builder was made from a Context; startForResult uses it to choose
         * the launch route.
         */
        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, WizardLoginActivity_ .class);
        }

        public IntentBuilder_(Fragment fragment) {
            // Takes the fragment's activity as the context, so the fragment must be attached when
            // the builder is created.
            super(fragment.getActivity(), WizardLoginActivity_ .class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Starting through the fragment makes the result arrive in the fragment's
            // onActivityResult rather than the activity's.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    Activity activity = ((Activity) context);
                    ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
                } else {
                    // A non-activity context cannot receive a result, so the intent is started
                    // plainly and requestCode is dropped.
                    context.startActivity(intent);
                }
            }
            // Wraps the context used for launching so the caller can chain follow-up steps after
            // the start.
            return new PostActivityStarter(context);
        }

    }

}
