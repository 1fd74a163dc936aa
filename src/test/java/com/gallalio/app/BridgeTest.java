/*
 * Robolectric tests that drive the AxNative JavaScript interface of a freshly set up MainActivity
 * and check what each call leaves behind: posted notifications, started activities and services,
 * window flags, audio mode, scheduled jobs and the last JavaScript evaluated in the WebView. JUnit
 * builds a new instance per test, so each test gets its own activity, bridge and managers from the
 * field initialisers. The Fsi shadow replaces the full-screen-intent check with a static flag that
 * tests can switch. Work that the bridge hands to background threads is awaited with until, while
 * main-looper work is advanced through the looper shadow.
 */
package com.gallalio.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.app.job.JobScheduler;
import android.content.*;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.WindowManager;

import com.gallalio.app.wxapi.WXCallbackActivity;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

/**
 * Registering Fsi in the class-level Config applies the overridden canUseFullScreenIntent to every
 * test here, not just callPopups.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BridgeTest.Fsi.class)
public class BridgeTest {
    /** Robolectric's NotificationManager always answers false to canUseFullScreenIntent. */
    @Implements(NotificationManager.class)
    public static class Fsi extends ShadowNotificationManager {
        /**
         * Static and never reset in this class: it starts false, and once callPopups sets it, any
         * test that runs later in the same process sees the last value.
         */
        static boolean ok;
        @Implementation protected boolean canUseFullScreenIntent() { return ok; }
    }

    /**
     * setup() runs the activity through create, start and resume, so the WebView and its
     * JavaScript interfaces exist before the next field reads them.
     */
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    /**
     * The bridge is fetched under the same name the page uses, so the tests call exactly the
     * object the page would call.
     */
    AxNative n = (AxNative) shadowOf(MainActivity.getWebView(a)).getJavascriptInterface("AxNative");
    Application app = RuntimeEnvironment.getApplication();
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Returns null when notification id is not posted; the + "" turns the CharSequence into a
     * String, so a missing text extra comes back as "null" rather than null.
     */
    String text(int id) {
        Notification x = shadowOf(nm).getNotification(id);
        return x == null ? null : x.extras.getCharSequence(Notification.EXTRA_TEXT) + "";
    }

    /**
     * Each call removes one entry from the shadow's queue of started activities, so two calls in a
     * row return different intents, and null means the queue is empty.
     */
    Intent started() { return shadowOf(app).getNextStartedActivity(); }

    String js() { return shadowOf(MainActivity.getWebView(a)).getLastEvaluatedJavascript(); }

    /**
     * Checks up to 100 times, 30 ms apart (about 3 s), then asserts, so a condition that never
     * holds fails the test instead of returning false.
     */
    static void until(BooleanSupplier c) throws InterruptedException {
        for (int i = 0; i < 100 && !c.getAsBoolean(); i++) Thread.sleep(30);
        assertTrue(c.getAsBoolean());
    }

    @Test
    public void calls() {
        // With the main window unfocused, incomingCall returns false, posts notification 3300 and
        // also starts the call page carrying the caller.
        MainActivity.focused = false;
        assertFalse(n.incomingCall("妈妈", "voice", "", "c1"));
        assertEquals("正在呼叫您，点开接听", text(3300));
        assertEquals("妈妈", started().getStringExtra("caller"));
        // While still unfocused, reporting the page as shown keeps the notification, and the diag
        // text records the unfocused state.
        n.notifyIncomingShown();
        assertNotNull(text(3300));
        assertTrue(IncomingCall.diagText(app).contains("未聚焦"));
        // Once focused, the same report removes notification 3300.
        a.onWindowFocusChanged(true);
        n.notifyIncomingShown();
        assertNull(text(3300));
        // Focused, incomingCall returns true and starts no activity.
        assertTrue(n.incomingCall("妈妈", "video", "", ""));
        assertNull(started());
        n.testCallNotify();
        assertEquals("测试来电", shadowOf(nm).getNotification(3300).extras.getString(Notification.EXTRA_TITLE));
        n.dismissIncoming();
        assertNull(text(3300));
        // Drains every queued activity start so the next started() returns the self-test page and
        // not an earlier one.
        while (started() != null) {}
        n.testIncomingCall();
        Intent i = started();
        assertEquals(IncomingCallActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("__selftest__", i.getStringExtra("callId"));
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Entering a call sets FLAG_KEEP_SCREEN_ON and communication audio mode; leaving it clears
        // the flag and restores MODE_NORMAL.
        n.setCallState(true, "妈妈", "123");
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        n.setCallState(false, null, null);
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
    }

    @Test
    public void sessionAndLook() throws Exception {
        JobScheduler js = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The surrounding spaces and quotes are stripped, so " \"tok-s1\" " is stored as tok-s1; a
        // session also starts the poll loop, schedules the notify job and starts GuardService.
        n.setSession(" \"tok-s1\" ");
        assertEquals("tok-s1", NotifyCenter.token(app));
        assertTrue(AxCallPoll.isRunning());
        assertNotNull(js.getPendingJob(NotifyScheduler.JOB_ID));
        assertEquals(GuardService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The literal string "null" acts as logout: the token becomes empty, polling stops and the
        // job is cancelled.
        n.setSession("null");
        assertEquals("", NotifyCenter.token(app));
        assertFalse(AxCallPoll.isRunning());
        assertNull(js.getPendingJob(NotifyScheduler.JOB_ID));
        n.setThemeMode("dark");
        assertEquals(Color.BLACK, a.getWindow().getStatusBarColor());
        // An unknown mode such as "x" falls back to the light look, with the navigation bar in
        // brand_cream.
        n.setThemeMode("x");
        assertEquals(app.getColor(R.color.brand_cream), a.getWindow().getNavigationBarColor());
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        n.setWebAudioQuiet(true);
        assertTrue(am.isStreamMute(AudioManager.STREAM_MUSIC));
        n.setWebAudioQuiet(false);
        assertFalse(am.isStreamMute(AudioManager.STREAM_MUSIC));
        // Agreement is stored in the ax_perm preferences and also reported back to the page
        // through evaluated JavaScript.
        n.privacyAgreed();
        assertTrue(app.getSharedPreferences("ax_perm", 0).getBoolean("privacy_agreed", false));
        assertTrue(js().contains("ax_agree_v1"));
        assertEquals("1.0", n.shellVersion());
        JSONObject d = new JSONObject(n.diag());
        assertEquals("1.0", d.getString("appVer"));
        assertFalse(d.getBoolean("isRunning"));
        assertTrue(d.getBoolean("notifyAllowed") && d.getBoolean("enabled") && d.has("diagText"));
    }

    @Test
    public void picturesAndText() {
        Bitmap b = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, o);
        String png = Base64.encodeToString(o.toByteArray(), Base64.NO_WRAP);
        ByteArrayOutputStream g = new ByteArrayOutputStream();
        // The shadow resolver needs a registered stream for a URI before writes to it succeed; the
        // gallery save is expected to land at row 1, so its bytes end up in g.
        shadowOf(app.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), g);
        File cache = new File(app.getCacheDir(), "share");
        // Raw base64 goes to the gallery and creates nothing in the share cache.
        assertTrue(n.saveImage(png));
        assertTrue(g.size() > 0 && !cache.exists());
        assertFalse(n.saveImage("data:image/png;base64," + png)); // only in the private cache, not the gallery
        assertEquals(1, cache.list().length);
        // Sharing wraps an image/png send intent in a chooser, and the shared file sits in the
        // same cache directory.
        assertTrue(n.shareImage(png));
        Intent c = started();
        assertEquals(Intent.ACTION_CHOOSER, c.getAction());
        assertEquals("image/png", ((Intent) c.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // "A" does not decode to an image, so both save and share return false.
        assertFalse(n.saveImage("A"));
        assertFalse(n.shareImage("A"));
        // Reading with no clip set yields an empty string rather than null.
        assertEquals("", n.readClipboard());
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", "邀请码"));
        assertEquals("邀请码", n.readClipboard());
    }

    @Test
    public void badgeAndNotices() throws Exception {
        // The badge notification is posted off the calling thread, hence the polling until.
        n.setBadge(5);
        until(() -> "5 条未读消息，点开查看".equals(text(3320)));
        // Counts above 999 are shown as 999.
        n.setBadge(5000);
        until(() -> "999 条未读消息，点开查看".equals(text(3320)));
        // After a manual cancel, setting 999 again does not repost, since 5000 was already shown
        // as 999; the count has not changed.
        nm.cancel(3320);
        n.setBadge(999);
        Thread.sleep(200);
        assertNull(text(3320));
        n.setBadge(3);
        until(() -> text(3320) != null);
        // A negative count removes notification 3320.
        n.setBadge(-1);
        until(() -> text(3320) == null);
        n.postWakeNotice("w1");
        // The notice id comes from notifIdOf applied to "wake_" plus the given id, the same
        // mapping used for message ids.
        assertEquals("家人想看看您在哪", shadowOf(nm).getNotification(NotifyCenter.notifIdOf("wake_w1")).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void callPopups() {
        // Both permissions granted: canCallPopup and canOverlay are true and the hint is empty;
        // the hint text then changes with whichever permission is missing.
        ShadowSettings.setCanDrawOverlays(true);
        Fsi.ok = true;
        assertTrue(n.canCallPopup() && n.canOverlay());
        assertEquals("", n.callPopupHint());
        ShadowSettings.setCanDrawOverlays(false);
        assertTrue(n.callPopupHint().startsWith("亮屏时"));
        Fsi.ok = false;
        assertTrue(n.callPopupHint().contains("「全屏通知」和"));
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(n.callPopupHint().contains("灭屏"));
        // Overlay alone is not enough: canCallPopup also needs the full-screen-intent permission.
        assertFalse(n.canCallPopup());
        while (started() != null) {}
        n.openCallPopupSettings();
        Intent i = started();
        // The full-screen-intent settings screen is opened for this app's package.
        assertEquals("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT", i.getAction());
        assertEquals("package:com.gallalio.app", i.getDataString());
        n.openOverlaySettings();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started().getAction());
    }

    @Test
    public void location() {
        // getLocation first shows a consent dialog; only its positive button leads to the platform
        // permission request.
        n.getLocation();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("允许", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // 1005 is the request code the activity handles for location; a denial (-1) is reported to
        // the page as the no_fix error.
        a.onRequestPermissionsResult(1005, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{-1});
        assertTrue(js().contains("__axLocation({\"error\":\"no_fix\"})"));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        a.onRequestPermissionsResult(1005, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});
        ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Of the 200 m and 20 m fixes, only the 20 m one is passed to __axLocation.
        lm.simulateLocation(fix(30.5, 200));
        lm.simulateLocation(fix(30.6, 20));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(js().contains("__axLocation({\"lat\":30.6,\"lng\":120.0,\"accuracy\":20.0"));
        n.getLocation();
        // Only a 300 m fix arrives on the second request; it is not sent at 9 s of looper time but
        // is sent by 11 s, so it goes out only when the wait ends.
        Location l = fix(31.0, 300);
        l.setTime(l.getTime() + 200000);
        lm.simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertFalse(js().contains("31.0"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(js().contains("\"lat\":31.0"));
    }

    /**
     * Builds a GPS fix at longitude 120 stamped with the current wall-clock time.
     */
    static Location fix(double lat, float acc) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(120);
        l.setAccuracy(acc);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    @Test
    public void payments() {
        // With no configuration, payWithWx returns false and shows a toast instead of starting
        // payment.
        assertFalse(n.payWithWx("{}"));
        assertEquals("微信支付能力配置中，请稍后再试", ShadowToast.getTextOfLatestToast());
        assertFalse(n.wxPayReady());
        // The given URI is started unchanged as the intent data; an empty string returns false.
        assertTrue(n.payWithAli("alipays://platformapi/startapp?x=1"));
        assertEquals("alipays://platformapi/startapp?x=1", started().getDataString());
        assertFalse(n.payWithAli(""));
        // Leading space is trimmed and the intent targets the package com.tencent.mm; an https URL
        // is refused and nothing is started.
        assertTrue(n.payWithWxScheme(" weixin://wxpay/bizpayurl?pr=1"));
        assertEquals("com.tencent.mm", started().getPackage());
        assertFalse(n.payWithWxScheme("https://pay.example/"));
        assertNull(started());
        WXLaunchMiniProgram.Resp r = new WXLaunchMiniProgram.Resp();
        r.extMsg = "{\"paid\":1}";
        // onResp passes extMsg on to the page as a JSON-escaped string argument of
        // __axWxPayReturn.
        Robolectric.buildActivity(WXCallbackActivity.class).create().get().onResp(r);
        assertTrue(js().contains("__axWxPayReturn(\"{\\\"paid\\\":1}\")"));
    }

    @Test
    public void reminders() throws Exception {
        // On a fresh install no step has been sent and the next reminder step is 4 hours.
        JSONObject s = new JSONObject(n.remindStatus());
        assertEquals(0, s.getInt("sentStep"));
        assertEquals(4, s.getInt("nextStep"));
        assertTrue(n.hasRemindAck());
        // With no long absence recorded, remindNow posts nothing.
        n.remindNow();
        assertNull(text(RemindAgent.NOTIFY_ID));
        // Presence set 5 hours back crosses the 4-hour step, so remindNow posts the 4-hour text
        // and moves nextStep to 6.
        NotifyCenter.prefs(app).edit().putLong(NotifyCenter.K_PRESENCE_AT, System.currentTimeMillis() - 5 * 3600000L).commit();
        n.remindNow();
        assertEquals("已经 4 小时没打开爱笑，家人可能在找您", text(RemindAgent.NOTIFY_ID));
        assertEquals(6, new JSONObject(n.remindStatus()).getInt("nextStep"));
        nm.cancelAll();
        // At 5 hours the 4-hour step is already sent and 6 is not yet reached, so nothing is
        // reposted.
        n.remindNow();
        assertNull(text(RemindAgent.NOTIFY_ID));
        n.testRemind("4");
        assertTrue(text(RemindAgent.NOTIFY_ID).contains(" 4 "));
        // A non-numeric step still posts, with the 6-hour text.
        n.testRemind("x");
        assertTrue(text(RemindAgent.NOTIFY_ID).contains(" 6 "));
    }

    /**
     * The body equals the id, so each message is easy to match to its notification.
     */
    static void msg(String t, String id) throws Exception {
        Stub.post("/stub/message", new JSONObject().put("token", t).put("id", id).put("body", id).toString());
    }

    @Test
    public void axNotify() throws Exception {
        // Notification controls live on a second interface, registered as AxNotify.
        JsBridge b = (JsBridge) shadowOf(MainActivity.getWebView(a)).getJavascriptInterface("AxNotify");
        JobScheduler js = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        String t = "tok-n1";
        Stub.base();
        n.setSession(t);
        msg(t, "m1");
        msg(t, "m2");
        // pollNotify fetches the messages for the saved token and posts one notification per
        // message id, from a background thread.
        b.pollNotify();
        until(() -> text(NotifyCenter.notifIdOf("m1")) != null && text(NotifyCenter.notifIdOf("m2")) != null);
        // Cancelling by message id removes only that message's notification.
        b.cancelNotify("m1");
        assertNull(text(NotifyCenter.notifIdOf("m1")));
        assertNotNull(text(NotifyCenter.notifIdOf("m2")));
        // Disabling clears the remaining notifications and cancels the job; enabling again fetches
        // the message that arrived meanwhile and reschedules the job.
        b.setNotifyEnabled(false);
        until(() -> text(NotifyCenter.notifIdOf("m2")) == null && js.getPendingJob(NotifyScheduler.JOB_ID) == null);
        msg(t, "m3");
        b.setNotifyEnabled(true);
        until(() -> text(NotifyCenter.notifIdOf("m3")) != null && js.getPendingJob(NotifyScheduler.JOB_ID) != null);
    }
}
