/* Stand-in for the WireGuard tunnel library (not its code): the served library's backend needs Android-only native code. */
package com.wireguard.config;

import java.io.IOException;
import java.io.InputStream;

public class Config {
    public static Config parse(InputStream stream) throws IOException, BadConfigException {
        return new Config();
    }
}
