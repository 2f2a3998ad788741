/*
 * Draws a slide-to-unlock control. A bitmap rests at the right edge and the user drags it left.
 * Touch events change mOffsetX, and onDraw turns that offset into the bitmap's position and the
 * left margin of the sibling ll_activated layout. After release, onDraw keeps invalidating to
 * animate the slider on or back. The first frame with the offset at the view's width calls
 * unlockCoupon and locks the view.
 */
package com.dalmevik.pasnl.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.activities.AbstractSimpleRedeemActivity;

public class CouponSliderView  extends View {

    private Bitmap mSlider = null;
    private Paint mPaint;

    private Float mLastX = new Float(0);
    /**
     * mOffsetX is how far the bitmap is shifted left of its resting spot. mAutoSpeed is the number
     * of pixels moved per frame while sliding automatically.
     */
    private float mOffsetX = 0, mAutoSpeed = 10;
    private boolean mSlideAutomatically = false;
    private boolean mTouching = false;
    private boolean mLocked = false;


    public CouponSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mSlider = BitmapFactory.decodeResource(getResources(), R.drawable.mde_pasnl_slider_coupon);

        mPaint = new Paint();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // The height always matches the slider bitmap, whatever the height spec says.
        int height = mSlider.getHeight();

        setMeasuredDimension(width, height);
    }


    @Override
    public void onDraw(Canvas canvas) {

        // Needs the parent to be a RelativeLayout that holds a LinearLayout with id ll_activated.
        LinearLayout linlay = (LinearLayout)((RelativeLayout)this.getParent()).findViewById(R.id.ll_activated);
        if(mLocked)
            mOffsetX = getWidth();

        if(mOffsetX >0)
            linlay.setVisibility(View.VISIBLE);

        if (mSlideAutomatically) {

            if (mOffsetX <= getWidth() + mSlider.getWidth() && mOffsetX >= 0) {

                // Past three quarters of the width the slider goes on to unlock; below that it
                // falls back. With width 400 the threshold is 400/4*3 = 300, so an offset of 320
                // grows by 10 per frame and 150 shrinks.
                if (mOffsetX > getWidth() / 4 * 3) {
                    mOffsetX += mAutoSpeed;
                }
                else {

                    if (mOffsetX < mAutoSpeed) {
                        // Ends at 0.1, which still passes the mOffsetX > 0 check above.
                        mOffsetX = 0.1f;
                        mSlideAutomatically = false;
                    }
                    else {
                        mOffsetX -= mAutoSpeed;
                    }
                }
            }
            else {

                // A negative offset is raised by mAutoSpeed each frame.
                if (mOffsetX < 0) {
                    if (mOffsetX > mAutoSpeed) {
                        mOffsetX = 0.1f;
                        mSlideAutomatically = false;
                    }
                    else {
                        mOffsetX += mAutoSpeed;
                    }
                }
            }

            invalidate();
        }

        if (mOffsetX >= getWidth()) {

            // Makes unlockCoupon run only once. The context must be an
            // AbstractSimpleRedeemActivity.
            if (!mLocked) {
                ((AbstractSimpleRedeemActivity) getContext()).unlockCoupon();
            }

            mLocked = true;
        }

        // At offset 0 the bitmap's right edge meets the view's right edge. At offset equal to the
        // width, it is drawn fully off the left side.
        canvas.drawBitmap(mSlider, getWidth() - mSlider.getWidth() - mOffsetX, 0, mPaint);
        super.onDraw(canvas);

        // With width 400 and offset 100, the left margin is 300 - 40 = 260.
        int itempos = getWidth() - (int)(mOffsetX);
        if(itempos<0) itempos=0;
        else itempos = itempos-40;

        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) linlay.getLayoutParams();
        mlp.setMargins(itempos, 0, 0, 0);
        linlay.setLayoutParams(mlp);
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        if(mLocked)
            return true;


        float x = ev.getX();

        switch(ev.getAction()){

            case MotionEvent.ACTION_DOWN:
                // A drag starts only if the press lands right of the bitmap's left edge and no
                // animation is running.
                if (x > getWidth() - mSlider.getWidth() - mOffsetX && mSlideAutomatically == false) {
                    mTouching = true;
                    mLastX = x;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // A jump left of more than one bitmap width ends the drag and hands over to the
                // automatic slide.
                if (mLastX - x > mSlider.getWidth()) {
                    mTouching = false;
                    mSlideAutomatically = true;
                }
                if (mTouching) {
                    mOffsetX += mLastX - x;
                    mLastX = x;
                }
                break;

            // Any release starts the automatic slide, which then picks a direction from the
            // offset.
            case MotionEvent.ACTION_UP:
                mTouching = false;
                mSlideAutomatically = true;
                break;
        }

        invalidate();
        return true;
    }


    @Override
    public boolean performClick() {
        return super.performClick();
    }


    public void enableTimer(){

        mLocked=true;
        LinearLayout linlay = (LinearLayout)((RelativeLayout)this.getParent()).findViewById(R.id.ll_activated);
        linlay.setVisibility(View.VISIBLE);
        setVisibility(View.GONE);

    }

}
