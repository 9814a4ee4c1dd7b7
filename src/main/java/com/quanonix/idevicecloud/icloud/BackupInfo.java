package com.quanonix.idevicecloud.icloud;

/**
 * One snapshot of a device's iCloud backup.
 */
public class BackupInfo {
    public String udid;
    public String lastUpdateTime;
    public long bID;
    public long size;
    public String phoneName;
    public String modelName;
    public String serialNum;
    public String iOSVersion;

    /** A snapshot keeps no per-backup list, so there is nothing to empty. */
    public void resetList() {
    }
}
