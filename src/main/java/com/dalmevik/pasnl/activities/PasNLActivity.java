package com.dalmevik.pasnl.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dalmevik.pasnl.Config;
import com.dalmevik.pasnl.PasNL;
import com.dalmevik.pasnl.Prefs_;
import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.api.AccountValidResponse;
import com.dalmevik.pasnl.api.ApiClient;
import com.dalmevik.pasnl.api.Card;
import com.dalmevik.pasnl.api.CardRegistrationResponse;
import com.dalmevik.pasnl.api.Coupon;
import com.dalmevik.pasnl.api.DeleteCardRequest;
import com.dalmevik.pasnl.api.DeleteUnclassifiedCardRequest;
import com.dalmevik.pasnl.api.SuccessResponse;
import com.pixplicity.kandinsky.Kandinsky;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Base of the app's screens. The generated subclasses fill mPrefs and mApi before onCreate, call
 * onAfterViews once the views are bound, run setBusy and the dialogs on the UI thread and
 * tryToOpenProfileFinishActivity in the background.
 */
public abstract class PasNLActivity extends AppCompatActivity {

    /** Set when Back leaves a screen for the one that started it. */
    public static boolean startedFromOtherPasNLActivity = false;

    protected Prefs_ mPrefs;
    protected ApiClient mApi;

    /** Runs after the views are bound; overrides call super first. */
    protected void onAfterViews() {
    }

    public PasNL getPasNL() {
        return PasNL.getPasNL();
    }

    public ApiClient getApi() {
        return mApi;
    }

    protected Kandinsky kandinsky() {
        return PasNL.kandinsky(this);
    }

