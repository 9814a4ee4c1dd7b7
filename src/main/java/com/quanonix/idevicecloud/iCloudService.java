/*
 * Runs as a bound Android service that signs in to an iCloud account, lists the devices found
 * there, downloads chosen content types and writes them into the phone's own stores. Each request
 * (login, select device, download, write) becomes a TaskExecutor whose pool threads do the network
 * and database work. Those threads report back by sending intents to this same service, so
 * results, cancellation and progress are handled in onStartCommand on the main thread. The shared
 * state is the miCloud session, deviceList keyed by serial, downloadStatus keyed by content type,
 * and the executor list. Login must complete before selectDevice fills a device's download lists,
 * and that must happen before download; a successful download of most types starts the matching
 * write task on its own.
 */
package com.quanonix.idevicecloud;

import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;
import android.text.format.Time;

import com.dd.plist.Base64;
import com.quanonix.idevicecloud.androidpim.AlarmSetting;
import com.quanonix.idevicecloud.androidpim.G2BookMark;
import com.quanonix.idevicecloud.androidpim.G2Calendar;
import com.quanonix.idevicecloud.androidpim.G2CalendarWS;
import com.quanonix.idevicecloud.androidpim.G2Phonebook;
import com.quanonix.idevicecloud.androidpim.G2PhonebookWS;
import com.quanonix.idevicecloud.androidpim.G2Sms;
import com.quanonix.idevicecloud.androidpim.WifiSetting;
import com.quanonix.idevicecloud.common.Item;
import com.quanonix.idevicecloud.common.Logger;
import com.quanonix.idevicecloud.icloud.BackupInfo;
import com.quanonix.idevicecloud.icloud.DeviceInfo;
import com.quanonix.idevicecloud.icloud.iCloud;
import com.quanonix.idevicecloud.icloud.iCloudConfig;
import com.quanonix.idevicecloud.icloud.iCloudWSHttpClient;
import com.quanonix.idevicecloud.phone.PhoneStatus;
import com.quanonix.idevicecloud.pim.BookMarkDB;
import com.quanonix.idevicecloud.pim.CalendarDB;
import com.quanonix.idevicecloud.pim.PhoneBookDB;
import com.quanonix.idevicecloud.pim.SmsMmsDb;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.nio.channels.ClosedByInterruptException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Content types are plain ints throughout: the code routes 1 to the address book, 2 to bookmarks,
 * 3 to SMS, 4 to calendar, 5 to camera-roll photos, 6 to videos, 7 to the Wi-Fi plist, 8 to the
 * alarm plist, 9 to documents and 10 to notes. The same numbers key downloadStatus and each
 * DeviceInfo's downList and filterList.
 */
public class iCloudService extends Service {
    private static final String TAG = "iCloudService";
    /**
     * Extra keys shared by the intents this service posts to itself; sender and onStartCommand
     * must use the same key. Readers supply defaults (false, -1 or 0) when an extra is absent.
     */
    public static final String EXTRA_TASK_ACTION = "action";
    public static final String EXTRA_CONTENT_TYPE = "contentType";
    public static final String EXTRA_RESULT = "result";
    public static final String EXTRA_USERNAME = "username";
    public static final String EXTRA_SERIAL_NUM = "serialNum";
    public static final String EXTRA_THREAD_ID = "threadId";
    public static final String EXTRA_NETWORK_STATE = "networkState";
    public static final String EXTRA_ERR_CODE = "errorCode";
    public static final String EXTRA_UUID = "uuid";

    /**
     * Actions handled in onStartCommand. Worker threads and the public cancel, pause and resume
     * methods send them to this same class through startService, so handling runs on the service's
     * main thread in arrival order rather than on pool threads.
     */
    public static final String ACT_DOWNLOAD_THREAD_FINISHED = "action.download.thread.finished";
    public static final String ACT_WRITE_CONTENT_FINISHED = "action.write.content.finished";
    public static final String ACT_LOGIN_FINISH = "action.login.finish";
    public static final String ACT_SELECT_DEVICE_FINISH = "action.select.device.finish";
    public static final String ACT_CANCEL_ALL_TASK = "action.cancel.all.task";
    public static final String ACT_TASK_CANCELED = "action.task.canceled";
    public static final String ACT_UPDATE_CONTENT_DOWNLOAD_PROGRESS = "action.update.content.download.progress";
    public static final String ACT_PAUSE_DOWNLOAD_TASK = "action.pause.download.task";
    public static final String ACT_RESUME_DOWNLOAD_TASK = "action.resume.download.task";

    /**
     * A serial equal to this value, like a device flagged iOS9, sends select, download and write
     * through the web-service path instead of the backup-file path.
     */
    public static final String ICLOUD_SYNC_UUID = "iCloud Sync Device";
    /**
     * wsContacts and wsCalendars are written during device selection, one JSON object per line;
     * wsNotes is read by doWriteNoteToDevice as a single JSON array.
     */
    public static final String FILE_NAME_WS_CONTACTS =  "wsContacts";
    public static final String FILE_NAME_WS_CALENDARS =  "wsCalendars";
    public static final String FILE_NAME_WS_NOTES = "wsNotes";
    /**
     * Broadcast actions sent, with a permission string, around the contact import by both contact
     * writers.
     */
    public static final String syncbegin_ACTION = "com.htc.contacts.intent.action.sync_begin";
    public static final String syncend_ACTION = "com.htc.contacts.intent.action.sync_end";
    private static boolean AUTO_RUN = false;

    /**
     * Durations kept in whole seconds: mLoginTime and mSelectDeviceTime are set at the end of
     * doLogin and doSelectDevice, and mTotalownloadTime is set whenever no download executor is
     * left.
     */
    public long mLoginTime = 0;
    public long mSelectDeviceTime = 0;
    /**
     * mStartDownloadTime is a millisecond stamp and mTotalDownloadSize a byte sum; download()
     * resets both only when the executor list is empty, so downloads running side by side add into
     * one total.
     */
    public long mStartDownloadTime = 0;
    public long mTotalownloadTime = 0;
    public long mTotalDownloadSize = 0;
    /**
     * Local wall-clock time of the latest login start, set in doLogin.
     */
    public Time mStartTime;
    public static boolean mbUserHasConfirm3GAllow = false;
    public static boolean mRootActivityBindedWithMe = false;

    /**
     * Set to this in onCreate and used as the Context for intents and helpers built inside the
     * inner classes.
     */
    private iCloudService m_this = null;
    private iCloudServiceIBinder mBinder = new iCloudServiceIBinder();
    /**
     * A CopyOnWriteArrayList lets pool threads walk the listeners while the UI registers or
     * unregisters them, without a ConcurrentModificationException.
     */
    private List<iCloudServiceCallback> mCallback = null;
    public PhoneStatus m_phoneStatus = null;
    /**
     * Session created by login() and, when absent, by selectDevice() and download(); its
     * mStopWorkList and mPauseDownload fields are how the service tells running transfers to stop
     * or pause.
     */
    private iCloud miCloud = null;
    public String mUsername = null;
    private String mPassword = null;
    /**
     * Devices found at login, keyed by serial number; filled by prepareBackupInfo and read by the
     * select, download and write tasks.
     */
    HashMap<String, DeviceInfo> deviceList = new HashMap<String, DeviceInfo>();
    /**
     * Progress of the latest download per content type; each download start replaces the entry,
     * and the write methods later store record counts in it.
     */
    public HashMap<Integer, DownloadStatus> downloadStatus = new HashMap<Integer, DownloadStatus>();
    /**
     * Every live TaskExecutor; an executor leaves the list when onStartCommand handles the finish
     * or cancel intent that matches it.
     */
    private List<TaskExecutor> mTaskExecutorList = null;

    public int autoRunningContent = -1;
    public String autoRunningAppleID = "";
    public String autoRunningPW = "";


    /**
     * Counters for one content type's download and the write that follows. fileProgressMap holds 0
     * to 100 per file id, and nContentDownloadProgress is their integer mean.
     */
    public class DownloadStatus {
        int nContentType;
        public int nTotalFileCount;
        public int nAlreadyDownloadFileCount;
        public int nNeedDownloadFileCount;
        public HashMap<String, Integer> fileProgressMap = new HashMap<String, Integer>();
        public int nContentDownloadProgress = 0;
        public long nTotaliCloudFileSize = 0;
        public long nTransferredFileSize = 0;

        public int nRemindCount = 0;
        public long  nRemindSize = 0 ;

        public int nTotalRecordCount = 0;
        public int nTransferredRecordCount = 0;

        /**
         * Seeds fileProgressMap with 0 for each id, so only ids in udidList receive progress
         * updates later; duplicate ids collapse into one key. transferredFileSize is the byte
         * count already present, e.g. a total of 1000 bytes with 600 still needed starts at 400.
         */
        public DownloadStatus(int type, int totalFileCount, int needDownloadFileCount, ArrayList<String> udidList,
                              long transferredFileSize, long totaliCloudFileSize) {
            this.nContentType = type;
            this.nTotalFileCount = totalFileCount;
            this.nAlreadyDownloadFileCount = 0;
            this.nNeedDownloadFileCount = needDownloadFileCount;
            this.nTotaliCloudFileSize = totaliCloudFileSize;
            this.nTransferredFileSize = transferredFileSize;

            this.nRemindCount = 0;
            this.nRemindSize = 0;

            this.nTotalRecordCount = 0;
            this.nTransferredRecordCount = 0;

            for (String udid : udidList) {
                fileProgressMap.put(udid, 0);
            }
        }
    }

    /**
     * Every bind returns the same binder, whose getService hands clients this instance so they
     * call its methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public class iCloudServiceIBinder extends Binder {
        public Service getService() {
            return iCloudService.this;
        }
    }

    /**
     * Creates the callback and executor lists and starts PhoneStatus before any command or bind
     * can use them; stop_work in onDestroy is the counterpart of start_work here.
     */
    @Override
    public void onCreate() {
        Logger.i(TAG, "service create");
        super.onCreate();
        m_this = this;
        mCallback = new CopyOnWriteArrayList<iCloudServiceCallback>();
        deviceList.clear();

        m_phoneStatus = new PhoneStatus(m_this);
        m_phoneStatus.start_work();

        mTaskExecutorList = new CopyOnWriteArrayList<TaskExecutor>();
    }

    /**
     * Dispatches on the intent's action; a null intent or null action just returns the code from
     * super.onStartCommand. Every branch runs on the main thread, which serializes the executor
     * list and listener notifications.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int retCode = super.onStartCommand(intent, flags, startId);
        Logger.d(TAG, "onStartCommand intent=" + intent + ", flags =" + flags + ", startId =" + startId);
        if (null != intent) {
            String action = intent.getAction();
            if (null == action) {
                return retCode;
            }

            if (Utility.stringEquals(action, ACT_DOWNLOAD_THREAD_FINISHED)) {
                Logger.i(TAG, "Intent received " + action);
                boolean result = intent.getBooleanExtra(EXTRA_RESULT, false);
                int nContentType = intent.getIntExtra(EXTRA_CONTENT_TYPE, -1);
                String serialNum = intent.getStringExtra(EXTRA_SERIAL_NUM);
                String uuid = intent.getStringExtra(EXTRA_UUID);

                // Executors are collected first and removed in one removeAll after the scan, so
                // the list is not altered while it is being walked.
                ArrayList<TaskExecutor> toRemovedList = new ArrayList<TaskExecutor>();
                for (TaskExecutor executor : mTaskExecutorList) {
                    // An executor answers true only once every download task of this type in it is
                    // marked finished; that executor's pool is then shut down.
                    Boolean processed = executor.onDownloadThreadFinish(nContentType, uuid);
                    if (processed) {
                        toRemovedList.add(executor);
                        executor.executor.shutdown();
                    }
                }
                mTaskExecutorList.removeAll(toRemovedList);

                // Listeners and the write step run only when some executor completed. Example: a
                // download split into three chunks posts three finish intents; the first two still
                // find an unfinished chunk and fall to the else branch, and the third completes
                // the executor.
                if (toRemovedList.size() > 0) {
                    for (iCloudServiceCallback callback : mCallback) {
                        if (null != callback) {
                            callback.onContentDownloaded(result, serialNum, nContentType, miCloud.getLastError());
                        }
                    }

                    // On success the content type picks the write task; types 5, 6 and 9 have no
                    // write step here, so their files stay where the download put them.
                    if (result) {
                        if (1 == nContentType) {
                            WriteContactToDevice(serialNum);
                        } else if (3 == nContentType) {
                            WriteSMSToDevice();
                        } else if (2 == nContentType) {
                            WriteBookmarkToDevice();
                        } else if (4 == nContentType) {
                            WriteCalendarToDevice(serialNum);
                        } else if (7 == nContentType) {
                            WriteWiFiSettingToDevice();
                        } else if(8 == nContentType) {
                            WriteAlarmToDevice();
                        } else if(10 == nContentType) {
                            WriteNoteToDevice();
                        }
                    }
                } else {
                    // A failed chunk while its siblings still run adds the type to
                    // miCloud.mStopWorkList and asks each executor to cancel its download tasks of
                    // that type, so one failed chunk ends the whole content download.
                    if (!result) {
                        if(null!=miCloud){
                            miCloud.mStopWorkList.add(nContentType);
                        }
                        for (TaskExecutor executor : mTaskExecutorList) {
                            executor.StopAllDownloadTask(nContentType);
                        }
                    }
                }

                // Total download time is recomputed whenever no download executor remains in the
                // list, measured from mStartDownloadTime.
                boolean isDownloadRunning = false;
                for (TaskExecutor executor : mTaskExecutorList) {
                    if (executor.mAction == TaskExecutor.ACTION_DOWNLOAD){
                        isDownloadRunning = true;
                        break;
                    }
                }
                if (!isDownloadRunning){
                    mTotalownloadTime = (System.currentTimeMillis() - mStartDownloadTime) / 1000;
                }

            } else if (Utility.stringEquals(action, ACT_TASK_CANCELED)) {
                Logger.i(TAG, "Intent received " + action);
                // Both extras default to -1, the same values posted when cancel-all finds no
                // executors; an executor is removed only when its content type and its action both
                // match.
                int nContentType = intent.getIntExtra(EXTRA_CONTENT_TYPE, -1);
                int nAction = intent.getIntExtra(EXTRA_TASK_ACTION, -1);

                ArrayList<TaskExecutor> toRemovedList = new ArrayList<TaskExecutor>();
                for (TaskExecutor executor : mTaskExecutorList) {
                    Boolean processed = executor.onTaskCanceled(nContentType, nAction);
                    if (processed) {
                        toRemovedList.add(executor);
                    }
                }
                mTaskExecutorList.removeAll(toRemovedList);

                // Listeners are told on every cancel intent, even when no executor matched.
                for (iCloudServiceCallback callback : mCallback) {
                    if (null != callback) {
                        callback.onTaskCanceled(nContentType);
                    }
                }

                boolean isDownloadRunning = false;
                for (TaskExecutor executor : mTaskExecutorList) {
                    if (executor.mAction == TaskExecutor.ACTION_DOWNLOAD){
                        isDownloadRunning = true;
                        break;
                    }
                }
                if (!isDownloadRunning){
                    mTotalownloadTime = (System.currentTimeMillis() - mStartDownloadTime) / 1000;
                }

            } else if (Utility.stringEquals(action, ACT_WRITE_CONTENT_FINISHED)) {
                Logger.i(TAG, "Intent received " + action);
                int nContentType = intent.getIntExtra(EXTRA_CONTENT_TYPE, -1);
                boolean result = intent.getBooleanExtra(EXTRA_RESULT, false);

                // A write executor runs a single task, so its first finish intent for its type
                // completes it.
                ArrayList<TaskExecutor> toRemovedList = new ArrayList<TaskExecutor>();
                for (TaskExecutor executor : mTaskExecutorList) {
                    Boolean processed = executor.onWriteContentFinish(nContentType);
                    if (processed) {
                        toRemovedList.add(executor);
                        executor.executor.shutdown();
                    }
                }
                mTaskExecutorList.removeAll(toRemovedList);

                for (iCloudServiceCallback callback : mCallback) {
                    if (null != callback) {
                        callback.onWriteContentFinish(result, nContentType);
                    }
                }

            } else if (Utility.stringEquals(action, ACT_CANCEL_ALL_TASK)) {
                Logger.i(TAG, "Intent received " + action);
                // Download types are flagged in mStopWorkList and mPauseDownload is cleared before
                // any executor is asked to stop.
                if(miCloud!=null) {
                    for (TaskExecutor executor : mTaskExecutorList) {
                        if (executor.mAction == TaskExecutor.ACTION_DOWNLOAD) {
                            miCloud.mStopWorkList.add(executor.mContentType);
                        }
                    }
                    miCloud.mPauseDownload = false;
                }
                // With executors, each stopWork later posts its own ACT_TASK_CANCELED; with none,
                // one is posted here with -1 for action and type, so listeners still receive
                // onTaskCanceled.
                if(mTaskExecutorList.size()>0) {
                    for (TaskExecutor executor : mTaskExecutorList) {
                        executor.stopWork();
                    }
                }else{
                    Intent cancelledIntent = new Intent(m_this, iCloudService.class);
                    cancelledIntent.setAction(ACT_TASK_CANCELED);
                    cancelledIntent.putExtra(EXTRA_TASK_ACTION, -1);
                    cancelledIntent.putExtra(EXTRA_CONTENT_TYPE, -1);
                    startService(cancelledIntent);
                }
            } else if (Utility.stringEquals(action, ACT_LOGIN_FINISH)) {
                Logger.i(TAG, "Intent received " + action);
                boolean result = intent.getBooleanExtra(EXTRA_RESULT, false);
                String userName = intent.getStringExtra(EXTRA_USERNAME);
                int errorCode = intent.getIntExtra(EXTRA_ERR_CODE,0);
                // The login executor is matched by user name; the error code defaults to 0 when
                // the intent lacks it.
                ArrayList<TaskExecutor> toRemovedList = new ArrayList<TaskExecutor>();
                for (TaskExecutor executor : mTaskExecutorList) {
                    if(executor.onLoginResult(userName)){
                        toRemovedList.add(executor);
                        executor.executor.shutdown();
                    }
                }
                mTaskExecutorList.removeAll(toRemovedList);
                for (iCloudServiceCallback callback : mCallback) {
                    if (null != callback) {
                        callback.onLogin(result, userName, errorCode);
                    }
                }

            } else if (Utility.stringEquals(action, ACT_SELECT_DEVICE_FINISH)) {
                Logger.i(TAG, "Intent received " + action);
                boolean result = intent.getBooleanExtra(EXTRA_RESULT, false);
                String serialNum = intent.getStringExtra(EXTRA_SERIAL_NUM);
                int errorCode = intent.getIntExtra(EXTRA_ERR_CODE,0);
                // Matched by serial number, so every select executor for that serial is removed by
                // the first result for it.
                ArrayList<TaskExecutor> toRemovedList = new ArrayList<TaskExecutor>();
                for (TaskExecutor executor : mTaskExecutorList) {
                    if(executor.onSelectDeviceResult(serialNum)){
                        toRemovedList.add(executor);
                        executor.executor.shutdown();
                    }
                }
                mTaskExecutorList.removeAll(toRemovedList);
                for (iCloudServiceCallback callback : mCallback) {
                    if (null != callback) {
                        callback.onSelectDevice(result, serialNum, errorCode);
                    }
                }

            } else if (Utility.stringEquals(action, ACT_UPDATE_CONTENT_DOWNLOAD_PROGRESS)) {
                // Recomputes overall progress as the integer mean of per-file values and notifies
                // only when it rises. Example: files at 100, 50 and 0 give 150 / 3 = 50; a stored
                // 40 becomes 50 and listeners run, a stored 60 stays and nothing is sent. Listener
                // exceptions are swallowed.
                int nContentType = intent.getIntExtra(EXTRA_CONTENT_TYPE, -1);
                if (null != downloadStatus && downloadStatus.containsKey(nContentType)) {
                    DownloadStatus value = downloadStatus.get(nContentType);
                    int nSum = 0;
                    for (Map.Entry<String, Integer> entry : value.fileProgressMap.entrySet()) {
                        nSum += entry.getValue();
                    }
                    int nPreviousValue = value.nContentDownloadProgress;
                    int nMaxOne = Math.max(nPreviousValue, (nSum / value.fileProgressMap.size()));
                    if (nMaxOne > nPreviousValue) {
                        value.nContentDownloadProgress = nMaxOne;
                        try {
                            for (iCloudServiceCallback callback : mCallback) {
                                if (callback != null) {
                                    callback.onContentDownloadProgress(nContentType);
                                }
                            }
                        }catch (Exception e){

                        }

                    }
                }
            }else if (Utility.stringEquals(action, ACT_PAUSE_DOWNLOAD_TASK)) {
                Logger.i(TAG, "Intent received " + action);
                // Pause and resume only flip miCloud.mPauseDownload; executors, pools and tasks
                // are left as they are.
                if(miCloud!=null) {
                    miCloud.mPauseDownload = true;
                }
            }else if (Utility.stringEquals(action, ACT_RESUME_DOWNLOAD_TASK)) {
                Logger.i(TAG, "Intent received " + action);
                if(miCloud!=null) {
                    miCloud.mPauseDownload = false;
                }
            }else if (Utility.stringEquals(action, "android.net.conn.CONNECTIVITY_CHANGE")) {
                Logger.i(TAG, "Intent received " + action);
                try {
                    // Any network state but none resets the session's last-receive time before
                    // listeners are told about the change.
                    int networkStaus = intent.getIntExtra(EXTRA_NETWORK_STATE, 0);
                    if(networkStaus!=PhoneStatus.NETWORK_STATE_NOT_AVAILABLE){
                        if (null != miCloud){
                            miCloud.resetLastReceiveDataTimeTime();
                        }
                    }
                    for (iCloudServiceCallback callback : mCallback) {
                        if (callback != null) {
                            callback.onNetworkConnectionChanged(networkStaus);
                        }
                    }
                }catch (Exception e){

                }
            }


        }
        return retCode;
    }

    @Override
    public void onDestroy() {
        Logger.i(TAG, "service destroy");
        // Stops the PhoneStatus worker started in onCreate; executors still in the list are not
        // stopped here.
        m_phoneStatus.stop_work();
        super.onDestroy();
    }

    /**
     * A listener added twice is kept once, so each event reaches it once.
     */
    public void registerCallback(iCloudServiceCallback callback) {
        if (false == mCallback.contains(callback)) {
            mCallback.add(callback);
        }
    }

