/*
 * Drives a remote-desktop client screen: a scrollable home view for entering an address and secret
 * and picking saved computers, and a black stream view holding a video surface, a toolbar and an
 * info line, with only one of the two shown at a time. While the volatile streaming flag is set,
 * key events are turned into USB HID usage ids and touch events into absolute pointer, button and
 * scroll messages, all posted to a NetworkSession. The saved-computer list is kept as a JSON array
 * of address and name pairs in the lazily created SharedPreferences and rebuilt as buttons after
 * each write. The SurfaceHolder callbacks hand the current drawing surface to the FramePresenter
 * under that presenter's own lock. onCreate must run first, since almost every other method throws
 * when the views it builds are still null.
 */
package org.allavik.monkviewer;

import app.input.HidUtil;
import app.stream.BackCallback;
import app.stream.BackRegistrar;
import app.stream.ClickRunner;
import app.stream.FractionalScaler;
import app.stream.FramePresenter;
import app.stream.GenericMotionHandler;
import app.stream.HostClick;
import app.stream.InsetsListener;
import app.stream.KeyAction;
import app.stream.LayoutListener;
import app.stream.LongClickRemover;
import app.stream.MainActions;
import app.stream.MainTask;
import app.stream.NetworkSession;
import app.stream.Point;
import app.stream.PointerAction;
import app.stream.RenderTarget;
import app.stream.RequestKeyFrameAction;
import app.stream.SessionListener;
import app.stream.ShutdownTask;
import app.stream.TouchListener;
import app.stream.VideoDecoder;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import util.Lazy;
import kotlin.Pair;
import kotlin.Result;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import action.Action;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;

import org.json.JSONArray;

/**
 * Serves as both the session's listener and the callback for the video surface's holder, so
 * connection events and surface lifecycle events arrive in this one object.
 */
public final class MainActivity extends Activity implements SessionListener, SurfaceHolder.Callback {
    public EditText address;
    public EditText secret;
    public TextView status;
    public TextView info;
    public LinearLayout hosts;
    public ScrollView home;
    public FrameLayout stream;
    public SurfaceView surface;
    public NetworkSession session;
    /**
     * Built on first use; prefs() casts the value to SharedPreferences, and every host and relay
     * read or write goes through it.
     */
    public final Lazy preferences = new Lazy(new MainActions(this, 11));
    public WifiManager.MulticastLock multicastLock;
    public final FramePresenter renderer = new FramePresenter(new MainActions(this, 12));
    public VideoDecoder worker;
    public final FractionalScaler scrollAxis = new FractionalScaler();
    public final FractionalScaler wheelAxis = new FractionalScaler();
    /**
     * Size of the remote screen in pixels, used to fit the surface and to map touch positions; it
     * starts at 1920 by 1080.
     */
    public int remoteWidth = 1920;
    public int remoteHeight = 1080;
    /**
     * Pointer button state sent with each pointer message: 0 for none, 1 for a primary press, 2
     * when the secondary button was held at touch-down.
     */
    public int buttonMask;
    /**
     * Midpoint Y of the first two fingers at the previous multi-touch event, the base for the next
     * scroll delta.
     */
    public float lastScrollY;
    /**
     * Raised once per surfaceCreated, so each new surface is wrapped in a RenderTarget with a
     * higher number than any earlier one.
     */
    public int surfaceGeneration;
    public boolean wasConnected;
    /**
     * Volatile, so a write on one thread is visible to any other thread that reads it; input is
     * only forwarded while it is true.
     */
    public volatile boolean streaming;
    public boolean destroyed;
    public Point lastPosition = new Point(32768, 32768);
    /**
     * Usage ids currently sent as down, kept once each and in first-press order, so disconnect can
     * send a matching release for each.
     */
    public final LinkedHashSet pressedKeys = new LinkedHashSet();
    /**
     * Stays true unless the relay setup in onCreate throws or its preference commit fails;
     * getRelays then returns an empty string.
     */
    public boolean nativeReady = true;

