/*
 * Holds the package's two custom permission name strings as constants for use in code.
 */
package com.h73.jhqyna;

public final class Manifest {
    public static final class permission {
        public static final String DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION = "com.h73.jhqyna.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
        public static final String ngpush = "com.h73.jhqyna.permission.ngpush";
    }
}
