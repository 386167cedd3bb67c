/*
 * Reconnects a network session to a given address with a secret and relay list. It stops polling
 * and drops the old connection first, and restarts polling only if the new connection succeeds.
 */
package app.stream;

import android.os.Handler;

import action.Action;
import kotlin.Unit;
import org.allavik.monkviewer.MainActivity;

public final class ConnectAction implements Action {
    public final NetworkSession session;
    public final MainActions owner;
    public final String address;
    public final String secret;
    public final String[] relays;
    public ConnectAction(NetworkSession session, MainActions owner, String address, String secret, String[] relays) { this.session = session; this.owner = owner; this.address = address; this.secret = secret; this.relays = relays; }
    @Override
    public final Object run() {
        NetworkSession net = this.session;
        long handle = net.nativeHandle;
        PollTask poller = net.pollTask;
        Handler handler = net.handler;
        // A zero handle means native client creation failed or has not finished yet, so the error
        // is shown on the UI thread instead.
        if (handle == 0) {
            MainActivity activity = net.activity;
            activity.runOnUiThread(new StatusUpdater(activity, "Error: Network client unavailable", false));
        } else {
            // Clearing running and removing the queued poll stop PollTask before the old
            // connection is dropped.
            net.running = false;
            handler.removeCallbacks(poller);
            net.client.disconnect(net.nativeHandle);
            this.owner.run();
            // The result of connect becomes the running flag, which KeyAction, PointerAction and
            // PollTask check before they touch the native handle.
            net.running = net.client.connect(net.nativeHandle, this.address, this.secret, this.relays, 1920, 1080, 60);
            if (net.running) handler.post(poller);
        }
        return Unit.INSTANCE;
    }
}
