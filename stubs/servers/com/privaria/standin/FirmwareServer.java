/*
 * Stands in for the camera firmware server https://api.firmware-update.example/upgrade/ that
 * com.privaria.update.UpdateManager asks (devicecheck) and downloads from.
 */
package com.privaria.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Answers GET /upgrade/devicecheck?module=..&version=.. from a table (module -> newest version, its
 * changelog and firmware file) and serves the file it names under /upgrade/firmware/.
 * <ul>
 * <li>newer firmware: {"ret":"0","url":".../upgrade/firmware/&lt;module&gt;-&lt;version&gt;-&lt;newest&gt;.zip",
 *     "changelog":..}, named as UpdateManager.getFileName expects;</li>
 * <li>already current: {"ret":"1","url":"","changelog":""}; module not in the table: "ret":"2";
 *     no module or no numeric version: "ret":"-1".</li>
 * </ul>
 * Each table entry's firmware is a real file in a temporary folder (deterministic bytes, 200 KB so the
 * upgrade goes in several chunks); fullupgrade=1 (VTP cameras) gets the same whole image.
 */
public final class FirmwareServer implements HttpHandler {
    static final String HOST = "api.firmware-update.example";
    private static final int FIRMWARE_SIZE = 200 * 1024;

    private static final class Firmware {
        final int version;
        final String changelog;
        final File file;

        Firmware(int version, String changelog, File file) {
            this.version = version;
            this.changelog = changelog;
            this.file = file;
        }
    }

    private final Map<String, Firmware> mTable = new HashMap<>();
    private final File mDir;
    private final int mPort;

    FirmwareServer(int port) throws IOException {
        mPort = port;
        mDir = Files.createTempDirectory("vpai-firmware").toFile();
        mDir.deleteOnExit();
        add("smalleye", 300, "Stand-in firmware 300: faster stitching, steadier WiFi.");
    }

    /** Puts (or replaces) the newest firmware of a module; returns its file. */
    public synchronized File add(String module, int version, String changelog) throws IOException {
        File file = new File(mDir, module + "-" + version + ".bin");
        Random random = new Random((module + version).hashCode());
        byte[] data = new byte[FIRMWARE_SIZE];
        random.nextBytes(data);
        OutputStream os = new FileOutputStream(file);
        try {
            os.write(data);
        } finally {
            os.close();
        }
        file.deleteOnExit();
        mTable.put(module, new Firmware(version, changelog, file));
        return file;
    }

    /** The firmware file of a module's newest version, or null. */
    public synchronized File file(String module) {
        Firmware fw = mTable.get(module);
        return fw == null ? null : fw.file;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/upgrade/devicecheck")) {
                byte[] body = deviceCheck(query(exchange.getRequestURI().getRawQuery()))
                        .getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else if (path.startsWith("/upgrade/firmware/")) {
                File file = download(path.substring("/upgrade/firmware/".length()));
                if (file == null) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.getResponseHeaders().set("Content-Type", "application/zip");
                    exchange.sendResponseHeaders(200, file.length());
                    Files.copy(file.toPath(), exchange.getResponseBody());
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } finally {
            exchange.close();
        }
    }

    private synchronized String deviceCheck(Map<String, String> query) {
        String module = query.get("module");
        int version;
        try {
            version = Integer.parseInt(query.get("version"));
        } catch (NumberFormatException e) {
            return answer("-1", "", "");
        }
        Firmware fw = module == null ? null : mTable.get(module);
        if (fw == null) {
            return answer(module == null ? "-1" : "2", "", "");
        }
        if (fw.version <= version) {
            return answer("1", "", "");
        }
        String url = "https://" + HOST + (mPort == 443 ? "" : ":" + mPort) + "/upgrade/firmware/"
                + module + "-" + version + "-" + fw.version + ".zip";
        return answer("0", url, fw.changelog);
    }

    /** name is &lt;module&gt;-&lt;from version&gt;-&lt;newest version&gt;.zip; the module's name may hold '-'. */
    private synchronized File download(String name) {
        if (!name.endsWith(".zip")) {
            return null;
        }
        String[] parts = name.substring(0, name.length() - 4).split("-");
        if (parts.length < 3) {
            return null;
        }
        String module = name.substring(0, name.lastIndexOf('-', name.lastIndexOf('-') - 1));
        Firmware fw = mTable.get(module);
        return fw != null && String.valueOf(fw.version).equals(parts[parts.length - 1]) ? fw.file : null;
    }

    private static String answer(String ret, String url, String changelog) {
        return "{\"ret\":\"" + ret + "\",\"url\":\"" + url + "\",\"changelog\":\""
                + changelog.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
    }

    /** The query's parameters; a repeated one (id=a&id=b, as a client sends a list) joined with ','. */
    static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String name = pair.substring(0, eq);
                String value;
                try {
                    value = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                } catch (Exception e) {
                    value = pair.substring(eq + 1);
                }
                map.put(name, map.containsKey(name) ? map.get(name) + "," + value : value);
            }
        }
        return map;
    }
}
