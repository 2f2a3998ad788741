/*
 * Asks a yes/no question about one known card through an AlertDialog that shows the card's title
 * and logo. createInstance stores the card id in the arguments, and getCardIdea loads the CardIdea
 * for that id once and caches it in mCardIdea. Both buttons report to the hosting activity, which
 * must implement DialogInterface.OnClickListener or the casts in onCreateDialog throw
 * ClassCastException.
 */
package com.dalmevik.pasnl.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dalmevik.pasnl.PasNL;
import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.api.CardIdea;

public class KnownCardDialogFragment extends DialogFragment
{
    protected static final String ANSWER = "answer";

    CardIdea mCardIdea;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Inflated with no parent because the AlertDialog hosts the view through setView.
        View root = getActivity().getLayoutInflater().inflate(R.layout.fragment_known_card_dialog, null);
        initView(root);

        return new AlertDialog.Builder(getActivity())
                .setView(root)
                .setCancelable(true)
                .setPositiveButton(android.R.string.yes, (DialogInterface.OnClickListener) getActivity())
                .setNegativeButton(R.string.no, (DialogInterface.OnClickListener) getActivity())
                .create();
    }

    private void initView(View root)
    {
        // The return value is ignored; the call only fills mCardIdea, which the following lines
        // read.
        getCardIdea();

        ((TextView) root.findViewById(R.id.tv_cardname)).setText(mCardIdea.getTitle());
        ImageView ivLogo = ((ImageView) root.findViewById(R.id.iv_logo));
        // Without a logo URI only the placeholder resource is passed to load(); otherwise the
        // CardIdea itself goes to load(), with placeholder_logo given for both placeholder and
        // error, into ivLogo.
        if (mCardIdea.getLogoUri() == null)
        {
            PasNL.kandinsky(getActivity()).load(R.drawable.placeholder_logo);
        }
        else
        {
            PasNL.kandinsky(getActivity()).load(mCardIdea).placeholder(R.drawable.placeholder_logo).error(R.drawable.placeholder_logo).into(ivLogo);
        }
    }

    private CardIdea getCardIdea()
    {
        if (mCardIdea == null)
        {
            // Relies on the arguments set by createInstance; a missing id key reads as 0.
            long id = getArguments().getLong("id");
            mCardIdea = CardIdea.getCardIdea(getActivity(), id);
        }
        return mCardIdea;
    }

    public static KnownCardDialogFragment createInstance(long id)
    {
        KnownCardDialogFragment dialog = new KnownCardDialogFragment();
        Bundle args = new Bundle();
        args.putLong("id", id);
        dialog.setArguments(args);
        return dialog;
    }
}
