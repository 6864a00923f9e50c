package com.renlalin.vpnsdk.interfaces;

/**
 * Callback receiving a notification as a type and a message.
 */
public interface NotificationListener {
    public void onNotify(String type, String message);
}
