/*
 * Lets the user pick full stamp cards of one loyalty card and send them for redemption, then waits
 * out a pending coupon's activation period before finishing the redemption. The card comes from
 * the "_idCard" intent extra. Coupons stored through Cupboard under Config.ALL_COUPONS_URI,
 * matched by the card's barcode code and category, decide how many full cards show and whether a
 * redemption is pending. onResume looks up that pending coupon into mCoupon; if there is one,
 * setTimer starts a thread that sleeps until the period ends and then redeems. onPause interrupts
 * that thread and unregisters the balance receiver.
 */
package com.dalmevik.pasnl.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmevik.pasnl.Config;
import com.dalmevik.pasnl.PasNL;
import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.api.Card;
import com.dalmevik.pasnl.api.Coupon;
import com.dalmevik.pasnl.ui.StampCardsAdapter;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import nl.qbusict.cupboard.QueryResultIterable;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;

public class CardSelectStampCardsActivity extends PasNLActivity
{
	
	protected Button btRedeemStamps;
	protected GridView mList;
	protected TextView tvStampcardAmount;
	protected TextView tvNoStampCards;
	protected ProgressBar pbRedeemProgress;

	/**
	 * Request code passed to startActivityForResult when the redeem screen is opened.
	 */
	private static int REDEEM_STAMPS = 42;

	private StampCardsAdapter mAdapter;
	private Card mCard = null;
	/**
	 * Null means no redemption is pending. It is set by setRedeemCoupon and cleared in onResume
	 * and after the timer redeems; volatile because the timer thread reads and clears it too.
	 */
	private volatile Coupon mCoupon = null;
	private Thread mTimerThread = null;

	private IntentFilter mServiceIntentFilter_balance;
	/**
	 * Gates bt_coupon_activate. It is true once cards are selected or a coupon is pending
	 * (enableRedeem) and false after disableRedeem.
	 */
	private boolean hasSelection = false;
	/**
	 * While true, finding a pending coupon opens the redeem screen automatically.
	 * bt_coupon_activate clears it when it opens that screen, so the automatic opening happens at
	 * most once per instance.
	 */
	private boolean mOpenedFromStampcardView = true;
    /**
     * Whole-number balance captured when stamps are sent for redemption; setTimer compares the
     * current balance with it.
     */
    private int lastBalance = 0;

	/**
	 * Opens the redeem screen for this card when something is selected, and otherwise shows a
	 * dialog. With no pending coupon it also passes the stamp amount: selected cards times the
	 * card's max balance, e.g. 2 cards with max balance 10 give 20.
	 */
	protected void bt_coupon_activate(){
			if(hasSelection)
			{
				// Stops createStampCardsAdapter and setRedeemCoupon from opening this screen again
				// by themselves.
				mOpenedFromStampcardView=false;

				Intent intent = new Intent(this, CardRedeemStampCardsActivity_.class);
				intent.putExtra("_idCard", mCard.getId());

				if(mCoupon == null)
				{
					lastBalance = (int)mCard.getTotalBalanceAsFloat();
					int stamps = mAdapter.getSelectedPositions().size();
					int maxBalance = (int)Float.parseFloat(mCard.getMaxBalance());
					int stampAmount = stamps * maxBalance;
					intent.putExtra(CardRedeemStampCardsActivity.AMOUNT_OF_STAMPS,stampAmount);
				}

				startActivityForResult(intent, REDEEM_STAMPS);
			}
			else
			{
				showNeutralDialog(R.string.activity_main, R.string.stamp_cards_none_selected);
			}
	}

