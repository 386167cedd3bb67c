/*
 * Handles dialog button presses for three dialogs chosen by kind. Kind 0 saves normalized relay
 * text to preferences, 1 types text on the remote computer key by key, and any other kind sends
 * the single key code picked from an int array by the pressed item's index.
 */
package app.stream;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import app.input.HidUtil;
import text.RelayCodec;
import org.allavik.monkviewer.MainActivity;

public final class DialogClickHandler implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object payload;
    public final MainActivity activity;
    public DialogClickHandler(MainActivity activity, Object payload, int kind) { this.kind = kind; this.activity = activity; this.payload = payload; }
    public DialogClickHandler(EditText input, MainActivity activity) { this.kind = 1; this.payload = input; this.activity = activity; }
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0: {
                EditText input = (EditText) this.payload;
                MainActivity activity = this.activity;
                // The relay text is normalized before it is saved under "relays", and the boolean
                // returned by commit is stored in nativeReady.
                activity.nativeReady = activity.prefs().edit().putString("relays", RelayCodec.normalize(input.getText().toString()).toString()).commit();
                return;
            }
            case 1: {
                EditText input = (EditText) this.payload;
                MainActivity activity = this.activity;
                String text = input.getText().toString();
                // Reject the whole text if any character has no key mapping.
                for (int index = 0; index < text.length(); index++) {
                    if (HidUtil.keyFor(text.charAt(index)) == null) {
                        Toast.makeText(activity, "Use a physical keyboard for non-ASCII text", Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                // The check above guarantees that every character has a mapping here, so each one
                // becomes one tapKeys call; a two-character text gives two calls, and a call
                // carries two codes when that character's mapping is shifted.
                for (int index = 0; index < text.length(); index++) {
                    KeyMapping mapping = HidUtil.keyFor(text.charAt(index));
                    // Shifted characters are sent together with Left Shift (HID usage 225).
                    if (mapping != null) activity.tapKeys(mapping.shifted ? new int[]{225, mapping.keyCode} : new int[]{mapping.keyCode});
                }
                return;
            }
            default: {
                int[] keyCodes = (int[]) this.payload;
                // which is the index of the chosen item, so the payload array must list key codes
                // in the same order as the dialog items.
                this.activity.tapKeys(new int[]{keyCodes[which]});
                return;
            }
        }
    }
}
