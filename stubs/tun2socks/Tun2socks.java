/* Stand-in for a gomobile-built network stack (not its code): the real one is native code that cannot load on the JVM. */
package tun2socks;

import shadowsocks.Client;
import standin.TunReader;

public class Tun2socks {
    /**
     * Reads the tun descriptor and counts what it delivers as bytes out; the Shadowsocks server
     * is not contacted, so nothing comes in.
     */
    public static Tunnel connectShadowsocksTunnel(long fd, Client client, boolean isUDPEnabled, ByteCounter counter) throws Exception {
        if (client == null) throw new Exception("no client");
        TunReader reader = new TunReader(fd, counter::updateBytesOut);
        return new Tunnel() {
            @Override
            public boolean isConnected() {
                return reader.isRunning();
            }

            @Override
            public void disconnect() {
                reader.stop();
            }
        };
    }
}
