package com.quanonix.idevicecloud.icloud;

import com.quanonix.idevicecloud.common.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class DeviceInfo implements Comparable {
    private static final String TAG = "DeviceInfo";
    public long bID;
    public String udid;
    public boolean iOS9 = false;
    public boolean backupFileListGenerated = false;
    public String lastUpdateTime;
    public String phoneName;
    public String modelName;
    public String iOSVersion;
    public String serialNum;

    public long lengthCamera = 0;
    public long sizeCamera = 0;
    public long lengthDocument = 0;
    public long sizeDocument = 0;
    public long lengthPages = 0;
    public long sizePages = 0;
    public long lengthNumbers = 0;
    public long sizeNumbers = 0;
    public long lengthKeynote = 0;
    public long sizeKeynote = 0;
    public long sizeNotes = 0;
    public long lengthVideo = 0;
    public long sizeVideo = 0;
    public long sizeContact = 0;
    public long sizeSms = 0;
    public long sizeCalendar = 0;
    public long sizeBookmark = 0;
    public long sizeWifi = 0;
    public long sizeAlarm = 0;

    public List<BackupInfo> backupList = new ArrayList<BackupInfo>();
    public HashMap<Integer, ArrayList<HashMap<Byte, Object>>> downList = new HashMap<Integer, ArrayList<HashMap<Byte, Object>>>();
    public HashMap<Integer, ArrayList<HashMap<Byte, Object>>> filterList = new HashMap<Integer, ArrayList<HashMap<Byte, Object>>>();

    public int nContactRecordCount = 0;
    public int nSMSRecordCount = 0;
    public int nCalendarRecordCount = 0;
    public int nBookmarkRecordCount = 0;
    public int nWiFiRecordCount = 0;
    public int nAlarmRecordCount = 0;
    public int nNotesRecordCount = 0;

    public HashMap<Byte, Object> keyBag = new HashMap<Byte, Object>();

    public void initParams() {
        for (BackupInfo item : backupList) {
            item.resetList();
        }
        downList = new HashMap<Integer, ArrayList<HashMap<Byte, Object>>>();
        filterList = new HashMap<>();
        lengthCamera = 0;
        sizeCamera = 0;
        lengthDocument = 0;
        sizeDocument = 0;
        lengthVideo = 0;
        sizeVideo = 0;
        sizeContact = 0;
        sizeSms = 0;
        sizeCalendar = 0;
        sizeBookmark = 0;
        sizeWifi = 0;
        sizeAlarm = 0;
        lengthPages = 0;
        sizePages = 0;
        lengthNumbers = 0;
        sizeNumbers = 0;
        lengthKeynote = 0;
        sizeKeynote = 0;
        sizeNotes = 0;

        nContactRecordCount = 0;
        nSMSRecordCount = 0;
        nCalendarRecordCount = 0;
        nBookmarkRecordCount = 0;
        nAlarmRecordCount = 0;
        nWiFiRecordCount = 0;
        nNotesRecordCount = 0;

        keyBag = new HashMap<Byte, Object>();
    }


    public ArrayList<HashMap<Byte, Object>> getTrimFiles(int nContentType, boolean trimDiskFile) {
        ArrayList<HashMap<Byte, Object>> ret = null;

        if (downList.containsKey(nContentType)) {
            ret = downList.get(nContentType);
            if (ret != null && trimDiskFile)
                ret = iCloud.trimFiles(ret);
        }
        return ret;
    }

    public int getContentFilesCount(int nContentType) {
        int ret = 0;
        ArrayList<HashMap<Byte, Object>> files = getTrimFiles(nContentType, false);
        if (files != null)
            ret = files.size();
        return ret;
    }

    public int getContentLength(int nContentType) {
        return (nContentType == 1) ? nContactRecordCount
                : nContentType == 3 ? nSMSRecordCount
                : nContentType == 4 ? nCalendarRecordCount
                : nContentType == 2 ? nBookmarkRecordCount
                : nContentType == 7 ? nWiFiRecordCount
                : nContentType == 8 ? nAlarmRecordCount
                : nContentType == 10 ? nNotesRecordCount
                : getContentFilesCount(nContentType);
    }

    public long getContentFileSize(int nContentType) {
        return (nContentType == 1) ? sizeContact
                : nContentType == 3 ? sizeSms
                : nContentType == 4 ? sizeCalendar
                : nContentType == 2 ? sizeBookmark
                : nContentType == 7 ? sizeWifi
                : nContentType == 8 ? sizeAlarm
                : nContentType == 5 ? sizeCamera
                : nContentType == 6 ? sizeVideo
                : nContentType == 9 ? sizeDocument
                : nContentType == 11 ? sizePages
                : nContentType == 12 ? sizeNumbers
                : nContentType == 13 ? sizeKeynote
                : nContentType == 10 ? sizeNotes
                : 0;
    }

    public long getNeedSizeForDownloadContent(int nContentType) {
        long ret = 0;

        ArrayList<HashMap<Byte, Object>> allFiles = getTrimFiles(nContentType, true);
        if (allFiles != null) {
            for (HashMap<Byte, Object> file : allFiles) {
                if (file.containsKey(iCloud.FILE_PROP_CONTENT_LENGTH)) {
                    ret += (Long) file.get(iCloud.FILE_PROP_CONTENT_LENGTH);
                }
            }
        }

        Logger.i(TAG, "getNeedSpaceForDownload nContentType:" + nContentType + ", ret=" + ret);

        return ret;
    }

    @Override
    public int compareTo(Object another) {
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        int compareTo = 0;
        try {
            Date myDate = sdf.parse(lastUpdateTime);
            Date anotherDate = sdf.parse(((DeviceInfo) another).lastUpdateTime);
            compareTo = myDate.compareTo(anotherDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return compareTo;
    }
}
