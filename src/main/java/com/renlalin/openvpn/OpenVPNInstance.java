/*
 * Finds the OpenVPN executable in the app's native library directory, writes the connection config
 * to the cache directory and runs the binary on a background thread. That thread discards the
 * process output, waits for the process to exit, and then either starts it again with the same
 * config or stops the VPN and broadcasts a failure. The choice depends on the exit code, on the
 * service's last exit status and on the running flag. stop() only clears that flag, so it affects
 * what happens at the next exit.
 */
package com.renlalin.openvpn;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Helper class that starts an openvpn process, reads its output and notifies the service */
public class OpenVPNInstance implements IVPNInstance {

  /**
   * If the service's last exit status is one of these, the watcher treats the exit as a failure
   * even when the exit code is 0.
   */
  private static final Set<String> FAILED_STATES =
      new HashSet<>(Arrays.asList("auth-failure", "init_instance"));

  /**
   * For example, a library directory "<dir>" gives "<dir>/libopenvpnexe.so".
   */
  protected String getAppPath(String lib_dir) {
    return lib_dir + "/" + "libopenvpnexe.so";
  }

  // The app path is the executable in the app's JNI dir ONLY!!!!
  private String installExecutable() {
    try {
      PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      // A null result leaves appPath null, so initialized() reports false and run() starts
      // nothing.
      if (pi == null || pi.applicationInfo == null) return null;
      return getAppPath(pi.applicationInfo.nativeLibraryDir);
    } catch (PackageManager.NameNotFoundException e) {
      return null;
    }
  }

  private final Context context;
  private final OpenVPNService service;
  /**
   * Guarded by this object's monitor in stop(), isRunning() and the watcher's exit check.
   */
  private boolean isRunning;
  private final String appPath;
  private Process process;

  public OpenVPNInstance(Context context, OpenVPNService service) {
    this.context = context;
    this.isRunning = false;
    this.service = service;
    this.appPath = installExecutable();
  }

  public boolean initialized() {
    return appPath != null;
  }

  @Override
  public void start(OpenVPNConfig config, final String proxyId) throws IOException {
    // Every start and every restart uses this same cache path, so each start overwrites the
    // previous config.
    File confFile = new File(context.getCacheDir() + "/config.ovpn");
    config.writeToFile(confFile, proxyId, context);
    // The flag is set before the thread starts, so the watcher already sees true when the process
    // exits.
    isRunning = true;
    run(confFile.getAbsolutePath());
  }

  private void run(final String configPath) {
    new VPNThread(
            new Runnable() {
              @Override
              public void run() {
                try {
                  if (appPath != null) {
                    ProcessBuilder pb =
                        new ProcessBuilder(appPath, "--config", configPath);
                    File exeFile = new File(appPath);
                    Map<String, String> env = pb.environment();
                    // Points the dynamic loader at the executable's own directory, so libraries
                    // stored next to it can be resolved.
                    env.put("LD_LIBRARY_PATH", exeFile.getParent());
                    File cacheDir = context.getCacheDir();
                    pb.directory(cacheDir);

                    process = pb.start();
                    service.registerThread("openvpninstance");
                    BufferedReader br =
                        new BufferedReader(
                            new InputStreamReader(process.getInputStream()));
                    // Reads and discards output until the process closes its stdout, so the pipe
                    // never fills and blocks the binary.
                    while (br.readLine() != null)
                      ;
                    process.waitFor();
                    // Polls exitValue every 500 ms until an exit code is available.
                    while (true) {
                      int code;
                      try {
                        code = process.exitValue();
                      } catch (IllegalThreadStateException e) {
                        Thread.sleep(500);
                        continue;
                      }
                      // Holding the monitor here orders the check against stop(). A stop() that
                      // came first prevents both the restart and the failure broadcasts.
                      synchronized (OpenVPNInstance.this) {
                        if (isRunning) {
                          // Example: exit code 0 with a last status outside the set starts a new
                          // watcher thread on the same config. Exit code 1, or "auth-failure",
                          // stops the VPN instead.
                          if (code == 0
                              && !FAILED_STATES.contains(service.getLastExitStatus()))
                            OpenVPNInstance.this.run(configPath);
                          else {
                            service.stopVPN();
                            service.sendStatusBroadcast(
                                "EXITING", service.getLastExitStatus());
                            service.sendServiceStatusBroadcast("FAILED");
                          }
                        }
                        break;
                      }
                    }
                    service.unregisterThread("openvpninstance");
                  }
                } catch (IOException | InterruptedException e) {
                  // The process could not be started or watched: the VPN is stopped.
                  service.stopVPN();
                }
              }
            },
            "OpenVPNInstance")
        .start();
  }

  @Override
  public synchronized void stop() {
    // Only clears the flag. The process is left alone, so when it ends the watcher neither
    // restarts it nor reports a failure.
    isRunning = false;
  }

  @Override
  public synchronized boolean isRunning() {
    return isRunning;
  }
}
