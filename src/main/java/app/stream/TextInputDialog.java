/*
 * Opens a text entry dialog when its button is pressed; the Send button hands the typed text to
 * DialogClickHandler kind 1, which types it on the remote computer.
 */
package app.stream;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;

import org.allavik.monkviewer.MainActivity;

public final class TextInputDialog implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public TextInputDialog(MainActivity activity) { this.activity = activity; }
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity activity = this.activity;
        EditText input = new EditText(activity);
        input.setHint("Text for remote computer");
        // Input is capped at 2048 characters and may span several lines; Cancel only closes the
        // dialog.
        input.setFilters(new InputFilter.LengthFilter[]{new InputFilter.LengthFilter(2048)});
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        new AlertDialog.Builder(activity).setTitle("Type text").setView(input).setNegativeButton("Cancel", null).setPositiveButton("Send", new DialogClickHandler(input, activity)).show();
    }
}
