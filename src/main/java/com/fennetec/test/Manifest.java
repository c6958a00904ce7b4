/*
 * Groups permission name strings as compile-time constants inside a nested class, so callers
 * reference them by field.
 */
package com.fennetec.test;

public final class Manifest {
    public static final class permission {
        public static final String FENNETEC_MESSAGE = "com.fennetec.test.permission.FENNETEC_MESSAGE";
        public static final String SEND = "com.fennetec.android.permission.SEND";
    }
}
