/*
 * Holds shared constants only; the private constructor prevents instances.
 */
package com.velvoza.mobile.ux;

/**
 * Values the screens share.
 */
public final class Constants {

    /** Log tag of the screens that have none of their own. */
    public static final String TAG = "Mobile";

    private Constants() {
    }
}
