/* Stand-in for a gomobile-built network stack (not its code): the real one is native code that cannot load on the JVM. */
package engine;

public interface StatCollector {
    void onStats(long up, long down);
}
