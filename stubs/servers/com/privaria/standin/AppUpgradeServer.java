/*
 * Stands in for the app update check of the upgrade server
 * https://api.firmware-update.example/upgrade/appcheck that com.privaria.util.OnlineUpgradeManager asks.
 */
package com.privaria.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Answers GET /upgrade/appcheck?package=..&versioncode=.. from a table (package -> newest version):
 * a newer version: {"ret":"0","version","versioncode","url","changelog"}; already the newest:
 * "ret":"1"; package not in the table: "ret":"2"; no package or no numeric versioncode: "ret":"-1".
 */
public final class AppUpgradeServer implements HttpHandler {

    private static final class Release {
        final int versionCode;
        final String versionName;
        final String changelog;

        Release(int versionCode, String versionName, String changelog) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.changelog = changelog;
        }
    }

    private final Map<String, Release> mTable = new HashMap<>();

    AppUpgradeServer() {
        // the app as built (manifest versionCode 1) is the newest until a test or run adds a newer one
        add("com.pelvevan.vpai", 1, "1.0", "");
    }

    /** Puts (or replaces) the newest release of a package. */
    public synchronized void add(String pkg, int versionCode, String versionName, String changelog) {
        mTable.put(pkg, new Release(versionCode, versionName, changelog));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = check(FirmwareServer.query(exchange.getRequestURI().getRawQuery()))
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } finally {
            exchange.close();
        }
    }

    private synchronized String check(Map<String, String> query) {
        String pkg = query.get("package");
        int versionCode;
        try {
            versionCode = Integer.parseInt(query.get("versioncode"));
        } catch (NumberFormatException e) {
            return "{\"ret\":\"-1\"}";
        }
        Release release = pkg == null ? null : mTable.get(pkg);
        if (release == null) {
            return "{\"ret\":\"" + (pkg == null ? "-1" : "2") + "\"}";
        }
        if (release.versionCode <= versionCode) {
            return "{\"ret\":\"1\"}";
        }
        return "{\"ret\":\"0\",\"version\":\"" + release.versionName + "\",\"versioncode\":" + release.versionCode
                + ",\"url\":\"https://" + FirmwareServer.HOST + "/upgrade/app/" + pkg + "-" + release.versionName
                + ".apk\",\"changelog\":\"" + release.changelog.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
    }
}
