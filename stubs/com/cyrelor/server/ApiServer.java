// Stands in for the app's REST API and content host: a small HTTP server on this machine's loopback that answers every call of com.cyrelor.base.net.ApiClient.
package com.cyrelor.server;

import com.cyrelor.server.content.WorkContent;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The app's API server replacement, on the JDK's HTTP server, bound to the loopback address. It
 * reads its catalogue, config and accounts from the data files beside it (data/*.json: on the
 * class path, else under stubs/com/cyrelor/server/data from the working directory or one of its
 * parents) and computes each answer from them and the request. Accounts, sessions, purchases and
 * notification tokens live in memory, fresh on each start.
 *
 * <pre>
 * GET  /config?platform=android        AppConfig for the platform
 * GET  /geo                            Geo: the country of this client
 * POST /notifications/token            form: language, shelf, timezone, token
 * POST /user/signin                    SigninParams  -> User (401 wrong password, 404 unknown e-mail)
 * POST /user/signup                    SignupParams  -> User (400 + ErrorResponse)
 * POST /user/reset-password            ResetPasswordParams (404 + ErrorResponse for an unknown e-mail)
 * GET  /user/me                        User of the session (401 without one)
 * GET  /user/subscriptions             UserSubscription list of the session (empty without one)
 * GET  /user/purchases                 {"series": [...], "works": [...]} of the session
 * GET  /collections|categories|bundles|series|videos|works/{id}
 * GET  /works/{id}/script              302, Location: the work's script under /content/works/{id}/
 * GET  /content/works/{id}/{file}      the work's script files, packed as the app decrypts them
 * GET  /search?q=                      Collection of the matching items
 * GET  /images/{rrggbb}/{W}x{H}.png    solid-colour cover and preview images
 * </pre>
 */
public class ApiServer {

    private static final String DATA_DIR = "com/cyrelor/server/data/";

    private static final Map<String, String> TYPES_BY_PATH = new HashMap<>();

    static {
        TYPES_BY_PATH.put("collections", "collection");
        TYPES_BY_PATH.put("categories", "category");
        TYPES_BY_PATH.put("bundles", "bundle");
        TYPES_BY_PATH.put("series", "series");
        TYPES_BY_PATH.put("videos", "video");
        TYPES_BY_PATH.put("works", "work");
    }

    private final Gson gson = new Gson();
    private final CoverImages images = new CoverImages();

    private HttpServer server;
    private JsonObject config;
    private Catalogue catalogue;
    private Accounts accounts;

    /**
     * Starts the server on port 8080, or on the port given as the first argument.
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ApiServer server = new ApiServer();
        server.start(port);
        System.out.println("API server replacement listening on http://127.0.0.1:" + server.getPort() + "/");
    }

    /**
     * Loads the data files and starts listening on the loopback address; port 0 takes any free
     * port (see {@link #getPort()}).
     */
    public synchronized void start(int port) throws IOException {
        config = parse(readData("config.json")).getAsJsonObject();
        catalogue = new Catalogue(parse(readData("catalogue.json")).getAsJsonObject());
        accounts = new Accounts(parse(readData("users.json")).getAsJsonArray(),
                config.getAsJsonArray("developmentDomains"));

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "api-server");
                thread.setDaemon(true);
                return thread;
            }
        });
        server.setExecutor(executor);
        server.createContext("/", exchange -> handle(exchange));
        server.start();
    }

    /**
     * The port the server listens on.
     */
    public synchronized int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * How many push notification tokens the app has registered.
     */
    public int getNotificationTokenCount() {
        return accounts.notificationTokens().size();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            route(exchange);
        } catch (RuntimeException e) {
            sendError(exchange, 500, "Internal error: " + e);
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String[] segments = path.replaceAll("^/+|/+$", "").split("/+");
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String base = baseUrl(exchange);
        Accounts.Account account = accounts.session(exchange.getRequestHeaders().getFirst("Authorization"));
        String first = segments[0];

        if ("GET".equals(method) && segments.length == 1 && "config".equals(first)) {
            appConfig(exchange, query.get("platform"));
        } else if ("GET".equals(method) && segments.length == 1 && "geo".equals(first)) {
            send(exchange, 200, config.get("geo"));
        } else if ("POST".equals(method) && path.equals("/notifications/token")) {
            registerToken(exchange, account);
        } else if ("user".equals(first) && segments.length == 2) {
            user(exchange, method, segments[1], account, base);
        } else if ("GET".equals(method) && segments.length == 1 && "search".equals(first)) {
            send(exchange, 200, catalogue.search(query.get("q"), base, accounts.isDevelopment(account)));
        } else if ("GET".equals(method) && segments.length == 3 && "works".equals(first) && "script".equals(segments[2])) {
            script(exchange, segments[1], base);
        } else if ("GET".equals(method) && segments.length == 2 && TYPES_BY_PATH.containsKey(first)) {
            item(exchange, TYPES_BY_PATH.get(first), segments[1], account, base);
        } else if ("GET".equals(method) && segments.length == 3 && "images".equals(first)
                && segments[2].endsWith(".png")) {
            byte[] png = images.png(segments[1], segments[2].substring(0, segments[2].length() - 4));
            if (png == null) {
                sendError(exchange, 404, "No such image: " + path);
            } else {
                sendBytes(exchange, 200, "image/png", png);
            }
        } else if ("GET".equals(method) && segments.length == 4 && "content".equals(first)
                && "works".equals(segments[1])) {
            byte[] file = WorkContent.get(segments[2], segments[3]);
            if (file == null) {
                sendError(exchange, 404, "Not found: " + path);
            } else {
                sendBytes(exchange, 200, segments[3].endsWith(".jpg") ? "image/jpeg" : "application/octet-stream", file);
            }
        } else {
            sendError(exchange, 404, "Not found: " + method + " " + path);
        }
    }

    private void appConfig(HttpExchange exchange, String platform) throws IOException {
        JsonObject versions = platform == null ? null : config.getAsJsonObject("platforms").getAsJsonObject(platform);
        if (versions == null) {
            sendError(exchange, 400, "Unknown platform: " + platform);
            return;
        }
        JsonObject appConfig = new JsonObject();
        appConfig.add("currentVersion", versions.get("currentVersion"));
        appConfig.add("requiredVersion", versions.get("requiredVersion"));
        appConfig.add("onboarding", config.get("onboarding"));
        appConfig.add("navigation", config.get("navigation"));
        if (config.has("experimentOverrides")) {
            appConfig.add("experimentOverrides", config.get("experimentOverrides"));
        }
        send(exchange, 200, appConfig);
    }

    private void registerToken(HttpExchange exchange, Accounts.Account account) throws IOException {
        Map<String, String> fields = form(new String(readBody(exchange), "UTF-8"));
        String token = fields.get("token");
        if (token == null || token.isEmpty()) {
            sendError(exchange, 400, "A token is required.");
            return;
        }
        accounts.registerToken(token, fields.get("language"), fields.get("shelf"), fields.get("timezone"), account);
        JsonObject answer = new JsonObject();
        answer.addProperty("token", token);
        answer.addProperty("registrations", accounts.notificationTokens().size());
        send(exchange, 200, answer);
    }

    private void user(HttpExchange exchange, String method, String action, Accounts.Account account, String base)
            throws IOException {
        if ("POST".equals(method) && "signin".equals(action)) {
            JsonObject params = jsonBody(exchange);
            Accounts.Account found = accounts.find(Catalogue.string(params, "email"));
            if (found == null) {
                sendError(exchange, 404, "No account with this e-mail.");
            } else if (!found.passwordHash.equalsIgnoreCase(String.valueOf(Catalogue.string(params, "password")))) {
                sendError(exchange, 401, "Wrong password.");
            } else {
                send(exchange, 200, accounts.user(found, accounts.openSession(found)));
            }
        } else if ("POST".equals(method) && "signup".equals(action)) {
            JsonObject params = jsonBody(exchange);
            String email = Catalogue.string(params, "email");
            String password = Catalogue.string(params, "password");
            String name = Catalogue.string(params, "name");
            if (name == null || name.trim().isEmpty()) {
                sendError(exchange, 400, "A name is required.");
            } else if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                sendError(exchange, 400, "A valid e-mail is required.");
            } else if (password == null || password.isEmpty()) {
                sendError(exchange, 400, "A password is required.");
            } else {
                Accounts.Account created = accounts.signUp(email, password, name.trim());
                if (created == null) {
                    sendError(exchange, 400, "An account with this e-mail already exists.");
                } else {
                    send(exchange, 200, accounts.user(created, accounts.openSession(created)));
                }
            }
        } else if ("POST".equals(method) && "reset-password".equals(action)) {
            String email = Catalogue.string(jsonBody(exchange), "email");
            if (accounts.find(email) == null) {
                sendError(exchange, 404, "No account with the e-mail " + email + ".");
            } else {
                send(exchange, 200, new JsonObject());
            }
        } else if ("GET".equals(method) && "me".equals(action)) {
            if (account == null) {
                sendError(exchange, 401, "Not signed in.");
            } else {
                String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                send(exchange, 200, accounts.user(account, authorization.substring("Bearer ".length()).trim()));
            }
        } else if ("GET".equals(method) && "subscriptions".equals(action)) {
            send(exchange, 200, accounts.subscriptions(account, catalogue));
        } else if ("GET".equals(method) && "purchases".equals(action)) {
            if (account == null) {
                sendError(exchange, 401, "Not signed in.");
            } else {
                send(exchange, 200, catalogue.purchases(accounts.purchases(account), base));
            }
        } else {
            sendError(exchange, 404, "Not found: " + method + " /user/" + action);
        }
    }

    private void item(HttpExchange exchange, String type, String id, Accounts.Account account, String base)
            throws IOException {
        JsonObject item = catalogue.find(id, type);
        if (item == null) {
            sendError(exchange, 404, "No " + type + " " + id + ".");
        } else if (Catalogue.isDevelopment(item) && !accounts.isDevelopment(account)) {
            sendError(exchange, 403, "The " + type + " " + id + " is shown to development accounts only.");
        } else {
            send(exchange, 200, catalogue.render(item, base, true));
        }
    }

    /**
     * Points the app at the work's script with a 302; a work closed to the client's country has
     * none.
     */
    private void script(HttpExchange exchange, String id, String base) throws IOException {
        JsonObject work = catalogue.find(id, "work");
        String country = Catalogue.string(config.getAsJsonObject("geo"), "country");
        if (work == null) {
            sendError(exchange, 404, "No work " + id + ".");
        } else if (Catalogue.isRestricted(work, country)) {
            sendError(exchange, 403, "The work " + id + " is not available in " + country + ".");
        } else {
            exchange.getResponseHeaders().set("Location", base + "/content/works/" + id + "/index.json");
            exchange.sendResponseHeaders(302, -1);
        }
    }

    // HTTP helpers

    /**
     * The server's address as the client reached it, for the URLs in the answers.
     */
    private String baseUrl(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null || host.isEmpty()) {
            host = "127.0.0.1:" + server.getAddress().getPort();
        }
        return "http://" + host;
    }

    private JsonObject jsonBody(HttpExchange exchange) throws IOException {
        JsonElement body = parse(readBody(exchange));
        return body != null && body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
    }

    private void send(HttpExchange exchange, int status, JsonElement body) throws IOException {
        sendBytes(exchange, status, "application/json; charset=UTF-8", gson.toJson(body).getBytes("UTF-8"));
    }

    /**
     * An error status with the ErrorResponse body the app reads.
     */
    private void sendError(HttpExchange exchange, int status, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("errorMessage", message);
        send(exchange, status, error);
    }

    private static void sendBytes(HttpExchange exchange, int status, String contentType, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        return readAll(exchange.getRequestBody());
    }

    /**
     * Decodes a query string or a form body into its fields.
     */
    private static Map<String, String> form(String encoded) throws UnsupportedEncodingException {
        Map<String, String> fields = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int equals = pair.indexOf('=');
                String name = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                fields.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return fields;
    }

    // data files

    /**
     * Parses JSON leniently, so the data files may start with a comment.
     */
    private static JsonElement parse(byte[] json) throws IOException {
        if (json.length == 0) {
            return null;
        }
        return new JsonParser().parse(new InputStreamReader(new ByteArrayInputStream(json), "UTF-8"));
    }

    /**
     * A data file from the class path, else from stubs/ under the working directory or one of
     * its parents.
     */
    static byte[] readData(String name) throws IOException {
        InputStream resource = ApiServer.class.getClassLoader().getResourceAsStream(DATA_DIR + name);
        if (resource != null) {
            return readAll(resource);
        }
        for (File dir = new File(System.getProperty("user.dir")).getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
            File file = new File(dir, "stubs/" + DATA_DIR + name);
            if (file.isFile()) {
                return readAll(new FileInputStream(file));
            }
        }
        throw new IOException("data file not found: " + DATA_DIR + name);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
