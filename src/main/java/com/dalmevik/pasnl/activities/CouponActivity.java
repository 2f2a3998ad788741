/*
 * Shows the detail screen for one coupon. onAfterViews is the entry point and must run after the
 * view fields are bound. It loads the coupon from intent extras and resolves a matching card,
 * hands both to the simple-redeem base setup, and fills the screen with image, logo, barcode or
 * action code, validity date and HTML description. On first open it marks the coupon read locally,
 * tells the server in the background and refreshes badges. The options menu toggles favorite,
 * shares, and deletes through a confirmation dialog and a server request, while both finishing
 * paths reset the static click flag of CouponCursorAdapter.
 */
package com.dalmevik.pasnl.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmevik.pasnl.Config;
import com.dalmevik.pasnl.PasNL;
import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.api.Card;
import com.dalmevik.pasnl.api.CardIdea;
import com.dalmevik.pasnl.api.Coupon;
import com.dalmevik.pasnl.api.CouponMarkAsRead;
import com.dalmevik.pasnl.api.DeleteCouponRequest;
import com.dalmevik.pasnl.db.CouponCursorAdapter;
import com.dalmevik.pasnl.scanner.Barcode;
import com.dalmevik.pasnl.ui.BarcodeView;
import com.pixplicity.kandinsky.Kandinsky;

public class CouponActivity extends AbstractSimpleRedeemActivity {
    /**
     * Set once by getCoupon; when it stays null the activity finishes and onAfterViews stops
     * before any view or card setup.
     */
    private Coupon mCoupon;
    /**
     * May stay null when no card matches; the logo then falls back to the card idea or the
     * launcher icon, and the title to the app name.
     */
    private Card mCard;

    protected ImageView ivCardLogo;

    protected WebView wvCouponDescription;

    protected TextView tvCouponDate;

    protected TextView tvMoreInfo;

    protected TextView tvTitle;

    protected BarcodeView bvBarcode;

    protected TextView tvCategory;

    protected TextView tvActioncode;


