/*
 * Binds coupon rows from a cursor into list items: each row is read into a Coupon through
 * Cupboard, then its title, end date, image, card type, value and state labels are filled in. A
 * coupon being redeemed gets a background thread for its row. The thread counts down the remaining
 * redeem time and posts each tick to the UI thread. It is stored as a tag on the timer view so
 * that a recycled row can stop it. A tap opens the coupon screen, and a long press offers a
 * confirmed delete that calls the API on a new thread and, on success, stores the coupon as
 * inactive and broadcasts the change.
 */
package com.dalmevik.pasnl.db;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.cursoradapter.widget.CursorAdapter;

import com.dalmevik.pasnl.PasNL;
import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.activities.CouponActivity_;
import com.dalmevik.pasnl.activities.PasNLActivity;
import com.dalmevik.pasnl.api.Card;
import com.dalmevik.pasnl.api.Coupon;
import com.dalmevik.pasnl.api.DeleteCouponRequest;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import nl.qbusict.cupboard.CupboardFactory;

public class CouponCursorAdapter extends CursorAdapter {

	private final Context mContext;
	private Card mCard;

	/**
	 * Shared by every adapter instance: a tap clears it so further taps do nothing, and within
	 * this class only the constructor sets it back to true.
	 */
	public static boolean enableClick = true;

	private final LayoutInflater mLayoutInflater;
	
	public CouponCursorAdapter(Context context, Card card) {
		// Starts with a null cursor and no flags, so the list stays empty until a cursor is
		// supplied.
		super(context, null, 0);

		mCard = card;

		this.mContext = context;
		mLayoutInflater = LayoutInflater.from(mContext);

		enableClick = true;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// attachToRoot is false because the list view adds the row itself; parent is passed only
		// so the row's layout params are resolved.
		return mLayoutInflater.inflate(R.layout.list_item_coupon, parent, false);
	}

