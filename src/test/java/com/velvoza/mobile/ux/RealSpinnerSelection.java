/*
 * Sets the Robolectric property robolectric.useRealSpinnerSelection for each test it wraps, and
 * clears it afterwards so later tests run with the default.
 */
package com.velvoza.mobile.ux;

import org.junit.rules.ExternalResource;

/** A spinner's selection calls its listener once, at the next layout, as on a device (not a second time at once). */
public class RealSpinnerSelection extends ExternalResource {
    @Override
    protected void before() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @Override
    protected void after() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }
}
