/* Stand-in for a gomobile-built network stack (not its code): the real one is native code that cannot load on the JVM. */
package shadowsocks;

public class Shadowsocks {
    public static long checkConnectivity(Client client, boolean checkUdp, String url, long timeout, long tries) throws Exception {
        return 0;
    }
}
