/*
 * Starts the activity through Harness and prints the content view tree depth first, one line per
 * visible view with its class name and two more spaces of indent per level. A text view shows its
 * text after a colon, or its hint in parentheses when the text is empty. A hidden view is skipped
 * together with all of its children.
 */
package org.allavik.monkviewer;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: launches MainActivity under Robolectric with the stand-in library
 * and prints the home screen's visible views.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void launch() {
        MainActivity activity = Harness.start();
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String text = "";
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            text = textView.getText().length() > 0 ? ": " + textView.getText() : " (" + textView.getHint() + ")";
        }
        // Line breaks inside a text become " / " so that every view prints on one line.
        System.out.println(indent + view.getClass().getSimpleName() + text.replace("\n", " / "));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
