/*
 * Talks to the iCloud backup service over HTTP GET and saves a backup's files to local storage. A
 * session runs in order: ConfigurationsInit gets the authenticate and settings URLs, and
 * GetMobilebackupConfigurations gets the backup URL. Authenticate then exchanges the username and
 * password for a dsid and a Basic header that every later call sends, and GetAccountSettings,
 * GetAccountBackupList and GetAccountBackupInfoList describe the devices and their snapshots.
 * Backup data comes as messages of varint-tagged fields, which Varints splits and fields() turns
 * into maps keyed by field number. GetKeysEx has to run for a UDID before that backup's protected
 * files are downloaded, because it fills mKeyBags, which decryptProtectedFile reads. mStopWorkList
 * and mPauseDownload are set from other threads and checked between files and after each buffer.
 */
package com.quanonix.idevicecloud.icloud;

import android.content.Context;
import android.os.Environment;
import android.util.Base64;

import com.quanonix.idevicecloud.ErrorCode;
import com.quanonix.idevicecloud.Utility;
import com.quanonix.idevicecloud.common.Logger;
import com.quanonix.idevicecloud.iCloudService;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.ClosedByInterruptException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One iCloud session: login, the account's devices and backups, the keys and file lists of a
 * backup, and the download of its files.
 * Every public method catches its own failures, sets the last error and returns false or null.
 */
public class iCloud {
    private static final String TAG = "iCloud";

    /** The working folder of a transfer; deleted on exit. */
    public static String downloadpath;
    /** Where the photos and videos are saved, outside downloadpath. */
    public static String finalOutputPath;
    /**
     * Static, like both paths, so it is shared by every session in the process.
     */
    public static String mDeviceSerialNum;

    /** Keys of a file record. */
    public static final byte FILE_PROP_NAME = 3;
    /**
     * Keys of the per-file maps that GetBackupFileList builds and that trimFiles and PartitionList
     * read.
     */
    public static final byte FILE_PROP_CONTENT_LENGTH = 5;
    public static final byte FILE_PROP_ETAG = 4;
    public static final byte FILE_PROP_DOWNLOAD_URL = 6;
    /**
     * Holds the raw id bytes; the same field is also stored as text under FILE_PROP_ETAG, and that
     * text is the key passed to the callbacks.
     */
    private static final byte FILE_ID = 1;
    private static final byte FILE_WRAPPED_KEY = 9;
    /**
     * Selects the class key in the backup's keybag, under the byte key that GetKeysEx uses.
     */
    private static final byte FILE_PROTECTION_CLASS = 10;
    /**
     * A list of {chunk URL, key, IV} triples in file order, present on every record even when
     * empty.
     */
    private static final byte FILE_CHUNKS = 12;
    /** The backup's UDID, which the service puts on each record. */
    private static final byte FILE_UDID = 32;

    /**
     * Set by GetAccountBackupList, and null after a failed fetch.
     */
    public ArrayList<String> objAccountBackupUDIDList;
    /**
     * Set by GetAccountBackupInfoList; each entry is keyed by the backup's UDID.
     */
    public HashMap<String, HashMap<Byte, Object>> objAccountBackupInfoList;
    /**
     * The first entry is always the sync pseudo-device, added ahead of the real devices.
     */
    public ArrayList<DeviceInfo> iOS9_DeviceList;
    /**
     * Content types whose work is to stop. The copy-on-write list lets another thread add to it
     * while the download thread checks it.
     */
    public List<Integer> mStopWorkList = new CopyOnWriteArrayList<Integer>();
    /**
     * While true, checkStop blocks the download between files and between buffers.
     */
    public volatile boolean mPauseDownload = false;

    private final iCloudService mService;
    private final String mUsername;
    private final String mPassword;
    /**
     * volatile so that an error set on one thread is seen by a thread that reads it afterwards.
     */
    private volatile int mLastError = ErrorCode.OK;
    /**
     * Set to the current time whenever a download buffer arrives.
     */
    private volatile long mLastReceiveDataTime;
    private String mAuthenticateUrl;
    private String mSettingsUrl;
    private String mBackupUrl;
    private String mDsid;
    /**
     * The Basic header of dsid and token that Authenticate builds; every call after Authenticate
     * sends it.
     */
    private String mAuthorization;
    /**
     * Class keys per backup UDID, filled by GetKeysEx.
     */
    private final Map<String, HashMap<Byte, Object>> mKeyBags = new ConcurrentHashMap<String, HashMap<Byte, Object>>();

