/*
 * The constructor starts the shared ICloudServer, registers Bouncy Castle, installs the system
 * providers and creates the service with this object as its callback. runUntil is the only pump:
 * until a condition holds, it feeds each queued started-service intent to onStartCommand and idles
 * the main looper. run, runUntilEvent and login are conditions built on it.
 */
package com.quanonix.idevicecloud;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import icloudserver.ICloudServer;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.security.Security;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import phone.SystemProvider;

/**
 * Runs iCloudService as the phone would: the stand-in server and providers are up, and every
 * intent the service posts to itself goes to its onStartCommand on the main thread. The callbacks
 * it makes are recorded as text, such as "login true 0".
 */
public class ServiceDriver implements iCloudServiceCallback {
    public final iCloudService service;
    /**
     * A copy-on-write list lets callbacks add from any thread while the test thread calls contains
     * on it or streams over it, with no ConcurrentModificationException.
     */
    public final List<String> events = new CopyOnWriteArrayList<String>();
    /**
     * Counts delivered intents; each onStartCommand call gets the next id, starting at 1.
     */
    private int startId;

    public ServiceDriver() throws Exception {
        ICloudServer.shared();
        // Security providers are global to the JVM, so the provider is added only if no earlier
        // driver added it.
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        SystemProvider.install();
        // Robolectric creates the service and runs its onCreate before the callback is registered.
        service = Robolectric.setupService(iCloudService.class);
        service.registerCallback(this);
    }

    /** Hands on the service's intents until the condition holds. */
    public void runUntil(BooleanSupplier done) throws InterruptedException {
        // The deadline is 60 seconds. It is checked only while no intent is queued, so a steady
        // run of intents is never cut off mid-stream.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            // getNextStartedService removes the intent from the queue, so each intent is handled
            // once, and the condition is checked again after each one.
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent != null) {
                service.onStartCommand(intent, 0, ++startId);
                continue;
            }
            // With no intent queued, the main looper runs its posted tasks, and the 10 ms sleep
            // below gives work on other threads time to advance.
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("timed out; events: " + events);
            }
            Thread.sleep(10);
        }
    }

    /** Hands on the service's intents for a while. */
    public void run(long millis) throws InterruptedException {
        long until = System.currentTimeMillis() + millis;
        // The end time is fixed once, so the pump runs for the full time whatever events arrive.
        runUntil(() -> System.currentTimeMillis() >= until);
    }

    public void runUntilEvent(String event) throws InterruptedException {
        runUntil(() -> events.contains(event));
    }

    public void login(String appleId, String password) throws InterruptedException {
        // Clearing first keeps an earlier login's event from ending the wait; either result ends
        // it.
        events.clear();
        service.login(appleId, password);
        runUntil(() -> events.stream().anyMatch(e -> e.startsWith("login ")));
    }

    public void onLogin(boolean result, String username, int errorCode) {
        // The progress callbacks with empty bodies record nothing, so the events hold only
        // outcomes, starts, download progress and cancels.
        events.add("login " + result + " " + errorCode);
    }

    public void onLoginProgress(int progress) {
    }

    public void onSelectDevice(boolean result, String serialNum, int errorCode) {
        events.add("select " + result + " " + errorCode);
    }

    public void onSelectDeviceProgress(int progress) {
    }

    public void onContentDownloadStart(int nContentType) {
        events.add("download start " + nContentType);
    }

    public void onContentDownloadProgress(int nContentType) {
        events.add("download progress " + nContentType);
    }

    public void onContentDownloaded(boolean result, String serialNum, int nContentType, int errorCode) {
        events.add("downloaded " + nContentType + " " + result);
    }

    public void onWriteContentStart(int nContentType, int recordCount) {
        events.add("write start " + nContentType + " " + recordCount);
    }

    public void onWriteContentProgress(int nContentType, int percent, int processedCount) {
    }

    public void onWriteContentFinish(boolean result, int nContentType) {
        events.add("written " + nContentType + " " + result);
    }

    public void onTaskCanceled(int nContentType) {
        events.add("canceled " + nContentType);
    }

    public void onNetworkConnectionChanged(int networkStatus) {
    }
}
