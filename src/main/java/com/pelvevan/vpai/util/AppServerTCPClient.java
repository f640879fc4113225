package com.pelvevan.vpai.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Login link to the app server: one TCP connection per login. It sends "LOGIN &lt;token type&gt; &lt;token&gt;"
 * as a line; the server answers "OK &lt;user id&gt;" or "ERR &lt;code&gt; &lt;reason&gt;", and every later line is
 * a message. All callbacks come on the client's own thread.
 *
 * <p>The server's address is the system property "vpai.appServer" (host:port), by default the cloud
 * domain on port 9300.
 */
public class AppServerTCPClient {

    public enum TokenType {
        FB_TOKEN, WX_TOKEN, LINE_TOKEN
    }

    public interface Listener {
        void onConnect(String username);

        void onMessage(String s);

        void onDisconnect(int errno, String reason);

        void onError(Exception e);
    }

    private static final int CONNECT_TIMEOUT = 10000;

    private final Listener mListener;
    private Socket mSocket;

    public AppServerTCPClient(Listener listener) {
        mListener = listener;
    }

    public synchronized void connect(final String token, final TokenType type) {
        closeSocket();
        final Socket socket = new Socket();
        mSocket = socket;
        new Thread(new Runnable() {
            @Override
            public void run() {
                talk(socket, token, type);
            }
        }, "AppServerTCPClient").start();
    }

    private void talk(Socket socket, String token, TokenType type) {
        try {
            String address = System.getProperty("vpai.appServer", "cloud.camera-app.example:9300");
            int colon = address.lastIndexOf(':');
            socket.connect(new InetSocketAddress(address.substring(0, colon),
                    Integer.parseInt(address.substring(colon + 1))), CONNECT_TIMEOUT);
            OutputStream os = socket.getOutputStream();
            os.write(("LOGIN " + type.name() + " " + token + "\n").getBytes(StandardCharsets.UTF_8));
            os.flush();
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(),
                    StandardCharsets.UTF_8));
            String line = reader.readLine();
            if (line != null && line.startsWith("OK ")) {
                mListener.onConnect(line.substring(3));
                while ((line = reader.readLine()) != null) {
                    mListener.onMessage(line);
                }
                mListener.onDisconnect(0, "closed by server");
            } else if (line != null && line.startsWith("ERR ")) {
                String[] parts = line.split(" ", 3);
                mListener.onDisconnect(Integer.parseInt(parts[1]), parts.length > 2 ? parts[2] : "");
            } else {
                mListener.onDisconnect(-1, line == null ? "closed by server" : "bad answer: " + line);
            }
        } catch (IOException | RuntimeException e) {
            if (!socket.isClosed()) {
                mListener.onError(e);
            }
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // already gone
            }
        }
    }

    private void closeSocket() {
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                // already gone
            }
        }
    }
}
