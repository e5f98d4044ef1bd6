/*
 * Splits a server URL into an https flag, host, port and path, and toString joins them back
 * together.
 */
package app.ui;

/**
 * A server address split into its parts: http[s]://server[:port][/path].
 */
public class ServerConfig {
    public boolean https;
    public String server = "";
    public String port = "";
    public String path = "";

    public ServerConfig(String url) {
        https = isSecure(url);
        String rest = url;
        int p = rest.indexOf("://");
        if (p >= 0)
            rest = rest.substring(p + 3);
        p = rest.indexOf('/');
        if (p >= 0) {
            path = rest.substring(p + 1);
            rest = rest.substring(0, p);
        }
        p = rest.lastIndexOf(':');
        if (p >= 0) {
            port = rest.substring(p + 1);
            rest = rest.substring(0, p);
        }
        server = rest;
    }

    /**
     * Any other scheme, or none at all, counts as http.
     */
    public static boolean isSecure(String url) {
        return url.startsWith("https://");
    }

    @Override
    public String toString() {
        return (https ? "https://" : "http://") + server + (port.isEmpty() ? "" : ":" + port) + (path.isEmpty() ? "" : "/" + path);
    }
}
