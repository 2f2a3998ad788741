/*
 * First wizard step, step 1 of 4, in which the user types a card name. next() compares the trimmed
 * name with the active local card ideas. If a title matches it offers that known card in a dialog;
 * otherwise it continues to the photo step, passing the name and label along. The dialog answer
 * comes back through onClick, which uses the stored candidate id. The name, the candidate id and
 * the label are carried across recreation in the instance state.
 */
package com.dalmevik.pasnl.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.dalmevik.pasnl.Config;
import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.api.CardIdea;
import com.dalmevik.pasnl.fragments.KnownCardDialogFragment;

import java.util.Locale;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.QueryResultIterable;

public class WizardNameActivity
        extends AbstractWizardActivity
        implements DialogInterface.OnClickListener {

    /**
     * Bound from the layout by WizardNameActivity_ in onViewChanged, so it is null until the views
     * exist.
     */
    protected Button bt_next;

    protected EditText et_name;

    private String mLabel;
    private String mName;
    /**
     * Id of the card idea offered in the dialog. It is saved with the instance state so that a
     * dialog answer after recreation still loads the same idea.
     */
    private long   mCandidateId;

    protected void bt_next() {
        next();
    }

    @Override
    protected void next() {
        mName = et_name.getText()
                .toString()
                .trim();

        // Locale.US lower-casing keeps the match independent of the device locale, where some
        // languages change how letters such as i are cased.
        String name = mName.toLowerCase(Locale.US);

        // we continue if the input is not empty
        if (mName != null && mName.length() != 0) {
            // Only ideas with isActive 1 and baseCardId 0 are searched, and the results are read
            // through a cursor that must be closed.
            QueryResultIterable<CardIdea> cursor = CupboardFactory.cupboard()
                    .withContext(this)
                    .query(Config.ALL_CARD_IDEAS_URI, CardIdea.class)
                    .withSelection("isActive=? and baseCardId=0", "1")
                    .query();

            CardIdea candidate = null;

            // Example for the input bank: bank card becomes the candidate, and my bank card
            // replaces it because 9 is less than 12. A title equal to bank then wins and ends the
            // loop. On equal lengths the earlier title is kept.
            for (CardIdea cardIdea : cursor) {
                String title = cardIdea.getTitle()
                        .toLowerCase(Locale.US);

                if (title.equals(name)) {
                    candidate = cardIdea;
                    break;
                }

                // candidate is empty or current candidate is shorter: the longer containing title is taken
                if (!(candidate != null && candidate.getTitle()
                        .length() >= title.length())) {
                    if (title.contains(name)) {
                        candidate = cardIdea;
                    }
                }
            }
            // Closed after the loop, including when an exact match ended it early through break.
            cursor.close();

            // Only one match is offered. The positive or negative answer is handled in onClick
            // using mCandidateId.
            if (candidate != null) {

                mCandidateId = candidate.getId();

                FragmentManager fm = getSupportFragmentManager();
                KnownCardDialogFragment dialog = KnownCardDialogFragment.createInstance(mCandidateId);
                dialog.show(fm, "KnownCardDialogFragment");

            } else {
                // Without a match, the untouched name and the label from the incoming intent go on
                // to the photo step.
                Intent intent = new Intent(this, WizardPrePhotoActivity_.class);
                intent.putExtra("name", mName);
                intent.putExtra("label", mLabel);
                startNextActivity(intent);
            }

        } else {
            Toast.makeText(this, R.string.error_empty_name, Toast.LENGTH_SHORT)
                    .show();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extras only prefill the values. On recreation the saved bundle below overwrites all
        // three, including a null label if none was saved.
        if (getIntent().hasExtra("name")) {
            mName = getIntent().getStringExtra("name");
        }

        if (getIntent().hasExtra("label")) {
            mLabel = getIntent().getStringExtra("label");
        }

        if (savedInstanceState == null) {
            return;
        }

        mName = savedInstanceState.getString("name");
        mCandidateId = savedInstanceState.getLong("candidate");
        mLabel = savedInstanceState.getString("label");
    }

    @Override
    protected void onAfterViews() {
        super.onAfterViews();

        // Called once the views are bound, so et_name and bt_next are non-null here.
        setNextStepButton(bt_next);

        if (mName != null) {
            et_name.setText(mName);
        }

        reallyRequestFocus(et_name);

        // the name field is the last field of this form
        setIsLastFormField(et_name);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The raw field text is saved, not the trimmed mName, so the user's exact input returns
        // after recreation.
        outState.putString("name", et_name.getText()
                .toString());
        outState.putLong("candidate", mCandidateId);
        outState.putString("label", mLabel);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int button) {
        // Answers other than positive and negative do nothing, and the dialog's result is simply
        // dropped.
        if (button == DialogInterface.BUTTON_POSITIVE) {
            startCardRegistrationOrApplication(CardIdea.getCardIdea(this, mCandidateId));
        } else if (button == DialogInterface.BUTTON_NEGATIVE) {

            // the known card was declined: continue with the entered name
            Intent intent = new Intent(this, WizardPrePhotoActivity_.class);
            // Trimmed again before it is sent to the photo step along with the name.
            intent.putExtra("name", mName.trim());
            startNextActivity(intent);
        }
    }

    @Override
    protected int getStep() {
        return 1;
    }

    @Override
    protected int getMaxStep() {
        return 4;
    }

    @Override
    protected boolean hasHeader() {
        return false;
    }
}
