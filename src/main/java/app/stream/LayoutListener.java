/*
 * Forwards every layout change of the view to MainActivity.updateSurfaceLayout and ignores the old
 * and new bounds it is given, so the activity works out the surface size itself.
 */
package app.stream;

import android.view.View;

import org.allavik.monkviewer.MainActivity;

/**
 * Refits the surface whenever the stream view is laid out.
 */
public final class LayoutListener implements View.OnLayoutChangeListener {
    public final MainActivity activity;
    public LayoutListener(MainActivity activity) { this.activity = activity; }
    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        this.activity.updateSurfaceLayout();
    }
}
