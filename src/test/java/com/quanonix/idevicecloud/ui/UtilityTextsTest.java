/*
 * Checks that Utility turns error codes, content-type numbers and ContentListItem states into the
 * texts and drawable ids the screens show. Robolectric resolves them from the app's default
 * resources, which is why some expectations are English literals. Others are compared with
 * R.string lookups, so only the mapping is fixed and not the wording.
 */
package com.quanonix.idevicecloud.ui;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.quanonix.idevicecloud.ErrorCode;
import com.quanonix.idevicecloud.R;
import com.quanonix.idevicecloud.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The texts the screens show for error codes, content types and transfer states, read through R. */
@RunWith(RobolectricTestRunner.class)
public class UtilityTextsTest {
    /**
     * Robolectric's application context loads the app's default resources, so the literal English
     * strings below are the ones it resolves.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void errorToastsNameTheFault() {
        assertEquals("Enter your Apple ID and password.",
                Utility.getErrorToastDescription(context, ErrorCode.ERROR_ID_OR_PW_EMPTY));
        assertEquals("The Apple ID or password is incorrect.",
                Utility.getErrorToastDescription(context, ErrorCode.ERROR_AUTHORIZATION_FAIL));
        assertEquals(context.getString(R.string.service_not_available),
                Utility.getErrorToastDescription(context, ErrorCode.ERROR_SIGNIN_FAIL));
        assertEquals(context.getString(R.string.turnOffTwoStepsVerification),
                Utility.getErrorToastDescription(context, ErrorCode.ERROR_TWO_STEPS_VERIFICATION));
        // A shortage of storage has no toast text: the result is an empty string rather than null.
        assertEquals("", Utility.getErrorToastDescription(context, ErrorCode.ERROR_SHORT_OF_STORAGE));
    }

    @Test
    public void everyOfferedContentTypeHasAName() {
        String[] names = {"Contacts", "Bookmarks", "Messages", "Calendar", "Camera roll", "Videos",
                "Wi-Fi settings", "Alarms"};
        // Content types 1 to 8 map in this order, so type 1 is "Contacts" and type 8 is "Alarms".
        for (int type = 1; type <= names.length; type++) {
            assertEquals(names[type - 1], Utility.getContentDescription(context, type));
        }
        // A type with no name gives an empty string.
        assertEquals("", Utility.getContentDescription(context, 14));
    }

    @Test
    public void transferStatesCountRecordsOrBytes() {
        ContentListItem item = new ContentListItem();
        item.nContentType = 1;
        item.nTotalRecordCount = 12;
        item.nProcessedRecordCount = 5;
        item.nStatus = ContentListItem.STATUS_WRITING_DEVICE;
        // For a record-counted type such as contacts (1), an in-progress write shows processed of
        // total, here 5 of 12.
        assertEquals("Transferring 5 of 12", Utility.getransferContentActionDescription(context, item));
        item.nStatus = ContentListItem.STATUS_FINISHED_FAIL;
        // A failure still reports how far the transfer got.
        assertEquals("Incomplete (5 of 12)", Utility.getransferContentActionDescription(context, item));
        item.nStatus = ContentListItem.STATUS_FINISHED_SUCCESS;
        // A success shows only the total.
        assertEquals("Completed (12)", Utility.getransferContentActionDescription(context, item));

        // Type 6 (videos) is reported by size rather than by record count. The status is still
        // FINISHED_SUCCESS from above, so the total size of 2048 bytes is shown as
        // Utility.formatReadableSize formats it.
        item.nContentType = 6;
        item.nTotalFileSize = 2048;
        assertEquals("Completed (" + Utility.formatReadableSize(2048) + ")",
                Utility.getransferContentActionDescription(context, item));
        assertEquals(R.drawable.icon_indicator_connected, Utility.getransferContentStatusResourceId(3));
        assertEquals(R.drawable.icon_indicator_undelivered, Utility.getransferContentStatusResourceId(6));
        // A status with no indicator icon gives -1.
        assertEquals(-1, Utility.getransferContentStatusResourceId(1));
    }
}
