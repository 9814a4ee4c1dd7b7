/*
 * Reports a single record describing the device and this app's version code by filling a
 * caller-supplied JSON object. The read setup, teardown, delete and add overrides do nothing and
 * return 0.
 */
package com.quanonix.idevicecloud.androidpim;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.quanonix.idevicecloud.common.Item;

import org.json.JSONException;
import org.json.JSONObject;

public  class  G2Info extends CPim {

	public G2Info(Context context) {
		super(context);
	}

	/**
	 * Exactly one info record is ever produced.
	 */
	@Override
	public int getCounts() {
		return 1;
	}

	
	@Override
	public int InitRead() {
		int nRet=0;
		return nRet;
	}

	@Override
	public int UnInitRead() {
		int nRet=0;
		return nRet;
	}

	@Override
	public int DeleteAll() {
		return 0;
	}

	
	@Override
	public int addnewItem(Item objItem, boolean bLast){
		return 0;
	}
	
	/**
	 * Always returns 0. A JSONException is only printed, so keys after the failing put are
	 * missing, and product and device are fixed to "unknown".
	 */
	@Override
	public int ReadItem(JSONObject jObject){
		int nRet=0;
		
		try {
			jObject.put("model", Build.MODEL);
			jObject.put("product", "unknown");
			jObject.put("manufacture", Build.MANUFACTURER);
			jObject.put("device", "unknown");
			jObject.put("brand", Build.BRAND);
			jObject.put("version", Build.VERSION.SDK_INT);
			PackageManager packageApp = context.getPackageManager();
			PackageInfo packageInfo = null;

			// If the package lookup fails, transferver is left out but platform is still written.
			try {
				packageInfo = packageApp.getPackageInfo(context.getPackageName(), 0);
				jObject.put("transferver", packageInfo.versionCode);
			} catch (PackageManager.NameNotFoundException ex) {
				ex.printStackTrace();
			}
			jObject.put("platform", "android");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		return nRet;
	}
}
