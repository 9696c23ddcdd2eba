/*
 * Stand-in for the school's web services: a small HTTPS server on this machine (port 8443, as the
 * app's URL_* strings say), on the JDK's com.sun.net.httpserver. Each service is the first path
 * segment of its URL and does its work from the JSON files in stubs/server/data and from what the
 * app has sent it. It starts alone with main() and in-process for the tests and the start.
 */
package school.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class SchoolServer {
    public static final int PORT = 8443;
    private static final File HOME = new File(System.getProperty("school.server.home", "stubs/server"));

    /** One service: what it answers to a request. */
    public interface Service {
        Reply handle(Request request) throws Exception;
    }

    private final Map<String, Service> services = new HashMap<String, Service>();
    private final List<Object> parts = new ArrayList<Object>();
    private final HttpsServer server;
    /** token -> account id of each login. */
    public final Map<String, String> sessions = new HashMap<String, String>();
    /** The accounts (id -> account) from accounts.json. */
    public final Map<String, JSONObject> accounts = new LinkedHashMap<String, JSONObject>();
    /** Every request, as "METHOD /path", in order. */
    public final List<String> requests = new ArrayList<String>();
    /** The private key of the key pair that the server presents (passwords come encrypted with its public key). */
    public final PrivateKey key;

    /** Starts the server on PORT, presenting the key pair of the given year (2025 or 2026). */
    public static SchoolServer start(String keyYear) throws Exception {
        return new SchoolServer(keyYear);
    }

    public static void main(String[] args) throws Exception {
        String year = args.length > 0 ? args[0] : "2026";
        start(year);
        System.out.println("School server stand-in on https://localhost:" + PORT + "/ with the " + year + " key");
    }

    private SchoolServer(String keyYear) throws Exception {
        JSONArray list = data("accounts").getJSONArray("items");
        for (int i = 0; i < list.length(); i++) {
            accounts.put(list.getJSONObject(i).getString("id"), list.getJSONObject(i));
        }
        // The pictures by name, from data/images (the gallery asks for name&w=..&h=..: the size is not kept).
        on("image", request -> {
            byte[] picture = request.path.size() == 1 ? file("images/" + request.path.get(0).split("&")[0]) : null;
            return picture == null ? Reply.status(404, "no picture") : Reply.bytes("image/png", picture);
        });
        parts.add(new StartServices(this));
        parts.add(new AccountServices(this));
        parts.add(new NewsServices(this));
        parts.add(new PlacesServices(this));
        parts.add(new CityServices(this));
        parts.add(new MyPuServices(this));
        parts.add(new LibraryServices(this));

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(HOME, "keys/server_" + keyYear + ".p12"))) {
            keys.load(in, "changeit".toCharArray());
        }
        key = (PrivateKey) keys.getKey(keys.aliases().nextElement(), "changeit".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::exchange);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The part of the server that keeps one area's services and their state. */
    public <T> T part(Class<T> type) {
        for (Object part : parts) {
            if (type.isInstance(part)) {
                return type.cast(part);
            }
        }
        throw new IllegalArgumentException(type.getName());
    }

    /** Registers the service that answers at https://localhost:8443/name/... */
    public void on(String name, Service service) {
        services.put(name, service);
    }

    /** The data file stubs/server/data/name.json, read anew. */
    public static JSONObject data(String name) throws IOException {
        try {
            return new JSONObject(new String(Files.readAllBytes(new File(HOME, "data/" + name + ".json").toPath()),
                    StandardCharsets.UTF_8));
        } catch (org.json.JSONException e) {
            throw new IOException(name + ".json: " + e.getMessage());
        }
    }

    /** A file under stubs/server/data, as bytes, or null when there is none. */
    public static byte[] file(String path) throws IOException {
        File file = new File(HOME, "data/" + path);
        return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }

    /** Starts a session for the account and gives its token. */
    public synchronized String login(String accountId) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, accountId);
        return token;
    }

    /** The account of the request's putoken header, or null when it has no session. */
    public synchronized JSONObject account(Request request) {
        String id = sessions.get(request.header("putoken"));
        return id == null ? null : accounts.get(id);
    }

    private void exchange(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request(exchange);
            synchronized (this) {
                requests.add(request.method + " " + exchange.getRequestURI().getPath());
            }
            Service service = services.get(request.service);
            reply = service == null ? Reply.status(404, "no service " + request.service) : service.handle(request);
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.status(500, e.toString());
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    /** A request: its method, the path segments after the service's name, its query and form values. */
    public static class Request {
        public final String method;
        public final String service;
        public final List<String> path = new ArrayList<String>();
        public final Map<String, String> params = new HashMap<String, String>();
        private final HttpExchange exchange;

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            List<String> segments = new ArrayList<String>(Arrays.asList(exchange.getRequestURI().getRawPath().split("/")));
            segments.removeIf(String::isEmpty);
            service = segments.isEmpty() ? "" : decode(segments.remove(0));
            for (String segment : segments) {
                path.add(decode(segment));
            }
            parse(exchange.getRequestURI().getRawQuery());
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(body);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parse(body.toString(StandardCharsets.UTF_8));
            }
        }

        public String header(String name) {
            String value = exchange.getRequestHeaders().getFirst(name);
            return value == null ? "" : value;
        }

        public String param(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }

        private void parse(String query) {
            if (query == null || query.isEmpty()) {
                return;
            }
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }

        private static String decode(String text) {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        }
    }

    /** A reply: a status, a content type and a body. */
    public static class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        /** {"result": result, "items": items}, the form that the app reads. */
        public static Reply json(Object result, Object items) throws org.json.JSONException {
            JSONObject reply = new JSONObject();
            reply.put("result", result);
            reply.put("items", items);
            return json(reply);
        }

        public static Reply json(JSONObject reply) {
            return new Reply(200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        }

        public static Reply bytes(String contentType, byte[] body) {
            return new Reply(200, contentType, body);
        }

        public static Reply status(int status, String message) {
            return new Reply(status, "text/plain; charset=utf-8", message.getBytes(StandardCharsets.UTF_8));
        }
    }
}
