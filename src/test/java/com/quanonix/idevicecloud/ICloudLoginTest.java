/*
 * Checks sign-in through iCloudService. A correct Apple ID and password give one success event
 * with code 0 and a device list. Each refused login gives one failure event carrying its own error
 * code, and leaves the device list empty.
 */
package com.quanonix.idevicecloud;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.TreeSet;

/** Login against the iCloud stand-in server, through the service. */
@RunWith(RobolectricTestRunner.class)
public class ICloudLoginTest {
    @Test
    public void loginListsTheAccountsDevices() throws Exception {
        ServiceDriver phone = new ServiceDriver();
        phone.login("ann@example.com", "Passw0rd!");
        assertEquals(List.of("login true 0"), phone.events);
        // The list holds the account's two backup devices plus the fixed sync entry; both sides
        // are TreeSets, so their order does not matter.
        assertEquals(new TreeSet<String>(List.of("C39PQ1ABHG7F", "DMPQ9ABCFK10", iCloudService.ICLOUD_SYNC_UUID)),
                new TreeSet<String>(phone.service.getAllDeviceList().keySet()));
        assertEquals("Ann's iPhone", phone.service.getDeviceInfo("C39PQ1ABHG7F").phoneName);
        assertEquals("2015-07-01 00:00", phone.service.getDeviceInfo("C39PQ1ABHG7F").lastUpdateTime);
    }

    @Test
    public void loginRefusals() throws Exception {
        ServiceDriver phone = new ServiceDriver();
        String[][] logins = {{"ann@example.com", "wrong", "login false 3"},
                {"nobody@example.com", "Passw0rd!", "login false 3"},
                {"nobackup@example.com", "NoBackup1", "login false 5"},
                {"twostep@example.com", "TwoStep1", "login false 12"}};
        // One driver serves every row. Its login clears the events first, so each check sees only
        // that attempt, and the assertion message names the failing Apple ID.
        for (String[] login : logins) {
            phone.login(login[0], login[1]);
            assertEquals(login[0], List.of(login[2]), phone.events);
            assertEquals(0, phone.service.getAllDeviceList().size());
        }
    }
}
