// Stand-in for the WhatUp app's REST backend: a com.sun.net.httpserver server on 127.0.0.1:8431 that
// answers server_ip + "/api/v1/" + slug from in-memory data (Store) and serves uploads at download/{name}.
// Run alone: mvn -q exec:java -Dexec.mainClass=backend.BackendServer -Dexec.classpathScope=test
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class BackendServer {
    static final int PORT = 8431;
    private static HttpServer server;
    private static Api api;

    /** Starts the server once per JVM; a port already bound counts as a server already running. */
    public static synchronized void start() {
        if (server != null || System.getProperty("whatup.backend") != null)
            return;
        Api created = new Api(new Store());
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 50);
            s.createContext("/api/v1/", BackendServer::handle);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "whatup-backend");
                t.setDaemon(true);
                return t;
            }));
            api = created;
            s.start();
            server = s;
        } catch (BindException e) {
            // Started already, by another class loader or process.
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty("whatup.backend", "http://127.0.0.1:" + PORT);
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println(server != null ? "WhatUp backend listening on http://127.0.0.1:" + PORT + "/api/v1/" : "Port " + PORT + " is already in use");
        Thread.currentThread().join();
    }

    /** One request as the handlers see it: JSON or multipart fields in body, file parts in files. */
    static class Req {
        String method, host, geo, token;
        String[] path;
        JsonObject body = new JsonObject();
        Map<String, Multipart.Part> files = new HashMap<>();
        Store.User user;

        int id() {
            return Integer.parseInt(path[1]);
        }

        String str(String key) {
            return Store.str(body, key);
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        JsonObject answer = null;
        Path file = null;
        try {
            String slug = ex.getRequestURI().getPath().substring("/api/v1/".length());
            byte[] bytes = ex.getRequestBody().readAllBytes();
            if (slug.startsWith("download/")) {
                synchronized (api.db) {
                    file = api.db.files.get(slug.substring("download/".length()));
                }
            } else {
                Req r = new Req();
                r.method = ex.getRequestMethod();
                r.path = slug.split("/");
                r.host = ex.getRequestHeaders().getFirst("Host");
                r.geo = ex.getRequestHeaders().getFirst("GeoLocation");
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                r.token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                if (type != null && type.startsWith("multipart/form-data")) {
                    for (Multipart.Part part : Multipart.parse(bytes, type)) {
                        if (part.filename != null)
                            r.files.put(part.name, part);
                        else
                            r.body.addProperty(part.name, part.text());
                    }
                } else if (bytes.length > 0) {
                    JsonElement json = new JsonParser().parse(new String(bytes, StandardCharsets.UTF_8));
                    if (json.isJsonObject())
                        r.body = json.getAsJsonObject();
                }
                synchronized (api.db) {
                    r.user = api.db.byToken(r.token);
                    answer = api.route(r);
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        // No freshness headers: Ion caches GET answers by URL only.
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        // One request a connection: Ion may reuse a kept-alive socket the server has closed for
        // being idle, and that request then fails ("connection closed before response completed").
        ex.getResponseHeaders().set("Connection", "close");
        if (file != null) {
            byte[] data = Files.readAllBytes(file);
            ex.getResponseHeaders().set("Content-Type", contentType(file.getFileName().toString()));
            send(ex, 200, data);
        } else if (answer != null) {
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            send(ex, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
        } else {
            // A refusal: the app only sees an error for a body that is not a JSON object.
            send(ex, ex.getRequestURI().getPath().contains("/download/") ? 404 : 400, new byte[0]);
        }
    }

    private static void send(HttpExchange ex, int code, byte[] data) throws IOException {
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".jpg") || n.endsWith(".jpeg"))
            return "image/jpeg";
        if (n.endsWith(".png"))
            return "image/png";
        if (n.endsWith(".gif"))
            return "image/gif";
        if (n.endsWith(".mp4"))
            return "video/mp4";
        if (n.endsWith(".3gp"))
            return "video/3gpp";
        return "application/octet-stream";
    }
}
