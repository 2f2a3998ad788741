/*
 * Subclass of WizardPreRegisterActivity that connects it to its layout, its preference and API
 * objects, and its threads. During onCreate it installs its own OnViewChangedNotifier so that
 * init_ can register this activity as a listener, and it builds mPrefs, mApi and mUploadApi before
 * super.onCreate runs. Every setContentView overload then fires that notifier, whose onViewChanged
 * looks up the views, attaches the click handlers and calls onAfterViews. The dialog, form and
 * finish overrides post the superclass call to the UI thread. The card, submit and form-setup
 * overrides run the superclass call on a background executor, and none of these overrides wait for
 * the work to finish.
 */
package com.dalmevik.pasnl.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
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

public final class WizardPreRegisterActivity_
  extends WizardPreRegisterActivity
  implements HasViews, OnViewChangedListener
{

  /**
   * Per-instance notifier that only this activity's setContentView overloads fire; it is the
   * static current notifier only while init_ and super.onCreate run.
   */
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The static notifier is swapped so that registerOnViewChangedListener in init_ attaches to
    // onViewChangedNotifier_; the earlier notifier is restored afterwards, so registrations made
    // after onCreate go to it again.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    // The preference and client objects exist before super.onCreate, so superclass code running
    // there can already use mPrefs, mApi and mUploadApi.
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // This still triggers onViewChanged although the notifier was restored, because the overridden
    // setContentView notifies onViewChangedNotifier_ directly.
    setContentView(R.layout.activity_wizard_form);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
      // Lookup hook that onViewChanged reaches through HasViews; it returns null when the current
      // layout has no view with that id.
      return findViewById(id);
  }

  /**
   * Must run while onViewChangedNotifier_ is the current notifier, which onCreate ensures; called
   * at another time, the listener would be registered on a different notifier.
   */
  private void init_(Bundle savedInstanceState) {
    mPrefs = new Prefs_(this);
    mPrefs = new Prefs_(this);
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    mApi = new ApiClient_(this);
    mUploadApi = new UploadClient_(this);
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    // Each overload notifies only after the content is set, so the lookups in onViewChanged find
    // the new views; a second setContentView call binds the fields again and reruns onAfterViews.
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
   * Returns a builder for an Intent aimed at this activity; extras and options are set on the
   * builder before it starts the screen.
   */
  public static WizardPreRegisterActivity_.IntentBuilder_ intent(Context context) {
    return new WizardPreRegisterActivity_.IntentBuilder_(context);
  }

  public static WizardPreRegisterActivity_.IntentBuilder_ intent(Fragment supportFragment) {
    return new WizardPreRegisterActivity_.IntentBuilder_(supportFragment);
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    // A field stays null when the layout lacks its id, and a cast throws ClassCastException if an
    // id belongs to a view of another type.
    ivLogo = (ImageView) hasViews.internalFindViewById(R.id.iv_logo);
    tvCardName = (TextView) hasViews.internalFindViewById(R.id.tv_cardname);
    tvProgress = (TextView) hasViews.internalFindViewById(R.id.tv_progress);
    vgForm = (ViewGroup) hasViews.internalFindViewById(R.id.vg_form);
    vgFoot = (ViewGroup) hasViews.internalFindViewById(R.id.vg_foot);
    cbTerms = (CheckBox) hasViews.internalFindViewById(R.id.cb_terms);
    tvTerms = (TextView) hasViews.internalFindViewById(R.id.tv_terms);
    rlTerms = (RelativeLayout) hasViews.internalFindViewById(R.id.rl_terms);
    tvInfoCardValidation = (TextView) hasViews.internalFindViewById(R.id.tv_info_card_validation);
    btSave = (Button) hasViews.internalFindViewById(R.id.bt_save);
    // Listeners are attached only when the view exists, so a layout without tv_terms or bt_save
    // simply loses that click action.
    if (tvTerms != null) {
      tvTerms.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          WizardPreRegisterActivity_.this.onTermsClicked();
        }
      });
    }
    if (btSave != null) {
      btSave.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          WizardPreRegisterActivity_.this.bt_save();
        }
      });
    }
    // Runs last, so onAfterViews can rely on every field above being bound, or null where the
    // layout lacks the view.
    onAfterViews();
  }

  @Override
  public void setBusy(final boolean busy) {
    // super.setBusy always ends up on the UI thread, posted as one task. The caller
    // does not wait for it.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        WizardPreRegisterActivity_.super.setBusy(busy);
      }
    }, 0);
  }

  @Override
  public void showConnectionDialog(final int titleRes, final int messRes) {
    // Like setBusy, the dialog is shown from a posted task, so methods running on the background
    // executor can call it without touching views off the UI thread.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        WizardPreRegisterActivity_.super.showConnectionDialog(titleRes, messRes);
      }
    }, 0L);
  }

  @Override
  public void showUpdateDialog(final int titleRes, final int messRes, final int negBtnRes) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        WizardPreRegisterActivity_.super.showUpdateDialog(titleRes, messRes, negBtnRes);
      }
    }, 0L);
  }

  @Override
  public void showNeutralDialog(final int titleRes, final int messRes) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        WizardPreRegisterActivity_.super.showNeutralDialog(titleRes, messRes);
      }
    }, 0L);
  }

  @Override
  public void showNeutralDialog(final int titleRes, final String mess) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        WizardPreRegisterActivity_.super.showNeutralDialog(titleRes, mess);
      }
    }, 0L);
  }

  @Override
  protected void editFinished() {
    // Posted once before super.editFinished runs on the UI thread.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        WizardPreRegisterActivity_.super.editFinished();
      }
    }, 0);
  }

  @Override
  protected void done(final String message, final long refreshedId, final long newCardId) {
    // The arguments are captured as final locals, so the posted task sees the values from the
    // moment of the call.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        WizardPreRegisterActivity_.super.done(message, refreshedId, newCardId);
      }
    }, 0L);
  }

  @Override
  public void openUrl(final String url) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        WizardPreRegisterActivity_.super.openUrl(url);
      }
    }, 0L);
  }

  @Override
  public void finishForm() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        WizardPreRegisterActivity_.super.finishForm();
      }
    }, 0L);
  }

  @Override
  public void addLabelField() {
    // Even when called on the UI thread, the superclass method runs later in its own task, so code
    // right after this call does not yet see the added view.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        WizardPreRegisterActivity_.super.addLabelField();
      }
    }, 0L);
  }

  @Override
  public void addField(final Field pField, final boolean focusIMEnext) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        WizardPreRegisterActivity_.super.addField(pField, focusIMEnext);
      }
    }, 0L);
  }

  @Override
  public void tryToOpenProfileFinishActivity(final Card card, final int requestCode) {
    // Runs the superclass call on a background thread; any Throwable is passed to the default
    // uncaught exception handler rather than being dropped inside the executor.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      @Override
      public void execute() {
        try {
          WizardPreRegisterActivity_.super.tryToOpenProfileFinishActivity(card, requestCode);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  @Override
  protected void cardCheck(final String barcode, final int categoryId) {
    // cardCheck, cardApply, the three submit overloads, openUrlToApply and setupApplyForm follow
    // this pattern, so the caller gets control back at once and must not assume the work is done.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      @Override
      public void execute() {
        try {
          WizardPreRegisterActivity_.super.cardCheck(barcode, categoryId);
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
          WizardPreRegisterActivity_.super.cardApply(fields, label);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  @Override
  protected void submit(final Card card, final Field[] fields) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      @Override
      public void execute() {
        try {
          WizardPreRegisterActivity_.super.submit(card, fields);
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
          WizardPreRegisterActivity_.super.submit(optIn);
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
          WizardPreRegisterActivity_.super.submit(username, password, label);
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
          WizardPreRegisterActivity_.super.openUrlToApply();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  @Override
  public void setupApplyForm() {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      @Override
      public void execute() {
        try {
          WizardPreRegisterActivity_.super.setupApplyForm();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  /**
   * Builder whose start path depends on how it was created: one built from a Fragment delivers the
   * result to that fragment, one built from a Context goes through that Context.
   */
  public static class IntentBuilder_
      extends ActivityIntentBuilder<WizardPreRegisterActivity_.IntentBuilder_> {

    private Fragment fragmentSupport_;

    public IntentBuilder_(Context context) {
      super(context, WizardPreRegisterActivity_.class);
    }

    public IntentBuilder_(Fragment fragment) {
      // The fragment must already be attached, because its activity becomes the builder's Context.
      super(fragment.getActivity(), WizardPreRegisterActivity_.class);
      fragmentSupport_ = fragment;
    }

    @Override
    public PostActivityStarter startForResult(int requestCode) {
      if (fragmentSupport_!= null) {
        // The result arrives in the fragment's own onActivityResult rather than its host
        // activity's.
        fragmentSupport_.startActivityForResult(intent, requestCode);
      } else {
        if (context instanceof Activity) {
          ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
        } else {
          // A non-Activity Context cannot receive a result, so the screen is started plainly and
          // requestCode is not used.
          context.startActivity(intent);
        }
      }
      // The returned starter lets the caller apply a transition animation on the same context.
      return new PostActivityStarter(context);
    }

  }

}
