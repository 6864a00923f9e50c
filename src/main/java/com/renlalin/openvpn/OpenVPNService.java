/*
 * Runs a VPN service that starts one of several tunnel protocols picked by the stored config,
 * reports their progress and traffic as broadcasts, and keeps a foreground notification showing
 * state and speeds. onStartCommand builds a ConfigManager, and startVPNService runs setup on its
 * own thread, dispatching on the protocol string to the WireGuard path (GoBackend, a retrying up
 * and a one-second statistics timer) or to paths that stop the previous management and instance
 * before starting a new one. The static fields management, backend, tunnel, vpnInstance and timer
 * hold the single active session, and stopVPN tears all of them down. sendStatusBroadcast records
 * the status that showNotification turns into the title, and sendByteCount stores the totals it
 * turns into speeds.
 */
package com.renlalin.openvpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.wireguard.android.backend.BackendException;
import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Statistics;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.BadConfigException;
import com.wireguard.config.Config;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArraySet;

public class OpenVPNService extends GoBackend.VpnService implements IOpenVPNServiceInternal {
    
    /**
     * Static, so it outlives any one service object; set by the OpenVPN and IPsec paths, stopped
     * and cleared by the proxy paths before they start.
     */
    private static OpenVPNManagement management;
    /**
     * WireGuard backend and tunnel; both are cleared when the tunnel reports DOWN or when stopVPN
     * brings it down without error.
     */
    private static GoBackend backend;
    private static WgTunnel tunnel;
    /**
     * Whichever protocol instance was started last; every start path stops a running one before
     * replacing it.
     */
    private static IVPNInstance vpnInstance;

    /**
     * Gate for showNotification: stopService sets it false on Android O and later so later status
     * updates no longer post the foreground notification, and createNotification sets it true
     * again.
     */
    private static boolean serviceRunning = true;
    private static final String CHANNEL_ID = "openvpn_notify";
    /**
     * These action strings stay null until onCreate builds them from the package name.
     */
    private static String BROADCAST_STATUS;
    private static String BROADCAST_BYTECOUNT;
    private static String BROADCAST_SERVICE_STATUS;
    public OpenVPNInterface vpnInterface;
    private AuthData lastAuth;
    private OpenVPNConfig lastConfig;

    private List<String> disallowedPackages;

