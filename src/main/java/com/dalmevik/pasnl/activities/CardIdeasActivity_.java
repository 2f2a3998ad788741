/*
 * Builds the runnable form of CardIdeasActivity and wires its layout and behaviour. onCreate
 * installs a notifier and creates the preferences and API clients. It then sets the layout, which
 * calls onViewChanged to bind views and click listeners and finally run onAfterViews. UI-facing
 * methods are re-posted to the main thread. Network and submission methods run on
 * BackgroundExecutor, and any throwable is passed to the default uncaught-exception handler.
 * IntentBuilder_ starts the activity from a Context or a support Fragment.
 */
package com.dalmevik.pasnl.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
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

public final class CardIdeasActivity_ extends CardIdeasActivity implements HasViews, OnViewChangedListener
{
	/**
	 * Collects the listeners registered in init_; only this instance's notifier is notified from
	 * setContentView.
	 */
	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Swapping in this notifier makes the static registration in init_ target this instance;
		// the previous notifier is restored afterwards. Calling init_ before super.onCreate means
		// mPrefs, mApi and mUploadApi exist before the base class starts.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		init_(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
		// Setting the layout after the notifier is restored still reaches onViewChanged, so view
		// binding and onAfterViews run at the end of onCreate.
		setContentView(R.layout.activity_add_card);
	}

	@Override
	public <T extends View> T internalFindViewById(int id) {
		// The cast is unchecked; a view of the wrong type fails with ClassCastException where the
		// result is assigned.
		return ((T) (findViewById(id)));
	}

	private void init_(Bundle savedInstanceState) {
		this.mPrefs = new Prefs_(this);
		mPrefs = new Prefs_(this);
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		mApi = new ApiClient_(this);
		mUploadApi = new UploadClient_(this);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Every setContentView overload re-runs the binding once the new views exist, so fields
		// always point at the current layout.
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

	public static CardIdeasActivity_.IntentBuilder_ intent(Context context) {
		return new CardIdeasActivity_.IntentBuilder_(context);
	}

	public static CardIdeasActivity_.IntentBuilder_ intent(Fragment supportFragment) {
		return new CardIdeasActivity_.IntentBuilder_(supportFragment);
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		// findViewById returns null for ids missing from the layout, so these fields can be null.
		ivLogo = ((ImageView) hasViews.internalFindViewById(R.id.iv_logo));
		tvCardName = ((TextView) hasViews.internalFindViewById(R.id.tv_cardname));
		tvProgress = ((TextView) hasViews.internalFindViewById(R.id.tv_progress));
		mList = ((ListView) hasViews.internalFindViewById(R.id.lv_cardideas));
		tvEmptyList = ((TextView) hasViews.internalFindViewById(R.id.tv_empty_list));
		{
			View view = hasViews.internalFindViewById(R.id.bt_other);
			// The button listener is attached only when the layout contains the button.
			if (view!= null) {
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						bt_other();
					}

				}
				);
			}
		}
		if (mList!= null) {
			mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Only the position is passed; the row id is ignored and the row is read from
					// the adapter's cursor.
					lv_cardideas(position);
				}

			}
			);
		}
		// Called last so that mList and tvEmptyList are bound before onAfterViews sets the
		// adapter.
		onAfterViews();
	}

	@Override
	public void setBusy(final boolean busy) {
		// Wraps the call in one zero-delay main-thread task. The busy change lands
		// on the main thread whichever thread calls it.
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				// Since this lands in CardIdeasActivity.setBusy, mBusy changes only when the task
				// runs, not when this method returns.
				CardIdeasActivity_.super.setBusy(busy);
			}
		}, 0L);
	}

	@Override
	public void showConnectionDialog(final int titleRes, final int messRes) {
		// Dialogs, editFinished, done and openUrl follow the same pattern, posting the base call
		// as a zero-delay main-thread task.
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				CardIdeasActivity_.super.showConnectionDialog(titleRes, messRes);
			}
		}, 0L);
	}

	@Override
	public void showUpdateDialog(final int titleId, final int textId, final int negativeBtnTextId) {
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				CardIdeasActivity_.super.showUpdateDialog(titleId, textId, negativeBtnTextId);
			}
		}, 0L);
	}

	@Override
	public void showNeutralDialog(final int titleRes, final int messRes) {
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				CardIdeasActivity_.super.showNeutralDialog(titleRes, messRes);
			}
		}, 0L);
	}

	@Override
	public void showNeutralDialog(final int titleRes, final String mess) {
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				CardIdeasActivity_.super.showNeutralDialog(titleRes, mess);
			}
		}, 0L);
	}

	@Override
	protected void editFinished() {
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				CardIdeasActivity_.super.editFinished();
			}
		}, 0L);
	}

	@Override
	protected void done(final String message, final long refreshedId, final long newCardId) {
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				CardIdeasActivity_.super.done(message, refreshedId, newCardId);
			}
		}, 0L);
	}

	@Override
	public void openUrl(final String url) {
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				CardIdeasActivity_.super.openUrl(url);
			}
		}, 0L);
	}

	@Override
	public void tryToOpenProfileFinishActivity(final Card card, final int requestCode) {
		// Each method from here to the builder runs its base implementation as a background task
		// with an empty id and serial and no delay. A throwable is passed to the default
		// uncaught-exception handler rather than lost inside the executor.
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
			@Override
			public void execute() {
				try {
					CardIdeasActivity_.super.tryToOpenProfileFinishActivity(card, requestCode);
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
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
					CardIdeasActivity_.super.cardCheck(barcode, categoryId);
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
					CardIdeasActivity_.super.cardApply(fields, label);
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
					CardIdeasActivity_.super.submit(card, fields);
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
					CardIdeasActivity_.super.submit(optIn);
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
					CardIdeasActivity_.super.submit(username, password, label);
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
					CardIdeasActivity_.super.openUrlToApply();
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}

	/**
	 * Builds the intent for CardIdeasActivity_, remembering a support fragment when one starts it
	 * so the result returns to that fragment.
	 */
	public static class IntentBuilder_
			extends ActivityIntentBuilder<CardIdeasActivity_.IntentBuilder_> {

		private Fragment fragmentSupport_;

		public IntentBuilder_(Context context) {
			super(context, CardIdeasActivity_.class);
		}

		public IntentBuilder_(Fragment fragment) {
			// The fragment must be attached, because its activity is used as the context.
			super(fragment.getActivity(), CardIdeasActivity_.class);
			fragmentSupport_ = fragment;
		}

		@Override
		public PostActivityStarter startForResult(int requestCode) {
			if (fragmentSupport_!= null) {
				fragmentSupport_.startActivityForResult(intent, requestCode);
			} else {
				// A plain Context cannot receive a result, so the activity is started without a
				// request code and requestCode is dropped.
				if (context instanceof Activity) {
					ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
				} else {
					context.startActivity(intent);
				}
			}
			// Returned for all three start paths, built from the same context.
			return new PostActivityStarter(context);
		}

	}

}
