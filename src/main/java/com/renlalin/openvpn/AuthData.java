/*
 * Gathers credentials from either Intent extras or SharedPreferences, copying the keys "username"
 * and "password" into USERNAME and PASSWORD; getAuth returns null for any key the source did not
 * have.
 */
package com.renlalin.openvpn;

import android.content.Intent;
import android.content.SharedPreferences;

import java.util.HashMap;

public class AuthData {
    private final HashMap<String, String> auth = new HashMap<>();

    public AuthData(Intent intent) {
        if (intent.hasExtra("username")) {
            auth.put("USERNAME", intent.getStringExtra("username"));
        }
        if (intent.hasExtra("password")) {
            auth.put("PASSWORD", intent.getStringExtra("password"));
        }
    }


    public AuthData(SharedPreferences pr) {
        if (pr.contains("username")) {
            auth.put("USERNAME", pr.getString("username", null));
        }
        if (pr.contains("password")) {
            auth.put("PASSWORD", pr.getString("password", null));
        }
    }

    public String getAuth(String key) {
        if (auth.containsKey(key)) return auth.get(key);
        return null;
    }
}