    public iCloud(iCloudService service, String username, String password) {
        mService = service;
        mUsername = username;
        mPassword = password;
        // The paths are static, so each new session resets them for the whole process.
        initPaths(service, Utility.sInternalStoragePath);
    }

    public void setLastError(int error) {
        mLastError = error;
    }

    public int getLastError() {
        return mLastError;
    }

    public void resetLastReceiveDataTimeTime() {
        mLastReceiveDataTime = System.currentTimeMillis();
    }

    // ---- paths ----

    private static void initPaths(Context context, String base) {
        // Without a configured storage path, the external storage root is used.
        if (base == null) {
            base = Environment.getExternalStorageDirectory().getPath();
        }
        // For a base B, downloads go under B plus "<package name>/download" and media under B plus
        // "DCIM/iCloud".
        downloadpath = Utility.PathCombine(base, context.getPackageName() + "/download");
        finalOutputPath = Utility.PathCombine(base, "DCIM/iCloud");
        // Only the working folder is created here; media folders are made per file by
        // getFinalOutFilePath.
        new File(downloadpath).mkdirs();
    }

    /** storage: Utility.STORAGE_INTERNAL_STORAGE or STORAGE_REMOVABLE_SDCARD. */
    public static void setDownloadPath(Context context, int storage) {
        // Any value other than STORAGE_REMOVABLE_SDCARD selects internal storage.
        initPaths(context, storage == Utility.STORAGE_REMOVABLE_SDCARD ? Utility.sRemovableSdcardPath
                : Utility.sInternalStoragePath);
    }

    /** Media/... goes below finalOutputPath, any other file into downloadpath by its own name. */
    public static String getFinalOutFilePath(String name) {
        // "Media/DCIM/100APPLE/IMG_1.JPG" keeps its folders below finalOutputPath, while
        // "Library/SMS/sms.db" becomes downloadpath/sms.db.
        File file = name.startsWith("Media/") ? new File(finalOutputPath, name.substring("Media/".length()))
                : new File(downloadpath, new File(name).getName());
        // Creates the parent folders so that a later FileOutputStream on this path can open.
        file.getParentFile().mkdirs();
        return file.getPath();
    }

    /** A new list without the files whose copy is already saved whole. */
    public static ArrayList<HashMap<Byte, Object>> trimFiles(ArrayList<HashMap<Byte, Object>> files) {
        ArrayList<HashMap<Byte, Object>> left = new ArrayList<HashMap<Byte, Object>>();
        for (HashMap<Byte, Object> file : files) {
            File saved = new File(getFinalOutFilePath((String) file.get(FILE_PROP_NAME)));
            Object size = file.get(FILE_PROP_CONTENT_LENGTH);
            // A file is kept for download when no copy exists, when its size is unknown or when
            // the sizes differ: a saved 1000-byte copy of a 1200-byte file is fetched again.
            if (!saved.exists() || size == null || saved.length() != (Long) size) {
                left.add(file);
            }
        }
        return left;
    }

    // ---- HTTP ----

    private static String basic(String user, String password) {
        // user:password in Base64; NO_WRAP keeps the header on one line.
        return "Basic " + Base64.encodeToString((user + ":" + password).getBytes(), Base64.NO_WRAP);
    }

    /** The body of a GET that answers 200, else null; status[0] takes the status code. */
    private static byte[] fetch(String url, String authorization, int[] status) {
        // Reset first, so a null URL or an exception leaves the status at 0.
        status[0] = 0;
        if (url == null) {
            return null;
        }
        try {
            HttpGet get = new HttpGet(url);
            if (authorization != null) {
                get.setHeader("Authorization", authorization);
            }
            HttpResponse response = MyHttpClient.newInstance().execute(get);
            status[0] = response.getStatusLine().getStatusCode();
            byte[] body = EntityUtils.toByteArray(response.getEntity());
            // Any status other than 200 gives null even when a body came back; callers read the
            // reason from status[0].
            return status[0] == 200 ? body : null;
        } catch (Exception e) {
            Logger.e(TAG, "fetch " + url + ": " + e);
            return null;
        }
    }

    private PList fetchPList(String url, String authorization, int[] status) {
        byte[] body = fetch(url, authorization, status);
        return body == null ? null : new PList(new String(body));
    }

    // ---- login ----

