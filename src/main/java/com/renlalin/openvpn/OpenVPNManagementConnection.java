/*
 * Speaks the line-based OpenVPN management protocol over the accepted socket. Lines starting with
 * ">" go to the command handler, which answers credential prompts, hold requests and NEED-OK
 * requests for the tun setup, and forwards byte counts to the service. Every other line is parsed
 * as a state line. run() holds this object's monitor for its whole read loop, and waitForStop()
 * takes the same monitor, so it returns only after the loop has ended. After repeated reconnects
 * the session is paused with "hold on" and released on the main looper, or stopped.
 */
package com.renlalin.openvpn;

import android.net.LocalSocket;
import android.os.Handler;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** An OpenVPN management connection handler */
public class OpenVPNManagementConnection {

  private static final String SCOPE = "VPNManagementConnection";
  /**
   * Each name is wrapped in colons, so checking ":NAME:" matches whole names only. For example,
   * "CONNECT" is not found.
   */
  private static final String KNOWN_STATES =
      ":CONNECTING::WAIT::GET_CONFIG::TCP_CONNECT::ASSIGN_IP::ADD_ROUTES"
          + "::CONNECTED::RECONNECTING::EXITING::FINISHED:";
  /**
   * Bound to the service's main looper, so delayed hold releases run on the main thread.
   */
  private final Handler handler;
  private final AuthData authData;
  private final OpenVPNService service;
  private LocalSocket localSocket;
  /**
   * Volatile so that stop() and the EXITING state, set from other threads, end the read loop.
   */
  private volatile Boolean isRunning;
  private int reconnectionCount;
  private boolean wasConnected;
  private boolean keepOnHold;
  private boolean stateUpdateRequested;

  /**
   * The constructor
   *
   * @param local the socket client received upon the OpenVPN binary connection
   * @param service the service instance to report to
   * @param authData authentication data
   */
  public OpenVPNManagementConnection(
      LocalSocket local, OpenVPNService service, AuthData authData) {
    localSocket = local;
    handler = new Handler(service.getMainLooper());
    this.service = service;
    this.authData = authData;
    isRunning = false;
    reconnectionCount = 0;
    wasConnected = false;
    keepOnHold = false;
    stateUpdateRequested = false;
  }

  public void run() throws IOException {
    // Holding the monitor for the whole loop is what makes waitForStop() block until the loop
    // exits.
    synchronized (this) {
      byte[] buffer = new byte[2048];
      String receivedData = "";
      InputStream is = localSocket.getInputStream();
      isRunning = true;

      String threadName = "VPNManagement_" + (new Date()).getTime();
      service.registerThread(threadName);
      while (isRunning) {
        int r;
        try {
          r = is.read(buffer);
        } catch (IOException e) {
          // A failed read ends the connection as the end of the stream does.
          r = -1;
        }
        if (r == -1) break;
        // Unfinished lines stay in receivedData until a later chunk brings their newline.
        receivedData += new String(buffer, 0, r, "UTF-8");

        while (receivedData.contains("\n")) {
          // The limit of 2 separates the first line from the rest, and "\r?\n" accepts CRLF. For
          // example, ">BYTECOUNT:1,2\r\n>ST" gives ">BYTECOUNT:1,2" and keeps ">ST".
          String[] processed = receivedData.split("\r?\n", 2);
          // Splits into at most three fields. For example, ">HOLD:Waiting for hold release:10"
          // becomes [">HOLD", "Waiting for hold release", "10"].
          if (processed[0].startsWith(">")) processCommand(processed[0].split(":", 3));
          else processStateCommand(processed[0]);
          if (processed.length == 1) receivedData = "";
          else receivedData = processed[1];
        }
      }
      service.unregisterThread(threadName);
      isRunning = false;
    }

    if (localSocket != null) {
      localSocket.close();
      localSocket = null;
    }
    // Runs when the read loop ends, whether by EOF, a read error or the running flag being
    // cleared.
    service.stopVPN();
  }

