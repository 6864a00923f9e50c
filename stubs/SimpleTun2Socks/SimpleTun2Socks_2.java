/* Stand-in for a gomobile-built network stack (not its code): the real one is native code that cannot load on the JVM. */
package SimpleTun2Socks;

public class SimpleTun2Socks_2 {
    /** Starts on a SOCKS address with a host and a port in range; nothing is contacted. */
    public static void startSocksWithDoH(PacketFlow flow, String host, long port, String dohHost, String dohPath, String dnsIP) throws Exception {
        if (flow == null || host == null || host.isEmpty() || port <= 0 || port > 65535) {
            throw new Exception("bad SOCKS address " + host + ":" + port);
        }
    }

    /** Packets from the tun have no SOCKS server to go to here: they are dropped. */
    public static void inputPacket(byte[] packet) {}
}
