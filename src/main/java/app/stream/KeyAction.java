/*
 * Sends one key press or release to the native client, and does nothing while the session is not
 * running, has no native handle, or the key code is zero.
 */
package app.stream;

import action.Action;
import kotlin.Unit;

public final class KeyAction implements Action {
    public final NetworkSession session;
    public final int keyCode;
    public final boolean pressed;
    public KeyAction(NetworkSession session, int keyCode, boolean pressed) { this.session = session; this.keyCode = keyCode; this.pressed = pressed; }
    @Override
    public final Object run() {
        NetworkSession net = this.session;
        if (net.running && net.nativeHandle != 0 && this.keyCode != 0) net.client.key(net.nativeHandle, this.keyCode, this.pressed);
        return Unit.INSTANCE;
    }
}
