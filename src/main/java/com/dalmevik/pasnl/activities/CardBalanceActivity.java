/*
 * Shows one card's balance, either as a loyalty balance with a logo or as a grid of stamp slots,
 * and keeps that view current as refreshes finish. A refresh started with mCard.refreshBalance
 * ends in a broadcast, and mServiceReceiver turns it into updateLayout, or into a token login
 * whose OK result starts another refresh. updateLayout and updateBalance set mCard to null and
 * reload it through getCard before reading it. The whole-stamp count is compared before and after
 * a change to decide whether a full-card dialog is due. mBusy mirrors setBusy so the refresh menu
 * item hides while work runs, and the view fields are assigned by the subclass before onAfterViews
 * runs.
 */
package com.dalmevik.pasnl.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.dalmevik.pasnl.PasNL;
import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.api.CardBalanceResponse;
import com.dalmevik.pasnl.ui.StampCardAdapter;
import com.pixplicity.kandinsky.Kandinsky;

import java.util.ArrayList;

public class CardBalanceActivity extends AbstractScanStampActivity {
    /**
     * Built in onAfterViews and used in onResume to register the receiver, so onAfterViews has to
     * run before the first onResume.
     */
    private IntentFilter mServiceIntentFilterBalance;
    /**
     * Last value passed to setBusy; onPrepareOptionsMenu reads it to hide the refresh item while
     * busy.
     */
    private boolean mBusy = false;

    protected GridView gvPunchTable;
    protected LinearLayout llPunchProgress;
    protected Button btFinishProfile;
    protected LinearLayout llBalanceInfo;
    protected TextView tvBalance;
    protected ImageView ivLogo;
    protected FrameLayout flLogo;
    protected Button btTransactions;
    protected TextView tvLastUpdate;
    protected TextView tvNoInfo;
    protected Button btScanStamp;
    protected RelativeLayout rlFullStampsLayout;
    protected Button btFullStampCards;
    protected TextView tvStampcardAmount;
    protected TextView tvRewardDescription;
    private StampCardAdapter mAdapter;

    /**
     * Request codes that onActivityResult branches on; FINISH_PROFILE is shared by the
     * profile-finish flow and the full-stamp-card selection, so both results get the same redeem
     * checks.
     */
    private static final int FINISH_PROFILE = 5;
    private static final int TOKEN_LOGIN = 6;
    /**
     * Clears the busy state first, whatever the broadcast carries. Only the balance-updated action
     * matches the registered filter, so a broadcast carrying a token URL also gets a layout update
     * after the login screen is launched.
     */
    private final BroadcastReceiver mServiceReceiver= new BroadcastReceiver()
    {
        @Override public void onReceive(Context context, Intent intent) {
            setBusyRefresh(false);

            // A token URL means the balance could not be fetched without logging in; the login
            // result comes back under TOKEN_LOGIN and triggers a new refresh.
            if(intent.hasExtra("GET_TOKEN_URL")) {
                Intent tokenLoginIntent = new Intent(CardBalanceActivity.this, TokenLoginActivity_.class);
                tokenLoginIntent.putExtra("GET_TOKEN_URL", intent.getStringExtra("GET_TOKEN_URL"));
                tokenLoginIntent.putExtra("_idCard", mCard.getId());
                startActivityForResult(tokenLoginIntent, TOKEN_LOGIN);
            }

            if(intent.getAction().equals(getString(R.string.broadcast_cardbalance_updated))) updateLayout(0);
        }
    };

    /**
     * Logs the statistic, then opens the transaction list for the same card by id.
     */
    public void btTransactions()
    {
        PasNL.getPasNL().sendStatistic("CardDetail", "Transaction", mCard);
        Intent balanceIntent = new Intent(this, CardTransactionsActivity_.class);
        balanceIntent.putExtra("_idCard", mCard.getId());
        startActivity(balanceIntent);
    }

