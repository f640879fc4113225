/*
 * Simulates the camera on one address. A daemon thread answers discovery datagrams that carry the
 * expected token on the UDP control port. A front socket on the TCP control port relays WebSocket
 * upgrades to an internal CtrlServer bound to a free port, and answers every other request as an
 * HTTP GET of a file in the folder. MediaServer on the media port sends a fixed H.264 frame about
 * every 100 ms while preview runs. The control, firmware and media handlers change shared state
 * only while holding one lock. start binds all of these, and stop interrupts preview and closes
 * them.
 */
package com.pelvevan.standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the WiFi 360 camera. On one address it answers the discovery datagram
 * ({"token":"VPAI_TOKEN"} on UDP ctrlPort), serves the control WebSocket ws://addr:ctrlPort/req
 * and, on the same port, HTTP GET of its files, and serves the media WebSocket
 * ws://addr:mediaPort/Vpaimedia, sending H.264 frames while the preview runs.
 * Its files live in a real folder: a picture is a new JPEG, a recording is written on stop (the
 * H.264 frames sent meanwhile), delete removes, list lists. Its station WiFi sees a few networks:
 * it joins one (with its security's password) and keeps it until told to forget it. A firmware upgrade (updatedevice with the
 * file size, then binary chunks on the control socket) is kept whole, for comparing with the file sent.
 * Run alone: java ... com.pelvevan.standin.StandInCamera <folder> <address> (e.g. 127.0.0.2).
 */
public class StandInCamera {
    public static final String MODULE = "VTS8641";
    public static final String PRODUCT = "720vpai";
    public static final String DEVICE_ID = "STANDIN0001";
    public static final int VERSION = 1700;

    private final File folder;
    private final InetAddress address;
    private final int ctrlPort;
    private final int mediaPort;
    private final Object lock = new Object();

    private DatagramSocket discoverySocket;
    private ServerSocket ctrlFront;
    private CtrlServer ctrlServer;
    private MediaServer mediaServer;
    private volatile boolean running;
    /** Without an SD card a picture is kept only until the phone has fetched and deleted it (takePic flag 1). */
    private volatile boolean sdCard = true;

    private Thread previewThread;
    private ByteArrayOutputStream recording;
    private long recordStart;
    private int pictureCount;
    private int liveStatus = 0;
    private volatile String liveUrl;
    private String language = "en";
    private String apPassword = "";
    private String shutdownTime = "5";
    /** The networks in range: ssid to {security, signal}. */
    private final Map<String, Object[]> networks = new LinkedHashMap<>();
    /** The networks joined before, with their passwords; curWifi is the one it is on ("" for none). */
    private final Map<String, String> savedNetworks = new HashMap<>();
    private String curWifi = "";
    private long firmwareExpected = -1;
    private long firmwareReceived;
    private long firmwareStart;
    private ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    private WebSocket firmwareConn;

    public StandInCamera(File folder, String address) throws IOException {
        this(folder, address, 8721, 8720);
    }

