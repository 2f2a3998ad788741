package com.dalmevik.pasnl.helpers.picasso;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.squareup.picasso.Transformation;

/**
 * Crops a card logo to its content: the plain border around the logo (the colour of the top-left
 * pixel) is cut away, keeping a small margin, so the logo fills its spot beside the full-screen
 * barcode.
 */
public class CardLogoCrop implements Transformation {

    /**
     * Per-channel difference still counted as border colour, for JPEG noise.
     */
    private static final int TOLERANCE = 16;

    private final int mMargin;

    public CardLogoCrop(Context context) {
        mMargin = (int) (4 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        int border = pixels[0];

        int left = width, top = height, right = -1, bottom = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (!isBorder(pixels[y * width + x], border)) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        // A logo of one plain colour has nothing to crop.
        if (right < 0) {
            return source;
        }
        left = Math.max(0, left - mMargin);
        top = Math.max(0, top - mMargin);
        right = Math.min(width - 1, right + mMargin);
        bottom = Math.min(height - 1, bottom + mMargin);
        if (left == 0 && top == 0 && right == width - 1 && bottom == height - 1) {
            return source;
        }

        Bitmap result = Bitmap.createBitmap(source, left, top, right - left + 1, bottom - top + 1);
        if (result != source) {
            source.recycle();
        }
        return result;
    }

    private static boolean isBorder(int pixel, int border) {
        return Math.abs(Color.alpha(pixel) - Color.alpha(border)) <= TOLERANCE
                && Math.abs(Color.red(pixel) - Color.red(border)) <= TOLERANCE
                && Math.abs(Color.green(pixel) - Color.green(border)) <= TOLERANCE
                && Math.abs(Color.blue(pixel) - Color.blue(border)) <= TOLERANCE;
    }

    @Override
    public String key() {
        return "cardLogoCrop(" + mMargin + ")";
    }
}
