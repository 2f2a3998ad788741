/*
 * Runs a camera preview screen and turns each shot into a rotated, scaled and centre-cropped JPEG
 * that subclasses receive as a file. Surface callbacks drive the lifecycle. surfaceCreated calls
 * cameraStart, which opens the selected camera on an AsyncTask worker and sets its rotation,
 * preview and picture sizes, focus mode and preview display. cameraChanged then sizes the surface
 * parent to the preview's shape and starts the preview. A capture goes through takePicture into
 * the JPEG callback, which reads the EXIF orientation, transforms the bitmap to getPhotoWidth by
 * getPhotoHeight and writes it to the album directory. The open, stop, resize, setup and autofocus
 * paths share the Camera field across threads under the static CAMERA_LOCK.
 */
package com.dalmevik.pasnl.activities;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dalmevik.pasnl.PasNL;
import com.dalmevik.pasnl.R;
import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.Tag;
import com.drew.metadata.exif.ExifIFD0Directory;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

/**
 * Subclasses supply the output size and the lifecycle hooks, and pick a camera with
 * cameraStart(int); prepareSurface registers this activity as the SurfaceHolder callback.
 */
public abstract class AbstractCameraActivity extends PasNLActivity implements SurfaceHolder.Callback
{

    private static final String TAG = "AbstractCameraActivity";

    private static final boolean DEBUG = true;

    /*
     * custom tweaking
     */
    private static final boolean USE_FANCY_OVERLAY = true;
    private static final boolean USE_DYNAMIC_CAMERA_RATIO = false;
    private static final boolean USE_MAX_CAMERA_RATIO = false;
    private static final boolean SINGLE_SHOT_FOCUS = true;
    /**
     * When false, neither the surface callbacks nor onPause open or release the camera.
     */
    private static final boolean OPEN_CAMERA_IN_BACKGROUND = true;

    /*
     * picture scale optimizations
     */
    private static final boolean SCALE_PHOTO = true;
    private static final boolean STOP_PREVIEW_ON_CAPTURE = true;
    private static final boolean SCALE_PHOTO_MANUALLY = SCALE_PHOTO && false;

    protected static final boolean TESTING_VIDEO_DIMENSIONS = false;
    private static final int DESIRED_WIDTH = 853;
    private static final int DESIRED_HEIGHT = 480;

    /**
     * onReady runs on the AsyncTask worker right after a successful open. onFinished and onFailure
     * run later, in onPostExecute on the UI thread.
     */
    public interface CameraCallback
    {

        public void onReady();

        public void onFinished();

        public void onFailure(CameraException e);
    }

    protected SurfaceView mSurfaceView;
    private  View mSurfaceOverlay;
    private ViewGroup mSurfaceParent;
    private SurfaceHolder mSurfaceHolder;
    private Camera mCamera;
    /**
     * -1 means no camera is selected: cameraStart() then releases instead of opening, and
     * cameraStop resets the id to -1 unless told to continue.
     */
    protected int mCameraId = -1;
    /**
     * getOptimalSize sets this to the widest width-over-height ratio among the sizes it scans,
     * starting from 1.
     */
    private double mCameraRatio = 1.0;
    /**
     * True only when the open camera supports FOCUS_MODE_AUTO; otherwise performAutoFocus and the
     * autofocus runnable do nothing.
     */
    protected boolean mCameraAutoFocus;
    private PictureCallback mJpegCallback;
    private ShutterCallback mShutterCallback;
    /**
     * Cleared on each open, so the first cameraChanged afterwards resizes the surface parent once;
     * later calls go straight to starting the preview.
     */
    private boolean mCorrectedSurface;
    /**
     * Set when a capture is requested with no open camera; the autofocus callback then takes the
     * picture once focusing completes.
     */
    private boolean mCaptureWhenReady = false;
    private Button mBtCapture;

    /**
     * getCameraInfo fills these with camera indexes; they stay -1 when no camera of that facing
     * exists or below API 9.
     */
    protected int mCameraIdFront = -1;
    protected int mCameraIdBack = -1;
    protected ImageButton mBtCameraBack;
    protected ImageButton mBtCameraFront;

    /**
     * Static, so instances of every subclass share it. It guards mCamera against the UI thread,
     * the AsyncTask worker and posted runnables using it at the same time.
     */
    private static final Object CAMERA_LOCK = new Object();

    private AutoFocusCallback mAutoFocusCallback;

