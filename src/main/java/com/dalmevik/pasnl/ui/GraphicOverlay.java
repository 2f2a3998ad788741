package com.dalmevik.pasnl.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * View laid over the camera preview that draws Graphics given in the camera image's coordinates.
 * The image is taken to fill the view centre-cropped, as the preview shows it; setImageSourceInfo
 * gives the image size already turned upright.
 */
public class GraphicOverlay extends View {

    private final Object lock = new Object();
    private final List<Graphic> graphics = new ArrayList<>();

    private int imageWidth;
    private int imageHeight;
    private boolean isImageFlipped;

    /**
     * Shape drawn on the overlay; translateX/Y map image coordinates to view coordinates.
     */
    public abstract static class Graphic {
        private final GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        public float translateX(float x) {
            float viewX = x * overlay.getScale() - overlay.getOffsetX();
            // A mirrored (front camera) image is drawn right to left.
            return overlay.isImageFlipped ? overlay.getWidth() - viewX : viewX;
        }

        public float translateY(float y) {
            return y * overlay.getScale() - overlay.getOffsetY();
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void clear() {
        synchronized (lock) {
            graphics.clear();
        }
        postInvalidate();
    }

    public void add(Graphic graphic) {
        synchronized (lock) {
            graphics.add(graphic);
        }
        postInvalidate();
    }

    public void setImageSourceInfo(int imageWidth, int imageHeight, boolean isFlipped) {
        synchronized (lock) {
            this.imageWidth = imageWidth;
            this.imageHeight = imageHeight;
            this.isImageFlipped = isFlipped;
        }
        postInvalidate();
    }

    private float getScale() {
        if (imageWidth == 0 || imageHeight == 0) {
            return 1f;
        }
        // Centre-crop: the image is scaled until it covers the whole view.
        return Math.max((float) getWidth() / imageWidth, (float) getHeight() / imageHeight);
    }

    private float getOffsetX() {
        return imageWidth == 0 ? 0 : (imageWidth * getScale() - getWidth()) / 2;
    }

    private float getOffsetY() {
        return imageHeight == 0 ? 0 : (imageHeight * getScale() - getHeight()) / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (lock) {
            for (Graphic graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }
}
