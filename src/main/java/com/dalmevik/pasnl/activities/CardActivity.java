/*
 * Shows the detail screen for one stored card: its template image or photo, barcode, hologram,
 * field values, a row of action buttons and a list of ads for its category below the card.
 * onAfterViews builds the screen once, and onResume refreshes it and registers one receiver for
 * message, balance and ad broadcasts, which onPause unregisters. onActivityResult uses the request
 * codes below to decide what to refresh when the edit, full-screen, settings, profile, message or
 * coupon screens return. Most methods call getCard() first to reload mCard before reading it, so
 * they see changes made by other screens or background updates. Opening the full-screen view is
 * guarded by mIsFullScreen and, on Android 6 and later, by the permission to write system
 * settings.
 */
package com.dalmevik.pasnl.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.dalmevik.pasnl.Config;
import com.dalmevik.pasnl.PasNL;
import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.api.Ad;
import com.dalmevik.pasnl.api.Card;
import com.dalmevik.pasnl.api.CardBalanceResponse;
import com.dalmevik.pasnl.api.CardIdea;
import com.dalmevik.pasnl.api.Coupon;
import com.dalmevik.pasnl.api.Field;
import com.dalmevik.pasnl.api.Message;
import com.dalmevik.pasnl.db.AdCursorAdapter;
import com.dalmevik.pasnl.scanner.Barcode;
import com.dalmevik.pasnl.ui.BarcodeView;
import com.dalmevik.pasnl.ui.CardButton;
import com.dalmevik.pasnl.ui.HologramView;
import com.dalmevik.pasnl.ui.ResponsiveScrollView;
import com.makeramen.RoundedImageView;
import com.pixplicity.kandinsky.Kandinsky;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import nl.qbusict.cupboard.QueryResultIterable;

