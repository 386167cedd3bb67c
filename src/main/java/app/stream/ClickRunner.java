/*
 * Adapts an Action to a view click listener, running the action on every click and discarding its
 * result.
 */
package app.stream;

import android.view.View;

import action.Action;

public final class ClickRunner implements View.OnClickListener {
    public final Action action;
    public ClickRunner(Action action) { this.action = action; }
    @Override
    public final void onClick(View view) { this.action.run(); }
}
