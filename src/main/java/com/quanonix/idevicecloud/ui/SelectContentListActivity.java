/*
 * Lets the user pick which content types of one cloud device to transfer, then checks battery,
 * network and storage before starting TransferContentListActivity with the chosen types. The
 * device serial number comes from the launching intent. Once the service is bound, initView builds
 * the item list from the device's download map and wires up the list and either the footer
 * transfer button or the setup-wizard bar. importButtonClicked runs the checks, picks internal or
 * removable storage and works out the estimate in minutes, then either calls doImport directly or
 * first asks through the mobile-data dialog. Selection, scroll position, estimate and which
 * dialogs were open are saved as simple values and restored when the screen is recreated.
 */
package com.quanonix.idevicecloud.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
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
import com.quanonix.idevicecloud.icloud.DeviceInfo;
import com.quanonix.idevicecloud.icloud.iCloud;
import com.quanonix.idevicecloud.phone.PhoneStatus;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.lib1.cc.widget.HtcFooterButton;
import com.htc.lib1.cc.widget.HtcListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class SelectContentListActivity extends BaseActivity implements iCloudServiceCallback,SelectContentListAdapterCallback 
{
	private static final String TAG = SelectContentListActivity.class.getSimpleName();
	/**
	 * Message code that onNetworkConnectionChanged posts and doUpdateUI handles.
	 */
	private final int MSG_EVENT_ON_NETWORK_CHANGE = 1;
		
	/**
	 * Intent extra key for the device serial number; doImport passes the serial on to the next
	 * screen under the same string.
	 */
	public static final String 	   EXTRA_DEVICE_SERIAL_NUM 				= "intent.extra.device.serialNum";
	HtcListView            		   contentListView;
	HtcFooterButton       		   buttonTransfer;
	/**
	 * Index of the first visible row, updated by the scroll listener so that initView can restore
	 * the scroll position after recreation or a configuration change.
	 */
	private int                    mfirstVisibleItem=0;
	private String                 mDeviceSerialNum; 
	private SelectContentListAdapter mListAdapter;
	private ContentListItem[] 	     mContentList;
	private List<ContentListItem>  mSelectedList;
	private HtcAlertDialog			     mConfirmDialog = null;
	private HtcAlertDialog			     mMOVTipDialog = null;
	/**
	 * Selected content types as a comma-separated string, for example "1,3". It is written in
	 * onSaveInstanceState and parsed in initView when the adapter is first built; empty means
	 * there is no saved selection, so the default types are picked.
	 */
	private String 				  mSelectedItem="";
	/**
	 * Restored from saved state; true means the mobile-data confirmation was open, so initView may
	 * reopen it.
	 */
	private Boolean 			  bShow3GConfirmDiag=false;
	/**
	 * Restored from saved state; true means the tip dialog was open, so initView reopens it.
	 */
	private Boolean			  bShowMOVTipDiag=false;
	/**
	 * Estimated transfer time in minutes, the largest per-item estimate from importButtonClicked,
	 * sent to the transfer screen as an extra.
	 */
	private int						mEstimateTime=1;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, true, null);
		m_this = this;
		// Restores the fields written by onSaveInstanceState. Views are not filled here; that
		// happens in initView once the service is bound.
		if(savedInstanceState != null)
		{
			mfirstVisibleItem = savedInstanceState.getInt("mfirstVisibleItem");
			mDeviceSerialNum = savedInstanceState.getString("mDeviceSerialNum");
			bShow3GConfirmDiag = savedInstanceState.getBoolean("bShow3GConfirmDiag");
			bShowMOVTipDiag = savedInstanceState.getBoolean("bShowMOVTipDiag");
			mSelectedItem = savedInstanceState.getString("mSelectedItem");
			mEstimateTime = savedInstanceState.getInt("mEstimateTime");
		}
		
		// Only inflates the layout. The list, adapter and listeners are attached later in initView
		// because they need the bound service.
		setMyContentView();

		Intent intent = getIntent();
		if(intent!=null)
		{
			Bundle extras = intent.getExtras();
			// Saved values are read first, so a serial number in the intent replaces the restored
			// one; if reading it throws, the previous value is kept.
			if(extras!=null && extras.containsKey(EXTRA_DEVICE_SERIAL_NUM))
			{
				try{
					mDeviceSerialNum = extras.getString(EXTRA_DEVICE_SERIAL_NUM);
				}catch(Exception e){}
			}
		}
	}
	
	/**
	 * Unregisters from the service and dismisses open dialogs so they are not left attached to a
	 * destroyed window.
	 */
	public void onDestroy() {
		if(miCloudService!=null)
			miCloudService.unregisterCallback(this);
		
		if(mConfirmDialog!=null)
			mConfirmDialog.dismiss();
		if(mMOVTipDialog!=null)
			mMOVTipDialog.dismiss();
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-inflates the layout for the new configuration and re-attaches the views. mContentList
		// and mListAdapter survive, so initView reuses them and the current selection is kept.
		setMyContentView();
		initView();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putString("mDeviceSerialNum", mDeviceSerialNum);
		savedInstanceState.putInt("mfirstVisibleItem", mfirstVisibleItem);
		savedInstanceState.putInt("mEstimateTime", mEstimateTime);
		// Turns the adapter's selection into a comma string; for example, types 2 and 5 selected
		// give "2,5". If the adapter was never created, the value restored earlier is saved again
		// unchanged.
		if(mListAdapter!=null){
			List<ContentListItem> list=mListAdapter.getSelectedContentList();
			if(list.size()>0){
				mSelectedItem = String.valueOf(list.get(0).nContentType);
				for(int i=1;i<list.size();i++){
					mSelectedItem = mSelectedItem + ","+String.valueOf(list.get(i).nContentType);
				}
			}else{
				mSelectedItem="";
			}
		}
		savedInstanceState.putString("mSelectedItem", mSelectedItem);
		
		// Only dialog visibility is saved; the dialogs themselves are rebuilt in initView from
		// these flags.
		if(mConfirmDialog!=null &&mConfirmDialog.isShowing()){
			savedInstanceState.putBoolean("bShow3GConfirmDiag", true);
		}else{
			savedInstanceState.putBoolean("bShow3GConfirmDiag", false);
		}
		
		if(mMOVTipDialog!=null &&mMOVTipDialog.isShowing()){
			savedInstanceState.putBoolean("bShowMOVTipDiag", true);
		}else{
			savedInstanceState.putBoolean("bShowMOVTipDiag", false);
		}
		
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	protected void oniCloudServiceBinded(){
		// Registers for service callbacks, then either leaves the app when the service knows no
		// devices or builds the list.
		if(miCloudService!=null)
			miCloudService.registerCallback(this);
		if(miCloudService.getAllDeviceList().size()==0)
			ClearActivity.ExitApplicationAndShowToast(m_this);
		else
			initView();
	}
	
	/**
	 * Handles messages posted through notifyUpdateUI. The network case reads the status under the
	 * same "networkStatus" key that onNetworkConnectionChanged stores.
	 */
	protected void doUpdateUI(Message pkg) {
		Logger.d(TAG, "doUpdateUI :"+pkg.what);
		switch(pkg.what){
		 case MSG_EVENT_ON_NETWORK_CHANGE:{
			Bundle bund = (Bundle)pkg.obj;
			int networkStatus = bund.getInt("networkStatus");			
			if(mConfirmDialog!=null && mConfirmDialog.isShowing()){
				// Only acts while the mobile-data confirmation is open. Wi-Fi dismisses it
				// and starts the import; no network only dismisses it; other values leave it
				// open.
				if(PhoneStatus.NETWORK_WIFI_NETWORK_AVAILABLE == networkStatus)
				{
					mConfirmDialog.dismiss();
					doImport();
				} else if(networkStatus==PhoneStatus.NETWORK_STATE_NOT_AVAILABLE){
					mConfirmDialog.dismiss();
				}
			}
			break;
		 }
		}
	}

	private void setMyContentView(){
		// The "oobe" launch mode uses the setup-wizard layout with hidden system bars and a
		// header, and initView then drives the transfer from its navigation bar. Any other mode
		// uses the plain layout with a footer transfer button.
		if(mLaunchMode.equalsIgnoreCase("oobe")){
			//OOBE
			setContentView(R.layout.select_content_list_setup_wizard);
			SystemBarHelper.hideSystemBars(getWindow());
			mSetupWizardLayout = (SetupWizardLayout)findViewById(R.id.activity_select_content_list_setup_wizard);
			mSetupWizardLayout.setHeaderText(getString(R.string.chooseContent));
		}else{
			setContentView(R.layout.select_content_list);
		}
	}
	private void doImport(){
		// mSelectedList must not be empty, because get(0) is read first. importButtonClicked
		// checks its size before calling this; a recreated screen reads the restored selection.
		mSelectedList = mListAdapter.getSelectedContentList();
		String extra="";
		// Builds the same comma form as onSaveInstanceState, for example "1,2,4", which the
		// transfer screen receives under extra.select.content.type.
		extra = String.valueOf(mSelectedList.get(0).nContentType);
		for(int i=1;i<mSelectedList.size();i++){
			extra = extra + ","+String.valueOf(mSelectedList.get(i).nContentType);
		}
		Intent intent = new Intent(m_this,TransferContentListActivity.class);
		intent.setAction("intent.action.download.select.content");
		intent.putExtra("intent.extra.device.serialNum",mDeviceSerialNum);
		intent.putExtra("extra.select.content.type",extra);
		intent.putExtra("intent.extra.estimate.time",mEstimateTime);
		startActivity(intent);
	}
	
	private void initView(){
		if(miCloudService!=null){	
			// Re-checks the device list because this also runs after a configuration change.
			if(miCloudService.getAllDeviceList().size()==0)
				ClearActivity.ExitApplicationAndShowToast(m_this);
			else{
		       // Set up only with the setup-wizard layout: the next button becomes the transfer
		       // action and back finishes this screen.
		       if(mSetupWizardLayout!=null){
		    	    mSetupWizardLayout.getNavigationBar().getNextButton().setText(getString(R.string.transfer));
		    	    mSetupWizardLayout.getNavigationBar().getMoreButton().setVisibility(View.INVISIBLE);
					mSetupWizardLayout.getNavigationBar().setNavigationBarListener(new NavigationBar.NavigationBarListener(){

						@Override
						public void onNavigateBack() {
							SelectContentListActivity.this.finish();
						}

						@Override
						public void onNavigateNext() {
							importButtonClicked();
						}});
				}
				
				contentListView = (HtcListView) findViewById(R.id.listView_All_Content);
		        
		        // Built once from the keys of the device's download map; later calls reuse the
		        // array, so a configuration change keeps the same items and order.
		        if(mContentList == null)
		        {
		            DeviceInfo deviceInfo = miCloudService.getDeviceInfo(mDeviceSerialNum);
		            if(deviceInfo!=null&&deviceInfo.downList.size()>0)
		            {
		                List<ContentListItem> itemList = new ArrayList<ContentListItem>();
		                for(Iterator<Integer> it = deviceInfo.downList.keySet().iterator();it.hasNext();)
		                {
		                    int nContentType = it.next();
		                    ContentListItem item = new ContentListItem();
		                    item.nContentType = nContentType;
		                    // For the sync device each item carries a record count, which the
		                    // adapter shows in parentheses; for other devices it carries a byte
		                    // size, shown formatted.
		                    if(Utility.stringEquals(deviceInfo.serialNum,"iCloud Sync Device"))
		                        item.nContentLength = deviceInfo.getContentLength(item.nContentType);
		                    else
		                        item.nTotalFileSize = deviceInfo.getContentFileSize(item.nContentType);
		                    itemList.add(item);
		                }
		                // Sorts with ContentListItem's natural ordering, which fixes the row order
		                // that position-based clicks index into.
		                Collections.sort(itemList);
		                mContentList = itemList.toArray(new ContentListItem[itemList.size()]);
		            }
		        }
				// The adapter is created only once. With no device info or an empty download map,
				// mContentList stays null, no adapter is set and the list stays empty.
				if(mListAdapter==null&&mContentList!=null)
				{
					mListAdapter = new SelectContentListAdapter(this,R.layout.select_content_list_item,mContentList);
					// Outside auto-run, a fresh screen pre-selects types 1 to 4 and a recreated
					// one re-selects the saved types; selectContent skips any type that is not in
					// the list or is already selected.
					if(!iCloudService.isAUTO_RUN())
					{
						if(TextUtils.isEmpty(mSelectedItem))
						{
							mListAdapter.selectContent(1);
							mListAdapter.selectContent(2);
							mListAdapter.selectContent(3);
							mListAdapter.selectContent(4);
						}else{
							String[] selectedContextType = mSelectedItem.split(",");
							if(selectedContextType!=null&&selectedContextType.length>0)
								for(String type:selectedContextType )
									mListAdapter.selectContent(Integer.parseInt(type));
						}
					}
				}
				
		        // Row taps toggle selection through the adapter, which also reports the change
		        // back to onContentTypeCheckStatusChanged.
		        contentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		            @Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
					{
		            	mListAdapter.selectItem(position);
		            }
		        });
	
		        if(mListAdapter!=null)
		        	contentListView.setAdapter(mListAdapter);
		        // Restores the scroll position kept by the listener below.
		        contentListView.setSelection(mfirstVisibleItem);
		        
		        contentListView.setOnScrollListener(new AbsListView.OnScrollListener(){
		    		@Override
		    		public void onScroll(AbsListView view,int firstVisibleItem, int visibleItemCount, int totalItemCount)
		    		{
		    			mfirstVisibleItem = firstVisibleItem;
		    		}
		    		@Override
		    		public void onScrollStateChanged(AbsListView view,int scrollState)
		    		{}
		    	});
		        	
				buttonTransfer = (HtcFooterButton) findViewById(R.id.button_transfer);
				
				if(buttonTransfer!=null)
				{
					buttonTransfer.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							importButtonClicked();
						}
					});
				}
				
				// The mobile-data dialog is reopened only if the conditions that showed it still
				// hold: no non-mobile network and no earlier consent.
				if(bShow3GConfirmDiag){
    				if(!Utility.is_non_mobile_network_available(m_this) && !iCloudService.mbUserHasConfirm3GAllow)
    					show3GConfirmDialog();
            	}
				if(bShowMOVTipDiag){
					showMovTipDialog();
				}
				// In auto-run, the service's chosen content type is selected and the transfer
				// button is clicked in code, which runs importButtonClicked; any exception thrown
				// here is ignored.
				if(iCloudService.isAUTO_RUN())
		        {
					try
					{
						mListAdapter.selectContent(miCloudService.autoRunningContent);
						if(buttonTransfer!=null)
							buttonTransfer.performClick();
				
					}
					catch(Exception e)
					{
						
					}
		        }
			}
		}
	}
	
	/**
	 * Checks run in this order: something is selected, the battery is charging or at least 30, a
	 * network is connected, and there is enough free space. The first failing check shows a
	 * message and stops. Success leads to doImport, or first to the confirmation dialog when only
	 * mobile data is available and no consent has been given.
	 */
	private void importButtonClicked(){
		if(mListAdapter!=null){
			mSelectedList = mListAdapter.getSelectedContentList();
			if(mSelectedList.size()>0){
				{
		        	if((miCloudService.m_phoneStatus.isCharing() || miCloudService.m_phoneStatus.get_power_level()>=30))
		        	{	
						if (Utility.is_network_connected(m_this)) {// mobile or wifi
						    DeviceInfo info = miCloudService.getDeviceInfo(mDeviceSerialNum);
						    long totalContentSize = 0;
						    long freeSpace = 0;

                            if (Utility.isInternalStorageAvailable(m_this))
                            {
                                // 1. set the download file path
                                iCloud.setDownloadPath(m_this, 0);

                                // 2. get the total downloaded file size
                                mEstimateTime = 1;
                                for (Iterator<ContentListItem> it = mSelectedList.iterator(); it.hasNext();)
                                {
                                    ContentListItem item = it.next();
                                    long size = info.getNeedSizeForDownloadContent(item.nContentType);
                                    // Each item's estimate is in seconds, divided by 60 to get
                                    // minutes. The largest value across the selected items is
                                    // kept, at least 1.
                                    mEstimateTime = Math.max(mEstimateTime,getEstimateTransferTime(item.nContentType,size)/60);
                                    totalContentSize += size;
                                }

                                Logger.i(TAG, "Transfer item totalContentSize (internal) = " + totalContentSize);
                                // Adds the low-storage reserve, so the check requires room for the
                                // content plus that threshold.
                                totalContentSize += PhoneStatus.getLowStorageThreshold();
                                Logger.i(TAG, "Transfer item add reserved space, totalContentSize (internal) = " + totalContentSize);

                                // 3. get the target free space size
                                freeSpace = Utility.free_space(m_this, Utility.sInternalStoragePath);
                            }

                            // 4. if enough the do the download
                            if (freeSpace >= totalContentSize)
                            {
                                ;// enough space, continue on internal storage
                            }
                            else
                            {
                                // no removable storage to fall back to
                                if(!Utility.isRemovableSdcardAvailable(m_this))
                                {
                                    // does not enough free space to cache the download files
                                    MyDialog.show(m_this, ErrorCode.ERROR_SHORT_OF_STORAGE);
                                    return;
                                }
                                else
                                {
                                    // 1. set the download file path
                                    iCloud.setDownloadPath(m_this, 1);
                                    // Resets the totals before recounting for removable storage.
                                    // The estimate starts at 0 here, but each item contributes at
                                    // least 1 minute, so the result is still at least 1.
                                    totalContentSize = 0;
                                    mEstimateTime = 0;
                                    // 2. get the total downloaded file size
                                    for(Iterator<ContentListItem> it=mSelectedList.iterator();it.hasNext();)
                                    {
                                        ContentListItem item = it.next();
                                        long size = info.getNeedSizeForDownloadContent(item.nContentType);
                                        mEstimateTime = Math.max(mEstimateTime,getEstimateTransferTime(item.nContentType,size)/60);
                                        totalContentSize += size;
                                    }

                                    Logger.i(TAG, "Transfer item totalContentSize (removable) = " + totalContentSize);
                                    totalContentSize += PhoneStatus.getLowStorageThreshold();
                                    Logger.i(TAG, "Transfer item add reserved space, totalContentSize (removable) = " + totalContentSize);

                                    // 3. get the target free space size
                                    freeSpace = Utility.free_space(m_this, Utility.sRemovableSdcardPath);
                                    // Unlike the internal branch, a shortfall here ends the
                                    // attempt, since there is no further storage to try.
                                    if (freeSpace < totalContentSize)
                                    {
                                        // does not enough free space to cache the download files
                                        MyDialog.show(m_this, ErrorCode.ERROR_SHORT_OF_STORAGE);
                                        return;
                                    }
                                }
                            }

							// On mobile data the user must confirm once. The flag is static on
							// iCloudService, so one consent also covers later attempts.
							if(!Utility.is_non_mobile_network_available(m_this) && !iCloudService.mbUserHasConfirm3GAllow)
								show3GConfirmDialog();
							else{
								doImport();
							}
						} 
						else {
							Toast.makeText(m_this, Utility.getErrorToastDescription(m_this, ErrorCode.ERROR_NO_NETWORK), Toast.LENGTH_LONG).show();
						}
		        	}
		        	else{
		                Toast.makeText(m_this, Utility.getErrorToastDescription(m_this, ErrorCode.ERROR_LOW_BATTERY), Toast.LENGTH_LONG).show();	
		        	}
				}
			}
		}
	}
	
	/**
	 * Replaces any open confirmation with a new one. No just closes it; Yes records consent on the
	 * service and starts doImport.
	 */
	private void show3GConfirmDialog(){
		if(mConfirmDialog!=null)
			mConfirmDialog.dismiss();
		mConfirmDialog = new HtcAlertDialog.Builder(m_this)
		.setTitle(m_this.getResources().getString(R.string.noWiFi_Title))
		.setMessage(getString(R.string.no_wifi_warning))
		.setNegativeButton(m_this.getResources().getString( R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.setPositiveButton(m_this.getResources().getString( R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				iCloudService.mbUserHasConfirm3GAllow = true;
				doImport();
			}
		})
		.show();
	}
	
	/**
	 * Shows an informational dialog with a single OK button. It is raised when content type 6 is
	 * checked and reopened after recreation.
	 */
	private void showMovTipDialog(){
		if(mMOVTipDialog!=null)
			mMOVTipDialog.dismiss();
		mMOVTipDialog = new HtcAlertDialog.Builder(m_this)
		.setTitle(m_this.getResources().getString(R.string.alert))
		.setMessage(getString(R.string.movTip))
		.setPositiveButton(m_this.getResources().getString( R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();
	}
	
	/**
	 * Returns seconds for one item by dividing its byte size by a fixed per-type rate, with a
	 * floor of 60. Example: type 1 at 2,621,400 bytes gives 2621400 / 26214 = 100 seconds; at
	 * 1,000,000 bytes it gives 38, which is raised to 60; an unlisted type keeps 60. Callers
	 * divide by 60, so 100 seconds counts as 1 minute.
	 */
	private int getEstimateTransferTime(int nContentType,long nSize){
		int ret = 60;          
		try {
	            switch (nContentType) {
	            case 1:
	            case 11:
	            case 12:
	            case 13:
	            	ret = (int) (nSize/26214);       //25Kb/s
	                break;
	            case 2:
	            case 4:
	            	ret = (int) (nSize/43690);       //42.66Kb/s
	                break;  
	            case 3:
	            	ret = (int) (nSize/34952);		//34.13Kb/s
	                break;
	            case 5:
	            case 6:
	            	ret = (int) (nSize/1500000);    //1.43Mb/s
	                break; 
	            default:
	                break;
	            }
			} catch (Exception e) {
				Logger.e(TAG, "getEstimateTransferTime e"+e.toString());
			}
	            
		if(ret<60)
			ret=60;
	            Logger.d(TAG, "getEstimateTransferTime nContentType:"
	                    +nContentType+", nSize:"+nSize+",ret:"+ret);

		return ret;
	}

	/**
	 * The service callbacks from here on, apart from onNetworkConnectionChanged, are not used by
	 * this screen and do nothing.
	 */
	@Override
	public void onLogin(boolean result, String username, int errorCode) {
	}

	@Override
	public void onSelectDevice(boolean result, String serialNum, int errorCode) 
	{}

	@Override
	public void onContentDownloaded(boolean result, String serialNum,int nContentType, int errorCode) 
	{}

	@Override
	public void onWriteContentStart(int nContentType, int recordCount) {
	}
	
	@Override
	public void onWriteContentProgress(int nContentType, int percent, int processedCount) {
	}

	@Override
	public void onWriteContentFinish(boolean result, int nContentType) {
	}

	@Override
	public void onContentDownloadStart(int nContentType) {
	}

	@Override
	public void onLoginProgress(int progress) {
	}

	@Override
	public void onSelectDeviceProgress(int progress) {
	}

	@Override
	public void onTaskCanceled(int nContentType) {
	}

	@Override
	public void onContentDownloadProgress(int nContentType) {
	}

	/**
	 * Forwards the status to doUpdateUI as a message, where it may close the mobile-data dialog.
	 */
	@Override
	public void onNetworkConnectionChanged(int networkStatus) {
		Logger.d(TAG, "onNetworkConnectionChanged :"+networkStatus);
		Message pkg = prepareMessage(MSG_EVENT_ON_NETWORK_CHANGE);
		Bundle bund = new Bundle();
		bund.putInt("networkStatus", networkStatus);
		pkg.obj = bund;
		notifyUpdateUI(pkg);
	}

	/**
	 * Called by the adapter after each user check or uncheck; checking type 6 shows the tip
	 * dialog, and any other change does nothing here.
	 */
	@Override
	public void onContentTypeCheckStatusChanged(boolean bChecked,ContentListItem item) {
		if(bChecked&&item.nContentType==6)
			showMovTipDialog();
	}
	
}
