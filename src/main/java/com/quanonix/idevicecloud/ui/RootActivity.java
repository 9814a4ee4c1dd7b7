/*
 * Launcher-side activity that binds to iCloudService for its lifetime and reports the user launch
 * once the service connects. It broadcasts an app-launched notice and, on every resume, starts
 * ResumeActivity in a new task. ResumeActivity decides whether to open the login screen. A
 * receiver registered for SET_ACTIVITY_RESULT_FOR_OOBE turns the broadcast's "result" extra into
 * this activity's result and finishes it. Binding happens in onCreate and unbinding in onDestroy,
 * with mIsBound keeping the unbind from running when the bind failed.
 */
package com.quanonix.idevicecloud.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.quanonix.idevicecloud.common.Logger;
import com.quanonix.idevicecloud.iCloudService;

public class RootActivity extends Activity {
	private static final String TAG = RootActivity.class.getSimpleName();

	protected iCloudService miCloudService = null;
	public static final String SET_ACTIVITY_RESULT_FOR_OOBE = "com.quanonix.setActivity.Result.For.OOBE";
	private static final String EXTRA_FROM_SETUP_WIZARD = "extra_from_setup_wizard";
	private String mLaunchMode = null;
	private setResultReceiver receiver = new setResultReceiver();

	/**
	 * Holds the return value of bindService, so a failed bind is never unbound.
	 */
	private boolean mIsBound = false;

	protected void doUnbindService() {
		if (mIsBound) {
			// Also unbinds before onServiceConnected has run.
			unbindService(miCloudServiceConn);
			mIsBound = false;
		}
	}

	protected void doBindService() {
		Intent intent = new Intent(this, iCloudService.class);

		mIsBound = bindService(intent, miCloudServiceConn, Context.BIND_AUTO_CREATE);
	}

	private ServiceConnection miCloudServiceConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder iservice) {
			Logger.i(TAG, "onServiceConnected");
			iCloudService.iCloudServiceIBinder binder = (iCloudService.iCloudServiceIBinder) iservice;
			// The binder is this process's local iCloudService binder, so the service object can
			// be taken from it directly.
			miCloudService = (iCloudService) binder.getService();
			BIDataCollector.userLaunchApplication(miCloudService);

			// Static flag on the service that records that this activity has bound to it.
			iCloudService.mRootActivityBindedWithMe = true;

		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		doBindService();

		Intent intent = getIntent();
		
		if (intent != null) {
			boolean isFromSetupWizard = false;
			if (isFromSetupWizard) {
				mLaunchMode = "oobe";
			}
			Logger.i(TAG, "onCreate mLaunchMode:" + mLaunchMode);
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction(SET_ACTIVITY_RESULT_FOR_OOBE);
		registerReceiver(receiver, filter, "com.quanonix.idevicecloud.RECV_BROADCAST", null);
		
		// announce the launch of this application
		Intent sendIntent = new Intent("com.htc.intent.action.APP_LAUNCHED");
		sendIntent.putExtra("name", this.getPackageName());
		
		sendBroadcast(sendIntent, "com.htc.permission.APP_DEFAULT");
		
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);

		doUnbindService();
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Intent it = new Intent(this, ResumeActivity.class);
		
		// A null launch mode makes ResumeActivity record "setting" as the last launch mode.
		it.putExtra(ResumeActivity.EXTRA_LAUNCH_MODE, mLaunchMode);		
		// Starting ResumeActivity from each onResume means returning to this activity re-runs the
		// login or cancel-download check.
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(it);
	}
	
	private void setActivityResult(int returnCode) {
		Logger.i(TAG, "setActivityResult :" + returnCode);
		// The result has to be set before finish() for the caller to receive it.
		setResult(returnCode);
		finish();
	}

	public class setResultReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without a "result" extra finishes with RESULT_OK.
			int returnCode = intent.getIntExtra("result", Activity.RESULT_OK);
			setActivityResult(returnCode);
		}
	};
}