    /**
     * Makes a button whose click runs the given action through a ClickRunner; the caller adds it
     * to a layout.
     */
    public final Button createButton(String label, Action action) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(new ClickRunner(action));
        return button;
    }

    /**
     * Sends a key chord: for keys {a, b, c} the session gets down a, down b, down c, then up c, up
     * b, up a. The keys are not put in pressedKeys, because each one is released here. It throws
     * if the session was never created.
     */
    public final void tapKeys(int[] keys) {
        // Press every key in order, then release them in reverse order.
        for (int key : keys) {
            NetworkSession networkSession = this.session;
            if (networkSession == null) {
                Intrinsics.throwUninitializedPropertyAccessException("session");
                throw null;
            }
            networkSession.post(new KeyAction(networkSession, key, true));
        }
        // ArraysKt.reversed returns a list of boxed ints, hence the Number cast below.
        Iterator it2 = ArraysKt.reversed(keys).iterator();
        while (it2.hasNext()) {
            int intValue2 = ((Number) it2.next()).intValue();
            NetworkSession networkSession2 = this.session;
            if (networkSession2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("session");
                throw null;
            }
            networkSession2.post(new KeyAction(networkSession2, intValue2, false));
        }
    }

    /**
     * Leaves streaming and returns to the home view. Clearing streaming first stops
     * dispatchKeyEvent and handleTouch from posting more input while the teardown runs. With no
     * session, only the posting steps are skipped and the views are still switched back.
     */
    public final void disconnect() {
        this.streaming = false;
        this.renderer.reset();
        if (this.session != null) {
            // Each key still held gets an up message, so no key is left down on the remote side
            // after input stops.
            Iterator it = this.pressedKeys.iterator();
            while (it.hasNext()) {
                int intValue = ((Number) it.next()).intValue();
                NetworkSession networkSession = this.session;
                if (networkSession == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("session");
                    throw null;
                }
                networkSession.post(new KeyAction(networkSession, intValue, false));
            }
            this.pressedKeys.clear();
            // Dropping leftover scroll fractions keeps a partial step from an earlier session out
            // of the next one's first scroll.
            this.scrollAxis.fraction = 0.0d;
            this.wheelAxis.fraction = 0.0d;
            this.buttonMask = 0;
            NetworkSession networkSession2 = this.session;
            if (networkSession2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("session");
                throw null;
            }
            // A final pointer message at the last position with mask 0 lets go of any button still
            // held by a touch.
            NetworkSession.sendPointer(networkSession2, this.lastPosition.x, this.lastPosition.y, 0);
        }
        // Posts a RequestKeyFrameAction built with 1 and the session, whenever a session exists.
        NetworkSession networkSession3 = this.session;
        if (networkSession3 != null) {
            networkSession3.post(new RequestKeyFrameAction(1, networkSession3));
        }
        // The decoder's task goes onto its decode handler only while the decoder is not closed, so
        // nothing is queued after onDestroy has started its shutdown.
        VideoDecoder videoDecoder = this.worker;
        if (videoDecoder != null) {
            RequestKeyFrameAction task = new RequestKeyFrameAction(2, videoDecoder);
            if (!videoDecoder.closed.get()) {
                videoDecoder.decodeHandler.post(new MainTask(videoDecoder, task, 5));
            }
        }
        // Set again after the posts, so the flag is false when the views change.
        this.streaming = false;
        this.wasConnected = false;
        ScrollView scrollView = this.home;
        if (scrollView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("home");
            throw null;
        }
        scrollView.setVisibility(View.VISIBLE);
        FrameLayout frameLayout = this.stream;
        if (frameLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("stream");
            throw null;
        }
        frameLayout.setVisibility(View.GONE);
        // Clears any system UI flags set for the stream view.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        TextView textView = this.status;
        if (textView != null) {
            textView.setText("Disconnected");
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("status");
            throw null;
        }
    }

    /**
     * Letterboxes the surface: it scales the remote size by the smaller of the two container
     * ratios and centres the result. With a 1000 by 1000 container and a 1920 by 1080 remote, the
     * ratios are 0.5208 and 0.9259, so the surface becomes 1000 by 562 with bars above and below.
     */
    public final void updateSurfaceLayout() {
        FrameLayout frameLayout = this.stream;
        if (frameLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("stream");
            throw null;
        }
        // A width or height of 0 means the container has not been laid out yet; going on would
        // give a scale of 0 and shrink the surface to 1 by 1.
        if (frameLayout.getWidth() == 0) {
            return;
        }
        FrameLayout frameLayout2 = this.stream;
        if (frameLayout2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("stream");
            throw null;
        }
        if (frameLayout2.getHeight() == 0) {
            return;
        }
        FrameLayout frameLayout3 = this.stream;
        if (frameLayout3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("stream");
            throw null;
        }
        // Float division, so a container smaller than the remote gives a fraction below 1 rather
        // than 0.
        float widthScale = (float) frameLayout3.getWidth() / this.remoteWidth;
        FrameLayout frameLayout4 = this.stream;
        if (frameLayout4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("stream");
            throw null;
        }
        float scale = Math.min(widthScale, (float) frameLayout4.getHeight() / this.remoteHeight);
        int fittedWidth = (int) (this.remoteWidth * scale);
        // Truncation can round a tiny scale down to 0, so each side is kept at 1 pixel or more.
        if (fittedWidth < 1) {
            fittedWidth = 1;
        }
        int fittedHeight = (int) (this.remoteHeight * scale);
        if (fittedHeight < 1) {
            fittedHeight = 1;
        }
        SurfaceView surfaceView = this.surface;
        if (surfaceView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("surface");
            throw null;
        }
        // When both sides already match, setLayoutParams is skipped, which avoids a new layout
        // request and so another pass through the layout listener.
        if (surfaceView.getLayoutParams().width == fittedWidth) {
            SurfaceView surfaceView2 = this.surface;
            if (surfaceView2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("surface");
                throw null;
            }
            if (surfaceView2.getLayoutParams().height == fittedHeight) {
                return;
            }
        }
        SurfaceView surfaceView3 = this.surface;
        if (surfaceView3 != null) {
            // Centred, leaving equal bars on both sides.
            surfaceView3.setLayoutParams(new FrameLayout.LayoutParams(fittedWidth, fittedHeight, Gravity.CENTER));
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("surface");
            throw null;
        }
    }

    /**
     * While streaming with a session, mapped keys are sent to the remote and consumed; any other
     * key, or any key when not streaming, goes to the normal Activity handling, so Back and
     * similar keys still work there.
     */
    @Override // android.app.Activity, android.view.KeyEvent.Callback
    public final boolean dispatchKeyEvent(KeyEvent event) {
        if (this.streaming && this.session != null) {
            int keyCode = event.getKeyCode();
            // Translate the Android key code into a USB HID usage id, 0 when unmapped.
            int usage;
            // Contiguous ranges map by offset, so keyCode 29 gives 4 and 54 gives 29, 8 to 16 give
            // 30 to 38, 131 to 142 give 58 to 69, and 145 to 153 give 89 to 97. Each remaining key
            // is matched singly.
            if (29 <= keyCode && keyCode < 55) {
                usage = keyCode - 25;
            } else if (8 <= keyCode && keyCode < 17) {
                usage = keyCode + 22;
            } else if (keyCode == 7) {
                usage = 39;
            } else if (131 <= keyCode && keyCode < 143) {
                usage = keyCode - 73;
            } else if (145 <= keyCode && keyCode < 154) {
                usage = keyCode - 56;
            } else if (keyCode == 144) {
                usage = 98;
            } else if (keyCode == 19) {
                usage = 82;
            } else if (keyCode == 20) {
                usage = 81;
            } else if (keyCode == 21) {
                usage = 80;
            } else if (keyCode == 22) {
                usage = 79;
            } else if (keyCode == 55) {
                usage = 54;
            } else if (keyCode == 56) {
                usage = 55;
            } else if (keyCode == 57) {
                usage = 226;
            } else if (keyCode == 58) {
                usage = 230;
            } else if (keyCode == 59) {
                usage = 225;
            } else if (keyCode == 60) {
                usage = 229;
            } else if (keyCode == 61) {
                usage = 43;
            } else if (keyCode == 62) {
                usage = 44;
            } else if (keyCode == 66) {
                usage = 40;
            } else if (keyCode == 67) {
                usage = 42;
            } else if (keyCode == 68) {
                usage = 53;
            } else if (keyCode == 69) {
                usage = 45;
            } else if (keyCode == 70) {
                usage = 46;
            } else if (keyCode == 71) {
                usage = 47;
            } else if (keyCode == 72) {
                usage = 48;
            } else if (keyCode == 73) {
                usage = 49;
            } else if (keyCode == 74) {
                usage = 51;
            } else if (keyCode == 75) {
                usage = 52;
            } else if (keyCode == 76) {
                usage = 56;
            } else if (keyCode == 92) {
                usage = 75;
            } else if (keyCode == 93) {
                usage = 78;
            } else if (keyCode == 111) {
                usage = 41;
            } else if (keyCode == 112) {
                usage = 76;
            } else if (keyCode == 113) {
                usage = 224;
            } else if (keyCode == 114) {
                usage = 228;
            } else if (keyCode == 115) {
                usage = 57;
            } else if (keyCode == 116) {
                usage = 71;
            } else if (keyCode == 117) {
                usage = 227;
            } else if (keyCode == 118) {
                usage = 231;
            } else if (keyCode == 120) {
                usage = 70;
            } else if (keyCode == 121) {
                usage = 72;
            } else if (keyCode == 122) {
                usage = 74;
            } else if (keyCode == 123) {
                usage = 77;
            } else if (keyCode == 124) {
                usage = 73;
            } else if (keyCode == 143) {
                usage = 83;
            } else if (keyCode == 154) {
                usage = 84;
            } else if (keyCode == 155) {
                usage = 85;
            } else if (keyCode == 156) {
                usage = 86;
            } else if (keyCode == 157) {
                usage = 87;
            } else if (keyCode == 158) {
                usage = 99;
            } else if (keyCode == 159) {
                usage = 133;
            } else if (keyCode == 160) {
                usage = 88;
            } else if (keyCode == 161) {
                usage = 103;
            } else {
                usage = 0;
            }
            // A result of 0 means the key has no usage id and falls through to the framework
            // below.
            if (usage != 0) {
                boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
                // Only the first down of a press is sent; auto-repeat downs, with a repeat count
                // above 0, are consumed silently, so the remote sees one down per physical press
                // and repeats on its own side.
                if (down && event.getRepeatCount() == 0) {
                    this.pressedKeys.add(usage);
                    NetworkSession networkSession = this.session;
                    if (networkSession == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("session");
                        throw null;
                    }
                    networkSession.post(new KeyAction(networkSession, usage, true));
                    return true;
                }
                // down is already false on this branch, so the check reduces to the action being
                // ACTION_UP; removing the id from the set keeps it from being released again on
                // disconnect.
                if (!down && event.getAction() == KeyEvent.ACTION_UP) {
                    this.pressedKeys.remove(usage);
                    NetworkSession networkSession2 = this.session;
                    if (networkSession2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("session");
                        throw null;
                    }
                    networkSession2.post(new KeyAction(networkSession2, usage, false));
                    return true;
                }
                // Mapped keys with any other action are still consumed, so they never reach the
                // local framework while streaming.
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * The first call creates the preferences through the Lazy; later calls return the same
     * instance.
     */
    public final SharedPreferences prefs() {
        return (SharedPreferences) this.preferences.getValue();
    }

    /**
     * Returns the stored relay string, or an empty string when native setup failed, when the key
     * is absent or null, or when reading it throws.
     */
    public final String getRelays() {
        if (!this.nativeReady) {
            return "";
        }
        try {
            if (!prefs().contains("relays")) {
                return "";
            }
            String string = prefs().getString("relays", "");
            return string == null ? "" : string;
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Rebuilds the saved-computer list from preferences: it clears the container, then adds one
     * button per stored pair, in stored order. The click handler and the long-press handler both
     * receive the host's address.
     */
    public final void refreshHosts() {
        LinearLayout linearLayout = this.hosts;
        if (linearLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("hosts");
            throw null;
        }
        linearLayout.removeAllViews();
        for (Pair<String, String> pair : loadHosts()) {
            String hostAddress = pair.component1();
            String hostName = pair.component2();
            LinearLayout linearLayout2 = this.hosts;
            if (linearLayout2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("hosts");
                throw null;
            }
            // The label is just the address when the name equals it, otherwise the name above the
            // address on a second line.
            Button hostButton = createButton(Intrinsics.areEqual(hostName, hostAddress) ? hostAddress : hostName + '\n' + hostAddress, new HostClick(this, hostAddress, 0));
            hostButton.setOnLongClickListener(new LongClickRemover(this, hostAddress));
            linearLayout2.addView(hostButton);
        }
    }

    /**
     * Puts the address at the front of the saved list with the given name, dropping any older
     * entry with the same address. Saving A as x over [(B,b),(A,a)] gives [(A,x),(B,b)]. An empty
     * or all-whitespace address is ignored, but the address is stored as given, surrounding spaces
     * included.
     */
    public final void saveHost(String address, String name) {
        if (address.length() != 0) {
            int i = 0;
            int i2 = 0;
            while (true) {
                // Scans for the first character that is neither whitespace nor a space character;
                // i stays -1 when there is none.
                if (i2 >= address.length()) {
                    i = -1;
                    break;
                } else {
                    char c = address.charAt(i2);
                    if (!Character.isWhitespace(c) && !Character.isSpaceChar(c)) {
                        i = i2;
                        break;
                    }
                    i2++;
                }
            }
            // Entries are matched by exact string equality on the address, so the same host
            // written with different spacing or case is kept as a separate entry.
            if (i != -1) {
                ArrayList<Pair<String, String>> savedHosts = loadHosts();
                ArrayList arrayList = new ArrayList();
                Iterator it = savedHosts.iterator();
                while (it.hasNext()) {
                    Object next = it.next();
                    if (!Intrinsics.areEqual(((Pair) next).component1(), address)) {
                        arrayList.add(next);
                    }
                }
                // The new pair goes in first, so the list is ordered from most recently saved to
                // oldest.
                ArrayList arrayList2 = new ArrayList();
                arrayList2.add(new Pair(address, name));
                arrayList2.addAll(arrayList);
                storeHosts(arrayList2);
            }
        }
    }

    /**
     * Reads the "hosts" preference as a JSON array of [address, name] arrays. If the stored text
     * cannot be parsed, the result is an empty list instead of an exception.
     */
    public final ArrayList<Pair<String, String>> loadHosts() {
        Object parsed;
        try {
            parsed = new JSONArray(prefs().getString("hosts", "[]"));
        } catch (Throwable th) {
            parsed = new Result.Failure(th);
        }
        // A parse failure is captured as a Result.Failure and replaced with an empty array here.
        if (parsed instanceof Result.Failure) {
            parsed = new JSONArray();
        }
        JSONArray jSONArray = (JSONArray) parsed;
        IntRange indices = RangesKt.until(0, jSONArray.length());
        ArrayList<Pair<String, String>> arrayList = new ArrayList<>();
        IntIterator it = indices.iterator();
        while (it.hasNext()) {
            // Elements that are not arrays are skipped. A missing address or name comes back as an
            // empty string, because optString defaults to "".
            JSONArray entry = jSONArray.optJSONArray(it.nextInt());
            Pair<String, String> host = entry != null ? new Pair<>(entry.optString(0), entry.optString(1)) : null;
            if (host != null) {
                arrayList.add(host);
            }
        }
        // Returns a new list, so callers can change it without touching anything here.
        return new ArrayList<>(arrayList);
    }

    /**
     * Turns a touch on the stream view into remote input and returns true when it was handled.
     * offsetX and offsetY are added to the event's own coordinates before mapping. One pointer
     * moves the remote pointer and presses or releases a button; two or more pointers scroll. It
     * returns false when not streaming, leaving the event to the view.
     */
    public final boolean handleTouch(MotionEvent motionEvent, float offsetX, float offsetY) {
        int steps;
        if (this.streaming && this.session != null) {
            float x = motionEvent.getX() + offsetX;
            float y = motionEvent.getY() + offsetY;
            FrameLayout frameLayout = this.stream;
            if (frameLayout == null) {
                Intrinsics.throwUninitializedPropertyAccessException("stream");
                throw null;
            }
            int width = frameLayout.getWidth();
            FrameLayout frameLayout2 = this.stream;
            if (frameLayout2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("stream");
                throw null;
            }
            // The touch point is mapped from container pixels to remote coordinates; a null result
            // leaves lastPosition unchanged, so the pointer stays where it was.
            Point absolute = HidUtil.toAbsolute(x, y, width, frameLayout2.getHeight(), this.remoteWidth, this.remoteHeight);
            // Single-pointer path: every event ends in one pointer message at lastPosition
            // carrying the current button mask.
            if (motionEvent.getPointerCount() <= 1) {
                if (absolute != null) {
                    this.lastPosition = absolute;
                }
                int action = motionEvent.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    if (absolute != null) {
                        // A press counts only when it maps to a position; it becomes a secondary
                        // click when that mouse button is held, for example 2 for a right-button
                        // touch-down and 1 for a finger.
                        this.buttonMask = (motionEvent.getButtonState() & MotionEvent.BUTTON_SECONDARY) != 0 ? 2 : 1;
                    }
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    this.buttonMask = 0;
                    SurfaceView surfaceView = this.surface;
                    if (surfaceView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("surface");
                        throw null;
                    }
                    // performClick is called on release so the surface reports the touch as a
                    // click to the accessibility framework.
                    surfaceView.performClick();
                }
                NetworkSession networkSession = this.session;
                if (networkSession != null) {
                    NetworkSession.sendPointer(networkSession, this.lastPosition.x, this.lastPosition.y, this.buttonMask);
                    return true;
                }
                Intrinsics.throwUninitializedPropertyAccessException("session");
                throw null;
            }
            // Several pointers scroll instead of moving the pointer.
            if (this.buttonMask != 0) {
                this.buttonMask = 0;
                NetworkSession networkSession2 = this.session;
                if (networkSession2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("session");
                    throw null;
                }
                NetworkSession.sendPointer(networkSession2, this.lastPosition.x, this.lastPosition.y, 0);
            }
            // Only the first two pointers are used; their average Y is the scroll position.
            float midY = (motionEvent.getY(0) + motionEvent.getY(1)) / 2;
            // Moving the midpoint from 300 to 276 gives (300 - 276) / 12 = 2.0, which goes to
            // scrollAxis.advance; its returned steps become the wheel value. Upward finger motion
            // gives a positive value. Any non-move event drops the leftover fraction and sends
            // nothing.
            if (motionEvent.getActionMasked() == MotionEvent.ACTION_MOVE) {
                steps = this.scrollAxis.advance((this.lastScrollY - midY) / 12.0d);
            } else {
                this.scrollAxis.fraction = 0.0d;
                steps = 0;
            }
            // Stored on every multi-touch event, so the next move is measured from here rather
            // than from where an earlier gesture ended.
            this.lastScrollY = midY;
            if (steps != 0) {
                NetworkSession networkSession3 = this.session;
                if (networkSession3 != null) {
                    networkSession3.post(new PointerAction(networkSession3, this.lastPosition.x, this.lastPosition.y, 0, steps));
                    return true;
                }
                Intrinsics.throwUninitializedPropertyAccessException("session");
                throw null;
            }
            return true;
        }
        return false;
    }

    /**
     * Keeps at most the first 50 pairs, writes them to "hosts" as nested JSON arrays, and then
     * rebuilds the buttons. Because saveHost puts the newest first, a list of 60 keeps the 50 most
     * recently saved. apply() writes in the background, but the in-memory preferences already hold
     * the new value when refreshHosts reads it.
     */
    public final void storeHosts(ArrayList<Pair<String, String>> list) {
        Iterable limited;
        JSONArray jSONArray = new JSONArray();
        int size = list.size();
        // Lists of 50 or fewer are copied whole.
        if (50 >= size) {
            switch (size) {
                case 0:
                    limited = CollectionsKt.emptyList();
                    break;
                case 1:
                    limited = CollectionsKt.listOf(list.get(0));
                    break;
                default:
                    limited = CollectionsKt.toMutableList((Collection) list);
                    break;
            }
        } else {
            // Longer lists are copied element by element until the counter reaches 50.
            ArrayList arrayList = new ArrayList(50);
            int size2 = list.size();
            int i = 0;
            int i2 = 0;
            while (true) {
                if (i < size2) {
                    arrayList.add(list.get(i));
                    i2++;
                    if (i2 == 50) {
                        break;
                    } else {
                        i++;
                    }
                } else {
                    break;
                }
            }
            switch (arrayList.size()) {
                case 0:
                    limited = CollectionsKt.emptyList();
                    break;
                case 1:
                    limited = CollectionsKt.listOf(arrayList.get(0));
                    break;
                default:
                    limited = arrayList;
                    break;
            }
        }
        // Each pair becomes a two-element array: address at index 0 and name at index 1, the
        // layout loadHosts reads.
        Iterator it = limited.iterator();
        while (it.hasNext()) {
            Pair pair = (Pair) it.next();
            jSONArray.put(new JSONArray().put(pair.component1()).put(pair.component2()));
        }
        prefs().edit().putString("hosts", jSONArray.toString()).apply();
        refreshHosts();
    }

    /**
     * On API 33 and above, Back always goes to the framework, where the callback registered in
     * onCreate is used. Below that, Back during a stream disconnects and stays in the activity
     * instead of leaving it.
     */
    @Override // android.app.Activity
    public final void onBackPressed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || !this.streaming) {
            super.onBackPressed();
        } else {
            disconnect();
        }
    }

    /**
     * Prepares relay settings, builds the whole UI in code, creates the decoder and the network
     * session, then lists saved hosts. The view fields are set here before any other method can
     * read them.
     */
    @Override // android.app.Activity
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // If this check returns true, the default relay link from NativeClient is committed to
        // "relays". A thrown exception or linkage error, or a failed commit, marks native support
        // as not ready.
        MainActions relaysCheck = new MainActions(this, 7);
        boolean ready;
        try {
            if (((Boolean) relaysCheck.run()).booleanValue()) {
                String relayLink = new NativeClient(this).defaultRelayLink();
                Intrinsics.checkNotNullParameter(relayLink, "it");
                ready = prefs().edit().putString("relays", relayLink).commit();
            } else {
                ready = true;
            }
        } catch (Exception | LinkageError e) {
            ready = false;
        }
        // Recorded before any UI is built; getRelays reads it later.
        this.nativeReady = ready;
        // Keeps the screen on while this activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The root frame stacks the home scroll view and the stream frame over each other; their
        // visibility decides which one is shown.
        FrameLayout frameLayout = new FrameLayout(this);
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(24, 24, 24, 24);
        TextView textView = new TextView(this);
        textView.setText("MonkViewer");
        textView.setTextSize(30.0f);
        linearLayout.addView(textView);
        TextView textView2 = new TextView(this);
        textView2.setText("Connect to a computer on your LAN, by address, or using its key code.");
        linearLayout.addView(textView2);
        EditText editText = new EditText(this);
        editText.setHint("Address or key code");
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editText.setSingleLine();
        this.address = editText;
        EditText editText2 = new EditText(this);
        editText2.setHint("Pairing PIN or password");
        editText2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        editText2.setSingleLine();
        this.secret = editText2;
        EditText editText3 = this.address;
        if (editText3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("address");
            throw null;
        }
        linearLayout.addView(editText3);
        EditText editText4 = this.secret;
        if (editText4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("secret");
            throw null;
        }
        linearLayout.addView(editText4);
        linearLayout.addView(createButton("Connect", new MainActions(this, 13)));
        LinearLayout linearLayout2 = new LinearLayout(this);
        linearLayout2.addView(createButton("Scan LAN", new MainActions(this, 0)), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        linearLayout2.addView(createButton("Relay links", new MainActions(this, 1)), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        linearLayout.addView(linearLayout2);
        TextView textView3 = new TextView(this);
        textView3.setText("Ready");
        textView3.setPadding(0, 12, 0, 12);
        this.status = textView3;
        linearLayout.addView(textView3);
        TextView textView4 = new TextView(this);
        textView4.setText("Saved computers · long press to remove");
        textView4.setTextSize(18.0f);
        linearLayout.addView(textView4);
        LinearLayout linearLayout3 = new LinearLayout(this);
        linearLayout3.setOrientation(LinearLayout.VERTICAL);
        this.hosts = linearLayout3;
        linearLayout.addView(linearLayout3);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(linearLayout);
        this.home = scrollView;
        frameLayout.addView(scrollView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        FrameLayout frameLayout2 = new FrameLayout(this);
        frameLayout2.setBackgroundColor(Color.BLACK);
        // The stream frame starts hidden, so the home view is what appears on launch.
        frameLayout2.setVisibility(View.GONE);
        this.stream = frameLayout2;
        SurfaceView surfaceView = new SurfaceView(this);
        surfaceView.getHolder().addCallback(this);
        // Focusable in touch mode, so the surface can take focus for key input without a hardware
        // keyboard.
        surfaceView.setFocusableInTouchMode(true);
        surfaceView.setContentDescription("Remote computer screen");
        this.surface = surfaceView;
        FrameLayout frameLayout3 = this.stream;
        if (frameLayout3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("stream");
            throw null;
        }
        frameLayout3.addView(surfaceView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        LinearLayout linearLayout4 = new LinearLayout(this);
        linearLayout4.setBackgroundColor(-1441722095);
        linearLayout4.addView(createButton("Disconnect", new MainActions(this, 2)));
        linearLayout4.addView(createButton("Right click", new MainActions(this, 3)));
        linearLayout4.addView(createButton("Ctrl+Alt+Del", new MainActions(this, 4)));
        linearLayout4.addView(createButton("Keyboard", new MainActions(this, 5)));
        FrameLayout frameLayout4 = this.stream;
        if (frameLayout4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("stream");
            throw null;
        }
        HorizontalScrollView horizontalScrollView = new HorizontalScrollView(this);
        horizontalScrollView.addView(linearLayout4);
        frameLayout4.addView(horizontalScrollView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        TextView textView5 = new TextView(this);
        textView5.setTextColor(Color.WHITE);
        textView5.setBackgroundColor(-1441722095);
        textView5.setPadding(12, 8, 12, 8);
        this.info = textView5;
        FrameLayout frameLayout5 = this.stream;
        if (frameLayout5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("stream");
            throw null;
        }
        frameLayout5.addView(textView5, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        FrameLayout frameLayout6 = this.stream;
        if (frameLayout6 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("stream");
            throw null;
        }
        // The layout listener is attached to the stream container, whose size updateSurfaceLayout
        // reads.
        frameLayout6.addOnLayoutChangeListener(new LayoutListener(this));
        FrameLayout frameLayout7 = this.stream;
        if (frameLayout7 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("stream");
            throw null;
        }
        frameLayout7.setOnTouchListener(new TouchListener(this, 0));
        SurfaceView surfaceView2 = this.surface;
        if (surfaceView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("surface");
            throw null;
        }
        surfaceView2.setOnTouchListener(new TouchListener(this, 1));
        SurfaceView surfaceView3 = this.surface;
        if (surfaceView3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("surface");
            throw null;
        }
        surfaceView3.setOnGenericMotionListener(new GenericMotionHandler(this));
        FrameLayout frameLayout8 = this.stream;
        if (frameLayout8 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("stream");
            throw null;
        }
        frameLayout.addView(frameLayout8, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        frameLayout.setOnApplyWindowInsetsListener(new InsetsListener());
        setContentView(frameLayout);
        // The decoder is created after setContentView, so its two MainActions callbacks run
        // against an activity whose views already exist.
        this.worker = new VideoDecoder(new MainActions(this, 9), new MainActions(this, 10));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            BackRegistrar.register(getOnBackInvokedDispatcher(), new BackCallback(this));
        }
        // Session setup can fail with a LinkageError. The session then stays null, and the status
        // line shows that the native client is unavailable.
        try {
            this.session = new NetworkSession(new File(getNoBackupFilesDir(), "identity"), this);
        } catch (LinkageError e) {
            // UnsatisfiedLinkError on the first load; NoClassDefFoundError once it failed above.
            TextView textView6 = this.status;
            if (textView6 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("status");
                throw null;
            }
            textView6.setText("Native client unavailable");
        }
        // Runs last, after the hosts container exists.
        refreshHosts();
    }

    /**
     * Marks the activity destroyed, stops streaming and releases the multicast lock if it is held.
     * It then shuts down the session and the decoder, each on its own handler. super.onDestroy is
     * called last.
     */
    @Override // android.app.Activity
    public final void onDestroy() {
        WifiManager.MulticastLock multicastLock;
        this.destroyed = true;
        this.streaming = false;
        this.renderer.reset();
        WifiManager.MulticastLock multicastLock2 = this.multicastLock;
        // The lock is released only while held, since releasing a lock that is not held throws.
        if (multicastLock2 != null && multicastLock2.isHeld() && (multicastLock = this.multicastLock) != null) {
            multicastLock.release();
        }
        NetworkSession networkSession = this.session;
        // compareAndSet lets only the first caller close the session, so its shutdown task is
        // posted at most once; the decoder below follows the same pattern.
        if (networkSession != null && networkSession.closed.compareAndSet(false, true)) {
            networkSession.handler.post(new ShutdownTask(0, networkSession));
        }
        VideoDecoder videoDecoder = this.worker;
        if (videoDecoder != null && videoDecoder.closed.compareAndSet(false, true)) {
            videoDecoder.decodeHandler.post(new ShutdownTask(1, videoDecoder));
        }
        super.onDestroy();
    }

    /**
     * Going to the background ends an active stream, so no session stays open and sending input
     * while the activity is not visible.
     */
    @Override // android.app.Activity
    public final void onStop() {
        if (this.streaming) {
            disconnect();
        }
        super.onStop();
    }

    /**
     * Called after each format or size change; it wraps the surface with the generation already
     * set by surfaceCreated, so resizing does not advance the number.
     */
    @Override // android.view.SurfaceHolder.Callback
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Surface surface = holder.getSurface();
        FramePresenter framePresenter = this.renderer;
        // An invalid surface yields a null target, and the presenter is given nothing to draw on.
        RenderTarget target = surface.isValid() ? new RenderTarget(surface, this.surfaceGeneration) : null;
        // The target is set and presented under the presenter's lock, so no other holder of that
        // lock sees one without the other.
        synchronized (framePresenter) {
            framePresenter.pendingTarget = target;
            framePresenter.present();
        }
    }

    /**
     * Raises the generation before wrapping the new surface, so this target carries a number no
     * earlier surface had.
     */
    @Override // android.view.SurfaceHolder.Callback
    public final void surfaceCreated(SurfaceHolder holder) {
        this.surfaceGeneration++;
        Surface surface = holder.getSurface();
        FramePresenter framePresenter = this.renderer;
        RenderTarget target = surface.isValid() ? new RenderTarget(surface, this.surfaceGeneration) : null;
        synchronized (framePresenter) {
            framePresenter.pendingTarget = target;
            framePresenter.present();
        }
    }

    /**
     * Clears the presenter's target under its lock before the surface goes away, then ends any
     * active stream, since there is nothing left to draw frames on.
     */
    @Override // android.view.SurfaceHolder.Callback
    public final void surfaceDestroyed(SurfaceHolder holder) {
        FramePresenter framePresenter = this.renderer;
        synchronized (framePresenter) {
            framePresenter.pendingTarget = null;
            framePresenter.present();
        }
        // Disconnecting here returns to the home view when the surface is torn down mid-stream.
        if (this.streaming) {
            disconnect();
        }
    }
}
