/*
 * Screen shown after the app is torn down. It either shows a toast saying a permission is missing,
 * or a page that lists each missing permission with a button that opens the app's system settings.
 * The static methods run BaseActivity.ExitApplication, reset the same shared flags again, delete
 * the download directory, and start this activity alone in a new task, with an extra that picks
 * the mode. The mode is kept across recreation through the saved state, and the permission page is
 * rebuilt on configuration changes.
 */
package com.quanonix.idevicecloud.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.quanonix.idevicecloud.ErrorCode;
import com.quanonix.idevicecloud.R;
import com.quanonix.idevicecloud.Utility;
import com.quanonix.idevicecloud.common.Logger;
import com.quanonix.idevicecloud.iCloudService;
import com.quanonix.idevicecloud.icloud.iCloud;
import com.htc.lib1.cc.widget.HtcEmptyView;
import com.htc.lib1.cc.widget.HtcRimButton;

import java.io.File;

public class ClearActivity extends BaseActivity {

    private static final String TAG = ClearActivity.class.getSimpleName();


    private static final int MODE_TOAST = 0;
    private static final int MODE_ASK_PERMISSION_PAGE = 1;

    private static final String EXTRA_SHOW_TOAST = "showToast";
    private static final String EXTRA_SHOW_ASK_PERMISSION_PAGE = "showPermissionPage";

    /**
     * Toast is the default, so an intent with neither extra, or no intent, also shows the toast.
     */
    private int mMode = MODE_TOAST;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins over the intent. Among the extras the permission page is checked first,
        // so it wins if both are set.
        if (savedInstanceState != null) {
            mMode = savedInstanceState.getInt("mMode");
        } else {
            Intent intent = getIntent();
            if (intent != null) {
                if (intent.getBooleanExtra(EXTRA_SHOW_ASK_PERMISSION_PAGE, false)) {
                    mMode = MODE_ASK_PERMISSION_PAGE;
                } else if (intent.getBooleanExtra(EXTRA_SHOW_TOAST, false)) {
                    mMode = MODE_TOAST;
                }
            }
        }

        if (MODE_ASK_PERMISSION_PAGE == mMode) {
            setMyContentView();
            initView();
        } else { // MODE_TOAST is default
            // The toast path never sets a content view; it shows the message and finishes at once.
            String description = Utility.getErrorToastDescription(this, ErrorCode.ERROR_PERMISSION_NOT_GRANTED);
            Toast.makeText(this, description, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * This screen neither uses the bound service nor posts UI updates, so both hooks are empty.
     */
    @Override
    protected void oniCloudServiceBinded() {

    }

    @Override
    protected void doUpdateUI(Message msg) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-inflates the page and rewires the button so the layout matches the new configuration.
        // Toast mode has already finished, so it needs nothing.
        if (MODE_ASK_PERMISSION_PAGE == mMode) {
            setMyContentView();
            initView();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored before super so the mode is included when the activity is recreated.
        outState.putInt("mMode", mMode);
        super.onSaveInstanceState(outState);
    }

    private void setMyContentView() {
        // Both launch modes load the same layout.
        if (mLaunchMode.equalsIgnoreCase("oobe")) {
            setContentView(R.layout.activity_give_permission);
        } else {
            setContentView(R.layout.activity_give_permission);
        }
    }

    private void initView() {
        HtcEmptyView emptyView = (HtcEmptyView) findViewById(R.id.emptyView);
        if (null != emptyView) {
            String emptyText = m_this.getResources().getString(R.string.serviceNeeds);

            // Each permission not yet granted appends one line, in a fixed order. For example, if
            // only contacts and SMS are missing, the text is serviceNeeds, then "\n- "
            // accessContact, then "\n- " manageSMS.
            if (PackageManager.PERMISSION_GRANTED != checkSelfPermission(Manifest.permission.READ_PHONE_STATE)) {
                emptyText += "\n- " + m_this.getResources().getString(R.string.readPhoneState);
            }

            if (PackageManager.PERMISSION_GRANTED != checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                emptyText += "\n- " + m_this.getResources().getString(R.string.accessStorage);
            }

            if (PackageManager.PERMISSION_GRANTED != checkSelfPermission(Manifest.permission.WRITE_CALENDAR)) {
                emptyText += "\n- " + m_this.getResources().getString(R.string.accessCalendar);
            }

            if (PackageManager.PERMISSION_GRANTED != checkSelfPermission(Manifest.permission.WRITE_CONTACTS)) {
                emptyText += "\n- " + m_this.getResources().getString(R.string.accessContact);
            }

            if (PackageManager.PERMISSION_GRANTED != checkSelfPermission(Manifest.permission.READ_SMS)) {
                emptyText += "\n- " + m_this.getResources().getString(R.string.manageSMS);
            }

            ((TextView)emptyView.getChildAt(0)).setGravity(Gravity.LEFT);
            emptyView.setText(emptyText);
            emptyView.disableAllCaps();
        }

        HtcRimButton btnGivePermission = (HtcRimButton) findViewById(R.id.button_give_permission);
        if (null != btnGivePermission) {
            btnGivePermission.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens this package's app details page in system settings, then closes this
                    // screen.
                    Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(i);

                    finish();
                }
            });
        }
    }

    public static void ExitApplicationAndShowToast(Context context) {

        // Everything up to starting the activity matches the other two exit methods; only the
        // extra differs.
        BaseActivity.ExitApplication(context);

        Logger.i(TAG, "ExitApplicationAndShowToast");
        TransferContentListActivity.isTransferFinished = false;
        iCloudService.mbUserHasConfirm3GAllow = false;
        try {
            Utility.deleteDirectory(new File(iCloud.downloadpath));
        } catch (Exception ex) {
        }
        Intent i = new Intent(context, ClearActivity.class);
        // CLEAR_TASK with NEW_TASK removes any existing task, so this activity starts as the only
        // screen. NEW_TASK also lets a non-activity context start it.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.putExtra(EXTRA_SHOW_TOAST, true);
        context.startActivity(i);
    }

    public static void ExitApplicationAndShowAskPermissionPage(Context context) {

        BaseActivity.ExitApplication(context);

        Logger.i(TAG, "ExitApplicationAndShowAskPermissionDialog");
        TransferContentListActivity.isTransferFinished = false;
        iCloudService.mbUserHasConfirm3GAllow = false;
        try {
            Utility.deleteDirectory(new File(iCloud.downloadpath));
        } catch (Exception ex) {
        }
        Intent i = new Intent(context, ClearActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // This extra puts the new instance in permission-page mode.
        i.putExtra(EXTRA_SHOW_ASK_PERMISSION_PAGE, true);
        context.startActivity(i);
    }

    /**
     * Sends no extra, so the started screen falls back to toast mode.
     */
    public static void ExitApplication(Context context) {
        BaseActivity.ExitApplication(context);

        Logger.i(TAG, "ExitApplication");
        TransferContentListActivity.isTransferFinished = false;
        iCloudService.mbUserHasConfirm3GAllow = false;
        try {
            Utility.deleteDirectory(new File(iCloud.downloadpath));
        } catch (Exception ex) {
        }
        Intent i = new Intent(context, ClearActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(i);
    }
}
