package com.renlalin.openvpn;

import SimpleTun2Socks.PacketFlow;
import SimpleTun2Socks.SimpleTun2Socks_2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.ParcelFileDescriptor;

import engine.Engine;
import engine.Key;
import engine.StatCollector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public abstract class ProxyVPNInstance implements IVPNInstance {
    /**
     * Used both as the size of each TUN read and as the MTU in the string built by getIp().
     */
    private static final Integer MTU = 1500;

    protected Context context;
    /**
     * Set by a SOCKS thread once the TUN is open, and cleared by stop() or by a read failure; the
     * manual loop and the PROXY thread both read it.
     */
    private boolean isRunning;
    private final OpenVPNService service;
    private Process process;
    private ParcelFileDescriptor tunFd;

    /**
     * Full path of the executable, or null when the package info can't be found; start() uses it
     * as the program path and to derive LD_LIBRARY_PATH.
     */
    protected String appPath;

    /**
     * Called from the constructor, so the subclass's executableName() runs before any subclass
     * fields are initialised and must not depend on them.
     */
    private String installExecutable() {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (packageInfo == null || packageInfo.applicationInfo == null) return null;
            return packageInfo.applicationInfo.nativeLibraryDir+"/"+executableName();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public ProxyVPNInstance(Context  context, OpenVPNService service) {
        this.context = context;
        this.isRunning = false;
        this.service = service;
        this.appPath = installExecutable();
    }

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
                        // The mask turns the signed byte into 0–255, so the byte -64 becomes key
                        // 192; IPv6 addresses contribute their first byte the same way.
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

    protected abstract ProxySocksConfig getSocksConfig(OpenVPNConfig config);

    protected abstract String executableName();

    protected abstract List<String> getExeParameters(ProxySocksConfig config);
    protected abstract Boolean udpProxy();

    private Thread buildTunEngineThread(){
        return new VPNThread(() -> {
                    tunFd = service.openTUN();
                    Key config = new Key();
                    config.setMark(0);
                    config.setMTU(0);
                    config.setDevice("fd://"+tunFd.getFd());
                    config.setInterface("");
                    config.setLogLevel("error");
                    // The port must match the inbound port that XRayConfig writes into the proxy's
                    // configuration.
                    config.setProxy("socks5://127.0.0.1:26001");
                    config.setRestAPI("");
                    config.setTCPSendBufferSize("");
                    config.setTCPReceiveBufferSize("");
                    config.setTCPModerateReceiveBuffer(false);
                    Engine.insert(config);
                    isRunning = true;
                    service.registerThread("socksproxy");

                    if (Engine.start()) {
                        service.sendStatusBroadcast("CONNECTED");
                    } else {
                        service.sendStatusBroadcast("FINISHED");
                    }
        },"SOCKS");
    }

    private long rxCounter;
    private long txCounter;
    private Timer counterTimer;

    /**
     * Manual path: starts the SimpleTun2Socks_2 handler, then loops reading packets from the TUN
     * into it, while packets it returns are written back through the PacketFlow. rxCounter counts
     * bytes read and txCounter counts bytes written.
     */
    private Thread buildTunThread(ProxySocksConfig config) {
        return new VPNThread(() -> {
            tunFd = service.openTUN();

            isRunning = true;
            service.registerThread("socksproxy");
            FileInputStream tunIn = new FileInputStream(tunFd.getFileDescriptor());
            FileOutputStream tunOut = new FileOutputStream(tunFd.getFileDescriptor());

            // Callback through which SimpleTun2Socks_2 hands back packets for the TUN; a failed
            // write drops the packet and leaves txCounter unchanged.
            PacketFlow flow = new PacketFlow() {
                @Override
                public void writePacket(byte[] bytes) {
                    try {
                        tunOut.write(bytes);
                        txCounter = txCounter + bytes.length;
                    } catch (IOException e) {}
                }

                @Override
                public void log(String s) {
                }
            };

            try {
                // Uses the DoH host, path and DNS IP from config. If this throws, the descriptors
                // are closed and FINISHED is sent without entering the read loop.
                SimpleTun2Socks_2.startSocksWithDoH(flow, "127.0.0.1", 26001, config.dohHost, config.dohPath, config.dnsIP);
            } catch (Exception e){
                try{
                    tunIn.close();
                    tunOut.close();
                    tunFd.close();
                } catch (Exception ignored) {}
                isRunning = false;
                service.unregisterThread("socksproxy");
                service.sendStatusBroadcast("FINISHED");
                return;
            }

            ByteBuffer buffer = ByteBuffer.allocate(MTU);
            int len;
            // Checked once per pass, so the loop stops after stop() clears the flag or after any
            // read or inputPacket exception; a read of zero or less waits 10 ms and tries again.
            while (isRunning) {
                try {
                    len = tunIn.read(buffer.array(),0, MTU);
                    if (len > 0) {
                        this.rxCounter += len;
                        buffer.limit(len);
                        // Only the len bytes read are passed on, not the rest of the buffer.
                        SimpleTun2Socks_2.inputPacket(Arrays.copyOf(buffer.array(), len));
                        buffer.clear();
                    } else {
                        Thread.sleep(10);
                    }
                } catch (Exception e){
                    isRunning = false;
                }
            }

            isRunning = false;
            service.unregisterThread("socksproxy");
            service.sendStatusBroadcast("FINISHED");
            try {
                tunIn.close();
                tunOut.close();
                tunFd.close();
            } catch (Exception ignored) {
            }
        },"SOCKS");
    }

    @Override
    public boolean initialized() {
        return true;
    }

    @Override
    public void start(OpenVPNConfig config, String mode) throws IOException {
        rxCounter = 0;
        txCounter = 0;

        if (counterTimer != null) {
            counterTimer.cancel();
            counterTimer = null;
        }
        counterTimer = new Timer();
        TimerTask task = new TimerTask() {
            public void run() {
                // Engine keeps its own totals in UDP mode. Otherwise the counters from the manual
                // loop are sent as (in, out): tx, written back to the TUN, then rx, read from it.
                if (udpProxy()) {
                    Engine.currentTotalStats(new StatCollector() {
                        @Override
                        public void onStats(long up, long down) {
                            service.sendByteCount(down, up);
                        }
                    });
                } else {
                    service.sendByteCount(txCounter, rxCounter);
                }
            }
        };
        // The first report comes after one second, then one every second until stop() cancels the
        // timer.
        counterTimer.schedule(task, 1000, 1000);

        ProxySocksConfig socksConfig = getSocksConfig(config);
        service.sendStatusBroadcast("CONNECTING");

        final List<String> exeParams = getExeParameters(socksConfig);
        // An empty list means the subclass could not prepare its arguments, so nothing is
        // launched.
        if (exeParams.isEmpty()){
            service.sendStatusBroadcast("FINISHED");
            return;
        }
        // The tunnel thread starts right after the process is launched, not after the proxy is
        // listening.
        Thread tunThread = udpProxy() ? buildTunEngineThread() : buildTunThread(socksConfig);
        Thread execThread = new VPNThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ProcessBuilder pb = new ProcessBuilder(exeParams);
                    File fileFromPath = new File(appPath);
                    // Lets the executable load shared libraries from the directory that holds it.
                    pb.environment().put("LD_LIBRARY_PATH", fileFromPath.getParent());
                    pb.directory(context.getCacheDir());
                    // Error output shares the standard output's pipe, which is read below.
                    pb.redirectErrorStream(true);
                    process = pb.start();
                    service.registerThread("proxyinstance");
                    tunThread.start();

                    BufferedReader output = new BufferedReader(new
                            InputStreamReader(process.getInputStream()));

                    // Drains the output, so that a full pipe never blocks the process, until the
                    // process exits, whether it dies or stop() destroys it.
                    while (output.readLine() != null) {
                    }
                    process.waitFor();

                    // After waitFor() the process has exited, so exitValue() normally returns at
                    // once; otherwise this polls every 500 ms.
                    while (true) {
                        try {
                            process.exitValue();
                            break;
                        } catch (IllegalThreadStateException e) {
                            Thread.sleep(500);
                        }
                    }
                    process = null;
                    // When isRunning is still true here, the process ended on its own, so the VPN
                    // is stopped and FAILED reported; after stop() the flag is already false and
                    // nothing is reported.
                    synchronized (this) {
                        if (isRunning) {
                            service.stopVPN();
                            service.sendStatusBroadcast("EXITING", service.getLastExitStatus());
                            service.sendServiceStatusBroadcast("FAILED");
                        }
                    }
                    service.unregisterThread("proxyinstance");
                } catch (IOException e) {
                    // The executable could not be launched: the attempt ends, with no tunnel.
                    service.stopVPN();
                } catch (InterruptedException ignore) {
                }
            }
        }, "PROXY");
        execThread.start();
    }

    @Override
    public void stop() {
        // Clearing isRunning first ends the manual read loop and keeps the PROXY thread, woken
        // when the process is destroyed below, from reporting a failure.
        isRunning = false;
        // Engine is stopped next. Destroying the process then makes the PROXY thread's read and
        // waitFor return.
        if (udpProxy()) {
            Engine.stop();
        }

        // process is null before the PROXY thread launches it and after that thread sees it exit.
        if (process != null){
            process.destroy();
        }
       // Closing the descriptor here also ends the TUN that the Engine or manual loop was using;
       // tunFd is nulled so a later stop() skips it.
       if (tunFd != null){
           try {
               tunFd.close();
           }catch (Exception ignored){
           }
           tunFd = null;
       }
        // purge() removes the cancelled task from the timer's queue.
        if (counterTimer != null) {
            counterTimer.cancel();
            counterTimer.purge();
            counterTimer = null;
        }
    }

    @Override
    public boolean isRunning() {
        return isRunning;
    }
}
