/*
 * Fakes a USB camera for Robolectric tests, and its video stream has the Annex B framing of H.264
 * but carries parameter sets and slices that no real decoder could turn into pictures.
 */
package com.pelvevan.stub.usb;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.Shadows;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * Stands in for the VPai camera plugged into the phone's USB port. It is added to Robolectric's
 * ShadowUsbManager (with permission granted) and answers the app's bulk transfers through
 * StubUsbConnection. It plays one of two modes, told apart by VID/PID as the app does:
 * <ul>
 * <li>VTP (VID 0x0525, PID 0xA4A1): interface 0 takes 20-byte little-endian command frames and
 * answers each (same command id and sequence number); interface 1 carries the H.264 stream while
 * streaming. It keeps its encoder settings, u-boot variables and a flash store that storage
 * writes fill.</li>
 * <li>TCP over USB (any other VID/PID): interface 0 carries 12-byte framed packets; it answers the
 * snoop with its "_PID_" identity and carries PortMapper's tunnelled connections (CONNECT with
 * the remote port, DATA, CLOSE) to real TCP connections to tunnelHost.</li>
 * </ul>
 */
public class StubUsbCamera {
    public static final int VTP_VENDOR_ID = 0x0525;
    public static final int VTP_PRODUCT_ID = 0xA4A1;
    public static final int TCP_VENDOR_ID = 0x2207;
    public static final int TCP_PRODUCT_ID = 0x0011;

    private static final int VTP_MAGIC = 1447130185;
    private static final int SNOOP_SOCKET_ID = 0x27AFE2D8;
    private static final int MAX_TUNNEL_PAYLOAD = 16384 - 12;
    private static final Map<UsbEndpoint, StubUsbCamera> OWNERS =
            Collections.synchronizedMap(new IdentityHashMap<UsbEndpoint, StubUsbCamera>());
    private static int nextDeviceNumber = 1;

    private final Context context;
    private final int vendorId;
    private final int productId;
    private final String name;
    private final String serial;
    private final String tunnelHost;
    public final UsbDevice device;
    private final UsbEndpoint cmdIn;
    private final UsbEndpoint streamIn;
    private final LinkedBlockingDeque<byte[]> cmdQueue = new LinkedBlockingDeque<>();
    private final LinkedBlockingDeque<byte[]> streamQueue = new LinkedBlockingDeque<>(64);
    private final ByteArrayOutputStream fromHost = new ByteArrayOutputStream();
    private volatile boolean plugged = true;

    // VTP state
    private final String version = "00000105";
    private short width = 1920;
    private short height = 960;
    private byte quality = 25;
    private byte frameRate = 30;
    private volatile boolean streaming;
    private volatile boolean suspended;
    private int frameCount;
    private final Map<String, String> uboot = new LinkedHashMap<>();
    /** Flash contents written by storage packets, by storage offset. */
    private final TreeMap<Integer, byte[]> flash = new TreeMap<>();
    private int pictures;

    // tunnel state
    private final Map<Integer, Socket> tunnels = new ConcurrentHashMap<>();

