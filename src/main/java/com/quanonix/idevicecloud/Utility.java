/*
 * Static helpers for the app. They turn timestamps counted from 2001-01-01 or from 1970 into
 * display strings and format byte sizes and transfer progress. They query connectivity and storage
 * volume state, and map content types, transfer statuses and error codes to UI text and icons.
 * They also encode and decode 7-bit variable-length byte lists and unpack Base64-encoded
 * compressed note data. The storage checks share two static path fields that initStoragePath fills
 * by reflection and that each check refreshes before reading. Decompress Base64-decodes the data,
 * picks inflate or gzip by the header bytes, and hands the result to getNoteRecord.
 */
package com.quanonix.idevicecloud;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import com.dd.plist.Base64;
import com.quanonix.idevicecloud.common.Logger;
import com.quanonix.idevicecloud.ui.ContentListItem;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.zip.DataFormatException;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;

/**
 * Holds only static members; the two storage-path fields are the only values its methods reassign.
 */
public class Utility {
	private static final String TAG = Utility.class.getSimpleName();

	/**
	 * Filled by initStoragePath from the device's volume list and null until it first runs; the
	 * availability checks read them right after refreshing them.
	 */
	public static String sInternalStoragePath, sRemovableSdcardPath;
	public static final int STORAGE_INTERNAL_STORAGE = 0;
	public static final int STORAGE_REMOVABLE_SDCARD = 1;

	/**
	 * Ethernet, Wi-Fi and WiMAX connection types, checked one by one in is_network_connected and
	 * matched against the active type in is_non_mobile_network_available.
	 */
	static List<Integer> m_NonMobileNetworktype = Arrays.asList(ConnectivityManager.TYPE_ETHERNET,
			ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_WIMAX);

	/**
	 * Takes whole seconds since 2001-01-01 UTC and formats them in the device's time zone; for
	 * example 0 gives "20010101 000000" when that zone is UTC.
	 */
	public static String iosToAndroidDate(long iosDate) {
		// Add number of seconds between 1970-01-01 and 2001-01-01 to the given
		// iOS time
		Date dt = new Date((978307200 + iosDate) * 1000);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HHmmss");
		sdf.setTimeZone(TimeZone.getDefault());
		return sdf.format(dt);
	}