    /**
     * The result comes back under FINISH_PROFILE, so turning in full cards reaches the same
     * stamp-drop check as finishing a profile.
     */
    protected void rl_full_stamps(){
        PasNL.getPasNL().sendStatistic("CardSavingCard", "FullSavingCard", mCard);
        Intent selectStampCardsIntent = new Intent(this, CardSelectStampCardsActivity_.class);
        selectStampCardsIntent.putExtra("_idCard", mCard.getId());
        startActivityForResult(selectStampCardsIntent, FINISH_PROFILE);
    }

    /**
     * Busy is set before the call because the subclass runs tryToOpenProfileFinishActivity on a
     * background thread.
     */
    protected void btFinishProfileClicked() {
        setBusy(true);
        tryToOpenProfileFinishActivity(mCard, FINISH_PROFILE);
    }

    /**
     * The scanner opens only when hasConnection reports a connection; otherwise the click only
     * records the statistic.
     */
    protected void btScanStampClicked(){
        PasNL.getPasNL().sendStatistic("CardSavingCard", "ScanPoint", mCard);
        if (PasNL.hasConnection(this, false)) openStampScanActivity();
    }

    @Override
    public void onAfterViews() {
        super.onAfterViews();
        mServiceIntentFilterBalance = new IntentFilter(getString(R.string.broadcast_cardbalance_updated));

        setTitle(getString(R.string.card_stamp_card));

        // Without a card, nothing below runs and the layout stays as inflated.
        if(!getCard()) return;

        // A null balance means nothing is loaded yet, so the progress row is shown and a refresh
        // starts; updateLayout still runs at once with whatever the card holds.
        if(mCard.getCurrentBalance() == null) {
            setBusyRefresh(true);
            mCard.refreshBalance(this);
        }

        updateLayout(0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed and not exported, so broadcasts from other apps cannot
        // reach it; onPause removes it.
        ContextCompat.registerReceiver(this, mServiceReceiver, mServiceIntentFilterBalance,
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(mServiceReceiver);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.stampcard, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Until a card is loaded the refresh item keeps its default visibility.
        if (mCard != null) {
            MenuItem itemRefresh = menu.findItem(R.id.action_refresh);

            itemRefresh.setVisible(!mBusy);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // With no connection the menu click does nothing beyond the parent's handling, whose
        // result is returned.
        if(item.getItemId() == R.id.action_refresh) {
            if(PasNL.hasConnection(this, false)) {
                setBusy(true);
                mCard.refreshBalance(this);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == TOKEN_LOGIN && resultCode == RESULT_OK) {
            setBusyRefresh(true);
            mCard.refreshBalance(this);

        } else if(requestCode == FINISH_PROFILE) {
            // The whole-stamp count is taken before the card is reloaded so a drop can be seen
            // below. For example, 10 stamps before and 0 after a full card is turned in gives 0 <
            // 10 and a full-card dialog.
            int nrOfPunches = (int) mCard.getCurrentBalanceAsFloat();

            if(!getCard()) return;

            // For non-partial cards the difference is the number of slots to animate: 7 before and
            // 9 after animates 2; a drop gives a negative number.
            if(!mCard.isPartial())
                updateLayout(mCard.getCurrentBalanceAsInteger() - nrOfPunches);

            if((int) mCard.getCurrentBalanceAsFloat() < nrOfPunches) {
                // A card redeemed by hand gets the manual message. Otherwise coupons are refreshed
                // and the automatic message shown only if redeemCouponAutomatic is true; if
                // neither holds, no dialog appears.
                if(mCard.redeemStampManual())
                {
                    showNeutralDialog(R.string.stamp_card_full_title, R.string.stamp_card_full_manual_message);
                } else {
                    if(mCard.redeemCouponAutomatic()) {
                        mCard.refreshCardCoupons(this);

                        showNeutralDialog(R.string.stamp_card_full_title, R.string.stamp_card_full_message);
                    }
                }
            }

            // The toast appears only for an OK result, after the checks above have run for any
            // result code.
            if(resultCode == RESULT_OK)
                Toast.makeText(this, getString(R.string.stamp_card_profile), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Invalidating the menu makes onPrepareOptionsMenu run again with the new mBusy.
     */
    @Override
    public void setBusy(boolean busy) {
        super.setBusy(busy);

        mBusy = busy;
        supportInvalidateOptionsMenu();
    }

    /**
     * Shows progress around the parent's validation; the parent's result is not used and true is
     * returned in every case.
     */
    @Override
    protected boolean validatePunchCode(String code) {
        setBusyRefresh(true);
        super.validatePunchCode(code);
        setBusyRefresh(false);

        return true;
    }


    /**
     * Counts whole stamps before the parent stores the response, then forces getCard to reload the
     * stored card and animates one slot. If the count dropped, say from 10 to 0, a full stamp card
     * gets the manual message; any other card refreshes its coupons and gets the automatic
     * message.
     */
    @Override
    protected void updateBalance(CardBalanceResponse response) {
        int nrOfPunches = (int) mCard.getCurrentBalanceAsFloat();
        super.updateBalance(response);

        mCard = null;
        getCard();
        updateLayout(1);

        if((int) mCard.getCurrentBalanceAsFloat() < nrOfPunches) {
            if(mCard.isFullStampCard()) {
                showNeutralDialog(R.string.stamp_card_full_title, R.string.stamp_card_full_manual_message);
            } else {
                mCard.refreshCardCoupons(this);

                showNeutralDialog(R.string.stamp_card_full_title, R.string.stamp_card_full_message);
            }
        }
    }

    /**
     * Reads the card fresh on every call so balances stored elsewhere show up; punchesToAnimate is
     * passed on to the stamp adapter.
     */
    public void updateLayout(int punchesToAnimate) {
        mCard = null; //force card to be refreshed
        if(!getCard()) return;

        // The finish-profile button shows only for partial cards, labelled by the card's profile
        // type.
        btFinishProfile.setVisibility(mCard.isPartial() ? View.VISIBLE : View.GONE);
        btFinishProfile.setText(mCard.getProfileTypeTextId(this));

        if(mCard.hasCurrentBalance()) {
            btTransactions.setVisibility(mCard.hasTransactions() ? View.VISIBLE : View.INVISIBLE);

            tvNoInfo.setVisibility(View.GONE);

            tvRewardDescription.setVisibility(mCard.hasRewardDescription() ? View.VISIBLE : View.GONE);
            tvRewardDescription.setText(mCard.getRewardDescription());

            tvLastUpdate.setVisibility(View.VISIBLE);
            String lastUpdate = mCard.getLastBalanceUpdateString(this);
            // The text is split on spaces: exactly two parts fill both placeholders, and one part
            // or more than two leaves the second one empty. With no text, the label keeps its
            // earlier content.
            if(lastUpdate != null) {
                String[] update = lastUpdate.split(" ");

                tvLastUpdate.setText(
                        getString(R.string.transaction_tv_last_update, update[0], update.length == 2 ? update[1] : ""));
            }


            //If card with balance show 'balance' view
            if(mCard.isLoyaltyCard()) {
                // Loyalty cards show a numeric balance and logo and hide every stamp-related view.
                btTransactions.setVisibility(mCard.hasTransactions() ? View.VISIBLE : View.INVISIBLE);
                llBalanceInfo.setVisibility(View.VISIBLE);
                gvPunchTable.setVisibility(View.GONE);
                btFullStampCards.setVisibility(View.GONE);
                rlFullStampsLayout.setVisibility(View.GONE);
                tvStampcardAmount.setVisibility(View.GONE);
                btScanStamp.setVisibility(View.GONE);

                //Show logo
                if (mCard.getLogoUri() == null) {
                    // Without a logo URI the placeholder is loaded directly; with one, the image
                    // is loaded from the card and the placeholder covers loading and errors.
                    Kandinsky.with(this)
                        .load(R.drawable.placeholder_logo)
                        .noFade()
                        .into(ivLogo);
                } else {
                    Kandinsky.with(this)
                        .load(mCard)
                        .error(R.drawable.placeholder_logo)
                        .placeholder(R.drawable.placeholder_logo)
                        .noFade()
                        .into(ivLogo);
                }

                flLogo.setVisibility(View.VISIBLE);

                llBalanceInfo.setVisibility(View.VISIBLE);
                btTransactions.setVisibility(mCard.hasTransactions() ? View.VISIBLE : View.INVISIBLE);

                tvBalance.setText(mCard.getCurrentBalanceString());

                //if card with punches show punchtable view
            } else if (mCard.usesStamps()) {
                // Stamp cards hide the balance block and get a freshly built grid adapter on every
                // update.
                btTransactions.setVisibility(View.INVISIBLE);

                llBalanceInfo.setVisibility(View.GONE);
                gvPunchTable.setVisibility(View.VISIBLE);

                mAdapter = createStampCardAdapter(punchesToAnimate);
                gvPunchTable.setAdapter(mAdapter);

                if(mCard.isFullStampCard()) {
                    tvStampcardAmount.setVisibility(View.VISIBLE);

                    rlFullStampsLayout.setVisibility(View.VISIBLE);

                    btFullStampCards.setVisibility(View.VISIBLE);
                    // Integer division gives the number of completely filled cards: total 25 with
                    // a maximum of 10 shows "2".
                    tvStampcardAmount.setText(mCard.getTotalBalanceAsInteger() / mCard.getMaxBalanceAsInteger() + "");
                } else if (mCard.isStampCard()){
                    btFullStampCards.setVisibility(View.GONE);
                    rlFullStampsLayout.setVisibility(View.GONE);
                    tvStampcardAmount.setVisibility(View.GONE);
                }

            }


        //card without balance/punches: show the no-info view
        } else {
            // With no balance, every content view is hidden and only the no-info text remains.
            tvRewardDescription.setVisibility(View.GONE);
            tvLastUpdate.setVisibility(View.GONE);
            flLogo.setVisibility(View.GONE);
            llBalanceInfo.setVisibility(View.GONE);
            gvPunchTable.setVisibility(View.GONE);
            tvNoInfo.setVisibility(View.VISIBLE);
            btFullStampCards.setVisibility(View.GONE);
            rlFullStampsLayout.setVisibility(View.GONE);
            tvStampcardAmount.setVisibility(View.GONE);
            btTransactions.setVisibility(View.GONE);
            btScanStamp.setVisibility(View.GONE);
        }
    }

    /**
     * Builds one flag per slot up to the card's maximum, true for the first current-balance slots:
     * maximum 10 and balance 3 give 3 true and 7 false. A balance above the maximum fills every
     * slot, and a maximum of 0 gives an empty grid.
     */
    private StampCardAdapter createStampCardAdapter(int punchesToAnimate) {
        ArrayList<Boolean> array = new ArrayList<>();

        for(int i = 0; i < mCard.getMaxBalanceAsInteger(); i++) {
            if(i < mCard.getCurrentBalanceAsInteger())
                array.add(true);
            else
                array.add(false);
        }

        return new StampCardAdapter(this, mCard, punchesToAnimate, array.toArray(new Boolean[array.size()]));
    }

    /**
     * The progress row and the scan button swap places, and setBusy hides or shows the refresh
     * menu item as well.
     */
    protected void setBusyRefresh(boolean isBusy){
        llPunchProgress.setVisibility(isBusy ? View.VISIBLE : View.GONE);
        btScanStamp.setVisibility(isBusy ? View.INVISIBLE : View.VISIBLE);
        setBusy(isBusy);
    }
}
