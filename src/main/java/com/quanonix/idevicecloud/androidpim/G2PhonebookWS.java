/*
 * Turns JSON contact records into ContactsContract insert operations and writes them to the
 * contacts provider in batches. For each record, addNewItemFromAndroid first queues a RawContacts
 * insert and remembers its position in the shared operations list as iOrder. The put helpers then
 * append Data rows that back-reference that position, so each row attaches to the raw contact
 * created in the same batch. Operations build up across calls until the list reaches
 * MAX_APPLYBATCH_OP_SIZE or the caller signals the end; WriteData then applies the list and
 * empties it, retrying in shrinking chunks when the provider rejects the whole batch.
 */
package com.quanonix.idevicecloud.androidpim;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.TransactionTooLargeException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.text.format.Time;
import android.util.Base64;

import com.quanonix.idevicecloud.Utility;
import com.quanonix.idevicecloud.common.Item;
import com.quanonix.idevicecloud.common.Logger;
import com.quanonix.idevicecloud.common.RetCode;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends CPim, from which it takes the content resolver cr, the shared instance slot m_pim, and
 * the account fields sAccountType and sAccountName that the raw contact insert writes.
 */
public class G2PhonebookWS extends CPim {

    /**
     * Log tag for every Logger call in this class except the parse failure in String2Time, which
     * logs under "CPIM".
     */
    private final String TAG = "G2PhonebookWS";

    /**
     * Index in operations of the RawContacts insert for the contact being built. Every Data row
     * uses it as a back reference, so putRawContactFromAndroid must set it before any other helper
     * runs, and no flush may happen between those rows and their raw contact.
     */
    private int iOrder = 0;
    /**
     * Set by SetAccount to the _ID of the first group row owned by the account; if the account has
     * no groups, the previous value stays.
     */
    private String sGroup = "";
    /**
     * Cleared at the start of every addNewItemFromAndroid call.
     */
    private ArrayList<String> mGroups = new ArrayList<String>();
    /**
     * Pending inserts shared by all put helpers and WriteData. Order matters because back
     * references are positions in this list as it is passed to applyBatch.
     */
    private ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

    /**
     * Flush threshold, checked before and after each contact is queued. One contact can push the
     * list past it: 395 queued plus 10 rows for the next contact gives 405 before the post-queue
     * flush writes them.
     */
    private static int MAX_APPLYBATCH_OP_SIZE = 400;

    /**
     * Init form Parent Class
     * @param context
     */
    public G2PhonebookWS(Context context) {
        super(context);
        operations.clear();
    }

    /**
     * Get Instance from this Class
     * @param context
     * @return
     */
    public G2PhonebookWS getInstance(Context context) {
        // Uses the parent's m_pim slot as a lazily created shared instance. The cast assumes the
        // slot holds this class, and because this is an instance method, a caller needs an object
        // before it can reach it.
        if (super.m_pim != null) {
            return (G2PhonebookWS) super.m_pim;
        } else {
            super.m_pim = new G2PhonebookWS(context);
            return (G2PhonebookWS) super.m_pim;
        }
    }

    /**
     * Applies all queued operations and then always empties the queue, whether or not they were
     * written. Returns 0 on success, or DERR_WRITEDATA when the batch returned no results or an
     * exception escaped. nSize is not read.
     */
    int WriteData(int nSize) {
        // nRet changes only on an empty result or an exception that escapes to the outer catch.
        // Failures caught inside the chunked retry loops below are only logged and leave it at 0.
        int nRet = 0;
        try {
            // An empty queue skips the provider call and returns 0.
            if (operations.size() > 0) {
                try {
                    Logger.d(TAG, "start applyBatch--" + System.currentTimeMillis());
                    // The whole queue goes in one applyBatch call, so the positional back
                    // references built by the put helpers resolve against this exact list.
                    ContentProviderResult[] count = cr.applyBatch(ContactsContract.AUTHORITY, operations);
                    Logger.d(TAG, "end applyBatch--" + System.currentTimeMillis());
                    if (count != null)
                        Logger.d(TAG, "end applyBatch-- Insert Data count = " + count.length);
                    // A null or zero-length result array counts as a failed write.
                    if (count == null || count.length == 0) {
                        nRet = RetCode.PIMError.DERR_WRITEDATA;
                        Logger.w(TAG, "Insert Datas failed!");
                    }
                } catch (TransactionTooLargeException e) {
                    // The batch was too big for one transaction. Retry with prefixes of the queue
                    // that shrink by 100 operations per attempt, removing each prefix that
                    // succeeds from the queue.
                    Logger.d(TAG, "WriteData TransactionTooLargeException before size = " + operations.size());
                    int applyOPMaxSize = operations.size();
                    ContentProviderResult[] count;
                    int ct;

                    do {
                        // Worked sizes with 350 queued: the first try takes 250. If it succeeds,
                        // 100 remain and the next size of 150 is clamped to 100. If 250 fails
                        // instead, the sizes go 150, 50, then -50, which resets to the full 350.
                        applyOPMaxSize -= 100;
                        if (applyOPMaxSize < 0 || applyOPMaxSize > operations.size()) applyOPMaxSize = operations.size();

                        // The list is copied before subList so the view is not backed by
                        // operations, which removeAll changes below. The second copy gives
                        // applyBatch the ArrayList type it takes.
                        List<ContentProviderOperation> applyList = new ArrayList<ContentProviderOperation>(operations).subList(0, applyOPMaxSize);
                        ArrayList<ContentProviderOperation> toApplyList = new ArrayList<ContentProviderOperation>(applyList);
                        // ct stays 0 when the chunk throws or returns null, and that drives the
                        // stop test after the call.
                        ct = 0;

                        try {
                            count = cr.applyBatch(ContactsContract.AUTHORITY, toApplyList);
                            if (count != null) {
                                ct = count.length;
                                Logger.d(TAG, "end applyBatch-- Insert Data count = " + ct);
                            }
                        } catch (TransactionTooLargeException e1) {
                            Logger.e(TAG, "WriteData TransactionTooLargeException size = " + applyOPMaxSize);
                        } catch (OperationApplicationException e1) {
                            Logger.e(TAG, "WriteData OperationApplicationException size = " + applyOPMaxSize);
                        }

                        // Success drops the applied chunk and loops on what is left. A failed
                        // chunk that covered everything still queued ends the loop; any other
                        // failure moves on to a chunk 100 smaller.
                        if (ct > 0) {
                            operations.removeAll(toApplyList); // remove all succ list
                        } else if (applyOPMaxSize == operations.size()) {
                            break; // the whole rest failed
                        }
                    }while( operations.size() > 0 );
                } catch (OperationApplicationException e) {
                    // Same shrinking-chunk retry as the branch above, entered when the provider
                    // rejected an operation rather than the transaction size. The size steps and
                    // the stop rule are identical.
                    Logger.e(TAG, "WriteData OperationApplicationException before size = " + operations.size());
                    int applyOPMaxSize = operations.size();
                    ContentProviderResult[] count;
                    int ct;

                    do {
                        applyOPMaxSize -= 100;
                        if (applyOPMaxSize < 0 || applyOPMaxSize > operations.size()) applyOPMaxSize = operations.size();

                        List<ContentProviderOperation> applyList = new ArrayList<ContentProviderOperation>(operations).subList(0, applyOPMaxSize);
                        ArrayList<ContentProviderOperation> toApplyList = new ArrayList<ContentProviderOperation>(applyList);
                        ct = 0;

                        try {
                            count = cr.applyBatch(ContactsContract.AUTHORITY, toApplyList);
                            if (count != null) {
                                ct = count.length;
                                Logger.d(TAG, "end applyBatch-- Insert Data count = " + ct);
                            }
                        } catch (TransactionTooLargeException e1) {
                            Logger.e(TAG, "WriteData TransactionTooLargeException size = " + applyOPMaxSize);
                        } catch (OperationApplicationException e1) {
                            Logger.e(TAG, "WriteData OperationApplicationException size = " + applyOPMaxSize);
                        }

                        if (ct > 0) {
                            operations.removeAll(toApplyList); // remove all succ list
                        } else if (applyOPMaxSize == operations.size()) {
                            break; // the whole rest failed
                        }
                    }while( operations.size() > 0 );
                }
            }
        } catch (Exception e) {
            // Any other exception, including a runtime one thrown from inside either retry loop,
            // marks the write as failed.
            e.printStackTrace();
            Logger.e(TAG, "WriteData,Exception");
            nRet = RetCode.PIMError.DERR_WRITEDATA;
        }

        // The queue is emptied on every path, so operations still queued after a failed retry are
        // dropped rather than carried into the next batch.
        operations.clear();

        return nRet;
    }

