/*
 * Throttles camera preview frames so at most one frame is passed to a new background thread at a
 * time, and none once a result has been returned.
 */
package com.gallalio.app;

import android.hardware.Camera;

/** 相机预览回调：空闲且尚未出结果时，把当前帧交给后台线程处理。 */
public final class CameraPreviewCallback implements Camera.PreviewCallback {
    public final ScanActivity activity;
    public CameraPreviewCallback(ScanActivity activity) { this.activity = activity; }
    @Override
    public final void onPreviewFrame(byte[] data, Camera camera) {
        if (ScanActivity.isDecoding(activity)) return;
        if (ScanActivity.isResultReturned(activity)) return;
        // The busy flag is set before the thread starts, so frames arriving meanwhile return early
        // at the isDecoding check.
        ScanActivity.markDecoding(activity);
        Camera.Size size = camera.getParameters().getPreviewSize();
        new Thread(new WorkRunnable(this, data, size, 4)).start();
    }
}
