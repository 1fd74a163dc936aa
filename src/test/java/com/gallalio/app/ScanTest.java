package com.gallalio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    static final String URL = "https://portal.example/invite?c=42";

    /** An NV21 frame w x h holding the QR code of text, s pixels a module, from row top. */
    static byte[] frame(String text, int w, int h, int s, int top) throws Exception {
        byte[] f = new byte[w * h * 3 / 2];
        Arrays.fill(f, (byte) 255);
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0);
        for (int y = 0; y < m.getHeight() * s; y++)
            for (int x = 0; x < m.getWidth() * s; x++) if (m.get(x / s, y / s)) f[(top + y) * w + x + 300] = 0;
        return f;
    }

    /** The camera's supported preview sizes, as width, height pairs. */
    static void sizes(int... wh) {
        ShadowCamera.ShadowParameters p = shadowOf(Camera.open().getParameters());
        p.initSupportedPreviewSizes();
        for (int i = 0; i < wh.length; i += 2) p.addSupportedPreviewSize(wh[i], wh[i + 1]);
    }

    /** Starts the scanner and creates its surface, as the system does. */
    static ScanActivity open(Intent i) {
        ScanActivity s = Robolectric.buildActivity(ScanActivity.class, i).setup().get();
        SurfaceView v = ReflectionHelpers.getField(s, "surfaceView");
        ShadowSurfaceView.FakeSurfaceHolder h = shadowOf(v).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback c : h.getCallbacks()) c.surfaceCreated(h);
        return s;
    }

    static Camera camera(ScanActivity s) {
        return ReflectionHelpers.getField(s, "camera");
    }

    /** Hands the frames to the camera's preview callback, each decoded before the next, then runs the main looper. */
    static void feed(ScanActivity s, byte[]... frames) throws Exception {
        for (byte[] f : frames) {
            shadowOf(camera(s)).invokePreviewCallback(f);
            for (int i = 0; i < 250 && ScanActivity.isDecoding(s); i++) Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pageScanGivesQrTextToPage() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = MainActivity.getWebView(a);
        ((AxNative) shadowOf(web).getJavascriptInterface("AxNative")).scanQR();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest p = shadowOf(a).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(p.requestedPermissions));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        a.onRequestPermissionsResult(p.requestCode, p.requestedPermissions, new int[] {0});
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ScanActivity.class.getName(), started.intent.getComponent().getClassName());
        sizes(1280, 720);
        ScanActivity s = open(started.intent);
        feed(s, frame(URL, 1280, 720, 4, 100));
        assertTrue(s.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(s).getResultIntent());
        assertTrue(shadowOf(web).getLastEvaluatedJavascript()
                .contains("window.__axScanResult(\"https:\\/\\/portal.example\\/invite?c=42\")"));
    }

    @Test
    public void scannerNeedsCameraPicksPreviewSizeSkipsEmptyFramesAnswersOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo pi = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        String[] asked = pi.requestedPermissions;
        pi.requestedPermissions = new String[0]; // the package manager's view: camera not granted
        ScanActivity s = Robolectric.buildActivity(ScanActivity.class).setup().get();
        assertEquals("请先开启相机权限", ShadowToast.getTextOfLatestToast());
        assertTrue(s.isFinishing());
        assertEquals(null, camera(s));

        pi.requestedPermissions = asked;
        sizes(1920, 1080, 320, 240);
        s = open(null);
        assertEquals(320, shadowOf(camera(s).getParameters()).getPreviewWidth());
        assertTrue(shadowOf(camera(s)).isPreviewing());
        s.onBackPressed();
        assertTrue(s.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(s).getResultCode());

        sizes(1920, 1080, 320, 240, 1280, 720, 800, 600);
        s = open(null);
        assertEquals(720, shadowOf(camera(s).getParameters()).getPreviewHeight());
        feed(s, new byte[1280 * 720 * 3 / 2]);
        assertFalse(s.isFinishing());
        // a small code in a large frame (found only with TRY_HARDER), then a second code
        feed(s, frame("AX-42", 1280, 720, 2, 3), frame("other", 1280, 720, 4, 100));
        assertTrue(s.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        assertEquals("AX-42", shadowOf(s).getResultIntent().getStringExtra(ScanActivity.EXTRA_SCAN_RESULT));
    }
}
