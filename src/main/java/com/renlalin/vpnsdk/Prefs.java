/*
 * Opens the preferences file for an API domain, named "Cfg" plus the domain with each dot replaced
 * by "__", so "api.example.com" gives "Cfgapi__example__com". It uses encrypted preferences with a
 * master key. If that throws, or the security library's classes are missing, it falls back to
 * plain private preferences under the same name.
 */
package com.renlalin.vpnsdk;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

public class Prefs {
    public static SharedPreferences getPrefsForDomain(String domain, Context context) {
        domain = domain.replaceAll("\\.", "__");
        String prefsFile = "Cfg" + domain;
        try {
            return EncryptedSharedPreferences.create(
                    prefsFile,
                    MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
                    context,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (NoClassDefFoundError | Exception ex) {
            return context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
        }

    }
}
