/*
 * Each test expects System.exit(0), triggered from a bridge call or from the back key. A security
 * manager installed before each test turns that exit into an Exited exception. exitStatus() finds
 * that exception however the call wraps it and returns its status. After a restart, the intent the
 * old activity started is fed to a fresh activity to see which URL that activity loads. @After
 * removes the manager again.
 */
package pro.renbevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.security.Permission;
import java.util.concurrent.Callable;

import page.Page;
import page.RecordingWebView;

/**
 * restart(), restart(shortcuts), exit() and the back key twice end the process with
 * System.exit(0). The pom runs this class alone in its own JVM, where a security manager turns the
 * exit into an exception the test can see.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class RestartExitTest {

    /**
     * Extends SecurityException so checkExit may throw it; status keeps the code that was passed
     * to System.exit.
     */
    static class Exited extends SecurityException {
        final int status;

        Exited(int status) {
            this.status = status;
        }
    }

    @Before
    public void catchExit() {
        // The empty checkPermission overrides let every other check pass, so only checkExit
        // behaves differently.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                throw new Exited(status);
            }
        });
    }

    @After
    public void allowExit() {
        System.setSecurityManager(null);
    }

    /**
     * Walks the cause chain because the Exited exception may arrive wrapped by the code between
     * the call and System.exit. Any other throwable fails the test with that throwable as its
     * cause. Returning normally fails the test with "no exit".
     */
    private static int exitStatus(Callable<?> action) {
        try {
            action.call();
        } catch (Throwable t) {
            for (Throwable c = t; c != null; c = c.getCause()) {
                if (c instanceof Exited) {
                    return ((Exited) c).status;
                }
            }
            throw new AssertionError(t);
        }
        throw new AssertionError("no exit");
    }

    /**
     * Builds a new MainActivity from the given intent and returns the URL its WebView last loaded,
     * that is, what the user would see after the restart.
     */
    private static String loadedAfterStart(Intent launch) {
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        return shadowOf((WebView) restarted.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void restartStartsTheAppAgainThenExits() {
        Page page = Page.start(null);
        assertEquals(0, exitStatus(() -> page.call("restart")));
        assertTrue(page.activity.isFinishing());
        Intent launch = shadowOf(page.activity).getNextStartedActivity();
        // Masking keeps only CLEAR_TOP and NEW_TASK, so other flags on the intent don't affect the
        // comparison.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK,
                launch.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
        assertEquals("https://online.pos-app.example?app=android", loadedAfterStart(launch));
    }

    @Test
    public void restartWithShortcutStartsTheAppAtThatPage() {
        Page page = Page.start(null);
        String shortcut = "https://online.pos-app.example/sales?app=android";
        // A shortcut URL passed to restart becomes the page the restarted activity loads, instead
        // of the default start URL.
        assertEquals(0, exitStatus(() -> page.call("restart", shortcut)));
        assertEquals(shortcut, loadedAfterStart(shadowOf(page.activity).getNextStartedActivity()));
    }

    @Test
    public void exitEndsTheApp() {
        Page page = Page.start(null);
        assertEquals(0, exitStatus(() -> page.call("exit")));
        assertTrue(page.activity.isFinishing());
    }

    @Test
    public void backTwiceAsksThenExits() {
        Page page = Page.start(null);
        // The first back press (down then up) shows no dialog; only the second press asks the
        // question.
        page.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        page.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit the app?", shadowOf(ask).getMessage().toString());
        // The exit happens only once pending main-thread work runs, so page.idle() is the call
        // that exitStatus wraps.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(0, exitStatus(() -> {
            page.idle();
            return null;
        }));
        assertTrue(page.activity.isFinishing());
    }
}