    @Override
    protected Time String2Time(String strTime, String strTZ) {
        // clear at once replaces the zone given here with strTZ, or with the device default zone
        // when strTZ is null, and zeroes every field.
        Time dttime = new Time("UTC");
        if (strTZ != null) {
            dttime.clear(strTZ);
        } else {
            dttime.clear(TimeZone.getDefault().getID());
        }
        // Any run of nine or more digits marks the input as epoch milliseconds; the whole string,
        // not just that run, is then passed to Long.parseLong.
        Pattern pattern = Pattern.compile("\\d{9,}");
        Matcher matcher = pattern.matcher(strTime);

        boolean bLinxTime = false;
        if (matcher.find()) {
            dttime.set(Long.parseLong(strTime));
            bLinxTime = true;
        }

        // Otherwise the string is read by position. Characters 0–3 are the year, 4–5 the month and
        // 6–7 the day. When the string is longer than 8, index 8 is skipped as a separator, and
        // 9–10, 11–12 and 13–14 give hour, minute and second.
        if (!bLinxTime) {
            try {
                int nY = Integer.valueOf(strTime.substring(0, 4));
                int nM = Integer.valueOf(strTime.substring(4, 6));
                int nD = Integer.valueOf(strTime.substring(6, 8));
                int nH = 0, nmin = 0, nS = 0;
                if (strTime.length() > 8) {
                    nH = Integer.valueOf(strTime.substring(9, 11));
                    nmin = Integer.valueOf(strTime.substring(11, 13));
                    nS = Integer.valueOf(strTime.substring(13, 15));
                }
                // Time months are zero-based, so the parsed month is reduced by 1: a month field
                // of 03 is stored as 2. Nothing is set unless every substring parses.
                dttime.set(nS, nmin, nH, nD, nM - 1, nY);
            } catch (Exception e) {
                // A short or non-numeric string ends here, and the method returns the cleared Time
                // in the chosen zone.
                Logger.e("CPIM", "parse starttime exception", e);
            }
        }
        return dttime;
    }

