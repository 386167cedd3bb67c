/*
 * Holds two final values compared by value: equals checks both components in order and allows
 * nulls, and hashCode and toString combine them in the same order.
 */
package util;

import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

public final class Pair implements Serializable {
    public final Object component1;
    public final Object component2;

    public Pair(Object first, Object second) {
        this.component1 = first;
        this.component2 = second;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Pair)) {
            return false;
        }
        Pair pair = (Pair) obj;
        if (!Intrinsics.areEqual(this.component1, pair.component1)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.component2, pair.component2)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        Object first = this.component1;
        int i = 0;
        // A null component counts as 0, and the first component is weighted by 31, so Pair(1, 2)
        // hashes to 31 * 1 + 2 = 33 while Pair(2, 1) gives 63.
        int hashCode = (first == null ? 0 : first.hashCode()) * 31;
        Object second = this.component2;
        if (second != null) {
            i = second.hashCode();
        }
        return hashCode + i;
    }

    public final String toString() {
        return "(" + this.component1 + ", " + this.component2 + ")";
    }
}
