/*
 * Holds shared static settings: a process name and a latency ceiling.
 */
package com.renlalin.vpnsdk;

public class Constants {
    public static String PROCESS_NAME = "wholesalervpn_core";
    public static double MAX_LATENCY = 100000;
}
