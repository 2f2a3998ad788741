/*
 * Subclass of WizardPreScanActivity that builds its preference, API and upload clients, binds
 * layout views and click handlers, and reroutes a set of overridden methods onto the main thread
 * or a background pool. In onCreate, init_ creates the clients and registers this activity as a
 * view listener on a per-instance notifier. After the superclass onCreate, setContentView fires
 * that notifier, so onViewChanged looks up the views, attaches the scan/yes/no handlers and then
 * calls onAfterViews. The static intent methods return a builder that starts this activity from a
 * Context or from a support Fragment.
 */
package com.dalmevik.pasnl.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public final class WizardPreScanActivity_ extends com.dalmevik.pasnl.activities.WizardPreScanActivity implements HasViews, OnViewChangedListener {

    /**
     * Per-instance notifier; init_ registers listeners on it only because onCreate installs it as
     * the current notifier first.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The registration in init_ goes to whatever notifier is current, so this instance's
        // notifier is swapped in first and the previous one is put back afterwards. init_ runs
        // before super.onCreate so the clients already exist when the superclass onCreate body
        // uses them.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Runs after the old notifier is restored; the overridden setContentView then notifies
        // onViewChangedNotifier_, which calls onViewChanged below.
        setContentView(R.layout.activity_wizard_scan);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Lets the notifier resolve views through the HasViews interface when it calls
        // onViewChanged.
        return findViewById(id);
    }

    /**
     * Fills the superclass fields mPrefs, mApi and mUploadApi, which the superclass methods rely
     * on, and subscribes this activity to view-change notifications.
     */
    private void init_(Bundle savedInstanceState) {
        mPrefs = new Prefs_(this);
        mPrefs = new Prefs_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mApi = new ApiClient_(this);
        mUploadApi = new UploadClient_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Each setContentView overload notifies after the superclass call, so views are rebound
        // however the layout is set.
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

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(Fragment supportFragment) {
        return new IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Ids missing from the layout give null here, and casting null is allowed, so these fields
        // can end up null without an exception.
        ivLogo = ((ImageView) hasViews.internalFindViewById(R.id.iv_logo));
        tvCardName = ((TextView) hasViews.internalFindViewById(R.id.tv_cardname));
        tvProgress = ((TextView) hasViews.internalFindViewById(R.id.tv_progress));
        tvInfoCardScan = ((TextView) hasViews.internalFindViewById(R.id.tv_info_card_scan));
        llUnclassified = ((LinearLayout) hasViews.internalFindViewById(R.id.ll_unclassified));
        btScan = ((Button) hasViews.internalFindViewById(R.id.bt_scan));
        // The yes and no buttons are only needed for their click listeners, so they are kept as
        // locals rather than fields.
        View view_bt_yes = hasViews.internalFindViewById(R.id.bt_yes);
        View view_bt_no = hasViews.internalFindViewById(R.id.bt_no);
        // The listeners are attached only when the view exists, so a layout without one of these
        // ids still loads.
        if (btScan!= null) {
            btScan.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    WizardPreScanActivity_ .this.bt_scan();
                }

            }
            );
        }
        if (view_bt_yes != null) {
            view_bt_yes.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    WizardPreScanActivity_ .this.bt_yes();
                }

            }
            );
        }
        if (view_bt_no != null) {
            view_bt_no.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    WizardPreScanActivity_ .this.bt_no();
                }

            }
            );
        }
        // Called last, after every field is bound and every listener is attached, so onAfterViews
        // can use all of them.
        onAfterViews();
    }

    /**
     * Builder for the Intent that opens this activity; the Fragment constructor keeps the fragment
     * so results go back to it.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<WizardPreScanActivity_ .IntentBuilder_>
    {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, WizardPreScanActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's host activity serves as the Context for building the Intent.
            super(fragment.getActivity(), WizardPreScanActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // A fragment-based builder starts for a result through the fragment; otherwise an
            // Activity context starts for a result with any stored options, and a non-Activity
            // context can only do a plain start, so requestCode is not used on that path.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                } else {
                    context.startActivity(intent);
                }
            }
            return new PostActivityStarter(context);
        }

    }

 
    @Override
    public void setBusy(final boolean busy) {
        // Hands the superclass call to the main-thread executor with an empty id and zero delay,
        // so callers on background threads can safely reach views and dialogs; the parameters are
        // final so the Runnable can capture them.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                // Qualified super call reaches the superclass body directly; a plain call would
                // re-enter this override and repost forever.
                WizardPreScanActivity_.super.setBusy(busy);
            }

        }
        , 0);
    }
 
    @Override
    public void showConnectionDialog(final int titleRes, final int messRes) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                WizardPreScanActivity_.super.showConnectionDialog(titleRes, messRes);
            }

        }
        , 0);
    }
 
    @Override
    public void showUpdateDialog(final int title, final int mess, final int neg) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                WizardPreScanActivity_.super.showUpdateDialog(title, mess, neg);
            }

        }
        , 0);
    }
 
    @Override
    public void showNeutralDialog(final int titleRes, final int messRes) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                WizardPreScanActivity_.super.showNeutralDialog(titleRes, messRes);
            }

        }
        , 0);
    }
 
    @Override
    public void showNeutralDialog(final int titleRes, final String mess) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                WizardPreScanActivity_.super.showNeutralDialog(titleRes, mess);
            }

        }
        , 0);
    }
 
    @Override
    protected void editFinished() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                WizardPreScanActivity_.super.editFinished();
            }

        }
        , 0);
    }
 
    @Override
    protected void done(final String message, final long refreshedId, final long newCardId) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                WizardPreScanActivity_.super.done(message, refreshedId, newCardId);
            }

        }
        , 0);
    }
 
    @Override
    public void openUrl(final String url) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                WizardPreScanActivity_.super.openUrl(url);
            }

        }
        , 0);
    }
 
    @Override
    public void tryToOpenProfileFinishActivity(final Card card, final int requestCode) {
        // Runs the superclass method on the background executor with an empty id, zero delay and
        // empty serial, so network or disk work stays off the main thread and this call returns at
        // once.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    WizardPreScanActivity_.super.tryToOpenProfileFinishActivity(card, requestCode);
                } catch (Throwable e) {
                    // Any Throwable from the background body is handed to the thread's default
                    // uncaught handler instead of being dropped inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }
 
    @Override
    protected void cardCheck(final String barcode, final int categoryId) {
        // Same background routing as above; the superclass body for the barcode and category check
        // runs off the main thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    WizardPreScanActivity_.super.cardCheck(barcode, categoryId);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }
 
    @Override
    protected void cardApply(final Field[] fields, final String label) {
        // Background routing again for the fields-and-label call; callers get no result back from
        // this method.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    WizardPreScanActivity_.super.cardApply(fields, label);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }
 
    @Override
    protected void submit(final Card card, final Field[] fields) {
        // Each of the three submit overloads is routed to the background executor in the same way.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    WizardPreScanActivity_.super.submit(card, fields);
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
                    WizardPreScanActivity_.super.submit(optIn);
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
                    WizardPreScanActivity_.super.submit(username, password, label);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }
 
    @Override
    public void openUrlToApply() {
        // Even this URL helper runs on the background pool here, unlike openUrl, which is routed
        // to the main thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    WizardPreScanActivity_.super.openUrlToApply();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

}
