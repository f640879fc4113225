/*
 * Starts and stops the stand-ins for the servers the app names by host: the firmware server, the
 * cloud's file service, YouTube's Data API and Facebook's Graph API (HTTPS), the website with the
 * FAQ page and the vendor authorization endpoint (HTTP), and the app server of the cloud login (TCP).
 * Used by tests and by the start command.
 */
package com.privaria.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * All servers listen on {@link #LOOPBACK}, where stubs/servers/hosts points their host names
 * (-Djdk.net.hosts.file). The app's URLs carry no port, so the HTTPS server binds 443 and the HTTP
 * server 80: that needs root, CAP_NET_BIND_SERVICE or net.ipv4.ip_unprivileged_port_start &lt;= 80.
 * One HTTP server plays both HTTP hosts, choosing by the Host header. The app server's port comes
 * from "vpai.appServer" (host:port, default port 9300), as AppServerTCPClient reads it.
 * The HTTPS certificate is the keystore that -Djavax.net.ssl.trustStore names (made by
 * build/standin-keystore.sh, password from -Djavax.net.ssl.trustStorePassword).
 */
public final class StandInServers {
    public static final String LOOPBACK = "127.0.0.1";

    private static HttpsServer sHttps;
    private static HttpServer sHttp;
    private static AppServer sAppServer;
    private static FirmwareServer sFirmware;
    private static AppUpgradeServer sAppUpgrade;
    private static YouTubeServer sYouTube;
    private static GraphServer sGraph;

    private StandInServers() {
    }

    /** Starts every stand-in server; a second call while they run does nothing. */
    public static synchronized void start() throws Exception {
        if (sHttps != null) {
            return;
        }
        InetAddress loopback = InetAddress.getByName(LOOPBACK);
        try {
            sFirmware = new FirmwareServer(443);
            sHttps = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
            sHttps.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            sHttps.createContext("/", sFirmware);
            sAppUpgrade = new AppUpgradeServer();
            sHttps.createContext("/upgrade/appcheck", sAppUpgrade);
            sHttps.createContext(CloudFileServer.PATH, new CloudFileServer());
            // YouTube's and Facebook's APIs on the same server, by their own paths
            sYouTube = new YouTubeServer();
            sHttps.createContext("/youtube/v3/", sYouTube);
            sHttps.createContext("/upload/youtube/v3/", sYouTube);
            sGraph = new GraphServer();
            sHttps.createContext(GraphServer.PATH, sGraph);
            sHttps.start();

            final Map<String, HttpHandler> hosts = new HashMap<>();
            hosts.put(FaqSite.HOST, new FaqSite());
            hosts.put(VendorAuthServer.HOST, new VendorAuthServer());
            sHttp = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
            sHttp.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).split(":")[0];
                    HttpHandler handler = hosts.get(host.toLowerCase());
                    if (handler == null) {
                        exchange.sendResponseHeaders(404, -1);
                        exchange.close();
                    } else {
                        handler.handle(exchange);
                    }
                }
            });
            sHttp.start();

            String appServer = System.getProperty("vpai.appServer", "cloud.camera-app.example:9300");
            sAppServer = new AppServer(Integer.parseInt(appServer.substring(appServer.lastIndexOf(':') + 1)));
        } catch (Exception e) {
            stop();
            throw e;
        }
    }

    public static synchronized void stop() {
        if (sHttps != null) {
            sHttps.stop(0);
            sHttps = null;
        }
        if (sHttp != null) {
            sHttp.stop(0);
            sHttp = null;
        }
        if (sAppServer != null) {
            sAppServer.stop();
            sAppServer = null;
        }
        sFirmware = null;
        sAppUpgrade = null;
        sYouTube = null;
        sGraph = null;
    }

    /** The running firmware server, for adding firmware or reading a served file. */
    public static synchronized FirmwareServer firmware() {
        return sFirmware;
    }

    /** The running app update check, for publishing a newer app version. */
    public static synchronized AppUpgradeServer appUpgrade() {
        return sAppUpgrade;
    }

    /** The running YouTube Data API stand-in, for adding users and reading broadcasts and uploads. */
    public static synchronized YouTubeServer youtube() {
        return sYouTube;
    }

    /** The running Graph API stand-in, for adding Facebook users and reading live videos. */
    public static synchronized GraphServer graph() {
        return sGraph;
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "standin").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore",
                "target/standin/standin.p12"));
        try {
            keyStore.load(in, password);
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }
}
