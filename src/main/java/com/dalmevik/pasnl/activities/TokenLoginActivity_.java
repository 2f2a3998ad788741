/*
 * Extends TokenLoginActivity with the AndroidAnnotations wiring it needs: it creates the
 * preferences and API client before the base onCreate runs, binds the web view and progress bar
 * once the layout is set, and then calls onAfterViews. Dialog, busy, spinner and done calls are
 * re-posted to the main thread, while the token login call and the profile-finish step run on
 * background threads. A nested builder creates intents that start this activity from a context or
 * a support fragment.
 */
package com.dalmevik.pasnl.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.dalmevik.pasnl.Prefs_;
import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.api.ApiClient_;
import com.dalmevik.pasnl.api.Card;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TokenLoginActivity_
    extends TokenLoginActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Per-instance notifier; every setContentView overload fires it, so onViewChanged rebinds the
     * view fields after any layout change.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The instance notifier is swapped in first so that the listener registered in init_
        // attaches to it; the previous notifier is restored once the base onCreate has run.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate so mPrefs and mApi are already set when the base class uses
        // them.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout triggers onViewChanged, so the view fields are non-null only from
        // this point on.
        setContentView(R.layout.activity_token_login);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        mPrefs = new Prefs_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mApi = new ApiClient_(this);
    }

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

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(Fragment supportFragment) {
        return new IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Looks the views up by id in the current layout; onAfterViews runs only after both fields
        // are assigned.
        wvTokenLogin = ((WebView) hasViews.internalFindViewById(R.id.wv_login));
        pbWebView = ((ProgressBar) hasViews.internalFindViewById(R.id.pb_webview));
        onAfterViews();
    }

    @Override
    public void setBusy(final boolean busy) {
        // Queued to the main thread with no delay, so a background caller returns at once and the
        // base method runs later on the UI thread; each UI override below follows the same
        // pattern.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                TokenLoginActivity_.super.setBusy(busy);
            }
        }, 0);
    }

    @Override
    public void showConnectionDialog(final int titleRes, final int messRes) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                TokenLoginActivity_.super.showConnectionDialog(titleRes, messRes);
            }
        }, 0);
    }

    @Override
    public void showUpdateDialog(final int titleId, final int messageId, final int cancelId) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                TokenLoginActivity_.super.showUpdateDialog(titleId, messageId, cancelId);
            }
        }, 0);
    }

    @Override
    public void showNeutralDialog(final int titleRes, final int messRes) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                TokenLoginActivity_.super.showNeutralDialog(titleRes, messRes);
            }
        }, 0);
    }

    @Override
    public void showNeutralDialog(final int titleRes, final String mess) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                TokenLoginActivity_.super.showNeutralDialog(titleRes, mess);
            }
        }, 0);
    }

    @Override
    protected void setSpinnerVisible(final boolean visible) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                TokenLoginActivity_.super.setSpinnerVisible(visible);
            }
        }, 0);
    }

    @Override
    protected void done(final boolean success, final String errorMessage) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                TokenLoginActivity_.super.done(success, errorMessage);
            }
        }, 0);
    }

    @Override
    public void tryToOpenProfileFinishActivity(final Card card, final int requestCode) {
        // Runs the base method on a background thread, so the caller does not wait for it; any
        // throwable is handed to the default uncaught exception handler instead of being dropped
        // inside the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    TokenLoginActivity_.super.tryToOpenProfileFinishActivity(card, requestCode);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void startTokenLoginCall() {
        // Same pattern as above, but the task is scheduled with a 5000 ms delay before the base
        // login call starts.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 5000L, "") {

            @Override
            public void execute() {
                try {
                    TokenLoginActivity_.super.startTokenLoginCall();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Builds the intent for this activity and remembers the fragment, if there is one, so a result
     * can be routed back to it.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<TokenLoginActivity_.IntentBuilder_>
    {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, TokenLoginActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // Uses the fragment's host activity as the context; the fragment itself is kept for
            // startForResult.
            super(fragment.getActivity(), TokenLoginActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // A fragment caller gets the result in its own onActivityResult, and an activity
            // caller goes through ActivityCompat with any stored options. Any other context cannot
            // receive a result, so the activity is started plainly and the request code is
            // ignored.
            if (fragmentSupport_ != null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (((context) instanceof Activity)) {
                    Activity activity = ((Activity) context);
                    ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
                } else {
                    context.startActivity(intent);
                }
            }
            return new PostActivityStarter(context);
        }

    }

}
