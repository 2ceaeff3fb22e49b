/*
 * Stand-in for the two hosts the app names, which can't be had here: stream.player.example (the
 * station list "lasp.dd" and error reports "errorr/<report>") and stream.example (the current
 * stream address under the server file name, and the streams themselves). The app reaches it as
 * its HTTP proxy (http.proxyHost / http.proxyPort on 127.0.0.1), so its URLs stay as written.
 */
package example;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

public class StationServer implements HttpHandler {
    /** The reports received under errorr/, in order. */
    public final List<String> reports = Collections.synchronizedList(new ArrayList<String>());

    private final File stationFile;
    private final File currentStreamFile;
    private final String serverFileName;
    private HttpServer server;

    /**
     * @param folder holds stations.txt (one line per station: id,name,url,genre,lang,kbps,webUrl,country)
     *               and current_stream.txt (the address answered under serverFileName)
     */
    public StationServer(File folder, String serverFileName) {
        this.stationFile = new File(folder, "stations.txt");
        this.currentStreamFile = new File(folder, "current_stream.txt");
        this.serverFileName = serverFileName;
    }

    /** Starts on a free port of 127.0.0.1 and points the JVM's HTTP proxy settings at it. */
    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestURI().getHost();
        if (host == null) {
            host = exchange.getRequestHeaders().getFirst("Host");
        }
        String path = exchange.getRequestURI().getRawPath();
        if ("stream.player.example".equals(host) && path.equals("/lasp.dd")) {
            send(exchange, 200, "text/plain", swapCase(Base64.getEncoder().encodeToString(Files.readAllBytes(stationFile.toPath()))).getBytes("UTF-8"));
        } else if ("stream.player.example".equals(host) && path.startsWith("/errorr/")) {
            String report = path.substring("/errorr/".length());
            reports.add(report);
            System.out.println("StationServer: error report " + report);
            send(exchange, 200, "text/plain", new byte[0]);
        } else if ("stream.example".equals(host) && path.equals("/" + serverFileName)) {
            send(exchange, 200, "text/plain", new String(Files.readAllBytes(currentStreamFile.toPath()), "UTF-8").trim().getBytes("UTF-8"));
        } else if ("stream.example".equals(host) && path.length() > 1) {
            send(exchange, 200, "audio/mpeg", ("audio of " + path).getBytes("UTF-8"));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String swapCase(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            sb.append(Character.isUpperCase(c) ? Character.toLowerCase(c) : Character.toUpperCase(c));
        }
        return sb.toString();
    }
}