    public void unregisterCallback(iCloudServiceCallback callback) {
        if (mCallback.contains(callback)) {
            mCallback.remove(callback);
        }
    }

    /**
     * Returns null when no download of that type has been started in this service instance.
     */
    public DownloadStatus getDownloadStatus(int nContentType) {
        if (null != downloadStatus && downloadStatus.containsKey(nContentType)) {
            return downloadStatus.get(nContentType);
        }
        return null;
    }

    //--- task ---
    public boolean login(String username, String password) {
        // Always returns true; the real outcome arrives later through ACT_LOGIN_FINISH and
        // onLogin. A new iCloud session replaces any earlier one and the device list is emptied
        // before the task starts, so devices of a previous account do not stay listed.
        boolean ret = true;
        mUsername = username;
        mPassword = password;
        miCloud = new iCloud(m_this, username, password);
        if (null == deviceList){
            deviceList = new HashMap<String, DeviceInfo>();
        }
        deviceList.clear();
        TaskExecutor executor = new TaskExecutor(this, TaskExecutor.ACTION_LOGIN, mUsername, mPassword);
        mTaskExecutorList.add(executor);
        executor.startWork();
        return ret;
    }

    /**
     * Turns the account's backup maps held by miCloud into DeviceInfo entries in deviceList, one
     * per serial, then adds devices from iOS9_DeviceList. Nothing is added when
     * objAccountBackupUDIDList is null.
     */
    private void prepareBackupInfo() {
        Logger.i(TAG, "prepareBackupInfo");
        if (miCloud.objAccountBackupUDIDList != null) {

            // UDIDs equal to "00" or starting with "D:" are skipped; a UDID missing from
            // objAccountBackupInfoList, or whose map is null or lacks key 3, contributes nothing.
            for (String udid : miCloud.objAccountBackupUDIDList) {
                if (Utility.stringEquals(udid, "00"))
                    continue;
                if (udid.startsWith("D:"))
                    continue;
                if (miCloud.objAccountBackupInfoList != null)
                    if (miCloud.objAccountBackupInfoList.containsKey(udid)) {
                        HashMap<Byte, Object> objBackupInfo = (HashMap<Byte, Object>) miCloud.objAccountBackupInfoList
                                .get(udid);
                        if (objBackupInfo == null)
                            continue;
                        if (!objBackupInfo.containsKey((byte) 3))
                            continue;
                        ArrayList<HashMap<Byte, Object>> objBackupItemList = (ArrayList<HashMap<Byte, Object>>) objBackupInfo
                                .get((byte) 3);
                        // Backups of one UDID are ordered by bID in a TreeMap; a later item with
                        // the same bID replaces the earlier one.
                        SortedMap<Long, Object> sortedlist = new TreeMap<Long, Object>();
                        String serialNum = "";
                        for (HashMap<Byte, Object> objBackupItemInfo : objBackupItemList) {
                            if (!objBackupItemInfo.containsKey((byte) 6))
                                continue;
                            // Items without key 6, or whose key-6 value prints as "0", are
                            // skipped; otherwise that value goes through convertUnixDateTime into
                            // lastUpdateTime.
                            String time = String.valueOf(objBackupItemInfo
                                    .get(Byte.valueOf((byte) 0x06)));
                            if (Utility.stringEqualsIgnoreCase(time, "0"))
                                continue;
                            BackupInfo backupInfo = new BackupInfo();

                            backupInfo.udid = udid;
                            backupInfo.lastUpdateTime = Utility.convertUnixDateTime(time);
                            if (objBackupItemInfo.containsKey((byte) 0x01)) {
                                backupInfo.bID =  Long.parseLong(objBackupItemInfo.get((byte) 0x01).toString());
                            }

                            if (objBackupItemInfo.containsKey((byte) 0x02)) {
                                backupInfo.size =  Long.parseLong(objBackupItemInfo.get((byte) 0x02).toString());
                            }

                            if (objBackupItemInfo.containsKey((byte) 0x05)) {
                                HashMap<Byte, Object> objBackupItemDetailInfo = (HashMap<Byte, Object>) objBackupItemInfo
                                        .get((byte) 0x05);
                                backupInfo.phoneName = (String) objBackupItemDetailInfo
                                        .get((byte) 0x01);
                            }

                            // Model name and serial come from the per-UDID map rather than from
                            // the item, so every backup of a UDID gets the same serial, which then
                            // becomes the deviceList key.
                            if (objBackupInfo.containsKey((byte) 0x04)) // device
                            {
                                HashMap<Byte, Object> objBackupDeviceInfo = (HashMap<Byte, Object>) objBackupInfo
                                        .get((byte) 0x04);
                                backupInfo.modelName = (String) objBackupDeviceInfo.get((byte) 0x06);

                                serialNum = (String) objBackupDeviceInfo.get((byte) 0x03);
                                backupInfo.serialNum = serialNum;
                            }
                            if (objBackupItemInfo.containsKey((byte) 0x05)) {
                                HashMap<Byte, Object> objBackupItemDetailInfo = (HashMap<Byte, Object>) objBackupItemInfo
                                        .get((byte) 0x05);
                                if (objBackupItemDetailInfo.containsKey((byte) 0x02)) {
                                    String strIOSVer = String.valueOf(objBackupItemDetailInfo.get((byte) 0x02));
                                    backupInfo.iOSVersion = strIOSVer;
                                }
                            }
                            sortedlist.put(backupInfo.bID, backupInfo);
                        }

                        // Reversing the ascending bID order puts the largest bID first; the
                        // device's summary fields are copied from that entry and backupList keeps
                        // this descending order, which doSelectDevice walks. Example: bIDs 5, 9
                        // and 7 end up as 9, 7, 5, and the device shows the details of 9.
                        if (sortedlist.entrySet().size() > 0) {
                            List<Object> buf = new ArrayList<Object>(sortedlist.values());
                            Collections.reverse(buf);
                            BackupInfo[] tmp = new BackupInfo[buf.size()];
                            buf.toArray(tmp);
                            DeviceInfo device = new DeviceInfo();
                            device.backupList.addAll(Arrays.asList(tmp));
                            BackupInfo backup = tmp[0];
                            device.bID= backup.bID;
                            device.udid= backup.udid;
                            device.modelName= backup.modelName;
                            device.phoneName= backup.phoneName;
                            device.lastUpdateTime= backup.lastUpdateTime;
                            device.serialNum= backup.serialNum;
                            device.iOSVersion= backup.iOSVersion;
                            // A later UDID that carries the same serial replaces the device built
                            // for the earlier one.
                            deviceList.put(serialNum, device);
                        }
                    }
            }

            // Devices from iOS9_DeviceList are added only for serials not already filled from
            // backups.
            if(miCloud.iOS9_DeviceList!=null){
                for (DeviceInfo info:miCloud.iOS9_DeviceList) {
                    if(false == deviceList.containsKey(info.serialNum)){
                        deviceList.put(info.serialNum, info);
                    }
                }
            }
        }
        Logger.i(TAG, "prepareBackupInfo deviceList size =" + deviceList.size());
    }

    /**
     * Returns the live map, not a copy, so callers see later updates and their changes affect the
     * service.
     */
    public HashMap<String, DeviceInfo> getAllDeviceList() {
        if (null == deviceList){
            deviceList = new HashMap<String, DeviceInfo>();
        }
        return deviceList;
    }

    public DeviceInfo getDeviceInfo(String serialNum) {
        if (null == deviceList){
            deviceList = new HashMap<String, DeviceInfo>();
        }
        return deviceList.get(serialNum);
    }

    /**
     * An unknown serial counts as not iOS9, which sends it down the backup-file path.
     */
    public boolean isIOS9Device(String serialNum) {
        DeviceInfo info = getDeviceInfo(serialNum);
        if(info!=null)
            return info.iOS9;
        return false;
    }

    public boolean selectDevice(String serialNum) {
        // Returns true at once; the session is created from the saved credentials when none
        // exists, and the outcome arrives through ACT_SELECT_DEVICE_FINISH.
        boolean ret = true;
        Logger.i(TAG, "selectDevice serialNum=" + serialNum);
        if(null==miCloud) {
            miCloud = new iCloud(m_this, mUsername, mPassword);
        }
        TaskExecutor executor = new TaskExecutor(this, TaskExecutor.ACTION_SELECT_DEVICE, serialNum, mUsername, mPassword);
        mTaskExecutorList.add(executor);
        executor.startWork();
        return ret;
    }

    /**
     * Fetches only the first file of type 1 whose name contains the address-book database name,
     * opens it to count records and drops type 1 from downList when the count is zero. Any earlier
     * copy is deleted first, so the existence check after the fetch decides the result; a database
     * that opens but fails Init sets ERROR_READ_DB_FAIL.
     */
    private boolean preDownloadContactDB(DeviceInfo device) {
        boolean result = false;
        String dbPath = Utility.PathCombine(iCloud.downloadpath, "AddressBook.sqlitedb");
        try {
            File file = new File(dbPath);
            file.delete();
        } catch (Exception e) {

        }
        // iCloud.mDeviceSerialNum is a class-wide value set before getTrimFiles and the transfer,
        // so these helpers and startWork share one current device.
        iCloud.mDeviceSerialNum = device.serialNum;
        ArrayList<HashMap<Byte, Object>> trimfiles = device.getTrimFiles(1, true);
        if (null != trimfiles) {
            ArrayList<HashMap<Byte, Object>> downloadList = new ArrayList<HashMap<Byte, Object>>();
            for (HashMap<Byte, Object> file : trimfiles) {
                // Only the first entry whose name contains the database name is fetched.
                if (file.containsKey(iCloud.FILE_PROP_NAME) && ((String) file.get(iCloud.FILE_PROP_NAME)).contains("AddressBook.sqlitedb")) {
                    downloadList.add(file);
                    break;
                }
            }
            if (downloadList.size() > 0) {
                result = miCloud.PartitionList(1, downloadList);
            } else {
                result = true;
            }
        } else {
            result = true;
        }

        // The count is reset before the check, so a failed read leaves 0 rather than a count from
        // an earlier run.
        device.nContactRecordCount = 0;
        if (result) {
            File pbFile = new File(dbPath);
            if (pbFile.exists()) {
                try {
                    PhoneBookDB phDB = new PhoneBookDB(dbPath);
                    if (phDB.Init(false)) {
                        device.nContactRecordCount = phDB.GetCount();
                        if (device.nContactRecordCount == 0) {
                            device.downList.remove(1);
                        }
                    } else {
                        result = false;
                        // A database that fails to open sets ERROR_READ_DB_FAIL and makes the
                        // method return false.
                        miCloud.setLastError(ErrorCode.ERROR_READ_DB_FAIL);
                    }
                    phDB.UnInit();
                } catch (Exception ex) {
                    Logger.d(TAG, "preDownloadContactDB Exception:" + ex.toString());
                    result = false;
                }

            } else {
                Logger.d(TAG, "preDownloadContactDB AddressBook.sqlitedb not exist!");
                result = false;
            }
        }
        Logger.d(TAG, "device.nContactRecordCount :" + device.nContactRecordCount);
        return result;
    }

