/*
 * Loads a token-login web page for one card and polls the backend until the login reports done. On
 * success it stores the new token and refresh token on the card and finishes with RESULT_OK; a
 * failed poll shows a toast and finishes. The card comes from the "_idCard" extra and the page
 * from GET_TOKEN_URL. Polling first starts 10 s after the views are ready, and mContinuePolling
 * lets onPause stop it and onResume restart it.
 */
package com.dalmevik.pasnl.activities;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dalmevik.pasnl.PasNL;
import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.api.Card;
import com.dalmevik.pasnl.api.CardLoginResponse;

/**
 * Shows TokenLogin viewer
 */

public class TokenLoginActivity extends PasNLActivity {

    public static final String GET_TOKEN_URL = "GET_TOKEN_URL";

    protected WebView wvTokenLogin;

    protected ProgressBar pbWebView;

    //Card for which an upgraded token is fetched.
    private Card mCard;

    /**
     * Cleared by onPause and checked before each further poll. onResume restarts polling only when
     * it was cleared and a card is known.
     */
    private boolean mContinuePolling = false;

    @Override
    protected void onAfterViews() {
        super.onAfterViews();
        // If no card is found, getCard has already finished the activity, so the rest of the setup
        // is skipped.
        if (!getCard()) { return; }
        wvTokenLogin.setBackgroundColor(Color.TRANSPARENT);
        wvTokenLogin.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The spinner hides when any page finishes loading, including the GET_TOKEN_URL
                // page.
                setSpinnerVisible(false);
            }
        });
        setSpinnerVisible(true);

        // Without this extra no page is loaded, and the spinner stays visible while polling still
        // runs.
        if(getIntent().hasExtra(GET_TOKEN_URL)) {
            String url = getIntent().getStringExtra(GET_TOKEN_URL);

            //load the provided link
            wvTokenLogin.loadUrl(url);
        }

        //start login polling after 10 seconds.
        mContinuePolling = true;
        // The flag is set before this delay, so the first onResume after creation sees it true and
        // does not start a second poll.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {startTokenLoginCall(); }
        }, 10 * 1000);

    }

    @Override
    protected void onPause() {
        super.onPause();
        mContinuePolling = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // For example, after a pause and resume the flag is false, so polling restarts at once
        // instead of waiting another 10 s.
        if (mCard != null && !mContinuePolling) {
            mContinuePolling = true;
            startTokenLoginCall();
        }
    }

    /**
     * Reloads a card already held by its account verified id; otherwise it loads the card from the
     * "_idCard" extra, which defaults to 0 when absent. If neither gives a card, the activity
     * finishes. Returns whether a card is available.
     */
    private boolean getCard() {
        if(mCard != null) {
            mCard = Card.getCardByAccountVerifiedId(this, mCard.getAccountVerifiedId());
        }

        if(mCard == null) {
            PasNL.assertTrue(getIntent().hasExtra("_idCard"));
            final long cardId = getIntent().getLongExtra("_idCard", 0);
            if (mCard == null) {
                mCard = Card.getCard(this, cardId);
            }
            if (mCard == null) {
                finish();
            }
        }
        return mCard != null;
    }

    protected void setSpinnerVisible(boolean visible) {
        pbWebView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * On failure the existing result is kept, which is RESULT_CANCELED unless something set
     * another. The toast appears only when a message is given.
     */
    protected void done(boolean success, String errorMessage) {
        if (success) {
            setResult(Activity.RESULT_OK);
        } else if (errorMessage != null) {
            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
        }
        finish();
    }

    //Polls the backend until the token login is done, failed or polling is stopped.
    protected void startTokenLoginCall() {

        // The poll is identified by the card's category id and this device's UUID.
        CardLoginResponse resp = mApi.cardPollLogin(mCard.getCategoryId(), PasNL.getPasNL().getDeviceUuid()) ;

        // Three outcomes: success and done stores the tokens and finishes; success but not done
        // polls again if allowed; a null or unsuccessful response fails with the server's message,
        // or with toast_login_failed when there is no response.
        if(resp!=null && resp.success ) {
            if(mCard != null && resp.isDone()){
                mCard.setToken(resp.getToken());
                mCard.setRefreshToken(resp.getRefreshToken());
                done(true, null);

            } else {
                if(mContinuePolling) {
                    // Each further attempt is started from inside the previous one, and the chain
                    // stops once mContinuePolling is cleared.
                    startTokenLoginCall();
                }
            }
        } else {
            done(false, resp!=null ? resp.getErrorMessage() : getString(R.string.toast_login_failed));
        }

    }



}
