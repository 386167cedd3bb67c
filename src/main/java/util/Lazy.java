/*
 * Holds a value computed on the first getValue by the initializer's run. A volatile read handles
 * the fast path, and a synchronized re-check lets only one caller run the initializer while later
 * calls reuse the result.
 */
package util;

import app.stream.MainActions;

import java.io.Serializable;

public final class Lazy implements Serializable {

    public MainActions initializer;

    public volatile Object value;

    public final Object lock;

    public Lazy(MainActions initializer) {
        this.initializer = initializer;
        this.value = Unit.UNINITIALIZED;
        this.lock = this;
    }

    public final Object getValue() {
        Object current = this.value;
        Unit unit = Unit.UNINITIALIZED;
        if (current != unit) {
            return current;
        }
        Object result;
        synchronized (this.lock) {
            result = this.value;
            if (result == unit) {
                MainActions mainActions = this.initializer;
                Object run = mainActions.run();
                this.value = run;
                // Dropping the initializer after success releases it; if run throws, value stays
                // UNINITIALIZED and the next call tries again.
                this.initializer = null;
                result = run;
            }
        }
        return result;
    }

    public final String toString() {
        // Reading the field first means printing never triggers initialization.
        return this.value != Unit.UNINITIALIZED ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
    }
}
