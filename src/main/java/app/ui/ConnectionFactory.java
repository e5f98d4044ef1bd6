/*
 * Builds the connection settings for an upload from the given id and password plus an optional
 * HTTP proxy read from the default shared preferences. The proxy and its user and password all
 * stay null unless "useProxy" is on and a proxy host is set.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.io.ConnectionConfig;
import app.io.IoUtils;

import java.net.InetSocketAddress;
import java.net.Proxy;

public class ConnectionFactory {

    public static ConnectionConfig createConnection(Context context, String pcid, String password) {
        Proxy p = null;
        String pu = null, pp = null;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.getBoolean("useProxy", false)) {
            String proxyServer = prefs.getString("proxyServer", null);
            String port = prefs.getString("proxyPort", "8080");
            // A missing or unparsable port such as "abc" falls back to 8080.
            int proxyPort = IoUtils.parseIntOrDefault(port, 8080);
            if (!IoUtils.isEmpty(proxyServer)) {
                p = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyServer, proxyPort));
                pu = prefs.getString("proxyUser", null);
                pp = prefs.getString("proxyPwd", null);
            }
        }
        return new ConnectionConfig(pcid, password, p, pu, pp);
    }

}
