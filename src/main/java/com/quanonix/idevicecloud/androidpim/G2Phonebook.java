/*
 * Builds Android contacts-provider insert operations from a JSON contact and writes them to the
 * provider in batches. addNewItemFromAndroid takes the JSON text from an Item, flushes the shared
 * operations queue at a contact boundary once it reaches MAX_APPLYBATCH_OP_SIZE, and then calls
 * the put helpers. putRawContactFromAndroid must run first: it records the raw contact's queue
 * index in iOrder, and every later data row back-references that index so the provider fills in
 * the new raw contact id. WriteData sends the queue with applyBatch, retries shorter heads of it
 * after a batch failure, and then clears it. The group helpers query and create Groups rows
 * directly through cr instead of queueing them.
 */
package com.quanonix.idevicecloud.androidpim;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.TransactionTooLargeException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.text.format.Time;
import android.util.Base64;

import com.quanonix.idevicecloud.common.Field;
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

public class G2Phonebook extends CPim {
	private final String TAG = "G2Phonebook";
	/**
	 * Queue length at which addNewItemFromAndroid flushes. The check runs before and after each
	 * contact, so one contact's rows can push the queue past this figure before they are written.
	 */
	private static int MAX_APPLYBATCH_OP_SIZE = 400;

	public G2Phonebook(Context context) {
		super(context);
		// Field initializers run right after super returns, so operations is already a fresh list
		// at this point.
		operations.clear();
	}

	public G2Phonebook getInstance(Context context) {
		// Returns the stored m_pim when it is set, so the context passed here only matters on the
		// first call; otherwise a new instance is created, stored in m_pim and returned.
		if (m_pim != null)
			return (G2Phonebook) m_pim;
		else {
			m_pim = new G2Phonebook(context);
			return (G2Phonebook) m_pim;
		}
	}

	/**
	 * Sends all queued operations to the contacts provider in one applyBatch call. It returns 0 on
	 * success or when nothing is queued. It returns DERR_WRITEDATA when the first call gives no
	 * results or an unexpected exception escapes. Failures inside the retry loops are only logged
	 * and leave the return value at 0.
	 */
	int WriteData(int nSize) {
		// Stays 0 unless the first batch returns nothing or an exception reaches the outer catch.
		int nRet = 0;
		try {

			// An empty queue skips every provider call, so the method only clears the empty list
			// and returns 0.
			if (operations.size() > 0) {
				try {
					Logger.d(TAG, "start applyBatch--"+System.currentTimeMillis());
					// The whole queue goes in as one batch, so each back reference to iOrder is an
					// index into this same list and resolves to the id created by that earlier
					// insert.
					final ContentProviderResult[] counts = cr.applyBatch(
							ContactsContract.AUTHORITY, operations);
					Logger.d(TAG,"end applyBatch--"+System.currentTimeMillis());
					if (counts != null) {
						Logger.d(TAG,"end applyBatch-- Insert Data count = "+ counts.length);
					}
					// A null or empty result array counts as failure and is reported as
					// DERR_WRITEDATA, the code addNewItemFromAndroid checks for.
					if (counts == null || counts.length == 0) {
						nRet = RetCode.PIMError.DERR_WRITEDATA;
						Logger.w(TAG, "Insert Datas failed!");
					}
				} catch (TransactionTooLargeException transactiontoolarge) {
					Logger.d(TAG, "WriteData TransactionTooLargeException before size = "+ operations.size());
					// Retry with smaller batches taken from the head of the list
					int nsubsize = operations.size();
					do {
						nsubsize -= 100;
						// The clamp stops a negative size or a size larger than the shrinking list
						// from reaching subList; in either case the whole remaining list is tried.
						if (nsubsize < 0 || nsubsize > operations.size()) {
							nsubsize = operations.size();
						}
						// applyBatch takes an ArrayList, while subList returns only a view, so the
						// head is copied into a new ArrayList before it is sent.
						List<ContentProviderOperation> listsub = new ArrayList<ContentProviderOperation>(operations).subList(0, nsubsize);
						ArrayList<ContentProviderOperation> oplist= new ArrayList<ContentProviderOperation>(listsub);
						int ncount = 0;
						try {
							final ContentProviderResult[] counts = cr.applyBatch(ContactsContract.AUTHORITY, oplist);
							if (counts != null) {
								ncount = counts.length;
								Logger.d(TAG,"end applyBatch-- Insert Data count = "+ counts.length);
							}
						} catch (TransactionTooLargeException e) {
							// A failure of this sub-batch is only logged; ncount stays 0, and the
							// check below decides whether to try a shorter head or stop.
							Logger.e(TAG, "WriteData TransactionTooLargeException size = "+ nsubsize);
						} catch (OperationApplicationException e) {
							Logger.e(TAG, "WriteData OperationApplicationException size = "+ nsubsize);
						}
						// Only a batch that returned results is removed. A failed batch stays
						// queued, and the next pass tries a shorter head of it; when the whole
						// rest fails, the retry ends and the rest is dropped.
						if (ncount > 0){
							operations.removeAll(oplist);
						} else if (nsubsize == operations.size()) {
							break;
						}
					} while (operations.size() > 0);
				} catch (OperationApplicationException OperationApplicatins) {
					// This recovery loop runs the same steps as the TransactionTooLargeException
					// branch, but starts after the whole batch has failed while being applied.
					Logger.e(TAG, "WriteData OperationApplicationException before size = "+ operations.size());
					// Retry with smaller batches taken from the head of the list
					int nsubsize = operations.size();
					do {
						nsubsize -= 100;
						if (nsubsize < 0 || nsubsize > operations.size()) {
							nsubsize = operations.size();
						}
						List<ContentProviderOperation> listsub = new ArrayList<ContentProviderOperation>(operations).subList(0, nsubsize);
						ArrayList<ContentProviderOperation> oplist= new ArrayList<ContentProviderOperation>(listsub);
						int ncount = 0;
						try {
							final ContentProviderResult[] counts = cr.applyBatch(ContactsContract.AUTHORITY, oplist);
							if (counts != null) {
								ncount = counts.length;
								Logger.d(TAG,"end applyBatch-- Insert Data count = "+ counts.length);
							}
						} catch (TransactionTooLargeException e) {
							Logger.e(TAG, "WriteData TransactionTooLargeException size = "+ nsubsize);
						} catch (OperationApplicationException e) {
							Logger.e(TAG, "WriteData OperationApplicationException size = "+ nsubsize);
						}
						// The same rule as the first loop: remove only a head that returned
						// results, and stop once the full remaining list has failed.
						if (ncount > 0){
							operations.removeAll(oplist);
						} else if (nsubsize == operations.size()) {
							break;
						}

					} while (operations.size() > 0);
				}
			}

		} catch (Exception Ex) {
			Ex.printStackTrace();
			Logger.e(TAG, "WriteData,Exception");
			nRet = RetCode.PIMError.DERR_WRITEDATA;
		}
		// The queue is emptied whatever happened, so operations that were never written are
		// dropped and are not sent on the next call.
		operations.clear();
		return nRet;
	}

