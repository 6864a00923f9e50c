package com.renlalin.vpnsdk.interfaces;

/**
 * Receives byte counts: totals in and out plus diff values.
 */
public interface BytesUpdatedListener {
    public void updateByteCount(long in, long out, long diffIn, long diffOut);
}
