/*
 * Drives device selection and content transfer through iCloudService, then reads back what landed
 * in the Android providers, the Wi-Fi manager and the output folder. Each test logs in and selects
 * one device through select. It then queues downloads by content type number and pumps the
 * service's intents until the expected callback events appear. The helpers count and list provider
 * rows through the application's ContentResolver, so the checks see exactly what the service's
 * writers stored.
 */
package com.quanonix.idevicecloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.Telephony;

import com.quanonix.idevicecloud.icloud.DeviceInfo;
import com.quanonix.idevicecloud.icloud.iCloud;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

/** Selecting a device and transferring its content, through the service against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ICloudTransferTest {
    /**
     * A backup device of the test account, from which the transfer tests expect all eight content
     * types.
     */
    private static final String BACKUP_DEVICE = "C39PQ1ABHG7F";

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Logs in, selects the serial and pumps until selection succeeds with code 0; if it never
     * does, the driver fails by timeout.
     */
    private ServiceDriver select(String serial) throws Exception {
        ServiceDriver phone = new ServiceDriver();
        phone.login("ann@example.com", "Passw0rd!");
        phone.service.selectDevice(serial);
        phone.runUntilEvent("select true 0");
        return phone;
    }

    /** Downloads each type and waits until each is written (or, for photos and videos, downloaded). */
    private static void transfer(ServiceDriver phone, String serial, int... types) throws Exception {
        // Every download is queued before any wait, so they may run side by side. Events
        // accumulate, so waiting in the given order still finds an event that arrived early.
        for (int type : types) {
            phone.service.download(serial, type);
        }
        for (int type : types) {
            // Types 5 and 6 end on a download event and send no write event; the others end on a
            // write event.
            phone.runUntilEvent(type == 5 || type == 6 ? "downloaded " + type + " true" : "written " + type + " true");
        }
    }

    private int count(Uri uri, String selection) {
        // A null selection counts every row; try-with-resources closes the cursor.
        try (Cursor c = context.getContentResolver().query(uri, null, selection, null, null)) {
            return c.getCount();
        }
    }

    private List<String> column(Uri uri, String column) {
        return column(uri, null, column);
    }

    private List<String> column(Uri uri, String selection, String column) {
        List<String> values = new ArrayList<String>();
        // The column itself is the sort order, so expected lists are in ascending text order, e.g.
        // "10" before "1440".
        try (Cursor c = context.getContentResolver().query(uri, new String[] {column}, selection, null, column)) {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        }
        return values;
    }

    @Test
    public void selectBackupDeviceListsItsContent() throws Exception {
        DeviceInfo device = select(BACKUP_DEVICE).service.getDeviceInfo(BACKUP_DEVICE);
        assertEquals(new TreeSet<Integer>(List.of(1, 2, 3, 4, 5, 6, 7, 8)), new TreeSet<Integer>(device.downList.keySet()));
        assertEquals(1, device.getContentLength(5));
        // The expected size is read from the server's data folder by a path relative to the
        // working directory, so the test must run where that path resolves.
        assertEquals(new File("stubs/icloud-server/data/ann@example.com/backups/5c1f3a9e0b7d4e2f8a6c1b3d5e7f9a0b2c4d6e8f"
                + "/files/Library/Preferences/com.apple.mobiletimer.plist").length(), device.getContentFileSize(8));
    }

    @Test
    public void selectSyncDeviceListsTheWebContent() throws Exception {
        DeviceInfo device = select(iCloudService.ICLOUD_SYNC_UUID).service.getDeviceInfo(iCloudService.ICLOUD_SYNC_UUID);
        assertEquals(new TreeSet<Integer>(List.of(1, 4, 5, 6)), new TreeSet<Integer>(device.downList.keySet()));
        assertEquals(2, device.getContentLength(1));
        assertEquals(2, device.getContentLength(4));
        assertEquals(1, device.getContentLength(6));
    }

    @Test
    public void transferEveryContentOfTheBackupDevice() throws Exception {
        ServiceDriver phone = select(BACKUP_DEVICE);
        transfer(phone, BACKUP_DEVICE, 1, 2, 3, 4, 5, 6, 7, 8);

        assertEquals(3, count(ContactsContract.RawContacts.CONTENT_URI, null));
        assertEquals(List.of("+1 555 0100", "+1 555 0199"), column(ContactsContract.Data.CONTENT_URI,
                "mimetype='vnd.android.cursor.item/phone_v2'", "data1"));
        assertEquals(List.of("Call me back", "Lunch at noon?", "Sure, see you there"), column(Telephony.Sms.CONTENT_URI, "body"));
        assertEquals(List.of("Dentist", "Standup"), column(CalendarContract.Events.CONTENT_URI, "title"));
        // The NOT NULL filter leaves out the browser's root folder row, which has no parent.
        assertEquals(3, count(Uri.parse("content://com.android.browser/bookmarks"), "parent IS NOT NULL"));
        assertEquals(List.of("Weekend", "Work"), column(Uri.parse("content://com.htc.android.alarmclock/alarm"), "message"));
        assertEquals(2, ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConfiguredNetworks().size());
        assertTrue(new File(iCloud.finalOutputPath, "DCIM/100APPLE/IMG_0001.JPG").length() > 0);
        assertTrue(new File(iCloud.finalOutputPath, "DCIM/100APPLE/IMG_0002.MOV").length() > 0);
        // each write is reported finished once
        phone.run(300);
        // Types 5 and 6 are skipped because they never send a write event; the assertion message
        // shows the whole event log.
        for (int type : new int[] {1, 2, 3, 4, 7, 8}) {
            assertEquals(phone.events.toString(), 1, Collections.frequency(phone.events, "written " + type + " true"));
        }
    }

    @Test
    public void transferTheWebContentOfTheSyncDevice() throws Exception {
        ServiceDriver phone = select(iCloudService.ICLOUD_SYNC_UUID);
        transfer(phone, iCloudService.ICLOUD_SYNC_UUID, 1, 4, 5, 6);

        assertEquals(2, count(ContactsContract.RawContacts.CONTENT_URI, null));
        assertEquals(1, count(ContactsContract.Data.CONTENT_URI, "mimetype='vnd.android.cursor.item/photo'"));
        assertEquals(List.of("Birthday party", "Review"), column(CalendarContract.Events.CONTENT_URI, "title"));
        assertEquals(List.of("10", "1440"), column(CalendarContract.Reminders.CONTENT_URI, "minutes"));
        // list() returns null when the SYNC folder is missing, which would fail here with an
        // exception rather than an assertion.
        String[] media = new File(iCloud.finalOutputPath, "SYNC").list();
        assertEquals(2, media.length);
    }

    @Test
    public void pausedDownloadWaitsUntilResumed() throws Exception {
        ServiceDriver phone = select(BACKUP_DEVICE);
        phone.service.pauseDownloadTask();
        // The wait lets the pause intent reach the service before the download is queued.
        phone.run(100);
        phone.service.download(BACKUP_DEVICE, 3);
        // A second of pumping shows that the paused download does not finish.
        phone.run(1000);
        assertFalse(phone.events.toString(), phone.events.contains("downloaded 3 true"));
        phone.service.resumeDownloadTask();
        phone.runUntilEvent("written 3 true");
        // Once resumed, type 3 ends in three rows of the SMS provider.
        assertEquals(3, count(Telephony.Sms.CONTENT_URI, null));
    }

    @Test
    public void downloadForADeviceNotListedWritesNothing() throws Exception {
        ServiceDriver phone = select(BACKUP_DEVICE);
        phone.service.download("F17XK2NOTLISTED", 3);
        // A serial that is not in the device list ends in a failed write event for that type, and
        // no rows are written.
        phone.runUntilEvent("written 3 false");
        assertEquals(0, count(Telephony.Sms.CONTENT_URI, null));
    }

    @Test
    public void canceledTransferWritesNothing() throws Exception {
        ServiceDriver phone = select(BACKUP_DEVICE);
        phone.service.pauseDownloadTask();
        phone.run(100);
        phone.service.download(BACKUP_DEVICE, 1);
        phone.service.download(BACKUP_DEVICE, 3);
        // Under the pause both downloads stay queued; this run lets their intents reach the
        // service before the cancel.
        phone.run(300);
        phone.service.cancelAllTasks();
        phone.runUntil(() -> phone.events.contains("canceled 1") && phone.events.contains("canceled 3"));
        // More pumping after both cancel events gives any late write time to show before the
        // checks.
        phone.run(300);
        assertFalse(phone.service.isDownloadTasksRunning());
        assertEquals(0, count(Telephony.Sms.CONTENT_URI, null));
        assertEquals(0, count(ContactsContract.RawContacts.CONTENT_URI, null));
    }
}