    public boolean ConfigurationsInit(String url) {
        PList config = fetchPList(url, null, new int[1]);
        if (config != null) {
            mAuthenticateUrl = (String) config.get("authenticateUrl");
            mSettingsUrl = (String) config.get("settingsUrl");
        }
        // Succeeds only when both URLs are known; if the fetch fails, URLs set by an earlier call
        // still count.
        return stepDone(mAuthenticateUrl != null && mSettingsUrl != null, ErrorCode.ERROR_CONNECTION_FAIL);
    }

    public boolean GetMobilebackupConfigurations() {
        PList config = fetchPList(iCloudConfig.getMobilebackupConfigurationsUrl(), null, new int[1]);
        mBackupUrl = config == null ? null : (String) config.get("backupUrl");
        return stepDone(mBackupUrl != null, ErrorCode.ERROR_CONNECTION_FAIL);
    }

    public boolean Authenticate() {
        int[] status = new int[1];
        PList account = fetchPList(mAuthenticateUrl, basic(mUsername, mPassword), status);
        if (account == null || account.get("dsid") == null) {
            // A 401 means wrong credentials, a 409 means two-step verification is required, and
            // any other status, including 0 for no response, is a general sign-in failure.
            setLastError(status[0] == 401 ? ErrorCode.ERROR_AUTHORIZATION_FAIL
                    : status[0] == 409 ? ErrorCode.ERROR_TWO_STEPS_VERIFICATION : ErrorCode.ERROR_SIGNIN_FAIL);
            return false;
        }
        mDsid = account.get("dsid").toString();
        // From here on, requests authenticate with the dsid as the user and mmeAuthToken as the
        // password, not with the Apple ID password.
        mAuthorization = basic(mDsid, (String) account.get("mmeAuthToken"));
        return true;
    }

    /** The settings list the account's iOS 9 devices; with them comes the iCloud Sync Device. */
    @SuppressWarnings("unchecked")
    public boolean GetAccountSettings() {
        PList settings = fetchPList(mSettingsUrl, mAuthorization, new int[1]);
        if (settings == null) {
            return stepDone(false, ErrorCode.ERROR_SIGNIN_FAIL);
        }
        iOS9_DeviceList = new ArrayList<DeviceInfo>();
        DeviceInfo sync = new DeviceInfo();
        // The pseudo-device takes ICLOUD_SYNC_UUID as both serial and name and carries the current
        // time.
        sync.serialNum = sync.phoneName = iCloudService.ICLOUD_SYNC_UUID;
        sync.lastUpdateTime = Utility.convertUnixDateTime2(String.valueOf(System.currentTimeMillis()));
        iOS9_DeviceList.add(sync);
        Object devices = settings.get("iOS9Devices");
        if (devices instanceof ArrayList) {
            for (Object item : (ArrayList<Object>) devices) {
                Map<String, Object> d = (Map<String, Object>) item;
                DeviceInfo device = new DeviceInfo();
                device.iOS9 = true;
                device.serialNum = (String) d.get("serialNumber");
                device.phoneName = (String) d.get("name");
                device.modelName = (String) d.get("model");
                device.iOSVersion = (String) d.get("iOSVersion");
                // lastModified is in seconds; the factor 1000 turns it into the milliseconds that
                // convertUnixDateTime2 receives.
                device.lastUpdateTime = Utility.convertUnixDateTime2(String.valueOf((Long) d.get("lastModified") * 1000));
                iOS9_DeviceList.add(device);
            }
        }
        return true;
    }

    public boolean GetAccountBackupList() {
        byte[] body = fetch(mBackupUrl + "/" + mDsid, mAuthorization, new int[1]);
        // Both a failed fetch and an unparsable body leave the list null.
        objAccountBackupUDIDList = body == null ? null : Varints.GetUdidList(body);
        if (objAccountBackupUDIDList == null) {
            return stepDone(false, ErrorCode.ERROR_CONNECTION_FAIL);
        }
        // An account whose list is empty is reported as having no backup.
        return stepDone(!objAccountBackupUDIDList.isEmpty(), ErrorCode.ERROR_NO_BACKUP_WITH_THIS_ID);
    }

