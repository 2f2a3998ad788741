/*
 * Shared behaviour for account screens: the home button works as up and closes the screen, and the
 * busy state is cleared on create. A later intent whose extras set open_message_fragment to true
 * raises a flag, and the next onResume then finishes the activity. A helper redeems locally
 * redeemed coupons and then full saving cards through the API, and calls the doneRedeeming hook
 * when both steps succeed.
 */
package com.dalmevik.pasnl.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.dalmevik.pasnl.api.Coupon;

/**
 * AccountActivity
 *
 * Base class for the account screens. Finishes itself when it is resumed after
 * an intent asked to open the message fragment.
 */
public abstract class AbstractAccountActivity extends PasNLActivity {

    protected static final String EXTRA_NEW_EMAIL = "newEmail";

    /**
     * Set only by onNewIntent and checked on every resume.
     */
    protected boolean mOpenMessageFragment = false;

    // ===========================================================
    // "Activity" events
    // ===========================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // enable the home button as a back button on Android >= 3.0 (Honeycomb)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB
                && getSupportActionBar() != null) {

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setBusy(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(mOpenMessageFragment) {
            finish();
        }
    }

    @Override
    public void onNewIntent(Intent newIntent) {
        final Bundle extras = newIntent.getExtras();
        // Reassigned on every new intent, so an intent with no extras or without the flag clears a
        // flag that was set before.
        mOpenMessageFragment = extras != null && extras.getBoolean("open_message_fragment");
    }

    // ===========================================================
    // Actionbar
    // ===========================================================

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // the home button closes this screen
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onAfterViews() {
    }

    // ===========================================================
    // Interface
    // ===========================================================

    @Override
    public void setBusy(final boolean isBusy) {

        super.setBusy(isBusy);
    }

    // ===========================================================
    // Methods
    // ===========================================================

    protected void done(boolean success, String msgTitle, String msgBody) {

        // Ends the busy state whatever the outcome.
        setBusy(false);
    }

    protected void redeemAllLocallyRedeemedCoupons() {

        // The && means saving cards are redeemed only when coupon redemption returned true, and
        // doneRedeeming runs only when both calls return true.
        if (Coupon.redeemCoupons(AbstractAccountActivity.this, mApi)
            && Coupon.redeemFullSavingCards(AbstractAccountActivity.this, mApi))
        {
            doneRedeeming();
        }
    }

    /**
     * Hook with no behaviour here; it is called only after both redemption steps succeed.
     */
    public void doneRedeeming() {}
}
// class AbstractAccountActivity
