/*
 * Wallpaper server stand-in (the real server cannot be had here). Serves a folder on 127.0.0.1:
 * GET /wallpapers.json lists each sub-folder (a category) with its image files, in name order;
 * GET /images/NAME serves the image NAME from whichever category holds it.
 * Run: java stubs/server/WallpaperServer.java FOLDER PORT
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class WallpaperServer {
    private final File root;
    private final HttpServer server;

    /** Port 0 takes a free port. */
    public WallpaperServer(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/wallpapers.json", this::list);
        server.createContext("/images/", this::image);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static File[] sorted(File dir, boolean folders) {
        File[] files = dir.listFiles(f -> f.isDirectory() == folders && !f.getName().startsWith("."));
        if (files == null) return new File[0];
        Arrays.sort(files);
        return files;
    }

    private void list(HttpExchange exchange) throws IOException {
        StringBuilder json = new StringBuilder("{");
        for (File category : sorted(root, true)) {
            if (json.length() > 1) json.append(',');
            json.append(quote(category.getName())).append(":[");
            File[] images = sorted(category, false);
            for (int i = 0; i < images.length; i++) json.append(i > 0 ? "," : "").append(quote(images[i].getName()));
            json.append(']');
        }
        send(exchange, 200, "application/json", json.append('}').toString().getBytes(StandardCharsets.UTF_8));
    }

    private void image(HttpExchange exchange) throws IOException {
        String name = URLDecoder.decode(exchange.getRequestURI().getRawPath().substring("/images/".length()), StandardCharsets.UTF_8);
        for (File category : sorted(root, true)) {
            File file = new File(category, name);
            if (!name.contains("/") && !name.contains("\\") && file.isFile()) {
                send(exchange, 200, name.endsWith(".png") ? "image/png" : "image/jpeg", Files.readAllBytes(file.toPath()));
                return;
            }
        }
        send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private static String quote(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/server/WallpaperServer.java FOLDER PORT");
            System.exit(2);
        }
        WallpaperServer server = new WallpaperServer(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Serving " + args[0] + " at http://127.0.0.1:" + server.port() + "/");
    }
}
