package com.renlalin.openvpn;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Represents a network interface which can be used to start OpenVPN connections */
public class OpenVPNInterface {

  private CIDR address;
  private int mtu;
  private final NetworkSpace routes = new NetworkSpace();
  private final List<String> dns = new CopyOnWriteArrayList<>();
  private final List<String> routesv6 = new CopyOnWriteArrayList<>();
  private final List<String> disallowedPackages = new CopyOnWriteArrayList<>();

  /** Simple constructor */
  public OpenVPNInterface() {}

  /**
   * Constructor with app and address rules
   *
   * @param disallowedPackages rules in format <-P|+P|-A|+A>@<package or address>
   */
  public OpenVPNInterface(List<String> disallowedPackages) {
    this.disallowedPackages.addAll(disallowedPackages);
  }

  /**
   * Sets the network address of the interface
   *
   * @param ip the ip with format <ip> <mask> <mtu>
   */
  public void setIP(String ip) {
    String[] parts = ip.split(" ");
    address = new CIDR(parts[0], parts[1]);
    mtu = Integer.parseInt(parts[2]);
  }

  /**
   * Adds a route which will intercept system traffic
   *
   * @param route route in format <network> <mask>
   */
  public void addRoute(String route) {
    if ("".equals(route)) return;

    String[] parts = route.split(" ");
    // The route is marked as included, so its traffic goes through the VPN.
    routes.addNetwork(new CIDR(parts[0], parts[1]), true);
  }

  /**
   * Adds a route which is not intercepted
   *
   * @param ipaddress the network address
   * @param cidr the network prefix
   */
  public void addExcludedNetwork(String ipaddress, int cidr) {
    routes.addNetwork(new CIDR(ipaddress, cidr), false);
  }

  /**
   * Adds a dns server for this interface
   *
   * @param dns the ip address of the server
   */
  public void addDNS(String dns) {
    this.dns.add(dns);
  }

  /**
   * Adds an ipv6 route
   *
   * @param route the route in format <network>/<cidr>
   */
  public void addRouteV6(String route) {
    if ("".equals(route)) return;

    String[] parts = route.split(" ");
    // Only the first space-separated token is kept; getBuilder later splits it on "/".
    routesv6.add(parts[0]);
  }

  /**
   * Exports the interface configuration as text
   *
   * @return the config
   */
  public String config() {
    StringBuilder sb = new StringBuilder();
    // Values are appended with no separator between entries.
    sb.append("mtu ");
    sb.append(mtu);
    if (address != null) {
      sb.append("ip ");
      sb.append(address.toString());
    }
    if (dns != null) {
      for (String d : dns) {
        sb.append("dns ");
        sb.append(d);
      }
    }
    if (routes != null) {
      sb.append("routes ");
      sb.append(routes.config());
    }
    return sb.toString();
  }

  /**
   * Gets a builder to start a vpn connection
   *
   * @param builder a VpnService.Builder instance
   * @return the configured builder, or null if no address is set
   */
  public VpnService.Builder getBuilder(VpnService.Builder builder) {
    // With no address set by setIP nothing is configured and the caller gets null.
    if (address == null) return null;
    builder.addAddress(address.getAddress(), address.getMask());
    builder.setMtu(mtu);
    // Works on a copy so per-app address rules do not pile up in the stored routes on each call.
    NetworkSpace rs = routes.copy();
    for (String rule : disallowedPackages) {
      try {
        String[] parts = rule.split("@");
        switch (parts[0]) {
          case "-P":
            builder.addDisallowedApplication(parts[1]);
            break;
          case "-A":
            rs.addNetwork(new CIDR(parts[1], 32), false);
            break;
          case "+P":
            builder.addAllowedApplication(parts[1]);
            break;
          case "+A":
            rs.addNetwork(new CIDR(parts[1], 32), true);
            break;
        }
      } catch (PackageManager.NameNotFoundException ignored) {
      }
    }

    List<Network> routesList = rs.getIncludedRoutes();

    for (String d : dns) {
      // On Samsung devices, route the DNS server through the VPN
      // when no included route already covers it
      if ("samsung".equals(android.os.Build.BRAND)) {
        Network network = new Network(new CIDR(d, 32), true);
        boolean include = false;
        for (Network n : routesList) {
          if (n.contains(network)) include = true;
        }
        if (!include) routesList.add(network);
      }
      builder.addDnsServer(d);
    }

    Network special = new Network(new CIDR("224.0.0.0", 3), false);
    for (Network n : routesList) {
      if (special.contains(n)) continue;
      builder.addRoute(n.getFirstAddress().toString(), n.getMask());
    }

    for (String rv6 : routesv6) {
      // Expects "<network>/<prefix>"; an entry without "/" throws.
      String[] parts = rv6.split("/");
      builder.addRoute(parts[0], Integer.parseInt(parts[1]));
    }
    // Null tells the system to follow its default network as the underlying one.
    builder.setUnderlyingNetworks(null);
    return builder;
  }
}
