/*
 * Holds the parts of a recurrence rule and turns them into RRULE text. Weekdays are single-bit
 * masks made by shifting SU left by the Time weekday number, and timeDay2Day and dayName convert
 * between the two forms. The by-lists are arrays with separate counts, and only the first count
 * entries of each are written. toString always puts FREQ first, then adds each other part only
 * when it is set.
 */
package com.quanonix.idevicecloud.androidpim;

import android.text.format.Time;

/**
 * A calendar recurrence rule (RFC 5545 RRULE) as G2Calendar builds it; toString gives the rule
 * text that the calendar provider stores.
 */
public class EventRecurrence {
    /**
     * These values index FREQ_NAMES, so freq must hold one of them for toString to name it.
     */
    public static final int DAILY = 4;
    public static final int WEEKLY = 5;
    public static final int MONTHLY = 6;
    public static final int YEARLY = 7;

    /** Weekdays as bit masks, Sunday to Saturday. */
    public static final int SU = 0x010000;
    /**
     * Indexed by the Time weekday number, 0 for Sunday.
     */
    private static final String[] DAY_NAMES = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};
    private static final String[] FREQ_NAMES = {null, "SECONDLY", "MINUTELY", "HOURLY", "DAILY",
            "WEEKLY", "MONTHLY", "YEARLY"};

    public Time startDate;
    public int freq;
    public String until;
    public int count;
    public int interval;
    public int wkst;

    /**
     * byday and bydayNum are parallel: an entry of -1 with the Friday mask prints "-1FR", and an
     * entry of 0 prints plain "FR".
     */
    public int[] byday;
    public int[] bydayNum;
    public int bydayCount;
    public int[] bymonthday;
    public int bymonthdayCount;
    public int[] bymonth;
    public int bymonthCount;

    public void setStartDate(Time date) {
        startDate = date;
    }

    /** Maps a Time weekday, 0 (Sunday) to 6 (Saturday), to its mask. */
    public static int timeDay2Day(int day) {
        if (day < 0 || day > 6) {
            throw new IllegalArgumentException("bad day argument: " + day);
        }
        // Example: day 3 (Wednesday) gives 0x010000 << 3 = 0x080000.
        return SU << day;
    }

    private static String dayName(int day) {
        // The lowest set bit minus 16 gives the weekday back: 0x080000 has 19 trailing zeros, so
        // index 3 gives "WE". A mask with several bits yields only the lowest day.
        return DAY_NAMES[Integer.numberOfTrailingZeros(day) - 16];
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder("FREQ=").append(FREQ_NAMES[freq]);
        if (until != null && until.length() > 0) {
            s.append(";UNTIL=").append(until);
        }
        // Zero means unset, so a count or interval of 0 is left out of the text.
        if (count != 0) {
            s.append(";COUNT=").append(count);
        }
        if (interval != 0) {
            s.append(";INTERVAL=").append(interval);
        }
        if (wkst != 0) {
            s.append(";WKST=").append(dayName(wkst));
        }
        // Example: WEEKLY, interval 2, Monday and Wednesday gives
        // "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE".
        if (bydayCount > 0) {
            s.append(";BYDAY=");
            for (int i = 0; i < bydayCount; i++) {
                if (i > 0) {
                    s.append(',');
                }
                if (bydayNum[i] != 0) {
                    s.append(bydayNum[i]);
                }
                s.append(dayName(byday[i]));
            }
        }
        appendList(s, ";BYMONTHDAY=", bymonthday, bymonthdayCount);
        appendList(s, ";BYMONTH=", bymonth, bymonthCount);
        return s.toString();
    }

    /**
     * Writes nothing when count is 0. With {1, 15} and count 2 it appends ";BYMONTHDAY=1,15".
     * Entries past count are ignored.
     */
    private static void appendList(StringBuilder s, String name, int[] values, int count) {
        if (count > 0) {
            s.append(name);
            for (int i = 0; i < count; i++) {
                s.append(i > 0 ? "," : "").append(values[i]);
            }
        }
    }
}
