/*
 * Copies bookmarks and bookmark folders, delivered as JSON inside an Item, into up to three
 * on-device bookmark content providers, chosen in the constructor by package checks.
 * addNewItemFromAndroid pulls the JSON text out of the item and hands it to AddBookmarkToDevice,
 * which branches on "type": 1 for folders, 0 for bookmarks. A folder is looked up by title and
 * parent and created only if absent, and its device id is stored in a per-provider map keyed by
 * the incoming id. Bookmarks then resolve their parent through those maps, so a folder must be
 * processed before the items inside it. Each bookmark is written as update-then-insert, so
 * resending the same item changes the matching row instead of adding a duplicate.
 */
package com.quanonix.idevicecloud.androidpim;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import com.quanonix.idevicecloud.Utility;
import com.quanonix.idevicecloud.common.Field;
import com.quanonix.idevicecloud.common.Item;
import com.quanonix.idevicecloud.common.Logger;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class G2BookMark extends CPim {
    private static final String TAG = "G2BookMark";

    /**
     * Target for the folder lookups and writes guarded by misHtcSenseBrowserExist;
     * getdefaultBrowserFolderId also queries it.
     */
    Uri uri_bookmark = FDUri.getUri(2);

    /**
     * Written only when misChromeInstalled is set; rows here are matched by title and url alone,
     * with no parent.
     */
    Uri uriChrome = Uri.parse("content://com.android.chrome.browser/bookmarks");

    /**
     * Column names shared by the uri_bookmark queries and inserts; the other provider paths spell
     * their columns inline.
     */
    private final String TAG_ID= "_id";
    private final String TAG_FOLDER = "folder";
    private final String TAG_PARENT = "parent";
    private final String TAG_DELETED = "deleted";

    /**
     * Set once in the constructor and never refreshed, so a browser installed or removed later is
     * not noticed by this instance.
     */
    Boolean  misChromeInstalled = false;
    Boolean  misHtcSenseBrowserExist = false;
    Boolean  misQQBrowserExist = false;

    /**
     * Stays null if the package check fails or acquiring throws; every write path that uses it
     * checks for null first.
     */
    private  ContentProviderClient mQQBrowserProvider = null;

    /**
     * Each map goes from the incoming folder id to the device folder id, filled as folders arrive
     * and kept for the life of the instance, so a later bookmark can find its parent.
     */
    HashMap<Integer, Integer> htcSenseBrowserMapsId = new HashMap<Integer, Integer>();
    HashMap<Integer, Integer> chromeMapsId = new HashMap<Integer, Integer>();
    HashMap<Integer, Integer> QQrowserMapsId = new HashMap<Integer, Integer>();

    /**
     * Probes three packages, acquires the provider client when needed, then seeds each parent map
     * with an entry for incoming id 0.
     */
    public G2BookMark(Context cContext) {
        super(cContext);

        misChromeInstalled = isAppInstalled("com.android.chrome");
        Logger.i(TAG, "G2BookMark : isChromeInstalled:" + misChromeInstalled);

        misHtcSenseBrowserExist = isAppInstalled("com.htc.sense.browser");
        Logger.i(TAG, "G2BookMark : isHtcSenseBrowserExist:" + misHtcSenseBrowserExist);

        misQQBrowserExist = isAppInstalled("com.android.browser");
        Logger.i(TAG, "G2BookMark : misQQBrowserExist:" + misQQBrowserExist);
        if (misQQBrowserExist) {
            try {
                mQQBrowserProvider = cContext.getContentResolver().acquireContentProviderClient(Uri.parse("content://browser/bookmarks").getAuthority());
            } catch (Exception e) {
                Logger.e(TAG, "acquireContentProviderClient exception" + e.toString());
            }
        }

        htcSenseBrowserMapsId.clear();
        htcSenseBrowserMapsId.put(0, 1);    // client 0 => device 1

        // If mQQBrowserProvider is null, the root query throws inside its own try and returns -1,
        // so client 0 maps to -1 here.
        QQrowserMapsId.clear();
        QQrowserMapsId.put(0, getQQBrowserRootFolderId());         // client 0 => device root folder
    }

    /**
     * Returns the cached m_pim if it is set; otherwise it builds one and stores it in m_pim, so
     * later calls share the same parent maps.
     */
    public G2BookMark getInstance(Context ccontext) {
        if (m_pim != null) {
            return (G2BookMark) m_pim;
        } else {
            m_pim = new G2BookMark(ccontext);
            return (G2BookMark) m_pim;
        }
    }

    @Override
    public int getCounts() {
        return 0;
    }

    /**
     * Returns 1 for a null item or any exception, including bad JSON and an empty field list. It
     * returns 0 otherwise, even when field 10000 is missing and nothing is written, because
     * AddBookmarkToDevice always returns 0.
     */
    public int addNewItemFromAndroid(Item objItem, boolean bLast) {
        int nRet = 0;
        if (objItem == null) {
            nRet = 1;
        } else {
            try {
                ArrayList<Field> arrList = objItem.m_objFieldArray.get(10000);
                if (arrList != null) {
                    // Only the first Field in the list is read; its buffer must hold one JSON
                    // object describing a single folder or bookmark.
                    String json_pb  = arrList.get(0).m_strBuffer;
                    JSONObject jsonObject = new JSONObject(json_pb);
                    nRet = AddBookmarkToDevice(jsonObject);
                } else {
                    Logger.w(TAG,"addNewItemFromAndroid, arrList == null");
                }
            } catch (Exception e) {
                Logger.e(TAG,"addNewItemFromAndroid, Exception");
                e.printStackTrace();
                nRet = 1;
            }
        }

        return nRet;
    }

    @Override
    public int addnewItem(Item objItem, boolean bLast) {
        return 0;
    }

    @Override
    public int DeleteAll() {
        return 0;
    }

    /**
     * Takes a package name, not a URI. Only NameNotFoundException is mapped to false; other
     * exceptions reach the caller.
     */
    private boolean isAppInstalled(String uri) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Returns the _id of the first folder row whose title and parent match, or -1 when there is no
     * match or the query fails. For example, ("Work", 1) selects title = "Work" AND parent = "1"
     * AND folder = "1".
     */
    private int getdefaultBrowserFolderId(String folderName, int parent) {
        int ret = -1;
        try {
            String[] projection = {TAG_ID,};
            String selection = String.format("%s = ? AND %s = ? AND %s = ?", "title",
                    TAG_PARENT, TAG_FOLDER);
            String[] selectionArgs = {folderName, String.valueOf(parent), "1"};

            Cursor c = context.getContentResolver().query(uri_bookmark, projection, selection, selectionArgs, null);
            if (c.moveToFirst()) {
                int nColumnId = c.getColumnIndex(TAG_ID);

                if (-1 != nColumnId) {
                    ret = c.getInt(nColumnId);
                }
            }
            c.close();
        } catch (Exception e) {

        }
        return ret;
    }

    /**
     * Same lookup as getdefaultBrowserFolderId, but it matches parent_uuid and returns the uuid
     * column through mQQBrowserProvider.
     */
    private  int getQQBrowserFolderId(String folderName, int parent) {
        int ret = -1;
        try {
            String[] projection = {"uuid",};
            String selection = String.format("%s = ? AND %s = ? AND %s = ?", "title",
                    "parent_uuid", "folder");
            String[] selectionArgs = {folderName, String.valueOf(parent), "1"};

            Cursor c = mQQBrowserProvider.query(QQBrowserBookmarks.CONTENT_URI, projection, selection, selectionArgs, null);

            if (c.moveToFirst()) {
                int nColumnId = c.getColumnIndex("uuid");

                if (-1 != nColumnId) {
                    ret = c.getInt(nColumnId);
                }
            }
            c.close();
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Reads the uuid of the row an insert returned. A null uri, no row or a query error gives -1,
     * and that -1 is then stored as the folder's mapping.
     */
    private int getQQBrowserItemUUID(Uri uri) {
        int ret = -1;
        try {
            String[] projection = {"uuid",};
            Cursor c = mQQBrowserProvider.query(uri, projection, null, null, null);
            if (c.moveToFirst()) {
                int nColumnId = c.getColumnIndex("uuid");
                if (-1 != nColumnId) {
                    ret = c.getInt(nColumnId);
                }
            }
            c.close();
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Finds the folder titled "root" whose parent_uuid is 0. It is called from the constructor, so
     * it runs before any item arrives.
     */
    private int getQQBrowserRootFolderId(){
        int ret = -1;
        try {
            String[] projection = {"uuid"};
            String selection = String.format("%s = ? AND %s = ? AND %s = ?",  "title", "parent_uuid", "folder");
            String[] selectionArgs = {"root" , String.valueOf(0), "1"};

            Cursor c = mQQBrowserProvider.query(QQBrowserBookmarks.CONTENT_URI, projection, selection, selectionArgs, null);
            if (c.moveToFirst()) {
                int nColumnId = c.getColumnIndex("uuid");
                if (-1 != nColumnId) {
                    ret = c.getInt(nColumnId);
                }
            }
            c.close();
        } catch (Exception e) {
            Logger.e(TAG,"getQQBrowserRootFolderId exception:"+e.toString());
        }
        Logger.i(TAG,"getQQBrowserRootFolderId ret:"+ret);
        return ret;
    }

    /**
     * Returns null for a null bitmap. Otherwise it gives PNG bytes, which are lossless, so the
     * quality of 100 does not change the output.
     */
    private static byte[] bitmapToBytes(Bitmap bm) {

        byte[] bs = null;
        if (bm == null)
            return bs;
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, os);
        bs = os.toByteArray();
        return bs;
    }

    /**
     * Always returns 0. A JSON object without "type", or with a type other than 0 or 1, writes
     * nothing. Missing "parent", "title" or "id" keys throw a JSONException before anything is
     * written; "id" is required for bookmarks too.
     */
    private int AddBookmarkToDevice(JSONObject jsonItem){
        int    nParent = 0;
        String strUrl  = "";
        String strTitle= "";
        int nId = 0;
        int    nDeleted;
        byte[] favIconBytes = null;
        String favIcon = "";
        Bitmap bmFavIcon = null;
        String where;
        try{
            if ( jsonItem.has("type") ){

                int nType = jsonItem.getInt("type");

                Boolean isFolder = false;
                isFolder = (nType == 1);

                nParent = jsonItem.getInt(TAG_PARENT);
                strTitle = jsonItem.getString("title");
                nId = jsonItem.getInt("id");

                if (isFolder){
                    // Two reserved identifier titles are replaced with readable names before
                    // matching, so they line up with folders that already carry those names.
                    if ( Utility.stringEqualsIgnoreCase(strTitle,"com.apple.ReadingList")){
                        strTitle = "Reading List"   ;
                    }
                    if ( Utility.stringEqualsIgnoreCase(strTitle,"com.apple.FrequentlyVisitedSites")){
                        strTitle = "Frequently Visited Sites"   ;
                    }

                    if ( misHtcSenseBrowserExist ) {
                        // An unmapped parent is passed on unchanged as a device id. Example: a
                        // folder with id 5, parent 0 and title "Work" looks for "Work" under
                        // device folder 1.
                        if (htcSenseBrowserMapsId.containsKey(nParent))
                            nParent = htcSenseBrowserMapsId.get(nParent);

                        int dstParentID = getdefaultBrowserFolderId(strTitle, nParent);
                        if (dstParentID != -1) {
                            Logger.i(TAG, "AddBookmarkToDevice hTC sense browser exist folder:" + nId + "->" +dstParentID);
                            htcSenseBrowserMapsId.put(nId, dstParentID);
                        } else {
                            // The new folder's device id is taken from the last path segment of
                            // the returned URI. A null result or a non-numeric segment throws
                            // something other than a JSONException, which escapes this method and
                            // makes addNewItemFromAndroid return 1.
                            ContentValues bookmarkItem = new ContentValues();
                            long timeCreated = System.currentTimeMillis();
                            bookmarkItem.put("created", timeCreated);
                            bookmarkItem.put("title", strTitle);
                            bookmarkItem.put(TAG_FOLDER, 1);
                            bookmarkItem.put(TAG_PARENT, nParent);

                            Uri newBookmark = context.getContentResolver().insert(uri_bookmark, bookmarkItem);

                            String sid = newBookmark.getLastPathSegment();
                            Logger.i(TAG, "AddBookmarkToDevice hTC sense browser add folder:" + nId + "->" + Integer.valueOf(sid));
                            // Continuing the example, an insert returning a URI ending in 42
                            // stores 5 -> 42, so later bookmarks whose parent is 5 are placed
                            // under device folder 42.
                            htcSenseBrowserMapsId.put(nId, Integer.valueOf(sid));
                        }
                    }

                    if ( misQQBrowserExist && mQQBrowserProvider != null) {
                        nParent = jsonItem.getInt(TAG_PARENT); // the client id, keyed in QQrowserMapsId
                        if (QQrowserMapsId.containsKey(nParent))
                            nParent = QQrowserMapsId.get(nParent);

                        int dstParentID = getQQBrowserFolderId(strTitle, nParent);
                        if (dstParentID != -1) {
                            Logger.i(TAG, "AddBookmarkToDevice QQbrowser exist folder:" + nId + "->" +dstParentID);
                            QQrowserMapsId.put(nId, dstParentID);
                        } else {
                            ContentValues bookmarkItem = new ContentValues();
                            bookmarkItem.put("title", strTitle);
                            bookmarkItem.put("folder", 1);
                            bookmarkItem.put("parent_uuid", nParent);

                            try {
                                // Insert failures are caught here, so a failed folder leaves no
                                // mapping, and its children keep their raw parent id.
                                Uri newBookmark = mQQBrowserProvider.insert(QQBrowserBookmarks.CONTENT_URI, bookmarkItem);
                                int uuid = getQQBrowserItemUUID(newBookmark);
                                Logger.i(TAG, "AddBookmarkToDevice QQbrowser add folder:" + nId + "->" +uuid);
                                QQrowserMapsId.put(nId, uuid);
                            } catch (Exception e){
                                Logger.d(TAG,"AddBookmarkToDevice QQbrowser add folder: exception" + e.toString());
                            }
                        }
                    }
                } else if (nType == 0) {

                    strUrl = jsonItem.getString("url");

                    // isNull is true both for a missing key and for JSON null, so the icon is
                    // optional. Data that BitmapFactory cannot decode leaves bmFavIcon null, and
                    // no thumbnail is written.
                    if ( !jsonItem.isNull("icon") ){
                        favIcon = jsonItem.getString("icon");
                        byte[] base46Text = Base64.decode(favIcon, Base64.DEFAULT);
                        bmFavIcon =BitmapFactory.decodeByteArray(base46Text,0,base46Text.length);
                    }

                    // The HTC, Chrome and QQ paths run one after another and each has its own try,
                    // so a failure in one provider does not stop the others.
                    if (misHtcSenseBrowserExist) {
                        try {
                            ContentValues bookmarkItem = new ContentValues();
                            bookmarkItem.put("title", strTitle);
                            bookmarkItem.put("url", strUrl);
                            bookmarkItem.put(TAG_FOLDER, 0);

                            // Below SDK 14, the row is also flagged with bookmark = 1.
                            if (Build.VERSION.SDK_INT < 14)
                                bookmarkItem.put("bookmark", 1);

                            if ( jsonItem.has(TAG_DELETED)){
                                nDeleted = jsonItem.getInt(TAG_DELETED);
                                bookmarkItem.put(TAG_DELETED, nDeleted);
                            }

                            if ( bmFavIcon != null ) {
                                favIconBytes = bitmapToBytes(bmFavIcon);
                                bookmarkItem.put("thumbnail", favIconBytes);
                            }

                            // The parent column is set only when the parent was mapped. Otherwise
                            // the row gets the provider's default parent, while the update below
                            // still matches against the raw incoming id.
                            if (htcSenseBrowserMapsId.containsKey(nParent)) {
                                nParent = htcSenseBrowserMapsId.get(nParent);
                                Logger.i(TAG, "AddBookmarkToDevice parent:" + nParent);
                                Logger.d(TAG,"AddBookmarkToDevice parent:"+nParent+",title:"+strTitle);
                                bookmarkItem.put(TAG_PARENT, nParent);
                            }

                            where = String.format(" %s=? AND %s=? AND %s=?", "title",TAG_PARENT,"url");
                            String[] selectionArgs = {strTitle, String.valueOf(nParent), strUrl};
                            // A row with the same title, parent and url is updated in place; if no
                            // row matched, the same values are inserted as a new row.
                            int effect = context.getContentResolver().update(uri_bookmark, bookmarkItem, where, selectionArgs);
                            Logger.i(TAG, "AddBookmarkToDevice effect:" +effect);
                            if ( effect == 0) {
                                Uri newBookmark = context.getContentResolver().insert(uri_bookmark, bookmarkItem);
                                Logger.i(TAG, "AddBookmarkToDevice parent:"+nParent+", newBookmark:"+newBookmark.toString());
                            }
                            // Each provider that is written adds a 200 ms pause, so one bookmark
                            // can take about 600 ms when all three are present.
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } catch (Exception e){
                            Logger.d(TAG,"AddBookmarkToDevice hTC sense browser exception:" + e.toString());
                        }
                    }
                    // This provider gets bookmark = 1 and the current time as "date". Its parent
                    // is ignored, so the bookmark lands in the provider's default place whichever
                    // folder it came from.
                    if (misChromeInstalled) {
                        try {
                            ContentValues bookmarkValues = new ContentValues();
                            bookmarkValues.put("title", strTitle);
                            bookmarkValues.put("url", strUrl);
                            bookmarkValues.put("bookmark", 1);
                            long time = new Date().getTime();
                            bookmarkValues.put("date", time);

                            if (bmFavIcon != null) {
                                favIconBytes = bitmapToBytes(bmFavIcon);
                                bookmarkValues.put("thumbnail", favIconBytes);
                            }

                            where = String.format(" %s=? AND %s=?", "title", "url");
                            String[] selectionArgs = {strTitle, strUrl};
                            // Matching on title and url means the same link saved in two different
                            // folders refreshes one row here.
                            int effect = context.getContentResolver().update(uriChrome, bookmarkValues, where, selectionArgs);
                            Logger.i(TAG, "AddBookmarkToDevice Chrome effect:" + effect);
                            if (effect == 0) {
                                Uri newBookmark = context.getContentResolver().insert(uriChrome, bookmarkValues);
                                Logger.i(TAG, "AddBookmarkToDevice Chrome newBookmark:" + newBookmark.toString());
                            }
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } catch (Exception e) {
                            Logger.d(TAG, "AddBookmarkToDevice chrome exception:" + e.toString());
                        }
                    }

                    // No thumbnail is written to this provider, even when an icon was decoded.
                    if ( misQQBrowserExist && mQQBrowserProvider != null) {
                        try {
                            ContentValues bookmarkItem = new ContentValues();
                            bookmarkItem.put("title", strTitle);
                            bookmarkItem.put("url", strUrl);
                            bookmarkItem.put("folder",  0);
                            if (jsonItem.has(TAG_DELETED)){
                                nDeleted = jsonItem.getInt(TAG_DELETED);
                                bookmarkItem.put("deleted", nDeleted);
                            }
                            //noFavIcon now

                            nParent = jsonItem.getInt(TAG_PARENT); // the client id, keyed in QQrowserMapsId
                            // nParent is read again from the JSON because the HTC path above may
                            // already have replaced it with that provider's device id.
                            if (QQrowserMapsId.containsKey(nParent)) {
                                nParent = QQrowserMapsId.get(nParent);
                                Logger.i(TAG, "AddBookmarkToDevice QQBrowser parent:" + nParent);
                                Logger.d(TAG,"AddBookmarkToDevice QQBrowser parent:"+nParent+",title:"+strTitle);
                                bookmarkItem.put("parent_uuid", nParent);
                            }

                            where = String.format(" %s=? AND %s=? AND %s=?", "title","parent_uuid","url");
                            // When the parent is unmapped, parent_uuid is left out of the values,
                            // but the match still compares it with the raw incoming id.
                            String[] selectionArgs = {strTitle, String.valueOf(nParent), strUrl};
                            int effect = mQQBrowserProvider.update(QQBrowserBookmarks.CONTENT_URI, bookmarkItem, where, selectionArgs);
                            Logger.i(TAG, "AddBookmarkToDevice QQBrowser effect:" +effect);
                            if ( effect == 0){
                                Uri  newBookmark = mQQBrowserProvider.insert( QQBrowserBookmarks.CONTENT_URI, bookmarkItem );
                                Logger.i(TAG,"AddBookmarkToDevice QQBrowser parent:"+nParent+", newBookmark:"+newBookmark.toString());
                            }

                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } catch (Exception e){
                            Logger.d(TAG,"AddBookmarkToDevice QQbrowser exception:" + e.toString());
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.e(TAG,"AddBookmarkToDevice JSONException exception:"+e.toString());
        }

        // Problems inside a provider are only logged, so callers cannot tell from this value
        // whether anything was written.
        return 0;
    }
}
