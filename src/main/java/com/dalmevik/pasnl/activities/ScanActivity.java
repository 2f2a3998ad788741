/*
 * Runs a camera barcode scan and hands the first decoded value back to the calling activity as its
 * result. onAfterViews asks for the camera provider, and bindPreview then binds a preview and an
 * image analyzer that runs on one background thread. Each frame goes through processImageProxy
 * into ML Kit. The first barcode that has a raw value sets RESULT_OK with "barcode" and
 * "barcode_type" extras and finishes the activity. A Handler armed in onResume shows a
 * tap-to-focus hint after 5 s and fails the scan after 20 s, unless DISABLE_TIMEOUT was passed.
 * timerRunning and inScanMode are shared by the lifecycle callbacks, the timers and the result
 * path.
 */
package com.dalmevik.pasnl.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.FocusMeteringResult;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.dalmevik.pasnl.ui.BarcodeGraphic;
import com.dalmevik.pasnl.ui.GraphicOverlay;
import com.google.android.gms.tasks.Task;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.Barcode;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Custom BarCode Scan and analyze activity.
 */
public class ScanActivity extends AppCompatActivity {
    public static final int RESULT_RETRY = 6;
    
    /**
     * fail() puts this value in the "barcode" extra while still returning RESULT_OK, so a caller
     * tells a failed scan from a real one by this extra, not by the result code.
     */
    public static final String EXTRA_CODE_FAILED = "failed";

    /**
     * Cancel button handler. timerRunning is cleared first so that a pending timeout or hint
     * runnable does nothing if it runs before onPause removes it.
     */
    protected void bt_cancel() {
        timerRunning = false;
        fail();
    }

    /**
     * The preview, overlay and hint fields are assigned from the layout in
     * ScanActivity_.onViewChanged, just before onAfterViews runs.
     */
    protected PreviewView preview;

    protected GraphicOverlay graphicOverlay;

    protected TextView tvTapToOverlap;

    /**
     * Kept as a field so the listener registered in onAfterViews can read the completed future.
     */
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;


    /**
     * Info button handler: opens the help screen on a bundled HTML asset page.
     */
    protected void bt_info() {
        Intent intent = new Intent(this, HelpDetailActivity_.class);
        intent.putExtra("just_finish_already", true);
        intent.putExtra("url", "file:///android_asset/zbar-help.html");
        startActivity(intent);
    }


