/* Stand-in for the executables libopenvpnexe.so and libikev2.so (not their code): native programs; this one speaks their management protocol and contacts no server. */
package exe;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Run as {@code --config <file>}: connects to the management socket the config names
 * ({@code management <path> unix}), waits for the hold release, asks for the credentials, has
 * the config's {@code ifconfig}, {@code route} and {@code dhcp-option DNS} confirmed, asks for the
 * tun and reports CONNECTED; then answers {@code state}, sends byte counts after
 * {@code bytecount n} and ends on {@code signal SIGINT}.
 */
public class OpenVpnProcess {
    private final SocketChannel channel;
    private final BlockingQueue<String> commands = new LinkedBlockingQueue<>();
    private volatile String stateLine = "CONNECTING,,,,,";

    private OpenVpnProcess(SocketChannel channel) {
        this.channel = channel;
    }

    public static void main(String[] args) throws Exception {
        List<String> config = null;
        for (int i = 0; i + 1 < args.length; i++) {
            if ("--config".equals(args[i])) config = Files.readAllLines(Path.of(args[i + 1]));
        }
        if (config == null) fail("usage: --config <file>");
        String socket = null, ifconfig = null, remote = "", mtu = "1500";
        boolean hold = false, auth = false;
        List<String> routes = new ArrayList<>(), dns = new ArrayList<>();
        for (String line : config) {
            String[] w = line.trim().split("\\s+");
            switch (w[0]) {
                case "management": if (w.length > 2 && "unix".equals(w[2])) socket = w[1]; break;
                case "management-hold": hold = true; break;
                case "auth-user-pass": auth = true; break;
                case "remote": remote = w.length > 2 ? w[1] + "," + w[2] : w[1] + ",1194"; break;
                case "ifconfig": if (w.length > 2) ifconfig = w[1] + " " + w[2]; break;
                case "tun-mtu": mtu = w[1]; break;
                case "route": routes.add(w[1] + " " + (w.length > 2 ? w[2] : "255.255.255.255")); break;
                case "dhcp-option": if (w.length > 2 && "DNS".equals(w[1])) dns.add(w[2]); break;
            }
        }
        if (socket == null) fail("config names no management unix socket");
        // A config without an ifconfig line is refused here, while a real OpenVPN client can
        // instead take its tunnel address from what the server pushes.
        if (ifconfig == null) fail("config has no ifconfig");
        OpenVpnProcess process = new OpenVpnProcess(connect(socket));
        Thread reader = new Thread(process::readCommands, "management-reader");
        reader.start();
        process.run(hold, auth, ifconfig, mtu, routes, dns, remote);
        reader.join();
    }

    private static void fail(String message) {
        System.err.println(message);
        System.exit(1);
    }

    /** A path too long for a Unix socket address is reached relative to the working directory. */
    private static SocketChannel connect(String socket) throws IOException {
        Path path = Path.of(socket);
        Path cwd = Path.of("").toAbsolutePath();
        if (socket.length() > 100 && path.startsWith(cwd)) path = cwd.relativize(path);
        SocketChannel channel = SocketChannel.open(StandardProtocolFamily.UNIX);
        channel.connect(UnixDomainSocketAddress.of(path));
        return channel;
    }

    private void run(boolean hold, boolean auth, String ifconfig, String mtu, List<String> routes, List<String> dns, String remote) throws Exception {
        if (hold) {
            send(">HOLD:Waiting for hold release:0");
            await("hold release");
        }
        state("CONNECTING,,,,,");
        state("WAIT,,,,,");
        if (auth) {
            state("AUTH,,,,,");
            send(">PASSWORD:Need 'Auth' username/password");
            await("username ");
            await("password ");
        }
        state("GET_CONFIG,,,,,");
        String ip = ifconfig.split(" ")[0];
        state("ASSIGN_IP,," + ip + ",,,");
        needOk("IFCONFIG", ifconfig + " " + mtu);
        for (String route : routes) needOk("ROUTE", route);
        for (String server : dns) needOk("DNSSERVER", server);
        needOk("OPENTUN", "tun");
        state("ADD_ROUTES,,,,,");
        state("CONNECTED,SUCCESS," + ip + "," + remote + ",");
    }

    private void needOk(String what, String message) throws Exception {
        send(">NEED-OK:Need '" + what + "' confirmation MSG:" + message);
        String reply = await("needok " + what + " ");
        if (!reply.endsWith(" ok")) {
            state("EXITING," + what.toLowerCase() + "-refused,,,,");
            System.exit(1);
        }
    }

    private String await(String prefix) throws InterruptedException {
        for (String command = commands.take(); ; command = commands.take()) {
            if (command.startsWith(prefix)) return command;
        }
    }

    private void state(String line) throws IOException {
        stateLine = System.currentTimeMillis() / 1000 + "," + line;
        send(">STATE:" + stateLine);
    }

    private synchronized void send(String line) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap((line + "\n").getBytes(StandardCharsets.UTF_8));
        while (buffer.hasRemaining()) channel.write(buffer);
    }

    /** Handles what can come at any time; the rest goes to the connect sequence. */
    private void readCommands() {
        ByteBuffer buffer = ByteBuffer.allocate(4096);
        StringBuilder pending = new StringBuilder();
        try {
            while (channel.read(buffer) > 0) {
                pending.append(new String(buffer.array(), 0, buffer.position(), StandardCharsets.UTF_8));
                buffer.clear();
                for (int nl; (nl = pending.indexOf("\n")) >= 0; pending.delete(0, nl + 1)) {
                    String command = pending.substring(0, nl).trim();
                    if (command.equals("state")) {
                        send(stateLine);
                        send("END");
                    } else if (command.startsWith("signal ")) {
                        state("EXITING," + command.substring(7) + ",,,,");
                        System.exit(0);
                    } else if (command.startsWith("bytecount ")) {
                        startByteCount(Integer.parseInt(command.substring(10)));
                    } else {
                        // Hold release, username, password, needok and unknown commands get no
                        // reply here, whereas OpenVPN's management interface answers each command
                        // with a SUCCESS: or ERROR: line.
                        commands.add(command);
                    }
                }
            }
        } catch (IOException | NumberFormatException ignored) {
        }
        System.exit(1); // the management link is gone
    }

    /** No server is contacted, so the tunnel carries nothing: the totals stay 0. */
    private void startByteCount(int seconds) {
        if (seconds <= 0) return;
        Thread counter = new Thread(() -> {
            try {
                while (true) {
                    Thread.sleep(seconds * 1000L);
                    send(">BYTECOUNT:0,0");
                }
            } catch (IOException | InterruptedException ignored) {
            }
        }, "bytecount");
        counter.setDaemon(true);
        counter.start();
    }
}
