/* Stand-in for a gomobile-built network stack (not its code): the real one is native code that cannot load on the JVM. */
package engine;

public class Key {
    String device;
    String proxy;

    /**
     * This stub keeps only the device and proxy and ignores the other settings, which the real
     * engine applies.
     */
    public void setMark(long mark) {}
    public void setMTU(long mtu) {}
    public void setDevice(String device) {
        this.device = device;
    }
    public void setInterface(String iface) {}
    public void setLogLevel(String level) {}
    public void setProxy(String proxy) {
        this.proxy = proxy;
    }
    public void setRestAPI(String restAPI) {}
    public void setTCPSendBufferSize(String size) {}
    public void setTCPReceiveBufferSize(String size) {}
    public void setTCPModerateReceiveBuffer(boolean enable) {}
}
