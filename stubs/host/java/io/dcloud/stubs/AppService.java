/*
 * Stand-in for the program's app service, which cannot be had here: a small HTTP server (the JDK's own) on
 * 127.0.0.1 with a free port. It serves the sample apps of a folder (APPID/www/ and APPID/icon.png): an app's
 * description, its packages zipped from the folder on request, its icon; it answers device/location and records
 * the report endpoints (collect/...). An appid it does not hold gets 404.
 */
package io.dcloud.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class AppService {
    private final HttpServer server;
    private final File appsDir;
    private final List<String> records = Collections.synchronizedList(new ArrayList<String>());

    public AppService(File appsDir) throws IOException {
        this.appsDir = appsDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** "METHOD /path?query" and the body on the next line, for each report and device request. */
    public List<String> records() {
        return records;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        String[] parts = path.substring(1).split("/");
        try {
            if (parts[0].equals("collect") || path.equals("/device/location")) {
                records.add(ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query) + "\n" + body);
                String answer = "{}";
                if (parts[0].equals("device")) {
                    answer = "{\"injectionGeolocationJS\":" + lacksGeolocation(body) + "}";
                }
                send(ex, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
                return;
            }
            File app = parts.length == 3 && parts[0].equals("apps") && !parts[1].startsWith(".") ? new File(appsDir, parts[1]) : null;
            File www = app == null ? null : new File(app, "www");
            if (www != null && www.isDirectory()) {
                JSONObject manifest = new JSONObject(new String(Files.readAllBytes(new File(www, "manifest.json").toPath()), StandardCharsets.UTF_8));
                String launch = manifest.optString("launch_path", "index.html");
                List<String> index = List.of("manifest.json", launch);
                List<String> others = new ArrayList<>(files(www, ""));
                others.removeAll(index);
                switch (parts[2]) {
                    case "appstream.json":
                        send(ex, 200, "application/json", describe(parts[1], manifest, launch, index, others).getBytes(StandardCharsets.UTF_8));
                        return;
                    case "index.zip":
                        send(ex, 200, "application/zip", zip(www, index));
                        return;
                    case "pages.zip":
                        send(ex, 200, "application/zip", zip(www, others));
                        return;
                    case "package.zip":
                        send(ex, 200, "application/zip", zip(www, files(www, "")));
                        return;
                    case "icon.png":
                        send(ex, 200, "image/png", Files.readAllBytes(new File(app, "icon.png").toPath()));
                        return;
                    default:
                }
            }
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String describe(String appid, JSONObject manifest, String launch, List<String> index, List<String> others) throws Exception {
        JSONArray pages = new JSONArray();
        for (String file : others) {
            pages.put(new JSONObject().put("path", file).put("files", new JSONArray().put(file)).put("deps", new JSONArray().put(launch)));
        }
        return new JSONObject().put("appid", appid).put("name", manifest.optString("name")).put("version", manifest.optString("version"))
                .put("type", manifest.optString("type", "stream")).put("launch_path", launch)
                .put("index", new JSONArray(index)).put("pages", pages).toString();
    }

    /** Devices whose vendor is listed in geolocation-inject.txt beside the apps get the injected geolocation. */
    private boolean lacksGeolocation(String form) throws IOException {
        File list = new File(appsDir.getParentFile(), "geolocation-inject.txt");
        for (String pair : form.split("&")) {
            if (pair.startsWith("vd=") && list.exists()) {
                String vendor = URLDecoder.decode(pair.substring(3), "UTF-8");
                return Files.readAllLines(list.toPath()).contains(vendor.toLowerCase());
            }
        }
        return false;
    }

    private static List<String> files(File dir, String prefix) {
        List<String> list = new ArrayList<>();
        File[] children = dir.listFiles();
        if (children != null) {
            for (File f : children) {
                if (f.isDirectory()) {
                    list.addAll(files(f, prefix + f.getName() + "/"));
                } else {
                    list.add(prefix + f.getName());
                }
            }
        }
        Collections.sort(list);
        return list;
    }

    private static byte[] zip(File www, List<String> names) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(Files.readAllBytes(new File(www, name).toPath()));
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }
}
