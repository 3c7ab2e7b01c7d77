// Stands in for the app's web servers (the SOAP song list and song files of audio-server.example,
// the theme list, theme zips and thumbnails, the help images): one local HttpServer that the JVM's
// http proxy setting (http.proxyHost/http.proxyPort) points at, serving files under stub.root.
package stubs.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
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

public final class StubWebServer {
    private static final String STARTED_KEY = "stubs.host.StubWebServer.started";
    private static final String SOAP_NS = "ns_lovemoviemaker_themes";

    private StubWebServer() {
    }

    /**
     * Starts the server once per JVM. Robolectric may load this class in more than one sandbox
     * class loader, so the "already started" mark is a system property, not a static field.
     */
    public static synchronized void start() {
        if (System.getProperty(STARTED_KEY) != null) {
            return;
        }
        int port = Integer.getInteger("http.proxyPort");
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/lovemoviemaker/ws_lovemoviemaker_themes.asmx", StubWebServer::soap);
            server.createContext("/moviemaker/themes/", StubWebServer::themes);
            server.createContext("/", StubWebServer::file);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-web-server");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        } catch (IOException e) {
            throw new IllegalStateException("cannot start stub web server on port " + port, e);
        }
        System.setProperty(STARTED_KEY, "true");
    }

    private static File root() {
        return new File(System.getProperty("stub.root"));
    }

    private static void soap(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            file(ex);
            return;
        }
        ex.getRequestBody().readAllBytes();
        String action = ex.getRequestHeaders().getFirst("SOAPAction");
        action = action == null ? "" : action.replace("\"", "").trim();
        StringBuilder body = new StringBuilder();
        body.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>");
        int status;
        if (action.equals(SOAP_NS + "/get_song_name_list")) {
            status = 200;
            body.append("<get_song_name_listResponse xmlns=\"" + SOAP_NS + "\"><get_song_name_listResult>");
            for (String name : sortedNames(new File(root(), "lovemoviemaker/songs"), false, ".mp3")) {
                body.append("<string>").append(xml(name.substring(0, name.length() - 4))).append("</string>");
            }
            body.append("</get_song_name_listResult></get_song_name_listResponse>");
        } else {
            status = 500;
            body.append("<soap:Fault><faultcode>soap:Client</faultcode><faultstring>Unknown SOAPAction: ")
                    .append(xml(action)).append("</faultstring></soap:Fault>");
        }
        body.append("</soap:Body></soap:Envelope>");
        send(ex, status, "text/xml; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void themes(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        File themes = new File(root(), "moviemaker/themes");
        if ("GET".equals(ex.getRequestMethod()) && path.equals("/moviemaker/themes/list")) {
            String type = queryParam(ex.getRequestURI().getRawQuery(), "type");
            if (type == null) {
                send(ex, 400, "text/plain", "missing type\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            StringBuilder out = new StringBuilder();
            for (String name : sortedNames(themes, true, "")) {
                if (name.startsWith(type + "_")) {
                    out.append(name).append('\n');
                }
            }
            send(ex, 200, "text/plain; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = path.substring("/moviemaker/themes/".length());
        File folder = name.endsWith(".zip") && !name.contains("/")
                ? new File(themes, name.substring(0, name.length() - 4)) : null;
        if ("GET".equals(ex.getRequestMethod()) && folder != null && folder.isDirectory()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                for (String entry : sortedNames(folder, false, "")) {
                    zip.putNextEntry(new ZipEntry(entry));
                    zip.write(Files.readAllBytes(new File(folder, entry).toPath()));
                    zip.closeEntry();
                }
            }
            send(ex, 200, "application/zip", bytes.toByteArray());
            return;
        }
        file(ex);
    }

    private static void file(HttpExchange ex) throws IOException {
        if (!"GET".equals(ex.getRequestMethod())) {
            send(ex, 405, "text/plain", "method not allowed\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String path = ex.getRequestURI().getPath();
        File root = root().getCanonicalFile();
        File f = new File(root, path).getCanonicalFile();
        if (!f.toPath().startsWith(root.toPath()) || !f.isFile()) {
            send(ex, 404, "text/plain", ("not found: " + path + "\n").getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, contentType(f.getName()), Files.readAllBytes(f.toPath()));
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".png")) {
            return "image/png";
        } else if (lower.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (lower.endsWith(".txt")) {
            return "text/plain";
        }
        return "application/octet-stream";
    }

    /** Sorted names of the folders (dirs=true) or files (dirs=false) in dir ending with suffix. */
    private static List<String> sortedNames(File dir, boolean dirs, String suffix) {
        List<String> names = new ArrayList<>();
        File[] children = dir.listFiles();
        for (File child : children == null ? new File[0] : children) {
            if ((dirs ? child.isDirectory() : child.isFile()) && child.getName().endsWith(suffix)) {
                names.add(child.getName());
            }
        }
        Collections.sort(names);
        return names;
    }

    private static String queryParam(String rawQuery, String key) {
        if (rawQuery == null) {
            return null;
        }
        for (String pair : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals(key)) {
                return kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
            }
        }
        return null;
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
