/*
 * Creates a filesystem Unix-domain socket named socketName() in the cache directory and accepts
 * the OpenVPN binary's management connection on a background thread. Each accepted client runs as
 * an OpenVPNManagementConnection on its own thread and is kept in a list while it runs.
 * updateState() and stop() reach the live sessions through that list. run() must have bound the
 * socket before the binary tries to connect to that path. stop() works asynchronously: it stops
 * each connection and waits for it, then closes the server socket.
 */
package com.renlalin.openvpn;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Handles all the Management Socket interactions between the app and the
 * standalone OpenVPN binary
 */
public class OpenVPNManagement {

  /**
   * Is OpenVPN running?
   *
   * @return true if running, otherwise false
   */
  public boolean isRunning() {
    return isRunning;
  }

  /**
   * Bound to the socket path, then its descriptor is wrapped as the listening server socket. It is
   * final, so each instance binds at most once.
   */
  private final LocalSocket localSocket;
  /**
   * A copy-on-write list lets updateState() and stop() iterate while the connection threads add or
   * remove entries.
   */
  private final List<OpenVPNManagementConnection> connectionList;
  private boolean isRunning;
  private final String cacheDir;
  private final OpenVPNService service;
  private final AuthData authData;
  private LocalServerSocket serverSocket;
  private final String socketPostfix;

  /**
   * Creates an instance of the OpenVPNManagement class
   *
   * @param cacheDir the cache dir to write socket file
   * @param service the OpenVPNService instance to receive the status updates
   */
  public OpenVPNManagement(
      String cacheDir, OpenVPNService service, AuthData authData, String spostfix) {
    this.cacheDir = cacheDir;
    this.service = service;
    this.authData = authData;
    this.isRunning = false;
    localSocket = new LocalSocket();
    connectionList = new CopyOnWriteArrayList<>();
    this.socketPostfix = spostfix;
  }

  public OpenVPNManagement(String cacheDir, OpenVPNService service, AuthData authData) {
    // With the default postfix, the socket path is "<cacheDir>/msocket".
    this(cacheDir, service, authData, "msocket");
  }

  /**
   * Returns false when no connection is live, so callers can tell that no update was requested.
   * Each live connection sends its own "state" query.
   */
  public boolean updateState() {
    if (!connectionList.isEmpty()) {
      for (OpenVPNManagementConnection conn : connectionList) {
        conn.updateState();
      }
      return true;
    } else {
      return false;
    }
  }

  private void openSocket() throws IOException {
    String path = socketName();
    // Makes up to 10 bind attempts, 400 ms apart, for about 4 seconds in total. The loop ends as
    // soon as the socket is bound.
    int attempt = 10;
    while (attempt > 0 && !localSocket.isBound()) {
      try {
        // The FILESYSTEM namespace makes the name a real file path under cacheDir.
        localSocket.bind(new LocalSocketAddress(path, LocalSocketAddress.Namespace.FILESYSTEM));
      } catch (IOException e) {
        try {
          Thread.sleep(400);
        } catch (InterruptedException ignored) {
        }
      }
      attempt--;
    }
    serverSocket = new LocalServerSocket(localSocket.getFileDescriptor());
  }

  public String socketName() {
    return cacheDir + "/" + socketPostfix;
  }

  public void run() {
    isRunning = true;

    try {
      openSocket();
    } catch (IOException e) {
    }

    // Reports not running when the server socket could not be created, and starts no threads.
    if (serverSocket == null) {
      isRunning = false;
      return;
    }

    new VPNThread(
            new Runnable() {
              @Override
              public void run() {
                try {
                  // Wait for a client (OpenVPN) to connect
                  if (serverSocket == null) service.sendServiceStatusBroadcast("FAILED");
                  // Blocks until the binary connects. Only one accept happens per run(), so only
                  // the first client is served.
                  final LocalSocket socket = serverSocket.accept();
                  new VPNThread(
                          new Runnable() {
                            @Override
                            public void run() {
                              try {
                                service.sendServiceStatusBroadcast("CONNECTING");
                                OpenVPNManagementConnection conn =
                                    new OpenVPNManagementConnection(
                                        socket, service, authData);
                                synchronized (this) {
                                  connectionList.add(conn);
                                }
                                // The finally block drops the connection from the list however
                                // run() ends, so stop() and updateState() no longer reach it.
                                try {
                                  conn.run();
                                } finally {
                                  synchronized (this) {
                                    connectionList.remove(conn);
                                  }
                                }
                              } catch (IOException e) {

                              }
                            }
                          },
                          "OpenVPNManagementInner")
                      .start();
                } catch (Exception e) {

                }
              }
            },
            "OpenVPNManagement")
        .start();
  }

  public void stop() {
    new VPNThread(
            new Runnable() {
              @Override
              public void run() {
                // Connections are handled one at a time: stop() sends SIGINT and waitForStop()
                // blocks until that connection's read loop has ended.
                synchronized (this) {
                  for (OpenVPNManagementConnection c : connectionList) {
                    c.stop();
                    c.waitForStop();
                  }
                  isRunning = false;
                }
                // The socket is set to null after closing, so a second stop() skips this step.
                if (serverSocket != null) {
                  try {
                    serverSocket.close();
                    serverSocket = null;
                  } catch (Exception ignored) {
                  }
                }
              }
            },
            "VPNManagementSTOP")
        .start();
  }
}
