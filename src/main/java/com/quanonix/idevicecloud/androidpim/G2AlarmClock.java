/*
 * Copies alarm clock rows between a content provider table and flat JSON objects whose keys are
 * the provider's column names. On import, addnewItem takes the JSON text stored under field key
 * 10000 of an Item. doInsertDatabase copies each known key into ContentValues, turning the alert
 * file path into a media store content URI through getUri, then inserts the row and records its
 * URI in WrittenUri. On export, InitRead creates a ReadAlarmclock over a cursor of all rows; each
 * ReadItem fills the caller's JSONObject from the current row, turning the alert URI back into a
 * file path, and advances; UnInitRead closes the cursor. ReadItem and UnInitRead use the reader
 * that InitRead creates, so InitRead must come first.
 */
package com.quanonix.idevicecloud.androidpim;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.quanonix.idevicecloud.common.Field;
import com.quanonix.idevicecloud.common.Item;
import com.quanonix.idevicecloud.common.Logger;
import com.quanonix.idevicecloud.common.RetCode;

import java.util.ArrayList;

import org.json.JSONObject;

public class G2AlarmClock extends CPim{

    private final static String TAG = "G2AlarmClock";

    /**
     * Every count, delete, insert and read in this class goes through this one table URI.
     */
    private Uri uri_alarmclock = Uri.parse("content://com.htc.android.alarmclock/alarm");
    /**
     * Stays null until InitRead runs, so ReadItem and UnInitRead depend on InitRead having been
     * called.
     */
    private ReadAlarmclock rdAlarmclock = null;

    /**
     * These names serve as ContentValues keys, cursor column names and JSON keys, so a row and its
     * JSON form share the same keys.
     */
    private String TAG_HOUR = "hour";
    private String TAG_MINUTES = "minutes";
    private String TAG_DAYOFWEEK = "daysofweek";
    private String TAG_ALARMTIME = "alarmtime";
    private String TAG_ENABLED = "enabled";
    private String TAG_VIBRATE = "vibrate";
    private String TAG_MESSAGE = "message";
    private String TAG_ALERT = "alert";
    private String TAG_SNOOZED = "snoozed";

    public G2AlarmClock(Context context) {
        super(context);
    }

    /**
     * Returns the shared m_pim, creating it on the first call; the cast assumes m_pim holds a
     * G2AlarmClock.
     */
    public G2AlarmClock getInstance(Context context) {
        if(m_pim != null) {
            return (G2AlarmClock) m_pim;
        } else {
            m_pim = new G2AlarmClock(context);
            return (G2AlarmClock) m_pim;
        }
    }

