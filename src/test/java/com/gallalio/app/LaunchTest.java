package com.gallalio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void firstStartLoadsPortalWithBridgesAndAsksForPrivacy() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = MainActivity.getWebView(a);
        assertEquals("https://portal.example/", shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getJavascriptInterface("AxNative") instanceof AxNative);
        assertTrue(shadowOf(web).getJavascriptInterface("AxNotify") instanceof JsBridge);
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals("同意", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("不同意", d.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }
}
