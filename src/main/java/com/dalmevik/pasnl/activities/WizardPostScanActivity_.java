/*
 * Adds the view wiring and thread dispatch that WizardPostScanActivity relies on. onCreate
 * installs its own notifier while init_ creates the preferences and API clients and registers for
 * view changes. Setting the layout then fires onViewChanged, which finds the views, attaches the
 * click handlers and finally calls onAfterViews. Dialog and navigation methods are re-posted to
 * the main thread, while card checks, submits and card applying run their parent versions on a
 * background executor. IntentBuilder_ starts the activity from a context or a fragment.
 */
package com.dalmevik.pasnl.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.dalmevik.pasnl.Prefs_;
import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.api.ApiClient_;
import com.dalmevik.pasnl.api.Card;
import com.dalmevik.pasnl.api.Field;
import com.dalmevik.pasnl.api.UploadClient_;
import com.dalmevik.pasnl.ui.BarcodeView;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class WizardPostScanActivity_ extends WizardPostScanActivity
    implements HasViews, OnViewChangedListener {

  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The notifier is swapped in before init_ so that init_'s registration lands on this
    // activity's notifier, and the previous one is restored afterwards so other objects keep
    // theirs.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // Setting the layout here triggers onViewChanged, so every view field is filled only from this
    // point on.
    setContentView(R.layout.activity_wizard_barcode);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    // The cast is unchecked: a view of the wrong type fails with ClassCastException where the
    // result is assigned, not here.
    return (T) findViewById(id);
  }

  private void init_(Bundle savedInstanceState) {
    mPrefs = new Prefs_(this);
    mPrefs = new Prefs_(this);
    // Registers with the notifier installed in onCreate, so this activity's onViewChanged runs
    // when its own layout is set.
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    mApi = new ApiClient_(this);
    mUploadApi = new UploadClient_(this);
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    // Every setContentView variant notifies, so the views are rebound whichever form is used.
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
   * Both factories build an intent that targets this class, not the plain parent, so the wiring
   * here takes effect.
   */
  public static WizardPostScanActivity_.IntentBuilder_ intent(Context context) {
    return new WizardPostScanActivity_.IntentBuilder_(context);
  }

  public static WizardPostScanActivity_.IntentBuilder_ intent(Fragment fragment) {
    return new WizardPostScanActivity_.IntentBuilder_(fragment);
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    ivLogo = (ImageView) hasViews.internalFindViewById(R.id.iv_logo);
    tvCardName = (TextView) hasViews.internalFindViewById(R.id.tv_cardname);
    tvProgress = (TextView) hasViews.internalFindViewById(R.id.tv_progress);
    bvBarcode = (BarcodeView) hasViews.internalFindViewById(R.id.bv_barcode);
    tvBarcode = (TextView) hasViews.internalFindViewById(R.id.tv_barcode);
    btPrev = (Button) hasViews.internalFindViewById(R.id.bt_prev);
    btSave = (Button) hasViews.internalFindViewById(R.id.bt_save);
    // A button missing from the layout leaves its field null and simply gets no click handler.
    if (btSave != null) {
      btSave.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          WizardPostScanActivity_.this.bt_save();
        }
      });
    }
    if (btPrev != null) {
      btPrev.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          WizardPostScanActivity_.this.bt_prev();
        }
      });
    }
    // Called last, after every field above has been assigned, so onAfterViews can use the barcode
    // view and buttons.
    onAfterViews();
  }

  @Override
  public void setBusy(final boolean busy) {
    // Hands the work to the main thread once, so the busy state changes after this method
    // returns. Calls still apply in the order they were made, because each one is a single post.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        WizardPostScanActivity_.super.setBusy(busy);
      }
    }, 0L);
  }

  @Override
  public void showConnectionDialog(final int titleRes, final int messRes) {
    // Same pattern as setBusy: the dialog is shown on the main thread, so callers on any thread,
    // including the background tasks below, can use it. The arguments are captured as final values
    // for the posted task.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        WizardPostScanActivity_.super.showConnectionDialog(titleRes, messRes);
      }
    }, 0L);
  }

  @Override
  public void showUpdateDialog(final int titleRes, final int messRes, final int negBtnRes) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        WizardPostScanActivity_.super.showUpdateDialog(titleRes, messRes, negBtnRes);
      }
    }, 0L);
  }

  @Override
  public void showNeutralDialog(final int titleRes, final int messRes) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        WizardPostScanActivity_.super.showNeutralDialog(titleRes, messRes);
      }
    }, 0L);
  }

  @Override
  public void showNeutralDialog(final int titleRes, final String mess) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        WizardPostScanActivity_.super.showNeutralDialog(titleRes, mess);
      }
    }, 0L);
  }

  @Override
  protected void editFinished() {
    // editFinished and done are posted the same way; done's three values are carried into the task
    // unchanged.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        WizardPostScanActivity_.super.editFinished();
      }
    }, 0L);
  }

  @Override
  protected void done(final String message, final long refreshedId, final long newCardId) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        WizardPostScanActivity_.super.done(message, refreshedId, newCardId);
      }
    }, 0L);
  }

  @Override
  public void openUrl(final String url) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        WizardPostScanActivity_.super.openUrl(url);
      }
    }, 0L);
  }

  @Override
  public void tryToOpenProfileFinishActivity(final Card card, final int requestCode) {
    // Returns at once; the parent method runs on a worker thread with no delay, and any Throwable
    // is handed to the default uncaught exception handler so it is not lost inside the executor.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      @Override
      public void execute() {
        try {
          WizardPostScanActivity_.super.tryToOpenProfileFinishActivity(card, requestCode);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  @Override
  protected void cardCheck(final String barcode, final int categoryId) {
    // cardCheck is called from next(), which leaves the next page to it.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      @Override
      public void execute() {
        try {
          // next() sets the activity busy and returns right after this call; the check itself runs
          // here, on the worker thread.
          WizardPostScanActivity_.super.cardCheck(barcode, categoryId);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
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
          WizardPostScanActivity_.super.cardApply(fields, label);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  /**
   * Each submit overload is dispatched the same way; next() reaches the boolean one with false
   * when the user is neither custom nor logged in.
   */
  @Override
  protected void submit(final Card card, final Field[] fields) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      @Override
      public void execute() {
        try {
          WizardPostScanActivity_.super.submit(card, fields);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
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
          WizardPostScanActivity_.super.submit(optIn);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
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
          WizardPostScanActivity_.super.submit(username, password, label);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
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
          WizardPostScanActivity_.super.openUrlToApply();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  /**
   * Builds intents for this activity and starts it for a result from whichever kind of caller
   * created the builder.
   */
  public static class IntentBuilder_ extends ActivityIntentBuilder<WizardPostScanActivity_.IntentBuilder_> {

    private Fragment fragmentSupport_;

    public IntentBuilder_(Context context) {
      super(context, WizardPostScanActivity_.class);
    }

    /**
     * Uses the fragment's activity as the context but keeps the fragment, so the result can be
     * delivered to it.
     */
    public IntentBuilder_(Fragment fragment) {
      super(fragment.getActivity(), WizardPostScanActivity_.class);
      fragmentSupport_ = fragment;
    }

    @Override
    public PostActivityStarter startForResult(int requestCode) {
      // Three routes: a fragment starts the activity itself, so its own onActivityResult gets the
      // result; an Activity context goes through ActivityCompat with any options set on the
      // builder; any other context can only start it plainly, dropping the request code and the
      // result.
      if (fragmentSupport_ != null) {
        fragmentSupport_.startActivityForResult(intent, requestCode);
      } else {
        if (context instanceof Activity) {
          ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
        } else {
          context.startActivity(intent);
        }
      }
      return new PostActivityStarter(context);
    }
  }
}
