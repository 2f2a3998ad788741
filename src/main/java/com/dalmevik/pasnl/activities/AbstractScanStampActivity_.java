/*
 * Subclass that the stamp screen actually runs as. It sets up preferences and the API client
 * before the base onCreate, passes content-view changes on to onAfterViews, and moves chosen base
 * methods onto other threads. Punch-code validation, scanner launching and
 * tryToOpenProfileFinishActivity run on a background executor, which keeps the network calls in
 * validatePunchCode off the UI thread. Dialogs, the busy state and updateBalance are posted back
 * to the UI thread. Because these are overrides, calls the base class makes itself, such as
 * onActivityResult calling validatePunchcodeInBackground, also go through them.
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
import com.dalmevik.pasnl.api.CardBalanceResponse;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AbstractScanStampActivity_ extends AbstractScanStampActivity
    implements HasViews, OnViewChangedListener {

  /**
   * Notifier for this instance. It is made current during onCreate so that init_ registers here,
   * and each setContentView overload fires it.
   */
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();


  @Override
  public void onCreate(final Bundle savedInstanceState) {
    // Keep the previous notifier so it can be restored after super.onCreate returns.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    // The fields are assigned before super.onCreate, so the base setup and view callbacks find
    // mPrefs and mApi already set.
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    return (T) findViewById(id);
  }

  private void init_(Bundle savedInstanceState) {
    mPrefs = new Prefs_(this);
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    mApi = new ApiClient_(this);
  }
  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    // Fires after the layout is attached, which leads to onAfterViews through onViewChanged.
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

  public static AbstractScanStampActivity_.IntentBuilder_ intent(Context context) {
    return new AbstractScanStampActivity_.IntentBuilder_(context);
  }

  public static AbstractScanStampActivity_.IntentBuilder_ intent(Fragment fragment) {
    return new AbstractScanStampActivity_.IntentBuilder_(fragment);
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    // Called by the notifier once for each setContentView call.
    onAfterViews();
  }

  @Override
  public void setBusy(final boolean busy) {
    // Zero-delay post to the UI thread, so the background validation task can change the busy
    // state; the dialog overrides below follow the same pattern.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        AbstractScanStampActivity_.super.setBusy(busy);
      }
    }, 0L);
  }

  @Override
  public void showConnectionDialog(final int titleRes, final int messRes) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        AbstractScanStampActivity_.super.showConnectionDialog(titleRes, messRes);
      }
    }, 0L);
  }

  @Override
  public void showUpdateDialog(final int titleRes, final int messRes, final int negBtnRes) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        AbstractScanStampActivity_.super.showUpdateDialog(titleRes, messRes, negBtnRes);
      }
    }, 0L);
  }

  @Override
  public void showNeutralDialog(final int titleRes, final int messRes) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        AbstractScanStampActivity_.super.showNeutralDialog(titleRes, messRes);
      }
    }, 0L);
  }

  @Override
  public void showNeutralDialog(final int titleRes, final String mess) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        AbstractScanStampActivity_.super.showNeutralDialog(titleRes, mess);
      }
    }, 0L);
  }

  @Override
  protected void updateBalance(final CardBalanceResponse response) {
    // Balance updates come from the background validation thread and are posted to the UI thread.
    // The card reload and store in the base method therefore run there, after validatePunchCode
    // has already returned true.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        AbstractScanStampActivity_.super.updateBalance(response);
      }
    }, 0L);
  }

  @Override
  public void tryToOpenProfileFinishActivity(final Card card,
                                             final int requestCode) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      @Override
      public void execute() {
        try {
          AbstractScanStampActivity_.super.tryToOpenProfileFinishActivity(card, requestCode);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  @Override
  public void openStampScanActivity() {
    // The base permission check and scanner launch run on a background executor thread, and any
    // throwable goes to the default uncaught-exception handler.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      @Override
      public void execute() {
        try {
          AbstractScanStampActivity_.super.openStampScanActivity();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  @Override
  protected void validatePunchcodeInBackground(final String punchCode) {
    // Runs the null and empty check and the whole validatePunchCode call, including its API
    // requests and token-refresh retry, off the UI thread. Any throwable is handed to the default
    // uncaught-exception handler so it does not vanish inside the executor.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      @Override
      public void execute() {
        try {
          AbstractScanStampActivity_.super.validatePunchcodeInBackground(punchCode);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  /**
   * Builds intents that target AbstractScanStampActivity_ from a context or a fragment. getCard
   * requires the _idCard extra, and this builder does not add it by itself.
   */
  public static class IntentBuilder_ extends ActivityIntentBuilder<AbstractScanStampActivity_.IntentBuilder_> {

    private Fragment fragmentSupport_;

    public IntentBuilder_(Context context) {
      super(context, AbstractScanStampActivity_.class);
    }

    public IntentBuilder_(Fragment fragment) {
      super(fragment.getActivity(), AbstractScanStampActivity_.class);
      fragmentSupport_ = fragment;
    }

    @Override
    public PostActivityStarter startForResult(int requestCode) {
      // The fragment comes first so it receives the result, then an Activity context with the
      // builder's last options. Otherwise the activity is started plainly with no result, and
      // requestCode is ignored.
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