	@Override
	protected void onAfterViews()
	{
		super.onAfterViews();
		// Result code 1 is set before anything else runs.
		setResult(1);
		getCard();
		// The filter is built once and reused for every registerReceiver call.
		if(mServiceIntentFilter_balance==null)
		{
			mServiceIntentFilter_balance = new IntentFilter(getString(R.string.broadcast_cardbalance_updated));
		}

		if (mCoupon!=null)
		{
			pbRedeemProgress.setVisibility(View.VISIBLE);
			enableRedeem();
		}
		else
		{
			pbRedeemProgress.setVisibility(View.INVISIBLE);
		}

		// Needs mCard from getCard above, because the adapter reads the card's balances, barcode
		// and category.
		mAdapter = createStampCardsAdapter();
		mList.setAdapter(mAdapter);

		mList.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);

	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Cleared so a coupon that was finished or removed while paused is not reused;
		// setRedeemCoupon looks it up again from storage.
		mCoupon = null;

		getCard();
		// The coupon must be found before the adapter is built, because the adapter adds
		// in-redemption cards and shows only the selection just when mCoupon is set.
		setRedeemCoupon();
		resetAdapter();

		if (mCoupon!=null)
		{
			setTimer();
		}
		else
		{
			disableRedeem();
		}
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
	protected void onPause()
	{
		super.onPause();
		try
        {
            // unregisterReceiver throws if the receiver is not registered, so a failure here is
            // only printed.
            unregisterReceiver(mServiceReceiver);
        }catch (Exception e){e.printStackTrace();}
		if (mTimerThread != null)
		{
			if (mTimerThread.isAlive())
			{
				// Interrupting ends the timer's sleep with InterruptedException, which skips the
				// redemption. onResume starts a new timer if the coupon is still pending.
				mTimerThread.interrupt();
			}
		}
	}