    /**
     * True only while the 20 s timeout and the 5 s hint runnables are armed. Both runnables check
     * it, so once a result arrives or the activity pauses they do nothing.
     */
    private boolean timerRunning = false;
    /**
     * Set once in onCreate. When true, onResume never arms the timers and onPause never clears
     * them.
     */
    private boolean disableTimeout = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes RESULT_CANCELED the default, so the activity reports cancellation when it finishes
        // without a scan or fail(), for example on the back key.
        setResult(RESULT_CANCELED);
        // Only the presence of the extra matters; its value is never read.
        disableTimeout = getIntent().hasExtra("DISABLE_TIMEOUT");
    }
    
    /**
     * Null until bindPreview succeeds, hence the null check in onPause. doFocus needs no check
     * because the tap listener is only installed after this is assigned.
     */
    Camera camera;

    /**
     * The executor and scanner are created in bindPreview and kept so onDestroy can shut them down
     * and close them.
     */
    private ExecutorService analysisExecutor;
    private BarcodeScanner scanner;

    /**
     * Runs on the main thread from the provider listener. With STRATEGY_KEEP_ONLY_LATEST, frames
     * that arrive while one is still being analyzed replace each other instead of queueing, so a
     * slow scan never builds up a backlog.
     */
    void bindPreview(@NonNull ProcessCameraProvider cameraProvider) {
        Preview preview = new Preview.Builder().build();

        preview.setSurfaceProvider(this.preview.getSurfaceProvider());

        BarcodeScanner barcodeScanner = BarcodeScanning.getClient();
        // The same scanner instance is passed to the analyzer and stored here for onDestroy.
        scanner = barcodeScanner;

        ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                //Only the latest frame is analyzed
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build();

        // A single thread means analyzer calls never overlap each other.
        analysisExecutor = Executors.newSingleThreadExecutor();
        imageAnalysis.setAnalyzer(analysisExecutor, imageProxy -> {
            processImageProxy(barcodeScanner, imageProxy);
        });

        // Bind the preview and image analysis to the camera
        camera = cameraProvider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, imageAnalysis);

        // Set up tap-to-focus.
        this.setTapToFocus(this.preview) ;
    }

    /**
     * Attach tap listener to PreviewView. On MotionEvent.ACTION_UP the tapped point is focused, other actions are ignored.
     * @param previewView the view receiving the taps
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setTapToFocus(@NonNull PreviewView previewView) {
        // Every touch is consumed, but only ACTION_UP starts focusing, so a tap focuses once
        // instead of once per down or move event.
        previewView.setOnTouchListener((view, motionEvent) -> {
            float x = motionEvent.getX();
            float y = motionEvent.getY();

            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                doFocus(previewView, x, y);
            }
            return true;
        });
    }

    /**
     * Uses the tapped x,y coordinates as the point for autofocus and auto exposure.
     * @param previewView the view that was tapped
     * @param x tapped x coordinate
     * @param y tapped y coordinate
     */
    private void doFocus(@NonNull PreviewView previewView, float x, float y) {

        // The factory maps view coordinates to the camera's coordinates. FLAG_AF|FLAG_AE meters
        // both focus and exposure on the tapped point.
        MeteringPoint point = previewView.getMeteringPointFactory().createPoint(x, y);
        FocusMeteringAction action = new FocusMeteringAction.Builder(point, FocusMeteringAction.FLAG_AF|FocusMeteringAction.FLAG_AE).build();
        ListenableFuture future = camera.getCameraControl().startFocusAndMetering(action);

        // The result is only read to surface failures. When onPause cancels metering, the
        // cancellation shows up here as an exception and is printed.
        future.addListener(() -> {
            try {
                FocusMeteringResult result = (FocusMeteringResult) future.get();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, ContextCompat.getMainExecutor(this));
    }


    /**
     * Called on the analysis thread for each frame. ML Kit runs the detection asynchronously,
     * which is why the ImageProxy is closed in the completion listener rather than at the end of
     * this method.
     */
    private void processImageProxy(BarcodeScanner barcodeScanner, ImageProxy imageProxy) {

        // Frames whose ImageProxy has no backing media Image are skipped.
        if (imageProxy.getImage() == null) {
            return;
        }

        //create a rotated frame, as per Android Device capture logic.
        InputImage currentFrame = InputImage.fromMediaImage(imageProxy.getImage(), imageProxy.getImageInfo().getRotationDegrees());

        Task<List<Barcode>> result = barcodeScanner
                .process(currentFrame)
                .addOnSuccessListener(barcodes -> {
                    // Task completed successfully
                    Log.i("pasnl", "Barcodes found: " + barcodes.size());

                    // An empty result clears the overlay so a box from an earlier frame does not
                    // stay on screen.
                    if (barcodes.size() == 0) {
                        graphicOverlay.clear();
                        return;
                    }

                    //For simplicity, grab first barcode.
                    Barcode bc = barcodes.get(0);

                    graphicOverlay.clear();
                    graphicOverlay.add(new BarcodeGraphic(graphicOverlay, bc));

                    // The overlay needs the upright size of the frame. At 90 or 270 degrees a
                    // 640x480 buffer shows as 480x640, so width and height are swapped; at 0 or
                    // 180 they are passed as is.
                    int rotationDegrees = imageProxy.getImageInfo().getRotationDegrees();

                    if (rotationDegrees == 0 || rotationDegrees == 180) {
                        graphicOverlay.setImageSourceInfo(imageProxy.getWidth(), imageProxy.getHeight(), false);
                    } else {
                        graphicOverlay.setImageSourceInfo(imageProxy.getHeight(), imageProxy.getWidth(), false);
                    }

                    String codeContent = bc.getRawValue();

                    // If the first barcode has no raw value, its box is drawn but the scan keeps
                    // running on later frames.
                    if (codeContent != null) {
                        // The timers are stopped before finishing so the 20 s timeout cannot run
                        // fail() and overwrite this result. When timeouts are disabled they were
                        // never armed.
                        if (!disableTimeout) {
                            timerRunning = false;
                            if (mHandler != null) {
                                mHandler.removeCallbacksAndMessages(null);
                            }
                        }

                        showResults();

                        Log.i("pasnl", "Scanned content: " + codeContent);
                        Log.i("pasnl", "Scanned barcode format: " + bc.getFormat());

                        Intent intent = new Intent();
                        intent.putExtra("barcode", codeContent);
                        // The format name comes from getBarcodeFormat; any format not in its table
                        // is sent as "".
                        intent.putExtra("barcode_type", getBarcodeFormat(bc.getFormat()));
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                })
                .addOnCompleteListener(task ->

                {

                    // When the image is from CameraX analysis use case, must call image.close() on received images when finished using them. Otherwise, new images may not be received or the camera may stall.
                    imageProxy.close();

                });

    }

    /**
     * Called by ScanActivity_ once the views are bound. The provider arrives asynchronously, and
     * its listener runs on the main thread, which the view calls in bindPreview need.
     */
    public void onAfterViews() {
        this.inScanMode = true;

        cameraProviderFuture = ProcessCameraProvider.getInstance(this);

        cameraProviderFuture.addListener(() -> {
            try {
                // If binding fails, nothing is bound and no frames are analyzed; the 20 s timeout
                // still ends the scan. If getting the provider fails, the scan fails at once.
                ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                bindPreview(cameraProvider);
            } catch (IllegalStateException | IllegalArgumentException ignored) {
                Log.w("pasnl", ignored);
            } catch (ExecutionException | InterruptedException e) {
                Log.w("pasnl", e);
                fail();
            }
        }, ContextCompat.getMainExecutor(this));
    }

    /**
     * Created lazily in onResume on the main thread's looper and shared by both timers.
     * removeCallbacksAndMessages(null) drops every pending runnable at once.
     */
    Handler mHandler;

    /**
     * Fires 20 s after a resume and fails the scan unless a result, cancel or pause has cleared
     * timerRunning.
     */
    private final Runnable mTimeout= new Runnable() {
        @Override
        public void run() {
            if(timerRunning) {
                fail();
            }
        }
    };

    /**
     * Fires 5 s after a resume and reveals the tap-to-focus hint while the scan is still running.
     */
    private final Runnable mTapToFocusTimeout= new Runnable() {
        @Override
        public void run() {
            if(timerRunning) {
                tvTapToOverlap.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Set true in onAfterViews and cleared by showResults. onKeyDown uses it to choose between
     * finishing and re-arming the timers.
     */
    private boolean inScanMode = false;

    @Override
    protected void onResume() {
        super.onResume();

        //restart the alarm
        if(!disableTimeout) {
            // Each resume arms the full delays again. For example, a scan paused at 15 s gets
            // another 20 s on resume, because onPause removed the old runnables instead of letting
            // them stack.
            timerRunning = true;
            if (mHandler == null) {
                mHandler = new Handler();
            }
            mHandler.postDelayed(mTimeout, 20 * 1000);
            mHandler.postDelayed(mTapToFocusTimeout, 5 * 1000);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Only clears what onResume armed; when timeouts are disabled there is nothing to remove.
        if(!disableTimeout) {
            //cancel the alarm
            timerRunning = false;
            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(null);
            }
        }

        // Cancels any focus request still in progress; its future then completes with the
        // exception that doFocus logs.
        if (camera!= null && camera.getCameraControl() !=null) {
            //Cancel any running focus and metering.
            camera.getCameraControl().cancelFocusAndMetering();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both are null if bindPreview never ran, for example when getting the provider failed.
        if (analysisExecutor != null) {
            analysisExecutor.shutdown();
        }
        if (scanner != null) {
            scanner.close();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed here, so the default back handling never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            PasNLActivity.startedFromOtherPasNLActivity = true;

            // Finishing here keeps the RESULT_CANCELED set in onCreate. The other branch only
            // re-arms the timers through onResume.
            if (inScanMode) {
                //cancel the scan, dismiss the activity
                finish();
            } else {
                //continue scanning
                onResume();
            }

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Marks the scan as no longer in scan mode, which changes how the back key is handled.
     */
    protected void showResults() {
        inScanMode = false;

    }

    /**
     * Turns an ML Kit format constant into the name sent as "barcode_type". For example,
     * FORMAT_EAN_13 gives "ean13" and FORMAT_ITF gives "itf14"; any other value gives "".
     */
    private static String getBarcodeFormat(int format) {
        switch (format) {
            case Barcode.FORMAT_AZTEC:
                return "aztec";
            case Barcode.FORMAT_CODABAR:
                return "Codabar";
            case Barcode.FORMAT_CODE_128:
                return "code128";
            case Barcode.FORMAT_CODE_39:
                return "code39";
            case Barcode.FORMAT_CODE_93:
                return "code93";
            case Barcode.FORMAT_DATA_MATRIX:
                return "datamatrix";
            case Barcode.FORMAT_EAN_13:
                return "ean13";
            case Barcode.FORMAT_EAN_8:
                return "ean8";
            case Barcode.FORMAT_ITF:
                return "itf14";
            case Barcode.FORMAT_PDF417:
                return "pdf417";
            case Barcode.FORMAT_QR_CODE:
                return "qrcode";
            case Barcode.FORMAT_UPC_A:
                return "upca";
            case Barcode.FORMAT_UPC_E:
                return "upce";
        }
        return "";
    }

    /**
     * Shared by the cancel button, the 20 s timeout and a failed provider lookup. All three report
     * failure the same way, as RESULT_OK with EXTRA_CODE_FAILED.
     */
    private void fail() {
        final Intent intent = new Intent();
        intent.putExtra("barcode", EXTRA_CODE_FAILED);
        setResult(RESULT_OK, intent);
        finish();
    }
}
