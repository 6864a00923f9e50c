/* Helper of the tunnel-engine stand-ins (WireGuard backend, tun2socks, engine), not a library's code: reads what the tun descriptor delivers and counts it. */
package standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.function.LongConsumer;

public class TunReader implements Runnable {
    private final FileInputStream in;
    private final LongConsumer onBytes;
    private volatile boolean running = true;

    /** Opens the descriptor number the engine was handed; fails when it is not an open descriptor. */
    public TunReader(long fd, LongConsumer onBytes) throws IOException {
        this.in = new FileInputStream("/proc/self/fd/" + fd);
        this.onBytes = onBytes;
        Thread thread = new Thread(this, "tun-reader-" + fd);
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void run() {
        byte[] packet = new byte[65536];
        try (FileInputStream tun = in) {
            // Polls instead of blocking, so stop() ends the loop even when nothing arrives.
            while (running) {
                if (tun.available() > 0) {
                    int n = tun.read(packet);
                    if (n > 0) onBytes.accept(n);
                } else {
                    Thread.sleep(20);
                }
            }
        } catch (IOException | InterruptedException ignored) {
        }
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public void stop() {
        running = false;
    }
}
