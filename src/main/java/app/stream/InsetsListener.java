/*
 * Applies all four system window insets as padding on the view the listener is set on, each call
 * replacing the last, and returns the insets without consuming them.
 */
package app.stream;

import android.view.View;
import android.view.WindowInsets;

/**
 * Pads the root view by the system bars, so the home screen stays clear of them.
 */
public final class InsetsListener implements View.OnApplyWindowInsetsListener {
    @Override
    @SuppressWarnings("deprecation")
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        return insets;
    }
}
