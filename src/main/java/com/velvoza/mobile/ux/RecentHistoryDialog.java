/*
 * Value types for time spans, each a start and an end held as longs. Recording adds an ordering by
 * start; HistoryEntry adds no behaviour. The outer class itself has no state or methods.
 */
package com.velvoza.mobile.ux;

/**
 * The items of the recent history: recorded spans of a camera, newest first.
 */
public class RecentHistoryDialog {

    public static class HistoryItem {
        private final long start;
        private final long end;

        public HistoryItem(long start, long end) {
            this.start = start;
            this.end = end;
        }

        public long getStart() {
            return start;
        }

        public long getEnd() {
            return end;
        }
    }

    public static class Recording extends HistoryItem implements Comparable<Recording> {
        public Recording(long start, long end) {
            super(start, end);
        }

        @Override
        public int compareTo(Recording other) {
            // The arguments are swapped against the usual order, so a larger start sorts first.
            // For example, starts 100 and 200 sort as 200, 100. Equal starts compare as 0 whatever
            // the ends.
            return Long.compare(other.getStart(), getStart());
        }
    }

    /** A span of the user's recent history. */
    public static class HistoryEntry extends HistoryItem {
        public HistoryEntry(long start, long end) {
            super(start, end);
        }
    }
}
