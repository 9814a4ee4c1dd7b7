/*
 * Writes calendar events from the sync Item model into the Android calendar provider, and counts
 * or deletes the events of one calendar. SetAccount picks the calendar id by matching the account
 * type and name against the provider's selected calendars. That id is shared by every later count,
 * delete and insert, so the account should be set first. addnewItem maps the numbered fields of an
 * Item to event columns and builds a recurrence rule through getRecurrenceRule and
 * populateEventRecurrence. It then inserts the event and one reminder row per alarm offset.
 * DeleteAll and addnewItem report 0 on success and an error code otherwise.
 */
package com.quanonix.idevicecloud.androidpim;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.format.Time;

import com.quanonix.idevicecloud.Utility;
import com.quanonix.idevicecloud.common.Field;
import com.quanonix.idevicecloud.common.Item;
import com.quanonix.idevicecloud.common.Logger;
import com.quanonix.idevicecloud.common.RetCode;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public class G2Calendar extends CPim {
    private static final String TAG = "G2Calendar";
    /**
     * Provider calendar id used by every query, delete and insert here. It stays 1 until
     * GetCalendarID finds a calendar matching the account, and keeps its last value when no match
     * is found.
     */
    private int ncal_id = 1;

    public G2Calendar(Context context) {
        super(context);
    }

    /**
     * Returns the instance cached in m_pim if there is one, otherwise creates one for the given
     * context and caches it. The cast assumes m_pim holds a G2Calendar.
     */
    public G2Calendar getInstance(Context context) {
        if (m_pim != null) {
            return (G2Calendar) m_pim;
        } else {
            m_pim = new G2Calendar(context);
            return (G2Calendar) m_pim;
        }
    }

    @Override
    public int getCounts() {
        Cursor cur = null;
        int count = 0;
        try {
            // Counts every event row whose calendar_id equals ncal_id; a null cursor leaves the
            // count at 0.
            cur = cr.query(CalendarContract.Events.CONTENT_URI, null,
                    "calendar_id=?", new String[]{String.valueOf(ncal_id)},
                    null);
            if (cur != null) {
                count = cur.getCount();
                cur.close();
            }
        } catch (Exception e) {

            // Any query failure is logged and reported as a count of 0, after closing the cursor
            // if it was opened.
            Logger.e(TAG, "Event Counts Exception.", e);
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
            count = 0;
        }
        Logger.i("[calendar query]", String.format("calendar count:%d", count));
        return count;
    }

    @Override
    public int DeleteAll() {
        Cursor cur = null;
        int nRet = 0;
        try {
            // Walks the events of calendar ncal_id one at a time. For each, it deletes the event's
            // reminders when hasAlarm is "1", then deletes the event itself through its row URI.
            cur = cr.query(CalendarContract.Events.CONTENT_URI, null,
                    "calendar_id=?", new String[]{String.valueOf(ncal_id)},
                    null);
            int count = cur.getCount();
            if (count > 0) {
                cur.moveToFirst();
                do {
                    String eventID = cur.getString(cur.getColumnIndex("_id"));
                    String hasAlarm = cur.getString(cur.getColumnIndex("hasAlarm"));
                    if (hasAlarm != null) {
                        if ("1".equals(hasAlarm))
                            cr.delete(CalendarContract.Reminders.CONTENT_URI, "event_id=" + eventID,
                                    null);
                    }

                    Uri uriEvent = Uri.withAppendedPath(CalendarContract.Events.CONTENT_URI, eventID);
                    cr.delete(uriEvent, null, null);
                } while (cur.moveToNext());
            }
            cur.close();
        } catch (Exception e) {
            Logger.e(TAG, "DeleteAllEvents Exception.", e);
            // Any failure, including one partway through the loop, returns 1, and events already
            // deleted stay deleted.
            nRet = 1;
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }
        return nRet;
    }

    @Override
    public int addnewItem(Item objItem, boolean bLast) {
        try {
            int nRet = 0;
            // Items whose field 1 does not mark an event are rejected before any field is read.
            boolean bs = IsEvent(objItem);
            if (!bs)
                return RetCode.PIMError.DERR_DATATYPE;
            ContentValues values = new ContentValues();
            Time dtStart = null;
            Time dtEnd = null;
            int nRecurCount = 0;
            String sRecurUtil = null;
            boolean bHasAlarms = false;
            List<Long> mReminder = new ArrayList<Long>();

            // The GMT-prefixed zone from field 218, or null, is used to parse both the start and
            // the end time.
            String strTZone = getTimeZonefromFld(objItem);
            Enumeration<Integer> enmkeys = objItem.m_objFieldArray.keys();
            while (enmkeys.hasMoreElements()) {

                Integer nfldID = enmkeys.nextElement();
                ArrayList<Field> fldArrVal = objItem.m_objFieldArray.get(nfldID);
                Field fld = new Field();
                // Only the first value of each field is used. An empty list rejects the whole item
                // with DERR_WRITEDATA before anything is inserted.
                if (fldArrVal.size() > 0) {
                    fld = fldArrVal.get(0);
                } else {
                    Logger.w(TAG, "ITEM NO DATA ,FIELDID :" + nfldID);
                    return RetCode.PIMError.DERR_WRITEDATA;
                }

                // Field 1 was already checked by IsEvent, and field 103 below is skipped as well.
                if (nfldID == 1) {
                    continue;
                } else if (nfldID == 11 || nfldID == 16) {
                    // Fields 11 and 16 both fill the title, so when both are present the one
                    // enumerated last wins. CRLF line breaks become LF here, and likewise for
                    // location and description.
                    values.put("title", fld.m_strBuffer.replace("\r\n", "\n"));
                } else if (nfldID == 13) {
                    values.put("eventLocation", fld.m_strBuffer.replace("\r\n", "\n"));
                } else if (nfldID == 12) {
                    values.put("description", fld.m_strBuffer.replace("\r\n", "\n"));
                } else if (nfldID == 101) {
                    // start time
                    String strdtime = fld.m_strBuffer;
                    // A start time that cannot be parsed aborts the whole item before any insert.
                    dtStart = String2Time(strdtime, strTZone);
                    if (dtStart == null) {
                        return RetCode.PIMError.DERR_WRITEDATA;
                    }
                    values.put("dtstart", dtStart.toMillis(false));
                    // The stored timezone is the device's default zone, independent of the zone
                    // read from field 218.
                    values.put("eventTimezone", TimeZone.getDefault().getID());
                } else if (nfldID == 102) {
                    // end time
                    String strdtime = fld.m_strBuffer;
                    dtEnd = String2Time(strdtime, strTZone);
                    if (dtEnd == null) {
                        return RetCode.PIMError.DERR_WRITEDATA;
                    }
                    values.put("dtend", dtEnd.toMillis(false));

                } else if (nfldID == 204) {
                    // duration in minutes
                    int nduration = fld.GetInt();
                    if (nduration == 0)
                        continue;

                    // Minutes become an ISO 8601 duration in seconds, so 90 minutes gives
                    // "P5400S". A zero duration leaves the column unset.
                    String data = Integer.toString(nduration * 60);
                    String strValue = "P" + data + "S";
                    values.put("duration", strValue);

                } else if (nfldID == 221) {
                    values.put("availability", fld.GetInt());
                } else if (nfldID == 205) {
                    values.put("allDay", fld.GetInt());
                } else if (nfldID == 208) {
                    // The recurrence count and the until value (field 104) are held until the loop
                    // ends and then passed to getRecurrenceRule.
                    nRecurCount = fld.GetInt();
                } else if (nfldID == 103) {
                    continue;

                } else if (nfldID == 104) {
                    sRecurUtil = fld.m_strBuffer;
                } else if (nfldID == 105) {
                    // comma separated alarm offsets in seconds
                    bHasAlarms = true;
                    values.put("hasAlarm", 1);
                    String strAlarms = fld.GetStringData();
                    // Each offset is divided by 60 with integer division and made positive, so
                    // "-900,-300" gives reminders of 15 and 5 minutes. A non-numeric entry throws,
                    // and the item returns 1 before anything is inserted.
                    String[] reminderTime = strAlarms.split(",");
                    for (int i = 0; i < reminderTime.length; i++) {
                        Logger.d(TAG, "addnewItem, mReminder= " + Math.abs(Long.parseLong(reminderTime[i]) / 60));
                        mReminder.add(Math.abs(Long.parseLong(reminderTime[i]) / 60));
                    }
                }
            }
            // Runs after the loop so the rule sees the final start time, count and until value. An
            // empty rule leaves rrule unset.
            String strData = getRecurrenceRule(objItem, dtStart, nRecurCount, sRecurUtil);
            if (strData != null && strData.length() > 0)
                values.put("rrule", strData);

            // A missing end, an end of -1 or an end before the start is replaced by the start,
            // giving a zero-length event. For example, a start of 10:00 with an end of 09:00
            // stores dtend as 10:00.
            if (dtStart != null
                    && (dtEnd == null || dtEnd.toMillis(false) == -1 || dtStart.toMillis(false) > dtEnd.toMillis(false))) {
                dtEnd = dtStart;
                values.put("dtend", dtEnd.toMillis(false));
            }

            values.put("calendar_id", ncal_id);

            values.put("hasExtendedProperties", 0);

            // The event is inserted only after every field has passed. A null URI means the
            // provider refused the row, and the item is then rejected without reminders.
            Uri eventUri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
            Logger.i(TAG, values.toString());
            if (eventUri == null) {
                Logger.e(TAG, "INSERT EVENT FAILED!");
                return RetCode.PIMError.DERR_WRITEDATA;
            } else {
                // The event URI is recorded in WrittenUri before any reminder is written, so it
                // stays recorded even if a reminder insert fails.
                WrittenUri.add(eventUri);
                if (bHasAlarms) {
                    values.clear();
                    // The same ContentValues is reused: it is cleared once, then event_id stays
                    // fixed while minutes is overwritten for each reminder.
                    values.put("event_id", eventUri.getLastPathSegment());
                    if (!mReminder.isEmpty()) {
                        Iterator<Long> itReminder = mReminder.iterator();
                        long reminder;
                        while (itReminder.hasNext()) {
                            // For example, an offset of 864000 seconds gives 14400 minutes, which
                            // the check below cuts to 10080.
                            reminder = itReminder.next();
                            // limit reminders to one week
                            if (reminder > 10080)
                                reminder = 10080;
                            if (reminder != -1) {
                                values.put("minutes", reminder);
                                Uri reminderUri = cr.insert(CalendarContract.Reminders.CONTENT_URI, values);
                                Logger.i(TAG, values.toString());
                                if (reminderUri != null)
                                    WrittenUri.add(reminderUri);
                                else {
                                    Logger.w(TAG,
                                            "INSERT Event  Reminder failed ,Event id :" + eventUri.getLastPathSegment());
                                    // A failed reminder marks the item DERR_WRITEDATA but leaves
                                    // the event and any earlier reminders in place. The loop then
                                    // tries the next one.
                                    nRet = RetCode.PIMError.DERR_WRITEDATA;
                                }
                            }
                        }
                    }
                }
            }

            return nRet;
        } catch (Exception e) {
            Logger.e(TAG, "addNewOneEvent Exception" + e.getMessage());
            e.printStackTrace();
            // Any exception, such as a bad number in a field, returns 1, and rows inserted before
            // the exception remain.
            return 1;
        }
    }

    /**
     * Returns false when field 1 is missing or its first value is nonzero, and true when that
     * value is 0 or the field's list is empty. On an exception the result stays as last set.
     */
    public static boolean IsEvent(Item objItem) {
        boolean bs = true;
        try {
            bs = objItem.m_objFieldArray.containsKey(1);

            if (bs) {
                ArrayList<Field> fldArray = objItem.m_objFieldArray.get(1);
                if (fldArray.size() > 0) {
                    Field fld = fldArray.get(0);
                    if (fld.GetInt() == 0)
                        bs = true;
                    else
                        bs = false;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(TAG, "isEvent exception" + e.getMessage());
        }
        return bs;
    }

    /**
     * Reads the first value of field 218 and prefixes "GMT" unless it already starts with it, so
     * "+08:00" becomes "GMT+08:00". Returns null when the field is absent or empty, or when
     * reading fails.
     */
    public static String getTimeZonefromFld(Item objItem) {

        String strTZ = null;
        try {

            boolean bs = objItem.m_objFieldArray.containsKey(218);
            if (bs) {
                ArrayList<Field> fldArray = objItem.m_objFieldArray.get(218);
                if (fldArray.size() > 0) {
                    Field fld = fldArray.get(0);
                    strTZ = fld.m_strBuffer;
                    if (!strTZ.regionMatches(0, "GMT", 0, "GMT".length())) {
                        strTZ = "GMT" + strTZ;
                    }
                }
            }

        } catch (Exception e) {
            Logger.d(TAG, "Cannot getTimefromFld", e);
            strTZ = null;
        }
        return strTZ;
    }

    /**
     * Turns a Time weekday index, 0 being Sunday, into a single-bit mask, 1 shifted left by the
     * index; for example 3 gives 8. Any other index logs a warning and returns 0.
     */
    public static int WeekDay2GenerialWeekDay(int nWeekDay) {
        int nGWeekDay = 0;
        switch (nWeekDay) {
            case 0:
                nGWeekDay = 1;
                break;
            case 1:
                nGWeekDay = 2;
                break;
            case 2:
                nGWeekDay = 4;
                break;
            case 3:
                nGWeekDay = 8;
                break;
            case 4:
                nGWeekDay = 16;
                break;
            case 5:
                nGWeekDay = 32;
                break;
            case 6:
                nGWeekDay = 64;
                break;
            default:
                Logger.w(TAG, "bad day of week: " + nWeekDay);
                break;
        }
        return nGWeekDay;
    }

    /**
     * Fills evtRecur from the recurrence field fld, whose int value is the type (1 daily, 2
     * weekly, 3 monthly, 4 yearly). Its properties carry the instance, day of month, month, week
     * mask and interval. Returns false for type 0 or on any exception, which makes
     * getRecurrenceRule return an empty rule.
     */
    public static boolean populateEventRecurrence(Field fld, EventRecurrence evtRecur, int nRecurCount,
                                                  String sRecurUtil) {
        try {
            boolean bs = true;
            Field proFld;
            int nInstance = 0, nDayOfMonth = 0, nMonthOfYear = 0, nWeekMask = 0;
            int nRecurtype = fld.GetInt();
            if (nRecurtype == 0) {
                Logger.w(TAG, "populateEventRecurrence,no recurrence type !");
                return false;
            }
            int nCount = fld.m_property.size();
            for (int i = 0; i < nCount; i++) {
                proFld = fld.m_property.get(i);
                if (proFld.m_nID == 216)
                    nInstance = proFld.GetInt();
                else if (proFld.m_nID == 209)
                    nDayOfMonth = proFld.GetInt();
                else if (proFld.m_nID == 210)
                    nMonthOfYear = proFld.GetInt();
                else if (proFld.m_nID == 223)
                    continue;
                else if (proFld.m_nID == 212)
                    nWeekMask = proFld.GetInt();
                else if (proFld.m_nID == 213)
                    evtRecur.interval = proFld.GetInt();
            }
            // A zero count leaves evtRecur.count unset, while the until value is copied even when
            // it is null.
            if (nRecurCount != 0)
                evtRecur.count = nRecurCount;
            evtRecur.until = sRecurUtil;
            // startDate is normalized so that weekDay, monthDay and month, used below as
            // fallbacks, agree with its time.
            evtRecur.startDate.normalize(true);
            evtRecur.wkst = EventRecurrence.SU;
            // byday values: 65536 (Sunday) up to 4194304 (Saturday)
            if (nRecurtype == 1) {
                evtRecur.freq = EventRecurrence.DAILY;
                if (nWeekMask > 0) {
                    int count = 0;
                    evtRecur.bydayNum = new int[7];
                    evtRecur.byday = new int[7];
                    Logger.i(TAG, "nWeekMask:" + nWeekMask);

                    // Each set mask bit adds one byday entry in Sunday-to-Saturday order with
                    // bydayNum 0, packed from index 0, and bydayCount records how many. For
                    // example, mask 42 (bits 2, 8 and 32) gives Monday, Wednesday and Friday.
                    if ((nWeekMask & 1) == 1) {
                        evtRecur.bydayNum[count] = 0;
                        evtRecur.byday[count] = 65536;
                        count++;
                    }

                    if ((nWeekMask & 2) == 2) {
                        evtRecur.bydayNum[count] = 0;
                        evtRecur.byday[count] = 131072;
                        count++;
                    }
                    if ((nWeekMask & 4) == 4) {
                        evtRecur.bydayNum[count] = 0;
                        evtRecur.byday[count] = 262144;
                        count++;
                    }
                    if ((nWeekMask & 8) == 8) {
                        evtRecur.bydayNum[count] = 0;
                        evtRecur.byday[count] = 524288;
                        count++;
                    }

                    if ((nWeekMask & 16) == 16) {
                        evtRecur.bydayNum[count] = 0;
                        evtRecur.byday[count] = 1048576;
                        count++;
                    }

                    if ((nWeekMask & 32) == 32) {
                        evtRecur.bydayNum[count] = 0;
                        evtRecur.byday[count] = 2097152;
                        count++;
                    }
                    if ((nWeekMask & 64) == 64) {
                        evtRecur.bydayNum[count] = 0;
                        evtRecur.byday[count] = 4194304;
                        count++;
                    }
                    evtRecur.bydayCount = count;
                }
            } else if (nRecurtype == 2) {

                evtRecur.freq = EventRecurrence.WEEKLY;
                int count = 0;
                evtRecur.bydayNum = new int[7];
                evtRecur.byday = new int[7];
                // A weekly rule with no mask falls back to the start date's weekday, so a Tuesday
                // start (weekDay 2) gives mask 4.
                if (nWeekMask == 0)
                    nWeekMask = WeekDay2GenerialWeekDay(evtRecur.startDate.weekDay);
                Logger.i(TAG, "nWeekMask:" + nWeekMask);
                if ((nWeekMask & 1) == 1) {
                    evtRecur.bydayNum[count] = 0;
                    evtRecur.byday[count] = 65536;
                    count++;
                }

                if ((nWeekMask & 2) == 2) {
                    evtRecur.bydayNum[count] = 0;
                    evtRecur.byday[count] = 131072;
                    count++;
                }
                if ((nWeekMask & 4) == 4) {
                    evtRecur.bydayNum[count] = 0;
                    evtRecur.byday[count] = 262144;
                    count++;
                }
                if ((nWeekMask & 8) == 8) {
                    evtRecur.bydayNum[count] = 0;
                    evtRecur.byday[count] = 524288;
                    count++;
                }

                if ((nWeekMask & 16) == 16) {
                    evtRecur.bydayNum[count] = 0;
                    evtRecur.byday[count] = 1048576;
                    count++;
                }

                if ((nWeekMask & 32) == 32) {
                    evtRecur.bydayNum[count] = 0;
                    evtRecur.byday[count] = 2097152;
                    count++;
                }
                if ((nWeekMask & 64) == 64) {
                    evtRecur.bydayNum[count] = 0;
                    evtRecur.byday[count] = 4194304;
                    count++;
                }
                evtRecur.bydayCount = count;
                Logger.i(TAG, "count:" + count);
            } else if (nRecurtype == 3) {
                evtRecur.freq = EventRecurrence.MONTHLY;
                if (nDayOfMonth == 0)
                    nDayOfMonth = evtRecur.startDate.monthDay;
                // Instance 0 repeats on a fixed day of the month. Instance 1 repeats on the
                // start's weekday in the week of the month that holds nDayOfMonth.
                if (nInstance == 0) {
                    evtRecur.bymonthdayCount = 1;
                    evtRecur.bymonthday = new int[1];
                    evtRecur.bymonthday[0] = nDayOfMonth;
                } else if (nInstance == 1) {
                    evtRecur.bydayNum = new int[7];
                    evtRecur.byday = new int[7];
                    // The week number is the day divided by 7 and rounded up, so day 15 gives 3
                    // and day 14 gives 2.
                    if (nDayOfMonth % 7 == 0)
                        evtRecur.bydayNum[0] = nDayOfMonth / 7;
                    else
                        evtRecur.bydayNum[0] = nDayOfMonth / 7 + 1;
                    evtRecur.byday[0] = EventRecurrence.timeDay2Day(evtRecur.startDate.weekDay);
                    evtRecur.bydayCount = 1;
                }
            } else if (nRecurtype == 4) {
                evtRecur.freq = EventRecurrence.YEARLY;
                if (nDayOfMonth == 0)
                    nDayOfMonth = evtRecur.startDate.monthDay;
                // The month falls back to the start month plus one, since Time.month counts from
                // 0.
                if (nMonthOfYear == 0)
                    nMonthOfYear = evtRecur.startDate.month + 1;
                if (nInstance == 0) {
                    evtRecur.bymonthdayCount = 1;
                    evtRecur.bymonthday = new int[1];
                    evtRecur.bymonthday[0] = nDayOfMonth;

                    evtRecur.bymonthCount = 1;
                    evtRecur.bymonth = new int[1];
                    evtRecur.bymonth[0] = nMonthOfYear;
                } else if (nInstance == 1) {
                    // Yearly instance 1 repeats on the start's weekday in the computed week of
                    // month nMonthOfYear, using one-element arrays.
                    evtRecur.bymonthCount = 1;
                    evtRecur.bymonth = new int[1];
                    evtRecur.bymonth[0] = nMonthOfYear;
                    evtRecur.bydayCount = 1;
                    evtRecur.byday = new int[1];
                    evtRecur.byday[0] = EventRecurrence.timeDay2Day(evtRecur.startDate.weekDay);
                    evtRecur.bydayNum = new int[1];
                    if (nDayOfMonth % 7 == 0)
                        evtRecur.bydayNum[0] = nDayOfMonth / 7;
                    else
                        evtRecur.bydayNum[0] = nDayOfMonth / 7 + 1;
                }
            }
            if (evtRecur.interval == 1)
                evtRecur.interval = 0;
            return bs;
        } catch (Exception e) {
            Logger.e(TAG, "populateEventRecurrence(),Exception");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Builds the rule only when field 211 exists and has a value. The start time is copied,
     * shifted by TimeZoneOffset of its zone and set as the rule's start, and the string form of
     * the filled EventRecurrence is returned. Returns an empty string when there is no rule, when
     * population fails or when any exception occurs.
     */
    public static String getRecurrenceRule(Item objItem, Time dtStart, int nRecurCount, String sRecurUtil) {
        String strValue = "";
        try {
            boolean bRecur = objItem.m_objFieldArray.containsKey(211);
            if (bRecur) {
                ArrayList<Field> fldarr = objItem.m_objFieldArray.get(211);
                Field reurFld = new Field();
                if (fldarr.size() > 0) {
                    reurFld = fldarr.get(0);
                    EventRecurrence evtRecur = new EventRecurrence();
                    Time st = new Time(dtStart);
                    st.set(st.toMillis(false) + TimeZoneOffset(st.timezone));
                    evtRecur.setStartDate(st);
                    if (populateEventRecurrence(reurFld, evtRecur, nRecurCount, sRecurUtil)) {
                        strValue = evtRecur.toString();
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "getRecurrenceRule(),Exception");
            e.printStackTrace();
        }
        return strValue;
    }

    /**
     * Minutes from the reminder time to the start, truncated. A reminder 30 minutes before the
     * start gives 30, and one after the start gives a negative value.
     */
    public static long computeReminderTime(Time dtStart, Time dtReminder) {
        return (dtStart.toMillis(false) - dtReminder.toMillis(false)) / 1000 / 60;
    }

    /**
     * Builds a duration in seconds from end minus start, so a one-hour span gives "P3600S" and an
     * end of -1 gives "P0S".
     */
    private String computeDuration(Time dtstart, Time dtEnd) {
        long durationSeconds;
        if (dtEnd.toMillis(false) == -1) {
            durationSeconds = (dtstart.toMillis(false) - dtstart.toMillis(false)) / 1000;
        } else {
            durationSeconds = (dtEnd.toMillis(false) - dtstart.toMillis(false)) / 1000;
        }
        return "P" + durationSeconds + "S";
    }

    @Override
    public void SetAccount(String sType, String sName) {
        super.SetAccount(sType, sName);
        GetCalendarID();
    }

    /**
     * Scans the calendars marked selected=1 and takes the id of the first whose sync account type
     * and name match sAccountType and sAccountName, compared with Utility.stringEquals. With no
     * match, ncal_id is unchanged.
     */
    private void GetCalendarID() {
        String[] projection = new String[]{
                "_id",
                "_sync_account",
                "_sync_account_type"
        };
        String selection = "selected=1";
        try {
            Cursor managedCursor = cr.query(CalendarContract.Calendars.CONTENT_URI,
                    projection,
                    selection,
                    null,
                    null);

            if (managedCursor != null && managedCursor.moveToFirst()) {
                String calsyncaccount;
                String calsyncaccounttype;
                String calId;
                int nameCol = managedCursor.getColumnIndex(
                        "_sync_account");
                int typeCol = managedCursor.getColumnIndex(
                        "_sync_account_type");
                int idCol = managedCursor.getColumnIndex(
                        "_id");
                Logger.i(TAG, "Listing Selected Calendars Only");
                do {
                    calsyncaccount = managedCursor.getString(nameCol);
                    calsyncaccounttype = managedCursor.getString(typeCol);
                    calId = managedCursor.getString(idCol);

                    if (Utility.stringEquals(sAccountType, calsyncaccounttype)
                            && Utility.stringEquals(sAccountName, calsyncaccount)) {
                        // The provider's _id is parsed as an int, and the first match ends the
                        // scan.
                        ncal_id = Integer.parseInt(calId);
                        break;
                    }
                } while (managedCursor.moveToNext());
            } else {
                Logger.i(TAG, "No Calendars");
            }
            if (managedCursor != null)
                managedCursor.close();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
}
