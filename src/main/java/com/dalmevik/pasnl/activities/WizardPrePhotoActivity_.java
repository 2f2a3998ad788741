/*
 * Extends WizardPrePhotoActivity to wire up its dependencies, views and threading. onCreate
 * installs a view-change notifier, and init_ creates the preferences and the API and upload
 * clients. Once a layout is set, each setContentView variant fires onViewChanged, which looks up
 * the views, binds the next button and then calls onAfterViews. UI-facing overrides (busy state,
 * dialogs, editFinished, done, openUrl) repost the superclass call to the UI thread. Card and
 * submit overrides run the superclass call on a background executor. IntentBuilder_ starts this
 * activity from a Context or a Fragment.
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

public final class WizardPrePhotoActivity_ extends WizardPrePhotoActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Collects the listeners registered during init_ and notifies them whenever a content view is
     * set, which is how onViewChanged gets triggered.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this activity's notifier so that the registration inside init_ lands on
        // onViewChangedNotifier_. init_ runs before super.onCreate, so mPrefs, mApi and mUploadApi
        // are already set while the superclass's onCreate runs.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Restores the previous notifier so that later registrations elsewhere do not attach to
        // this activity.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Goes through the overridden setContentView, which notifies this activity as the
        // registered listener and so binds the views right after inflation.
        setContentView(R.layout.activity_wizard_pre_photo);
    }

    @Override
    public  <T extends View> T internalFindViewById(int id) {
        // Lets the notifier look up views through the HasViews interface; it returns null when the
        // layout has no view with that id.
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        mPrefs = new Prefs_(this);
        mPrefs = new Prefs_(this);
        // At this point the current notifier is onViewChangedNotifier_ because of the swap in
        // onCreate, so this activity becomes its listener.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mApi = new ApiClient_(this);
        mUploadApi = new UploadClient_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        // The notification comes after super.setContentView, so the views already exist when
        // onViewChanged searches for them. The same holds for the other two overloads.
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
     * Entry points for building an intent to this activity, either from a plain Context or from a
     * Fragment.
     */
    public static WizardPrePhotoActivity_.IntentBuilder_ intent(Context context) {
        return new WizardPrePhotoActivity_.IntentBuilder_(context);
    }

    public static WizardPrePhotoActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new WizardPrePhotoActivity_.IntentBuilder_(fragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // These fields are assigned whatever the lookup returns, including null if an id is
        // absent. Only the next button is null-checked before use.
        ivLogo = (ImageView) hasViews.internalFindViewById(R.id.iv_logo);
        tvCardName = (TextView) hasViews.internalFindViewById(R.id.tv_cardname);
        tvProgress = (TextView) hasViews.internalFindViewById(R.id.tv_progress);
        View view_bt_next = hasViews.internalFindViewById(R.id.bt_next);
        if (view_bt_next!= null) {
            view_bt_next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    bt_next();
                }
            });
        }
        // Called last so that the superclass setup sees every bound view and the click handler.
        onAfterViews();
    }

    @Override
    public void setBusy(final boolean busy) {
        // Queues the superclass call on the UI thread with zero delay, so background tasks can
        // change the busy state. The other UI overrides below follow the same pattern.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                superSetBusy(busy);
            }
        }, 0L);
    }

    @Override
    public void showConnectionDialog(final int titleRes, final int messRes) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                superShowConnectionDialog(titleRes, messRes);
            }
        }, 0L);
    }

    @Override
    public void showUpdateDialog(final int title, final int mess, final int navBtn) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                superShowUpdateDialog(title, mess, navBtn);
            }
        }, 0L);
    }

    @Override
    public void showNeutralDialog(final int titleRes, final int messRes) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                superShowNeutralDialog(titleRes, messRes);
            }
        }, 0L);
    }

    @Override
    public void showNeutralDialog(final int titleRes, final String mess) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                superShowNeutralDialog(titleRes, mess);
            }
        }, 0L);
    }

    @Override
    protected void editFinished() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                superEditFinished();
            }
        }, 0L);
    }

    @Override
    protected void done(final String message, final long refreshedId, final long newCardId) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                superDone(message, refreshedId, newCardId);
            }
        }, 0L);
    }

    @Override
    public void openUrl(final String url) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                superOpenUrl(url);
            }
        }, 0L);
    }

    @Override
    public void tryToOpenProfileFinishActivity(final Card card, final int requestCode) {
        // Runs the superclass method on a background executor thread. Any Throwable is passed to
        // the default uncaught-exception handler rather than being lost inside the executor. The
        // card and submit overrides below do the same.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    WizardPrePhotoActivity_.super.tryToOpenProfileFinishActivity(card, requestCode);
                } catch (Throwable e) {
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
                    WizardPrePhotoActivity_.super.cardCheck(barcode, categoryId);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void cardApply(final Field[] fields, final String label) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    WizardPrePhotoActivity_.super.cardApply(fields, label);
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
                    WizardPrePhotoActivity_.super.submit(card, fields);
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
                    WizardPrePhotoActivity_.super.submit(optIn);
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
                    WizardPrePhotoActivity_.super.submit(username, password, label);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void openUrlToApply() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    WizardPrePhotoActivity_.super.openUrlToApply();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * The UI-thread Runnables reach the superclass implementations through these private methods.
     * Calling setBusy and the like directly from a Runnable would re-enter the override and queue
     * itself again.
     */
    private void superSetBusy(boolean busy) {
        super.setBusy(busy);
    }

    private void superShowConnectionDialog(int title, int mess) {
        super.showConnectionDialog(title, mess);
    }

    private void superShowUpdateDialog(int title, int mess, int navBtn) {
        super.showUpdateDialog(title, mess, navBtn);
    }

    private void superShowNeutralDialog(int title, int mess) {
        super.showNeutralDialog(title, mess);
    }

    private void superShowNeutralDialog(int title, String mess) {
        super.showNeutralDialog(title, mess);
    }

    private void superEditFinished() {
        super.editFinished();
    }

    /**
     * The values arrive in the order refreshedId, newCardId and are passed through unchanged.
     */
    private void superDone(String message, long sequence, long reference) {
        super.done(message, sequence, reference);
    }

    private void superOpenUrl(String url) {
        super.openUrl(url);
    }

    /**
     * Intent builder for this activity that remembers an optional Fragment, so a result can be
     * delivered back to that fragment.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<WizardPrePhotoActivity_.IntentBuilder_>
    {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, WizardPrePhotoActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // Uses the fragment's host activity as the context, and keeps the fragment so that
            // startForResult can route the result to it.
            super(fragment.getActivity(), WizardPrePhotoActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Chooses a launcher in priority order: the fragment if one was given, then an
            // Activity context with the request code and any options, then a plain start.
            if (fragmentSupport_ != null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    Activity activity = ((Activity) context);
                    ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
                } else {
                    // A context that is not an Activity cannot receive a result, so the request
                    // code is dropped here.
                    context.startActivity(intent);
                }
            }
            return new PostActivityStarter(context);
        }

    }

}
