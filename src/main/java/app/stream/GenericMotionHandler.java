/*
 * Handles mouse events on the surface, but only while streaming with a session. Wheel motion goes
 * through the activity's wheelAxis and becomes PointerAction posts at the last pointer position
 * with the current buttons. Hover moves go to handleTouch with the view's offset. Returning false
 * lets other events fall through to default handling.
 */
package app.stream;

import android.view.MotionEvent;
import android.view.View;

import org.allavik.monkviewer.MainActivity;

/**
 * Mouse input on the surface: the wheel scrolls the remote computer, hovering moves its pointer.
 */
public final class GenericMotionHandler implements View.OnGenericMotionListener {
    public final MainActivity activity;
    public GenericMotionHandler(MainActivity activity) { this.activity = activity; }
    @Override
    public final boolean onGenericMotion(View view, MotionEvent event) {
        MainActivity activity = this.activity;
        NetworkSession session = activity.session;
        if (!activity.streaming || session == null) return false;
        if (event.getActionMasked() == MotionEvent.ACTION_SCROLL) {
            // One notch is 120 wheel units; fractions carry to the next event.
            int steps = activity.wheelAxis.advance(event.getAxisValue(MotionEvent.AXIS_VSCROLL));
            // Nothing is sent while the scroll gathered so far is less than one whole step.
            if (steps != 0) session.post(new PointerAction(session, activity.lastPosition.x, activity.lastPosition.y, activity.buttonMask, steps));
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_HOVER_MOVE) return activity.handleTouch(event, view.getX(), view.getY());
        return false;
    }
}
