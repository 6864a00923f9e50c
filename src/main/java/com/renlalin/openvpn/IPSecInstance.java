/*
 * An OpenVPNInstance whose getAppPath resolves the executable to libikev2.so inside the given
 * directory, reusing all other behaviour.
 */
package com.renlalin.openvpn;

import android.content.Context;

public class IPSecInstance extends OpenVPNInstance {
    public IPSecInstance(Context context, OpenVPNService vpnRunner) {
        super(context, vpnRunner);
    }

    @Override
    protected String getAppPath(String internalPath) {
        return internalPath + "/libikev2.so";
    }
}
