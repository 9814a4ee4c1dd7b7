package com.quanonix.idevicecloud.pim;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.text.TextUtils;

import com.quanonix.idevicecloud.common.Logger;

import java.io.File;

/**
 * Base for the read-only database readers; holds one shared cursor, cur, used by QuerySql,
 * GetCount and MoveNext.
 */
public class CloudDB implements ICloudDatabase {

	private static String TAG = "CloudDB";
	String sDBFileName = "";
	SQLiteDatabase mSQLiteDatabase = null;
	Cursor cur=null;
	
	@Override
	public boolean OpenDataBase(String sFileName) {
		boolean bRet = false;
	
		// A missing file returns false without an open attempt.
		if(new File(sFileName).exists()){
			try{
	            // Opened read-only; NO_LOCALIZED_COLLATORS lets Android open databases that lack
	            // its android_metadata table.
	            mSQLiteDatabase = SQLiteDatabase.openDatabase(sFileName, null, SQLiteDatabase.OPEN_READONLY
	            		| SQLiteDatabase.NO_LOCALIZED_COLLATORS);
	            bRet = true;
	        }catch(Exception e){
	            e.printStackTrace();
	            bRet = false;
	        }
		}else{
			Logger.e(TAG, "OpenDataBase not exist:" + sFileName);
			bRet = false;
		}
		return bRet;
		
	}

	@Override
	public String ReadItem() {
		
		return "";
	}
	
	
	boolean CloseDataBase() {
		if(cur!=null){
			cur.close();
			cur = null;
		}
		
		if (mSQLiteDatabase != null) {
			mSQLiteDatabase.close();
			mSQLiteDatabase = null;
		}

		return true;
	}
	
	public boolean QuerySql(String sql, String[] selectionArgs){
		boolean ret = true;
		if (mSQLiteDatabase == null || TextUtils.isEmpty(sql)) {
			Logger.e(TAG, "mSQLiteDatabase is NULL or SQL= " + sql);
			ret=false;
		}else{
			// Only one query cursor is kept; the previous one is closed before being replaced.
			if (cur != null){
				cur.close();
				cur = null;
			}
			
			try {
				cur = mSQLiteDatabase.rawQuery(sql, selectionArgs);
				Logger.d(TAG, "Data base count:" + cur.getCount());
				// The result of moveToFirst is ignored, so an empty result still returns true.
				cur.moveToFirst();
			}catch(SQLiteDatabaseCorruptException ex){
				ex.printStackTrace();
				throw ex;
			} catch (Exception e) {
				ret=false;
				e.printStackTrace();
			}
		}
		
		return ret;	
	}
	
	/**
	 * The caller owns and must close the returned cursor; it is not stored in cur, so
	 * CloseDataBase won't close it. Corruption is caught here and returns null, unlike QuerySql.
	 */
	public Cursor QuerySqlDetail(String sql, String[] selectionArgs){
		if (mSQLiteDatabase == null || TextUtils.isEmpty(sql)) {
			Logger.e(TAG, "mSQLiteDatabase is NULL or SQL= " + sql);
			return null;
		}
		
			Cursor ret = null;
			try {
				ret = mSQLiteDatabase.rawQuery(sql, selectionArgs);
				ret.moveToFirst();
				return ret;
			} catch (Exception e) {
				e.printStackTrace();
				if (ret != null)
					ret.close();
			}
		
		
		return null;	
	}
	
	
	@Override
	public int GetCount() {
		// Row count of the last QuerySql result, 0 before any query.
		int icount =0;
		if(cur!=null){
			icount =cur.getCount();
		}
		return icount;
	}
	
	@Override
	public boolean MoveNext() {
		boolean ret = false;
		if( cur!= null)
			ret = cur.moveToNext();
	 
		return ret;
	}
	
	@Override
	public boolean Init() {
		return false;
	}

	@Override
	public void UnInit() {
		CloseDataBase();
	}

}
