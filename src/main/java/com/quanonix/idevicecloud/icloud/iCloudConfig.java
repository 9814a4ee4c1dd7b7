package com.quanonix.idevicecloud.icloud;

/**
 * Every URL is built in the native library; the Java side passes arguments through unchecked.
 */
public class iCloudConfig {
	public static native  String getConfigurationsInitUrl(int mmcsnum);
	
	public static native String getMobilebackupConfigurationsUrl();
	
	public static native String getiCloudWSLoginUrl(String appleId);
	
	public static native  String getiCloudWSValidateUrl();
	
	public static native String getiCloudWSValidateHost();
	
	public static native  String getiCloudWSStartupContactListUrl(String dsid, String sstoken);
	
	public static native  String getiCloudWSAllContactListUrl(String dsid, String sstoken, String prefToken, String domaintok);
	
	public static native  String getiCloudWSStartupCalendarListUrl(String dsid, String sstoken, String prefToken, String domaintok, String startTime);
	
	public static native  String getiCloudWSCalendarDetailUrl(String dsid, String sstoken, String prefToken, String domaintok);
	
	public static native  String getiCloudWSTimeZoneUrl(String dsid, String sstoken);
	
	public static native  String getiCloudWSStartupMediaListUrl();
	
	public static native String getiCloudWSAllMediaListUrl(String dsid);
	
	public static native  String getiCloudWSMediaAssetsUrl();

	static {
		// Same library as Varints; a second load from the same class loader is ignored, so either
		// class may load first.
		System.loadLibrary("IDeviceCloud");
	}

}
