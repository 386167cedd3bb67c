/*
 * Owns one network connection. A dedicated handler thread runs native client creation, queued
 * Actions and the poll loop in posting order, and the running flag and nativeHandle tell each
 * Action whether the native client may be called. closed stops new Actions from being queued or
 * run.
 */
package app.stream;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.atomic.AtomicBoolean;

import action.Action;
import org.allavik.monkviewer.MainActivity;
import org.allavik.monkviewer.NativeClient;

public final class NetworkSession {
    public final NativeClient client;
    public final MainActivity activity;
    public final HandlerThread thread;
    public final Handler handler;
    public final AtomicBoolean closed;
    public long nativeHandle;
    public boolean running;
    public final PollTask pollTask;

    public NetworkSession(java.io.File directory, MainActivity activity) {
        this.activity = activity;
        HandlerThread thread = new HandlerThread("MonkViewer-network");
        thread.start();
        this.thread = thread;
        this.handler = new Handler(this.thread.getLooper());
        this.closed = new AtomicBoolean(false);
        this.client = new NativeClient(activity);
        // Creation is the first task on the new thread, so every Action posted later runs after
        // the native handle is set.
        this.handler.post(new MainTask(directory, this, 3));
        this.pollTask = new PollTask(0, this);
    }
    public final void disconnect() {
        // Clearing running first also keeps a PollTask that is already executing from posting
        // itself again.
        this.running = false;
        this.handler.removeCallbacks(this.pollTask);
        if (this.nativeHandle != 0) this.client.disconnect(this.nativeHandle);
    }
    /**
     * Actions are ignored once closed is set.
     */
    public final void post(Action action) {
        if (this.closed.get()) return;
        this.handler.post(new MainTask(this, action, 4));
    }
    /**
     * Pointer events sent this way always carry modifiers 0.
     */
    public static void sendPointer(NetworkSession session, int x, int y, int buttons) { session.post(new PointerAction(session, x, y, buttons, 0)); }
}
