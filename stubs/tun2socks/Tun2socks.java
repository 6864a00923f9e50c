/* Stand-in for a gomobile-built network stack (not its code): the real one is native code that cannot load on the JVM. */
package tun2socks;

import shadowsocks.Client;

public class Tun2socks {
    public static Tunnel connectShadowsocksTunnel(long fd, Client client, boolean isUDPEnabled, ByteCounter counter) throws Exception {
        throw new Exception("not connected");
    }
}
