/*
 * Subclass of AccountConnectActivity that sets up the preferences and API client, binds the email
 * and password views and the connect controls, and picks the thread for selected calls. onCreate
 * calls init_ before the superclass and sets the layout after it. The layout change reaches
 * onViewChanged, which assigns the fields, attaches three click handlers and then calls
 * onAfterViews. Busy state, the dialogs and done are queued for the UI thread, while coupon
 * redemption, connectAccount, updateAccountDevice and profile-finish opening run on a background
 * thread. This lets the superclass network code call done without switching threads itself.
 * IntentBuilder_ launches the screen from a Context or a support Fragment.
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

public final class AccountConnectActivity_ extends AccountConnectActivity implements HasViews, OnViewChangedListener {
  /**
   * Notifier owned by this activity; only its setContentView overloads fire it.
   */
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Installs this notifier so that init_ registers this activity with it, and restores the
    // earlier notifier after super.onCreate.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    // mPrefs and mApi already exist here, because init_ ran just before.
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // The view fields stay null until this call, which runs onViewChanged and then onAfterViews.
    setContentView(R.layout.activity_account_connect);
  }

  @SuppressWarnings("unchecked")
  public <T extends View> T internalFindViewById(int id) {
    // The unchecked cast means a mismatched view type fails where the caller assigns the result.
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
    // Notifying after each content change keeps the view fields in step with the current layout.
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
   * Returns a builder for an Intent that opens this screen, with AccountConnectActivity_ as the
   * target.
   */
  public static AccountConnectActivity_.IntentBuilder_ intent(Context context) {
    return new AccountConnectActivity_.IntentBuilder_(context);
  }

  public static AccountConnectActivity_.IntentBuilder_ intent(Fragment supportFragment) {
    return new AccountConnectActivity_.IntentBuilder_(supportFragment);
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    // Views missing from the layout leave their fields null. The three clickable views are
    // null-checked before listeners are attached; the others are not.
    tvEmail = (TextView) hasViews.internalFindViewById(R.id.tv_email);
    etEmail = (EditText) hasViews.internalFindViewById(R.id.et_email);
    tvPassword = (TextView) hasViews.internalFindViewById(R.id.tv_password);
    etPassword = (EditText) hasViews.internalFindViewById(R.id.et_password);
    tvForgotPassword = (TextView) hasViews.internalFindViewById(R.id.tv_forgot_password);
    btConnectAccount = (Button) hasViews.internalFindViewById(R.id.bt_connect_account);
    // The disconnect-info view is kept only as a local, since it needs a click handler but no
    // field.
    View view_disconnect_info = hasViews.internalFindViewById(R.id.disconnect_info);
    if (view_disconnect_info != null) {
      view_disconnect_info.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          AccountConnectActivity_.this.onClickDisconnectInfo();
        }
      });
    }
    // The forgot-password text is also clickable and opens the reset page from the superclass.
    if (tvForgotPassword != null) {
      tvForgotPassword.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          AccountConnectActivity_.this.onForgotPasswordClicked();
        }
      });
    }
    if (btConnectAccount != null) {
      btConnectAccount.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          AccountConnectActivity_.this.onConnectAccountClicked();
        }
      });
    }
    // Runs after every field and listener is set, so the superclass can fill its arrays and set
    // the HTML text.
    onAfterViews();
  }

  @Override
  public void setBusy(final boolean busy) {
    // Queued for the UI thread, so the superclass can enable or disable the connect button even
    // when a background task asks for it.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        AccountConnectActivity_.super.setBusy(busy);
      }
    }, 0);
  }

  @Override
  public void showConnectionDialog(final int titleRes, final int messRes) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        AccountConnectActivity_.super.showConnectionDialog(titleRes, messRes);
      }
    }, 0);
  }

  @Override
  public void showUpdateDialog(final int titleResId, final int messResId, final int actionResId) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        AccountConnectActivity_.super.showUpdateDialog(titleResId, messResId, actionResId);
      }
    }, 0);
  }

  @Override
  public void showNeutralDialog(final int titleRes, final int messRes) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        AccountConnectActivity_.super.showNeutralDialog(titleRes, messRes);
      }
    }, 0);
  }

  @Override
  public void showNeutralDialog(final int titleRes, final String mess) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        AccountConnectActivity_.super.showNeutralDialog(titleRes, mess);
      }
    }, 0);
  }

  @Override
  protected void done(final boolean firstRequestSuccess, final String errorMessage,
      final String validationStatus) {
    // done is queued for the UI thread, so connectAccount and updateAccountDevice can call it from
    // their background threads and it can still show dialogs or start the sync activity.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        AccountConnectActivity_.super.done(firstRequestSuccess, errorMessage, validationStatus);
      }
    }, 0);
  }

  @Override
  public void tryToOpenProfileFinishActivity(final Card card,
      final int requestCode) {
    // Runs the superclass body on a BackgroundExecutor thread. A Throwable is passed to the
    // default uncaught exception handler.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      @Override
      public void execute() {
        try {
          AccountConnectActivity_.super.tryToOpenProfileFinishActivity(card, requestCode);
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
          AccountConnectActivity_.super.redeemAllLocallyRedeemedCoupons();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  @Override
  protected void updateAccountDevice() {
    // Sends the update-device request in the background, so the dialog's Yes handler returns at
    // once.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      @Override
      public void execute() {
        try {
          AccountConnectActivity_.super.updateAccountDevice();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  @Override
  protected void connectAccount() {
    // Runs the network request and the preference writes off the UI thread. done then switches
    // back to it.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      @Override
      public void execute() {
        try {
          AccountConnectActivity_.super.connectAccount();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  /**
   * fragmentSupport_ is set only when the builder comes from a Fragment, and it then receives the
   * activity result.
   */
  public static class IntentBuilder_ extends ActivityIntentBuilder<IntentBuilder_> {
    private Fragment fragmentSupport_;

    public IntentBuilder_(Context context) {
      super(context, AccountConnectActivity_.class);
    }

    public IntentBuilder_(Fragment fragment) {
      // Uses the Fragment's host activity as the Context, which is null while the fragment is not
      // attached.
      super(fragment.getActivity(), AccountConnectActivity_.class);
      fragmentSupport_ = fragment;
    }

    @Override
    public PostActivityStarter startForResult(int requestCode) {
      // Order of choice: the fragment, then an Activity context with options, then a plain start
      // that drops requestCode and returns no result.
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