	/**
	 * Parses the whole-second part of a value counted from 2001, dropping everything from the
	 * first dot, and returns a local-zone date; "0.75" gives "2001-01-01" in a UTC zone. If
	 * parsing fails, for empty, null or non-numeric text, the trace is printed and the input comes
	 * back unchanged.
	 */
	public static String convertiOSDateTime(String time) {
		String ret = time;
		long iOSStartTime = 978307200;
		try {

			int index = time.indexOf(".");
			long iOSTime = Long.parseLong((-1 != index) ? time.substring(0, index) : time);

			Date dt = new Date((iOSStartTime + iOSTime) * 1000);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			sdf.setTimeZone(TimeZone.getDefault());
			// A formatted year of 1604 is replaced by "--", leaving only month and day, so
			// "1604-03-15" becomes "--03-15".
			ret = sdf.format(dt).replace("1604-", "--");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Same parsing as convertiOSDateTime, but the value counts seconds from 1970-01-01 and the
	 * result adds hours and minutes; "60.9" gives "1970-01-01 00:01" in a UTC zone.
	 */
	public static String convertUnixDateTime(String time) {
		String ret = time;
		try {

			int index = time.indexOf(".");
			long iOSTime = Long.parseLong((-1 != index) ? time.substring(0, index) : time);

			Date dt = new Date((iOSTime) * 1000);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			sdf.setTimeZone(TimeZone.getDefault());
			ret = sdf.format(dt);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Takes milliseconds since 1970 with no fraction handling, so text such as "1000.5" fails to
	 * parse and is returned unchanged.
	 */
	public static String convertUnixDateTime2(String time) {
		String ret = time;
		try {

			long iOSTime = Long.parseLong(time);

			Date dt = new Date((iOSTime));
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			sdf.setTimeZone(TimeZone.getDefault());
			ret = sdf.format(dt);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Joins the two parts with the platform separator through File, so "a" and "b.txt" give
	 * "a/b.txt" on Android.
	 */
	public static String PathCombine(String path1, String path2) {
		File file1 = new File(path1);
		File file2 = new File(file1, path2);
		return file2.getPath();
	}

	/**
	 * Copies src file to dst file. If the dst file does not exist, it is
	 * created
	 */
	public static void copyFileUsingChannel(File source, File dest) throws IOException {

		FileChannel sourceChannel = null;
		FileChannel destChannel = null;
		try {
			sourceChannel = new FileInputStream(source).getChannel();
			// FileOutputStream creates dest or truncates it, so any earlier content is replaced.
			destChannel = new FileOutputStream(dest).getChannel();
			destChannel.transferFrom(sourceChannel, 0, sourceChannel.size());
		} finally {
			// Closing each channel also closes the stream it came from; both are closed even when
			// the copy throws.
			if (sourceChannel != null)
				sourceChannel.close();
			if (destChannel != null)
				destChannel.close();
		}

	}

	/**
	 * Deletes children depth first so each directory is empty before its own delete. Results for
	 * children are ignored, and the returned value says only whether path itself was removed:
	 * false for a path that didn't exist or on any exception.
	 */
	public static boolean deleteDirectory(File path) {
		boolean deleted = false;
		try {
			if (path.exists()) {
				File[] files = path.listFiles();
				if (files == null) {
					return true;
				}

				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory()) {
						deleteDirectory(files[i]);
					} else {
						files[i].delete();
					}
				}
			}
			deleted = path.delete();
		} catch (Exception e) {
		}
		return deleted;
	}

	/**
	 * Returns true if any non-mobile type or the mobile type reports connected, and logs the
	 * result.
	 */
	public static boolean is_network_connected(Context context) {
		boolean ret = false;
		ConnectivityManager mycm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Check the network status of non-mobile network
		for (Iterator<Integer> iterator = m_NonMobileNetworktype.iterator(); iterator.hasNext();) {
			NetworkInfo ninfo = mycm.getNetworkInfo(iterator.next());
			// The loop doesn't stop at the first hit; a null NetworkInfo, for a type the device
			// lacks, just counts as not connected.
			if ((null != ninfo) && (ninfo.isConnected())) {
				ret = true;
			}
		}

		// Check mobile-network if non-mobile network unavailable
		if (false == ret) {
			NetworkInfo niMobile = mycm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if ((null != niMobile) && (niMobile.isConnected())) {
				ret = true;
			}
		}

		Logger.i(TAG, "is_network_connected:" + ret);
		return ret;
	}

	/**
	 * Returns the ConnectivityManager type of the active network, or -1 when there is none or it
	 * is not available.
	 */
	public static int get_network_type(Context context) {
		int networkType = -1;
		ConnectivityManager mycm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = mycm.getActiveNetworkInfo();

		if ((ni != null) && (ni.isAvailable())) {
			networkType = ni.getType();
			Logger.i(TAG, "using network:" + ni.getTypeName() + "type: " + ni.getType());
		} else {
			Logger.w(TAG, "Netwrok not available");
		}
		return networkType;
	}

	public static boolean is_non_mobile_network_available(Context context) {
		int networkType = get_network_type(context);

		// The -1 from get_network_type never matches the list, so having no usable active network
		// yields false.
		return m_NonMobileNetworktype.contains(networkType);
	}

	/**
	 * Maps content type codes to display names: 1 to 8 come from string resources, 9 to 13 are
	 * fixed English text, and any other code gives an empty string.
	 */
	static public String getContentDescription(Context context, int nContentType) {
		String ret = "";
		switch (nContentType) {
		case 1:
			ret = context.getString(R.string.contacts);
			break;
		case 2:
			ret = context.getString(R.string.bookmark);
			break;
		case 3:
			ret = context.getString(R.string.sms);
			break;
		case 4:
			ret = context.getString(R.string.calendar);
			break;
		case 5:
			ret = context.getString(R.string.cameraRoll);
			break;
		case 6:
			ret = context.getString(R.string.video);
			break;
		case 7:
			ret = context.getString(R.string.wifiSettings);
			break;
		case 8:
			ret = context.getString(R.string.alarm);
			break;
		case 10:
			ret = "Notes";
			break;
		case 9:
			ret = "Documents";
			break;
		case 11:
			ret = "Pages";
			break;
		case 12:
			ret = "Numbers";
			break;
		case 13:
			ret = "Keynote";
			break;

		default:
			break;
		}

		return ret;
	}

	/**
	 * Shows the size scaled to the unit picked by digitGroup, with at most one decimal and no
	 * space before the unit; 150000 gives group 2 and so "0.1MB". Zero or negative sizes give "0
	 * B".
	 */
	static public String formatReadableSize(long size) {
		String s = "0 B";
		if (size > 0) {
			String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
			int digitGroups = digitGroup(size);
			DecimalFormat formatter = new DecimalFormat("#,##0.#");
			s = formatter.format(size / Math.pow(1024, digitGroups)) + units[digitGroups];
		} 

		return s;

	}

	/**
	 * Builds "transferred / total" text, showing the unit after the transferred part only when it
	 * differs from the total's. For total 2000000 and transferred 50000 the groups are 2 and 1,
	 * giving "48.8 KB / 1.9 MB"; with transferred 1500000 both are MB, giving "1.4 / 1.9 MB". A
	 * total of zero or less gives "0/0 B".
	 */
	static public String formatTransferredSize(long totalsize, long transferredSize) {
		String s = "0/0 B";
		if (totalsize > 0) {
			String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
			int digitGroups = digitGroup(totalsize);
			// Nothing transferred yet, or a negative count, shows a bare 0 before the total.
			if (transferredSize <= 0) {
				s = "0" + " / " + new DecimalFormat("#,##0.#").format(totalsize / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
			} else {
				int digitTransfer = digitGroup(transferredSize);
				DecimalFormat formatter = new DecimalFormat("#,##0.#");

				StringBuilder buffer = new StringBuilder();
				buffer.append(formatter.format(transferredSize / Math.pow(1024, digitTransfer)));
				if (digitTransfer != digitGroups)
					buffer.append(" " + units[digitTransfer]);
				buffer.append(" / ");
				buffer.append(formatter.format(totalsize / Math.pow(1024, digitGroups)));
				buffer.append(" " + units[digitGroups]);
				s = buffer.toString();
			}
		} 

		return s;

	}

	/**
	 * Counts how many times the value can be divided by 1024 while the quotient stays at 100 or
	 * more, so the shown number falls below 100 in the chosen unit. For example, 150000 is 146.5
	 * KB, still at least 100, so it moves on to MB at about 0.14. The result indexes the callers'
	 * unit arrays.
	 */
	private static int digitGroup(long target) {

		int digit = 0;
		while (target / Math.pow(1024, digit) / 100 >= 1)
			digit++;

		return digit;
	}

	/**
	 * Picks the result or progress text from the item's status. A successful finish reports a
	 * total size for content types 5, 6, 9, 11, 12 and 13 and a record count for the others.
	 * Byte-based states use formatTransferredSize, record-based states show processed and total
	 * counts, and unknown statuses give an empty string.
	 */
	static public String getransferContentActionDescription(Context context, ContentListItem item) {
		String ret = "";
		switch (item.nStatus) {
		// transfer completed
		case ContentListItem.STATUS_FINISHED_SUCCESS:
			if ((item.nContentType == 5) || (item.nContentType == 6)
					|| (item.nContentType == 9)
					|| (item.nContentType == 11)
					|| (item.nContentType == 12)
					|| (item.nContentType == 13))
				ret = context.getString(R.string.transferCompleted, formatReadableSize(item.nTotalFileSize));
			else
				ret = context.getString(R.string.transferCompleted, String.valueOf(item.nTotalRecordCount));
			break;

		case ContentListItem.STATUS_FINISHED_FAIL:
			ret = context.getString(R.string.transferIncompleted_Record, String.valueOf(item.nProcessedRecordCount),
					String.valueOf(item.nTotalRecordCount));

			break;

		case ContentListItem.STATUS_DOWNLOAD_FAIL:
			ret = context.getString(R.string.transferIncompleted_size, formatTransferredSize(item.nTotalFileSize, item.nTransferredFileSize));
			break;

		case ContentListItem.STATUS_WRITING_DEVICE_CANCELED:
			ret = context.getString(R.string.canceled_record, String.valueOf(item.nProcessedRecordCount),
					String.valueOf(item.nTotalRecordCount));
			break;
			
		case ContentListItem.STATUS_DOWNLOADING_CANCELED:
			ret = context.getString(R.string.canceled_size, formatTransferredSize(item.nTotalFileSize, item.nTransferredFileSize));
			break;
			
		// still transferring
		case ContentListItem.STATUS_STARTING:
		case ContentListItem.STATUS_DOWNLOADING:
			ret = context.getString(R.string.transferringSize, formatTransferredSize(item.nTotalFileSize, item.nTransferredFileSize));
			break;
			
		case ContentListItem.STATUS_WRITING_DEVICE:
			ret = context.getString(R.string.transferringRecord, String.valueOf(item.nProcessedRecordCount),
					String.valueOf(item.nTotalRecordCount));
			break;

		default:
			break;
		}

		return ret;
	}

	static public int getransferContentStatusResourceId(int nStatus) {
		// -1 is returned for statuses with no icon, including those of work in progress. Check for
		// it before using the result as a resource id.
		int ret = -1;

		switch (nStatus) {
		case ContentListItem.STATUS_FINISHED_SUCCESS:
			ret = R.drawable.icon_indicator_connected;
			break;

		// Failures and cancellations all map to the same undelivered icon; only a successful
		// finish gets the connected icon.
		case ContentListItem.STATUS_FINISHED_FAIL:
		case ContentListItem.STATUS_DOWNLOAD_FAIL:
			ret = R.drawable.icon_indicator_undelivered;
			break;

		case ContentListItem.STATUS_DOWNLOADING_CANCELED:
		case ContentListItem.STATUS_WRITING_DEVICE_CANCELED:
			ret = R.drawable.icon_indicator_undelivered;
			break;

		default:
			break;
		}

		return ret;

	}

	/**
	 * Returns the bytes free on the filesystem holding workingPath, or -1 when its volume state is
	 * anything but mounted, including the null state getVolumeState gives for an empty path or a
	 * failed lookup.
	 */
	static public long free_space(Context context, String workingPath) {
		long free = -1;

		Logger.i(TAG, "free_space workingPath : " + workingPath);

		if (!(Utility.stringEquals(Environment.MEDIA_MOUNTED, Utility.getVolumeState(context, workingPath)))) {
			return free;
		}

		File path = new File(workingPath);
		free = path.getFreeSpace();
		Logger.i(TAG, "workingPath : " + workingPath + ", free space:" + free);

		return free;
	}

	/**
	 * Maps ErrorCode values to user-facing messages; connection and sign-in failures share one
	 * message, and codes without a case give an empty string.
	 */
	public static String getErrorToastDescription(Context context, int errorCode) {
		String ret = "";

		Logger.i(TAG, "getErrorToastDescription: " + errorCode);

		switch (errorCode) {
		case ErrorCode.ERROR_LOW_BATTERY:
			ret = context.getString(R.string.not_enough_battery_content);
			break;

		case ErrorCode.ERROR_NO_NETWORK:
			ret = context.getString(R.string.network_unavailable_content);
			break;

		case ErrorCode.ERROR_AUTHORIZATION_FAIL:
			ret = context.getString(R.string.wrong_user_password);
			break;

		case ErrorCode.ERROR_CONNECTION_FAIL:
			ret = context.getString(R.string.service_not_available);
			break;

		case ErrorCode.ERROR_SIGNIN_FAIL:
			ret = context.getString(R.string.service_not_available);
			break;
			
		case ErrorCode.ERROR_TWO_STEPS_VERIFICATION:
			ret = context.getString(R.string.turnOffTwoStepsVerification);
			break;

		case ErrorCode.ERROR_ID_OR_PW_EMPTY:
			ret = context.getString(R.string.id_or_pw_empty);
			break;

		case ErrorCode.ERROR_PERMISSION_NOT_GRANTED:
			ret = context.getString(R.string.permission_not_granted);
			break;
			
		case ErrorCode.ERROR_UNKONWN:
			ret = context.getString(R.string.err_unknown);
			break;

		default:
			break;
		}

		return ret;
	}

	/**
	 * Walks every volume by reflection on StorageManager and StorageVolume; an emulated volume
	 * sets the internal path, and a non-emulated removable one sets the SD card path. Later
	 * matches overwrite earlier ones, and this method only ever assigns the fields, so a path
	 * found in an earlier call stays when no volume matches now. A reflection failure is logged
	 * and can leave the fields partly updated.
	 */
	static private void initStoragePath(Context context) {
		StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
		try {
			Method getVolumeList = sm.getClass().getMethod("getVolumeList");
			Object list = getVolumeList.invoke(sm);

			Class<?> StorageVolume = Class.forName("android.os.storage.StorageVolume");
			Method getPath = StorageVolume.getMethod("getPath");
			Method isEmulated = StorageVolume.getMethod("isEmulated");
			Method isRemovable = StorageVolume.getMethod("isRemovable");

			Object[] volumeList = (Object[]) list;
			for (Object volume : volumeList) {
				String path = (String) getPath.invoke(volume);

				// Skip volumes without a path and USB volumes
				if (TextUtils.isEmpty(path) || path.toLowerCase().contains("usb")) {
					continue;
				}

				boolean emulated = (boolean) isEmulated.invoke(volume);
				boolean removable = (boolean) isRemovable.invoke(volume);
				Logger.i(TAG, "Volume path: " + path + ", Removable:" + removable + ", Emulated:" + emulated);
				if (emulated) {
					sInternalStoragePath = path;
				} else if (removable) {
					sRemovableSdcardPath = path;
				}
			}
		} catch (Exception e) {
			Logger.e(TAG, e.toString());
		}
	}

	/**
	 * Refreshes the storage paths before each check; a null path gives a null state, which never
	 * equals MEDIA_MOUNTED, so the result is false rather than an exception.
	 */
	public static boolean isRemovableSdcardAvailable(Context context) {
		initStoragePath(context);
		String state = getVolumeState(context, sRemovableSdcardPath);
		boolean bRemovableSdcard = Utility.stringEquals(Environment.MEDIA_MOUNTED, state);
		Logger.d(TAG, "isRemovableSdcardAvailable: " + bRemovableSdcard);

		return bRemovableSdcard;
	}

	/**
	 * Same steps as isRemovableSdcardAvailable, applied to the emulated internal volume path.
	 */
	public static boolean isInternalStorageAvailable(Context context) {

		initStoragePath(context);
		String state = getVolumeState(context, sInternalStoragePath);
		boolean bRemovableSdcard = Utility.stringEquals(Environment.MEDIA_MOUNTED, state);
		Logger.d(TAG, "isInternalStorageAvailable: " + bRemovableSdcard);

		return bRemovableSdcard;
	}

	/**
	 * Calls the StorageManager getVolumeState method by reflection; returns null for an empty or
	 * null path or when the call fails.
	 */
	static private String getVolumeState(Context context, String volumePath) {
		String state = null;

		if (!TextUtils.isEmpty(volumePath)) {
			StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

			try {
				Method getVolumeState = sm.getClass().getMethod("getVolumeState", String.class);
				state = (String) getVolumeState.invoke(sm, volumePath);
			} catch (Exception e) {
				Logger.e(TAG, e.toString());
			}
		}

		return state;
	}

	/**
	 * Returns the stream's remaining bytes without closing it. A ByteArrayInputStream is sized
	 * from available() and read in one call; other streams are drained in 1024-byte chunks until
	 * read returns -1.
	 */
	public static byte[] getBytes(InputStream is) throws IOException {
		int len;
		int size = 1024;
		byte[] buf;

		if (is instanceof ByteArrayInputStream) {
			size = is.available();
			buf = new byte[size];
			len = is.read(buf, 0, size);
		} else {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			buf = new byte[size];
			while ((len = is.read(buf, 0, size)) != -1)
				bos.write(buf, 0, len);
			buf = bos.toByteArray();
		}
		return buf;
	}

	/**
	 * Lowercase hex digits indexed by a 4-bit value.
	 */
	final protected static char[] hexArray = "0123456789abcdef".toCharArray();

	/**
	 * Writes two lowercase characters per byte, high nibble first, so {0x0A, 0xFF} becomes "0aff";
	 * masking with 0xFF keeps negative bytes from sign-extending.
	 */
	public static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	/**
	 * Unboxes each element in order; a null element throws NullPointerException.
	 */
	public static byte[] ArrayListToByteArray(ArrayList<Byte> inArray) {
		byte[] ret = new byte[inArray.size()];
		for (int i = 0; i < ret.length; i++)
			ret[i] = inArray.get(i).byteValue();

		return ret;
	}

	/**
	 * Decodes the bytes as UTF-8; an empty list gives an empty string.
	 */
	public static String ListByteToString(ArrayList<Byte> dat) {
		byte[] byteArray = ArrayListToByteArray(dat);
		if (byteArray == null || byteArray.length == 0)
			return "";

		byte[] result = new byte[byteArray.length];
		for (int i = 0; i < byteArray.length; i++)
			result[i] = (byte) byteArray[i];

		return new String(result, Charset.forName("UTF-8"));
	}

	// Encodes the value as 7-bit groups, least significant first, with the
	// high bit marking that more bytes follow
	public static ArrayList<Byte> UInt32ToListByte(int nData) {
		ArrayList<Byte> ret = new ArrayList<Byte>();
		
		byte t;
		int n = nData;
		// For 300 the low seven bits are 44, and since 2 remains they get the high bit, giving
		// 0xAC and then 0x02. Zero and negative inputs produce an empty list because the loop runs
		// only while n is positive.
		while (n > 0) {
			t = (byte) ((n) & 0x7F);
			n >>>= 7;
	
			if (n > 0)
				t |= 0x80;
			ret.add(t);
		}

		return ret;
	}

	/**
	 * Reverses UInt32ToListByte: walks from the last byte to the first, shifting seven bits in
	 * each time, so [0xAC, 0x02] gives 2 and then 2<<7|44 = 300. An empty list, or one whose last
	 * byte still has the continuation bit, returns 0. Any exception, such as a null list or
	 * element, is logged and whatever was built so far is returned.
	 */
	public static long ListByteToUInt64(ArrayList<Byte> obj) {
		long ret = 0;
		byte b;
		try {
            if (obj.size() < 1) {
            	Logger.d(TAG, "\r\nListByteToUInt64 obj.Count() < 1\r\n");
                ret = 0;
            } else {
			byte t = obj.get(obj.size() - 1);
			if ((t & 0x80) == 0x80) {
				Logger.d(TAG, "\r\nListByteToUInt64 (t & (byte)0x80) == (byte)0x80\r\n");
				ret = 0;
			} else {
				for (int i = obj.size() - 1; i >= 0; i--) {
					b = obj.get(i);

					ret <<= 7;
					ret |= 0x7F & b;
				}
			}
		}
		} catch (Exception e) {
			Logger.e(TAG, e.getMessage());
		}
		return ret;
	}
	/**
	 * Tests equality only: returns 0 when both lists have the same length and equal elements in
	 * order, and 1 otherwise. It never returns a negative value, so it gives no ordering.
	 */
	public static int CompareListByte(ArrayList<Byte> v1, ArrayList<Byte> v2) {
		int ret = -1;
		int len = 0;
		if (v1.size()!=v2.size()) {
			ret = 1;
		} else {
			ret = 0;
			len = v1.size();
			for (int i=0;i<len;i++) {
				if (!v1.get(i).equals(v2.get(i))) {
					ret = 1;
					break;
				}
			}
		}
		return ret;
	}
	/**
	 * Same decoding as ListByteToUInt64 but into an int; the shifts are 32-bit, so bits pushed
	 * past bit 31 are dropped.
	 */
	public static int ListByteToUInt32(ArrayList<Byte> obj) {
		int ret = 0;
		byte b;
		try {
            if (obj.size() < 1) {
            	Logger.d(TAG, "\r\nListByteToUInt32 obj.Count() < 1\r\n");
                ret = 0;
            } else {
			byte t = obj.get(obj.size() - 1);

			if ((t & 0x80) == 0x80) {
				Logger.d(TAG, "\r\nListByteToUInt32 (t & (byte)0x80) == (byte)0x80\r\n");
				ret = 0;
			} else {

				for (int i = obj.size() - 1; i >= 0; i--) {
					b = obj.get(i);

					ret <<= 7;
					ret |= 0x7F & b;
				}
			}
		}
		} catch (Exception e) {
			Logger.e(TAG, e.getMessage());
		}
		return ret;
	}

	/**
	 * Turns each pair of characters into one byte, the first character as the high nibble, so
	 * "0aff" gives {0x0A, (byte) 0xFF}. The length must be even, or the last charAt reads past the
	 * end and throws.
	 */
	public static byte[] HexStrToByteArray(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
		}
		return data;
	}

	// catch NullPointerException
	public static boolean stringEquals(String str1, String str2) {
		try {
			return str1.equals(str2);
		} catch (Exception e) {
			Logger.e(TAG, "stringEquals str1=" + str1 + ", str2=" + str2);
		}

		return false;
	}

	// catch NullPointerException
	public static boolean stringEqualsIgnoreCase(String str1, String str2) {
		// Same null handling as stringEquals, ignoring letter case.
		try {
			return str1.equalsIgnoreCase(str2);
		} catch (Exception e) {
			Logger.e(TAG, "stringEqualsIgnoreCase str1=" + str1 + ", str2=" + str2);
		}

		return false;
	}

	/**
	 * Returns the installed versionName, or an empty string if the package lookup fails.
	 */
	static public String getAppVersionName(Context context) {
		String result = "";
		try {
			String package_name = context.getPackageName();
			result = context.getPackageManager().getPackageInfo(package_name, 0).versionName;
			Logger.i(TAG, "package: " + package_name + ", version: " + result);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return result;
	}

	static public String getMyPackageName(Context context) {
		String result = context.getPackageName() ;
		Logger.i(TAG, "package: " + result);
		
		return result;
	}
	
	/**
	 * Treats both null and the literal text "null" as empty.
	 */
	static public String preventNull(String str) {
		if (str == null || str.equals("null"))
			str = "";
		return str;
	}

	/**
	 * Reads with the platform default charset and puts "\n" after every line, so "\r\n" endings
	 * become "\n" and the result ends with a newline whenever the input had any text. Closing the
	 * reader also closes the caller's stream.
	 */
	public static String convertStreamToString(java.io.InputStream is) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = reader.readLine()) != null) {
			sb.append(line).append("\n");
		}
		reader.close();
		String ret = sb.toString();
		return ret;
	}

	/**
	 * Reads the file at filePath as text through convertStreamToString; a missing file throws
	 * FileNotFoundException to the caller.
	 */
	public static String getStringFromFile(String filePath) throws Exception {
		File fl = new File(filePath);
		FileInputStream fin = new FileInputStream(fl);
		String ret = convertStreamToString(fin);
		fin.close();
		return ret;
	}

	/**
	 * Returns the SHA-1 of the UTF-8 bytes as 40 lowercase hex characters, or an empty string if
	 * anything throws, for example when data is null.
	 */
	public static String computeSHA1Hash(String data) {
		String ret = "";
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(data.getBytes("UTF-8"));
			byte[] bytes = md.digest();
			ret = bytesToHex(bytes);
		} catch (Exception ex) {
		}

		return ret;
	}

	/**
	 * Reads every line and returns the count LineNumberReader reached; an empty file gives 0, and
	 * any exception while opening or reading gives -1. The reader is closed in finally, and an
	 * IOException from that close still reaches the caller.
	 */
	public static int countLines(File aFile) throws IOException {
		LineNumberReader reader = null;
		try {
			reader = new LineNumberReader(new FileReader(aFile));
			while ((reader.readLine()) != null)
				;
			return reader.getLineNumber();
		} catch (Exception ex) {
			return -1;
		} finally {
			if (reader != null)
				reader.close();
		}
	}

	/**
	 * Base64-decodes strInput, decompresses it, and returns the text getNoteRecord extracts using
	 * the Base64-decoded title. Input that won't decode, data that won't decompress, or a title
	 * that won't decode each give an empty string.
	 */
	public static String Decompress(String strInput, String title) {
		byte[] bData = null;
		byte[] bNoteDate = null;
		try {
			bData = Base64.decode(strInput);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (bData == null) {
			return "";
		}

		// zlib header selects inflate, otherwise the data is gzip
		if (bData[0] == 0x78 && bData[1] == (byte) 0x9C) {
			bNoteDate = decompressInflate(bData);
		} else {
			bNoteDate = decompressGZip(bData);
		}
		if (bNoteDate != null) {
			try {
				byte[] bTitle = Base64.decode(title);
				return getNoteRecord(bTitle, bNoteDate);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return "";

	}
	
	/**
	 * Skips bytes until one equals the first byte of title, copies from there, and stops at the
	 * first 0x1A byte after copying has begun, then decodes the copy as UTF-8. For data {0x05,
	 * 'H', 'i', 0x1A, 'x'} and a title starting with 'H', the result is "Hi".
	 */
	static String getNoteRecord(byte[] title, byte[] data) {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		int len = data.length;
		for (int i = 0; i < len; i++) {
			byte b = data[i];
			if (b == 0x1A && outStream.size() > 0) {
				break;
			} else if (b == title[0] || outStream.size() > 0) {
				outStream.write(b);
			}
		}
		try {
			outStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		String s = "";
		try {
			s = new String(outStream.toByteArray(), "UTF8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return s;
	}

	/**
	 * Reads the gzip stream one byte at a time into memory; any IOException, such as a bad header,
	 * prints the trace and returns null.
	 */
	static byte[] decompressGZip(byte[] inbyte) {
		try {
			GZIPInputStream decoder = new GZIPInputStream(new ByteArrayInputStream(inbyte));
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			int b = -1;
			while ((b = decoder.read()) != -1) {
				outStream.write(b);
			}
			decoder.close();
			outStream.close();
			return outStream.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Inflates in 1024-byte steps until the stream ends, with the output buffer starting at the
	 * input length and growing as needed; corrupt data raising DataFormatException returns null.
	 */
	static byte[] decompressInflate(byte[] inbyte) {
		Inflater decoder = new Inflater();
		decoder.setInput(inbyte);

		ByteArrayOutputStream outStream = new ByteArrayOutputStream(inbyte.length);
		byte[] buf = new byte[1024];
		while (!decoder.finished()) {
			try {
				int readLen = decoder.inflate(buf);
				// truncated data: the inflater waits for input that never comes
				if (readLen == 0 && (decoder.needsInput() || decoder.needsDictionary()))
					return null;
				outStream.write(buf, 0, readLen);
			} catch (DataFormatException e) {
				return null;
			}
		}
		try {
			outStream.close();
		} catch (IOException e) {
		}
		return outStream.toByteArray();
	}

	/**
	 * Formats the current time in the default time zone as 14 digits, from year down to second.
	 */
	public static String getDatetimeString() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(System.currentTimeMillis());
	}
	
}
