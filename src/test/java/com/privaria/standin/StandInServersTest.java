/*
 * Checks StandInServers from a plain JVM test over real HTTP, HTTPS and TCP, starting all servers
 * once for the class and stopping them after it. Each test talks to one service by host name: the
 * firmware check and its download, a static FAQ page, vendor device registration, and an app
 * server login through AppServerTCPClient. The get and post helpers assert a 200 status before
 * reading the whole body, so any other status fails the test instead of returning an error page.
 */
package com.privaria.standin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvevan.vpai.util.AppServerTCPClient;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** The JVM, with the build's hosts file and trust store, reaches each stand-in by its host name. */
public class StandInServersTest {

    @BeforeClass
    public static void startServers() throws Exception {
        // Started once for the whole class, so all tests share the same servers and whatever state
        // they keep.
        StandInServers.start();
    }

    @AfterClass
    public static void stopServers() {
        StandInServers.stop();
    }

    @Test
    public void firmwareCheckOffersNewerFirmwareOverHttpsAndServesIt() throws Exception {
        // The version parameter is left empty at the end so each call appends the version it asks
        // about.
        String check = "https://api.firmware-update.example/upgrade/devicecheck?product=vpai&manufactory=vpai"
                + "&module=smalleye&language=en&mac=00:11:22:33:44:55&deviceid=VP0123456789&versioncode=1&version=";
        // Asking as version 100 yields ret "0" and a url whose file name carries the module, the
        // sent version 100 and the offered 300.
        JSONObject old = new JSONObject(new String(get(check + "100"), StandardCharsets.UTF_8));
        assertEquals("0", old.getString("ret"));
        assertEquals("https://api.firmware-update.example/upgrade/firmware/smalleye-100-300.zip", old.getString("url"));
        // The download at that url must match the firmware file byte for byte.
        assertArrayEquals(Files.readAllBytes(StandInServers.firmware().file("smalleye").toPath()),
                get(old.getString("url")));

        // Asking as 300, the version named in that url, yields ret "1" instead.
        JSONObject current = new JSONObject(new String(get(check + "300"), StandardCharsets.UTF_8));
        assertEquals("1", current.getString("ret"));
    }

    @Test
    public void faqPageIsServedByItsHost() throws Exception {
        assertTrue(new String(get("http://www.camera-app.example/faq.html"), StandardCharsets.UTF_8).contains("FAQ"));
    }

    @Test
    public void vendorAuthorizationRegistersEachSerialOnce() throws Exception {
        // The body is the literal prefix devicereg followed by JSON, sent as plain text.
        String body = "devicereg{\"serialnum\":\"VP0123456789\", \"manufactor\":\"acme\", \"version\":\"100\","
                + " \"model\":\"smalleye\", \"product\":\"vpai\", \"key\":\"k1\"}";
        // The same body is posted twice: the first answer has ret 0, the repeat ret 1, and both
        // carry the same 40-character checksum.
        JSONObject first = new JSONObject(post("http://api.camera-vendor.example/api/", body));
        JSONObject again = new JSONObject(post("http://api.camera-vendor.example/api/", body));
        assertEquals(0, first.getInt("ret"));
        assertEquals(40, first.getString("checksum").length());
        assertEquals(1, again.getInt("ret"));
        assertEquals(first.getString("checksum"), again.getString("checksum"));
    }

    @Test
    public void appServerClientLogsInAndGetsUserId() throws Exception {
        // Capacity 4 bounds the events one connect can record; add throws if the queue is full.
        final BlockingQueue<String> events = new ArrayBlockingQueue<>(4);
        AppServerTCPClient client = new AppServerTCPClient(new AppServerTCPClient.Listener() {
            @Override
            public void onConnect(String username) {
                events.add("connect " + username);
            }

            @Override
            public void onMessage(String s) {
                events.add("message " + s);
            }

            @Override
            public void onDisconnect(int errno, String reason) {
                events.add("disconnect " + errno + " " + reason);
            }

            @Override
            public void onError(Exception e) {
                events.add("error " + e);
            }
        });
        // Connects with the token string and type as given; the listener callbacks fill the queue.
        client.connect("wx-union-1", AppServerTCPClient.TokenType.WX_TOKEN);
        // Waits up to 10 s for the first event, which must read "connect u" and digits; a
        // disconnect or error arriving first fails the match, and a timeout returns null, which
        // throws.
        assertTrue(events.poll(10, TimeUnit.SECONDS).matches("connect u\\d+"));
    }

    private static byte[] get(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Checking the status first means a non-200 answer fails here rather than surfacing as
            // a read error; disconnect runs in finally either way.
            assertEquals(200, conn.getResponseCode());
            return read(conn.getInputStream());
        } finally {
            conn.disconnect();
        }
    }

    private static String post(String url, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // setDoOutput turns the request into a POST with a body.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            OutputStream os = conn.getOutputStream();
            os.write(body.getBytes(StandardCharsets.UTF_8));
            // Closing the stream finishes the body before getResponseCode sends the request and
            // waits for the answer.
            os.close();
            assertEquals(200, conn.getResponseCode());
            return new String(read(conn.getInputStream()), StandardCharsets.UTF_8);
        } finally {
            conn.disconnect();
        }
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Copies in 8 KB chunks until the stream ends, then closes it.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
