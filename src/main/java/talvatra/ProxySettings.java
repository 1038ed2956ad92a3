/*
 * Turns an optional host and port into a java.net.Proxy; a null host, as in NONE, gives a direct
 * connection and the port is then ignored.
 */
package talvatra;

import java.net.InetSocketAddress;
import java.net.Proxy;

/**
 * The HTTP proxy that downloads go through; no host means a direct connection.
 */
public record ProxySettings(String host, int port) {
    public static final ProxySettings NONE = new ProxySettings(null, 0);

    public Proxy toProxy() {
        return host == null ? Proxy.NO_PROXY : new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
    }
}
