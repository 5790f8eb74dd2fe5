/*
 * Stand-in for the teacher console's file server (a program, not a library): serves the files of
 * one folder over HTTP (GET /<name>) for the students' downloads. Plain Java, no Android.
 */
package teacher;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class FileServer {

    private final int port;
    private final File dir;

    public FileServer(int port, File dir) {
        this.port = port;
        this.dir = dir;
    }

    /** Starts serving and returns at once. */
    public void start() throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            File file = new File(dir, exchange.getRequestURI().getPath());
            if (!file.isFile()) {
                System.out.println("File server: 404 " + exchange.getRequestURI());
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            System.out.println("File server: sending " + file.getName());
            exchange.sendResponseHeaders(200, file.length());
            try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            }
        } finally {
            exchange.close();
        }
    }
}
