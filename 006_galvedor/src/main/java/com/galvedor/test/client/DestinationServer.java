package com.galvedor.test.client;

import java.util.Locale;
import java.util.Objects;

/**
 * A server that a {@link NonUIClient} can connect to: its host name, port and whether the connection is secured (wss).
 */
public final class DestinationServer {

    private final String hostName;
    private final int port;
    private final boolean secure;

    /**
     * @param port the port, 0 or negative for the default port (443 when secure, else 80)
     */
    public DestinationServer(String hostName, int port, boolean secure) {
        hostName = Objects.requireNonNull(hostName).trim();
        if (hostName.isEmpty()) {
            throw new IllegalArgumentException("hostName is empty");
        }
        // Ports above 65535 are refused, while zero or negative selects the default port.
        if (port > 65535) {
            throw new IllegalArgumentException("Invalid port " + port);
        }
        this.hostName = hostName;
        this.port = (port > 0) ? port : secure ? 443 : 80;
        this.secure = secure;
    }

    public String getHostName() {
        return hostName;
    }

    public int getPort() {
        return port;
    }

    public boolean isSecure() {
        return secure;
    }

    public boolean isDefaultPort() {
        return port == (secure ? 443 : 80);
    }

    @Override
    public boolean equals(Object obj) {
        // The host name is compared without case. hashCode lowercases it with the root locale so
        // that equal objects hash equally.
        return obj instanceof DestinationServer other
                && hostName.equalsIgnoreCase(other.hostName)
                && port == other.port
                && secure == other.secure;
    }

    @Override
    public int hashCode() {
        return Objects.hash(hostName.toLowerCase(Locale.ROOT), port, secure);
    }

    @Override
    public String toString() {
        return (secure ? "wss://" : "ws://") + hostName + (isDefaultPort() ? "" : ":" + port);
    }
}
