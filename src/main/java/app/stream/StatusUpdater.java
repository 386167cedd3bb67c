package app.stream;

import android.view.View;
import android.widget.TextView;

import kotlin.jvm.internal.Intrinsics;
import org.allavik.monkviewer.MainActivity;

/**
 * Shows a message in both status views, then may end the connection depending on connected and
 * wasConnected.
 */
public final class StatusUpdater implements Runnable {
    public final MainActivity activity;
    public final String message;
    public final boolean connected;
    public StatusUpdater(MainActivity activity, String message, boolean connected) { this.activity = activity; this.message = message; this.connected = connected; }
    @Override
    public final void run() {
        MainActivity activity = this.activity;
        String message = this.message;
        boolean connected = this.connected;
        if (activity.destroyed) return;
        TextView textView = activity.status;
        if (textView != null) textView.setText(message);
        else Intrinsics.throwUninitializedPropertyAccessException("status");
        TextView textView2 = activity.info;
        if (textView2 != null) textView2.setText(message);
        else Intrinsics.throwUninitializedPropertyAccessException("info");
        if (connected) {
            TextView textView3 = activity.info;
            if (textView3 != null) textView3.setVisibility(View.GONE);
            else Intrinsics.throwUninitializedPropertyAccessException("info");
        }
        // Once the session has been connected, a message without the connected flag disconnects,
        // and the message is written again afterwards.
        if (activity.wasConnected && !connected) {
            activity.disconnect();
            TextView textView4 = activity.status;
            if (textView4 != null) textView4.setText(message);
            else Intrinsics.throwUninitializedPropertyAccessException("status");
        } else if (connected) {
            // A connected message only records that the session has been connected.
            activity.wasConnected = true;
        } else if (activity.streaming && (message.startsWith("Error") || message.startsWith("Failed"))) {
            activity.disconnect();
            TextView textView5 = activity.status;
            if (textView5 != null) textView5.setText(message);
            else Intrinsics.throwUninitializedPropertyAccessException("status");
        }
    }
}
