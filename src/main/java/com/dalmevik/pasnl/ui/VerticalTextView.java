/*
 * Draws a TextView's text rotated a quarter turn, reading top to bottom. If the XML gravity asks
 * for bottom, that gravity is changed to top and the text reads bottom up instead. Measurement
 * swaps width and height to match the rotation.
 */
package com.dalmevik.pasnl.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

public class VerticalTextView extends AppCompatTextView {
    final boolean topDown;

    public VerticalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        final int gravity = getGravity();
        if (Gravity.isVertical(gravity)
                && (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
            setGravity((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.TOP);
            topDown = false;
        } else
            topDown = true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure with swapped dimensions since the text is drawn rotated
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (topDown) {
            canvas.translate(getWidth(), 0);
            // Translating first keeps the rotated text inside the view's bounds.
            canvas.rotate(90);
        } else {
            canvas.translate(0, getHeight());
            canvas.rotate(-90);
        }

        canvas.translate(this.getCompoundPaddingLeft(),
                this.getExtendedPaddingTop());
        // The layout is drawn directly instead of through super.onDraw, so the paint's color and
        // drawable state must be set by hand first.
        getPaint().setColor(getCurrentTextColor());
        getPaint().drawableState = getDrawableState();
        this.getLayout().draw(canvas);
    }
}
