/*
 * Runs a timed coupon redemption screen. setupSimpleRedeem loads the coupon and card and either
 * shows the full activation period or, for an already activated coupon, works out the time left
 * from the stored activation timestamp. If that time has run out it disables the coupon; otherwise
 * the countdown resumes on window focus. unlockCoupon stamps and stores the activation, starts a
 * background countdown thread and redeems. The remaining-time fields, mTimerThread and the overlay
 * flags are shared across these paths, and the view fields must be bound before setupSimpleRedeem
 * runs.
 */
package com.dalmevik.pasnl.activities;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmevik.pasnl.PasNL;
import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.api.Card;
import com.dalmevik.pasnl.api.Coupon;
import com.dalmevik.pasnl.ui.CouponSliderView;
import com.dalmevik.pasnl.ui.HologramView;
import com.pixplicity.kandinsky.Kandinsky;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public abstract class AbstractSimpleRedeemActivity extends PasNLActivity {

	protected Coupon mRedeemCoupon;
	protected Card mRedeemCard;
	protected int mRedeemTimeSeconds;
	protected int mRedeemTimeMinutes;
	protected Thread mTimerThread = null;
	protected HologramView ivHologram;
	protected ImageView ivLogo;
	protected ImageView ivCouponImage;
	protected LinearLayout llCouponDisabled;
	protected LinearLayout llDisable;
	protected LinearLayout llRedeemPopup;
	protected RelativeLayout rlCouponScreen;
	protected TextView tvCouponExpireInfo;
	protected TextView tvCouponTimer;
	protected TextView couponRedeemDate;
	protected Button btCouponActivate;
	protected CouponSliderView coupon_slider;
	protected FrameLayout flLogo;
	/**
	 * Set by setupSimpleRedeem when it finds a running activation, so the countdown and overlay
	 * start in onWindowFocusChanged instead. By then the views the overlay animation measures have
	 * been laid out and report real heights.
	 */
	private boolean mTimerAlreadyStarted = false;
	/**
	 * Whether the redeem popup is open; the animation listener and timerFinished read it.
	 */
	private boolean mRedeemWindowIsShown = false;
	/**
	 * True selects the popup mode with an activate button; false selects the inline mode, where
	 * the card logo is shown and the coupon is reloaded from local storage.
	 */
	private boolean mUsesOverlay = true;

	@SuppressWarnings("deprecation")
	protected void bt_coupon_screen_exit() {
		showCouponOverlay(false, true);
		btCouponActivate.setVisibility(View.VISIBLE);
		findViewById(R.id.bt_coupon_screen_exit)
				.setVisibility(View.GONE);
	}

	/**
	 * Does nothing in inline mode.
	 */
	protected void bt_coupon_activate() {
		if (mUsesOverlay) {
			showCouponOverlay(true, true);
			btCouponActivate.setVisibility(View.INVISIBLE);
			findViewById(R.id.bt_coupon_screen_exit)
					.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Clearing the flag afterwards makes this run once, so later focus changes do not replay
		// the overlay.
		if (hasFocus && mTimerAlreadyStarted) {
			startTimer();
			if (mUsesOverlay) {
				showCouponOverlay(true, true);
			}
			mTimerAlreadyStarted = false;
		}
	}
	
	@Override
	public void onDestroy() {
		// The interrupt makes the thread's sleep throw, and run returns, so the countdown ends
		// with the activity.
		if (mTimerThread != null) {
			mTimerThread.interrupt();
		}
		super.onDestroy();
	}

	public void hideHologram() {
		ivHologram.showHologram(View.INVISIBLE, this);
	}

	public void showHologram() {
		ivHologram.showHologram(View.VISIBLE, this);
	}

	public void setupSimpleRedeem(final Coupon pCoupon, final Card pCard, final boolean pUseOverlay) {

		mUsesOverlay = pUseOverlay;

		// Set some variables
		mRedeemCoupon = pCoupon;
		mRedeemCard = pCard;
		
		// The logo is loaded only in inline mode; a card without a logo URI gets the placeholder
		// directly.
		if( !pUseOverlay ) {
			if( pCard.getLogoUri() == null ) {
				Kandinsky.with(this).load(R.drawable.placeholder_logo).noFade().into(ivLogo);
			} else {
				Kandinsky.with(this).load(mRedeemCard).error(R.drawable.placeholder_logo).placeholder(R.drawable.placeholder_logo).noFade()
					.into(ivLogo);
			}
		}

		// Setup layout
		int winWidth = getWindowManager().getDefaultDisplay().getWidth();
		// Both text views are stretched to the full display width.
		tvCouponExpireInfo.getLayoutParams().width = winWidth;
		tvCouponTimer.getLayoutParams().width = winWidth;

		if ( mRedeemCard != null && mRedeemCard.isFullStampCard() ) {
			tvCouponExpireInfo.setText(getString(R.string.stamp_card_slider_timer_1));
		}

		int res = R.string.coupon_reminder;
		if ( mRedeemCard != null && mRedeemCard.isFullStampCard()) {
			res = R.string.stamp_card_reminder;
		}
		
		TextView couponReminder = (TextView) findViewById(R.id.tv_coupon_reminder);
		// The period is passed as text with a unit chosen by count: 5 gives "5" and the plural
		// string, while 1 or 0 gives the singular.
		couponReminder.setText(getString(res, ""+mRedeemCoupon.getActivationTimePeriod(), getString((mRedeemCoupon.getActivationTimePeriod() > 1) ? R.string.minutes: R.string.minute)));

		if (mUsesOverlay) {
			btCouponActivate.setVisibility(View.VISIBLE);
		} else {
			// Reload the coupon from local storage by its id
			mRedeemCoupon = Coupon.getByCouponId(this,
					mRedeemCoupon.getCouponId());
		}

		// A missing activation time means the coupon was never activated, so the full period is
		// shown; a period of 10 shows "10:00".
		if (mRedeemCoupon.getActivationDateTime() == null) {
			mRedeemTimeMinutes = mRedeemCoupon.getActivationTimePeriod();
			mRedeemTimeSeconds = 0;
			setTime(mRedeemTimeMinutes, mRedeemTimeSeconds);
		} else {
			showHologram();

			DateFormat d = PasNL.getDateFormat();
			String timestamp = mRedeemCoupon.getActivationDateTime();
			Date date = null;
			try {
				date = d.parse(timestamp);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			Calendar cal1 = Calendar.getInstance();
			cal1.setTime(date);
			Calendar cal2 = Calendar.getInstance();
			// Whole seconds elapsed since activation.
			long diff = (cal2.getTimeInMillis() - cal1.getTimeInMillis()) / 1000;
			// Example with a 10 minute period (600 s): activated 130 s ago, diff becomes 470,
			// shown as 7 min 50 s. At 601 s elapsed the coupon is disabled instead.
			if (diff > (mRedeemCoupon.getActivationTimePeriod() * 60)) {
				disableCoupon();
			} else {
				diff = (mRedeemCoupon.getActivationTimePeriod() * 60) - diff;
				mRedeemTimeMinutes = ((int)diff / 60);
				mRedeemTimeSeconds = ((int)diff % 60);
				setTime(mRedeemTimeMinutes, mRedeemTimeSeconds);
				coupon_slider.enableTimer();

				// The countdown itself is deferred to onWindowFocusChanged.
				mTimerAlreadyStarted = true;
				if (!mUsesOverlay) {
					bt_coupon_activate();
				}
			}
		}
	}

	/**
	 * In popup mode this blocks the activate button and shows the expiry text. In inline mode, for
	 * coupons that are not stamp cards, it swaps the slider and status rows for the redeemed
	 * marker and date. Inline stamp cards keep their views.
	 */
	public void disableCoupon() {
		if (mUsesOverlay) {
			btCouponActivate.setClickable(false);
		} else {
			if( !mRedeemCoupon.isStampCard() ) {
				coupon_slider.setVisibility(View.GONE);

				View v;
				v = findViewById(R.id.ll_activated);
				v.setVisibility(View.GONE);

				v = findViewById(R.id.ll_inactive);
				v.setVisibility(View.GONE);
				
				v = findViewById(R.id.iv_redeemed);
				if (v != null) {
					v.setVisibility(View.VISIBLE);
				}

				v = findViewById(R.id.tv_redeemed_date);
				if (v != null) {
					v.setVisibility(View.VISIBLE);

					TextView cardInfo = (TextView) findViewById(R.id.tv_redeemed_date);
					cardInfo.setText(getResources().getString(R.string.coupon_redeem_date, PasNL.getDisplayDateTimeFormat().format(mRedeemCoupon.getActivatedDateTime())));
				}

			}
		}
		
		// The stored activation timestamp is parsed with the storage format and reformatted for
		// display.
		Date date = null;
		try {
			date = PasNL.getDateFormat().parse(mRedeemCoupon.getActivationDateTime());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		String couponExpDate = PasNL.getDisplayDateTimeFormat().format(date);
		
		if (mUsesOverlay) {
			couponRedeemDate.setText(getString(R.string.coupon_expired) + " "
					+ couponExpDate);
			llCouponDisabled.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only one thread is ever created, because mTimerThread is never reset to null. The start time
	 * is copied from the fields when the thread is built.
	 */
	public void startTimer() {
		if (mTimerThread == null) {
			final int mins = mRedeemTimeMinutes;
			final int secs = mRedeemTimeSeconds;

			mTimerThread = new Thread() {
				@Override
				public void run() {
					if (mUsesOverlay) {
						hideCancelButton();
					}
					int timeMinutes = mins;
					int timeSeconds = secs;
					// Each pass shows the time, counts down one second, then sleeps. From 0:01 it
					// shows "00:01", drops to 0:00, waits a second, then finishes.
					do {
						setTime(timeMinutes, timeSeconds);

						timeSeconds--;
						// Borrow: going below zero seconds becomes 59 and takes one minute.
						if (timeSeconds == -1) {
							timeMinutes--;
							timeSeconds = 59;
						}
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
							// An interrupt while sleeping ends the thread without calling
							// timerFinished.
							return;
						}

						// The zero check follows the sleep, so the last second is waited out
						// before the coupon is disabled.
						if (timeSeconds == 0 && timeMinutes == 0) {
							timerFinished();
							return;
						}
						if (this.isInterrupted()) {
							break;
						}
					} while (true);
				}
			};
			mTimerThread.start();
		}
	}

	protected void redeem() {
		// Submits pending coupons and then full stamp cards through the API.
		Coupon.redeemCoupons(this, mApi);
		Coupon.redeemFullSavingCards(this, mApi);
	}

	public void timerFinished() {
		disableCoupon();
		if (mRedeemWindowIsShown) {
			showCouponOverlay(false, true);
		}
	}

	@SuppressWarnings("deprecation")
	public void showCouponOverlay(final boolean visible, boolean animated) {

		// Set before the animations start, so the listener sees the new state: on start it shows
		// the popup when opening, and on end it hides it when closing.
		mRedeemWindowIsShown = visible;

		llDisable.setVisibility(visible ? View.VISIBLE : View.GONE);

		int screenTop = findViewById(R.id.iv_coupon_image).getHeight();
		int buttonBarHeight = findViewById(R.id.rl_button_bar).getHeight();

		// Movement for the redeem popup
		int buttonBarFactor = buttonBarHeight + llRedeemPopup.getMeasuredHeight();
		TranslateAnimation trAnim = new TranslateAnimation(0.0f, 0.0f,
				visible ? buttonBarFactor : 0.0f, 
				visible ? 0.0f : buttonBarFactor);
		// A duration of 0 makes the move instant; fill-after keeps each view at its end position.
		trAnim.setDuration(animated ? 500 : 0);
		trAnim.setFillAfter(true);
		trAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				if (!mRedeemWindowIsShown) {
					llRedeemPopup.setVisibility(View.GONE);
				}
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationStart(Animation animation) {
				if (mRedeemWindowIsShown) {
					llRedeemPopup.setVisibility(View.VISIBLE);
				}
			}
		});
		llRedeemPopup.startAnimation(trAnim);

		// Movement for the coupon screen
		TranslateAnimation ivAnim = new TranslateAnimation(0.0f, 0.0f,
				visible ? 0.0f : -screenTop, visible ? -screenTop : 0.0f);
		ivAnim.setDuration(animated ? 500 : 0);
		ivAnim.setFillAfter(true);
		rlCouponScreen.startAnimation(ivAnim);
	}

	/**
	 * Each value is padded to two digits from its tens and units: 7 and 5 give "07:05".
	 */
	public void setTime(int minutes, int seconds) {
		TextView tv = (TextView) findViewById(R.id.tv_coupon_timer);
		tv.setText(
				"" + minutes / 10 + minutes % 10 + ":" + seconds / 10 + seconds % 10);
	}

	public void hideCancelButton() {
		findViewById(R.id.bt_coupon_screen_exit).setVisibility(View.GONE);
	}

	public void unlockCoupon() {
		if (mUsesOverlay) {
			hideCancelButton();
		}
		// The activation time is stored before the timer starts and before redeem runs.
		mRedeemCoupon.setActivationDateTime(this);
		mRedeemCoupon.store(this);
		startTimer();
		redeem();
		showHologram();
	}

}
