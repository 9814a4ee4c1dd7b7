package com.quanonix.idevicecloud.pim;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.util.Base64;

import com.quanonix.idevicecloud.Utility;
import com.quanonix.idevicecloud.common.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Reads the bookmarks table into one JSON string per row that has deleted = 0 and a parent.
 */
public class BookMarkDB extends CloudDB {
	private static String TAG = "BookMarkDB";
	public List<String> recordList = new ArrayList<String>();
	private int bookMarkCount = 0;
	
	public BookMarkDB(String sFileName){
		super();
		recordList.clear();
		sDBFileName = sFileName;
	}

	private boolean buildRecordList() {
		boolean ret = true;
        try{
			// type desc puts rows with higher type values before type 0 rows; id orders rows
			// within each type.
			String sQuery = "SELECT id, parent, type, title, url, icon, deleted " 
					+"FROM bookmarks WHERE deleted = 0 AND parent is not null ORDER BY type desc, id";
	
			Cursor cursor = mSQLiteDatabase.rawQuery(sQuery, null);
			if(cursor.moveToFirst())
			{
				String[] cols = cursor.getColumnNames();
				do{
					JSONObject jsonItem = new JSONObject();
					Object val = null;
					for(String col : cols){
						int colIndex = cursor.getColumnIndex(col);
						val = null;
						if(Utility.stringEquals(col, "type")){
							val = cursor.getInt(colIndex);
							// Only type 0 rows are counted, so GetCount can be smaller than
							// recordList.size().
							if((Integer)val == 0)
								bookMarkCount++;
						}else if(Utility.stringEquals(col, "title")){
							val = cursor.getString(colIndex);
						}else if(Utility.stringEquals(col, "url")){
							val= cursor.getString(colIndex);
						}else if(Utility.stringEquals(col, "id")){
							val = cursor.getInt(colIndex);
						}else if(Utility.stringEquals(col, "icon")){
							byte[] imgByte = cursor.getBlob(colIndex);							
							// A null or empty blob leaves val null, and JSONObject.put with null
							// removes the key, so such rows have no icon field.
							if(imgByte != null && imgByte.length > 0){
								val = Base64.encodeToString(imgByte,Base64.DEFAULT);
							}
						}else if(Utility.stringEquals(col, "parent")){
							if(cursor.isNull(colIndex))
								val = "-1";
							else
								val = cursor.getInt(colIndex);
						}else if(Utility.stringEquals(col, "deleted")){
							val = cursor.getInt(colIndex);
						}
						jsonItem.put(col, val);
					}
					
					if(jsonItem.length() > 0)
						recordList.add(jsonItem.toString());
				}while(cursor.moveToNext());
			}
			
			Logger.i(TAG, "buildRecordList Success");
			
			cursor.close();
			
        }catch(SQLiteDatabaseCorruptException ex){
        	ex.printStackTrace();
        	throw ex;
        }catch(Exception e){
        	ret =  false;
        	e.printStackTrace();
            Logger.e(TAG, "buildRecordList err:" + e.toString());
        }
		
		return ret;
	}
	@Override
	public boolean Init() {
		boolean b = false;
		if(OpenDataBase(sDBFileName)){
			try {
		        // buildRecordList appends and never resets recordList or bookMarkCount, so a
		        // second Init repeats rows and doubles the count.
		        b = buildRecordList();
	        }
	        catch ( SQLiteDatabaseCorruptException ex ) {
	        	// Close before rethrowing so the corrupt file's handle is not left open.
	        	UnInit();
	            throw ex;
	        }  
	        
		}
		
		return b;
	}

	@Override
	public void UnInit() {
		super.UnInit();
	}

	@Override
	public String ReadItem() {
		return "";
	}

	@Override
	public int GetCount() {
		return bookMarkCount;
	}
}