	@Override
	public void bindView(final View view, final Context context,
                         final Cursor cursor) {
		// Maps the cursor's current row to a Coupon; this final local is captured by the click and
		// long-press listeners below.
		final Coupon coupon = CupboardFactory.cupboard().withCursor(cursor)
				.get(Coupon.class);
		final TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
		final TextView tvDate = (TextView) view.findViewById(R.id.tv_date);

		tvTitle.setText(coupon.getTitle());
		tvDate.setText(mContext.getResources().getString(R.string.coupon_valid_date, PasNL.getDisplayDateFormat().format(coupon.getEndDate())));

		final ImageView ivCouponImage = (ImageView) view.findViewById(R.id.iv_coupon_image);
		if (coupon.hasImage()) {
			PasNL.kandinsky(context).loadImage(coupon)
					.error(R.drawable.placeholder)
					.placeholder(R.drawable.placeholder).noFade()
					.into(ivCouponImage);
		} else {
			PasNL.kandinsky(context).load(R.drawable.placeholder)
					.noFade().into(ivCouponImage);
		}

		final TextView timer = (TextView) view.findViewById(R.id.tv_redeeming);
		final TextView tvRedeemed = (TextView) view.findViewById(R.id.tv_redeemed);
		final TextView tvUnread = (TextView) view.findViewById(R.id.tv_unread);

		// A recycled row may still run the countdown of the coupon it showed before.
		Object oldThread = timer.getTag(R.id.tv_redeeming);
		if (oldThread instanceof Thread) {
			((Thread) oldThread).interrupt();
		}

		// Visibilities are reset on every bind because row views are reused; each branch below
		// then turns on only what its state needs.
		tvUnread.setVisibility(coupon.isRead() ? View.GONE : View.VISIBLE);
		timer.setVisibility(View.GONE);
		tvRedeemed.setVisibility(View.GONE);

		// Redeemed takes precedence over being redeemed, and the unread label is hidden in both
		// cases.
		if (coupon.isRedeemed()) {
			tvUnread.setVisibility(View.GONE);
			tvRedeemed.setVisibility(View.VISIBLE);
		}

		else if (coupon.isBeingRedeemed()) {

			tvUnread.setVisibility(View.GONE);
			timer.setVisibility(View.VISIBLE);

			String activationTime = coupon.getActivationDateTime();
			Date startDate = null;
			try {
				startDate = PasNL.getDateFormat().parse(activationTime);
			} catch (ParseException e1) {
				e1.printStackTrace();
			}

			Calendar startCalendar = Calendar.getInstance();
			startCalendar.setTime(startDate);
			Calendar currentCalendar = Calendar.getInstance();

			// Seconds since activation; for example, a 15-minute period with 100 s passed gives
			// timeLeft 900 - 100 = 800, which is 13 minutes 20 seconds.
			long timePassed = (currentCalendar.getTimeInMillis() - startCalendar.getTimeInMillis()) / 1000;
			int timeLeft = (int) (coupon.getActivationTimePeriod() * 60 - timePassed);

			final int redeemTimeMinutes = timeLeft / 60;
			final int redeemTimeSeconds = timeLeft % 60;

			// Counts the remaining redeem time down once per second
			Thread thread = new Thread() {

				// The thread's own copy of the remaining time, decremented once per tick.
				private int min = redeemTimeMinutes;
				private int sec = redeemTimeSeconds;

				public void run() {
					try {
						while (true) {

							// Shows the value before decrementing, so the first tick displays the
							// full remaining time.
							setTime(timer, min, sec);

							// Borrows a minute when the seconds underflow: after 13:00 the next
							// value is 12:59.
							sec--;
							if (sec == -1) {
								min--;
								sec = 59;
							}

							try {
								// An interrupt from a later bind of the same row lands here and
								// ends the loop without switching the row to redeemed.
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
								break;
							}

							// Checked after the sleep, so the last value shown is 00:01 and one
							// second later the row switches to the redeemed label.
							if (sec == 0 && min == 0) {
								timerFinished(view);
								break;
							}

							if (this.isInterrupted())
								break;

						}
					} catch (Exception e) {
						// Any other exception in the loop also switches the row to the redeemed
						// label.
						timerFinished(view);
					}
				}
			};

			// With no time left, the row goes straight to redeemed and no thread is started or
			// tagged.
			if (timeLeft > 0) {
				thread.start();
				timer.setTag(R.id.tv_redeeming, thread);
			} else {
				timerFinished(view);
			}
		}

		final TextView tvCardType = (TextView) view.findViewById(R.id.tv_cardtype);
		tvCardType.setText(coupon.getCardType());

		final TextView tvCategory = (TextView) view.findViewById(R.id.tv_category);
		tvCategory.setText(coupon.getValue());

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Keeps quick repeated taps from opening several coupon screens.
				if (enableClick) {
					enableClick = false;

					Intent i = new Intent(context, CouponActivity_.class);
					// The card id is sent only when the adapter was built with a card.
					if (mCard != null)
						i.putExtra("_idCard", mCard.getId());
							
			     	i.putExtra("category_id", coupon.getCategoryId());
					i.putExtra("_idCoupon", coupon.getId());
					// The material path builds a shared-element transition on the coupon image,
					// which requires mContext to be an Activity.
					if (PasNL.usesMaterialDesign()) {
						ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(
								(Activity) mContext,
								new Pair<View, String>(view.findViewById(R.id.iv_coupon_image), "trans_coupon_image")
						);
						ActivityCompat.startActivity(
								(Activity) mContext,
								i,
								options.toBundle()
						);
					} else {
						context.startActivity(i);
					}
				}

			}
		});

		view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Below API 14 no menu is shown, but the long press is still consumed by returning
                // true.
                if (Build.VERSION.SDK_INT >= 14) {
                    PopupMenu popupMenu = new PopupMenu(mContext, v);
                    popupMenu.inflate(R.menu.delete_action);
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (item.getItemId() == R.id.action_remove) {
                                // Connectivity is checked here before the dialog and again when
                                // delete is confirmed.
                                if (PasNL.hasConnection(mContext, false)) {
                                    askForDelete(coupon);
                                }
                                return true;
                            } else {
                                return false;
                            }
                        }
                    });
                    popupMenu.show();
                }

                return true;
            }
        });

	}


	/**
	 * Posts to the view's UI thread because the countdown thread calls this method; the timer is
	 * hidden and the redeemed label is shown.
	 */
	protected void timerFinished(View view) {
		final View viewFinal = view;
		view.post(new Runnable() {
			@Override
			public void run() {
				viewFinal.findViewById(R.id.tv_redeeming).setVisibility(View.GONE);
				viewFinal.findViewById(R.id.tv_redeemed).setVisibility(View.VISIBLE);
			}
		});
	}

	protected void setTime(final TextView tv, final int min, final int sec) {
		tv.post(new Runnable() {
			@Override
			public void run() {
				// Pads each value to two digits by printing tens and units separately: min 5 and
				// sec 7 give 05:07.
				String minutes = "" + min / 10 + min % 10;
				String seconds = "" + sec / 10 + sec % 10;
				tv.setText(minutes + ":" + seconds);
			}
		});
	}

    /**
     * Cancel does nothing. Delete re-checks the connection and then runs deleteCoupon on a new
     * thread because that method makes a network call.
     */
    private void askForDelete(final Coupon coupon) {
        new AlertDialog.Builder(mContext).setTitle(R.string.app_name).setMessage(R.string.dialog_delete_coupon)
                .setNegativeButton(android.R.string.cancel, null).setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean hasConnection = PasNL.hasConnection(mContext, false);
                        if (hasConnection) {
                            Thread thread = new Thread(){

                                @Override
                                public void run() {
                                    deleteCoupon(coupon);
                                }
                            };
                            thread.start();
                        }
                    }
                }).show();
    }

    public void deleteCoupon(final Coupon coupon)
    {
        // The request names the coupon by its server coupon id and the device UUID, not by the
        // local row id.
        DeleteCouponRequest payLoad = new DeleteCouponRequest(PasNL.getPasNL().getDeviceUuid(), coupon.getCouponId());
        // mContext must be a PasNLActivity for this cast; if the response is not a success,
        // nothing local changes.
        if(((PasNLActivity) mContext).getApi().deleteCoupon(payLoad).success) {
            // Read before setFavorite(false) below so that the favorites broadcast still fires for
            // a coupon that was a favorite.
            boolean isFavorite = coupon.isFavorite();
            coupon.markAsRead();
            coupon.markAsReadSucceeded();
            coupon.setIsActive(false).setFavorite(false).store(mContext);
            PasNL.getPasNL().updateBadges();

            Intent intent = new Intent(mContext.getString(R.string.broadcast_coupons_updated));
            // Ordered broadcasts tell listeners that the coupon list changed, and, for a former
            // favorite, that the favorites list changed too.
            mContext.sendOrderedBroadcast(intent, null);

            if (isFavorite) {
                intent = new Intent(mContext.getString(R.string.broadcast_fav_updated));
                mContext.sendOrderedBroadcast(intent, null);
            }
        }
    }

}
