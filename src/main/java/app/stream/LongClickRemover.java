/*
 * Removes a saved host on long press by rebuilding the stored host list without every entry whose
 * first value equals the address.
 */
package app.stream;

import android.view.View;

import java.util.ArrayList;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;
import org.allavik.monkviewer.MainActivity;

public final class LongClickRemover implements View.OnLongClickListener {
    public final MainActivity activity;
    public final String address;
    public LongClickRemover(MainActivity activity, String address) { this.activity = activity; this.address = address; }
    @Override
    public final boolean onLongClick(View view) {
        MainActivity activity = this.activity;
        ArrayList<Pair<String, String>> kept = new ArrayList<>();
        for (Pair<String, String> entry : activity.loadHosts()) {
            if (!Intrinsics.areEqual(entry.getFirst(), this.address)) {
                kept.add(entry);
            }
        }
        activity.storeHosts(kept);
        // Returning true consumes the long press, so the view's click listener does not also fire.
        return true;
    }
}
