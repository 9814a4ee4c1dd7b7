/*
 * Shows the devices from the bound service as a sorted single-choice list and asks the service to
 * select the chosen device when Next is pressed. The service answers through onSelectDevice and
 * onNetworkConnectionChanged, which pack their arguments into a Bundle on a Message for
 * notifyUpdateUI. doUpdateUI reads that Bundle back, closes the wait dialog, and opens
 * SelectContentListActivity when the device has entries in downList. Before selecting, a confirm
 * dialog appears when no non-mobile network is available and the static
 * iCloudService.mbUserHasConfirm3GAllow flag is unset. initView needs the service, so it runs
 * after binding and again on each configuration change. Scroll position, selected index and dialog
 * visibility are kept in the saved instance state.
 */
package com.quanonix.idevicecloud.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;

import com.android.setupwizardlib.SetupWizardLayout;
import com.android.setupwizardlib.util.SystemBarHelper;
import com.android.setupwizardlib.view.NavigationBar;
import com.quanonix.idevicecloud.ErrorCode;
import com.quanonix.idevicecloud.R;
import com.quanonix.idevicecloud.Utility;
import com.quanonix.idevicecloud.common.Logger;
import com.quanonix.idevicecloud.iCloudService;
import com.quanonix.idevicecloud.iCloudServiceCallback;
import com.quanonix.idevicecloud.phone.PhoneStatus;
import com.quanonix.idevicecloud.icloud.DeviceInfo;
import com.htc.lib1.cc.app.HtcProgressDialog;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.lib1.cc.widget.HtcFooterButton;
import com.htc.lib1.cc.widget.HtcListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class DeviceListActivity extends BaseActivity implements
		iCloudServiceCallback {
	private final static String TAG = DeviceListActivity.class.getSimpleName();

	HtcListView backupListView;
	/**
	 * Sorted copy of the service's devices, built once in initView; the adapter index and
	 * mSelectedIndex both point into this array.
	 */
	DeviceInfo[] mDeviceArray;

	DeviceListAdapter mListAdapter;

	/**
	 * Message ids built by the service callbacks and dispatched in doUpdateUI.
	 */
	private final int MSG_EVENT_ON_SELECT_DEVICE = 1;
	private final int MSG_EVENT_ON_SELECT_DEVICE_PROGRESS = 2;
	private final int MSG_EVENT_ON_NETWORK_CHANGE = 3;
	private HtcProgressDialog m_waitDiag = null;
	private HtcAlertDialog mConfirmDialog = null;
	/**
	 * Kept current by the scroll listener and saved so the list reopens at the same row.
	 */
	private int mfirstVisibleItem = 0;
	/**
	 * -1 means nothing chosen yet, which makes initView preselect the last device.
	 */
	private int mSelectedIndex = -1;
	/**
	 * True when the confirm dialog was on screen at save time; initView shows it again only if its
	 * conditions still hold.
	 */
	private boolean bShow3GConfirmDiag = false;
	/**
	 * Reset to 0 before each select request and carried through saved state.
	 */
	private int nProgress = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, true, null);

		// m_this serves as the Context for the dialogs, toasts and intents below.
		m_this = this;
		// Keys must match those written in onSaveInstanceState.
		if (savedInstanceState != null) {
			mfirstVisibleItem = savedInstanceState.getInt("mfirstVisibleItem");
			mSelectedIndex = savedInstanceState.getInt("mSelectedIndex");
			bShow3GConfirmDiag = savedInstanceState
					.getBoolean("bShow3GConfirmDiag");
			nProgress = savedInstanceState.getInt("nProgress");
		}
		// Only the layout is set here; lists and buttons are wired in initView once the service is
		// bound.
		setMyContentView();

	}

	@Override
	public void onDestroy() {

		// Unregistering keeps the service from calling back into this finished activity.
		if (miCloudService != null)
			miCloudService.unregisterCallback(this);

		// Both dialogs are closed before the window goes away, so neither is left attached to a
		// destroyed activity.
		hideWaitDialog();
		if (mConfirmDialog != null)
			mConfirmDialog.dismiss();

		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Re-inflating replaces every view, so initView must attach the adapter and listeners
		// again; mDeviceArray and mListAdapter are non-null by then and keep the order and
		// selection.
		setMyContentView();
		initView();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putInt("mfirstVisibleItem", mfirstVisibleItem);
		savedInstanceState.putInt("mSelectedIndex", mSelectedIndex);
		savedInstanceState.putInt("nProgress", nProgress);
		// Stores whether the dialog is visible now, not the restored field.
		if (mConfirmDialog != null && mConfirmDialog.isShowing())
			savedInstanceState.putBoolean("bShow3GConfirmDiag", true);
		else
			savedInstanceState.putBoolean("bShow3GConfirmDiag", false);

		super.onSaveInstanceState(savedInstanceState);

	}

	@Override
	protected void oniCloudServiceBinded() {
		if (miCloudService != null) {
			// Registering before initView lets an auto-run selection started there report back to
			// this activity.
			miCloudService.registerCallback(this);
		}
		initView();
	}

	private void setMyContentView() {
		// In "oobe" mode the setup wizard layout is used and mSetupWizardLayout is set; initView
		// uses that field to decide whether to wire the navigation bar.
		if (mLaunchMode.equalsIgnoreCase("oobe")) {
			setContentView(R.layout.device_list_setup_wizard);
			SystemBarHelper.hideSystemBars(getWindow());
			mSetupWizardLayout = (SetupWizardLayout) findViewById(R.id.activity_device_list_setup_wizard);
			mSetupWizardLayout.setHeaderText(getString(R.string.selectDeviceToTransfer));
		} else {
			setContentView(R.layout.device_list);
		}
	}

	private void doSelectDevice() {
		// The index comes from the adapter, which stores only values that fit the array; the
		// result arrives later through onSelectDevice.
		DeviceInfo info = mDeviceArray[mListAdapter.getSelectItemIndex()];
		nProgress = 0;
		showWaitDialog();
		miCloudService.selectDevice(info.serialNum);
	}

	public class OnItemClickListenerListViewItem implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			try {
				// The adapter ignores out-of-range positions, so mSelectedIndex copies back what
				// it actually accepted.
				mListAdapter.setSelectItemIndex(position);

				mSelectedIndex = mListAdapter.getSelectItemIndex();
			} catch (Exception e) {
			}

		}

	}

	private void initView() {
		// Nothing to show until the service is bound; oniCloudServiceBinded calls this again.
		if (miCloudService == null)
			return;
		HashMap<String, DeviceInfo> deviceList = miCloudService
				.getAllDeviceList();
		// An empty device map leaves the screen by exiting the app with a toast.
		if (deviceList.size() == 0) {
			ClearActivity.ExitApplicationAndShowToast(m_this);
			return;
		}
		// Built only on the first call, so later calls after a configuration change keep the same
		// order and indices; sorting follows DeviceInfo's own compareTo.
		if (mDeviceArray == null) {
			List<DeviceInfo> listToSort = new ArrayList<DeviceInfo>(deviceList.values());
			Collections.sort(listToSort);
			mDeviceArray = (DeviceInfo[]) listToSort.toArray(new DeviceInfo[listToSort.size()]);
		}

		// In wizard mode Back is relabelled Cancel and exits the app, while Next acts like the
		// footer Next button.
		if (mSetupWizardLayout != null) {
			mSetupWizardLayout.getNavigationBar().getNextButton().setText(getString(R.string.next));
			mSetupWizardLayout.getNavigationBar().getMoreButton().setVisibility(View.INVISIBLE);
			mSetupWizardLayout.getNavigationBar().setNavigationBarListener(new NavigationBar.NavigationBarListener() {
				public void onNavigateBack() {
					ExitApplication(m_this);
				}

				public void onNavigateNext() {
					nextButtonClicked();
				}
			});
			mSetupWizardLayout.getNavigationBar().getBackButton().setText(getString(R.string.cancel));
		}

		// Listeners are set on every call because the views may have been re-inflated.
		backupListView = (HtcListView) findViewById(R.id.listView_backup);
		backupListView.setOnItemClickListener(new OnItemClickListenerListViewItem());

		// create ArrayAdapter
		if (mListAdapter == null) {
			mListAdapter = new DeviceListAdapter(this,
					R.layout.device_list_item, mDeviceArray);
			// preselect the last device when nothing was restored
			if (mSelectedIndex == -1) {
				// With three devices nLatest is 2, so the last sorted entry starts checked.
				int nLatest = mDeviceArray.length - 1;
				if (nLatest >=0 ) {
					mSelectedIndex = nLatest;
					mListAdapter.setSelectItemIndex(nLatest);
				}				
			}
			else
				mListAdapter.setSelectItemIndex(mSelectedIndex);
		}
		
		backupListView.setAdapter(mListAdapter);		
		// Reapplying the current index calls notifyDataSetChanged so rows redraw with the right
		// radio state; -1 is out of range and ignored.
		mListAdapter.setSelectItemIndex(mListAdapter.getSelectItemIndex());

		backupListView.setSelection(mfirstVisibleItem);

		backupListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				mfirstVisibleItem = firstVisibleItem;
			}
		});

		// findViewById returns null when the inflated layout has no such button, so each footer
		// button is wired only if present.
		HtcFooterButton btnNext = (HtcFooterButton)findViewById(R.id.button_selectBackup);
		if (btnNext != null) {
			btnNext.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					nextButtonClicked();
				}
			});
		}
		HtcFooterButton btnCancel = (HtcFooterButton)findViewById(R.id.button_selectBackup_cancel);
		if (btnCancel != null) {
			btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ExitApplication(m_this);
				}
			});
		}

		// Reshows the dialog after recreation only while there is still no non-mobile network and
		// no prior consent.
		if (bShow3GConfirmDiag
				&& !Utility.is_non_mobile_network_available(m_this)
				&& !iCloudService.mbUserHasConfirm3GAllow)
			show3GConfirmDialog();

		// If a selection is still running in the service, the wait dialog is brought back so the
		// result closes it as usual.
		if (miCloudService != null && miCloudService.isSelectBackupTaskRunning())
			showWaitDialog();

		// Auto-run selects the saved index without user input; any exception, such as one from an
		// index of -1, is caught and nothing is requested.
		if (iCloudService.isAUTO_RUN()) {
			try {
				DeviceInfo info = mDeviceArray[mSelectedIndex];
				showWaitDialog();
				miCloudService.selectDevice(info.serialNum);
			} catch (Exception e) {

			}
		}

	}
	
	private void nextButtonClicked() {
		try {
			// Without a non-mobile network and without earlier consent the dialog asks first;
			// otherwise the device is selected at once.
			if (!Utility.is_non_mobile_network_available(m_this) && !iCloudService.mbUserHasConfirm3GAllow) {
				show3GConfirmDialog();
			} else
				doSelectDevice();
		} catch (Exception e) {

		}

	}

	
	private void show3GConfirmDialog() {
		// Closing the old dialog keeps only one on screen.
		if (mConfirmDialog != null)
			mConfirmDialog.dismiss();

		mConfirmDialog = new HtcAlertDialog.Builder(m_this)
				.setTitle(
						m_this.getResources().getString(R.string.noWiFi_Title))
				.setMessage(getString(R.string.no_wifi_warning))
				.setNegativeButton(
						m_this.getResources().getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}

						})
				.setPositiveButton(
						m_this.getResources().getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// The flag is static on iCloudService, so later Next presses in
								// this process skip the dialog.
								iCloudService.mbUserHasConfirm3GAllow = true;
								doSelectDevice();
							}
						}).show();
	}

	private void showWaitDialog() {
		// Replaces any earlier dialog; it is not cancelable, so it stays until a result arrives or
		// the activity is destroyed.
		if (m_waitDiag != null)
			m_waitDiag.dismiss();
		m_waitDiag = new HtcProgressDialog(m_this);
		m_waitDiag.setCancelable(false);
		m_waitDiag.setMessage(m_this.getString(R.string.getBackupInfo));
		m_waitDiag.show();
	}

	private void hideWaitDialog() {
		if (m_waitDiag != null)
			m_waitDiag.dismiss();

	}

	@Override
	protected void doUpdateUI(Message msg) {
		Logger.d(TAG, "doUpdateUI :" + msg.what);
		switch (msg.what) {
		case MSG_EVENT_ON_SELECT_DEVICE: {
			Bundle bund = (Bundle) msg.obj;
			Boolean result = bund.getBoolean("result");
			String serialNum = bund.getString("serialNum");
			int nErrorCode = bund.getInt("errorCode");
			hideWaitDialog();
			// Success continues only when the device has items in downList; otherwise an error
			// dialog explains there is nothing to transfer.
			if (result) {
				DeviceInfo info = miCloudService.getDeviceInfo(serialNum);
				if (info != null && info.downList.size() > 0) {
					Intent intent = new Intent(m_this,
							SelectContentListActivity.class);
					intent.putExtra("intent.extra.device.serialNum", serialNum);
					startActivity(intent);
				} else {
					MyDialog.show(m_this, ErrorCode.ERROR_NO_SUPPORT_FILE_IN_THIS_DEVICE);
				}
			} else {
				// Every failure shows the no-network description, whatever nErrorCode is.
				Toast.makeText(m_this, Utility.getErrorToastDescription(m_this, ErrorCode.ERROR_NO_NETWORK), Toast.LENGTH_LONG).show();
			}

		}
			break;
		case MSG_EVENT_ON_NETWORK_CHANGE: {
			Bundle bund = (Bundle) msg.obj;
			int nStatus = bund.getInt("networkStatus");
			// Network changes matter only while the confirm dialog is visible.
			if (mConfirmDialog != null && mConfirmDialog.isShowing()) {
				// Wi-Fi closes the dialog and proceeds without setting the confirm flag.
				// No network only closes it. Other values leave it open.
				if (nStatus == PhoneStatus.NETWORK_WIFI_NETWORK_AVAILABLE) {
					mConfirmDialog.dismiss();
					doSelectDevice();
				} else if (nStatus == PhoneStatus.NETWORK_STATE_NOT_AVAILABLE)
					mConfirmDialog.dismiss();
			}
		}

			break;
		// Progress gets no UI handling; onSelectDeviceProgress only logs.
		case MSG_EVENT_ON_SELECT_DEVICE_PROGRESS:
			break;
		default:
			break;
		}
	}

	/**
	 * This screen acts only on the select and network callbacks; the others stay empty to satisfy
	 * the interface.
	 */
	@Override
	public void onLogin(boolean result, String username, int nErrorCode) {

	}

	@Override
	public void onSelectDevice(boolean result, String serialNum, int nErrorCode) {
		Logger.d(TAG, "onSelectDevice :" + result + ", serialNum :" + serialNum + ",errorCode :" + nErrorCode);
		// Bundle keys here must match those read in doUpdateUI.
		Message pkg = prepareMessage(MSG_EVENT_ON_SELECT_DEVICE);
		Bundle bund = new Bundle();
		bund.putBoolean("result", result);
		bund.putString("serialNum", serialNum);
		bund.putInt("errorCode", nErrorCode);
		pkg.obj = bund;
		notifyUpdateUI(pkg);
	}

	@Override
	public void onContentDownloaded(boolean result, String serialNum,
			int nContentType, int nErrorCode) {

	}

	@Override
	public void onWriteContentStart(int nContentType, int nCount) {

	}

	@Override
	public void onWriteContentProgress(int nContentType, int nProgress,
			int nTotal) {

	}

	@Override
	public void onWriteContentFinish(boolean result, int nContentType) {

	}

	@Override
	public void onContentDownloadStart(int nContentType) {

	}

	@Override
	public void onLoginProgress(int percent) {

	}

	@Override
	public void onSelectDeviceProgress(int percent) {
		Logger.d(TAG, "onSelectDeviceProgress :" + percent);
	}

	@Override
	public void onTaskCanceled(int nContentType) {

	}

	@Override
	public void onContentDownloadProgress(int nContentType) {

	}

	@Override
	public void onNetworkConnectionChanged(int nStatus) {
		Logger.d(TAG, "onNetworkConnectionChanged :" + nStatus);
		// The status is passed through unchanged and compared against PhoneStatus values in
		// doUpdateUI.
		Message pkg = prepareMessage(MSG_EVENT_ON_NETWORK_CHANGE);
		Bundle bund = new Bundle();
		bund.putInt("networkStatus", nStatus);
		pkg.obj = bund;
		notifyUpdateUI(pkg);
	}

}