  private void sendCommand(String command) {
    // Works on a local copy of the socket field, so run() setting it to null cannot interrupt a
    // write in progress. Write errors are dropped.
    LocalSocket socket = localSocket;
    if (socket != null) {
      try {
        OutputStream os = socket.getOutputStream();
        os.write((command + "\n").getBytes());
        os.flush();
      } catch (IOException e) {

      }
    }
  }

  private void processNeedCommand(String when, String arg) {
    // Takes the text between single quotes. For example, "Need 'IFCONFIG' IP/netmask of tun" gives
    // "IFCONFIG".
    Pattern p = Pattern.compile(".+'(.+)'.+");
    Matcher m = p.matcher(when);
    boolean send = true;
    if (m.matches()) {
      String todo = m.group(1);
      if (todo != null) {
        // The default reply is "needok <type> ok". OPENTUN answers by itself after attaching the
        // descriptor, and unknown types get no reply.
        String cmd = "ok";
        switch (todo) {
          case "IFCONFIG":
            service.vpnInterface.setIP(arg);
            break;
          case "ROUTE":
            service.vpnInterface.addRoute(arg);
            break;
          case "ROUTE6":
            service.vpnInterface.addRouteV6(arg);
            break;
          case "DNSSERVER":
            service.vpnInterface.addDNS(arg);
            break;
          case "OPENTUN":
            sendFileDescriptor();
            send = false;
            break;
          case "PERSIST_TUN_ACTION":
            cmd = service.getReopenStatus();
            break;
          case "PROTECTFD":
            if (!protectFileDescriptor()) cmd = "cancel";
            break;
          default:
            send = false;
            break;
        }
        if (send) {
          sendCommand("needok " + todo + " " + cmd);
        }
      }
    }
  }

  private void processCommand(String[] args) {
    String cmd = args[0];
    switch (cmd) {
      case ">PASSWORD":
        // Only the "Auth" credential prompt is answered, using the username and password from
        // authData.
        if ("Need 'Auth' username/password".equals(args[1])) {
          sendCommand("username \"Auth\" " + authData.getAuth("USERNAME"));
          sendCommand("password \"Auth\" " + authData.getAuth("PASSWORD"));
        }
        break;
      case ">STATE":
        processStateCommand(args[1]);
        break;
      case ">BYTECOUNT":
        processByteCount(args[1]);
        break;
      case ">HOLD":
        // While a throttling hold is active, the binary's own hold request is not released
        // automatically.
        if (!keepOnHold) {
          int delay = Integer.parseInt(args[2]);
          handler.postDelayed(holdRelease, delay);
        }
        break;
      case ">NEED-OK":
        processNeedCommand(args[1], args[2]);
        break;
    }
  }

  private Integer fdToInteger(FileDescriptor fd) {
    try {
      // Reads the descriptor's int value through FileDescriptor's "getInt$" method by reflection.
      // Returns null if that method cannot be found or called.
      Method m = FileDescriptor.class.getDeclaredMethod("getInt$");
      return (Integer) m.invoke(fd);
    } catch (IllegalAccessException
        | InvocationTargetException
        | NoSuchMethodException ignored) {
      return null;
    }
  }

  private boolean protectFileDescriptor() {
    try {
      FileDescriptor[] fds = localSocket.getAncillaryFileDescriptors();
      Integer fdint = fdToInteger(fds[0]);
      // The received descriptor is closed once it has been protected.
      if (fdint != null) {
        // adoptFd takes ownership of the descriptor, so try-with-resources closes it once it has
        // been protected.
        try (ParcelFileDescriptor pfd = ParcelFileDescriptor.adoptFd(fdint)) {
          return service.protect(fdint);
        }
      }
    } catch (IOException ignored) {
    }
    return false;
  }

