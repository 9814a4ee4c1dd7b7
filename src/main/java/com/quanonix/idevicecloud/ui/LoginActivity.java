/*
 * Shows a sign-in screen that collects a user name and password and asks the bound iCloudService
 * to log in with them. When the service binds, oniCloudServiceBinded registers this activity as
 * the callback and requests runtime permissions one at a time. Only when none are missing does it
 * prefill the user name from preferences and wire the views in initView. A connect click runs
 * through loginButtonClicked, which checks the input and the network and may ask before using
 * mobile data; doLogin then shows a progress dialog and calls the service. Service callbacks are
 * packed into Messages and handled in doUpdateUI, which opens the device list or reports the
 * error.
 */
package com.quanonix.idevicecloud.ui;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.android.setupwizardlib.SetupWizardLayout;
import com.android.setupwizardlib.util.SystemBarHelper;
import com.android.setupwizardlib.view.NavigationBar;
import com.quanonix.idevicecloud.ErrorCode;
import com.quanonix.idevicecloud.R;
import com.quanonix.idevicecloud.Utility;
import com.quanonix.idevicecloud.app.AppPreferences;
import com.quanonix.idevicecloud.common.Logger;
import com.quanonix.idevicecloud.iCloudService;
import com.quanonix.idevicecloud.iCloudServiceCallback;
import com.quanonix.idevicecloud.phone.PhoneStatus;
import com.htc.lib1.cc.app.HtcProgressDialog;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.lib1.cc.widget.HtcCheckBox;
import com.htc.lib1.cc.widget.HtcEditText;
import com.htc.lib1.cc.widget.HtcFooterButton;

import java.util.Arrays;
import java.util.List;

public class LoginActivity extends BaseActivity implements iCloudServiceCallback
{
    private static final String TAG = LoginActivity.class.getSimpleName();
    /**
     * Message codes built with prepareMessage and switched on in doUpdateUI, which has branches
     * for the login and network-change codes.
     */
    private final int MSG_EVENT_ON_LOGIN = 1;
    private final int MSG_EVENT_ON_LOGIN_PROGRESS = 2;
    private final int MSG_EVENT_ON_NETWORK_CHANGE = 3;
    private HtcEditText etUseName, etPsw;
    private Button btnNavConnect;
    private HtcFooterButton btnConnect;
    private HtcCheckBox chkBoxShowPassword;
    /**
     * Progress dialog shown while a login is in flight; showWaitDialog replaces it each time and
     * doUpdateUI hides it when the login message arrives.
     */
    private HtcProgressDialog m_waitDiag = null;
    /**
     * Mobile-data confirmation dialog; onSaveInstanceState records whether it is showing so a
     * recreated activity can reopen it.
     */
    private HtcAlertDialog mConfirmDialog = null;
    private HtcAlertDialog mPermissionRationaleDialog = null;
    /**
     * Set from the boolean "AUTO" intent extra in onCreate.
     */
    private boolean doAutoRun = false;
    /**
     * Copies of the two fields' text, kept current by the text watchers so they survive recreation
     * and drive checkInput; they start empty so the TextUtils.isEmpty checks work before any view
     * exists.
     */
    private String mInputUserName = "";
    private String mInputPassword = "";
    private boolean bShowPwCheckStatus = false;
    /**
     * Restored flag; initView reopens the confirmation only if the device is still without a
     * non-mobile network and consent was not given meanwhile.
     */
    private boolean bShow3GConfirmDiag = false;
    /**
     * Public and static, so other classes can read it; true from the start of onCreate until
     * onDestroy.
     */
    public static boolean isCreated = false;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    final private int PERMISSIONS_REQUEST_INIT_VIEW = 100;

    /**
     * Keeps requestPermission from issuing a second request while one is pending; cleared when the
     * result arrives.
     */
    private boolean mRequestingPermission = false;
    /**
     * Checked in this order, and each round requests only the first one not yet granted, so the
     * user sees one system prompt at a time.
     */
    private List<String> mPermissionsToRequest = Arrays.asList(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_CALENDAR, Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_SMS);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set first, so it is already true while the base class runs its own creation.
        isCreated = true;
        super.onCreate(savedInstanceState, true, null);
        m_this = this;

        if (savedInstanceState != null) {
            mInputUserName = savedInstanceState.getString("mInputUserName");
            mInputPassword = savedInstanceState.getString("mInputPassword");
            bShowPwCheckStatus = savedInstanceState.getBoolean("bShowPwCheckStatus");
            bShow3GConfirmDiag = savedInstanceState.getBoolean("bShow3GConfirmDiag");
        } else {
            // A fresh start leaves the name empty so the bind or permission handler fills it from
            // saved preferences.
            mInputUserName = "";
        }

