package com.quanonix.idevicecloud;

/**
 * Listener of iCloudService: each screen registers one to hear how login, device selection,
 * download and writing go.
 */
public interface iCloudServiceCallback {
    void onLogin(boolean result, String username, int errorCode);

    void onLoginProgress(int progress);

    void onSelectDevice(boolean result, String serialNum, int errorCode);

    void onSelectDeviceProgress(int progress);

    void onContentDownloadStart(int nContentType);

    void onContentDownloadProgress(int nContentType);

    void onContentDownloaded(boolean result, String serialNum, int nContentType, int errorCode);

    void onWriteContentStart(int nContentType, int recordCount);

    void onWriteContentProgress(int nContentType, int percent, int processedCount);

    void onWriteContentFinish(boolean result, int nContentType);

    /** nContentType is -1 when every task is canceled. */
    void onTaskCanceled(int nContentType);

    /** 0 no network, 1 mobile data only, 2 Wi-Fi or another network (PhoneStatus.NETWORK_*). */
    void onNetworkConnectionChanged(int networkStatus);
}
