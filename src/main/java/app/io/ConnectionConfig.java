/*
 * Holds a user and password plus a java.net.Proxy with its own user and password; every field is
 * final and is set only by the single constructor.
 */
package app.io;

import java.net.Proxy;

public class ConnectionConfig {
    public final String user;
    public final String password;
    public final Proxy proxy;
    public final String proxyUser;
    public final String proxyPassword;

    public ConnectionConfig(String user, String password, Proxy proxy, String proxyUser, String proxyPassword) {
        this.user = user;
        this.password = password;
        this.proxy = proxy;
        this.proxyUser = proxyUser;
        this.proxyPassword = proxyPassword;
    }
}
