/*
 * Shows stamp cards as checkable rows and tracks which positions the user picked. Tapping a row
 * toggles its position in selectedPositions, updates the checkbox and overlay, and tells the
 * hosting activity to enable or disable redeeming. Rows bound after onlyShowSelection instead show
 * each item's own Boolean value and ignore taps.
 */
package com.dalmevik.pasnl.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.activities.CardSelectStampCardsActivity;

import java.util.ArrayList;

public class StampCardsAdapter extends ArrayAdapter<Boolean> {

    private final Context mContext;

    /**
     * Reassigned on every getView call, so these hold only the most recently bound row's views.
     */
    private CheckBox mCheckBox = null;
    private View mOverlayView = null;
    /**
     * Positions in the order they were selected, with no duplicates, because a tap on a listed
     * position removes it.
     */
    private ArrayList<Integer> selectedPositions = new ArrayList<Integer>();
    private boolean mOnlyShowsSelectionChecked = false;

    public StampCardsAdapter(Context context, Boolean[] values) {
        super(context, R.layout.list_item_stamp_card, values);

        mContext = context;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.list_item_stamp_card, null);
        }

        mCheckBox = convertView.findViewById(R.id.cb_is_selected);
        mCheckBox.setVisibility(View.VISIBLE);
        mOverlayView = convertView.findViewById(R.id.overlay);

        // Row state is rebuilt from selectedPositions because inflated views are recycled across
        // positions.
        if(selectedPositions.contains(position)) {
            mCheckBox.setChecked(true);
            mOverlayView.setVisibility(View.VISIBLE);
        } else {
            mCheckBox.setChecked(false);
            mOverlayView.setVisibility(View.GONE);
        }

        if (!mOnlyShowsSelectionChecked) {
            convertView.setClickable(true);
            // Each bind replaces the listener, so a recycled view always toggles the position it
            // currently shows.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checked again because listeners attached before onlyShowSelection stay on
                    // their views.
                    if (!mOnlyShowsSelectionChecked) {
                        if (selectedPositions.contains(position)) {
                            CheckBox  _checkBox = v.findViewById(R.id.cb_is_selected);
                            _checkBox.setChecked(false);
                            v.findViewById(R.id.overlay).setVisibility(View.GONE);
                            // Boxed so the list removes the matching value instead of the element
                            // at index position.
                            selectedPositions.remove(new Integer(position));
                        } else {
                            CheckBox _checkBox = v.findViewById(R.id.cb_is_selected);
                            _checkBox.setChecked(true);
                            v.findViewById(R.id.overlay).setVisibility(View.VISIBLE);
                            selectedPositions.add(position);
                        }
                        // mContext must be a CardSelectStampCardsActivity, otherwise the cast
                        // below throws ClassCastException on the first tap.
                        if (selectedPositions.size() > 0) {
                            ((CardSelectStampCardsActivity)mContext).enableRedeem();
                        } else {
                            ((CardSelectStampCardsActivity)mContext).disableRedeem();
                        }
                    }
                }
            });
        } else {
            // When only showing the selection, reflect the item's value and disallow changes
            mCheckBox.setChecked(getItem(position));
            int _visibility = getItem(position) ? View.VISIBLE : View.GONE;
            mOverlayView.setVisibility(_visibility);
            mCheckBox.setEnabled(false);
        }

        return convertView;
    }

    public void onlyShowSelection() {
        mOnlyShowsSelectionChecked = true;
    }

    /**
     * Returns the field itself, so changes made by the caller change the adapter's selection.
     */
    public ArrayList<Integer> getSelectedPositions() {
        return selectedPositions;
    }
}