    /**
     * Same steps for type 3, except that every trimmed file of the type is fetched, not just the
     * first name match.
     */
    private boolean preDownloadSMSDB(DeviceInfo device) {
        boolean result = false;
        String dbPath = Utility.PathCombine(iCloud.downloadpath, "sms.db");
        try {
            File file = new File(dbPath);
            file.delete();
        } catch (Exception e) {

        }
        iCloud.mDeviceSerialNum = device.serialNum;
        ArrayList<HashMap<Byte, Object>> trimfiles = device.getTrimFiles(3, true);
        if (null != trimfiles) {
            result = miCloud.PartitionList(3, trimfiles);

        } else {
            result = true;
        }

        device.nSMSRecordCount = 0;
        if (result) {
            File smsFile = new File(dbPath);
            if (smsFile.exists()) {
                try {
                    SmsMmsDb smsDB = new SmsMmsDb(dbPath);
                    if (smsDB.Init()) {
                        device.nSMSRecordCount = smsDB.GetCount();
                        if (device.nSMSRecordCount == 0) {
                            device.downList.remove(3);
                        }
                    } else {
                        result = false;
                        miCloud.setLastError(ErrorCode.ERROR_READ_DB_FAIL);
                    }
                    smsDB.UnInit();
                } catch (Exception ex) {
                    Logger.d(TAG, "preDownloadSMSDB Exception:" + ex.toString());
                    result = false;
                }

            } else {
                Logger.d(TAG, "preDownloadSMSDB sms.db not exist!");
                result = false;
            }
        }
        Logger.d(TAG, "device.nSMSRecordCount :" + device.nSMSRecordCount);
        return result;
    }

    /**
     * Same steps for type 4 using Calendar.sqlitedb and CalendarDB.
     */
    private boolean preDownloadCalendarDB(DeviceInfo device) {
        boolean result = false;
        String dbPath = Utility.PathCombine(iCloud.downloadpath, "Calendar.sqlitedb");
        try {
            File file = new File(dbPath);
            file.delete();
        } catch (Exception e) {

        }
        iCloud.mDeviceSerialNum = device.serialNum;
        ArrayList<HashMap<Byte, Object>> trimfiles = device.getTrimFiles(4, true);
        if (null != trimfiles) {
            result = miCloud.PartitionList(4, trimfiles);

        } else {
            result = true;
        }

        device.nCalendarRecordCount = 0;
        if (result) {
            File calendarFile = new File(dbPath);
            if (calendarFile.exists()) {
                try {
                    CalendarDB calDB = new CalendarDB(dbPath);
                    if (calDB.Init()) {
                        device.nCalendarRecordCount = calDB.GetCount();
                        if (device.nCalendarRecordCount == 0) {
                            device.downList.remove(4);
                        }
                    } else {
                        result = false;
                        miCloud.setLastError(ErrorCode.ERROR_READ_DB_FAIL);
                    }
                    calDB.UnInit();
                } catch (Exception ex) {
                    Logger.d(TAG, "preDownloadCalendarDB Exception:" + ex.toString());
                    result = false;
                }

            } else {
                Logger.d(TAG, "preDownloadCalendarDB Calendar.sqlitedb not exist!");
                result = false;
            }
        }
        Logger.d(TAG, "device.nCalendarRecordCount :" + device.nCalendarRecordCount);
        return result;
    }

    /**
     * Same steps for type 2 using Bookmarks.db and BookMarkDB.
     */
    private boolean preDownloadBookmarkDB(DeviceInfo device) {
        boolean result = false;
        String dbPath = Utility.PathCombine(iCloud.downloadpath, "Bookmarks.db");
        try {
            File file = new File(dbPath);
            file.delete();
        } catch (Exception e) {

        }
        iCloud.mDeviceSerialNum = device.serialNum;
        ArrayList<HashMap<Byte, Object>> trimfiles = device.getTrimFiles(2, true);
        if (null != trimfiles) {
            result = miCloud.PartitionList(2, trimfiles);

        } else {
            result = true;
        }

        device.nBookmarkRecordCount = 0;
        if (result) {
            File bookmarkFile = new File(dbPath);
            if (bookmarkFile.exists()) {
                try {
                    BookMarkDB bookmarkDB = new BookMarkDB(dbPath);
                    if (bookmarkDB.Init()) {
                        device.nBookmarkRecordCount = bookmarkDB.GetCount();
                        if (device.nBookmarkRecordCount == 0) {
                            device.downList.remove(2);
                        }
                    } else {
                        result = false;
                        miCloud.setLastError(ErrorCode.ERROR_READ_DB_FAIL);
                    }
                    bookmarkDB.UnInit();
                } catch (Exception ex) {
                    Logger.d(TAG, "preDownloadBookmarkDB Exception:" + ex.toString());
                    result = false;
                }

            } else {
                Logger.d(TAG, "preDownloadBookmarkDB Bookmarks.db not exist!");
                result = false;
            }
        }
        Logger.d(TAG, "device.nBookmarkRecordCount :" + device.nBookmarkRecordCount);
        return result;
    }

    /**
     * For type 7 the count is the number of WifiSetting entries parsed from the plist; a null list
     * counts as 0 and removes the type, and a parse exception sets ERROR_READ_DB_FAIL and returns
     * false.
     */
    private boolean preDownloadWiFiList(DeviceInfo device){
        boolean result = false;
        String pList = Utility.PathCombine(iCloud.downloadpath, "com.apple.wifi.plist");
        try {
            File file = new File(pList);
            file.delete();
        } catch (Exception e) {

        }
        iCloud.mDeviceSerialNum = device.serialNum;
        ArrayList<HashMap<Byte, Object>> trimfiles = device.getTrimFiles(7, true);

        if (null != trimfiles) {
            result = miCloud.PartitionList(7, trimfiles);

        } else {
            result = true;
        }

        device.nWiFiRecordCount = 0;
        if (result) {
            File wifiFile = new File(pList);
            if (wifiFile.exists()) {
                try {
                    ArrayList<WifiSetting> list = WifiSetting.parseWiFiFromPList(pList);
                    if(list!=null)
                        device.nWiFiRecordCount = list.size();
                    if (device.nWiFiRecordCount == 0) {
                        device.downList.remove(7);
                    }
                }catch (Exception ex){
                    miCloud.setLastError(ErrorCode.ERROR_READ_DB_FAIL);
                    Logger.d(TAG, "preDownloadWiFiList Exception:" + ex.toString());
                    result = false;
                }
            }else {
                Logger.d(TAG, "preDownloadWiFiList com.apple.wifi.plist not exist!");
                result = false;
            }

        }
        Logger.d(TAG, "device.nWiFiRecordCount :" + device.nWiFiRecordCount);
        return result;
    }

    /**
     * Same plist steps for type 8, counting AlarmSetting entries.
     */
    private boolean preDownloadAlarmList(DeviceInfo device){
        boolean result = false;
        String pList = Utility.PathCombine(iCloud.downloadpath, "com.apple.mobiletimer.plist");
        try {
            File file = new File(pList);
            file.delete();
        } catch (Exception e) {

        }
        iCloud.mDeviceSerialNum = device.serialNum;
        ArrayList<HashMap<Byte, Object>> trimfiles = device.getTrimFiles(8, true);

        if (null != trimfiles) {
            result = miCloud.PartitionList(8, trimfiles);

        } else {
            result = true;
        }

        device.nAlarmRecordCount = 0;
        if (result) {
            File targetFile = new File(pList);
            if (targetFile.exists()) {
                try {
                    ArrayList<AlarmSetting> list = AlarmSetting.parseAlarmFromPList(pList);
                    if(list!=null)
                        device.nAlarmRecordCount = list.size();
                    if (device.nAlarmRecordCount == 0) {
                        device.downList.remove(8);
                    }
                }catch (Exception ex){
                    miCloud.setLastError(ErrorCode.ERROR_READ_DB_FAIL);
                    Logger.d(TAG, "preDownloadAlarmList Exception:" + ex.toString());
                    result = false;
                }
            }else {
                Logger.d(TAG, "preDownloadAlarmList com.apple.mobiletimer.plist not exist!");
                result = false;
            }

        }
        Logger.d(TAG, "device.nAlarmRecordCount :" + device.nAlarmRecordCount);
        return result;
    }

    /**
     * Drops photo and video entries that share a key-1 id with a zero-size entry collected in
     * filterList and whose key-7 value is not above that entry's. Example: a photo with id X and
     * key-7 value 100 is removed when the filter holds X with 100 or 150, and kept when it holds X
     * with 90.
     */
    private void filterCameraRollFileList(DeviceInfo device) {
        ArrayList<HashMap<Byte, Object>> photoFilterList = (ArrayList<HashMap<Byte, Object>>) device.filterList.get(5);
        ArrayList<HashMap<Byte, Object>> cameraList = (ArrayList<HashMap<Byte, Object>>) device.downList.get(5);
        if (cameraList != null && cameraList.size() > 0) {
            if (photoFilterList != null && photoFilterList.size() > 0) {
                ArrayList<HashMap<Byte, Object>> toRemoveList = new ArrayList<HashMap<Byte, Object>>();
                for (HashMap<Byte, Object> photofile : cameraList) {
                    String udid = Utility.ListByteToString((ArrayList<Byte>) photofile.get((byte) 0x01));
                    // Each compared entry must carry a byte list under key 1 and a Long under key
                    // 7, or the casts fail.
                    long date = (Long) photofile.get((byte) 0x07);
                    for (HashMap<Byte, Object> filterfile : photoFilterList) {
                        String udid2 = Utility.ListByteToString((ArrayList<Byte>) filterfile.get((byte) 0x01));
                        long date2 = (Long) filterfile.get((byte) 0x07);
                        if (Utility.stringEquals(udid, udid2)) {
                            if (date <= date2) {
                                toRemoveList.add(photofile);
                                break;
                            }
                        }
                    }
                }
                cameraList.removeAll(toRemoveList);
            }
            // The count and total size are recomputed from the entries left after filtering. Every
            // remaining entry must carry a Long size under FILE_PROP_CONTENT_LENGTH.
            device.lengthCamera = cameraList.size();
            device.sizeCamera = 0;
            for (HashMap<Byte, Object> photofile : cameraList) {
                device.sizeCamera += (Long) photofile.get(iCloud.FILE_PROP_CONTENT_LENGTH);
            }
            device.downList.put(5, cameraList);
        }

        ArrayList<HashMap<Byte, Object>> videoFilterList = (ArrayList<HashMap<Byte, Object>>) device.filterList.get(6);
        ArrayList<HashMap<Byte, Object>> videoList = (ArrayList<HashMap<Byte, Object>>) device.downList.get(6);
        if (videoList != null && videoList.size() > 0) {
            if (videoFilterList != null && videoFilterList.size() > 0) {
                ArrayList<HashMap<Byte, Object>> toRemoveList = new ArrayList<HashMap<Byte, Object>>();
                for (HashMap<Byte, Object> videofile : videoList) {
                    String udid = Utility.ListByteToString((ArrayList<Byte>) videofile.get((byte) 0x01));
                    long date = (Long) videofile.get((byte) 0x07);
                    for (HashMap<Byte, Object> filterfile : videoFilterList) {
                        String udid2 = Utility.ListByteToString((ArrayList<Byte>) filterfile.get((byte) 0x01));
                        long date2 = (Long) filterfile.get((byte) 0x07);
                        if (Utility.stringEquals(udid, udid2)) {
                            if (date <= date2) {
                                toRemoveList.add(videofile);
                                break;
                            }
                        }
                    }
                }
                videoList.removeAll(toRemoveList);
            }
            device.lengthVideo = videoList.size();
            device.sizeVideo = 0;
            for (HashMap<Byte, Object> videofile : videoList) {
                device.sizeVideo += (Long) videofile.get(iCloud.FILE_PROP_CONTENT_LENGTH);
            }
            device.downList.put(6, videoList);
        }
    }

    /**
     * Returns true at once; each chunk's result arrives through ACT_DOWNLOAD_THREAD_FINISHED and
     * the write step follows from there.
     */
    public boolean download(String serialNum, int nContentType) {
        boolean ret = true;
        Logger.d(TAG, "download serialNum=" + serialNum + ", nContentType =" + nContentType);
        if(null==miCloud) {
            miCloud = new iCloud(m_this, mUsername, mPassword);
        }

        // The list counts executors of every action, so the totals reset only when no login,
        // select, write or download executor is listed.
        if (mTaskExecutorList.size() == 0) {
            mTotalDownloadSize = 0;
            mStartDownloadTime = System.currentTimeMillis();
        }

        // This constructor takes the serial before the action, unlike the other constructors.
        TaskExecutor executor = new TaskExecutor(this, serialNum, TaskExecutor.ACTION_DOWNLOAD, nContentType);
        mTaskExecutorList.add(executor);
        executor.startWork();
        return ret;
    }

    public boolean cancelAllTasks() {
        // Goes through onStartCommand so the cancel is handled on the main thread in order with
        // result intents; the return value is always true.
        boolean ret = true;
        Intent intent = new Intent(this,iCloudService.class);
        intent.setAction(ACT_CANCEL_ALL_TASK);
        startService(intent);
        return ret;
    }

    public boolean pauseDownloadTask() {
        // Pause and resume are sent the same way and only toggle the session's pause flag when
        // handled.
        boolean ret = true;
        Intent intent = new Intent(this,iCloudService.class);
        intent.setAction(ACT_PAUSE_DOWNLOAD_TASK);
        startService(intent);
        return ret;
    }

    public boolean resumeDownloadTask() {
        boolean ret = true;
        Intent intent = new Intent(this,iCloudService.class);
        intent.setAction(ACT_RESUME_DOWNLOAD_TASK);
        startService(intent);
        return ret;
    }

    //--- callback ---
    public void callbackOnFileDownloaded(int nContentType, String fileName, String fileUdid) {
        // Called once per completed file. A missing file is only logged; an existing file adds its
        // length to mTotalDownloadSize, photo and video types are handed to the media scanner, and
        // its progress is forced to 100, which raises the overall mean through
        // ACT_UPDATE_CONTENT_DOWNLOAD_PROGRESS.
        if (!TextUtils.isEmpty(fileName)) {
            File file = new File(fileName);
            if (file.exists()) {
                mTotalDownloadSize = mTotalDownloadSize + file.length();
                if(6==nContentType||5==nContentType){
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    intent.setData(Uri.fromFile(file));
                    sendBroadcast(intent);
                }
                if (null != downloadStatus && downloadStatus.containsKey(nContentType)) {
                    DownloadStatus value = downloadStatus.get(nContentType);
                    // The completed-file count rises for any existing file, even when its id is
                    // not in fileProgressMap.
                    value.nAlreadyDownloadFileCount++;
                    if (value.fileProgressMap.containsKey(fileUdid)) {
                        value.fileProgressMap.put(fileUdid, 100);

                        Intent intent = new Intent(m_this, iCloudService.class);
                        intent.setAction(ACT_UPDATE_CONTENT_DOWNLOAD_PROGRESS);
                        intent.putExtra(EXTRA_CONTENT_TYPE, nContentType);
                        startService(intent);
                    }
                }
            } else {
                Logger.w(TAG, "callbackOnFileDownloaded but " + fileName + " doesn't exist!");
            }
        }
    }

    /**
     * Clamps progress into 0..100 before notifying listeners; listener exceptions are swallowed.
     */
    public void callbackOnLoginProgress(int Progress) {
        if (Progress < 0)
            Progress = 0;
        try {
            if (Progress > 100)
                Progress = 100;
            for (iCloudServiceCallback callback : mCallback) {
                if (null != callback) {
                    callback.onLoginProgress(Progress);
                }
            }
        } catch (Exception e) {

        }

    }

