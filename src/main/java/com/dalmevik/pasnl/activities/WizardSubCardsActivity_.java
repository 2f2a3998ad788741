/*
 * Subclass of WizardSubCardsActivity that supplies its dependencies, binds its views and moves
 * chosen calls onto the right thread. onCreate creates the prefs and API clients before the base
 * onCreate runs, then sets the layout. Setting any content view fires onViewChanged, which looks
 * up the views, attaches the bt_other and list item handlers, and finally calls onAfterViews.
 * Dialog, busy, done and URL calls are posted to the main thread, while card check, apply, submit
 * and openUrlToApply run on the background executor. IntentBuilder_ starts this screen from a
 * Context or a Fragment.
 */
package com.dalmevik.pasnl.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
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

public final class WizardSubCardsActivity_
    extends WizardSubCardsActivity
    implements HasViews, OnViewChangedListener
{


    /**
     * Per-instance notifier; it collects the listeners registered during init_ and fires them each
     * time a content view is set.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this activity's notifier the static current one, so registerOnViewChangedListener
        // in init_ lands here and not on another screen's notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate so that mPrefs, mApi and mUploadApi are already set when the
        // base onCreate reads them.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Restores whatever notifier was current before, so the swap is confined to this creation.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Runs after the base onCreate; the setContentView override below then fires
        // onViewChanged, so views are bound and onAfterViews runs only after base creation.
        setContentView(R.layout.activity_wizard_sub_cards);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Generic lookup used by onViewChanged; an id missing from the layout yields null, and the
        // casts there accept null.
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        mPrefs = new Prefs_(this);
        mPrefs = new Prefs_(this);
        // Registers with the notifier swapped in by onCreate, which is why init_ must run between
        // the two replaceNotifier calls.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Both clients take this activity as their context and are created fresh on each onCreate,
        // so a recreated activity gets new instances.
        mApi = new ApiClient_(this);
        mUploadApi = new UploadClient_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // The view tree is in place only after super.setContentView, so the notification has to
        // follow it; each of the three overloads does the same.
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

    public static WizardSubCardsActivity_.IntentBuilder_ intent(Context context) {
        return new WizardSubCardsActivity_.IntentBuilder_(context);
    }

    public static WizardSubCardsActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new WizardSubCardsActivity_.IntentBuilder_(fragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each field is left null if its id is absent from the current layout; only the click
        // wiring below checks for null.
        ivLogo = ((ImageView) hasViews.internalFindViewById(R.id.iv_logo));
        tvCardName = ((TextView) hasViews.internalFindViewById(R.id.tv_cardname));
        tvProgress = ((TextView) hasViews.internalFindViewById(R.id.tv_progress));
        mList = ((ListView) hasViews.internalFindViewById(R.id.lv_cardideas));
        tvEmptyList = ((TextView) hasViews.internalFindViewById(R.id.tv_empty_list));
        {
            View view = hasViews.internalFindViewById(R.id.bt_other);
            // Skips wiring when the layout has no bt_other, so layouts without that button still
            // load.
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        bt_other();
                    }

                }
                );
            }
        }
        if (mList!= null) {
            mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {


                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Only the tapped row's position is passed on; parent, view and id are
                    // dropped.
                    lv_cardideas(position);
                }

            }
            );
        }
        // Called last, once every field above is assigned and every listener is attached.
        onAfterViews();
    }

    @Override
    public void setBusy(final boolean busy) {
        // runTask posts to the main thread, so the base setBusy runs only after
        // one queue trip. Callers on any thread must not expect the busy state to have changed
        // when this returns.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                WizardSubCardsActivity_.super.setBusy(busy);
            }

        }
        , 0);
    }

    @Override
    public void showConnectionDialog(final int titleRes, final int messRes) {
        // Posted like setBusy, so the base dialog code runs on the main thread even when called
        // from a background task; the dialog appears after this returns.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                WizardSubCardsActivity_.super.showConnectionDialog(titleRes, messRes);
            }

        }
        , 0);
    }

    @Override
    public void showUpdateDialog(final int titleRes, final int messRes, final int negBtnRes) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                WizardSubCardsActivity_.super.showUpdateDialog(titleRes, messRes, negBtnRes);
            }

        }
        , 0);
    }

    @Override
    public void showNeutralDialog(final int titleRes, final int messRes) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                WizardSubCardsActivity_.super.showNeutralDialog(titleRes, messRes);
            }

        }
        , 0);
    }

    @Override
    public void showNeutralDialog(final int titleRes, final String mess) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                WizardSubCardsActivity_.super.showNeutralDialog(titleRes, mess);
            }

        }
        , 0);
    }

    @Override
    protected void editFinished() {
        // Posted to the main thread with zero delay; the base editFinished runs after the caller
        // returns.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                WizardSubCardsActivity_.super.editFinished();
            }

        }
        , 0);
    }

    @Override
    protected void done(final String message, final long refreshedId, final long newCardId) {
        // Lets background tasks report their result; the base done runs on the main thread with
        // the captured message and ids.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                WizardSubCardsActivity_.super.done(message, refreshedId, newCardId);
            }

        }
        , 0);
    }

    @Override
    public void openUrl(final String url) {
        // Posted, so the base openUrl runs on the main thread whatever thread calls it.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                WizardSubCardsActivity_.super.openUrl(url);
            }

        }
        , 0);
    }

    @Override
    public void tryToOpenProfileFinishActivity(final Card card, final int requestCode) {
        // Queues the base method on the background executor and returns at once; the caller must
        // not rely on its effects yet.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    WizardSubCardsActivity_.super.tryToOpenProfileFinishActivity(card, requestCode);
                } catch (Throwable e) {
                    // Any throwable, checked or not, is passed to the process-wide default handler
                    // as if uncaught on this worker thread, not returned to the caller.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void cardCheck(final String barcode, final int categoryId) {
        // Base cardCheck runs off the main thread, so it may do network work; UI updates from it
        // go through the posted methods above.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    WizardSubCardsActivity_.super.cardCheck(barcode, categoryId);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void cardApply(final Field[] fields, final String label) {
        // Queued like the other background calls; the fields array and label are captured as they
        // are now, not copied.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    WizardSubCardsActivity_.super.cardApply(fields, label);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void submit(final Card card, final Field[] fields) {
        // All three submit overloads follow this pattern: queue the base call, return immediately,
        // report errors through the default handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    WizardSubCardsActivity_.super.submit(card, fields);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void submit(final boolean optIn) {
        // The boolean overload is queued in the same way; the base submit(optIn) runs on a worker
        // thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    WizardSubCardsActivity_.super.submit(optIn);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void submit(final String username, final String password, final String label) {
        // The credentials are captured by the task and kept until the base submit runs on the
        // worker thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    WizardSubCardsActivity_.super.submit(username, password, label);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void openUrlToApply() {
        // Runs the base method on a worker thread; any UI it needs must go through the posted
        // methods.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    WizardSubCardsActivity_.super.openUrlToApply();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Builds the Intent for this activity; startForResult picks the starter from what the builder
     * was given.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<WizardSubCardsActivity_.IntentBuilder_>
    {

        /**
         * Set only by the Fragment constructor; when it is non-null, the result is delivered to
         * that fragment.
         */
        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, WizardSubCardsActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // Uses the fragment's host activity as context, so the fragment must be attached when
            // the builder is made.
            super(fragment.getActivity(), WizardSubCardsActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // A fragment start routes the result to the fragment's onActivityResult; lastOptions
            // are not passed on this path.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                } else {
                    // A non-Activity context cannot receive results, so requestCode is dropped and
                    // this does a plain start.
                    context.startActivity(intent);
                }
            }
            // Returned on every path, wrapping the builder's context, whichever branch started the
            // activity.
            return new PostActivityStarter(context);
        }

    }

}
