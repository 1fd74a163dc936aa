/*
 * Shows a full-screen incoming-call page that can appear over the lock screen, reads the caller
 * details from the launching Intent, and offers two large buttons. Both buttons go through
 * CallButtonListener into accept() or decline(), which cancel the pending delayed tasks, set mDone
 * and finish the page. Accept hands the callId to MainActivity, while decline starts a background
 * ActionTask. onCreate posts CallTimeoutTask instances on the main-thread Handler: a watch task at
 * 3 s and a timeout at 60 s, or only a self-check at 8 s. The static CURRENT weak reference and
 * the static accessors let other classes query or act on the page on screen without keeping it
 * alive.
 */
package com.gallalio.app;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * 自有来电界面。
 * - 锁屏时也显示、点亮屏幕、常亮；大按钮【接听】【拒绝】。
 * - 接听 = 拉起 MainActivity 并附带 callId。
 * - 拒绝 = 收起来电通知并在后台线程处理拒绝。
 * - 60 秒无人处理 → 触发超时任务。
 *
 * 自检：callId="__selftest__" 时只验证这一页能否显示，8 秒后自动收尾。
 */
public class IncomingCallActivity extends Activity {

    /**
     * When the callId equals this value, the labels change, both buttons only finish the page, and
     * only the 8-second self-check task is posted.
     */
    private static final String SELFTEST_ID = "__selftest__";

    /** 来电页 60 秒无人处理 → 触发超时任务 */
    private static final long TIMEOUT_MS = 60_000L;

    /** 开页后监视任务的延迟 */
    private static final long WATCH_MS = 3_000L;

    /** 当前显示的来电页，供 finishIfShowing / isPageShowing 使用。 */
    private static WeakReference<IncomingCallActivity> CURRENT = new WeakReference<IncomingCallActivity>(null);

    /**
     * Starts as an empty string so callIdOf and the comparison in onNewIntent never see null;
     * onCreate overwrites it with the extra, which str() also defaults to "".
     */
    private String mCallId = "";
    /**
     * Bound to the main looper, so anything posted here runs on the UI thread even when
     * finishIfShowing is called from another thread.
     */
    private final Handler mMain = new Handler(Looper.getMainLooper());
    /**
     * The three tasks are kept as fields because Handler.removeCallbacks matches the exact
     * Runnable object; a fresh instance at removal time would leave the posted one queued.
     */
    private final Runnable mTimeout = new CallTimeoutTask(this, 2);

    private final Runnable mWatch = new CallTimeoutTask(this, 1);

    /** 自检页的自动收尾任务 */
    private final Runnable mSelfCheck = new CallTimeoutTask(this, 3);

    /**
     * finishIfShowing and isPageShowing treat a page with mDone set as no longer showing, even
     * before finish() has taken effect.
     */
    private boolean mDone = false;          // 已处理（接听/拒绝等），防重复
    private MediaPlayer mRing = null;        // 本页自有的循环铃声
    private Vibrator mVib = null;
    private boolean mSelfTest = false;

    /**
     * These static accessors expose private state and actions to code outside the class, such as
     * the task and listener objects constructed with this activity.
     */
    public static String callIdOf(IncomingCallActivity activity) {
        return activity.mCallId;
    }

    public static boolean isDone(IncomingCallActivity activity) {
        return activity.mDone;
    }

    public static Handler handlerOf(IncomingCallActivity activity) {
        return activity.mMain;
    }

    public static Runnable watchOf(IncomingCallActivity activity) {
        return activity.mWatch;
    }

    public static void markDone(IncomingCallActivity activity) {
        activity.mDone = true;
    }

    /**
     * Routes into the private handlers so that external callers get the same task cancellation and
     * mDone handling as the buttons.
     */
    public static void performAccept(IncomingCallActivity activity) {
        activity.accept();
    }

    public static void performDecline(IncomingCallActivity activity) {
        activity.decline();
    }

    @Override
    public void onBackPressed() {
        // 来电界面禁止返回键误触关掉，必须二选一
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 锁屏时也显示并点亮屏幕
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // On API 27 and above, lock-screen visibility and screen-on go through
            // LockScreenHelper; the older branch sets the equivalent window flags directly.
            LockScreenHelper.showWhenLocked(this);
            LockScreenHelper.turnScreenOn(this);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Added in both branches, because the API 27+ branch sets no window flags itself.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent i = getIntent();
        // Missing or empty extras fall back: with no caller the page shows "家人", and with no type
        // the call counts as voice.
        String callId = str(i, "callId", "");
        String caller = str(i, "caller", "家人");
        String relation = str(i, "relation", "");
        String type = str(i, "type", "voice");   // voice | video

        mSelfTest = SELFTEST_ID.equals(callId);
        if (mSelfTest) {
            caller = "测试来电";
            relation = "自检";
        }

        mCallId = callId;
        // Converts the dp sizes below to pixels; at density 3.0, for example, the 28 dp padding
        // becomes 84 px.
        float d = getResources().getDisplayMetrics().density;

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackgroundColor(getResources().getColor(R.color.brand_cream));
        int pad = (int) (28 * d);
        root.setPadding(pad, pad, pad, pad);

        // 顶部角标
        TextView badge = new TextView(this);
        badge.setText(mSelfTest ? "爱笑 · 来电自检" : "爱笑 · 家人来电");
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        badge.setTextColor(Color.parseColor("#8A6000"));
        badge.setGravity(Gravity.CENTER);
        root.addView(badge);

        // 头像/图标位
        TextView avatar = new TextView(this);
        avatar.setText("👤");
        avatar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 64);
        avatar.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ap.topMargin = (int) (24 * d);
        root.addView(avatar, ap);

