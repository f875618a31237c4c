// Stand-in for the wallpaper web host: a small static HTTP server on this machine over the files in
// stubs/files (config.xml, wallpaper<page>.xml and the images they name). In the .xml files "{host}"
// is replaced by this server's own base URL, so the entries point back here.
package com.melvolio.launcher.wallpaperstore.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class WallpaperHost {
    private final HttpServer server;
    private final File dir = new File("stubs/files").getAbsoluteFile(); // Maven runs in the repo root

    private WallpaperHost() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static WallpaperHost start() throws IOException {
        return new WallpaperHost();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring(1);
        File file = new File(dir, name);
        byte[] body;
        int status = 200;
        if (!"GET".equals(ex.getRequestMethod()) || name.isEmpty() || name.contains("/") || !file.isFile()) {
            status = 404;
            body = ("not found: " + name).getBytes(StandardCharsets.UTF_8);
        } else {
            body = Files.readAllBytes(file.toPath());
            if (name.endsWith(".xml")) {
                body = new String(body, StandardCharsets.UTF_8).replace("{host}", baseUrl()).getBytes(StandardCharsets.UTF_8);
            }
        }
        ex.sendResponseHeaders(status, body.length); // sets Content-Length
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
