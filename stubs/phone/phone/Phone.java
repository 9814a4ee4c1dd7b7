/*
 * Stand-in for the phone that runs the app, which this machine lacks. Under Robolectric it is the
 * launcher, the activity manager, the host of iCloudService, the permission prompt, the network and
 * the battery, and a screen that is read and driven by typed commands, one a line:
 *   type <view id> <text> | click <view id or button text> | row <n> | check <n> | allow | deny |
 *   back | network wifi|mobile|none | battery <percent> [charging] | notification [action title] |
 *   launch | show contacts|sms|calendar|bookmarks|wifi|alarms|files | quit
 * After each command it waits until the app is idle and prints the screen; an empty line waits
 * until the running transfer is done or paused. A malformed command is answered with the list.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quanonix.idevicecloud.iCloudService;
import com.quanonix.idevicecloud.iCloudServiceCallback;
import com.quanonix.idevicecloud.icloud.iCloud;
import com.quanonix.idevicecloud.ui.RootActivity;

import icloudserver.ICloudServer;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class Phone {
    /** The start: runs the phone under Robolectric and ends with it. */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Phone.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        boot();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && command(line.trim())) {
        }
    }

    public PrintStream out = System.out;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
    private final Set<Integer> writing = ConcurrentHashMap.newKeySet();
    private iCloudService service;
    private ShadowActivity.PermissionsRequest answered;
    private int startId;
    private int toasts;
    private long clock = System.currentTimeMillis();

    /** Starts the server and the phone's parts, then the app as a launcher does. */
    public void boot() throws Exception {
        out.println("iCloud stand-in server at " + ICloudServer.shared().getUrl());
        Security.addProvider(new BouncyCastleProvider());
        SystemProvider.install();
        shadowOf(app).grantPermissions("com.quanonix.idevicecloud.RECV_BROADCAST");
        service = Robolectric.buildService(iCloudService.class).create().get();
        service.registerCallback(new WriteWatcher());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, iCloudService.class),
                service.onBind(new Intent(app, iCloudService.class)));
        network("wifi");
        battery(100, false);
        command("launch");
    }

    /** Runs one command and prints the screen; false after quit. */
    public boolean command(String line) throws Exception {
        String[] words = line.split("\\s+", 3);
        String arg = words.length > 1 ? line.substring(line.indexOf(' ') + 1).trim() : "";
        Activity top = stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
        boolean malformed = words[0].matches("row|check") && !arg.matches("\\d+")
                || words[0].equals("battery") && !arg.matches("\\d+( charging)?")
                || words[0].equals("network") && !arg.matches("wifi|mobile|none");
        switch (malformed ? "?" : words[0]) {
            case "quit":
                return false;
            case "":
                // waits out the running work: done, paused or stuck for 15 s
                settle(15000);
                print();
                return true;
            case "type":
                View field = top == null || words.length < 3 ? null : find(top.getWindow().getDecorView(), words[1]);
                if (field instanceof EditText) {
                    ((EditText) field).setText(words[2]);
                } else {
                    out.println("no field " + words[1]);
                }
                break;
            case "click":
                View button = null;
                for (Dialog dialog : dialogs(top)) {
                    button = button == null ? find(dialog.getWindow().getDecorView(), arg) : button;
                }
                button = button == null && top != null ? find(top.getWindow().getDecorView(), arg) : button;
                if (button == null) {
                    out.println("nothing to click: " + arg);
                } else if (!button.isEnabled()) {
                    out.println(arg + " is disabled");
                } else {
                    button.performClick();
                }
                break;
            case "row":
            case "check":
                ListView list = top == null ? null : (ListView) first(top.getWindow().getDecorView(), v -> v instanceof ListView);
                int n = Integer.parseInt(arg);
                if (list == null || n < 0 || n >= list.getAdapter().getCount()) {
                    out.println("no row " + arg);
                } else if (words[0].equals("row")) {
                    list.performItemClick(list.getAdapter().getView(n, null, list), n, list.getAdapter().getItemId(n));
                } else {
                    CompoundButton box = (CompoundButton) first(list.getAdapter().getView(n, null, list), v -> v instanceof CompoundButton);
                    if (box != null) {
                        box.performClick();
                    }
                }
                break;
            case "allow":
            case "deny":
                answer(top, words[0].equals("allow"));
                break;
            case "back":
                back(top);
                break;
            case "network":
                network(arg);
                break;
            case "battery":
                battery(Integer.parseInt(words[1]), line.endsWith("charging"));
                break;
            case "notification":
                // as the system does when the notification or one of its actions is tapped
                PendingIntent tap = null;
                for (Notification shown : notifications()) {
                    tap = arg.isEmpty() ? shown.contentIntent : tap;
                    for (int i = 0; shown.actions != null && i < shown.actions.length; i++) {
                        tap = shown.actions[i].title.toString().equalsIgnoreCase(arg) ? shown.actions[i].actionIntent : tap;
                    }
                }
                if (tap == null) {
                    out.println("nothing to tap: " + arg);
                } else {
                    // Only the PendingIntent is sent. On Android, tapping the body of a
                    // notification with FLAG_AUTO_CANCEL also removes it, but here it stays in the
                    // list that print shows. When several notifications match, the last one in the
                    // list wins, so one tap never fires two intents.
                    tap.send();
                }
                break;
            case "launch":
                // the task of a running app only comes to the front
                if (stack.isEmpty()) {
                    start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, RootActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                break;
            case "show":
                show(arg);
                return true;
            default:
                out.println("commands: type, click, row, check, allow, deny, back, network, battery, notification, launch,"
                        + " show, quit");
                return true;
        }
        settle();
        print();
        return true;
    }

    // ---- the activity manager and the service host ----

    private void start(Intent intent) throws Exception {
        // Only FLAG_ACTIVITY_CLEAR_TASK and FLAG_ACTIVITY_SINGLE_TOP are honoured here. Android
        // also applies other launch flags, such as FLAG_ACTIVITY_CLEAR_TOP, and the launchMode
        // each activity declares in the manifest. Here any other intent simply puts a new instance
        // on top of the one stack.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        // FLAG_ACTIVITY_CLEAR_TASK empties the stack here even when FLAG_ACTIVITY_NEW_TASK is
        // absent. Android only clears the task when both flags are set.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                close(stack.size() - 1);
            }
        } else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 && top != null && top.get().getClass() == type) {
            top.newIntent(intent);
            return;
        } else if (top != null) {
            top.pause().stop();
        }
        stack.add(Robolectric.buildActivity(type, intent).setup());
    }

    private void close(int index) {
        ActivityController<? extends Activity> controller = stack.remove(index);
        if (index == stack.size()) {
            controller.pause().stop();
        }
        controller.destroy();
    }

    /** Ends the activities that finished; the one now on top comes back. */
    private boolean closeFinished() {
        ActivityController<? extends Activity> top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        boolean closed = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) {
                close(i);
                closed = true;
            }
        }
        if (closed && !stack.isEmpty() && stack.get(stack.size() - 1) != top) {
            stack.get(stack.size() - 1).restart().resume();
        }
        return closed;
    }

    private void settle() throws Exception {
        settle(1000);
    }

    /**
     * Hands on intents and runs the main looper until the app is idle: nothing has happened for
     * 200 ms, or for workingQuiet ms while a download runs.
     */
    private void settle(long workingQuiet) throws Exception {
        long quiet = System.currentTimeMillis();
        while (true) {
            boolean busy = closeFinished();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // Every start goes to the one service instance created in boot, and the value
                // onStartCommand returns is dropped. A stopSelf call never destroys it here. On
                // Android, a stopped service gets onDestroy, and the next start creates a fresh
                // instance with onCreate.
                service.onStartCommand(intent, 0, ++startId);
                busy = true;
            }
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null) {
                    start(intent);
                } else if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                    out.println("(the system opens " + intent.getAction() + ")");
                }
                busy = true;
            }
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            long now = System.currentTimeMillis();
            looper.idleFor(Duration.ofMillis(now - clock));
            clock = now;
            if (!looper.isIdle()) {
                looper.idle();
                busy = true;
            }
            // login, select and writing are waited for; a download only while it makes progress
            long wait = service.isLoginTaskRunning() || service.isSelectBackupTaskRunning() || !writing.isEmpty() ? 60000
                    : service.isDownloadTasksRunning() ? workingQuiet : 200;
            if (busy) {
                quiet = now;
            } else if (now - quiet > wait) {
                return;
            }
            Thread.sleep(10);
        }
    }

    /** Knows which content types are being written, so the phone waits for them. */
    private class WriteWatcher implements iCloudServiceCallback {
        public void onWriteContentStart(int nContentType, int recordCount) {
            writing.add(nContentType);
        }

        public void onWriteContentFinish(boolean result, int nContentType) {
            writing.remove(nContentType);
        }

        public void onTaskCanceled(int nContentType) {
            writing.clear();
        }

        public void onLogin(boolean result, String username, int errorCode) {
        }

        public void onLoginProgress(int progress) {
        }

        public void onSelectDevice(boolean result, String serialNum, int errorCode) {
        }

        public void onSelectDeviceProgress(int progress) {
        }

        public void onContentDownloadStart(int nContentType) {
        }

        public void onContentDownloadProgress(int nContentType) {
        }

        public void onContentDownloaded(boolean result, String serialNum, int nContentType, int errorCode) {
        }

        public void onWriteContentProgress(int nContentType, int percent, int processedCount) {
        }

        public void onNetworkConnectionChanged(int networkStatus) {
        }
    }

    // ---- the person's answers, the network and the battery ----

    private void answer(Activity top, boolean allow) {
        ShadowActivity.PermissionsRequest request = top == null ? null : shadowOf(top).getLastRequestedPermission();
        if (request == null || request == answered) {
            out.println("no permission request");
            return;
        }
        answered = request;
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            if (allow) {
                shadowOf(app).grantPermissions(request.requestedPermissions[i]);
            }
            // On deny, every requested permission is reported as PERMISSION_DENIED, including one
            // granted by an earlier allow. On Android, a permission the app already holds comes
            // back as PERMISSION_GRANTED whatever the person answers. Denying does not revoke an
            // earlier grant in either case.
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // as the system's answer does, this ends the request before the activity hears it
        ReflectionHelpers.setField(Activity.class, top, "mHasCurrentPermissionsRequest", false);
        top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private void back(Activity top) {
        Dialog dialog = dialogs(top).isEmpty() ? null : dialogs(top).get(0);
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent event = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
            if (dialog != null) {
                dialog.dispatchKeyEvent(event);
            } else if (top != null) {
                top.dispatchKeyEvent(event);
            }
        }
    }

    private void network(String kind) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(kind.equals("wifi") ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, kind.equals("wifi"),
                kind.equals("wifi") ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(kind.equals("none") ? NetworkInfo.DetailedState.DISCONNECTED
                : NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, !kind.equals("none"),
                kind.equals("none") ? NetworkInfo.State.DISCONNECTED : NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(cm).setActiveNetworkInfo(kind.equals("wifi") ? wifi : kind.equals("mobile") ? mobile : null);
        // The change goes out as a plain broadcast, so a receiver registered afterwards hears
        // nothing until the next network command. Android sends CONNECTIVITY_ACTION sticky, so a
        // newly registered receiver gets the current state at once. The active network itself can
        // still be read from ConnectivityManager at any time.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void battery(int percent, boolean charging) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, charging ? BatteryManager.BATTERY_PLUGGED_AC : 0)
                .putExtra(BatteryManager.EXTRA_STATUS, charging ? BatteryManager.BATTERY_STATUS_CHARGING
                        : BatteryManager.BATTERY_STATUS_DISCHARGING));
    }

    // ---- the screen ----

    /** The dialogs the activity shows, the newest first. */
    private static List<Dialog> dialogs(Activity activity) {
        List<Dialog> dialogs = new ArrayList<Dialog>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context context = dialog.getContext();
            while (context instanceof ContextWrapper && !(context instanceof Activity)) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (dialog.isShowing() && context == activity) {
                dialogs.add(0, dialog);
            }
        }
        return dialogs;
    }

    private static String idName(View view) {
        try {
            return view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** The first visible view, depth first, that matches. */
    private static View first(View view, Predicate<View> match) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (match.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = first(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The visible view with this id name, or the visible button or text with this text. */
    private static View find(View view, String name) {
        return first(view, v -> name.equals(idName(v)) || v instanceof TextView && !(v instanceof EditText)
                && ((TextView) v).getText().toString().equalsIgnoreCase(name));
    }

    private static String state(View view) {
        String s = view.isEnabled() ? "" : " (disabled)";
        if (view instanceof CompoundButton) {
            s += ((CompoundButton) view).isChecked() ? " [x]" : " [ ]";
        }
        if (view instanceof ProgressBar && !(view.getParent() instanceof ListView)) {
            s += " " + ((ProgressBar) view).getProgress() + "/" + ((ProgressBar) view).getMax();
        }
        return s;
    }

    /** The text as the screen shows it; a password shows as dots. */
    private static String shown(TextView view) {
        return view.getTransformationMethod() == null ? view.getText().toString()
                : view.getTransformationMethod().getTransformation(view.getText(), view).toString();
    }

    /** The texts and states of a view's visible parts, on one line. */
    private static void texts(View view, StringBuilder line) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" | ").append(shown((TextView) view));
        }
        if (view instanceof CompoundButton || view instanceof ProgressBar) {
            line.append(state(view));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), line);
        }
    }

    private void printView(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = idName(view);
        if (view instanceof ListView) {
            Adapter adapter = ((ListView) view).getAdapter();
            out.println(indent + "list " + id + ":");
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                StringBuilder row = new StringBuilder();
                texts(adapter.getView(i, null, (ListView) view), row);
                out.println(indent + "  row " + i + row);
            }
            return;
        }
        if (view instanceof TextView || view instanceof ProgressBar) {
            String text = view instanceof TextView ? shown((TextView) view) : "";
            if (id != null || text.length() > 0) {
                out.println(indent + (id != null ? id + ": " : "") + view.getClass().getSimpleName()
                        + (text.length() > 0 ? " \"" + text + "\"" : "") + state(view));
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            printView(((ViewGroup) view).getChildAt(i), indent);
        }
    }

    public void print() {
        if (stack.isEmpty()) {
            out.println("The app has closed.");
            return;
        }
        Activity top = stack.get(stack.size() - 1).get();
        out.println("== " + top.getClass().getSimpleName());
        printView(top.getWindow().getDecorView(), "  ");
        for (Dialog dialog : dialogs(top)) {
            out.println("  dialog:");
            printView(dialog.getWindow().getDecorView(), "    ");
        }
        ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
        if (request != null && request != answered) {
            out.println("  permission request: " + String.join(", ", request.requestedPermissions) + " (allow / deny)");
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (Notification n : notifications()) {
            StringBuilder actions = new StringBuilder();
            for (int i = 0; n.actions != null && i < n.actions.length; i++) {
                actions.append(i == 0 ? " [" : ", ").append(n.actions[i].title).append(i == n.actions.length - 1 ? "]" : "");
            }
            out.println("  notification: " + shadowOf(n).getContentTitle() + " - " + shadowOf(n).getContentText() + actions);
        }
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    // ---- what the app has written into the phone ----

    private void rows(Uri uri, String selection, String... columns) {
        try (Cursor c = app.getContentResolver().query(uri, columns, selection, null, "_id")) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder(" ");
                for (int i = 0; i < columns.length; i++) {
                    row.append(" ").append(columns[i]).append('=').append(c.getString(i));
                }
                out.println(row);
            }
        }
    }

    private void show(String what) {
        out.println("== " + what);
        switch (what) {
            case "contacts":
                rows(ContactsContract.Data.CONTENT_URI, null, "raw_contact_id", "mimetype", "data1", "data2", "data3");
                break;
            case "sms":
                rows(Telephony.Sms.CONTENT_URI, null, "address", "type", "date", "body");
                break;
            case "calendar":
                rows(CalendarContract.Events.CONTENT_URI, null, "_id", "title", "eventLocation", "dtstart", "dtend", "rrule");
                rows(CalendarContract.Reminders.CONTENT_URI, null, "event_id", "minutes");
                break;
            case "bookmarks":
                rows(Uri.parse("content://com.android.browser/bookmarks"), null, "_id", "title", "url", "folder", "parent");
                break;
            case "alarms":
                rows(Uri.parse("content://com.htc.android.alarmclock/alarm"), null, "hour", "minutes", "daysofweek", "enabled", "message");
                break;
            case "wifi":
                for (WifiConfiguration config : ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConfiguredNetworks()) {
                    out.println("  " + config.SSID + " " + config.allowedKeyManagement);
                }
                break;
            case "files":
                files(iCloud.finalOutputPath == null ? null : new File(iCloud.finalOutputPath));
                break;
            default:
                out.println("show contacts|sms|calendar|bookmarks|wifi|alarms|files");
        }
    }

    private void files(File file) {
        if (file != null && file.isDirectory()) {
            for (File child : file.listFiles()) {
                files(child);
            }
        } else if (file != null && file.exists()) {
            out.println("  " + file.getPath() + " (" + file.length() + " bytes, "
                    + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(file.lastModified())) + ")");
        }
    }
}
