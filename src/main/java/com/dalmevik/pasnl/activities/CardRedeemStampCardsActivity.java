/*
 * Shows the redeem screen for a stamp card's reward. The card comes from the "_idCard" intent
 * extra. Then either a new coupon is built and stored from the stamp count in the AMOUNT_OF_STAMPS
 * extra, or the stored stampcard coupons for this card are sorted out: one already being redeemed
 * is shown, and the others are redeemed or deleted. When the shown coupon is unlocked, its stamp
 * count is taken off the card balance.
 */
package com.dalmevik.pasnl.activities;

import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmevik.pasnl.Config;
import com.dalmevik.pasnl.PasNL;
import com.dalmevik.pasnl.api.Card;
import com.dalmevik.pasnl.api.Coupon;

import java.util.Date;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.QueryResultIterable;

public class CardRedeemStampCardsActivity extends AbstractSimpleRedeemActivity {
    /**
     * Intent extra holding the number of stamps to turn into a new coupon. unlockCoupon removes
     * it, so a later onAfterViews on the same intent takes the stored-coupon branch instead.
     */
    public static String AMOUNT_OF_STAMPS = "amountOfStamps";
    protected TextView tvInfo;
    protected TextView tvStampcardRedeemInfo;

    private Card mCard = null;
    private Coupon mCoupon = null;

    @Override
    protected void onAfterViews() {
        super.onAfterViews();
        getCard();
        // Every step below reads mCard, so nothing can run without it; getCard has already shown
        // the error toast.
        if (mCard == null) {
            return;
        }

        tvStampcardRedeemInfo.setText(mCard.getRewardDescription());

        if (getIntent().hasExtra(AMOUNT_OF_STAMPS)){
            mCoupon = createNewCoupon(getIntent().getIntExtra(AMOUNT_OF_STAMPS, 0));
        } else {
            // Matches the fields that createNewCoupon fills in: the title holds the barcode code,
            // and categoryId is compared as text.
            QueryResultIterable<Coupon> coupons = CupboardFactory.cupboard().withContext(this).query(Config.ALL_COUPONS_URI, Coupon.class)
                    .withSelection("redeemMethod=? AND title=? AND categoryId=?",
                            "stampcard", mCard.getBarcode().getCode(), "" + mCard.getCategoryId()).query();
            for (Coupon coupon : coupons) {
                if (coupon.isBeingRedeemed()) {
                    mCoupon = coupon;
                } else {
                    //Coupons without an activation date are deleted.
                    if (coupon.getActivationDateTime() == null) {
                        CupboardFactory.cupboard().withContext(this).delete(Config.ALL_COUPONS_URI, coupon);
                    } else {
                        //if the coupon is not redeemed yet, redeem it
                        if (!coupon.isRedeemedInTrxServer()) {
                            // redeemStampCard redeems all full saving cards at once and then
                            // closes the screen, not only this coupon.
                            redeemStampCard(coupon);
                        } else {
                            CupboardFactory.cupboard().withContext(this).delete(Config.ALL_COUPONS_URI, coupon);
                        }
                    }
                }
            }
            coupons.close();
        }

        if (mCoupon != null) {
            // Shows how many rewards the stamps cover, cut to a whole number: action code "20"
            // with max balance "10" shows "2X".
            tvInfo.setText((int)(Float.parseFloat(mCoupon.getActionCode())
                    / Float.parseFloat(mCard.getMaxBalance())) +"X");
            super.setupSimpleRedeem(mCoupon, mCard, false);
        }
    }

    @Override
    public void disableCoupon() {
        super.disableCoupon();
        redeemStampCard(mRedeemCoupon);
    }

    @Override
    public void unlockCoupon(){
        // Takes the coupon's stamps off the card balance before the base unlock; for example, a
        // total of 25 minus action code "20" stores the text "5.0".
        mCard.setTotalBalance("" + (mCard.getTotalBalanceAsInteger() - Float.parseFloat(mCoupon.getActionCode())));
        mCard.store(this);
        super.unlockCoupon();
        getIntent().removeExtra(AMOUNT_OF_STAMPS);
    }

    private void getCard() {
        PasNL.assertTrue(getIntent().hasExtra("_idCard"));
        long cardId = getIntent().getLongExtra("_idCard", 0);
        // Keeps a card that is already loaded, so the database is read only on the first call.
        if (mCard == null){
            mCard = Card.getCard(this, cardId);
        }

        if (mCard == null){
            Log.e("pasnl", "Card with id " + cardId + " not found");
            Toast.makeText(this, "Unable to load this card", Toast.LENGTH_SHORT).show();
        }
    }

    private Coupon createNewCoupon(int amountOfStamps){
        Coupon coupon = new Coupon();
        Date s = new Date();

        coupon.setCouponId(Coupon.getNewCouponId());
        coupon.setStartDatetime(s);

        // The end date is one year after the start, set by moving the year field of the Date.
        s.setYear(s.getYear()+1);
        coupon.setEndDatetime(s);

        coupon.setRedeemMethod("stampcard");
        coupon.setBarcode(mCard.getBarcode().getCode());
        // The title is set to the barcode code so that the stampcard query in onAfterViews finds
        // this coupon again.
        coupon.setTitle(mCard.getBarcode().getCode());
        // The stamp count is kept as text in the action code; onAfterViews and unlockCoupon parse
        // it back as a float.
        coupon.setActionCode("" + amountOfStamps);
        coupon.setCategoryId(mCard.getCategoryId());
        coupon.setCardType(mCard.getTitle());

        coupon.activationTimePeriod = 1;
        coupon.isRedeemedAtTRX = false; // Mark as not redeemed

        coupon.setIsActive(true);

        coupon.store(this);
        return coupon;
    }

    /**
     * Hands the redeem to Coupon.redeemFullSavingCards with this activity's API client, then
     * closes the screen through finishActivity.
     */
    public void redeemStampCard(Coupon c) {
        // Redeem all full saving cards
        Coupon.redeemFullSavingCards(this, mApi);
        finishActivity();
    }

    public void finishActivity(){
        finish();
    }

}
