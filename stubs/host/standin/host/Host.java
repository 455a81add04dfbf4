// Stand-in for the Android host under Robolectric: main looper, activity stack, screenshots.
package standin.host;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.syvavex.base.Messenger;
import com.syvavex.base.TabBarActivity;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.model.TCPClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the Android host under Robolectric: runs the main looper in step with real time (the
 * app's sockets, timers and AsyncTasks work on real threads and post back to it), and keeps the
 * activity stack as the system would: an activity that the app starts is created and resumed over
 * the current one, a finished one is removed and its result handed to the one that asked for it, and
 * an intent for the single-task launcher that is already running is delivered to it as a new intent.
 * Intents for other apps (browser, mail, store) are only recorded. Also draws a screen into a PNG.
 */
public final class Host {

    private static final long SLICE_MS = 20;

    /** One activity on the stack, with whom to answer when it finishes. */
    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Activity requester;
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, Activity requester, int requestCode) {
            this.controller = controller;
            this.requester = requester;
            this.requestCode = requestCode;
        }
    }

    private static final List<Entry> stack = new ArrayList<>();

    /** Intents that no activity of this app takes. */
    public static final List<Intent> external = new ArrayList<>();

    private Host() {
    }

    /**
     * Starts an activity as the launcher would and makes it the only one on the stack. Like a new
     * process, it drops the last run's connection, tab state and pending messages first (the app
     * keeps them in statics).
     */
    public static <T extends Activity> T launch(Class<T> activity, Intent intent) {
        if (!stack.isEmpty() && stack.get(0).controller.get().getApplication() != RuntimeEnvironment.getApplication()) {
            stack.clear(); // an earlier test's: Robolectric has torn its windows down already
        }
        while (!stack.isEmpty()) {
            remove(stack.get(stack.size() - 1));
        }
        if (TCPClient.getSharedClient().isConnected()) {
            TCPClient.getSharedClient().logout();
        }
        ReflectionHelpers.setStaticField(TabBarActivity.class, "visibleTabs", null);
        ReflectionHelpers.setField(Messenger.INSTANCE, "previousAlertActive", false);
        ReflectionHelpers.<java.util.Queue<?>>getField(Messenger.INSTANCE, "delayedMessages").clear();
        external.clear();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        stack.add(new Entry(controller, null, -1));
        run(100);
        return controller.get();
    }

    /**
     * Starts the stand-in servers and the app with the launcher's login extras (the app's own
     * automatic login), and waits for the main hall; returns it.
     */
    public static MainHallActivity login(String user, String password) {
        StandIn.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TabBarActivity.class)
                .putExtra("login", user).putExtra("password", password);
        launch(TabBarActivity.class, intent);
        runUntil(() -> top() instanceof MainHallActivity
                && TCPClient.getSharedClient().getDataProvider().getCurrentPlayer() != null, 20000);
        return (MainHallActivity) top();
    }

    /** The activity the user sees: the top of the stack, or the current tab of a tab activity. */
    public static Activity top() {
        if (stack.isEmpty()) {
            return null;
        }
        Activity activity = stack.get(stack.size() - 1).controller.get();
        if (activity instanceof android.app.ActivityGroup) {
            Activity child = ((android.app.ActivityGroup) activity).getLocalActivityManager().getCurrentActivity();
            return child != null ? child : activity;
        }
        return activity;
    }

    /** Runs the main looper for about this many real milliseconds. */
    public static void run(long ms) {
        runUntil(() -> false, ms);
    }

    /** Runs the main looper until the condition holds or the time is up; tells which. */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SLICE_MS));
            dispatch();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            try {
                Thread.sleep(SLICE_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    private static void dispatch() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (i < stack.size() && stack.get(i).controller.get().isFinishing()) {
                remove(stack.get(i));
            }
        }
        ShadowActivity.IntentForResult started;
        Activity requester = top();
        List<ShadowActivity.IntentForResult> inOrder = new ArrayList<>(); // the shadow gives the latest first
        while (requester != null
                && (started = shadowOf(requester).getNextStartedActivityForResult()) != null) {
            inOrder.add(0, started);
        }
        for (ShadowActivity.IntentForResult s : inOrder) {
            start(s.intent, requester, s.requestCode);
        }
    }

    private static void start(Intent intent, Activity requester, int requestCode) {
        ComponentName component = intent.getComponent();
        Class<? extends Activity> type;
        try {
            type = component == null ? null
                    : Class.forName(component.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            type = null;
        }
        if (type == null) {
            external.add(intent);
            return;
        }
        Entry launcher = stack.get(0);
        if (launcher.controller.get().getClass() == type) { // the single-task launcher: clear above it
            while (stack.size() > 1) {
                remove(stack.get(stack.size() - 1));
            }
            launcher.controller.pause().newIntent(intent).resume();
            return;
        }
        stack.get(stack.size() - 1).controller.pause();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        if (!controller.get().isFinishing()) { // one that finishes in onCreate is neither started nor resumed
            controller.start().postCreate(null).resume().visible().topActivityResumed(true);
        }
        stack.add(new Entry(controller, requester, requestCode));
    }

    private static void remove(Entry entry) {
        boolean wasTop = stack.get(stack.size() - 1) == entry;
        stack.remove(entry);
        Activity activity = entry.controller.get();
        entry.controller.pause().stop().destroy();
        if (entry.requester != null && entry.requestCode >= 0) {
            ShadowActivity finished = shadowOf(activity);
            ReflectionHelpers.callInstanceMethod(Activity.class, entry.requester, "onActivityResult",
                    ClassParameter.from(int.class, entry.requestCode),
                    ClassParameter.from(int.class, finished.getResultCode()),
                    ClassParameter.from(Intent.class, finished.getResultIntent()));
        }
        if (wasTop && !stack.isEmpty()) {
            stack.get(stack.size() - 1).controller.resume();
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static File screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