        // The layout must be set before any findViewById call in initView.
        setMyContentView();

        Intent intent = getIntent();
        // getBooleanExtra returns false when the extra is absent, so auto-run is opt-in.
        if (intent != null && intent.getBooleanExtra("AUTO",false)) {
            doAutoRun = true;
        }

       if(localActionBarContainer!=null)
       {

           // The action bar's up arrow exits the application, the same as the back key.
           localActionBarContainer.setBackUpOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   ExitApplication(m_this);
               }
           });
       }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Replacing the layout discards the old views, so initView has to look them up and wire
        // them again; the mirrored text fields and show-password flag restore their state. If the
        // service is not bound yet, initView returns at once and the bind handler wires them
        // later.
        setMyContentView();
        initView();
    }

    @Override
    public void onDestroy() {
        // Hides the keyboard while the focused view still exists.
        hideSoftKeyboard(this);
        isCreated = false;
        // Stops the service from delivering callbacks to this finished activity.
        if (miCloudService != null) {
            miCloudService.unregisterCallback(this);
        }
        // Open dialogs are dismissed so they do not outlive the activity window.
        hideWaitDialog();
        if (mConfirmDialog != null)
            mConfirmDialog.dismiss();
        if (mPermissionRationaleDialog != null)
            mPermissionRationaleDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Values come from the mirrored fields rather than the views, so they are valid even if
        // initView never ran; the password is stored as plain text in the bundle.
        savedInstanceState.putString("mInputUserName", mInputUserName);
        savedInstanceState.putString("mInputPassword", mInputPassword);
        savedInstanceState.putBoolean("bShowPwCheckStatus", bShowPwCheckStatus);
        // Only a dialog that is actually on screen is recorded.
        if (mConfirmDialog != null && mConfirmDialog.isShowing())
            savedInstanceState.putBoolean("bShow3GConfirmDiag", true);
        else
            savedInstanceState.putBoolean("bShow3GConfirmDiag", false);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean ret = true;
        // The back key is always consumed and exits the application rather than just closing this
        // screen; other keys go to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ExitApplication(m_this);
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    private void setMyContentView() {
        // mLaunchMode must be non-null here. An "oobe" mode, compared ignoring case, selects the
        // setup-wizard layout with system bars hidden; only this branch sets mSetupWizardLayout,
        // and initView uses that to decide whether to wire the navigation bar.
        if (mLaunchMode.equalsIgnoreCase("oobe")) {
            setContentView(R.layout.activity_login_setup_wizard);
            SystemBarHelper.hideSystemBars(getWindow());
            mSetupWizardLayout = (SetupWizardLayout) findViewById(R.id.activity_login_setup_wizard);
            mSetupWizardLayout.setHeaderText(getString(R.string.restoreContent));
        } else
            setContentView(R.layout.activity_login);
    }

    /**
     * Both buttons are enabled only when both fields are non-empty; for example a user name "a"
     * with an empty password disables them. The null checks cover layouts that contain only one of
     * the two buttons.
     */
    private void checkInput() {
        if (!TextUtils.isEmpty(mInputUserName) && !TextUtils.isEmpty(mInputPassword)) {
            if (btnConnect != null)
                btnConnect.setEnabled(true);
            if (btnNavConnect != null)
                btnNavConnect.setEnabled(true);
        } else {
            if (btnConnect != null)
                btnConnect.setEnabled(false);
            if (btnNavConnect != null)
                btnNavConnect.setEnabled(false);
        }
    }

    private void loginButtonClicked() {
        // Clears any auto-run state on the service so a manual login is not treated as an
        // auto-run.
        iCloudService.setAUTO_RUN(false);
        miCloudService.autoRunningAppleID = "";
        miCloudService.autoRunningPW = "";
        miCloudService.autoRunningContent = -1;

        // Reads the views directly, not the mirrored fields.
        if (TextUtils.isEmpty(etUseName.getText().toString()) || TextUtils.isEmpty(etPsw.getText().toString())) {
            Toast.makeText(m_this, Utility.getErrorToastDescription(m_this, ErrorCode.ERROR_ID_OR_PW_EMPTY), Toast.LENGTH_LONG).show();
            return;
        }
        // Three outcomes: no network shows a toast; a non-mobile network, or consent already
        // given, logs in straight away; otherwise the user is asked before mobile data is used.
        if (!Utility.is_network_connected(m_this)) {
            Toast.makeText(m_this, Utility.getErrorToastDescription(m_this, ErrorCode.ERROR_NO_NETWORK), Toast.LENGTH_LONG).show();
        } else if (Utility.is_non_mobile_network_available(m_this) || iCloudService.mbUserHasConfirm3GAllow) {
            doLogin();
        } else {
            show3GConfirmDialog(false);
        }
    }

    private void initView() {
        // Nothing is wired until the service is bound, because the handlers below call into it.
        if (miCloudService == null) {
            return;
        }
        // In the setup-wizard layout the navigation bar's Next button acts as the connect button,
        // Back exits and the More button is hidden.
        if (mSetupWizardLayout != null) {
            btnNavConnect = mSetupWizardLayout.getNavigationBar().getNextButton();
            btnNavConnect.setText(getString(R.string.connecticloud));
            mSetupWizardLayout.getNavigationBar().getMoreButton().setVisibility(View.INVISIBLE);
            mSetupWizardLayout.getNavigationBar().setNavigationBarListener(new NavigationBar.NavigationBarListener() {
                @Override
                public void onNavigateBack() {
                    ExitApplication(m_this);
                }

                @Override
                public void onNavigateNext() {
                    loginButtonClicked();
                }
            });
        }

        // Views are looked up on every call because a configuration change replaces the layout.
        etUseName = (HtcEditText) findViewById(R.id.loginId);
        etPsw = (HtcEditText) findViewById(R.id.loginPassword);
        btnConnect = (HtcFooterButton) findViewById(R.id.button_login);
        chkBoxShowPassword = (HtcCheckBox) findViewById(R.id.checkBox_showPassword);
        chkBoxShowPassword.setTextAppearance(R.style.list_secondary_m);
        chkBoxShowPassword.setText(getString(R.string.showPassword));

        etUseName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit refreshes the mirrored text and the enabled state of the connect
                // buttons.
                mInputUserName = etUseName.getText().toString();
                checkInput();
            }
        });
        // Set after the watcher is attached, so the watcher fires and checkInput sees the restored
        // name.
        etUseName.setText(mInputUserName);

        etPsw.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mInputPassword = etPsw.getText().toString();
                checkInput();
            }
        });
        // The password is set last, so the check that follows sees both restored values.
        etPsw.setText(mInputPassword);

        if (btnConnect != null) {
            btnConnect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loginButtonClicked();
                }
            });
        }
        HtcFooterButton btnCancel = (HtcFooterButton) findViewById(R.id.button_login_cancel);
        if (btnCancel != null)
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoginActivity.ExitApplication(LoginActivity.this.m_this);
                }
            });

        chkBoxShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stored so the choice survives recreation through the instance state.
                bShowPwCheckStatus = isChecked;
                if (isChecked) {
                    // Show Password
                    etPsw.setTransformationMethod(null);
                } else {
                    // Hide Password, keeping the typed text
                    String tempStr = etPsw.getText().toString();
                    etPsw.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    etPsw.setText(tempStr);
                }
            }
        });

        // Applies the saved visibility before setChecked; CompoundButton calls the listener only
        // when the checked state actually changes.
        if (bShowPwCheckStatus) {
            // Show Password
            etPsw.setTransformationMethod(null);
        } else {
            String tempStr = etPsw.getText().toString();
            etPsw.setTransformationMethod(PasswordTransformationMethod.getInstance());
            etPsw.setText(tempStr);
        }
        chkBoxShowPassword.setChecked(bShowPwCheckStatus);

        HtcFooterButton btnAutoRun = (HtcFooterButton) findViewById(R.id.button_autoRun);
        if (btnAutoRun != null) {
            // The auto-run button is never visible on this screen.
            btnAutoRun.setVisibility(View.GONE);
        }

        if (doAutoRun && btnAutoRun != null) {
            // performClick runs whatever click listener the button has, even while it is hidden.
            btnAutoRun.performClick();
        }

        // The confirmation is reopened only while it still applies.
        if (bShow3GConfirmDiag && !Utility.is_non_mobile_network_available(m_this) && !iCloudService.mbUserHasConfirm3GAllow)
            show3GConfirmDialog(false);

        // A login still running across recreation gets its progress dialog back, so the login
        // result can dismiss it.
        if (miCloudService != null && miCloudService.isLoginTaskRunning()) {
            showWaitDialog();
        }
    }

    /**
     * Any earlier dialog is dismissed first so only one exists; it cannot be cancelled, so it
     * stays until the login message hides it.
     */
    private void showWaitDialog() {
        if (m_waitDiag != null)
            m_waitDiag.dismiss();
        m_waitDiag = new HtcProgressDialog(m_this);
        m_waitDiag.setCancelable(false);
        m_waitDiag.setMessage(m_this.getString(R.string.login_progress_signing_in));
        m_waitDiag.show();
    }

    private void hideWaitDialog() {
        if (m_waitDiag != null)
            m_waitDiag.dismiss();
    }

    /**
     * With bAutoRun true, Yes prepares auto-run before logging in; each call in this class passes
     * false.
     */
    private void show3GConfirmDialog(boolean bAutoRun) {
        if( mConfirmDialog != null)
            mConfirmDialog.dismiss();

        mConfirmDialog = new HtcAlertDialog.Builder(m_this)
                .setTitle(m_this.getResources().getString(R.string.noWiFi_Title))
                .setMessage(getString(R.string.no_wifi_warning))
                .setNegativeButton(m_this.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    // No only closes the dialog; no login starts.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setPositiveButton(m_this.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(bAutoRun){
                            prepareAutoRun();
                        }
                        // Consent is recorded in a static field on iCloudService, so later
                        // attempts skip this dialog while that value holds.
                        iCloudService.mbUserHasConfirm3GAllow = true;
                        doLogin();
                    }
                }).show();
    }

    /**
     * Advances autoRunningContent along -1, 1, 3, 5, 6: a fresh value of -1 becomes 1 and a second
     * call gives 3. Any other value, including 6, is left unchanged. The credentials are then
     * copied from the views.
     */
    private void prepareAutoRun(){
        iCloudService.setAUTO_RUN(true);
        if(miCloudService.autoRunningContent == -1) miCloudService.autoRunningContent = 1;
        else if(miCloudService.autoRunningContent == 1) miCloudService.autoRunningContent = 3;
        else if(miCloudService.autoRunningContent == 3) miCloudService.autoRunningContent = 5;
        else if(miCloudService.autoRunningContent == 5) miCloudService.autoRunningContent = 6;
        Logger.d(TAG, "prepareAutoRun autoRunningContent=" + miCloudService.autoRunningContent);
        miCloudService.autoRunningAppleID = etUseName.getText().toString();
        miCloudService.autoRunningPW = etPsw.getText().toString();
    }

    /**
     * Records the sign-in, saves the user name so later launches prefill it, shows the progress
     * dialog and only then starts the login; the dialog stays until doUpdateUI handles the login
     * message.
     */
    private void doLogin(){
        BIDataCollector.userSignin(miCloudService);
        new AppPreferences(m_this).set_pref(AppPreferences.PREF.APPLE_ID,etUseName.getText().toString());
        showWaitDialog();
        miCloudService.login(etUseName.getText().toString(),etPsw.getText().toString());
    }

    /**
     * Returns true only when a request was actually issued, which happens on API 23 and later when
     * none is pending. For example, with phone state granted but storage missing, only storage is
     * requested and true is returned; the result handler then calls again for the next one.
     */
    private boolean requestPermission(){
        final boolean RET_REQUEST_PERMISSION_NO_NEED = false;
        final boolean RET_REQUEST_PERMISSION_NEED_REQUEST = true;
        boolean ret = RET_REQUEST_PERMISSION_NO_NEED;
        if ( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)  && !mRequestingPermission) {
            for(String permission: mPermissionsToRequest) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    mRequestingPermission = true;
                    ret = RET_REQUEST_PERMISSION_NEED_REQUEST;
                    requestPermissions(new String[]{permission}, PERMISSIONS_REQUEST_INIT_VIEW);
                    break;
                }
            }
        }
        return ret;

    }

    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View focusView = activity.getCurrentFocus();
        // Without a focused view there is no window token to pass, so nothing is hidden.
        if (focusView != null)
            inputMethodManager.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        boolean userDenied = false;
        switch (requestCode) {
            case PERMISSIONS_REQUEST_INIT_VIEW:
                // Any denied result ends the loop; an empty grantResults array leaves userDenied
                // false.
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        userDenied = true;
                        break;
                    }
                }

                // Cleared before requestPermission runs again so the next missing permission can
                // be requested.
                mRequestingPermission = false;
                if (userDenied) {
                    // A single denial closes the app and shows the page asking for permissions.
                    ClearActivity.ExitApplicationAndShowAskPermissionPage(m_this);
                } else {
                    // Once nothing is missing this takes the same path as binding: prefill the
                    // name from preferences unless restored text exists, then wire the views.
                    if (!requestPermission()) {
                        if (TextUtils.isEmpty(mInputUserName))
                            mInputUserName = new AppPreferences(m_this).get_pref(AppPreferences.PREF.APPLE_ID,"");
                        initView();
                    }
                }
                break;
        }
    }

    @Override
    protected void oniCloudServiceBinded() {
        // mRootActivityBindedWithMe is a static flag on iCloudService: the first bind that finds
        // it unset sets it and exits with a toast, and only later binds reach the login setup.
        if (miCloudService != null && !iCloudService.mRootActivityBindedWithMe) {
            iCloudService.mRootActivityBindedWithMe = true;
            ClearActivity.ExitApplicationAndShowToast(m_this);
        }
        else {

            // With a null service nothing is registered, and initView below returns without wiring
            // views.
            if (miCloudService != null)
                miCloudService.registerCallback(this);
            if (etUseName == null) {
                etUseName = (HtcEditText) findViewById(R.id.loginId);
            }
            if(!requestPermission()) {
                if (TextUtils.isEmpty(mInputUserName))
                    mInputUserName = new AppPreferences(m_this).get_pref(AppPreferences.PREF.APPLE_ID,"");
                initView();
            }
        }
    }

    @Override
    protected void doUpdateUI(final Message msg) {
        Logger.i(TAG, "doUpdateUI :" + msg.what);
        switch (msg.what) {
            case MSG_EVENT_ON_LOGIN:
                // Bundle built by onLogin with the keys "result" and "errorCode".
                Bundle bund = (Bundle) msg.obj;
                Boolean result = bund.getBoolean("result");
                int errorCode = bund.getInt("errorCode");
                hideWaitDialog();
                // Success with devices opens the device list; a failure shows the no-backup dialog
                // for that code and a toast for any other.
                if (result) {
                    // A successful login with no devices shows the same dialog as ERROR_NO_BACKUP_WITH_THIS_ID.
                    if (miCloudService.getAllDeviceList().size() > 0) {
                        Intent intent = new Intent(this, DeviceListActivity.class);
                        startActivity(intent);
                    } else {
                        MyDialog.show(m_this, ErrorCode.ERROR_NO_BACKUP_WITH_THIS_ID);
                    }
                } else {
                    if (errorCode == ErrorCode.ERROR_NO_BACKUP_WITH_THIS_ID) {
                        MyDialog.show(m_this, ErrorCode.ERROR_NO_BACKUP_WITH_THIS_ID);
                    } else {
                        Toast.makeText(m_this, Utility.getErrorToastDescription(m_this, errorCode), Toast.LENGTH_LONG).show();
                    }

                }
                break;
            case MSG_EVENT_ON_NETWORK_CHANGE:
                bund = (Bundle) msg.obj;
                int networkStatus = bund.getInt("networkStatus");

                // A network change only matters while the confirmation is open: a Wi-Fi network
                // dismisses it and logs in without asking, no network just dismisses it, and other
                // states leave it showing.
                if(mConfirmDialog != null && mConfirmDialog.isShowing()) {
                    if(PhoneStatus.NETWORK_WIFI_NETWORK_AVAILABLE == networkStatus){
                        mConfirmDialog.dismiss();
                        doLogin();
                    }else if(networkStatus == PhoneStatus.NETWORK_STATE_NOT_AVAILABLE){
                        mConfirmDialog.dismiss();
                    }
                }

            default:

        }
    }

    @Override
    public void onLogin(boolean result, String username, int errorCode) {
        Logger.i(TAG, "onLogin :" + result + ",errorCode :" + errorCode);
        Message pkg = prepareMessage(MSG_EVENT_ON_LOGIN);
        Bundle bund = new Bundle();
        bund.putBoolean("result", result);
        bund.putInt("errorCode", errorCode);
        pkg.obj = bund;
        notifyUpdateUI(pkg);
    }

    @Override
    public void onLoginProgress(int progress) {
        Logger.d(TAG, "onLoginProgress :" + progress);
    }

    @Override
    public void onContentDownloaded(boolean result, String serialNum, int nContentType, int errorCode) {

    }

    @Override
    public void onWriteContentStart(int nContentType, int recordCount) {

    }

    @Override
    public void onSelectDevice(boolean result, String serialNum, int errorCode) {

    }

    @Override
    public void onContentDownloadProgress(int nContentType) {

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
    public void onSelectDeviceProgress(int progress) {

    }

    @Override
    public void onTaskCanceled(int nContentType) {

    }

    @Override
    public void onNetworkConnectionChanged(int networkStatus) {
        Logger.d(TAG, "onNetworkConnectionChanged :" + networkStatus);
        Message pkg = prepareMessage(MSG_EVENT_ON_NETWORK_CHANGE);
        Bundle bund = new Bundle();
        bund.putInt("networkStatus", networkStatus);
        pkg.obj = bund;
        notifyUpdateUI(pkg);
    }
}
