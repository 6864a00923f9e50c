/* Stand-in for a gomobile-built network stack (not its code): the real one is native code that cannot load on the JVM. */
package shadowsocks;

import java.util.Arrays;
import java.util.List;

public class Shadowsocks {
    public static final long NO_ERROR = 0;
    public static final long ILLEGAL_CONFIG = 3;
    private static final List<String> CIPHERS = Arrays.asList(
            "chacha20-ietf-poly1305", "aes-128-gcm", "aes-192-gcm", "aes-256-gcm");

    /**
     * Checks the client's config instead of reaching the server (the stand-in contacts no
     * server): a host, a port in range, a password and a known AEAD cipher give NO_ERROR.
     */
    public static long checkConnectivity(Client client, boolean checkUdp, String url, long timeout, long tries) throws Exception {
        Config c = client.config;
        boolean valid = c.host != null && !c.host.isEmpty() && c.port > 0 && c.port < 65536
                && c.password != null && !c.password.isEmpty() && CIPHERS.contains(c.cipherName);
        return valid ? NO_ERROR : ILLEGAL_CONFIG;
    }
}
