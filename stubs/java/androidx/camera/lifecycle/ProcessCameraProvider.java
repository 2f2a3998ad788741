// Stand-in for CameraX's ProcessCameraProvider (androidx.camera:camera-lifecycle) and the camera device behind it, which
// can't be had here. The camera is pointed at `scene` (a blank page when null): while the lifecycle owner is resumed, each
// bound ImageAnalysis gets it as YUV_420_888 frames, ten a second, a new frame only once the analyzer closed the last one.
// Focus and the other camera controls succeed at once.
package androidx.camera.lifecycle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.FocusMeteringResult;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.UseCase;
import androidx.camera.core.impl.CameraConfig;
import androidx.camera.core.impl.TagBundle;
import androidx.camera.core.impl.utils.ExifData;
import androidx.concurrent.futures.ResolvableFuture;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.nio.ByteBuffer;
import java.util.Arrays;

public final class ProcessCameraProvider {
    /** What the camera is pointed at. */
    public static volatile Bitmap scene;

    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private ProcessCameraProvider() {
    }

    /**
     * The context is ignored and the future is already done, whereas CameraX may finish
     * initialising the camera later.
     */
    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return done(INSTANCE);
    }

    /**
     * The selector is ignored, and only ImageAnalysis use cases are served; CameraX binds every
     * use case to the camera the selector picks and throws IllegalArgumentException when none
     * matches.
     */
    public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector cameraSelector, UseCase... useCases) {
        for (UseCase useCase : useCases) {
            if (useCase instanceof ImageAnalysis) {
                owner.getLifecycle().addObserver(new Film((ImageAnalysis) useCase));
            }
        }
        return new Device();
    }

    private static <V> ListenableFuture<V> done(V value) {
        ResolvableFuture<V> future = ResolvableFuture.create();
        future.set(value);
        return future;
    }

    /** Takes a frame every 100 ms while resumed, unless the analyzer still holds the previous one. */
    private static final class Film implements LifecycleEventObserver, Runnable {
        private final Handler mHandler = new Handler(Looper.getMainLooper());
        private final ImageAnalysis mAnalysis;
        private volatile Frame mOpen;

        Film(ImageAnalysis analysis) {
            mAnalysis = analysis;
        }

        @Override
        public void onStateChanged(LifecycleOwner owner, Lifecycle.Event event) {
            if (event == Lifecycle.Event.ON_RESUME) {
                mHandler.post(this);
            } else if (event == Lifecycle.Event.ON_PAUSE) {
                mHandler.removeCallbacks(this);
            }
        }

        @Override
        public void run() {
            if (mOpen == null) {
                mOpen = new Frame(scene, this);
                mAnalysis.offer(mOpen);
            }
            mHandler.postDelayed(this, 100);
        }
    }

    /** One camera frame, as CameraX hands it to an analyzer. */
    private static final class Frame implements ImageProxy, ImageInfo {
        private final Picture mPicture;
        private final Film mFilm;
        private Rect mCropRect;

        Frame(Bitmap scene, Film film) {
            mPicture = new Picture(scene);
            mFilm = film;
            mCropRect = new Rect(0, 0, getWidth(), getHeight());
        }

        @Override
        public void close() {
            mFilm.mOpen = null;
        }

        @Override
        public Rect getCropRect() {
            return mCropRect;
        }

        @Override
        public void setCropRect(Rect rect) {
            mCropRect = rect;
        }

        @Override
        public int getFormat() {
            return mPicture.getFormat();
        }

        @Override
        public int getWidth() {
            return mPicture.getWidth();
        }

        @Override
        public int getHeight() {
            return mPicture.getHeight();
        }

        /** The app reads the frame through getImage(). */
        @Override
        public ImageProxy.PlaneProxy[] getPlanes() {
            // CameraX gives one PlaneProxy per image plane here, three for YUV_420_888, where this
            // stub gives null.
            return null;
        }

        @Override
        public Image getImage() {
            return mPicture;
        }

        @Override
        public ImageInfo getImageInfo() {
            return this;
        }

        @Override
        public TagBundle getTagBundle() {
            return TagBundle.emptyBundle();
        }

        @Override
        public long getTimestamp() {
            return mPicture.getTimestamp();
        }

        @Override
        public int getRotationDegrees() {
            // The stub always reports 0; CameraX reports the rotation needed to bring the frame
            // upright for the target.
            return 0;
        }

        @Override
        public void populateExifData(ExifData.Builder exifBuilder) {
        }
    }

    /** The frame's pixels: a YUV_420_888 image of the scene, luminance from its colours, neutral chroma. */
    private static final class Picture extends Image {
        private final int mWidth, mHeight;
        private final long mTimestamp = System.nanoTime();
        private final Image.Plane[] mPlanes;

        Picture(Bitmap scene) {
            mWidth = scene == null ? 640 : scene.getWidth();
            mHeight = scene == null ? 480 : scene.getHeight();
            byte[] y = new byte[mWidth * mHeight], chroma = new byte[(mWidth / 2) * (mHeight / 2)];
            Arrays.fill(y, (byte) 255);
            Arrays.fill(chroma, (byte) 128);
            if (scene != null) {
                int[] argb = new int[mWidth * mHeight];
                scene.getPixels(argb, 0, mWidth, 0, 0, mWidth, mHeight);
                for (int i = 0; i < argb.length; i++) {
                    y[i] = (byte) ((299 * ((argb[i] >> 16) & 255) + 587 * ((argb[i] >> 8) & 255) + 114 * (argb[i] & 255)) / 1000);
                }
            }
            mPlanes = new Image.Plane[] {plane(y, mWidth), plane(chroma, mWidth / 2), plane(chroma, mWidth / 2)};
        }

        private static Image.Plane plane(byte[] data, int rowStride) {
            return new Image.Plane() {
                @Override
                public int getRowStride() {
                    return rowStride;
                }

                @Override
                public int getPixelStride() {
                    return 1;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return ByteBuffer.wrap(data);
                }
            };
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return mWidth;
        }

        @Override
        public int getHeight() {
            return mHeight;
        }

        @Override
        public long getTimestamp() {
            return mTimestamp;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Image.Plane[] getPlanes() {
            return mPlanes;
        }

        @Override
        public void close() {
        }
    }

    /** The camera's controls: every request succeeds at once. */
    private static final class Device implements Camera, CameraControl {
        @Override
        public CameraControl getCameraControl() {
            return this;
        }

        @Override
        public CameraInfo getCameraInfo() {
            // CameraX returns the bound camera's CameraInfo here; this stub returns null.
            return null;
        }

        @Override
        public CameraConfig getExtendedConfig() {
            return null;
        }

        @Override
        public ListenableFuture<Void> enableTorch(boolean torch) {
            return done(null);
        }

        @Override
        public ListenableFuture<FocusMeteringResult> startFocusAndMetering(FocusMeteringAction action) {
            return done(FocusMeteringResult.create(true));
        }

        @Override
        public ListenableFuture<Void> cancelFocusAndMetering() {
            return done(null);
        }

        @Override
        public ListenableFuture<Void> setZoomRatio(float ratio) {
            return done(null);
        }

        @Override
        public ListenableFuture<Void> setLinearZoom(float linearZoom) {
            return done(null);
        }

        @Override
        public ListenableFuture<Integer> setExposureCompensationIndex(int value) {
            return done(value);
        }
    }
}
