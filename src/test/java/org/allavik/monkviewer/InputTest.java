/*
 * Drives a streaming MainActivity from Harness with synthetic key, touch, mouse-wheel and toolbar
 * input, then checks what was forwarded by reading Harness.inputLog, whose entries look like "key
 * <code> down|up" or "pointer <x> <y> <button> <wheel>". Each test starts from Harness.streaming()
 * and compares whole lists from index 0, so the log must start empty. A touch at the stream view's
 * centre maps to x and y near 32768, which the regexes accept as any 327xx instead of an exact
 * value.
 */
package org.allavik.monkviewer;

import static org.allavik.monkviewer.Harness.button;
import static org.allavik.monkviewer.Harness.inputLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Keys, touch, mouse and the toolbar, as the stand-in's remote computer receives them. */
@RunWith(RobolectricTestRunner.class)
public class InputTest {
    /**
     * The last argument is the repeat count, so passing 1 with ACTION_DOWN builds an auto-repeat
     * of a key already held.
     */
    private static KeyEvent key(int action, int code, int repeat) {
        return new KeyEvent(0, 0, action, code, repeat);
    }

    /**
     * Pointer ids are set equal to their array index, so pointer index 1 in an ACTION_POINTER_DOWN
     * action refers to the second row of points; the event is marked as touchscreen input.
     */
    private static MotionEvent touch(int action, float[][] points) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, points.length, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    @Test
    public void keyDownRepeatAndUpSendOneDownAndOneUpAndBackIsNotSent() {
        MainActivity activity = Harness.streaming();
        // The repeat event is still consumed (returns true), yet the expected log shows it adds
        // nothing, so a held key produces exactly one down and one up.
        assertTrue(activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0)));
        assertTrue(activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 1)));
        assertTrue(activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A, 0)));
        // The return value is not checked; the test only needs BACK to add no log entry.
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        assertEquals(List.of("key 4 down", "key 4 up"), inputLog(activity));
    }

    @Test
    public void tapSendsPointerWithButtonAndTwoFingersUpSendWheelSteps() {
        MainActivity activity = Harness.streaming();
        float x = activity.stream.getWidth() / 2f, y = activity.stream.getHeight() / 2f;
        activity.stream.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, new float[][]{{x, y}}));
        activity.stream.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, new float[][]{{x, y}}));
        List<String> log = inputLog(activity);
        // Field three is 1 while the finger is down and 0 after it lifts, as the next assertion
        // shows.
        assertTrue(log.get(0), log.get(0).matches("pointer 327\\d\\d 327\\d\\d 1 0"));
        assertTrue(log.get(1), log.get(1).matches("pointer 327\\d\\d 327\\d\\d 0 0"));

        // Adds a second finger, index 1, 40 pixels to the right, turning the gesture into a
        // two-finger one.
        activity.stream.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[][]{{x, y}, {x + 40, y}}));
        activity.stream.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, new float[][]{{x, y - 30}, {x + 40, y - 30}}));
        log = inputLog(activity);
        // Moving both fingers up by 30 pixels ends with a wheel value of 300 and no button held.
        assertTrue(log.get(log.size() - 1), log.get(log.size() - 1).matches("pointer 327\\d\\d 327\\d\\d 0 300"));
    }

    @Test
    public void mouseWheelNotchSends120() {
        MainActivity activity = Harness.streaming();
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties()};
        properties[0].toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].setAxisValue(MotionEvent.AXIS_VSCROLL, 1f);
        // One notch of AXIS_VSCROLL with value 1 on a mouse pointer is expected to come out as a
        // wheel value of 120 at the centre.
        MotionEvent wheel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 1, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_MOUSE, 0);
        assertTrue(activity.surface.dispatchGenericMotionEvent(wheel));
        assertEquals("pointer 32768 32768 0 120", inputLog(activity).get(0));
    }

    @Test
    public void toolbarSendsRightClickCtrlAltDelKeyboardKeysAndTypedText() {
        MainActivity activity = Harness.streaming();
        button(activity.stream, "Right click").performClick();
        button(activity.stream, "Ctrl+Alt+Del").performClick();
        button(activity.stream, "Keyboard").performClick();
        AlertDialog keys = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Item 1 of the key list produces key 43 down and up in the expected log.
        shadowOf(keys).clickOnItem(1);
        // Right click presses button 2 and releases it; Ctrl+Alt+Del presses 224, 226 and 76 in
        // order and releases them in reverse.
        assertEquals(List.of("pointer 32768 32768 2 0", "pointer 32768 32768 0 0",
                "key 224 down", "key 226 down", "key 76 down", "key 76 up", "key 226 up", "key 224 up",
                "key 43 down", "key 43 up"), inputLog(activity));

        int before = inputLog(activity).size();
        // Text with a non-ASCII character must send nothing at all, not even its "H".
        typeText(activity, "H\u00e9");
        assertEquals(before, inputLog(activity).size());
        typeText(activity, "Hi!");
        List<String> log = inputLog(activity);
        // Capitals and "!" are each wrapped in a 225 down/up pair, while "i" is sent plain as 12.
        assertEquals(List.of("key 225 down", "key 11 down", "key 11 up", "key 225 up", "key 12 down", "key 12 up",
                "key 225 down", "key 30 down", "key 30 up", "key 225 up"), log.subList(before, log.size()));
    }

    /**
     * Opens the key list, uses its positive button to open the text dialog, types into it and
     * confirms; Harness.idle() runs posted work so the second dialog exists and the typed keys are
     * sent before the caller reads the log.
     */
    private static void typeText(MainActivity activity, String text) {
        button(activity.stream, "Keyboard").performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.idle();
    }

    @Test
    public void disconnectReleasesHeldKeyAndReturnsHome() {
        MainActivity activity = Harness.streaming();
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT, 0));
        button(activity.stream, "Disconnect").performClick();
        // The held key 225 is released, then a pointer with no button and no wheel is sent, before
        // the stream ends.
        assertEquals(List.of("key 225 down", "key 225 up", "pointer 32768 32768 0 0"), inputLog(activity));
        assertFalse(activity.streaming);
        assertEquals(View.VISIBLE, activity.home.getVisibility());
        assertEquals("Disconnected", activity.status.getText().toString());
    }
}
