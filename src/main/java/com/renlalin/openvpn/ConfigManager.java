/*
 * Resolves the VPN start parameters: config text, protocol, excluded package list and credentials.
 * When an Intent is given, its extras are used and saved to preferences. These preferences are
 * encrypted when the AndroidX security store can be created, and plain private preferences are
 * used otherwise. With a null Intent, the last saved values are read back. All fields stay null if
 * neither store can be opened.
 */
package com.renlalin.openvpn;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

public class ConfigManager {
    private final AuthData authData;
    private final String config;
    private final String protocol;
    private final String disallowedPackages;

    public String getConfig() {
        return config;
    }

    public AuthData getAuthData() {
        return authData;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getDisallowedPackages() {
        return disallowedPackages;
    }

    public ConfigManager(Context ctx, Intent intent) {
        SharedPreferences pr;
        try {
            pr = EncryptedSharedPreferences.create(
                    "VPNServiceCfgManagerS",
                    MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
                    ctx,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (NoClassDefFoundError | Exception e) {
            // fall back to plain preferences when encrypted storage is unavailable
            try {
                pr = ctx.getSharedPreferences("VPNServiceCfgManager", Context.MODE_PRIVATE);
            } catch (Exception ex) {
                ex.printStackTrace();
                authData = null;
                config = null;
                protocol = null;
                disallowedPackages = null;
                return;
            }
        }
        // A null Intent reloads the values stored by the last Intent-driven call; a key that was
        // never stored gives null.
        if (intent == null) {
            authData = new AuthData(pr);
            config = pr.getString("config", null);
            protocol = pr.getString("protocol", null);
            disallowedPackages = pr.getString("disallowed_packages", null);
        } else {
            authData = new AuthData(intent);
            config = intent.getStringExtra("config");
            protocol = intent.getStringExtra("protocol");
            if (intent.hasExtra("disallowed_packages")) {
                disallowedPackages = intent.getStringExtra("disallowed_packages");
            } else {
                disallowedPackages = null;
            }
            // Passing null to putString removes that key, so extras missing from this Intent also
            // clear older saved values; commit writes synchronously, so the values are stored
            // before the constructor returns.
            pr.edit()
                    .putString("config", config)
                    .putString("protocol", protocol)
                    .putString("disallowed_packages", disallowedPackages)
                    .putString("username", authData.getAuth("USERNAME"))
                    .putString("password", authData.getAuth("PASSWORD"))
                    .commit();
        }
    }
}
