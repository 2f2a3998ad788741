/*
 * Extends WizardManualScanActivity: it wires its views and sends selected methods to the right
 * thread. onCreate makes this object's notifier the current one and fills in the preferences and
 * both API clients. It then runs the parent onCreate and only afterwards inflates the manual-code
 * layout. Inflating fires the notifier, so onViewChanged binds the fields, attaches the save and
 * back click handlers, and finally calls onAfterViews. The dialog, busy, done, editFinished and
 * openUrl overrides run their parent code on the main thread through UiThreadExecutor. The card,
 * submit and apply overrides run theirs on BackgroundExecutor. The static intent factories return
 * an IntentBuilder_ that starts this activity from a context or a support fragment.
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

public final class WizardManualScanActivity_ extends WizardManualScanActivity
    implements HasViews, OnViewChangedListener
{


    /**
     * Collects the listeners registered while init_ runs. Calling notifyViewChanged on it is what
     * later delivers onViewChanged to this activity.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this instance's notifier the static current one, so registerOnViewChangedListener
        // in init_ attaches to it. The returned previous notifier is put back once the parent
        // onCreate finishes.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before the parent onCreate so that mPrefs, mApi and mUploadApi are already set when
        // the parent code starts using them.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Restores whatever notifier was current before, so later registrations elsewhere do not
        // end up on this activity's notifier.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Called after the parent onCreate, so view lookup and onAfterViews see any state the
        // parent restored from the intent or the saved bundle.
        setContentView(R.layout.activity_wizard_manual_code);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked: T is inferred from the caller's assignment, and a view of another
        // type fails there with a ClassCastException, not here.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        mPrefs = new Prefs_(this);
        mPrefs = new Prefs_(this);
        // Registers with the notifier made current at the start of onCreate, which is
        // onViewChangedNotifier_.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mApi = new ApiClient_(this);
        mUploadApi = new UploadClient_(this);
    }

    /**
     * Each setContentView overload notifies after the content is set. Whichever form is used, the
     * fields are looked up again, the click handlers reattached and onAfterViews run again.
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

    public static WizardManualScanActivity_ .IntentBuilder_ intent(Context context) {
        return new WizardManualScanActivity_ .IntentBuilder_(context);
    }

    public static WizardManualScanActivity_ .IntentBuilder_ intent(Fragment supportFragment) {
        return new WizardManualScanActivity_ .IntentBuilder_(supportFragment);
    }

    /**
     * Looks up each field by id. An id missing from the layout leaves its field null. onAfterViews
     * runs last so it can rely on every field already being assigned.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        ivLogo = ((ImageView) hasViews.internalFindViewById(R.id.iv_logo));
        tvCardName = ((TextView) hasViews.internalFindViewById(R.id.tv_cardname));
        tvProgress = ((TextView) hasViews.internalFindViewById(R.id.tv_progress));
        etBarcode = ((EditText) hasViews.internalFindViewById(R.id.et_barcode));
        btPrev = ((Button) hasViews.internalFindViewById(R.id.bt_prev));
        btSave = ((Button) hasViews.internalFindViewById(R.id.bt_save));
        {
            // The view is looked up a second time and null-checked, so a layout without this
            // button simply gets no click handler.
            View view = hasViews.internalFindViewById(R.id.bt_save);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        WizardManualScanActivity_ .this.bt_save();
                    }

                }
                );
            }
        }
        {
            // The back button forwards its click to bt_prev in the same way the save button
            // forwards to bt_save.
            View view = hasViews.internalFindViewById(R.id.bt_prev);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        WizardManualScanActivity_ .this.bt_prev();
                    }

                }
                );
            }
        }
        onAfterViews();
    }

    /**
     * Callers on a background task can use setBusy: the parent's version only runs once the task
     * reaches the main thread.
     */
    @Override
    public void setBusy(final boolean busy) {
        // An empty id and a zero delay: the task runs without delay and is not grouped under any
        // cancellable id.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                WizardManualScanActivity_ .super.setBusy(busy);
            }

        }