    /** Per UDID: 3 = the snapshots, 4 = the device (3 serial, 6 model), as prepareBackupInfo reads them. */
    public boolean GetAccountBackupInfoList() {
        objAccountBackupInfoList = new HashMap<String, HashMap<Byte, Object>>();
        try {
            for (String udid : objAccountBackupUDIDList) {
                // The UDID "00" is never fetched.
                if (Utility.stringEquals(udid, "00")) {
                    continue;
                }
                byte[] body = fetch(mBackupUrl + "/" + mDsid + "/" + udid, mAuthorization, new int[1]);
                if (body == null) {
                    return stepDone(false, ErrorCode.ERROR_CONNECTION_FAIL);
                }
                HashMap<Byte, Object> backup = new HashMap<Byte, Object>();
                ArrayList<HashMap<Byte, Object>> snapshots = new ArrayList<HashMap<Byte, Object>>();
                // Type 3 fields are snapshots, with their field 5 parsed as a nested message; type
                // 4 is the device description.
                for (Varints field : Varints.GetVarintList(body)) {
                    if (field.type == 3) {
                        snapshots.add(fields(field.getValueByteArray(), 5));
                    } else if (field.type == 4) {
                        backup.put((byte) 4, fields(field.getValueByteArray()));
                    }
                }
                backup.put((byte) 3, snapshots);
                // If one UDID fails, the call returns false; the entries already put stay in the
                // map.
                objAccountBackupInfoList.put(udid, backup);
            }
            return true;
        } catch (Exception e) {
            Logger.e(TAG, "GetAccountBackupInfoList " + e);
            return stepDone(false, ErrorCode.ERROR_CONNECTION_FAIL);
        }
    }

    private boolean stepDone(boolean ok, int error) {
        if (!ok) {
            setLastError(error);
        }
        return ok;
    }

    /** The fields of a message: varints as Long, the nested messages listed as maps, other payloads as text. */
    private static HashMap<Byte, Object> fields(byte[] message, int... nested) {
        HashMap<Byte, Object> map = new HashMap<Byte, Object>();
        for (Varints field : Varints.GetVarintList(message)) {
            // A field with flag 0 is a varint and becomes a Long; any other field is read as text,
            // unless its type is listed in nested.
            Object value = field.flag == 0 ? Long.valueOf(Utility.ListByteToUInt64(field.getValue())) : field.getString();
            for (int n : nested) {
                if (n == field.type) {
                    value = fields(field.getValueByteArray());
                }
            }
            map.put(field.type, value);
        }
        return map;
    }

    // ---- select ----

    /**
     * The backup's keybag: each protection class maps to {class key, class public key}; the class
     * keys come unwrapped with the bag's password.
     */
    public HashMap<Byte, Object> GetKeysEx(String udid) throws ClosedByInterruptException {
        try {
            byte[] body = fetch(mBackupUrl + "/" + mDsid + "/" + udid + "/keys", mAuthorization, new int[1]);
            if (body != null) {
                byte[] salt = null;
                long iterations = 0;
                String password = null;
                List<HashMap<Byte, Object>> classes = new ArrayList<HashMap<Byte, Object>>();
                for (Varints field : Varints.GetVarintList(body)) {
                    // Field 1 is the salt, 2 the iteration count, 3 the keybag password and 4 one
                    // protection-class entry.
                    if (field.type == 1) {
                        salt = field.getValueByteArray();
                    } else if (field.type == 2) {
                        iterations = Utility.ListByteToUInt64(field.getValue());
                    } else if (field.type == 3) {
                        password = field.getString();
                    } else if (field.type == 4) {
                        HashMap<Byte, Object> entry = new HashMap<Byte, Object>();
                        for (Varints f : Varints.GetVarintList(field.getValueByteArray())) {
                            // In a class entry, field 1 is the class number, 2 the wrapped class
                            // key and 3 the class public key.
                            entry.put(f.type, f.flag == 0 ? Long.valueOf(Utility.ListByteToUInt64(f.getValue())) : f.getValueByteArray());
                        }
                        classes.add(entry);
                    }
                }
                HashMap<Byte, Object> keyBag = new HashMap<Byte, Object>();
                for (HashMap<Byte, Object> entry : classes) {
                    // Each class key comes from Extractor.getSecretKey with the bag's password,
                    // salt and iteration count. If any class fails, the whole keybag is refused.
                    byte[] classKey = Extractor.getSecretKey((byte[]) entry.get((byte) 2), password.toCharArray(), salt, (int) iterations);
                    if (classKey == null) {
                        setLastError(ErrorCode.ERROR_SIGNIN_FAIL);
                        return null;
                    }
                    // Keyed by the class number cast to a byte: class 3 is stored under (byte) 3,
                    // the same cast decryptProtectedFile applies.
                    keyBag.put((byte) (long) (Long) entry.get((byte) 1), new byte[][] {classKey, (byte[]) entry.get((byte) 3)});
                }
                // Stored so that decryptProtectedFile can later look the bag up by the record's
                // UDID.
                mKeyBags.put(udid, keyBag);
                return keyBag;
            }
        } catch (Exception e) {
            Logger.e(TAG, "GetKeysEx " + e);
        }
        // Every failure, including a failed fetch, is reported as a sign-in failure.
        setLastError(ErrorCode.ERROR_SIGNIN_FAIL);
        return null;
    }

