/*
 * An image view that sizes itself to its drawable's aspect ratio: the width comes from the measure
 * spec and the height follows from it.
 */
package com.dalmevik.pasnl.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public class DynamicHeightImageView extends AppCompatImageView {

    private double mHeightRatio;


    public DynamicHeightImageView(Context context, AttributeSet attrs){
        super(context, attrs);
    }


    public DynamicHeightImageView(Context context){
        super(context);
    }


    /**
     * A relayout is requested only when the ratio actually changes.
     */
    public void setHeightRatio(double ratio){
        if(ratio!=mHeightRatio){
            mHeightRatio = ratio;
            requestLayout();
        }
    }


    public double getHeightRatio(){
        return mHeightRatio;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        Drawable drawable = getDrawable();
        if (drawable != null) {
            int s = View.MeasureSpec.getSize(widthMeasureSpec);
            // Rounded up: width 301 with a 200 by 100 drawable gives 301 * 100 / 200 = 150.5,
            // measured as 151.
            int h = (int) Math.ceil((float) s * (float) drawable.getIntrinsicHeight() / (float) drawable.getIntrinsicWidth());
            setMeasuredDimension(s, h);
        }
        else {
            // Without a drawable, the default image view measuring applies.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }
}
