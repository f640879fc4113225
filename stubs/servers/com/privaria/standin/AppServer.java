/*
 * Stands in for the maker's app server that CloudConfig's login reaches through
 * com.pelvevan.vpai.util.AppServerTCPClient (address: system property "vpai.appServer").
 */
package com.privaria.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Line protocol: the client sends "LOGIN &lt;FB_TOKEN|WX_TOKEN|LINE_TOKEN&gt; &lt;token&gt;". Each account (token type and
 * token) gets a user id the first time it logs in (u10001, u10002, ...) and keeps it; the answer is
 * "OK &lt;user id&gt;" and the connection stays open until either side closes it. A bad line or an empty
 * token gets "ERR 1 bad login" and is closed.
 */
public final class AppServer {
    private final ServerSocket mServer;
    private final Map<String, String> mUsers = new HashMap<>();
    private final List<Socket> mClients = new ArrayList<>();

    AppServer(int port) throws IOException {
        mServer = new ServerSocket();
        mServer.setReuseAddress(true);
        mServer.bind(new InetSocketAddress(InetAddress.getByName(StandInServers.LOOPBACK), port));
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        }, "AppServer");
        accept.setDaemon(true);
        accept.start();
    }

    private void acceptLoop() {
        while (!mServer.isClosed()) {
            try {
                final Socket client = mServer.accept();
                synchronized (mClients) {
                    mClients.add(client);
                }
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(client);
                    }
                }, "AppServer client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void serve(Socket client) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(),
                    StandardCharsets.UTF_8));
            OutputStream os = client.getOutputStream();
            String[] login = String.valueOf(reader.readLine()).split(" ", 3);
            if (login.length < 3 || !login[0].equals("LOGIN") || login[2].trim().isEmpty()
                    || !(login[1].equals("FB_TOKEN") || login[1].equals("WX_TOKEN") || login[1].equals("LINE_TOKEN"))) {
                os.write("ERR 1 bad login\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            os.write(("OK " + userId(login[1] + " " + login[2].trim()) + "\n").getBytes(StandardCharsets.UTF_8));
            os.flush();
            while (reader.readLine() != null) {
                // the client sends nothing more; wait until it closes
            }
        } catch (IOException e) {
            // client gone
        } finally {
            close(client);
            synchronized (mClients) {
                mClients.remove(client);
            }
        }
    }

    private synchronized String userId(String account) {
        String id = mUsers.get(account);
        if (id == null) {
            id = "u" + (10001 + mUsers.size());
            mUsers.put(account, id);
        }
        return id;
    }

    void stop() {
        close(mServer);
        synchronized (mClients) {
            for (Socket s : mClients) {
                close(s);
            }
            mClients.clear();
        }
    }

    private static void close(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
