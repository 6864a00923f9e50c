package com.renlalin.vpnsdk.interfaces;

/**
 * Callback answering with one boolean: secured or not.
 */
public interface SecuredListener {
    void onResponse(boolean secured);
}
