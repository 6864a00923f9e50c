/* Stand-in for a gomobile-built network stack (not its code): the real one is native code that cannot load on the JVM. */
package shadowsocks;

public class Client {
    final Config config;

    public Client(Config config) {
        this.config = config;
    }
}
