/*
 * Serves loopback clients with one accept thread plus one thread per client. Each client thread
 * reads only the request line, fetches the address after its leading slash with HttpURLConnection,
 * and copies the body back under a bare HTTP/1.0 header. start binds through init when no open
 * socket exists, then launches the accept loop. stop clears running and closes the socket, which
 * ends the accept loop, while copy loops end at their next running check.
 */
package net.dravera.infowars.listenlive;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

/**
 * Local stream relay on 127.0.0.1: a request "GET /[stream address]" is answered with the body
 * of that stream address, so the player reads the stream through this server.
 */
public class ProxyServer implements Runnable {
    private ServerSocket serverSocket;
    private Thread thread;
    /**
     * 0 lets the first bind pick a free port; init then stores it, so a later init after stop
     * binds the same port and relay addresses built from it stay valid.
     */
    private int port = 0;
    private volatile boolean running = false;

    public void init() throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        port = serverSocket.getLocalPort();
    }

    public void start(MergeMain activity) {
        try {
            if (serverSocket == null || serverSocket.isClosed()) {
                init();
            }
        } catch (IOException e) {
            Log.w("ProxyServer", e);
            return;
        }
        running = true;
        thread = new Thread(this);
        thread.setUncaughtExceptionHandler(activity.uncaughtHandler);
        thread.start();
    }

    public void stop() throws InterruptedException {
        running = false;
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            Log.w("ProxyServer", e);
        }
        if (thread != null) {
            // Bounded wait: stop returns after five seconds even if the accept thread is still
            // alive.
            thread.join(5000);
        }
    }

    public boolean isRunning() {
        return running;
    }

    public int getPort() {
        return port;
    }

    @Override
    public void run() {
        while (running) {
            try {
                final Socket client = serverSocket.accept();
                new Thread(new Runnable() {
                    public void run() {
                        relay(client);
                    }
                }).start();
            } catch (IOException e) {
                // Once stop has closed the socket, accept throws; that expected exception is not
                // logged.
                if (running) {
                    Log.w("ProxyServer", e);
                }
            }
        }
    }

    private void relay(Socket client) {
        HttpURLConnection connection = null;
        boolean answered = false;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
            String requestLine = reader.readLine();
            String line;
            // Headers are read up to the blank line so the whole request is consumed before
            // answering.
            while ((line = reader.readLine()) != null && line.length() > 0) {
                // Request headers are not passed on.
            }
            OutputStream out = client.getOutputStream();
            // A client that closes before sending gives a null line and so an empty array, which
            // gets a 400.
            String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
            if (parts.length < 2 || !parts[1].startsWith("/")) {
                out.write("HTTP/1.0 400 Bad Request\r\n\r\n".getBytes("ISO-8859-1"));
                return;
            }
            connection = (HttpURLConnection) new URL(parts[1].substring(1)).openConnection();
            InputStream in = connection.getInputStream();
            String type = connection.getContentType();
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + (type == null ? "audio/mpeg" : type) + "\r\n\r\n").getBytes("ISO-8859-1"));
            // Once the 200 header is out, a later failure must not write a 502 into the body.
            answered = true;
            byte[] buffer = new byte[8192];
            int n;
            while (running && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.flush();
        } catch (IOException e) {
            Log.w("ProxyServer", "Relay failed: " + e);
            try {
                if (!answered) client.getOutputStream().write("HTTP/1.0 502 Bad Gateway\r\n\r\n".getBytes("ISO-8859-1"));
            } catch (IOException ignored) {
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }
}
