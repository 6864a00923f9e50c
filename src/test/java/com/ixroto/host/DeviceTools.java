package com.ixroto.host;

import java.io.File;

/**
 * The device's tools that the SDK runs by path: /system/bin/ping (GET_PING_RESULT) and
 * /system/bin/cat (CHECK_AES). This machine has no /system/bin; .ci/run links the machine's own
 * ping and cat there (as root, installing iputils-ping where ping is missing).
 */
public final class DeviceTools {
    private DeviceTools() {
    }

    /** Fails, saying what is missing, unless both tools can run at the device's paths. */
    public static void require() {
        for (String tool : new String[]{"/system/bin/ping", "/system/bin/cat"}) {
            // Fails on the first missing tool. A link whose target is gone counts as missing,
            // since canExecute checks the target.
            if (!new File(tool).canExecute()) {
                throw new AssertionError(tool + " is missing: run .ci/run as root, which links the machine's own "
                        + "ping and cat into /system/bin");
            }
        }
    }
}
