/*
 * Holds one schedule entry parsed from text: name, date, duration, colours, note, URL and size,
 * with each text setter converting and bounding its value. Durations fall back to 24 and are
 * capped at maxValue, width and height fall back to 32, and colours come from a fixed table of
 * names. Sorting uses compareByDate.
 */
package com.velvoza.mobile.model;

import android.graphics.Color;
import android.os.Build;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Items sort by date only; an item whose date never parsed sorts after items that have a date.
 */
public class ScheduleItem implements Comparable {

    /**
     * The pattern uses "HH", a 0-23 hour field, and the formatter is shared by every instance.
     */
    private final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private String name;
    private int textColor;
    private Date date;
    private int duration;
    private String note;
    private String url;

    private int backgroundColor;

    /**
     * The cap on duration: 50 on API levels above 20, 40 otherwise.
     */
    private static final int maxValue = Build.VERSION.SDK_INT > 20 ? 50 : 40;


    /**
     * Keys are case-sensitive names. A name missing from the table makes get return null, and
     * unboxing that into the int field throws NullPointerException in both colour setters.
     */
    private static final Map<String, Integer> colorsByName = new HashMap<String, Integer>();



    static{

        colorsByName.put("Red", Color.RED);
        colorsByName.put("Blue", Color.BLUE);
        colorsByName.put("Crimson", Color.argb(255, 220, 20, 60));
        colorsByName.put("Chartreuse", Color.argb(255, 127, 255, 0));
        colorsByName.put("Cornsilk", Color.argb(255, 255, 248, 220));
        colorsByName.put("DarkGreen", Color.argb(255, 0, 100, 0));
        colorsByName.put("DarkGray", Color.argb(255, 169, 169, 169));
        colorsByName.put("DarkBlue", Color.argb(255, 0, 0, 139));
        colorsByName.put("White", Color.WHITE);

    }

    @Override
    public int compareTo(Object another) {
        // Passing anything other than a ScheduleItem throws ClassCastException from this cast.
        ScheduleItem otherScheduleItem = (ScheduleItem) another;
        return compareByDate(otherScheduleItem);
    }

    private int width, height;


    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        // Leading and trailing spaces are stripped; a null name throws NullPointerException.
        this.name = name.trim();
    }


    public int getTextColor() {
        return this.textColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = colorsByName.get(textColor);
    }


    public Date getDate() {
        return this.date;
    }

    public void setDate(String date) {

        try {
            // A string that does not match the pattern leaves the previous date in place, which is
            // null for a new item, so that item sorts after dated ones.
            this.date = dateFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public int getDuration() {
        return this.duration;
    }

    /**
     * "abc" or null makes parseInt throw NumberFormatException, and the catch sets 24 directly,
     * skipping the range check in the int overload.
     */
    public void setDuration(String duration) {
        try {
            setDuration(Integer.parseInt(duration));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            this.duration = 24;
        }

    }

    public void setDuration(int duration) {

        // Zero and negatives become 24, not a minimum. For example, 0 gives 24, 70 gives 50 where
        // maxValue is 50, and 30 is kept.
        if (duration <= 0) {
            this.duration = 24;
        } else if (duration > maxValue) {
            this.duration = maxValue;
        } else {
            this.duration = duration;
        }


    }


    public void setNote(String note) {
        this.note = note;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /* region width and height*/
    public int getBackgroundColor() {
        return this.backgroundColor;
    }

    public void setBackgroundColor(String color) {
        this.backgroundColor = colorsByName.get(color);
    }

    public int getWidth() {
        return this.width;
    }

    public void setWidth(int width) {

        // Zero or negative widths become 32, and the string overload also uses 32 when parsing
        // fails; height follows the same rule.
        if (width <= 0) {
            this.width = 32;
        } else {
            this.width = width;
        }
    }

    public void setWidth(String width) {
        try {
            setWidth(Integer.parseInt(width));
        } catch (NumberFormatException e) {
            this.width = 32;
            e.printStackTrace();
        }

    }

    public int getHeight() {
        return this.height;
    }

    public void setHeight(String height) {
        try {
            setHeight(Integer.parseInt(height));
        } catch (NumberFormatException e) {
            this.height = 32;
            e.printStackTrace();
        }
    }

    public void setHeight(int height) {

        if (height <= 0) {
            this.height = 32;
        } else {
            this.height = height;
        }
    }


    /* endregion*/

    @Override
    public String toString() {

        // Colours print as their int values, and background colour, width and height are left out.
        return
                "---------- ITEM START -------\n" +
                        name + "\n" + textColor + "\n" + date + "\n" + duration + "\n" + note + "\n" + url
                        + "\n---------- ITEM END -------\n";
    }

    public int compareByDate(ScheduleItem another){


        // Items without a date sort after items that have one.
        Date otherDate = another.getDate();
        // Two undated items compare as equal, returning 0.
        if (this.date == null || otherDate == null) {
            return this.date == null ? (otherDate == null ? 0 : 1) : -1;
        }
        return this.date.compareTo(otherDate);

    }

}
