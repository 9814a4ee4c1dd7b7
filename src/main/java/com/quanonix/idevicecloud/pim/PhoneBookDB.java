/*
 * Turns a phone-book SQLite database into one JSON string per person row. Init opens the file
 * named in the constructor and can fill per-record lookup tables from the ABMultiValue tables
 * (numbers, emails, websites, dates, addresses, IM, relations). It can also fill a photo table
 * from a second database in the same directory, and it then runs the ABPerson query. ReadItem
 * reads the row that the inherited cursor cur stands on, adds name, organization, nickname, note
 * and birthday from that row, and pulls the matching lists out of the lookup tables by ROWID,
 * deleting them as it goes. The tables are only filled when Init is called with true, so ReadItem
 * after Init(false) yields the single-valued fields of ABPerson only.
 */
package com.quanonix.idevicecloud.pim;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.text.TextUtils;
import android.util.Base64;

import com.quanonix.idevicecloud.Utility;
import com.quanonix.idevicecloud.common.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhoneBookDB extends CloudDB {
	static final String TAG = "PhoneBookDB";
	/**
	 * Values matched against ABMultiValue.property to pick which multi-valued field a builder
	 * reads; each is passed to rawQuery as a string bind argument.
	 */
	private static int NUMBERTYPE = 3;  
	private static int EMAILTYPE = 4;  
	private static int ADRESSTYPE = 5;  
	private static int DATETYPE = 12;  
	private static int IMADDRESSTYPE = 13;  
	private static int WEBSITETYPE = 22;  
	private static int RELATIONTYPE = 23;
	/**
	 * Per-item arrays; ReadItem recreates all of them on every call, and a section is written to
	 * the item only if its array is non-empty.
	 */
	private JSONArray jsonArray_StructuredName = null;
	private JSONArray jsonArray_email = null;
	private JSONArray jsonArray_number = null;
	private JSONArray jsonArray_im = null;
	private JSONArray jsonArray_website = null;
	private JSONArray jsonArray_organization = null;
	private JSONArray jsonArray_structuredPostal = null;
	private JSONArray jsonArray_event = null;
	private JSONArray jsonArray_relation = null;
	
	/**
	 * The JSON object being built for the current row; ParseNickname and ParseBirthday write into
	 * it directly, so it must exist before they run.
	 */
	private JSONObject jsonObject_item = null;
	/**
	 * Lookup tables keyed by the person's record_id, each holding the JSON entries for one kind of
	 * value; the Build methods fill them once and ReadItem drains them entry by entry.
	 */
	private Hashtable<Integer, ArrayList<JSONObject>> numberTable = new Hashtable<Integer, ArrayList<JSONObject>>();
	private Hashtable<Integer, ArrayList<JSONObject>> emailTable = new Hashtable<Integer, ArrayList<JSONObject>>();
	private Hashtable<Integer, ArrayList<JSONObject>> webSiteTable = new Hashtable<Integer, ArrayList<JSONObject>>();
	private Hashtable<Integer, ArrayList<JSONObject>> dateTable = new Hashtable<Integer, ArrayList<JSONObject>>();
	private Hashtable<Integer, ArrayList<JSONObject>> addressTable = new Hashtable<Integer, ArrayList<JSONObject>>();
	private Hashtable<Integer, ArrayList<JSONObject>> imTable = new Hashtable<Integer, ArrayList<JSONObject>>();
	private Hashtable<Integer, ArrayList<JSONObject>> relationTable = new Hashtable<Integer, ArrayList<JSONObject>>();
	
	/**
	 * Base64 thumbnail per record_id; unlike the other tables, ReadItem leaves its entries in
	 * place.
	 */
	private Hashtable<Integer, String> photoTable = new Hashtable<Integer, String>();
	
	/**
	 * Only stores the path; no database is opened until Init.
	 */
	public PhoneBookDB(String sFileName) {
		numberTable.clear();
		emailTable.clear();
		webSiteTable.clear();
		dateTable.clear();
		addressTable.clear();
		imTable.clear();
		relationTable.clear();
		sDBFileName = sFileName;
	}
	
	/**
	 * Runs the builders in a fixed chain: each one runs only if the one before it returned true;
	 * a missing photo database (no contact has a photo) does not stop the chain. The results of
	 * BuildPhotoTable and BuildRelationTable are ignored, and bRet is finally overwritten by the
	 * ABPerson query, so a false from a builder alone does not make Init return false.
	 */
	public boolean Init(boolean buildTable){
		boolean bRet = false;
		if(OpenDataBase(sDBFileName))
		{
			try{
				if(buildTable){
					bRet = BuildNumberTable();
					if(bRet)
						bRet = BuildEmailTable();
					if(bRet)
						bRet = BuildWebSiteTable();
					if(bRet)
						bRet = BuildDateTable();
					if(bRet)
						bRet = BuildAddressTable();
					if(bRet)
						BuildPhotoTable();
					if(bRet)
						bRet = BuildImTable();
					if(bRet)
						BuildRelationTable();
				}
				
				// The columns named here are read by name in ReadItem and the Parse methods, so a
				// column removed from this list breaks the matching field there. The result of
				// QuerySql alone decides what Init returns.
				String sSql = "select ROWID, First, Last, Middle,Organization,Department,Note,Birthday,JobTitle,Nickname,Prefix,Suffix, DisplayName from ABPerson";
				bRet = QuerySql(sSql,null);
			}catch(SQLiteDatabaseCorruptException e){
				// A corrupt database is torn down through UnInit before the exception is rethrown.
				// The Build methods rethrow this exception type so that it reaches this point
				// instead of turning into a false result.
				UnInit();
				throw e;
			}
		}
		return bRet;
	}
	
	/**
	 * Drops the per-item JSON state after the base-class cleanup; the lookup tables and photoTable
	 * are not cleared here, so entries that ReadItem never consumed stay in memory.
	 */
	@Override
	public void UnInit(){
		super.UnInit();
		jsonObject_item = null;
		jsonArray_StructuredName = null;
		jsonArray_email = null;
		jsonArray_number = null;
		jsonArray_im = null;
		jsonArray_website = null;
		jsonArray_organization = null;
		jsonArray_structuredPostal = null;
		jsonArray_event = null;
		jsonArray_relation = null;
		
		// This is only a request to the runtime to collect the released arrays; it does not
		// guarantee that memory is freed.
		System.gc();
	}
	
	/**
	 * Builds the JSON for the row cur is on without moving the cursor, so stepping through rows is
	 * left to the caller. Returns an empty string when there is no cursor or the cursor has no
	 * rows. An exception partway through is printed, and the partly built object is still
	 * returned.
	 */
	@Override
	public String ReadItem(){
		try{
			int nROWID = -1;
			if(cur==null || cur.getCount() == 0)
				return "";
			try{
				// Fresh objects on every call, so nothing from the previous row carries into this
				// one.
				jsonObject_item = new JSONObject();
				jsonArray_StructuredName = new JSONArray();
				jsonArray_email = new JSONArray();
				jsonArray_number = new JSONArray();
				jsonArray_im = new JSONArray();
				jsonArray_website = new JSONArray();
				jsonArray_organization = new JSONArray();
				jsonArray_structuredPostal = new JSONArray();
				jsonArray_event = new JSONArray();
				jsonArray_relation = new JSONArray();
				
			}catch(Exception e){
				e.printStackTrace();
			}
			try{
				// If this read fails, nROWID stays -1 and the table lookups below find nothing for
				// it.
				nROWID = cur.getInt(cur.getColumnIndex("ROWID"));
				JSONObject structuredname = new JSONObject();
				String data1 = cur.getString(cur.getColumnIndex("DisplayName"));  // data1, The complete name of the contact
				structuredname.put("data1", data1);
				// First and Last go to data2 and data3; JSONObject.put with a null value removes
				// the key, so a null column leaves that name part out.
				String data2 = cur.getString(cur.getColumnIndex("First")); 
				structuredname.put("data2", data2);
				String data3 = cur.getString(cur.getColumnIndex("Last")); 
				structuredname.put("data3", data3);
				
				String data4 = ""; // data4, The prefix
				data4 = cur.getString(cur.getColumnIndex("Prefix")); 
				structuredname.put("data4", data4);
				
				String data5 = ""; // data5, The middle name
				data5 = cur.getString(cur.getColumnIndex("Middle")); 
				structuredname.put("data5", data5);
			
				String data6 = ""; // data6, The suffix
				data6 = cur.getString(cur.getColumnIndex("Suffix")); 
				structuredname.put("data6", data6);
				
				jsonArray_StructuredName.put(structuredname);
			}catch(Exception e){
				e.printStackTrace();
			}
			
			// These read further columns of the same row; their int results are ignored, so a
			// failure only leaves that part out.
			ParseOrganization();
			ParseNickname();
			ParseBirthday();
			
			ArrayList<JSONObject> jsonArray = null;
			// Each list is removed once it has been read, so a second ReadItem on the same ROWID
			// gets no numbers, emails or other multi-valued entries.
			if(numberTable.containsKey(nROWID)){
				jsonArray = numberTable.get(nROWID);
				jsonArray_number = new JSONArray(jsonArray);
				numberTable.remove(nROWID);
			}
			if(emailTable.containsKey(nROWID)){
				jsonArray = emailTable.get(nROWID);
				jsonArray_email = new JSONArray(jsonArray);
				emailTable.remove(nROWID);
			}
			if(webSiteTable.containsKey(nROWID)){
				jsonArray = webSiteTable.get(nROWID);
				jsonArray_website = new JSONArray(jsonArray);
				webSiteTable.remove(nROWID);
			}
			if(dateTable.containsKey(nROWID)){
				jsonArray = dateTable.get(nROWID);
				jsonArray_event = new JSONArray(jsonArray);
				dateTable.remove(nROWID);
			}
			if(imTable.containsKey(nROWID)){
				jsonArray = imTable.get(nROWID);
				jsonArray_im = new JSONArray(jsonArray);
				imTable.remove(nROWID);
			}
			if(addressTable.containsKey(nROWID)){
				jsonArray = addressTable.get(nROWID);
				jsonArray_structuredPostal = new JSONArray(jsonArray);
				addressTable.remove(nROWID);
			}
			if(relationTable.containsKey(nROWID)){
				jsonArray = relationTable.get(nROWID);
				jsonArray_relation = new JSONArray(jsonArray);
				relationTable.remove(nROWID);
			}
			// Empty sections are left out, so a contact with no email has no "email" key at all
			// rather than an empty array.
			if(jsonArray_StructuredName.length() > 0)
				jsonObject_item.put("structuredname", jsonArray_StructuredName);
			if(jsonArray_number.length() > 0)
				jsonObject_item.put("number", jsonArray_number);
			if(jsonArray_structuredPostal.length() > 0)
				jsonObject_item.put("structuredpostal", jsonArray_structuredPostal);
	        if(jsonArray_email.length() > 0)
	        	jsonObject_item.put("email", jsonArray_email);
			if(jsonArray_website.length() > 0)
				jsonObject_item.put("website", jsonArray_website);
			if(jsonArray_im.length() > 0)
				jsonObject_item.put("im", jsonArray_im);
			if(jsonArray_organization.length() > 0)
				jsonObject_item.put("organization", jsonArray_organization);
			if(jsonArray_event.length() > 0)
				jsonObject_item.put("event", jsonArray_event);
			if(jsonArray_relation.length() > 0)
				jsonObject_item.put("relation", jsonArray_relation);
			// photoTable entries are not removed, so the photo is added on every read of the same
			// ROWID.
			if(photoTable.containsKey(nROWID))
				jsonObject_item.put("Photo", photoTable.get(nROWID));
		}catch(Exception e){
			e.printStackTrace();
		}
		return jsonObject_item.toString();
	}
	
	/**
	 * Collects Organization (data1), JobTitle (data4) and Department (data5) into one organization
	 * entry, which is added only when at least one of them is non-empty. Returns 0, or 1 after a
	 * caught exception.
	 */
	private int ParseOrganization(){
		int nRet = 0;
		try{

			JSONObject JsonObject_organization = new JSONObject();
			String sss = cur.getString(cur.getColumnIndex("Organization")); //Organization,公司
			if(!TextUtils.isEmpty(sss)){
				JsonObject_organization.put("data1", sss);
			}
			
			sss = cur.getString(cur.getColumnIndex("Department")); //Department, 部门
			if(!TextUtils.isEmpty(sss)){
				JsonObject_organization.put("data5", sss);
			}
			
			sss = cur.getString(cur.getColumnIndex("JobTitle")); //JobTitle, 职位
			if(!TextUtils.isEmpty(sss)){
				JsonObject_organization.put("data4", sss);
			}
			
			if(JsonObject_organization.length() > 0)
				jsonArray_organization.put(JsonObject_organization);
		}catch(Exception e){
			e.printStackTrace();
			nRet = 1;
		}
		return nRet;
	}
	
	/**
	 * Copies Nickname and Note as top-level string keys of the item, skipping empty or null
	 * values. Returns 0, or 1 after a caught exception.
	 */
	private int ParseNickname(){
		int nRet = 0;
		try{
			String name = cur.getString(cur.getColumnIndex("Nickname")); //Nickname,昵称
			if(!TextUtils.isEmpty(name)){
				jsonObject_item.put("Nickname", name);
			}
			
			String sss = cur.getString(cur.getColumnIndex("Note")); //Note, 备注
			if(!TextUtils.isEmpty(sss)){
				jsonObject_item.put("Note", sss);
			}
		}catch(Exception e){
			e.printStackTrace();
			nRet = 1;
		}
		return nRet;
	}
	
	/**
	 * Non-empty Birthday text is converted by Utility.convertiOSDateTime before it is stored as
	 * the top-level Birthday key. An exception during conversion is caught and leaves the key out;
	 * the method then returns 1.
	 */
	private int ParseBirthday(){
		int nRet = 0;
		try{
			String sss = cur.getString(cur.getColumnIndex("Birthday")); //BirthDay，生日
			if(!TextUtils.isEmpty(sss)){
				sss = Utility.convertiOSDateTime(sss);
				jsonObject_item.put("Birthday", sss);
			}
		}catch(Exception e){
			e.printStackTrace();
			nRet = 1;
		}
		return nRet;
	}
	
	/**
	 * Builds imTable from entries whose property is IMADDRESSTYPE. For each multi-value UID, the
	 * entry values with key 7 or 8 are joined by group_concat into one comma-separated string, and
	 * record_id is taken from ABMultiValue.
	 */
	private boolean BuildImTable(){
		boolean ret = true;
		String sSql;
		Logger.d(TAG, "start BuildImTable--" + System.currentTimeMillis());
		try{
			String type[] = {IMADDRESSTYPE + ""};
			sSql = "select  ABMultiValueEntry.parent_id , ABMultiValue.record_id AS record_id,  group_concat(ABMultiValueEntry.value) AS value from  ABMultiValue  ,ABMultiValueEntry where ABMultiValueEntry.parent_id =  ABMultiValue.UID and ABMultiValueEntry.key in (7,8) and ABMultiValue.property = ? group by ABMultiValueEntry.parent_id";
			Cursor mCur = mSQLiteDatabase.rawQuery(sSql, type);
			if (mCur.moveToFirst()) {
				do{
					// 0 - AIM ; 1- MSN ; 2- Yahoo ; 3- Skype ; 4- QQ ; 5- GoogleTalk ; 6- ICQ ; 7- Jabber ; -1 - other, named in data6
					int record_id = mCur.getInt(mCur.getColumnIndex("record_id"));
					String pp = mCur.getString(mCur.getColumnIndex("value"));
					if(!TextUtils.isEmpty(pp)){
						// Only strings that split into exactly two parts are used: the first
						// becomes the address and the second names the service, so "a,b" gives
						// data1 "a" with service text "b". A value with one part, or with an extra
						// comma, gives a different count and the row is skipped.
						String[] strSplit = pp.split(",");
						if(strSplit.length == 2){
							String strType = strSplit[1];
							int imtype = -1;
							// The first substring that matches wins, so the order of these checks
							// decides the code when a service string contains more than one known
							// name. Anything unmatched keeps -1.
							if(strType.contains("AIM"))//0
								imtype = 0;
							else if(strType.contains("Jabber"))//7
								imtype = 7;
							else if(strType.contains("MSN"))//1
								imtype = 1;
							else if(strType.contains("Yahoo"))//2
								imtype = 2;
							else if(strType.contains("ICQ"))//6
								imtype = 6;
							else if(strType.contains("Skype"))//3
								imtype = 3;
							else if(strType.contains("GoogleTalk"))//5
								imtype = 5;
							else if(strType.contains("Facebook"))
								imtype = -1;
							else if(strType.contains("QQ"))
								imtype = 4;
							else if(strType.contains("GaduGadu"))
								imtype = -1;
							JSONObject post = new JSONObject();
							// data5 holds the service code, data1 the address, and data2 is always
							// 3 for these entries.
							post.put("data5", imtype);							
							post.put("data1", strSplit[0]);
							post.put("data2",  3);
							// For code -1, the raw service string goes into data6 so that the
							// service name is kept.
							if(imtype ==-1)
								post.put("data6", strType);
							ArrayList<JSONObject> array = null;
							// A new list is created the first time a record_id is seen. An
							// existing list is edited in place, and put stores it back under the
							// same key.
							if(!imTable.containsKey(record_id)){
								array = new ArrayList<JSONObject>();
								array.add(post);
							}else{
								array = imTable.get(record_id);
								if(!array.contains(post))
									array.add(post);
							}
							imTable.put(record_id, array);
						}
					}
				}while(mCur.moveToNext());
			}
			mCur.close();
		}catch (SQLiteDatabaseCorruptException e) {
			e.printStackTrace();
			throw e;
		}catch(Exception e){
			ret = false;
			e.printStackTrace();
		}
		
		Logger.d(TAG, "End BuildImTable--" + System.currentTimeMillis());
		return ret;
	}
	
	/**
	 * Builds relationTable from ABMultiValue rows with property RELATIONTYPE, turning each row's
	 * integer label into a relation code through a fixed table.
	 */
	private boolean BuildRelationTable(){
		boolean ret = true;
		String sSql;
		Logger.d(TAG, "start BuildRelationTable--" + System.currentTimeMillis());
		try{
			String type[] = {RELATIONTYPE + ""};
			sSql = "select record_id, property, label, value from ABMultiValue where property = ?";
			Cursor mCur = mSQLiteDatabase.rawQuery(sSql, type);
			if (mCur.moveToFirst()) {
				do{
					int record_id = mCur.getInt(mCur.getColumnIndex("record_id"));
					String pp = mCur.getString(mCur.getColumnIndex("value"));
					int label = mCur.getInt(mCur.getColumnIndex("label"));
					if(!TextUtils.isEmpty(pp)){
						// Labels not in the table keep code 0. For example, label 0x12 becomes
						// 0x0d and label 0x08 becomes 0x00, so label 0x08 and an unknown label end
						// up with the same code.
						int type_relative = 0;
						if(label == 0x06)
						{
							type_relative = 0x08;
						}
						else if(label == 0x08)
						{
							type_relative = 0x00;
						}
						else if(label == 0x12)
						{
							type_relative = 0x0d;
						}
						else if(label == 0x13)
						{
							type_relative = 0x05;
						}
						else if(label == 0x14)
						{
							type_relative = 0x09;
						}
						else if(label == 0x15)
						{
							type_relative = 0x02;
						}
						else if(label == 0x16)
						{
							type_relative = 0x03;
						}
						else if(label == 0x17)
						{
							type_relative = 0x06;
						}
						else if(label == 0x18)
						{
							type_relative = 0x0e;
						}
						else if(label == 0x19)
						{
							type_relative = 0x0a;
						}
						else if(label == 0x1a)
						{
							type_relative = 0x01;
						}
						else if(label == 0x1b)
						{
							type_relative = 0x07;
						}
						// data2 holds the relation code and data1 the stored value.
						JSONObject post = new JSONObject();
						post.put("data2", type_relative);
						post.put("data1", pp);
						ArrayList<JSONObject> array = null;
						if(!relationTable.containsKey(record_id)){
							array = new ArrayList<JSONObject>();
							array.add(post);
						}else{
							array = relationTable.get(record_id);
							if(!array.contains(post))
								array.add(post);
						}
						relationTable.put(record_id, array);
					}
				}while(mCur.moveToNext());
			}
			mCur.close();
		}catch (SQLiteDatabaseCorruptException e) {
			e.printStackTrace();
			throw e;
		}catch(Exception e){
			ret = false;
			e.printStackTrace();
		}
		Logger.d(TAG, "End BuildRelationTable--" + System.currentTimeMillis());
		return ret;
	}
	
	/**
	 * Builds numberTable in two passes over rows with property NUMBERTYPE. The first pass takes
	 * rows whose label resolves to a row of ABMultiValuelabel; the second takes rows with no
	 * label. A labelled row whose label id has no matching label row is in neither result.
	 */
	private boolean BuildNumberTable(){
		boolean ret = true;
		String sSql;
		Logger.d(TAG, "start BuildNumberTable--" + System.currentTimeMillis());
		try{
			String type[] = {NUMBERTYPE + ""};
			sSql = "SELECT A.record_id, A.value AS value, "
					+ "B.value AS type FROM ABMultiValue A,  ABMultiValuelabel B "
					+ "WHERE A.property =? AND A.label IS NOT NULL "
					+ "AND B.rowid = A.label ORDER BY A.record_id";
			Cursor mCur = mSQLiteDatabase.rawQuery(sSql, type);
			if (mCur.moveToFirst()) {
				do{
					int record_id = mCur.getInt(mCur.getColumnIndex("record_id"));
					String pp = mCur.getString(mCur.getColumnIndex("value"));
					String strType = mCur.getString(mCur.getColumnIndex("type"));
					// Inside a do-while, continue jumps to the moveToNext() test, so the row is
					// skipped and the loop still advances.
					if(TextUtils.isEmpty(strType)
							|| TextUtils.isEmpty(pp))
						continue;
					int data2 = 7;
					// Labels are matched by substring, so order matters: "HomeFAX" is tested
					// before "Home" and gives 5, and "WorkFAX" is tested before "Work" and gives
					// 4. A label containing none of these names keeps the default 7.
					if(strType.contains("Other"))//7
						data2 = 7;
					else if(strType.contains("HomeFAX"))//5
						data2 = 5;
					else if(strType.contains("Pager"))//6
						data2 = 6;
					else if(strType.contains("iPhone"))//7
						data2 = 7;
					else if(strType.contains("WorkFAX"))//4
						data2 = 4;
					else if(strType.contains("Home"))//1
						data2 = 1;
					else if(strType.contains("Work"))//3
						data2 = 3;
					else if(strType.contains("Main"))//12
						data2 = 12;
					else if(strType.contains("Mobile"))//2
						data2 = 2;
					JSONObject post = new JSONObject();
					post.put("data2", data2);					
					post.put("data1", pp);
					ArrayList<JSONObject> array = null;
					if(!numberTable.containsKey(record_id)){
						array = new ArrayList<JSONObject>();
						array.add(post);
					}else{
						array = numberTable.get(record_id);
						if(!array.contains(post))
							array.add(post);
					}
					numberTable.put(record_id, array);
				}while(mCur.moveToNext());
			}
			mCur.close();

			// Unlabelled numbers get the default type 7.
			sSql = "SELECT A.record_id, A.value AS value FROM ABMultiValue A "
					+ "WHERE A.property =? AND A.label IS NULL ORDER BY A.record_id";
			mCur = mSQLiteDatabase.rawQuery(sSql, type);
			if (mCur.moveToFirst()) {
				do{
					int record_id = mCur.getInt(mCur.getColumnIndex("record_id"));
					String pp = mCur.getString(mCur.getColumnIndex("value"));
					if(TextUtils.isEmpty(pp))
						continue;
					JSONObject post = new JSONObject();
					post.put("data2", 7);
					post.put("data1", pp);
					ArrayList<JSONObject> array = null;
					if(!numberTable.containsKey(record_id)){
						array = new ArrayList<JSONObject>();
						array.add(post);
					}else{
						array = numberTable.get(record_id);
						if(!array.contains(post))
							array.add(post);
					}
					numberTable.put(record_id, array);
				}while(mCur.moveToNext());
			}
			mCur.close();
		}catch (SQLiteDatabaseCorruptException e) {
			e.printStackTrace();
			throw e;
		}catch(Exception e){
			ret = false;
			e.printStackTrace();
		}
		Logger.d(TAG, "End BuildNumberTable--" + System.currentTimeMillis());
		return ret;
	}
	
	/**
	 * Builds emailTable in the same two passes as numberTable, from property EMAILTYPE.
	 */
	private boolean BuildEmailTable(){
		boolean ret = true;
		String sSql;
		Logger.d(TAG, "start BuildEmailTable--" + System.currentTimeMillis());
		try{
			String type[] = {EMAILTYPE + ""};
			sSql = "SELECT A.record_id, A.value AS value, "
					+ "B.value AS type FROM ABMultiValue A,  ABMultiValuelabel B "
					+ "WHERE A.property =? AND A.label IS NOT NULL "
					+ "AND B.rowid = A.label ORDER BY A.record_id";
			Cursor mCur = mSQLiteDatabase.rawQuery(sSql, type);
			if (mCur.moveToFirst()) {
				do{
					int record_id = mCur.getInt(mCur.getColumnIndex("record_id"));
					String pp = mCur.getString(mCur.getColumnIndex("value"));
					String strType = mCur.getString(mCur.getColumnIndex("type"));
					if(TextUtils.isEmpty(strType)
							|| TextUtils.isEmpty(pp))
						continue;
					// Labels that match none of the names keep 3, the same code as Other.
					int data2 = 3;
					if(strType.contains("Other"))//3
						data2 = 3;
					else if(strType.contains("iCloud"))//3
						data2 = 3;
					else if(strType.contains("Home"))//1
						data2 = 1;
					else if(strType.contains("Work"))//2
						data2 = 2;
					else if(strType.contains("Mobile"))//4
						data2 = 4;
					JSONObject post = new JSONObject();
					post.put("data2", data2);					
					post.put("data1", pp);
					ArrayList<JSONObject> array = null;
					if(!emailTable.containsKey(record_id)){
						array = new ArrayList<JSONObject>();
						array.add(post);
					}else{
						array = emailTable.get(record_id);
						if(!array.contains(post))
							array.add(post);
					}
					emailTable.put(record_id, array);
				}while(mCur.moveToNext());
			}
			mCur.close();
			
			// Unlabelled email addresses get the default 3.
			sSql = "SELECT A.record_id, A.value AS value FROM ABMultiValue A "
					+ "WHERE A.property =? AND A.label IS NULL ORDER BY A.record_id";
			mCur = mSQLiteDatabase.rawQuery(sSql, type);
			if (mCur.moveToFirst()) {
				do{
					int record_id = mCur.getInt(mCur.getColumnIndex("record_id"));
					String pp = mCur.getString(mCur.getColumnIndex("value"));
					if(TextUtils.isEmpty(pp))
						continue;
					JSONObject post = new JSONObject();
					post.put("data2", 3);
					post.put("data1", pp);
					ArrayList<JSONObject> array = null;
					if(!emailTable.containsKey(record_id)){
						array = new ArrayList<JSONObject>();
						array.add(post);
					}else{
						array = emailTable.get(record_id);
						if(!array.contains(post))
							array.add(post);
					}
					emailTable.put(record_id, array);
				}while(mCur.moveToNext());
			}
			mCur.close();
		}catch (SQLiteDatabaseCorruptException e) {
			e.printStackTrace();
			throw e;
		}catch(Exception e){
			ret = false;
			e.printStackTrace();
		}
		
		Logger.d(TAG, "End BuildEmailTable--" + System.currentTimeMillis());
		return ret;
	}
	
	/**
	 * Builds webSiteTable in the same two passes as numberTable, from property WEBSITETYPE.
	 */
	private boolean BuildWebSiteTable(){
		boolean ret = true;
		String sSql;
		Logger.d(TAG, "start BuildWebSiteTable--" + System.currentTimeMillis());
		try{
			String type[] = {WEBSITETYPE + ""};
			sSql = "SELECT A.record_id, A.value AS value, "
					+ "B.value AS type FROM ABMultiValue A,  ABMultiValuelabel B "
					+ "WHERE A.property =? AND A.label IS NOT NULL "
					+ "AND B.rowid = A.label ORDER BY A.record_id";
			Cursor mCur = mSQLiteDatabase.rawQuery(sSql, type);
			if (mCur.moveToFirst()) {
				do{
					int record_id = mCur.getInt(mCur.getColumnIndex("record_id"));
					String pp = mCur.getString(mCur.getColumnIndex("value"));
					String strType = mCur.getString(mCur.getColumnIndex("type"));
					if(TextUtils.isEmpty(strType)
							|| TextUtils.isEmpty(pp))
						continue;
					int data2 = 7;
					// "HomePage" is tested before "Home", so a HomePage label gets 1 rather than
					// 4; unmatched labels keep 7.
					if(strType.contains("Other"))//7
						data2 = 7;
					else if(strType.contains("HomePage"))//1
						data2 = 1;
					else if(strType.contains("Home"))//4
						data2 = 4;
					else if(strType.contains("Work"))//5
						data2 = 5;
					
					JSONObject post = new JSONObject();
					post.put("data2", data2);					
					post.put("data1", pp);
					ArrayList<JSONObject> array = null;
					if(!webSiteTable.containsKey(record_id)){
						array = new ArrayList<JSONObject>();
						array.add(post);
					}else{
						array = webSiteTable.get(record_id);
						if(!array.contains(post))
							array.add(post);
					}
					webSiteTable.put(record_id, array);
				}while(mCur.moveToNext());
			}
			mCur.close();
			
			// Unlabelled websites get the default 7.
			sSql = "SELECT A.record_id, A.value AS value FROM ABMultiValue A "
					+ "WHERE A.property =? AND A.label IS NULL ORDER BY A.record_id";
			mCur = mSQLiteDatabase.rawQuery(sSql, type);
			if (mCur.moveToFirst()) {
				do{
					int record_id = mCur.getInt(mCur.getColumnIndex("record_id"));
					String pp = mCur.getString(mCur.getColumnIndex("value"));
					if(TextUtils.isEmpty(pp))
						continue;
					JSONObject post = new JSONObject();
					post.put("data2", 7);
					post.put("data1", pp);
					ArrayList<JSONObject> array = null;
					if(!webSiteTable.containsKey(record_id)){
						array = new ArrayList<JSONObject>();
						array.add(post);
					}else{
						array = webSiteTable.get(record_id);
						if(!array.contains(post))
							array.add(post);
					}
					webSiteTable.put(record_id, array);
				}while(mCur.moveToNext());
			}
			mCur.close();
		}catch (SQLiteDatabaseCorruptException e) {
			e.printStackTrace();
			throw e;
		}catch(Exception e){
			ret = false;
			e.printStackTrace();
		}
		
		Logger.d(TAG, "End BuildWebSiteTable--" + System.currentTimeMillis());
		return ret;
	}
	
	/**
	 * Builds dateTable in the same two passes as numberTable, from property DATETYPE; each value
	 * is passed through Utility.convertiOSDateTime before it is stored.
	 */
	private boolean BuildDateTable(){
		boolean ret = true;
		String sSql;
		Logger.d(TAG, "start BuildDateTable--" + System.currentTimeMillis());
		try{
			String type[] = {DATETYPE + ""};
			sSql = "SELECT A.record_id, A.value AS value, "
					+ "B.value AS type FROM ABMultiValue A,  ABMultiValuelabel B "
					+ "WHERE A.property =? AND A.label IS NOT NULL "
					+ "AND B.rowid = A.label ORDER BY A.record_id";
			Cursor mCur = mSQLiteDatabase.rawQuery(sSql, type);
			if (mCur.moveToFirst()) {
				do{
					int record_id = mCur.getInt(mCur.getColumnIndex("record_id"));
					String pp = mCur.getString(mCur.getColumnIndex("value"));
					String strType = mCur.getString(mCur.getColumnIndex("type"));
					if(TextUtils.isEmpty(strType)
							|| TextUtils.isEmpty(pp))
						continue;
					// A label that matches none of the three names keeps 1, the same code as
					// Anniversary.
					int data2 = 1;
					if(strType.contains("Anniversary"))//1
						data2 = 1;
					else if(strType.contains("Birthday"))//3
						data2 = 3;
					else if(strType.contains("Other"))//2
						data2 = 2;
					JSONObject post = new JSONObject();
					post.put("data2", data2);					
					post.put("data1", Utility.convertiOSDateTime(pp));
					ArrayList<JSONObject> array = null;
					if(!dateTable.containsKey(record_id)){
						array = new ArrayList<JSONObject>();
						array.add(post);
					}else{
						array = dateTable.get(record_id);
						if(!array.contains(post))
							array.add(post);
					}
					dateTable.put(record_id, array);
				}while(mCur.moveToNext());
			}
			mCur.close();
			
			// Unlabelled dates also get 1.
			sSql = "SELECT A.record_id, A.value AS value FROM ABMultiValue A "
					+ "WHERE A.property =? AND A.label IS NULL ORDER BY A.record_id";
			mCur = mSQLiteDatabase.rawQuery(sSql, type);
			if (mCur.moveToFirst()) {
				do{
					int record_id = mCur.getInt(mCur.getColumnIndex("record_id"));
					String pp = mCur.getString(mCur.getColumnIndex("value"));
					if(TextUtils.isEmpty(pp))
						continue;
					JSONObject post = new JSONObject();
					post.put("data2", 1);
					post.put("data1", Utility.convertiOSDateTime(pp));
					ArrayList<JSONObject> array = null;
					if(!dateTable.containsKey(record_id)){
						array = new ArrayList<JSONObject>();
						array.add(post);
					}else{
						array = dateTable.get(record_id);
						if(!array.contains(post))
							array.add(post);
					}
					dateTable.put(record_id, array);
				}while(mCur.moveToNext());
			}
			mCur.close();
		}catch (SQLiteDatabaseCorruptException e) {
			e.printStackTrace();
			throw e;
		}catch(Exception e){
			ret = false;
			e.printStackTrace();
		}
		
		Logger.d(TAG, "End BuildDateTable--" + System.currentTimeMillis());
		return ret;
	}
	
	/**
	 * Builds addressTable from one row per address component. The join gives the address's label
	 * text (postalType), one entry value, and the name of that entry's key (postalLevel). Rows
	 * with a NULL label drop out of the join, because NULL never equals a ROWID.
	 */
	private boolean BuildAddressTable(){
		boolean ret = true;
		String sSql;
		Logger.d(TAG, "start BuildAddressTable--" + System.currentTimeMillis());
		try{
			String type[] = {ADRESSTYPE + ""};
			sSql = "SELECT A.record_id, B.value as postalType, C.value as value, D.value as postalLevel "
					+ "FROM ABMultiValue A, ABMultiValueLabel B, ABMultiValueEntry C, ABMultiValueEntryKey D "
					+ "WHERE property = ? AND A.label = B.ROWID AND A.UID = C.parent_id AND C.[KEY] = D.ROWID";
			Cursor mCur = mSQLiteDatabase.rawQuery(sSql, type);
			if (mCur.moveToFirst()) {
				do{
					int record_id = mCur.getInt(mCur.getColumnIndex("record_id"));
						String pp = mCur.getString(mCur.getColumnIndex("value"));
						String strpostalType = mCur.getString(mCur.getColumnIndex("postalType"));
						String strpostalLevel = mCur.getString(mCur.getColumnIndex("postalLevel"));
						if(TextUtils.isEmpty(pp))
							continue;
						// The type defaults to 1, the same as Home, when the label text is empty
						// or matches nothing; Work gives 2 and Other gives 3.
						int data2 = 1;
						if(!TextUtils.isEmpty(strpostalType)){
							if(strpostalType.contains("Home"))
								data2 = 1;
							else if(strpostalType.contains("Work"))
								data2 = 2;
							else if(strpostalType.contains("Other"))
								data2 = 3;
						}
						JSONObject post = new JSONObject();
						post.put("data2", data2);
						// Each component becomes its own entry holding one field, chosen without
						// regard to case: Street to data4, City to data7, State to data8, ZIP to
						// data9, Country to data10. An address with street, city and ZIP therefore
						// yields three entries under one record_id, each with the same data2. A
						// key name outside this list leaves an entry that holds only data2.
						if(TextUtils.isEmpty(strpostalType))
							post.put("data4", pp);
						else{
							if(strpostalLevel.compareToIgnoreCase("Street") == 0)
								post.put("data4", pp);
							else if(strpostalLevel.compareToIgnoreCase("ZIP") == 0)
								post.put("data9", pp);
							else if(strpostalLevel.compareToIgnoreCase("City") == 0)
								post.put("data7", pp);
							else if(strpostalLevel.compareToIgnoreCase("Country") == 0)
								post.put("data10", pp);
							else if(strpostalLevel.compareToIgnoreCase("State") == 0)
								post.put("data8", pp);
						}
						ArrayList<JSONObject> array = null;
						if(!addressTable.containsKey(record_id)){
							array = new ArrayList<JSONObject>();
							array.add(post);
						}else{
							array = addressTable.get(record_id);
							if(!array.contains(post))
								array.add(post);
						}
						addressTable.put(record_id, array);
				}while(mCur.moveToNext());
			}
			mCur.close();
		}catch (SQLiteDatabaseCorruptException e) {
			e.printStackTrace();
			throw e;
		}catch(Exception e){
			ret = false;
			e.printStackTrace();
		}
		
		Logger.d(TAG, "End BuildAddressTable--" + System.currentTimeMillis());
		return ret;
	}
	
	/**
	 * Reads thumbnails from AddressBookImages.sqlitedb in the same directory as the main database
	 * file. A missing file logs an error and returns false.
	 */
	public boolean BuildPhotoTable(){
		  boolean ret = true;
		  Logger.d(TAG, "start BuildPhotoTable--" + System.currentTimeMillis());
		  // The photo database is looked for in the directory of the main file, joined to the
		  // fixed file name by Utility.PathCombine.
		  String path = new File(sDBFileName).getParent();
		  String sFile = "AddressBookImages.sqlitedb";
		  String databaseFilename = Utility.PathCombine(path,sFile);
		  if(new File(databaseFilename).exists()){
			SQLiteDatabase mSQLitePhotoDatabase = null;
		    try {
		    	// Opened read-only and separately from mSQLiteDatabase; if it fails to open, the
		    	// method returns false before any query runs.
		    	mSQLitePhotoDatabase = SQLiteDatabase.openDatabase(databaseFilename, null, SQLiteDatabase.OPEN_READONLY|SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		    } catch (Exception e) {
		      e.printStackTrace();
		      return false;
		    }
		    
			String sSql;
			try{
				// Only thumbnails with format 0 are read.
				sSql = "SELECT record_id, format , data FROM ABThumbnailImage WHERE format = 0";
				Cursor mCur = mSQLitePhotoDatabase.rawQuery(sSql, null);
				Logger.i(TAG, "BuildPhotoTable count:" + mCur.getCount());
				// A new cursor starts before the first row, so moveToNext here lands on the first
				// row just as moveToFirst would.
				if (mCur.moveToNext()) {
					do{
						int record_id = -1;
						int columnIndex = mCur.getColumnIndex("record_id");
						// Without a record_id column there is nothing to key on, so the row is
						// skipped; continue goes to the moveToNext() test.
						if(columnIndex != -1)
							record_id = mCur.getInt(columnIndex);
						else
							continue;
						columnIndex = mCur.getColumnIndex("data");
						byte[] byteImage = mCur.getBlob(columnIndex);
						// Null or empty blobs are not stored. Base64.DEFAULT output contains line
						// breaks, and that text is what ReadItem puts under "Photo".
						if(byteImage!=null && byteImage.length > 0)
							photoTable.put(record_id, Base64.encodeToString(byteImage, Base64.DEFAULT));
					}while(mCur.moveToNext());
				}
				mCur.close();
			}catch (SQLiteDatabaseCorruptException e) {
				e.printStackTrace();
				// The photo database is closed here because rethrowing skips the close below.
				mSQLitePhotoDatabase.close();
				throw e;
			}catch(Exception e){
				ret = false;
				e.printStackTrace();
			}
			if(mSQLitePhotoDatabase != null)
				mSQLitePhotoDatabase.close();
			Logger.d(TAG, "End BuildPhotoTable--" + System.currentTimeMillis());
		  }else{
			  Logger.e(TAG, "OpenDataBase " + sFile + " not exist");
			  ret = false;
		  }
		  return ret;
	  }

}
