/*
 * Adds the setup, view binding and thread dispatch around WizardFormActivity, and provides a
 * builder for launching it. onCreate creates the preferences and API clients, registers this
 * object for view-change callbacks, and then sets the form layout. Each setContentView call
 * triggers onViewChanged. That method binds the view fields, connects the save button and then
 * calls onAfterViews. Overridden dialog, busy-state and completion methods are posted to the main
 * thread. Card check, apply, submit and URL-opening work runs on a background executor, and any
 * Throwable from that work goes to the default uncaught exception handler.
 */
package com.dalmevik.pasnl.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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

public final class WizardFormActivity_
  extends WizardFormActivity
  implements HasViews, OnViewChangedListener
{

  /**
   * Holds only this activity's view-change listeners, so the views of other components never
   * trigger this activity's binding.
   */
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Makes this activity's notifier the current one so that the registration in init_ lands in
    // it. The previous notifier is restored right after super.onCreate, leaving the shared static
    // slot as it was found.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    // Runs before super.onCreate, so the preferences, API clients and listener registration
    // already exist while the base class's onCreate runs.
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // Comes after the notifier swap is undone. The overridden setContentView below still notifies
    // this activity's own notifier, which calls onViewChanged.
    setContentView(R.layout.activity_wizard_form);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    // onViewChanged uses this through the HasViews interface, so each field lookup is an ordinary
    // Activity.findViewById on the current layout.
    return findViewById(id);
  }

  private void init_(Bundle savedInstanceState) {
    mPrefs = new Prefs_(this);
    this.mPrefs = new Prefs_(this);
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    // Both API clients take this activity as their context, so they are bound to this activity's
    // lifetime.
    mApi = new ApiClient_(this);
    mUploadApi = new UploadClient_(this);
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    // Binding happens after the layout is in place, so the lookups in onViewChanged can find the
    // new views.
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  @Override
  public void setContentView(View view,
      ViewGroup.LayoutParams params) {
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
    // A lookup returns null if the current layout has no view with that id. Only btSave is checked
    // before use here.
    ivLogo = (ImageView) hasViews.internalFindViewById(R.id.iv_logo);
    tvCardName = (TextView) hasViews.internalFindViewById(R.id.tv_cardname);
    tvProgress = (TextView) hasViews.internalFindViewById(R.id.tv_progress);
    btSave = (Button) hasViews.internalFindViewById(R.id.bt_save);
    vgForm = (ViewGroup) hasViews.internalFindViewById(R.id.vg_form);
    vgFoot = (ViewGroup) hasViews.internalFindViewById(R.id.vg_foot);
    rlTerms = (RelativeLayout) hasViews.internalFindViewById(R.id.rl_terms);
    tvInfoCardValidation = (TextView) hasViews.internalFindViewById(R.id.tv_info_card_validation);
    if (btSave != null) {
      btSave.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View view) {
          WizardFormActivity_.this.bt_save();
        }
      });
    }
    // Called after every field is assigned, so subclass setup in onAfterViews can use all bound
    // views. It runs again on each setContentView call.
    onAfterViews();
  }

  @Override
  public void setBusy(final boolean busy) {
    // UiThreadExecutor queues the task on the main thread even when the caller is already on it,
    // so setBusy returns before the state changes.
    UiThreadExecutor.runTask("", new Runnable() {

      @Override
      public void run() {
        WizardFormActivity_.super.setBusy(busy);
      }
    }
    , 0);
  }

  @Override
  public void showConnectionDialog(final int titleRes, final int messRes) {
    // The same main-thread posting is used by every dialog, busy-state and completion override up
    // to openUrl, so callers on background threads can reach the UI through them.
    UiThreadExecutor.runTask("", new Runnable() {

      @Override
      public void run() {
        WizardFormActivity_.super.showConnectionDialog(titleRes, messRes);
      }
    }
    , 0);
  }

  @Override
  public void showUpdateDialog(final int title, final int msg, final int negativeBtn) {
    UiThreadExecutor.runTask("", new Runnable() {

      @Override
      public void run() {
        WizardFormActivity_.super.showUpdateDialog(title, msg, negativeBtn);
      }
    }
    , 0);
  }

  @Override
  public void showNeutralDialog(final int titleRes, final int messRes) {
    UiThreadExecutor.runTask("", new Runnable() {

      @Override
      public void run() {
        WizardFormActivity_.super.showNeutralDialog(titleRes, messRes);
      }
    }
    , 0);
  }

  @Override
  public void showNeutralDialog(final int titleRes, final String mess) {
    UiThreadExecutor.runTask("", new Runnable() {

      @Override
      public void run() {
        WizardFormActivity_.super.showNeutralDialog(titleRes, mess);
      }
    }
    , 0);
  }

  @Override
  protected void editFinished() {
    UiThreadExecutor.runTask("", new Runnable() {

      @Override
      public void run() {
        WizardFormActivity_.super.editFinished();
      }
    }
    , 0);
  }

  @Override
  protected void done(final String message, final long refreshedId, final long newCardId) {
    // done is usually reached from background work such as submit, and posting it keeps the result
    // handling on the main thread.
    UiThreadExecutor.runTask("", new Runnable() {

      @Override
      public void run() {
        WizardFormActivity_.super.done(message, refreshedId, newCardId);
      }
    }
    , 0);
  }

  @Override
  public void openUrl(final String url) {
    UiThreadExecutor.runTask("", new Runnable() {

      @Override
      public void run() {
        WizardFormActivity_.super.openUrl(url);
      }
    }
    , 0);
  }

  @Override
  public void tryToOpenProfileFinishActivity(final Card card, final int requestCode) {
    // The call returns immediately, and the base implementation runs on a worker thread. Code
    // inside it must post any UI work, for example through the main-thread overrides above.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


      @Override
      public void execute() {
        try {
          WizardFormActivity_.super.tryToOpenProfileFinishActivity(card, requestCode);
        } catch (Throwable exception) {
          // Passes the failure to the process-wide default handler with the worker thread as its
          // source, so an error in background work is handled the same way as an uncaught crash.
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), exception);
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
          WizardFormActivity_.super.cardCheck(barcode, categoryId);
        } catch (Throwable exception) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), exception);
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
          WizardFormActivity_.super.cardApply(fields, label);
        } catch (Throwable exception) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), exception);
        }
      }
    });
  }

  @Override
  protected void submit(final Card card, final Field[] fields) {
    // All three submit overloads dispatch the same way, so a caller such as validate sees submit
    // return before any request has been made.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


      @Override
      public void execute() {
        try {
          WizardFormActivity_.super.submit(card, fields);
        } catch (Throwable exception) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), exception);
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
          WizardFormActivity_.super.submit(optIn);
        } catch (Throwable exception) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), exception);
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
          WizardFormActivity_.super.submit(username, password, label);
        } catch (Throwable exception) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), exception);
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
          WizardFormActivity_.super.openUrlToApply();
        } catch (Throwable exception) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), exception);
        }
      }
    });
  }

  /**
   * Chooses how to start WizardFormActivity_ depending on whether it was created from a Context or
   * from a support Fragment.
   */
  public static class IntentBuilder_
      extends ActivityIntentBuilder<IntentBuilder_>
  {

    private Fragment fragmentSupport_;

    public IntentBuilder_(Context context) {
      super(context, WizardFormActivity_.class);
    }

    public IntentBuilder_(Fragment fragment) {
      // Uses the fragment's host activity as the context but keeps the fragment, so startForResult
      // can deliver the result to the fragment.
      super(fragment.getActivity(), WizardFormActivity_.class);
      fragmentSupport_ = fragment;
    }

    @Override
    public PostActivityStarter startForResult(int requestCode) {
      // The fragment is tried first, then an Activity context, then any other Context. In the last
      // case startActivity is used, the request code is dropped and no result comes back.
      if (fragmentSupport_!= null) {
        fragmentSupport_.startActivityForResult(intent, requestCode);
      } else {
        if (context instanceof Activity) {
          Activity activity = ((Activity) context);
          // Also passes any launch options set on the builder.
          ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
        } else {
          context.startActivity(intent);
        }
      }
      return new PostActivityStarter(context);
    }
  }

}
