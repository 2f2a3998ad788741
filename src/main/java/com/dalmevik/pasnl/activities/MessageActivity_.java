/*
 * Extends MessageActivity to supply its preferences and API client, bind its views, and run some
 * calls on another thread. onCreate sets up these objects and registers this instance for view
 * notifications. Its setContentView call then fires that notifier, whose onViewChanged looks up
 * the views, attaches the more-info click handler and calls onAfterViews. Busy-state and dialog
 * calls are posted to the main thread. Opening the profile screen, marking as read and deleting
 * run through BackgroundExecutor. IntentBuilder_ starts this screen from a Context or a support
 * Fragment.
 */
package com.dalmevik.pasnl.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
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

public final class MessageActivity_
  extends MessageActivity
  implements HasViews, OnViewChangedListener
{

  /**
   * Per-instance notifier: listeners registered while it is the current notifier get view-changed
   * events from this activity only.
   */
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The static registration in init_ goes to whichever notifier is current, so this instance's
    // notifier is installed first and the previous one is restored right after super.onCreate.
    // Swapping at another point would attach this activity to some other screen's notifier.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // Runs after the parent's onCreate has finished, so view binding and onAfterViews come last in
    // creation.
    setContentView(R.layout.activity_message);
  }

  /**
   * Lets onViewChanged look up views through the HasViews interface.
   */
  @Override
  public <T extends View> T internalFindViewById(int id) {
    return findViewById(id);
  }

  /**
   * Runs before super.onCreate, so mPrefs and mApi are already set when the parent's onCreate code
   * runs.
   */
  private void init_(Bundle savedInstanceState) {
    mPrefs = new Prefs_(this);
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    mApi = new ApiClient_(this);
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    // Every layout change runs onViewChanged again, which rebinds all view fields and calls
    // onAfterViews a second time.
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

  public static MessageActivity_.IntentBuilder_ intent(Context context) {
    return new MessageActivity_.IntentBuilder_(context);
  }

  public static MessageActivity_.IntentBuilder_ intent(Fragment supportFragment) {
    return new MessageActivity_.IntentBuilder_(supportFragment);
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    // A field is null when the layout has no view with that id; only tvMoreInfo is checked before
    // use here.
    wvMessageDescription = ((WebView) hasViews.internalFindViewById(R.id.tv_message_description));
    tvMoreInfo = ((TextView) hasViews.internalFindViewById(R.id.tv_more_info));
    ivImage = ((ImageView) hasViews.internalFindViewById(R.id.iv_message_image));
    tvExpired = ((TextView) hasViews.internalFindViewById(R.id.tv_expired));
    tvDate = ((TextView) hasViews.internalFindViewById(R.id.tv_message_date));
    ivCardLogo = ((ImageView) hasViews.internalFindViewById(R.id.iv_logo));
    tvMessageTitle = ((TextView) hasViews.internalFindViewById(R.id.tv_message_title));
    if (tvMoreInfo != null) {
      tvMoreInfo.setOnClickListener(new View.OnClickListener() {


        @Override
        public void onClick(View view) {
          MessageActivity_.this.tvMoreInfo();
        }

      }
      );
    }
    // Called only after all seven view fields are assigned, so onAfterViews may use them.
    onAfterViews();
  }

  @Override
  public void setBusy(final boolean busy) {
    // Posted to the main thread so that code running on a background task can still change the UI.
    UiThreadExecutor.runTask("", new Runnable() {

      @Override
      public void run() {
        MessageActivity_.super.setBusy(busy);
      }
    }
    , 0);
  }


  @Override
  public void showConnectionDialog(final int titleRes, final int messRes) {
    UiThreadExecutor.runTask("", new Runnable() {

      @Override
      public void run() {
        MessageActivity_.super.showConnectionDialog(titleRes, messRes);
      }
    }
    , 0);
  }


  @Override
  public void showUpdateDialog(final int titleRes, final int messRes, final int negBtnRes) {
    UiThreadExecutor.runTask("", new Runnable() {

      @Override
      public void run() {
        MessageActivity_.super.showUpdateDialog(titleRes, messRes, negBtnRes);
      }
    }
    , 0);
  }


  @Override
  public void showNeutralDialog(final int titleRes, final int messRes) {
    UiThreadExecutor.runTask("", new Runnable() {

      @Override
      public void run() {
        MessageActivity_.super.showNeutralDialog(titleRes, messRes);
      }
    }
    , 0);
  }


  @Override
  public void showNeutralDialog(final int titleRes, final String mess) {
    UiThreadExecutor.runTask("", new Runnable() {

      @Override
      public void run() {
        MessageActivity_.super.showNeutralDialog(titleRes, mess);
      }
    }
    , 0);
  }


  @Override
  public void tryToOpenProfileFinishActivity(final Card card, final int requestCode) {
    // Runs the parent's version on a background thread. Any Throwable goes to the default
    // uncaught-exception handler instead of vanishing inside the executor.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


      @Override
      public void execute() {
        try {
          MessageActivity_.super.tryToOpenProfileFinishActivity(card, requestCode);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }

    }
    );
  }

  @Override
  protected void markAsRead() {
    // Same background hand-off as the profile call: the parent's markAsRead runs off the main
    // thread, and its errors go to the default handler.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


      @Override
      public void execute() {
        try {
          MessageActivity_.super.markAsRead();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }

    }
    );
  }

  @Override
  protected void delete() {
    // The parent's delete also runs off the main thread, with errors reported the same way.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


      @Override
      public void execute() {
        try {
          MessageActivity_.super.delete();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }

    }
    );
  }

  public static class IntentBuilder_
      extends ActivityIntentBuilder<MessageActivity_.IntentBuilder_> {

    private Fragment fragmentSupport_;

    public IntentBuilder_(Context context) {
      super(context, MessageActivity_.class);
    }

    public IntentBuilder_(Fragment fragment) {
      super(fragment.getActivity(), MessageActivity_.class);
      // Kept so that startForResult delivers the result to the fragment rather than to its host
      // activity.
      fragmentSupport_ = fragment;
    }

    @Override
    public PostActivityStarter startForResult(int requestCode) {
      // A fragment launch comes first. Otherwise an Activity context goes through ActivityCompat
      // with the builder's options. Any other context starts the screen without a result, so
      // requestCode is ignored in that case.
      if (fragmentSupport_!= null) {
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
