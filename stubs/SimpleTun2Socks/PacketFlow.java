/* Stand-in for a gomobile-built network stack (not its code): the real one is native code that cannot load on the JVM. */
package SimpleTun2Socks;

public interface PacketFlow {
    void writePacket(byte[] packet);

    void log(String message);
}
