/*
 * Stand-in for the dialog of the DateSlider widget library, which no package registry serves:
 * only the members the app calls. It shows a date and a time picker and hands the chosen moment
 * to its listener when "OK" is pressed.
 */
package com.googlecode.android.widgets.DateSlider;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Calendar;

public class DateSlider extends Dialog {
    public interface OnDateSetListener {
        void onDateSet(DateSlider view, Calendar selectedDate);
    }

    private final OnDateSetListener listener;
    protected final Calendar time;
    private DatePicker datePicker;
    private TimePicker timePicker;

    public DateSlider(Context context, OnDateSetListener listener, Calendar initialTime) {
        super(context);
        this.listener = listener;
        this.time = (Calendar) initialTime.clone();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        datePicker = new DatePicker(getContext());
        datePicker.updateDate(time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH));
        timePicker = new TimePicker(getContext());
        timePicker.setHour(time.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(time.get(Calendar.MINUTE));
        Button ok = new Button(getContext());
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> setTime(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                timePicker.getHour(), timePicker.getMinute()));
        content.addView(datePicker);
        content.addView(timePicker);
        content.addView(ok);
        setContentView(content);
    }

    /** Takes the picked moment, as limited by the slider, and hands it to the listener. */
    public void setTime(int year, int month, int day, int hour, int minute) {
        time.set(year, month, day, hour, minute, 0);
        time.set(Calendar.MILLISECOND, 0);
        time.setTimeInMillis(limit(time.getTimeInMillis()));
        if (listener != null) {
            listener.onDateSet(this, time);
        }
        dismiss();
    }

    protected long limit(long millis) {
        return millis;
    }
}
