/*
 * Tests each content writer on its own, without the service. A test builds an input file in a
 * temporary folder and reads it with a pim reader (PhoneBookDB, SmsMmsDb, BookMarkDB or
 * CalendarDB) or with a plist parser. It passes each record to the matching writer, then queries
 * the Android providers for the rows written. Backup databases come from sqlite, which runs SQL
 * text with bound values; plists come from dd-plist, and web records are JSON lines. rows turns
 * query results into comparable "column=value" texts.
 */
package com.quanonix.idevicecloud.androidpim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.Telephony;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.quanonix.idevicecloud.common.Item;
import com.quanonix.idevicecloud.pim.BookMarkDB;
import com.quanonix.idevicecloud.pim.CalendarDB;
import com.quanonix.idevicecloud.pim.PhoneBookDB;
import com.quanonix.idevicecloud.pim.SmsMmsDb;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import phone.SystemProvider;

/**
 * Each write job from its input file to what the phone holds, reader to writer as the service
 * joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class WriteJobsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = context.getContentResolver();

    @Before
    public void setUp() {
        // Runs before each test so that the content providers and services the writers use are
        // present.
        SystemProvider.install();
    }

    /** Makes a sqlite file from statements; each statement's values follow it as an Object[]. */
    static String sqlite(File file, Object... statements) {
        // Statements run in the given order against the file, which is created if absent. A String
        // followed by an Object[] runs with those bind values, and ++i skips the array. E.g.
        // ("CREATE…", "INSERT … (?, ?)", new Object[] {1, "x"}) runs the create bare and the
        // insert with 1 and "x". Any other element type fails the String cast.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (int i = 0; i < statements.length; i++) {
            if (i + 1 < statements.length && statements[i + 1] instanceof Object[]) {
                db.execSQL((String) statements[i], (Object[]) statements[++i]);
            } else {
                db.execSQL((String) statements[i]);
            }
        }
        db.close();
        return file.getPath();
    }

    /** Each row as "column=value" texts, in column order. */
    private List<String> rows(Uri uri, String selection, String... columns) {
        List<String> rows = new ArrayList<String>();
        // Ordering by _id gives rows in insertion order; a null value appends as the text "null",
        // as in "status=null".
        try (Cursor c = cr.query(uri, columns, selection, null, "_id")) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < columns.length; i++) {
                    row.append(i > 0 ? " " : "").append(columns[i]).append('=').append(c.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    static String addressBook(File dir) {
        // Two ABPerson rows and four ABMultiValue rows tied to them through record_id. The label
        // column points at ABMultiValueLabel by rowid, so the label with rowid 1 serves both
        // numbers, and the email has no label.
        return sqlite(new File(dir, "AddressBook.sqlitedb"),
                "CREATE TABLE ABPerson (ROWID INTEGER PRIMARY KEY, First, Last, Middle, Organization, Department,"
                        + " Note, Birthday, JobTitle, Nickname, Prefix, Suffix, DisplayName)",
                "CREATE TABLE ABMultiValue (UID INTEGER PRIMARY KEY, record_id INTEGER, property INTEGER, label INTEGER, value TEXT)",
                "CREATE TABLE ABMultiValueLabel (value)",
                "CREATE TABLE ABMultiValueEntry (parent_id INTEGER, key INTEGER, value TEXT)",
                "CREATE TABLE ABMultiValueEntryKey (value)",
                "INSERT INTO ABPerson (ROWID, First, Last, Organization, JobTitle) VALUES (?, ?, ?, ?, ?)",
                new Object[] {1, "John", "Appleseed", "Acme", "Engineer"},
                "INSERT INTO ABPerson (ROWID, First, Last) VALUES (?, ?, ?)", new Object[] {2, "Jane", "Doe"},
                "INSERT INTO ABMultiValueLabel (rowid, value) VALUES (?, ?)", new Object[] {1, "_$!<Mobile>!$_"},
                "INSERT INTO ABMultiValue (record_id, property, label, value) VALUES (?, ?, ?, ?)",
                new Object[] {1, 3, 1, "+1 555 0100"},
                "INSERT INTO ABMultiValue (record_id, property, label, value) VALUES (?, ?, ?, ?)",
                new Object[] {2, 3, 1, "+1 555 0199"},
                "INSERT INTO ABMultiValue (record_id, property, label, value) VALUES (?, ?, ?, ?)",
                new Object[] {2, 4, null, "jane@example.com"},
                "INSERT INTO ABMultiValue (record_id, property, label, value) VALUES (?, ?, ?, ?)",
                new Object[] {1, 23, 6, "Mary"});
    }

    @Test
    public void contactsFromAddressBook() {
        PhoneBookDB db = new PhoneBookDB(addressBook(folder.getRoot()));
        // Init leaves the reader on the first record, hence the do-while: each record is read
        // before MoveNext is asked for the next.
        assertTrue(db.Init(true));
        G2Phonebook writer = new G2Phonebook(context);
        do {
            Item item = new Item();
            // Each record's text goes into field 10000 of a fresh Item, which is the form the
            // writer takes.
            item.AddFieldString(10000, db.ReadItem());
            writer.addNewItemFromAndroid(item, false);
        } while (db.MoveNext());
        // A closing call with no item and true follows the last record, before the rows are
        // checked.
        writer.addNewItemFromAndroid(null, true);
        db.UnInit();

        assertEquals(2, rows(ContactsContract.RawContacts.CONTENT_URI, null, "_id").size());
        // In ContactsContract, data2 2 is Phone.TYPE_MOBILE.
        assertEquals(List.of("data1=+1 555 0100 data2=2", "data1=+1 555 0199 data2=2"),
                rows(ContactsContract.Data.CONTENT_URI, "mimetype='vnd.android.cursor.item/phone_v2'", "data1", "data2"));
        // the company is the organization's data1, the job title its data4
        assertEquals(List.of("data1=Acme data4=Engineer"),
                rows(ContactsContract.Data.CONTENT_URI, "mimetype='vnd.android.cursor.item/organization'", "data1", "data4"));
        // an unlabelled email with no labelled one, and a relation in a backup without a photo database
        assertEquals(List.of("data1=jane@example.com data2=3"),
                rows(ContactsContract.Data.CONTENT_URI, "mimetype='vnd.android.cursor.item/email_v2'", "data1", "data2"));
        // In ContactsContract, data2 3 on the email row above is Email.TYPE_OTHER, and data2 8
        // here is Relation.TYPE_MOTHER.
        assertEquals(List.of("data1=Mary data2=8"),
                rows(ContactsContract.Data.CONTENT_URI, "mimetype='vnd.android.cursor.item/relation'", "data1", "data2"));
    }

    @Test
    public void contactsFromWebLines() throws Exception {
        G2PhonebookWS writer = new G2PhonebookWS(context);
        // Each line is one contact as JSON; the first has no starred key.
        String[] lines = {
                "{\"contactId\":\"c1\",\"firstName\":\"Ann\",\"lastName\":\"Lee\",\"companyName\":\"Initech\","
                        + "\"phones\":[{\"label\":\"MOBILE\",\"field\":\"555-0101\"}]}",
                "{\"contactId\":\"c2\",\"firstName\":\"Bob\",\"starred\":true,\"emailAddresses\":[{\"label\":\"HOME\",\"field\":\"bob@example.com\"}]}"};
        for (String line : lines) {
            // The writer returns 0 for each contact and for the closing call with null and true.
            assertEquals(0, writer.addNewItemFromAndroid(new JSONObject(line), false));
        }
        assertEquals(0, writer.addNewItemFromAndroid(null, true));

        // In _id order, the contact without a starred key gets 0 and the one with true gets 1.
        assertEquals(List.of("starred=0", "starred=1"), rows(ContactsContract.RawContacts.CONTENT_URI, null, "starred"));
        assertEquals(List.of("data1=555-0101"),
                rows(ContactsContract.Data.CONTENT_URI, "mimetype='vnd.android.cursor.item/phone_v2'", "data1"));
        assertEquals(List.of("data1=bob@example.com"),
                rows(ContactsContract.Data.CONTENT_URI, "mimetype='vnd.android.cursor.item/email_v2'", "data1"));
    }

    @Test
    public void smsFromSmsDb() {
        // Dates are seconds counted from Unix time 978307200: 60 becomes (60 + 978307200) × 1000 =
        // 978307260000 ms. The third message, with cache_has_attachments 1, is not among the rows
        // expected.
        String path = sqlite(new File(folder.getRoot(), "sms.db"),
                "CREATE TABLE handle (ROWID INTEGER PRIMARY KEY, id)",
                "CREATE TABLE message (text, date, is_from_me, is_read, error, handle_id, is_empty, cache_has_attachments)",
                "INSERT INTO handle VALUES (?, ?)", new Object[] {1, "+15550100"},
                "INSERT INTO message VALUES (?, ?, ?, ?, ?, ?, 0, 0)", new Object[] {"Hello", 60, 0, 1, 0, 1},
                "INSERT INTO message VALUES (?, ?, ?, ?, ?, ?, 0, 0)", new Object[] {"Hi back", 120, 1, 1, 1, 1},
                "INSERT INTO message VALUES (?, ?, ?, ?, ?, ?, 0, 1)", new Object[] {"photo", 180, 0, 1, 0, 1});
        SmsMmsDb db = new SmsMmsDb(path);
        assertTrue(db.Init());
        G2Sms writer = new G2Sms(context);
        do {
            Item item = new Item();
            item.AddFieldString(10000, db.ReadItem());
            writer.addNewItemFromAndroid(item, false);
        } while (db.MoveNext());
        assertEquals(0, writer.addNewItemFromAndroid(null, true));
        db.UnInit();

        // is_from_me 0 gives type 1, Telephony's inbox type, and 1 gives type 2, the sent type.
        // Error 1 gives status 64, while error 0 leaves status unset. The address comes from the
        // handle row that handle_id points to.
        assertEquals(List.of("address=+15550100 body=Hello type=1 date=978307260000 status=null",
                        "address=+15550100 body=Hi back type=2 date=978307320000 status=64"),
                rows(Telephony.Sms.CONTENT_URI, null, "address", "body", "type", "date", "status"));
    }

    @Test
    public void bookmarksFromBookmarksDb() {
        // A root row with no parent, a Work folder under it, one bookmark in Work and one at the
        // top level. In the expected rows, type 1 becomes folder=1 and type 0 becomes folder=0.
        String path = sqlite(new File(folder.getRoot(), "Bookmarks.db"),
                "CREATE TABLE bookmarks (id INTEGER PRIMARY KEY, parent, type, title, url, icon BLOB, deleted)",
                "INSERT INTO bookmarks VALUES (?, NULL, 1, ?, NULL, NULL, 0)", new Object[] {0, "Root"},
                "INSERT INTO bookmarks VALUES (?, 0, 1, ?, NULL, NULL, 0)", new Object[] {1, "Work"},
                "INSERT INTO bookmarks VALUES (?, 1, 0, ?, ?, NULL, 0)", new Object[] {2, "Example", "http://example.com/"},
                "INSERT INTO bookmarks VALUES (?, 0, 0, ?, ?, NULL, 0)", new Object[] {3, "News", "http://news.example/"});
        BookMarkDB db = new BookMarkDB(path);
        assertTrue(db.Init());
        G2BookMark writer = new G2BookMark(context);
        // BookMarkDB gathers its records in recordList during Init. Each record is added with the
        // second argument true, and no closing call follows.
        for (String record : db.recordList) {
            Item item = new Item();
            item.AddFieldString(10000, record);
            writer.addNewItemFromAndroid(item, true);
        }
        db.UnInit();

        // beneath the browser's root folder (_id 1) as in the backup: Work and News at the top, Example in Work
        List<String> rows = rows(CPim.FDUri.getUri(2), null, "_id", "title", "url", "folder", "parent");
        // Four rows: the browser's own root, Bookmarks at _id 1, plus the three backup rows under
        // the backup root; that root row itself is not written.
        assertEquals(4, rows.size());
        assertEquals("_id=1 title=Bookmarks url=null folder=1 parent=null", rows.get(0));
        // The provider assigns ids, so Work's id is read back; substring(4) drops the leading
        // "_id=".
        String workId = rows(CPim.FDUri.getUri(2), "title='Work'", "_id").get(0).substring(4);
        assertTrue(rows.contains("_id=" + workId + " title=Work url=null folder=1 parent=1"));
        // The bookmark is matched by suffix because its own _id is not known.
        assertTrue(rows.stream().anyMatch(r -> r.endsWith(" title=Example url=http://example.com/ folder=0 parent=" + workId)));
        assertTrue(rows.stream().anyMatch(r -> r.endsWith(" title=News url=http://news.example/ folder=0 parent=1")));
    }

    static String calendarDb(File dir) {
        // Times are seconds counted from Unix time 978307200: 442141200 + 978307200 = 1420448400,
        // the expected dtstart of 1420448400000 ms, and the end falls 3600 s later. The Recurrence
        // and Alarm rows belong to item 1 through owner_id. The second item has no location,
        // recurrence or alarm.
        return sqlite(new File(dir, "Calendar.sqlitedb"),
                "CREATE TABLE Store (ROWID INTEGER PRIMARY KEY, name)",
                "CREATE TABLE Calendar (ROWID INTEGER PRIMARY KEY, store_id)",
                "CREATE TABLE CalendarItem (ROWID INTEGER PRIMARY KEY, summary, location_id, description, start_tz,"
                        + " start_date, end_date, has_recurrences, all_day, availability, calendar_id)",
                "CREATE TABLE Location (ROWID INTEGER PRIMARY KEY, title)",
                "CREATE TABLE Recurrence (owner_id, frequency, interval, count, end_date)",
                "CREATE TABLE Alarm (owner_id, trigger_interval INTEGER)",
                "INSERT INTO Store VALUES (?, ?)", new Object[] {1, "iCloud"},
                "INSERT INTO Calendar VALUES (?, ?)", new Object[] {1, 1},
                "INSERT INTO Location VALUES (?, ?)", new Object[] {1, "Office"},
                // 2015-01-05 09:00 UTC, a Monday, one hour
                "INSERT INTO CalendarItem VALUES (?, ?, ?, ?, ?, ?, ?, ?, 0, 0, 1)",
                new Object[] {1, "Standup", 1, "Daily", "UTC", 442141200, 442144800, 1},
                "INSERT INTO Recurrence VALUES (?, ?, ?, ?, ?)", new Object[] {1, 2, 1, 10, null},
                "INSERT INTO Alarm VALUES (?, ?)", new Object[] {1, -900},
                "INSERT INTO CalendarItem VALUES (?, ?, NULL, NULL, ?, ?, ?, 0, 0, 0, 1)",
                new Object[] {2, "Dentist", "UTC", 442227600, 442231200});
    }

    @Test
    public void calendarFromCalendarDb() {
        CalendarDB db = new CalendarDB(calendarDb(folder.getRoot()));
        assertTrue(db.Init());
        G2Calendar writer = new G2Calendar(context);
        for (Item item : db.recordItem) {
            // addnewItem returns 0 for each item read, with false as the second argument.
            assertEquals(0, writer.addnewItem(item, false));
        }
        db.UnInit();

        assertEquals(List.of(
                        "title=Standup eventLocation=Office dtstart=1420448400000 dtend=1420452000000 rrule=FREQ=WEEKLY;COUNT=10;WKST=SU;BYDAY=MO",
                        "title=Dentist eventLocation=null dtstart=1420534800000 dtend=1420538400000 rrule=null"),
                rows(CalendarContract.Events.CONTENT_URI, null, "title", "eventLocation", "dtstart", "dtend", "rrule"));
        // A trigger_interval of -900 s becomes a reminder of 900 / 60 = 15 minutes on event 1, the
        // first one inserted.
        assertEquals(List.of("event_id=1 minutes=15"),
                rows(CalendarContract.Reminders.CONTENT_URI, null, "event_id", "minutes"));
    }

    @Test
    public void calendarFromWebLines() throws Exception {
        // With tz UTC, the start at hour 14 and end at hour 15 of the day given first in each
        // array are expected as 1425564000000 and 1425567600000 ms, one hour apart.
        String line = "{\"Event\":[{\"title\":\"Review\",\"location\":\"Room 4\",\"tz\":\"UTC\",\"allDay\":false,"
                + "\"startDate\":[20150305,2015,3,5,14,0,840],\"endDate\":[20150305,2015,3,5,15,0,60]}],"
                + "\"Alarm\":[{\"measurement\":{\"before\":true,\"weeks\":0,\"days\":0,\"hours\":0,\"minutes\":10}},"
                + "{\"measurement\":{\"before\":true,\"weeks\":0,\"days\":1,\"hours\":0,\"minutes\":0}}],"
                + "\"Recurrence\":[{\"freq\":\"monthly\",\"interval\":1,\"until\":[20150531,2015,5,31,0,0,0]}]}";
        // The web writer takes one JSON object that carries the event together with its alarms and
        // recurrence, and returns 0.
        assertEquals(0, new G2CalendarWS(context).addnewItem(new JSONObject(line)));

        assertEquals(List.of("title=Review eventLocation=Room 4 dtstart=1425564000000 dtend=1425567600000"),
                rows(CalendarContract.Events.CONTENT_URI, null, "title", "eventLocation", "dtstart", "dtend"));
        String rrule = rows(CalendarContract.Events.CONTENT_URI, null, "rrule").get(0);
        // Only FREQ and UNTIL are checked, so other rule parts may appear; the until array is
        // expected in the UTC form 20150531T000000Z.
        assertTrue(rrule, rrule.contains("FREQ=MONTHLY") && rrule.contains("UNTIL=20150531T000000Z"));
        // Alarm measurements become minutes: 10 minutes gives 10, and one day gives 1 × 24 × 60 =
        // 1440.
        assertEquals(List.of("minutes=10", "minutes=1440"), rows(CalendarContract.Reminders.CONTENT_URI, null, "minutes"));
    }

    @Test
    public void wifiNetworksFromPlist() throws Exception {
        // One network has no security mode and one has "WPA2 Personal"; this list is saved as a
        // binary plist.
        NSDictionary open = new NSDictionary();
        open.put("SSID_STR", "Cafe");
        NSDictionary secured = new NSDictionary();
        secured.put("SSID_STR", "Home");
        secured.put("SecurityMode", "WPA2 Personal");
        NSDictionary root = new NSDictionary();
        root.put("List of known networks", new NSArray(open, secured));
        File plist = new File(folder.getRoot(), "com.apple.wifi.plist");
        PropertyListParser.saveAsBinary(root, plist);

        for (WifiSetting setting : WifiSetting.parseWiFiFromPList(plist.getPath())) {
            // addWifiSettingToDevice returns true for each parsed network.
            assertTrue(WifiSetting.addWifiSettingToDevice(context, setting));
        }
        List<String> saved = new ArrayList<String>();
        for (WifiConfiguration config : ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConfiguredNetworks()) {
            // allowedKeyManagement is a BitSet, so {0} means WifiConfiguration.KeyMgmt.NONE and
            // {1} means KeyMgmt.WPA_PSK. SSIDs come back in double quotes, the form
            // WifiConfiguration uses for ASCII names.
            saved.add(config.SSID + " " + config.allowedKeyManagement);
        }
        assertEquals(List.of("\"Cafe\" {0}", "\"Home\" {1}"), saved);
    }

    @Test
    public void alarmsFromPlist() throws Exception {
        // One alarm sets every key; the other sets only its time and enabled false. This plist is
        // saved as XML, so the parser also reads that form.
        NSDictionary weekdays = new NSDictionary();
        weekdays.put("hour", 6);
        weekdays.put("minute", 45);
        weekdays.put("daySetting", 31);
        weekdays.put("title", "Work");
        NSDictionary once = new NSDictionary();
        once.put("hour", 9);
        once.put("minute", 0);
        once.put("enabled", false);
        NSDictionary root = new NSDictionary();
        root.put("Alarms", new NSArray(weekdays, once));
        File plist = new File(folder.getRoot(), "com.apple.mobiletimer.plist");
        PropertyListParser.saveAsXML(root, plist);

        for (AlarmSetting setting : AlarmSetting.parseAlarmFromPList(plist.getPath())) {
            assertTrue(AlarmSetting.addAlarmSettingToDevice(context, setting));
        }
        // daySetting 31 passes through as daysofweek 31. Missing keys give enabled 1, daysofweek 0
        // and an empty message rather than null.
        assertEquals(List.of("hour=6 minutes=45 daysofweek=31 enabled=1 message=Work",
                        "hour=9 minutes=0 daysofweek=0 enabled=0 message="),
                rows(Uri.parse("content://com.htc.android.alarmclock/alarm"), null,
                        "hour", "minutes", "daysofweek", "enabled", "message"));
    }
}