	@Override
	protected Time String2Time(String strTime, String strTZ) {

		boolean bLinxTime = false;
		// clear sets the timezone to strTZ, or to the device default when none is given, and
		// zeroes every field before the value is parsed into it.
		Time dttime = new Time(Time.TIMEZONE_UTC);
		if (strTZ != null) {
			dttime.clear(strTZ);
		} else {
			dttime.clear(TimeZone.getDefault().getID());
		}
		// find matches a run of nine or more digits anywhere in the string. A plain YYYYMMDD value
		// has only eight digits, and YYYYMMDD plus a separator plus HHMMSS has runs of eight and
		// six, so both forms fall through to the field parsing below.
		Pattern p = Pattern.compile("\\d{9,}");
		Matcher m = p.matcher(strTime);
		boolean result = m.find();
		if (result) {
			// The whole string is parsed as epoch milliseconds. Any non-digit character around the
			// digit run makes parseLong throw, and that exception is not caught in this method.
			dttime.set(Long.parseLong(strTime));
			bLinxTime = true;
		}
		if (!bLinxTime) {
			int nY, nM, nD, nH, nmin, nS;
			try {
				// Fixed positions: year from 0 to 4, month from 4 to 6, day from 6 to 8. Any
				// string longer than eight characters must also carry HHMMSS starting at index 9,
				// because the character at index 8 is skipped as a separator.
				nY = Integer.valueOf(strTime.substring(0, 4));
				nM = Integer.valueOf(strTime.substring(4, 6));
				nD = Integer.valueOf(strTime.substring(6, 8));
				nH = 0;
				nmin = 0;
				nS = 0;
				if (strTime.length() > 8) {
					nH = Integer.valueOf(strTime.substring(9, 11));
					nmin = Integer.valueOf(strTime.substring(11, 13));
					nS = Integer.valueOf(strTime.substring(13, 15));
				}
				// Time counts months from zero, so a month field of 01 becomes 0. The arguments
				// run from second up to year.
				dttime.set(nS, nmin, nH, nD, nM - 1, nY);
			} catch (Exception efmt) {
				Logger.e("CPIM", "parse starttime exception",efmt);
			}
		}
		return dttime;
	}