    @Override
    public void SetAccount(String sType, String sName) {
        // Finds the groups owned by the account. sName and sType are bound as selection arguments
        // in that order, matching the name and type placeholders.
        String[] projection = new String[]{Groups._ID, Groups.ACCOUNT_NAME,
                Groups.ACCOUNT_TYPE};

        String selection = (Groups.ACCOUNT_NAME + " = ?")
                + " and " + (Groups.ACCOUNT_TYPE + " = ?");
        String[] selectionArgs = new String[]{sName, sType};

        try {
            Cursor managedCursor = cr.query(Groups.CONTENT_URI, projection,
                    selection, selectionArgs, null);
            Logger.i(TAG, "Listing Selected Group ship Only");
            // Only the first matching group is kept. A null cursor or an empty result leaves
            // sGroup unchanged.
            if (managedCursor != null && managedCursor.moveToFirst()) {
                sGroup = managedCursor.getString(managedCursor
                        .getColumnIndex(Groups._ID));
            } else {
                Logger.i(TAG, "No Accounts");
            }
            if (managedCursor != null)
                managedCursor.close();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        // Runs whether or not a group was found or the lookup threw.
        super.SetAccount(sType, sName);
    }

    /**
     * Queues one contact from jsonObject. A null jsonObject or bLast forces a flush of everything
     * queued. Returns DERR_WRITEDATA if a write fails, 1 if building the contact threw, and 0
     * otherwise.
     */
    public int addNewItemFromAndroid(JSONObject jsonObject,boolean bLast) {

        mGroups.clear();
        int nRet = 0;

        // A null record queues nothing and only forces the flush at the end, so a caller can pass
        // null to write out whatever is pending.
        if (jsonObject == null) {
            // flush
            bLast = true;
        } else{
            // The raw contact must be queued first because it sets iOrder, which every later
            // helper uses as its back reference. The helpers catch their own exceptions and their
            // boolean results are not checked here, so a failing section is skipped while the rows
            // already queued for this contact stay in the list.
            try {

                // The queue is flushed before the next contact is added, so the contact's raw
                // contact insert and its Data rows, which refer to it by index, end up in the same
                // batch.
                if(operations.size() >= MAX_APPLYBATCH_OP_SIZE){
                    Logger.d(TAG, "operations.size =" + operations.size());
                    // A failed flush returns at once without queuing this record.
                    int iRet = WriteData(0);
                    if (iRet == RetCode.PIMError.DERR_WRITEDATA)
                        return iRet;
                }

                // -- Contact
                putRawContactFromAndroid(jsonObject);

                // --Structure Name
                putStructuredNameFromAndroid(jsonObject);

                // --Photo
                putPhotoFromAndroid(jsonObject);

                // --Phone Number
                putNumberFromAndroid(jsonObject);

                // -- Phone Email
                putEmailFromAndroid(jsonObject);

                //--Phone Website
                putWebsiteFromAndroid(jsonObject);

                // -- Postal Address
                putStructuredPostalFromAndroid(jsonObject);

                // IMAddress
                putImFromAndroid(jsonObject);

                // --Company
                putOrganizationFromAndroid(jsonObject);

                // --Event
                putEventFromAndroid(jsonObject);

                // --Note
                putNoteFromAndroid(jsonObject);

                // --Relation ship
                putRelationFromAndroid(jsonObject);

                // --NickName
                putNickNameFromAndroid(jsonObject);

                // --Birthday
                putBirthdayFromAndroid(jsonObject);

                // Runs after every field section has been queued for this contact.
                System.gc();

            } catch (Exception e) {
                Logger.e(TAG, "addNewItemFromAndroid,Exception");
                e.printStackTrace();
                // 1 marks a record whose building threw. It is returned only if the flush below
                // does not fail.
                nRet = 1;
            }
        }

        // bLast, or a null record, writes everything queued even when the list is below the
        // threshold.
        if(operations.size() >= MAX_APPLYBATCH_OP_SIZE || bLast) {
            int iRet = WriteData(0);
            if (iRet == RetCode.PIMError.DERR_WRITEDATA)
                return iRet;
        }
        return nRet;
    }

    /**
     * Contact
     *
     * @param jsonObject
     * @return
     */
    private boolean putRawContactFromAndroid(JSONObject jsonObject) {

        // Builds the RawContacts insert that every later row of the contact points back to.
        boolean nRet = true;

        try {

            String name = "";

            // starred accepts a JSON boolean, giving "1" or "0", or any other value by its string
            // form, so 1 and "1" both become "1". If the key is absent, the value is "0".
            String starred = "0";
            if (jsonObject.has("starred")) {
                Object value = jsonObject.get("starred");
                starred = value instanceof Boolean ? ((Boolean) value ? "1" : "0") : value.toString();
            }

            // DISPLAY_NAME_PRIMARY is always the empty string here; the name parts go into the
            // separate StructuredName row.
            ContentProviderOperation.Builder builder = ContentProviderOperation
                    .newInsert(RawContacts.CONTENT_URI)
                    .withValue(RawContacts.ACCOUNT_TYPE, sAccountType)
                    .withValue(RawContacts.ACCOUNT_NAME, sAccountName)
                    .withValue(RawContacts.STARRED, starred)
                    .withValue(RawContacts.DISPLAY_NAME_PRIMARY, name);
            // iOrder is taken before the add, so it is this insert's index. With 12 operations
            // already queued it becomes 12, and each Data row for the contact takes RAW_CONTACT_ID
            // from result 12 of the batch.
            this.iOrder = operations.size();
            operations.add(builder.build());

        } catch (Exception e) {
            Logger.e(TAG, e.getMessage());
            e.printStackTrace();
            nRet = false;
        }

        return nRet;
    }

    /**
     * StructureName
     * @param jsonObject
     * @return
     */
    private boolean putStructuredNameFromAndroid(JSONObject jsonObject) {

        // nRet is never set to false in this helper, so it returns true even when the catch below
        // ran and no name row was queued.
        boolean nRet = true;
        try {

            // Only keys present in the JSON are put, so absent name parts are left out of the row
            // rather than stored as empty. Each value is cast to String, and a non-string value
            // throws.
            ContentValues values = new ContentValues();
            values.put(ContactsContract.Data.MIMETYPE,StructuredName.CONTENT_ITEM_TYPE);

            //-Set Prefix
            if(jsonObject.has("prefix")) {
                String namePrefix = (String)jsonObject.get("prefix");
                values.put(CommonDataKinds.StructuredName.PREFIX,namePrefix);
            }

            //-Set Suffix
            if(jsonObject.has("suffix")) {
                String nameSuffix = (String)jsonObject.get("suffix");
                values.put(CommonDataKinds.StructuredName.SUFFIX,nameSuffix);
            }

            //-Set First Name
            if(jsonObject.has("firstName")) {
                String givenName = (String)jsonObject.get("firstName");
                values.put(CommonDataKinds.StructuredName.GIVEN_NAME,givenName);
            }

            //-Set Middle Name
            if(jsonObject.has("middleName")) {
                String middleName = (String) jsonObject.get("middleName");
                values.put(CommonDataKinds.StructuredName.MIDDLE_NAME,middleName);
            }

            //-Set Last Name
            if(jsonObject.has("lastName")) {
                String familyName = (String) jsonObject.get("lastName");
                values.put(CommonDataKinds.StructuredName.FAMILY_NAME,familyName);
            }

            //-Set Phonetic First Name
            if(jsonObject.has("phoneticFirstName")) {
                String phoneticGivenName =(String) jsonObject.get("phoneticFirstName");
                values.put(CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME,phoneticGivenName);
            }

            //-Set Phonetic Middle Name
            if(jsonObject.has("phoneticMiddleName")) {
                String phoneticMiddleName = (String) jsonObject.get("phoneticMiddleName");
                values.put(CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME,phoneticMiddleName);
            }

            //-Set Phonetic Last Name
            if(jsonObject.has("phoneticLastName")) {
                String phoneticFamilyName = (String) jsonObject.get("phoneticLastName");
                values.put(CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME,phoneticFamilyName);
            }

            // The row is queued even when no name key is present, and then carries only its MIME
            // type.
            ContentProviderOperation.Builder builder = ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(
                            ContactsContract.Data.RAW_CONTACT_ID, iOrder)
                    .withValues(values);
            operations.add(builder.build());

        } catch (Exception ex) {
            Logger.e(TAG, "putStructuredNameFromAndroid,Exception");
            ex.printStackTrace();
        }

        return nRet;
    }

    /**
     * Number
     *
     * @param jsonObject
     * @return
     */
    private boolean putNumberFromAndroid(JSONObject jsonObject) {

        boolean nRet = true;

        try {
            // Without a "phones" key no phone rows are made; otherwise each array element yields
            // one Data row.
            if (jsonObject.has("phones")) {

                JSONArray jsonArray_number = jsonObject.getJSONArray("phones");

                for (int i = 0; i < jsonArray_number.length(); i++) {
                    // Without a label, nType stays 0, which is the custom type in the contacts
                    // contract, and the label stays empty.
                    int nType = 0;
                    String strData1 = "";
                    String strLable = "";
                    // An element that is not an object throws ClassCastException. That ends the
                    // loop with the earlier numbers already queued and nRet false.
                    JSONObject jsonObject_number = (JSONObject) jsonArray_number
                            .get(i);

                    // Type
                    if (jsonObject_number.has("label")){
                        strLable = jsonObject_number.getString("label");
                        nType = convertiOSPhoneLabelToPhoneType(strLable);
                    }

                    // data1
                    if (jsonObject_number.has("field")){
                        // A missing "field" writes an empty number.
                        strData1 = (String) jsonObject_number.get("field");
                    }

                    ContentProviderOperation.Builder builder = ContentProviderOperation
                            .newInsert(Data.CONTENT_URI);
                    builder.withValueBackReference(Data.RAW_CONTACT_ID,
                            iOrder);
                    builder.withValue(Data.MIMETYPE,
                            Phone.CONTENT_ITEM_TYPE);
                    builder.withValue(Phone.NUMBER, strData1);
                    builder.withValue(Phone.TYPE, nType);
                    // The original label text is stored alongside the mapped type in every case.
                    builder.withValue(Phone.LABEL, strLable);

                    operations.add(builder.build());
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "putNumberFromAndroid,Exception");
            e.printStackTrace();
            nRet = false;
        }
        return nRet;

    }

    /**
     * @Function convertiOSPhoneLabelToPhoneType
     * @param label
     * @return int
     */
    private int convertiOSPhoneLabelToPhoneType(String label) {
        // Labels are compared with Utility.stringEqualsIgnoreCase. IPHONE and any unmatched label
        // give TYPE_OTHER: "mobile" gives TYPE_MOBILE, while "car" gives TYPE_OTHER.
        int nType = Phone.TYPE_OTHER;
        if (Utility.stringEqualsIgnoreCase(label, "OTHER")) {
            nType = Phone.TYPE_OTHER;
        }else if (Utility.stringEqualsIgnoreCase(label, "HOME FAX")) {
            nType = Phone.TYPE_FAX_HOME;
        } else if (Utility.stringEqualsIgnoreCase(label, "PAGER")) {
            nType = Phone.TYPE_PAGER;
        } else if (Utility.stringEqualsIgnoreCase(label, "IPHONE")) {
            nType = Phone.TYPE_OTHER;
        } else if (Utility.stringEqualsIgnoreCase(label, "WORK FAX")) {
            nType = Phone.TYPE_FAX_WORK;
        } else if (Utility.stringEqualsIgnoreCase(label, "HOME")) {
            nType = Phone.TYPE_HOME;
        } else if (Utility.stringEqualsIgnoreCase(label, "WORK")) {
            nType = Phone.TYPE_WORK;
        } else if (Utility.stringEqualsIgnoreCase(label, "MAIN")) {
            nType = Phone.TYPE_MAIN;
        } else if (Utility.stringEqualsIgnoreCase(label, "MOBILE")) {
            nType = Phone.TYPE_MOBILE;
        }
        return nType;
    }

    /**
     * @param jsonObject
     * @return success return true, error return false
     */
    private boolean putEmailFromAndroid(JSONObject jsonObject) {

        boolean nRet = true;
        try {
            // One Email row per "emailAddresses" element. A bad element ends the loop with the
            // earlier rows kept.
            if (jsonObject.has("emailAddresses")) {

                JSONArray jsonArray_email = jsonObject
                        .getJSONArray("emailAddresses");
                for (int i = 0; i < jsonArray_email.length(); i++) {
                    // As with phones, no label leaves type 0 and an empty label, and a missing
                    // "field" leaves the address empty.
                    int nType = 0;
                    String strData1 = "";
                    String strLable = "";
                    JSONObject jsonObject_email = (JSONObject) jsonArray_email
                            .get(i);

                    // Type
                    if (jsonObject_email.has("label")) {
                        strLable = jsonObject_email.getString("label");
                        nType = convertiOSEmailLabelToEmailType(strLable);
                    }

                    // data1
                    if (jsonObject_email.has("field")){
                        strData1 = (String) jsonObject_email.get("field");
                    }

                    ContentProviderOperation.Builder builder = ContentProviderOperation
                            .newInsert(android.provider.ContactsContract.Data.CONTENT_URI);
                    builder.withValueBackReference(
                            android.provider.ContactsContract.Data.RAW_CONTACT_ID, iOrder);
                    builder.withValue(
                            android.provider.ContactsContract.Data.MIMETYPE,
                            Email.CONTENT_ITEM_TYPE);
                    builder.withValue(Email.ADDRESS, strData1);
                    builder.withValue(Email.TYPE, nType);
                    builder.withValue(Email.LABEL, strLable);

                    operations.add(builder.build());
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "putEmailFromAndroid,Exception");
            e.printStackTrace();
            nRet = false;
        }

        return nRet;
    }

    /**
     * @Function convertiOSEmailLabelToEmailType
     * @param label
     * @return int
     */
    private int convertiOSEmailLabelToEmailType(String label) {
        // Only OTHER, HOME and WORK are recognised; anything else, such as "school", maps to
        // TYPE_OTHER.
        int nType = Email.TYPE_OTHER;
        if (Utility.stringEqualsIgnoreCase(label, "OTHER")) {
            nType = Email.TYPE_OTHER;
        }else if (Utility.stringEqualsIgnoreCase(label, "HOME")) {
            nType = Email.TYPE_HOME;
        } else if (Utility.stringEqualsIgnoreCase(label, "WORK")) {
            nType = Email.TYPE_WORK;
        }
        return nType;
    }

    /**
     * Insert Webstie table;
     *
     * @param jsonObject
     * @return success return true, error return false
     */
    private boolean putWebsiteFromAndroid(JSONObject jsonObject){
        boolean nRet = true;
        try {
            // One Website row per "urls" element. The URL, the label text and the mapped type are
            // all written.
            if (jsonObject.has("urls")) {

                JSONArray jsonArray_website = jsonObject
                        .getJSONArray("urls");

                for (int i = 0; i < jsonArray_website.length(); i++) {
                    // Without a label, the type written is 0 and the label is empty.
                    int nModel = 0;
                    String strLable ="";
                    String strURL = "";
                    JSONObject jsonObject_website = (JSONObject) jsonArray_website
                            .get(i);

                    if (jsonObject_website.has("label")) {
                        strLable = jsonObject_website.getString("label");
                        nModel = convertiOSUrlLabelToWebsiteType(strLable);

                    }

                    // data1
                    if (jsonObject_website.has("field")){
                        strURL = (String) jsonObject_website.get("field");
                    }

                    ContentProviderOperation.Builder builder = ContentProviderOperation
                            .newInsert(android.provider.ContactsContract.Data.CONTENT_URI);

                    builder.withValueBackReference(Data.RAW_CONTACT_ID,
                            iOrder);
                    builder.withValue(Data.MIMETYPE,
                            CommonDataKinds.Website.CONTENT_ITEM_TYPE);
                    builder.withValue(CommonDataKinds.Website.LABEL,strLable);
                    builder.withValue(CommonDataKinds.Website.URL, strURL);
                    builder.withValue(CommonDataKinds.Website.TYPE, nModel);

                    operations.add(builder.build());

                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "putWebsiteFromAndroid,Exception");
            e.printStackTrace();
            nRet = false;
        }


        return nRet;
    }

    /**
     * @Function convertiOSUrlLabelToWebsiteType
     * @param label
     * @return int
     */
    private int convertiOSUrlLabelToWebsiteType(String label) {
        // Any label not listed below, such as "profile", stays at TYPE_OTHER.
        int nType = Website.TYPE_OTHER;
        if (Utility.stringEqualsIgnoreCase(label, "OTHER")) {  //"OTHER"		7
            nType = Website.TYPE_OTHER;
        }else if (Utility.stringEqualsIgnoreCase(label, "HOMEPAGE")) { //"HOMEPAGE" 1
            nType = Website.TYPE_HOMEPAGE;
        } else if (Utility.stringEqualsIgnoreCase(label, "HOME")) { //"HOME"		4
            nType = Website.TYPE_HOME;
        }else if (Utility.stringEqualsIgnoreCase(label, "WORK")) { //"WORK"     5
            nType = Website.TYPE_WORK;
        }else if (Utility.stringEqualsIgnoreCase(label, "BLOG")) { //"BLOG"		2
            nType = Website.TYPE_BLOG;
        }

        return nType;
    }


    /**
     * Insert IM
     *
     * @param jsonObject
     * @return
     */
    private boolean putImFromAndroid(JSONObject jsonObject) {
        boolean nRet = true;
        try {
            // Each "IMs" element is an object whose "field" holds IMService and userName.
            // getString throws when either is missing, which ends the loop with the earlier IM
            // rows queued and nRet false.
            if (jsonObject.has("IMs")) {

                JSONArray jsonArray = jsonObject.getJSONArray("IMs");

                for (int i = 0; i < jsonArray.length(); i++) {
                    String strData = "";
                    // Elements without "field" keep nProtocol 0 and empty data; elements without
                    // "label" keep type 0 and an empty label.
                    int nType = 0;
                    String strLable = "";
                    int nProtocol = 0;
                    String strCustomProtocol = "";
                    JSONObject jsonObject_im = (JSONObject) jsonArray
                            .get(i);

                    // Name
                    if (jsonObject_im.has("field")) {
                        JSONObject filedObject = jsonObject_im.getJSONObject("field");
                        //get im protocol
                        String im_service = filedObject.getString("IMService");
                        // The service name is mapped to a protocol constant, and for custom
                        // protocols the same name is also kept as CUSTOM_PROTOCOL.
                        nProtocol = convertiOSIMServiceToProtocol(im_service);
                        // Services without a built-in protocol keep their name in CUSTOM_PROTOCOL.
                        if(nProtocol == Im.PROTOCOL_CUSTOM ) {
                            strCustomProtocol = filedObject.getString("IMService");
                        }
                        //get user name
                        strData = filedObject.getString("userName");
                    }

                    // Label
                    if (jsonObject_im.has("label")) {
                        strLable = jsonObject_im.getString("label");
                        nType = convertiOSLabelToIMType(jsonObject_im.getString("label"));
                    }

                    ContentProviderOperation.Builder builder = ContentProviderOperation
                            .newInsert(Data.CONTENT_URI);
                    // CUSTOM_PROTOCOL is written on every row, as the empty string when the
                    // protocol is one of the built-in constants.
                    builder.withValueBackReference(Data.RAW_CONTACT_ID,
                            iOrder);
                    builder.withValue(Data.MIMETYPE,
                            Im.CONTENT_ITEM_TYPE);

                    builder.withValue(Im.DATA, strData);
                    builder.withValue(Im.TYPE, nType);
                    builder.withValue(Im.PROTOCOL, nProtocol);
                    builder.withValue(Im.CUSTOM_PROTOCOL, strCustomProtocol);
                    builder.withValue(Im.LABEL, strLable);
                    operations.add(builder.build());
                }
            }

        } catch (Exception ex) {
            Logger.e(TAG, "putImFromAndroid,Exception");
            ex.printStackTrace();
            nRet = false;
        }

        return nRet;

    }

    /**
     * @Function convertiOSLabelToIMType
     * @param label
     * @return int
     */
    private int convertiOSLabelToIMType(String label) {
        // HOME and WORK map to their own types; OTHER and any unmatched label keep TYPE_OTHER.
        int type = Im.TYPE_OTHER;
        if (Utility.stringEqualsIgnoreCase(label, "HOME")) {
            type = Im.TYPE_HOME;
        } else if (Utility.stringEqualsIgnoreCase(label, "WORK")) {
            type = Im.TYPE_WORK;
        } else if (Utility.stringEqualsIgnoreCase(label, "OTHER")) {
            type = Im.TYPE_OTHER;
        }
        return type;

    }

    private int convertiOSIMServiceToProtocol(String service) {
        // Unlisted services, and facebook and gadugadu explicitly, give PROTOCOL_CUSTOM. That
        // makes putImFromAndroid store the service name as the custom protocol, so "gadugadu"
        // gives custom with CUSTOM_PROTOCOL "gadugadu", while "Skype" gives PROTOCOL_SKYPE.
        int nProtocol = Im.PROTOCOL_CUSTOM;
        if (Utility.stringEqualsIgnoreCase(service, "skype"))
            nProtocol = Im.PROTOCOL_SKYPE;
        else if (Utility.stringEqualsIgnoreCase(service, "facebook"))
            nProtocol = Im.PROTOCOL_CUSTOM;
        else if (Utility.stringEqualsIgnoreCase(service, "googletalk"))
            nProtocol = Im.PROTOCOL_GOOGLE_TALK;
        else if (Utility.stringEqualsIgnoreCase(service, "aim"))
            nProtocol = Im.PROTOCOL_AIM;
        else if (Utility.stringEqualsIgnoreCase(service, "gadugadu"))
            nProtocol = Im.PROTOCOL_CUSTOM;
        else if (Utility.stringEqualsIgnoreCase(service, "icq"))
            nProtocol = Im.PROTOCOL_ICQ;
        else if (Utility.stringEqualsIgnoreCase(service, "jabber"))
            nProtocol = Im.PROTOCOL_JABBER;
        else if (Utility.stringEqualsIgnoreCase(service, "msn"))
            nProtocol = Im.PROTOCOL_MSN;
        else if (Utility.stringEqualsIgnoreCase(service, "qq"))
            nProtocol = Im.PROTOCOL_QQ;
        else if (Utility.stringEqualsIgnoreCase(service, "yahoo"))
            nProtocol = Im.PROTOCOL_YAHOO;

        return nProtocol;
    }

    /**
     * @param jsonObject
     * @return
     */
    private boolean putStructuredPostalFromAndroid(JSONObject jsonObject) {
        boolean nRet = true;
        try {

            // One StructuredPostal row per "streetAddresses" element, with the address parts taken
            // from the nested "field" object.
            if (jsonObject.has("streetAddresses")) {

                JSONArray jsonArray_sp = jsonObject
                        .getJSONArray("streetAddresses");
                for (int i = 0; i < jsonArray_sp.length(); i++) {

                    String strStart = "";
                    String strCity = "";
                    String strRegin = "";
                    String strPostcode = "";
                    String strCountry = "";
                    // This default is used only inside the label branch; without a label, neither
                    // TYPE nor LABEL is set on the row.
                    int nType = StructuredPostal.TYPE_OTHER;

                    // The builder is started before the element is read, and each address part is
                    // added only when its key exists under "field".
                    ContentProviderOperation.Builder builder = ContentProviderOperation
                            .newInsert(android.provider.ContactsContract.Data.CONTENT_URI);

                    builder.withValueBackReference(Data.RAW_CONTACT_ID,
                            iOrder);
                    builder.withValue(Data.MIMETYPE,
                            StructuredPostal.CONTENT_ITEM_TYPE);

                    // A non-object element, or a non-string label or part, throws here or below
                    // and ends the loop with the earlier addresses queued.
                    JSONObject jsonObject_sp = (JSONObject) jsonArray_sp
                            .get(i);

                    String strLabel = "";
                    if (jsonObject_sp.has("label")){
                        strLabel = (String) jsonObject_sp.get("label");
                        nType = convertiOSLabelToStructuredPostalType(strLabel);
                        builder.withValue(StructuredPostal.LABEL,
                                strLabel);
                        builder.withValue(StructuredPostal.TYPE, nType);
                    }

                    // Address fields
                    if (jsonObject_sp.has("field")) {
                        JSONObject filedObject = jsonObject_sp.getJSONObject("field");
                        if (filedObject.has("street")) {
                            strStart = (String) filedObject.get("street");
                            builder.withValue(StructuredPostal.STREET,strStart);
                        }

                        if (filedObject.has("city")) {
                            strCity = (String) filedObject.get("city");
                            builder.withValue(StructuredPostal.CITY, strCity);
                        }

                        if (filedObject.has("country")) {
                            strCountry = (String) filedObject.get("country");
                            builder.withValue(StructuredPostal.COUNTRY,
                                    strCountry);
                        }

                        if (filedObject.has("postalCode")) {
                            strPostcode = (String) filedObject.get("postalCode");
                            builder.withValue(StructuredPostal.POSTCODE,
                                    strPostcode);
                        }

                        if (filedObject.has("state")) {
                            strRegin = (String) filedObject.get("state");
                            builder.withValue(StructuredPostal.REGION,
                                    strRegin);
                        }
                    }


                    // The row is queued even when the element has neither label nor field; it then
                    // holds only the contact link and the MIME type.
                    operations.add(builder.build());
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "putStructuredPostalFromAndroid,Exception");
            e.printStackTrace();
            nRet = false;
        }


        return nRet;
    }

    /**
     * @Function convertiOSLabelToStructuredPostalType
     * @param label
     * @return int
     */
    private int convertiOSLabelToStructuredPostalType(String label) {
        // HOME, WORK and OTHER are matched; anything else stays TYPE_OTHER.
        int type = StructuredPostal.TYPE_OTHER;
        if (Utility.stringEqualsIgnoreCase(label, "HOME")) {
            type = StructuredPostal.TYPE_HOME;
        } else if (Utility.stringEqualsIgnoreCase(label, "WORK")) {
            type = StructuredPostal.TYPE_WORK;
        } else if (Utility.stringEqualsIgnoreCase(label, "OTHER")) {
            type = StructuredPostal.TYPE_OTHER;
        }
        return type;
    }

    private boolean putOrganizationFromAndroid(JSONObject jsonObject) {

        boolean nRet = true;
        try {
            // One Organization row is queued for every contact whether or not any company key is
            // present. Company, department and title are added only when their keys exist.
            ContentProviderOperation.Builder builder = ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI);
            builder.withValueBackReference(
                    ContactsContract.Data.RAW_CONTACT_ID, iOrder);
            builder.withValue(ContactsContract.Data.MIMETYPE,
                    CommonDataKinds.Organization.CONTENT_ITEM_TYPE);

            // The type is always TYPE_WORK, and no label is set.
            builder.withValue(
                    CommonDataKinds.Organization.TYPE,
                    CommonDataKinds.Organization.TYPE_WORK);

            // Company Name
            if (jsonObject.has("companyName")) {
                String company = "";
                company = (String) jsonObject.get("companyName");
                builder.withValue(CommonDataKinds.Organization.COMPANY,
                        company);
            }

            // Department
            if (jsonObject.has("department")) {
                String department = "";
                department = (String) jsonObject.get("department");
                builder.withValue(
                        CommonDataKinds.Organization.DEPARTMENT,
                        department);
            }

            // Job Title
            if (jsonObject.has("jobTitle")) {
                String jobTitle = "";
                jobTitle = (String) jsonObject.get("jobTitle");
                builder.withValue(CommonDataKinds.Organization.TITLE,
                        jobTitle);
            }

            operations.add(builder.build());

        } catch (Exception e) {
            Logger.e(TAG, "putOrganizationFromAndroid,Exception");
            e.printStackTrace();
            nRet = false;
        }


        return nRet;

    }

    // --Event
    private boolean putEventFromAndroid(JSONObject jsonObject) {

        boolean nRet = true;
        try {
            // One Event row per "dates" element, linked to the contact through iOrder.
            if (jsonObject.has("dates")) {

                JSONArray jsonArray = jsonObject.getJSONArray("dates");
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Without a label, type 0, the custom type, is written with an empty label.
                    int nEventType = 0;
                    String startDate = "";
                    String label = "";
                    JSONObject jsonObject_ev = (JSONObject) jsonArray
                            .get(i);

                    // EventData
                    if (jsonObject_ev.has("field")) {
                        startDate = (String) jsonObject_ev.get("field");
                    }
                    // EventType
                    if (jsonObject_ev.has("label")) {
                        label = (String) jsonObject_ev.get("label");
                        nEventType = convertiOSLabelToEventType(label);
                    }

                    ContentProviderOperation.Builder builder = ContentProviderOperation
                            .newInsert(android.provider.ContactsContract.Data.CONTENT_URI);
                    builder.withValueBackReference(Data.RAW_CONTACT_ID,
                            iOrder);
                    builder.withValue(Data.MIMETYPE,
                            Event.CONTENT_ITEM_TYPE);
                    // The "field" text is stored as given, with no date parsing or checking, so
                    // String2Time is not used on this path.
                    builder.withValue(Event.START_DATE, startDate);
                    builder.withValue(Event.LABEL, label);
                    builder.withValue(Event.TYPE, nEventType);

                    operations.add(builder.build());
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "putEventFromAndroid,Exception");
            e.printStackTrace();
            nRet = false;
        }


        return nRet;

    }

    /**
     * @Function convertiOSLabelToEventType
     * @param label
     * @return int
     */
    private int convertiOSLabelToEventType(String label) {

        // Unmatched labels default to TYPE_ANNIVERSARY rather than TYPE_OTHER: "graduation"
        // becomes an anniversary, and only an explicit OTHER gives TYPE_OTHER.
        int type = Event.TYPE_ANNIVERSARY; // default
        if (Utility.stringEqualsIgnoreCase(label, "ANNIVERSARY")) {
            type = Event.TYPE_ANNIVERSARY;
        } else if (Utility.stringEqualsIgnoreCase(label, "BIRTHDAY")) {
            type = Event.TYPE_BIRTHDAY;
        } else if (Utility.stringEqualsIgnoreCase(label, "OTHER")) {
            type = Event.TYPE_OTHER;
        }
        return type;

    }

    // --Note
    private boolean putNoteFromAndroid(JSONObject jsonObject) {

        boolean nRet = true;
        try {

            String note = "";

            // Add Note
            if (jsonObject.has("notes")) {
                // At most one note row per contact, made only when "notes" exists; its value must
                // be a string, or the cast throws and nothing is queued.
                note = (String) jsonObject.get("notes");
                ContentProviderOperation.Builder builder = ContentProviderOperation
                        .newInsert(Data.CONTENT_URI);
                builder.withValueBackReference(Data.RAW_CONTACT_ID,
                        iOrder);
                builder.withValue(Data.MIMETYPE, Note.CONTENT_ITEM_TYPE);

                builder.withValue(Note.NOTE, note);

                operations.add(builder.build());
            }

        } catch (Exception e) {
            Logger.e(TAG, "putNoteFromAndroid,Exception");
            e.printStackTrace();
            nRet = false;
        }

        return nRet;

    }

    /**
     * Queues one Relation row per element of "relatedNames".
     */
    private boolean putRelationFromAndroid(JSONObject jsonObject) {

        boolean nRet = true;
        try {
            if (jsonObject.has("relatedNames")) {

                JSONArray jsonArrayRelation = jsonObject
                        .getJSONArray("relatedNames");

                for (int i = 0; i < jsonArrayRelation.length(); i++) {
                    // Type 0, the custom type, is used when there is no label. The converter also
                    // sends OTHER and unmatched labels to TYPE_CUSTOM.
                    int nRelationType = 0;
                    String strData1 = "";
                    ContentProviderOperation.Builder builder = ContentProviderOperation
                            .newInsert(Data.CONTENT_URI);
                    builder.withValueBackReference(Data.RAW_CONTACT_ID,
                            iOrder);
                    builder.withValue(Data.MIMETYPE,
                            Relation.CONTENT_ITEM_TYPE);

                    JSONObject jsonObject_releation = (JSONObject) jsonArrayRelation
                            .get(i);
                    if (jsonObject_releation.has("label")) {
                        String label = jsonObject_releation
                                .getString("label");

                        nRelationType = convertiOSLabelToRelationType(label);
                    }
                    if (jsonObject_releation.has("field")){
                        strData1 = jsonObject_releation.getString("field");
                    }

                    // Unlike the other list helpers, no LABEL column is written for relations,
                    // only the type and the name.
                    builder.withValue(Relation.TYPE, nRelationType);
                    builder.withValue(Relation.NAME, strData1);

                    operations.add(builder.build());
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "putRelationFromAndroid,Exception");
            e.printStackTrace();
            nRet = false;
        }

        return nRet;

    }

    /**
     * @Function convertiOSLabelToRelationType
     * @param label
     * @return int
     */
    private int convertiOSLabelToRelationType(String label) {

        // OTHER and unknown labels both give TYPE_CUSTOM; the listed names match
        // case-insensitively, so "Mother" gives TYPE_MOTHER.
        int type = Relation.TYPE_CUSTOM; // default
        if (Utility.stringEqualsIgnoreCase(label, "MOTHER"))
            type = Relation.TYPE_MOTHER;
        else if (Utility.stringEqualsIgnoreCase(label, "FATHER"))
            type = Relation.TYPE_FATHER;
        else if (Utility.stringEqualsIgnoreCase(label, "PARENT"))
            type = Relation.TYPE_PARENT;
        else if (Utility.stringEqualsIgnoreCase(label, "BROTHER"))
            type = Relation.TYPE_BROTHER;
        else if (Utility.stringEqualsIgnoreCase(label, "SISTER"))
            type = Relation.TYPE_SISTER;
        else if (Utility.stringEqualsIgnoreCase(label, "CHILD"))
            type = Relation.TYPE_CHILD;
        else if (Utility.stringEqualsIgnoreCase(label, "FRIEND"))
            type = Relation.TYPE_FRIEND;
        else if (Utility.stringEqualsIgnoreCase(label, "SPOUSE"))
            type = Relation.TYPE_SPOUSE;
        else if (Utility.stringEqualsIgnoreCase(label, "PARTNER"))
            type = Relation.TYPE_PARTNER;
        else if (Utility.stringEqualsIgnoreCase(label, "ASSISTANT"))
            type = Relation.TYPE_ASSISTANT;
        else if (Utility.stringEqualsIgnoreCase(label, "MANAGER"))
            type = Relation.TYPE_MANAGER;
        else if (Utility.stringEqualsIgnoreCase(label, "OTHER"))
            type = Relation.TYPE_CUSTOM;

        return type;

    }

    // --NickName
    private boolean putNickNameFromAndroid(JSONObject jsonObject) {

        boolean nRet = true;
        try {

            String nickName = "";

            // --NickName
            if (jsonObject.has("nickName")) {
                // At most one nickname row, made only when "nickName" holds a string.
                nickName = (String) jsonObject.get("nickName");

                ContentProviderOperation.Builder builder = ContentProviderOperation
                        .newInsert(Data.CONTENT_URI);
                builder.withValueBackReference(Data.RAW_CONTACT_ID,
                        iOrder);
                builder.withValue(Data.MIMETYPE,
                        Nickname.CONTENT_ITEM_TYPE);
                builder.withValue(Nickname.NAME, nickName);
                // Type 0 is the custom type, and no label accompanies it.
                builder.withValue(Nickname.TYPE, 0);

                operations.add(builder.build());
            }

        } catch (Exception e) {
            Logger.e(TAG, "putNickNameFromAndroid,Exception");
            e.printStackTrace();
            nRet = false;
        }

        return nRet;

    }

    // --Birthday
    private boolean putBirthdayFromAndroid(JSONObject jsonObject) {

        boolean nRet = true;
        try {

            String strBirthday = "";
            // --Birthday
            if (jsonObject.has("birthday")) {

                // The "birthday" key adds its own Event row with TYPE_BIRTHDAY, independent of the
                // "dates" array, so a birthday given in both becomes two event rows. The date text
                // is stored unparsed.
                strBirthday = (String) jsonObject.get("birthday");

                ContentProviderOperation.Builder builder = ContentProviderOperation
                        .newInsert(Data.CONTENT_URI);
                builder.withValueBackReference(Data.RAW_CONTACT_ID,
                        iOrder);
                builder.withValue(Data.MIMETYPE, Event.CONTENT_ITEM_TYPE);
                builder.withValue(Event.START_DATE, strBirthday);
                builder.withValue(Event.TYPE, Event.TYPE_BIRTHDAY);

                operations.add(builder.build());
            }
        } catch (Exception e) {
            Logger.e(TAG, "putNickNameFromAndroid,Exception");
            e.printStackTrace();
            nRet = false;
        }

        return nRet;

    }

    /**
     * Insert Photo;
     *
     * @param jsonObject
     * @return
     */

    private boolean putPhotoFromAndroid(JSONObject jsonObject) {
        boolean nRet = true;

        try {

            // A photo row is added only when "encodedPhotoString" exists and decodes to at least
            // one byte.
            if (jsonObject.has("encodedPhotoString")) {

                String imgString = "";
                imgString = (String) jsonObject.get("encodedPhotoString");


                // Decoding uses Base64.DEFAULT. Malformed input throws IllegalArgumentException,
                // which the catch below logs, and a string that decodes to nothing queues no row.
                byte[] photo_buffer = Base64.decode(imgString, Base64.DEFAULT);

                if(photo_buffer != null && photo_buffer.length > 0){
                    ContentProviderOperation.Builder builder = ContentProviderOperation
                            .newInsert(ContactsContract.Data.CONTENT_URI);

                    builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,
                            this.iOrder);

                    ContentValues values = new ContentValues();
                    values.put(ContactsContract.Data.MIMETYPE,Photo.CONTENT_ITEM_TYPE);
                    // IS_SUPER_PRIMARY set to 1 marks this photo as the primary one for the
                    // aggregated contact.
                    values.put(ContactsContract.Data.IS_SUPER_PRIMARY,1);
                    values.put(ContactsContract.CommonDataKinds.Photo.PHOTO,photo_buffer);

                    builder.withValues(values);


                    operations.add(builder.build());
                }

            }
        }catch(Exception e) {
            // Only the exception text is logged; nRet false does not reach addNewItemFromAndroid,
            // which ignores helper results.
            Logger.e(TAG, "putPhotoFromAndroid,Exception:" + e.toString());
            nRet = false;
        }

        return nRet;
    }


    @Override
    public int addnewItem(Item objItem, boolean bLast) {
        // Item-based inserts queue nothing here and always report 0.
        return 0;
    }

    @Override
    public int getCounts() {
        // Reports 0 without querying the provider.
        return 0;
    }

    @Override
    public int DeleteAll() {
        // Deletes nothing and returns 0.
        return 0;
    }
}
