/*
 * Tests whether a mirror accepts a TCP connection within a timeout. It parses an optional port
 * from the host string and connects a plain socket, which is closed whether or not the connection
 * succeeds.
 */
package com.dev.downloader.task;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Whether a mirror ("host" or "host:port", port 443 by default) accepts a connection within the
 * timeout.
 */
public class PingTestTask {
    public static boolean canReach(String host, int timeoutMs) {
        if (host == null || host.isEmpty()) {
            return false;
        }
        int port = 443;
        int colon = host.lastIndexOf(':');
        // A port is taken only when the string has exactly one colon, not at its start, so a bare
        // IPv6 address keeps port 443. E.g. "mirror:8080" connects to mirror on 8080, while a
        // non-numeric suffix leaves the whole string as host with port 443.
        if (colon > 0 && host.indexOf(':') == colon) {
            try {
                port = Integer.parseInt(host.substring(colon + 1));
                host = host.substring(0, colon);
            } catch (NumberFormatException ignored) {
            }
        }
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
    }
}
