/*
 * Stand-in for the date and time slider of the DateSlider widget library, which no package
 * registry serves: a DateSlider whose moment may be kept between a lowest and a highest time.
 */
package com.googlecode.android.widgets.DateSlider;

import android.content.Context;

import java.util.Calendar;

public class DateTimeSlider extends DateSlider {
    private long minTime;
    private long maxTime;
    private boolean minTimeEnabled;
    private boolean maxTimeEnabled;

    public DateTimeSlider(Context context, OnDateSetListener listener, Calendar initialTime) {
        super(context, listener, initialTime);
    }

    public void setMinTime(long minTime) {
        this.minTime = minTime;
    }

    public void setMaxTime(long maxTime) {
        this.maxTime = maxTime;
    }

    public void setMinTimeEnabled(boolean enabled) {
        minTimeEnabled = enabled;
    }

    public void setMaxTimeEnabled(boolean enabled) {
        maxTimeEnabled = enabled;
    }

    @Override
    protected long limit(long millis) {
        if (minTimeEnabled && millis < minTime) {
            return minTime;
        }
        if (maxTimeEnabled && millis > maxTime) {
            return maxTime;
        }
        return millis;
    }
}
