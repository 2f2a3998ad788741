/*
 * Subclass of AccountChangePasswordActivity that creates its dependencies, binds its views and
 * moves selected calls onto the right thread. onCreate sets the preferences and API client before
 * the superclass onCreate runs. It then sets the layout, which notifies onViewChanged; that method
 * looks up the views, wires the change-password button and ends by calling onAfterViews. The
 * dialog, busy-state and done overrides are queued for the UI thread, while changePassword, coupon
 * redemption and profile-finish opening are sent to a background thread. The nested IntentBuilder_
 * starts this screen from a Context or a support Fragment.
 */
package com.dalmevik.pasnl.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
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

public final class AccountChangePasswordActivity_ extends AccountChangePasswordActivity implements HasViews, OnViewChangedListener {
  /**
   * This activity's own notifier. Views are bound only when one of this activity's setContentView
   * overloads fires it.
   */
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Makes this notifier the current one so the registration in init_ attaches this activity to
    // it. The previous notifier is put back once super.onCreate returns.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    // init_ runs first, so mPrefs and mApi are already set when the superclass onCreate uses them.
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // The layout is set only after super.onCreate, so the view fields are still null during the
    // superclass onCreate. This call is what triggers onViewChanged.
    setContentView(R.layout.activity_account_change_password);
  }

  @SuppressWarnings("unchecked")
  public <T extends View> T internalFindViewById(int id) {
    // The cast is unchecked, so a view of the wrong type fails with a ClassCastException where the
    // result is assigned.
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
    // Every setContentView overload notifies after the content changes, so replacing the content
    // later rebinds all view fields.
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

  /**
   * Returns a builder for an Intent that opens this screen; see IntentBuilder_.
   */
  public static AccountChangePasswordActivity_.IntentBuilder_ intent(Context context) {
    return new AccountChangePasswordActivity_.IntentBuilder_(context);
  }

  public static AccountChangePasswordActivity_.IntentBuilder_ intent(Fragment supportFragment) {
    return new AccountChangePasswordActivity_.IntentBuilder_(supportFragment);
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    // A lookup yields null when the id is absent from the layout. Only the button is null-checked
    // before a listener is attached.
    tvCurrentPassword = (TextView) hasViews.internalFindViewById(R.id.tv_current_password);
    etCurrentPassword = (EditText) hasViews.internalFindViewById(R.id.et_current_password);
    tvNewPassword = (TextView) hasViews.internalFindViewById(R.id.tv_new_password);
    etNewPassword = (EditText) hasViews.internalFindViewById(R.id.et_new_password);
    tvNewPasswordConfirm = (TextView) hasViews.internalFindViewById(R.id.tv_new_password_confirm);
    etNewPasswordConfirm = (EditText) hasViews.internalFindViewById(R.id.et_new_password_confirm);
    btChangePassword = (Button) hasViews.internalFindViewById(R.id.bt_change_password);
    if (btChangePassword != null) {
      btChangePassword.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // A tap on the button calls the superclass onCreateAccountClicked.
          AccountChangePasswordActivity_.this.onCreateAccountClicked();
        }
      });
    }
    // Called last, so onAfterViews sees every view field already assigned.
    onAfterViews();
  }

  @Override
  public void setBusy(final boolean busy) {
    // Queues the superclass body for the UI thread with no delay, so it runs there whichever
    // thread calls setBusy.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        AccountChangePasswordActivity_.super.setBusy(busy);
      }
    }, 0);
  }

  @Override
  public void showConnectionDialog(final int titleRes, final int messRes) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        AccountChangePasswordActivity_.super.showConnectionDialog(titleRes, messRes);
      }
    }, 0);
  }

  @Override
  public void showUpdateDialog(final int titleResId, final int messResId, final int actionResId) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        AccountChangePasswordActivity_.super.showUpdateDialog(titleResId, messResId, actionResId);
      }
    }, 0);
  }

  @Override
  public void showNeutralDialog(final int titleRes, final int messRes) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        AccountChangePasswordActivity_.super.showNeutralDialog(titleRes, messRes);
      }
    }, 0);
  }

  @Override
  public void showNeutralDialog(final int titleRes, final String mess) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        AccountChangePasswordActivity_.super.showNeutralDialog(titleRes, mess);
      }
    }, 0);
  }

  @Override
  protected void done(final boolean success, final String message, final String update) {
    // done is likewise queued for the UI thread and keeps its three arguments unchanged.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        AccountChangePasswordActivity_.super.done(success, message, update);
      }
    }, 0);
  }

  @Override
  public void tryToOpenProfileFinishActivity(final Card card,
      final int requestCode) {
    // Runs the superclass method on a BackgroundExecutor thread. Any Throwable goes to the default
    // uncaught exception handler of that thread.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      @Override
      public void execute() {
        try {
          AccountChangePasswordActivity_.super.tryToOpenProfileFinishActivity(card, requestCode);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  @Override
  protected void redeemAllLocallyRedeemedCoupons() {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      @Override
      public void execute() {
        try {
          AccountChangePasswordActivity_.super.redeemAllLocallyRedeemedCoupons();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  @Override
  protected void changePassword() {
    // changePassword returns at once; its superclass body runs later in the background, with the
    // same exception forwarding.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      @Override
      public void execute() {
        try {
          AccountChangePasswordActivity_.super.changePassword();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  /**
   * Builds the Intent for this activity. fragmentSupport_ is set only by the Fragment constructor,
   * and it decides how startForResult launches.
   */
  public static class IntentBuilder_ extends ActivityIntentBuilder<IntentBuilder_> {
    private Fragment fragmentSupport_;

    public IntentBuilder_(Context context) {
      super(context, AccountChangePasswordActivity_.class);
    }

    public IntentBuilder_(Fragment fragment) {
      // The Fragment's host activity serves as the Context, and that activity is null while the
      // fragment is not attached.
      super(fragment.getActivity(), AccountChangePasswordActivity_.class);
      fragmentSupport_ = fragment;
    }

    @Override
    public PostActivityStarter startForResult(int requestCode) {
      // With a fragment, the result returns to that fragment. With an Activity context,
      // startActivityForResult is used with any options. Any other Context starts the activity
      // plainly, so requestCode is dropped and no result comes back.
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