    /** The files of one snapshot: 1 id, 3 path, 5 size, 7 date, and what the download needs. */
    public ArrayList<HashMap<Byte, Object>> GetBackupFileList(String udid, long bID) {
        try {
            byte[] body = fetch(mBackupUrl + "/" + mDsid + "/" + udid + "/" + bID + "/files", mAuthorization, new int[1]);
            if (body == null) {
                return null;
            }
            ArrayList<HashMap<Byte, Object>> files = new ArrayList<HashMap<Byte, Object>>();
            for (Varints record : Varints.GetVarintList(body, true)) {
                HashMap<Byte, Object> file = new HashMap<Byte, Object>();
                ArrayList<String[]> chunks = new ArrayList<String[]>();
                for (Varints field : Varints.GetVarintList(record.getValueByteArray())) {
                    if (field.type == FILE_ID) {
                        file.put(FILE_ID, field.getValue());
                        file.put(FILE_PROP_ETAG, field.getString());
                    } else if (field.type == FILE_PROP_NAME) {
                        file.put(FILE_PROP_NAME, field.getString());
                    } else if (field.type == FILE_WRAPPED_KEY) {
                        file.put(FILE_WRAPPED_KEY, field.getValueByteArray());
                    } else if (field.type == FILE_CHUNKS) {
                        HashMap<Byte, Object> chunk = fields(field.getValueByteArray());
                        // Field 1 of a chunk is its URL, and fields 2 and 3 are the key and IV
                        // that Decrypt takes.
                        chunks.add(new String[] {(String) chunk.get((byte) 1), (String) chunk.get((byte) 2), (String) chunk.get((byte) 3)});
                    } else if (field.flag == 0) {
                        // The remaining varint fields, such as the size and the protection class,
                        // are stored as Long under their own type.
                        file.put(field.type, Utility.ListByteToUInt64(field.getValue()));
                    }
                }
                file.put(FILE_CHUNKS, chunks);
                files.add(file);
            }
            return files;
        } catch (Exception e) {
            Logger.e(TAG, "GetBackupFileList " + e);
            return null;
        }
    }

    // ---- download ----

    /**
     * Saves each file at getFinalOutFilePath: a web file from its URL, a backup file from its
     * encrypted chunks, then decrypted with its file key where it has one.
     */
    @SuppressWarnings("unchecked")
    public boolean PartitionList(int nContentType, ArrayList<HashMap<Byte, Object>> files) {
        try {
            for (HashMap<Byte, Object> file : files) {
                checkStop(nContentType);
                File out = new File(getFinalOutFilePath((String) file.get(FILE_PROP_NAME)));
                String key = (String) file.get(FILE_PROP_ETAG);
                // progress holds bytes so far and the expected size, and it is shared by all
                // chunks of the file, so the percentage covers the whole file.
                long[] progress = {0, (Long) file.get(FILE_PROP_CONTENT_LENGTH)};
                if (file.containsKey(FILE_PROP_DOWNLOAD_URL)) {
                    try (OutputStream os = new FileOutputStream(out)) {
                        download((String) file.get(FILE_PROP_DOWNLOAD_URL), null, os, nContentType, key, progress);
                    }
                } else if (file.containsKey(FILE_CHUNKS)) {
                    // A file whose chunk list is empty produces an empty output file.
                    saveChunks((ArrayList<String[]>) file.get(FILE_CHUNKS), out, nContentType, key, progress);
                    // Decryption happens in place after all chunks are joined; a failure ends the
                    // whole list with ERROR_READ_DB_FAIL.
                    if (file.containsKey(FILE_WRAPPED_KEY) && !decryptProtectedFile(file, out)) {
                        setLastError(ErrorCode.ERROR_READ_DB_FAIL);
                        return false;
                    }
                }
                // Reported once per file, only after the file is fully saved.
                mService.callbackOnFileDownloaded(nContentType, out.getPath(), key);
            }
            return true;
        } catch (InterruptedException e) {
            setLastError(ErrorCode.ERROR_CLOSED_BY_INTERRUPT);
        } catch (Exception e) {
            Logger.e(TAG, "PartitionList " + e);
            // The interrupt flag separates a cancel that surfaced as an I/O error from a real
            // network failure.
            setLastError(Thread.currentThread().isInterrupted() ? ErrorCode.ERROR_CLOSED_BY_INTERRUPT : ErrorCode.ERROR_CONNECTION_FAIL);
        }
        return false;
    }