    public StandInCamera(File folder, String address, int ctrlPort, int mediaPort) throws IOException {
        this.folder = folder;
        this.address = InetAddress.getByName(address);
        this.ctrlPort = ctrlPort;
        this.mediaPort = mediaPort;
        folder.mkdirs();
        networks.put("StandIn-Home", new Object[] {"PSK", -48});
        networks.put("StandIn-Office", new Object[] {"PSK", -63});
        networks.put("StandIn-Cafe", new Object[] {"NONE", -77});
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: StandInCamera <folder> <address>");
            System.exit(2);
        }
        final StandInCamera camera = new StandInCamera(new File(args[0]), args[1]);
        camera.start();
        System.out.println("stand-in camera on " + args[1] + ", files in " + args[0]);
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            public void run() {
                camera.stop();
            }
        }));
        Thread.currentThread().join();
    }

    public File getFolder() {
        return folder;
    }

    /** The firmware bytes received since the last updatedevice request. */
    public byte[] getFirmware() {
        synchronized (lock) {
            return firmware.toByteArray();
        }
    }

    /** The RTMP address the last live stream was started to, or null. */
    public String getLiveUrl() {
        return liveUrl;
    }

    public void setSdCard(boolean present) {
        sdCard = present;
    }

    public void start() throws IOException {
        running = true;
        discoverySocket = new DatagramSocket(null);
        discoverySocket.setReuseAddress(true);
        discoverySocket.bind(new InetSocketAddress(address, ctrlPort));
        startThread("discovery", new Runnable() {
            public void run() {
                serveDiscovery();
            }
        });

        ctrlServer = new CtrlServer(new InetSocketAddress(address, 0));
        ctrlServer.setReuseAddr(true);
        ctrlServer.startAndWait();
        ctrlFront = new ServerSocket();
        ctrlFront.setReuseAddress(true);
        ctrlFront.bind(new InetSocketAddress(address, ctrlPort));
        startThread("ctrl-front", new Runnable() {
            public void run() {
                serveCtrlFront();
            }
        });

        mediaServer = new MediaServer(new InetSocketAddress(address, mediaPort));
        mediaServer.setReuseAddr(true);
        mediaServer.startAndWait();
    }

    public void stop() {
        running = false;
        stopPreview();
        if (discoverySocket != null) discoverySocket.close();
        closeQuietly(ctrlFront);
        try {
            if (ctrlServer != null) ctrlServer.stop(1000);
            if (mediaServer != null) mediaServer.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void startThread(String name, Runnable r) {
        Thread t = new Thread(r, "standin-" + name);
        t.setDaemon(true);
        t.start();
    }

    private static void closeQuietly(java.io.Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException e) {
            // closing anyway
        }
    }

    private String fileUrl(String name) {
        return "http://" + address.getHostAddress() + ":" + ctrlPort + "/DCIM/" + name;
    }

    // ---- discovery ----

    private void serveDiscovery() {
        byte[] buf = new byte[1024];
        while (running) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                discoverySocket.receive(packet);
                String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                JSONObject req = new JSONObject(text);
                if (!"VPAI_TOKEN".equals(req.optString("token"))) {
                    continue;
                }
                JSONObject answer = new JSONObject();
                answer.put("token", "VPAI_TOKEN");
                answer.put("deviceid", DEVICE_ID);
                answer.put("name", "VPai stand-in");
                answer.put("version", String.valueOf(VERSION));
                answer.put("mediaport", mediaPort);
                answer.put("ctrlport", ctrlPort);
                answer.put("module", "720vpai");
                byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
                discoverySocket.send(new DatagramPacket(out, out.length, packet.getSocketAddress()));
                // the app also listens for announcements on the discovery port
                if (packet.getPort() != ctrlPort && !packet.getAddress().equals(address)) {
                    discoverySocket.send(new DatagramPacket(out, out.length, packet.getAddress(), ctrlPort));
                }
            } catch (SocketException e) {
                return;
            } catch (IOException | JSONException e) {
                System.err.println("stand-in discovery: " + e);
            }
        }
    }

    // ---- control port: WebSocket upgrade goes to ctrlServer, anything else is HTTP GET ----

    private void serveCtrlFront() {
        while (running) {
            try {
                final Socket socket = ctrlFront.accept();
                startThread("ctrl-conn", new Runnable() {
                    public void run() {
                        handleCtrlConnection(socket);
                    }
                });
            } catch (IOException e) {
                return;
            }
        }
    }

    private void handleCtrlConnection(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                head.write(b);
                byte[] h = head.toByteArray();
                int n = h.length;
                if (n >= 4 && h[n - 4] == '\r' && h[n - 3] == '\n' && h[n - 2] == '\r' && h[n - 1] == '\n') {
                    break;
                }
                if (n > 16384) {
                    break;
                }
            }
            String headText = new String(head.toByteArray(), StandardCharsets.ISO_8859_1);
            if (headText.toLowerCase(Locale.US).contains("upgrade: websocket")) {
                Socket inner = new Socket(address, ctrlServer.getPort());
                inner.getOutputStream().write(head.toByteArray());
                pipe(socket, inner);
                pipe(inner, socket);
            } else {
                serveHttp(socket, headText);
            }
        } catch (IOException e) {
            closeQuietly(socket);
        }
    }

    private static void pipe(final Socket from, final Socket to) {
        startThread("pipe", new Runnable() {
            public void run() {
                byte[] buf = new byte[16384];
                try {
                    InputStream in = from.getInputStream();
                    OutputStream out = to.getOutputStream();
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                        out.flush();
                    }
                } catch (IOException e) {
                    // one side closed
                } finally {
                    closeQuietly(from);
                    closeQuietly(to);
                }
            }
        });
    }

    private void serveHttp(Socket socket, String head) throws IOException {
        OutputStream out = socket.getOutputStream();
        String[] requestLine = head.split("\r\n", 2)[0].split(" ");
        File file = null;
        if (requestLine.length >= 2 && requestLine[0].equals("GET") && requestLine[1].startsWith("/DCIM/")) {
            String name = URLDecoder.decode(requestLine[1].substring("/DCIM/".length()), "UTF-8");
            if (!name.contains("/") && !name.startsWith(".")) {
                file = new File(folder, name);
            }
        }
        if (file == null || !file.isFile()) {
            byte[] body = "not found\n".getBytes(StandardCharsets.US_ASCII);
            out.write(("HTTP/1.1 404 Not Found\r\nContent-Type: text/plain\r\nContent-Length: " + body.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(body);
        } else {
            byte[] body = Files.readAllBytes(file.toPath());
            String type = file.getName().endsWith(".jpg") ? "image/jpeg" : "video/mp4";
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(body);
        }
        out.flush();
        socket.close();
    }

    private class CtrlServer extends WebSocketServer {
        private final Object started = new Object();
        private boolean isStarted;

        CtrlServer(InetSocketAddress addr) {
            super(addr);
        }

        void startAndWait() {
            start();
            waitStarted(started);
        }

        @Override
        public void onStart() {
            synchronized (started) {
                isStarted = true;
                started.notifyAll();
            }
        }

        private void waitStarted(Object o) {
            synchronized (o) {
                long end = System.currentTimeMillis() + 5000;
                while (!isStarted && System.currentTimeMillis() < end) {
                    try {
                        o.wait(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            try {
                JSONObject reply = handleCtrl(conn, new JSONObject(message));
                if (reply != null) {
                    conn.send(reply.toString());
                }
            } catch (JSONException e) {
                System.err.println("stand-in ctrl: bad message " + message);
            }
        }

        @Override
        public void onMessage(WebSocket conn, ByteBuffer data) {
            handleFirmware(conn, data);
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            System.err.println("stand-in ctrl: " + ex);
        }
    }

    private JSONObject handleCtrl(WebSocket conn, JSONObject req) throws JSONException {
        String action = req.optString("action", null);
        if (action == null) {
            return null;
        }
        JSONObject reply = new JSONObject();
        reply.put("action", action);
        if (req.has("cookie")) {
            reply.put("cookie", req.getInt("cookie"));
        }
        int ret = 0;
        synchronized (lock) {
            switch (action) {
                case "getdeviceinfo": {
                    long used = 0;
                    for (File f : listFiles()) used += f.length();
                    reply.put("version", VERSION);
                    reply.put("product", PRODUCT);
                    reply.put("manufactory", "Stand-in");
                    reply.put("module", MODULE);
                    reply.put("sdsize", sdCard ? 32L * 1000 * 1000 * 1000 : 0);
                    reply.put("sdused", used);
                    reply.put("remainbattery", 80);
                    reply.put("devicestatus", recording != null ? 2 : previewThread != null ? 1 : 0);
                    reply.put("externalpower", 0);
                    reply.put("deviceid", DEVICE_ID);
                    reply.put("mac", "02:00:00:00:00:01");
                    reply.put("stationenabled", 0);
                    reply.put("devcheck", "");
                    break;
                }
                case "filelist": {
                    JSONArray list = new JSONArray();
                    for (File f : listFiles()) {
                        JSONObject item = new JSONObject();
                        item.put("name", f.getName());
                        item.put("url", fileUrl(f.getName()));
                        item.put("thunbnailUrl", fileUrl(f.getName()));
                        item.put("size", f.length());
                        item.put("type", f.getName().endsWith(".jpg") ? 1 : 2);
                        list.put(item);
                    }
                    reply.put("list", list);
                    break;
                }
                case "deletefiles": {
                    JSONArray list = req.optJSONArray("list");
                    for (int i = 0; list != null && i < list.length(); i++) {
                        String name = list.getJSONObject(i).optString("filename");
                        name = name.substring(name.lastIndexOf('/') + 1);
                        File f = new File(folder, name);
                        if (name.isEmpty() || name.startsWith(".") || !f.isFile() || !f.delete()) {
                            ret = 1; // storage error
                        }
                    }
                    break;
                }
                case "synctime":
                    reply.put("date", req.optString("date"));
                    reply.put("time", req.optString("time"));
                    reply.put("timezone", req.optString("timezone"));
                    break;
                case "setlanguage":
                    language = req.optString("language", language);
                    break;
                case "setwifiapinfo":
                    apPassword = req.optString("password");
                    ret = apPassword.length() >= 8 ? 0 : 4;
                    break;
                case "deviceShutdownTime":
                    shutdownTime = req.optString("time", shutdownTime);
                    break;
                case "getwifilist": {
                    JSONArray list = new JSONArray();
                    for (Map.Entry<String, Object[]> n : networks.entrySet()) {
                        list.put(new JSONObject().put("ssid", n.getKey()).put("security", n.getValue()[0])
                                .put("signal", n.getValue()[1]));
                    }
                    reply.put("curwifi", curWifi);
                    reply.put("list", list);
                    break;
                }
                case "setwifistationinfo": {
                    // Joins a network in range whose security matches; a secured one needs 8 or more characters.
                    String ssid = req.optString("ssid");
                    String password = req.optString("password");
                    Object[] network = networks.get(ssid);
                    if (network == null || !((String) network[0]).equalsIgnoreCase(req.optString("security"))
                            || (!"NONE".equals(network[0]) && password.length() < 8)) {
                        ret = 4;
                    } else {
                        savedNetworks.put(ssid, password);
                        curWifi = ssid;
                    }
                    break;
                }
                case "forgetnetwork": {
                    String ssid = req.optString("ssid");
                    if (savedNetworks.remove(ssid) == null) {
                        ret = 4; // not a network it knows
                    } else if (ssid.equals(curWifi)) {
                        curWifi = "";
                    }
                    break;
                }
                case "updatedevice":
                    firmwareExpected = Long.parseLong(req.optString("filesize", "-1"));
                    firmwareReceived = 0;
                    firmwareStart = System.currentTimeMillis();
                    firmware = new ByteArrayOutputStream();
                    firmwareConn = conn;
                    ret = firmwareExpected > 0 ? 0 : 4;
                    break;
                case "enableinternet":
                case "setwifiscaninterval":
                case "restartdevice":
                case "startrecord":
                case "stoprecord":
                    break;
                default:
                    ret = 4; // message error
                    break;
            }
        }
        reply.put("ret", ret);
        return reply;
    }

    /**
     * Firmware packets: int 0xAA01 | int seq | int len | 4 bytes | data, little-endian; a packet may
     * be longer than 16 + len. Progress ("finished") is the share of the announced size received, "-1"
     * when a packet is short or more than announced arrives; "time" is ms since updatedevice.
     */
    private void handleFirmware(WebSocket conn, ByteBuffer data) {
        String finished;
        long time;
        synchronized (lock) {
            if (conn != firmwareConn || data.remaining() < 16) {
                return;
            }
            data.order(java.nio.ByteOrder.LITTLE_ENDIAN);
            int start = data.position();
            if (data.getInt(start) != 0xAA01) {
                return;
            }
            int len = data.getInt(start + 8);
            if (len < 0 || len > data.remaining() - 16 || firmwareReceived + len > firmwareExpected) {
                finished = "-1";
            } else {
                byte[] chunk = new byte[len];
                data.position(start + 16);
                data.get(chunk);
                firmware.write(chunk, 0, len);
                firmwareReceived += len;
                finished = String.valueOf(firmwareReceived * 100 / firmwareExpected);
            }
            time = System.currentTimeMillis() - firmwareStart;
        }
        JSONObject progress = new JSONObject();
        try {
            progress.put("action", "updatedevice_response");
            progress.put("finished", finished);
            progress.put("time", String.valueOf(time));
            conn.send(progress.toString());
        } catch (JSONException e) {
            System.err.println("stand-in firmware: " + e);
        }
    }

    private File[] listFiles() {
        File[] files = folder.listFiles();
        if (files == null) return new File[0];
        Arrays.sort(files);
        return files;
    }

    // ---- media port ----

    private class MediaServer extends WebSocketServer {
        private final Object started = new Object();
        private boolean isStarted;

        MediaServer(InetSocketAddress addr) {
            super(addr);
        }

        void startAndWait() {
            start();
            synchronized (started) {
                long end = System.currentTimeMillis() + 5000;
                while (!isStarted && System.currentTimeMillis() < end) {
                    try {
                        started.wait(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }

        @Override
        public void onStart() {
            synchronized (started) {
                isStarted = true;
                started.notifyAll();
            }
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            if (!"/Vpaimedia".equals(handshake.getResourceDescriptor())) {
                conn.close(1008, "unknown path");
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            if (getConnections().isEmpty()) {
                stopPreview();
            }
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            try {
                handleMedia(conn, new JSONObject(message));
            } catch (JSONException | IOException e) {
                System.err.println("stand-in media: " + e + " for " + message);
            }
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            System.err.println("stand-in media: " + ex);
        }
    }

    private void handleMedia(WebSocket conn, JSONObject req) throws JSONException, IOException {
        String cmd = req.optString("cmd", null);
        if (cmd == null) {
            return;
        }
        JSONObject reply = new JSONObject();
        reply.put("cookie", req.optInt("cookie", 0));
        reply.put("cmd", cmd);
        int ret = 0;
        synchronized (lock) {
            switch (cmd) {
                case "startPrv":
                    startPreview(conn);
                    reply.put("detail", "");
                    break;
                case "stopPrv":
                    stopPreview();
                    break;
                case "takePic": {
                    JSONObject taking = new JSONObject();
                    taking.put("cmd", "takingPic");
                    taking.put("ret", 0);
                    conn.send(taking.toString());
                    String name = newName("P", ".jpg");
                    writeJpeg(new File(folder, name));
                    reply.put("filename", fileUrl(name));
                    reply.put("flag", sdCard ? 0 : 1);
                    break;
                }
                case "toggleRec":
                    if (recording == null) {
                        reply.put("cmd", "startRec");
                        startRecording(reply);
                    } else {
                        reply.put("cmd", "stopRec");
                        ret = stopRecording(reply);
                    }
                    break;
                case "startRec":
                    if (recording != null) {
                        ret = -1; // already started
                    } else {
                        startRecording(reply);
                    }
                    break;
                case "stopRec":
                    ret = stopRecording(reply);
                    break;
                case "audio":
                case "setResolution":
                case "setLocation":
                    break;
                case "startLivestream":
                    liveStatus = 1;
                    liveUrl = req.optString("streamurl");
                    pushLiveStatus(conn);
                    break;
                case "stopLivestream":
                    liveStatus = 2; // the app's own stop: answered, no status event
                    break;
                case "getLivestreamStatus":
                    reply.put("status", liveStatus);
                    break;
                default:
                    ret = -100; // unknown
                    break;
            }
        }
        reply.put("ret", ret);
        conn.send(reply.toString());
    }

    private void pushLiveStatus(WebSocket conn) throws JSONException {
        JSONObject status = new JSONObject();
        status.put("cmd", "livestreamstatus");
        status.put("status", liveStatus);
        status.put("streamurl", liveUrl);
        conn.send(status.toString());
    }

    private void startRecording(JSONObject reply) throws JSONException {
        recording = new ByteArrayOutputStream();
        recordStart = System.currentTimeMillis();
        recording.write(H264_FRAME, 0, H264_FRAME.length);
        reply.put("recordtime", 0);
        reply.put("detail", "");
    }

    /** Writes the frames sent while recording into a new video file. */
    private int stopRecording(JSONObject reply) throws IOException, JSONException {
        if (recording == null) {
            return -2; // not started
        }
        String name = newName("V", ".mp4");
        try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
            recording.writeTo(out);
        }
        recording = null;
        reply.put("filename", fileUrl(name));
        reply.put("recordtime", (int) ((System.currentTimeMillis() - recordStart) / 1000));
        return 0;
    }

    private String newName(String prefix, String ext) {
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return prefix + time + "_" + (++pictureCount) + ext;
    }

    private void writeJpeg(File file) throws IOException {
        BufferedImage image = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(40, 90, 160));
        g.fillRect(0, 0, 64, 32);
        g.setColor(Color.ORANGE);
        g.fillOval(8 + (pictureCount * 7) % 40, 8, 16, 16);
        g.dispose();
        if (!ImageIO.write(image, "jpg", file)) {
            throw new IOException("no JPEG writer");
        }
    }

    /**
     * One H.264 access unit in Annex B form: SPS, PPS and an IDR slice of a 16x16 picture.
     */
    static final byte[] H264_FRAME = {
            0, 0, 0, 1, 0x67, 0x42, (byte) 0xc0, 0x0a, (byte) 0xd9, 0x1f, (byte) 0x88, (byte) 0x88,
            (byte) 0x84, 0, 0, 0, 4, 0, 0, 0, (byte) 0xc8, 0x3c, 0x48, (byte) 0x92, 0x40,
            0, 0, 0, 1, 0x68, (byte) 0xcb, (byte) 0x83, (byte) 0xcb, 0x20,
            0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0x00, 0x33, (byte) 0xff, (byte) 0xfe, (byte) 0xf6,
            (byte) 0xf0, (byte) 0xfe, 0x05, 0x36, 0x56, 0x04, 0x50, (byte) 0x96, 0x7b, 0x3f, 0x53, (byte) 0xe1
    };

    private void startPreview(final WebSocket conn) {
        if (previewThread != null) {
            return;
        }
        previewThread = new Thread(new Runnable() {
            public void run() {
                long start = System.currentTimeMillis();
                while (!Thread.currentThread().isInterrupted() && conn.isOpen()) {
                    int time = (int) (System.currentTimeMillis() - start);
                    byte[] header = ("{\"time\":" + time + ",\"audio\":0}").getBytes(StandardCharsets.US_ASCII);
                    // the app reads the payload from the second byte after the header's '}'
                    ByteBuffer frame = ByteBuffer.allocate(header.length + 1 + H264_FRAME.length);
                    frame.put(header).put((byte) 0).put(H264_FRAME);
                    frame.flip();
                    try {
                        conn.send(frame);
                    } catch (RuntimeException e) {
                        return;
                    }
                    synchronized (lock) {
                        if (recording != null) {
                            recording.write(H264_FRAME, 0, H264_FRAME.length);
                        }
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "standin-preview");
        previewThread.setDaemon(true);
        previewThread.start();
    }

    private void stopPreview() {
        Thread t = previewThread;
        previewThread = null;
        if (t != null) {
            t.interrupt();
        }
    }
}
