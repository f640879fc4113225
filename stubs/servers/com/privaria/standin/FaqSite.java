/*
 * Stands in for the app's website http://www.camera-app.example/ (FeatureFlags.websiteUrl) and its FAQ
 * page http://www.camera-app.example/faq.html that com.privaria.FaqActivity shows in a WebView.
 */
package com.privaria.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Serves a small home page at / and the FAQ page at /faq.html; anything else is 404. */
public final class FaqSite implements HttpHandler {
    static final String HOST = "www.camera-app.example";

    private static final String HOME = "<html><head><title>VPai</title></head><body>"
            + "<h1>VPai 360 camera</h1><p><a href=\"faq.html\">Frequently asked questions</a></p></body></html>";

    private static final String FAQ = "<html><head><title>VPai FAQ</title></head><body><h1>FAQ</h1>"
            + "<h3>How do I connect the camera?</h3><p>Join the camera's WiFi, then open the camera tab.</p>"
            + "<h3>How do I upgrade the firmware?</h3><p>Connect the camera; the app offers new firmware.</p>"
            + "<h3>Where are my photos?</h3><p>In the gallery tab, under local.</p></body></html>";

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String page = path.equals("/") ? HOME : path.equals("/faq.html") ? FAQ : null;
            if (page == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, "HEAD".equals(exchange.getRequestMethod()) ? -1 : body.length);
            if (!"HEAD".equals(exchange.getRequestMethod())) {
                exchange.getResponseBody().write(body);
            }
        } finally {
            exchange.close();
        }
    }
}
