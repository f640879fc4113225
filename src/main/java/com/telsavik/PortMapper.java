/*
 * mapPort creates one loopback ServerSocket per remote port, and acceptLoop waits on its own
 * daemon thread for connections. Each accepted socket gets a fresh id in the shared sockets map,
 * then a CONNECT frame, then a pump thread that reads its bytes into DATA frames. Device frames
 * come back through onPacket, which writes DATA into the socket with that id and closes it on
 * CLOSE. The sockets map is guarded by this, and send is called outside the lock from several
 * threads.
 */
package com.telsavik;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * Carries TCP over the USB tunnel. Each mapped remote port gets a listener on a loopback port;
 * a connection to it is given a socket id and opened on the device with a CONNECT frame (the
 * remote port as a short), its bytes go out as DATA frames and the device's DATA frames for that
 * id come back to it. CLOSE ends it from either side.
 */
public class PortMapper implements AccessoryUtil.PacketListener {
    private static final String TAG = "PortMapper";
    static final byte CMD_CONNECT = 3;
    static final byte CMD_DATA = 4;
    static final byte CMD_CLOSE = 5;
    /**
     * Frames are built in 16384-byte buffers with the payload at offset 12, so this is the payload
     * room left behind the 12 bytes at the front.
     */
    private static final int MAX_PAYLOAD = 16384 - 12;

    private static PortMapper instance;

    /**
     * Maps a remote port to its loopback port, so a second request for the same remote port reuses
     * the listener.
     */
    private final Map<Integer, Integer> localPorts = new HashMap<>();
    private final Map<Integer, Socket> sockets = new HashMap<>();
    private AccessoryUtil.StreamWriter writer = UsbHostTransfer.getInstance();
    /**
     * Ids start at 1 and only grow, so an id is never given to two connections.
     */
    private int nextSocketId = 1;

    public static synchronized PortMapper getInstance() {
        if (instance == null) {
            instance = new PortMapper();
        }
        return instance;
    }

    /** Returns "host:localPort" for the remote port, or the input unchanged if no listener opens. */
    public String mapPort(String host, String port) {
        try {
            // For example, "554" becomes host plus the chosen loopback port. A string that isn't a
            // number comes back unchanged.
            return host + ":" + mapPort(Integer.parseInt(port));
        } catch (NumberFormatException e) {
            return host + ":" + port;
        }
    }

    /** Returns the loopback port that reaches remotePort on the USB device. */
    public synchronized int mapPort(int remotePort) {
        Integer local = localPorts.get(remotePort);
        if (local != null) {
            return local;
        }
        try {
            // Port 0 lets the system choose a free port, the backlog is 8, and only loopback
            // clients can reach it.
            final ServerSocket server = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
            localPorts.put(remotePort, server.getLocalPort());
            final int port = remotePort;
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    acceptLoop(server, port);
                }
            }, "PortMapper-" + remotePort);
            t.setDaemon(true);
            t.start();
            return server.getLocalPort();
        } catch (IOException e) {
            Log.e(TAG, "can't listen for port " + remotePort, e);
            // The failed port isn't put in the map, so the next call tries to listen again.
            return remotePort;
        }
    }

    private void acceptLoop(ServerSocket server, int remotePort) {
        while (true) {
            final Socket socket;
            try {
                socket = server.accept();
            } catch (IOException e) {
                return;
            }
            final int id;
            synchronized (this) {
                // The socket is registered before CONNECT goes out, so a reply the device sends
                // for this id already finds it.
                id = nextSocketId++;
                sockets.put(id, socket);
            }
            // The 12 front bytes are left for the header, and the remote port goes in the 2 bytes
            // after them.
            byte[] frame = new byte[14];
            ByteUtils.writeShort((short) remotePort, frame, 12);
            // If CONNECT can't be written, the socket is dropped without sending CLOSE, since the
            // device never heard of it.
            if (!send(frame, CMD_CONNECT, id, 2)) {
                close(id, false);
                continue;
            }
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    pump(socket, id);
                }
            }, "PortMapper-socket-" + id);
            t.setDaemon(true);
            t.start();
        }
    }

    private void pump(Socket socket, int id) {
        byte[] frame = new byte[16384];
        try {
            InputStream in = socket.getInputStream();
            int n;
            // Reading straight into offset 12 lets send put the header in front without copying.
            // The loop ends when read reports end of stream (-1).
            while ((n = in.read(frame, 12, MAX_PAYLOAD)) > 0) {
                if (!send(frame, CMD_DATA, id, n)) {
                    break;
                }
            }
        } catch (IOException e) {
            Log.d(TAG, "socket " + id + " ended: " + e);
        }
        // The local side ended or the tunnel write failed, so the device is told to close its end
        // too.
        close(id, true);
    }

    private boolean send(byte[] frame, byte cmd, int id, int length) {
        int size = PacketHeader.writeHeaderWithLength(frame, cmd, id, length);
        try {
            writer.write(frame, size);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "tunnel write failed: " + e);
            return false;
        }
    }

    private void close(int id, boolean tellDevice) {
        Socket socket;
        synchronized (this) {
            // The socket is removed under the lock, so only the first close for an id goes on; any
            // later call finds null and returns.
            socket = sockets.remove(id);
        }
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (IOException ignore) {
        }
        // False when the device itself ended the connection, so no CLOSE is echoed back.
        if (tellDevice) {
            send(new byte[12], CMD_CLOSE, id, 0);
        }
    }

    @Override
    public void onPacket(PacketHeader header) {
        // Commands other than DATA and CLOSE are ignored here.
        if (header.cmd == CMD_DATA) {
            Socket socket;
            synchronized (this) {
                socket = sockets.get(header.socketId);
            }
            if (socket != null) {
                try {
                    socket.getOutputStream().write(header.payload, 0, header.length);
                } catch (IOException e) {
                    // The local socket can't take the data, so both ends are closed.
                    close(header.socketId, true);
                }
            }
        } else if (header.cmd == CMD_CLOSE) {
            close(header.socketId, false);
        }
    }

    @Override
    public void onPacket(UsbVtpPacket packet) {
    }

    @Override
    public void onPacketWritten(PacketHeader header) {
    }

    /** The device changed or went away: every tunneled connection ends. */
    @Override
    public void reset() {
        Integer[] ids;
        synchronized (this) {
            // The ids are copied under the lock, and then each one is closed outside it, since
            // close takes the lock itself.
            ids = sockets.keySet().toArray(new Integer[0]);
        }
        for (Integer id : ids) {
            close(id, false);
        }
    }

    @Override
    public void onUsbReset() {
        reset();
    }
}
