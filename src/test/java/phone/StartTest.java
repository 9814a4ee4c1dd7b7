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

/** The app from the launcher to a finished transfer of the contacts, through the start's phone. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void transferContactsFromTheLauncher() throws Exception {
        Phone phone = new Phone();
        ByteArrayOutputStream screen = new ByteArrayOutputStream();
        phone.out = new PrintStream(screen, true);
        phone.boot();
        for (String command : new String[] {"allow", "allow", "allow", "allow", "allow", "type loginId ann@example.com",
                "type loginPassword Passw0rd!", "click Connect", "row 0", "click Next", "check 1", "check 2", "check 3",
                "click Transfer"}) {
            phone.command(command);
        }
        assertTrue(screen.toString(), screen.toString().endsWith("== TransferContentListActivity\n"
                + "  sep_estimatetime: HtcListItemSeparator \"About 0 minutes left\"\n"
                + "  list listView_transfer_content:\n"
                + "    row 0 | Contacts | Completed (3)\n"
                + "  button_done_cancel: HtcFooterButton \"Done\"\n"
                + "  TextView \"Transfer\"\n"
                + "  notification: Content transfer - Transfer complete\n"));
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(ContactsContract.RawContacts.CONTENT_URI, null, null, null, null)) {
            assertEquals(3, c.getCount());
        }
        phone.command("click Done");
        assertTrue(screen.toString().endsWith("The app has closed.\n"));
    }
}