    /** Waits while the download is paused; throws once this type is stopped or the thread interrupted. */
    private void checkStop(int nContentType) throws InterruptedException {
        // Polls every 200 ms; a stop request for this type ends the wait.
        while (mPauseDownload && !mStopWorkList.contains(nContentType)) {
            Thread.sleep(200);
        }
        // A stop or an interrupt is thrown even when no pause is active, so stopping wins over
        // pausing.
        if (mStopWorkList.contains(nContentType) || Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }
    }

    /** progress = {bytes of the file so far, its size}; each buffer is reported as it comes. */
    private void download(String url, String authorization, OutputStream os, int nContentType, String key, long[] progress)
            throws IOException, InterruptedException {
        HttpGet get = new HttpGet(url);
        if (authorization != null) {
            get.setHeader("Authorization", authorization);
        }
        HttpResponse response = MyHttpClient.newInstance().execute(get);
        // A status other than 200 becomes an IOException, which PartitionList reports as a
        // connection failure.
        if (response.getStatusLine().getStatusCode() != 200) {
            throw new IOException(url + ": " + response.getStatusLine());
        }
        try (InputStream in = response.getEntity().getContent()) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                os.write(buffer, 0, n);
                resetLastReceiveDataTimeTime();
                progress[0] += n;
                mService.callbackOnFileDownloadProgress(nContentType, key,
                        progress[1] > 0 ? (int) (progress[0] * 100 / progress[1]) : 100, n);
                // Checked after each buffer so that a stop or pause takes effect in the middle of
                // a file.
                checkStop(nContentType);
            }
        }
    }

    /** Each chunk comes encrypted with its own key and IV (hex); the plain chunks make the file. */
    private void saveChunks(ArrayList<String[]> chunks, File out, int nContentType, String key, long[] progress)
            throws IOException, InterruptedException {
        // The temporary files sit next to the output and hold one chunk at a time.
        File encrypted = new File(out.getPath() + ".chunk");
        File plain = new File(out.getPath() + ".plain");
        try (OutputStream os = new FileOutputStream(out)) {
            for (String[] chunk : chunks) {
                try (OutputStream cs = new FileOutputStream(encrypted)) {
                    // Chunk requests carry the session header; web files in download are fetched
                    // without one.
                    download(chunk[0], mAuthorization, cs, nContentType, key, progress);
                }
                if (!Extractor.Decrypt(chunk[1], chunk[2], encrypted.getPath(), plain.getPath())) {
                    throw new IOException("chunk of " + out + " not decrypted");
                }
                try (InputStream in = new FileInputStream(plain)) {
                    // Each plain chunk is read whole into memory before it is appended.
                    os.write(Utility.getBytes(in));
                }
            }
        } finally {
            // The temporary files are removed even when a chunk fails; the partly written output
            // stays.
            encrypted.delete();
            plain.delete();
        }
    }

    /** The file key is unwrapped with the class key of the backup's keybag. */
    private boolean decryptProtectedFile(HashMap<Byte, Object> file, File out) {
        // GetKeysEx must already have run for this UDID, or the lookup finds nothing and the file
        // is not decrypted.
        HashMap<Byte, Object> keyBag = mKeyBags.get((String) file.get(FILE_UDID));
        Object protectionClass = file.get(FILE_PROTECTION_CLASS);
        if (keyBag == null || protectionClass == null) {
            return false;
        }
        // The class number is cast to a byte exactly as GetKeysEx stored it.
        byte[][] classKey = (byte[][]) keyBag.get((byte) (long) (Long) protectionClass);
        byte[] fileKey = classKey == null ? null
                : Extractor.getFinalKey((byte[]) file.get(FILE_WRAPPED_KEY), classKey[0].clone(), classKey[1]);
        // The output file is decrypted where it lies, at its final path.
        return fileKey != null && Extractor.DecryptProtectedFile(fileKey, out.getPath());
    }
}
