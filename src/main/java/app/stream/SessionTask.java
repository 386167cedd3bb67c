/*
 * Runs on the network thread, asks the native client for discovery answers with 2000 passed to
 * discover, and hands the resulting entries to listener.onResult.
 */
package app.stream;

import action.Action;
import kotlin.Unit;

/**
 * Kind 1 looks for computers on the LAN on the network thread and hands the entries to listener.
 */
public final class SessionTask implements Action {
    public final MainActions listener;
    public final NetworkSession session;
    public final int kind;
    public SessionTask(MainActions listener, NetworkSession session, int kind) { this.listener = listener; this.session = session; this.kind = kind; }
    @Override
    public final Object run() {
        NetworkSession net = this.session;
        // Without a native handle nothing is found.
        String[] found = net.nativeHandle != 0 ? net.client.discover(2000) : new String[0];
        this.listener.onResult(found);
        return Unit.INSTANCE;
    }
}