	private final BroadcastReceiver mServiceReceiver = new BroadcastReceiver()
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Ignores broadcasts while the card is missing or deleted, or has category 0.
			if (mCard != null && !mCard.isDeleted() && mCard.getCategoryId() != 0)
            {
                if (intent.getAction().equals(getString(R.string.broadcast_cardbalance_updated)))
                {
                    // Cleared first, so a failed reload leaves mCard null instead of keeping the
                    // old card.
                    mCard = null;
                    getCard();
                    mAdapter = createStampCardsAdapter();
                    mList.setAdapter(mAdapter);
                }
            }
		}
	};

	/**
	 * Reloads mCard from the "_idCard" extra. An absent extra fails the assertion; an unknown id
	 * leaves mCard null with a log entry and a short toast.
	 */
	private void getCard()
	{
		PasNL.assertTrue(getIntent().hasExtra("_idCard"));
		long id = getIntent().getLongExtra("_idCard", 0);
		
		mCard = Card.getCard(this, id);
		if (mCard == null)
		{
			Log.e("pasnl", "Card with id " + id + " not found");
			Toast.makeText(this, "Unable to load this card", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * With a pending coupon, it limits the grid to the selection, shows the progress bar and
	 * starts at most one live timer thread. Without one, it hides the bar and, if the balance has
	 * not risen above lastBalance, shows the empty text and rebuilds the grid. In both cases it
	 * registers the balance receiver.
	 */
	public void setTimer()
	{
		if (mCoupon!=null)
		{
			mAdapter.onlyShowSelection();
			pbRedeemProgress.setVisibility(View.VISIBLE);
			enableRedeem();

			if(mTimerThread==null || !mTimerThread.isAlive())
			{
				// Waits until the activation period of the coupon has passed, then redeems it
				mTimerThread = new Thread()
				{
					@Override
					public void run()
					{
						// Looks the coupon up again if it was cleared after the thread was
						// created.
						if (mCoupon == null)
						{
							setRedeemCoupon();
						}
						if(mCoupon != null)
						{
							String strReceivedDate = mCoupon.getActivationDateTime();
							Date receivedDate = null;
							try
							{
								// The activation time is parsed with the shared format from
								// PasNL.getDateFormat.
								receivedDate = PasNL.getDateFormat().parse(strReceivedDate);
							} catch (ParseException e)
							{
								e.printStackTrace();
							}
							Calendar cal = Calendar.getInstance();
							cal.setTime(receivedDate);

							Calendar cNow = Calendar.getInstance();
							// Seconds since activation, capped at the period. The period is in minutes, e.g. 5 minutes
							// activated 120 s ago leaves 300 - 120 = 180 s to wait.
							long diff = Math.min((cNow.getTimeInMillis() - cal.getTimeInMillis()) / 1000, (long) (mCoupon.getActivationTimePeriod() * 60));

							if(diff <= (mCoupon.getActivationTimePeriod() * 60))
							{
								int wait = (int) (mCoupon.getActivationTimePeriod() * 60 - diff);
								long milseconds = wait * 1000;

								try
								{
									sleep(milseconds);
									// After the sleep, the stamps are redeemed and the coupon is
									// cleared before the grid is rebuilt, so the new adapter no
									// longer shows in-redemption cards.
									redeemStampCard(mCoupon);
									mCoupon = null;
									resetAdapter();
									disableRedeem();
								} catch (InterruptedException e)
								{
									e.printStackTrace();
								}
							}
						}
					}
				};
				mTimerThread.start();
			}
		}
		else
		{
			pbRedeemProgress.setVisibility(View.GONE);

			if(mCard.getTotalBalanceAsInteger() <= lastBalance)
			{
				tvNoStampCards.setVisibility(View.VISIBLE);
				findViewById(R.id.tv_no_stamp_cards).setVisibility(View.VISIBLE);
				mAdapter = createStampCardsAdapter();
				mList.setAdapter(mAdapter);
			}
			disableRedeem();
		}
		// A selection in the current adapter lets bt_coupon_activate proceed.
		if(mAdapter.getSelectedPositions().size() > 0)
		{
			hasSelection = true;
		}
		registerReceiver(mServiceReceiver, mServiceIntentFilter_balance);
	}

	/**
	 * Delegates to Coupon.redeemFullSavingCards with this activity and the API client mApi.
	 */
	public void redeemStampCard(Coupon coupon)
	{
		Coupon.redeemFullSavingCards(this, mApi);
	}

    /**
     * Rebuilds the grid from storage and registers the balance receiver again.
     */
    public void resetAdapter()
	{
		mAdapter = createStampCardsAdapter();
		mList.setAdapter(mAdapter);

		registerReceiver(mServiceReceiver, mServiceIntentFilter_balance);
	}

	/**
	 * Builds one grid entry per stamp card: false for each full card still available and true for
	 * each card in a pending redemption. Coupons not yet confirmed by the transaction server lower
	 * the balance by their action code if they are redeemed or being redeemed; the other
	 * unconfirmed ones are deleted.
	 */
	private StampCardsAdapter createStampCardsAdapter() {
		ArrayList<Boolean> states = new ArrayList<Boolean>();

		int maxBalance = mCard.getMaxBalanceAsInteger();
		int balance = mCard.getTotalBalanceAsInteger();
		QueryResultIterable<Coupon> allCoupons = cupboard().withContext(this).query(Config.ALL_COUPONS_URI, Coupon.class).withSelection("redeemMethod=? AND title=? AND categoryId=?", "stampcard", mCard.getBarcode().getCode(), mCard.getCategoryId() + "").query();
		for (Coupon coupon : allCoupons) {
			if(!coupon.isRedeemedInTrxServer()) {
				if (!coupon.isRedeemed() && !coupon.isBeingRedeemed()) {
					cupboard().withContext(this).delete(Config.ALL_COUPONS_URI, coupon);
				} else {
					balance = balance - Integer.parseInt(coupon.getActionCode());
				}
			}
		}
		allCoupons.close();

		if(mCoupon!=null && mOpenedFromStampcardView)
		{
			hasSelection = true;
			bt_coupon_activate();
		}

		// Integer division drops a partly filled card. For example, balance 35 with max balance
		// 10, minus one unconfirmed coupon of code 10, leaves 25, and 25 / 10 gives 2 cards.
		int fulls = balance / maxBalance;

		for(int x = fulls ; x > 0; x--)
            states.add(false);

		int redeeming = 0;
		if(mCoupon != null)
		{
			allCoupons = cupboard().withContext(this).query(Config.ALL_COUPONS_URI, Coupon.class).withSelection("redeemMethod=? AND title=? AND categoryId=?", "stampcard", mCard.getBarcode().getCode(), mCard.getCategoryId() + "").query();
			for (Coupon coupon : allCoupons) {
				if (coupon.isBeingRedeemed()) {
					// Each pending coupon's action code counts whole cards, e.g. code 20 with max
					// balance 10 adds 2 entries.
					redeeming += coupon.getActionCodeAsInteger() / mCard.getMaxBalanceAsInteger();
				}
			}
			allCoupons.close();
			for(int x = 0; x < redeeming; x++)
			{
				states.add(true);
			}
		}

		// Reversing puts the in-redemption entries first in the grid.
		Collections.reverse(states);
		StampCardsAdapter adapter = new StampCardsAdapter(this, states.toArray(new Boolean[states.size()]));
		if(mCoupon!=null)
		{
			adapter.onlyShowSelection();
		}

		tvStampcardAmount.setText(adapter.getCount() + " " + getString(R.string.stamp_cards));
		if(adapter.getCount() > 0) {
			findViewById(R.id.tv_no_stamp_cards).setVisibility(View.GONE);
			btRedeemStamps.setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.tv_no_stamp_cards).setVisibility(View.VISIBLE);
			tvStampcardAmount.setVisibility(View.INVISIBLE);
			// The empty text shows the card's number of full stamp cards.
			tvNoStampCards.setText(getString(R.string.stamp_card_none, mCard.getNumberOfFullStampCards()));
			btRedeemStamps.setVisibility(View.GONE);
		}
		return adapter;
	}

	/**
	 * Scans this card's stamp-card coupons. The first one being redeemed becomes mCoupon and ends
	 * the scan. Coupons without an activation time are deleted; redeemed ones not yet confirmed by
	 * the transaction server go to redeemStampCard; all others are deleted. Coupons after the
	 * pending one are not visited.
	 */
	private void setRedeemCoupon()
	{
		QueryResultIterable<Coupon> allCoupons = cupboard().withContext(this).query(Config.ALL_COUPONS_URI, Coupon.class).withSelection("redeemMethod=? AND title=? AND categoryId=?", "stampcard", mCard.getBarcode().getCode(), mCard.getCategoryId() + "").query();
		for (Coupon coupon : allCoupons)
		{
			if (coupon.isBeingRedeemed())
			{
				mCoupon = coupon;
				break;
			}
			else if(coupon.getActivationDateTime()==null)
			{
				cupboard().withContext(this).delete(Config.ALL_COUPONS_URI, coupon);
				continue;
			}
			else if (coupon.isRedeemed() && !coupon.isRedeemedInTrxServer())
			{
				redeemStampCard(coupon);
				continue;
			}
			else
			{
				cupboard().withContext(this).delete(Config.ALL_COUPONS_URI, coupon);
				continue;
			}
		}
		allCoupons.close();
		if(mCoupon!=null && mOpenedFromStampcardView)
		{
			hasSelection = true;
			bt_coupon_activate();
		}
	}

	public void enableRedeem()
	{
		// Only sets the flag; callers show the progress bar themselves.
		hasSelection = true;
	}

	public void disableRedeem()
	{
		hasSelection = false;
		// Besides clearing the flag, it hides the redeem progress bar.
		hideTimer();
	}

	public void hideTimer()
	{
		// The same view as pbRedeemProgress, looked up again by id.
		View v = findViewById(R.id.pb_redeem_timer);
		v.setVisibility(View.GONE);
	}
}