    /**
     * Shows a spinner at the end of the action bar while busy. Screens without an action bar show
     * nothing.
     */
    public void setBusy(boolean busy) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        if (actionBar.getCustomView() == null) {
            actionBar.setCustomView(new ProgressBar(this, null, android.R.attr.progressBarStyleSmall),
                    new ActionBar.LayoutParams(Gravity.END | Gravity.CENTER_VERTICAL));
        }
        actionBar.setDisplayShowCustomEnabled(busy);
    }

    private AlertDialog.Builder dialog(int titleRes, CharSequence message) {
        return new AlertDialog.Builder(this).setTitle(titleRes).setMessage(message);
    }

    /** Offers the wireless settings. */
    public void showConnectionDialog(int titleRes, int messRes) {
        if (isFinishing()) {
            return;
        }
        dialog(titleRes, getString(messRes))
                .setPositiveButton(R.string.drawer_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /** OK opens the app's store page; negBtnRes labels the button that just closes the dialog. */
    public void showUpdateDialog(int titleRes, int messRes, int negBtnRes) {
        if (isFinishing()) {
            return;
        }
        dialog(titleRes, getString(messRes))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                    }
                })
                .setNegativeButton(negBtnRes, null)
                .show();
    }

    public void showNeutralDialog(int titleRes, int messRes) {
        showNeutralDialog(titleRes, getString(messRes));
    }

    public void showNeutralDialog(int titleRes, String mess) {
        if (!isFinishing()) {
            dialog(titleRes, mess).setNeutralButton(android.R.string.ok, null).show();
        }
    }

    /**
     * Fetches the card's post-registration fields and opens the profile form with them for a
     * result. Always ends not busy.
     */
    public void tryToOpenProfileFinishActivity(Card card, int requestCode) {
        try {
            if (PasNL.hasConnection(this, false)) {
                CardRegistrationResponse response = mApi.cardPostRegistration(card.getCategoryId());
                if (!response.success || response.formFields == null) {
                    throw new IllegalStateException("No profile fields: " + response);
                }
                // Only the fields' own values are written, not what their getters derive.
                String fields = new ObjectMapper()
                        .setVisibility(JsonMethod.GETTER, JsonAutoDetect.Visibility.NONE)
                        .setVisibility(JsonMethod.IS_GETTER, JsonAutoDetect.Visibility.NONE)
                        .writeValueAsString(response.formFields);
                Intent intent = new Intent(this, ProfileFinishActivity_.class);
                intent.putExtra(Card.EXTRA_ID, card.getId());
                intent.putExtra("id", (long) card.getCategoryId());
                intent.putExtra(ProfileFinishActivity.PROFILE_FIELDS, fields);
                startActivityForResult(intent, requestCode);
            }
        } catch (Exception e) {
            Log.e(Config.TAG, Log.getStackTraceString(e));
            showNeutralDialog(R.string.app_name, R.string.wizard_error);
        }
        setBusy(false);
    }

    /**
     * When a backup, download or update of the connected account's cards was interrupted, resumes
     * it and returns true, so the caller stops.
     */
    protected boolean continueSynchronizing(boolean isUpdate) {
        boolean interrupted = getPasNL().accountIsConnected() && !(mPrefs.backupCompleted().getOr(true)
                && mPrefs.downloadCompleted().getOr(true) && mPrefs.updateCompleted().getOr(true));
        if (interrupted) {
            startActivity(new Intent(this, AccountSynchronizeActivity_.class).putExtra("is_update", isUpdate));
        }
        return interrupted;
    }

    /** Widens actionView's touch area by margin on each side; run it once container is laid out. */
    public Runnable getTouchDelegateAction(final View actionView, final View container, final int margin) {
        return new Runnable() {
            @Override
            public void run() {
                Rect bounds = new Rect();
                actionView.getHitRect(bounds);
                bounds.inset(-margin, -margin);
                container.setTouchDelegate(new TouchDelegate(bounds, actionView));
            }
        };
    }

    /**
     * Deletes the card on the server and then on the device, as the card screen does: the account
     * is checked, the update gate applies, and the coupons and full stamp cards not yet redeemed are
     * redeemed first. onCardDeleted runs once the card is gone.
     */
    protected void deleteCard(Card card) {
        if (PasNL.hasConnection(this, false)) {
            setBusy(true);
            //check whether account is still valid; if not, disconnect the account
            if (getPasNL().accountIsConnected()) {
                AccountValidResponse avr;
                try {
                    avr = mApi.validateAccount(getPasNL().getDeviceUuid(), mPrefs.accountid().get());
                } catch (Exception e) {
                    e.printStackTrace();
                    setBusy(false);
                    showConnectionDialog(R.string.app_name, R.string.dialog_remove_not_connected);
                    return;
                }
                if (avr.success && ! avr.valid && (avr.validationStatus.equals("DeviceDisconnectedViaWeb") || avr.validationStatus.equals("DeviceNotConnected"))) {
                    getPasNL().accountDisconnected(this, false);
                    setBusy(false);
                    return;
                }
            }
            // An outdated app version blocks the delete and shows the update dialog.
            if (mPrefs.versionNotUpToDate().get()) {
                showUpdateDialog(R.string.update_title_action, R.string.update_message_action, R.string.cancel);
                setBusy(false);
                return;
            }
            //at first redeem un-redeemed coupons and full stamp cards before remove card
            if (Coupon.redeemCoupons(this, mApi)
                && Coupon.redeemFullSavingCards(this, mApi)) {
                deleteCardFromAPI(card);
            }

        }
    }

    protected void deleteCardFromAPI(Card card) {
        try {
            final SuccessResponse response;
            if (card.isUnclassified()) {
                response = mApi.deleteUnclassifedCard(new DeleteUnclassifiedCardRequest(getPasNL().getDeviceUuid(), card.getAccountVerifiedId()));
            } else {
                response = mApi.deleteCard(new DeleteCardRequest(getPasNL().getDeviceUuid(), card));
            }

            Log.i("PasNL", "deleteCard response: " + (response == null ? "null" : response.toString()));

            // On success the cached images, the database row and the badge counts are all updated
            // before onCardDeleted. A failed response keeps the card and just clears the busy
            // state.
            if (response != null && response.success) {
                Kandinsky.with(this).clear(card);
                card.removeFromDatabase(this);
                PasNL.getPasNL().updateBadges();
                // notify that the cards were updated
                Intent intentSticky = new Intent(getString(R.string.broadcast_cards_updated));
                // The count extra is always 0 for this broadcast.
                intentSticky.putExtra("count", 0);
                sendOrderedBroadcast(intentSticky, null);
                onCardDeleted();
            }
            setBusy(false);
        } catch (Exception e) {
            e.printStackTrace();
            setBusy(false);
            showConnectionDialog(R.string.app_name, R.string.dialog_remove_not_connected);
        }
    }

    /** Runs after deleteCard removed the card. Does nothing by default. */
    protected void onCardDeleted() {
    }
}