public class CardActivity extends AbstractScanStampActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    public static final String EXTRA_CARD_ADDED = "cardAdded";
    /**
     * Request codes passed to startActivityForResult; onActivityResult branches on them, and
     * FINISH_PROFILE and PUNCHES_AND_COUPONS both fall into its final branch, which refreshes the
     * message and balance buttons.
     */
    public static final int REQUEST_EDIT_CARD       = 2;
    private static final int FULL_SCREEN_ENDED      = 4;
    private static final int PUNCHES_AND_COUPONS    = 5;
    private static final int FINISH_PROFILE         = 6;
    private static final int REQUEST_WRITE_SETTINGS = 7;

    private   CardButton mCardButtonBalance;
    private   CardButton mCardButtonFullStampCards;
    private   CardButton mCardButtonCoupons;
    private   CardButton mCardButtonMessages;
    private   CardButton mCardButtonAds;
    private   CardButton mCardButtonLoyalty;
    private   CardButton mCardButtonTransactions;
    /**
     * Button handles are created in createCardButtons only for the card type being shown, so any
     * of them may stay null; every method that uses them checks for null first.
     */
    private   CardButton mCardButtonScan;

    private   CardButton mCardButtonFiller1;
    private   CardButton mCardButtonFiller2;
    /**
     * Empty placeholder buttons that are shown to fill out the button row when fewer real buttons
     * are visible.
     */
    private   CardButton mCardButtonFiller3;

    private   CardButton mCardButtonInfo;

    protected AdCursorAdapter mAdapter;

    private IntentFilter mServiceIntentFilter_ads;
    private IntentFilter mServiceIntentFilter_balance;
    private IntentFilter mServiceIntentFilter_messages;

    protected Button               btFinishProfile;
    protected RelativeLayout       rlFinishProfile;
    protected ViewGroup            rlCardFragment;
    protected LinearLayout         wrapFields;
    protected Button               bt_close;
    protected LinearLayout         llUpdateBalance;
    protected ListView             mList;
    protected ViewGroup            mHeader;
    protected LinearLayout         llPunchProgress;

    protected TextView tvStatus;

    protected ResponsiveScrollView    rsvInfo;
    protected RoundedImageView        ivCard;
    protected HologramView            ivHologram;
    protected TextView                tvBarcode;
    protected BarcodeView             bvBarcode;
    /**
     * Set when the full-screen activity is started and cleared when it returns, so repeated taps
     * cannot start it twice.
     */
    private boolean mIsFullScreen = false;
    /**
     * Static, so the choice made in showFullscreen is still available when runFullScreen runs
     * later, after the permission callback.
     */
    private static boolean barcode = false;

    @Override
    protected void onAfterViews() {

        super.onAfterViews();

        // getCard() returning false means the card could not be loaded, and the rest of the screen
        // setup would need mCard.
        if (!getCard()) {
            return;
        }

        // The filters are created only once, so onResume can register the same three actions every
        // time without rebuilding them.
        if (mServiceIntentFilter_messages == null) {
            mServiceIntentFilter_messages = new IntentFilter(getString(R.string.broadcast_messages_updated));
        }

        if (mServiceIntentFilter_ads == null) {
            mServiceIntentFilter_ads = new IntentFilter(getString(R.string.broadcast_ads_updated));
        }

        if(mServiceIntentFilter_balance == null){
            mServiceIntentFilter_balance = new IntentFilter(getString(R.string.broadcast_cardbalance_updated));
        }

        loadCard(mHeader);

        // The adapter must be set on the list before the loader starts, because onLoadFinished
        // swaps its cursor into this adapter.
        mAdapter = new AdCursorAdapter(this, true);
        mList.setAdapter(mAdapter);

        loadCardImages();

        bt_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                wrapFields.setVisibility(View.GONE);
            }
        });

        // The loader's callbacks are this activity, and onCreateLoader reads mCard, so this call
        // has to come after getCard() has succeeded.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loads only the ads of this card's category that are flagged to appear below the card.
        // The ordering puts ads that have a priority first, sorted by priority ascending, and then
        // the rest by title, ignoring case.
        return new CursorLoader(this,
                Config.ALL_ADS_URI,
                null,
                "categoryId=? AND showBelowCard=1",
                new String[]{mCard.getCategoryIdAsString()},
                "NOT priority IS NULL DESC, priority ASC, title COLLATE NOCASE ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        setBusy(false);
        // An empty or null result hides the list entirely, so no empty list takes up space under
        // the card.
        if (data != null && data.getCount() > 0) {
            mAdapter.swapCursor(data);
            mList.setVisibility(View.VISIBLE);
        } else {
            mList.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter can still be null if the loader is reset before onAfterViews has created it.
        if(mAdapter != null) {
            mAdapter.swapCursor(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clears any busy state left over from a screen that was started while busy, such as the
        // profile screen opened from postRegistration.
        setBusy(false);
        if (!getCard()) {
            return;
        }

        updatePartialElements();
        updateCardTypeButton();
        if (!mCard.isUnclassified()) {
            updateMessageButton();
        }

        // One receiver is registered for three actions; onReceive tells them apart by the intent's
        // action.
        registerReceiver(mServiceReceiver, mServiceIntentFilter_messages);
        registerReceiver(mServiceReceiver, mServiceIntentFilter_balance);
        registerReceiver(mServiceReceiver, mServiceIntentFilter_ads);

        // Check whether card is no longer valid
        updateStatusElements();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Frees the hologram's memory while the screen is not visible, since it is shown again on
        // the next onResume via updateStatusElements.
        ivHologram.trimMemory(false);

        // A single unregisterReceiver call removes all three registrations. It throws if onResume
        // returned early before registering, for example because the card could not be loaded, so
        // that exception is caught here.
        try {
            unregisterReceiver(mServiceReceiver);
        }
        catch (RuntimeException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the card bitmap and the barcode rendering when the activity is destroyed.
        ivCard.setImageDrawable(null);
        bvBarcode.trimMemory();
    }

    @Override
    public void onLowMemory () {
        super.onLowMemory();

        // Frees the hologram's memory only while it is showing, because a hidden hologram holds
        // nothing that needs trimming.
        if (ivHologram.getVisibility() == View.VISIBLE) {
            ivHologram.trimMemory(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The whole-number stamp balance is recorded before getCard() reloads the card. If the
        // balance is lower after the profile screen returns, the card is taken to have been filled
        // and reset. For example, 9 before and 0 after shows the full-card dialog.
        int beforePunches = 0;
        if (mCard.usesStamps()) {
            beforePunches = (int) mCard.getCurrentBalanceAsFloat();
        }

        getCard();
        setFinishProfileEnabled(true);
        updatePartialElements();

        if (requestCode == REQUEST_EDIT_CARD) {
            setBusy(false);
            // Reload the edited card
            loadCard(mHeader);
            loadCardImage(true);
        } else if (requestCode == FULL_SCREEN_ENDED) {
            // Allows the full-screen view to be opened again once it has closed.
            mIsFullScreen = false;
        } else if(requestCode == REQUEST_WRITE_SETTINGS){
            // The user is returning from the system write-settings screen; showFullscreen checks
            // the permission again and opens the card view rather than the barcode view.
            showFullscreen(false);
        } else {
            if (!mCard.isUnclassified()) {
                // refresh message button
                updateMessageButton();

                if (mCard.usesStamps()) {
                    updateCardTypeButton();
                    if (requestCode == FINISH_PROFILE && (int) mCard.getCurrentBalanceAsFloat() < beforePunches) {
                        // Full stamp cards and manually redeemed cards each get their own message
                        // under the same dialog title.
                        if (mCard.isFullStampCard()) {
                            showNeutralDialog(R.string.stamp_card_full_title, R.string.stamp_card_full_message);
                        } else {
                            showNeutralDialog(R.string.stamp_card_full_title, R.string.stamp_card_full_manual_message);
                        }
                    }
                }
                if (requestCode == FINISH_PROFILE && resultCode == RESULT_OK) {
                    Toast.makeText(this, getString(R.string.stamp_card_profile), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.card, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (mCard != null) {
            updateFavIcon(menu.findItem(R.id.action_fav));
            // Deleted cards cannot be marked as favourite, so the star is hidden for them.
            menu.findItem(R.id.action_fav).setVisible(! mCard.isDeleted());
            menu.findItem(R.id.action_edit).setVisible(true);
        }
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_edit:
                // Editing needs a network connection; without one nothing happens. The statistic
                // records whether the card is unclassified.
                if (PasNL.hasConnection(this, false)) {
                    String msg = "Change";
                    if (mCard.isUnclassified()) {
                        msg += "Unclassified";
                    }
                    PasNL.getPasNL().sendStatistic("CardDetail", msg, mCard);
                    editCard();
                }
                break;
            case R.id.action_fav:
                if (mCard != null) {
                    // The toggled flag is stored before the sticky broadcast is sent, so listeners
                    // that read the card see the new value.
                    mCard.setFavorite(! mCard.isFavorite()).store(this);
                    updateFavIcon(item);
                    sendStickyBroadcast(new Intent(getString(R.string.broadcast_fav_updated)));
                }
                break;
            case R.id.action_remove:
                // Deletion needs confirmation; deleteCard leads to onCardDeleted, which closes
                // this screen.
                new AlertDialog.Builder(this)
                        .setMessage(R.string.dialog_delete_card)
                        .setCancelable(true)
                        .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteCard();
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .show();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean validatePunchCode(String scanValue) {
        // The punch progress bar is shown while the superclass validates the scanned value. This
        // override always returns true, whatever the superclass returns.
        setBusyRefresh(true);
        super.validatePunchCode(scanValue);
        setBusyRefresh(false);
        return true;
    }

    protected void setBusyRefresh(boolean refresh) {
        llPunchProgress.setVisibility(refresh ? View.VISIBLE : View.GONE);
        setBusy(refresh);
    }

    protected void updateStatusElements() {
        getCard();
        // The hologram appears only on protected cards that are still active.
        if (mCard.isProtected() && mCard.isActive()) {
            loadHologram();
        } else {
            ivHologram.setVisibility(View.GONE);
        }
        // The barcode uses INVISIBLE instead of GONE, so the layout keeps its space and the card
        // does not move when the barcode is hidden.
        tvBarcode.setVisibility(mCard.isActive() && mCard.hasBarcode() ? View.VISIBLE : View.INVISIBLE);
        bvBarcode.setVisibility(mCard.isActive() && mCard.hasBarcode() ? View.VISIBLE : View.INVISIBLE);
        setCardDisabled(! mCard.isActive());
        // When several flags are set, expired takes precedence over blocked, and any other
        // inactive state shows the invalid text. The text is visible only while the card is
        // inactive.
        int statusTextresource = (mCard.isExpired() ? R.string.card_status_expired : (mCard.isBlocked() ? R.string.card_status_blocked : R.string.card_status_invalid));
        tvStatus.setText(getString(statusTextresource));
        tvStatus.setVisibility(! mCard.isActive() ? View.VISIBLE : View.GONE);
    }


    public void updatePartialElements() {
        if (!getCard()) {
            return;
        }

        btFinishProfile.setText(mCard.getProfileTypeTextId(this));
        // Only partial cards that are classified get the finish-profile button; its surrounding
        // layout is shown only for cards that do not use stamps.
        if (mCard.isPartial() && ! mCard.isUnclassified()) {
            rlFinishProfile.setVisibility( ! mCard.usesStamps() ? View.VISIBLE : View.GONE);
            btFinishProfile.setVisibility(View.VISIBLE);
        } else {
            rlFinishProfile.setVisibility(View.GONE);
            btFinishProfile.setVisibility(View.GONE);
        }

        // The listener is set again on every refresh, replacing the earlier one, so it always acts
        // on the current card state.
        btFinishProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setBusy(true);
                postRegistration();
            }
        });
    }

    public void setFinishProfileEnabled(boolean isEnabled) {
        btFinishProfile.setEnabled(isEnabled);
    }

    protected void toggleAvailability(boolean enable) {
        //disable/enable all views
        mHeader.setEnabled(enable);
        mHeader.findViewById(R.id.v_scroll).setEnabled(enable);
        mHeader.findViewById(R.id.vg_margin_info).setEnabled(enable);
    }

    protected void setUpdateBalanceBusy(boolean busy) {
        llUpdateBalance.setVisibility(busy ? View.VISIBLE : View.GONE);
    }

    public void redeemLocallyRedeemedStampCards() {
        Coupon.redeemFullSavingCards(this, this.mApi);
    }

    public void redeemLocallyRedeemedCoupons() {
        Coupon.redeemCoupons(this, this.mApi);
    }

    public void postRegistration() {
        // The button is disabled while the profile screen is being launched, which stops a second
        // tap from starting it twice. onActivityResult also enables it again.
        setFinishProfileEnabled(false);
        setBusy(true);
        tryToOpenProfileFinishActivity(mCard, FINISH_PROFILE);
        setFinishProfileEnabled(true);
    }

    protected void deleteCard() {
        deleteCard(mCard);
    }

    @Override
    protected void onCardDeleted() {
        finish();
    }

    private void loadCard(ViewGroup header) {

        //skip when card not in database
        if (!getCard()) {
            return;
        }

        setTitle(mCard.getTitle());

        updatePartialElements();
        updateStatusElements();

        // Four slots in a fixed order. The field-placement code below writes into them by index,
        // so any index outside 0 to 3 would be out of range.
        TextView textviews[] = {
                (TextView) wrapFields.findViewById(R.id.tv_name),
                (TextView) wrapFields.findViewById(R.id.tv_card_number),
                (TextView) wrapFields.findViewById(R.id.tv_exp_date),
                (TextView) wrapFields.findViewById(R.id.tv_field_4),
        };

        // Partial cards show at most the barcode number, and only if a complete barcode is present
        // and the card has one.
        if (mCard.isPartial()) {
            if (mCard.getBarcode() != null && mCard.getBarcode().isComplete() && mCard.hasBarcode()) {
                textviews[0].setText(getString(R.string.ac_card_number, mCard.getBarcode().getCodeForDisplay()));
            } else {
                textviews[0].setVisibility(View.GONE);
            }
            textviews[1].setVisibility(View.GONE);
            textviews[2].setVisibility(View.GONE);
            textviews[3].setVisibility(View.GONE);
        } else if ( !mCard.isUnclassified() && !mCard.hasActiveFields(this)) {
            if (mCard.getBarcode() != null && mCard.getBarcode().isComplete() && mCard.hasBarcode()) {
                textviews[0].setText(getString(R.string.ac_card_number, mCard.getBarcode().getCodeForDisplay()));
                textviews[1].setVisibility(View.GONE);
                textviews[2].setVisibility(View.GONE);
                textviews[3].setVisibility(View.GONE);
            } else {
                textviews[0].setVisibility(View.GONE);
                textviews[1].setVisibility(View.GONE);
                textviews[2].setVisibility(View.GONE);
                textviews[3].setVisibility(View.GONE);
            }
        } else {
            Field[] showFields;
            // Unclassified cards show all their fields; classified cards show only their active
            // fields.
            if (mCard.isUnclassified()) {
                showFields = mCard.getFields();
            } else {
                showFields = mCard.getActiveFields(this);
            }

            textviews[3].setVisibility(showFields.length == 4 ? View.VISIBLE : View.GONE);
            for (Field f : showFields) {
                if (f != null)
                Log.v("pasnl", String.format("Card fields: name=%s, caption=%s, value=%s", f.name, f.getCaption(), f.getValue()));
            }

            textviews[0].setVisibility(View.GONE);
            textviews[1].setVisibility(View.GONE);
            textviews[2].setVisibility(View.GONE);
            textviews[3].setVisibility(View.GONE);

            if (mCard.isUnclassified()) {
                // Unclassified cards fill the slots in array order, up to four. This assumes the
                // fields array has at least one element.
                textviews[0].setText(showFields[0].getValue());
                textviews[0].setVisibility(View.VISIBLE);
                if (showFields.length > 1) {
                    textviews[1].setText(showFields[1].getValue());
                    textviews[1].setVisibility(View.VISIBLE);
                    if (showFields.length > 2) {
                        textviews[2].setText(showFields[2].getValue());
                        textviews[2].setVisibility(View.VISIBLE);
                        if (showFields.length > 3) {
                            textviews[3].setText(showFields[3].getValue());
                            textviews[3].setVisibility(View.VISIBLE);
                        }
                    }
                }
            } else {
                // fields are zero-based when any field has index 0
                boolean showIndexOffset = false;
                int count0 = 0;
                // Once any field has index 0, showIndexOffset becomes true and stays true; count0
                // counts how many fields have index 0.
                for (Field field : showFields) {
                    if (! showIndexOffset && field.index != 0) {
                        showIndexOffset = false;
                    } else {
                        showIndexOffset = true;
                    }
                    if (field.index == 0) {
                        count0++;
                    }
                }
                int count = 0;
                // Maps each field to a slot. With no zero index, indexes are treated as one-based:
                // 1, 2, 3 go to slots 0, 1, 2, and a single field always goes to slot 0. With
                // exactly one zero index, the index is used directly: 0, 1, 2 go to slots 0, 1, 2.
                // With several zero indexes, array position is used: 0, 0, 0 go to slots 0, 1, 2.
                // Indexes of 4 or more are skipped.
                for (Field field : showFields) {
                    int index = 0;
                    if (! showIndexOffset) {
                        if (showFields.length == 1) {
                            index = 0;
                        } else {
                            index = field.index - 1;
                        }
                    } else {
                        if (count0 > 1) {
                            index = count;
                        } else {
                            index = field.index;
                        }
                    }
                    if (index < 4) {
                        textviews[index].setText(field.getValue());
                        textviews[index].setVisibility(View.VISIBLE);
                    }
                    count++;
                }
            }
        }

        createCardButtons(header);

        // On a release, a tap on the barcode opens the full-screen barcode view, if the card has a
        // barcode, and a tap on the card image opens the card view. Every other touch action
        // returns true, so the view keeps receiving the gesture until it is released.
        View.OnTouchListener cardTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                switch (action) {
                    case MotionEvent.ACTION_UP:
                        if (v == bvBarcode || v == tvBarcode) {
                            showFullscreen(mCard.hasBarcode());
                        } else if (v == ivCard) {
                            v.performClick();
                            showFullscreen(false);
                        } else {
                            float yCoord = motionEvent.getY();
                            // The touch position is in scrolled content coordinates, so the scroll
                            // offset is subtracted before comparing it with the top of the card
                            // image. A touch above the card opens the barcode view.
                            int scrollY = rsvInfo.getScrollY(); // scrolled pixels should be taken into account
                            showFullscreen(yCoord - scrollY < ivCard.getTop() && mCard.hasBarcode());
                        }
                        return false;
                    default:
                        return true;
                }
            }
        };

        ivCard.setOnTouchListener(cardTouchListener);
        tvBarcode.setOnTouchListener(cardTouchListener);
        bvBarcode.setOnTouchListener(cardTouchListener);

        // Opening the detail screen counts as using the card, and the timestamp is saved right
        // away.
        mCard.updateLastUsed();
        mCard.store(this);
    }


    private void createCardButtons(ViewGroup header) {
        // Counts the visible real buttons so the right number of fillers can be added at the end.
        // Classified cards count 3 with a valid info link and 2 without; unclassified cards stay
        // at 0.
        int nrOfButtons = 0;
        if (! mCard.isUnclassified()) {
            mCardButtonMessages = new CardButton(header, R.id.bt_messages, R.drawable.ic_messages, R.string.card_messages);
            updateMessageButton();

            mCardButtonMessages.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PasNL.getPasNL().sendStatistic("CardDetail", "MessageList", mCard);
                    Intent intentMessage = new Intent(CardActivity.this, MessageListActivity_.class);
                    intentMessage.putExtra("_idCard", mCard.getId());
                    // Started for a result, so onActivityResult refreshes the message and balance
                    // buttons when the list closes.
                    startActivityForResult(intentMessage, PUNCHES_AND_COUPONS);
                }
            });

            mCardButtonAds = new CardButton(header, R.id.bt_ads, R.drawable.ic_offers, R.string.activity_ads);
            mCardButtonAds.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PasNL.getPasNL().sendStatistic("CardDetail", "OffersList", mCard);
                    Intent intentOffer = new Intent(CardActivity.this, AdListActivity_.class);
                    intentOffer.putExtra("_idCard", mCard.getId());
                    startActivity(intentOffer);
                }
            });

            mCardButtonInfo = new CardButton(header, R.id.bt_info, R.drawable.placeholder_logo, R.string.card_website);
            String moreInfo = mCard.getMoreInfo(this);
            String[] split = null;
            // The info text is expected in the form "label: url". The button is used only when
            // splitting on ": " gives exactly two parts and the second part is a valid URL; a
            // label containing "website" gets the website icon, and any other label gets the
            // folder icon.
            if (moreInfo != null && moreInfo.length() > 1) {
                split = moreInfo.split(": ");
            }
            if (split != null && split.length == 2 && URLUtil.isValidUrl(split[1])) {
                final boolean isWebsite = moreInfo.split(": ")[0].contains("website");
                int drawableId = R.drawable.ic_website;
                if (! isWebsite) {
                    drawableId = R.drawable.ic_folder;
                }
                mCardButtonInfo.setImage(drawableId);
                mCardButtonInfo.setText(isWebsite ? getResources().getString(R.string.card_website) : getResources().getString(R.string.card_folder));

                mCardButtonInfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String msg = isWebsite ? "Website" : "Folder";
                        PasNL.getPasNL().sendStatistic("CardDetail", msg, mCard);
                        showInfo();
                    }
                });
                nrOfButtons = 3;
            } else {
                mCardButtonInfo.setVisibility(View.GONE);
                nrOfButtons = 2;
            }

            mCardButtonCoupons = new CardButton(header, R.id.bt_coupons, R.drawable.ic_drawer_coupon, R.string.card_coupons);
            mCardButtonCoupons.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PasNL.getPasNL().sendStatistic("CardDetail", "CouponList", mCard);
                    Intent intentCoupons = new Intent(CardActivity.this, CouponListActivity_.class);
                    intentCoupons.putExtra("_idCard", mCard.getId());
                    startActivityForResult(intentCoupons, PUNCHES_AND_COUPONS);
                }
            });

            // The balance screen shows stamps, full stamp cards or the loyalty balance, so each
            // card type's button opens it.
            View.OnClickListener openBalance = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PasNL.getPasNL().sendStatistic("CardDetail", "SavingCard", mCard);
                    openCardBalanceActivity();
                }
            };
            // Only one balance button is created, chosen in this order: stamp card, then full
            // stamp card, then loyalty card. The transactions button is added only for loyalty
            // cards that have transactions.
            if (mCard.isStampCard()) {
                mCardButtonBalance = new CardButton(header, R.id.bt_balance, R.drawable.stamp_active, R.string.card_stamp_card);
                mCardButtonBalance.setOnClickListener(openBalance);
            } else if (mCard.isFullStampCard()) {
                mCardButtonFullStampCards = new CardButton(header, R.id.bt_full_stamp_cards, R.drawable.stamp_active, R.string.bt_full_stamp_cards);
                mCardButtonFullStampCards.setOnClickListener(openBalance);
            } else if (mCard.isLoyaltyCard()) {
                mCardButtonLoyalty = new CardButton(header, R.id.bt_loyalty, R.drawable.stamp_active, R.string.card_stamp_card);
                mCardButtonLoyalty.setOnClickListener(openBalance);
                if (mCard.hasTransactions()) {
                    mCardButtonTransactions = new CardButton(header, R.id.bt_transactions, R.drawable.ic_drawer_card, R.string.bt_transactions);
                    mCardButtonTransactions.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showTransactions();
                        }
                    });
                }
            }
            if (mCard.usesStamps()) {
                mCardButtonScan = new CardButton(header, R.id.bt_scan_stamp, R.drawable.stamp_inactive, R.string.bt_scan_stamp);
                mCardButtonScan.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PasNL.getPasNL().sendStatistic("CardDetail", "ScanPoint", mCard);
                        openStampScanActivity();
                    }
                });
            }

            updateCardTypeButton();
            updateAdButton();

        } else {
            // Unclassified cards get only an info button, which toggles the field panel that the
            // close button also hides.
            mCardButtonInfo = new CardButton(header, R.id.bt_info, R.drawable.ic_card_info, R.string.cd_ac_card_info);
            mCardButtonInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (wrapFields.getVisibility() == View.VISIBLE) {
                        wrapFields.setVisibility(View.GONE);
                    } else {
                        wrapFields.setVisibility(View.VISIBLE);
                    }
                }
            });
        }


        // Fillers pad the button row. With 3 real buttons one filler is shown, with 2 two fillers,
        // and with 0 all three.
        if (nrOfButtons < 4) {
            mCardButtonFiller1 = new CardButton(header, R.id.filler1, -1, -1);
            mCardButtonFiller1.setVisibility(View.VISIBLE);
        }
        if (nrOfButtons < 3) {
            mCardButtonFiller2 = new CardButton(header, R.id.filler2, -1, -1);
            mCardButtonFiller2.setVisibility(View.VISIBLE);
        }
        if (nrOfButtons < 2) {
            mCardButtonFiller3 = new CardButton(header, R.id.filler3, -1, -1);
            mCardButtonFiller3.setVisibility(View.VISIBLE);
        }
    }


    protected void openCardBalanceActivity() {
        Intent cardBalanceActivity = new Intent(this, CardBalanceActivity_.class);
        cardBalanceActivity.putExtra("_idCard", mCard.getId());
        startActivity(cardBalanceActivity);
    }

    protected void loadCardImages() {
        loadCardBarcode();
        loadCardImage(false);
    }

    protected void loadCardBarcode() {
        if (mCard.hasBarcode()) {
            if (mCard.getBarcode().getCode() != null) {
                Barcode b = mCard.getBarcode();
                // An incomplete barcode on an unclassified card is given the default format so
                // that it can still be drawn.
                if (mCard.isUnclassified() && ! b.isComplete()) {
                    b.setFormat(Config.DEFAULT_UNCLASSIFIED_BARCODE_FORMAT);
                }
                loadBarcode(b, mCard.getBarcodeDisplayFromFields());
            } else if (mCard.hasBarcodeInFields()) {
                mCard.setBarcodeFromFields();
                Barcode b = mCard.getBarcode();
                if (b != null) {
                    loadBarcode(b, mCard.getBarcodeDisplayFromFields());
                } else {
                    bvBarcode.setVisibility(View.INVISIBLE);
                    tvBarcode.setVisibility(View.INVISIBLE);
                }
            } else {
                bvBarcode.setVisibility(View.INVISIBLE);
                tvBarcode.setVisibility(View.INVISIBLE);
            }
        } else {
            bvBarcode.setVisibility(View.INVISIBLE);
            tvBarcode.setVisibility(View.INVISIBLE);
        }
    }

    public void loadBarcode(Barcode barcode, String barcodeDisplay) {
        int width  = Config.getBarcodeWidth(this);
        // QR codes are drawn square, with the height set to the width; other types use the
        // configured barcode height.
        int height = mCard.getBarcodeType().toLowerCase().contains("qr")
                ? width
                : Config.getBarcodeHeight(this);
        bvBarcode
                .resize(width, height)
                .withBarcode(barcode)
                .go();
        // Text built from the card's fields takes precedence; a null or empty value falls back to
        // the barcode's own display form.
        if (barcodeDisplay != null && !barcodeDisplay.equals("")) {
            tvBarcode.setText(barcodeDisplay);
        } else {
            tvBarcode.setText(barcode.getCodeForDisplay());
        }

        if (mCard.getBarcodeType().toLowerCase().contains("qr")) {
            bvBarcode.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
    }

    protected void loadCardImage(boolean force) {
        ivCard.setCornerRadius((float) getResources().getDimensionPixelSize(R.dimen.card_corner_radius));

        Point dimension = Config.getCardDimension(this);
        // Unclassified cards show a user photo, while classified cards show a template rendered
        // for their category idea.
        if (mCard.isUnclassified()) {
            ivCard.setAdjustViewBounds(true);
            try {
                loadCardPhoto(dimension, force);
            } catch (OutOfMemoryError oom) {
                // retry at half the size
                Config.reportCrash(oom);
                // Halves each dimension before retrying once; for example, 800 by 500 becomes 400
                // by 250. A second OutOfMemoryError is not caught.
                dimension.x = (int) (0.5d * dimension.x);
                dimension.y = (int) (0.5d * dimension.y);
                loadCardPhoto(dimension, force);
            }
        } else {
            CardIdea cardIdea = CardIdea.getCardIdea(this, mCard.getCategoryId());
            ivCard.setAdjustViewBounds(true);
            boolean userDeviceConnected = getPasNL().accountIsConnected();
            kandinsky()
                    .loadLargeTemplate(mCard, cardIdea, getPasNL().getDeviceUuid(), force, false, userDeviceConnected)
                    .placeholder(R.drawable.placeholder_card)
                    .error(R.drawable.placeholder_card)
                    .resize(dimension.x, dimension.y)
                    .noFade()
                    .into(ivCard);
        }
    }

    public void loadCardPhoto(Point dimension, boolean force) {
        // The photo is copied into the image cache when the card has no existing logo file or when
        // a reload is forced. The cache file is named after the card id.
        if ( mCard.getLogoPath() == null || ! mCard.getLogoPath().exists() || force ) {
            // logo_uri
            String path = Kandinsky.with(this).getCacheDirPath() + "/ut_" + mCard.getId() + ".jpg";
            boolean copyFailed = false;
            // No copy is made when the logo URI already points at the cache path or is null; in
            // both cases the cache path is still stored as the URI.
            if (mCard.isUnclassified() && mCard.getLogoUri() != null && ! mCard.getLogoUri().equals(path)) {
                // photo not available in cache; copy from original
                try (InputStream in = new FileInputStream(new File(mCard.getLogoUri()));
                     OutputStream out = new FileOutputStream(new File(path))) {

                    // Copies the file in 1 KB chunks until read returns no more bytes;
                    // try-with-resources closes both streams even if the copy fails.
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                    copyFailed = true;
                }
            }
            // The URI is switched to the cache path unless copying the original failed.
            if (! copyFailed) {
                mCard.setLogoUri(path);
                mCard.store(this);
            }
        }
        kandinsky()
                .load(mCard.getLogoPath())
                .placeholder(R.drawable.placeholder_card)
                .error(R.drawable.placeholder_card)
                .resize(dimension.x, dimension.y)
                .centerCrop()
                .noFade()
                .into(ivCard);
    }

    protected void loadHologram() {
        showHologram();
    }

    protected void showHologram() {
        try {
            ivHologram.showHologram(0, CardActivity.this);
        } catch (Exception ex) {
        }
    }


    private void updateFavIcon(MenuItem menuItem) {
        menuItem.setIcon(mCard.isFavorite() ? R.drawable.ic_menu_star : R.drawable.ic_menu_star_off);
    }

    protected void editCard() {
        if (mCard.canEdit(this)) {
            // An outdated app version blocks editing with an update dialog.
            if (mPrefs.versionNotUpToDate().get()) {
                showUpdateDialog(R.string.update_title_action, R.string.update_message_action, R.string.cancel);
                return;
            }
            // A connection is required unless the card is unclassified and the account is not
            // connected. When one is required and missing, the method returns without doing
            // anything.
            if ((! mCard.isUnclassified() || getPasNL().accountIsConnected()) && ! PasNL.hasConnection(this, false)) {
                return;
            }

            Intent wizardActivity = new Intent(CardActivity.this, WizardEditActivity_.class);
            wizardActivity.putExtra("edit_mode", true);
            wizardActivity.putExtra("_idCard", mCard.getId());
            wizardActivity.putExtra("id", (long) mCard.getCategoryId());
            wizardActivity.putExtra("name", mCard.getTitle());
            String logoUri = mCard.getLogoUri();
            // Classified cards without their own logo take the logo from their category idea; if
            // no idea is found, editing stops with a toast.
            if (logoUri == null && ! mCard.isUnclassified()) {
                CardIdea cardIdea = CardIdea.getCardIdea(this, mCard.getCategoryId());
                if (cardIdea == null) {
                    Toast.makeText(this, "This is a hardcoded test card; it cannot be edited.", Toast.LENGTH_LONG).show();
                    return;
                }
                logoUri = cardIdea.getLogoUri();
            }
            wizardActivity.putExtra("logo", logoUri);
            startActivityForResult(wizardActivity, REQUEST_EDIT_CARD);
        } else {
            Toast.makeText(this, R.string.error_cant_edit, Toast.LENGTH_LONG).show();
        }
    }

    protected void showTransactions(){
        PasNL.getPasNL().sendStatistic("CardDetail", "Transaction", mCard);
        Intent transactionsActivity = new Intent(this, CardTransactionsActivity_.class);
        transactionsActivity.putExtra("_idCard", mCard.getId());
        startActivity(transactionsActivity);
    }

    protected void showInfo() {
        try {
            // The same "label: url" format that createCardButtons checked; any failure while
            // parsing or launching is logged instead of crashing.
            String[] moreInfo = mCard.getMoreInfo(this).split(": ");
            String url = moreInfo[1];
            Intent browserActivity = new Intent(Intent.ACTION_VIEW);
            browserActivity.setData(Uri.parse(url));
            startActivity(browserActivity);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void showFullscreen(boolean barcode){
        // Deleted, expired, blocked and invalid cards never open full screen, and neither does a
        // second request while the full-screen view is already open.
        if (!mCard.isDeleted() && !mCard.isExpired() && ! mCard.isBlocked() && !mCard.isInvalid() && ! mIsFullScreen) {

            // On Android 6 and later, writing system settings needs a special grant from the
            // system settings screen. Without it, the user is sent there and onActivityResult
            // tries again when they return.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this)) {
                //write settings access denied
                showBrightnessPermissionDialog();
            } else {
                CardActivity.barcode = barcode;
                runFullScreen();
            }
        }
    }

    private void showBrightnessPermissionDialog(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage("Geef a.u.b. toestemming om de schermhelderheid in te stellen.");
        dialog.setPositiveButton("OK",null);
        dialog.setCancelable(false);
        // This listener replaces the null listener set on the same positive button above. It opens
        // this app's write-settings page with a request code that onActivityResult handles.
        dialog.setPositiveButton("OK",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:{
                // Opens full screen only when the first result is a grant; an empty result array
                // counts as a refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    runFullScreen();
                } else {
                    Toast.makeText(this, "Unable to show card.", Toast.LENGTH_LONG).show();
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void runFullScreen(){
        Intent fullscreenActivity = new Intent(this, FullScreenActivity_.class);
        fullscreenActivity.putExtra("_idCard", mCard.getId());
        // The extra tells the full-screen activity to start on the barcode, and the statistic
        // names which view was opened and whether the card is unclassified.
        if (barcode) {
            fullscreenActivity.putExtra("start_on_barcode", true);
            String msg = "Barcode";
            if (mCard.isUnclassified()) {
                msg += "Unclassified";
            }
            PasNL.getPasNL().sendStatistic("CardDetail", msg, mCard);
        } else {
            String msg = "Card";
            if (mCard.isUnclassified()) {
                msg += "Unclassified";
            }
            PasNL.getPasNL().sendStatistic("CardDetail", msg, mCard);
        }
        startActivityForResult(fullscreenActivity, FULL_SCREEN_ENDED);
        // Set after the start call; onActivityResult clears it when FULL_SCREEN_ENDED comes back.
        mIsFullScreen = true;
    }


    protected void updateMessageButton() {
        getCard();
        if (mCardButtonMessages != null && mCard != null && ! isFinishing()) {
            // Counts all and unread messages for the card's category from the query cursors,
            // closing each query before opening the next. The info line is cleared when nothing is
            // unread.
            QueryResultIterable<Message> messages = Message.getAll(this, mCard.getCategoryIdAsString());
            int messageCount = messages.getCursor().getCount();
            messages.close();
            messages = Message.getAllUnread(this, mCard.getCategoryIdAsString());
            int unreadCount = messages.getCursor().getCount();
            messages.close();
            mCardButtonMessages.setCount("" + messageCount);
            if (unreadCount > 0) {
                mCardButtonMessages.setInfo(getString(R.string.ac_card_messages_new, unreadCount));
            } else {
                mCardButtonMessages.setInfo("");
            }
        }
    }

    protected void updateAdButton() {
        if (mCardButtonAds == null) {
            return;
        }
        // The ads button is shown only when the card's category has at least one ad.
        QueryResultIterable<Ad> result = Ad.getAll(this, mCard.getCategoryIdAsString());
        int count = result.getCursor().getCount();
        result.close();
        if (count > 0) {
            mCardButtonAds.setVisibility(View.VISIBLE);
        } else {
            mCardButtonAds.setVisibility(View.GONE);
        }
    }

    protected void updateStampCardButton() {
        getCard();
        if (mCardButtonBalance != null && mCard != null && ! isFinishing()) {
            mCardButtonBalance.setCount(mCard.getCurrentBalanceString());
        }
    }

    protected void updateFullStampCardsButton() {
        getCard();
        if (mCardButtonFullStampCards != null && mCard != null && ! isFinishing()) {
            int numberOfFullStampCards = 0;
            try {
                // Full stamp cards are the total balance divided by the maximum per card, using
                // integer division. For example, 75 with a maximum of 30 gives 2. A maximum that
                // does not parse, or one of 0, leaves the count at 0.
                int bcount30 = mCard.getTotalBalanceAsInteger();
                int bmax = (int) Float.parseFloat(mCard.getMaxBalance());
                numberOfFullStampCards = bcount30 / bmax;
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            mCardButtonFullStampCards.setCount("" + numberOfFullStampCards);
            mCardButtonFullStampCards.setInfo(mCard.getCurrentBalanceString());
        }
    }

    protected void updateLoyaltyCardButton() {
        getCard();
        if (mCardButtonLoyalty != null && mCard != null && ! isFinishing()) {
            if (mCard.getCurrentBalance() == null || mCard.getCurrentBalance().isEmpty()) {
                // A missing or empty balance is shown as "!" instead of a number.
                mCardButtonLoyalty.setCount("!");
            } else {
                mCardButtonLoyalty.setCount(mCard.getCurrentBalanceString());
            }
        }
    }

    protected void setCardDisabled(boolean disabled) {
        // Buttons that act on the balance follow the card's active state, while the messages,
        // coupons, info and ads buttons stay usable on inactive cards.
        if (mCardButtonBalance != null) {
            mCardButtonBalance.setEnabled(!disabled);
        }
        if (mCardButtonLoyalty != null) {
            mCardButtonLoyalty.setEnabled(!disabled);
        }
        if (mCardButtonScan != null) {
            mCardButtonScan.setEnabled(!disabled);
        }
        if (mCardButtonTransactions != null) {
            mCardButtonTransactions.setEnabled(!disabled);
        }
        if (mCardButtonFullStampCards != null) {
            mCardButtonFullStampCards.setEnabled(!disabled);
        }
        if (mCardButtonMessages != null) {
            mCardButtonMessages.setEnabled(true); // always enabled
        }
        if (mCardButtonCoupons != null) {
            mCardButtonCoupons.setEnabled(true); // always enabled
        }
        if (mCardButtonInfo != null) {
            mCardButtonInfo.setEnabled(true); // always enabled
        }
        if (mCardButtonAds != null) {
            mCardButtonAds.setEnabled(true); // always enabled
        }
    }

    @Override
    protected void updateBalance(CardBalanceResponse response) {
        super.updateBalance(response);
        // After the superclass has applied the new balance, the balance screen is opened to show
        // it.
        openCardBalanceActivity();
    }

    protected void updateCardTypeButton() {
        getCard();
        // Only the button of the card's own type is refreshed; the others are null for this card.
        if(mCard.isStampCard()) {
            updateStampCardButton();
        }else if(mCard.isFullStampCard()) {
            updateFullStampCardsButton();
        }else if (mCard.isLoyaltyCard()) {
            updateLoyaltyCardButton();
        }
    }

    private final BroadcastReceiver mServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast reloads the card and refreshes the partial, status and balance
            // elements before the action-specific update. The balance action also hides the
            // balance progress indicator.
            getCard();
            if(mCard == null)
                return;
            updatePartialElements();
            updateStatusElements();
            updateCardTypeButton();
            if (intent.getAction() != null && intent.getAction().equals(getString(R.string.broadcast_cardbalance_updated))) {
                setUpdateBalanceBusy(false);
            } else if(intent.getAction() != null && intent.getAction().equals(getString(R.string.broadcast_ads_updated))){
                updateAdButton();
            }else {
                updateMessageButton();
            }
            if(intent.getAction().equals(getString(R.string.broadcast_ads_updated))){
                // An ad update also reloads the list of ads under the card from the provider.
                getSupportLoaderManager().restartLoader(R.id.loader_ads, null, CardActivity.this);
                setBusy(false);
            }
        }
    };
}
