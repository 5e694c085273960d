/*
 * Stand-in for the servers the app talks to, which can't be had off the device's host: the ad
 * content server, the host agent that takes stats, and the host agent that opens the store. One
 * small HTTP server on 127.0.0.1, using the JDK alone:
 *
 *   java stubs/HostServer.java PORT DIR
 *
 * GET  /content/FILE       serves DIR/FILE (ad lists, posters, buttons, APKs), 404 when absent
 * POST /PostHttpUrl        prints the form fields it gets and answers 200
 * GET  /launchplay+PACKAGE prints the package and answers 200
 *
 * Point the app at it with bst.config.cdnurl=http://127.0.0.1:PORT/,
 * bst.windowsAgent.addr=127.0.0.1:PORT and bst.config.bstandroidport=PORT.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class HostServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path dir = Paths.get(args[1]).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/content/", exchange -> {
            Path file = dir.resolve(exchange.getRequestURI().getPath().substring("/content/".length())).normalize();
            if (!"GET".equals(exchange.getRequestMethod()) || !file.startsWith(dir) || !Files.isRegularFile(file)) {
                answer(exchange, 404, new byte[0]);
            } else {
                answer(exchange, 200, Files.readAllBytes(file));
            }
        });
        server.createContext("/PostHttpUrl", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String field : form.split("&")) {
                String[] pair = field.split("=", 2);
                System.out.println("stats " + URLDecoder.decode(pair[0], StandardCharsets.UTF_8) + ": "
                        + (pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : ""));
            }
            answer(exchange, 200, new byte[0]);
        });
        server.createContext("/launchplay", exchange -> {
            String path = exchange.getRequestURI().getPath();
            System.out.println("launchplay " + path.substring(path.indexOf('+') + 1));
            answer(exchange, 200, new byte[0]);
        });
        server.start();
        System.out.println("HostServer on 127.0.0.1:" + port + " serving " + dir);
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
