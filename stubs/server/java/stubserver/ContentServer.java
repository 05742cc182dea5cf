/*
 * Stand-in for the app's content server (the mapping, hot-text and festival config URLs and the
 * sticker zips they name). Serves the files under a data folder on 127.0.0.1; in .json files the
 * text ${base} becomes this server's own address, so the URLs inside them point back here.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ContentServer implements HttpHandler {

    private final File root;
    private final HttpServer server;

    /**
     * root: the data folder; port 0 takes a free port.
     */
    public ContentServer(File root, int port) throws IOException {
        this.root = root.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
    }

    public ContentServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * http://127.0.0.1:port
     */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /**
     * Address of a data file, path relative to the data folder, e.g. "mapping/xcamera_mapping_config.json".
     */
    public String url(String path) {
        return getBaseUrl() + "/" + path;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
        byte[] body = null;
        if (file.getPath().startsWith(root.getPath() + File.separator) && file.isFile()) {
            body = Files.readAllBytes(file.toPath());
            if (file.getName().endsWith(".json")) {
                body = new String(body, StandardCharsets.UTF_8).replace("${base}", getBaseUrl())
                        .getBytes(StandardCharsets.UTF_8);
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
        }
        exchange.close();
    }

    /**
     * Arguments: [port] [data folder]; defaults 8090 and stubs/server/data.
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        File root = new File(args.length > 1 ? args[1] : "stubs/server/data");
        ContentServer server = new ContentServer(root, port).start();
        System.out.println("content server " + server.getBaseUrl() + " serving " + root);
    }
}