, 0L);
    }

    @Override
    public void showConnectionDialog(final int titleRes, final int messRes) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                WizardManualScanActivity_ .super.showConnectionDialog(titleRes, messRes);
            }

        }
, 0L);
    }

    @Override
    public void showUpdateDialog(final int titleId, final int messageId, final int okButtonId) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                WizardManualScanActivity_ .super.showUpdateDialog(titleId, messageId, okButtonId);
            }

        }
, 0L);
    }

    @Override
    public void showNeutralDialog(final int titleRes, final int messRes) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                WizardManualScanActivity_ .super.showNeutralDialog(titleRes, messRes);
            }

        }
, 0L);
    }

    @Override
    public void showNeutralDialog(final int titleRes, final String mess) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                WizardManualScanActivity_ .super.showNeutralDialog(titleRes, mess);
            }

        }
, 0L);
    }

    /**
     * editFinished goes through the main thread like the other UI overrides, so background code
     * may call it directly.
     */
    @Override
    protected void editFinished() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                WizardManualScanActivity_ .super.editFinished();
            }

        }
, 0L);
    }

    /**
     * done takes its three arguments as finals captured by the Runnable, so the values passed are
     * the ones the parent sees later.
     */
    @Override
    protected void done(final String message, final long refreshedId, final long newCardId) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                WizardManualScanActivity_ .super.done(message, refreshedId, newCardId);
            }

        }
, 0L);
    }

    @Override
    public void openUrl(final String url) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                WizardManualScanActivity_ .super.openUrl(url);
            }

        }
, 0L);
    }

    /**
     * The parent's tryToOpenProfileFinishActivity runs off the main thread. Any UI work it needs
     * should go through the main-thread overrides above.
     */
    @Override
    public void tryToOpenProfileFinishActivity(final Card card, final int requestCode) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                // Throwable is caught so a failure inside the executor is not lost. It is handed
                // to the default handler exactly as an uncaught exception on this thread would be.
                try {
                    WizardManualScanActivity_ .super.tryToOpenProfileFinishActivity(card, requestCode);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
);
    }

    /**
     * cardCheck returns at once; the barcode check in the parent runs on BackgroundExecutor with
     * the captured barcode and categoryId.
     */
    @Override
    protected void cardCheck(final String barcode, final int categoryId) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    WizardManualScanActivity_ .super.cardCheck(barcode, categoryId);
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
                    WizardManualScanActivity_ .super.cardApply(fields, label);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
);
    }

    @Override
    protected void submit(final Card card, final Field[] fields) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    WizardManualScanActivity_ .super.submit(card, fields);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
);
    }

    /**
     * Each submit overload gets its own background task, and they are told apart only by their
     * parameter lists.
     */
    @Override
    protected void submit(final boolean optIn) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    WizardManualScanActivity_ .super.submit(optIn);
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
                    WizardManualScanActivity_ .super.submit(username, password, label);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
);
    }

    /**
     * openUrlToApply starts in the background, while openUrl is routed to the main thread.
     */
    @Override
    public void openUrlToApply() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    WizardManualScanActivity_ .super.openUrlToApply();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
);
    }

    /**
     * Builds the launch intent for this activity. When it is created from a fragment, it keeps
     * that fragment so results can go back to it.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<WizardManualScanActivity_ .IntentBuilder_>
    {

        private Fragment fragment;

        public IntentBuilder_(Context context) {
            super(context, WizardManualScanActivity_ .class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's activity becomes the context, so the fragment must already be
            // attached when intent(Fragment) is called.
            super(fragment.getActivity(), WizardManualScanActivity_ .class);
            this.fragment = fragment;
        }

        /**
         * The route is chosen by origin. A fragment starts the activity itself so its
         * onActivityResult gets requestCode. An Activity context goes through ActivityCompat with
         * lastOptions.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragment!= null) {
                fragment.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                } else {
                    // A context that is not an Activity cannot receive a result, so requestCode
                    // and lastOptions are not used on this path.
                    context.startActivity(intent);
                }
            }
            // The returned starter is built from the builder's context, including when the launch
            // went through the fragment.
            return new PostActivityStarter(context);
        }

    }

}
