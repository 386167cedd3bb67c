/*
 * Passes each touch to MainActivity.handleTouch together with an offset: zero for kind 0, and the
 * touched view's getX and getY for kind 1. Whatever handleTouch returns decides whether the event
 * counts as consumed.
 */
package app.stream;

import android.view.MotionEvent;
import android.view.View;

import org.allavik.monkviewer.MainActivity;

/**
 * Kind 0 is on the stream view, kind 1 on the surface, whose coordinates are moved by its position
 * so both reach handleTouch in the stream view's coordinates.
 */
public final class TouchListener implements View.OnTouchListener {
    public final MainActivity activity;
    public final int kind;
    public TouchListener(MainActivity activity, int kind) { this.activity = activity; this.kind = kind; }
    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        if (this.kind == 0) return this.activity.handleTouch(event, 0.0f, 0.0f);
        return this.activity.handleTouch(event, view.getX(), view.getY());
    }
}
