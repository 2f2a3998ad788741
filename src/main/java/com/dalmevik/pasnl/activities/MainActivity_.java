/*
 * Wires MainActivity into AndroidAnnotations: init_ sets prefs and both API clients before the
 * base onCreate, and binds the drawer views once the layout is set. onViewChanged then calls
 * onAfterViews. Overrides either post the base method to the UI thread or run it on a background
 * executor. Network work therefore runs off the main thread, while its UI calls come back through
 * the overrides that post to the UI thread.
 */
package com.dalmevik.pasnl.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.dalmevik.pasnl.Prefs_;
import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.api.ApiClient_;
import com.dalmevik.pasnl.api.Card;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass of MainActivity that fills in prefs, the API client and the drawer views, moves the
 * busy and dialog calls and accountDisconnectedViaWeb onto the UI thread, and runs
 * checkVersionAndAccount and deleteCard in the background.
 */
public final class MainActivity_
    extends MainActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Holds the listeners registered in init_; notifyViewChanged on it reaches this activity's
     * onViewChanged.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this notifier the static current one, so registerOnViewChangedListener in init_
        // adds to it rather than to another activity's.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Restores the earlier notifier so later registrations elsewhere are not added to this
        // one.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Goes through the setContentView override, which binds the drawer and then calls
        // onAfterViews.
        setContentView(R.layout.activity_main);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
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
        // Must follow super.setContentView, because onViewChanged looks up views that exist only
        // once the layout is inflated.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Either field is null if activity_main lacks the id; only the list is null-checked before
        // use.
        mDrawerLayout = ((DrawerLayout) hasViews.internalFindViewById(R.id.drawer_layout));
        mDrawerList = ((ListView) hasViews.internalFindViewById(R.id.lv_drawer));
        if (mDrawerList != null) {
            mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Only the row position is passed on; the row id is dropped.
                    onDrawerItemClicked(position);
                }

            }
            );
        }
        // Runs after both drawer fields are assigned, so onAfterViews can use them.
        onAfterViews();
    }

    @Override
    public void setBusy(final boolean busy) {
        // Called from background tasks such as checkVersionAndAccount, so the base UI code is
        // handed to the main thread.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                MainActivity_.super.setBusy(busy);
            }
        }
        , 0L);
    }

    @Override
    public void showConnectionDialog(final int titleRes, final int messRes) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                MainActivity_.super.showConnectionDialog(titleRes, messRes);
            }
        }
        , 0L);
    }

    @Override
    public void showUpdateDialog(final int titleRes, final int messRes, final int negBtnRes) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                MainActivity_.super.showUpdateDialog(titleRes, messRes, negBtnRes);
            }
        }
        , 0L);
    }

    @Override
    protected void checkVersionAndAccount() {
        // The base check does network work, so it runs on a worker thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    MainActivity_.super.checkVersionAndAccount();
                } catch (Throwable e) {
                    // Errors go to the default uncaught-exception handler instead of being lost
                    // with the worker thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void deleteCard(final Card card) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    // Base setBusy and dialog calls made here reach the overrides above, which
                    // hand them back to the UI thread.
                    MainActivity_.super.deleteCard(card);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void accountDisconnectedViaWeb() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                MainActivity_.super.accountDisconnectedViaWeb();
            }
        }
        , 0L);
    }

}
