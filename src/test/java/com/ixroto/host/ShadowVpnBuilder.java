/*
 * Robolectric shadow for VpnService.Builder: each builder call made by the code under test is
 * recorded into public lists and fields that tests read back, and the real builder is returned so
 * chained calls keep working. establish() hands this shadow to AndroidHost.openTun, which yields
 * the tun descriptor from the recorded settings.
 */
package com.ixroto.host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/** VpnService.Builder that records what the app asks for; establish() opens a tun from {@link AndroidHost}. */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /**
     * The builder being shadowed; every recording method returns it, so a chain like
     * addAddress(...).addRoute(...) continues on the real object.
     */
    @RealObject
    private VpnService.Builder real;
    public final List<String> addresses = new CopyOnWriteArrayList<>();
    public final List<String> routes = new CopyOnWriteArrayList<>();
    public final List<String> dnsServers = new CopyOnWriteArrayList<>();
    public final List<String> allowedApps = new CopyOnWriteArrayList<>();
    public final List<String> disallowedApps = new CopyOnWriteArrayList<>();
    /**
     * Volatile so a read from another thread sees the latest value; mtu stays 0 until setMtu is
     * called.
     */
    public volatile int mtu;
    public volatile String session;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return real;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return real;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return real;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) {
        allowedApps.add(packageName);
        return real;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        disallowedApps.add(packageName);
        return real;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        this.mtu = mtu;
        return real;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return real;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        return AndroidHost.openTun(this);
    }
}
