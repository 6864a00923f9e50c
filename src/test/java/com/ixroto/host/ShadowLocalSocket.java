package com.ixroto.host;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * LocalSocket on a Java Unix domain socket. A FILESYSTEM bind listens on a short path under /tmp
 * and links the asked path to it (app paths are too long for a Unix socket address), so clients
 * connecting through the link, or relative to its directory, reach it. Descriptors to send as
 * ancillary data cannot pass through Java channels: they are only recorded.
 */
@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    /**
     * Keyed by each socket's own descriptor object, so ShadowLocalServerSocket can find the bound
     * socket from getFileDescriptor().
     */
    static final Map<FileDescriptor, ShadowLocalSocket> BOUND = new ConcurrentHashMap<>();
    /**
     * An unopened descriptor, used only as an identity key.
     */
    private final FileDescriptor fd = new FileDescriptor();
    ServerSocketChannel server;
    private Path link;
    private Path socket;
    SocketChannel channel;
    /** The descriptors last given to setFileDescriptorsForSend. */
    public volatile FileDescriptor[] sentDescriptors;

    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected void __constructor__(int sockType) {
    }

    @Implementation
    protected boolean isBound() {
        return server != null;
    }

    /** Like Android's bind, a stale file at the path is removed first. */
    @Implementation
    protected void bind(LocalSocketAddress address) throws IOException {
        link = Path.of(address.getName());
        Files.deleteIfExists(link);
        // A new temp directory per bind keeps the socket path short and unique.
        socket = Files.createTempDirectory(Path.of("/tmp"), "ls").resolve("s");
        server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(socket));
        Files.createSymbolicLink(link, socket);
        // Registered last, so only a fully bound socket can be found.
        BOUND.put(fd, this);
    }

    @Implementation
    protected FileDescriptor getFileDescriptor() {
        return fd;
    }

    /** Reads and writes go straight to the channel, so one thread can read while another writes. */
    @Implementation
    protected InputStream getInputStream() {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                // Masked so that byte 0xff reads as 255 rather than -1 (end of stream).
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // Returns -1 at end of stream, as the channel does.
                return channel.read(ByteBuffer.wrap(b, off, len));
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
                while (buffer.hasRemaining()) channel.write(buffer);
            }
        };
    }

    @Implementation
    protected void setFileDescriptorsForSend(FileDescriptor[] fds) {
        // null keeps the previous descriptors rather than clearing them.
        if (fds != null) sentDescriptors = fds;
    }

    @Implementation
    protected FileDescriptor[] getAncillaryFileDescriptors() {
        // Nothing is received alongside data, so callers always get null.
        return null;
    }

    @Implementation
    protected void close() throws IOException {
        if (channel != null) channel.close();
        closeServer();
    }

    void closeServer() throws IOException {
        // A second close does nothing.
        if (server == null) return;
        BOUND.remove(fd);
        server.close();
        Files.deleteIfExists(link);
        Files.deleteIfExists(socket);
        // The temp directory goes last, once the socket file in it is gone.
        Files.deleteIfExists(socket.getParent());
        server = null;
    }
}
