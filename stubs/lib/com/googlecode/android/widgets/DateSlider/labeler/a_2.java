/*
 * Stand-in for the labeler of the DateSlider widget library, which no package registry serves:
 * only the member the app calls. It keeps the locale that the date slider's labels are written in.
 */
package com.googlecode.android.widgets.DateSlider.labeler;

import java.util.Locale;

public class a_2 {
    private static Locale locale = Locale.getDefault();

    public static void setLocale(Locale newLocale) {
        locale = newLocale;
    }

    public static Locale getLocale() {
        return locale;
    }
}
