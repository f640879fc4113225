/*
 * Stands in for the camera vendor's authorization endpoint http://api.camera-vendor.example/api/ that
 * com.privaria.camera.SettingActivity.authorization posts a "devicereg{...}" request to.
 */
package com.privaria.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Registers cameras per manufacturer. The body is "devicereg" followed by a flat JSON object with
 * serialnum, manufactor, version, model, product and key. Its rule:
 * <ul>
 * <li>the registration code ("checksum") is the SHA-1 hex of "manufactor/model/serialnum";</li>
 * <li>the first key a manufacturer sends is bound to it; a different key later is refused (ret 500);
 *     an empty key is refused too. The stand-in holds no key of its own;</li>
 * <li>a serial number not yet registered is registered (ret 0), one already registered answers ret 1
 *     with the same code, and a manufacturer past {@link #QUOTA} cameras gets ret 2;</li>
 * <li>"count" is the manufacturer's number of registered cameras; a request that is no devicereg or
 *     has a serial number shorter than 10 characters gets ret -1 and a "servmsg".</li>
 * </ul>
 * Answer: {"f":"devicereg","ret":..,"err":"","checksum":"..","count":..}.
 */
public final class VendorAuthServer implements HttpHandler {
    static final String HOST = "api.camera-vendor.example";
    static final int QUOTA = 100;
    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"([^\"]*)\"");

    private final Map<String, String> mKeys = new HashMap<>();
    private final Map<String, Set<String>> mRegistered = new HashMap<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().startsWith("/api")) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = register(read(exchange.getRequestBody())).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } finally {
            exchange.close();
        }
    }

    synchronized String register(String request) {
        if (!request.startsWith("devicereg")) {
            return "{\"f\":\"\",\"ret\":-1,\"servmsg\":\"unknown request\"}";
        }
        Map<String, String> fields = new HashMap<>();
        Matcher m = FIELD.matcher(request);
        while (m.find()) {
            fields.put(m.group(1), m.group(2));
        }
        String serial = value(fields, "serialnum");
        String manufactor = value(fields, "manufactor");
        String key = value(fields, "key");
        if (serial.length() < 10) {
            return "{\"f\":\"devicereg\",\"ret\":-1,\"servmsg\":\"bad serial number\"}";
        }
        String boundKey = mKeys.get(manufactor);
        if (key.isEmpty() || (boundKey != null && !boundKey.equals(key))) {
            return answer(500, "", count(manufactor));
        }
        mKeys.put(manufactor, key);
        Set<String> cameras = mRegistered.get(manufactor);
        if (cameras == null) {
            cameras = new LinkedHashSet<>();
            mRegistered.put(manufactor, cameras);
        }
        String code = sha1(manufactor + "/" + value(fields, "model") + "/" + serial);
        if (cameras.contains(serial)) {
            return answer(1, code, cameras.size());
        }
        if (cameras.size() >= QUOTA) {
            return answer(2, "", cameras.size());
        }
        cameras.add(serial);
        return answer(0, code, cameras.size());
    }

    private int count(String manufactor) {
        Set<String> cameras = mRegistered.get(manufactor);
        return cameras == null ? 0 : cameras.size();
    }

    private static String value(Map<String, String> fields, String name) {
        String v = fields.get(name);
        return v == null ? "" : v.trim();
    }

    private static String answer(int ret, String checksum, int count) {
        return "{\"f\":\"devicereg\",\"ret\":" + ret + ",\"err\":\"\",\"checksum\":\"" + checksum
                + "\",\"count\":" + count + "}";
    }

    private static String sha1(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
