/*
 * Draws one detected barcode on the overlay as a translucent red rectangle, mapping its bounding
 * box from image coordinates to view coordinates through the parent Graphic's translate helpers.
 */
package com.dalmevik.pasnl.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.mlkit.vision.barcode.Barcode;

public class BarcodeGraphic extends GraphicOverlay.Graphic {
    private static final int MARKER_COLOR = Color.RED;
    private static final float STROKE_WIDTH = 4.0f;

    private final Paint rectPaint;
    private final Barcode barcode;

    public BarcodeGraphic(GraphicOverlay overlay, Barcode barcode) {
        super(overlay);

        this.barcode = barcode;
        rectPaint = new Paint();
        // Alpha 100 of 255 keeps the fill see-through, so the barcode under it stays visible.
        rectPaint.setColor(Color.argb(100, 255, 0, 0));
        rectPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        rectPaint.setStrokeWidth(STROKE_WIDTH);
    }

    @Override
    public void draw(Canvas canvas) {
        Barcode barcode = this.barcode;
        if (barcode == null) {
            throw new IllegalStateException("Attempting to draw a null barcode.");
        }

        // Draws the bounding box around the BarcodeGraphic.
        RectF rect = new RectF(barcode.getBoundingBox());
        float left = translateX(rect.left);
        float right = translateX(rect.right);
        // If translateX maps the left edge to a larger x than the right edge, min and max put the
        // edges back in order so drawRect gets a positive width.
        rect.left = Math.min(left, right);
        rect.right = Math.max(left, right);
        rect.top = translateY(rect.top);
        rect.bottom = translateY(rect.bottom);
        canvas.drawRect(rect, rectPaint);
    }
}
