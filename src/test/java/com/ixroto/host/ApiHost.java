package com.ixroto.host;

import android.content.Context;

import com.renlalin.vpnsdk.VPNSDK;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import providerapi.ProviderApiServer;

/**
 * The provider API stand-in and the SDK as the app drives it: one server per JVM (HTTPS, trusted
 * through the build's trust store), a device id where Robolectric gives none, and CmdProc calls
 * that wait for their answer while the main looper runs.
 */
public final class ApiHost {
    public static final String SDK_KEY = "ixroto-demo-sdk-key-2026-0001";
    public static final String DEMO_EMAIL = "demo@example.com";
    public static final String DEMO_PASSWORD = "demo-password";
    public static final String DEMO_SHORT_TOKEN = "seed-short-token-demo";
    /**
     * One server per JVM, started on first use by server().
     */
    private static ProviderApiServer server;
    /**
     * Combined with nanoTime, this counter keeps account emails apart across tests.
     */
    private static int accounts;

    /** Every notification the SDK sends, in order. */
    public static final List<Note> notes = new CopyOnWriteArrayList<>();

    public static final class Note {
        public final int code, error;
        public final Object data;

        Note(int code, int error, Object data) {
            this.code = code;
            this.error = error;
            this.data = data;
        }

        @Override
        public String toString() {
            return code + "/" + error + " " + data;
        }
    }

    private ApiHost() {
    }

    /**
     * Synchronized so that concurrent first calls start only one server.
     */
    public static synchronized ProviderApiServer server() {
        if (server == null) {
            try {
                // Port 0 lets the system pick a free port unless api.port is set.
                server = ProviderApiServer.start(Integer.getInteger("api.port", 0), System.getProperty("tls.keystore"), "changeit");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    public static String domain() {
        return "localhost:" + server().getPort();
    }

    /** Initializes the SDK against the context, recording every notification in {@link #notes}. */
    public static void initSdk(Context context) {
        AndroidHost.giveDeviceId(context);
        // Cleared before init, so notes holds only this run's notifications.
        notes.clear();
        VPNSDK.InitOVSCore((code, error, data) -> notes.add(new Note(code, error, data)), context);
    }

    /** Runs the device (see AndroidHost.pump) until the condition holds (10 s at most). */
    public static boolean await(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            AndroidHost.pump();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller and gives up waiting.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** Issues a command as the app does and returns the notification its callback receives. */
    public static Note call(int command, Object... params) {
        // An array, because the lambda cannot assign a local variable.
        Note[] answer = new Note[1];
        VPNSDK.CmdProc(command, (code, error, data) -> answer[0] = new Note(code, error, data), params);
        if (!await(() -> answer[0] != null)) throw new AssertionError("no answer to command " + command + "; seen " + notes);
        return answer[0];
    }

    /** Sends something to the SDK and returns the next notification that matches, whatever its code. */
    public static Note next(Predicate<Note> match, Runnable send) {
        // Taken before sending, so a notification raised during send.run() still counts.
        int from = notes.size();
        send.run();
        Note[] found = new Note[1];
        await(() -> {
            for (Note note : notes.subList(from, notes.size())) {
                // The last match in the range wins, not the first.
                if (match.test(note)) found[0] = note;
            }
            return found[0] != null;
        });
        if (found[0] == null) throw new AssertionError("no matching notification; seen " + notes);
        return found[0];
    }

    /** Sets the API domain with the seed's SDK key; fails unless the server accepts it. */
    public static void authorize() {
        Note note = call(9, domain(), SDK_KEY);
        if (note.error != 0) throw new AssertionError("SET_API_DOMAIN refused: " + note);
    }

    /** Creates a new account through the SDK's ADD_CLIENT, optionally paid, and returns its email. */
    public static String newAccount(String password, boolean paid) {
        // Example: the third account gets user3-<nanoTime>@example.com.
        String email = "user" + (++accounts) + "-" + System.nanoTime() + "@example.com";
        Note note = call(21, email, password, "US", "monthly");
        if (note.error != 0) throw new AssertionError("ADD_CLIENT failed: " + note);
        // Marked paid on the server directly, after the SDK has created the account.
        if (paid) server().markPaid(email, "monthly");
        return email;
    }

    /** Authorizes, creates a paid account and logs in with it. */
    public static String loginPaid() {
        authorize();
        String email = newAccount("secret-1", true);
        Note note = call(1, email, "secret-1");
        if (note.error != 0) throw new AssertionError("LOGIN failed: " + note);
        return email;
    }
}
