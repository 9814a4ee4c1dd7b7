package com.quanonix.idevicecloud.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.quanonix.idevicecloud.Utility;
import com.quanonix.idevicecloud.app.NonSensitiveAppPreferences;
import com.quanonix.idevicecloud.common.Logger;

public class ResumeActivity extends Activity {

    public static final String EXTRA_LAUNCH_MODE = "launchMode";

    private static final String TAG = ResumeActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.i(TAG, "onCreate LoginActivity.isCreated:" + LoginActivity.isCreated);
        super.onCreate(savedInstanceState);

        String launchAction = null;
        String launchMode = null;
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
        	launchAction = launchIntent.getAction();
        	launchMode = launchIntent.getStringExtra(EXTRA_LAUNCH_MODE);
        }
        
        // neither the login screen nor the error dialog is up: start the login screen
        if (!LoginActivity.isCreated && !MyDialog.isCreated) {
            // for setting persistent stored value
            NonSensitiveAppPreferences pref = new NonSensitiveAppPreferences(this);
            // Records the launch mode passed in, or else that this launch came through the
            // settings entry.
            pref.set_pref(NonSensitiveAppPreferences.PREF.LAST_LAUNCH_MODE, launchMode != null ? launchMode : "setting");
            
            Intent it = new Intent(this, LoginActivity.class);
            it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(it);
        } else {
	    	//handling cancel download action here
        	try {
		        if (launchAction != null) {
		        	// The cancel request is forwarded only while the login screen or the error
		        	// dialog is up. Only receivers holding the permission get it.
		        	if (Utility.stringEquals(launchAction, "intent.action.cancel.download.task")) {
		        		Intent newIntent = new Intent("intent.action.cancel.download.task");
		        	    sendBroadcast(newIntent, "com.quanonix.idevicecloud.RECV_BROADCAST");
		        	}
		        } 
        	} catch (Exception e) {}
        }
        
        // This activity has no screen of its own and always closes after routing.
        finish();
    }
}
