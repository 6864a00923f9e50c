/* Stand-in for a gomobile-built network stack (not its code): the real one is native code that cannot load on the JVM. */
package SimpleTun2Socks;

public class SimpleTun2Socks_2 {
    public static void startSocksWithDoH(PacketFlow flow, String host, long port, String dohHost, String dohPath, String dnsIP) throws Exception {
        throw new Exception("not started");
    }

    public static void inputPacket(byte[] packet) {}
}
