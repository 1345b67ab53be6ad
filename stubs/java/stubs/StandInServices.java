/*
 * Runs a loopback HTTP server on a free port: the licence path always answers 403, links returns
 * the absolute link targets of the page at the decoded url, one per line, and status returns that
 * url's status code, or 0 on failure.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import org.jsoup.Jsoup;

/**
 * Stand-in for the two outside services the plugin asks, on a free port of this machine: the Chinaz
 * webmaster tools (/chinaz/links?url= lists a page's links, one a line; /chinaz/status?url= gives a
 * url's HTTP status) and the licence server (/license), which always refuses.
 */
public class StandInServices {

    private final HttpServer server;

    StandInServices() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/license", exchange -> reply(exchange, 403, "false"));
        server.createContext("/chinaz/links", exchange -> {
            try {
                reply(exchange, 200, String.join("\n",
                        Jsoup.connect(target(exchange)).get().select("a[href]").eachAttr("abs:href")));
            } catch (IOException | RuntimeException e) {
                reply(exchange, 502, e.toString());
            }
        });
        server.createContext("/chinaz/status", exchange -> {
            try {
                reply(exchange, 200, String.valueOf(Jsoup.connect(target(exchange)).ignoreHttpErrors(true)
                        .ignoreContentType(true).execute().statusCode()));
            } catch (IOException | RuntimeException e) {
                reply(exchange, 200, "0");
            }
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void stop() {
        server.stop(0);
    }

    private static String target(HttpExchange exchange) {
        return URLDecoder.decode(exchange.getRequestURI().getRawQuery().replaceFirst("^url=", ""),
                StandardCharsets.UTF_8);
    }

    public static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
