/*
 * Runs the app's background work under Robolectric against a test server reached through Stub. It
 * covers message polling by level, the guard service, the alarm and job paths, starting at boot,
 * reminders, token and seen-id rules, and the heartbeat throttle. Each test uses its own token, so
 * its messages and log lines stay apart. login registers that token with the stub, saves it in the
 * app and reopens the throttle. Waits go through await, which pumps the main looper between checks
 * because the work runs on background threads.
 */
package com.gallalio.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBroadcastPendingResult;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    final AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    /**
     * nanoTime makes the token unique, so beats only counts this test's heartbeats in the shared
     * log.
     */
    final String tok = "bg" + System.nanoTime();

    /** The stub knows tok, the app has it, the heartbeat throttle is open. */
    void login() throws Exception {
        Stub.post("/stub/badge", "{\"token\":\"" + tok + "\",\"badge\":0}");
        NotifyCenter.saveToken(app, tok);
        // A stamp of 0 lets the next unforced beat pass the 5-minute check.
        lastBeat(0L);
    }

    static void lastBeat(long at) throws Exception {
        // lastBeatAt is private and static, so it is set by reflection on the class with a null
        // target.
        Field f = RingController.class.getDeclaredField("lastBeatAt");
        f.setAccessible(true);
        f.setLong(null, at);
    }

    void message(String id, String extra) throws Exception {
        Stub.post("/stub/message", "{\"token\":\"" + tok + "\",\"id\":\"" + id + "\",\"title\":\"T" + id + "\"" + extra + "}");
    }

    Notification shown(String id) { return shadowOf(nm).getNotification(NotifyCenter.notifIdOf(id)); }

    boolean ringing(String caller) {
        return Arrays.stream(shadowOf(nm).getActiveNotifications()).anyMatch(n -> caller.equals(n.getNotification().extras.getString(Notification.EXTRA_TITLE)));
    }

    int beats(boolean active) throws Exception {
        // Split with limit -1 keeps trailing empty pieces, so pieces minus one equals matches.
        // Example: two matching beats give 3 pieces, count 2.
        return Stub.get("/stub/log").toString().split("heartbeat\",\"token\":\"" + tok + "\",\"active\":" + active, -1).length - 1;
    }

    void await(Callable<Boolean> c) throws Exception {
        // Up to 200 rounds of 25 ms, about 5 s, idling the main looper each round so posted
        // main-thread work runs. The final assertTrue fails the test on timeout.
        for (int i = 0; i < 200 && !c.call(); i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25); }
        assertTrue(c.call());
    }

    /** Waits until no notification poll thread is left. */
    void pollsDone() throws Exception {
        // Poll threads are recognised only by this thread name.
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("aixiao-notify-poll")));
    }

    @Test
    public void messagesPostByLevelOnceWithdrawWhenResolvedAndTapOpensMessages() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        WebView web = MainActivity.getWebView(c.get());
        JsBridge notify = (JsBridge) shadowOf(web).getJavascriptInterface("AxNotify");
        login();
        ((AxNative) shadowOf(web).getJavascriptInterface("AxNative")).setSession(tok);
        message("m1", ",\"level\":\"emergency\",\"waitedMin\":7");
        message("m2", ",\"level\":\"watch\",\"waitedMin\":4");
        message("m3", ",\"level\":\"info\"");
        notify.pollNotify();
        // notifyPollAt above 0 shows the poll finished and stored its time, not just that m3 was
        // posted.
        await(() -> shown("m3") != null && NotifyCenter.notifyPollAt(app) > 0);
        Notification n1 = shown("m1"), n2 = shown("m2");
        assertEquals(NotifyCenter.CH_URGENT, n1.getChannelId());
        // Emergency notices are ongoing and carry the waited minutes as subtext; watch notices
        // carry none.
        assertTrue((n1.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("已等待 7 分钟", n1.extras.getString(Notification.EXTRA_SUB_TEXT));
        assertEquals(NotifyCenter.CH_WATCH, n2.getChannelId());
        assertNull(n2.extras.getString(Notification.EXTRA_SUB_TEXT));
        assertEquals(NotifyCenter.CH_NORMAL, shown("m3").getChannelId());
        // seen before: not posted again; resolved by the family: withdrawn
        nm.cancel(NotifyCenter.notifIdOf("m2"));
        Stub.post("/stub/resolve/m1", "");
        notify.pollNotify();
        await(() -> shown("m1") == null);
        assertNull(shown("m2"));
        // tap: MainActivity opens the page's messages
        shown("m3").contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // The page load is finished before the tap intent arrives, and the test then expects the
        // open-messages script.
        shadowOf(web).getWebViewClient().onPageFinished(web, MainActivity.currentPageUrl());
        c.newIntent(tap);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("__axOpenMessages()"));
        // switched off or without a token nothing is fetched
        message("m4", "");
        // Earlier polls are drained first, so the poll time read next is final.
        pollsDone();
        long at = NotifyCenter.notifyPollAt(app);
        NotifyCenter.setEnabled(app, false);
        NotifyScheduler.pollNow(app);
        pollsDone();
        NotifyCenter.setEnabled(app, true);
        NotifyCenter.saveToken(app, "");
        NotifyScheduler.pollNow(app);
        pollsDone();
        assertNull(shown("m4"));
        // The unchanged poll time shows that neither the disabled nor the tokenless call fetched
        // anything.
        assertEquals(at, NotifyCenter.notifyPollAt(app));
    }

    @Test
    public void guardLoopPostsWakeNoticeAndStoresCallConfig() throws Exception {
        login();
        // The stub returns the wake id, which names the notification wake_<id>.
        String w = Stub.post("/stub/wake", "{\"token\":\"" + tok + "\"}").getJSONObject("data").getString("id");
        Stub.post("/stub/config", "{\"token\":\"" + tok + "\",\"zt\":1}");
        ServiceController<GuardService> s = Robolectric.buildService(GuardService.class).create();
        // Waiting for running to clear as well makes sure the whole fetch, wake notice included,
        // is done before the service is destroyed.
        await(() -> CallConfig.read(app).optInt("zt") == 1 && !RemoteConfig.running);
        s.destroy();
        assertEquals(NotifyCenter.CH_WAKE, shown("wake_" + w).getChannelId());
    }

    @Test
    public void remindersFromThePageBridge() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        AxNative page = (AxNative) shadowOf(MainActivity.getWebView(a)).getJavascriptInterface("AxNative");
        // Setting up the main activity has already created the reminder channel.
        assertNotNull(nm.getNotificationChannel("aixiao_remind"));
        openedHoursAgo(5);
        page.remindNow();
        // Five idle hours make 4 the highest due step; the second call finds 4 already sent.
        assertEquals(4, remindHours());
        page.remindNow();
        assertEquals(0, remindHours());
        JSONObject st = new JSONObject(page.remindStatus());
        assertEquals(5, st.getInt("idleHours"));
        assertEquals(4, st.getInt("sentStep"));
        assertEquals(6, st.getInt("nextStep"));
        // testRemind posts the named hours without recording a step.
        page.testRemind("8");
        assertEquals(8, remindHours());
    }

    void openedHoursAgo(double h) {
        // commit rather than apply, so the write is in place before the code under test reads it.
        NotifyCenter.prefs(app).edit().putLong(NotifyCenter.K_PRESENCE_AT, System.currentTimeMillis() - (long) (h * 3600000)).commit();
    }

    /** The hours the shown reminder names (0: none), which is then cleared. */
    int remindHours() {
        Notification n = shadowOf(nm).getNotification(RemindAgent.NOTIFY_ID);
        nm.cancel(RemindAgent.NOTIFY_ID);
        // Dropping every non-digit from the text "已经 N 小时没打开爱笑…" leaves N.
        return n == null ? 0 : Integer.parseInt(n.extras.getString(Notification.EXTRA_TEXT).replaceAll("\\D", ""));
    }

    @Test
    public void guardServiceRunsInForegroundBeatsPollsRemindsAndArmsAlarm() throws Exception {
        login();
        // Queues a call from this caller; the test expects a notification titled with that name.
        Stub.call(tok, "外婆");
        // 4.5 idle hours make step 4 due, so the guard's remind check should post.
        openedHoursAgo(4.5);
        GuardService.start(app);
        assertEquals(GuardService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Starting the guard arms a repeating alarm every fifteen minutes.
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, shadowOf(am).peekNextScheduledAlarm().interval);
        ServiceController<GuardService> s = Robolectric.buildService(GuardService.class).create();
        Notification fg = shadowOf(s.get()).getLastForegroundNotification();
        assertEquals("aixiao_guard", fg.getChannelId());
        await(() -> beats(false) == 1 && ringing("外婆") && shadowOf(nm).getNotification(RemindAgent.NOTIFY_ID) != null);
        // screen on or unlock beats at once, as the user
        login();
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        await(() -> beats(true) == 1);
        s.destroy();
        // Destroying the service unregisters its screen receiver.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().noneMatch(w -> w.broadcastReceiver instanceof ScreenStateReceiver));
    }

    @Test
    public void alarmBeatsPollsCallsAndFinishesTheBroadcast() throws Exception {
        login();
        Stub.call(tok, "舅舅");
        GuardService.start(app);
        shadowOf(am).fireAlarm(shadowOf(am).peekNextScheduledAlarm());
        BroadcastReceiver r = shadowOf(app).getRegisteredReceivers().stream().map(w -> w.broadcastReceiver)
                .filter(b -> b instanceof GuardAlarmReceiver).findFirst().get();
        // The pending result's future is done only once finish has been called on it.
        await(() -> shadowOf(r).getOriginalPendingResult() != null);
        ShadowBroadcastPendingResult pr = Shadow.extract(shadowOf(r).getOriginalPendingResult());
        await(() -> pr.getFuture().isDone());
        assertEquals(1, beats(false));
        assertTrue(ringing("舅舅"));
    }

    @Test
    public void jobBeatsPollsCallsAndMessagesRemindsThenFinishes() throws Exception {
        login();
        Stub.call(tok, "姑姑");
        message("j1", "");
        openedHoursAgo(6.5);
        GuardJobService job = Robolectric.buildService(GuardJobService.class).create().get();
        // onStartJob returns true, so the job keeps running and ends with jobFinished, which
        // getIsJobFinished observes. The job parameters passed are null.
        assertTrue(job.onStartJob(null));
        await(() -> shadowOf(job).getIsJobFinished() && shown("j1") != null);
        assertEquals(1, beats(false));
        assertTrue(ringing("姑姑"));
        // 6.5 idle hours make 6 the highest due step.
        assertEquals(6, remindHours());
    }

    @Test
    public void bootStartsEverythingOnlyWithNotificationsOnAndAToken() throws Exception {
        JobScheduler js = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        Stub.post("/stub/badge", "{\"token\":\"" + tok + "\",\"badge\":0}");
        message("b1", "");
        // The first boot has no token; the second has a token but notifications are off. Neither
        // may schedule anything.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        NotifyCenter.saveToken(app, tok);
        NotifyCenter.setEnabled(app, false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(js.getAllPendingJobs().isEmpty());
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(nm.getNotificationChannel(NotifyCenter.CH_URGENT));
        NotifyCenter.setEnabled(app, true);
        // Once both conditions hold, a package replacement starts the same work as boot.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        await(() -> shown("b1") != null);
        assertNotNull(nm.getNotificationChannel(NotifyCenter.CH_URGENT));
        assertEquals(NotifyScheduler.JOB_ID, js.getAllPendingJobs().get(0).getId());
        assertEquals(GuardService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNotNull(shadowOf(am).peekNextScheduledAlarm());
    }

    @Test
    public void tokenStrippingSeenWindowAndActiveSync() throws Exception {
        // Pairs of saved and read tokens: outer spaces and quotes are stripped, a quoted null and
        // a null both read as empty, and a lone quote stays.
        for (String[] c : new String[][]{{"  \"abc\" ", "abc"}, {"\"null\"", ""}, {"\"", "\""}, {null, ""}}) {
            NotifyCenter.saveToken(app, c[0]);
            assertEquals(c[1], NotifyCenter.token(app));
        }
        assertEquals(NotifyCenter.CH_NORMAL, NotifyCenter.channelOf(null));
        assertFalse(NotifyCenter.markSeenIfNew(app, ""));
        // 81 new ids, s0 to s80. By the checks below the window holds 80, so s0 drops out while s1
        // and s80 remain.
        for (int i = 0; i <= 80; i++) assertTrue(NotifyCenter.markSeenIfNew(app, "s" + i));
        assertFalse(NotifyCenter.markSeenIfNew(app, "s1"));
        assertFalse(NotifyCenter.markSeenIfNew(app, "s80"));
        assertTrue(NotifyCenter.markSeenIfNew(app, "s0"));
        // Adding s0 again pushes out s1, by then the oldest, so s1 counts as new.
        assertTrue(NotifyCenter.markSeenIfNew(app, "s1"));
        NotifyCenter.ensureChannels(app);
        for (String id : new String[]{"a", "b"}) NotifyCenter.post(app, new JSONObject().put("id", id));
        NotifyCenter.syncActive(app, new HashSet<>(Arrays.asList("a", "b")));
        // Syncing to {b, c} withdraws a and keeps b; c was never posted.
        NotifyCenter.syncActive(app, new HashSet<>(Arrays.asList("b", "c")));
        assertNull(shown("a"));
        assertNotNull(shown("b"));
    }

    @Test
    public void reminderStepsHighestDueOncePerStepAndOpening() throws Exception {
        openedHoursAgo(7.5);
        // 7.5 hours floor to 7, so step 6 is sent and 4 is never posted for this opening.
        RemindAgent.startNow(app);
        assertEquals(6, remindHours());
        RemindAgent.startNow(app);
        assertEquals(0, remindHours());
        // the same opening, later
        long at = System.currentTimeMillis() - 9 * 3600000L;
        NotifyCenter.prefs(app).edit().putLong(NotifyCenter.K_PRESENCE_AT, at).commit();
        // Storing the same time as the reminded opening keeps the sent step at 6, so only 8 is
        // new.
        app.getSharedPreferences(RemindAgent.PREFS, 0).edit().putLong(RemindAgent.K_OPENED_AT, at).commit();
        RemindAgent.startNow(app);
        assertEquals(8, remindHours());
        // With 8 sent there is no next step.
        assertEquals(0, new JSONObject(RemindAgent.statusJson(app)).getInt("nextStep"));
        // a new opening starts over
        openedHoursAgo(3.9);
        RemindAgent.startNow(app);
        // 3.9 hours floor to 3, below the first step, so the new opening shows nothing yet.
        assertEquals(0, remindHours());
        openedHoursAgo(4);
        RemindAgent.startNow(app);
        // Four hours reach step 4; the sent step belonged to the older opening, so counting starts
        // from 0.
        assertEquals(4, remindHours());
    }

    @Test
    public void heartbeatThrottleLetsOneUnforcedBeatIn5Minutes() throws Exception {
        login();
        RingController.syncHeartbeat(app);
        RingController.syncHeartbeat(app);
        assertEquals(1, beats(false));
        // A forced beat bypasses the throttle and also updates the stamp.
        RingController.sendHeartbeat(app, true, true);
        assertEquals(1, beats(true));
        // 290000 ms is under the 300000 ms gap, so that beat is skipped; exactly 300000 ms is not
        // under it, so the next one is sent.
        lastBeat(System.currentTimeMillis() - 290000);
        RingController.syncHeartbeat(app);
        assertEquals(1, beats(false));
        lastBeat(System.currentTimeMillis() - 300000);
        RingController.syncHeartbeat(app);
        assertEquals(2, beats(false));
    }
}