    /**
     * CMD 1 stops the VPN and CMD 2 re-broadcasts the current state; a missing extra reads as -1
     * and, like any other value, is ignored.
     */
    private final BroadcastReceiver serviceControlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int command = intent.getIntExtra("CMD", -1);
            switch (command) {
                case 1: stopVPN(); break;
                case 2: updateState(); break;
            }
        }
    };

    /**
     * Returns the same AIDL stub that onBind hands to non-VpnService clients.
     */
    public IBinder asBinder() {
        return mBinder;
    }
    public static final String CONNECT = "OPENVPN_SERVICE_CONNECT";

    public static final String SERVICE_STATUS_FAILED = "FAILED";
    public static final String SERVICE_STATUS_CONNECTING = "CONNECTING";

    /**
     * Last WireGuard state, written by the tunnel callback and by updateState.
     */
    private Tunnel.State currentState;

    /**
     * Single statistics poller; up cancels any previous one before scheduling a new one.
     */
    private static Timer timer;

    private String lastExitStatus;
    /**
     * Last string sent through either broadcast method; showNotification parses it with
     * OpenVPNState.fromString to choose the title.
     */
    private String status = "DISCONNECTED";

    private String lastProtocol = "OpenVPN";
    /**
     * bytesIn and bytesOut are cumulative totals from the last sendByteCount; the prev values and
     * lastTime are snapshots from the previous notification refresh, used to compute rates.
     */
    private long bytesIn = 0;
    private long bytesOut = 0;
    private long prevBytesIn = 0;
    private long prevBytesOut = 0;
    private long lastTime = 0;

    /**
     * Duplicate IDs collapse, so registering "WG" twice needs only one unregister; the
     * copy-on-write set lets different threads add and remove without extra locking.
     */
    private final Set<String> registeredThreads = new CopyOnWriteArraySet<>();

    public void registerThread(String threadID) {
        registeredThreads.add(threadID);
    }

    /**
     * When the set becomes empty the whole service stops; removing an ID that was never added
     * still stops it if the set is already empty.
     */
    public void unregisterThread(String threadID) {
        registeredThreads.remove(threadID);
        if (registeredThreads.isEmpty()) {
            stopService();
        }
    }

    /**
     * On O and later it also clears serviceRunning and removes the foreground notification; below
     * O only stopSelf runs.
     */
    public void stopService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            serviceRunning = false;
            stopForeground(true);
        }
        stopSelf();
    }

    /**
     * Draws at the drawable's intrinsic size, so the drawable must report a positive width and
     * height, since createBitmap rejects sizes of zero or less.
     */
    private Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Does nothing below O; otherwise it registers the silent channel, which Android keeps as is
     * if it already exists, and then posts the notification.
     */
    private void createNotification() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        serviceRunning = true;

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "openvpn", NotificationManager.IMPORTANCE_NONE);
        notificationChannel.setLightColor(Color.RED);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        mNotificationManager.createNotificationChannel(notificationChannel);

        showNotification();
    }

    /**
     * Byte variant of the formatter below.
     */
    private String readableBytes(long size) {
        return readableBytes(size, "B", new String[] {"KB", "MB", "GB", "TB"});
    }
    /**
     * Divides by 1024 while the value is strictly above 1024, truncating each time: 1024 stays
     * "1024 B", 1536 gives "1 KB", and 3000000 gives 2929 KB and then "2 MB". The last unit caps
     * the scale.
     */
    private String readableBytes(long brutto, String unit_raw, String[] units) {
        long netto = brutto;
        String unit = unit_raw;
        for (String u : units) {
            if (netto > 1024) {
                netto = netto / 1024;
                unit = u;
            } else {
                break;
            }
        }
        return netto + " " + unit;
    }

    /**
     * Undoes the receiver registration made in onCreate.
     */
    public void onDestroy() {
        unregisterReceiver(serviceControlReceiver);
        super.onDestroy();
    }

    /**
     * An empty string in the metadata counts as missing and falls back to the default, the same as
     * a key that is absent or no metadata at all.
     */
    private String getValueFromBundle(Bundle metaData, String key, String or) {
        String res = metaData == null ? "" : metaData.getString(key, "");
        if ("".equals(res)) {
            return or;
        }
        return res;
    }

    /**
     * Posts only on O and later, while serviceRunning is true, and only if the icon resource
     * resolves; otherwise no notification is shown and startForeground is not called.
     */
    private void showNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!serviceRunning) {
                return;
            }

            //get resources
            Resources res = getApplicationContext().getResources();
            //getting the packagename from application context
            String packagename = getApplicationContext().getPackageName();
            //getting application info
            ApplicationInfo appInfo = getApplicationInfo();
            //create icon from resource drawable
            Bitmap iconLarge = null;
            String iconName = "ic_stat_name";
            String activityName = ".MainActivity";
            String intentAction = "android.intent.action.MAIN";
            try {
                // Manifest metadata can override the icon name, target activity and intent action;
                // a missing package entry keeps the defaults.
                ApplicationInfo app = getPackageManager().getApplicationInfo(packagename, PackageManager.GET_META_DATA);
                Bundle bundle = app.metaData;
                iconName = getValueFromBundle(bundle, "VPN_NOTIFICATION_ICON", "ic_stat_name");
                activityName = getValueFromBundle(bundle, "VPN_PENDING_INTENT_ACTIVITY", ".MainActivity");
                intentAction = getValueFromBundle(bundle, "VPN_PENDING_INTENT", "android.intent.action.MAIN");
            } catch (PackageManager.NameNotFoundException e) {
            }
            // getIdentifier returns 0 when no drawable has that name, and a 0 here skips the whole
            // notification.
            int resId = res.getIdentifier(iconName, "drawable", packagename);
            Drawable iconRes = resId == 0 ? null : ResourcesCompat.getDrawable(res, resId, null);

            if (iconRes != null) {
                iconLarge = drawableToBitmap(getPackageManager().getApplicationIcon(appInfo));

                Intent activityIntent = new Intent(intentAction);
                StringBuilder activityClass = new StringBuilder();
                // A relative name such as ".MainActivity" in package "a.b" becomes
                // "a.b.MainActivity"; a full class name is used unchanged.
                if (activityName.startsWith(".")) {
                    activityClass.append(packagename);
                }
                activityClass.append(activityName);
                activityIntent.setComponent(new ComponentName(packagename, activityClass.toString()));
                activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                stackBuilder.addNextIntentWithParentStack(activityIntent);

                // Request code 0 with FLAG_UPDATE_CURRENT reuses and updates the same
                // PendingIntent on every refresh; FLAG_IMMUTABLE supplies the explicit mutability
                // newer Android versions require.
                PendingIntent pendingIntent = stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);

                // Both connecting levels share one title; any level other than those and connected
                // shows "Disconnected".
                switch(OpenVPNState.fromString(status).getLevel()) {
                    case OpenVPNState.LEVEL_CONNECTING_SERVER_NOT_REPLIED:
                    case OpenVPNState.LEVEL_CONNECTING_SERVER_REPLIED:
                            builder.setContentTitle("Connecting");
                            break;
                    case OpenVPNState.LEVEL_CONNECTED:
                            builder.setContentTitle("Connected: " + lastProtocol);
                            break;
                    default: builder.setContentTitle("Disconnected");
                }

                // Rate is the growth of the totals since the last refresh over the elapsed
                // milliseconds, times 8000 to get bit/s: 125000 bytes in 1000 ms gives 1000000
                // bit/s, shown as "976 kbit/s".
                long nowBytesIn = bytesIn - prevBytesIn;
                long nowBytesOut = bytesOut - prevBytesOut;
                long time = new Date().getTime();
                long delta = time - lastTime;
                lastTime = time;

                double speedIn=0, speedOut=0;
                // Two refreshes in the same millisecond give a delta of 0, so the speeds stay 0
                // rather than dividing by zero.
                if (delta > 0) {
                    speedIn = nowBytesIn * 1000.0 * 8.0 / delta;
                    speedOut = nowBytesOut * 1000.0 * 8.0 / delta;

                }

                // Snapshots move on every refresh, including status-triggered ones, so the next
                // rate covers only the time since this call.
                prevBytesIn = bytesIn;
                prevBytesOut = bytesOut;
                builder.setContentText("\u2193 " + readableBytes(Math.round(speedIn), "bit/s", new String[] {"kbit/s", "Mbit/s", "Gbit/s", "Tbit/s"}) + " " + readableBytes(bytesIn) + " - \u2191 " + readableBytes(Math.round(speedOut), "bit/s", new String[] {"kbit/s", "Mbit/s", "Gbit/s", "Tbit/s"}) + " " + readableBytes(bytesOut));

                // Frequent refreshes update the text without alerting again.
                builder.setOnlyAlertOnce(true);

                builder.setOngoing(true);
                builder.setLargeIcon(iconLarge);

                builder.setSmallIcon(resId);
                builder.setPriority(Notification.PRIORITY_HIGH);
                builder.setContentIntent(pendingIntent);
                Notification notification = builder.build();
                // Reusing id 101 replaces the existing notification; on Android 14 and later the
                // system-exempted service type is passed, and any exception is swallowed, leaving
                // the service not in the foreground.
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        startForeground(101, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
                    } else {
                        startForeground(101, notification);
                    }
                } catch (Exception ignored) {}
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        String packagename = getApplicationContext().getPackageName();
        // Action names are prefixed with the package name, and the control receiver is registered
        // as not exported, so broadcasts from other apps don't reach it.
        BROADCAST_STATUS = packagename + ".VPN_STATUS";
        BROADCAST_SERVICE_STATUS = packagename + ".SERVICE_STATUS";
        BROADCAST_BYTECOUNT = packagename + ".BYTECOUNT";

        ContextCompat.registerReceiver(this, serviceControlReceiver, new IntentFilter(packagename + ".VPNSERVICE"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }
    private void startVPNService(ConfigManager configManager) {
        // The setup runs on its own thread; IOException from any protocol start is reported as
        // EXITING, and the notification is refreshed either way.
        new VPNThread(() -> {
            try {
                // Config and auth are re-read on every start and kept for later use.
                lastConfig = new OpenVPNConfig(configManager.getConfig());
                lastAuth = configManager.getAuthData();

                // Disallowed packages arrive as one semicolon-separated string: "a;b" becomes [a,
                // b], an empty string becomes a one-element list holding "", and null means no
                // exclusions.
                String packages = configManager.getDisallowedPackages();
                if (packages == null) {
                    disallowedPackages = null;
                } else {
                    disallowedPackages = Arrays.asList(packages.split(";"));
                }

                String protocol = configManager.getProtocol();
                // Counters reset so the first refresh of the new session doesn't compute a rate
                // against the old session's totals.
                bytesIn = 0;
                bytesOut = 0;
                prevBytesIn = 0;
                prevBytesOut = 0;

                lastTime = new Date().getTime();

                // Any other protocol value, null included, falls through to OpenVPN.
                if ("ipsec".equals(protocol)) {
                    lastProtocol = "IKEv2";
                    startIPSEC(lastConfig, lastAuth);
                } else if ("ss2".equals(protocol)) {
                    lastProtocol = "Stealth Mode";
                    startShadowsocks(lastConfig);
                } else if ("np".equals(protocol)) {
                    lastProtocol = "StealthUP Mode";
                    startNP(lastConfig);
                } else if ("xr".equals(protocol)) {
                    lastProtocol = "XRay Mode";
                    startXR(lastConfig);
                } else if ("wg".equals(protocol)) {
                    lastProtocol = "WireGuard";
                    startWg(lastConfig);
                } else {
                    lastProtocol = "OpenVPN";
                    startVPN(lastConfig, lastAuth, disallowedPackages);
                }
            } catch (IOException e) {
                sendStatusBroadcast("EXITING");
            }
            // Runs whether or not the start succeeded, so the notification reflects the new
            // status.
            createNotification();
        }, "VPN Starter").start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The foreground notification is posted before any setup work starts.
        createNotification();
        // A null intent or one addressed to another package starts with a ConfigManager built
        // without an intent; an intent from this package starts only with the CONNECT action, and
        // other actions just refresh the notification.
        if ((intent == null) ||
                (intent.getComponent() == null) ||
                (!intent.getComponent().getPackageName().equals(getPackageName()))) {
            startVPNService(
                    new ConfigManager(this, null));
        } else {
            if (CONNECT.equals(intent.getAction())) {
                startVPNService(
                        new ConfigManager(this, intent));
            }
        }
        // The system won't recreate the service on its own after killing it.
        return Service.START_NOT_STICKY;
    }

    /**
     * Maps tunnel states to status strings; any other state broadcasts nothing.
     */
    private void notifyStatus(Tunnel.State state) {
        switch (state) {
            case UP:
                sendStatusBroadcast("CONNECTED");
                break;
            case DOWN:
                sendStatusBroadcast("FINISHED");
                break;
            case TOGGLE:
                sendStatusBroadcast("CONNECTING");
                break;
            default:
                // not supported
        }
    }


    /**
     * Brings the tunnel up, then polls statistics every second starting after one second. Only
     * UNABLE_TO_START_VPN is retried, after a 2 s sleep: retry 5 allows up to six attempts and
     * about ten seconds of waiting. Any other failure unregisters "WG" and broadcasts FINISHED.
     */
    private void up(Config config, int retry) {
        try {
            backend.setState(tunnel, Tunnel.State.UP, config);
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        Statistics stat = backend.getStatistics(tunnel);
                        sendByteCount(stat.totalRx(), stat.totalTx());
                    } catch (Exception e) {
                        // A failed statistics read, such as after the tunnel has been cleared,
                        // cancels the polling.
                        timer.cancel();
                    }
                }
            }, 1000, 1000);
        } catch (BackendException e) {
            if (e.getReason().equals(BackendException.Reason.UNABLE_TO_START_VPN) && retry > 0) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ignored) {
                }
                // Recursion depth is bounded by the retry count.
                up(config, retry - 1);
            } else {
                unregisterThread("WG");
                sendStatusBroadcast("FINISHED");
            }
        } catch (Exception ignored) {
            unregisterThread("WG");
            sendStatusBroadcast("FINISHED");
        }
    }
    public void startWg(OpenVPNConfig config) {
        // Registering "WG" ties the service's lifetime to the tunnel: its unregister on DOWN or
        // failure stops the service once no other IDs remain.
        this.registerThread("WG");
        sendStatusBroadcast("CONNECTING");
        currentState = Tunnel.State.DOWN;
        // The callback forwards each state as a broadcast; on DOWN it also stops polling and
        // clears the static tunnel and backend.
        tunnel = new WgTunnel(state -> {
            currentState = state;
            OpenVPNService.this.notifyStatus(state);
            if (state == Tunnel.State.DOWN) {
                unregisterThread("WG");
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                tunnel = null;
                backend = null;
            }
        });
        backend = new GoBackend(this);
        GoBackend.setAlwaysOnCallback(() -> Log.d("WG", "always on triggered"));
        super.onStartCommand(null, 0, 0);

        // The WireGuard text is parsed as UTF-8; a parse failure broadcasts FINISHED and
        // unregisters before any tunnel is brought up.
        ByteArrayInputStream configStream = new ByteArrayInputStream(config.getWGConfig().getBytes(StandardCharsets.UTF_8));
        Config wgConfig;
        try {
            wgConfig = Config.parse(configStream);
        } catch (BadConfigException | IOException e) {
            Log.d("WG", "Bad config");
            sendStatusBroadcast("FINISHED");
            unregisterThread("WG");
            return;
        }
        // Runs on its own thread because up can sleep between retries.
        new VPNThread(() -> up(wgConfig, 5), "WG_UP").start();
    }

    /**
     * Stops any management process and running instance so only one session runs, then configures
     * a full-tunnel default route with the server's address excluded as a /32, so traffic to the
     * server itself does not enter the tunnel.
     */
    public void startShadowsocks(OpenVPNConfig config) throws IOException {
        if (management != null) {
            management.stop();
            management = null;
        }
        if (vpnInstance != null && vpnInstance.isRunning()) {
            vpnInstance.stop();
        }

        vpnInstance = new ShadowSocksVPNInstance(this);
        vpnInterface = new OpenVPNInterface();

        ShadowSocksConfig shadowSocksConfig = config.getShadowsocksConfig();

        // openTUN builds the TUN from vpnInterface, so its address, routes and DNS are set before
        // the instance starts.
        vpnInterface.setIP(((ShadowSocksVPNInstance) vpnInstance).getIp());

        vpnInterface.addRoute("0.0.0.0 0.0.0.0");
        vpnInterface.addExcludedNetwork(shadowSocksConfig.serverAddress, 32);
        vpnInterface.addDNS(shadowSocksConfig.dns1);
        vpnInterface.addDNS(shadowSocksConfig.dns2);

        vpnInstance.start(config, null);
    }

    /**
     * Same sequence as the Shadowsocks path with an NP instance, read through the ProxyVPNInstance
     * type for its address.
     */
    public void startNP(OpenVPNConfig config) throws IOException {
        if (management != null) {
            management.stop();
            management = null;
        }
        if (vpnInstance != null && vpnInstance.isRunning()) {
            vpnInstance.stop();
        }

        vpnInstance = new NPVPNInstance(getApplicationContext(), this);
        vpnInterface = new OpenVPNInterface();

        ShadowSocksConfig ssConfig = config.getShadowsocksConfig();

        vpnInterface.setIP(((ProxyVPNInstance) vpnInstance).getIp());

        vpnInterface.addRoute("0.0.0.0 0.0.0.0");
        vpnInterface.addExcludedNetwork(ssConfig.serverAddress, 32);
        vpnInterface.addDNS(ssConfig.dns1);
        vpnInterface.addDNS(ssConfig.dns2);

        vpnInstance.start(config, null);
    }

    /**
     * Same sequence as the other proxy paths, with server and DNS taken from the XR config.
     */
    public void startXR(OpenVPNConfig config) throws IOException {
        if (management != null) {
            management.stop();
            management = null;
        }
        if (vpnInstance != null && vpnInstance.isRunning()) {
            vpnInstance.stop();
        }

        vpnInstance = new XRVPNInstance(getApplicationContext(), this);
        vpnInterface = new OpenVPNInterface();

        XRConfig xrConfig = config.getXRConfig();

        vpnInterface.setIP(((ProxyVPNInstance) vpnInstance).getIp());

        vpnInterface.addRoute("0.0.0.0 0.0.0.0");
        vpnInterface.addExcludedNetwork(xrConfig.serverAddress, 32);
        vpnInterface.addDNS(xrConfig.dns1);
        vpnInterface.addDNS(xrConfig.dns2);

        vpnInstance.start(config, null);
    }

    /**
     * Replaces management on every start; if the instance fails to initialize or management is not
     * running after run, it broadcasts EXITING and returns without starting. The instance then
     * starts with the management socket name.
     */
    public void startIPSEC(OpenVPNConfig config, AuthData authData) throws IOException {
        if (management == null) {
            management = new OpenVPNManagement(getApplicationContext().getCacheDir().getAbsolutePath(), this, authData, "isocket");
        } else {
            management.stop();
            management = new OpenVPNManagement(getApplicationContext().getCacheDir().getAbsolutePath(), this, authData, "isocket");
        }

        if (vpnInstance != null && vpnInstance.isRunning()) {
            vpnInstance.stop();
        }

        vpnInstance = new IPSecInstance(getApplicationContext(), this);
        if (!vpnInstance.initialized()) {
            sendStatusBroadcast("EXITING");
            return;
        }

        management.run();
        if (!management.isRunning()) {
            sendStatusBroadcast("EXITING");
            return;
        }

        vpnInterface = new OpenVPNInterface();

        vpnInstance.start(config, management.socketName());
    }

    /**
     * Same shape as the IPsec path, except that a non-null package list is passed to the interface
     * to keep those apps out of the tunnel.
     */
    public void startVPN(OpenVPNConfig config, AuthData authData, List<String> disallowedPackages) throws IOException {
        if (management == null) {
            management = new OpenVPNManagement(getApplicationContext().getCacheDir().getAbsolutePath(), this, authData);
        } else {
            management.stop();
            management = new OpenVPNManagement(getApplicationContext().getCacheDir().getAbsolutePath(), this, authData);
        }

        if (vpnInstance != null && vpnInstance.isRunning()) {
            vpnInstance.stop();
        }

        vpnInstance = new OpenVPNInstance(getApplicationContext(), this);
        if (!vpnInstance.initialized()) {
            sendStatusBroadcast("EXITING");
        } else {
            management.run();
            if (management.isRunning()) {
                if (disallowedPackages == null) {
                    this.vpnInterface = new OpenVPNInterface();
                } else {
                    this.vpnInterface = new OpenVPNInterface(disallowedPackages);
                }
                if (vpnInstance != null) {
                    vpnInstance.start(config, management.socketName());
                } else {
                    sendStatusBroadcast("EXITING");
                }
            } else {
                sendStatusBroadcast("EXITING");
            }
        }
        if (vpnInstance != null) {
            Log.d("OpenVPN", "VPN Instance is not null");
        } else {
            Log.d("OpenVPN", "VPN Instance is null");
        }
    }

    /**
     * Always returns the same constant.
     */
    public String getReopenStatus() {
        return "OPEN_BEFORE_CLOSE";
    }

    private void AddLocalNetworks() throws SocketException {
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces.hasMoreElements()) {
            NetworkInterface networkInterface = interfaces.nextElement();
            List<InterfaceAddress> addresslist = networkInterface.getInterfaceAddresses();
            for (InterfaceAddress address : addresslist) {
                if (address.getAddress() instanceof Inet4Address) {
                    if (address.getAddress().getHostAddress().startsWith("127."))
                        continue;
                    vpnInterface.addExcludedNetwork(address.getAddress().getHostAddress(), address.getNetworkPrefixLength());
                }
            }
        }
    }

    /**
     * Non-shared variant: the descriptor is left in its default mode.
     */
    public ParcelFileDescriptor openTUN() {
        return openTUN(false);
    }

    /**
     * A failed interface scan is only logged; a null builder, a failed establish or an exception
     * all return null, so callers must handle null.
     */
    public ParcelFileDescriptor openTUN(boolean sharedTun) {
        try {
            AddLocalNetworks();
        } catch (SocketException e) {
            e.printStackTrace();
        }
        Builder builder = vpnInterface.getBuilder(new Builder());

        if (sharedTun && builder != null) {
            // Blocking mode is set only for a shared TUN.
            builder = builder.setBlocking(sharedTun);
        }

        if (builder == null)
            return null;

        builder.setSession("OpenVPNSession");

        try {
            return builder.establish();

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("OPENTUN", e.getMessage());
        }
        return null;
    }

    /**
     * Stores the status, sends it only to receivers holding ACCESS_NETWORK_STATE, then refreshes
     * the notification with the new title.
     */
    public void sendStatusBroadcast(String status, String details) {
        this.status = status;
        Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_STATUS);
        Log.d("Status", status);
        if (details != null) {
            statusIntent.putExtra("message", details);
        }
        statusIntent.putExtra("status", status);
        sendBroadcast(statusIntent, "android.permission.ACCESS_NETWORK_STATE");
        showNotification();
    }

    public void sendStatusBroadcast(String status) {
        sendStatusBroadcast(status, null);
    }

    /**
     * Also overwrites status but, unlike sendStatusBroadcast, does not refresh the notification.
     */
    public void sendServiceStatusBroadcast(String status) {
        this.status = status;
        Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_SERVICE_STATUS);
        statusIntent.putExtra("status", status);
        sendBroadcast(statusIntent, "android.permission.ACCESS_NETWORK_STATE");
    }

    /**
     * Tears the session down before the base class handles the revoke.
     */
    public void onRevoke() {
        stopVPN();
        super.onRevoke();
    }

    /**
     * Checks in order: management reporting its own state, then a proxy instance reporting
     * CONNECTED or CONNECTING by isRunning, then the WireGuard state, else EXITING. A management
     * object that returns false falls through to the later checks.
     */
    public void updateState() {
        if (management != null && management.updateState()) {
        } else if (vpnInstance != null &&
                (
                        (vpnInstance instanceof ShadowSocksVPNInstance) ||
                                (vpnInstance instanceof ProxyVPNInstance)
                ) && vpnInstance.initialized()) {
            if (vpnInstance.isRunning()) {
                sendStatusBroadcast("CONNECTED");
            } else {
                sendStatusBroadcast("CONNECTING");
            }
        } else if (backend != null && tunnel != null) {
            currentState = backend.getState(tunnel);
            this.notifyStatus(currentState);
        } else {
            sendStatusBroadcast("EXITING");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The system binds with SERVICE_INTERFACE and gets the VpnService binder; every other
        // bind, null intent included, gets the AIDL stub.
        String action = intent != null ? intent.getAction() : null;
        if (VpnService.SERVICE_INTERFACE.equals(action)) {
            return super.onBind(intent);
        }
        return mBinder;
    }

    /**
     * Stops the instance, management and WireGuard tunnel, broadcasts FINISHED, then leaves the
     * foreground and stops.
     */
    public void stopVPN() {
        Log.e("OpenVPN", "Trying to stop");
        if (vpnInstance != null) {
            Log.d("OpenVPN", "Stopping VPN Instance");
            vpnInstance.stop();
            vpnInstance = null;
            Log.d("OpenVPN", "VPN instance set to null");
        }
        if (management != null) {
            Log.d("OpenVPN", "Stopping VPN Management");
            // Management is stopped but the field keeps the object; the next OpenVPN or IPsec
            // start stops it again and replaces it.
            management.stop();
        }
        if (backend != null && tunnel != null) {
            try {
                Log.d("OpenVPN", "Trying to stop backend");
                // Backend and tunnel are cleared only if bringing the tunnel down succeeds.
                backend.setState(tunnel, Tunnel.State.DOWN, null);
                backend = null;
                tunnel = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        sendStatusBroadcast("FINISHED");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d("OpenVPN", "Trying to stop foreground service");
            stopForeground(true);
            stopSelf();
        } else {
            stopSelf();
        }
    }

    /**
     * AIDL stub whose calls arrive on binder threads and are forwarded to the service's own
     * methods.
     */
    private final IBinder mBinder = new IOpenVPNServiceInternal.Stub() {
        public void stopVPN() throws RemoteException {
            OpenVPNService.this.stopVPN();
        }

        public void onRevoke() throws RemoteException {
            OpenVPNService.this.onRevoke();
        }

        public void updateState() throws RemoteException {
            OpenVPNService.this.updateState();
        }
    };

    /**
     * Stored through the setter below and returned here.
     */
    public String getLastExitStatus() {
        return lastExitStatus;
    }

    public void setLastExitStatus(String lastExitStatus) {
        this.lastExitStatus = lastExitStatus;
    }

    /**
     * Called each second by the WireGuard poller; stores the totals, refreshes the notification,
     * which turns them into rates, and broadcasts the raw counts.
     */
    public void sendByteCount(long in, long out) {
        bytesIn = in;
        bytesOut = out;
        showNotification();
        Intent intent = new Intent();
        intent.setAction(BROADCAST_BYTECOUNT);
        intent.putExtra("bytesIn", in);
        intent.putExtra("bytesOut", out);
        sendBroadcast(intent, "android.permission.ACCESS_NETWORK_STATE");
    }
}
