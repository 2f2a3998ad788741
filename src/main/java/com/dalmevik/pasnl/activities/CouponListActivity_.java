/*
 * Subclass of CouponListActivity wired through the AndroidAnnotations runtime. It creates the
 * preferences and API client, inflates the coupon list layout, binds the list and empty-text
 * views, and then calls onAfterViews. Binding runs through an OnViewChangedNotifier: it is
 * installed as current around init_ and the superclass onCreate, this activity registers on it,
 * and each setContentView notifies it, which triggers onViewChanged. UI methods are reposted to
 * the main thread, tryToOpenProfileFinishActivity runs on a background executor, and
 * IntentBuilder_ builds intents that start this activity.
 */
package com.dalmevik.pasnl.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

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

public final class CouponListActivity_ extends CouponListActivity implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier must be current while init_ registers this activity. Restoring the previous
        // one afterwards means later registrations attach there instead.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set after the superclass onCreate, so views are bound and onAfterViews
        // runs at the very end of onCreate.
        setContentView(R.layout.fragment_message_list);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast; a wrong target type fails with ClassCastException where the result is
        // assigned.
        return (T) findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        // Fills the fields the superclass chain reads, before super.onCreate runs.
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

    public static CouponListActivity_.IntentBuilder_ intent(Context context) {
        return new CouponListActivity_.IntentBuilder_(context);
    }

    public static CouponListActivity_.IntentBuilder_ intent(Fragment supportFragment) {
        return new CouponListActivity_.IntentBuilder_(supportFragment);
    }

    public void onViewChanged(HasViews hasViews) {
        // Both views must be assigned before onAfterViews, which sets the adapter on mList.
        mTvEmpty = hasViews.internalFindViewById(R.id.tv_empty_all);
        mList = hasViews.internalFindViewById(R.id.lv_list_all);
        onAfterViews();
    }

    @Override
    public void setBusy(final boolean busy) {
        // The change is queued to the main thread, so mBusy and the menu update after this
        // call returns, behind work already queued.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CouponListActivity_.super.setBusy(busy);
            }
        }, 0L);
    }

    @Override
    public void showConnectionDialog(final int titleRes, final int messRes) {
        // Dialog calls are posted to the main thread, so callers on any thread can use them; each
        // one runs after work already queued there.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CouponListActivity_.super.showConnectionDialog(titleRes, messRes);
            }
        }, 0L);
    }

    @Override
    public void showUpdateDialog(final int titleResId, final int message, final int negBtnRes) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CouponListActivity_.super.showUpdateDialog(titleResId, message, negBtnRes);
            }
        }, 0L);
    }

    @Override
    public void showNeutralDialog(final int titleRes, final int messRes) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CouponListActivity_.super.showNeutralDialog(titleRes, messRes);
            }
        }, 0L);
    }

    @Override
    public void showNeutralDialog(final int titleRes, final String mess) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CouponListActivity_.super.showNeutralDialog(titleRes, mess);
            }
        }, 0L);
    }

    @Override
    public void setCouponsAvailable(final boolean isAvailable) {
        // Touches views, so it is posted to the main thread and callers on background threads can
        // use it.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CouponListActivity_.super.setCouponsAvailable(isAvailable);
            }
        }, 0L);
    }

    @Override
    public void tryToOpenProfileFinishActivity(final Card card, final int requestCode) {
        // Runs the superclass work off the main thread. Any Throwable is passed to the default
        // uncaught handler, so it is reported as on an ordinary thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    CouponListActivity_.super.tryToOpenProfileFinishActivity(card, requestCode);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Builds an intent for this activity from either a Context or a support Fragment.
     */
    public static class IntentBuilder_ extends ActivityIntentBuilder<CouponListActivity_.IntentBuilder_> {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, CouponListActivity_.class);
        }

        /**
         * The fragment's activity supplies the context, and the fragment is kept so the result
         * returns to it.
         */
        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), CouponListActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Tries the fragment first, then an Activity context with the stored options.
            // Otherwise it does a plain start, where no result can come back and requestCode is
            // unused.
            if (fragmentSupport_ != null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, lastOptions);
                } else {
                    context.startActivity(intent);
                }
            }
            return new PostActivityStarter(context);
        }

    }

}