    /**
     * Newly received bytes are added for known file ids and capped at the type's total size; the
     * per-file percentage is stored and posted only when it rose by 5 or more. Example: stored 10,
     * new 14 is ignored, new 15 is stored and posted; bytes are counted either way, and a lower
     * percentage is never stored.
     */
    public void callbackOnFileDownloadProgress(int nContentType, String fileUdid, int Progress, long nNewlyDownloadedSize) {
        if (Progress < 0)
            Progress = 0;
        if (Progress > 100)
            Progress = 100;

        if (null != downloadStatus && downloadStatus.containsKey(nContentType)) {
            DownloadStatus value = downloadStatus.get(nContentType);
            if (value.fileProgressMap.containsKey(fileUdid)) {
                value.nTransferredFileSize += nNewlyDownloadedSize;
                value.nTransferredFileSize = Math.min(value.nTransferredFileSize, value.nTotaliCloudFileSize);
                int previousValue = value.fileProgressMap.get(fileUdid);
                if (Progress - previousValue >= 5) {
                    value.fileProgressMap.put(fileUdid, Progress);

                    Intent intent = new Intent(m_this, iCloudService.class);
                    intent.setAction(ACT_UPDATE_CONTENT_DOWNLOAD_PROGRESS);
                    intent.putExtra(EXTRA_CONTENT_TYPE, nContentType);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Each write helper wraps one type in a single-task write executor; contacts and calendars
     * pass the serial because their task picks the web-service or database path from it, while the
     * other types pass an empty serial.
     */
    public void WriteContactToDevice(String serialNum) {
        TaskExecutor executor = new TaskExecutor(this, serialNum, TaskExecutor.ACTION_WRITE_DEVICE, 1);
        mTaskExecutorList.add(executor);
        executor.startWork();
    }

    private void WriteSMSToDevice() {
        TaskExecutor executor = new TaskExecutor(this, "", TaskExecutor.ACTION_WRITE_DEVICE, 3);
        mTaskExecutorList.add(executor);
        executor.startWork();
    }

    public void WriteBookmarkToDevice() {
        TaskExecutor executor = new TaskExecutor(this, "", TaskExecutor.ACTION_WRITE_DEVICE, 2);
        mTaskExecutorList.add(executor);
        executor.startWork();
    }

    public void WriteCalendarToDevice(String serialNum) {
        TaskExecutor executor = new TaskExecutor(this, serialNum, TaskExecutor.ACTION_WRITE_DEVICE, 4);
        mTaskExecutorList.add(executor);
        executor.startWork();
    }

    public void WriteWiFiSettingToDevice() {
        TaskExecutor executor = new TaskExecutor(this, "", TaskExecutor.ACTION_WRITE_DEVICE, 7);
        mTaskExecutorList.add(executor);
        executor.startWork();
    }

    public void WriteAlarmToDevice() {
        TaskExecutor executor = new TaskExecutor(this, "", TaskExecutor.ACTION_WRITE_DEVICE, 8);
        mTaskExecutorList.add(executor);
        executor.startWork();
    }

    private void WriteNoteToDevice() {
        TaskExecutor executor = new TaskExecutor(this, "", TaskExecutor.ACTION_WRITE_DEVICE, 10);
        mTaskExecutorList.add(executor);
        executor.startWork();
    }

    /**
     * One request with its own fixed pool of MAX_DOWNLOAD_THREAD threads; mAction decides what
     * startWork submits, and taskList keeps the submitted tasks so finish intents and stop calls
     * can find them.
     */
    public class TaskExecutor {
        public static final int ACTION_DOWNLOAD = 1;
        public static final int ACTION_WRITE_DEVICE = 2;
        public static final int ACTION_LOGIN = 3;
        public static final int ACTION_SELECT_DEVICE = 4;
        /**
         * Serves both as pool size and as the target number of download chunks.
         */
        private static final int MAX_DOWNLOAD_THREAD = 10;
        List<Task> taskList = new ArrayList<Task>();
        ExecutorService executor = null;

        int mAction;
        String mUsername;
        String mPassword;
        String mSerialNum;
        iCloudService mContext = null;
        int mContentType;
        /**
         * Set by stopWork and polled by the write loops, which return when it is set without
         * posting ACT_WRITE_CONTENT_FINISHED; the cancel intent from stopWork removes the executor
         * instead.
         */
        boolean mStopWork = false;

        /**
         * A unit of work on the pool. Download tasks carry a chunk of file maps; the other actions
         * call one of the executor's do* methods. Fields not passed to the chosen constructor keep
         * their defaults, so a login or select task has content type 0.
         */
        public class Task implements Runnable {
            public Future<?> future = null;
            int mAction;
            int mContentType;
            ArrayList<HashMap<Byte, Object>> mFiles;
            boolean mFinished = false;
            String mUsername;
            String mPassword;
            /**
             * A random id per task that comes back in EXTRA_UUID, so finish intents from chunks of
             * the same type can be told apart.
             */
            String mUUID = UUID.randomUUID().toString();

            public Task(int nAction, ArrayList<HashMap<Byte, Object>> subList, int ContentType) {
                mAction = nAction;
                mFiles = subList;
                mContentType = ContentType;
            }

            public Task(int nAction, int ContentType) {
                mAction = nAction;
                mContentType = ContentType;
            }

            public Task(int nAction, String username, String password) {
                mAction = nAction;
                mUsername = username;
                mPassword = password;
            }

            @Override
            public void run() {
                Logger.i(TAG, "Task run action :" + mAction + ", contentType:" + mContentType);

                // Every download chunk posts exactly one finish intent carrying its result, type,
                // the executor's serial and this task's id.
                if (ACTION_DOWNLOAD == mAction) {
                    boolean result = false;
                    // Without a network connection the task skips the transfer and sets ERROR_NO_NETWORK.
                    // It still posts a failed finish intent, so the executor is not left waiting.
                    if(Utility.is_network_connected(m_this)){
                        result = miCloud.PartitionList(mContentType, mFiles);
                    }else{
                        miCloud.setLastError(ErrorCode.ERROR_NO_NETWORK);
                    }
                    Logger.i(TAG, "Task run action :" + mAction + ", contentType:" + mContentType + ", result:" + result);

                    Intent intent = new Intent(mContext, iCloudService.class);
                    intent.setAction(ACT_DOWNLOAD_THREAD_FINISHED);
                    intent.putExtra(EXTRA_RESULT, result);
                    intent.putExtra(EXTRA_CONTENT_TYPE, mContentType);
                    intent.putExtra(EXTRA_SERIAL_NUM, mSerialNum);
                    intent.putExtra(EXTRA_UUID, mUUID);
                    startService(intent);
                } else if (ACTION_WRITE_DEVICE == mAction) {
                    if (1 == mContentType) {
                        // The web-service path is chosen for the sync serial or an iOS9 device,
                        // matching how doSelectDevice built that device's lists.
                        if (Utility.stringEquals(mSerialNum, ICLOUD_SYNC_UUID) || isIOS9Device(mSerialNum)) {
                            doWriteContactToDevice_iCloudWS();
                        }else {
                            doWriteContactToDevice();
                        }
                    } else if (3 == mContentType) {
                        doWriteSMSToDevice();
                    } else if (2 == mContentType) {
                        doWriteBookmarkToDevice();
                    } else if (4 == mContentType) {
                        if (Utility.stringEquals(mSerialNum, ICLOUD_SYNC_UUID) || isIOS9Device(mSerialNum)) {
                            doWriteCalendarToDevice_iCloudWS();
                        } else {
                            doWriteCalendarToDevice();
                        }
                    }else if (7 == mContentType) {
                        doWriteWiFiSettingToDevice();
                    }  else if (8 == mContentType) {
                        doWriteAlarmSettingToDevice();
                    } else if(10 == mContentType){
                        doWriteNoteToDevice();
                    }
                }else if (ACTION_LOGIN == mAction) {
                    doLogin();
                }else if(ACTION_SELECT_DEVICE == mAction){
                    doSelectDevice();
                }
            }
        }

        /**
         * Fields not set by a constructor keep their defaults: content type 0, null strings.
         */
        public TaskExecutor(iCloudService context, int nAction, String serialNum) {
            mContext = context;
            mAction = nAction;
            mSerialNum = serialNum;
        }

        public TaskExecutor(iCloudService context, int nAction, String username, String password) {
            mContext = context;
            mAction = nAction;
            mUsername = username;
            mPassword = password;
        }

        public TaskExecutor(iCloudService context, int nAction, String serialNum, String username, String password) {
            mContext = context;
            mAction = nAction;
            mSerialNum = serialNum;
            mUsername = username;
            mPassword = password;
        }

        public TaskExecutor(iCloudService context, String serialNum, int nAction, int nContentType) {
            mContext = context;
            mSerialNum = serialNum;
            mContentType = nContentType;
            mAction = nAction;
        }

        <T> List<ArrayList<T>> chopped(List<T> list, final int L) {
            // Splits the list into consecutive copies of at most L elements, the last possibly
            // shorter; an empty list gives no parts and L must be above zero. Example: 7 items
            // with L of 3 give parts of 3, 3 and 1.
            List<ArrayList<T>> parts = new ArrayList<ArrayList<T>>();
            final int N = list.size();
            for (int i = 0; i < N; i += L) {
                parts.add(new ArrayList<T>(
                        list.subList(i, Math.min(N, i + L)))
                );
            }
            return parts;
        }


        public void startWork() {
            // A new pool is created on each call, even for actions that submit a single task.
            executor = Executors.newFixedThreadPool(MAX_DOWNLOAD_THREAD);
            if (ACTION_DOWNLOAD == mAction) {
                ArrayList<HashMap<Byte, Object>> allFiles = null;
                // When the serial is not in deviceList, allFiles stays null, every count is 0 and
                // the placeholder path below is taken.
                DeviceInfo device = deviceList.get(mSerialNum);
                if(null!=device) {
                    iCloud.mDeviceSerialNum = mSerialNum;
                    allFiles = device.getTrimFiles(mContentType, true);
                }
                int nNeedDownloadCount = 0;
                long nNeeedDownloadSize=0;
                // Only files with both an ETag and a content length add to the needed size, while
                // every file counts toward nNeedDownloadCount.
                long nTotalFileSize = null != device ? device.getContentFileSize(mContentType) : 0;
                ArrayList<String> udidList = new ArrayList<String>();
                if (null != allFiles) {
                    nNeedDownloadCount = allFiles.size();
                    for (HashMap<Byte, Object> file : allFiles) {
                        if(file.containsKey(iCloud.FILE_PROP_ETAG)) {
                            if(file.containsKey(iCloud.FILE_PROP_CONTENT_LENGTH)) {
                                nNeeedDownloadSize += (Long)file.get(iCloud.FILE_PROP_CONTENT_LENGTH);
                            }
                            // Progress ids are the key-1 byte list as a string for backup devices,
                            // and the ETag string for the sync serial and iOS9 devices, which for
                            // media entries built in doSelectDevice is the fixed media name. These
                            // must equal the fileUdid later passed to the progress callbacks.
                            if(!mSerialNum.equalsIgnoreCase(ICLOUD_SYNC_UUID)&&!isIOS9Device(mSerialNum)) {
                                udidList.add(Utility.ListByteToString((ArrayList<Byte>) file.get((byte) 0x01)));
                            }else{
                                udidList.add((String) file.get(iCloud.FILE_PROP_ETAG));
                            }
                        }
                    }
                }

                // Replaces any earlier status of this type; transferred bytes start at total minus
                // needed.
                downloadStatus.put(mContentType, new DownloadStatus(mContentType, null != device ? device.getContentFilesCount(mContentType) : 0, nNeedDownloadCount, udidList, nTotalFileSize-nNeeedDownloadSize, nTotalFileSize));


                for (iCloudServiceCallback callback : mCallback) {
                    if (null != callback) {
                        callback.onContentDownloadStart(mContentType);
                    }
                }

                if (nNeedDownloadCount > 0) {
                    // Splits the files into at most ten chunks. Example: 23 files give ceil(23 /
                    // 10) = 3 per chunk, so chopped returns eight chunks, seven of 3 and one of 2,
                    // each submitted as its own task.
                    int subLength = (int) Math.ceil(allFiles.size() / (double) MAX_DOWNLOAD_THREAD);
                    List<ArrayList<HashMap<Byte, Object>>> subLists = chopped(allFiles, subLength);
                    for (ArrayList<HashMap<Byte, Object>> subList : subLists) {
                        Task task = new Task(ACTION_DOWNLOAD, subList, mContentType);
                        Future<?> f = executor.submit(task);
                        task.future = f;
                        taskList.add(task);
                    }

                } else {
                    // With nothing to fetch, a placeholder task already marked finished is
                    // recorded and a success finish intent is posted directly, without EXTRA_UUID;
                    // since no task is left unfinished, onDownloadThreadFinish reports the
                    // executor complete and the type's write step starts.
                    Task task = new Task(ACTION_DOWNLOAD, null, mContentType);
                    task.mFinished = true;
                    taskList.add(task);
                    Intent intent = new Intent(mContext, iCloudService.class);
                    intent.setAction(ACT_DOWNLOAD_THREAD_FINISHED);
                    intent.putExtra(EXTRA_RESULT, true);
                    intent.putExtra(EXTRA_CONTENT_TYPE, mContentType);
                    intent.putExtra(EXTRA_SERIAL_NUM, mSerialNum);
                    startService(intent);
                }
            } else if (ACTION_WRITE_DEVICE == mAction) {
                // Write, login and select each submit one task to the pool.
                Task task = new Task(ACTION_WRITE_DEVICE, mContentType);
                Future<?> f = executor.submit(task);
                task.future = f;
                taskList.add(task);
            }else if (ACTION_LOGIN == mAction) {
                Task task = new Task(ACTION_LOGIN, mUsername, mPassword);
                Future<?> f = executor.submit(task);
                task.future = f;
                taskList.add(task);
            }else if (ACTION_SELECT_DEVICE == mAction) {
                // The select task reuses the credential constructor; doSelectDevice reads the
                // serial from this executor's mSerialNum.
                Task task = new Task(ACTION_SELECT_DEVICE, mUsername, mPassword);
                Future<?> f = executor.submit(task);
                task.future = f;
                taskList.add(task);
            }
        }

        public boolean onDownloadThreadFinish(int nContentType, String uuid) {
            // Marks the first download task of this type with this uuid finished, then returns
            // true only if no download task of the type is still unfinished; other actions or
            // types return false.
            if (ACTION_DOWNLOAD == mAction && mContentType == nContentType) {
                for (Task task : taskList) {
                    if (nContentType == task.mContentType && ACTION_DOWNLOAD == task.mAction
                            && Utility.stringEquals(task.mUUID, uuid)) {
                        task.mFinished = true;
                        break;
                    }
                }
                boolean ret = true;
                for (Task task : taskList) {
                    if (nContentType == task.mContentType && ACTION_DOWNLOAD == task.mAction
                            && false == task.mFinished) {
                        ret = false;
                        break;
                    }
                }
                return ret;
            }
            return false;
        }

        public boolean onWriteContentFinish(int nContentType) {
            // A write executor matches on its content type alone.
            if (nContentType == mContentType && ACTION_WRITE_DEVICE == mAction) {
                return true;
            }
            return false;
        }
        public boolean onTaskCanceled(int nContentType,int nAction) {
            // Both values must match; the -1 pair posted by cancel-all with no executors therefore
            // matches nothing.
            if (nContentType == mContentType && mAction==nAction) {
                return true;
            }
            return false;
        }

        public boolean onLoginResult(String username) {
            // Matches a login executor by user name; an exception thrown by the comparison also
            // returns true, which removes the executor.
            try{
                if(Utility.stringEquals(mUsername,username)&&mAction==ACTION_LOGIN) {
                    return true;
                }
            }catch (Exception e){
                return true;
            }
            return false;
        }

        public boolean onSelectDeviceResult(String serialNum) {
            // Same matching for select executors, by serial.
            try{
                if (Utility.stringEquals(mSerialNum,serialNum)&&mAction==ACTION_SELECT_DEVICE) {
                    return true;
                }
            }catch (Exception e){
                return true;
            }
            return false;
        }

        public void StopAllDownloadTask(int nContentType) {
            // Runs on a new thread because awaitTermination may block up to 30 seconds;
            // cancel(true) interrupts running chunks of the type, and shutdownNow ends the pool of
            // any download executor. No intent is posted from here.
            Logger.i(TAG, "StopAllDownloadTask nContentType:" + nContentType);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (ACTION_DOWNLOAD == mAction) {
                        for (Task task : taskList) {
                            if (null != task.future && ACTION_DOWNLOAD == task.mAction  && nContentType == task.mContentType)  {
                                boolean cancel = task.future.cancel(true);
                                Logger.d(TAG, "stopWork task.future cancel=" + cancel);
                            }
                        }
                        if (null != executor && !executor.isShutdown()) {
                            try {
                                executor.shutdownNow();
                                boolean await = executor.awaitTermination(30, TimeUnit.SECONDS);
                                Logger.d(TAG, "StopAllDownloadTask await=" + await);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }).start();
        }

        public void stopWork() {
            // The flag is set before the cancel thread starts, so write loops can see it right
            // away; the thread cancels every task, waits up to 30 seconds for the pool, then posts
            // ACT_TASK_CANCELED with this executor's action and type, which removes it in
            // onStartCommand.
            mStopWork = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (Task task : taskList) {
                        if (null != task.future) {
                            boolean cancel = task.future.cancel(true);
                            Logger.d(TAG, "stopWork task.future cancel=" + cancel);
                        }
                    }
                    if (null != executor && !executor.isShutdown()) {
                        try {
                            executor.shutdownNow();
                            boolean await = executor.awaitTermination(30, TimeUnit.SECONDS);
                            Logger.d(TAG, "stopWork await=" + await);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    Intent intent = new Intent(mContext, iCloudService.class);
                    intent.setAction(ACT_TASK_CANCELED);
                    intent.putExtra(EXTRA_TASK_ACTION, mAction);
                    intent.putExtra(EXTRA_CONTENT_TYPE, mContentType);
                    startService(intent);
                }
            }).start();

        }

        private void doLogin() {
            // Resets the timing fields, then runs the login steps in a fixed order and posts
            // ACT_LOGIN_FINISH with the result, user name and miCloud's last error code, whatever
            // stage set it.
            boolean result = false;
            mSelectDeviceTime = 0;
            mStartDownloadTime = 0;
            mTotalownloadTime = 0;
            mStartTime = new Time(Time.getCurrentTimezone());
            mStartTime.setToNow();

            Logger.i(TAG, "start login");
            long startTime = System.currentTimeMillis();
            if(Utility.is_network_connected(m_this)) {
                // Configuration URL index 0 is tried first, index 1 only when it fails.
                result = miCloud.ConfigurationsInit(iCloudConfig.getConfigurationsInitUrl(0));
                Logger.i(TAG, "init ConfigurationsInit FD result:" + result);
                if (!result) {
                    result = miCloud.ConfigurationsInit(iCloudConfig.getConfigurationsInitUrl(1));
                    Logger.i(TAG, "init ConfigurationsInit result:" + result);
                }

                // Each step runs only if every earlier one succeeded, so the first failure leaves
                // result false for the rest of the chain.
                if (result) {
                    result = miCloud.GetMobilebackupConfigurations();
                    Logger.i(TAG, "login GetMobilebackupConfigurations result:" + result);
                }

                if (result) {
                    result = miCloud.Authenticate();
                    Logger.i(TAG, "login Authenticate result:" + result);
                }

                if (result) {
                    result = miCloud.GetAccountSettings();
                    Logger.i(TAG, "login GetAccountSettings result:" + result);
                }

                if (result) {
                    result = miCloud.GetAccountBackupList();
                    Logger.i(TAG, "login GetAccountBackupList result:" + result);
                }

                if (result) {
                    // Backup details are fetched only when some UDID other than "00" exists; an
                    // account with none still logs in with result true and an empty device list.
                    boolean foundValidBackup = false;
                    if (miCloud.objAccountBackupUDIDList != null) {
                        for (String udid : miCloud.objAccountBackupUDIDList) {
                            if (Utility.stringEquals(udid, "00"))
                                continue;
                            foundValidBackup = true;
                            break;
                        }
                    }
                    if (foundValidBackup) {
                        result = miCloud.GetAccountBackupInfoList();
                        Logger.i(TAG, "login GetAccountBackupInfoList result:" + result);

                        if (result && miCloud.objAccountBackupUDIDList != null
                                && miCloud.objAccountBackupUDIDList.size() > 0) {
                            prepareBackupInfo();
                        }
                    }
                }
            }else{
                Logger.w(TAG, "start login ,  network not connected");
                miCloud.setLastError(ErrorCode.ERROR_NO_NETWORK);
            }
            Logger.i(TAG, "login result:" + result);
            Intent intent = new Intent(mContext, iCloudService.class);
            intent.setAction(ACT_LOGIN_FINISH);
            intent.putExtra(EXTRA_RESULT, result);
            intent.putExtra(EXTRA_USERNAME, mUsername);
            intent.putExtra(EXTRA_ERR_CODE, miCloud.getLastError());
            startService(intent);
            // Measured after the finish intent is sent, in whole seconds.
            mLoginTime = (System.currentTimeMillis()-startTime)/1000;
        }

        private void doSelectDevice() {
            // Builds the download lists of one device. Backup devices use the keybag and every
            // backup's file list; the sync serial and iOS9 devices query the web service and write
            // wsContacts and wsCalendars to disk. The outcome goes out as
            // ACT_SELECT_DEVICE_FINISH.
            boolean result = false;
            Logger.i(TAG, "start selectDevice serialNum=" + mSerialNum);
            long startTime = System.currentTimeMillis();
            DeviceInfo device = null;
            if(Utility.is_network_connected(m_this)) {
                device = deviceList.get(mSerialNum);
                if (device != null) {
                    // A backup device whose lists were built before succeeds at once; the flag is
                    // set only on the backup path, so web-service devices are fetched again on
                    // every selection.
                    if(device.backupFileListGenerated){
                        result = true;
                    }else {
                        int currentPercentage = 0;
                        int eachAddPercentage = 0;
                        if (device.backupList.size() > 0) {
                            // Progress grows by a fixed share per backup. Example: 3 backups give
                            // 33 each, so listeners see 33, 66 and 99; 150 backups give 0, raised
                            // to 1.
                            eachAddPercentage = 100 / device.backupList.size();
                            if (eachAddPercentage < 1) {
                                eachAddPercentage = 1;
                            }
                        }

                        device.initParams();
                        if(!Utility.stringEquals(device.serialNum,ICLOUD_SYNC_UUID)&&!device.iOS9){
                            try {
                                // The keybag is fetched first; a ClosedByInterruptException leaves
                                // result false and no file lists are read.
                                result = getKeybag(device.udid, device.serialNum);
                            } catch (ClosedByInterruptException e) {
                            }
                            if (result) {
                                // backupList runs newest first (largest bID), and each list keeps
                                // the first entry seen for a name, so an older backup adds only
                                // names that newer ones lack.
                                for (BackupInfo info : device.backupList) {
                                    ArrayList<HashMap<Byte, Object>> files = miCloud.GetBackupFileList(info.udid, info.bID);
                                    if (null != files) {
                                        Logger.d(TAG, "selectDevice files size:" + files.size());
                                        // prepare files
                                        ArrayList<HashMap<Byte, Object>> cameraList = (ArrayList<HashMap<Byte, Object>>) device.downList.get(5);
                                        if (cameraList == null)
                                            cameraList = new ArrayList<HashMap<Byte, Object>>();
                                        ArrayList<HashMap<Byte, Object>> docList = (ArrayList<HashMap<Byte, Object>>) device.downList.get(9);
                                        if (docList == null)
                                            docList = new ArrayList<HashMap<Byte, Object>>();

                                        ArrayList<HashMap<Byte, Object>> videoList = (ArrayList<HashMap<Byte, Object>>) device.downList.get(6);
                                        if (videoList == null)
                                            videoList = new ArrayList<HashMap<Byte, Object>>();
                                        ArrayList<HashMap<Byte, Object>> contactList = (ArrayList<HashMap<Byte, Object>>) device.downList.get(1);
                                        if (contactList == null)
                                            contactList = new ArrayList<HashMap<Byte, Object>>();
                                        ArrayList<HashMap<Byte, Object>> smsList = (ArrayList<HashMap<Byte, Object>>) device.downList.get(3);
                                        if (smsList == null)
                                            smsList = new ArrayList<HashMap<Byte, Object>>();
                                        ArrayList<HashMap<Byte, Object>> calendarList = (ArrayList<HashMap<Byte, Object>>) device.downList.get(4);
                                        if (calendarList == null)
                                            calendarList = new ArrayList<HashMap<Byte, Object>>();
                                        ArrayList<HashMap<Byte, Object>> bookmarkList = (ArrayList<HashMap<Byte, Object>>) device.downList.get(2);
                                        if (bookmarkList == null)
                                            bookmarkList = new ArrayList<HashMap<Byte, Object>>();
                                        // Wi-Fi and alarm lists are not defaulted here: null means
                                        // no file was taken yet, and only then is one added.
                                        ArrayList<HashMap<Byte, Object>> wifiList = (ArrayList<HashMap<Byte, Object>>) device.downList.get(7);
                                        ArrayList<HashMap<Byte, Object>> alarmList = (ArrayList<HashMap<Byte, Object>>) device.downList.get(8);

                                        ArrayList<HashMap<Byte, Object>> photoFilterList = (ArrayList<HashMap<Byte, Object>>) device.filterList.get(5);
                                        if (photoFilterList == null)
                                            photoFilterList = new ArrayList<HashMap<Byte, Object>>();
                                        ArrayList<HashMap<Byte, Object>> videoFilterList = (ArrayList<HashMap<Byte, Object>>) device.filterList.get(6);
                                        if (videoFilterList == null)
                                            videoFilterList = new ArrayList<HashMap<Byte, Object>>();

                                        for (HashMap<Byte, Object> file : files) {
                                            String fileName = (String) file.get(iCloud.FILE_PROP_NAME);
                                            if (TextUtils.isEmpty(fileName)) {
                                                continue;
                                            }
                                            // Every file listed must carry a Long size under
                                            // FILE_PROP_CONTENT_LENGTH.
                                            long fileSize = (Long) file.get(iCloud.FILE_PROP_CONTENT_LENGTH);
                                            // The DCIM pattern needs a three-digit APPLE folder
                                            // under Media/DCIM and ignores case. Example:
                                            // "Media/DCIM/100APPLE/IMG_0001.MOV" goes to the video
                                            // list and ".JPG" to the camera list; a zero-size
                                            // match goes to the filter list instead.
                                            if (Pattern
                                                    .compile("Media/DCIM/\\d\\d\\dAPPLE/.+", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
                                                    .matcher(fileName).matches()) {
                                                boolean bExists = false;
                                                if (fileName.toUpperCase().endsWith(".MOV")) {
                                                    if (fileSize > 0) {
                                                        for (HashMap<Byte, Object> FileInfo : videoList) {
                                                            String compareName = (String) FileInfo.get(iCloud.FILE_PROP_NAME);
                                                            if (Utility.stringEquals(fileName, compareName)) {
                                                                bExists = true;
                                                                break;
                                                            }
                                                        }
                                                        if (!bExists) {
                                                            // Keys 32 and 48 tag a chosen file with the UDID and
                                                            // bID of the backup it came from.
                                                            file.put((byte) 32, info.udid);
                                                            file.put((byte) 48, info.bID);
                                                            videoList.add(file);
                                                            device.downList.put(6, videoList);
                                                        }
                                                    } else {

                                                        videoFilterList.add(file);
                                                        device.filterList.put(6,
                                                                videoFilterList);
                                                    }

                                                } else {
                                                    if (fileSize > 0) {
                                                        for (HashMap<Byte, Object> FileInfo : cameraList) {
                                                            String compareName = (String) FileInfo.get(iCloud.FILE_PROP_NAME);
                                                            if (Utility.stringEquals(fileName, compareName)) {
                                                                bExists = true;
                                                                break;
                                                            }
                                                        }
                                                        if (!bExists) {
                                                            file.put((byte) 32, info.udid);
                                                            file.put((byte) 48, info.bID);
                                                            cameraList.add(file);
                                                            device.downList.put(5, cameraList);
                                                        }
                                                    } else {
                                                        photoFilterList.add(file);
                                                        device.filterList.put(5,
                                                                photoFilterList);
                                                    }
                                                }
                                            } else if (Pattern
                                                    .compile("Documents\\/.+[.](xlsx|xls|docx|doc|pptx|ppt|pdf|txt)\\b",
                                                            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
                                                    .matcher(fileName).matches()) {
                                                // matches() needs the whole name to fit, so
                                                // "Documents/report.PDF" is taken and
                                                // "Documents/report.pdf.bak" is not. Zero-size
                                                // documents are dropped rather than filtered, and
                                                // lengthDocument follows the list's size.
                                                boolean bExists = false;
                                                if (fileSize > 0) {
                                                    for (HashMap<Byte, Object> FileInfo : docList) {
                                                        String compareName = (String) FileInfo.get(iCloud.FILE_PROP_NAME);
                                                        if (Utility.stringEquals(fileName, compareName)) {
                                                            bExists = true;
                                                            break;
                                                        }
                                                    }
                                                    if (!bExists) {
                                                        file.put((byte) 32, info.udid);
                                                        file.put((byte) 48, info.bID);
                                                        docList.add(file);
                                                        device.sizeDocument += fileSize;
                                                        device.lengthDocument = docList.size();
                                                        device.downList.put(9, docList);
                                                    }
                                                }
                                            } else if (fileName.startsWith("Library/AddressBook/AddressBook.sqlitedb")
                                                    || fileName.startsWith("Library/AddressBook/AddressBook.sqlitedb-shm")
                                                    || fileName.startsWith("Library/AddressBook/AddressBook.sqlitedb-wal")
                                                    || fileName.startsWith("Library/AddressBook/AddressBookImages.sqlitedb")
                                                    || fileName.startsWith("Library/AddressBook/AddressBookImages.sqlitedb-shm")
                                                    || fileName.startsWith("Library/AddressBook/AddressBookImages.sqlitedb-wal")) {
                                                // The address book and the image database, with
                                                // their companion files, all go into type 1, and
                                                // sizeContact sums their sizes.
                                                boolean bExists = false;
                                                if (fileSize > 0) {
                                                    for (HashMap<Byte, Object> FileInfo : contactList) {
                                                        String compareName = (String) FileInfo.get(iCloud.FILE_PROP_NAME);
                                                        if (Utility.stringEquals(fileName, compareName)) {
                                                            bExists = true;
                                                            break;
                                                        }
                                                    }
                                                    if (!bExists) {
                                                        file.put((byte) 32, info.udid);
                                                        file.put((byte) 48, info.bID);
                                                        contactList.add(file);
                                                        device.sizeContact += fileSize;
                                                        device.downList.put(1, contactList);
                                                    }
                                                }
                                            } else if (fileName.startsWith("Library/SMS/sms.db")
                                                    || fileName.startsWith("Library/SMS/sms.db-shm")
                                                    || fileName.startsWith("Library/SMS/sms.db-wal")) {
                                                boolean bExists = false;
                                                if (fileSize > 0) {
                                                    for (HashMap<Byte, Object> FileInfo : smsList) {
                                                        String compareName = (String) FileInfo.get(iCloud.FILE_PROP_NAME);
                                                        if (Utility.stringEquals(fileName, compareName)) {
                                                            bExists = true;
                                                            break;
                                                        }
                                                    }
                                                    if (!bExists) {
                                                        file.put((byte) 32, info.udid);
                                                        file.put((byte) 48, info.bID);
                                                        smsList.add(file);
                                                        device.sizeSms += fileSize;
                                                        device.downList.put(3, smsList);
                                                    }
                                                }
                                            } else if (fileName.startsWith("Library/Calendar/Calendar.sqlitedb")
                                                    || fileName.startsWith("Library/Calendar/Calendar.sqlitedb-shm")
                                                    || fileName.startsWith("Library/Calendar/Calendar.sqlitedb-wal")) {
                                                boolean bExists = false;
                                                if (fileSize > 0) {
                                                    for (HashMap<Byte, Object> FileInfo : calendarList) {
                                                        String compareName = (String) FileInfo.get(iCloud.FILE_PROP_NAME);
                                                        if (Utility.stringEquals(fileName, compareName)) {
                                                            bExists = true;
                                                            break;
                                                        }
                                                    }
                                                    if (!bExists) {
                                                        file.put((byte) 32, info.udid);
                                                        file.put((byte) 48, info.bID);
                                                        calendarList.add(file);
                                                        device.sizeCalendar += fileSize;
                                                        device.downList.put(4, calendarList);
                                                    }
                                                }
                                            } else if (fileName.startsWith("Library/Safari/Bookmarks.db")
                                                    || fileName.startsWith("Library/Safari/Bookmarks.db-shm")
                                                    || fileName.startsWith("Library/Safari/Bookmarks.db-wal")) {
                                                boolean bExists = false;
                                                if (fileSize > 0) {
                                                    for (HashMap<Byte, Object> FileInfo : bookmarkList) {
                                                        String compareName = (String) FileInfo.get(iCloud.FILE_PROP_NAME);
                                                        if (Utility.stringEquals(fileName, compareName)) {
                                                            bExists = true;
                                                            break;
                                                        }
                                                    }
                                                    if (!bExists) {
                                                        file.put((byte) 32, info.udid);
                                                        file.put((byte) 48, info.bID);
                                                        bookmarkList.add(file);
                                                        device.sizeBookmark += fileSize;
                                                        device.downList.put(2, bookmarkList);
                                                    }
                                                }
                                            } else if(fileName.startsWith("SystemConfiguration/com.apple.wifi.plist")){
                                                // Only the first non-empty Wi-Fi plist is taken, and
                                                // sizeWifi is set to its size rather than summed.
                                                if (fileSize > 0&&wifiList==null) {
                                                    wifiList = new ArrayList<HashMap<Byte, Object>>();
                                                    file.put((byte) 32, info.udid);
                                                    file.put((byte) 48, info.bID);
                                                    wifiList.add(file);
                                                    device.sizeWifi = fileSize;
                                                    device.downList.put(7, wifiList);
                                                }
                                            }else if(fileName.startsWith("Library/Preferences/com.apple.mobiletimer.plist")){
                                                // Same single-file rule for the alarm plist.
                                                if (fileSize > 0&&alarmList==null) {
                                                    alarmList = new ArrayList<HashMap<Byte, Object>>();
                                                    file.put((byte) 32, info.udid);
                                                    file.put((byte) 48, info.bID);
                                                    alarmList.add(file);
                                                    device.sizeAlarm = fileSize;
                                                    device.downList.put(8, alarmList);
                                                }
                                            }
                                        }
                                        // Each backup whose file list comes back sets result true.
                                        // A null list from any backup fails the whole select with
                                        // ERROR_SIGNIN_FAIL and stops the loop.
                                        result = true;

                                        // Listeners are told after each backup whose list was
                                        // read.
                                        currentPercentage += eachAddPercentage;
                                        for (iCloudServiceCallback callback : mCallback) {
                                            if (null != callback) {
                                                callback.onSelectDeviceProgress(currentPercentage);
                                            }
                                        }
                                    } else {
                                        result = false;
                                        Logger.w(TAG, "selectDevice GetBackupFileList return null");
                                        miCloud.setLastError(ErrorCode.ERROR_SIGNIN_FAIL);
                                        break;
                                    }
                                }
                            }
                        }else{
                            // The web-service client uses this executor's credentials; contacts,
                            // calendars and media are handled in turn, each resetting its counts
                            // on failure without stopping the others.
                            iCloudWSHttpClient iCloudWSHttpClient = new iCloudWSHttpClient(mUsername, mPassword);
                            Logger.i(TAG, "doSelectDevice contact start");
                            JSONObject startupContactObj = iCloudWSHttpClient.getStartupiCloudWSContactList();
                            // The record count is the length of "contactsOrder"; nothing is
                            // written when it is zero.
                            if (null != startupContactObj && startupContactObj.has("contactsOrder")) {
                                try {
                                    device.nContactRecordCount = startupContactObj.getJSONArray("contactsOrder").length();
                                    if(device.nContactRecordCount>0) {
                                        String desFilePath = iCloud.getFinalOutFilePath(iCloudService.FILE_NAME_WS_CONTACTS);
                                        String destFileParentPath = new File(desFilePath).getParent();
                                        FileWriter fw = new FileWriter(desFilePath);
                                        JSONArray contactsArray = null;
                                        // More than 500 contacts with both tokens triggers a
                                        // full-list request; otherwise the startup response's own
                                        // "contacts" array is used. sizeContact is the character
                                        // length of that JSON, and a failed full request leaves an
                                        // empty file that is still listed.
                                        if(device.nContactRecordCount>500&&startupContactObj.has("syncToken")&&startupContactObj.has("prefToken")){
                                            String syncToken = startupContactObj.getString("syncToken");
                                            String prefToken = startupContactObj.getString("prefToken");
                                            JSONObject allContactJsonObject = iCloudWSHttpClient.getAlliCloudWSContactList(prefToken, syncToken);
                                            if (null != allContactJsonObject && allContactJsonObject.has("contacts")) {
                                                contactsArray = allContactJsonObject.getJSONArray("contacts");
                                                device.sizeContact = allContactJsonObject.toString().length();
                                            }
                                        }else if(startupContactObj.has("contacts")){
                                            contactsArray = startupContactObj.getJSONArray("contacts");
                                            device.sizeContact = startupContactObj.toString().length();
                                        }
                                        if (null != contactsArray) {
                                            Logger.i(TAG, "doSelectDevice contactsArray length:" + contactsArray.length());
                                            Logger.i(TAG, "doSelectDevice sizeContact:" + device.sizeContact);
                                            for (int n = 0; n < contactsArray.length(); n++) {
                                                JSONObject obj = contactsArray.getJSONObject(n);
                                                if(obj.has("photo")&&obj.has("contactId")) {
                                                    String photoUrl = obj.getJSONObject("photo").getString("url");
                                                    Logger.d(TAG, "photo url=" + photoUrl);
                                                    // Photos are saved as contactId plus ".vcardPhoto"
                                                    // beside the output file; the folder check rejects a
                                                    // contactId that resolves outside it, such as one
                                                    // containing "../".
                                                    String destPhotoFile = Utility.PathCombine(destFileParentPath,obj.getString("contactId")+".vcardPhoto");
                                                    if (isInsideFolder(destFileParentPath, destPhotoFile)) {
                                                        iCloudWSHttpClient.getiCloudWSContactPhoto(photoUrl,destPhotoFile);
                                                    } else {
                                                        Logger.w(TAG, "photo path outside download folder, skipped");
                                                    }
                                                }
                                                fw.write(obj.toString() + System.getProperty("line.separator"));
                                            }
                                        }
                                        fw.close();
                                        // Type 1 in downList becomes one synthetic entry with the
                                        // file name and its length; it has no ETag, so startWork
                                        // gives it no progress id.
                                        ArrayList<HashMap<Byte, Object>> fileList = new ArrayList<HashMap<Byte, Object>>();
                                        HashMap<Byte, Object> file = new HashMap<Byte, Object>();
                                        file.put(iCloud.FILE_PROP_NAME, FILE_NAME_WS_CONTACTS);
                                        file.put(iCloud.FILE_PROP_CONTENT_LENGTH, new File(desFilePath).length());
                                        fileList.add(file);
                                        device.downList.put(1, fileList);
                                    }
                                } catch (Exception e) {
                                    Logger.e(TAG, "doSelectDevice process contact exception:" + e.toString());
                                    device.nContactRecordCount = 0;
                                    device.sizeContact = 0;
                                }
                            }else{
                                device.nContactRecordCount = 0;
                                device.sizeContact = 0;
                            }

                            Logger.i(TAG, "doSelectDevice calendar start");
                            JSONObject startupCalendarObj = iCloudWSHttpClient.getStartupiCloudWSCalendarList();
                            // The "Event" array sets the first count and size; the count is later
                            // replaced by the number of distinct event ids.
                            if (null != startupCalendarObj && startupCalendarObj.has("Event")) {
                                try {
                                    JSONArray calendarsArray =  startupCalendarObj.getJSONArray("Event");
                                    if (null != calendarsArray) {
                                        device.nCalendarRecordCount = calendarsArray.length();
                                        device.sizeCalendar = startupCalendarObj.toString().length();
                                    }

                                    Logger.i(TAG, "doSelectDevice calendarsArray length:" + calendarsArray.length());
                                    Logger.i(TAG, "doSelectDevice sizeCalendar:" + device.sizeCalendar);

                                    if (calendarsArray.length() > 0) {
                                        String desFilePath = iCloud.getFinalOutFilePath(iCloudService.FILE_NAME_WS_CALENDARS);
                                        FileWriter fw = new FileWriter(desFilePath);
                                        List<String> idList = new ArrayList<String>();
                                        for (int n = 0; n < calendarsArray.length(); n++) {
                                            JSONObject obj = calendarsArray.getJSONObject(n);
                                            if (obj.has("pGuid")&&obj.has("guid")) {
                                                // Example: pGuid "home" with guid "evt1__r2" gives
                                                // "home/evt1"; a later "evt1__r3" in the same pGuid
                                                // maps to the same id and is skipped, so only one
                                                // detail is fetched and written per id.
                                                String id = obj.getString("pGuid")+"/"+obj.getString("guid").split("__")[0];
                                                if(!idList.contains(id)){
                                                    //need download detail
                                                    JSONObject detailObj = iCloudWSHttpClient.getiCloudWSCalendarDetail(id);
                                                    if(null!=detailObj){
                                                        Logger.d(TAG,"detailObj:"+detailObj.toString());
                                                        fw.write(detailObj.toString() + System.getProperty("line.separator"));
                                                    }
                                                    idList.add(id);
                                                }
                                            }
                                        }

                                        device.nCalendarRecordCount = idList.size();

                                        fw.close();

                                        ArrayList<HashMap<Byte, Object>> fileList = new ArrayList<HashMap<Byte, Object>>();
                                        HashMap<Byte, Object> file = new HashMap<Byte, Object>();
                                        file.put(iCloud.FILE_PROP_NAME, FILE_NAME_WS_CALENDARS);
                                        file.put(iCloud.FILE_PROP_CONTENT_LENGTH, new File(desFilePath).length());
                                        fileList.add(file);
                                        device.downList.put(4, fileList);
                                    }
                                } catch (Exception e) {
                                    Logger.e(TAG, "doSelectDevice process calendar exception:" + e.toString());
                                    device.nCalendarRecordCount = 0;
                                    device.sizeCalendar = 0;
                                }
                            }else{
                                Logger.e(TAG, "doSelectDevice getStartupiCloudWSCalendarList return null");
                                device.nCalendarRecordCount = 0;
                                device.sizeCalendar = 0;
                            }

                            //media
                            Logger.i(TAG, "doSelectDevice media start");
                            // Media is listed from the startup sync token; an exception anywhere
                            // in the media step is printed and leaves the earlier lists in place.
                            JSONObject startupMediaObj = iCloudWSHttpClient.getStartupiCloudWSMediaList();
                            if (null != startupMediaObj && startupMediaObj.has("syncToken")) {
                                try {
                                    JSONArray mediaList = iCloudWSHttpClient.getAlliCloudWSMediaList(startupMediaObj.getString("syncToken"));

                                    ArrayList<HashMap<Byte, Object>> photoList = new ArrayList<HashMap<Byte, Object>>();
                                    ArrayList<HashMap<Byte, Object>> videoList = new ArrayList<HashMap<Byte, Object>>();

                                    int mediaLen = mediaList.length();
                                    for (int mediaIndex = 0; mediaIndex < mediaLen; mediaIndex++) {
                                        JSONObject media = (JSONObject) mediaList.getJSONObject(mediaIndex);
                                        if (null != media && media.has("derivativeInfo")) {
                                            JSONArray derivativeInfo = media.getJSONArray("derivativeInfo");
                                            String etag = media.getString("etag");
                                            // The first derivativeInfo string is split on ":" and
                                            // used only when it gives exactly 10 fields; index 3
                                            // is the size, index 8 the URL-decoded download
                                            // address and index 9 the original name.
                                            String[] mediaInfo = derivativeInfo.get(0).toString().split(":");
                                            if (mediaInfo.length == 10) {
                                                HashMap<Byte, Object> file = new HashMap<Byte, Object>();
                                                // The fixed name becomes both the listed path under
                                                // Media/SYNC/ and the ETag, which startWork then
                                                // uses as the progress id.
                                                String fileName = fixedMediaName(etag,mediaInfo[9]);
                                                file.put(iCloud.FILE_PROP_NAME, "Media/SYNC/" + fileName);
                                                file.put(iCloud.FILE_PROP_ETAG, fileName);
                                                long fileSize = Long.valueOf(mediaInfo[3]);
                                                file.put(iCloud.FILE_PROP_CONTENT_LENGTH, fileSize);
                                                String fileUrl = mediaInfo[8];
                                                fileUrl = URLDecoder.decode(fileUrl, "UTF-8").toString();
                                                file.put(iCloud.FILE_PROP_DOWNLOAD_URL, fileUrl);
                                                // A name ending in ".mov", in any case, goes to
                                                // videos and everything else to photos.
                                                if (fileName.toLowerCase().endsWith(".mov")) {
                                                    videoList.add(file);
                                                } else {
                                                    photoList.add(file);
                                                }
                                            }
                                        }
                                    }
                                    // A type is replaced only when new entries were found.
                                    if(photoList.size()>0) {
                                        device.downList.put(5,photoList);
                                    }
                                    if(videoList.size()>0) {
                                        device.downList.put(6, videoList);
                                    }
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }else{
                                Logger.e(TAG, "doSelectDevice getStartupiCloudWSMediaList return null");
                                device.sizeVideo = 0;
                                device.sizeCamera = 0;
                            }
                            // The web-service path reports success even when a step failed; failed
                            // steps show zero counts.
                            result = true;
                        }
                    }

                } else {
                    result = false;
                    Logger.d(TAG, "selectDevice can't find serialNum=" + mSerialNum);
                    // An unknown serial fails with ERROR_SIGNIN_FAIL, the same code as a missing file list.
                    miCloud.setLastError(ErrorCode.ERROR_SIGNIN_FAIL);
                }
            }else{
                miCloud.setLastError(ErrorCode.ERROR_NO_NETWORK);
            }
            // Camera and video filtering runs only after a successful selection of a known device.
            if(result&&device!=null){
                filterCameraRollFileList(device);
            }
            if(result&&device!=null&&!Utility.stringEquals(device.serialNum,ICLOUD_SYNC_UUID)&&!device.iOS9){
                device.backupFileListGenerated = true;
            }

            // Duration in whole seconds; the intent carries the serial and miCloud's last error
            // code.
            mSelectDeviceTime = (System.currentTimeMillis()-startTime)/1000;
            Logger.i(TAG, "selectDevice result:" + result);
            Intent intent = new Intent(mContext, iCloudService.class);
            intent.setAction(ACT_SELECT_DEVICE_FINISH);
            intent.putExtra(EXTRA_RESULT, result);
            intent.putExtra(EXTRA_SERIAL_NUM, mSerialNum);
            intent.putExtra(EXTRA_ERR_CODE, miCloud.getLastError());
            startService(intent);
        }

        /**
         * Inserts the etag before the extension. Example: "IMG_0001.JPG" with etag "e1" gives
         * "IMG_0001-e1.JPG"; a name without a dot makes substring throw, so the original name is
         * returned.
         */
        private  String fixedMediaName(String etag,String orignName){
            String s ;
            try {
                int index = orignName.lastIndexOf(".");
                s = String.format("%s-%s%s", orignName.substring(0, index), etag, orignName.substring(index));
            }catch (Exception ex ){
                Logger.e(TAG,"fixedMediaName ex:"+ex.toString());
                s = orignName;
            }
            return s;
        }

        /**
         * Reads wsContacts from iCloud.downloadpath, one JSON object per line, and hands each to
         * G2PhonebookWS; the line count is the total, and the first non-zero return ends the loop
         * with result false.
         */
        private void doWriteContactToDevice_iCloudWS(){
            boolean result = false;
            int processedCount = 0;
            Logger.i(TAG, "Write phonebook !");
            String dbPath = Utility.PathCombine(iCloud.downloadpath, FILE_NAME_WS_CONTACTS);
            File pbFile = new File(dbPath);
            if (!pbFile.exists()) {
                Logger.w(TAG, "wsContacts not exist !");
            } else {
                try {
                    if (mStopWork)
                        return;
                    Intent syncbeginIntent = new Intent();
                    syncbeginIntent.setAction(syncbegin_ACTION);
                    sendBroadcast(syncbeginIntent, "com.htc.permission.APP_SHARED");

                    // The type-1 status set by startWork must exist; otherwise the exception is
                    // caught below and result stays false.
                    DownloadStatus ds = downloadStatus.get(1);
                    int contactTotalCount = Utility.countLines(pbFile);
                    Logger.i(TAG, "contactTotalCount :" + contactTotalCount);
                    ds.nTotalRecordCount = contactTotalCount;
                    for (iCloudServiceCallback callback : mCallback) {
                        if (null != callback) {
                            callback.onWriteContentStart(1, contactTotalCount);
                        }
                    }
                    if (mStopWork)
                        return;

                    if (0 == contactTotalCount) {
                        result = true;
                    } else if (contactTotalCount > 0) {
                        // Listeners hear roughly every 1%. Example: 250 lines give a threshold of
                        // 2, so progress is sent every second record; 40 lines give 0, raised to
                        // 1.
                        int reportThreshold = contactTotalCount / 100;
                        if (reportThreshold < 1) {
                            reportThreshold = 1;
                        }

                        G2PhonebookWS g2pb = new G2PhonebookWS(m_this);
                        int lastTimeReportCount = 0;
                        FileInputStream is = new FileInputStream(pbFile);
                        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                        int ret = 0;
                        String line = null;
                        do {
                            line = reader.readLine();
                            if (!TextUtils.isEmpty(line)) {

                                Logger.d(TAG, line);
                                processedCount++;
                                ds.nTransferredRecordCount = processedCount;
                                JSONObject jsonObject =new JSONObject(line);
                                // update photo
                                String contactId="";
                                if(jsonObject.has("contactId")) {
                                    contactId = jsonObject.getString("contactId");
                                }
                                if(!TextUtils.isEmpty(contactId)) {
                                    String encodedPhotoString = "";
                                    String rawFilePath = Utility.PathCombine(iCloud.downloadpath, contactId + ".vcardPhoto");
                                    File photoFile = new File(rawFilePath);
                                    // A photo is merged as Base64 under "encodedPhotoString" only
                                    // when its file lies inside downloadpath, exists and is not
                                    // empty; an encoding error leaves the record without a photo.
                                    if(isInsideFolder(iCloud.downloadpath, rawFilePath)&&photoFile.exists()&&photoFile.length()>0) {
                                        try {
                                            encodedPhotoString = Base64.encodeFromFile(rawFilePath);
                                        }catch (Exception e){
                                        }
                                    }
                                    if(!TextUtils.isEmpty(encodedPhotoString)) {
                                        jsonObject.put("encodedPhotoString", encodedPhotoString);
                                    }
                                }

                                // A non-zero return stops the loop after this record.
                                ret = g2pb.addNewItemFromAndroid(jsonObject, false);

                                if((processedCount-lastTimeReportCount)>=reportThreshold){
                                    lastTimeReportCount = processedCount;
                                    for (iCloudServiceCallback callback : mCallback) {
                                        if (null != callback) {
                                            callback.onWriteContentProgress(1, processedCount * 100 / contactTotalCount, processedCount);
                                        }
                                    }
                                }
                            }
                        }while(line != null & ret == 0 & !mStopWork);

                        reader.close();
                        if (mStopWork) {
                            return;
                        }

                        // Success also needs the closing call with null and true to return 0.
                        if (ret == 0 && g2pb.addNewItemFromAndroid(null, true) == 0) {
                            result = true;
                        }
                    }
                    Intent syncEndIntent = new Intent();
                    syncEndIntent.setAction(syncend_ACTION);
                    sendBroadcast(syncEndIntent, "com.htc.permission.APP_SHARED");
                }catch (Exception ex ){
                    Logger.e(TAG,"doWriteContactToDevice_iCloudWS ex:"+ex.toString());
                }
            }
            Intent intent = new Intent(mContext, iCloudService.class);
            intent.setAction(ACT_WRITE_CONTENT_FINISHED);
            intent.putExtra(EXTRA_RESULT, result);
            intent.putExtra(EXTRA_CONTENT_TYPE, 1);
            startService(intent);
        }

        /**
         * Imports the downloaded address-book database record by record through G2Phonebook,
         * sending begin and end broadcasts around it and deleting the database files afterwards.
         */
        private void doWriteContactToDevice() {
            boolean result = false;
            int processedCount = 0;
            Logger.i(TAG, "Write phonebook !");
            String dbPath = Utility.PathCombine(iCloud.downloadpath, "AddressBook.sqlitedb");
            File pbFile = new File(dbPath);
            String dbPathCopy = Utility.PathCombine(iCloud.downloadpath, "AddressBook.sqlitedb-copy");
            File pbFileCopy = new File(dbPathCopy);
            if (!pbFile.exists()) {
                Logger.w(TAG, "AddressBook.sqlitedb not exist !");
            } else {
                if (mStopWork)
                    return;
                // -- sync begin
                Intent syncbeginIntent = new Intent();
                syncbeginIntent.setAction(syncbegin_ACTION);
                sendBroadcast(syncbeginIntent, "com.htc.permission.APP_SHARED");
                //Copy to tmp
                try {
                    // The copy is taken before opening; when opening the original throws
                    // SQLiteDatabaseCorruptException, the original is deleted and the copy is
                    // opened instead. A failed copy is only logged.
                    Utility.copyFileUsingChannel(pbFile, pbFileCopy);
                } catch (IOException e1) {
                    Logger.e(TAG, "Copy AddressBook.sqlitedb Failed!");
                    e1.printStackTrace();
                }
                boolean bInit = false;
                PhoneBookDB phDB = new PhoneBookDB(dbPath);
                try {
                    bInit = phDB.Init(true);
                } catch (SQLiteDatabaseCorruptException sqle) {
                    Logger.w(TAG, "AddressBook.sqlitedb SQLiteDatabaseCorruptException!");
                    try {
                        SQLiteDatabase.deleteDatabase(pbFile);
                    } catch (Exception ex) {
                    }
                    try {
                        phDB = new PhoneBookDB(dbPathCopy);
                        bInit = phDB.Init(true);
                    } catch (Exception ex) {
                        Logger.e(TAG, "Retry AddressBook.sqlitedb Failed!");
                        ex.printStackTrace();
                    }
                }

                DownloadStatus ds = downloadStatus.get(1);
                if (bInit) {
                    int contactTotalCount = phDB.GetCount();
                    Logger.i(TAG, "contactTotalCount :" + contactTotalCount);
                    ds.nTotalRecordCount = contactTotalCount;
                    for (iCloudServiceCallback callback : mCallback) {
                        if (null != callback) {
                            callback.onWriteContentStart(1, contactTotalCount);
                        }
                    }
                    if (mStopWork) {
                        phDB.UnInit();
                        return;
                    }

                    // Result is true once the database opens, whatever each addNewItemFromAndroid
                    // call returns.
                    if (0 == contactTotalCount) {
                        result = true;
                    } else if (contactTotalCount > 0) {
                        result = true;
                        int reportThreshold = contactTotalCount / 100;
                        if (reportThreshold < 1) {
                            reportThreshold = 1;
                        }

                        G2Phonebook g2pb = new G2Phonebook(m_this);
                        int lastTimeReportCount = 0;
                        do {
                            String s = phDB.ReadItem();
                            Logger.d(TAG, s);
                            if (!TextUtils.isEmpty(s)) {
                                processedCount++;
                                ds.nTransferredRecordCount = processedCount;
                                Item item = new Item();
                                item.AddFieldString(10000, s);
                                g2pb.addNewItemFromAndroid(item, false);

                                if((processedCount-lastTimeReportCount)>=reportThreshold){
                                    lastTimeReportCount = processedCount;
                                    for (iCloudServiceCallback callback : mCallback) {
                                        if (null != callback) {
                                            callback.onWriteContentProgress(1, processedCount * 100 / contactTotalCount, processedCount);
                                        }
                                    }
                                }
                            }
                        } while (phDB.MoveNext()&&!mStopWork);

                        if (mStopWork) {
                            phDB.UnInit();
                            return;
                        }

                        // After the last record a closing call with null and true is made; its
                        // return is not checked.
                        g2pb.addNewItemFromAndroid(null, true);

                    }
                }
                phDB.UnInit();

                // -- sync end
                Intent syncEndIntent = new Intent();
                syncEndIntent.setAction(syncend_ACTION);
                sendBroadcast(syncEndIntent, "com.htc.permission.APP_SHARED");
                try {
                    // After writing, the original, the copy and the images database beside the
                    // original are all removed.
                    SQLiteDatabase.deleteDatabase(pbFile);
                    SQLiteDatabase.deleteDatabase(new File(
                            Utility.PathCombine(iCloud.downloadpath, "AddressBookImages.sqlitedb")));
                    SQLiteDatabase.deleteDatabase(pbFileCopy);
                } catch (Exception ex) {
                }
            }
            Intent intent = new Intent(mContext, iCloudService.class);
            intent.setAction(ACT_WRITE_CONTENT_FINISHED);
            intent.putExtra(EXTRA_RESULT, result);
            intent.putExtra(EXTRA_CONTENT_TYPE, 1);
            startService(intent);
        }

        /**
         * Same copy, fallback, import and delete steps for sms.db through G2Sms, without the sync
         * broadcasts.
         */
        private void doWriteSMSToDevice() {
            boolean result = false;
            int processedCount = 0;
            Logger.i(TAG, "Write sms start!");
            String dbPath = Utility.PathCombine(iCloud.downloadpath, "sms.db");
            File smsFile = new File(dbPath);
            String dbPathCopy = Utility.PathCombine(iCloud.downloadpath, "sms.db-copy");
            File smsFileCopy = new File(dbPathCopy);
            if (!smsFile.exists()) {
                Logger.w(TAG, "sms.db not exist !");
            } else {
                if (mStopWork)
                    return;
                try {
                    Utility.copyFileUsingChannel(smsFile, smsFileCopy);
                } catch (IOException e1) {
                    Logger.e(TAG, "Copy sms.db Failed!");
                    e1.printStackTrace();
                }
                boolean bInit = false;
                SmsMmsDb smsDB = new SmsMmsDb(dbPath);
                try {
                    bInit = smsDB.Init();
                } catch (SQLiteDatabaseCorruptException sqle) {
                    Logger.w(TAG, "sms.db SQLiteDatabaseCorruptException!");
                    try {
                        SQLiteDatabase.deleteDatabase(smsFile);
                    } catch (Exception ex) {
                    }
                    try {
                        smsDB = new SmsMmsDb(dbPathCopy);
                        bInit = smsDB.Init();
                    } catch (Exception ex) {
                        Logger.e(TAG, "Retry sms.db Failed!");
                        ex.printStackTrace();
                    }
                }

                DownloadStatus ds = downloadStatus.get(3);
                if (bInit) {
                    int smsTotalCount = smsDB.GetCount();
                    ds.nTotalRecordCount = smsTotalCount;
                    Logger.i(TAG, "smsTotalCount :" + smsTotalCount);
                    for (iCloudServiceCallback callback : mCallback) {
                        if (null != callback) {
                            callback.onWriteContentStart(3, smsTotalCount);
                        }
                    }
                    if (mStopWork) {
                        smsDB.UnInit();
                        return;
                    }

                    if (0 == smsTotalCount) {
                        result = true;
                    } else if (smsTotalCount > 0) {
                        result = true;
                        int reportThreshold = smsTotalCount / 100;
                        if (reportThreshold < 1) {
                            reportThreshold = 1;
                        }
                        G2Sms g2sms = new G2Sms(m_this);
                        int lastTimeReportCount = 0;
                        do {
                            String s = smsDB.ReadItem();
                            Logger.d(TAG, s);
                            if (!TextUtils.isEmpty(s)) {
                                processedCount++;
                                ds.nTransferredRecordCount = processedCount;
                                Item item = new Item();
                                item.AddFieldString(10000, s);
                                g2sms.addNewItemFromAndroid(item, false);
                                if((processedCount-lastTimeReportCount)>=reportThreshold){
                                    lastTimeReportCount = processedCount;
                                    for (iCloudServiceCallback callback : mCallback) {
                                        if (null != callback) {
                                            callback.onWriteContentProgress(3, processedCount * 100 / smsTotalCount, processedCount);
                                        }
                                    }
                                }
                            }
                        } while (smsDB.MoveNext()&&!mStopWork);

                        if (mStopWork) {
                            smsDB.UnInit();
                            return;
                        }

                        g2sms.addNewItemFromAndroid(null, true);
                    }
                }

                smsDB.UnInit();

                try {
                    SQLiteDatabase.deleteDatabase(smsFile);
                    SQLiteDatabase.deleteDatabase(smsFileCopy);
                } catch (Exception ex) {
                }
            }

            Intent intent = new Intent(mContext, iCloudService.class);
            intent.setAction(ACT_WRITE_CONTENT_FINISHED);
            intent.putExtra(EXTRA_RESULT, result);
            intent.putExtra(EXTRA_CONTENT_TYPE, 3);
            startService(intent);
        }

        /**
         * Same copy and fallback steps for Bookmarks.db. Every non-empty record is written, but
         * only records containing "\"type\":0" count as processed. Example: 10 records, 4 of them
         * with that text, bring the count and the reported progress up to 4 of the GetCount total.
         */
        private void doWriteBookmarkToDevice() {
            boolean result = false;
            int processedCount = 0;
            Logger.i(TAG, "Write bookmarks start!");
            String dbPath = Utility.PathCombine(iCloud.downloadpath, "Bookmarks.db");
            File bookmarkFile = new File(dbPath);
            String dbPathCopy = Utility.PathCombine(iCloud.downloadpath, "Bookmarks.db-copy");
            File bookmarkFileCopy = new File(dbPathCopy);
            if (!bookmarkFile.exists()) {
                Logger.w(TAG, "Bookmarks.db not exist !");
            } else {
                if (mStopWork)
                    return;
                try {
                    Utility.copyFileUsingChannel(bookmarkFile, bookmarkFileCopy);
                } catch (IOException e1) {
                    Logger.e(TAG, "Copy Bookmarks.db Failed!");
                    e1.printStackTrace();
                }
                boolean bInit = false;
                BookMarkDB bmDB = new BookMarkDB(dbPath);
                try {
                    bInit = bmDB.Init();
                } catch (SQLiteDatabaseCorruptException sqle) {
                    Logger.w(TAG, "Bookmarks.db SQLiteDatabaseCorruptException!");
                    try {
                        SQLiteDatabase.deleteDatabase(bookmarkFile);
                    } catch (Exception ex) {
                    }
                    try {
                        bmDB = new BookMarkDB(dbPathCopy);
                        bInit = bmDB.Init();
                    } catch (Exception ex) {
                        Logger.e(TAG, "Retry Bookmarks.db Failed!");
                        ex.printStackTrace();
                    }
                }

                DownloadStatus ds = downloadStatus.get(2);
                if (bInit) {
                    int bookmarkTotalCount = bmDB.GetCount();
                    Logger.i(TAG, "bookmarkTotalCount :" + bookmarkTotalCount);
                    ds.nTotalRecordCount = bookmarkTotalCount;
                    for (iCloudServiceCallback callback : mCallback) {
                        if (null != callback) {
                            callback.onWriteContentStart(2, bookmarkTotalCount);
                        }
                    }
                    if (mStopWork)
                        return;

                    if (0 == bmDB.recordList.size()) {
                        result = true;
                    } else if (bmDB.recordList.size() > 0) {
                        result = true;
                        int reportThreshold = bookmarkTotalCount / 100;
                        if (reportThreshold < 1) {
                            reportThreshold = 1;
                        }
                        G2BookMark g2bm = new G2BookMark(m_this);
                        int lastTimeReportCount = 0;
                        for (String s : bmDB.recordList) {
                            if (mStopWork)
                                break;
                            Logger.d(TAG, "WriteBookmarkToDevice Bookmark:" + s);
                            if (!TextUtils.isEmpty(s)) {
                                if (-1 != s.indexOf("\"type\":0")) {
                                    processedCount++;
                                }
                                ds.nTransferredRecordCount = processedCount;
                                Item item = new Item();
                                item.AddFieldString(10000, s);
                                g2bm.addNewItemFromAndroid(item, true);
                                if((processedCount-lastTimeReportCount)>=reportThreshold){
                                    lastTimeReportCount = processedCount;
                                    for (iCloudServiceCallback callback : mCallback) {
                                        if (null != callback) {
                                            callback.onWriteContentProgress(2, processedCount * 100 / bookmarkTotalCount, processedCount);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                bmDB.UnInit();
                try {
                    SQLiteDatabase.deleteDatabase(bookmarkFile);
                    SQLiteDatabase.deleteDatabase(bookmarkFileCopy);
                } catch (Exception ex) {
                }
            }

            Intent intent = new Intent(mContext, iCloudService.class);
            intent.setAction(ACT_WRITE_CONTENT_FINISHED);
            intent.putExtra(EXTRA_RESULT, result);
            intent.putExtra(EXTRA_CONTENT_TYPE, 2);
            startService(intent);
        }

        /**
         * Reads wsCalendars one JSON line at a time into G2CalendarWS; the first non-zero return
         * ends the loop and leaves result false.
         */
        private void doWriteCalendarToDevice_iCloudWS() {
            boolean result = false;
            int processedCount = 0;
            Logger.i(TAG, "Write calendar start!");
            String dbPath = Utility.PathCombine(iCloud.downloadpath, FILE_NAME_WS_CALENDARS);
            File calendarFile = new File(dbPath);
            if (!calendarFile.exists()) {
                Logger.w(TAG, FILE_NAME_WS_CALENDARS + " not exist !");
            } else {
                try {
                    if (mStopWork)
                        return;
                    DownloadStatus ds = downloadStatus.get(4);
                    int calendarTotalCount = Utility.countLines(calendarFile);
                    Logger.i(TAG, "calendarTotalCount :" + calendarTotalCount);
                    ds.nTotalRecordCount = calendarTotalCount;
                    for (iCloudServiceCallback callback : mCallback) {
                        if (null != callback) {
                            callback.onWriteContentStart(4, calendarTotalCount);
                        }
                    }
                    if (mStopWork)
                        return;
                    if (0 == calendarTotalCount) {
                        result = true;
                    } else if (calendarTotalCount > 0) {
                        int reportThreshold = calendarTotalCount / 100;
                        if (reportThreshold < 1) {
                            reportThreshold = 1;
                        }

                        G2CalendarWS g2Cal = new G2CalendarWS(m_this);
                        int lastTimeReportCount = 0;
                        FileInputStream is = new FileInputStream(calendarFile);
                        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                        int ret = 0;
                        String line = null;
                        do{
                            line = reader.readLine();
                            if (!TextUtils.isEmpty(line)) {
                                Logger.d(TAG, line);
                                processedCount++;
                                ds.nTransferredRecordCount = processedCount;
                                JSONObject jsonObject =new JSONObject(line);
                                ret = g2Cal.addnewItem(jsonObject);
                                if((processedCount-lastTimeReportCount)>=reportThreshold){
                                    lastTimeReportCount = processedCount;
                                    for (iCloudServiceCallback callback : mCallback) {
                                        if (null != callback) {
                                            callback.onWriteContentProgress(4, processedCount * 100 / calendarTotalCount, processedCount);
                                        }
                                    }
                                }
                            }
                        }while(line!=null&&!mStopWork&&ret == 0);
                        reader.close();
                        if(mStopWork){
                            return;
                        }

                        if(ret==0){
                            result = true;
                        }
                    }
                }catch (Exception ex ){
                    Logger.e(TAG,"doWriteCalendarToDevice_iCloudWS ex:"+ex.toString());
                }
            }
            Intent intent = new Intent(mContext, iCloudService.class);
            intent.setAction(ACT_WRITE_CONTENT_FINISHED);
            intent.putExtra(EXTRA_RESULT, result);
            intent.putExtra(EXTRA_CONTENT_TYPE, 4);
            startService(intent);
        }

        /**
         * Same copy and fallback steps for Calendar.sqlitedb, iterating calDB.recordItem; result
         * is true once the database opens.
         */
        private void doWriteCalendarToDevice() {
            boolean result = false;
            int processedCount = 0;
            Logger.i(TAG, "Write calendar start!");
            String dbPath = Utility.PathCombine(iCloud.downloadpath, "Calendar.sqlitedb");
            File calFile = new File(dbPath);
            String dbPathCopy = Utility.PathCombine(iCloud.downloadpath, "Calendar.sqlitedb-copy");
            File calFileCopy = new File(dbPathCopy);
            if (!calFile.exists()) {
                Logger.w(TAG, "Calendar.sqlitedb not exist !");
            } else {
                if (mStopWork)
                    return;
                try {
                    Utility.copyFileUsingChannel(calFile, calFileCopy);
                } catch (IOException e1) {
                    Logger.e(TAG, "Copy Calendar.sqlitedb Failed!");
                    e1.printStackTrace();
                }
                boolean bInit = false;
                CalendarDB calDB = new CalendarDB(dbPath);
                try {
                    bInit = calDB.Init();

                } catch (SQLiteDatabaseCorruptException sqle) {
                    Logger.w(TAG, "Calendar.sqlitedb SQLiteDatabaseCorruptException!");
                    try {
                        SQLiteDatabase.deleteDatabase(calFile);
                    } catch (Exception ex) {
                    }
                    try {
                        calDB = new CalendarDB(dbPathCopy);
                        bInit = calDB.Init();
                    } catch (Exception ex) {
                        Logger.e(TAG, "Retry Calendar.sqlitedb Failed!");
                        ex.printStackTrace();
                    }
                }


                DownloadStatus ds = downloadStatus.get(4);
                if (bInit) {
                    int calendarTotalCount = calDB.GetCount();
                    Logger.i(TAG, "calendarTotalCount :" + calendarTotalCount);
                    ds.nTotalRecordCount = calendarTotalCount;
                    for (iCloudServiceCallback callback : mCallback) {
                        if (null != callback) {
                            callback.onWriteContentStart(4, calendarTotalCount);
                        }
                    }
                    if (mStopWork)
                        return;

                    if (0 == calendarTotalCount) {
                        result = true;
                    } else if (calendarTotalCount > 0) {
                        result = true;
                        int reportThreshold = calendarTotalCount / 100;
                        if (reportThreshold < 1) {
                            reportThreshold = 1;
                        }

                        G2Calendar g2Cal = new G2Calendar(m_this);
                        int lastTimeReportCount = 0;
                        for (Item item : calDB.recordItem) {
                            if (mStopWork)
                                break;
                            processedCount++;
                            ds.nTransferredRecordCount = processedCount;
                            g2Cal.addnewItem(item, false);
                            if((processedCount-lastTimeReportCount)>=reportThreshold){
                                lastTimeReportCount = processedCount;
                                for (iCloudServiceCallback callback : mCallback) {
                                    if (null != callback) {
                                        callback.onWriteContentProgress(4, processedCount * 100 / calendarTotalCount, processedCount);
                                    }
                                }
                            }
                        }
                    }
                }

                calDB.UnInit();
                try {
                    SQLiteDatabase.deleteDatabase(calFile);
                    SQLiteDatabase.deleteDatabase(calFileCopy);
                } catch (Exception ex) {
                }
            }

            Intent intent = new Intent(mContext, iCloudService.class);
            intent.setAction(ACT_WRITE_CONTENT_FINISHED);
            intent.putExtra(EXTRA_RESULT, result);
            intent.putExtra(EXTRA_CONTENT_TYPE, 4);
            startService(intent);
        }

        /**
         * Parses the Wi-Fi plist and adds each setting in order; the first failed add stops the
         * loop with result false. The plist is deleted afterwards whatever the outcome.
         */
        private void doWriteWiFiSettingToDevice(){
            boolean result = false;
            int processedCount = 0;
            Logger.i(TAG, "Write Wi-Fi start!");
            String pList = Utility.PathCombine(iCloud.downloadpath, "com.apple.wifi.plist");
            File wifiFile = new File(pList);
            if(!wifiFile.exists()){
                Logger.w(TAG, "com.apple.wifi.plist not exist !");
            }else {
                if (mStopWork)
                    return;

                try {
                    ArrayList<WifiSetting> list = WifiSetting.parseWiFiFromPList(pList);
                    // A null list from the parser throws here, and the catch turns that into
                    // ERROR_READ_DB_FAIL with result false.
                    int wifiTotalCount = list.size();
                    DownloadStatus ds = downloadStatus.get(7);
                    ds.nTotalRecordCount = wifiTotalCount;
                    for (iCloudServiceCallback callback : mCallback) {
                        if (null != callback) {
                            callback.onWriteContentStart(7, wifiTotalCount);
                        }
                    }
                    if (mStopWork)
                        return;

                    if(0==wifiTotalCount){
                        result = true;
                    }else if(wifiTotalCount>0){
                        int reportThreshold = wifiTotalCount / 100;
                        if (reportThreshold < 1) {
                            reportThreshold = 1;
                        }
                        int lastTimeReportCount = 0;
                        for(WifiSetting setting:list){
                            if(mStopWork)
                                break;
                            processedCount++;
                            ds.nTransferredRecordCount = processedCount;
                            result = WifiSetting.addWifiSettingToDevice(mContext,setting);
                            if(result){
                                if((processedCount-lastTimeReportCount)>=reportThreshold){
                                    lastTimeReportCount = processedCount;
                                    for (iCloudServiceCallback callback : mCallback) {
                                        if (null != callback) {
                                            callback.onWriteContentProgress(7, processedCount * 100 / wifiTotalCount, processedCount);
                                        }
                                    }
                                }
                            }else{
                                break;
                            }
                        }
                    }
                }catch (Exception ex){
                    miCloud.setLastError(ErrorCode.ERROR_READ_DB_FAIL);
                    Logger.e(TAG, "preDownloadWiFiList Exception:" + ex.toString());
                    result = false;
                }

                try {
                    wifiFile.delete();
                }catch (Exception e){

                }
            }

            Intent intent = new Intent(mContext, iCloudService.class);
            intent.setAction(ACT_WRITE_CONTENT_FINISHED);
            intent.putExtra(EXTRA_RESULT, result);
            intent.putExtra(EXTRA_CONTENT_TYPE, 7);
            startService(intent);
        }


        /**
         * Same steps for the alarm plist through AlarmSetting.
         */
        private void doWriteAlarmSettingToDevice(){
            boolean result = false;
            int nProcessedCount = 0;
            Logger.i(TAG, "Write Alarm start!");
            String pList = Utility.PathCombine(iCloud.downloadpath, "com.apple.mobiletimer.plist");
            File targetFile = new File(pList);
            if(!targetFile.exists()){
                Logger.w(TAG, "com.apple.mobiletimer.plist not exist !");
            }else {
                if (mStopWork)
                    return;

                try {
                    ArrayList<AlarmSetting> list = AlarmSetting.parseAlarmFromPList(pList);
                    int nTotalCount = list.size();
                    DownloadStatus ds = downloadStatus.get(8);
                    ds.nTotalRecordCount = nTotalCount;
                    for (iCloudServiceCallback callback : mCallback) {
                        if (null != callback) {
                            callback.onWriteContentStart(8, nTotalCount);
                        }
                    }
                    if (mStopWork)
                        return;

                    if(0==nTotalCount){
                        result = true;
                    }else if(nTotalCount>0){
                        int reportThreshold = nTotalCount / 100;
                        if (reportThreshold < 1) {
                            reportThreshold = 1;
                        }
                        int lastTimeReportCount = 0;
                        for(AlarmSetting setting:list){
                            if(mStopWork)
                                break;
                            nProcessedCount++;
                            ds.nTransferredRecordCount = nProcessedCount;
                            result = AlarmSetting.addAlarmSettingToDevice(mContext,setting);
                            if(result){
                                if((nProcessedCount-lastTimeReportCount)>=reportThreshold){
                                    lastTimeReportCount = nProcessedCount;
                                    for (iCloudServiceCallback callback : mCallback) {
                                        if (null != callback) {
                                            callback.onWriteContentProgress(8, nProcessedCount * 100 / nTotalCount, nProcessedCount);
                                        }
                                    }
                                }
                            }else{
                                break;
                            }
                        }
                    }
                }catch (Exception ex){
                    miCloud.setLastError(ErrorCode.ERROR_READ_DB_FAIL);
                    Logger.e(TAG, "doWriteAlarmSettingToDevice Exception:" + ex.toString());
                    result = false;
                }

                try {
                    targetFile.delete();
                }catch (Exception e){

                }
            }

            Intent intent = new Intent(mContext, iCloudService.class);
            intent.setAction(ACT_WRITE_CONTENT_FINISHED);
            intent.putExtra(EXTRA_RESULT, result);
            intent.putExtra(EXTRA_CONTENT_TYPE, 8);
            startService(intent);
        }




        /**
         * Exports each note in wsNotes to its own file under a new folder; nothing is imported
         * into a device store.
         */
        private void doWriteNoteToDevice(){
            boolean result = false;
            int processedCount = 0;
            Logger.i(TAG, "Write Notes !");
            String dbPath = Utility.PathCombine(iCloud.downloadpath, FILE_NAME_WS_NOTES);

            File notesFile = new File(dbPath);
            if (!notesFile.exists()) {
                Logger.w(TAG, FILE_NAME_WS_NOTES + " not exist !");
            } else {
                try {
                    if (mStopWork)
                        return;
                    DownloadStatus ds = downloadStatus.get(10);

                    // The whole file is read into one JSON array, and its length is the total.
                    JSONArray notesArray = new JSONArray(Utility.getStringFromFile(dbPath));
                    int nTotalCount = notesArray.length();
                    Logger.i(TAG, "notesTotalCount :" + nTotalCount);
                    ds.nTotalRecordCount = nTotalCount;
                    for (iCloudServiceCallback callback : mCallback) {
                        if (null != callback) {
                            callback.onWriteContentStart(10, nTotalCount);
                        }
                    }
                    if (mStopWork)
                        return;
                    if (0 == nTotalCount) {
                        result = true;
                    } else if (nTotalCount > 0) {
                        int reportThreshold = nTotalCount / 100;
                        if (reportThreshold < 1) {
                            reportThreshold = 1;
                        }
                        int lastTimeReportCount = 0;
                        String sOutFolder = iCloud.getFinalOutFilePath(FILE_NAME_WS_NOTES);
                        // Each run writes into a new subfolder named by Utility.getDatetimeString
                        // under the notes output path, so earlier exports are kept.
                        sOutFolder = sOutFolder + "/" + Utility.getDatetimeString();
                        try {
                            new File(sOutFolder).mkdirs();
                        }catch (Exception e){
                        }
                        for(int i=0;i<nTotalCount;i++) {
                            if (mStopWork)
                                return;

                            String title = "";
                            String content = "";
                            String destFilePath ="";
                            JSONObject noteObj = (JSONObject) notesArray.getJSONObject(i);
                            // records with "recordName" carry encrypted fields and are saved as plain text
                            if(noteObj.has("recordName")){
                                JSONObject fields = noteObj.getJSONObject("fields");
                                String title1 = fields.getJSONObject("TitleEncrypted").getString("value");
                                content = fields.getJSONObject("TextDataEncrypted").getString("value");
                                content = Utility.Decompress(content, title1);
                                // The decoded title is only logged.
                                title = new String(Base64.decode(title1),"UTF8");
                                destFilePath = Utility.PathCombine(sOutFolder, "Note_" + (i + 1) + ".txt");
                            }else{
                                title = noteObj.getString("subject");
                                content = noteObj.getJSONObject("detail").getString("content");
                                destFilePath = Utility.PathCombine(sOutFolder, "Note_" + (i + 1) + ".htm");
                            }
                            Logger.d(TAG, title);
                            processedCount++;
                            ds.nTransferredRecordCount = processedCount;
                            // Files are named Note_1, Note_2 and so on in array order; a failed
                            // write stops the loop with result false, otherwise result reflects
                            // the last write.
                            FileWriter fw = new FileWriter(destFilePath);
                            try{
                                fw.write(content);
                                result = true;
                            }catch (Exception e){
                                Logger.e(TAG, "doWriteNoteToDevice e:" + e.toString());
                                result = false;
                                break;
                            } finally {
                                fw.close();
                            }

                            if((processedCount-lastTimeReportCount)>=reportThreshold){
                                lastTimeReportCount = processedCount;
                                for (iCloudServiceCallback callback : mCallback) {
                                    if (null != callback) {
                                        callback.onWriteContentProgress(10, processedCount * 100 / nTotalCount, processedCount);
                                    }
                                }
                            }
                        }
                        if(mStopWork){
                            return;
                        }
                    }
                } catch (Exception ex) {
                    Logger.e(TAG, "doWriteNoteToDevice ex:" + ex.toString());
                }
            }
            Intent intent = new Intent(mContext, iCloudService.class);
            intent.setAction(ACT_WRITE_CONTENT_FINISHED);
            intent.putExtra(EXTRA_RESULT, result);
            intent.putExtra(EXTRA_CONTENT_TYPE, 10);
            startService(intent);
        }

    }

    /**
     * Reads the class-wide flag that setAUTO_RUN maintains.
     */
    public static boolean isAUTO_RUN() {
        return AUTO_RUN;
    }

    public static void setAUTO_RUN(boolean aUTO_RUN) {
        // auto run always ends up disabled, whatever value is passed
        AUTO_RUN = aUTO_RUN;
        AUTO_RUN = false;
    }

    /**
     * Fetches keys for the UDID and stores them on the deviceList entry for the serial, which must
     * already exist; returns false when GetKeysEx gives null.
     */
    private boolean getKeybag(String udid, String serialNum) throws ClosedByInterruptException{
        boolean result = true;
        HashMap<Byte, Object> keybag = miCloud.GetKeysEx(udid);
        if (keybag != null) {
            DeviceInfo device = deviceList.get(serialNum);
            device.keyBag = keybag;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Compares canonical paths with a trailing separator added, so "/dl/a" is inside "/dl" but
     * "/dl2/a" is not; a null folder means the current directory, and an IOException returns
     * false.
     */
    private static boolean isInsideFolder(String folder, String path) {
        try {
            String base = new File(folder == null ? "." : folder).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * True while any download executor is still listed, which lasts until its finish or cancel
     * intent is handled.
     */
    public boolean isDownloadTasksRunning(){
        boolean ret = false;
        for (TaskExecutor executor : mTaskExecutorList) {
            if(executor.mAction == TaskExecutor.ACTION_DOWNLOAD){
                ret = true;
                break;
            }
        }
        Logger.i(TAG,"isDownloadTasksRunning:"+ret);
        return ret;
    }

    /**
     * Same check for a listed login executor.
     */
    public boolean isLoginTaskRunning(){
        boolean ret = false;
        for (TaskExecutor executor : mTaskExecutorList) {
            if(executor.mAction == TaskExecutor.ACTION_LOGIN){
                ret = true;
                break;
            }
        }
        Logger.i(TAG,"isLoginTaskRunning:"+ret);
        return ret;
    }

    /**
     * Same check for a listed select-device executor.
     */
    public boolean isSelectBackupTaskRunning(){
        boolean ret = false;
        for (TaskExecutor executor : mTaskExecutorList) {
            if(executor.mAction == TaskExecutor.ACTION_SELECT_DEVICE){
                ret = true;
                break;
            }
        }
        Logger.i(TAG,"isSelectBackupTaskRunning:"+ret);
        return ret;
    }

}
