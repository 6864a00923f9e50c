/* Stand-in for the executables libnaive.so and libxray.so (not their code): native proxies serving a local SOCKS port; this one checks its arguments and contacts no server. */
package exe;

import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

/**
 * Run as {@code naive <args>} or {@code xray <args>}: exits 2 on arguments the program would
 * refuse, otherwise stays up until it is destroyed (or its parent goes away).
 */
public class ProxyProcess {
    public static void main(String[] args) throws Exception {
        List<String> rest = Arrays.asList(args).subList(1, args.length);
        String problem = "naive".equals(args[0]) ? checkNaive(rest) : checkXray(rest);
        if (problem != null) {
            System.err.println(problem);
            System.exit(2);
        }
        // This stub stays up only until its stdin closes, while the real proxies serve their SOCKS
        // port and do not wait on stdin.
        while (System.in.read() != -1) {
        }
    }

    private static String checkNaive(List<String> args) {
        if (!args.contains("--listen=socks://127.0.0.1:26001")) return "no --listen=socks://127.0.0.1:26001";
        for (String arg : args) {
            if (arg.matches("--proxy=https://\\S+@[^@/\\s]+")) return null;
        }
        return "no --proxy=https://<password>@<host>";
    }

    private static String checkXray(List<String> args) {
        if (!args.contains("-format=json")) return "no -format=json";
        for (String arg : args) {
            if (!arg.startsWith("-config=")) continue;
            try {
                return JsonParser.parseString(Files.readString(Path.of(arg.substring(8)))).isJsonObject()
                        ? null : "config is not a JSON object";
            } catch (Exception e) {
                return "bad config: " + e.getMessage();
            }
        }
        return "no -config=<file>";
    }
}
