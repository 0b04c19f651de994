package skinserver;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the skin server that MainActivity names, a game's server that can't be had here: an
 * HTTP server on 127.0.0.1 at a free port that answers a GET with the bytes of the file at the
 * request's path under the folder it is given, and 404 for what that folder does not hold. The app
 * reaches it through the JVM's proxy settings: http.proxyHost=127.0.0.1, http.proxyPort=port().
 */
public class SkinServer implements Closeable {
    private final HttpServer server;

    public SkinServer(File folder) throws IOException {
        File root = folder.getCanonicalFile();
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        this.server.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
            if(file.toPath().startsWith(root.toPath()) && file.isFile()) {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        this.server.start();
    }

    public int port() {
        return this.server.getAddress().getPort();
    }

    @Override
    public void close() {
        this.server.stop(0);
    }
}
