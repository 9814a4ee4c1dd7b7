/*
 * Drives the whole app through phone.Phone, which prints each screen and notification to its out
 * stream and takes text commands for taps, typing, network changes and notification actions. Each
 * test replays the same launch and sign-in script, then checks the printed transcript and the
 * contacts written to the Robolectric contacts provider. The delayed-server test sets a system
 * property for the duration of the run and clears it in finally.
 */
package phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.provider.ContactsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** The app from the launcher through the start's phone. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Collects everything the phone prints; the assertions check the end of this transcript, where
     * the latest screen appears.
     */
    private final ByteArrayOutputStream screen = new ByteArrayOutputStream();
    private final Phone phone = new Phone();

    /** Boots the phone and starts a transfer of the backup device's contacts. */
    private void transferContacts() throws Exception {
        // Autoflush is on, so each printed line reaches the buffer before the next command runs.
        phone.out = new PrintStream(screen, true);
        phone.boot();
        // Five "allow" commands come first, then sign-in, choosing backup row 0, selecting content
        // on the next screen and starting the transfer.
        for (String command : new String[] {"allow", "allow", "allow", "allow", "allow", "type loginId ann@example.com",
                "type loginPassword Passw0rd!", "click Connect", "row 0", "click Next", "check 1", "check 2", "check 3",
                "click Transfer"}) {
            phone.command(command);
        }
    }

    /**
     * Counts the raw contacts currently in the provider; try-with-resources closes the cursor even
     * if getCount throws.
     */
    private int contacts() {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(ContactsContract.RawContacts.CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void transferContactsFromTheLauncher() throws Exception {
        transferContacts();
        // The whole transcript is the failure message, so a mismatch shows what the phone actually
        // displayed.
        assertTrue(screen.toString(), screen.toString().endsWith("== TransferContentListActivity\n"
                + "  sep_estimatetime: HtcListItemSeparator \"About 0 minutes left\"\n"
                + "  list listView_transfer_content:\n"
                + "    row 0 | Contacts | Completed (3)\n"
                + "  button_done_cancel: HtcFooterButton \"Done\"\n"
                + "  TextView \"Transfer\"\n"
                + "  notification: Content transfer - Transfer complete\n"));
        // Three raw contacts, matching "Completed (3)" on the screen.
        assertEquals(3, contacts());
        phone.command("click Done");
        assertTrue(screen.toString().endsWith("The app has closed.\n"));
    }

    @Test
    public void cancelFromTheNotificationWhileOffline() throws Exception {
        // the server holds each file back, so the transfer still runs when the network is lost
        System.setProperty("icloudserver.delay", "5000");
        try {
            transferContacts();
            // With no network, the notification offers Cancel and Settings while the transfer is
            // still running.
            phone.command("network none");
            assertTrue(screen.toString(), screen.toString().endsWith("notification: Content transfer - Network unavailable [Cancel, Settings]\n"));
            // Clears the transcript, so the later check sees only what happened after the cancel.
            screen.reset();
            phone.command("notification Cancel");
            phone.command("");
        } finally {
            System.clearProperty("icloudserver.delay");
        }
        assertTrue(screen.toString(), screen.toString().contains("row 0 | Contacts | Canceled"));
        // After the cancel, no contacts have been written.
        assertEquals(0, contacts());
    }
}
