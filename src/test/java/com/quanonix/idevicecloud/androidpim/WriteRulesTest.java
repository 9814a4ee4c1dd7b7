/*
 * Tests, under Robolectric, the rules that the calendar and contact write jobs depend on.
 * G2Calendar.getRecurrenceRule builds recurrence text from an Item's recurrence field, and
 * CPim.String2Time parses time strings in a given zone. CalendarDB and PhoneBookDB read a backup,
 * and the Wi-Fi and alarm plist parsers must reject input in the wrong format. The helpers
 * property and rule build the Item that the recurrence test needs. Fixture databases come from
 * WriteJobsTest.calendarDb and WriteJobsTest.sqlite. The zone test changes the JVM default zone
 * and restores it in finally, so later tests parse in the original zone.
 */
package com.quanonix.idevicecloud.androidpim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.text.format.Time;

import com.quanonix.idevicecloud.common.Field;
import com.quanonix.idevicecloud.common.Item;
import com.quanonix.idevicecloud.pim.CalendarDB;
import com.quanonix.idevicecloud.pim.PhoneBookDB;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.TimeZone;

/** The rules the write jobs rest on: recurrence text, dates and zones, and refused input. */
@RunWith(RobolectricTestRunner.class)
public class WriteRulesTest {
    /**
     * JUnit creates a new temporary directory for each test and deletes it afterwards, so the
     * SQLite and plist fixtures never carry over from one test to the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Wraps a single integer under an id; it builds both the recurrence field and the
     * sub-properties nested under it.
     */
    private static Field property(int id, int value) {
        Field field = new Field();
        field.SetInt(id, value);
        return field;
    }

    /**
     * Field 211 carries the frequency type, and each extra property is nested beneath it. Count
     * and until are passed straight through, and a fixed 09:00 UTC start supplies the day and
     * month that the monthly and yearly rules fall back on.
     */
    private static String rule(int type, int count, String until, Field... properties) {
        Field recurrence = property(211, type);
        for (Field p : properties) {
            recurrence.AddProperty(p);
        }
        Item item = new Item();
        item.AddField(recurrence);
        Time start = new Time("UTC");
        start.set(0, 0, 9, 15, 0, 2015); // Thursday 15 January 2015
        return G2Calendar.getRecurrenceRule(item, start, count, until);
    }

    @Test
    public void recurrenceRules() {
        // Type 1 is daily, and a non-zero count of 5 appears as COUNT=5 in the rule text.
        assertEquals("FREQ=DAILY;COUNT=5;WKST=SU", rule(1, 5, null));
        // Type 2 is weekly, property 213 = 2 becomes INTERVAL=2, and the day mask 2|8 = 10 in
        // property 212 yields BYDAY=MO,WE.
        assertEquals("FREQ=WEEKLY;INTERVAL=2;WKST=SU;BYDAY=MO,WE", rule(2, 0, null, property(213, 2), property(212, 2 | 8)));
        // The until text appears verbatim, and BYMONTHDAY=15 is taken from the start date because
        // no day is given.
        assertEquals("FREQ=MONTHLY;UNTIL=20150601T000000Z;WKST=SU;BYMONTHDAY=15", rule(3, 0, "20150601T000000Z"));
        // the third Thursday of each month
        assertEquals("FREQ=MONTHLY;WKST=SU;BYDAY=3TH", rule(3, 0, null, property(216, 1)));
        // Type 4 takes both the day (15) and the month (0 in Time, written as 1) from the start
        // date.
        assertEquals("FREQ=YEARLY;WKST=SU;BYMONTHDAY=15;BYMONTH=1", rule(4, 0, null));
        // Type 0 produces no rule at all, as an empty string rather than null.
        assertEquals("", rule(0, 0, null));
    }

