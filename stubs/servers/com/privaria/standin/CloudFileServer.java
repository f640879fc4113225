/*
 * Stands in for the cloud's file service https://cloud.camera-app.example/storage/ (FeatureFlags.cloudServer)
 * that serves the files and thumbnails the cloud SDK (stubs/cloud) lists, for the viewers and the gallery.
 */
package com.privaria.standin;

import com.pelvevan.vpaicloud.VPaiCloud;
import com.privaria.FeatureFlags;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;

/**
 * GET (or HEAD) /storage/&lt;user id&gt;/&lt;name&gt; on the cloud host answers the file of that key in the
 * cloud SDK's local folder (VPaiCloud.getStorageDir()); anything else, or a file that is not there, is 404.
 * Deletes go through the SDK, as the app makes them.
 */
public final class CloudFileServer implements HttpHandler {
    static final String HOST = URI.create(FeatureFlags.cloudServer).getHost();
    static final String PATH = "/storage/";

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).split(":")[0];
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            File file = HOST.equalsIgnoreCase(host) && (head || "GET".equals(exchange.getRequestMethod()))
                    ? stored(exchange.getRequestURI().getPath().substring(PATH.length())) : null;
            if (file == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            String name = file.getName().toLowerCase();
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".jpg") ? "image/jpeg"
                    : name.endsWith(".mp4") ? "video/mp4" : "application/octet-stream");
            exchange.sendResponseHeaders(200, head ? -1 : file.length());
            if (!head) {
                Files.copy(file.toPath(), exchange.getResponseBody());
            }
        } finally {
            exchange.close();
        }
    }

    /** The stored file of a key, or null when the cloud has no such file (or none at all yet). */
    private static File stored(String key) throws IOException {
        File dir;
        try {
            dir = VPaiCloud.getStorageDir();
        } catch (IllegalStateException notInitialized) {
            return null;
        }
        File file = new File(dir, key);
        return file.isFile() && file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)
                ? file : null;
    }
}
