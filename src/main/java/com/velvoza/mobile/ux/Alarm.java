/*
 * Holds one alarm's fields as public mutable values with non-null defaults. It formats the
 * timestamp in the default time zone, orders alarms newest first, and styles an alarm row for one
 * of five acknowledge states.
 */
package com.velvoza.mobile.ux;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvoza.mipsdkmobile.communication.ItemNode;
import com.velvoza.mobile.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class Alarm implements Comparable {
	/**
	 * Taken once when the class loads, and both formatters use it, so a later change of the
	 * default zone is not seen.
	 */
	private static TimeZone defaultTimeZone = TimeZone.getDefault();

	public String message = "";
	public boolean swiped = false;
	/**
	 * Starts empty and never null, so toString can always print it.
	 */
	public ArrayList<ItemNode> relatedCameras = new ArrayList<ItemNode>();
	public String title = "";
	/**
	 * Milliseconds since the epoch, as new Date takes them.
	 */
	public long timestamp = 0;
	public String thumbnailId = "";
	public String assignedTo = "";
	public String description = "";
	public int state = 0;
	public String stateText = "";
	public int priority = 0;
	public String owner = "";
	public String type = "";
	public String alarmId = "";
	public String sourceName = "";
	public String sourceId = "";

	@Override
	public int compareTo(Object another) {
		// Any type other than Alarm throws ClassCastException; equal timestamps compare as 0.
		return compareByTimestamp(((Alarm) another));

	}

	public String formattedTime() {
		// A new format on every call, since DateFormat instances are not thread-safe; the style
		// follows the default locale.
		DateFormat format = DateFormat.getTimeInstance(DateFormat.MEDIUM);
		format.setTimeZone(defaultTimeZone);
		return format.format(new Date(timestamp));
	}

	public String formattedDate() {
		DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
		format.setTimeZone(defaultTimeZone);
		return format.format(new Date(timestamp));
	}

	@Override
	public String toString() {
		return formattedTime() + " " + formattedDate() + ": " + title
				+ " {" + thumbnailId + "} " + message
				+ "\r\nassigned to:" + assignedTo + ", state:" + state
				+ ", type:" + type + "\r\ndescription: "+ description+ "sourceId: "+ sourceId  + "swipeState: "+ swiped +
				"\r\nrelatedCameras:"
				+ relatedCameras.toString();
	}

	/**
	 * Returns 1 when the other alarm is newer, so sorting with this comparator puts the newest
	 * alarms first.
	 */
	public int compareByTimestamp(Alarm other) {
		/*
		 * equals, less, greater return values must stay consistent.
		 *
		 * d=other.timestamp - this.timestamp can be a long value that is
		 * greater than Integer.MAX_VALUE, or less than Integer.MIN_VALUE.
		 * Therefore use the sign only.
		 */
		long d = other.timestamp - this.timestamp;

		// For example, this at 2000 and other at 1000 gives d = -1000 and so -1: this newer alarm
		// sorts before the older one.
		if(d < 0){
			return -1;
		}

		if(d > 0){
			return 1;
		}

		return 0;
	}
	/**
	 * Shows the row for one acknowledge state and returns the same row; any state other than 1 to
	 * 5 leaves the row unchanged. The row must contain all five views, or the matching case throws
	 * a NullPointerException.
	 */
	public static View applyAcknowledgeState(View rowView, int acknowledgeViewState, Context context) {
		View acknowledge_alarm_layout = rowView.findViewById(R.id.acknowledge_alarm_layout);
		View acknowledge_button = rowView.findViewById(R.id.acknowledge_button);
		View view_filler = rowView.findViewById(R.id.view_filler);
		ImageView checkmark_alarm = (ImageView)rowView.findViewById(R.id.check_iv);
		TextView alarm_state = (TextView)rowView.findViewById(R.id.textForSwipe);

		switch (acknowledgeViewState) {
			// State 1 is the only one that offers the acknowledge button.
			case 1:
				acknowledge_alarm_layout.setBackgroundColor(Color.parseColor("#009CDE"));
				acknowledge_button.setVisibility(View.VISIBLE);
				view_filler.setVisibility(View.VISIBLE);
				checkmark_alarm.setVisibility(View.GONE);
				alarm_state.setVisibility(View.GONE);

				break;

			// States 2 and 3 differ only in their text: already acknowledged versus is
			// acknowledged.
			case 2:
				acknowledge_alarm_layout.setBackgroundColor(Color.parseColor("#009CDE"));
				acknowledge_button.setVisibility(View.GONE);
				view_filler.setVisibility(View.GONE);
				rowView.findViewById(R.id.check_iv).setVisibility(View.VISIBLE);
				checkmark_alarm.setImageResource(R.drawable.checkmark_alarm);
				alarm_state.setVisibility(View.VISIBLE);
				alarm_state.setText(context.getResources().getString(R.string.alarm_already_acknowledged));
				break;

			case 3:
				acknowledge_alarm_layout.setBackgroundColor(Color.parseColor("#009CDE"));
				acknowledge_button.setVisibility(View.GONE);
				view_filler.setVisibility(View.GONE);
				checkmark_alarm.setVisibility(View.VISIBLE);
				checkmark_alarm.setImageResource(R.drawable.checkmark_alarm);
				alarm_state.setVisibility(View.VISIBLE);
				alarm_state.setText(context.getResources().getString(R.string.alarm_is_acknowledged));
				break;

			// States 4 and 5 use the other background and the warning icon, with the failed or the
			// cannot text.
			case 4:
				acknowledge_alarm_layout.setBackgroundColor(Color.parseColor("#363636"));
				acknowledge_button.setVisibility(View.GONE);
				view_filler.setVisibility(View.GONE);
				checkmark_alarm.setVisibility(View.VISIBLE);
				checkmark_alarm.setImageResource(R.drawable.warning);
				alarm_state.setVisibility(View.VISIBLE);
				alarm_state.setText(context.getResources().getString(R.string.acknowledged_failed));
				break;

			case 5:
				acknowledge_alarm_layout.setBackgroundColor(Color.parseColor("#363636"));
				acknowledge_button.setVisibility(View.GONE);
				view_filler.setVisibility(View.GONE);
				checkmark_alarm.setVisibility(View.VISIBLE);
				checkmark_alarm.setImageResource(R.drawable.warning);
				alarm_state.setVisibility(View.VISIBLE);
				alarm_state.setText(context.getResources().getString(R.string.acknowledged_cannot));
				break;

			default:
				break;
		}
		return rowView;
	}
}
