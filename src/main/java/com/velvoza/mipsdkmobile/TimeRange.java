/*
 * Holds a start and end value, always stored with start not after end, tags the span as RECORD and
 * orders ranges by their start values through compareTo.
 */
package com.velvoza.mipsdkmobile;

import com.velvoza.mipsdkmobile.Protocol.SpanKind;

import java.util.TimeZone;

public class TimeRange implements Comparable {
	private long start;
	private long end;
	private Protocol.SpanKind type;

	private static TimeZone defaultTimeZone = TimeZone.getDefault();

	public TimeRange(long start, long end) {
		// Reversed bounds are swapped, so (20, 10) is stored as start 10, end 20.
		if(start > end) {
			long temp = start;
			start = end;
			end = temp;
		}

		this.start = start;
		this.end = end;

		type = SpanKind.RECORD;
	}

	public long getStart() {
		return start;
	}

	public long getEnd() {
		return end;
	}

	public SpanKind getType() {
		return type;
	}

	@Override
	public int compareTo(Object obj) {
		return compareTimeRange((TimeRange) obj);
	}

	public int compareTimeRange(TimeRange range) {
		// A non-RECORD type on either side throws ClassCastException, but the constructor only
		// ever sets RECORD.
		if(getType() != SpanKind.RECORD || range.getType() != SpanKind.RECORD) {
			throw new ClassCastException();
		}

		// Only starts are compared, ends never. For example, this start 10 and other start 25 give
		// diff 15, so the method returns 1; equal starts return 0.
		long diff = range.getStart() - getStart();

		if(diff < 0L) {
			return -1;
		}
		else if(diff > 0L) {
			return 1;
		}

		return 0;
	}
}
