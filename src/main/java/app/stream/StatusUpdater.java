package app.stream;

import android.widget.TextView;

import kotlin.jvm.internal.Intrinsics;
import org.allavik.monkviewer.MainActivity;

/**
 * Shows a message in both status views, then may end the connection depending on isError and
 * pendingConnect.
 */
public final class StatusUpdater implements Runnable {
    public final MainActivity activity;
    public final String message;
    public final boolean isError;
    public StatusUpdater(MainActivity activity, String message, boolean isError) { this.activity = activity; this.message = message; this.isError = isError; }
    @Override
    public final void run() {
        MainActivity activity = this.activity;
        String message = this.message;
        boolean isError = this.isError;
        if (activity.destroyed) return;
        TextView textView = activity.status;
        if (textView != null) textView.setText(message);
        else Intrinsics.throwUninitializedPropertyAccessException("status");
        TextView textView2 = activity.info;
        if (textView2 != null) textView2.setText(message);
        else Intrinsics.throwUninitializedPropertyAccessException("streamStatus");
        if (isError) {
            TextView textView3 = activity.info;
            // Visibility 8 is View.GONE.
            if (textView3 != null) textView3.setVisibility(8);
            else Intrinsics.throwUninitializedPropertyAccessException("streamStatus");
        }
        // While pendingConnect is set, a non-error message disconnects and the message is written
        // again afterwards.
        if (activity.pendingConnect && !isError) {
            activity.disconnect();
            TextView textView4 = activity.status;
            if (textView4 != null) textView4.setText(message);
            else Intrinsics.throwUninitializedPropertyAccessException("status");
        } else if (isError) {
            // An error flag only arms pendingConnect; it does not disconnect.
            activity.pendingConnect = true;
        } else if (activity.streaming && (message.startsWith("Error") || message.startsWith("Failed"))) {
            activity.disconnect();
            TextView textView5 = activity.status;
            if (textView5 != null) textView5.setText(message);
            else Intrinsics.throwUninitializedPropertyAccessException("status");
        }
    }
}
