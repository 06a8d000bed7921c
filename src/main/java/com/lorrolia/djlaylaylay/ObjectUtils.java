/*
 * Compares two objects with nulls allowed: two nulls are equal, a null and a non-null are not, and
 * otherwise the first object's equals decides.
 */
package com.lorrolia.djlaylaylay;

public final class ObjectUtils {

    private ObjectUtils() {
    }

    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
