/*
 * Reads messages from a database file and turns each row into a JSON string with numeric keys.
 * Init opens the file and runs a single query that joins message rows to the handle table for the
 * address, skips empty rows and rows with attachments, and sorts by date. ReadItem converts the
 * row the cursor is on, and UnInit closes the database. ReadItem returns an empty string until
 * Init has produced a non-empty cursor.
 */
package com.quanonix.idevicecloud.pim;

import android.database.sqlite.SQLiteDatabaseCorruptException;

import com.quanonix.idevicecloud.Utility;

import org.json.JSONObject;

public class SmsMmsDb extends CloudDB{
	
	/**
	 * Holds the last item built by ReadItem; UnInit resets it to null.
	 */
	private JSONObject jsonObject_item = null;	
	
	public SmsMmsDb(String sFileName) {
		super.sDBFileName = sFileName;
	}

	public boolean Init() {
		boolean bRet = false;
		
		if (OpenDataBase(sDBFileName)) {
			String sqlCmd = new String(
									"").concat(
									"SELECT ").concat(" text, date, is_from_me, is_read, error, ").concat(" handle.id as address ").concat(
									"FROM message, handle ").concat(
									"WHERE handle_id = handle.rowid ").concat(
									"AND is_empty = 0 ").concat(
									"AND cache_has_attachments = 0 ").
									concat("ORDER BY date");
			try{
				bRet = QuerySql(sqlCmd, null);
			}catch(SQLiteDatabaseCorruptException exception){
				// Closes the database before rethrowing, so a corrupt file does not leave it open
				// for the caller to handle.
				UnInit();
				throw exception;
			}
		}
		return bRet;
		
	}

	public void UnInit() {
		CloseDataBase();
		jsonObject_item = null;
	}

	public String ReadItem() {
		
		String sRet = "";

		try{

			// Reads only the row the cursor is on and moves no cursor itself; a missing or empty
			// cursor gives "".
			if ( cur==null || cur.getCount() == 0)
				return sRet;
			
			jsonObject_item = new JSONObject();
			
			int is_from_me = cur.getInt(cur.getColumnIndex("is_from_me"));
			// is_from_me 1 maps to 2 and any other value maps to 1, so a received row (is_from_me
			// 0) gets "2":1.
			jsonObject_item.put("2", (is_from_me == 1 ? 2 : 1));// 0:It is sending SMS -> fail         1:Receive          2:Send completed/Sending
			
			String sAddr = cur.getString(cur.getColumnIndex("address"));
			jsonObject_item.put("3", sAddr);
			
			long date = cur.getLong(cur.getColumnIndex("date"));
			String iosDate = Utility.iosToAndroidDate(date);
			jsonObject_item.put("5", iosDate);
			
			String sBody = cur.getString(cur.getColumnIndex("text"));
			jsonObject_item.put("7", sBody);

			int is_read = cur.getInt(cur.getColumnIndex("is_read"));
			
			jsonObject_item.put("1", is_read);
			
			int error = cur.getInt(cur.getColumnIndex("error"));
			// The STATUS key is present only for rows whose error column is non-zero.
			if(error != 0){
				jsonObject_item.put("STATUS", 0x40);	// 0x1: unread; 0x40: Received SMS, parse is FAIL;
			}
				
				sRet = jsonObject_item.toString();
			
		}catch(Exception e){
			e.printStackTrace();
			// Any read or JSON failure is logged and turned into an empty string, the same result
			// as having no rows.
			sRet = "";
		}
		
		return sRet;
	}

}
