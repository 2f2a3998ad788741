/*
 * Binds the layout's views into the base activity and wires the activate button. It also runs
 * chosen base methods on the main thread or on a background thread through the AndroidAnnotations
 * executors. onCreate installs this activity's view-change notifier while init_ creates the
 * preferences and API client. setContentView then notifies onViewChanged, which looks up the views
 * and calls onAfterViews. UI methods are posted to the main thread so the base timer thread can
 * call them, and redeemStampCard and tryToOpenProfileFinishActivity run in the background.
 * IntentBuilder_ starts this screen from a context or a support fragment.
 */
package com.dalmevik.pasnl.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.dalmevik.pasnl.Prefs_;
import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.api.ApiClient_;
import com.dalmevik.pasnl.api.Card;
import com.dalmevik.pasnl.api.Coupon;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CardSelectStampCardsActivity_
		extends CardSelectStampCardsActivity
		implements HasViews, OnViewChangedListener {

	/**
	 * Collects the listeners registered during init_ and is notified on each setContentView.
	 */
	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Swaps in this notifier so that registerOnViewChangedListener in init_ attaches to it;
		// the previous notifier is restored after super.onCreate.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.onViewChangedNotifier_);
		init_(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
		// Setting the layout triggers onViewChanged, so onAfterViews runs only after mPrefs, mApi
		// and the view fields exist.
		setContentView(R.layout.activity_stamp_cards_select);
	}

	@Override
	public <T extends View> T internalFindViewById(int id) {
		// Unchecked cast; the caller's target type decides T.
		return (T) findViewById(id);
	}

	private void init_(Bundle savedInstanceState) {
		// Fields the base class reads are set before super.onCreate runs.
		this.mPrefs = new Prefs_(this);
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		this.mApi = new ApiClient_(this);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Each setContentView variant notifies listeners, so the views are bound again for the new
		// content.
		this.onViewChangedNotifier_.notifyViewChanged(this);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		this.onViewChangedNotifier_.notifyViewChanged(this);
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		this.onViewChangedNotifier_.notifyViewChanged(this);
	}

	public static IntentBuilder_ intent(Context context) {
		return new IntentBuilder_(context);
	}

	public static IntentBuilder_ intent(Fragment supportFragment) {
		return new IntentBuilder_(supportFragment);
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		mList = (GridView) hasViews.internalFindViewById(R.id.gv_all_items);
		btRedeemStamps = (Button) hasViews.internalFindViewById(R.id.bt_coupon_activate);
		tvStampcardAmount = (TextView) hasViews.internalFindViewById(R.id.tv_amount_of_stampcards);
		tvNoStampCards = (TextView) hasViews.internalFindViewById(R.id.tv_no_stamp_cards);
		pbRedeemProgress = (ProgressBar) hasViews.internalFindViewById(R.id.pb_redeem_timer);
		{
			// The button is looked up again for its listener; if the view is missing, no listener
			// is attached.
			View view = hasViews.internalFindViewById(R.id.bt_coupon_activate);
			if (view != null) {
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						CardSelectStampCardsActivity_.this.bt_coupon_activate();
					}
				});
			}
		}
		// Runs last, after every field above is bound.
		onAfterViews();
	}

	@Override
	public void setBusy(final boolean busy) {
		// UiThreadExecutor posts the base method to the main thread with no delay, so this call
		// returns without waiting for it.
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				CardSelectStampCardsActivity_.super.setBusy(busy);
			}
		}, 0L);
	}

	@Override
	public void showConnectionDialog(final int titleRes, final int messRes) {
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				CardSelectStampCardsActivity_.super.showConnectionDialog(titleRes, messRes);
			}
		}, 0L);
	}

	@Override
	public void showUpdateDialog(final int title, final int message, final int buttonText) {
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				CardSelectStampCardsActivity_.super.showUpdateDialog(title, message, buttonText);
			}
		}, 0L);
	}

	@Override
	public void showNeutralDialog(final int titleRes, final int messRes) {
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				CardSelectStampCardsActivity_.super.showNeutralDialog(titleRes, messRes);
			}
		}, 0L);
	}

	@Override
	public void showNeutralDialog(final int titleRes, final String mess) {
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				CardSelectStampCardsActivity_.super.showNeutralDialog(titleRes, mess);
			}
		}, 0L);
	}

	@Override
	public void setTimer() {
		// Through this wrapper, onResume's call runs after onResume returns. The timer thread's
		// resetAdapter and hideTimer calls (the latter through disableRedeem) also reach the views
		// on the main thread this way.
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				CardSelectStampCardsActivity_.super.setTimer();
			}
		}, 0L);
	}

	@Override
	public void resetAdapter() {
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				CardSelectStampCardsActivity_.super.resetAdapter();
			}
		}, 0L);
	}

	@Override
	public void enableRedeem() {
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				CardSelectStampCardsActivity_.super.enableRedeem();
			}
		}, 0L);
	}

	@Override
	public void hideTimer() {
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				CardSelectStampCardsActivity_.super.hideTimer();
			}
		}, 0L);
	}

	@Override
	public void tryToOpenProfileFinishActivity(final Card card, final int requestCode) {
		// BackgroundExecutor runs the base method off the main thread. Any Throwable is handed to
		// the default uncaught exception handler so it is not lost inside the executor.
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
			public void execute() {
				try {
					CardSelectStampCardsActivity_.super.tryToOpenProfileFinishActivity(card, requestCode);
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}

	@Override
	public void redeemStampCard(final Coupon coupon) {
		// Runs on a background thread, so the timer thread clears mCoupon and rebuilds the grid
		// without waiting for the redemption to finish.
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
			public void execute() {
				try {
					CardSelectStampCardsActivity_.super.redeemStampCard(coupon);
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}

	/**
	 * Builds the launch intent for this screen. The fragment constructor keeps the fragment so
	 * that a result started through it returns to that fragment.
	 */
	public static class IntentBuilder_
			extends ActivityIntentBuilder<IntentBuilder_> {

		private Fragment fragmentSupport_;

		public IntentBuilder_(Context context) {
			super(context, CardSelectStampCardsActivity_.class);
		}

		public IntentBuilder_(Fragment fragment) {
			super(fragment.getActivity(), CardSelectStampCardsActivity_.class);
			fragmentSupport_ = fragment;
		}

		@Override
		public PostActivityStarter startForResult(int requestCode) {
			if (fragmentSupport_ != null) {
				fragmentSupport_.startActivityForResult(intent, requestCode);
			} else {
				// Without a fragment, an Activity context starts for a result with the builder's
				// options; any other context starts the screen plainly and ignores requestCode.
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
