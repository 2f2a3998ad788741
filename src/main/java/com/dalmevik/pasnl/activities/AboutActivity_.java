/*
 * Subclass that the About screen actually runs as. It creates the preferences and API client
 * before the base onCreate runs, and it passes content-view changes on to onAfterViews. It also
 * moves several base-class calls onto other threads: busy-state and dialog calls are posted to the
 * UI thread, and tryToOpenProfileFinishActivity runs on a background executor. The nested builder
 * creates intents aimed at this class and starts it from a context or a fragment.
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

public final class AboutActivity_ extends AboutActivity
    implements HasViews, OnViewChangedListener {

  /**
   * Notifier owned by this instance. It is made the current notifier during onCreate so that the
   * listener registration in init_ lands here, and each setContentView overload fires it.
   */
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();


  @Override
  public void onCreate(final Bundle savedInstanceState) {
    // Swap in this instance's notifier and keep the previous one so it can be put back once
    // super.onCreate returns.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    // init_ runs before super.onCreate so that mPrefs and mApi are already assigned when the base
    // onCreate and any view callback use them.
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
    // The notification comes only after the base call has attached the layout, so onAfterViews,
    // reached through onViewChanged, can find the views.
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

  public static AboutActivity_.IntentBuilder_ intent(Context context) {
    return new AboutActivity_.IntentBuilder_(context);
  }

  public static AboutActivity_.IntentBuilder_ intent(Fragment fragment) {
    return new AboutActivity_.IntentBuilder_(fragment);
  }

  /**
   * Reached through the notifier after every setContentView call, so onAfterViews runs again each
   * time content is set.
   */
  @Override
  public void onViewChanged(HasViews hasViews) {
    onAfterViews();
  }

  @Override
  public void setBusy(final boolean busy) {
    // Posts the base implementation to the UI thread with no delay, so a background caller can
    // still toggle the busy state; each dialog override below uses the same pattern.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        AboutActivity_.super.setBusy(busy);
      }
    }, 0L);
  }

  @Override
  public void showConnectionDialog(final int titleRes, final int messRes) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        AboutActivity_.super.showConnectionDialog(titleRes, messRes);
      }
    }, 0L);
  }

  @Override
  public void showUpdateDialog(final int titleRes, final int messRes, final int negBtnRes) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        AboutActivity_.super.showUpdateDialog(titleRes, messRes, negBtnRes);
      }
    }, 0L);
  }

  @Override
  public void showNeutralDialog(final int titleRes, final int messRes) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        AboutActivity_.super.showNeutralDialog(titleRes, messRes);
      }
    }, 0L);
  }

  @Override
  public void showNeutralDialog(final int titleRes, final String mess) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        AboutActivity_.super.showNeutralDialog(titleRes, mess);
      }
    }, 0L);
  }

  @Override
  public void tryToOpenProfileFinishActivity(final Card card,
                                             final int requestCode) {
    // Runs the base implementation on a background executor thread and hands any throwable to the
    // default uncaught-exception handler, so it is not swallowed inside the task.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      @Override
      public void execute() {
        try {
          AboutActivity_.super.tryToOpenProfileFinishActivity(card, requestCode);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  /**
   * Builds intents that target AboutActivity_. When it is made from a fragment, it also keeps that
   * fragment so the result goes back to it.
   */
  public static class IntentBuilder_ extends ActivityIntentBuilder<AboutActivity_.IntentBuilder_> {

    private Fragment fragmentSupport_;

    public IntentBuilder_(Context context) {
      super(context, AboutActivity_.class);
    }

    public IntentBuilder_(Fragment fragment) {
      super(fragment.getActivity(), AboutActivity_.class);
      fragmentSupport_ = fragment;
    }

    @Override
    public PostActivityStarter startForResult(int requestCode) {
      // The launcher is chosen in this order. A fragment comes first, so its onActivityResult gets
      // the result. An Activity context comes next, using ActivityCompat with any options set on
      // the builder. Otherwise a plain startActivity is used and requestCode is dropped, because
      // no activity is there to receive a result.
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
