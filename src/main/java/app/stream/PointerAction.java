/*
 * Sends one pointer position, button state and modifiers to the native client; it does nothing
 * while the session is not running or has no native handle, and the values are passed through
 * unchanged.
 */
package app.stream;

import action.Action;
import kotlin.Unit;

public final class PointerAction implements Action {
    public final NetworkSession session;
    public final int x;
    public final int y;
    public final int buttons;
    public final int modifiers;
    public PointerAction(NetworkSession session, int x, int y, int buttons, int modifiers) { this.session = session; this.x = x; this.y = y; this.buttons = buttons; this.modifiers = modifiers; }
    @Override
    public final Object run() {
        NetworkSession net = this.session;
        if (net.running && net.nativeHandle != 0) net.client.pointer(net.nativeHandle, this.x, this.y, this.buttons, this.modifiers);
        return Unit.INSTANCE;
    }
}
