/*
 * Pages are looked up by the request path alone, so any query string is ignored; serve returns a
 * server that is already started and that the caller must stop, and url reads back the port the
 * system picked for it.
 */
package site.melvitro.linksSubmit;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import stubs.StandInServices;

// 测试用网站：在本机随机端口上提供给定路径的页面，其他路径 404
public final class TestPages {

    private TestPages() {
    }

    public static HttpServer serve(Map<String, String> pages) throws IOException {
        // Port 0 asks the system for any free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String page = pages.get(exchange.getRequestURI().getPath());
            StandInServices.reply(exchange, page == null ? 404 : 200, page == null ? "not found" : page);
        });
        server.start();
        return server;
    }

    public static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
