/*
 * Shows a full-screen camera preview with a hint label and tries to decode each NV21 preview frame
 * with the reader, posting the first readable text to the main thread through an ActionTask.
 * onCreate checks the camera permission and builds the layout, and the surface callbacks open and
 * close the camera. A CameraPreviewCallback reaches the decoding and resultReturned flags and
 * decodeFrame through the static helpers. The decoding flag is volatile because decodeFrame clears
 * it on whatever thread it runs on, while other code reads it.
 */
package com.gallalio.app;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.HashMap;

/**
 * 扫码 Activity：用系统 Camera 出预览，逐帧解码；拿到文本后交给主线程处理。
 */
public class ScanActivity extends Activity implements SurfaceHolder.Callback {
    private static final String TAG = "AxScan";
    public static final String EXTRA_SCAN_RESULT = "ax_scan_result";

    /**
     * Bound to the main looper, so deliver hands results to the UI thread whatever thread decoded
     * the frame.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One reader is configured in onCreate and reused for every frame.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private Camera camera;
    private SurfaceView surfaceView;
    /**
     * True while a frame is being decoded; decodeFrame resets it at the end even when decoding
     * throws, so the next frame can be taken.
     */
    private volatile boolean decoding = false;
    /**
     * Set only through markResultReturned and never cleared in this class, so once set it stays
     * set for this activity instance.
     */
    private boolean resultReturned = false;

    /** 扫码状态的静态存取 */
    public static boolean isDecoding(ScanActivity activity) {
        return activity.decoding;
    }

    public static boolean isResultReturned(ScanActivity activity) {
        return activity.resultReturned;
    }

    public static void markDecoding(ScanActivity activity) {
        activity.decoding = true;
    }

    public static void markResultReturned(ScanActivity activity) {
        activity.resultReturned = true;
    }

    /**
     * Pass-through that lets the preview callback class run the private decodeFrame.
     */
    public static void decode(ScanActivity activity, byte[] data, int width, int height) {
        activity.decodeFrame(data, width, height);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked before any view is built; without the permission the activity finishes at once,
        // so no surface is created and the camera is never opened.
        if (getPackageManager().checkPermission(Manifest.permission.CAMERA, getPackageName())
                != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "请先开启相机权限", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // 扫码解码器：开启 TRY_HARDER
        HashMap<DecodeHintType, Object> hints = new HashMap<>();
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);
        FrameLayout root = new FrameLayout(this);
        surfaceView = new SurfaceView(this);
        root.addView(surfaceView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        TextView hint = new TextView(this);
        hint.setText("把家人的邀请海报二维码放进框内");
        hint.setTextSize(18);
        hint.setTextColor(Color.WHITE);
        hint.setBackgroundColor(0x99000000);
        hint.setPadding(24, 20, 24, 20);
        FrameLayout.LayoutParams hp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        hp.topMargin = 80;
        hp.gravity = Gravity.CENTER_HORIZONTAL;
        root.addView(hint, hp);
        setContentView(root);
        SurfaceHolder holder = surfaceView.getHolder();
        // The camera opens only when surfaceCreated fires, because setPreviewDisplay needs a
        // holder whose surface exists.
        holder.addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        openCamera(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // onDestroy also calls closeCamera; the second call does nothing because camera is already
        // null.
        closeCamera();
    }

    @SuppressWarnings("deprecation")
    private void openCamera(SurfaceHolder holder) {
        try {
            // Any failure from here to startPreview is caught below, shown as a toast and logged,
            // and the activity finishes.
            camera = Camera.open();
            Camera.Parameters p = camera.getParameters();
            p.setPreviewFormat(ImageFormat.NV21);
            // 取第一个宽在 640~1280 的预览尺寸，没有则取面积最小的
            Camera.Size best = null;
            java.util.List<Camera.Size> sizes = p.getSupportedPreviewSizes();
            for (Camera.Size s : sizes) {
                // Tracks the smallest area seen so far, but the first size with width from 640 to
                // 1280 wins and ends the loop. Example: 1920x1080, then 320x240, then 800x600
                // gives 800x600; without the 800x600 entry it gives 320x240.
                if (best == null || (long) s.width * s.height < (long) best.width * best.height) {
                    best = s;
                }
                if (s.width >= 640 && s.width <= 1280) {
                    best = s;
                    break;
                }
            }
            if (best != null) p.setPreviewSize(best.width, best.height);
            camera.setParameters(p);
            // Rotates only the on-screen preview to portrait; the frame bytes given to the preview
            // callback keep the sensor orientation.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(new CameraPreviewCallback(this));
            camera.startPreview();
        } catch (Throwable e) {
            Toast.makeText(this, "相机打开失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
            Log.w(TAG, "openCamera", e);
            finish();
        }
    }

    private void closeCamera() {
        try {
            if (camera != null) {
                // The callback is removed before stopping and releasing so no frame arrives for a
                // released camera; any teardown error is swallowed.
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        } catch (Throwable ignore) { }
    }

    /** 解码一帧 NV21。 */
    private void decodeFrame(byte[] nv21, int w, int h) {
        try {
            PlanarYUVLuminanceSource src = new PlanarYUVLuminanceSource(nv21, w, h, 0, 0, w, h, false);
            BinaryBitmap bit = new BinaryBitmap(new HybridBinarizer(src));
            Result r = reader.decodeWithState(bit);
            // Only non-null text is delivered; a frame without a code throws and falls into the
            // catch, so nothing is posted for it.
            if (r != null && r.getText() != null) {
                deliver(r.getText());
            }
        } catch (Throwable e) {
            // 无码或解码失败时忽略，等下一帧
        }
        // Placed after the try/catch so it runs after a success, a miss and a failure alike.
        decoding = false;
    }

    /** 在主线程处理扫码结果 */
    private void deliver(final String text) {
        // Only posts the task; decodeFrame returns right away and the text is handled later on the
        // main thread.
        main.post(new ActionTask(this, text, 6));
    }

    @Override
    public void onBackPressed() {
        // Back reports RESULT_CANCELED to the caller before closing.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onDestroy() {
        closeCamera();
        super.onDestroy();
    }
}
