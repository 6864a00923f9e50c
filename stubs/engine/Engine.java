/* Stand-in for a gomobile-built network stack (not its code): the real one is native code that cannot load on the JVM. */
package engine;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import standin.TunReader;

public class Engine {
    private static Key key;
    private static TunReader reader;
    private static final AtomicLong up = new AtomicLong();

    public static void insert(Key k) {
        key = k;
    }

    /**
     * Starts on the inserted key: the device must be "fd://<descriptor>" of an open descriptor and
     * the proxy a socks5 URL. What the tun delivers counts as bytes up; the proxy is not contacted.
     */
    public static boolean start() {
        stop();
        if (key == null || key.device == null || !key.device.startsWith("fd://")
                || key.proxy == null || !key.proxy.startsWith("socks5://")) {
            return false;
        }
        try {
            up.set(0);
            reader = new TunReader(Long.parseLong(key.device.substring(5)), up::addAndGet);
            return true;
        } catch (IOException | NumberFormatException e) {
            return false;
        }
    }

    public static void stop() {
        if (reader != null) reader.stop();
        reader = null;
    }

    public static void currentTotalStats(StatCollector collector) {
        collector.onStats(up.get(), 0);
    }
}