  private void sendFileDescriptor() {
    try {
      ParcelFileDescriptor pfd = service.openTUN();
      if (pfd == null) {
        service.setLastExitStatus("Failed to create TUN interface");
        stop();
        return;
      }
      FileDescriptor[] fds = {pfd.getFileDescriptor()};
      // Attaches the tun descriptor to the next write, so it travels with the "needok OPENTUN ok"
      // line. It is cleared afterwards so later commands do not carry it.
      localSocket.setFileDescriptorsForSend(fds);

      sendCommand("needok OPENTUN ok");
      localSocket.setFileDescriptorsForSend(null);

      pfd.close();
    } catch (IOException e) {

    }
  }

  private void processByteCount(String command) {
    // >BYTECOUNT:{BYTES_IN},{BYTES_OUT}
    String[] parts = command.split(",");
    // For example, "1024,2048" reports 1024 bytes in and 2048 bytes out.
    service.sendByteCount(Long.parseLong(parts[0]), Long.parseLong(parts[1]));
  }

  private void processStateCommand(String command) {
    // >STATE:{TIME},{STATE},{DESC},{LOCAL_IP},
    // {REMOTE_IP},{LOCAL_PORT},{REMOTE_PORT},{LOCAL_IPv6}
    String[] parts = command.split(",");
    // Any state line, including the reply to "state", cancels the pending timeout from
    // updateState().
    stateUpdateRequested = false;
    if (parts.length < 2) return;
    // Lines with no state field, such as "END", and unlisted states, such as "AUTH", are ignored
    // without a broadcast.
    if (!KNOWN_STATES.contains(":" + parts[1] + ":")) return;

    switch (parts[1]) {
      case "CONNECTED":
        wasConnected = true;
        break;
      case "RECONNECTING":
        reconnectionCount++;
        // Acts on the sixth RECONNECTING. If the session was ever connected, it holds for 10
        // seconds and resets the count. Otherwise it stops.
        if (reconnectionCount > 5) {
          if (wasConnected) {
            // Put VPN on HOLD to prevent fast reconnections
            keepOnHold = true;
            sendCommand("hold on");
            reconnectionCount = 0;
            // Release hold after 10 seconds
            handler.postDelayed(holdRelease, 10000);
          } else {
            stop();
          }
        }
        break;
      case "EXITING":
        isRunning = false;
        // Records the description field as the service's last exit status, or "SIGTERM" when the
        // line has no description.
        if (parts.length >= 3) service.setLastExitStatus(parts[2]);
        else service.setLastExitStatus("SIGTERM");
        break;
    }

    service.sendStatusBroadcast(parts[1]);
  }

  private final Runnable holdRelease =
      new Runnable() {
        @Override
        public void run() {
          // Removes any other pending release, then releases the hold and turns state and
          // per-second byte-count notifications back on.
          handler.removeCallbacks(holdRelease);
          sendCommand("hold release");
          sendCommand("state on");
          // Request byte count updates every second
          sendCommand("bytecount 1");
          keepOnHold = false;
        }
      };

  /**
   * If no state line arrives within 1.5 seconds of the "state" query, the timer thread broadcasts
   * EXITING.
   */
  public void updateState() {
    stateUpdateRequested = true;
    sendCommand("state");
    new VPNThread(
            () -> {
              try {
                Thread.sleep(1500);
              } catch (InterruptedException ignored) {
              }

              if (stateUpdateRequested) {
                stateUpdateRequested = false;
                service.sendStatusBroadcast("EXITING");
              }
            },
            "UpdateState")
        .start();
  }

  public void stop() {
    // Clearing the flag first lets the read loop exit after its next read, once the binary reacts
    // to SIGINT.
    isRunning = false;
    sendCommand("signal SIGINT");
  }

  public void waitForStop() {
    // Blocks until run() releases the monitor, then polls the flag every 100 ms.
    synchronized (this) {
      // Wait until disconnection procedures finished
      while (isRunning) {
        try {
          Thread.sleep(100);
        } catch (InterruptedException e) {
        }
      }
    }
  }
}
