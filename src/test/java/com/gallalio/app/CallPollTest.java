/*
 * Tests AxCallPoll against the Stub server, either through the full loop that MainActivity starts
 * and the main looper drives, or through single synchronous polls whose outcome is read from
 * lastResult. AxCallPoll, Badge and IncomingCall keep static state across tests, so setUp waits
 * for any poll still in flight and clears the shown call, and tests reset further fields by
 * reflection. Tokens carry System.nanoTime so each test reads only the calls it created. The
 * helpers save a token, run a poll, drain started activities and wait on conditions.
 */
package com.gallalio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class CallPollTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A background request left by an earlier test could otherwise post its call into this
        // one.
        await(() -> !AxCallPoll.getInFlight().get());
        // Clears the shown call together with the stored last-call id that IncomingCall uses for
        // de-duplication.
        IncomingCall.cancel(app);
    }

    @Test
    public void stubCallRingsThroughMainActivityPollAndHangupCancelsIt() throws Exception {
        // Static state other tests may have left: the loop flag, and the badge throttle (wall clock)
        // and last counts.
        AxCallPoll.stop();
        unthrottleBadge();
        set(AxCallPoll.class, "lastBadgeN", -1);
        set(Badge.class, "last", -1);
        // A fresh token keeps calls and badge counts posted by other tests out of this one.
        String token = "main-" + System.nanoTime();
        badge(token, 5);
        String id = Stub.call(token, "外婆");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((AxNative) shadowOf(MainActivity.getWebView(a)).getJavascriptInterface("AxNative")).setSession(token);

        // Two seconds of looper time lets the loop that setSession started run its first poll;
        // tick then waits for the request to finish.
        tick(2);
        Intent page = lastPage();
        assertEquals(id, page.getStringExtra("callId"));
        assertEquals("外婆", page.getStringExtra("caller"));
        assertTrue(IncomingCall.isShowing());
        assertTrue(await(() -> nm().getNotification(3320) != null));
        assertEquals("5 条未读消息，点开查看",
                nm().getNotification(3320).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Hangup and a zero badge together, with the throttle cleared, so the next ticks both
        // remove the call and cancel the badge notification.
        Stub.post("/stub/hangup/" + id, "{}");
        badge(token, 0);
        unthrottleBadge();
        tick(8);
        assertFalse(IncomingCall.isShowing());
        assertNull(nm().getNotification(3300));
        assertTrue(await(() -> nm().getNotification(3320) == null));
    }

    @Test
    public void sameCallIsNotPostedAgainWhenLastPostedOrHandled() throws Exception {
        String token = "dedup-" + System.nanoTime();
        // Two calls for one token; marking the second as handled leaves the first as the one the
        // poll reports.
        String first = Stub.call(token, "哥哥");
        String handled = Stub.call(token, "姐姐");
        AxCallPoll.markHandled(app, handled);

        assertEquals("found", poll(token));
        assertEquals(first, lastPage().getStringExtra("callId"));

        IncomingCall.cancel(app); // IncomingCall's own de-duplication reset: only KEY_LAST holds it
        // The same call id is found again, but it was the last one posted, so nothing shows.
        poll(token);
        assertFalse(IncomingCall.isShowing());

        Stub.post("/stub/hangup/" + first, "{}"); // the oldest ringing call is now the handled one
        poll(token);
        assertFalse(IncomingCall.isShowing());
        assertNull(lastPage());
    }

    @Test
    public void unknownAnswersLeaveShownCallAndNoTokenStops() throws Exception {
        String token = "unknown-" + System.nanoTime();
        String id = Stub.call(token, "爸爸");
        assertEquals("found", poll(token));
        assertTrue(IncomingCall.isShowing());

        // An answer for an unknown token reports unknown and leaves the shown call alone.
        assertEquals("unknown", poll("nobody-" + System.nanoTime())); // 401
        assertTrue(IncomingCall.isShowing());
        // A request that fails on the way (here a header the connection refuses) takes the same
        // path as an answer that cannot be parsed.
        assertEquals("error", poll("bad\ntoken"));
        assertTrue(IncomingCall.isShowing());

        // An empty token stops with no-token and likewise keeps the shown call.
        assertEquals("no-token", poll(""));
        assertTrue(IncomingCall.isShowing());

        // A confirmed answer whose call has no id counts as none: the shown call goes.
        dropId(id);
        assertEquals("empty", poll(token));
        assertFalse(IncomingCall.isShowing());
        assertFalse(app.getSharedPreferences("aixiao_call", 0).contains("ax_last_call_id"));
    }

    /**
     * Stores the token where the poller reads it, then runs one poll on the calling thread.
     */
    private String poll(String token) {
        NotifyCenter.saveToken(app, token);
        AxCallPoll.pollOnceSync(app);
        return AxCallPoll.lastResult();
    }

    /**
     * Advances the main looper's clock, running the loop's delayed steps, then waits up to 5 s for
     * the request those steps started.
     */
    private void tick(int seconds) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        assertTrue(await(() -> !AxCallPoll.getInFlight().get()));
    }

    /** The last IncomingCallActivity started since the previous look, or null. */
    private Intent lastPage() {
        // Drains the whole queue, so later calls see only activities started after this one.
        Intent i, last = null;
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(IncomingCallActivity.class.getName())) last = i;
        }
        return last;
    }

    private ShadowNotificationManager nm() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * The JSON is built by concatenation, so the token must not hold quotes or backslashes.
     */
    private static void badge(String token, int n) throws Exception {
        Stub.post("/stub/badge", "{\"token\":\"" + token + "\",\"badge\":" + n + "}");
    }

    private static void unthrottleBadge() throws Exception {
        set(AxCallPoll.class, "lastBadgeAt", 0L);
    }

    /** Blanks the id that the server hands out for the call, as a server that drops it would. */
    @SuppressWarnings("unchecked")
    private static void dropId(String id) throws Exception {
        // Reads the static field server of Stub and calls its findCall, whose returned map is
        // changed in place.
        Field f = Stub.class.getDeclaredField("server");
        f.setAccessible(true);
        Method find = f.getType().getDeclaredMethod("findCall", String.class);
        find.setAccessible(true);
        ((Map<String, Object>) find.invoke(f.get(null), id)).put("id", "");
    }

    /**
     * Passing null as the target works only for static fields.
     */
    private static void set(Class<?> c, String name, Object v) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, v);
    }

    /**
     * Checks up to 100 times, 50 ms apart (about 5 s), and returns the final result instead of
     * asserting.
     */
    private static boolean await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(50);
        return done.getAsBoolean();
    }
}