    @Test
    public void timesParseInTheirZone() throws Exception {
        CPim pim = new G2Calendar(RuntimeEnvironment.getApplication());
        // A string of digits with a null zone is read as epoch milliseconds; 1425565800000 is
        // 14:30 UTC on 5 March 2015.
        assertEquals(1425565800000L, pim.String2Time("1425565800000", null).toMillis(false));
        assertEquals(1425565800000L, pim.String2Time("20150305T143000", "UTC").toMillis(false));
        // In New York on 5 March 2015, daylight time had not yet begun, so 09:30 at UTC−5 is the
        // same instant as 14:30 UTC.
        assertEquals(1425565800000L, pim.String2Time("20150305 093000", "America/New_York").toMillis(false));
        // A date with no time part is read as midnight in the given zone: 1425513600000 is 00:00
        // UTC on 5 March 2015.
        assertEquals(1425513600000L, pim.String2Time("20150305", "UTC").toMillis(false));
        TimeZone saved = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
            // With a null zone, the time is read in the default zone. Berlin is at UTC+1 in March,
            // so 14:30 local is 13:30 UTC, exactly 3600000 ms before the UTC value above.
            assertEquals(1425562200000L, pim.String2Time("20150305 143000", null).toMillis(false));
            // an event's start and its recurrence end read from the backup are UTC time, whatever the phone's zone
            File calendar = new File(folder.newFolder(), "Calendar.sqlitedb");
            WriteJobsTest.calendarDb(calendar.getParentFile());
            // Sets the same end date on every Recurrence row, so the first record's recurrence end
            // is known.
            WriteJobsTest.sqlite(calendar, "UPDATE Recurrence SET end_date = ?", new Object[] {446979600});
            CalendarDB calendarDb = new CalendarDB(calendar.getPath());
            assertTrue(calendarDb.Init());
            // Field 101 holds the start in the space-separated form with no zone suffix. If it
            // were read in Berlin, the hour would be off by one.
            assertEquals("20150105 090000", calendarDb.recordItem.get(0).m_objFieldArray.get(101).get(0).m_strBuffer);
            // Field 104 holds the recurrence end in the T…Z form, so its UTC meaning is stated in
            // the text itself.
            assertEquals("20150302T090000Z", calendarDb.recordItem.get(0).m_objFieldArray.get(104).get(0).m_strBuffer);
        } finally {
            // Restoring the default matters because the JVM default zone is shared by every later
            // test in the same process.
            TimeZone.setDefault(saved);
        }
        // One hour expressed in milliseconds.
        assertEquals(3600000L, CPim.TimeZoneOffset("Europe/Berlin"));
    }

    @Test
    public void readersRefuseForeignFiles() throws Exception {
        // an address book without the columns of iOS's ABPerson
        String notAddressBook = WriteJobsTest.sqlite(new File(folder.getRoot(), "AddressBook.sqlitedb"),
                "CREATE TABLE ABPerson (ROWID INTEGER PRIMARY KEY, First)");
        // Init(false) returns false when the ABPerson table exists but lacks the expected iOS
        // columns.
        assertFalse(new PhoneBookDB(notAddressBook).Init(false));
        // A path with no file behind it is also refused with false rather than an exception.
        assertFalse(new PhoneBookDB(new File(folder.getRoot(), "missing.sqlitedb").getPath()).Init(false));

        // events of calendars outside the iCloud store are not read
        File calendar = new File(folder.newFolder(), "Calendar.sqlitedb");
        WriteJobsTest.calendarDb(calendar.getParentFile());
        // Renaming the store to "Local" moves its calendars outside the iCloud store. Init still
        // succeeds, but it reads no records.
        WriteJobsTest.sqlite(calendar, "UPDATE Store SET name = ?", new Object[] {"Local"});
        CalendarDB calendarDb = new CalendarDB(calendar.getPath());
        assertTrue(calendarDb.Init());
        assertEquals(0, calendarDb.recordItem.size());

        // The file has the Wi-Fi plist's name but holds plain text, so only its content can cause
        // the rejection.
        File text = folder.newFile("com.apple.wifi.plist");
        try (FileWriter writer = new FileWriter(text)) {
            writer.write("not a property list");
        }
        try {
            // fail throws an AssertionError, which is not an Exception, so the empty catch only
            // absorbs a rejection by the parser.
            WifiSetting.parseWiFiFromPList(text.getPath());
            fail("a text file is not a Wi-Fi list");
        } catch (Exception expected) {
        }
        try {
            AlarmSetting.parseAlarmFromPList(text.getPath());
            fail("a text file is not an alarm list");
        } catch (Exception expected) {
        }
    }
}