    protected void tvMoreInfo(){
        String link = mCoupon.getReadMoreLink();
        if(!link.contains("://")){
            link = "http://" + link;
        }

        PasNL.getPasNL().sendStatistic("CouponDetail", "ReadMore", mCoupon);

        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    /**
     * Expiration level 1 only shows the expired toast; any other level opens the full-screen view
     * with the id of mRedeemCoupon as "full_coupon_id".
     */
    protected void bvBarcodeClicked(){
        if (mRedeemCoupon.getExpirationLevel() == 1){
            Toast.makeText(this, R.string.toast_coupon_expired, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, FullScreenActivity_.class);
        intent.putExtra("full_coupon_id", mRedeemCoupon.getId());
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onAfterViews() {
        super.onAfterViews();
        getCoupon();
        // getCoupon calls finish on failure but does not stop this method, so this check keeps the
        // card lookup and views from running on a null coupon.
        if (mCoupon == null) {
            return;
        }
        getCard();
        // mCard may still be null here.
        setupSimpleRedeem(mCoupon, mCard, true);
        setupCouponViews();
        setTitle(mCard == null ? getString(R.string.app_name) : mCard.getTitle());

        // The read flag is stored locally first, so it holds even if the server call fails.
        // markAsRead then runs off the main thread and records server success separately.
        if (!mCoupon.isRead()) {
            mCoupon.markAsRead().store(this);
            markAsRead();
            getPasNL().updateBadges();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.coupon, menu);

        // Guards against a menu built after coupon loading failed.
        if (mCoupon != null) {
            updateFavIcon(menu.findItem(R.id.action_fav));
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (mCoupon != null) {
            updateFavIcon(menu.findItem(R.id.action_fav));
            // The share item is only ever hidden here, never made visible again by this method.
            if (!mCoupon.hasShareButton()) {
                menu.findItem(R.id.action_share).setVisible(false);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        PasNL.assertNotNull(mCoupon);
        switch (item.getItemId()) {
            case android.R.id.home:
            case R.id.home:
                // finishAfterTransition does not exist before API 21, so NoSuchMethodError falls
                // back to plain finish; both overrides reset the adapter click flag.
                try{
                    finishAfterTransition();
                } catch (NoSuchMethodError e) {
                    finish();
                }
                return true;
            case R.id.action_fav:
                // setFavorite returns the coupon, so the toggled value is stored in one chain. The
                // sticky broadcast lets receivers that register later still get the update.
                mCoupon.setFavorite(!mCoupon.isFavorite()).store(this);
                updateFavIcon(item);
                sendStickyBroadcast(new Intent(getString(R.string.broadcast_fav_updated)));
                break;
            case R.id.action_remove:
                // Connectivity is checked here and again when the dialog is confirmed, since it
                // can drop while the dialog is open.
                if (PasNL.hasConnection(this, false)) {
                    askForDelete();
                }
                break;
            case R.id.action_share:
                PasNL.getPasNL().sendStatistic("CouponDetail", "Share", mCoupon);
                String shareText = mCoupon.getShareText();
                // Without server share text, the title is formatted into the share_text string.
                if (shareText == null) {
                    shareText = getString(R.string.share_text, mCoupon.getTitle());
                }

                Toast.makeText(CouponActivity.this, R.string.toast_share_loading, Toast.LENGTH_SHORT).show();

                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, mCoupon.getShareSubject());
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                shareIntent.setType("text/plain");
                startActivity(shareIntent);
                break;
        }
        // Every item except home, which returns true above, also reaches the parent handler.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        // enableClick is a static shared with the list adapter; resetting it lets the list accept
        // taps again after this screen closes.
        CouponCursorAdapter.enableClick = true;
        super.finish();
    }

    @Override
    public void finishAfterTransition() {
        CouponCursorAdapter.enableClick = true;
        super.finishAfterTransition();
    }

    /**
     * "_idCoupon" takes precedence over "title". An already loaded coupon is kept. Failure shows a
     * toast and finishes, but callers must still check mCoupon.
     */
    private void getCoupon() {
        if (mCoupon == null) {
            if (getIntent().hasExtra("_idCoupon")) {
                mCoupon = Coupon.getById(this, getIntent().getLongExtra("_idCoupon", 0));
            } else if (getIntent().hasExtra("title")) {
                mCoupon = Coupon.getByTitle(this, getIntent().getStringExtra("title"));
            } else {
                Log.e("pasnl", "No extra's");
            }
        }
        if (mCoupon == null) {
            Log.e("pasnl", "Coupon with not found");
            Toast.makeText(this, "Unable to load this coupon", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * An "_idCard" extra picks the card directly; otherwise the first card of the coupon's
     * category is used. If that gives null and the coupon has a barcode, the category's cards are
     * scanned for one whose barcode code equals the coupon barcode.
     */
    private void getCard() {
        if (getIntent().hasExtra("_idCard")) {
            mCard = Card.getCard(this, getIntent().getLongExtra("_idCard", 0));
        } else {
            mCard = Card.getCardsByCategoryId(this, mCoupon.getCategoryId()).get();
        }

        if (mCard == null && mCoupon.getBarcode() != null) {
            for(Card c : Card.getCardsByCategoryId(this, mCoupon.getCategoryId())){
                if(c.getBarcode().getCode().equals(mCoupon.getBarcode())){
                    mCard = c;
                    break;
                }
            }
        }
    }

    private void setupCouponViews() {
        kandinsky().loadImage(mCoupon)
                .error(R.drawable.placeholder)
                .placeholder(R.drawable.placeholder)
                .into(ivCouponImage);

        tvTitle.setText(mCoupon.getTitle());
        tvCategory.setText(mCoupon.getValue());

        //Logo comes from the card, or from the card idea when there is no card
        if (mCard == null) {
            CardIdea cardIdea = CardIdea.getCardIdea(this, mCoupon.getCategoryId());
            if (cardIdea != null) {
                Kandinsky.with(this)
                        .load(cardIdea)
                        .error(R.drawable.placeholder_logo)
                        .placeholder(R.drawable.placeholder_logo)
                        .noFade()
                        .into(ivCardLogo);
            } else {
                ivCardLogo.setImageResource(R.drawable.ic_launcher6);
            }
        } else {
            Kandinsky.with(this)
                    .load(mCard)
                    .error(R.drawable.placeholder_logo)
                    .placeholder(R.drawable.placeholder_logo)
                    .noFade()
                    .into(ivCardLogo);
        }

        // Simple-redeem coupons show the activate button instead of a code. A coupon being
        // redeemed swaps it for the exit button, and a redeemed one hides it. INVISIBLE keeps the
        // button's space in the layout, GONE removes it.
        if (mCoupon.isSimpleRedeem()) {
            btCouponActivate.setVisibility(View.VISIBLE);
            bvBarcode.setVisibility(View.GONE);
            tvActioncode.setVisibility(View.GONE);

            if (mCoupon.isBeingRedeemed()) {
                btCouponActivate.setVisibility(View.INVISIBLE);
                findViewById(R.id.bt_coupon_screen_exit).setVisibility(View.VISIBLE);
            }
            if (mCoupon.isRedeemed()) {
                btCouponActivate.setVisibility(View.INVISIBLE);
            }
            findViewById(R.id.rl_button_bar).setBackgroundColor(getResources().getColor(R.color.bg_gray));
        } else {
            btCouponActivate.setVisibility(View.INVISIBLE);

            // Either the action code is rendered as a barcode at the size Config gives for this
            // device, or it is shown as plain text.
            if (mCoupon.usesActionCodeAsBarcode()) {

                bvBarcode.setVisibility(View.VISIBLE);
                tvActioncode.setVisibility(View.GONE);

                Barcode barcode = mCoupon.getBarcodeObject();
                bvBarcode.resize(Config.getBarcodeWidth(this), Config.getBarcodeHeight(this)).withBarcode(barcode).go();

                // For two-dimensional codes the top and bottom padding is dropped and the image
                // aligned to the end with FIT_END.
                if (!mCoupon.barcodetypeIs1Dimensional()) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bvBarcode.getLayoutParams();
                    bvBarcode.setLayoutParams(params);
                    bvBarcode.setPadding(bvBarcode.getPaddingLeft(), 0, bvBarcode.getPaddingRight(), 0);
                    bvBarcode.setScaleType(ImageView.ScaleType.FIT_END);
                }
            } else {
                tvActioncode.setVisibility(View.VISIBLE);
                bvBarcode.setVisibility(View.GONE);
                tvActioncode.setText(mCoupon.getActionCode());
            }
        }
        // The end date is formatted with the app's display format and inserted into the
        // coupon_valid_date string.
        tvCouponDate.setText(getResources().getString(R.string.coupon_valid_date, PasNL.getDisplayDateFormat().format(mCoupon.getEndDate())));
        // The content is wrapped in a body with zero margin and padding so the HTML sits flush
        // with the surrounding views; no base URL is given.
        wvCouponDescription.loadDataWithBaseURL(null, "<body style=\"margin: 0; padding: 0\">"+mCoupon.getContent() +"</body>", "text/html", "UTF-8", null);
        if(!mCoupon.hasReadMore()){
            tvMoreInfo.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Cancel does nothing. Confirm rechecks the connection and interrupts a running redeem timer
     * thread from the base class before starting deletion.
     */
    private void askForDelete() {
        new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(R.string.dialog_delete_coupon).setNegativeButton(android.R.string.cancel, null).setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (PasNL.hasConnection(CouponActivity.this, false)) {
                    if (mTimerThread != null && mTimerThread.isAlive()) {
                        mTimerThread.interrupt();
                    }
                    deleteCoupon();
                }
            }
        }).show();
    }

    private void updateFavIcon(MenuItem item) {
        item.setIcon(mCoupon.isFavorite() ? R.drawable.ic_menu_star : R.drawable.ic_menu_star_off);
    }

    /**
     * Swallows and logs every exception, so a failed request leaves only the local read flag;
     * markAsReadSucceeded is stored only when the server reports success.
     */
    protected void markAsRead() {
        try {
            if (PasNL.hasConnection(this, true) && mApi.couponMarkAsRead(new CouponMarkAsRead(getPasNL().getDeviceUuid(), mCoupon.getCouponId())).success) {
                mCoupon.markAsReadSucceeded().store(this);
            }

        } catch (Exception e) {
            Log.e("pasnl", Log.getStackTraceString(e));
        }
    }

    /**
     * Runs off the main thread in CouponActivity_, whose setBusy and showConnectionDialog
     * overrides post to the main thread. On success it removes the local row, refreshes badges,
     * broadcasts the changes and finishes; a failed response or any exception clears busy and
     * shows the not-connected dialog.
     */
    public void deleteCoupon() {
        try {
            setBusy(true);
            if (mApi.deleteCoupon(new DeleteCouponRequest(PasNL.getPasNL().getDeviceUuid(), mCoupon.getCouponId())).success) {
                // Captured before the row is removed, to decide whether favorites listeners need
                // the second broadcast.
                boolean wasFav = mCoupon.isFavorite();
                mCoupon.removeFromDatabase(this);
                getPasNL().updateBadges();
                sendOrderedBroadcast(new Intent(getString(R.string.broadcast_coupons_updated)), null);


                if (wasFav) {
                    sendOrderedBroadcast(new Intent(getString(R.string.broadcast_fav_updated)), null);
                }
                setBusy(false);
                finish();
            } else {
                setBusy(false);
                showConnectionDialog(R.string.app_name, R.string.dialog_not_connected);
            }
        } catch (Exception e) {
            e.printStackTrace();
            setBusy(false);
            showConnectionDialog(R.string.app_name, R.string.dialog_not_connected);
        }
    }

}
