/*
 * Wraps one card-style button inside a parent layout, finding its child views by fixed ids within
 * the button found by the given id. Setters then change icon, label, info text, count, visibility,
 * click listener and enabled state. The constructor looks up the references before anything else,
 * because every setter relies on them.
 */
package com.dalmevik.pasnl.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmevik.pasnl.R;

public class CardButton {
    private RelativeLayout rl_button;
    private RelativeLayout rl_disabled;
    private TextView tv_count;
    private TextView tv_button;
    private TextView tv_button_info;
    private ImageView iv_button;

    /**
     * Passing -1 for image or text keeps whatever the layout already shows.
     */
    public CardButton(ViewGroup layout, int id, int image, int text) {
        setupReferences(layout, id);

        setImage(image);
        setText(text);

        setVisibility(View.VISIBLE);
    }

    public void setupReferences(ViewGroup layout, int id) {
        // If an id is not found, the field stays null and later setters throw
        // NullPointerException.
        rl_button = layout.findViewById(id);
        iv_button = rl_button.findViewById(R.id.iv_button);
        tv_button = rl_button.findViewById(R.id.tv_button);
        tv_button_info = rl_button.findViewById(R.id.tv_button_info);
        tv_count = rl_button.findViewById(R.id.tv_button_count);
        rl_disabled = rl_button.findViewById(R.id.rl_disable_overlay);
    }

    private void setText(int res) {
        if(res == -1)
            return;

        tv_button.setText(res);
    }

    public void setCount(String count) {
        // For example, "5" shows "(5)", while null or "" clears the count.
        if(count != null && !count.isEmpty())
            tv_count.setText("(" + count + ")");
        else
            tv_count.setText("");
    }

    public void setText(String res) {
        tv_button.setText(res);
    }

    public void setInfo(String res) {
        tv_button_info.setText(res);
    }

    public void setVisibility(int v) {
        rl_button.setVisibility(v);
    }

    public void setImage(int image) {
        if(image == -1)
            return;

        iv_button.setBackgroundResource(image);
    }

    public void setOnClickListener(View.OnClickListener listener) {
        rl_button.setOnClickListener(listener);
    }

    public void setEnabled(boolean enabled) {
        rl_button.setEnabled(enabled);
        // A disabled button shows the overlay on top of itself. Enabling it hides the overlay with
        // GONE.
        rl_disabled.setVisibility(enabled ? View.GONE : View.VISIBLE);
    }
}
