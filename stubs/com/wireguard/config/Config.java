/* Stand-in for the WireGuard tunnel library (not its code): the served library's backend needs Android-only native code. */
package com.wireguard.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/** A parsed wg-quick config: [Interface] and its [Peer] sections. */
public class Config {
    /**
     * Unlike the library's Config, which gives addresses, DNS and MTU through getInterface() and
     * each peer's AllowedIPs through getPeers(), this stub flattens them into string lists and an
     * int on the config itself.
     */
    private final List<String> addresses = new ArrayList<>();
    private final List<String> dnsServers = new ArrayList<>();
    private final List<String> allowedIps = new ArrayList<>();
    private int mtu;

    public List<String> getAddresses() {
        return addresses;
    }

    public List<String> getDnsServers() {
        return dnsServers;
    }

    /** The AllowedIPs of all peers, each as "address/prefix". */
    public List<String> getAllowedIps() {
        return allowedIps;
    }

    /** 0 when the config sets no MTU. */
    public int getMtu() {
        return mtu;
    }

    public static Config parse(InputStream stream) throws IOException, BadConfigException {
        Config config = new Config();
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        String section = null;
        boolean hasInterface = false, hasPrivateKey = false, peerHasKey = true;
        for (String raw; (raw = reader.readLine()) != null; ) {
            String line = raw.replaceFirst("#.*", "").trim();
            if (line.isEmpty()) continue;
            if (line.startsWith("[")) {
                if (!peerHasKey) throw new BadConfigException("Peer has no PublicKey");
                section = line.toLowerCase();
                if (section.equals("[interface]")) hasInterface = true;
                else if (section.equals("[peer]")) peerHasKey = false;
                else throw new BadConfigException("Unknown section " + line);
                continue;
            }
            int eq = line.indexOf('=');
            if (section == null || eq < 0) throw new BadConfigException("Syntax error: " + line);
            String key = section + line.substring(0, eq).trim().toLowerCase();
            String value = line.substring(eq + 1).trim();
            switch (key) {
                case "[interface]privatekey": checkKey(value); hasPrivateKey = true; break;
                case "[interface]address": for (String a : list(value)) config.addresses.add(cidr(a)); break;
                case "[interface]dns": for (String d : list(value)) config.dnsServers.add(address(d)); break;
                // ListenPort, Endpoint, PersistentKeepalive and the keys are only checked and then
                // dropped in this stub, whereas the library's Interface and Peer keep them.
                case "[interface]listenport": number(value, 0, 65535); break;
                case "[interface]mtu": config.mtu = number(value, 576, 65535); break;
                case "[peer]publickey": checkKey(value); peerHasKey = true; break;
                case "[peer]presharedkey": checkKey(value); break;
                case "[peer]allowedips": for (String a : list(value)) config.allowedIps.add(cidr(a)); break;
                case "[peer]endpoint": endpoint(value); break;
                case "[peer]persistentkeepalive": number(value, 0, 65535); break;
                default: throw new BadConfigException("Unknown attribute: " + line);
            }
        }
        if (!peerHasKey) throw new BadConfigException("Peer has no PublicKey");
        if (!hasInterface) throw new BadConfigException("Missing [Interface] section");
        if (!hasPrivateKey) throw new BadConfigException("Interface has no PrivateKey");
        return config;
    }

    private static String[] list(String value) {
        return value.split("\\s*,\\s*");
    }

    private static void checkKey(String value) throws BadConfigException {
        try {
            if (Base64.getDecoder().decode(value).length == 32) return;
        } catch (IllegalArgumentException ignored) {
        }
        throw new BadConfigException("Bad key: " + value);
    }

    private static int number(String value, int min, int max) throws BadConfigException {
        try {
            int n = Integer.parseInt(value);
            if (n >= min && n <= max) return n;
        } catch (NumberFormatException ignored) {
        }
        throw new BadConfigException("Bad number: " + value);
    }

    private static String address(String value) throws BadConfigException {
        String[] octets = value.split("\\.", -1);
        if (octets.length == 4) {
            for (String o : octets) {
                if (!o.matches("\\d{1,3}") || Integer.parseInt(o) > 255) throw new BadConfigException("Bad address: " + value);
            }
            return value;
        }
        if (value.contains(":") && value.matches("[0-9a-fA-F:]+")) return value;
        throw new BadConfigException("Bad address: " + value);
    }

    /** "address[/prefix]" as "address/prefix"; without a prefix the address stands alone (/32 or /128). */
    private static String cidr(String value) throws BadConfigException {
        String[] parts = value.split("/", 2);
        String ip = address(parts[0]);
        int max = ip.contains(":") ? 128 : 32;
        return ip + "/" + (parts.length == 2 ? number(parts[1], 0, max) : max);
    }

    private static void endpoint(String value) throws BadConfigException {
        int colon = value.lastIndexOf(':');
        if (colon <= 0) throw new BadConfigException("Bad endpoint: " + value);
        number(value.substring(colon + 1), 1, 65535);
    }
}
