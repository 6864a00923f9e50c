/*
 * Runs the app under Robolectric as an interactive driver: main stores the input path in a system
 * property and runs the run test through JUnit. run starts the API server and AndroidHost, sets up
 * MainActivity and prints every React event. It then reads the input line by line and hands each
 * line to call. call finds the @ReactMethod of that name by reflection, converts the words to its
 * parameter types and waits for the answers to go quiet before the next line.
 */
package com.ixroto.start;

import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.ixroto.MainActivity;
import com.ixroto.MainApplication;
import com.ixroto.host.AndroidHost;
import com.ixroto.host.ApiHost;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The start: the app under Robolectric (MainApplication and MainActivity from the manifest), the
 * provider API stand-in on https://localhost:8443/, and the JS side played from input: each line is
 * a RenlaLin method and its arguments; every event and promise answer is printed.
 * Run as the README says: {@code main(file)} or {@code main("-")} for standard input.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Time of the latest printed answer; call resets it to 0 before each invocation so the wait
     * can tell whether anything came.
     */
    private final AtomicLong lastAnswer = new AtomicLong();

    public static void main(String[] args) {
        // The test method takes no arguments, so the input path reaches it through this property;
        // with no argument standard input is read.
        System.setProperty("start.input", args.length > 0 ? args[0] : "-");
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // Exit status is 0 only when the run test passed; failures print their stack traces first.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private void print(String line) {
        System.out.println(line);
        lastAnswer.set(System.currentTimeMillis());
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.setProperty("api.port", "8443");
        ApiHost.server();
        AndroidHost.install();
        Robolectric.buildActivity(MainActivity.class).setup();
        ReactApplicationContext context = ((MainApplication) app).getReactHost().getCurrentReactContext();
        context.addEventListener((name, data) -> print("event " + name + " " + data));
        NativeModule module = context.getNativeModule("RenlaLin");
        String input = System.getProperty("start.input");
        try (BufferedReader in = new BufferedReader(new FileReader("-".equals(input) ? "/dev/stdin" : input))) {
            for (String line; (line = in.readLine()) != null; ) {
                // Blank lines and lines starting with # are skipped; the rest are split on runs of
                // whitespace, e.g. "setVpnType 2" becomes [setVpnType, 2].
                if (!line.isBlank() && !line.startsWith("#")) call(module, line.trim().split("\\s+"));
            }
        }
        AndroidHost.shutdown();
    }

    private void call(NativeModule module, String[] words) throws Exception {
        System.out.println("> " + String.join(" ", words));
        for (Method method : module.getClass().getMethods()) {
            if (!method.getName().equals(words[0]) || !method.isAnnotationPresent(ReactMethod.class)) continue;
            Class<?>[] types = method.getParameterTypes();
            // A trailing Promise parameter is filled by the driver, not from the input, so it is
            // left out of the argument count.
            boolean withPromise = types.length > 0 && types[types.length - 1] == Promise.class;
            // The first public method with this name and annotation decides: a count mismatch
            // prints the expected number and skips the line without trying other overloads.
            if (words.length - 1 != types.length - (withPromise ? 1 : 0)) {
                System.out.println("! " + words[0] + " takes " + (types.length - (withPromise ? 1 : 0)) + " arguments");
                return;
            }
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                if (types[i] == Promise.class) {
                    args[i] = new Promise() {
                        public void resolve(Object value) {
                            print("resolve " + words[0] + " " + value);
                        }

                        public void reject(String code, String message) {
                            print("reject " + words[0] + " " + code + " " + message);
                        }
                    };
                } else if (types[i] == int.class) {
                    // Words map to parameters by position, so a Promise must be the last
                    // parameter; a word that isn't an integer throws NumberFormatException, which
                    // ends the run as a failure.
                    args[i] = Integer.parseInt(words[i + 1]);
                } else if (types[i] == boolean.class) {
                    // Any text other than "true" (case ignored) becomes false.
                    args[i] = Boolean.parseBoolean(words[i + 1]);
                } else {
                    args[i] = words[i + 1];
                }
            }
            lastAnswer.set(0);
            long start = System.currentTimeMillis();
            method.invoke(module, args);
            // An answer may come as several events: wait until one second passes without another
            // (or three without any).
            ApiHost.await(() -> lastAnswer.get() == 0 ? System.currentTimeMillis() - start > 3000
                    : System.currentTimeMillis() - lastAnswer.get() > 1000);
            return;
        }
        // Reached only when no @ReactMethod has that name.
        System.out.println("! no method " + words[0]);
    }
}
