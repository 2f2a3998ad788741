/*
 * Wizard step that collects either an activation code or a name and password, plus an optional
 * label, for the current card idea, and sends them through the base submit. onCreate restores
 * typed text from the saved bundle, and onAfterViews copies it into the fields and chooses which
 * fields to show. next validates the input, locks the form and calls submit. done either returns
 * the new card id to the caller or shows an error and unlocks the form. showInfo displays the
 * card's protection info as HTML.
 */
package com.dalmevik.pasnl.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.api.CardIdea;

public class WizardLoginActivity extends AbstractWizardActivity {

    protected EditText etCode;
    protected EditText etLabel;
    protected EditText etName;
    protected EditText etPass;
    /**
     * These hold text restored from the saved bundle until onAfterViews writes it into the edit
     * texts. They are not updated while the user types.
     */
    private String mCode;
    private String mName;
    private String mPass;
    protected Button btNext;
    protected TextView tvInfo;

    protected TextView tvInfoLarge;

    protected ViewGroup vgInfo;
    protected void bt_info() {
        showInfo();
    }

    protected void tv_info() {
        showInfo();
    }

    @SuppressWarnings("UnusedParameters")
    protected void bt_next() {
        next();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a fresh launch there is no bundle, so the fields stay null and onAfterViews leaves
        // the edit texts untouched.
        if (savedInstanceState == null) {
            return;
        }
        mName = savedInstanceState.getString("name");
        mCode = savedInstanceState.getString("code");
        mPass = savedInstanceState.getString("pass");
    }

    @Override
    protected void onAfterViews() {
        super.onAfterViews();

        // A null value means the key was absent from the bundle. An empty string is still written
        // back.
        if (mName != null) {
            etName.setText(mName);
        }
        if (mCode != null) {
            etCode.setText(mCode);
        }
        if (mPass != null) {
            etPass.setText(mPass);
        }

        CardIdea cardIdea=getCardIdea();
        if(cardIdea !=null){

            // The info block is hidden when the card idea has no protection info, which also
            // leaves showInfo unreachable from the UI.
            if (!cardIdea.hasProtectionInfo()) {

               vgInfo.setVisibility(View.GONE);
            }
            tvInfoLarge.setText(getCardIdea().getDescriptionForWizard(this));

            tvInfo.setText(getString(R.string.wizard_login_info_code_small));
            // Only the activation code is asked for here
            etName.setVisibility(View.GONE);
            etPass.setVisibility(View.GONE);

            //show label if need
            boolean hasAccount=mPrefs.accountid().get()!=null && !mPrefs.accountid().getOr("").isEmpty();
            if(hasAccount){
                etLabel.setVisibility(View.VISIBLE);
                //user enters label, so set label as last
                setIsLastFormField(etLabel);
            }else{
                setIsLastFormField(etCode);
            }
        }else{

            // Without a card idea, every input except etLabel is hidden. etLabel keeps whatever
            // visibility the layout gives it.
            tvInfoLarge.setText("");
            etName.setVisibility(View.GONE);
            etPass.setVisibility(View.GONE);
            etCode.setVisibility(View.GONE);


        }


    }

    @Override
    protected void done(final String status, final long idCard, final long idOpenCard) {
        setBusy(false);
        // A null status means success. The caller receives only idCard under "_idCard", and
        // idOpenCard is not put in the result.
        if (status == null) {
            final Intent i = new Intent();
            i.putExtra("_idCard", idCard);
            setResult(RESULT_OK, i);
            finish();
        } else {
            String message = getResources().getString(R.string.error_login);
            // By default a generic login error is shown. For activation-code cards, the status
            // text returned by the server is shown instead.
            if (getCardIdea().isActivationCodeProtected()) {
                message = status;
            }
            new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(message).setCancelable(false).setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    // Re-enables the controls that next disabled so the user can correct the input
                    // and retry. etLabel was never disabled.
                    etName.setEnabled(true);
                    etCode.setEnabled(true);
                    etPass.setEnabled(true);
                    btNext.setEnabled(true);
                }
            }).show();
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match those read in onCreate. The text is read directly from the views,
        // so hidden fields are saved too.
        outState.putString("name", etName.getText().toString());
        outState.putString("code", etCode.getText().toString());
        outState.putString("pass", etPass.getText().toString());
    }

    @Override
    protected void next() {
        // Values are trimmed, so input made only of spaces fails the empty checks below.
        final String name = etName.getText().toString().trim();
        final String pass = etPass.getText().toString().trim();
        final String code = etCode.getText().toString().trim();
        final String label = etLabel.getText().toString().trim();
        // For activation-code cards, name and password are ignored and the code is sent in the
        // username position with a null password.
        if (getCardIdea().isActivationCodeProtected()) {
            if (code.length() == 0) {
                Toast.makeText(this, R.string.error_empty_code, Toast.LENGTH_SHORT).show();
            } else {
                etName.setEnabled(false);
                etCode.setEnabled(false);
                etPass.setEnabled(false);
                btNext.setEnabled(false);
                setBusy(true);
                submit(code, null, label);
            }
        } else {
            if (name.length() == 0) {
                Toast.makeText(this, R.string.error_empty_name, Toast.LENGTH_SHORT).show();
            } else if (pass.length() == 0) {
                Toast.makeText(this, R.string.error_empty_password, Toast.LENGTH_SHORT).show();
            } else {
                etName.setEnabled(false);
                etCode.setEnabled(false);
                etPass.setEnabled(false);
                btNext.setEnabled(false);
                setBusy(true);
                submit(name, pass, label);
            }
        }
    }

    @Override
    protected boolean hasFooter() {
        return false;
    }

    @Override
    protected boolean hasHeader() {
        return true;
    }

    @Override
    protected int getStep() {

        CardIdea card = getCardIdea();
        // Returns 1 only when the card requires just the security form and neither earlier
        // condition holds. Every other case, including a plain card with no flags, returns 2.
        if (card.hasBarcodeAndValidation()) {
            return 2;
        } else if(card.registrationRequiresBarcodeAndSecurityForm()){
            return 2;
        }else if (card.registrationRequiresSecurityForm()) {
            return 1;
        } else {
            return 2;
        }
    }

    @Override
    protected int getMaxStep() {
        return getRealMaxStep();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return false;
        }
    }

    protected void showInfo() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final WebView webview = new WebView(this);
        // The HTML comes from the card idea and is loaded with an empty base URL, so relative
        // links have no base to resolve against.
        webview.loadDataWithBaseURL("", getCardIdea().getProtectionInfo(), "text/html", "utf-8", null);
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                return true;
            }
        });
        builder.setView(webview).setPositiveButton(android.R.string.ok, null).show();
    }

}