    /**
     * Holds the Surface.ROTATION_* constant read at open time, not degrees; getBounds compares it
     * against those constants.
     */
    private int mCameraRotation;
    /**
     * performAutoFocus and the failed-focus retry post this runnable. It rechecks the camera under
     * the lock because the camera may be released between posting and running.
     */
    private final Runnable mAutoFocusRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            synchronized (CAMERA_LOCK)
            {
                if (mCamera != null && mCameraAutoFocus)
                {
                    Log.d(TAG, "focussing...");
                    mCamera.autoFocus(mAutoFocusCallback);
                }
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_camera);

        mBtCapture = (Button) findViewById(R.id.btn_capture);
        mBtCapture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                captureImage();
            }
        });

        // Must run before showCameraButtons, which compares the ids this fills.
        getCameraInfo();

        showCameraButtons();

        prepareSurface();
        mShutterCallback = new ShutterCallback()
        {
            @Override
            public void onShutter()
            {
                Log.i(TAG, "shutter sound");
            }
        };
        // After a failed focus it retries every 200 ms through the same runnable for as long as
        // the camera stays open with autofocus. Either way, a pending capture request is then
        // fulfilled.
        mAutoFocusCallback = new AutoFocusCallback()
        {
            @Override
            public void onAutoFocus(boolean success, Camera camera)
            {
                if (success)
                {
                    Log.d(TAG, "focussed");
                } else
                {
                    Log.d(TAG, "not focussed");
                    mSurfaceView.postDelayed(mAutoFocusRunnable, 200);
                }
                if (mCaptureWhenReady) {
                    mCaptureWhenReady = false;
                    captureImage();
                }
            }
        };
        mJpegCallback = new PictureCallback()
        {
            @Override
            public void onPictureTaken(byte[] data, Camera camera)
            {
                if (camera != null)
                {
                    // The preview is stopped before the slow decode and transform below; only a
                    // later cameraChanged restarts it.
                    camera.stopPreview();
                }
                onCameraCapturing();
                // Each shot gets its own file in the album directory, named by the current epoch
                // milliseconds plus .jpg.
                File file = new File(PasNL.getAlbumDir(AbstractCameraActivity.this),
                        String.format(Locale.getDefault(), "%d.jpg", System.currentTimeMillis()));

                InputStream dataStream = null;
                Metadata metadata = null;
                try
                {
                    dataStream = new ByteArrayInputStream(data);
                    // The metadata is used to log every directory, error and tag, and to find the
                    // EXIF orientation.
                    metadata = ImageMetadataReader.readMetadata(new BufferedInputStream(dataStream), false); // do some investigation, should we set that to true?
                    for (Directory directory : metadata.getDirectories())
                    {
                        Log.d("pasnl", "[Camera] [Exif] " + directory.getName());
                        for (String err : directory.getErrors())
                        {
                            Log.e("pasnl", "[Camera] [Exif] -> " + err);
                        }
                        for (Tag tag : directory.getTags())
                        {
                            Log.d("pasnl", "[Camera] [Exif] -> " + tag.getTagName() + " = " + tag.getDescription());
                        }
                    }


                    // 0 equals ExifInterface.ORIENTATION_UNDEFINED, so a missing tag takes the
                    // same path as an undefined one.
                    int exifOrientation = 0;

                    ExifIFD0Directory exifIFD0Directory = metadata.getDirectory(ExifIFD0Directory.class);
                    if (exifIFD0Directory != null && exifIFD0Directory.containsTag(ExifIFD0Directory.TAG_ORIENTATION))
                    {
                        exifOrientation = exifIFD0Directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
                        Log.d("pasnl", "[Camera] Rotate based on EXIF DATA TAG Orientation TAG=" + exifOrientation);
                    }

                    int degrees = 0;
                    // Setting pre rotate
                    Matrix mtx = new Matrix();
                    // Pure rotations become degrees, which are applied after the landscape check
                    // below. Flips go into the matrix now. Transpose, transverse and unknown
                    // values leave the matrix untouched and degrees at 0.
                    switch (exifOrientation) {
                        case ExifInterface.ORIENTATION_UNDEFINED:
                            degrees = 0;
                            Log.d("pasnl", "[Camera] Exif: no rotation information");
                            break;
                        case ExifInterface.ORIENTATION_NORMAL:
                            // Do nothing. The original image is fine.
                            degrees = 0;
                            Log.d("pasnl", "[Camera] Exif: rotate " + degrees);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            degrees = 90;
                            Log.d("pasnl", "[Camera] Exif: rotate " + degrees);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            degrees = 180;
                            Log.d("pasnl", "[Camera] Exif: rotate " + degrees);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            degrees = 270;
                            Log.d("pasnl", "[Camera] Exif: rotate " + degrees);
                            break;
                        case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                            Log.d("pasnl", "[Camera] Exif: flip horizontal");
                            // The mirror is put into the matrix first, so the rotation and scale
                            // appended later act on the mirrored image.
                            mtx.postScale(-1, 1);
                            break;
                        case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                            Log.d("pasnl", "[Camera] Exif: flip vertical");
                            mtx.postScale(1, -1);
                            break;
                        case ExifInterface.ORIENTATION_TRANSPOSE:
                            Log.e("pasnl", "[Camera] Exif: transpose not supported");
                            break;
                        case ExifInterface.ORIENTATION_TRANSVERSE:
                            Log.e("pasnl", "[Camera] Exif: transverse not supported");
                            break;
                        default:
                            Log.e("pasnl", "[Camera] Exif: unexpected value: " + exifOrientation);
                            break;
                    }
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0,
                            data.length);

                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();

                    /*
                    If no rotation is known, then see if we can rotate it to a 'correct'
                    orientation; if the width is greater than the height, we'll assume it
                    is a landscape photo and rotated by 90 degrees...
                     */
                    if (degrees == 0) {
                        // For example, a 1280x720 frame with no EXIF rotation gets degrees 90.
                        // Flipped frames also reach this check, because they keep degrees 0.
                        if (width > height) {
                            degrees = 90;
                            Log.d("pasnl", "[Camera] Width is longer than height; photo assumed to be landscape; rotate " + degrees);
                        } else {
                            Log.d("pasnl", "[Camera] Height is longer than or equal to width; photo assumed to be portrait; don't rotate");
                        }
                    }

                    if (degrees != 0) {
                        // The pivot is the source centre. createBitmap shifts the transformed
                        // bounds back to the origin, so the pivot does not offset the result.
                        mtx.postRotate(degrees, width / 2, height / 2);
                    }

                // This is the subclass's target size: the scale below makes the image cover it,
                // and the crop trims the surplus.
                int maxWidth = getPhotoWidth();
                int maxHeight = getPhotoHeight();

                    /*
                    First scale it up.
                     */

                    float scale = 0f;

                    // Chooses the larger of the two scale factors, so the result covers maxWidth x
                    // maxHeight with a surplus on one axis for the centre crop below. The factors
                    // come from the width and height after rotation.
                    int rotatedWidth = degrees == 90 || degrees == 270 ? height : width;
                    int rotatedHeight = degrees == 90 || degrees == 270 ? width : height;
                    // For example, 1280x720 rotated by 90 is 720x1280. With a 480x640 target, 0.75
                    // > 0.5625, so scale = 480/720 ≈ 0.667, giving about 480x853.
                    if ((float)maxWidth / (float)maxHeight > (float)rotatedWidth / (float)rotatedHeight) {
                        scale = (float) maxWidth / (float) rotatedWidth;
                    } else {
                        scale = (float) maxHeight / (float) rotatedHeight;
                    }
                    // The scale is appended last, so it acts on the rotated image. The next call
                    // applies the whole matrix in one pass and recycles the decoded bitmap, which
                    // must not be used afterwards.
                    mtx.postScale(scale, scale);
                                        /*
                    Now cut it in the middle
                     */

                    Bitmap modifiedBitmap = modifyBitmap(bitmap, 0, 0, width, height, mtx);

                    width = modifiedBitmap.getWidth();
                    height = modifiedBitmap.getHeight();

                    // Continuing the example, 480x853 cropped to 480x640 gives left 0 and top (853
                    // - 640) / 2 = 106. A side shorter than the target keeps its full length with
                    // offset 0, so the output can be smaller than the target.
                    int left = width >= maxWidth? (width - maxWidth) / 2:0;
                    int top = height >= maxHeight? (height - maxHeight) / 2:0;

                    int newWidth = width >= maxWidth? maxWidth:width;
                    int newHeight = height >= maxHeight? maxHeight:height;

                    // A null matrix makes this a plain region copy, and the scaled bitmap is
                    // recycled inside.
                    modifiedBitmap = modifyBitmap(modifiedBitmap, left, top, newWidth, newHeight, null);

                    FileOutputStream out = new FileOutputStream(file);
                    // Quality 30 out of 100 favours small files over detail.
                    modifiedBitmap.compress(CompressFormat.JPEG, 30, out);
                    out.close();

                    // The byte count logged is that of the camera's JPEG data, not the written
                    // file.
                    Log.d(TAG, "[Camera] stored " + modifiedBitmap.getWidth() + "x" + modifiedBitmap.getHeight() + " JPEG, " + data.length + " bytes");

                }
                catch (FileNotFoundException e)
                {
                    // Each caught failure, OutOfMemoryError included, is rethrown unchecked, so
                    // onCameraCaptured is not reached for that shot.
                    throw new RuntimeException(e);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                } catch (ImageProcessingException e) {
                    throw new RuntimeException(e);
                } catch (MetadataException e) {
                    throw new RuntimeException(e);
                } catch (OutOfMemoryError e) {
                    throw new RuntimeException(e);
                } finally {
                    synchronized (CAMERA_LOCK) {
                    }

                }

                // Hands the written file to the subclass.
                onCameraCaptured(file);
            }

            // Cuts the region and applies the optional matrix with filtering. When createBitmap
            // returns a new bitmap, the source is recycled, so callers must drop their reference
            // to it. When createBitmap hands back the source itself, the source is returned as is.
            private Bitmap modifyBitmap(Bitmap originalBitmap, int left, int top, int width, int height, Matrix matrix) {
                Bitmap bitmap = originalBitmap;
                Log.d("pasnl", "[Camera] Bitmap " + originalBitmap.getWidth() + "x" + originalBitmap.getHeight() +
                        " to region " + left + "," + top + ";" + width + "x" + height + ", matrix: " + matrix);
                bitmap = Bitmap.createBitmap(bitmap, left, top,
                        width, height, matrix, true);
                if (!bitmap.equals(originalBitmap)) {
                    Log.d("pasnl", "[Camera] Created new bitmap with region " + left + "," + top + ";" + width + "x" + height +
                            ", matrix: " + matrix);
                    if (originalBitmap != null && !originalBitmap.isRecycled()) {
                        originalBitmap.recycle();
                    }
                    return bitmap;
                }
                return originalBitmap;
            }
        };
    }

    @Override
    protected void onPause() {
        super.onPause();
        // With directAccess true and continueCamera false, this clears mCameraId and calls
        // onCameraStopped inline, since onPause runs on the UI thread.
        if (OPEN_CAMERA_IN_BACKGROUND) cameraStop(true, false);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        if (OPEN_CAMERA_IN_BACKGROUND) {
            // Opens whatever mCameraId holds. When it is -1, as after onPause, this only releases
            // the camera.
            cameraStart();
        }
        // Fades the busy overlay out. If an open was started, the worker's cameraStop posts it
        // visible again until onFinished hides it.
        showBusy(true, false);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        // While the asynchronous open is still running, mCamera is null; cameraOpened then makes
        // this call once the open completes.
        if (OPEN_CAMERA_IN_BACKGROUND && mCamera != null)
        {
            cameraChanged(width, height);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        if (OPEN_CAMERA_IN_BACKGROUND) cameraStop(true, false);
        // Shows the overlay at once, since this callback runs on the UI thread.
        showBusy(true, true);
    }

    /**
     * Receives the cropped JPEG that the picture callback wrote.
     */
    protected abstract void onCameraCaptured(File file);

    /**
     * Called after the preview stops and before the shot is decoded and transformed.
     */
    protected abstract void onCameraCapturing();

    /**
     * Called when a camera is released without a reopen following, on the UI thread either inline
     * or by a post.
     */
    protected abstract void onCameraStopped();

    /**
     * Called before the asynchronous open starts.
     */
    protected abstract void onCameraStarted();

    /**
     * Target width and height in pixels of the saved photo. Their ratio also decides which side
     * drives the scale factor.
     */
    protected abstract int getPhotoWidth();

    protected abstract int getPhotoHeight();

    /**
     * The front button appears only when a front camera exists and its id differs from the back
     * one. A button that is still null is skipped.
     */
    protected void showCameraButtons() {
        if (mCameraIdFront != mCameraIdBack) {
            if (mCameraIdFront > -1 && mBtCameraFront != null) {
                mBtCameraFront.setVisibility(View.VISIBLE);
            }
        }
        if (mCameraIdBack > -1 && mBtCameraBack != null) {
            mBtCameraBack.setVisibility(View.VISIBLE);
        }

    }


    /**
     * Registers this activity for surface lifecycle callbacks. Below API 11 the holder needs the
     * push-buffer type for a camera preview to display.
     */
    private void prepareSurface()
    {
        mSurfaceView = (SurfaceView) findViewById(R.id.surface);
        mSurfaceParent = (ViewGroup) mSurfaceView.getParent();
        mSurfaceOverlay = findViewById(R.id.surface_overlay);
        mSurfaceHolder = mSurfaceView.getHolder();
        mSurfaceHolder.addCallback(this);
        if (Build.VERSION.SDK_INT < 11)
        {
            mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
    }

    /**
     * Unchecked, so it can leave cameraOpen(boolean) into the AsyncTask, which stores it for
     * onFailure.
     */
    public static class CameraException extends RuntimeException
    {

        private static final long serialVersionUID = 1126998786450638583L;

        public CameraException(Throwable t)
        {
            super(t);
        }

        public CameraException(String message) {
            super(message);
        }
    }


    /**
     * With no open camera, the request is remembered and served by the next autofocus completion.
     * A takePicture failure is logged and not rethrown.
     */
    protected void captureImage() {


        if (mCamera != null) {
            mCaptureWhenReady = false;
            try {
                mCamera.takePicture(mShutterCallback, null, mJpegCallback);
            } catch (RuntimeException e) {
                Log.e(TAG, "takePicture failed", e);
            }
        } else {
            mCaptureWhenReady = true;
        }
    }

    /**
     * cameraOpen(false), onReady and cameraOpened run on the worker thread. The result then
     * reaches onFinished or onFailure on the UI thread. The exception passed on is null when
     * opening returned false without throwing.
     */
    private void cameraOpen(final CameraCallback callback)
    {
        new AsyncTask<Void, Void, Boolean>()
        {
            private CameraException exception;

            @Override
            protected Boolean doInBackground(Void... params)
            {
                boolean success = false;
                try
                {
                    success = cameraOpen(false);
                    if (success)
                    {
                        if (callback != null) callback.onReady();
                        cameraOpened();
                    }
                } catch (CameraException e)
                {
                    this.exception = e;
                }
                return success;
            }

            @Override
            protected void onPostExecute(Boolean result)
            {
                if (result)
                {
                    if (callback != null) callback.onFinished();
                } else
                {
                    if (callback != null) callback.onFailure(exception);
                }
            }
        }.execute();
    }

    /**
     * isCreating is true while surfaceCreated is being dispatched; surfaceChanged follows and
     * calls cameraChanged itself. Otherwise the current view size is used now.
     */
    private void cameraOpened()
    {
        if (!mSurfaceHolder.isCreating())
        {
            cameraChanged(mSurfaceView.getWidth(), mSurfaceView.getHeight());
        }
    }

    private boolean cameraOpen(boolean directAccess)
    {
        boolean success = true;
        synchronized (CAMERA_LOCK)
        {
            // continueCamera true releases any open camera but keeps mCameraId for this reopen.
            // Resetting mCorrectedSurface makes the next cameraChanged resize the layout again.
            cameraStop(directAccess, true);
            mCorrectedSurface = false;

            try
            {
                if (mCamera != null)
                {
                    throw new CameraException("Camera was already opened");
                }
                // Camera.open(int) needs API 9; before that the default camera is opened.
                if (Build.VERSION.SDK_INT >= 9) {
                    mCamera = Camera.open(mCameraId);
                } else {
                    mCamera = Camera.open();
                }
            } catch (RuntimeException e)
            {
                // Any failure while opening reaches callers as a CameraException.
                throw new CameraException(e);
            }
            if (mCamera != null && Build.VERSION.SDK_INT >= 17)
            {
                // Capture sound control needs API 17.
                mCamera.enableShutterSound(false);
            }

            Parameters parameters = mCamera.getParameters();

            if (mCamera != null && Build.VERSION.SDK_INT >= 9) {

                // comply with Google docs for setCameraDisplayOrientation
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(mCameraId, info);
                int rotation = getWindowManager().getDefaultDisplay()
                        .getRotation();
                mCameraRotation  = rotation;
                int degrees = 0;
                switch (rotation) {
                    case Surface.ROTATION_0:
                        degrees = 0;
                        break;
                    case Surface.ROTATION_90:
                        degrees = 90;
                        break;
                    case Surface.ROTATION_180:
                        degrees = 180;
                        break;
                    case Surface.ROTATION_270:
                        degrees = 270;
                        break;
                }
                int result;
                int displayResult;
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    // For example, a back camera with sensor orientation 90 and the display at
                    // ROTATION_0 gives (90 - 0 + 360) % 360 = 90 for both values. A front camera
                    // with orientation 270 at ROTATION_0 gives result 270 and display (360 - 270)
                    // % 360 = 90, which undoes the mirror.
                    result = (info.orientation + degrees) % 360;
                    displayResult = (360 - result) % 360; // compensate the mirror
                } else { // back-facing
                    result = (info.orientation - degrees + 360) % 360;
                    displayResult = result;
                }

                // The camera applies this rotation to captured JPEGs, either in the pixels or as
                // the EXIF orientation that the picture callback reads back.
                parameters.setRotation(result);

                mCamera.setDisplayOrientation(displayResult);

            }

            Size previewSize = null;
            // check registered surface
            int surfaceWidth = getResources().getDimensionPixelSize(R.dimen.card_width);
            int surfaceHeight = getResources().getDimensionPixelSize(R.dimen.card_height);
            List<Size> sizes = null;
            Size desiredSize = null;

            sizes = parameters.getSupportedPreviewSizes();
            desiredSize = getOptimalSize(sizes, surfaceWidth, surfaceHeight);

            previewSize = desiredSize;

            parameters.setPreviewSize(previewSize.width, previewSize.height);

            // getRatio is height over width, so a 1280x720 preview gives 0.5625.
            double previewRatio = getRatio(previewSize.width, previewSize.height);

            // The picture target keeps the preview's shape. With ratio 0.5625 the height is
            // (int)(853 * 0.5625) = 479, so the search aims at about 853x479.
            Size pictureSize = getOptimalSize(parameters.getSupportedPictureSizes(), AbstractCameraActivity.DESIRED_WIDTH, (int)(DESIRED_WIDTH * previewRatio));

            double photoRatio = getRatio(pictureSize.width, pictureSize.height);

            Log.d(TAG, "cameraOpen() picture size: " + pictureSize.width + "x" + pictureSize.height + "; ratio: " + photoRatio);

            parameters.setPictureSize(pictureSize.width, pictureSize.height);

            // The rotation and both sizes take effect together in this one setParameters call.
            mCamera.setParameters(parameters);
            if (mCamera == null)
            {
                success = false;
            }
        }

        return success;

    }

    /**
     * directAccess means the caller is on the UI thread, so the overlay and onCameraStopped run
     * inline instead of being posted. continueCamera keeps mCameraId and skips onCameraStopped.
     * With no open camera, only the overlay changes.
     */
    private void cameraStop(boolean directAccess, boolean continueCamera)
    {
        showBusy(directAccess, true);
        synchronized (CAMERA_LOCK)
        {
            if (mCamera != null)
            {
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
                if (!continueCamera)
                {
                    mCameraId = -1;
                    if (directAccess) {
                        onCameraStopped();
                    } else {
                        mSurfaceView.post(new Runnable() {
                            @Override
                            public void run() {
                                onCameraStopped();
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Callers off the UI thread pass directAccess false, and the call re-posts itself to the
     * surface view with true. Hiding fades the overlay out over 400 ms and runs its
     * AnimationDrawable background only during the fade. Showing starts that background and clears
     * any fade.
     */
    private void showBusy(boolean directAccess, final boolean busy)
    {
        if (directAccess)
        {
            Animation animation = null;
            if (!busy)
            {
                animation = new AlphaAnimation(1, 0);
                animation.setDuration(400);
                animation.setAnimationListener(new AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {
                        // start extra animation of busy animatable overlay as well
                        Drawable drawable = mSurfaceOverlay.getBackground();
                        if (drawable instanceof AnimationDrawable)
                        {
                            ((AnimationDrawable) drawable).start();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        // stop busy animatable overlay as well
                        Drawable drawable = mSurfaceOverlay.getBackground();
                        if (drawable instanceof AnimationDrawable)
                        {
                            ((AnimationDrawable) drawable).stop();
                        }
                    }
                });
            } else
            {
                // start busy animatable overlay
                Drawable drawable = mSurfaceOverlay.getBackground();
                if (drawable instanceof AnimationDrawable)
                {
                    ((AnimationDrawable) drawable).start();
                }
            }
            mSurfaceOverlay.setAnimation(animation);
            mSurfaceOverlay.setVisibility(busy ? View.VISIBLE : View.INVISIBLE);
        } else
        {
            mSurfaceView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    showBusy(true, busy);
                }
            });
        }
    }

    /**
     * Below API 9 the ids stay -1. When several cameras share a facing, the highest index wins.
     */
    private void getCameraInfo() {

        if (Build.VERSION.SDK_INT < 9) return;

        CameraInfo cameraInfo = new CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, cameraInfo);
            switch (cameraInfo.facing) {
                case CameraInfo.CAMERA_FACING_BACK:
                    mCameraIdBack = i;
                    break;
                case CameraInfo.CAMERA_FACING_FRONT:
                    mCameraIdFront = i;
                    break;
                default:
                    break; // ignore, should not occur;
            }
        }
    }

    /**
     * First pass: among sizes whose width-over-height is within 0.05 of the target, take the one
     * whose height is nearest desiredHeight. If none qualifies, the second pass takes the nearest
     * height regardless of shape. A null or empty list yields null. Ties keep the earlier size,
     * since the comparison is strict.
     */
    private Size getOptimalSize(List<Size> sizes, int desiredWidth, int desiredHeight)
    {
        final double ASPECT_TOLERANCE = 0.05;
        if (sizes == null) return null;
        Size optimalSize = null;

        double minDiff = Double.MAX_VALUE;

        double targetRatio = (double) desiredWidth / desiredHeight;

        mCameraRatio =  1;

        // Try to find an size match aspect ratio and size
        for (Size size : sizes)
        {
            double ratio = (double) size.width / size.height;
            if (ratio > mCameraRatio) mCameraRatio = ratio;
            // For example, a target of 853x479 has a ratio of about 1.781: 1920x1080 (1.778)
            // passes, while 640x480 (1.333) is skipped.
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
            if (Math.abs(size.height - desiredHeight) < minDiff)
            {
                optimalSize = size;
                minDiff = Math.abs(size.height - desiredHeight);
            }
        }

        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null)
        {
            minDiff = Double.MAX_VALUE;
            for (Size size : sizes)
            {
                if (Math.abs(size.height - desiredHeight) < minDiff)
                {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - desiredHeight);
                }
            }
        }

        return optimalSize;
    }

    /**
     * Called from surfaceChanged and from cameraOpened. On the first call after an open it sizes
     * the surface parent to the preview's shape; if that changes the size, it posts the new layout
     * and returns without starting the preview. The resulting surface change calls back here with
     * the resize already done and starts the preview. A zero width or height skips the resize
     * entirely.
     */
    private void cameraChanged(int surfaceWidth, int surfaceHeight)
    {
        Log.d(TAG, "cameraChanged() camera changed: " + surfaceWidth + "x" + surfaceHeight);

        synchronized (CAMERA_LOCK)
        {
            if (mCamera == null) return;

            if (surfaceWidth > 0 && surfaceHeight > 0)
            {
                Size previewSize = mCamera.getParameters().getPreviewSize();

                // Preview sizes are landscape; getBounds swaps them for portrait rotations, so
                // 1280x720 at ROTATION_0 becomes 720x1280.
                Rect previewRect = getBounds(previewSize);

                double previewRatio = getRatio(previewRect.right, previewRect.bottom);
                if (previewSize != null && !mCorrectedSurface)
                {
                    mCorrectedSurface = true;

                    Log.d(TAG, "cameraChanged() preview size: " + previewRect.right + "x" + previewRect.bottom + "; ratio: " + previewRatio);

                    final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mSurfaceParent.getLayoutParams();

                    if (previewRatio < 1)
                    {
                        /*
                        portrait:
                        */
                        lp.height = mSurfaceParent.getHeight();
                        // Height is fixed to the parent; width comes from the ratio, centred
                        // horizontally by the left margin.
                        lp.width = (int)(lp.height / previewRatio);
                        lp.leftMargin = (mSurfaceParent.getWidth() - lp.width) / 2;
                    }
                    else
                    {
                        //landscape;

                        lp.width = mSurfaceParent.getWidth();
                        // With the swapped 720x1280 the ratio is 1280/720 ≈ 1.78. On a 1080x1500
                        // parent, lp.height = 1920 and topMargin = (1500 - 1920) / 2 = -210,
                        // centring a preview that overflows vertically.
                        lp.height = (int)(previewRatio * lp.width);
                        lp.topMargin = (mSurfaceParent.getHeight() - lp.height) / 2;
                    }

                    // Compares against the surface size passed in; when both match, no relayout is
                    // needed and the preview starts below.
                    if (lp.width != surfaceWidth || lp.height != surfaceHeight)
                    {
                                    /*
                                    Apply LayoutParams again and post re-layout.
                                     */
                        Log.d(TAG, "cameraChanged() surface size set to " + lp.width + "x" + lp.height + "; new layout pass");
                        // Posted because this path can run on the AsyncTask worker through
                        // cameraOpened, while layout changes must happen on the UI thread.
                        mSurfaceParent.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                mSurfaceParent.setLayoutParams(lp);
                                mSurfaceParent.requestLayout();
                            }
                        });
                        return;
                    }
                }

                double surfaceRatio = getRatio(mSurfaceParent.getWidth(), mSurfaceParent.getHeight());
                Log.d(TAG, "cameraChanged() surface size: " + mSurfaceParent.getWidth() + "x" + mSurfaceParent.getHeight() + "; ratio: " + surfaceRatio);
            }

            // The preview starts here and nowhere else in the open or capture paths.
            mCamera.startPreview();
        }
    }

    /**
     * Height over width despite the argument order: getRatio(1280, 720) = 0.5625.
     */
    private double getRatio(int width, int height)
    {
        return (double) height / (double) width;
    }

    /**
     * At ROTATION_0 and ROTATION_180, width and height are swapped.
     */
    protected Rect getBounds(Size size) {
        boolean rotate = mCameraRotation == Surface.ROTATION_0 || mCameraRotation == Surface.ROTATION_180;
        if (rotate) return new Rect(0, 0, size.height, size.width);
        return new Rect(0, 0, size.width, size.height);

    }

    /**
     * A different id, or no open camera, restarts the camera; asking for the id already open only
     * re-runs autofocus.
     */
    protected void cameraStart(int cameraId) {
        if (mCameraId != cameraId || mCamera == null) {

            mCameraId = cameraId;
            cameraStart();
        } else {
            performAutoFocus();
        }
    }

    /**
     * With id -1 this releases any camera and reports onCameraStopped. Otherwise it notifies
     * onCameraStarted, drops any pending capture request and starts the asynchronous open.
     */
    private void cameraStart()
    {
        if (mCameraId == -1) {
            cameraStop(true, false);
        } else {
            onCameraStarted();
            mCaptureWhenReady = false;
            cameraOpen(new CameraCallback()
            {
                @Override
                public void onReady()
                {
                    synchronized (CAMERA_LOCK)
                    {
                        // Runs on the worker right after the open. It picks FOCUS_MODE_AUTO if
                        // supported, otherwise leaving autofocus off, and then attaches the
                        // preview surface. A failing setPreviewDisplay is only logged, and the
                        // open still counts as successful.
                        Parameters parameters = mCamera.getParameters();
                        parameters.setPictureFormat(ImageFormat.JPEG);
                                /*
                                 * auto focus
                                 */
                        mCameraAutoFocus = false;
                        for (String mode : parameters.getSupportedFocusModes())
                        {
                            if (mode.equals(Parameters.FOCUS_MODE_AUTO))
                            {
                                Log.d(TAG, "set focus mode: " + mode);
                                mCameraAutoFocus = true;
                                parameters.setFocusMode(mode);
                                break;
                            }

                        }
                        mCamera.setParameters(parameters);

                        try
                        {
                            mCamera.setPreviewDisplay(mSurfaceHolder);
                        } catch (Exception e)
                        {
                            Log.e(TAG, "Failed to open set preview display for camera " + mCameraId, e);
                        }
                    }
                }

                @Override
                public void onFinished()
                {
                    // Runs on the UI thread after a successful open: hides the overlay and
                    // schedules the first focus.
                    showBusy(true, false);
                    performAutoFocus();
                }

                @Override
                public void onFailure(CameraException e)
                {
                    showError(e);
                }
            });
        }
    }

    private void showError(CameraException e)
    {
        // A null exception, from an open that returned false without throwing, gets a default
        // message.
        String message = e != null ? e.getMessage() : "Camera failed to open";
        Log.e(TAG, message, e);
        showMessage(message);
    }

    private void showMessage(final String msg)
    {
        // The toast is shown from a post to the surface view, so callers may be on any thread.
        mSurfaceView.post(new Runnable()
        {
            @Override
            public void run()
            {
                showMessageUI(msg);
            }
        });
    }

    private void showMessageUI(String message)
    {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
    /**
     * Any pending focus run is removed and a new one is posted 500 ms later, so quick repeated
     * calls produce a single autofocus.
     */
    protected void performAutoFocus()
    {
        if (mCameraAutoFocus)
        {
            mSurfaceView.removeCallbacks(mAutoFocusRunnable);
            mSurfaceView.postDelayed(mAutoFocusRunnable, 500);
        }
    }

}
