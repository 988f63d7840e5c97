// Stand-in for the maker's Netty server/client framework, which cannot be had: only what the project calls.
package com.avast.cloud.proxy;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * One TCP connection to the server: sends a request frame (4-byte length and the bytes) and reads the
 * answer frame.
 */
public class SocketTunnelEndPoint {
    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;
    private final int maxFrameLength;

    public SocketTunnelEndPoint(InetSocketAddress address, int maxFrameLength) throws IOException {
        this.socket = new Socket(address.getAddress(), address.getPort());
        this.in = new DataInputStream(socket.getInputStream());
        this.out = new DataOutputStream(socket.getOutputStream());
        this.maxFrameLength = maxFrameLength;
    }

    /**
     * Sends the request and waits at most timeoutMillis for the whole answer; throws
     * SocketTimeoutException past that, and IOException for an answer longer than the max frame length.
     */
    public byte[] send(byte[] request, long timeoutMillis) throws IOException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        out.writeInt(request.length);
        out.write(request);
        out.flush();
        waitForData(deadline);
        int length = in.readInt();
        if (length > maxFrameLength) {
            throw new IOException(String.format("Answer frame of %d bytes is longer than the max frame length %d.", length, maxFrameLength));
        }
        byte[] answer = new byte[length];
        for (int read = 0; read < length; ) {
            waitForData(deadline);
            int n = in.read(answer, read, length - read);
            if (n < 0) {
                throw new IOException("Connection closed before the whole answer frame arrived.");
            }
            read += n;
        }
        return answer;
    }

    private void waitForData(long deadline) throws IOException {
        long remaining = deadline - System.currentTimeMillis();
        if (remaining <= 0) {
            throw new SocketTimeoutException("No answer in time.");
        }
        socket.setSoTimeout((int) Math.min(remaining, Integer.MAX_VALUE));
    }

    public boolean isOpen() {
        return socket.isConnected() && !socket.isClosed();
    }

    public void close() throws IOException {
        socket.close();
    }
}
