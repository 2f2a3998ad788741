/*
 * Concrete activity for this screen, started through IntentBuilder_ and the target of the terms
 * and save click handlers. It creates the preferences and API clients, then binds the layout's
 * views and click listeners to the parent's fields and methods whenever a content view is set, and
 * afterwards runs onAfterViews. It overrides methods of the parent hierarchy so that dialog,
 * busy-state and finishing calls are posted to the UI thread, while longer calls such as
 * finishRegistration run on a background executor. The nested builder creates intents for this
 * class from a Context or a support Fragment and can start it for a result.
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
import com.dalmevik.pasnl.api.FormFieldValue;
import com.dalmevik.pasnl.api.UploadClient_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ProfileFinishActivity_
    extends ProfileFinishActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Holds the listener registered in init_ and is fired by every setContentView overload, which
     * leads to onViewChanged.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this activity's notifier so the registration inside init_ lands on it, then
        // restores the previous one after the parent's onCreate; setContentView comes last so
        // views are bound only after init_ has created the clients.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_profile_finish);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast to whatever view type the caller assigns the result to; a wrong type
        // fails at that assignment.
        return ((T) findViewById(id));
    }

    /**
     * Runs before super.onCreate, so mPrefs, mApi and mUploadApi are already set during the
     * parent's onCreate.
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
        super.setContentView(layoutResID);
        // Notifying after the layout is in place lets onViewChanged find the views.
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

    public static ProfileFinishActivity_ .IntentBuilder_ intent(Context context) {
        return new ProfileFinishActivity_ .IntentBuilder_(context);
    }

    public static ProfileFinishActivity_ .IntentBuilder_ intent(Fragment supportFragment) {
        return new ProfileFinishActivity_ .IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Views missing from the layout leave null fields, and the click listeners below are
        // attached only when their view exists.
        ivLogo = (ImageView) hasViews.internalFindViewById(R.id.iv_logo);
        tvCardName = (TextView) hasViews.internalFindViewById(R.id.tv_cardname);
        tvProgress = (TextView) hasViews.internalFindViewById(R.id.tv_progress);
        btSave = (Button) hasViews.internalFindViewById(R.id.bt_save);
        vgForm = (ViewGroup) hasViews.internalFindViewById(R.id.vg_form);
        cbTerms = (CheckBox) hasViews.internalFindViewById(R.id.cb_terms);
        tvTerms = (TextView) hasViews.internalFindViewById(R.id.tv_terms);
        {
            View view = hasViews.internalFindViewById(R.id.tv_terms);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    public void onClick(View view) {
                        ProfileFinishActivity_.this.onTermsClicked();
                    }

                });
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.bt_save);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    public void onClick(View view) {
                        ProfileFinishActivity_.this.bt_save();
                    }

                });
            }
        }
        // Called last so the parent's setup sees every bound view; it therefore runs inside
        // setContentView, during onCreate.
        onAfterViews();
    }

    /**
     * The base setBusy runs only after one post to the UI thread. This is what lets
     * finishRegistration call it from its background thread.
     */
    public void setBusy(final boolean isBusy) {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                ProfileFinishActivity_.super.setBusy(isBusy);
            }

        }, 0L);
    }

    /**
     * Each dialog wrapper posts the parent's method to the UI thread with no delay, so
     * finishRegistration can show errors from its background thread.
     */
    public void showConnectionDialog(final int titleRes, final int messRes) {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                ProfileFinishActivity_.super.showConnectionDialog(titleRes, messRes);
            }

        }, 0L);
    }

    public void showUpdateDialog(final int title, final int mess, final int negBtnRes) {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                ProfileFinishActivity_.super.showUpdateDialog(title, mess, negBtnRes);
            }

        }, 0L);
    }

    public void showNeutralDialog(final int titleRes, final int messRes) {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                ProfileFinishActivity_.super.showNeutralDialog(titleRes, messRes);
            }

        }, 0L);
    }

    public void showNeutralDialog(final int titleRes, final String mess) {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                ProfileFinishActivity_.super.showNeutralDialog(titleRes, mess);
            }

        }, 0L);
    }

    /**
     * Posting the parent's editFinished lets the background request set RESULT_OK and finish the
     * activity on the UI thread.
     */
    protected void editFinished() {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                ProfileFinishActivity_.super.editFinished();
            }

        }, 0L);
    }

    protected void done(final String message, final long refreshedId, final long newCardId) {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                ProfileFinishActivity_.super.done(message, refreshedId, newCardId);
            }

        }, 0L);
    }

    public void openUrl(final String url) {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                ProfileFinishActivity_.super.openUrl(url);
            }

        }, 0L);
    }

    public void tryToOpenProfileFinishActivity(final Card card, final int requestCode) {
        // Each background wrapper runs the parent's method on BackgroundExecutor with an empty id,
        // no delay and an empty serial, and passes any Throwable to the default uncaught exception
        // handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            public void execute() {
                try {
                    ProfileFinishActivity_.super.tryToOpenProfileFinishActivity(card, requestCode);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    protected void cardCheck(final String barcode, final int categoryId) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            public void execute() {
                try {
                    ProfileFinishActivity_.super.cardCheck(barcode, categoryId);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    protected void cardApply(final Field[] fields, final String label) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            public void execute() {
                try {
                    ProfileFinishActivity_.super.cardApply(fields, label);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    protected void submit(final Card card, final Field[] fields) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            public void execute() {
                try {
                    ProfileFinishActivity_.super.submit(card, fields);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    protected void submit(final boolean optIn) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            public void execute() {
                try {
                    ProfileFinishActivity_.super.submit(optIn);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    protected void submit(final String username, final String password, final String label) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            public void execute() {
                try {
                    ProfileFinishActivity_.super.submit(username, password, label);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    public void openUrlToApply() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            public void execute() {
                try {
                    ProfileFinishActivity_.super.openUrlToApply();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    /**
     * validate calls this on the UI thread and returns at once; the request and its result
     * handling run in the parent's method on the executor, and a token-refresh retry comes back
     * through this override.
     */
    public void finishRegistration(final FormFieldValue[] formFieldValues, final Card card) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            public void execute() {
                try {
                    ProfileFinishActivity_.super.finishRegistration(formFieldValues, card);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    /**
     * Builds intents for this class; the Fragment constructor keeps the fragment so a result goes
     * back to it.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<ProfileFinishActivity_.IntentBuilder_>
    {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, ProfileFinishActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), ProfileFinishActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * A fragment starts the activity itself; an Activity context goes through ActivityCompat
         * with any options set on the builder; any other context only starts the activity, so no
         * result arrives for requestCode.
         */
        public PostActivityStarter startForResult(int requestCode) {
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

}
