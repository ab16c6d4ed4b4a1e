package com.zalvanex.player;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Runs the app's activities under Robolectric against the service stand-in, as a person would use them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h860dp")
public abstract class AppTest {
    static ServiceStub service;

    @BeforeClass public static void startService() throws Exception { service = ServiceStub.start(); }

    static final List<ActivityController<?>> launched = new ArrayList<>();

    /** Robolectric resets its codec lists before each test, so the device gets its decoders again. */
    @Before public void installDecoders() { Device.install(); }

    /** Closes what the test opened, so that no player of one test still runs in the next. */
    @After public void closeActivities() {
        for (int i = launched.size() - 1; i >= 0; i--) {
            try { launched.get(i).pause().stop().destroy(); } catch (RuntimeException alreadyClosed) {}
        }
        launched.clear();
    }

    @AfterClass public static void stopService() { service.close(); }

    /** Signs in through the app's own API, so the session cookie is where the app keeps it. */
    static void signIn() throws Exception { new AppApi().login("asha@zalvanex.test", "watch-live-tv"); }

    static <T extends Activity> T launch(Class<T> type) { return launch(type, null); }

    static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // As on a device, the shown activity's window takes the focus.
        ActivityController<T> controller = intent == null ? Robolectric.buildActivity(type) : Robolectric.buildActivity(type, intent);
        launched.add(controller);
        T activity = controller.setup().windowFocusChanged(true).get();
        idle();
        return activity;
    }

    /** MainActivity, signed in, with its catalogue loaded. */
    static MainActivity home() throws Exception {
        signIn();
        MainActivity main = launch(MainActivity.class);
        await("the catalogue", () -> main.channels.size() == 12 && !main.loadingCatalog);
        return main;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Lets the clock run in step with real time, as the device's would, until the condition holds: for at most 30 s. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        assertTrue("Timed out waiting for " + what, runUntil(30_000, condition));
    }

    /** Lets the clock run in step with real time for this long. */
    static void run(Duration span) throws InterruptedException { runUntil(span.toMillis(), () -> false); }

    /**
     * Whether the condition came to hold while the clock ran for at most this many milliseconds, in
     * step with real time: never ahead of it, and in steps of at most 10 ms, so that time the main
     * thread lost is made up smoothly rather than in one jump that the player could not follow.
     */
    static boolean runUntil(long limit, BooleanSupplier condition) throws InterruptedException {
        long start = System.currentTimeMillis(), clock = SystemClock.uptimeMillis();
        while (!condition.getAsBoolean()) {
            long ran = SystemClock.uptimeMillis() - clock, step = Math.min(10, System.currentTimeMillis() - start - ran);
            if (ran >= limit) return false;
            if (step > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            Thread.sleep(5);
        }
        idle();
        return true;
    }

    static View screen(Activity activity) { return activity.getWindow().getDecorView(); }

    static View latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        return dialog.getWindow().getDecorView();
    }

    /** Whether the latest dialog shows this text. */
    static boolean dialogShows(String part) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && shows(dialog.getWindow().getDecorView(), part);
    }

    static List<View> views(View root) {
        List<View> found = new ArrayList<>();
        collect(root, found);
        return found;
    }

    static void collect(View view, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        found.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), found);
    }

    /** The visible text view whose text is exactly this. */
    static TextView text(View root, String value) {
        for (View view : views(root)) if (view instanceof TextView && ((TextView) view).getText().toString().equals(value)) return (TextView) view;
        throw new AssertionError("No text \"" + value + "\" on screen");
    }

    static boolean shows(View root, String part) {
        for (View view : views(root)) if (view instanceof TextView && ((TextView) view).getText().toString().contains(part)) return true;
        return false;
    }

    /** The visible view that a screen reader names so. */
    static View described(View root, String description) {
        for (View view : views(root)) if (description.contentEquals(String.valueOf(view.getContentDescription()))) return view;
        throw new AssertionError("Nothing described as \"" + description + "\" on screen");
    }

    /** Taps the view: the nearest of it and its parents that listens for taps takes the tap. */
    static void click(View view) {
        View target = view;
        while (!target.hasOnClickListeners() && target.getParent() instanceof View) target = (View) target.getParent();
        target.performClick();
        idle();
    }

    static Intent started() { return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); }
}