    private StubUsbCamera(Context context, int vendorId, int productId, String tunnelHost) {
        this.context = context.getApplicationContext();
        this.vendorId = vendorId;
        this.productId = productId;
        this.tunnelHost = tunnelHost;
        synchronized (StubUsbCamera.class) {
            int n = nextDeviceNumber++;
            this.name = "/dev/bus/usb/001/" + String.format("%03d", n);
            this.serial = "VP" + (1000000000L + n);
        }
        boolean vtp = isVtp();
        cmdIn = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbEndpoint cmdOut = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        streamIn = vtp ? new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0) : null;
        OWNERS.put(cmdIn, this);
        OWNERS.put(cmdOut, this);
        UsbInterface data = new UsbInterface(0, 0, "data", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        data.setEndpoints(new Parcelable[]{cmdIn, cmdOut});
        Parcelable[] interfaces = new Parcelable[]{data};
        if (vtp) {
            OWNERS.put(streamIn, this);
            UsbInterface stream = new UsbInterface(1, 0, "stream", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
            stream.setEndpoints(new Parcelable[]{streamIn});
            interfaces = new Parcelable[]{data, stream};
        }
        UsbConfiguration config = new UsbConfiguration(1, "camera", 0x80, 250);
        config.setInterfaces(interfaces);
        device = build(config);
        uboot.put("system1addr", "0x00200000");
        uboot.put("system2addr", "0x01200000");
        uboot.put("systemflag", "1");
        uboot.put("via.module", "720vpai");
        uboot.put("ethaddr", "02:56:50:" + serial.substring(serial.length() - 6, serial.length() - 4) + ":"
                + serial.substring(serial.length() - 4, serial.length() - 2) + ":" + serial.substring(serial.length() - 2));
        uboot.put("via.deviceid", serial);
    }

    /** Plugs in a VTP camera. */
    public static StubUsbCamera attachVtp(Context context) {
        return new StubUsbCamera(context, VTP_VENDOR_ID, VTP_PRODUCT_ID, null).plug();
    }

    /** Plugs in a TCP-over-USB camera whose tunnelled connections reach tunnelHost. */
    public static StubUsbCamera attachTunnel(Context context, String tunnelHost) {
        return new StubUsbCamera(context, TCP_VENDOR_ID, TCP_PRODUCT_ID, tunnelHost).plug();
    }

    static StubUsbCamera owning(UsbEndpoint endpoint) {
        return OWNERS.get(endpoint);
    }

    private boolean isVtp() {
        return vendorId == VTP_VENDOR_ID && productId == VTP_PRODUCT_ID;
    }

    private UsbDevice build(UsbConfiguration config) {
        return new UsbDevice.Builder(name, vendorId, productId, UsbConstants.USB_CLASS_PER_INTERFACE, 0, 0,
                "VPai", isVtp() ? "VPai 720 (VTP)" : "VPai 720", "1.0", new UsbConfiguration[]{config}, serial,
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
    }

    private StubUsbCamera plug() {
        Shadows.shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        return this;
    }

    /**
     * Pulls the cable: the device leaves the list, transfers fail and the system's broadcast goes
     * out. That broadcast comes from another process, so it carries its own copy of the device.
     */
    public void detach() {
        plugged = false;
        hostClosed();
        Shadows.shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
        UsbDevice copy = build(device.getConfiguration(0));
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, copy));
    }

    public String getSnoopAnswer() {
        return "VPai_PID_" + serial;
    }

    /** The connection was closed: streaming stops, tunnelled connections end, unread data goes. */
    void hostClosed() {
        streaming = false;
        for (Integer id : tunnels.keySet()) {
            closeTunnel(id);
        }
        cmdQueue.clear();
        streamQueue.clear();
        synchronized (fromHost) {
            fromHost.reset();
        }
    }

    /** An OUT transfer: the bytes are taken and each complete frame is handled. */
    int fromHost(byte[] buffer, int offset, int length) {
        if (!plugged) {
            return -1;
        }
        synchronized (fromHost) {
            fromHost.write(buffer, offset, length);
            byte[] all = fromHost.toByteArray();
            int used = isVtp() ? handleVtp(all) : handleTunnel(all);
            fromHost.reset();
            fromHost.write(all, used, all.length - used);
        }
        return length;
    }

