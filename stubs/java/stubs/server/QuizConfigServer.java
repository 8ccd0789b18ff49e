// Stand-in for the quiz config server: serves a games JSON file at /config/v1.0/android/<package>.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class QuizConfigServer {

    public static final String PATH = "/config/v1.0/android/";

    private final HttpServer server;

    /** Starts serving gamesFile on a free loopback port. */
    public QuizConfigServer(final File gamesFile) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String packageName = exchange.getRequestURI().getPath().substring(PATH.length());
                // The file is read on every request, so an edit shows on the next load.
                byte[] body = packageName.isEmpty() || packageName.contains("/")
                        ? new byte[0] : Files.readAllBytes(gamesFile.toPath());
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    /** The value for the {@code sayanswer.config.url} setting. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }
}
