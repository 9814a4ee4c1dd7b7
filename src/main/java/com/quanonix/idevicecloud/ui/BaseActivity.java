/*
 * Base for the app's screens. It picks one of two window styles from the saved launch mode, binds
 * to iCloudService, and registers for an exit broadcast that finishes every screen whose onCreate
 * here has run. In "oobe" mode it uses the setup-wizard theme with system bars hidden; otherwise
 * it uses Holo Light with themed status and action bar drawables. In that mode it also registers a
 * theme observer, which onResume checks before recreating the activity. Subclasses implement
 * oniCloudServiceBinded, called once the binder arrives, and doUpdateUI, which receives messages
 * posted through notifyUpdateUI on a handler that holds the activity weakly.
 */
package com.quanonix.idevicecloud.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import com.android.setupwizardlib.SetupWizardLayout;
import com.android.setupwizardlib.util.SystemBarHelper;
import com.quanonix.idevicecloud.R;
import com.quanonix.idevicecloud.Utility;
import com.quanonix.idevicecloud.app.NonSensitiveAppPreferences;
import com.quanonix.idevicecloud.iCloudService;
import com.quanonix.idevicecloud.icloud.iCloud;
import com.htc.lib1.cc.util.HtcCommonUtil;
import com.htc.lib1.cc.widget.ActionBarContainer;
import com.htc.lib1.cc.widget.ActionBarExt;
import com.htc.lib1.cc.widget.ActionBarText;

import java.io.File;
import java.lang.ref.WeakReference;

public abstract class BaseActivity extends Activity {
    /**
     * Set to this in onCreate, so it is null before super.onCreate has run.
     */
    protected Context m_this;
    ActionBarExt actBarEx = null;
    private Resources mResources = null;
    private LayerDrawable mWindowBkg = null;
    private Drawable mColorDrawable = null;
    private Drawable mActionBarColorDrawable = null;
    private Drawable mStatusBarTTDrawable = null;
    private Drawable mActionBarTTDrawable = null;
    /**
     * Non-null only outside "oobe" mode, which is what onResume and onDestroy test for before
     * using it.
     */
    private StockUtil.MyThemeChangeObserver mMyThemeChangeObserver = null;
    /**
     * Read from preferences in onCreate with "oobe" as the default, and compared
     * case-insensitively; it is null until then, and onConfigurationChanged dereferences it.
     */
    protected String mLaunchMode = null;
    protected SetupWizardLayout mSetupWizardLayout = null;

    public static final String ACTION_EXIT_APPLICATION = "action.exit.icloudtransfer.application";
    private ExitReceiver mExitReceiver;
    /**
     * 0 means no pause has been recorded yet, which onResume treats as no orientation change.
     */
    private int orientationBeforeOnPause = 0;

    /**
     * Null until onServiceConnected runs, so subclasses should use it only from
     * oniCloudServiceBinded onward.
     */
    protected iCloudService miCloudService = null;
    protected ActionBarContainer localActionBarContainer = null;

