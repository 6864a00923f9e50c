/*
 * Connects the TUN interface to a Shadowsocks server in-process through tun2socks, with no
 * separate executable. start() starts a byte-count timer, then an OUTLINE thread that checks
 * connectivity, opens the TUN and connects the tunnel. The tunnel's ByteCounter callbacks add to
 * bytesIn and bytesOut, which the timer reports every second. The end of the OUTLINE thread and
 * stop() both lock this instance, and the stopped flag lets a stop() that arrives mid-connect take
 * effect once the tunnel exists.
 */
package com.renlalin.openvpn;

import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import shadowsocks.Client;
import shadowsocks.Config;
import shadowsocks.Shadowsocks;

import tun2socks.ByteCounter;
import tun2socks.Tun2socks;
import tun2socks.Tunnel;

public class ShadowSocksVPNInstance implements IVPNInstance {
    private static final Integer MTU = 1500;
    /**
     * True only after the tunnel has connected with no stop requested, until stop() clears it.
     */
    private boolean isRunning = false;
    /**
     * Set by stop() and read by the OUTLINE thread once its connect attempt succeeds.
     */
    private boolean stopped = false;
    private final OpenVPNService service;

    private ParcelFileDescriptor tunFd;
    private Tunnel outlineTunnel;

    /**
     * Volatile so the timer thread sees the sums added by the tunnel callbacks.
     */
    private volatile long bytesIn;
    private volatile long bytesOut;
    private Timer counterTimer;

    public ShadowSocksVPNInstance(OpenVPNService service) {
        this.service = service;
        this.outlineTunnel = null;
    }

    /**
     * Same selection as ProxyVPNInstance.getIp(): the first remaining candidate whose leading
     * octet no non-loopback interface address uses, in HashMap order, or "" when none remains.
     */
    public String getIp(){
        Map<Integer,String> possibleAddresses = new HashMap<>();
        possibleAddresses.put(10, "10.111.222.0");
        possibleAddresses.put(172, "172.16.9.1");
        possibleAddresses.put(192, "192.168.20.1");
        possibleAddresses.put(169, "169.254.19.0");

        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    InetAddress inetAddress = inetAddresses.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        int octet = inetAddress.getAddress()[0] & 0xFF;
                        possibleAddresses.remove(octet);
                    }
                }
            }
        } catch (SocketException ignored) {
        }

        String[] addresses = possibleAddresses.values().toArray(new String[0]);

        if (addresses.length > 0) {
            return addresses[0] + " 255.255.255.255 "+MTU;
        } else {
            return "";
        }
    }


    @Override
    public boolean initialized() {
        return true;
    }

    @Override
    public void start(OpenVPNConfig config, String mode) throws IOException {
        bytesIn = 0;
        bytesOut = 0;

        if (counterTimer != null) {
            counterTimer.cancel();
            counterTimer = null;
        }
        counterTimer = new Timer();
        TimerTask task = new TimerTask() {
            public void run() {
                service.sendByteCount(bytesIn, bytesOut);
            }
        };

        counterTimer.schedule(task, 1000, 1000);

        final ShadowSocksConfig outlineConfig = config.getShadowsocksConfig();

        service.sendStatusBroadcast("CONNECTING");

        Thread startThread = new VPNThread(() -> {
            Config ssconf = new Config();
            ssconf.setHost(outlineConfig.serverAddress);
            ssconf.setPassword(outlineConfig.password);
            ssconf.setPort(Integer.parseInt(outlineConfig.serverPort));
            ssconf.setCipherName(outlineConfig.cipher);

            Client client = new Client(ssconf);
            long canUseDirect = 0;
            try {
                // Only a result of 0 or 4 lets the connection go on; any other result, or an
                // exception, ends with FINISHED before the TUN is opened.
                canUseDirect = Shadowsocks.checkConnectivity(client, true, "http://" + outlineConfig.serverAddress + "/pixel.gif", 3, 2);
                if (canUseDirect != 0 && canUseDirect != 4)  {
                    service.sendStatusBroadcast("FINISHED");
                    return;
                }
            } catch (Exception e) {
                service.sendStatusBroadcast("FINISHED");
                return;
            }

            // DNS is skipped only when the check returned 0; a result of 4 connects with skipDNS
            // false.
            boolean skipDNS = canUseDirect == 0;

            tunFd = service.openTUN();

            // Called from the tunnel to add byte counts; each method locks the counter object
            // itself.
            ByteCounter byteCounter = new ByteCounter() {
                @Override
                public synchronized void updateBytesIn(long l) {
                    bytesIn += l;
                }

                @Override
                public synchronized void updateBytesOut(long l) {
                    bytesOut += l;
                }
            };

            try {
                // The raw descriptor number is handed over, while tunFd remains the object that
                // stop() closes.
                outlineTunnel = Tun2socks.connectShadowsocksTunnel(tunFd.getFd(), client, skipDNS, byteCounter);
            } catch (Exception e) {
                try {
                    tunFd.close();
                } catch (Exception ignored) {
                }
                service.sendStatusBroadcast("FINISHED");
                return;
            }

            // A stop() that came while the thread checked or connected is carried out now.
            synchronized (this) {
                if (stopped) {
                    stop();
                    return;
                }
                isRunning = true;
                service.registerThread("ShadowSocks");
                service.sendStatusBroadcast("CONNECTED");
                outlineTunnel.isConnected();
            }
        }, "OUTLINE");
        startThread.start();
     }

    @Override
    public synchronized void stop() {
        stopped = true;
        if (outlineTunnel != null) {
            outlineTunnel.isConnected();
            outlineTunnel.disconnect();
            while (outlineTunnel.isConnected()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                }
            }
            if (tunFd != null){
                try {
                    tunFd.close();
                } catch (IOException ignored) {
                 }
                tunFd = null;
            }
            outlineTunnel = null;
        }
        if (counterTimer != null) {
            counterTimer.cancel();
            counterTimer.purge();
            counterTimer = null;
        }
        isRunning = false;
    }

    @Override
    public boolean isRunning() {
        return isRunning;
    }

}
