/*
 * Runs one of six tasks chosen by kind: showing a message, applying a remote size, saving
 * discovered hosts, creating the native client, running a network action, or running a decoder
 * action. first and second carry that kind's arguments and are cast without checks, so each
 * constructor call must pair them with the matching kind. Kind 3 and 4 run on the session thread,
 * kind 5 on the decoder thread and kind 1 on the UI thread, as posted elsewhere in these files.
 */
package app.stream;

import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import action.Action;
import kotlin.jvm.internal.Intrinsics;
import text.RelayCodec;
import org.allavik.monkviewer.MainActivity;
import org.allavik.monkviewer.NativeClient;

public final class MainTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public MainTask(Object first, Object second, int kind) { this.kind = kind; this.first = first; this.second = second; }
    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                MainActivity activity = (MainActivity) this.first;
                String message = (String) this.second;
                if (activity.destroyed) return;
                // Messages starting with "Error:" also end the connection and are kept in the
                // status view; every message is shown as a toast.
                if (message.startsWith("Error:")) {
                    activity.disconnect();
                    TextView textView = activity.status;
                    if (textView != null) textView.setText(message);
                    else Intrinsics.throwUninitializedPropertyAccessException("status");
                }
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                return;
            }
            case 1: {
                MainActivity activity = (MainActivity) this.first;
                VideoConfig config = (VideoConfig) this.second;
                // A size that arrives after the stream stopped is dropped, so it cannot resize the
                // layout of an idle screen.
                if (activity.destroyed || !activity.streaming) return;
                activity.remoteWidth = config.width;
                activity.remoteHeight = config.height;
                activity.updateSurfaceLayout();
                return;
            }
            case 2: {
                MainActivity activity = (MainActivity) this.first;
                String[] hosts = (String[]) this.second;
                // The multicast lock is released before the destroyed check, so it is freed even
                // when results arrive after the activity is gone.
                android.net.wifi.WifiManager.MulticastLock lock = activity.multicastLock;
                if (lock != null && lock.isHeld()) lock.release();
                activity.multicastLock = null;
                if (activity.destroyed) return;
                for (String host : hosts) {
                    String id = RelayCodec.hostId(host);
                    String name = RelayCodec.hostId(host);
                    // A host string may carry a display name after a '|': for "x|Desk" the name
                    // becomes "Desk", otherwise the name is the same hostId value as the id.
                    int separator = host.indexOf('|', 0);
                    if (separator != -1) {
                        name = host.substring(separator + 1, host.length());
                    }
                    activity.saveHost(id, name);
                }
                TextView textView2 = activity.status;
                if (textView2 != null) textView2.setText(hosts.length == 0 ? "No computers found. Enter an address or key code." : "Found " + hosts.length + " computer(s)");
                else Intrinsics.throwUninitializedPropertyAccessException("status");
                return;
            }
            case 3: {
                File directory = (File) this.first;
                NetworkSession session = (NetworkSession) this.second;
                MainActivity activity = session.activity;
                try {
                    directory.mkdirs();
                    NativeClient client = session.client;
                    String path = directory.getAbsolutePath();
                    // This is the first task posted to the session thread, so actions queued later
                    // see the handle stored here; zero means creation failed.
                    session.nativeHandle = client.create(path);
                    if (session.nativeHandle == 0) {
                        activity.runOnUiThread(new StatusUpdater(activity, "Error: Could not initialize encrypted network client", false));
                    }
                } catch (Exception error) {
                    activity.runOnUiThread(new StatusUpdater(activity, "Error: Could not initialize network client", false));
                }
                return;
            }
            // Dropped once closed is set. A failing action disconnects the session and reports an
            // error.
            case 4: {
                NetworkSession session = (NetworkSession) this.first;
                Action action = (Action) this.second;
                if (!session.closed.get()) {
                    try {
                        action.run();
                    } catch (Exception error) {
                        session.disconnect();
                        MainActivity activity = session.activity;
                        activity.runOnUiThread(new StatusUpdater(activity, "Error: Network operation failed", false));
                    }
                }
                return;
            }
            default: {
                VideoDecoder worker = (VideoDecoder) this.first;
                Action action = (Action) this.second;
                if (!worker.closed.get()) action.run();
                return;
            }
        }
    }
}
