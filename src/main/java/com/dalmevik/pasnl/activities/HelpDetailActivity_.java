/*
 * Extends HelpDetailActivity to supply the wiring its annotations ask for. onCreate fills the
 * preference and API-client fields before the superclass runs, and any later setContentView call
 * fires a view-changed notice that leads to onAfterViews. A set of overrides moves dialog and
 * busy-state calls onto the main thread and the profile-finish check onto a background thread. The
 * nested IntentBuilder_ builds and launches intents that target this class from a Context or a
 * Fragment.
 */
package com.dalmevik.pasnl.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.dalmevik.pasnl.Prefs_;
import com.dalmevik.pasnl.api.ApiClient_;
import com.dalmevik.pasnl.api.Card;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class HelpDetailActivity_ extends HelpDetailActivity implements HasViews, OnViewChangedListener {

    /**
     * Private notifier for this instance; the three setContentView overloads fire it, and it
     * reaches onViewChanged only because init_ registers this activity while this notifier is the
     * current global one.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps this instance's notifier in as the global one for the length of init_ and the
        // superclass onCreate, then puts the previous one back, so registrations made in between
        // attach here and not to another activity.
        OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier_);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: the caller's expected view type decides T, so a view of the wrong type
        // fails with ClassCastException at the call site.
        return (T) findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        // Both fields are set before super.onCreate, so code that runs inside the superclass
        // onCreate can already use them.
        mPrefs = new Prefs_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mApi = new ApiClient_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifies only after the layout is in place, so onAfterViews can find views; each further
        // setContentView call runs onAfterViews again.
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

    public static HelpDetailActivity_.IntentBuilder_ intent(Context context) {
        return new HelpDetailActivity_.IntentBuilder_(context);
    }

    public static HelpDetailActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new HelpDetailActivity_.IntentBuilder_(fragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // No views are bound here, so the view-changed notice goes straight to onAfterViews.
        onAfterViews();
    }

    @Override
    public void setBusy(final boolean busy) {
        // Runs the superclass method on the main thread, so background work such as
        // tryToOpenProfileFinishActivity can call it; the empty id and zero delay mean no grouping
        // and no wait.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                HelpDetailActivity_.super.setBusy(busy);
            }
        }, 0L);
    }

    @Override
    public void showConnectionDialog(final int titleRes, final int messRes) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                HelpDetailActivity_.super.showConnectionDialog(titleRes, messRes);
            }
        }, 0L);
    }

    @Override
    public void showUpdateDialog(final int titleRes, final int messRes, final int negBtnRes) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                HelpDetailActivity_.super.showUpdateDialog(titleRes, messRes, negBtnRes);
            }
        }, 0L);
    }

    @Override
    public void showNeutralDialog(final int titleRes, final int messRes) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                HelpDetailActivity_.super.showNeutralDialog(titleRes, messRes);
            }
        }, 0L);
    }

    @Override
    public void showNeutralDialog(final int titleRes, final String mess) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                HelpDetailActivity_.super.showNeutralDialog(titleRes, mess);
            }
        }, 0L);
    }

    @Override
    public void tryToOpenProfileFinishActivity(final Card card, final int requestCode) {
        // Runs the superclass method off the main thread; anything it throws is handed to the
        // default uncaught-exception handler instead of vanishing inside the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            public void execute() {
                try {
                    HelpDetailActivity_.super.tryToOpenProfileFinishActivity(card, requestCode);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    public static class IntentBuilder_ extends ActivityIntentBuilder<HelpDetailActivity_.IntentBuilder_> {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, HelpDetailActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // Uses the fragment's host activity as the context, so the fragment must be attached
            // when the builder is made.
            super(fragment.getActivity(), HelpDetailActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // A fragment-based builder starts through the fragment, so the result comes back to
            // the fragment's onActivityResult.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if ((context instanceof Activity)) {
                    ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                } else {
                    // A non-Activity context cannot receive a result, so the request code and
                    // stored options are dropped and a plain start is used.
                    context.startActivity(intent);
                }
            }
            return new PostActivityStarter(context);
        }

    }

}
