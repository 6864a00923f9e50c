/* Stand-in for a gomobile-built network stack (not its code): the real one is native code that cannot load on the JVM. */
package tun2socks;

public interface ByteCounter {
    void updateBytesIn(long n);

    void updateBytesOut(long n);
}
