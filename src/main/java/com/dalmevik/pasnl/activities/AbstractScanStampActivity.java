/*
 * Adds stamps to a stored card from a scanned punch code. openStampScanActivity first gets camera
 * permission if needed, then starts ScanActivity_ for a result. onActivityResult takes the piece
 * after '=' in the scanned text and passes it to validatePunchcodeInBackground, which calls
 * validatePunchCode. That method loads the card named by the _idCard extra and sends the code with
 * the card token to the API; if the token has expired it refreshes it and retries. On success the
 * returned balance is copied into the card and stored, and failures show neutral dialogs.
 */
package com.dalmevik.pasnl.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import com.dalmevik.pasnl.PasNL;
import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.api.AddPunchcodeRequest;
import com.dalmevik.pasnl.api.Card;
import com.dalmevik.pasnl.api.CardApiTokenResponse;
import com.dalmevik.pasnl.api.CardBalanceResponse;

/**
 * Activity for adding stamps to a stamp card.
 *
 * A punch code is scanned with the camera and sent to the API; the returned
 * balance is stored with the card.
 */
public class AbstractScanStampActivity extends PasNLActivity {

    /**
     * Request codes that link onActivityResult and onRequestPermissionsResult back to the scan and
     * camera-permission requests made here.
     */
    private static final int SCAN_PUNCHCODE = 4;
    private static final int REQUEST_CAMERA_PERMISSION = 2;

    // current card
    protected Card mCard;

    // ===========================================================
    // Interface
    // ===========================================================

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SCAN_PUNCHCODE) {
            if (data != null && data.hasExtra("barcode")) {

                String barcode = data.getStringExtra("barcode");

                // The literal "failed" is how the scanner marks a failed scan; it is only logged
                // and no dialog is shown.
                if (barcode.equals("failed")) {
                    Log.d("DEBUG", "failed");
                } else {

                    try {
                        // Takes the second '='-separated piece: "id=AB12" gives "AB12" and "a=b=c"
                        // gives "b". Text with no '=' throws ArrayIndexOutOfBoundsException, which
                        // the catch turns into the invalid-card dialog.
                        String punchCode = barcode.split("=")[1];

                        validatePunchcodeInBackground(punchCode);
                    }
                    catch (Exception e) {

                        showNeutralDialog(R.string.app_name, R.string.stamp_card_invalid_message);
                    }
                }
            }
        }
        // The base class still receives every result, including the scan result handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    // ===========================================================
    // Methods
    // ===========================================================

    /**
     * Loads the card given in the intent; finishes the activity if it doesn't exist.
     */
    protected boolean getCard() {

        // The card id extra is a precondition, so the default of 0 below is not expected to be
        // used.
        PasNL.assertTrue(getIntent().hasExtra("_idCard"));

        long cardId = getIntent().getLongExtra("_idCard", 0);
        mCard = Card.getCard(this, cardId);

        if (mCard == null) {

            Log.e("pasnl", "Card with id " + cardId + " not found");
            // The screen closes when the card is missing, and callers must stop when this returns
            // false.
            finish();
        }

        return (mCard != null);
    }

    public void openStampScanActivity() {
        // From API 23 the camera permission is checked at run time. If it is missing, only a
        // request is made here, and onRequestPermissionsResult calls back into this method once it
        // is granted.
        if (android.os.Build.VERSION.SDK_INT >= 23 && // Android 6.0 (API level 23)
            checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
        {
            requestPermissions(new String[]{ Manifest.permission.CAMERA }, REQUEST_CAMERA_PERMISSION);
        }
        else if (PasNL.hasConnection(this, false)) {

            Intent i = new Intent(this, ScanActivity_.class);
            i.putExtra("DISABLE_TIMEOUT", true);
            startActivityForResult(i, SCAN_PUNCHCODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // An empty grantResults array means the request was interrupted, and it is handled
            // like a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openStampScanActivity();
            }
            else {
                String error = "Helaas, de camera kan niet worden gebruikt.";
                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    protected void validatePunchcodeInBackground(final String punchCode) {

        // A null or empty code is rejected before any card lookup or network call.
        if (punchCode == null || punchCode.isEmpty()) {
            showNeutralDialog(R.string.app_name, R.string.stamp_card_invalid_message);
            return;
        }
        else
            validatePunchCode(punchCode);
    }

    protected boolean validatePunchCode(String punchCode) {

        if (!getCard()) {
            return false;
        }

        String cardToken = mCard.getToken(this);
        String cardId = mCard.getBarcode().getCode();

        CardBalanceResponse bytesResponse = null;

        try {
            AddPunchcodeRequest addPunchcodeRequest = new AddPunchcodeRequest(PasNL.getPasNL().getDeviceUuid(),
                mCard.getCategoryId(),
                cardToken,
                cardId,
                punchCode
            );

            bytesResponse = mApi.addPunchcode(addPunchcodeRequest);

            // A missing response and a missing balance total are both thrown so that they reach
            // the catch below and show a dialog.
            if (bytesResponse == null) throw new Exception("GetTrxBalanceResponse is null");

            if(bytesResponse.getBalanceTotal() == null)
                throw new Exception("punchcode not valid");

            // token expired
            if (bytesResponse.shouldRefreshToken()) {

                // Fetches a fresh token using the card's category, barcode and key. On success the
                // card token is replaced and the whole validation is repeated, recursing once for
                // each refresh the server asks for.
                CardApiTokenResponse newCardTokenResponse = mApi.getCardToken(
                    mCard.getCategoryIdAsString(), mCard.getBarcode().getCode(), mCard.getBCryptKey(), PasNL.getPasNL().getDeviceUuid());

                if (newCardTokenResponse != null) {

                    // update token
                    if (newCardTokenResponse.success) {

                        mCard.setToken(newCardTokenResponse.getToken());

                        // try again
                        return validatePunchCode(punchCode);
                    }
                }

                // If the token fetch fails or reports no success, the method returns false without
                // a dialog.
                return false;
            }

            // all good
            updateBalance(bytesResponse);
            return true;
        }
        catch (Exception e) {

            // show error message (if it's available yet)
            if (bytesResponse == null) {
                // With no response yet a generic not-available message is shown; otherwise the
                // server's own error text is shown.
                showNeutralDialog(R.string.app_name, R.string.not_available);
            }
            else {
                showNeutralDialog(R.string.app_name, bytesResponse.getErrorMessage());
            }
        }

        // something went wrong
        return false;
    }

    protected void updateBalance(CardBalanceResponse response) {

        // Reloads mCard from storage first, so the balance fields are written onto the stored
        // record.
        getCard();

        // The creation time is set only while it is still empty, so a card keeps its first
        // creation time across later stamps.
        if (mCard.getCreatedDateTime() == null) {
            mCard.setCreatedDatetime(response.getCreatedDateTime());
        }
        mCard.setCurrentBalance(response.getCurrentBalance());
        mCard.setTotalBalance(response.getBalanceTotal());
        mCard.setRewardDescription(response.getRewardDescription());
        mCard.store(this);
    }
}
