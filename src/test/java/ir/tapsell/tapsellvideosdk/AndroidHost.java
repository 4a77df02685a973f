/*
 * Test helper that plays the Android system for the SDK under Robolectric. step idles the main
 * looper, then feeds started HttpService intents to a single service, pushes the SDK's own
 * activities that were started for result onto a stack, and pops finished ones, handing their
 * results to their callers. runUntil repeats step until a condition holds. watchVideo and watchAd
 * act as the user on VideoPage. The static helpers reset the SDK's singletons and read private
 * fields by reflection.
 */
package ir.tapsell.tapsellvideosdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.VideoView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import ir.tapsell.tapsellvideosdk.services.asynchservices.core.HttpConnectionHelper;
import ir.tapsell.tapsellvideosdk.services.asynchservices.core.HttpService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Does what Android does for the SDK under Robolectric: runs the services and activities it
 * starts, hands results back and brings callers back to the front, until a condition holds.
 */
public class AndroidHost {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The activity stack, with the top at the head. The bottom one, from the constructor, is the
     * host app's.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * One start for each activity pushed above the bottom, kept in the same order, so each pop of
     * the stack pops its own start.
     */
    private final Deque<ShadowActivity.IntentForResult> starts = new ArrayDeque<>();
    /**
     * Built on the first HttpService intent and reused for later ones, as the system keeps one
     * running service.
     */
    private ServiceController<HttpService> service;
    /**
     * Grows with each start command, so every command gets its own id.
     */
    private int startId;
    /** Intents of what is not the SDK's own (a browser, another app's service). */
    public final List<Intent> external = new ArrayList<>();
    /** The last result the bottom activity got. */
    public Intent result;
    /**
     * Set, together with result, only when an activity finishes and leaves just the bottom one on
     * the stack.
     */
    public int resultCode;

    public AndroidHost(ActivityController<? extends Activity> bottom) {
        stack.push(bottom);
    }

    /** Forgets what the SDK's singletons kept from an earlier test. */
    public static void resetSdk() throws Exception {
        // Puts null into each SDK singleton field, so the next getInstance call builds a fresh
        // one.
        for (String[] f : new String[][]{{"utils.PreferencesStore", "instance"}, {"developer.DeveloperInterface", "_instance"},
                {"services.asynchservices.core.HttpConnectionHelper", "instance"}, {"utils.UiHelper", "instance"}}) {
            setStatic(Class.forName("ir.tapsell.tapsellvideosdk." + f[0]), f[1], null);
        }
        // Set to 0 so a check in the next test is not skipped because of a time left over from the
        // last one.
        setStatic(Class.forName("ir.tapsell.tapsellvideosdk.threads.ParallelJobChecker"), "lastCheckTime", 0L);
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Reads only fields declared on the object's own class, not inherited ones; a missing field
     * fails the test with an AssertionError.
     */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public Activity top() {
        // Null once every activity, the bottom one included, has finished.
        return stack.isEmpty() ? null : stack.peek().get();
    }

    public void runUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // Gives up after 20 seconds and fails, naming the awaited thing.
        long end = System.currentTimeMillis() + 20000;
        // The condition is checked before each step, so one that already holds returns without
        // stepping.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            step();
            // The short sleep leaves time for the SDK's worker threads to make progress between
            // steps.
            Thread.sleep(5);
        }
    }

    public void step() {
        // Runs the posted main-thread work first, so anything it starts is picked up by the loops
        // below.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            // Only HttpService is run; any other service intent is just recorded in external.
            if (started.getComponent() != null && started.getComponent().getClassName().equals(HttpService.class.getName())) {
                if (service == null)
                    service = Robolectric.buildService(HttpService.class, started).create();
                service.withIntent(started).startCommand(0, ++startId);
            } else {
                external.add(started);
            }
        }
        ShadowActivity.IntentForResult next;
        // Reads only the top activity's starts, so an activity pushed inside this loop has its own
        // starts read on the next pass.
        while (top() != null && (next = shadowOf(top()).getNextStartedActivityForResult()) != null) {
            // An intent with no component, or one aimed at another package, is recorded and not
            // run.
            if (next.intent.getComponent() == null || !next.intent.getComponent().getPackageName().equals(app.getPackageName())) {
                external.add(next.intent);
                continue;
            }
            // The caller is paused and stopped before the new activity is set up, as on a device.
            stack.peek().pause().stop();
            try {
                Class<? extends Activity> cls = Class.forName(next.intent.getComponent().getClassName()).asSubclass(Activity.class);
                // Kept so the finished activity's result can later be sent with the request code
                // it was started with.
                starts.push(next);
                stack.push(Robolectric.buildActivity(cls, next.intent).setup());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        // Repeats while the new top is also finishing, so a chain of finishing activities unwinds
        // in one step.
        while (top() != null && top().isFinishing()) {
            ActivityController<? extends Activity> done = stack.pop();
            ShadowActivity finished = shadowOf(done.get());
            done.pause().stop().destroy();
            // When the bottom activity itself has finished, there is no caller to pass a result
            // to.
            if (stack.isEmpty())
                return;
            ShadowActivity.IntentForResult start = starts.pop();
            Activity caller = top();
            // Only a result that reaches the bottom, the host app's activity, is recorded. With
            // bottom, middle and video on the stack, the video finishing sends its result to the
            // middle one, and only the middle one finishing sets result.
            if (stack.size() == 1) {
                resultCode = finished.getResultCode();
                result = finished.getResultIntent();
            }
            // A negative request code marks a start that asked for no result, so nothing is sent
            // back.
            if (start.requestCode >= 0)
                shadowOf(caller).receiveResult(start.intent, finished.getResultCode(), finished.getResultIntent());
            // A caller that is itself finishing is not resumed; the next turn of the loop pops it.
            if (!caller.isFinishing())
                stack.peek().restart().start().resume();
        }
    }

    /** Plays VideoPage's video past the play check and the given point, then ends it. */
    public void watchVideo(Activity videoPage, int durationMs, int positionMs) {
        // Reads VideoPage's private videoView by reflection.
        VideoView videoView = field(videoPage, "videoView");
        shadowOf(videoView).setDuration(durationMs);
        videoView.seekTo(positionMs);
        // Advances the main looper's clock by six seconds, so timed checks during play get to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // Fires the completion listener as if the video ended; the player argument is null.
        shadowOf(videoView).getOnCompletionListener().onCompletion(null);
    }

    /** As the user: plays the ad's video past its play check to the end, then closes the end screen. */
    public void watchAd() throws InterruptedException {
        runUntil("the video page", () -> top() instanceof VideoPage);
        // A 10-second video sought to the 6-second point.
        watchVideo(top(), 10000, 6000);
        View endCloseButton = field(top(), "endCloseButton");
        runUntil("the end screen", endCloseButton::isShown);
        endCloseButton.performClick();
        // Ends on a recorded result, or when every activity has finished.
        runUntil("the result", () -> result != null || top() == null);
    }

    public void close() {
        // The service exists only if some step received an HttpService intent.
        if (service != null)
            service.destroy();
    }
}
