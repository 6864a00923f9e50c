/*
 * A Thread that records a name_timestamp entry in a static concurrent set while its Runnable runs,
 * then logs the entries that are still running.
 */
package com.renlalin.openvpn;

import android.util.Log;

import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class VPNThread extends Thread {
  static private final Set<String> threadList = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
  public VPNThread(Runnable runnable, String name) {
      super(new Runnable() {
          @Override
          public void run() {
              // The timestamp is in milliseconds, so two threads with the same name started in the
              // same millisecond share one entry, and the first to finish removes it.
              String entry = name+"_"+new Date().getTime();
              threadList.add(entry);
              runnable.run();
              // Skipped if the Runnable throws, leaving the entry in the set.
              threadList.remove(entry);
              Log.d("VPNThread", "Thread "+entry+" finished");
              Log.d("VPNThread", "Threads running: "+threadList);
          }
      });
  }
}
