/*
 * Shows a single error alert for an error code carried in the launching intent. The static show()
 * packs the code and optional format arguments into the intent. onCreate finds the code's position
 * in m_errorType, uses that position to pick title and message strings, builds the dialog and
 * registers a receiver that closes the activity on dismiss or exit broadcasts. Every button,
 * cancel and broadcast path ends in finish(), and onDestroy then dismisses the dialog and
 * unregisters the receiver. The static isCreated flag is true from onCreate until onDestroy, so
 * ResumeActivity can tell whether this screen is up.
 */
package com.quanonix.idevicecloud.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Window;

import com.quanonix.idevicecloud.ErrorCode;
import com.quanonix.idevicecloud.R;
import com.quanonix.idevicecloud.Utility;
import com.quanonix.idevicecloud.common.Logger;
import com.htc.lib1.cc.util.HtcCommonUtil;
import com.htc.lib1.cc.widget.HtcAlertDialog;

import java.util.Arrays;
import java.util.List;

public class MyDialog extends Activity{
	static final String TAG = MyDialog.class.getSimpleName();
	/**
	 * Set at the start of onCreate and cleared at the very end of onDestroy; ResumeActivity reads
	 * it to decide whether to start the login screen.
	 */
	public static boolean isCreated = false;
	public static final String EXTRA_ERROR_TYPE = "com.quanonix.idevicecloud.error.type";
	public static final String EXTRA_ERROR_ARGS = "com.quanonix.idevicecloud.error.args";

	public final static String ACT_DISMISS_DIALOG = "act.dismiss.dialog";
	
	// error types; the position in this list selects the title and message below
	static List<Integer> m_errorType = Arrays.asList(ErrorCode.OK, ErrorCode.ERROR_NO_NETWORK,
			ErrorCode.ERROR_AUTHORIZATION_FAIL, ErrorCode.ERROR_CONNECTION_FAIL, ErrorCode.ERROR_NO_BACKUP_WITH_THIS_ID,
			ErrorCode.ERROR_SIGNIN_FAIL, ErrorCode.ERROR_NO_SUPPORT_FILE_IN_THIS_DEVICE, ErrorCode.ERROR_LOW_BATTERY,
			ErrorCode.ERROR_READ_DB_FAIL, ErrorCode.ERROR_TWO_STEPS_VERIFICATION, ErrorCode.ERROR_SHORT_OF_STORAGE);
	/**
	 * Must keep the same length and order as m_errorType and m_errorMsg. For example,
	 * ERROR_LOW_BATTERY sits at position 7, so it gets not_enough_battery here and
	 * not_enough_battery_content below.
	 */
	static Integer[] m_errorTitle = { R.string.dlg_title_error, R.string.Network_unvailable_title, R.string.dlg_title_error, R.string.dlg_title_error, R.string.noBackupTitle,
		R.string.dlg_title_error , R.string.importErrorTitle, R.string.not_enough_battery, R.string.dlg_title_error, R.string.dlg_title_error, R.string.importErrorTitle };
	/**
	 * Parallel to m_errorTitle: the message string for the error type at the same position.
	 */
	static Integer[]  m_errorMsg = {R.string.err_unknown, R.string.network_unavailable_content, R.string.wrong_user_password, R.string.service_not_available, R.string.noBackupWithThisId,
		R.string.service_not_available, R.string.noSupportFileFound, R.string.not_enough_battery_content, R.string.readDBFail, R.string.turnOffTwoStepsVerification, R.string.shortOfStorageContent};

	/**
	 * Holds the activity so the anonymous listeners and the receiver can call finish() on it.
	 */
	Activity m_this = null;
	HtcAlertDialog dialog = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.i(TAG, "onCreate");
		isCreated = true;
		
		super.onCreate(savedInstanceState);

		HtcCommonUtil.initTheme(this, 0); 
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		m_this = this;
		
		Intent it = m_this.getIntent();
		
		// A missing extra reads as 0. indexOf gives -1 for a code that is not listed, and
		// m_errorMsg[-1] then throws, so the catch below falls back to the generic title and
		// message.
		Integer errorType = Integer.valueOf(it.getIntExtra(MyDialog.EXTRA_ERROR_TYPE, 0));
		int errorIndex = m_errorType.indexOf(errorType);
		Logger.i(TAG,"coming errorType:"+ errorType + ", errorIndex= " + errorIndex);
		// show() always passes the varargs array, so when no arguments are given this is an empty
		// array rather than null and the else branch is taken.
		Object[] errorArgs = (Object[])it.getSerializableExtra(EXTRA_ERROR_ARGS);
		String errorTitle = m_this.getString(R.string.dlg_title_error);
		String errorMsg = m_this.getString(R.string.err_unknown);
		
