package com.quanonix.idevicecloud.pim;

/**
 * A read-only reader of one database of an iOS backup, one record at a time.
 */
public interface ICloudDatabase {
    boolean OpenDataBase(String sFileName);

    boolean Init();

    int GetCount();

    String ReadItem();

    boolean MoveNext();

    void UnInit();
}
