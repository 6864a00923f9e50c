package com.ixroto.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.VpnManager;
import android.net.VpnProfileState;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;

import com.renlalin.openvpn.OpenVPNService;
import com.renlalin.vpnsdk.VPNSDK;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnManager;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The device's part that Robolectric does not play, for the app's VPN (test and example support,
 * not app code). Call {@link #install()} once per test or application before the app runs, then
 * {@link #await} (or {@link #pump()}) while waiting for the app, and {@link #shutdown()} at the end.
 * The shadows next to this class (VpnService.Builder, LocalSocket, LocalServerSocket) are named in
 * robolectric.properties; closing a tun's ParcelFileDescriptor needs the JVM option
 * --add-opens=java.base/java.io=ALL-UNNAMED (Robolectric's close reflects into FileDescriptor).
 */
public final class AndroidHost {
    /**
     * All state is static and shared by every test in the JVM. install() resets the service, the
     * tun and the VPN network.
     */
    private static Path dir;
    private static ServiceController<OpenVPNService> controller;
    private static int startId;
    /**
     * Written by openTun, which may run off the test thread, and read by pump.
     */
    private static volatile ShadowVpnBuilder tun;
    private static volatile RandomAccessFile tunHostEnd;
    private static volatile long tunSince;
    private static Network vpnNetwork;
    private static NetworkInfo networkBeforeVpn;
    /**
     * The result code handed to the consent activity. It is 0 (RESULT_CANCELED) until askConsent
     * sets it.
     */
    private static int consentAnswer;

    private AndroidHost() {
    }

    /**
     * A device id, VPN consent given, the native library dir holding the stand-in executables (scripts running
     * their main classes on this JVM's class path), no service running.
     */
    public static void install() throws Exception {
        giveDeviceId(RuntimeEnvironment.getApplication());
        controller = null;
        tun = null;
        vpnNetwork = null;
        // A null prepare result means consent is already given, so VpnService.prepare returns
        // null.
        ShadowVpnService.setPrepareResult(null);
        dir = Files.createTempDirectory("androidhost");
        Path lib = Files.createDirectory(dir.resolve("lib"));
        // The OpenVPN and IKEv2 executables run the same main class. The proxies get their kind as
        // the first argument.
        executable(lib, "libopenvpnexe.so", "exe.OpenVpnProcess");
        executable(lib, "libikev2.so", "exe.OpenVpnProcess");
        executable(lib, "libnaive.so", "exe.ProxyProcess naive");
        executable(lib, "libxray.so", "exe.ProxyProcess xray");
        Application app = RuntimeEnvironment.getApplication();
        // Set on both the live ApplicationInfo and the package manager's copy, because the app may
        // read either one.
        app.getApplicationInfo().nativeLibraryDir = lib.toString();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.nativeLibraryDir = lib.toString();
        // The ActivityManager starts with no service listed as running.
        setRunning(false);
    }

    /** Gives the device an Android id when Robolectric left it unset (the SDK sends it as device id). */
    public static void giveDeviceId(Context context) {
        ContentResolver resolver = context.getContentResolver();
        // Only when unset, so an id already given survives a second call.
        if (Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID) == null) {
            Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "robolectric-device-1");
        }
    }

    private static void executable(Path lib, String name, String mainClass) throws IOException {
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        Path script = lib.resolve(name);
        // exec makes the script's process the JVM itself, and "$@" passes the app's arguments
        // through. The small heap and C1-only compilation keep each child quick to start. Neither
        // path may contain a single quote.
        Files.writeString(script, "#!/bin/sh\nCLASSPATH='" + System.getProperty("java.class.path") + "' exec '"
                + java + "' -Xmx64m -XX:TieredStopAtLevel=1 " + mainClass + " \"$@\"\n");
        // Without the execute bit the SDK cannot start the script as a native binary.
        script.toFile().setExecutable(true);
    }

    /**
     * VPN consent not given yet (after install it is): the system asks when the app needs it, and
     * the user grants it (true) or refuses. Both VpnService.prepare and the IKEv2 platform profile ask.
     */
    public static void askConsent(boolean userGrants) {
        // RESULT_OK grants consent, and any other code refuses it.
        consentAnswer = userGrants ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        // A non-null intent makes both prepare and profile provisioning report that consent is
        // still needed.
        setConsentIntent(new Intent("android.net.vpn.action.CONFIRM"));
    }

    private static void setConsentIntent(Intent ask) {
        ShadowVpnService.setPrepareResult(ask);
        ((ShadowVpnManager) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(VpnManager.class)))
                .setProvisionVpnProfileResult(ask);
    }

    /** The app's consent activity is created; the consent it asks for is answered as askConsent said. */
    private static void startRequestedActivities() {
        Intent intent;
        // Drains every activity started since the last round. Activities other than VPNActivity
        // are dropped, not kept.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            ComponentName component = intent.getComponent();
            if (component == null || !component.getClassName().equals(VPNSDK.VPNActivity.class.getName())) continue;
            Activity activity = Robolectric.buildActivity(VPNSDK.VPNActivity.class, intent).setup().get();
            ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
            // An activity that asked for nothing is left unanswered.
            if (ask == null) continue;
            // The consent request is cleared before answering, so a prepare call made after the
            // result sees consent given.
            if (consentAnswer == Activity.RESULT_OK) setConsentIntent(null);
            shadowOf(activity).receiveResult(ask.intent, consentAnswer, null);
        }
    }

    /**
     * One round of the device: runs what is due on the main looper, creates and starts the
     * services the app asked for, destroys the one that stopped itself, and brings the VPN network
     * up or down.
     */
    public static void pump() {
        // Runs what is already posted before looking at the service.
        shadowOf(Looper.getMainLooper()).idle();
        // A service that stopped itself is destroyed here, as the system would do, and its tun
        // goes with it.
        if (controller != null && shadowOf(controller.get()).isStoppedBySelf()) {
            controller.destroy();
            controller = null;
            tun = null;
            setRunning(false);
        }
        Intent intent;
        // Starts are drained one by one. Only OpenVPNService is run; other starts are dropped.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            if (component != null && component.getClassName().equals(OpenVPNService.class.getName())) {
                startService(intent);
            }
        }
        // Runs after the services, so an activity they start is answered in the same round.
        startRequestedActivities();
        updateVpnNetwork();
        // Runs again so callbacks posted by the steps above are delivered before the caller
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pumps until the condition holds; fails after the timeout. */
    public static void await(String what, long timeoutMillis, BooleanSupplier condition) throws InterruptedException {
        // The condition is checked after each pump, so one that already holds returns after one
        // round even with a zero timeout.
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            pump();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting for " + what);
            // Gives the service's threads and executables time between rounds.
            Thread.sleep(10);
        }
    }

    /** Starts OpenVPNService as Android does: created once, then onStartCommand (intent may be null). */
    public static OpenVPNService startService(Intent intent) {
        // Created once, and later starts reuse it, as Android sends onStartCommand again to a
        // running service.
        if (controller == null) {
            controller = Robolectric.buildService(OpenVPNService.class, intent).create();
            setRunning(true);
        }
        // startId keeps growing across the JVM, so each start gets a new id, as Android gives.
        controller.get().onStartCommand(intent, 0, ++startId);
        return controller.get();
    }

    /** The running OpenVPNService, or null. */
    public static OpenVPNService service() {
        return controller == null ? null : controller.get();
    }

    /** The Builder of the last tun established. */
    public static ShadowVpnBuilder tun() {
        return tun;
    }

    /** Puts bytes into the last tun as apps sending through the VPN would. */
    public static void sendThroughTun(int bytes) throws IOException {
        // Zeros are written: the tun sees the byte count, not the content. A tun must have been
        // opened first.
        tunHostEnd.write(new byte[bytes]);
    }

    /** The "status" extra of each broadcast the app sent with its package name + this suffix, in order. */
    public static List<String> statuses(String actionSuffix) {
        Application app = RuntimeEnvironment.getApplication();
        while (true) {
            try {
                List<String> statuses = new ArrayList<>();
                for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                    // Example: with package a.b and suffix .X, only the action a.b.X counts.
                    if ((app.getPackageName() + actionSuffix).equals(intent.getAction())) statuses.add(intent.getStringExtra("status"));
                }
                return statuses;
            } catch (ConcurrentModificationException e) {
                // The service's threads broadcast while the list is read: read it again.
            }
        }
    }

    /** A tun is a FIFO: reads block until apps send (see sendThroughTun) and never end. */
    static ParcelFileDescriptor openTun(ShadowVpnBuilder builder) throws IOException {
        // nanoTime keeps the FIFO names apart when several tuns are made in one run.
        File fifo = dir.resolve("tun" + System.nanoTime()).toFile();
        try {
            // mkfifo must be on the machine's path, and a non-zero exit fails the tun.
            if (new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor() != 0) throw new IOException("mkfifo failed");
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        // Opened read-write, so the open does not block waiting for a reader, and the FIFO never
        // reports end of file while this end is open.
        RandomAccessFile hostEnd = new RandomAccessFile(fifo, "rw");
        // Closing a descriptor does not wake a thread blocked reading it: one byte does.
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_WRITE,
                new Handler(Looper.getMainLooper()), e -> {
                    try {
                        hostEnd.write(0);
                    } catch (IOException ignored) {
                    }
                });
        // tun is written last, so a reader that sees tun also sees its host end and start time.
        tunHostEnd = hostEnd;
        tunSince = System.currentTimeMillis();
        tun = builder;
        return pfd;
    }

    private static void setRunning(boolean running) {
        Context app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, OpenVPNService.class);
        // Listed as a started foreground service. An empty list means not running.
        info.started = true;
        info.foreground = true;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(running ? Collections.singletonList(info) : Collections.emptyList());
    }

    /**
     * A VPN is up while the running service has a tun (from 100 ms after it was made, as a device
     * takes a moment) or while the platform IKEv2 profile is connected. Up, it is the default
     * network: a VPN transport over Wi-Fi, owned by the app; down, the network before it is back.
     * Default-network callbacks hear both changes.
     */
    private static void updateVpnNetwork() {
        Application app = RuntimeEnvironment.getApplication();
        VpnProfileState ikev2 = ((VpnManager) app.getSystemService(Context.VPN_MANAGEMENT_SERVICE)).getProvisionedVpnProfileState();
        // Example: a tun made at t=1000 ms counts as up from a pump at t=1100 ms.
        boolean up = (tun != null && System.currentTimeMillis() - tunSince >= 100)
                || (ikev2 != null && ikev2.getState() == VpnProfileState.STATE_CONNECTED);
        // Only a change is applied, so callbacks fire once per transition.
        if (up == (vpnNetwork != null)) return;
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (up) {
            // Saved so the same network comes back when the VPN goes down.
            networkBeforeVpn = cm.getActiveNetworkInfo();
            NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED);
            vpnNetwork = ShadowNetwork.newInstance(ConnectivityManager.TYPE_VPN);
            shadowOf(cm).addNetwork(vpnNetwork, info);
            shadowOf(cm).setActiveNetworkInfo(info);
            NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            // Without NOT_VPN the network counts as a VPN.
            shadowOf(caps).removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
            // Owned by the app's uid, like a VPN the app established itself.
            caps.setOwnerUid(app.getApplicationInfo().uid);
            shadowOf(cm).setNetworkCapabilities(vpnNetwork, caps);
        } else {
            shadowOf(cm).removeNetwork(vpnNetwork);
            vpnNetwork = null;
            shadowOf(cm).setActiveNetworkInfo(networkBeforeVpn);
            Network active = cm.getActiveNetwork();
            // The capabilities are set again so callbacks hear the restored network, not just the
            // removal.
            if (active != null) shadowOf(cm).setNetworkCapabilities(active, cm.getNetworkCapabilities(active));
        }
    }

    /** Revokes the VPN as the system does (onRevoke), waits for the service and executables to end, cleans up. */
    public static void shutdown() throws Exception {
        if (controller != null) {
            // onRevoke is called as the system would call it. The service is expected to stop
            // itself, and pump then destroys it.
            controller.get().onRevoke();
            await("the service to stop", 15000, () -> controller == null);
        }
        // The app's threads watching an executable end with it.
        await("the executables to end", 15000, () -> ProcessHandle.current().descendants().noneMatch(ProcessHandle::isAlive));
        // A pause for the last broadcasts from the ending threads, then one more pump to deliver
        // them.
        Thread.sleep(300);
        pump();
        // Closing a server also removes its /tmp socket and its link.
        for (ShadowLocalSocket socket : ShadowLocalSocket.BOUND.values()) socket.closeServer();
        try (Stream<Path> files = Files.walk(dir)) {
            // Reverse order deletes files before the directories that hold them.
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }
}