		try {
			if (errorArgs != null && errorArgs.length != 0) {
				// The same arguments format both the title and the message; a string with fewer
				// placeholders simply ignores the extra arguments.
				errorMsg = m_this.getString(m_errorMsg[errorIndex], errorArgs);
				errorTitle = m_this.getString(m_errorTitle[errorIndex], errorArgs);
			} else {
				errorMsg = m_this.getString(m_errorMsg[errorIndex]);
				errorTitle = m_this.getString(m_errorTitle[errorIndex]);
			}
		} catch (Exception e) {
			// Any lookup or formatting failure lands here, for example an unknown code (index -1)
			// or arguments that do not match a string's format specifiers.
			Logger.e(TAG,"Exception e =" + e.toString());
			errorMsg = m_this.getString(R.string.err_unknown);
			errorTitle = m_this.getString(R.string.dlg_title_error);

		}
		
		// On a storage shortage, Cancel exits the whole application, and the other button opens
		// the internal storage settings.
		if (ErrorCode.ERROR_SHORT_OF_STORAGE == errorType) {
			dialog = new HtcAlertDialog.Builder(m_this).setTitle(errorTitle).setMessage(errorMsg)
					.setNegativeButton(m_this.getResources().getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
			                		// Exits the whole application before this activity finishes,
			                		// rather than just closing the dialog.
			                		BaseActivity.ExitApplication(m_this);
									m_this.finish();
								}
					})
					.setPositiveButton(m_this.getResources().getString(R.string.settings), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							// Opens the system storage settings, then finishes so this activity
							// does not remain behind them.
							Intent InternalStorageSettings = new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
							startActivity(InternalStorageSettings);
							m_this.finish();
						}
					})
					.show();

		} else {
			// Every other error type gets a single OK button that only finishes the activity.
			dialog = new HtcAlertDialog.Builder(m_this)
										.setTitle(errorTitle)
										.setMessage(errorMsg)
										.setNegativeButton(m_this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												m_this.finish();
											}
										})
										.show();
		}
		
		if (dialog!=null) {
			// A cancelled dialog (closed without pressing a button) would otherwise leave this
			// activity open with nothing shown, so cancelling finishes it too.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (dialog!=null) {
						Logger.d(TAG,"onCancel");
						m_this.finish();
					}
				}
			});
		}
		
		// close this dialog when asked to dismiss or when the application exits
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACT_DISMISS_DIALOG);
		filter.addAction("action.exit.icloudtransfer.application");
		// Only senders that hold this permission can deliver either action.
		m_this.registerReceiver(mBroadcast, filter, "com.quanonix.idevicecloud.RECV_BROADCAST", null);
	}
	
	@Override
	protected void onDestroy() {
		Logger.d(TAG,"onDestroy");
		if (dialog!=null)
			dialog.dismiss();
		// Pairs with the registration at the end of onCreate.
		m_this.unregisterReceiver(mBroadcast);
		super.onDestroy();
		isCreated = false;
	}

	public static void show(Context context, int errorType, Object... args) {
		Logger.i(TAG, "show ERROR dialog: errorType="+errorType);
		
		Intent it = new Intent(context, MyDialog.class);
		// NEW_TASK is needed because the caller may be a non-activity context. With SINGLE_TOP, an
		// instance already on top receives the intent through onNewIntent, which this class does
		// not override, so the dialog already shown stays as it is.
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
		it.putExtra(EXTRA_ERROR_TYPE, errorType);
		// The Object[] is stored through the Serializable overload, and onCreate casts it back.
		it.putExtra(EXTRA_ERROR_ARGS, args);
		context.startActivity(it);
	}
	
	private BroadcastReceiver mBroadcast = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
				if (Utility.stringEquals(intent.getAction(),ACT_DISMISS_DIALOG)|| Utility.stringEquals(intent.getAction(),"action.exit.icloudtransfer.application")){
					m_this.finish();
				} 
				
			}
			
		};
}
