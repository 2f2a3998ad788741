/*
 * Extends MessageListActivity to supply preferences and the API client, bind the list and
 * empty-text views, and send some calls to other threads. onCreate registers this instance with
 * its own view notifier around super.onCreate, then sets the message-list layout. That layout
 * change triggers onViewChanged, which binds mTvEmpty and mList and calls onAfterViews. Busy
 * state, dialogs and setMessagesAvailable are posted to the main thread, and opening the profile
 * screen runs on a background thread. IntentBuilder_ launches the screen from a Context or a
 * support Fragment.
 */
package com.dalmevik.pasnl.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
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

public final class MessageListActivity_
  extends MessageListActivity
  implements HasViews, OnViewChangedListener
{

  /**
   * Per-instance notifier, so view-changed events from this activity reach only listeners
   * registered during its onCreate.
   */
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // init_ registers with whichever notifier is current, so this one is swapped in first and the
    // previous one restored once the parent's onCreate returns.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // Runs after the restore. Views are bound and onAfterViews runs only once the parent's
    // onCreate has finished, and before onResume, so the adapter exists by then.
    setContentView(R.layout.fragment_message_list);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    return findViewById(id);
  }

  /**
   * Runs before super.onCreate, so mPrefs and mApi are set for the parent's own onCreate.
   */
  private void init_(Bundle savedInstanceState) {
    mPrefs = new Prefs_(this);
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    mApi = new ApiClient_(this);
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    // Each layout change re-runs onViewChanged, rebinding both views and calling onAfterViews
    // again.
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

  public static MessageListActivity_.IntentBuilder_ intent(Context context) {
    return new MessageListActivity_.IntentBuilder_(context);
  }

  public static MessageListActivity_.IntentBuilder_ intent(Fragment supportFragment) {
    return new MessageListActivity_.IntentBuilder_(supportFragment);
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    // Both fields must be bound before onAfterViews, which sets text on mTvEmpty and gives mList
    // its adapter.
    mTvEmpty = ((TextView) hasViews.internalFindViewById(R.id.tv_empty_all));
    mList = ((ListView) hasViews.internalFindViewById(R.id.lv_list_all));
    onAfterViews();
  }

  @Override
  public void setBusy(final boolean busy) {
    // The parent's mBusy is updated only when this posted task runs, so onPrepareOptionsMenu sees
    // the new value after the post.
    UiThreadExecutor.runTask("", new Runnable() {

      @Override
      public void run() {
        MessageListActivity_.super.setBusy(busy);
      }
    }
    , 0);
  }


  @Override
  public void showConnectionDialog(final int titleRes, final int messRes) {
    // Posted to the main thread because it shows a dialog.
    UiThreadExecutor.runTask("", new Runnable() {

      @Override
      public void run() {
        MessageListActivity_.super.showConnectionDialog(titleRes, messRes);
      }
    }
    , 0);
  }


  @Override
  public void showUpdateDialog(final int titleRes, final int messRes, final int negBtnRes) {
    UiThreadExecutor.runTask("", new Runnable() {

      @Override
      public void run() {
        MessageListActivity_.super.showUpdateDialog(titleRes, messRes, negBtnRes);
      }
    }
    , 0);
  }


  @Override
  public void showNeutralDialog(final int titleRes, final int messRes) {
    UiThreadExecutor.runTask("", new Runnable() {

      @Override
      public void run() {
        MessageListActivity_.super.showNeutralDialog(titleRes, messRes);
      }
    }
    , 0);
  }


  @Override
  public void showNeutralDialog(final int titleRes, final String mess) {
    UiThreadExecutor.runTask("", new Runnable() {

      @Override
      public void run() {
        MessageListActivity_.super.showNeutralDialog(titleRes, mess);
      }
    }
    , 0);
  }


  @Override
  public void setMessagesAvailable(final boolean availableGifts) {
    // Posted to the main thread because the parent's version sets text and visibility on views.
    UiThreadExecutor.runTask("", new Runnable() {

      @Override
      public void run() {
        MessageListActivity_.super.setMessagesAvailable(availableGifts);
      }
    }
    , 0);
  }


  @Override
  public void tryToOpenProfileFinishActivity(final Card card, final int requestCode) {
    // Runs the parent's version on a background thread. A Throwable goes to the default
    // uncaught-exception handler rather than being lost in the executor.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


      @Override
      public void execute() {
        try {
          MessageListActivity_.super.tryToOpenProfileFinishActivity(card, requestCode);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }

    }
    );
  }

  public static class IntentBuilder_
      extends ActivityIntentBuilder<MessageListActivity_.IntentBuilder_> {

    private Fragment fragmentSupport_;

    public IntentBuilder_(Context context) {
      super(context, MessageListActivity_.class);
    }

    public IntentBuilder_(Fragment fragment) {
      super(fragment.getActivity(), MessageListActivity_.class);
      // Kept so that startForResult returns the result to the fragment instead of its host
      // activity.
      fragmentSupport_ = fragment;
    }

    @Override
    public PostActivityStarter startForResult(int requestCode) {
      // A fragment launch comes first. An Activity context uses ActivityCompat with the builder's
      // options. Any other context starts the screen without a result, ignoring requestCode.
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
