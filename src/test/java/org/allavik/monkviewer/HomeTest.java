/*
 * Robolectric tests of the home screen and the connection flow, driven through real widgets. They
 * click buttons, fill fields, answer dialogs and invoke the back callback, then read the status
 * text, view visibility and the list of saved computers. Results come from other threads, so the
 * tests wait on the status text with waitFor. For the LAN scan, a UDP socket on the loopback
 * address answers the query. Every test starts a new activity through Harness.
 */
package org.allavik.monkviewer;

import static org.allavik.monkviewer.Harness.button;
import static org.allavik.monkviewer.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.window.OnBackInvokedCallback;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Start, connect, saved computers, Scan LAN, relay links, Back. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private static String status(MainActivity activity) { return activity.status.getText().toString(); }

    /**
     * Keeps only the addresses, the first of each pair, so the order and duplicates of saved
     * computers can be compared directly.
     */
    private static List<String> addresses(MainActivity activity) {
        List<String> result = new ArrayList<>();
        for (Pair<String, String> host : activity.loadHosts()) result.add(host.getFirst());
        return result;
    }

    @Test
    public void startShowsHomeScreenAndStoresDefaultRelayLink() {
        MainActivity activity = Harness.start();
        assertEquals("Ready", status(activity));
        assertEquals(View.VISIBLE, activity.home.getVisibility());
        assertEquals(View.GONE, activity.stream.getVisibility());
        for (String label : new String[]{"Connect", "Scan LAN", "Relay links"}) assertTrue(label, button(activity.home, label) != null);
        // Compares with a new NativeClient's default, so right after start the stored relays equal
        // that default.
        assertEquals(new NativeClient(activity).defaultRelayLink(), activity.getRelays());
    }

    @Test
    public void connectWithEmptyAddressShowsFieldErrorAndStaysHome() {
        MainActivity activity = Harness.start();
        // An address of spaces only counts as empty because it is trimmed first; then nothing is
        // saved and no stream starts.
        Harness.connect(activity, "   ", "1234");
        assertEquals("Enter an address or key code", activity.address.getError().toString());
        assertEquals(View.VISIBLE, activity.home.getVisibility());
        assertFalse(activity.streaming);
        assertTrue(activity.loadHosts().isEmpty());
    }

    @Test
    public void connectOpensStreamSavesComputerAndReachesConnected() {
        MainActivity activity = Harness.start();
        Harness.connect(activity, " pc1 ", "1234");
        // The views switch and the PIN field is cleared right after the click, before the
        // connection completes.
        assertEquals(View.VISIBLE, activity.stream.getVisibility());
        assertEquals(View.GONE, activity.home.getVisibility());
        assertEquals("", activity.secret.getText().toString());
        // The padded " pc1 " is saved trimmed, as "pc1".
        assertEquals(List.of("pc1"), addresses(activity));
        // "1 relay link" is the default stored at start; the info label then shows the same text
        // as the status.
        waitFor("connected", () -> status(activity).equals("Connected to pc1 through 1 relay link"));
        assertEquals(status(activity), activity.info.getText().toString());
        assertTrue(activity.streaming);
    }

    @Test
    public void connectWithoutPinComesBackHomeWithTheFailure() {
        MainActivity activity = Harness.start();
        Harness.connect(activity, "pc1", "");
        // The outcome is awaited because the failure status may come from another thread.
        waitFor("failure", () -> status(activity).startsWith("Failed"));
        assertFalse(activity.streaming);
        assertEquals(View.VISIBLE, activity.home.getVisibility());
        assertEquals(View.GONE, activity.stream.getVisibility());
    }

    @Test
    public void savedComputersKeepNewestFirstWithoutDuplicatesAndAtMostFifty() {
        MainActivity activity = Harness.start();
        // 55 saves go beyond the limit of 50; saving pc50 again moves it to the front with its new
        // name and no second entry, and the blank address never reaches the front.
        for (int i = 0; i < 55; i++) activity.saveHost("pc" + i, "name" + i);
        activity.saveHost("pc50", "again");
        activity.saveHost("  ", "blank");
        List<Pair<String, String>> hosts = activity.loadHosts();
        assertEquals(50, hosts.size());
        assertEquals(new Pair<>("pc50", "again"), hosts.get(0));
        assertEquals("pc54", hosts.get(1).getFirst());
        assertEquals(1, addresses(activity).stream().filter("pc50"::equals).count());
        // The hosts container holds one button per saved computer, so the screen matches the
        // stored list.
        assertEquals(50, activity.hosts.getChildCount());
    }

    @Test
    public void savedComputerTapConnectsAndLongPressRemovesIt() {
        MainActivity activity = Harness.start();
        activity.saveHost("pc9", "Desk");
        activity.saveHost("pc8", "pc8");
        // Index 1 is Desk because pc8 was saved later and sits in front of it; a label is the
        // name, a line break, then the address.
        Button desk = (Button) activity.hosts.getChildAt(1);
        assertEquals("Desk\npc9", desk.getText().toString());
        // The PIN is set by hand, because HostClick fills only the address.
        activity.secret.setText("1234");
        desk.performClick();
        assertEquals("pc9", activity.address.getText().toString());
        waitFor("connected", () -> status(activity).equals("Connected to pc9 through 1 relay link"));
        // Connecting moves the computer to the front and keeps its name.
        assertEquals("Desk\npc9", ((Button) activity.hosts.getChildAt(0)).getText().toString());
        activity.disconnect();
        ((Button) activity.hosts.getChildAt(0)).performLongClick();
        assertEquals(List.of("pc8"), addresses(activity));
        assertEquals(1, activity.hosts.getChildCount());
    }

    @Test
    public void scanSavesTheComputersThatAnswer() throws Exception {
        MainActivity activity = Harness.start();
        // The responder on loopback port 47999 receives the scan's query and answers its sender
        // with two entries, one with a name and one without.
        try (DatagramSocket responder = new DatagramSocket(47999, InetAddress.getLoopbackAddress())) {
            Thread answer = new Thread(() -> {
                try {
                    DatagramPacket query = new DatagramPacket(new byte[64], 64);
                    responder.receive(query);
                    for (String entry : new String[]{"h1|Alpha", "h2"}) {
                        byte[] data = entry.getBytes(StandardCharsets.US_ASCII);
                        responder.send(new DatagramPacket(data, data.length, query.getSocketAddress()));
                    }
                } catch (Exception ignored) { }
            });
            answer.start();
            button(activity.home, "Scan LAN").performClick();
            // The multicast lock is held while the scan runs; once the scan ends, it is released
            // and the field is set to null.
            assertTrue(activity.multicastLock.isHeld());
            waitFor("scan", () -> status(activity).equals("Found 2 computer(s)"));
            answer.join(1000);
        }
        assertNull(activity.multicastLock);
        assertTrue(activity.loadHosts().contains(new Pair<>("h1", "Alpha")));
        // h2 was sent without a name and is saved with its id as the name as well.
        assertTrue(activity.loadHosts().contains(new Pair<>("h2", "h2")));
    }

    @Test
    public void scanWithNoAnswerSaysNoneFound() {
        MainActivity activity = Harness.start();
        button(activity.home, "Scan LAN").performClick();
        waitFor("scan", () -> status(activity).startsWith("No computers found"));
        // With nothing answering, the scan finds nothing and saves nothing.
        assertTrue(activity.loadHosts().isEmpty());
    }

    @Test
    public void relayLinksDialogSavesTrimmedLinksAndConnectHandsThemOver() {
        MainActivity activity = Harness.start();
        String initial = activity.getRelays();
        button(activity.home, "Relay links").performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The dialog's view is the EditText itself, filled in with the current links.
        EditText field = (EditText) shadowOf(dialog).getView();
        assertEquals(initial, field.getText().toString());
        field.setText("changed");
        // Cancel leaves the stored value unchanged, even though the field was edited.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the work the click posted before the stored value is read.
        Harness.idle();
        assertEquals(initial, activity.getRelays());

        button(activity.home, "Relay links").performClick();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("  relay://one \n\n  relay://two\n ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.idle();
        // Only the outer white space is removed: the inner blank line and the indent stay,
        // matching a trim of the whole text.
        assertEquals("relay://one \n\n  relay://two", activity.getRelays());
        Harness.connect(activity, "pc1", "1234");
        // The two non-blank lines count as two relay links; the blank line between them is not
        // counted.
        waitFor("connected", () -> status(activity).equals("Connected to pc1 through 2 relay links"));
    }

    @Test
    public void backWhileStreamingDisconnectsOtherwiseFinishes() {
        MainActivity activity = Harness.streaming();
        // Harness turned back callbacks on, so the dispatcher's top callback is the one the
        // activity registered.
        OnBackInvokedCallback back = activity.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher().getTopCallback();
        // The same callback object serves both presses, so it acts on the streaming state at the
        // moment it is called.
        back.onBackInvoked();
        assertFalse(activity.streaming);
        assertEquals(View.VISIBLE, activity.home.getVisibility());
        assertEquals("Disconnected", status(activity));
        assertFalse(activity.isFinishing());
        back.onBackInvoked();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void surfaceLossAndStopEndTheStreamAndDestroyStopsThreadsAndNativeClient() throws Exception {
        ActivityController<MainActivity> controller = Harness.launch();
        MainActivity activity = controller.get();
        Harness.connect(activity, "pc1", "1234");
        // Losing the surface right after Connect ends the stream at once, without waiting for the
        // connection.
        activity.surfaceDestroyed(activity.surface.getHolder());
        assertFalse(activity.streaming);
        assertEquals("Disconnected", status(activity));
        // Connecting again shows the activity can stream after a surface loss.
        Harness.connect(activity, "pc1", "1234");
        waitFor("connected", () -> status(activity).startsWith("Connected"));
        // Turning the phone keeps the activity and its stream.
        Configuration turned = new Configuration(activity.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The same activity survives only because Harness registered the manifest's configChanges;
        // otherwise Robolectric would recreate it and assertSame would fail.
        controller.configurationChange(turned);
        assertSame(activity, controller.get());
        assertTrue(activity.streaming);
        // Pausing and stopping the activity ends the stream and brings back the home screen before
        // destroy.
        controller.pause().stop();
        assertFalse(activity.streaming);
        assertEquals(View.VISIBLE, activity.home.getVisibility());
        controller.destroy();
        // After destroy, each thread gets up to five seconds to end, and the zeroed native handle
        // is the state in which SessionTask reports no computers.
        activity.session.thread.join(5000);
        activity.worker.decodeThread.join(5000);
        assertFalse(activity.session.thread.isAlive());
        assertFalse(activity.worker.decodeThread.isAlive());
        assertEquals(0, activity.session.nativeHandle);
    }
}
