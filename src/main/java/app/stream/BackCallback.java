/*
 * Handles the system back gesture: while a stream is active it ends the connection and keeps the
 * activity, otherwise it closes the activity.
 */
package app.stream;

import org.allavik.monkviewer.MainActivity;

public final class BackCallback implements android.window.OnBackInvokedCallback {
    public final MainActivity activity;
    public BackCallback(MainActivity activity) { this.activity = activity; }
    @Override
    public final void onBackInvoked() {
        MainActivity activity = this.activity;
        if (activity.streaming) activity.disconnect();
        else activity.finish();
    }
}
