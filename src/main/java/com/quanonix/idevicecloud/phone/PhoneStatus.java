package com.quanonix.idevicecloud.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.StatFs;

import com.quanonix.idevicecloud.Utility;
import com.quanonix.idevicecloud.common.Logger;
import com.quanonix.idevicecloud.iCloudService;

/**
 * Caches battery state and forwards connectivity changes to iCloudService; values keep their
 * defaults until start_work registers the receiver and a broadcast arrives.
 */
public class PhoneStatus {
	static final String TAG = PhoneStatus.class.getSimpleName();
	
	public static final int NETWORK_STATE_NOT_AVAILABLE = 0;
	public static final int NETWORK_ONLY_MOBILE_NETWORK = 1;
	public static final int NETWORK_WIFI_NETWORK_AVAILABLE = 2;
	
	iCloudService m_srv = null;

	/**
	 * Raw EXTRA_LEVEL, not divided by EXTRA_SCALE. Battery broadcasts are sticky, so registering
	 * delivers the current value at once.
	 */
	int m_cachedBatteryLvl = 0;
	boolean misCharging = false;

	PhoneStatusReceiver m_batteryListener = null;

	class PhoneStatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Utility.stringEquals(action, Intent.ACTION_BATTERY_CHANGED)) {
				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				m_cachedBatteryLvl = level;

				int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
				int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
				Logger.d(TAG, "status: " + status + ", chargePlug:" + chargePlug);
				// Either signal is enough: a FULL status or a USB/AC plug marks charging even when
				// the other says otherwise.
				if (status == BatteryManager.BATTERY_STATUS_CHARGING
						|| status == BatteryManager.BATTERY_STATUS_FULL
						|| chargePlug == BatteryManager.BATTERY_PLUGGED_USB
						|| chargePlug == BatteryManager.BATTERY_PLUGGED_AC) {
					misCharging = true;
				} else {
					misCharging = false;
				}
			} else if (Utility.stringEquals(action, ConnectivityManager.CONNECTIVITY_ACTION)) {
				// Every connectivity change starts iCloudService again with one NETWORK_* value in
				// the "networkState" extra.
				Intent networkStateIntent = 
                		new Intent(m_srv, iCloudService.class);
				networkStateIntent.setAction(ConnectivityManager.CONNECTIVITY_ACTION);
				
				boolean networkConnected = Utility.is_network_connected(context);
				Logger.i(TAG, "networkConnected :" + networkConnected);
				
			    if(networkConnected) 
			    {
			    	int networkType = Utility.get_network_type(context);
			    	Logger.i(TAG, "networkType :" + networkType);
			        // Any connected type other than mobile is reported as
			        // NETWORK_WIFI_NETWORK_AVAILABLE.
			        if (networkType == ConnectivityManager.TYPE_MOBILE) 
			        {
			            networkStateIntent.putExtra("networkState", NETWORK_ONLY_MOBILE_NETWORK);
			        }
			        else
			        {
			        	networkStateIntent.putExtra("networkState", NETWORK_WIFI_NETWORK_AVAILABLE);
			    	}
			    }
			    else
			    {
			    	networkStateIntent.putExtra("networkState", NETWORK_STATE_NOT_AVAILABLE);
			    }
	    		
	        	m_srv.startService(networkStateIntent);
			}
		}
	}

	public PhoneStatus(iCloudService srv) {
		m_srv = srv;
	}

	public void start_work() {
		IntentFilter intentFilter;

		intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		
		m_batteryListener = new PhoneStatusReceiver();
		m_srv.registerReceiver(m_batteryListener, intentFilter);
	}

	/**
	 * Valid only after start_work; unregistering a receiver that is not registered throws
	 * IllegalArgumentException, so a second call throws too.
	 */
	public void stop_work() {
			m_srv.unregisterReceiver(m_batteryListener);
	}

	public int get_power_level() {
		Logger.d(TAG, "get_power_level: " + m_cachedBatteryLvl);
		return m_cachedBatteryLvl;
	}

	public boolean isCharing() {
		Logger.i(TAG, "isCharing: " + misCharging);
		return misCharging;
	}
	
	public static long getLowStorageThreshold() {
		long ret = 0;
		try {
			final StatFs stats = new StatFs(Environment.getDataDirectory().getPath());
			long size = stats.getTotalBytes();
			// sizeInGB holds bytes: floor(log2)+1 gives the power of two above the total. Example:
			// 28,000,000,000 bytes gives log2 about 34.7, so 2^35 bytes (32 GiB) and a 1200 MiB
			// threshold.
			double log2 = Math.log(size) / Math.log(2);
			
			// round the total size up to the next power of two
			long diskSize = (long)Math.floor(log2);
			long sizeInGB = (long) Math.pow(2, diskSize + 1 );
			
			if (sizeInGB >= 32 * 1024 * 1024 * 1024L){
				ret = 1200L * 1024 * 1024;
			} else if (sizeInGB >= 16 * 1024 * 1024 * 1024L){
				ret = 600L * 1024 * 1024;
			} else {
				ret = 400L * 1024 * 1024;
			}
			
		} catch (Exception e) {
			// On any StatFs failure the threshold returned is 0.
			e.printStackTrace();
		}
		return ret;
	}
	
}
