package com.gallalio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.webkit.WebView;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric: boots MainActivity, prints the URL its WebView loaded
 * and the bridges it registered, hands the page's token (-Dax.token) to AxNative.setSession as the
 * page would, runs the main looper for the seconds given as the argument and prints each
 * notification the app posts and each page it opens. Run: mvn -q test-compile exec:java
 */
public class Start {
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // Boot runs in Robolectric's own class loader: the seconds reach it as a system property.
        System.setProperty("ax.seconds", args.length > 0 ? args[0] : "0");
        org.junit.runner.Result r = JUnitCore.runClasses(Boot.class);
        for (Failure f : r.getFailures()) System.out.println("FAILED: " + f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Boot {
        @Test
        public void boot() throws Exception {
            MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
            WebView web = MainActivity.getWebView(a);
            System.out.println("loaded: " + shadowOf(web).getLastLoadedUrl());
            for (String name : new String[]{"AxNative", "AxNotify"}) {
                Object bridge = shadowOf(web).getJavascriptInterface(name);
                if (bridge != null) System.out.println("bridge: " + name + " -> " + bridge.getClass().getSimpleName());
            }
            String token = System.getProperty("ax.token", "");
            if (token.length() > 0) {
                ((AxNative) shadowOf(web).getJavascriptInterface("AxNative")).setSession(token);
                System.out.println("session: " + token + " (ax.base " + System.getProperty("ax.base", "https://service.example") + ")");
            }
            Application app = RuntimeEnvironment.getApplication();
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            Set<String> seen = new HashSet<>();
            int seconds = Integer.parseInt(System.getProperty("ax.seconds", "0"));
            for (int i = 0; i <= seconds * 10; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
                for (StatusBarNotification s : shadowOf(nm).getActiveNotifications()) {
                    Notification n = s.getNotification();
                    String line = "notification " + s.getId() + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                            + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
                    if (seen.add(line)) System.out.println(line);
                }
                Intent started;
                while ((started = shadowOf(app).getNextStartedActivity()) != null) {
                    if (started.getComponent() == null) continue;
                    System.out.println("page: " + started.getComponent().getShortClassName()
                            + (started.hasExtra("caller") ? " caller=" + started.getStringExtra("caller") : ""));
                }
            }
            System.out.println("poll: " + AxCallPoll.lastResult() + " running=" + AxCallPoll.isRunning() + " diag=" + IncomingCall.diagText(app));
        }
    }
}
