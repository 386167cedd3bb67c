/*
 * Shared setup for the Robolectric tests. launch first tells the package manager the manifest's
 * configChanges, then builds the activity, takes it through setup, and drains the network handler
 * so that start-up work has run. start, streaming and connect build on launch. The other helpers
 * keep in step with the app's own threads: drain posts a latch to a handler, waitFor runs the main
 * looper against a real-time deadline, and inputLog reads what was sent once the network thread
 * has caught up.
 */
package org.allavik.monkviewer;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Starts MainActivity as Robolectric runs it, with the stand-in native library, and waits for the
 * app's threads.
 */
final class Harness {
    private Harness() { }

    static MainActivity start() { return launch().get(); }

    static ActivityController<MainActivity> launch() {
        // Robolectric reads neither android:enableOnBackInvokedCallback nor android:configChanges
        // from the manifest.
        ShadowApplication.setEnableOnBackInvokedCallback(true);
        // The activity is registered before buildActivity, so Robolectric hands configuration
        // changes to the running activity instead of recreating it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(manifestActivity());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Start-up posts work to the network thread; draining it here makes every test begin after
        // that work has run.
        drain(controller.get().session.handler);
        return controller;
    }

    /** MainActivity with the configuration changes that the manifest says it handles itself. */
    private static ActivityInfo manifestActivity() {
        ActivityInfo info = new ActivityInfo();
        info.name = MainActivity.class.getName();
        info.packageName = RuntimeEnvironment.getApplication().getPackageName();
        try {
            // Only the first configChanges attribute in the manifest is read.
            Matcher changes = Pattern.compile("android:configChanges=\"([^\"]*)\"").matcher(Files.readString(Path.of("src/main/AndroidManifest.xml")));
            if (changes.find()) {
                for (String change : changes.group(1).split("\\|")) {
                    // A name such as screenSize becomes the field CONFIG_SCREEN_SIZE: an
                    // underscore goes before each capital, the whole name is upper-cased, and the
                    // constants are ORed together.
                    info.configChanges |= ActivityInfo.class.getField("CONFIG_" + change.replaceAll("([A-Z])", "_$1").toUpperCase()).getInt(null);
                }
            }
        } catch (Exception e) { throw new AssertionError(e); }
        return info;
    }

    static MainActivity streaming() {
        MainActivity activity = start();
        connect(activity, "pc1", "1234");
        // Waits on the status text, because connecting finishes on another thread.
        waitFor("connected", () -> activity.status.getText().toString().startsWith("Connected"));
        return activity;
    }

    static void connect(MainActivity activity, String address, String pin) {
        activity.address.setText(address);
        activity.secret.setText(pin);
        button(activity.home, "Connect").performClick();
    }

    /** Hands the surface callbacks a valid surface, as the window would. */
    static void giveSurface(MainActivity activity) {
        Surface surface = new Surface(new SurfaceTexture(0));
        // The holder returns this surface from getSurface, as a window's holder would.
        ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override public Surface getSurface() { return surface; }
        };
        activity.surfaceCreated(holder);
        // Creation is reported first and then a 320x180 size, in the order a window calls the two.
        activity.surfaceChanged(holder, 0, 320, 180);
    }

    /**
     * Runs every main-looper task that is due now, without moving its clock.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds. The clock that
     * delayed posts wait on moves only when the test moves it, so it keeps pace with real time.
     */
    static void waitFor(String what, BooleanSupplier condition) {
        // The deadline uses the real clock, because the looper's clock moves only through the
        // idleFor calls below.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            // Each round sleeps 5 ms of real time and then moves the looper clock by the same 5
            // ms; for example, a post delayed by 1000 ms runs after about 200 rounds.
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        }
    }

    /** Waits until everything posted to the handler so far has run. */
    static void drain(Handler handler) {
        CountDownLatch latch = new CountDownLatch(1);
        // A handler runs its tasks in order, so when the latch task runs, everything posted before
        // it has run.
        handler.post(latch::countDown);
        // The ten-second timeout fails the test instead of letting it hang.
        try { assertTrue(latch.await(10, TimeUnit.SECONDS)); } catch (InterruptedException e) { throw new AssertionError(e); }
        // Then runs whatever those tasks posted back to the main looper.
        idle();
    }

    /** What the stand-in's remote computer received, once the network thread has sent it. */
    static List<String> inputLog(MainActivity activity) {
        // Draining first means pending sends on the network thread are done before the file is
        // read; a missing file means nothing was sent and gives an empty list.
        drain(activity.session.handler);
        File log = new File(activity.getNoBackupFilesDir(), "identity/input.log");
        try { return log.exists() ? Files.readAllLines(log.toPath()) : new ArrayList<>(); } catch (Exception e) { throw new AssertionError(e); }
    }

    static Button button(View root, String text) {
        // Depth-first search by exact label; it returns the first match or null, so a test can
        // assert that a button exists.
        if (root instanceof Button && text.contentEquals(((Button) root).getText())) return (Button) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                Button found = button(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
