/*
 * Finds, by reflection, the public Throwable method addSuppressed that takes exactly one
 * Throwable, and stores it in ADD_SUPPRESSED, which stays null when no such method exists.
 */
package compat;

import kotlin.jvm.internal.Intrinsics;

public abstract class ThrowableCompat {
    /**
     * Set once when the class is initialized, to the matched method or null.
     */
    public static final java.lang.reflect.Method ADD_SUPPRESSED;

    static {
        Object obj;
        java.lang.reflect.Method[] methods = Throwable.class.getMethods();
        int length = methods.length;
        int i = 0;
        while (true) {
            if (i >= length) {
                obj = null;
                break;
            }
            java.lang.reflect.Method candidate = methods[i];
            if (Intrinsics.areEqual(candidate.getName(), "addSuppressed")) {
                Class<?>[] parameterTypes = candidate.getParameterTypes();
                // Checking for a single Throwable parameter skips any other overload that has the
                // same name.
                if ((parameterTypes.length == 1 ? parameterTypes[0] : null) == Throwable.class) {
                    obj = candidate;
                    break;
                }
            }
            i++;
        }
        ADD_SUPPRESSED = (java.lang.reflect.Method) obj;
        // Looks up getSuppressed as well; the result is not kept
        for (java.lang.reflect.Method candidate : methods) {
            if (Intrinsics.areEqual(candidate.getName(), "getSuppressed")) {
                break;
            }
        }
    }
}
