/*
 * Downloads the selected content types for one device serial number through the bound
 * miCloudService, then shows each type's progress as it is written to this phone, together with an
 * estimate of the time left, Done or Cancel controls, network dialogs and an ongoing notification.
 * Once the service is bound, oniCloudServiceBinded registers this activity as its callback, builds
 * the view and, on a fresh launch with ACTION_DOWNLOAD_SELECT_CONTENT, requests one download per
 * selected type. Each service callback packs its arguments into a Message, and doUpdateUI moves
 * the matching ContentListItem through downloading, writing and final states. After each
 * final-state event, checkIfAllTasksFinished switches the controls to Done, releases the wake lock
 * and logs timing figures. The item array, the estimate and the dialog flags are saved in
 * onSaveInstanceState and read back in onCreate, so a recreated activity keeps its progress and
 * does not request the downloads again.
 */
package com.quanonix.idevicecloud.ui;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.android.setupwizardlib.SetupWizardLayout;
import com.android.setupwizardlib.util.SystemBarHelper;
import com.android.setupwizardlib.view.NavigationBar;
import com.quanonix.idevicecloud.R;
import com.quanonix.idevicecloud.Utility;
import com.quanonix.idevicecloud.common.Logger;
import com.quanonix.idevicecloud.iCloudService;
import com.quanonix.idevicecloud.iCloudServiceCallback;
import com.quanonix.idevicecloud.phone.PhoneStatus;
import com.htc.lib1.cc.app.HtcProgressDialog;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.lib1.cc.widget.HtcFooterButton;
import com.htc.lib1.cc.widget.HtcListItemSeparator;
import com.htc.lib1.cc.widget.HtcListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TransferContentListActivity extends BaseActivity implements iCloudServiceCallback {
	private static final String TAG = TransferContentListActivity.class.getSimpleName();
	/**
	 * Intent action that makes oniCloudServiceBinded request the downloads; it only has that
	 * effect on a fresh launch, not after the activity is restored from a saved state.
	 */
	public static final String ACTION_DOWNLOAD_SELECT_CONTENT = "intent.action.download.select.content";
	/**
	 * Comma-separated integer content type codes; for example "3,1" becomes two items, which are
	 * then sorted by ContentListItem's own ordering.
	 */
	public static final String EXTRA_SELECT_CONTENT_TYPE = "extra.select.content.type";

	/**
	 * Message codes that the callback methods pass to doUpdateUI; each value selects one case of
	 * its switch.
	 */
	private final int MSG_EVENT_ON_CONTENT_DOWNLOAD_START = 1;
	private final int MSG_EVENT_ON_CONTENT_DOWNLOADED = 2;
	private final int MSG_EVENT_WRITE_CONTENT_START = 3;
	private final int MSG_EVENT_WRITE_CONTENT_PROGRESS = 4;
	private final int MSG_EVENT_WRITE_CONTENT_FINISH = 5;
	private final int MSG_EVENT_ON_TASK_CANCELED = 6;
	private final int MSG_EVENT_ON_CONTENT_DOWNLOAD_PROGRESS = 7;
	private final int MSG_EVENT_CANCEL_ALL_TASK = 8;
	private final int MSG_EVENT_ON_NETWORK_CHANGE = 9;

	private String mDeviceSerialNum;
	/**
	 * One entry per selected content type, and its nStatus values drive the finished checks, the
	 * time estimate and the notification text; it stays null if no valid type list was supplied.
	 */
	private ContentListItem[] mContentList;
	/**
	 * Text shown in the separator, built from the estimateTime format string and saved across
	 * recreation so it is not rebuilt from scratch.
	 */
	private String mEstimatedTime;
	/**
	 * Estimated minutes left; it starts from EXTRA_ESTIMATE_TIME and runTimeReminder refines it on
	 * every run.
	 */
	private double mPreEstimateTime;
	private String mAction = "";

	HtcListView contentListView;
	HtcFooterButton button_done_cancel;
	Button buttonNavNext;
	Button buttonNavBack;
	/**
	 * The three dialogs are kept in fields so each can be dismissed before it is replaced, when
	 * all tasks finish, or in onDestroy.
	 */
	HtcAlertDialog mCancelConfirmDialog = null;
	HtcAlertDialog mMobileNetworkAlertDialog = null;
	HtcAlertDialog mNoNetworkDialog = null;
	private HtcProgressDialog m_waitDiag = null;
	private HtcListItemSeparator separator;

	private TransferContentListAdapter mListAdapter;
	/**
	 * Partial wake lock held from onCreate until every item reaches a final state or the activity
	 * is destroyed.
	 */
	private PowerManager.WakeLock mWakeLock;
	private NotificationManager mNotificationManager;
	// transfer time record
	private long mStartTransferTime = 0;
	/**
	 * Seconds from onCreate until all tasks reached a final state.
	 */
	private long transferTimeDuration;
	// estimate time reminder
	final int nTimeReminder = 30 * 1000;
	/**
	 * Set from the result of postDelayed, so initView, which runs again on every configuration
	 * change, schedules the reminder only once.
	 */
	private boolean mbtimeReminderStarted = false;
	Handler timeReminder = new Handler();

	/**
	 * Visibility of the Settings footer button, kept apart from the view so initView can reapply
	 * it after the layout is rebuilt; it is also saved across recreation.
	 */
	private int mButtonSettingVisibility = View.GONE;
	private HtcFooterButton mButtonSetting;
	/**
	 * Static, so it outlives this instance; it is set true when the downloads are requested and
	 * reset by checkIfAllTasksFinished to false when any item ended canceled.
	 */
	public static boolean isTransferFinished = false;
	/**
	 * True while downloads are paused waiting for mobile data consent; it selects the paused
	 * notification text and makes initView show the alert again after recreation.
	 */
	private boolean mTransferPaused = false;
	private boolean bShowCancelConfirmDiag = false;
	private boolean bShowWaitDiag = false;
	/**
	 * Set once the user confirms cancellation; from then on the progress callbacks stop posting
	 * progress messages.
	 */
	private boolean bStopUpdateProgressBar = false;
    /**
     * Cleared when the activity is restored from a saved state, so the downloads requested by the
     * launching intent are not requested a second time.
     */
    private boolean bExecutenCreateIntentAction = true;
    /**
     * Maintained by onResume and onPause; it decides whether a lost network shows a dialog or only
     * reveals the Settings buttons.
     */
    private boolean activityVisible = false;
    
	/**
	 * The starting value differs from every network state, so the first network event is always
	 * processed.
	 */
	private int networkStatus = -2;

	private Receiver mReceiver;
	/**
	 * Action handled by Receiver, and also set on the notification's Cancel intent to
	 * ResumeActivity.
	 */
	public final static String ACTION_CANCEL_DOWNLOAD_TASK = "intent.action.cancel.download.task";
	/**
	 * Initial estimate in minutes, read with getInt.
	 */
	public final static String EXTRA_ESTIMATE_TIME = "intent.extra.estimate.time";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Recorded before anything else, so the logged transfer time covers the whole time from
		// creation to completion.
		mStartTransferTime = System.currentTimeMillis();
		super.onCreate(savedInstanceState, false, null);
		Logger.d(TAG, "onCreate savedInstanceState:" + savedInstanceState);
		m_this = this;
		// The layout must exist before initView runs, and initView itself waits until the service
		// is bound.
		setMyContentView();
		// A restored state carries each item's progress and the dialog flags, so it takes
		// precedence over the intent extras below.
		if (savedInstanceState != null) {
			mDeviceSerialNum = savedInstanceState.getString("mDeviceSerialNum");
			mEstimatedTime = savedInstanceState.getString("mEstimatedTime");
			mPreEstimateTime = savedInstanceState.getDouble("mPreEstimateTime");
			// A missing list makes toArray throw on null; the exception is swallowed and
			// mContentList stays null, which ifAllTasksFinished treats as all done.
			try {
				ArrayList<ContentListItem> arrayList = savedInstanceState.getParcelableArrayList("mContentList");
				mContentList = arrayList.toArray(new ContentListItem[arrayList.size()]);
			} catch (Exception e) {
			}
			mButtonSettingVisibility = savedInstanceState.getInt("mButtonSettingVisibility");
			mTransferPaused = savedInstanceState.getBoolean("mTransferPaused");
			bShowCancelConfirmDiag = savedInstanceState.getBoolean("bShowCancelConfirmDiag");
			bShowWaitDiag = savedInstanceState.getBoolean("bShowWaitDiag");
			bStopUpdateProgressBar = savedInstanceState.getBoolean("bStopUpdateProgressBar");
			isTransferFinished = savedInstanceState.getBoolean("isTransferFinished");
			bExecutenCreateIntentAction = false; 
		}

		Intent intent = getIntent();
		if (intent != null) {
			mAction = intent.getAction();
			Logger.i(TAG, "onCreate mAction:" + mAction);
			Bundle extras = intent.getExtras();
			// Extras are only parsed on a fresh start; after recreation the saved list already
			// holds each item's status.
			if (extras != null && savedInstanceState == null) {
				if (extras.containsKey(EXTRA_SELECT_CONTENT_TYPE)) {
					try {
						// A token that is not an integer throws NumberFormatException, which is
						// caught below; mContentList then stays null and no download is requested.
						String[] selectedTypes = extras.getString(EXTRA_SELECT_CONTENT_TYPE).split(",");
						if (selectedTypes.length > 0) {
							List<ContentListItem> itemList = new ArrayList<ContentListItem>();
							for (String type : selectedTypes) {
								ContentListItem item = new ContentListItem();
								item.nContentType = Integer.parseInt(type);
								itemList.add(item);
							}
							Collections.sort(itemList);
							mContentList = itemList.toArray(new ContentListItem[itemList.size()]);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (extras.containsKey("intent.extra.device.serialNum")) {
					mDeviceSerialNum = extras.getString("intent.extra.device.serialNum");
				}
				if (extras.containsKey(EXTRA_ESTIMATE_TIME)) {
					// Stored as minutes; initView shows it truncated to an int.
					mPreEstimateTime = extras.getInt(EXTRA_ESTIMATE_TIME);
				}
			}

		}

		// 建立 WakeLock
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The partial wake lock keeps the CPU running while the screen is off. It is released in
		// checkIfAllTasksFinished or onDestroy, whichever runs first; the later release throws
		// because the lock is no longer held, and that exception is caught.
		mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "iCloudTransfer");
		mWakeLock.acquire();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_CANCEL_DOWNLOAD_TASK);
		mReceiver = new Receiver();
		// Only senders that hold the named permission can deliver the cancel broadcast to this
		// receiver.
		registerReceiver(mReceiver, filter, "com.quanonix.idevicecloud.RECV_BROADCAST", null);
	}
	
    @Override
    protected void onResume() {
    	super.onResume();
        activityVisible = true;
    }
    
    @Override
    public void onPause() {
        super.onPause();
        activityVisible = false;
    }

	// called when the activity will be destroyed
	@Override
	public void onDestroy() {
		Logger.i(TAG, "onDestroy");
		// The teardown below undoes what onCreate and oniCloudServiceBinded set up: the receiver,
		// the wake lock, the callback, the notification, the reminder and the dialogs.
		unregisterReceiver(mReceiver);
		try{
			mWakeLock.release();
		}catch (Exception e){}
		if (miCloudService != null) {
			// Unregistering keeps service callbacks from reaching an activity that has been
			// destroyed.
			miCloudService.unregisterCallback(this);
		}
		removeNotification();
		hideWaitDialog();
		// Without this call the self-rescheduling reminder would keep running against a destroyed
		// activity.
		timeReminder.removeCallbacks(runTimeReminder);

		if (mCancelConfirmDialog != null) {
			mCancelConfirmDialog.dismiss();
		}

		if (mMobileNetworkAlertDialog != null) {
			mMobileNetworkAlertDialog.dismiss();
		}

		if (mNoNetworkDialog != null) {
			mNoNetworkDialog.dismiss();
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// A finished or empty list exits the app; otherwise Back asks the user to confirm
			// cancellation instead of leaving in the middle of a transfer.
			if (ifAllTasksFinished()) {
				ExitApplication(m_this);
			} else {
				showCancelConfirmDialog();
			}
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	protected void oniCloudServiceBinded() {
		Logger.i(TAG, "oniCloudServiceBinded bExecutenCreateIntentAction:" + bExecutenCreateIntentAction + ", mAction:" + mAction);
		if (miCloudService != null) {
			// Registration comes first so no progress event is missed while the view is being
			// built.
			miCloudService.registerCallback(this);
		}
		// initView needs miCloudService, which is why it runs here rather than in onCreate.
		initView();
		/*startTransfer*/
		if (bExecutenCreateIntentAction && Utility.stringEquals(mAction, ACTION_DOWNLOAD_SELECT_CONTENT)) {
			// Set true as soon as the request starts; checkIfAllTasksFinished settles the final
			// value.
			isTransferFinished = true;
			int networkType = Utility.get_network_type(m_this);
			// On mobile data without earlier consent, the service is paused and the user is asked
			// before the downloads are requested, so they wait until the user accepts or cancels.
			if (networkType == ConnectivityManager.TYPE_MOBILE && !iCloudService.mbUserHasConfirm3GAllow) {
				miCloudService.pauseDownloadTask();
				showMobileNetworkAlertDialog();
			}
			// Start to download
			if (mContentList != null && mContentList.length > 0) {
				// One download request per selected type, in the order given by the sort in
				// onCreate.
				for (ContentListItem item : mContentList) {
					miCloudService.download(mDeviceSerialNum, item.nContentType);
				}
			}
			BIDataCollector.userStartImport(miCloudService, mContentList);
		}
		// Posts the ongoing notification, with its text chosen from the current service and
		// network state.
		setNotification(true);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Inflates the layout again for the new configuration; initView then reattaches the
		// existing adapter and reapplies the saved button states.
		setMyContentView();
		initView();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		Logger.d(TAG, "onSaveInstanceState");
		savedInstanceState.putString("mDeviceSerialNum", mDeviceSerialNum);
		savedInstanceState.putString("mEstimatedTime", mEstimatedTime);
		try {
			// Arrays.asList throws on a null list; swallowing the exception simply leaves the key
			// out of the bundle.
			savedInstanceState.putParcelableArrayList("mContentList", new ArrayList<ContentListItem>(Arrays.asList(mContentList)));
		} catch (Exception e) {
		}
		savedInstanceState.putInt("mButtonSettingVisibility", mButtonSettingVisibility);
		savedInstanceState.putBoolean("mTransferPaused", mTransferPaused);
		savedInstanceState.putBoolean("bShowWaitDiag", bShowWaitDiag);
		savedInstanceState.putDouble("mPreEstimateTime", mPreEstimateTime);
		savedInstanceState.putBoolean("bStopUpdateProgressBar", bStopUpdateProgressBar);
		savedInstanceState.putBoolean("isTransferFinished", isTransferFinished);
		// The flag reflects whether the dialog is on screen right now, so initView can reopen it
		// after recreation.
		if (mCancelConfirmDialog != null && mCancelConfirmDialog.isShowing()) {
			savedInstanceState.putBoolean("bShowCancelConfirmDiag", true);
		} else {
			savedInstanceState.putBoolean("bShowCancelConfirmDiag", false);
		}
		super.onSaveInstanceState(savedInstanceState);
	}

	private void setMyContentView() {
		// In oobe mode a setup-wizard layout with its own navigation bar is used, and its Next and
		// Back buttons take the place of the footer buttons used in the other layout.
		if (mLaunchMode.equalsIgnoreCase("oobe")) {
			setContentView(R.layout.transfer_content_list_setup_wizard);
			SystemBarHelper.hideSystemBars(getWindow());
			mSetupWizardLayout = (SetupWizardLayout) findViewById(R.id.activity_transfer_content_list_setup_wizard);
			mSetupWizardLayout.setHeaderText(getString(R.string.restoringContent));
		} else {
			setContentView(R.layout.transfer_content_list);
		}
	}

	private void initView() {
		if (miCloudService != null) {
        	// With no devices known to the service the transfer cannot continue, so the app exits
        	// and shows a toast.
        	if (miCloudService.getAllDeviceList().size() == 0) {
				ClearActivity.ExitApplicationAndShowToast(m_this);
			} else {
				if (mSetupWizardLayout != null) {
					buttonNavNext = mSetupWizardLayout.getNavigationBar().getNextButton();
					buttonNavNext.setVisibility(View.INVISIBLE);
					mSetupWizardLayout.getNavigationBar().getMoreButton().setVisibility(View.INVISIBLE);
					mSetupWizardLayout.getNavigationBar().setNavigationBarListener(new NavigationBar.NavigationBarListener() {

						@Override
						public void onNavigateNext() {
							// Next serves two roles, chosen by its current label: Done exits the
							// app and Settings opens the Wi-Fi settings screen.
							if (buttonNavNext.getText().equals(getString(R.string.done))) {
								ExitApplication(m_this);
							} else if (buttonNavNext.getText().equals(getString(R.string.settings))) {
								Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
							}
						}

						@Override
						public void onNavigateBack() {
							showCancelConfirmDialog();
						}
					});

					buttonNavBack = mSetupWizardLayout.getNavigationBar().getBackButton();
					// Back is relabeled Cancel and opens the same confirmation that the footer
					// Cancel button uses.
					buttonNavBack.setText(getString(R.string.cancel));
				}

				contentListView = (HtcListView) findViewById(R.id.listView_transfer_content);
				separator = (HtcListItemSeparator) findViewById(R.id.sep_estimatetime);
				// The estimate text is built only when none was restored; for example 12.7 minutes
				// is shown as 12.
				if (TextUtils.isEmpty(mEstimatedTime)) {
					String s = getString(R.string.estimateTime);
					mEstimatedTime = String.format(s, (int) mPreEstimateTime);
				}
				separator.setText(0, mEstimatedTime);
				if (!mbtimeReminderStarted && !ifAllTasksFinished()) {
					mbtimeReminderStarted = timeReminder.postDelayed(runTimeReminder, nTimeReminder);
				}
				if (mContentList != null && mContentList.length > 0) {
					// The adapter is created once and reused across configuration changes, so it
					// stays bound to the same item array that doUpdateUI changes.
					if (mListAdapter == null) {
						mListAdapter = new TransferContentListAdapter(this, R.layout.transfer_content_list_item, mContentList);
					}
					contentListView.setAdapter(mListAdapter);
				}
				mButtonSetting = (HtcFooterButton) findViewById(R.id.button_setting);
				if (mButtonSetting != null) {
					mButtonSetting.setVisibility(mButtonSettingVisibility);
					mButtonSetting.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						}
					});
				}
				// A restored visible Settings state also relabels Next as Settings in the wizard
				// layout.
				if (mButtonSettingVisibility == View.VISIBLE) {
					if (buttonNavNext != null) {
						buttonNavNext.setVisibility(View.VISIBLE);
						buttonNavNext.setText(getString(R.string.settings));
					}
				} else {
					if (buttonNavNext != null) {
						buttonNavNext.setVisibility(View.INVISIBLE);
					}
				}

				button_done_cancel = (HtcFooterButton) findViewById(R.id.button_done_cancel);
				// Rebuilding the view after the transfer ended must restore the Done state that
				// checkIfAllTasksFinished set earlier.
				if (ifAllTasksFinished()) {
					mButtonSettingVisibility = View.GONE;
					if (mButtonSetting != null) {
						mButtonSetting.setVisibility(View.GONE);
					}
					if (button_done_cancel != null) {
						button_done_cancel.setText(getString(R.string.done));
					}
					if (buttonNavNext != null) {
						buttonNavNext.setVisibility(View.VISIBLE);
						buttonNavNext.setText(getString(R.string.done));
					}
					if (buttonNavBack != null) {
						buttonNavBack.setVisibility(View.INVISIBLE);
					}
				} else {
					if (button_done_cancel != null) {
						button_done_cancel.setText(getString(R.string.cancel));
					}
					if (buttonNavBack != null) {
						buttonNavBack.setVisibility(View.VISIBLE);
					}
				}
				if (button_done_cancel != null) {
					button_done_cancel.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (ifAllTasksFinished()) {
								ExitApplication(m_this);
							} else {
								showCancelConfirmDialog();
							}
						}
					});
				}

				int networkType = Utility.get_network_type(m_this);
				// Reopens the consent dialog after recreation if the transfer is still paused on
				// mobile data.
				if (mTransferPaused && networkType == ConnectivityManager.TYPE_MOBILE && !iCloudService.mbUserHasConfirm3GAllow) {
					showMobileNetworkAlertDialog();
				}
				if (bShowCancelConfirmDiag) {
					showCancelConfirmDialog();
				}
				if (bShowWaitDiag) {
					showWaitDialog();
				}
			}
		}
	}

	/**
	 * True when any item failed during download; a null list throws, the exception is caught and
	 * the result is false.
	 */
	private boolean ifSomeoneDownloadFailed() {
		try {
			for (ContentListItem item : mContentList) {
				if (item.nStatus == ContentListItem.STATUS_DOWNLOAD_FAIL) {
					return true;
				}
			}
		} catch (Exception e) {
		}
		return false;
	}
	/**
	 * True when any item was canceled during either download or writing; a null list gives false.
	 */
	private boolean ifSomeoneCanceled() {
		try {
			for (ContentListItem item : mContentList) {
				if (item.nStatus == ContentListItem.STATUS_DOWNLOADING_CANCELED
						|| item.nStatus == ContentListItem.STATUS_WRITING_DEVICE_CANCELED) {
					return true;
				}
			}
		} catch (Exception e) {
		}
		return false;
	}
	/**
	 * A null mContentList throws inside the loop and is caught, so it counts as all finished, the
	 * same as an empty list. Any status other than the final ones, such as downloading or writing,
	 * means work remains.
	 */
	private boolean ifAllTasksFinished() {
		try {
			for (ContentListItem item : mContentList) {
				// the final states: imported, failed or canceled
				if (item.nStatus != ContentListItem.STATUS_FINISHED_SUCCESS
						&& item.nStatus != ContentListItem.STATUS_FINISHED_FAIL
						&& item.nStatus != ContentListItem.STATUS_DOWNLOADING_CANCELED
						&& item.nStatus != ContentListItem.STATUS_WRITING_DEVICE_CANCELED 
						&& item.nStatus != ContentListItem.STATUS_DOWNLOAD_FAIL) {
					return false;
				}
			}
		} catch (Exception e) {
		}
		return true;
	}


	/**
	 * Runs after each final-state event. It always refreshes the notification, then either
	 * switches every control, dialog and timer to the finished state and logs a timing summary,
	 * or, while work remains, keeps the Cancel labels.
	 */
	private void checkIfAllTasksFinished() {
		setNotification(true);
		if (ifAllTasksFinished()) {
			try {
				mWakeLock.release();
			}catch (Exception e){}
			// Canceled items leave the transfer marked as not finished, while failures still count
			// as finished.
			if(ifSomeoneCanceled()){
				isTransferFinished = false;
			}else{
				isTransferFinished = true;
			}
			// Stops the reminder and shows a zero estimate, so the last periodic estimate does not
			// linger on screen.
			timeReminder.removeCallbacks(runTimeReminder);
			mPreEstimateTime = 0.0;
			mEstimatedTime = String.format(getString(R.string.estimateTime), 0);
			separator.setText(0, mEstimatedTime);
			mButtonSettingVisibility = View.GONE;
			if (mButtonSetting != null) {
				mButtonSetting.setVisibility(View.GONE);
			}
			if (button_done_cancel != null) {
				button_done_cancel.setText(getString(R.string.done));
			}
			if (buttonNavNext != null) {
				buttonNavNext.setVisibility(View.VISIBLE);
				buttonNavNext.setText(getString(R.string.done));
			}
			if (buttonNavBack != null) {
				buttonNavBack.setVisibility(View.INVISIBLE);
			}
			// Any wait, cancel or network dialog no longer applies once every item is final.
			hideWaitDialog();

			if (mCancelConfirmDialog != null) {
				mCancelConfirmDialog.dismiss();
			}

			if (mMobileNetworkAlertDialog != null) {
				mMobileNetworkAlertDialog.dismiss();
			}

			if (mNoNetworkDialog != null) {
				mNoNetworkDialog.dismiss();
			}

			Time endTime = new Time(Time.getCurrentTimezone());
			endTime.setToNow();

			String message = "";
			message += "Autorun content Type:" + miCloudService.autoRunningContent + "\n";
			// Time.month is zero-based, so the logged month is one less than the calendar month.
			message += "Start Time:" + miCloudService.mStartTime.year + "/" + miCloudService.mStartTime.month + "/"
					+ miCloudService.mStartTime.monthDay + "/" + miCloudService.mStartTime.hour + ":"
					+ miCloudService.mStartTime.minute + ":" + miCloudService.mStartTime.second + "\n";
			message += "End   Time:" + endTime.year + "/" + endTime.month + "/" + endTime.monthDay + "/" + endTime.hour
					+ ":" + endTime.minute + ":" + endTime.second + "\n";
			if (miCloudService.mLoginTime > 0) {
				message += "Login Time:" + miCloudService.mLoginTime + " second" + "\n";
			}
			if (miCloudService.mSelectDeviceTime > 0) {
				message += "Select Device Time:" + miCloudService.mSelectDeviceTime + " second" + "\n";
			}
			if (mStartTransferTime > 0) {
				message += "Transfer Time:" + (System.currentTimeMillis() - mStartTransferTime) / 1000 + " second"
						+ "\n";
			}
			// Both figures must be positive so the division cannot hit zero; for example 2048000 /
			// 1024 / 100 logs 20.
			if (miCloudService.mTotalDownloadSize > 0 && miCloudService.mTotalownloadTime > 0) {
				message += "Avg download speed:" + miCloudService.mTotalDownloadSize / 1024
						/ miCloudService.mTotalownloadTime + " KB/S" + "\n";
			}
			Logger.i(TAG, "AllTasksFinished : " + message);
			Logger.logtoFile(TAG, "AllTasksFinished : " + message);

			transferTimeDuration = (System.currentTimeMillis() - mStartTransferTime) / 1000;

	        // In auto-run mode, LoginActivity is launched for the next automated run unless the
	        // last content type was 6; for 6 the auto-run flag and the stored auto-run account
	        // fields are cleared instead.
	        if (iCloudService.isAUTO_RUN()) {
	        	try {
	        		// Start the autorunning(sanity check) only when the autorunning(sanity check) is ON and the last content is not backup 
	        		if (miCloudService.autoRunningContent != 6){
				        Intent intent = new Intent(m_this, LoginActivity.class);
						intent.putExtra("AUTO", true);
			        	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
	        		}else{
	        			// Reset the Auto Flag, if backup is the latest content;
	        			iCloudService.setAUTO_RUN(false);
	    				miCloudService.autoRunningAppleID = "";
	    				miCloudService.autoRunningPW = "";
	    				miCloudService.autoRunningContent = -1;  	        			
	        		}
		        }catch (Exception e) {
					e.printStackTrace();
				}
	        }
		} else {
			// Not everything is final yet, so the controls keep offering cancellation.
			if (button_done_cancel != null) {
				button_done_cancel.setText(getString(R.string.cancel));
			}
			if (buttonNavBack != null) {
				buttonNavBack.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Every 30 seconds this estimates the seconds left for each item that moved since the previous
	 * run, takes the largest value, converts it to minutes, limits how far it can move from the
	 * last estimate, and shows it.
	 */
	Runnable runTimeReminder = new Runnable() {

		@Override
		public void run() {
			List<Double> secondsLeft = new ArrayList<Double>();
			double value = 0.0;
			// The reminder is scheduled only when ifAllTasksFinished is false, which requires a
			// non-null list.
			for (ContentListItem item : mContentList) {
				if (item.nStatus == ContentListItem.STATUS_DOWNLOADING) {
					iCloudService.DownloadStatus ds = miCloudService.downloadStatus.get(item.nContentType);
					long nRemindSize = ds.nRemindSize;
					long nTransferredSize = ds.nTransferredFileSize;
					// nRemindSize held the byte count at the previous run; it is replaced now so
					// the next run measures the next 30-second window.
					ds.nRemindSize = nTransferredSize;
					long nTotalSize = ds.nTotaliCloudFileSize;
					// An item with no progress in the window is skipped rather than given an
					// infinite estimate.
					if (nTransferredSize > nRemindSize) {
						long remainingSize = nTotalSize - nTransferredSize;
						long windowSize = nTransferredSize - nRemindSize;
						try {
							// Remaining bytes divided by bytes per second over the last window.
							value = remainingSize / (windowSize / nTimeReminder * 1000);
						} catch (Exception e) {
						}
					} else {
						continue;
					}
				} else if (item.nStatus == ContentListItem.STATUS_WRITING_DEVICE) {
					iCloudService.DownloadStatus ds = miCloudService.downloadStatus.get(item.nContentType);
					int nRemindCount = ds.nRemindCount;
					int nTransferredCount = ds.nTransferredRecordCount;
					// Writing is measured in records rather than bytes, using the same window
					// method as the download branch.
					ds.nRemindCount = nTransferredCount;
					int nTotalCount = ds.nTotalRecordCount;
					Logger.d(TAG, String.format("remindCount=%d, transferredCount=%d, totalCount=%d", nRemindCount, nTransferredCount, nTotalCount));
					if (nTransferredCount > nRemindCount) {
						double remainingCount = nTotalCount - nTransferredCount;
						double windowCount = nTransferredCount - nRemindCount;
						try {
							// For example, 1000 records in total, 400 written now and 100 at the
							// previous run gives a window of 300 records in 30 s, which is 10 per
							// second, so the 600 left take 60 seconds.
							value = remainingCount / (windowCount / nTimeReminder * 1000);
						} catch (Exception e) {
						}
						if (value == Double.NEGATIVE_INFINITY || value == Double.POSITIVE_INFINITY) {
							continue;
						}
						Logger.d(TAG, String.format("value = %f", value));
					} else {
						continue;
					}
				} else {
					continue;
				}
				// Only items that produced a value in this run are added here.
				secondsLeft.add(value);
			}
			// The 60-second entry acts as a floor and keeps Collections.max from being called on
			// an empty list when no item moved.
			secondsLeft.add(60.0);			
			Double biggest = Collections.max(secondsLeft);
			// Converts seconds to minutes.
			biggest = biggest / 60.0;
			Logger.d(TAG, String.format("biggest = %f", biggest));
			// keep the estimate within 5% of the previous one
			if (!(mPreEstimateTime == 1.0))
				biggest = Math.max(Math.min(biggest, mPreEstimateTime * 1.05), mPreEstimateTime * 0.95);
			// The clamp above limits each change to 5%: with a previous value of 10, a raw value
			// of 20 becomes 10.5 and a raw value of 4 becomes 9.5, and the clamp is skipped when
			// the previous value is exactly 1.0. While work remains, the shown estimate never
			// drops below 1 minute.
			if (!ifAllTasksFinished() && biggest.intValue() < 1) {
				biggest = 1.0;
			}
			// Saved as the base for the next clamp and written to the saved state.
			mPreEstimateTime = biggest;
			String s = getString(R.string.estimateTime);
			mEstimatedTime = String.format(s, biggest.intValue());
			separator.setText(0, mEstimatedTime);

			// The runnable reschedules itself every time. Only removeCallbacks in
			// checkIfAllTasksFinished or onDestroy stops it.
			timeReminder.postDelayed(this, nTimeReminder);
		}
	};

	/**
	 * Replaces any open confirm dialog. OK stops further progress updates, queues the wait dialog
	 * through MSG_EVENT_CANCEL_ALL_TASK and asks the service to cancel every task; items turn
	 * canceled when onTaskCanceled arrives for them.
	 */
	private void showCancelConfirmDialog() {
		if (mCancelConfirmDialog != null) {
			mCancelConfirmDialog.dismiss();
		}
		mCancelConfirmDialog = new HtcAlertDialog.Builder(m_this).setTitle(getString(R.string.cancelTransferringJob))
				.setMessage(getString(R.string.cancelConfirm))
				.setNegativeButton(m_this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					// Cancel only closes the dialog and the transfer keeps running.
					public void onClick(DialogInterface dialog, int which) {
					}
				}).setPositiveButton(m_this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						bStopUpdateProgressBar = true;
						notifyUpdateUI(prepareMessage(MSG_EVENT_CANCEL_ALL_TASK));
						miCloudService.cancelAllTasks();
					}
				}).show();
	}

	/**
	 * Marks the transfer paused before the dialog opens. OK stores consent in iCloudService's
	 * static flag, so later checks skip this prompt, and resumes the downloads; Cancel or the Back
	 * key cancels every task.
	 */
	private void showMobileNetworkAlertDialog() {
		mTransferPaused = true;
		if (mMobileNetworkAlertDialog != null) {
			mMobileNetworkAlertDialog.dismiss();
		}
		mMobileNetworkAlertDialog = new HtcAlertDialog.Builder(m_this).setTitle(getString(R.string.noWiFi_Title))
				.setMessage(getString(R.string.no_wifi_warning)).setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						boolean flag = false;
						// Back counts as declining mobile data, and returning true keeps the
						// dialog from handling the key any further.
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							mTransferPaused = false;
							notifyUpdateUI(prepareMessage(MSG_EVENT_CANCEL_ALL_TASK));
							miCloudService.cancelAllTasks();
							flag = true;
						}
						return flag;
					}
				}).setNegativeButton(m_this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mTransferPaused = false;
						notifyUpdateUI(prepareMessage(MSG_EVENT_CANCEL_ALL_TASK));
						miCloudService.cancelAllTasks();
					}
				}).setPositiveButton(m_this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Consent is stored before resuming, so a network event arriving right
						// after does not pause the downloads again.
						iCloudService.mbUserHasConfirm3GAllow = true;
						miCloudService.resumeDownloadTask();
						mTransferPaused = false;
						setNotification(true);
					}
				}).show();
	}

	/**
	 * Tells the user the network is gone. Cancel stops every task, Settings opens Wi-Fi settings
	 * and leaves the tasks running, and on any dismissal the Settings buttons reappear if the
	 * network is still missing while downloads run.
	 */
	private void showNoNetworkDialog() {

		if (mNoNetworkDialog != null) {
			mNoNetworkDialog.dismiss();
		}
		mNoNetworkDialog = new HtcAlertDialog.Builder(m_this).setTitle(getString(R.string.importErrorTitle))
				.setMessage(getString(R.string.checkNetworkToResume))
				.setNegativeButton(m_this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						notifyUpdateUI(prepareMessage(MSG_EVENT_CANCEL_ALL_TASK));
						miCloudService.cancelAllTasks();
					}
				}).setPositiveButton(m_this.getResources().getString(R.string.settings), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				}).setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						if (networkStatus == PhoneStatus.NETWORK_STATE_NOT_AVAILABLE && miCloudService.isDownloadTasksRunning()) {
							mButtonSettingVisibility = View.VISIBLE;
							if (mButtonSetting != null) {
								mButtonSetting.setVisibility(mButtonSettingVisibility);
							}
							if (buttonNavNext != null) {
								buttonNavNext.setVisibility(mButtonSettingVisibility);
								buttonNavNext.setText(getString(R.string.settings));
							}
						}
					}
				}).show();

		// While the dialog is up the footer Settings button is hidden, and the dismiss listener
		// decides whether it comes back.
		mButtonSettingVisibility = View.GONE;
		if (mButtonSetting != null) {
			mButtonSetting.setVisibility(mButtonSettingVisibility);
		}

	}

	private void showWaitDialog() {
		// The flag is saved so the dialog reappears after recreation; the dialog cannot be
		// canceled, so it stays until hideWaitDialog runs on completion or in onDestroy.
		bShowWaitDiag = true;
		if (m_waitDiag != null)
			m_waitDiag.dismiss();

		m_waitDiag = new HtcProgressDialog(m_this);
		m_waitDiag.setCancelable(false);
		m_waitDiag.setMessage(m_this.getString(R.string.canceling));
		m_waitDiag.show();
	}

	private void hideWaitDialog() {
		bShowWaitDiag = false;
		if (m_waitDiag != null) {
			m_waitDiag.dismiss();
		}
	}

	/**
	 * Applies one service event to the item whose nContentType matches the bundle's contentType,
	 * refreshes the list, and for final-state events calls checkIfAllTasksFinished. A type with no
	 * matching item changes no item.
	 */
	@Override
	protected void doUpdateUI(Message msg) {
		Logger.d(TAG, "doUpdateUI :" + msg.what);
		switch (msg.what) {
		case MSG_EVENT_ON_CONTENT_DOWNLOAD_START: {
			Bundle bund = (Bundle) msg.obj;
			int contentType = bund.getInt("contentType");
			for (ContentListItem item : mContentList) {
				if (item.nContentType == contentType) {
					item.nStatus = ContentListItem.STATUS_DOWNLOADING;
					// Sizes come from the service's status for this type, so a download that picks
					// up partway shows the bytes it already has.
					iCloudService.DownloadStatus status = miCloudService.getDownloadStatus(contentType);
					if (status != null) {
						item.nTotalFileSize = status.nTotaliCloudFileSize;
						item.nTransferredFileSize = status.nTransferredFileSize;
					}
					if (mListAdapter != null) {
						mListAdapter.notifyDataSetChanged();
					}
					break;
				}
			}
		}
			break;
		// Progress is read from the service's status rather than from the message, which carries
		// only the type.
		case MSG_EVENT_ON_CONTENT_DOWNLOAD_PROGRESS:
			Bundle bund = (Bundle) msg.obj;
			int contentType = bund.getInt("contentType");
			iCloudService.DownloadStatus status = miCloudService.getDownloadStatus(contentType);
			if (status != null) {
				for (ContentListItem item : mContentList) {
					if (item.nContentType == contentType) {
						item.nTotalPercentage = status.nContentDownloadProgress;
						item.nTransferredFileSize = status.nTransferredFileSize;
						if (mListAdapter != null) {
							mListAdapter.notifyDataSetChanged();
						}
						break;
					}
				}
			}
			break;
		// A download result: failure is final for any type, while success finishes only the listed
		// types.
		case MSG_EVENT_ON_CONTENT_DOWNLOADED: {
			bund = (Bundle) msg.obj;
			Boolean result = bund.getBoolean("result");
			String serialNum = bund.getString("serialNum");
			int errorCode = bund.getInt("errorCode");
			contentType = bund.getInt("contentType");
			for (ContentListItem item : mContentList) {
				if (item.nContentType == contentType) {
					if (!result) {
						// A failed download counts as a final state.
						item.nStatus = ContentListItem.STATUS_DOWNLOAD_FAIL;
					} else {
						// Only these content types become done when their download succeeds.
						// The others stay at their current status until the write events move them
						// to writing and then to done or failed.
						if (contentType == 5 
								|| contentType == 6 
								|| contentType == 9
								|| contentType == 11 
								|| contentType == 12 
								|| contentType == 13) {
							item.nStatus = ContentListItem.STATUS_FINISHED_SUCCESS;
						} 
						// The download bar is full either way; a later write start resets it to 0
						// for the writing phase.
						item.nTotalPercentage = 100;
					}
					if (mListAdapter != null) {
						mListAdapter.notifyDataSetChanged();
					}
					break;
				}
			}
			// Called even when no item matched, so the notification still refreshes.
			checkIfAllTasksFinished();
			
			// Once no download is running, the network dialogs and the Settings button no longer
			// apply.
			if (!miCloudService.isDownloadTasksRunning()){
				if(mNoNetworkDialog != null){
					mNoNetworkDialog.dismiss();
				}
				if(mMobileNetworkAlertDialog != null){
					mMobileNetworkAlertDialog.dismiss();
				}
	
				mButtonSettingVisibility = View.GONE;
				if(mButtonSetting != null){
					mButtonSetting.setVisibility(mButtonSettingVisibility);		
				}
			}
		}
			break;
			
		// A cancel is final and is recorded according to the phase the item was in when it
		// arrived.
		case MSG_EVENT_ON_TASK_CANCELED:
			bund = (Bundle) msg.obj;
			contentType = bund.getInt("contentType");
			for (ContentListItem item : mContentList) {
				if (item.nContentType == contentType) {
					// A cancel that arrives while writing is recorded as a write cancel, and any
					// other cancel as a download cancel. Both count as canceled.
					if(item.nStatus == ContentListItem.STATUS_WRITING_DEVICE){
						item.nStatus = ContentListItem.STATUS_WRITING_DEVICE_CANCELED;
					}else{
						item.nStatus = ContentListItem.STATUS_DOWNLOADING_CANCELED;
					}
					if (mListAdapter != null) {
						mListAdapter.notifyDataSetChanged();
					}
					break;
				}
			}
			checkIfAllTasksFinished();
			break;
			
        // Record count doubles as the content length, and the bar restarts at 0 for the writing
        // phase.
        case MSG_EVENT_WRITE_CONTENT_START:
            bund = (Bundle)msg.obj;
			int recordCount = bund.getInt("recordCount");
			contentType = bund.getInt("contentType");
			for (ContentListItem item : mContentList) {
				if (item.nContentType == contentType) {
					item.nContentLength = recordCount;
					item.nTotalRecordCount = recordCount;
					// While writing, the reminder estimates by records instead of bytes.
					item.nStatus = ContentListItem.STATUS_WRITING_DEVICE;
					item.nTotalPercentage = 0;
					if (mListAdapter != null) {
						mListAdapter.notifyDataSetChanged();
					}
					break;
				}
			}
			break;
			
        // Write progress carries both a percentage for the bar and a processed record count.
        case MSG_EVENT_WRITE_CONTENT_PROGRESS:
			bund = (Bundle) msg.obj;
			int progress = bund.getInt("progress");
			contentType = bund.getInt("contentType");
			int processedCount = bund.getInt("processedCount");
			for (ContentListItem item : mContentList) {
				if (item.nContentType == contentType) {
					item.nTotalPercentage = progress;
					item.nProcessedRecordCount = processedCount;
					if (mListAdapter != null) {
						mListAdapter.notifyDataSetChanged();
					}
					break;
				}
			}
			break;
			
		// A write result is final: success fills the bar, failure keeps the last percentage.
		case MSG_EVENT_WRITE_CONTENT_FINISH:
			bund = (Bundle) msg.obj;
			contentType = bund.getInt("contentType");
			Boolean result = bund.getBoolean("result");
			for (ContentListItem item : mContentList) {
				if (item.nContentType == contentType) {
					if (result) {
						item.nStatus = ContentListItem.STATUS_FINISHED_SUCCESS;
						item.nTotalPercentage = 100;
					} else {
						item.nStatus = ContentListItem.STATUS_FINISHED_FAIL;
					}
					if (mListAdapter != null) {
						mListAdapter.notifyDataSetChanged();
					}
					break;
				}
			}
			checkIfAllTasksFinished();
			
			break;
			
        // The wait dialog appears only while work remains; if every item is already final, nothing
        // is shown.
        case MSG_EVENT_CANCEL_ALL_TASK: {
			if (!ifAllTasksFinished()) {
				showWaitDialog();
			}
        }
			break;
			
        // Network changes are compared with the last seen state so repeated events of the same
        // kind are handled once.
        case MSG_EVENT_ON_NETWORK_CHANGE: {
			bund = (Bundle) msg.obj;
			int newNetworkStatus = bund.getInt("networkStatus");
			Logger.i(TAG, "MSG_EVENT_ON_NETWORK_CHANGE from " + newNetworkStatus + " to " + networkStatus);
			if (newNetworkStatus != networkStatus) { // avoid calling several time
				networkStatus = newNetworkStatus;
				// No network takes the no-connection path. The dialog is shown only while the
				// activity is visible, and otherwise only the Settings buttons appear.
				if (networkStatus == PhoneStatus.NETWORK_STATE_NOT_AVAILABLE) {
					if (mMobileNetworkAlertDialog != null) {
						mMobileNetworkAlertDialog.dismiss();
					}
					if (miCloudService.isDownloadTasksRunning()) {
						if (activityVisible){
							showNoNetworkDialog();
						}else{
							mButtonSettingVisibility = View.VISIBLE;
							if (mButtonSetting != null) {
								mButtonSetting.setVisibility(mButtonSettingVisibility);
							}
							if (buttonNavNext != null) {
								buttonNavNext.setVisibility(mButtonSettingVisibility);
								buttonNavNext.setText(getString(R.string.settings));
							}	
						}
					}
				} else {
					// Mobile data only, with running downloads and no consent, pauses the service
					// and asks the user. Any other network resumes it.
					if (PhoneStatus.NETWORK_ONLY_MOBILE_NETWORK == networkStatus && miCloudService.isDownloadTasksRunning() && !iCloudService.mbUserHasConfirm3GAllow) {
						miCloudService.pauseDownloadTask();
						showMobileNetworkAlertDialog();
					} else {
						if(mMobileNetworkAlertDialog != null){
							mMobileNetworkAlertDialog.dismiss();
						}
						miCloudService.resumeDownloadTask();
						mTransferPaused = false;
						setNotification(true);
					}
					// Any usable network hides the Settings buttons, and Next returns to Done only
					// if every item is final.
					mButtonSettingVisibility = View.GONE;
					if (mButtonSetting != null) {
						mButtonSetting.setVisibility(mButtonSettingVisibility);
					}
					if(buttonNavNext != null){
						if(ifAllTasksFinished()){
							buttonNavNext.setVisibility(View.VISIBLE);
							buttonNavNext.setText(getString(R.string.done));
						}else{
							buttonNavNext.setVisibility(View.INVISIBLE);
						}
					}
					if(mNoNetworkDialog != null){
						mNoNetworkDialog.dismiss();
					}
				}
				// Refreshes the notification text for the new network state.
				setNotification(true);
			}
		}
			break;
		default:
			break;
		}
	}

	@Override
	public void onLogin(boolean result, String username, int errorCode) {
		// useless method in this class
	}

	@Override
	public void onSelectDevice(boolean result, String serialNum, int errorCode) {
		// useless method in this class
	}

	/**
	 * The callbacks below only copy their arguments into a Bundle under fixed keys that the
	 * matching doUpdateUI case reads back, and pass the Message on through notifyUpdateUI.
	 */
	@Override
	public void onContentDownloaded(final boolean result, final String serialNum, final int nContentType,final int errorCode) {
		Logger.i(TAG, "onContentDownloaded :" + result + ", serialNum :" + serialNum + ", nContentType :" + nContentType + ",errorCode :"
				+ errorCode);
		Message pkg = prepareMessage(MSG_EVENT_ON_CONTENT_DOWNLOADED);
		Bundle bund = new Bundle();
		bund.putBoolean("result", result);
		bund.putString("serialNum", serialNum);
		bund.putInt("contentType", nContentType);
		bund.putInt("errorCode", errorCode);
		pkg.obj = bund;
		notifyUpdateUI(pkg);
	}

	@Override
	public void onWriteContentStart(final int nContentType, final int recordCount) {
		Logger.i(TAG, "onWriteContentStart nContentType:" + nContentType + ", recordCount:" + recordCount);
		Message pkg = prepareMessage(MSG_EVENT_WRITE_CONTENT_START);
		Bundle bund = new Bundle();
		bund.putInt("contentType", nContentType);
		bund.putInt("recordCount", recordCount);
		pkg.obj = bund;
		notifyUpdateUI(pkg);
	}

	@Override
	public void onWriteContentProgress(final int nContentType, final int percent, final int processedCount) {
		Logger.i(TAG, "onWriteContentProgress nContentType:" + nContentType + ", percent:" + percent);
		// Dropped once cancellation is confirmed, so the bars stop moving while the tasks wind
		// down.
		if (!bStopUpdateProgressBar) {
			Message pkg = prepareMessage(MSG_EVENT_WRITE_CONTENT_PROGRESS);
			Bundle bund = new Bundle();
			bund.putInt("contentType", nContentType);
			bund.putInt("progress", percent);
			bund.putInt("processedCount", processedCount);
			pkg.obj = bund;
			notifyUpdateUI(pkg);
		}
	}

	@Override
	public void onWriteContentFinish(final boolean result, final int nContentType) {
		Logger.i(TAG, "onWriteContentFinish nContentType:" + nContentType + ", reuslt:" + result);
		Message pkg = prepareMessage(MSG_EVENT_WRITE_CONTENT_FINISH);
		Bundle bund = new Bundle();
		bund.putBoolean("result", result);
		bund.putInt("contentType", nContentType);
		pkg.obj = bund;
		notifyUpdateUI(pkg);
	}

	@Override
	public void onContentDownloadStart(int nContentType) {
		Logger.i(TAG, "onContentDownloadStart nContentType:" + nContentType);
		Message pkg = prepareMessage(MSG_EVENT_ON_CONTENT_DOWNLOAD_START);
		Bundle bund = new Bundle();
		bund.putInt("contentType", nContentType);
		pkg.obj = bund;
		notifyUpdateUI(pkg);
	}

	@Override
	public void onLoginProgress(int progress) {
	}

	@Override
	public void onSelectDeviceProgress(int progress) {
	}

	/**
	 * Every canceled type goes through here, whether it was canceled by the user or by the
	 * service.
	 */
	@Override
	public void onTaskCanceled(int nContentType) {
		Logger.i(TAG, "onTaskCanceled nContentType:" + nContentType);
		Message pkg = prepareMessage(MSG_EVENT_ON_TASK_CANCELED);
		Bundle bund = new Bundle();
		bund.putInt("contentType", nContentType);
		pkg.obj = bund;
		notifyUpdateUI(pkg);
		
	}

	@Override
	public void onContentDownloadProgress(final int nContentType) {
		// Same suppression as write progress after a confirmed cancel.
		if (!bStopUpdateProgressBar) {
			Message pkg = prepareMessage(MSG_EVENT_ON_CONTENT_DOWNLOAD_PROGRESS);
			Bundle bund = new Bundle();
			bund.putInt("contentType", nContentType);
			pkg.obj = bund;
			notifyUpdateUI(pkg);
		}
	}

    /**
     * Rebuilds and reposts the single ongoing notification with id 0, so each call replaces the
     * previous one. Text order: running and offline shows network unavailable with Cancel and
     * Settings actions; running and paused shows paused; running shows in progress; all final
     * shows re-login needed if offline with a failed download, else complete; otherwise in
     * progress. Every caller here passes true for showTicker.
     */
    private void setNotification(boolean showTicker) {
    	Intent resultIntent = new Intent(m_this, ResumeActivity.class);
    	resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	// Tapping the notification opens ResumeActivity, and FLAG_UPDATE_CURRENT reuses the same
    	// PendingIntent on each rebuild.
    	PendingIntent resultPendingIntent = PendingIntent.getActivity(m_this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    	NotificationCompat.Builder mBuilder;
        
    		mBuilder =  new NotificationCompat.Builder(m_this);
    		mBuilder.setSmallIcon(R.drawable.stat_notify_transfer_data).setContentTitle(getResources().getString(R.string.contentTransfer))
    				.setAutoCancel(false).setContentIntent(resultPendingIntent)
    				.setOngoing(true).setWhen(System.currentTimeMillis());
    		
    		if(miCloudService.isDownloadTasksRunning()){
				if(!Utility.is_network_connected(m_this)){
			        Intent cancelIntent = new Intent(m_this, ResumeActivity.class);
			        cancelIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        cancelIntent.setAction(ACTION_CANCEL_DOWNLOAD_TASK);
			        // Shares request code 0 with the content intent, but the action differs, so
			        // the two PendingIntents stay distinct.
			        PendingIntent cancelPendingIntent = PendingIntent.getActivity(m_this, 0, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);                     
			        Intent wifiIntent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
			        wifiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        PendingIntent wifiPendingIntent = PendingIntent.getActivity(m_this, 0, wifiIntent, 0);
			        
			        mBuilder.setContentText(m_this.getResources().getString(R.string.Network_unvailable_title))
			        		.addAction(R.drawable.ic_action_cancel,m_this.getResources().getString(R.string.cancel), cancelPendingIntent)
			        		.addAction(R.drawable.ic_action_settings,m_this.getResources().getString(R.string.settings), wifiPendingIntent);
			        if(showTicker)
			        	mBuilder.setTicker(m_this.getResources().getString(R.string.Network_unvailable_title));			
				}else if(mTransferPaused){
					mBuilder.setContentText(m_this.getResources().getString(R.string.transferinPaused));
				}else{
					mBuilder.setContentText(m_this.getResources().getString(R.string.transferinProgress));
				}
			}else if(ifAllTasksFinished()){
				if(!Utility.is_network_connected(m_this)  && ifSomeoneDownloadFailed()){
					mBuilder.setContentText(m_this.getResources().getString(R.string.reLoginRequired));
					if(showTicker)
						mBuilder.setTicker(m_this.getResources().getString(R.string.reLoginRequired));
				}else{
					mBuilder.setContentText(m_this.getResources().getString(R.string.complete));
					if(showTicker)
						mBuilder.setTicker(m_this.getResources().getString(R.string.complete));
				}
			}else{
				mBuilder.setContentText(m_this.getResources().getString(R.string.transferinProgress));
				if(showTicker)
					mBuilder.setTicker(m_this.getResources().getString(R.string.transferinProgress));
			}
    		mNotificationManager =
    	                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    			// Notification id 0 is also the id that removeNotification cancels.
    			mNotificationManager.notify(0, mBuilder.build());
    }

	private void removeNotification() {
		// Null until setNotification has run, in which case there is nothing to cancel.
		if(mNotificationManager != null){
			mNotificationManager.cancel(0);		
		}
	}
	
	/**
	 * Only forwards the status; doUpdateUI compares it with networkStatus and decides what to
	 * show.
	 */
	@Override
	public void onNetworkConnectionChanged(int networkStatus) {
		Logger.d(TAG, "onNetworkConnectionChanged :" + networkStatus);
		Message pkg = prepareMessage(MSG_EVENT_ON_NETWORK_CHANGE);
		Bundle bund = new Bundle();
		bund.putInt("networkStatus", networkStatus);
		pkg.obj = bund;
		notifyUpdateUI(pkg);
	}
	
	/**
	 * Handles the cancel broadcast the same way as confirming in the cancel dialog; it is
	 * registered in onCreate and unregistered in onDestroy.
	 */
	private final class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Utility.stringEquals(intent.getAction(), ACTION_CANCEL_DOWNLOAD_TASK)) {
				notifyUpdateUI(prepareMessage(MSG_EVENT_CANCEL_ALL_TASK));
				miCloudService.cancelAllTasks();
			}
		}
	}
}
