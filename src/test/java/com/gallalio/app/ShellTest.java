package com.gallalio.app;

import static android.view.View.*;
import static com.gallalio.app.MainActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.*;
import android.webkit.*;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShellTest.Rec.class, ShellTest.Pick.class})
public class ShellTest {
    /** Keeps every script and URL (the stock shadow keeps the last). */
    @Implements(WebView.class)
    public static class Rec extends ShadowWebView {
        static final List<String> log = new ArrayList<>();
        @Implementation protected void evaluateJavascript(String s, ValueCallback<String> cb) { log.add(s); super.evaluateJavascript(s, cb); }
        @Implementation protected void loadUrl(String u) { log.add("load " + u); super.loadUrl(u); }
    }

    /** parseResult as the WebView provider, absent here, does it. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class Pick {
        @Implementation protected static Uri[] parseResult(int code, Intent d) { return code == -1 ? new Uri[]{d.getData()} : null; }
    }

    static final String P = "https://portal.example/", CAM = PermissionRequest.RESOURCE_VIDEO_CAPTURE,
            MIC = PermissionRequest.RESOURCE_AUDIO_CAPTURE, NOTIFY = "android.permission.POST_NOTIFICATIONS";
    static final int YES = AlertDialog.BUTTON_POSITIVE, NO = AlertDialog.BUTTON_NEGATIVE;
    static final WebResourceError NET = new WebResourceError() {
        public int getErrorCode() { return -2; }
        public CharSequence getDescription() { return "net"; } };

    static ActivityController<MainActivity> start(boolean agreed, Intent i) {
        RuntimeEnvironment.getApplication().getSharedPreferences("ax_perm", 0).edit().putBoolean("privacy_agreed", agreed).commit();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, i).setup();
        Rec.log.clear();
        return c;
    }
    static MainActivity open(boolean agreed) { return start(agreed, null).get(); }
    static WebView web(MainActivity a) { return getWebView(a); }
    static ShadowWebView sw(MainActivity a) { return shadowOf(web(a)); }
    static WebViewClient client(MainActivity a) { return sw(a).getWebViewClient(); }
    static WebChromeClient chrome(MainActivity a) { return sw(a).getWebChromeClient(); }
    static void load(MainActivity a) { client(a).onPageStarted(web(a), P, null); client(a).onPageFinished(web(a), P); }
    /** A main-frame network error as the WebView reports it. */
    static void fail(MainActivity a) {
        client(a).onPageStarted(web(a), P, null);
        client(a).onReceivedError(web(a), req(P, true), NET);
        client(a).onPageFinished(web(a), P);
    }
    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }
    static long count(String part) { return Rec.log.stream().filter(s -> s.contains(part)).count(); }
    static String last() { return Rec.log.get(Rec.log.size() - 1); }
    static int err(MainActivity a) { return getErrorView(a).getVisibility(); }
    static String perm(MainActivity a) { return shadowOf(a).getLastRequestedPermission().requestedPermissions[0]; }
    static AlertDialog click(int button) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(button).performClick();
        idle(0);
        return d;
    }
    static WebResourceRequest req(String url, boolean main) {
        return (WebResourceRequest) Proxy.newProxyInstance(ShellTest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (p, m, x) -> m.getName().equals("getUrl") ? Uri.parse(url) : main);
    }

    static class Req extends PermissionRequest {
        final String o; final String[] res; String[] granted;
        Req(String o, String... res) { this.o = o; this.res = res; }
        public Uri getOrigin() { return Uri.parse(o); }
        public String[] getResources() { return res; }
        public void grant(String[] r) { granted = r; }
        public void deny() { granted = new String[0]; }
    }

    @Test
    public void privacyDeclineClosesAgreeOrPageConsentMarksAsksGuideOnce() {
        MainActivity a = open(false);
        click(NO);
        assertTrue(a.isFinishing());
        a = open(false);
        AlertDialog privacy = ShadowAlertDialog.getLatestAlertDialog();
        ((AxNative) sw(a).getJavascriptInterface("AxNative")).privacyAgreed();
        idle(0);
        assertTrue(a.getSharedPreferences("ax_perm", 0).getBoolean("privacy_agreed", false));
        assertEquals(1, count("setItem('ax_agree_v1','true')"));
        assertEquals(NOTIFY, perm(a));
        AlertDialog guide = click(YES);
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, it.getAction());
        assertEquals("package:com.gallalio.app", it.getDataString());
        privacy.getButton(YES).performClick();
        idle(0);
        assertEquals(2, count("ax_agree_v1"));
        assertSame(guide, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void pageFinishedHidesSplashSyncsTokenRunsTimers() {
        MainActivity a = open(false);
        load(a);
        idle(400);
        assertEquals(GONE, getSplashView(a).getVisibility());
        assertEquals(1, count("'--ax-bottom'"));
        assertTrue(last().contains("getItem('token')"));
        sw(a).getLastEvaluatedJavascriptCallback().onReceiveValue("\"tok-s5\"");
        assertEquals("tok-s5", NotifyCenter.token(a));
        idle(2600);
        assertEquals(1, count("checkGuardianWakePending"));
        idle(57000);
        assertEquals(2, count("getItem('token')"));
        assertEquals(4, count("checkGuardianWakePending"));
        assertEquals(0, sw(a).getReloadInvocations());
    }

    @Test
    public void netErrorsReloadTwiceThenErrorPageWithRetry() {
        MainActivity a = open(false);
        client(a).onReceivedError(web(a), req(P + "x.png", false), NET);
        fail(a);
        idle(800);
        assertEquals("load " + P, last());
        fail(a);
        idle(1599);
        assertEquals(1, count("load "));
        idle(1);
        assertEquals(2, count("load " + P));
        fail(a);
        assertEquals(VISIBLE, err(a));
        ((ViewGroup) getErrorView(a)).getChildAt(1).performClick();
        assertEquals(3, count("load " + P));
        fail(a);
        load(a);
        idle(800);
        fail(a);
        idle(800);
        assertEquals(4, count("load "));
    }

    @Test
    public void httpErrorAndSplashWatchdogShowErrorPage() {
        MainActivity a = open(false);
        WebResourceResponse r = new WebResourceResponse(null, null, 404, "x", null, null);
        client(a).onReceivedHttpError(web(a), req(P + "a.js", false), r);
        assertEquals(GONE, err(a));
        client(a).onReceivedHttpError(web(a), req(P, true), r);
        assertEquals(VISIBLE, err(a));
        a = open(false);
        idle(15000);
        assertEquals(1, sw(a).getReloadInvocations());
        idle(15000);
        assertEquals(VISIBLE, err(a));
    }

    @Test
    public void webLinksStayOtherSchemesOpenOutside() {
        MainActivity a = open(false);
        assertFalse(client(a).shouldOverrideUrlLoading(web(a), req("http://a.example/", true)));
        assertFalse(client(a).shouldOverrideUrlLoading(web(a), req(P, true)));
        for (String u : new String[]{"tel:10086", "weixin://dl/x", "alipays://x"}) {
            assertTrue(client(a).shouldOverrideUrlLoading(web(a), req(u, true)));
            Intent it = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW + u, it.getAction() + it.getDataString());
            assertTrue((it.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }
    }

    @Test
    public void openMessagesWhenReadyWakeIntentRunsCheck() {
        ActivityController<MainActivity> c = start(false, new Intent().putExtra("ax_open", "messages"));
        MainActivity a = c.get();
        assertEquals(0, count("__axOpenMessages()"));
        load(a);
        load(a);
        assertEquals(1, count("__axOpenMessages()"));
        c.newIntent(new Intent().putExtra("ax_notify_id", "n1"));
        assertEquals(2, count("__axOpenMessages()"));
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        NotifyCenter.postWake(a, "w9");
        int n = shadowOf(nm).getActiveNotifications().length;
        c.newIntent(new Intent().putExtra("ax_wake_id", "w9"));
        assertEquals(n - 1, shadowOf(nm).getActiveNotifications().length);
        assertTrue(last().contains("checkGuardianWakePending()"));
    }

    @Test
    public void laterStartAsksNotifyAfterPageAutoAcceptReloadsPortal() {
        MainActivity a = start(true, new Intent().putExtra("ax_incoming_accept", "c7")).get();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(a).getLastRequestedPermission());
        load(a);
        assertEquals(NOTIFY, perm(a));
        assertTrue(last().contains("__axAutoAccept(\"c7\")"));
        sw(a).getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        assertEquals("load " + P, last());
        load(a);
        assertEquals(2, count("__axAutoAccept(\"c7\")"));
        sw(a).getLastEvaluatedJavascriptCallback().onReceiveValue("1");
        assertEquals(1, count("load "));
    }

    @Test
    public void cameraExplainedMicGrantedProgressFileChooser() {
        MainActivity a = open(true);
        Req m = new Req(P, MIC), c = new Req(P, CAM, MIC);
        chrome(a).onPermissionRequest(m);
        assertArrayEquals(new String[]{MIC}, m.granted);
        chrome(a).onPermissionRequest(c);
        click(YES);
        assertArrayEquals(new String[]{CAM, MIC}, c.granted);

        android.widget.ProgressBar bar = getProgressBar(a);
        chrome(a).onProgressChanged(web(a), 40);
        assertEquals(40, bar.getProgress());
        assertEquals(VISIBLE, bar.getVisibility());
        chrome(a).onProgressChanged(web(a), 100);
        assertEquals(GONE, bar.getVisibility());

        List<Object> got = new ArrayList<>();
        WebChromeClient.FileChooserParams fp = new WebChromeClient.FileChooserParams() {
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
            public int getMode() { return 0; }
            public boolean isCaptureEnabled() { return false; }
            public String[] getAcceptTypes() { return null; }
            public String getTitle() { return null; }
            public String getFilenameHint() { return null; } };
        chrome(a).onShowFileChooser(web(a), got::add, fp);
        chrome(a).onShowFileChooser(web(a), v -> got.add(v[0]), fp);
        assertEquals(Collections.singletonList(null), got);
        ShadowActivity.IntentForResult f = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(1001, f.requestCode);
        shadowOf(a).receiveResult(f.intent, -1, new Intent().setData(Uri.parse("content://m/1")));
        assertEquals("content://m/1", got.get(1).toString());
    }

    @Test
    public void otherOriginsDeniedCameraRefusedAskedOnce() {
        MainActivity a = open(true);
        for (String o : new String[]{"https://evil.example", "http://portal.example"}) {
            Req r = new Req(o, MIC);
            chrome(a).onPermissionRequest(r);
            assertArrayEquals(new String[0], r.granted);
        }
        List<Boolean> geo = new ArrayList<>();
        GeolocationPermissions.Callback cb = (o, allow, retain) -> geo.add(allow);
        chrome(a).onGeolocationPermissionsShowPrompt(P, cb);
        chrome(a).onGeolocationPermissionsShowPrompt("https://evil.example", cb);
        assertEquals(List.of(true, false), geo);
        Req c = new Req(P, CAM), c2 = new Req(P, CAM);
        chrome(a).onPermissionRequest(c);
        click(NO);
        assertArrayEquals(new String[0], c.granted);
        chrome(a).onPermissionRequest(c2);
        assertArrayEquals(new String[]{CAM}, c2.granted);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void insetsPadRootTopAndSendBottomToPage() {
        MainActivity a = open(true);
        getRootView(a).dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 40, 0, 96)).build());
        assertEquals(40, getRootView(a).getPaddingTop());
        assertTrue(last().contains("'--ax-bottom',\"48px\""));
    }
}
