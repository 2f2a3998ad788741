/*
 * Extends InstructionActivity with the wiring its annotations describe. onCreate sets the
 * preference and API-client fields, registers this instance for view-changed notices, runs the
 * superclass onCreate and then sets the instruction layout. That setContentView call fires
 * onViewChanged, which looks up the pager, title and three buttons, attaches their click handlers
 * and runs onAfterViews. Overrides send busy-state and dialog calls to the main thread and the
 * profile-finish check to a background thread, and IntentBuilder_ launches this activity from a
 * Context or a Fragment.
 */
package com.dalmevik.pasnl.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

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

public final class InstructionActivity_ extends InstructionActivity implements HasViews, OnViewChangedListener {

    /**
     * Per-instance notifier fired by the setContentView overloads; it holds this activity as its
     * listener after init_.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // While this notifier is installed globally, registerOnViewChangedListener in init_ lands
        // on it; the previous notifier is restored before the layout is set.
        OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier_);
        // Set after super.onCreate returns, so the superclass's onCreate work is finished before
        // views are bound and onAfterViews runs.
        setContentView(R.layout.activity_instruction);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // T is inferred from the caller's cast; a view of another type fails with
        // ClassCastException.
        return (T) findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        // Filled before super.onCreate so the superclass can use them during its own onCreate.
        mPrefs = new Prefs_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mApi = new ApiClient_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Firing after the layout is set lets onViewChanged find the views; a second
        // setContentView would bind the views and run onAfterViews again.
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

    public static InstructionActivity_.IntentBuilder_ intent(Context context) {
        return new InstructionActivity_.IntentBuilder_(context);
    }

    public static InstructionActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new InstructionActivity_.IntentBuilder_(fragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Fields are looked up in the new content view; an id missing from the layout gives null.
        mPager = ((ViewPager) hasViews.internalFindViewById(R.id.pager));
        btSkip = ((Button) hasViews.internalFindViewById(R.id.bt_skip));
        btNext = ((Button) hasViews.internalFindViewById(R.id.bt_next));
        tvTitle = ((TextView) hasViews.internalFindViewById(R.id.tv_title));
        btPrevious = ((Button) hasViews.internalFindViewById(R.id.bt_previous));
        // Listeners are attached only to buttons that were found, so a layout lacking one of them
        // does not throw here.
        if (btPrevious != null) {
            btPrevious.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    btPreviousPressed();
                }
            });
        }
        if (btNext != null) {
            btNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    btNextPressed();
                }
            });
        }
        if (btSkip != null) {
            btSkip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    btSkipPressed();
                }
            });
        }
        // Runs last, so InstructionActivity.onAfterViews sees every bound field and finds the
        // click handlers already set.
        onAfterViews();
    }

    @Override
    public void setBusy(final boolean busy) {
        // Hands the superclass call to the main thread so it may be called from background work;
        // it uses zero delay and no id.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                InstructionActivity_.super.setBusy(busy);
            }
        }, 0L);
    }

    @Override
    public void showConnectionDialog(final int titleRes, final int messRes) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                InstructionActivity_.super.showConnectionDialog(titleRes, messRes);
            }
        }, 0L);
    }

    @Override
    public void showUpdateDialog(final int titleRes, final int messRes, final int negBtnRes) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                InstructionActivity_.super.showUpdateDialog(titleRes, messRes, negBtnRes);
            }
        }, 0L);
    }

    @Override
    public void showNeutralDialog(final int titleRes, final int messRes) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                InstructionActivity_.super.showNeutralDialog(titleRes, messRes);
            }
        }, 0L);
    }

    @Override
    public void showNeutralDialog(final int titleRes, final String mess) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                InstructionActivity_.super.showNeutralDialog(titleRes, mess);
            }
        }, 0L);
    }

    @Override
    public void tryToOpenProfileFinishActivity(final Card card, final int requestCode) {
        // Runs the superclass check on a background thread; a Throwable is passed to the default
        // uncaught-exception handler, so failures surface as uncaught exceptions instead of dying
        // silently in the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            public void execute() {
                try {
                    InstructionActivity_.super.tryToOpenProfileFinishActivity(card, requestCode);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    public static class IntentBuilder_ extends ActivityIntentBuilder<InstructionActivity_.IntentBuilder_> {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, InstructionActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // Takes the fragment's activity as the context, so the fragment must already be
            // attached.
            super(fragment.getActivity(), InstructionActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Start order of preference: through the fragment, then from an Activity context with
            // request code and options, then from any other context with a plain start that
            // returns no result.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if ((context instanceof Activity)) {
                    ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                } else {
                    context.startActivity(intent);
                }
            }
            // The returned starter wraps the context the builder was made with.
            return new PostActivityStarter(context);
        }

    }

}