    /** An IN transfer: waits up to timeout (0 = forever) for the next transfer the camera sends. */
    int toHost(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout, StubUsbConnection conn) {
        LinkedBlockingDeque<byte[]> queue = endpoint == streamIn ? streamQueue : cmdQueue;
        long deadline = timeout > 0 ? System.currentTimeMillis() + timeout : Long.MAX_VALUE;
        try {
            while (plugged && !conn.isClosed()) {
                byte[] next = queue.poll(Math.max(1, Math.min(50, deadline - System.currentTimeMillis())),
                        TimeUnit.MILLISECONDS);
                if (next != null) {
                    int n = Math.min(length, next.length);
                    System.arraycopy(next, 0, buffer, offset, n);
                    if (n < next.length) {
                        byte[] rest = new byte[next.length - n];
                        System.arraycopy(next, n, rest, 0, rest.length);
                        queue.offerFirst(rest);
                    }
                    return n;
                }
                if (System.currentTimeMillis() >= deadline) {
                    return -1;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return -1;
    }

    private static ByteBuffer le(byte[] b) {
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
    }

    // ---------------------------------------------------------------- VTP

    /** Handles the complete frames at the start of all; returns the bytes used. */
    private int handleVtp(byte[] all) {
        int off = 0;
        while (all.length - off >= 20) {
            ByteBuffer b = le(all);
            if (b.getInt(off) != VTP_MAGIC) {
                off++;
                continue;
            }
            int dataLen = b.getInt(off + 12);
            if (all.length - off < 20 + dataLen) {
                break;
            }
            byte cmd = all[off + 11];
            short seq = b.getShort(off + 16);
            byte[] data = new byte[dataLen];
            System.arraycopy(all, off + 20, data, 0, dataLen);
            off += 20 + dataLen;
            vtpCommand(cmd & 0xff, seq, data);
        }
        return off;
    }

    private static byte[] vtpFrame(int cmd, int ret, short seq, byte[] data) {
        byte[] f = new byte[20 + data.length];
        ByteBuffer b = le(f);
        b.putInt(0, VTP_MAGIC);
        f[10] = (byte) ret;
        f[11] = (byte) cmd;
        b.putInt(12, data.length);
        b.putShort(16, seq);
        System.arraycopy(data, 0, f, 20, data.length);
        return f;
    }

    private void reply(int cmd, int ret, short seq, byte[] data) {
        cmdQueue.add(vtpFrame(cmd, ret, seq, data));
    }

    private synchronized void vtpCommand(int cmd, short seq, byte[] data) {
        ByteBuffer in = le(data);
        switch (cmd) {
            case 1: // system info
                reply(cmd, 0, seq, sysInfo());
                break;
            case 2: // reboot: a written system becomes the active one
                streaming = false;
                suspended = false;
                if (!flash.isEmpty()) {
                    uboot.put("systemflag", "1".equals(uboot.get("systemflag")) ? "2" : "1");
                    flash.clear();
                }
                reply(cmd, 0, seq, new byte[0]);
                break;
            case 18: { // write storage: offset, length, checksum, data
                int storageOffset = in.getInt(0);
                int length = in.getInt(4);
                int checksum = in.getInt(8);
                int sum = 0;
                for (int i = 0; i < length; i++) {
                    sum += data[12 + i] & 0xff;
                }
                if (length < 0 || 12 + length > data.length || sum != checksum) {
                    reply(cmd, 1, seq, new byte[0]);
                } else {
                    byte[] block = new byte[length];
                    System.arraycopy(data, 12, block, 0, length);
                    flash.put(storageOffset, block);
                    reply(cmd, 0, seq, new byte[0]);
                }
                break;
            }
            case 33: // start stream
                reply(cmd, 0, seq, new byte[0]);
                startStreaming();
                break;
            case 34: // snapshot
                try {
                    reply(cmd, 0, seq, snapshot());
                } catch (IOException e) {
                    reply(cmd, 1, seq, new byte[0]);
                }
                break;
            case 36: // stop stream
                streaming = false;
                reply(cmd, 0, seq, new byte[0]);
                break;
            case 48: // get encoder
                reply(cmd, 0, seq, encoderInfo());
                break;
            case 54: // set encoder: short width, short height, byte quality
                if (data.length >= 5 && in.getShort(0) > 0 && in.getShort(2) > 0) {
                    width = in.getShort(0);
                    height = in.getShort(2);
                    quality = data[4];
                    reply(cmd, 0, seq, new byte[0]);
                } else {
                    reply(cmd, 1, seq, new byte[0]);
                }
                break;
            case 112: { // read u-boot variable "name\0" -> "name\0value\0"
                int end = 0;
                while (end < data.length && data[end] != 0) {
                    end++;
                }
                String key = new String(data, 0, end, StandardCharsets.US_ASCII);
                String value = uboot.get(key);
                if (value == null) {
                    reply(cmd, 1, seq, new byte[0]);
                } else {
                    reply(cmd, 0, seq, (key + "\0" + value + "\0").getBytes(StandardCharsets.US_ASCII));
                }
                break;
            }
            case 114: // suspend
                suspended = true;
                reply(cmd, 0, seq, new byte[0]);
                break;
            case 115: // resume
                suspended = false;
                reply(cmd, 0, seq, new byte[0]);
                break;
            default:
                reply(cmd, -1, seq, new byte[0]);
        }
    }

    /** Active system, sizes, then the two systems' versions as 8 ASCII digits at 32 and 40. */
    private byte[] sysInfo() {
        byte[] d = new byte[48];
        ByteBuffer b = le(d);
        int active = Integer.parseInt(uboot.get("systemflag"));
        b.putInt(0, active);
        b.putInt(4, 2);
        b.putInt(12, 16 << 20);
        b.putInt(16, 16 << 20);
        byte[] v = version.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(v, 0, d, 32, Math.min(8, v.length));
        System.arraycopy(v, 0, d, 40, Math.min(8, v.length));
        return d;
    }

    /** Typed fields: 1 channel, 2 codec, 3 frame rate, 4 GOP, 7 bitrate, 5 width, 6 height, 8 qp. */
    private byte[] encoderInfo() {
        byte[] d = new byte[30];
        ByteBuffer b = le(d);
        d[0] = 1; d[2] = 0;
        d[3] = 2; d[5] = 1;
        d[6] = 3; d[8] = frameRate;
        d[9] = 4; b.putShort(11, (short) frameRate);
        d[13] = 7; b.putInt(15, width * height * frameRate / 10);
        d[19] = 5; b.putShort(21, width);
        d[23] = 6; b.putShort(25, height);
        d[27] = 8; d[29] = quality;
        return d;
    }

    /** A new picture at the encoder size (several transfers long): a colour ramp with its number. */
    private byte[] snapshot() throws IOException {
        pictures++;
        int w = width;
        int h = height;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        for (int x = 0; x < w; x++) {
            g.setColor(new Color(x * 255 / w, (pictures * 40) & 0xff, 255 - x * 255 / w));
            g.drawLine(x, 0, x, h);
        }
        g.setColor(Color.WHITE);
        g.drawString("#" + pictures, 8, h - 8);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    private void startStreaming() {
        if (streaming) {
            return;
        }
        streaming = true;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while (streaming && plugged) {
                    if (!suspended) {
                        streamQueue.offer(streamPacket());
                    }
                    try {
                        Thread.sleep(1000 / frameRate);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "StubUsbCamera-stream");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Cmd 32, ret 2: a 12-byte sub-header (frame number, time in ms, NAL bytes) then Annex B NAL
     * units: SPS, PPS and an IDR slice every second, else one P slice.
     */
    private byte[] streamPacket() {
        int n = frameCount++;
        ByteArrayOutputStream nal = new ByteArrayOutputStream();
        if (n % frameRate == 0) {
            // After the profile, constraint and level bytes, this SPS stores width and height as
            // plain big-endian bytes. A real H.264 SPS instead codes the picture size as
            // Exp-Golomb macroblock counts, so a decoder reading this stream cannot recover the
            // encoder size from it.
            nalUnit(nal, 0x67, new byte[]{0x42, 0x00, 0x1f, (byte) (width >> 8), (byte) width, (byte) (height >> 8), (byte) height});
            nalUnit(nal, 0x68, new byte[]{(byte) 0xce, 0x3c, (byte) 0x80});
            nalUnit(nal, 0x65, slice(n, 512));
        } else {
            nalUnit(nal, 0x41, slice(n, 128));
        }
        byte[] payload = new byte[12 + nal.size()];
        ByteBuffer b = le(payload);
        b.putInt(0, n);
        b.putInt(4, (int) (n * 1000L / frameRate));
        b.putInt(8, nal.size());
        System.arraycopy(nal.toByteArray(), 0, payload, 12, nal.size());
        return vtpFrame(32, 2, (short) n, payload);
    }

    private static void nalUnit(ByteArrayOutputStream out, int header, byte[] body) {
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(1);
        out.write(header);
        out.write(body, 0, body.length);
    }

    /**
     * Fills the slice with counting filler bytes instead of coded macroblocks, unlike a real
     * encoder's slice data, so only the slice's length and its NAL framing resemble a camera's
     * output.
     */
    private static byte[] slice(int frame, int size) {
        byte[] s = new byte[size];
        for (int i = 0; i < size; i++) {
            s[i] = (byte) (((frame + i) % 251) + 1); // no zero bytes: no false start codes
        }
        return s;
    }

    // ---------------------------------------------------------------- TCP over USB

    private static byte[] tunnelFrame(int cmd, int socketId, byte[] payload, int length) {
        byte[] f = new byte[12 + length];
        f[0] = (byte) 0xAC;
        f[1] = (byte) 0xBD;
        f[2] = (byte) 0x83;
        f[3] = 3;
        f[5] = (byte) cmd;
        ByteBuffer b = le(f);
        b.putShort(6, (short) length);
        b.putInt(8, socketId);
        System.arraycopy(payload, 0, f, 12, length);
        return f;
    }

    private int handleTunnel(byte[] all) {
        int off = 0;
        while (all.length - off >= 12) {
            if (all[off] != (byte) 0xAC || all[off + 1] != (byte) 0xBD || all[off + 2] != (byte) 0x83
                    || all[off + 3] != 3 || all[off + 4] != 0) {
                off++;
                continue;
            }
            ByteBuffer b = le(all);
            int length = b.getShort(off + 6) & 0xffff;
            if (all.length - off < 12 + length) {
                break;
            }
            int cmd = all[off + 5];
            int socketId = b.getInt(off + 8);
            byte[] payload = new byte[length];
            System.arraycopy(all, off + 12, payload, 0, length);
            off += 12 + length;
            tunnelCommand(cmd, socketId, payload);
        }
        return off;
    }

    private void tunnelCommand(int cmd, final int socketId, byte[] payload) {
        switch (cmd) {
            case 1: // snoop
                if (socketId == SNOOP_SOCKET_ID) {
                    byte[] answer = getSnoopAnswer().getBytes(StandardCharsets.UTF_8);
                    cmdQueue.add(tunnelFrame(2, socketId, answer, answer.length));
                }
                break;
            case 3: { // connect to the remote port
                int port = le(payload).getShort(0) & 0xffff;
                try {
                    final Socket socket = new Socket(tunnelHost, port);
                    tunnels.put(socketId, socket);
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            pumpToHost(socket, socketId);
                        }
                    }, "StubUsbCamera-tunnel-" + socketId);
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    cmdQueue.add(tunnelFrame(5, socketId, new byte[0], 0));
                }
                break;
            }
            case 4: { // data
                Socket socket = tunnels.get(socketId);
                if (socket != null) {
                    try {
                        socket.getOutputStream().write(payload);
                    } catch (IOException e) {
                        closeTunnel(socketId);
                        cmdQueue.add(tunnelFrame(5, socketId, new byte[0], 0));
                    }
                }
                break;
            }
            case 5: // close
                closeTunnel(socketId);
                break;
            default:
                break;
        }
    }

    private void pumpToHost(Socket socket, int socketId) {
        byte[] buf = new byte[MAX_TUNNEL_PAYLOAD];
        try {
            InputStream in = socket.getInputStream();
            int n;
            while ((n = in.read(buf)) > 0) {
                cmdQueue.add(tunnelFrame(4, socketId, buf, n));
            }
        } catch (IOException ignore) {
        }
        if (tunnels.remove(socketId) != null) {
            cmdQueue.add(tunnelFrame(5, socketId, new byte[0], 0));
            try {
                socket.close();
            } catch (IOException ignore) {
            }
        }
    }

    private void closeTunnel(int socketId) {
        Socket socket = tunnels.remove(socketId);
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignore) {
            }
        }
    }
}
