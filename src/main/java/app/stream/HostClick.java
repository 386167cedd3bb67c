/*
 * Runs when a saved computer's button is tapped. The address field is filled first, so the
 * MainActions kind 13 step that follows works on this computer's address.
 */
package app.stream;

import action.Action;
import kotlin.Unit;
import org.allavik.monkviewer.MainActivity;

/**
 * Kind 0 connects to a saved computer: its address goes into the address field, then Connect runs.
 */
public final class HostClick implements Action {
    public final MainActivity activity;
    public final String address;
    public final int kind;
    public HostClick(MainActivity activity, String address, int kind) { this.activity = activity; this.address = address; this.kind = kind; }
    @Override
    public final Object run() {
        this.activity.address.setText(this.address);
        new MainActions(this.activity, 13).run();
        return Unit.INSTANCE;
    }
}
