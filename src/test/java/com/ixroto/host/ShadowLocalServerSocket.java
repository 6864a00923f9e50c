/*
 * Lets a LocalServerSocket built from a bound LocalSocket's descriptor accept connections. The
 * constructor looks the descriptor up in ShadowLocalSocket.BOUND, accept wraps each accepted Unix
 * channel, and close shuts the shared server.
 */
package com.ixroto.host;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import java.io.FileDescriptor;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/** LocalServerSocket over the descriptor of a LocalSocket bound by {@link ShadowLocalSocket}. */
@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {
    private ShadowLocalSocket bound;

    @Implementation
    protected void __constructor__(FileDescriptor fd) throws IOException {
        bound = ShadowLocalSocket.BOUND.get(fd);
        // The LocalSocket must be bound before this runs, or its descriptor is not in the map.
        if (bound == null) throw new IOException("socket not bound");
    }

    @Implementation
    protected LocalSocket accept() throws IOException {
        // Setting the new socket's shadow channel makes its streams use the accepted connection.
        LocalSocket socket = new LocalSocket();
        ((ShadowLocalSocket) Shadow.extract(socket)).channel = bound.server.accept();
        return socket;
    }

    @Implementation
    protected void close() throws IOException {
        // Closes the originating LocalSocket's server, map entry and files, so closing either
        // object closes both.
        bound.closeServer();
    }
}
