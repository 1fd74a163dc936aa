/*
 * Tests the incoming-call path: how IncomingCall.post chooses between a call notification, a
 * started call page and self-ringing, what IncomingCallActivity shows and does on answer, decline,
 * hangup, timeout and a new intent, and how RingController plays, vibrates and stops.
 * Server-facing steps run against the Stub server with freshly saved tokens. Before each test,
 * reset cancels any shown call, clears the MainActivity visibility flags and records every
 * MediaPlayer created, so playing() can find the one that started. Work on background threads is
 * awaited with until, which also runs due main-looper tasks.
 */
package com.gallalio.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.*;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;
import java.util.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager nm = app.getSystemService(NotificationManager.class);
    final List<MediaPlayer> players = new ArrayList<>();

    interface Cond { boolean ok() throws Exception; }

    @Before
    public void reset() {
        IncomingCall.cancel(app);
        MainActivity.visible = MainActivity.focused = false;
        // The listener is static, so each new test replaces it and points it at its own players
        // list.
        ShadowMediaPlayer.setCreateListener((mp, s) -> players.add(mp));
    }

    /**
     * Moves the main looper's fake clock forward by ms and runs whatever falls due; 0 runs only
     * what is already due.
     */
    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** Polls, at most 5 s, until c holds. */
    static boolean until(Cond c) throws Exception {
        for (int i = 0; i < 50 && !c.ok(); i++) { Thread.sleep(100); idle(0); }
        return c.ok();
    }

    Intent started() { return shadowOf(app).getNextStartedActivity(); }

    Notification shown() { return shadowOf(nm).getNotification(3300); }

    void post(String id) { IncomingCall.post(app, id, "妈妈", "女儿", "voice"); }

    static ActivityController<IncomingCallActivity> page(Intent i) {
        return Robolectric.buildActivity(IncomingCallActivity.class, i).setup();
    }

    /** Child k of the page's column: 0 badge, 2 caller, 3 subtitle, 5 accept, 6 decline. */
    static TextView view(Activity a, int k) {
        ViewGroup g = a.findViewById(android.R.id.content);
        // Path content, then its first child, then that child's first child (the column), then
        // child k.
        return (TextView) ((ViewGroup) ((ViewGroup) g.getChildAt(0)).getChildAt(0)).getChildAt(k);
    }

    static String text(Activity a, int k) { return view(a, k).getText().toString(); }

    /** A call created at the stub for a fresh saved token, posted in the background. */
    String call() throws Exception {
        String tok = "ic" + System.nanoTime();
        NotifyCenter.saveToken(app, tok);
        String id = Stub.call(tok, "妈妈");
        post(id);
        return id;
    }

    /**
     * Relies on the log printing the id directly before an accept field set to false.
     */
    static boolean rejected(String id) throws Exception {
        return Stub.get("/stub/log").toString().contains(id + "\",\"accept\":false");
    }

    static boolean alive(String thread) {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> thread.equals(t.getName()));
    }

    /**
     * Returns the data source of the first player in STARTED state, or null when none is playing.
     */
    DataSource playing() {
        for (MediaPlayer p : players) {
            if (shadowOf(p).getState() == ShadowMediaPlayer.State.STARTED) return shadowOf(p).getDataSource();
        }
        return null;
    }

    @Test
    public void backgroundCallPostsCallNotificationAndOpensPage() {
        // The Chinese type label is normalised to "video", and the full-screen intent targets the
        // call page.
        IncomingCall.post(app, "b1", "妈妈", "女儿", "视频");
        Notification n = shown();
        assertEquals("ax_incoming_call3", n.getChannelId());
        assertEquals(IncomingCallActivity.class.getName(),
                shadowOf(n.fullScreenIntent).getSavedIntent().getComponent().getClassName());
        Intent i = started();
        assertEquals("b1", i.getStringExtra("callId"));
        assertEquals("video", i.getStringExtra("type"));
        IncomingCall.cancel(app);
        assertNull(shown());
    }

    @Test
    public void foregroundCallOpensPageThatRingsAndCancelClosesIt() {
        // With the main activity focused, no notification is posted; the page itself rings, and
        // cancel stops the ring and finishes the page once the looper runs.
        Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        post("f1");
        assertNull(shown());
        IncomingCallActivity p = page(started()).get();
        assertTrue(RingController.ringing);
        IncomingCall.cancel(app);
        idle(0);
        assertFalse(RingController.ringing);
        assertTrue(p.isFinishing());
    }

    @Test
    public void answerOnPageOpensMainActivityWhichAutoAccepts() {
        post("a1");
        IncomingCallActivity p = page(started()).get();
        assertEquals("妈妈", text(p, 2));
        // The subtitle joins the relation and the type label.
        assertEquals("女儿 · 语音通话", text(p, 3));
        // Accept closes the page, removes the notification, marks the call handled and opens
        // MainActivity with ax_incoming_accept.
        view(p, 5).performClick();
        assertTrue(p.isFinishing());
        assertNull(shown());
        assertTrue(AxCallPoll.isHandled(app, "a1"));
        Intent open = started();
        assertEquals("a1", open.getStringExtra("ax_incoming_accept"));
        MainActivity m = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        WebView web = MainActivity.getWebView(m);
        // Auto-accept is sent only after the page finishes loading.
        shadowOf(web).getWebViewClient().onPageFinished(web, MainActivity.currentPageUrl());
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("__axAutoAccept(\"a1\")"));
        ValueCallback<String> answer = shadowOf(web).getLastEvaluatedJavascriptCallback();
        // The page answers "1" when it took the call, which clears the pending state; "0" reloads
        // the current URL and keeps the accept pending for the next load.
        answer.onReceiveValue("1");
        assertFalse(MainActivity.isPendingAutoAccept(m));
        answer.onReceiveValue("0");
        assertEquals(MainActivity.currentPageUrl(), shadowOf(web).getLastLoadedUrl());
        assertTrue(MainActivity.isPendingAutoAccept(m));
    }

    @Test
    public void declineOnPageTellsServer() throws Exception {
        String id = call();
        IncomingCallActivity p = page(started()).get();
        // Decline marks the call handled at once; the reject reaches the server later from a
        // background thread.
        view(p, 6).performClick();
        assertTrue(p.isFinishing());
        assertNull(shown());
        assertTrue(AxCallPoll.isHandled(app, id));
        assertTrue(until(() -> rejected(id)));
    }

    @Test
    public void pageClosesWhenCallerHangsUp() throws Exception {
        String id = call();
        IncomingCallActivity p = page(started()).get();
        Stub.post("/stub/hangup/" + id, "{}");
        // Within 3 s of looper time the page notices the hangup, closes and records it in the diag
        // text.
        idle(3000);
        assertTrue(until(p::isFinishing));
        assertTrue(IncomingCall.diagText(app).contains("对方已挂断"));
    }

    @Test
    public void unansweredPageTimesOutAfterSixtySeconds() {
        post("t1");
        IncomingCallActivity p = page(started()).get();
        // Open at 59 s and closed at 60 s, with the notification gone and the timeout logged.
        idle(59_000);
        assertFalse(p.isFinishing());
        idle(1000);
        assertTrue(p.isFinishing());
        assertNull(shown());
        assertTrue(IncomingCall.diagText(app).contains("超时未接"));
    }

    @Test
    public void selfTestPageOnlyClosesAndEndsItselfAfterEightSeconds() {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        AxNative ax = (AxNative) shadowOf(MainActivity.getWebView(m)).getJavascriptInterface("AxNative");
        // k = 5 and 6 tap the accept and decline views; k = 7 lets the 8 s self-test limit close
        // the page; none of the three opens anything else or marks the self-test id handled.
        for (int k = 5; k <= 7; k++) {
            ax.testIncomingCall();
            IncomingCallActivity p = page(started()).get();
            assertEquals("爱笑 · 来电自检", text(p, 0));
            assertEquals("测试来电", text(p, 2));
            assertEquals("一切正常，关闭", text(p, 5));
            if (k < 7) view(p, k).performClick(); else idle(8000);
            assertTrue(p.isFinishing());
        }
        assertNull(started());
        assertFalse(AxCallPoll.isHandled(app, "__selftest__"));
    }

    @Test
    public void newCallIdRebuildsPageAndBackDoesNothing() {
        Intent i = new Intent(app, IncomingCallActivity.class).putExtra("callId", "n1").putExtra("type", "video");
        ActivityController<IncomingCallActivity> c = page(i);
        IncomingCallActivity first = c.get();
        assertEquals("视频通话", text(first, 3));
        // Back is ignored while a call is up.
        first.onBackPressed();
        assertFalse(first.isFinishing());
        // A new intent with the same callId keeps the same instance; a different callId destroys
        // it and builds a new page.
        c.newIntent(new Intent(i));
        idle(0);
        assertSame(first, c.get());
        c.newIntent(new Intent(i).putExtra("callId", "n2"));
        idle(0);
        assertNotSame(first, c.get());
        assertTrue(first.isDestroyed());
    }

    @Test
    public void notificationRejectReachesServerAndAnswerOpensMainActivity() throws Exception {
        String id = call();
        started();
        Notification n = shown();
        ((PendingIntent) n.extras.get(Notification.EXTRA_DECLINE_INTENT)).send();
        idle(0);
        assertTrue(until(() -> rejected(id)));
        assertTrue(AxCallPoll.isHandled(app, id));
        assertNull(shown());
        ((PendingIntent) n.extras.get(Notification.EXTRA_ANSWER_INTENT)).send();
        Intent open = started();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(id, open.getStringExtra("ax_incoming_accept"));
    }

    @Test
    public void ringControllerRingsToneElseDefaultVibratesAndStops() {
        Vibrator v = app.getSystemService(Vibrator.class);
        // Only the default ringtone has media info here, so that is what plays.
        DataSource def = DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        ShadowMediaPlayer.addMediaInfo(def, new ShadowMediaPlayer.MediaInfo());
        RingController.startRinging(app);
        assertEquals(def, playing());
        RingController.stopRinging();
        assertNull(playing());
        // Once this package resource URI has media info, it is played instead of the default,
        // vibration runs and a thread named aixiao-ring-stop is started.
        DataSource tone = DataSource.toDataSource("android.resource://com.gallalio.app/" + 0x7f040000);
        ShadowMediaPlayer.addMediaInfo(tone, new ShadowMediaPlayer.MediaInfo());
        RingController.startRinging(app);
        assertEquals(tone, playing());
        assertTrue(shadowOf(v).isVibrating());
        assertTrue(alive("aixiao-ring-stop"));
        // Cancelling the call stops sound, vibration and the ringing flag together.
        IncomingCall.cancel(app);
        assertFalse(RingController.ringing);
        assertNull(playing());
        assertFalse(shadowOf(v).isVibrating());
    }

    @Test
    public void stoppingARingEndsItsAutoStopThread() throws Exception {
        // Snapshots the threads first so the stop thread found afterwards belongs to this ring and
        // not one left by another test.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        RingController.startRinging(app);
        Thread stop = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> !before.contains(t) && "aixiao-ring-stop".equals(t.getName())).findFirst().get();
        RingController.stopRinging();
        stop.join(5000);
        assertFalse(stop.isAlive());
    }

    @Test
    public void lockedCallNotifiesAndFallbackRingsWhenPageNeverAppears() throws Exception {
        // A fallback thread still running from an earlier test could make the ringing check pass
        // on its own.
        assertTrue(until(() -> !alive("aixiao-ring-fallback")));
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        // On a locked screen both the notification and the page are posted, but ringing starts
        // only later, from the fallback thread.
        post("l1");
        assertNotNull(shown());
        assertNotNull(started());
        assertFalse(RingController.ringing);
        assertTrue(until(() -> RingController.ringing));
    }

    @Test
    public void serverZtMakesPageRingItself() throws Exception {
        String tok = "zt" + System.nanoTime();
        NotifyCenter.saveToken(app, tok);
        post("z0");
        // Before the config change the page is told not to ring itself.
        assertFalse(started().getBooleanExtra("ax_self_ring", true));
        IncomingCall.cancel(app);
        // After the server sets zt to 1 and the wake request reloads config, the next page rings
        // on its own.
        Stub.post("/stub/config", new JSONObject().put("token", tok).put("zt", 1).toString());
        RemoteConfig.handleWakeRequest(app);
        post("z1");
        page(started());
        assertTrue(RingController.ringing);
    }

    @Test
    public void postBranches() {
        // Overlay allowed and screen on: only the page is started, told to ring itself.
        ShadowSettings.setCanDrawOverlays(true);
        post("r1");
        assertNull(shown());
        assertTrue(started().getBooleanExtra("ax_self_ring", false));
        IncomingCall.cancel(app);
        // Screen off: the notification is posted as well.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        post("r2");
        assertNotNull(shown());
        started();
        IncomingCall.cancel(app);
        // Main activity visible and focused: page only, no notification.
        MainActivity.visible = MainActivity.focused = true;
        post("r3");
        assertNull(shown());
        assertNotNull(started());
        IncomingCall.cancel(app);
        // No overlay and notifications off: still a self-ringing page, and the call counts as
        // showing.
        MainActivity.focused = false;
        ShadowSettings.setCanDrawOverlays(false);
        shadowOf(nm).setNotificationsEnabled(false);
        post("r4");
        assertNull(shown());
        assertTrue(started().getBooleanExtra("ax_self_ring", false));
        assertTrue(IncomingCall.isShowing());
    }

    @Test
    public void isVideoAndNeedSelfRing() {
        // Matching ignores surrounding spaces and letter case, also accepts the Chinese label, and
        // returns false for null.
        assertTrue(IncomingCall.isVideo(" Video "));
        assertTrue(IncomingCall.isVideo("视频"));
        assertFalse(IncomingCall.isVideo("voice"));
        assertFalse(IncomingCall.isVideo(null));
        // Self-ringing is needed until the call channel exists and notifications are on; after the
        // channel is created again at default importance it is needed again.
        assertTrue(IncomingCall.needSelfRing(app));
        IncomingCall.ensureChannel(app);
        assertFalse(IncomingCall.needSelfRing(app));
        shadowOf(nm).setNotificationsEnabled(false);
        assertTrue(IncomingCall.needSelfRing(app));
        shadowOf(nm).setNotificationsEnabled(true);
        nm.createNotificationChannel(new NotificationChannel("ax_incoming_call3", "x", NotificationManager.IMPORTANCE_DEFAULT));
        assertTrue(IncomingCall.needSelfRing(app));
    }

    @Test
    public void repeatedCallIdIsDroppedUntilCancelAndDiagKeepsLastLines() {
        post("d1");
        started();
        // A repeated call id starts nothing until cancel clears the last id; a different id is
        // posted at once.
        post("d1");
        assertNull(started());
        post("d2");
        assertNotNull(started());
        IncomingCall.cancel(app);
        post("d2");
        assertNotNull(started());
        // After eight diag lines only the last six are kept, newest last.
        for (int k = 0; k < 8; k++) IncomingCall.diag(app, "line" + k);
        String[] lines = IncomingCall.diagText(app).split("\n");
        assertEquals(6, lines.length);
        assertTrue(lines[5].endsWith("line7"));
    }
}