        TextView nameTv = new TextView(this);
        nameTv.setText(caller);
        nameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 34);
        nameTv.setTextColor(getResources().getColor(R.color.brand_text));
        nameTv.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        np.topMargin = (int) (12 * d);
        root.addView(nameTv, np);

        TextView subTv = new TextView(this);
        // With an empty relation and type "video" the subtitle is just "视频通话"; any type other than
        // "video" gets the voice label.
        String sub = relation.length() > 0 ? relation + " · " : "";
        sub += "video".equals(type) ? "视频通话" : "语音通话";
        if (mSelfTest) sub = "能看到这一页、能听到铃声，来电就没问题";
        subTv.setText(sub);
        subTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        subTv.setTextColor(Color.parseColor("#5F5E5A"));
        subTv.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sp.topMargin = (int) (8 * d);
        root.addView(subTv, sp);

        // 按钮上方留白
        root.addView(new View(this), new LinearLayout.LayoutParams(1, (int) (48 * d)));

        // 【接听】
        Button accept = bigButton(mSelfTest ? "一切正常，关闭" : "接听", Color.parseColor("#0F6E32"), d);
        // The second argument tells the two buttons apart: 0 here, 1 for decline.
        accept.setOnClickListener(new CallButtonListener(this, 0));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (72 * d));
        root.addView(accept, bp);

        // 【拒绝】/【关闭】（自检时只是关闭）
        Button decline = bigButton(mSelfTest ? "关闭" : "拒绝", Color.parseColor("#C62828"), d);
        LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (72 * d));
        dp.topMargin = (int) (16 * d);
        decline.setOnClickListener(new CallButtonListener(this, 1));
        root.addView(decline, dp);

        // 内容放进 ScrollView，小屏也能滚动查看。
        ScrollView scroll = new ScrollView(this);
        // Stretches root to fill the screen when the content is short, and lets it scroll when the
        // content is taller than a small screen.
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(getResources().getColor(R.color.brand_cream));
        scroll.addView(root, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(scroll);

        // Set only after the layout is built; onDestroy clears it only while it still points at
        // this instance, so a newer page is never dropped.
        CURRENT = new WeakReference<IncomingCallActivity>(this);

        // 自铃触发：Intent 显式 flag、当前锁屏、或本地开关 needSelfRing，任一成立即自响。
        boolean selfRingFlag = false;
        if (i != null) {
            try {
                selfRingFlag = i.getBooleanExtra("ax_self_ring", false);
            } catch (Throwable ignore) { /* 解析异常按 false */ }
        }
        boolean locked = false;
        try {
            KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            // A null KeyguardManager is treated as unlocked.
            locked = km != null && km.isKeyguardLocked();
        } catch (Throwable ignore) { /* 取不到 keyguard 按不锁处理 */ }
        try {
            // Any one of the three conditions starts the ring; exceptions here are swallowed so
            // the page still shows without sound.
            if (selfRingFlag || locked || IncomingCall.needSelfRing(this)) {
                startSelfRing();
            }
        } catch (Throwable ignore) {}

        // 倒计时收尾
        if (mSelfTest) {
            // accept, decline and onDestroy remove all three tasks, so none of them fires after
            // the user acts or the page goes away.
            mMain.postDelayed(mSelfCheck, 8000);
        } else {
            mMain.postDelayed(mWatch, WATCH_MS);

            mMain.postDelayed(mTimeout, TIMEOUT_MS);
        }
    }

    // ── 自有铃声：委托 RingController ─────────────────────────────────────────

    private void startSelfRing() {
        try {
            // Ringing is delegated to RingController's static methods; onDestroy calls
            // stopSelfRing, so the ring ends with the page.
            RingController.startRinging(this);
        } catch (Throwable ignored) {}
    }

    private void stopSelfRing() {
        try {
            RingController.stopRinging();
        } catch (Throwable ignored) {}
    }

    /** 用本页自有的 MediaPlayer 循环播放铃声；失败时释放并返回 false。 */
    private boolean tryPlayRing(Uri uri) {
        // mRing is assigned only after start() succeeds, so a player that failed during prepare is
        // never stored.
        if (uri == null) return false;
        MediaPlayer mp = null;
        try {
            mp = new MediaPlayer();
            mp.setAudioAttributes(IncomingCall.ringAttrs());
            mp.setDataSource(this, uri);
            mp.setLooping(true);
            mp.prepare();
            mp.start();
            mRing = mp;
            return true;
        } catch (Throwable e) {
            if (mp != null) {
                // On failure the half-built player is released so its native resources are freed;
                // the caller only sees false.
                try { mp.release(); } catch (Throwable ignored) {}
            }
            return false;
        }
    }

    /** 取 Intent 的字符串 extra，缺省或为空时返回 fallback。 */
    private String str(Intent intent, String name, String fallback) {
        if (intent == null) return fallback;
        String v = intent.getStringExtra(name);
        // Only null or zero-length values take the fallback; a value made only of whitespace is
        // returned as it is.
        return v != null && v.length() != 0 ? v : fallback;
    }

    // ── 接听 / 拒绝 ────────────────

    private void accept() {
        // Pending tasks are removed first so a timeout cannot fire after the user has answered;
        // mDone is set before finish so isPageShowing turns false at once.
        mMain.removeCallbacks(mTimeout);
        mMain.removeCallbacks(mWatch);
        mMain.removeCallbacks(mSelfCheck);
        mDone = true;
        if (mSelfTest) {
            finish();
            return;
        }
        // The notification is cancelled and the call marked handled before MainActivity is opened.
        IncomingCall.cancel(this, "已接听");
        AxCallPoll.markHandled(this, mCallId);
        // 交由 MainActivity 处理接听
        Intent open = new Intent(this, MainActivity.class);
        open.putExtra("ax_incoming_accept", mCallId);
        // NEW_TASK with CLEAR_TOP and SINGLE_TOP brings an existing MainActivity to the front and
        // delivers the extra through onNewIntent instead of stacking a new copy.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(open);
        finish();
    }

    private Button bigButton(String text, int color, float d) {
        Button b = new Button(this);
        b.setText(text);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        b.setTextColor(Color.WHITE);
        b.setBackgroundColor(color);
        b.setAllCaps(false);
        return b;
    }

    private void decline() {
        mMain.removeCallbacks(mTimeout);
        mMain.removeCallbacks(mWatch);
        mMain.removeCallbacks(mSelfCheck);
        mDone = true;
        if (mSelfTest) {
            finish();
            return;
        }
        IncomingCall.cancel(this, "已拒接");
        AxCallPoll.markHandled(this, mCallId);
        // 后台线程处理拒绝
        if (mCallId != null && mCallId.length() > 0) {
            new Thread(new ActionTask(this, mCallId, 2), "aixiao-call-reject").start();
        }
        finish();
    }

    /**
     * 若来电页仍在显示且未处理，在主线程上投递收尾任务。
     */
    public static void finishIfShowing() {
        // Callable from any thread; the activity work itself is posted to the main handler.
        IncomingCallActivity a = CURRENT.get();
        if (a == null || a.mDone) return; // 没在显示 / 已处理 → 无事可做
        a.mMain.post(new CallTimeoutTask(a, 0));
    }

    /**
     * 来电页（自检页也算）是否仍在显示：已创建、未处理且未 finishing。
     */
    public static boolean isPageShowing() {
        IncomingCallActivity a = CURRENT.get();
        if (a == null || a.mDone) return false;
        try {
            // Returns true only while the page exists, is unhandled, and is not finishing.
            return !a.isFinishing();
        } catch (Throwable ignored) {
            return true; // 取不到生命周期按仍在显示算
        }
    }

    @Override
    public void onDestroy() {
        // Removes tasks so none of them runs against a destroyed activity, then stops the ring.
        mMain.removeCallbacks(mTimeout);
        mMain.removeCallbacks(mWatch);
        mMain.removeCallbacks(mSelfCheck);
        stopSelfRing();
        // 本页销毁即清引用，免后续判定命中已销毁页。
        if (CURRENT.get() == this) CURRENT = new WeakReference<IncomingCallActivity>(null);
        super.onDestroy();
    }

    /**
     * 复用本 Activity 时换入最新 Intent；来了不同的 callId 则重建本页。
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null) return;
        // setIntent makes getIntent return the new Intent, so a recreate() runs onCreate with the
        // latest extras.
        setIntent(intent);
        String newId = str(intent, "callId", "");
        // An empty or identical callId keeps the current page; a different id rebuilds it for the
        // new call.
        if (newId.length() != 0 && !newId.equals(mCallId)) {
            try { recreate(); } catch (Throwable ignored) {}
        }
    }
}
