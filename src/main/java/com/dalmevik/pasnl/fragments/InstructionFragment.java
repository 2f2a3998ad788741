/*
 * Displays one instruction page made of a string and a drawable, both given as resource ids.
 * newInstance sets the ids directly on the fields and also stores them in the arguments. onCreate
 * reads them back from the arguments, so the ids survive when the system recreates the fragment
 * with only its arguments. onCreateView then inflates fragment_instruction and fills in the text
 * and the image.
 */
package com.dalmevik.pasnl.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmevik.pasnl.R;

public class InstructionFragment extends PasNLFragment
{
    protected int mTextId;
    protected int mImageId;

    public static InstructionFragment newInstance(int textResId, int imageResId)
    {
        InstructionFragment result = new InstructionFragment();
        result.mTextId = textResId;
        result.mImageId = imageResId;
        Bundle args = new Bundle();
        args.putInt("text_res_id", textResId);
        args.putInt("image_res_id", imageResId);
        result.setArguments(args);
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null)
        {
            // The current field value serves only as the default when a key is missing from the
            // arguments.
            mTextId = args.getInt("text_res_id", mTextId);
            mImageId = args.getInt("image_res_id", mImageId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_instruction, container, false);

        TextView tvInstructions = (TextView) view.findViewById(R.id.tv_instruction);
        String stringValue = "";
        // A missing string resource is logged and the page shows empty text instead of failing.
        try
        {
            stringValue = getResources().getString(mTextId);
        }
        catch (Resources.NotFoundException e)
        {
            e.printStackTrace();
        }
        tvInstructions.setText(stringValue);

        ImageView ivInstruction = (ImageView) view.findViewById(R.id.iv_instruction);
        // The image id has no such guard: getDrawable throws Resources.NotFoundException for an id
        // it cannot resolve.
        ivInstruction.setImageDrawable(getResources().getDrawable(mImageId));

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Adds nothing to the saved state, because both ids already persist through the arguments.
        super.onSaveInstanceState(outState);
    }
}