	@Override
	public void SetAccount(String sType, String sName) {
		String[] projection = new String[] { Groups._ID, Groups.ACCOUNT_NAME,
				Groups.ACCOUNT_TYPE };
		String selection = Groups.ACCOUNT_NAME + "=? and "
				+ Groups.ACCOUNT_TYPE + " = ?";
		// String.valueOf turns a null name or type into the text "null", so the query then matches
		// a group whose account name or type is literally that text.
		String[] selectionArgs = new String[] { String.valueOf(sName),
				String.valueOf(sType) };
		try {
			Cursor managedCursor = cr.query(Groups.CONTENT_URI, projection,
					selection, selectionArgs, null);
			Logger.i(TAG, "Listing Selected Group ship Only");
			if (managedCursor != null && managedCursor.moveToFirst()) {
				// Only the first matching group's _ID is kept; when nothing matches, sGroup keeps
				// its earlier value.
				sGroup = managedCursor.getString(managedCursor
						.getColumnIndex(Groups._ID));
			} else
				Logger.i(TAG, "No Accounts");
			if (managedCursor != null)
				managedCursor.close();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		// The base-class account handling runs only after this group lookup has finished.
		super.SetAccount(sType, sName);
	}

	/**
	 * Pending provider operations shared by every put helper and by WriteData; their order
	 * matters, because back references point to positions in this list.
	 */
	private ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

	/**
	 * Group row ids collected by putGroupsFromAndroid for the current contact. The list is reset
	 * at the start of each addNewItemFromAndroid call.
	 */
	private ArrayList<String> mGroups = new ArrayList<String>();

	/**
	 * Queues the contact whose JSON is the buffer of the first field under key 10000 of objItem. A
	 * null objItem queues nothing and forces a write. Returns 1 when the item has no such field
	 * and DERR_WRITEDATA when a write fails; otherwise it returns 0. A JSON error is logged and
	 * leaves ret unchanged.
	 */
	public int addNewItemFromAndroid(Item objItem, boolean bLast) {
		// Resetting here keeps group memberships gathered for one contact from being added to the
		// next one.
		mGroups.clear();
		int ret = 0;
		if (objItem == null) {
			bLast =true;
		}else {
	
			ArrayList<Field> arrList = objItem.m_objFieldArray.get(10000);
	
			if(arrList != null){
	
				// Only the first field is used. An empty list makes get(0) throw before the try
				// block, so that exception leaves the method.
				String json_pb = arrList.get(0).m_strBuffer;
				try {
					JSONObject jsonObject = new JSONObject(json_pb);
					
					// The flush happens before this contact's raw insert is queued. That keeps the
					// contact and its data rows in one batch, so the iOrder index they share stays
					// valid.
					if(operations.size() >= MAX_APPLYBATCH_OP_SIZE ){
						Logger.d(TAG, "operations.size ="+operations.size());
						ret = WriteData(0);
						if(ret == RetCode.PIMError.DERR_WRITEDATA){
							// When this flush fails, the method returns at once and the contact is
							// never queued.
							return  ret;
						}
					}
					
					// This call must come first, because it sets iOrder, which every following
					// helper uses as the back-reference index.
					putRawContactFromAndroid(jsonObject);
	
					putStructuredNameFromAndroid(jsonObject);
	
					putPhotoFromAndroid(jsonObject);
	
					putNumberFromAndroid(jsonObject);
	
					putEmailFromAndroid(jsonObject);
					putWebsiteFromAndroid(jsonObject);
	
					putStructuredPostalFromAndroid(jsonObject);
	
					putImFromAndroid(jsonObject);
	
					putOrganizationFromAndroid(jsonObject);
	
					putEventFromAndroid(jsonObject);
					putNoteFromAndroid(jsonObject);
					putRelationFromAndroid(jsonObject);
	
					putNickNameFromAndroid(jsonObject);
					putBirthdayFromAndroid(jsonObject);
					System.gc();
				} catch (Exception Ex) {
					Logger.e(TAG, "addNewItemFromAndroid,Exception");
					Ex.printStackTrace();
				}
	
			}else
				ret = 1;
		}
		
		// Flushes after the item when the cap is reached, or when bLast is set; a null objItem
		// sets bLast, so it writes out whatever is still queued.
		if(operations.size() >= MAX_APPLYBATCH_OP_SIZE || bLast){
			if (WriteData(0) == RetCode.PIMError.DERR_WRITEDATA) {
				ret = RetCode.PIMError.DERR_WRITEDATA;
			}
		}
		return ret;
	}

	/**
	 * Queue index of the current contact's raw-contact insert, set by putRawContactFromAndroid and
	 * read by every data-row helper.
	 */
	private int iOrder = 0;

	/**
	 * Queues the raw contact insert under the current account. starred may be a JSON string,
	 * number or boolean; true counts as "1".
	 */
	private boolean putRawContactFromAndroid(JSONObject jsonObject) {
		boolean bRet = false;
		try {
			String starred = "0";
			if(jsonObject.has("starred")){
				Object value = jsonObject.get("starred");
				// A Boolean becomes "1" or "0"; any other value is written as its toString text,
				// so the number 1 becomes "1".
				starred = value instanceof Boolean ? ((Boolean) value ? "1" : "0") : value.toString();
			}

			ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(RawContacts.CONTENT_URI);
			builder.withValue(RawContacts.ACCOUNT_TYPE, sAccountType);
			builder.withValue(RawContacts.ACCOUNT_NAME, sAccountName);
			builder.withValue(RawContacts.STARRED, starred);
			builder.withValue(RawContacts.DISPLAY_NAME_PRIMARY, "");
			// Data rows of this contact refer back to this operation index
			iOrder = operations.size();
			operations.add(builder.build());

			bRet = true;
		} catch (Exception Ex) {
			Logger.e(TAG, Ex.getMessage());
			Ex.printStackTrace();
		}
		return bRet;
	}

	private boolean putStructuredNameFromAndroid(JSONObject jsonObject) {
		// bRet is never changed, so this method returns true even when the JSON is malformed.
		boolean bRet = true;
		try {
			if(jsonObject.has("structuredname")){
				JSONArray jsonArray = jsonObject.getJSONArray("structuredname");

				// One ContentValues object is shared by every array entry. When two entries both
				// carry a given name part, the later one wins, and only one name row is queued.
				ContentValues values = new ContentValues();
				values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject_structuredname = (JSONObject) jsonArray.get(i);
					if (jsonObject_structuredname.has(StructuredName.DISPLAY_NAME)) {
						// Each cast needs a JSON string. A number here throws ClassCastException,
						// and the catch below then skips the name row completely.
						String structuredname_value = (String) jsonObject_structuredname.get(StructuredName.DISPLAY_NAME);
						values.put(StructuredName.DISPLAY_NAME,structuredname_value);
					}
					if (jsonObject_structuredname.has(StructuredName.GIVEN_NAME)) {
						String structuredname_value = (String) jsonObject_structuredname.get(StructuredName.GIVEN_NAME);
						values.put(StructuredName.GIVEN_NAME, structuredname_value);
					}
					if (jsonObject_structuredname.has(StructuredName.MIDDLE_NAME)) {
						String structuredname_value = (String) jsonObject_structuredname.get(StructuredName.MIDDLE_NAME);
						values.put(StructuredName.MIDDLE_NAME,structuredname_value);
					}
					if (jsonObject_structuredname.has(StructuredName.FAMILY_NAME)) {
						String structuredname_value = (String) jsonObject_structuredname.get(StructuredName.FAMILY_NAME);
						values.put(StructuredName.FAMILY_NAME, structuredname_value);
					}
					if (jsonObject_structuredname.has(StructuredName.PREFIX)) {
						String structuredname_value = (String) jsonObject_structuredname.get(StructuredName.PREFIX);
						values.put(StructuredName.PREFIX,structuredname_value);
					}
					if (jsonObject_structuredname.has(StructuredName.SUFFIX)) {
						String structuredname_value = (String) jsonObject_structuredname.get(StructuredName.SUFFIX);
						values.put(StructuredName.SUFFIX,structuredname_value);
					}
					if (jsonObject_structuredname.has(StructuredName.PHONETIC_FAMILY_NAME)) {
						String structuredname_value = (String) jsonObject_structuredname.get(StructuredName.PHONETIC_FAMILY_NAME);
						values.put(StructuredName.PHONETIC_FAMILY_NAME,structuredname_value);
					}
					if (jsonObject_structuredname.has(StructuredName.PHONETIC_MIDDLE_NAME)) {
						String structuredname_value = (String) jsonObject_structuredname.get(StructuredName.PHONETIC_MIDDLE_NAME);
						values.put(StructuredName.PHONETIC_MIDDLE_NAME,structuredname_value);
					}
					if (jsonObject_structuredname.has(StructuredName.PHONETIC_GIVEN_NAME)) {
						String structuredname_value = (String) jsonObject_structuredname.get(StructuredName.PHONETIC_GIVEN_NAME);
						values.put(StructuredName.PHONETIC_GIVEN_NAME,structuredname_value);
					}
				}

				// This row is queued even for an empty array, and then it holds only the MIME type
				// and the raw contact back reference.
				operations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
						.withValueBackReference(StructuredName.RAW_CONTACT_ID,iOrder).withValues(values).build());
			}
		} catch (Exception Ex) {
			Logger.e(TAG, "putStructuredNameFromAndroid,Exception");
			Ex.printStackTrace();
		}
		return bRet;
	}

	private boolean putNumberFromAndroid(JSONObject jsonObject) {
		boolean bRet = false;
		try {
			if(jsonObject.has("number")){
				JSONArray jsonArray = jsonObject.getJSONArray("number");
				// One phone row is queued per entry. A missing key falls back to type 0, an empty
				// number or an empty label.
				for (int i = 0; i < jsonArray.length(); i++) {
					int number_value1 = 0;
					String number_value = "";
					String number_value3 = "";

					JSONObject jsonObject_number = (JSONObject) jsonArray.get(i);

					if (jsonObject_number.has("data2")) {
						// data2 must be a JSON integer. A quoted value throws ClassCastException,
						// which ends the loop; rows queued for earlier entries stay queued and the
						// method returns false.
						number_value1 = (Integer) jsonObject_number.get("data2");
					}
					if (jsonObject_number.has("data3")) {
						number_value3 = (String) jsonObject_number.get("data3");
					}
					if (jsonObject_number.has("data1")) {
						number_value = (String) jsonObject_number.get("data1");
					}
					{

						ContentProviderOperation.Builder builder = ContentProviderOperation
								.newInsert(Data.CONTENT_URI);
						builder.withValueBackReference(Phone.RAW_CONTACT_ID,
								iOrder);
						builder.withValue(Data.MIMETYPE,
								Phone.CONTENT_ITEM_TYPE);
						builder.withValue(Phone.NUMBER, number_value);
						builder.withValue(Phone.TYPE, number_value1);
						builder.withValue(Phone.LABEL, number_value3);
						operations.add(builder.build());
					}
				}
			}
			bRet = true;
		} catch (Exception Ex) {
			Logger.e(TAG, "putNumberFromAndroid,Exception");
			Ex.printStackTrace();
		}
		return bRet;
	}

	private boolean putEmailFromAndroid(JSONObject jsonObject) {
		boolean bRet = false;
		try {
			if(jsonObject.has("email")){
				JSONArray jsonArray = jsonObject.getJSONArray("email");
				// Same mapping as the phone rows: data1 is the address, data2 the integer type and
				// data3 the label, with one row per entry.
				for (int i = 0; i < jsonArray.length(); i++) {
					int number_value1 = 0;
					String email_value = "";
					String email_value3 = "";
					JSONObject jsonObject_email = (JSONObject) jsonArray.get(i);
					if (jsonObject_email.has("data2")) {
						number_value1 = (Integer) jsonObject_email.get("data2");
					}
					if (jsonObject_email.has("data1")) {
						email_value = (String) jsonObject_email.get("data1");
					}
					if (jsonObject_email.has("data3")) {
						email_value3 = (String) jsonObject_email.get("data3");
					}
					{

						ContentProviderOperation.Builder builder = ContentProviderOperation
								.newInsert(Data.CONTENT_URI);
						builder.withValueBackReference(
								CommonDataKinds.Email.RAW_CONTACT_ID, iOrder);
						builder.withValue(Data.MIMETYPE,
								CommonDataKinds.Email.CONTENT_ITEM_TYPE);
						builder.withValue(CommonDataKinds.Email.DATA, email_value);
						builder.withValue(CommonDataKinds.Email.TYPE, number_value1);
						builder.withValue(CommonDataKinds.Email.LABEL, email_value3);
						operations.add(builder.build());
					}
				}
			}
			bRet = true;
		} catch (Exception Ex) {
			Logger.e(TAG, "putEmailFromAndroid,Exception");
			Ex.printStackTrace();
		}
		return bRet;
	}

	private boolean putWebsiteFromAndroid(JSONObject jsonObject) {
		boolean bRet = false;
		try {

			if(jsonObject.has("website")){
				JSONArray jsonArray = jsonObject.getJSONArray("website");
				// One website row per entry: data1 is the URL, data2 the integer type and data3
				// the label.
				for (int i = 0; i < jsonArray.length(); i++) {
					int website_value1 = 0;
					String website_value2 = "";
					String website_value3 = "";
					JSONObject jsonObject_website = (JSONObject) jsonArray.get(i);
					if (jsonObject_website.has("data2")) {
						website_value1 = (Integer) jsonObject_website.get("data2");
					}
					if (jsonObject_website.has("data1")) {
						website_value2 = (String) jsonObject_website.get("data1");
					}
					if (jsonObject_website.has("data3")) {
						website_value3 = (String) jsonObject_website.get("data3");
					}
					{

						ContentProviderOperation.Builder builder = ContentProviderOperation
								.newInsert(Data.CONTENT_URI);
						builder.withValueBackReference(Website.RAW_CONTACT_ID,iOrder);
						builder.withValue(Data.MIMETYPE,Website.CONTENT_ITEM_TYPE);
						builder.withValue(Website.LABEL, website_value3);
						builder.withValue(Website.URL, website_value2);
						builder.withValue(Website.TYPE, website_value1);

						operations.add(builder.build());
					}
				}
			}
			bRet = true;
		} catch (Exception Ex) {
			Logger.e(TAG, "putWebsiteFromAndroid,Exception");
			Ex.printStackTrace();
		}
		return bRet;
	}

	private boolean putImFromAndroid(JSONObject jsonObject) {
		boolean bRet = false;
		try {
			if(jsonObject.has("im")){
				JSONArray jsonArray = jsonObject.getJSONArray("im");

				// One IM row per entry: data2 is the type, data5 the protocol number, data1 the
				// handle, data3 the label and data6 the custom protocol.
				for (int i = 0; i < jsonArray.length(); i++) {
					int im_value1 = 0;
					int im_value2 = 0;
					String im_value3 = "";
					String im_value4 = "";
					String im_value5 = "";
					JSONObject jsonObject_im = (JSONObject) jsonArray.get(i);
					if (jsonObject_im.has("data2")) {
						im_value1 = (Integer) jsonObject_im.get("data2");
					}
					if (jsonObject_im.has("data5")) {
						im_value2 = (Integer) jsonObject_im.get("data5");
					}
					if (jsonObject_im.has("data1")) {
						// getString turns a non-string value into its text instead of throwing the
						// way the casts above do.
						im_value3 = jsonObject_im.getString("data1");
					}
					if (jsonObject_im.has("data3")) {
						im_value4 = jsonObject_im.getString("data3");
					}
					if (jsonObject_im.has("data6")) {
						im_value5 = jsonObject_im.getString("data6");
					}

					{

						ContentProviderOperation.Builder builder = ContentProviderOperation
								.newInsert(Data.CONTENT_URI);
						builder.withValueBackReference(Im.RAW_CONTACT_ID,
								iOrder);
						builder.withValue(Data.MIMETYPE,
								Im.CONTENT_ITEM_TYPE);
						builder.withValue(Im.PROTOCOL, im_value2);
						builder.withValue(Im.CUSTOM_PROTOCOL, im_value5);
						builder.withValue(Im.TYPE, im_value1);
						builder.withValue(Im.DATA, im_value3);
						builder.withValue(Im.LABEL, im_value4);

						operations.add(builder.build());
					}
				}
			}
			bRet = true;
		} catch (Exception Ex) {
			Logger.e(TAG, "putImFromAndroid,Exception");
			Ex.printStackTrace();
		}
		return bRet;
	}

	private boolean putStructuredPostalFromAndroid(JSONObject jsonObject) {
		boolean bRet = false;
		try {
			if(jsonObject.has("structuredpostal")){
				JSONArray jsonArray = jsonObject.getJSONArray("structuredpostal");

				{

					// A single builder collects every array entry, so for example two entries that
					// both carry data7 produce one postal row with the second entry's city. Even
					// an empty array queues one row.
					ContentProviderOperation.Builder builder = ContentProviderOperation
							.newInsert(Data.CONTENT_URI);
					builder.withValueBackReference(
							StructuredPostal.RAW_CONTACT_ID, iOrder);
					builder.withValue(Data.MIMETYPE,
							StructuredPostal.CONTENT_ITEM_TYPE);

					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject_sp = (JSONObject) jsonArray
								.get(i);

						// Keys map in order: data2 type, data3 label, data4 street, data5 PO box,
						// data6 neighborhood, data7 city, data8 region, data9 postcode, data10
						// country.
						if (jsonObject_sp.has("data2")) {
							int postal_value10 = (Integer) jsonObject_sp
									.get("data2");
							builder.withValue(StructuredPostal.TYPE,
									postal_value10);
						}
						if (jsonObject_sp.has("data3")) {
							String postal_value19 = (String) jsonObject_sp
									.get("data3");
							builder.withValue(StructuredPostal.LABEL,
									postal_value19);
						}

						if (jsonObject_sp.has("data4")) {
							String postal_value1 = (String) jsonObject_sp
									.get("data4");
							builder.withValue(
									StructuredPostal.STREET,
									postal_value1);
						}
						if (jsonObject_sp.has("data5")) {

							String postal_value11 = (String) jsonObject_sp
									.get("data5");
							builder.withValue(
									StructuredPostal.POBOX,
									postal_value11);
						}
						if (jsonObject_sp.has("data6")) {

							String postal_value3 = (String) jsonObject_sp
									.get("data6");
							builder.withValue(StructuredPostal.NEIGHBORHOOD,
									postal_value3);

						}
						if (jsonObject_sp.has("data7")) {

							String postal_value4 = (String) jsonObject_sp
									.get("data7");
							builder.withValue(StructuredPostal.CITY,
									postal_value4);

						}
						if (jsonObject_sp.has("data8")) {

							String postal_value5 = (String) jsonObject_sp
									.get("data8");
							builder.withValue(StructuredPostal.REGION,
									postal_value5);

						}
						if (jsonObject_sp.has("data9")) {

							String postal_value6 = (String) jsonObject_sp
									.get("data9");
							builder.withValue(StructuredPostal.POSTCODE,
									postal_value6);

						}
						if (jsonObject_sp.has("data10")) {

							String postal_value2 = (String) jsonObject_sp
									.get("data10");
							builder.withValue(StructuredPostal.COUNTRY,
									postal_value2);

						}
					}
					operations.add(builder.build());
				}
			}
			bRet = true;
		} catch (Exception Ex) {
			Logger.e(TAG, "putStructuredPostalFromAndroid,Exception");
			Ex.printStackTrace();
		}
		return bRet;
	}

	private boolean putOrganizationFromAndroid(JSONObject jsonObject) {
		boolean bRet = false;
		try {
			if(jsonObject.has("organization")){
				JSONArray jsonArray = jsonObject.getJSONArray("organization");

				// One organization row per entry, each built from its own ContentValues.
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject_organization = (JSONObject) jsonArray
							.get(i);
					ContentProviderOperation.Builder builder = ContentProviderOperation
							.newInsert(Data.CONTENT_URI);
					builder.withValueBackReference(
							CommonDataKinds.Organization.RAW_CONTACT_ID, iOrder);
					builder.withValue(Data.MIMETYPE,
							CommonDataKinds.Organization.CONTENT_ITEM_TYPE);

					ContentValues values = new ContentValues();
					values.put(Data.MIMETYPE,Organization.CONTENT_ITEM_TYPE);
					// The type defaults to TYPE_WORK and is replaced only when the entry carries
					// data2.
					values.put(Organization.TYPE, Organization.TYPE_WORK);

					if (jsonObject_organization.has("data1")) {
						String organization_value1 = (String) jsonObject_organization.get("data1");
						values.put(Organization.COMPANY, organization_value1);
					}
					if (jsonObject_organization.has("data2")) {
						int organization_value2 = (Integer) jsonObject_organization.get("data2");
						values.put(Organization.TYPE, organization_value2);
					}
					if (jsonObject_organization.has("data3")) {
						String organization_value3 = (String) jsonObject_organization.get("data3");
						values.put(Organization.LABEL, organization_value3);
					}
					if (jsonObject_organization.has("data4")) {
						String organization_value7 = (String) jsonObject_organization.get("data4");
						values.put(Organization.TITLE, organization_value7);
					}
					if (jsonObject_organization.has("data5")) {
						String organization_value8 = (String) jsonObject_organization.get("data5");
						values.put(Organization.DEPARTMENT, organization_value8);
					}
					if (jsonObject_organization.has("data6")) {
						String organization_value6 = (String) jsonObject_organization.get("data6");
						values.put(Organization.JOB_DESCRIPTION, organization_value6);
					}
					if (jsonObject_organization.has("data7")) {
						String organization_value5 = (String) jsonObject_organization.get("data7");
						values.put(Organization.SYMBOL, organization_value5);
					}
					if (jsonObject_organization.has("data8")) {
						String organization_value9 = (String) jsonObject_organization.get("data8");
						values.put(Organization.PHONETIC_NAME, organization_value9);
					}
					if (jsonObject_organization.has("data9")) {
						String organization_value10 = (String) jsonObject_organization.get("data9");
						values.put(Organization.OFFICE_LOCATION, organization_value10);
					}
					// withValues merges the map into the builder, so the MIME type set on the
					// builder is put again with the same value.
					builder.withValues(values);
					operations.add(builder.build());
				}
			}

			bRet = true;
		} catch (Exception Ex) {
			Logger.e(TAG, "putOrganizationFromAndroid,Exception");
			Ex.printStackTrace();
		}
		return bRet;
	}

	private boolean putEventFromAndroid(JSONObject jsonObject) {
		boolean bRet = false;
		try {
			if(jsonObject.has("event")){
				JSONArray jsonArray = jsonObject.getJSONArray("event");

				// One event row per entry: data1 becomes the start date text, data2 the integer
				// type and data3 the label.
				for (int i = 0; i < jsonArray.length(); i++) {
					int date_value1 = 0;
					String date_value2 = "";
					String date_value3 = "";
					JSONObject jsonObject_event = (JSONObject) jsonArray.get(i);
					if (jsonObject_event.has("data2")) {
						date_value1 = (Integer) jsonObject_event.get("data2");
					}
					if (jsonObject_event.has("data1")) {
						date_value2 = (String) jsonObject_event.get("data1");
					}
					
					if (jsonObject_event.has("data3")) {
						date_value3 = (String) jsonObject_event.get("data3");
					}
					{
						ContentProviderOperation.Builder builder = ContentProviderOperation
								.newInsert(Data.CONTENT_URI);
						builder.withValueBackReference(
								CommonDataKinds.Event.RAW_CONTACT_ID,
								iOrder);
						builder.withValue(Data.MIMETYPE,
								CommonDataKinds.Event.CONTENT_ITEM_TYPE);

						builder.withValue(CommonDataKinds.Event.START_DATE,date_value2);
						builder.withValue(CommonDataKinds.Event.LABEL,date_value3);
						builder.withValue(CommonDataKinds.Event.TYPE, date_value1);
						operations.add(builder.build());
					}
				}
			}
			bRet = true;
		} catch (Exception Ex) {
			Logger.e(TAG, "putEventFromAndroid,Exception");
			Ex.printStackTrace();
		}
		return bRet;
	}

	private boolean putSipaddressFromAndroid(JSONObject jsonObject) {
		// bRet is never set to false, so this method reports success even when the catch below
		// runs.
		boolean bRet = true;
		try {
			if(jsonObject.has("sipaddress")){
				JSONArray jsonArray = jsonObject.getJSONArray("sipaddress");

				for (int i = 0; i < jsonArray.length(); i++) {
					int sipaddress_value1 = 0;
					String sipaddress_value2 = "";
					String sipaddress_value3 = "";
					JSONObject jsonObject_Sip = (JSONObject) jsonArray.get(i);
					if (jsonObject_Sip.has("data2")) {
						sipaddress_value1 = (Integer) jsonObject_Sip.get("data2");
					}
					if (jsonObject_Sip.has("data3")) {
						sipaddress_value2 = (String) jsonObject_Sip.get("data3");
					}
					
					// data1 is the SIP address, data3 the label and data2 the integer type.
					if (jsonObject_Sip.has("data1")) {
						sipaddress_value3 = (String) jsonObject_Sip.get("data1");
					}
					{
						ContentProviderOperation.Builder builder = ContentProviderOperation
								.newInsert(Data.CONTENT_URI);
						builder.withValueBackReference(
								CommonDataKinds.SipAddress.RAW_CONTACT_ID,
								iOrder);
						builder.withValue(Data.MIMETYPE,
								CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE);

						builder.withValue(CommonDataKinds.SipAddress.TYPE, sipaddress_value1);
						builder.withValue(CommonDataKinds.SipAddress.LABEL, sipaddress_value2);
						builder.withValue(CommonDataKinds.SipAddress.SIP_ADDRESS, sipaddress_value3);
						operations.add(builder.build());
					}
				}
			}
		} catch (Exception Ex) {
			Logger.e(TAG, "putSipaddressFromAndroid,Exception");
			Ex.printStackTrace();
		}
		return bRet;
	}

	private boolean putNoteFromAndroid(JSONObject jsonObject) {
		boolean bRet = false;
		try {
			// The key is capitalized "Note" and holds one string, not an array, so at most one
			// note row is queued.
			if(jsonObject.has("Note")){
				String Note_value1 = (String) jsonObject.get("Note");
				{
					ContentProviderOperation.Builder builder = ContentProviderOperation
							.newInsert(Data.CONTENT_URI);
					builder.withValueBackReference(
							CommonDataKinds.Note.RAW_CONTACT_ID, iOrder);
					builder.withValue(Data.MIMETYPE,
							CommonDataKinds.Note.CONTENT_ITEM_TYPE);
					builder.withValue(CommonDataKinds.Note.NOTE, Note_value1);
					operations.add(builder.build());
				}
			}
			bRet = true;
		} catch (Exception Ex) {
			Logger.e(TAG, "putNoteFromAndroid,Exception");
			Ex.printStackTrace();
		}
		return bRet;
	}

	private boolean putRelationFromAndroid(JSONObject jsonObject) {
		boolean bRet = false;
		try {
			if(jsonObject.has("relation")){
				JSONArray jsonArray = jsonObject.getJSONArray("relation");

				// One relation row per entry: data2 is the integer type and data1 the related
				// name.
				for (int i = 0; i < jsonArray.length(); i++) {
					int relation_value1 = 0;
					String relation_value2 = "";

					ContentProviderOperation.Builder builder = ContentProviderOperation
							.newInsert(Data.CONTENT_URI);
					builder.withValueBackReference(
							CommonDataKinds.Relation.RAW_CONTACT_ID, iOrder);
					builder.withValue(Data.MIMETYPE,
							CommonDataKinds.Relation.CONTENT_ITEM_TYPE);

					JSONObject jsonObject_event = (JSONObject) jsonArray.get(i);
					if (jsonObject_event.has("data2")) {
						relation_value1 = (Integer) jsonObject_event.get("data2");
					}
					if (jsonObject_event.has("data1")) {
						relation_value2 = (String) jsonObject_event.get("data1");
					}
					builder.withValue(
							CommonDataKinds.Relation.TYPE, relation_value1);
					builder.withValue(CommonDataKinds.Relation.NAME, relation_value2);
					operations.add(builder.build());
				}
			}
			bRet = true;
		} catch (Exception Ex) {
			Logger.e(TAG, "putRelationFromAndroid,Exception");
			Ex.printStackTrace();
		}
		return bRet;
	}

	private boolean putNickNameFromAndroid(JSONObject jsonObject) {
		boolean bRet = false;
		try {
			// Reads the capitalized top-level "Nickname" string and queues one nickname row with
			// type 0.
			if(jsonObject.has("Nickname")){
				String nickName_value1 = (String) jsonObject.get("Nickname");
				{
					ContentProviderOperation.Builder builder = ContentProviderOperation
							.newInsert(Data.CONTENT_URI);
					builder.withValueBackReference(
							CommonDataKinds.Nickname.RAW_CONTACT_ID, iOrder);
					builder.withValue(Data.MIMETYPE,
							CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);
					builder.withValue(CommonDataKinds.Nickname.NAME, nickName_value1);
					builder.withValue(CommonDataKinds.Nickname.TYPE, 0);
					operations.add(builder.build());
				}
			}
			bRet = true;
		} catch (Exception Ex) {
			Logger.e(TAG, "putNickNameFromAndroid,Exception");
			Ex.printStackTrace();
		}
		return bRet;
	}
	private boolean putBirthdayFromAndroid(JSONObject jsonObject) {
		boolean bRet = false;
		try {
			// The "Birthday" string becomes its own event row with TYPE_BIRTHDAY, so a contact
			// that also lists a birthday in its "event" array gets two event rows.
			if(jsonObject.has("Birthday")){
				String nickName_value1 = (String) jsonObject.get("Birthday");
				{
					ContentProviderOperation.Builder builder = ContentProviderOperation
							.newInsert(Data.CONTENT_URI);
					builder.withValueBackReference(Event.RAW_CONTACT_ID,
							iOrder);
					builder.withValue(Data.MIMETYPE,
							Event.CONTENT_ITEM_TYPE);
					builder.withValue(Event.START_DATE, nickName_value1);
					builder.withValue(Event.TYPE, Event.TYPE_BIRTHDAY);
					operations.add(builder.build());
				}
			}
			bRet = true;
		} catch (Exception Ex) {
			Logger.e(TAG, "putNickNameFromAndroid,Exception");
			Ex.printStackTrace();
		}
		return bRet;
	}

	private boolean putPhotoFromAndroid(JSONObject jsonObject) {
		boolean bRet = false;
		try {

			if(jsonObject.has("Photo")){
				String photo_value = (String) jsonObject.get("Photo");
				// Flag 0 is Base64.DEFAULT. Bad input throws IllegalArgumentException, which is
				// caught below and gives false.
				byte[] photo_buffer = Base64.decode(photo_value, 0);
				// An empty string decodes to zero bytes, so no photo row is queued.
				if ((photo_buffer != null) && (photo_buffer.length > 0)) {
					ContentProviderOperation.Builder builder = ContentProviderOperation
							.newInsert(ContactsContract.Data.CONTENT_URI);
					builder.withValueBackReference(
							ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID,
							iOrder);
					ContentValues values = new ContentValues();
					values.put(ContactsContract.Data.MIMETYPE,
							Photo.CONTENT_ITEM_TYPE);
					// The photo row is marked super primary so the provider treats it as the
					// contact's main photo.
					values.put(ContactsContract.Data.IS_SUPER_PRIMARY, 1);
					values.put(Photo.PHOTO, photo_buffer);
					builder.withValues(values);
					operations.add(builder.build());
				}
			}
			bRet = true;
		} catch (Exception Ex) {
			Logger.e(TAG, "putPhotoFromAndroid,Exception");
		}
		return bRet;
	}

	private boolean putGroupsFromAndroid(JSONObject jsonObject) {
		boolean bRet = true;
		
		try {
			// title_value is declared outside the loop, so an entry without "title" reuses the
			// previous entry's title and adds that group again.
			String title_value="";
			
			if(jsonObject.has("groups")){
				JSONArray jsonArray = jsonObject.getJSONArray("groups");
				
				for (int i = 0; i < jsonArray.length(); i++) {
					
					JSONObject jsonObject_groups = (JSONObject) jsonArray.get(i);
					
					if (jsonObject_groups.has("title")) {
						title_value = (String) jsonObject_groups.get("title");
					}
					
					if (title_value.length() == 0) {
						Logger.e(TAG, "putGroupsFromAndroid,cannot get the group's title");
					} else {
						// GetGroupID returns an empty string when no group matches and null on a
						// failure. A null makes length() throw, and the outer catch turns that
						// into false.
						String strGroupId = GetGroupID(title_value);
						if (strGroupId.length() == 0) {
							// Create the group under the current account
							boolean bCreateOK = CreateGroup(title_value);
							if (bCreateOK)
								strGroupId = GetGroupID(title_value);
							else {
								Logger.e(TAG, "putGroupsFromAndroid,create group id failed");
							}
						}

						if (strGroupId.length() > 0)
							mGroups.add(strGroupId);
					}
				}
			}
			try{
				// One membership row is queued for every id in mGroups, including any ids added
				// earlier for the same contact.
				for (int i = 0; i < mGroups.size(); i++) {
					String strGroup =mGroups.get(i);
					{
						ContentProviderOperation.Builder builder = ContentProviderOperation
								.newInsert(Data.CONTENT_URI);
						builder.withValueBackReference(
								CommonDataKinds.GroupMembership.RAW_CONTACT_ID, iOrder);
						builder.withValue(Data.MIMETYPE,
								CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
						builder.withValue(CommonDataKinds.GroupMembership.GROUP_ROW_ID, strGroup);
						operations.add(builder.build());
					}
				}
			}catch(Exception Ex){
				Logger.e(TAG, Ex.getMessage());
				Ex.printStackTrace();
			}
		} catch (Exception Ex) {
			Ex.printStackTrace();
			bRet = false;
		}
		
		
		return bRet;
	}

	private String GetGroupTitle(String strID) {
		String strRet = null;

		// Get group title by group ID
		try {
			Uri GroupsUri = Groups.CONTENT_URI;
			String[] GroupsCol = new String[] { Groups.TITLE };
			// A row matches only when it has this id, is not deleted, is visible, and belongs to
			// the current account type or to the "DeviceOnly" type.
			String selection = Groups._ID + "=? and " + Groups.DELETED
					+ "=? and " + Groups.GROUP_VISIBLE + "=? and ("
					+ Groups.ACCOUNT_TYPE + "=? or " + Groups.ACCOUNT_TYPE
					+ "=?)";
			String[] selectionAr = new String[] { strID, "0", "1",
					sAccountType, "DeviceOnly" };
			Cursor cobject = cr.query(GroupsUri, GroupsCol, selection,
					selectionAr, null);
			// A null cursor makes getCount throw; the catch then returns null, the same result as
			// when no row matches.
			if (cobject.getCount() > 0) {
				cobject.moveToFirst();
				strRet = cobject.getString(0);
				cobject.close();
			}

			System.gc();
		} catch (Exception Ex) {
			Ex.printStackTrace();
			strRet = null;
		}

		return strRet;
	}

	private String GetGroupID(String strName) {
		String strRet = "";
		// Get group ID by group title
		try {
			Uri GroupsUri = Groups.CONTENT_URI;
			String[] GroupsCol = new String[] { Groups._ID };
			// Matches by title with the same filters as GetGroupTitle: not deleted, visible,
			// current account type or "DeviceOnly".
			String selection = Groups.TITLE + "=? and " + Groups.DELETED
					+ "=? and " + Groups.GROUP_VISIBLE + "=? and ("
					+ Groups.ACCOUNT_TYPE + "=? or " + Groups.ACCOUNT_TYPE
					+ "=?)";
			String[] selectionAr = new String[] { strName, "0", "1",
					sAccountType, "DeviceOnly" };
			Cursor cobject = cr.query(GroupsUri, GroupsCol, selection,
					selectionAr, null);
			if (cobject.getCount() > 0) {
				cobject.moveToFirst();
				// When several groups share the title, only the first row's _ID is returned; with
				// no match the result stays an empty string.
				strRet = cobject.getString(0);
				cobject.close();
			}

			System.gc();
		} catch (Exception Ex) {
			Ex.printStackTrace();
			strRet = null;
		}

		return strRet;
	}

	private boolean CreateGroup(String strName) {
		// Create a new group under the current account
		boolean bRet = false;
		try {
			Uri GroupsUri = Groups.CONTENT_URI;
			ContentValues v = new ContentValues();
			v.put(Groups.ACCOUNT_NAME, sAccountName);
			v.put(Groups.ACCOUNT_TYPE, sAccountType);
			v.put(Groups.TITLE, strName);
			v.put(Groups.NOTES, strName);
			// The inserted Uri is not checked, so the method returns true whenever insert does not
			// throw.
			cr.insert(GroupsUri, v);
			bRet = true;

		} catch (Exception Ex) {
			Ex.printStackTrace();
		}
		return bRet;
	}

	/**
	 * Row id of the first group found for the account by SetAccount; it stays an empty string
	 * until a lookup succeeds.
	 */
	private String sGroup = "";


	@Override
	public int addnewItem(Item objItem, boolean bLast) {
		// Does nothing and returns 0; contacts are queued and written through
		// addNewItemFromAndroid.
		return 0;
	}

	@Override
	public int getCounts() {
		// Returns 0 without querying the provider.
		return 0;
	}

	@Override
	public int DeleteAll() {
		// Returns 0 without deleting anything.
		return 0;
	}
}
