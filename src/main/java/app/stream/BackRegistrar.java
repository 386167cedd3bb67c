/*
 * Registers a back callback with a window's dispatcher at default priority, through a static
 * helper that keeps no state and cannot be instantiated.
 */
package app.stream;

import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

/**
 * Back handling from API 33 on, where MainActivity no longer gets onBackPressed.
 */
public final class BackRegistrar {
    private BackRegistrar() { }
    public static void register(OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }
}
