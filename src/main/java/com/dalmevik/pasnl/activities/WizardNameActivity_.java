/*
 * Extends WizardNameActivity to bind its views and to move selected methods onto the right
 * threads. In onCreate, init_ fills in the preferences and API clients, then the parent onCreate
 * reads the name, label and candidate from the extras and saved state. Only after that is the name
 * layout inflated. The inflation fires onViewChanged, which binds bt_next and et_name, makes the
 * next button call bt_next() and so next(), and then runs onAfterViews to prefill the name. The
 * dialog, busy, done and openUrl overrides run on the main thread; the submit, card and apply
 * overrides run on BackgroundExecutor. IntentBuilder_ launches the activity from a context or a
 * fragment.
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

public final class WizardNameActivity_ extends WizardNameActivity
    implements HasViews, OnViewChangedListener
{


    /**
     * Holds the listeners registered during init_. The layout inflation in onCreate is what
     * triggers them.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // While this notifier is current, registerOnViewChangedListener calls attach to this
        // activity, including the one in init_.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        // The parent onCreate sets mName, mLabel and mCandidateId here, before any view exists.
        // That is why they are ready when onAfterViews fills et_name.
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Layout inflation comes last: it fires onViewChanged, and so onAfterViews, after the
        // state above has been restored.
        setContentView(R.layout.activity_wizard_name);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // T comes from the assignment at the call site. Asking for the wrong view type throws at
        // that assignment.
        return ((T) findViewById(id));
    }

    /**
     * Preferences and API clients are assigned before the parent onCreate, which may already use
     * them.
     */
    private void init_(Bundle savedInstanceState) {
        mPrefs = new Prefs_(this);
        mPrefs = new Prefs_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mApi = new ApiClient_(this);
        mUploadApi = new UploadClient_(this);
    }

    /**
     * Each overload notifies after setting the content. Setting it again looks up bt_next and
     * et_name again and reruns onAfterViews, which refills the name.
     */
    @Override
    public void setContentView(int layoutResID) {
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
     * Starts from a plain context; startForResult then chooses how to launch according to that
     * context.
     */
    public static WizardNameActivity_ .IntentBuilder_ intent(Context context) {
        return new WizardNameActivity_ .IntentBuilder_(context);
    }

    public static WizardNameActivity_ .IntentBuilder_ intent(Fragment supportFragment) {
        return new WizardNameActivity_ .IntentBuilder_(supportFragment);
    }

    /**
     * bt_next and et_name are what next() and onAfterViews in the parent read. A layout without
     * these ids leaves them null.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        ivLogo = ((ImageView) hasViews.internalFindViewById(R.id.iv_logo));
        tvCardName = ((TextView) hasViews.internalFindViewById(R.id.tv_cardname));
        tvProgress = ((TextView) hasViews.internalFindViewById(R.id.tv_progress));
        bt_next = ((Button) hasViews.internalFindViewById(R.id.bt_next));
        et_name = ((EditText) hasViews.internalFindViewById(R.id.et_name));
        {
            // A fresh lookup with a null check: without a next button no handler is attached.
            // Tapping the button leads to bt_next() and then next().
            View view = hasViews.internalFindViewById(R.id.bt_next);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        WizardNameActivity_ .this.bt_next();
                    }

                }
                );
            }
        }
        // Runs after both fields are assigned. The parent uses it to set the next-step button,
        // prefill the name and focus it.
        onAfterViews();
    }

    /**
     * setBusy can be called from the background submit tasks; the parent's version runs only on
     * the main thread.
     */
    @Override
    public void setBusy(final boolean busy) {
        // Zero delay and no task id: the Runnable is handed to UiThreadExecutor to run on the main
        // thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                WizardNameActivity_ .super.setBusy(busy);
            }

        }
, 0L);
    }

    @Override
    public void showConnectionDialog(final int titleRes, final int messRes) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                WizardNameActivity_ .super.showConnectionDialog(titleRes, messRes);
            }

        }
, 0L);
    }

    @Override
    public void showUpdateDialog(final int titleId, final int messageId, final int okButtonId) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                WizardNameActivity_ .super.showUpdateDialog(titleId, messageId, okButtonId);
            }

        }
, 0L);
    }

    @Override
    public void showNeutralDialog(final int titleRes, final int messRes) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                WizardNameActivity_ .super.showNeutralDialog(titleRes, messRes);
            }

        }
, 0L);
    }

    /**
     * The string overload of showNeutralDialog takes a ready text rather than a resource id, and
     * is forwarded in the same way.
     */
    @Override
    public void showNeutralDialog(final int titleRes, final String mess) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                WizardNameActivity_ .super.showNeutralDialog(titleRes, mess);
            }

        }
, 0L);
    }

    @Override
    protected void editFinished() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                WizardNameActivity_ .super.editFinished();
            }

        }
, 0L);
    }

    /**
     * The message and both ids are captured as finals and passed unchanged to the parent on the
     * main thread.
     */
    @Override
    protected void done(final String message, final long refreshedId, final long newCardId) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                WizardNameActivity_ .super.done(message, refreshedId, newCardId);
            }

        }
, 0L);
    }

    @Override
    public void openUrl(final String url) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                WizardNameActivity_ .super.openUrl(url);
            }

        }
, 0L);
    }

    /**
     * Runs the parent's version on BackgroundExecutor, so it must not touch views directly.
     */
    @Override
    public void tryToOpenProfileFinishActivity(final Card card, final int requestCode) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                // Any Throwable goes to the thread's default uncaught-exception handler, so the
                // task never ends silently.
                try {
                    WizardNameActivity_ .super.tryToOpenProfileFinishActivity(card, requestCode);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
);
    }

    /**
     * cardCheck returns to the caller at once; the parent's check runs later on a background
     * thread.
     */
    @Override
    protected void cardCheck(final String barcode, final int categoryId) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    WizardNameActivity_ .super.cardCheck(barcode, categoryId);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
);
    }

    @Override
    protected void cardApply(final Field[] fields, final String label) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    WizardNameActivity_ .super.cardApply(fields, label);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
);
    }

    /**
     * The three submit overloads each get their own background task, with the arguments captured
     * as finals.
     */
    @Override
    protected void submit(final Card card, final Field[] fields) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    WizardNameActivity_ .super.submit(card, fields);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
);
    }

    @Override
    protected void submit(final boolean optIn) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    WizardNameActivity_ .super.submit(optIn);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
);
    }

    @Override
    protected void submit(final String username, final String password, final String label) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    WizardNameActivity_ .super.submit(username, password, label);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
);
    }

    /**
     * openUrlToApply runs in the background, unlike openUrl, which is sent to the main thread.
     */
    @Override
    public void openUrlToApply() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    WizardNameActivity_ .super.openUrlToApply();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
);
    }

    /**
     * Keeps the originating fragment, if any, so a result can be sent back to it and not to its
     * host activity.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<WizardNameActivity_ .IntentBuilder_>
    {

        private Fragment fragment;

        public IntentBuilder_(Context context) {
            super(context, WizardNameActivity_ .class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's host activity is used as the context, so the fragment must be
            // attached at this point.
            super(fragment.getActivity(), WizardNameActivity_ .class);
            this.fragment = fragment;
        }

        /**
         * Launch order: through the fragment if there is one, then through ActivityCompat with
         * lastOptions for an Activity context. Otherwise the activity starts with no result.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragment!= null) {
                fragment.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                } else {
                    context.startActivity(intent);
                }
            }
            // The starter wraps the builder's context whichever branch did the launch.
            return new PostActivityStarter(context);
        }

    }

}