    private ServiceConnection miCloudServiceConn = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder iservice) {
            // The cast expects the local binder type returned by iCloudService, which the explicit
            // intent in doBindService targets. onServiceDisconnected below leaves miCloudService
            // unchanged.
            iCloudService.iCloudServiceIBinder binder = (iCloudService.iCloudServiceIBinder) iservice;
            miCloudService = (iCloudService)binder.getService();            
            oniCloudServiceBinded();
        }

        public void onServiceDisconnected(ComponentName arg0) {
        }
    };

    /**
     * Holds bindService's return value, so doUnbindService skips the unbind when binding never
     * started.
     */
    private boolean mIsBound = false;

    /**
     * Unbinds whenever doBindService bound the service, also before onServiceConnected has run.
     */
    protected void doUnbindService() {
        if (mIsBound) {
            // Detach our existing connection.
            unbindService(miCloudServiceConn);
            mIsBound = false;
        }
    }

    protected abstract void oniCloudServiceBinded();
    
    protected void doBindService() {
        Intent intent = new Intent(this, iCloudService.class);
        // BIND_AUTO_CREATE starts the service if it is not already running; the connection
        // callback arrives later on the main thread.
        mIsBound = bindService(intent, miCloudServiceConn,
                Context.BIND_AUTO_CREATE);
    }

    /**
     * isEnableBack and secondaryText take effect only outside "oobe" mode, because only that
     * branch builds the action bar.
     */
    protected void onCreate(Bundle savedInstanceState,
            boolean isEnableBack, String secondaryText) {
        
        super.onCreate(savedInstanceState);
        m_this = this;
        HtcCommonUtil.initTheme(this, 0);
        mResources = m_this.getResources();
        mLaunchMode = new NonSensitiveAppPreferences(this).get_pref(NonSensitiveAppPreferences.PREF.LAST_LAUNCH_MODE, "oobe");
		if (mLaunchMode.equalsIgnoreCase("oobe")) {
           // requestWindowFeature and setTheme must come before any content view, which subclasses
           // set after this super.onCreate returns.
           this.requestWindowFeature(Window.FEATURE_NO_TITLE);
           this.setTheme(R.style.SuwThemeMaterial_Light);
           SystemBarHelper.hideSystemBars(getWindow());
        } else {
            // Set title programmatically instead of in Label via XML.
            setTheme(android.R.style.Theme_Holo_Light);
            mMyThemeChangeObserver = new StockUtil.MyThemeChangeObserver();
            HtcCommonUtil.registerThemeChangeObserver(m_this,
                        0,
                        mMyThemeChangeObserver);
            HtcCommonUtil.registerThemeChangeObserver(m_this,
                        1,
                        mMyThemeChangeObserver);

            Window window = getWindow();
            mWindowBkg = StockUtil.initStatusBarColorByLayerDrawable(m_this, window);
            // Layer 0 of the status bar background is the colour drawable. The action bar gets a
            // separate instance rebuilt from its mutated constant state, so changing one does not
            // alter the other.
            mColorDrawable = ((LayerDrawable) mWindowBkg).getDrawable(0);
            mActionBarColorDrawable = mColorDrawable.mutate().getConstantState().newDrawable();
            mStatusBarTTDrawable = HtcCommonUtil.getCommonThemeTexture(m_this,
                    0);
            mActionBarTTDrawable = HtcCommonUtil.getCommonThemeTexture(m_this,
                    2);
            // Must run before switchStatusBarBkg, which reads the actBarEx created here.
            SetupActionBar(isEnableBack, secondaryText);
            StockUtil.switchStatusBarBkg(mResources.getConfiguration().orientation,
                    mResources,
                    mWindowBkg, actBarEx,
                    mColorDrawable, mStatusBarTTDrawable,
                    mActionBarTTDrawable, mActionBarColorDrawable);  
        }

        // Binding happens on every create and is undone in onDestroy through doUnbindService.
        doBindService();
        

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_EXIT_APPLICATION);

        mExitReceiver = new ExitReceiver();
        // The null scheduler delivers onReceive on the main thread. Only broadcasts from senders
        // holding this permission reach the receiver, and ExitApplication sends with that
        // permission.
        this.registerReceiver(mExitReceiver, intentFilter, "com.quanonix.idevicecloud.RECV_BROADCAST", null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The default form shows no back button and no secondary title.
        onCreate(savedInstanceState, false, null);
        
    }

    private void SetupActionBar(boolean isEnableBack, String secondaryText) {
        // Needs getActionBar to be non-null, which the Holo Light theme set in onCreate provides.
        actBarEx = new ActionBarExt(this, getActionBar());
        localActionBarContainer = actBarEx.getCustomContainer();
        if (isEnableBack) {
            localActionBarContainer.setBackUpEnabled(true);
            localActionBarContainer.setBackUpOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });
        }

        ActionBarText mActionText = new ActionBarText(this);
        mActionText.setPrimaryText(getTitle().toString());
        if (!TextUtils.isEmpty(secondaryText)) {
            mActionText.setSecondaryText(secondaryText);
        }
        // The activity title becomes the primary text, with the optional secondary text beneath
        // it.
        localActionBarContainer.addCenterView(mActionText);
    }

    public void onDestroy() {
        // Unbinding and unregistering mirror the bind and receiver registration in onCreate.
        // Observer types 0 and 1 are removed to match the two registrations.
        doUnbindService();
        super.onDestroy();
        unregisterReceiver(mExitReceiver);
        if (mMyThemeChangeObserver != null) {
            HtcCommonUtil.unregisterThemeChangeObserver(
                    0,
                    mMyThemeChangeObserver);
            HtcCommonUtil.unregisterThemeChangeObserver(
                    1,
                    mMyThemeChangeObserver);
        }
        mWindowBkg = null;
        mColorDrawable = null;
        mActionBarColorDrawable = null;
        mStatusBarTTDrawable = null;
        mActionBarTTDrawable = null;
        mMyThemeChangeObserver = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        HtcCommonUtil.updateCommonResConfiguration(m_this);
    	// In "oobe" mode there are no themed bar drawables, so only the other mode repaints the
    	// status and action bars for the new orientation.
    	if (!mLaunchMode.equalsIgnoreCase("oobe")) {
            StockUtil.switchStatusBarBkg(newConfig.orientation, mResources, mWindowBkg, actBarEx, mColorDrawable,
                    mStatusBarTTDrawable, mActionBarTTDrawable, mActionBarColorDrawable);
    	}

    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // Compares the orientation saved in onPause with the current one. For example, pausing in
        // portrait and resuming in landscape marks a change. On the first resume the saved value
        // is 0, so the current orientation is recorded instead.
        boolean isOrientationChanged = false;

        // Get current orientation
        int newOrientation = getResources().getConfiguration().orientation;

        // Check if orientation is really changed
        if (orientationBeforeOnPause != 0 && orientationBeforeOnPause != newOrientation) {
            isOrientationChanged = true;

        } else {
            // Compensate
            orientationBeforeOnPause = newOrientation;
        }
    	// Sanity Check
        if (mMyThemeChangeObserver != null) {

            // Check is theme changed
            boolean isThemeChanged = mMyThemeChangeObserver.isThemeChanged();
            // Recreation happens only outside "oobe" mode, since in that mode the observer is
            // null, even when the orientation changed.
            if (isThemeChanged || isOrientationChanged) {
                // Clear flag
                mMyThemeChangeObserver.setThemeChanged(false);
            // Recreate the activity
                StockUtil.postRecreateRunnable(this, true);
            }
        }
    }

    @Override
    protected void onPause() {
        // Recorded before super.onPause so onResume can detect a rotation that happened while the
        // activity was in the background.
        orientationBeforeOnPause = getResources().getConfiguration().orientation;
        super.onPause();
    }
    
    

    private final class ExitReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each live BaseActivity has its own receiver, so one exit broadcast finishes all of
            // them.
            finish();
        }
    }

    /**
     * Handler
     */
    private static final int MSG_UPDATE_UI = 0;
    /**
     * Created during construction, so it uses the main thread's looper. The weak reference inside
     * lets the activity be collected while messages are still queued.
     */
    private UpdateUIHandler mHandler = new UpdateUIHandler(this);

    protected Message prepareMessage(int msgid) {
        return mHandler.obtainMessage(msgid);
    }

    /**
     * Wraps an inner message whose what is msgid as the obj of an MSG_UPDATE_UI message;
     * doUpdateUI receives that inner message.
     */
    protected void notifyUpdateUI(int msgid) {
        Message msg = prepareMessage(msgid);
        mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_UI, msg));

    }

    /**
     * handleMessage casts obj to Message, so callers must pass a Message here.
     */
    protected void notifyUpdateUI(Object obj) {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_UI, obj));

    }

    protected abstract void doUpdateUI(Message msg);

    private static class UpdateUIHandler extends Handler {
        WeakReference<BaseActivity> mActivity;

        public UpdateUIHandler(BaseActivity activity) {
            mActivity = new WeakReference<BaseActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the activity has already been collected, the message is dropped without calling
            // doUpdateUI.
            BaseActivity activity = mActivity.get();
            switch (msg.what) {
                case MSG_UPDATE_UI:
                    if (activity != null) {
                        activity.doUpdateUI((Message) msg.obj);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * First reports the transfer result to the setup flow: RESULT_OK if the transfer finished,
     * RESULT_CANCELED otherwise. The result is read before isTransferFinished is reset. It then
     * clears the shared flags and deletes the download directory, ignoring failures. Last, it
     * broadcasts the exit action so every registered screen finishes. Both broadcasts reach only
     * receivers holding the app's broadcast permission.
     */
    public static void ExitApplication(Context context) {
        
        Intent OOBEIntent = new Intent ( "com.quanonix.setActivity.Result.For.OOBE");
        if (TransferContentListActivity.isTransferFinished) {
            OOBEIntent.putExtra("result", Activity.RESULT_OK);                  
        } else {
            OOBEIntent.putExtra("result", Activity.RESULT_CANCELED);
        }
        context.sendBroadcast(OOBEIntent, "com.quanonix.idevicecloud.RECV_BROADCAST"); // to OOBE app
        TransferContentListActivity.isTransferFinished = false;
        iCloudService.mbUserHasConfirm3GAllow = false;
		try{
	        Utility.deleteDirectory(new File(iCloud.downloadpath));
		}catch(Exception ex){
		}
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_EXIT_APPLICATION);
        context.sendBroadcast(broadcastIntent, "com.quanonix.idevicecloud.RECV_BROADCAST");
    }

}
