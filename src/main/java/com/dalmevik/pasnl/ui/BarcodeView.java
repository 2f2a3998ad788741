/*
 * Shows a barcode bitmap built from a scanner Barcode. Callers set it up through chained setters
 * (barcode, optional caption TextView, size, error drawable) and then call go(). The bitmap is
 * built on a background thread, and the result or the error drawable is then applied on the UI
 * thread. A shared lock covers both showBitmap setting the bitmap and trimMemory recycling it, so
 * the two do not overlap.
 */
package com.dalmevik.pasnl.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmevik.pasnl.scanner.Barcode;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EView;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.UiThread.Propagation;

@EView
public class BarcodeView extends ImageView {

	private static final String TAG = "barcode";

    private TextView mText;
    private Barcode mBarcode;
    private int mBarcodeWidth;
    private int mBarcodeHeight;
    /**
     * -1 means no error drawable. showErrorDrawable only applies ids greater than zero.
     */
    private int mErrorDrawable = -1;
    
    /**
     * Guards the drawable swap in showBitmap against the recycle in trimMemory.
     */
    private final Object animationLock = new Object();

    public BarcodeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    public BarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarcodeView(Context context) {
        super(context);
    }
    
    
    
    /**
     * Recycles the bitmap that is currently shown and clears the image, so the view no longer
     * references the freed pixels.
     */
    public void trimMemory()
	{
		synchronized (animationLock) {
			Drawable currentAnimation = getDrawable();
			if (currentAnimation != null && currentAnimation instanceof BitmapDrawable)
			{
				Bitmap b = ((BitmapDrawable) currentAnimation).getBitmap();
				if (b != null && !b.isRecycled()) {
					b.recycle();
				}
			}
			setImageDrawable(null);
			setImageBitmap(null);
			System.gc();
		}
	}

    public BarcodeView withBarcode(Barcode barcode) {
        mBarcode = barcode;
        return this;
    }

    public BarcodeView intoTextView(TextView text) {
        mText = text;
        return this;
    }
    
    public BarcodeView resize(int width, int height) {
        mBarcodeWidth = width;
        mBarcodeHeight = height;
        return this;
    }

    /**
     * @param drawableId An optional drawable to show in case of error
     */
    public BarcodeView error(int drawableId) {
    	mErrorDrawable = drawableId;
    	return this;
    }

    /**
     * Start loading the barcode in the background and setting the bitmap in this ImageView.
     */
    public void go() {
        // withBarcode must be called first, or this throws NullPointerException. Generation starts
        // only when the barcode is complete or has an image path; otherwise the error drawable is
        // shown straight away.
        if (mBarcode.isComplete() || mBarcode.getImagePath() != null)
		    loadBitmapInBackground();
        else {      
        	Log.e(TAG, "Barcode format is null");
        	showErrorDrawable();
        }
    }

    @Background
    protected void loadBitmapInBackground() {
        try {
            Log.i(TAG, "Generate barcode...");
            // The size comes from resize and is 0 by 0 if resize was never called.
            Bitmap b = mBarcode.generateBitmap(mBarcodeWidth, mBarcodeHeight);
            if (b == null) {
                Log.e(TAG, "Generated bitmap is null");
                showErrorDrawable();
            } else {
                showBitmap(b);
            }
            
        } catch (Exception e) {
            // Any exception during generation is logged and turned into the error drawable, so the
            // task never fails silently.
            Log.e(TAG, Log.getStackTraceString(e));
            showErrorDrawable();
        }
    }

    @UiThread(propagation=Propagation.REUSE)
    protected void showErrorDrawable() {
    	Log.w(TAG, "Failed to show barcode");
        // Both 0 and the default -1 skip this, leaving the current image in place.
        if (mErrorDrawable > 0)
        	setImageResource(mErrorDrawable);
    }

    @UiThread(propagation=Propagation.REUSE)
    protected void showBitmap(Bitmap b) {
    	synchronized (animationLock) {
    		Log.d("DEBUG", "BarcodeView set image bitmap");

    		setImageBitmap(b);
        	// The caption is filled in only on success, in monospace, and only when intoTextView
        	// supplied a TextView.
        	if (mText != null) {
	            mText.setText(mBarcode.getCodeForDisplay());
	            mText.setTypeface(Typeface.MONOSPACE);
	            mText.setVisibility(TextView.VISIBLE);
        	}
    	}
    }
}