    @Override
    public int getCounts() {
        int nCount = 0;
        Cursor cur = null;
        try {
            String[] projection = new String[] {
                    "_id",
            };
            cur = cr.query(uri_alarmclock, projection, null, null, null);
            if (cur != null) {
                nCount = cur.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.d(TAG, "Bookmark Counts Exception." + e.getMessage(), e.getCause());
            nCount = 0;
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        Logger.i(TAG, "getCounts:" + nCount);
        return nCount;
    }

    @Override
    public int getPhoneMemCounts() {
        int nPhoneMemCounts = 0;
        Cursor cursor = null;
        try {
            String[] projection = new String[] {
                    "_id"
            };
            cursor = cr.query(uri_alarmclock, projection, null, null, null);
            if (cursor != null) {
                nPhoneMemCounts = cursor.getCount();
            }
        } catch (Exception e) {
            Logger.e(TAG, "getPhoneMemCounts Exception." + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        Logger.i(TAG, "getPhoneMemCounts:" + nPhoneMemCounts);
        return nPhoneMemCounts;
    }

    @Override
    public int DeleteAll() {
        int nRet = 0;

        int nCountDelete = 0;
        try {
            nCountDelete = cr.delete(uri_alarmclock, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(TAG, "DeleteBookmarks Exception." + e.getMessage(), e.getCause());
            nRet = 1;
        }
        Logger.i(TAG, "DeleteAll," + "nCountDelete:"+nCountDelete);
        return nRet;
    }

    /**
     * Add one alarm clock item.
     *
     * @param objItem : the item information.
     * @param bLast   : whether this is the last item.
     * @return int    : return value. 0 : success  else : error.
     */
    @Override
    public int addnewItem(Item objItem, boolean bLast) {
        int nRet = 0;
        // Items without field key 10000 are rejected with 1 before the provider is touched.
        if(objItem == null || !objItem.m_objFieldArray.containsKey(10000)){
            nRet = 1;
            Logger.d(TAG,"addnewItem, data is null or not from android." + objItem);
        } else{
            nRet = addNewItemFromAndroid(objItem, bLast);
        }
        Logger.d(TAG,"addnewItem,nRet:"+nRet);
        return nRet;
    }

    /**
     * Parses the first Field under key 10000 as JSON and inserts it; invalid JSON or an empty
     * field list throws, which is caught and returns 1.
     */
    public int addNewItemFromAndroid(Item objItem, boolean bLast) {
        int nRet = 0;
        if (objItem == null) {
            nRet = 1;
        } else {
            try {
                ArrayList<Field> arrList = objItem.m_objFieldArray.get(10000);
                if(arrList != null) {
                    String json_pb = arrList.get(0).m_strBuffer;
                    nRet = doInsertDatabase(new JSONObject(json_pb));
                } else {
                    Logger.e(TAG,"addNewItemFromAndroid, arrList == null" );
                }
            } catch (Exception e) {
                Logger.e(TAG,"addNewItemFromAndroid, Exception" );
                e.printStackTrace();
                nRet = 1;
            }
        }
        return nRet;
    }

    /**
     * Returns 0 after a successful insert, or DERR_WRITEDATA when insert returns null. Each value
     * must be a JSON string: a numeric hour such as 7 fails the String cast, the catch below ends
     * the method before any insert, and nRet stays 0.
     */
    private int doInsertDatabase(JSONObject jsonObject) {
        int nRet = 0;
        String value;
        try {
            ContentValues values_alarmclock = new ContentValues();
            if(jsonObject.has(TAG_ALARMTIME)){
                value = (String)jsonObject.get(TAG_ALARMTIME);
                values_alarmclock.put(TAG_ALARMTIME,value);
            }
            // On the JSON side alert is a file path. When no media row matches it, getUri returns
            // an empty string and the alert column is left out of the insert.
            if(jsonObject.has(TAG_ALERT)){
                value = (String)jsonObject.get(TAG_ALERT);
                String uri = getUri(value);
                if(uri.length() > 0){
                    values_alarmclock.put(TAG_ALERT,uri);
                } else{
                    Logger.w(TAG, "doInsertDatabase, cannot get uri");
                }
            }
            if(jsonObject.has(TAG_DAYOFWEEK)){
                value = (String)jsonObject.get(TAG_DAYOFWEEK);
                values_alarmclock.put(TAG_DAYOFWEEK,value);
            }
            if(jsonObject.has(TAG_ENABLED)){
                value = (String)jsonObject.get(TAG_ENABLED);
                values_alarmclock.put(TAG_ENABLED,value);
            }
            if(jsonObject.has(TAG_HOUR)){
                value = (String)jsonObject.get(TAG_HOUR);
                values_alarmclock.put(TAG_HOUR,value);
            }
            if(jsonObject.has(TAG_MESSAGE)){
                value = (String)jsonObject.get(TAG_MESSAGE);
                values_alarmclock.put(TAG_MESSAGE,value);
            }
            if(jsonObject.has(TAG_MINUTES)){
                value = (String)jsonObject.get(TAG_MINUTES);
                values_alarmclock.put(TAG_MINUTES,value);
            }
            if(jsonObject.has(TAG_SNOOZED)){
                value = (String)jsonObject.get(TAG_SNOOZED);
                values_alarmclock.put(TAG_SNOOZED,value);
            }
            if(jsonObject.has(TAG_VIBRATE)){
                value = (String)jsonObject.get(TAG_VIBRATE);
                values_alarmclock.put(TAG_VIBRATE,value);
            }
            // Inserted rows are recorded in WrittenUri. A null result returns DERR_WRITEDATA.
            Uri bmUri = cr.insert(uri_alarmclock, values_alarmclock);
            if (bmUri != null) {
                WrittenUri.add(bmUri);
            } else {
                Logger.e(TAG, "doInsertDatabase,Insert database FAILED! bmUri is null");
                nRet = RetCode.PIMError.DERR_WRITEDATA;
            }
        } catch (Exception e) {
            Logger.e(TAG, "doInsertDatabase,Exception");
            e.printStackTrace();
        }
        return nRet;
    }

    private String getUri(String path){
        String uri = "";
        Uri uri_internal = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
        Uri uri_external = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String id;
        String[] projection = new String[]{MediaStore.Audio.Media._ID};
        String selection = "_data=?";
        String[] selectionArgs = new String[]{path};

        Cursor cursor = cr.query(uri_internal, projection, selection, selectionArgs, null);

        if(cursor!= null && cursor.moveToFirst())
        {
            id = cursor.getString(0);
            cursor.close();
            uri = "content://media/internal/audio/media/" + id;
        } else{
            Logger.w(TAG, "getUri, query internal, but cursor is null, path:" + path);
        }

        // External storage is searched only when the internal lookup produced no URI.
        if(uri.length() == 0){
            cursor = cr.query(uri_external, projection, selection, selectionArgs, null);
            if(cursor!= null && cursor.moveToFirst())
            {
                id = cursor.getString(0);
                cursor.close();
                uri = "content://media/external/audio/media/" + id;
            } else{
                Logger.w(TAG, "getUri, query external, but cursor is null, path:" + path);
            }
        }

        return uri;
    }

    @Override
    public int InitRead(){
        rdAlarmclock = new ReadAlarmclock();
        return rdAlarmclock.InitRead();
    }

    @Override
    public int UnInitRead(){
        return rdAlarmclock.UnInitRead();
    }

    @Override
    public int ReadItem(JSONObject job){
        return rdAlarmclock.ReadItem(job);
    }

    /**
     * Holds the open cursor, the JSON object being filled and the end-of-rows flag between
     * ReadItem calls.
     */
    public class ReadAlarmclock{
        private JSONObject jsonObject_item = null;
        private Cursor m_Cursor = null;
        /**
         * Set once moveToNext fails; after that ReadOneItem returns without writing anything.
         */
        private boolean bNoRecord = false;

        public int InitRead() {
            int nRet = 0;
            try {
                // A null projection returns all columns, so the getColumnIndex checks in
                // ReadOneItem find whichever of the known columns this provider has. A null cursor
                // throws here and the method returns 1.
                m_Cursor = cr.query(uri_alarmclock, null, null, null, null);
                m_Cursor.moveToFirst();
            } catch (Exception e) {
                e.printStackTrace();
                nRet = 1;
            }
            return nRet;
        }

        public int UnInitRead() {
            int nRet = 0;
            if (m_Cursor != null && !m_Cursor.isClosed()) {
                m_Cursor.close();
                m_Cursor = null;
            }
            return nRet;
        }

        /**
         * Fills the caller's object in place and returns 0 even after the last row. Past the end,
         * job is left unchanged, so callers must detect the end from the object's contents.
         */
        public int ReadItem(JSONObject job) {
            int nRet = 0;
            if (job != null) {
                jsonObject_item = job;
                ReadOneItem();
            } else {
                nRet = 1;
            }
            return nRet;
        }

        public int ReadOneItem(){
            int nRet = 0;
            String value;
            int nColumnID;
            try{
                if(bNoRecord){
                    return 0;
                }

                // Each known column is copied only when the cursor has it, always as a string, so
                // an hour of 7 becomes "7". On Android, org.json's put with a null value removes
                // the key, so null columns are left out of the object.
                nColumnID = m_Cursor.getColumnIndex(TAG_ALARMTIME);
                if(nColumnID != -1){
                    value = m_Cursor.getString(nColumnID);
                    jsonObject_item.put(TAG_ALARMTIME, value);
                }
                nColumnID = m_Cursor.getColumnIndex(TAG_ALERT);
                if(nColumnID != -1){
                    String path = "";
                    value = m_Cursor.getString(nColumnID);
                    // An empty or null alert skips the media lookup. When no file path is found,
                    // the stored value is copied as it is.
                    if(value != null && value.length() > 0){
                        path = getAbsolutePath(value);
                    }
                    if(path.length() > 0){
                        jsonObject_item.put(TAG_ALERT,path);
                    } else{
                        jsonObject_item.put(TAG_ALERT,value);
                    }
                }
                nColumnID = m_Cursor.getColumnIndex(TAG_DAYOFWEEK);
                if(nColumnID != -1){
                    value = m_Cursor.getString(nColumnID);
                    jsonObject_item.put(TAG_DAYOFWEEK, value);
                }
                nColumnID = m_Cursor.getColumnIndex(TAG_ENABLED);
                if(nColumnID != -1){
                    value = m_Cursor.getString(nColumnID);
                    jsonObject_item.put(TAG_ENABLED, value);
                }
                nColumnID = m_Cursor.getColumnIndex(TAG_HOUR);
                if(nColumnID != -1){
                    value = m_Cursor.getString(nColumnID);
                    jsonObject_item.put(TAG_HOUR, value);
                }
                nColumnID = m_Cursor.getColumnIndex(TAG_MESSAGE);
                if(nColumnID != -1){
                    value = m_Cursor.getString(nColumnID);
                    jsonObject_item.put(TAG_MESSAGE, value);
                }
                nColumnID = m_Cursor.getColumnIndex(TAG_MINUTES);
                if(nColumnID != -1){
                    value = m_Cursor.getString(nColumnID);
                    jsonObject_item.put(TAG_MINUTES, value);
                }
                nColumnID = m_Cursor.getColumnIndex(TAG_SNOOZED);
                if(nColumnID != -1){
                    value = m_Cursor.getString(nColumnID);
                    jsonObject_item.put(TAG_SNOOZED, value);
                }
                nColumnID = m_Cursor.getColumnIndex(TAG_VIBRATE);
                if(nColumnID != -1){
                    value = m_Cursor.getString(nColumnID);
                    jsonObject_item.put(TAG_VIBRATE, value);
                }

            }
            catch(Exception e){
                Logger.e(TAG, "ReadOneItem(),Exception");
                e.printStackTrace();
            } finally {
                // The cursor advances in finally, so a row whose read threw is skipped on the next
                // call. On an empty table, the first read throws, moveToNext fails and the flag
                // ends reading.
                if (!m_Cursor.moveToNext()) {
                    bNoRecord = true;
                }
            }
            return nRet;
        }

        private String getAbsolutePath(String uri){
            String path_ret = "";
            String id = Uri.parse(uri).getLastPathSegment();

            Uri uri_internal = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
            Uri uri_external = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            String[] projection = new String[]{MediaStore.Audio.Media.DATA};
            String selection = "_id=?";
            String[] selectionArgs = new String[]{id};

            Cursor cursor = cr.query(uri_internal, projection, selection, selectionArgs, null);

            if(cursor!= null && cursor.moveToFirst())
            {
                path_ret = cursor.getString(0);
            } else{
                Logger.w(TAG, "getAbsolutePath, query internal, but cursor is null");
            }
            if(cursor != null)
                cursor.close();

            // External storage is queried only when the internal lookup found no path.
            if(path_ret.length() == 0){
                cursor = cr.query(uri_external, projection, selection, selectionArgs, null);
                if(cursor!= null && cursor.moveToFirst())
                {
                    path_ret = cursor.getString(0);
                } else{
                    Logger.w(TAG, "getAbsolutePath, query external, but cursor is null");
                }
                if(cursor != null)
                    cursor.close();
            }

            if(path_ret.length() == 0){
                Logger.i(TAG, "getAbsolutePath, cannot get the path, uri:" + uri);
            }

            return path_ret;
        }
    }
}
