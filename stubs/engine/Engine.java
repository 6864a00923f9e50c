/* Stand-in for a gomobile-built network stack (not its code): the real one is native code that cannot load on the JVM. */
package engine;

public class Engine {
    public static void insert(Key key) {}

    public static boolean start() {
        return false;
    }

    public static void stop() {}

    public static void currentTotalStats(StatCollector collector) {
        collector.onStats(0, 0);
    }
}
