/*
 * Stand-in server (host side, not part of the app): one small replacement for the app's two servers,
 * the Touchpoint content server and the FMS web service, on the JDK's built-in HTTP server. It listens
 * on localhost:8765 only and does the work from the data files in a content folder (stubs/content:
 * settings, users, library list, per library an index, its assets and a details page, terms of service,
 * terms of use and privacy policy pages, notifications). What the app sends is kept under a store folder in
 * the build output (target/stub-server: changed and new accounts, login links and mail, completions, forms,
 * feedback, telemetry, registrations, subscriptions).
 *
 * Paths: content calls under /mobldocs/<library>/<protocol>/<language>/<device class>/<density>/<call>
 * (any protocol, language, class and density), assets under /assets/<library>/[view/]<type>/<identifier>,
 * FMS calls under /notifications/<appId>/1/register, /telemetry/<appId>/1/submit,
 * /miscellaneous/feedback/<appId>/4/{submit,attachment/<session>/<type>/<id>,completed} and
 * /miscellaneous/1/killswitch; the content folder's pages under /<name>.html. A mailed sign-in link has the
 * app's link form, https://m.library-host.example/<library>/login/<token>.
 *
 * Start: java -cp <test classpath> stubs.server.StubServer [contentDir [storeDir]]
 * (defaults stubs/content and target/stub-server, kept across restarts); tests call StubServer.ensureStarted(), the
 * start command's driver StubServer.ensureStarted(true).
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

public class StubServer {

    public static final int PORT = 8765;

    private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().create();
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter LENIENT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[.SSS][XXX][XX][X]");
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Path content;
    private final Path store;
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    });
    private final JsonObject settings;
    /** Accounts by identifier: the users file, then the accounts changed or made here. */
    private final Map<String, JsonObject> accounts = new LinkedHashMap<>();
    /** Login link tokens not used yet, token to account identifier. */
    private final JsonObject tokens;

    public static void main(String[] args) throws IOException {
        Path content = Paths.get(args.length > 0 ? args[0] : "stubs/content");
        Path store = Paths.get(args.length > 1 ? args[1] : "target/stub-server");
        start(content, store);
        System.out.println("Stand-in server on http://localhost:" + PORT + "/ (content " + content.toAbsolutePath()
                + ", store " + store.toAbsolutePath() + ")");
    }

    /**
     * For tests: starts the server in this JVM once, from stubs/content, with an emptied store (system
     * property stub.store, default target/stub-server), so each run starts from the data files. The "started"
     * mark is a system property because Robolectric loads this class again in each of its sandboxes.
     */
    public static void ensureStarted() throws IOException {
        ensureStarted(false);
    }

    /**
     * As ensureStarted(); with keepStore set (the start command), the store is target/stub-server and keeps what it
     * holds from earlier starts.
     */
    public static synchronized void ensureStarted(boolean keepStore) throws IOException {
        if (System.getProperty("stub.server.started") == null) {
            String test = System.getProperty("stub.store", "target/stub-server");
            Path store = Paths.get(keepStore ? "target/stub-server" : test);
            if (!keepStore && Files.exists(store)) {
                try (Stream<Path> files = Files.walk(store)) {
                    for (Path p : files.sorted(Comparator.reverseOrder()).toArray(Path[]::new)) {
                        Files.delete(p);
                    }
                }
            }
            start(Paths.get("stubs/content"), store);
            System.setProperty("stub.server.started", "true");
        }
    }

    public static StubServer start(Path content, Path store) throws IOException {
        StubServer server = new StubServer(content, store);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    private StubServer(Path content, Path store) throws IOException {
        this.content = content;
        this.store = store;
        Files.createDirectories(store);
        settings = readJson(content.resolve("settings.json")).getAsJsonObject();
        for (JsonElement u : readJson(content.resolve("users.json")).getAsJsonObject().getAsJsonArray("users")) {
            accounts.put(str(u.getAsJsonObject(), "identifier"), u.getAsJsonObject());
        }
        Path changed = store.resolve("accounts.json");
        if (Files.exists(changed)) {
            for (Map.Entry<String, JsonElement> e : readJson(changed).getAsJsonObject().entrySet()) {
                accounts.put(e.getKey(), e.getValue().getAsJsonObject());
            }
        }
        Path tokenFile = store.resolve("login-tokens.json");
        tokens = Files.exists(tokenFile) ? readJson(tokenFile).getAsJsonObject() : new JsonObject();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        http.setExecutor(executor);
        http.createContext("/", this::handle);
    }

    /** One call: its path segments, query, body and the host the app used. */
    private static class Call {
        String host;
        String[] segments;
        Map<String, String> query = new HashMap<>();
        byte[] body;

        JsonObject json() {
            try {
                JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            } catch (RuntimeException e) {
                return new JsonObject();
            }
        }
    }

    /** A reply: status, content type and body; a null body sends none. */
    private static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Call call = new Call();
            call.host = exchange.getRequestHeaders().getFirst("Host");
            if (call.host == null) {
                call.host = "localhost:" + PORT;
            }
            String path = exchange.getRequestURI().getRawPath();
            call.segments = Arrays.stream(path.split("/")).filter(s -> !s.isEmpty())
                    .map(s -> URLDecoder.decode(s, StandardCharsets.UTF_8)).toArray(String[]::new);
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                    call.query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            call.body = readBody(exchange.getRequestBody());
            synchronized (this) {
                reply = route(call);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = fail(500, "internal-error", "The stand-in server failed: " + e);
        }
        if (reply.type != null) {
            exchange.getResponseHeaders().set("Content-Type", reply.type);
        }
        if (reply.body == null) {
            exchange.sendResponseHeaders(reply.status, -1);
        } else {
            exchange.sendResponseHeaders(reply.status, reply.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
        exchange.close();
    }

    /** Bodies marked gzip may be plain: only a body that starts with the gzip magic is unpacked. */
    private static byte[] readBody(InputStream in) throws IOException {
        byte[] body = in.readAllBytes();
        if (body.length > 2 && (body[0] & 0xff) == 0x1f && (body[1] & 0xff) == 0x8b) {
            try (InputStream gz = new GZIPInputStream(new ByteArrayInputStream(body))) {
                return gz.readAllBytes();
            }
        }
        return body;
    }

    private Reply route(Call call) throws IOException {
        String[] s = call.segments;
        if (Arrays.asList(s).contains("..")) {
            return fail(404, "not-found", "No such path.");
        }
        String appId = str(settings, "app-id");
        if (s.length >= 7 && s[0].equals("mobldocs")) {
            return content(call, s[1], String.join("/", Arrays.copyOfRange(s, 6, s.length)));
        }
        if (s.length >= 4 && s[0].equals("assets")) {
            return asset(s[1], s[s.length - 1]);
        }
        if (s.length == 4 && s[0].equals("notifications") && s[1].equals(appId) && s[2].equals("1") && s[3].equals("register")) {
            return register(call);
        }
        if (s.length == 4 && s[0].equals("telemetry") && s[1].equals(appId) && s[3].equals("submit")) {
            return telemetry(call);
        }
        if (s.length >= 5 && s[0].equals("miscellaneous") && s[1].equals("feedback") && s[2].equals(appId) && s[3].equals("4")) {
            return feedback(call, Arrays.copyOfRange(s, 4, s.length));
        }
        if (s.length == 3 && s[0].equals("miscellaneous") && s[1].equals("1") && s[2].equals("killswitch")) {
            return killSwitch(call);
        }
        if (s.length == 1 && s[0].endsWith(".html")) {
            return file(content.resolve(s[0]));
        }
        return fail(404, "not-found", "No such path.");
    }

    // ---------------------------------------------------------------- content server

    private Reply content(Call call, String library, String name) throws IOException {
        Path lib = content.resolve("libraries").resolve(library);
        if (!Files.isDirectory(lib)) {
            return fail(404, "unknown-library", "No library " + library + " on this server.");
        }
        JsonObject body = call.json();
        switch (name) {
            case "tos-version":
                return text(200, "text/plain; charset=utf-8", digest(content.resolve("tos.html")).substring(0, 12));
            case "tos":
                return file(content.resolve("tos.html"));
            case "library-details":
                return file(lib.resolve("details.html"));
            case "authenticate":
                return authenticate(body);
            case "request-login-link":
                return loginLink(call, library, body);
            case "create-account":
                return createAccount(call, library, body);
            case "request-invite":
                return requestInvite(body);
            case "reset-password":
                return resetPassword(body);
            case "activatecode":
                // An access code check: no code passes it.
                return fail(403, "invalid-code", "This access code is not valid.");
            case "location-cities":
                return locationCities(lib);
            default:
                break;
        }
        JsonObject user = accounts.get(userId(body));
        if (user == null) {
            return fail(401, "unknown-user", "Sign in first: this account is not known here.");
        }
        switch (name) {
            case "update-information":
                return updateInformation(user, body);
            case "index-identifier":
                return indexIdentifier(user, library, lib);
            case "index":
                return index(call, user, library, lib);
            case "authids":
                return ok("response", obj("authids", arrayOr(user, "authids")));
            case "likes":
                return likes(user, library);
            case "document-completion":
                return documentCompletion(user, body);
            case "document-completions":
                return documentCompletions(user, body);
            case "submit-form":
                return submitForm(user, library, body);
            case "notifications/subscribe":
                return subscribe(user, library, body);
            case "libraries":
                return libraries(call, user);
            case "remove-library":
                return removeLibrary(user, body);
            case "set-preferred-location":
                return setPreferredLocation(user, library, lib, body);
            default:
                return fail(404, "not-found", "No call " + name + " on this server.");
        }
    }

    /** The user's identifier: the envelope's environment, or the flat body's own member. */
    private static String userId(JsonObject body) {
        JsonObject env = body.has("environment") && body.get("environment").isJsonObject() ? body.getAsJsonObject("environment") : body;
        return str(env, "identifier");
    }

    private static JsonObject request(JsonObject body) {
        return body.has("request") && body.get("request").isJsonObject() ? body.getAsJsonObject("request") : new JsonObject();
    }

    private Reply authenticate(JsonObject body) throws IOException {
        JsonObject req = request(body);
        JsonObject user;
        switch (str(req, "method")) {
            case "anonymous":
                String device = str(body.has("environment") ? body.getAsJsonObject("environment") : body, "deviceid");
                if (device.isEmpty()) {
                    return fail(400, "bad-request", "An anonymous sign-in needs the device id.");
                }
                user = accounts.get("anon-" + device);
                if (user == null) {
                    user = new JsonObject();
                    user.addProperty("identifier", "anon-" + device);
                    user.addProperty("email", "");
                    user.addProperty("firstname", "");
                    user.addProperty("lastname", "");
                    user.addProperty("anonymous", true);
                    saveAccount(user);
                }
                break;
            case "password":
                user = accountWithEmail(str(req, "email"));
                if (user == null || !user.has("password") || !str(user, "password").equals(str(req, "password"))) {
                    return fail(401, "authentication-failed", "The email address or password is not correct.");
                }
                break;
            case "token":
                String token = str(req, "token");
                user = tokens.has(token) ? accounts.get(tokens.get(token).getAsString()) : null;
                if (user == null) {
                    return fail(401, "invalid-token", "This sign-in link is not valid or was already used.");
                }
                tokens.remove(token);
                writeJson(store.resolve("login-tokens.json"), tokens);
                break;
            default:
                return fail(400, "bad-request", "This sign-in method is not supported.");
        }
        return userReply(user);
    }

    private Reply loginLink(Call call, String library, JsonObject body) throws IOException {
        String email = str(request(body), "email");
        JsonObject user = accountWithEmail(email);
        if (user == null) {
            String type = settings.has("unknown-email-error") ? str(settings, "unknown-email-error") : "create-account";
            return fail(404, type, type.equals("request-invite")
                    ? "No account uses " + email + ". This library is by invitation: would you like to request an invite?"
                    : "No account uses " + email + " yet.");
        }
        sendLoginLink(call, library, user);
        return ok("response", new JsonObject());
    }

    private void sendLoginLink(Call call, String library, JsonObject user) throws IOException {
        String token = randomHex(16);
        tokens.addProperty(token, str(user, "identifier"));
        writeJson(store.resolve("login-tokens.json"), tokens);
        mail(str(user, "email"), "Your sign-in link",
                "Open this link on your device to sign in:\nhttps://m.library-host.example/" + library + "/login/" + token + "\n");
    }

    private Reply createAccount(Call call, String library, JsonObject body) throws IOException {
        JsonObject req = request(body);
        String email = str(req, "email").trim();
        if (!email.matches(".+@.+\\..+")) {
            return fail(400, "bad-request", "Enter a valid email address.");
        }
        if (accountWithEmail(email) != null) {
            return fail(409, "account-exists", "An account already uses " + email + ". Ask for a sign-in link instead.");
        }
        JsonObject fields = req.has("fields") && req.get("fields").isJsonObject() ? req.getAsJsonObject("fields") : new JsonObject();
        JsonObject user = new JsonObject();
        user.addProperty("identifier", "u-" + randomHex(4));
        user.addProperty("email", email);
        user.addProperty("firstname", str(fields, "firstname"));
        user.addProperty("lastname", str(fields, "lastname"));
        user.add("fields", fields);
        user.add("authids", new JsonArray());
        saveAccount(user);
        sendLoginLink(call, library, user);
        return userReply(user);
    }

    private Reply requestInvite(JsonObject body) throws IOException {
        JsonObject req = request(body);
        String email = str(req, "email").trim();
        if (!email.matches(".+@.+\\..+")) {
            return fail(400, "bad-request", "Enter a valid email address.");
        }
        req.addProperty("received", ISO.format(Instant.now()));
        writeJson(store.resolve("invites").resolve(stamp() + ".json"), req);
        return ok("response", obj("email", new JsonPrimitive(email)));
    }

    private Reply resetPassword(JsonObject body) throws IOException {
        JsonObject user = accountWithEmail(str(body, "email"));
        if (user == null) {
            return fail(404, "unknown-email", "No account uses this email address.");
        }
        String password = randomHex(5);
        user.addProperty("password", password);
        saveAccount(user);
        mail(str(user, "email"), "Your new password", "Your password was reset. Sign in with: " + password + "\n");
        return ok(null, null);
    }

    private Reply updateInformation(JsonObject user, JsonObject body) throws IOException {
        if (!user.has("password") || !str(user, "password").equals(str(body, "oldPassword"))) {
            return fail(403, "wrong-password", "The current password is not correct.");
        }
        if (str(body, "newPassword").isEmpty()) {
            return fail(400, "bad-request", "The new password is empty.");
        }
        user.addProperty("password", str(body, "newPassword"));
        saveAccount(user);
        return ok(null, null);
    }

    private Reply indexIdentifier(JsonObject user, String library, Path lib) throws IOException {
        if (!hasLibrary(user, library)) {
            return fail(403, "no-access", "This library is not in your list.");
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("success", true);
        reply.addProperty("identifier", digest(lib.resolve("index.json")));
        return json(200, reply);
    }

    /** The index file as it is, with its identifier (a digest of the file) and its asset base URL. */
    private Reply index(Call call, JsonObject user, String library, Path lib) throws IOException {
        if (!hasLibrary(user, library)) {
            return fail(403, "no-access", "This library is not in your list.");
        }
        JsonObject index = readJson(lib.resolve("index.json")).getAsJsonObject();
        index.addProperty("success", true);
        index.addProperty("identifier", digest(lib.resolve("index.json")));
        if (!index.has("asset-base-url")) {
            index.addProperty("asset-base-url", "http://" + call.host + "/assets/" + library);
        }
        return json(200, index);
    }

    private Reply likes(JsonObject user, String library) {
        Map<String, Integer> counts = new TreeMap<>();
        for (JsonObject account : accounts.values()) {
            for (JsonElement doc : likesOf(account, library)) {
                counts.merge(doc.getAsString(), 1, Integer::sum);
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("success", true);
        reply.add("like-counts", new Gson().toJsonTree(counts));
        reply.add("user-likes", likesOf(user, library));
        return json(200, reply);
    }

    private static JsonArray likesOf(JsonObject account, String library) {
        JsonObject likes = account.has("likes") ? account.getAsJsonObject("likes") : new JsonObject();
        return likes.has(library) ? likes.getAsJsonArray(library) : new JsonArray();
    }

    /** Completions per user: document id to {complete, changed}. */
    private Path completionsFile(JsonObject user) {
        return store.resolve("completions").resolve(str(user, "identifier") + ".json");
    }

    private Reply documentCompletion(JsonObject user, JsonObject body) throws IOException {
        JsonObject req = request(body);
        Path file = completionsFile(user);
        JsonObject kept = Files.exists(file) ? readJson(file).getAsJsonObject() : new JsonObject();
        String now = Instant.now().toString();
        for (String key : new String[] {"complete", "incomplete"}) {
            for (JsonElement id : arrayOr(req, key)) {
                JsonObject entry = new JsonObject();
                entry.addProperty("complete", key.equals("complete"));
                entry.addProperty("changed", now);
                kept.add(id.getAsString(), entry);
            }
        }
        writeJson(file, kept);
        return ok(null, null);
    }

    /** 304 when nothing changed since lastCheck, else every document the user completed. */
    private Reply documentCompletions(JsonObject user, JsonObject body) throws IOException {
        Instant lastCheck = parseDate(str(request(body), "lastCheck"));
        Path file = completionsFile(user);
        JsonObject kept = Files.exists(file) ? readJson(file).getAsJsonObject() : new JsonObject();
        boolean changed = false;
        JsonArray complete = new JsonArray();
        for (Map.Entry<String, JsonElement> e : kept.entrySet()) {
            JsonObject entry = e.getValue().getAsJsonObject();
            changed |= Instant.parse(str(entry, "changed")).isAfter(lastCheck);
            if (entry.get("complete").getAsBoolean()) {
                complete.add(e.getKey());
            }
        }
        if (!changed) {
            return new Reply(304, null, null);
        }
        return ok("response", obj("documents", complete));
    }

    private Reply submitForm(JsonObject user, String library, JsonObject body) throws IOException {
        if (!body.has("form-data")) {
            return fail(400, "bad-request", "The form has no data.");
        }
        String reference = stamp();
        JsonObject kept = new JsonObject();
        kept.addProperty("reference", reference);
        kept.addProperty("library", library);
        kept.addProperty("user", str(user, "identifier"));
        kept.addProperty("deviceid", str(body, "deviceid"));
        kept.addProperty("received", ISO.format(Instant.now()));
        String data = body.get("form-data").getAsString();
        try {
            kept.add("form-data", JsonParser.parseString(data));
        } catch (RuntimeException notJson) {
            kept.addProperty("form-data", data);
        }
        writeJson(store.resolve("forms").resolve(reference + ".json"), kept);
        return ok("reference", new JsonPrimitive(reference));
    }

    private Reply subscribe(JsonObject user, String library, JsonObject body) throws IOException {
        Path file = store.resolve("subscriptions.json");
        JsonObject all = Files.exists(file) ? readJson(file).getAsJsonObject() : new JsonObject();
        JsonObject entry = new JsonObject();
        entry.addProperty("user", str(user, "identifier"));
        entry.addProperty("library", library);
        entry.add("categories", arrayOr(body, "categories"));
        all.add(str(body, "deviceid"), entry);
        writeJson(file, all);
        return ok(null, null);
    }

    /** The user's libraries (all for accounts without a list), with counts worked out from the accounts. */
    private Reply libraries(Call call, JsonObject user) throws IOException {
        JsonObject list = readJson(content.resolve("libraries.json")).getAsJsonObject();
        JsonObject all = list.getAsJsonObject("libraries");
        String rest = String.join("/", Arrays.copyOfRange(call.segments, 2, 6));
        JsonObject libraries = new JsonObject();
        JsonArray order = new JsonArray();
        for (JsonElement id : list.getAsJsonArray("sort-order")) {
            String library = id.getAsString();
            if (!all.has(library) || !hasLibrary(user, library)) {
                continue;
            }
            JsonObject item = all.getAsJsonObject(library).deepCopy();
            int subscribers = 0;
            int likes = 0;
            for (JsonObject account : accounts.values()) {
                subscribers += account.has("libraries") && contains(account.getAsJsonArray("libraries"), library) ? 1 : 0;
                likes += likesOf(account, library).size();
            }
            item.addProperty("subscriber-count", subscribers);
            item.addProperty("like-count", likes);
            Path index = content.resolve("libraries").resolve(library).resolve("index.json");
            item.addProperty("last-update", ISO.format(Files.getLastModifiedTime(index).toInstant()));
            item.addProperty("background-image", "http://" + call.host + "/assets/" + library + "/image/" + str(item, "background-image"));
            item.addProperty("details", "http://" + call.host + "/mobldocs/" + library + "/" + rest + "/library-details");
            libraries.add(library, item);
            order.add(library);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("success", true);
        reply.add("sort-order", order);
        reply.add("libraries", libraries);
        return json(200, reply);
    }

    private Reply removeLibrary(JsonObject user, JsonObject body) throws IOException {
        String library = str(body, "library");
        if (!hasLibrary(user, library)) {
            return fail(404, "not-found", "This library is not in your list.");
        }
        JsonArray kept = new JsonArray();
        if (user.has("libraries")) {
            kept = user.getAsJsonArray("libraries").deepCopy();
        } else {
            for (JsonElement id : readJson(content.resolve("libraries.json")).getAsJsonObject().getAsJsonArray("sort-order")) {
                kept.add(id);
            }
        }
        kept.remove(new JsonPrimitive(library));
        user.add("libraries", kept);
        saveAccount(user);
        return ok(null, null);
    }

    /** Territories and their cities, from the stores in the library's location data. */
    private Reply locationCities(Path lib) throws IOException {
        Path names = lib.resolve("territories.json");
        JsonObject territoryNames = Files.exists(names) ? readJson(names).getAsJsonObject() : new JsonObject();
        Map<String, TreeSet<String>> cities = new TreeMap<>();
        for (JsonElement store : stores(lib)) {
            JsonObject address = store.getAsJsonObject().getAsJsonObject("address");
            cities.computeIfAbsent(str(address, "territoryCode"), k -> new TreeSet<>()).add(str(address, "city"));
        }
        JsonObject locations = new JsonObject();
        for (Map.Entry<String, TreeSet<String>> e : cities.entrySet()) {
            JsonObject territory = new JsonObject();
            territory.add("cities", new Gson().toJsonTree(e.getValue()));
            territory.add("name", territoryNames.has(e.getKey()) ? territoryNames.get(e.getKey()) : obj("en", new JsonPrimitive(e.getKey())));
            locations.add(e.getKey(), territory);
        }
        return ok("locations", locations);
    }

    private Reply setPreferredLocation(JsonObject user, String library, Path lib, JsonObject body) throws IOException {
        String location = str(request(body), "location");
        boolean known = false;
        for (JsonElement store : stores(lib)) {
            known |= str(store.getAsJsonObject(), "identifier").equals(location);
        }
        if (!known) {
            return fail(404, "unknown-location", "No store " + location + " in this library.");
        }
        JsonObject preferred = user.has("preferred-locations") ? user.getAsJsonObject("preferred-locations") : new JsonObject();
        preferred.addProperty(library, location);
        user.add("preferred-locations", preferred);
        saveAccount(user);
        return ok(null, null);
    }

    /** The stores of the library's "location-data" asset, or none. */
    private JsonArray stores(Path lib) throws IOException {
        JsonObject index = readJson(lib.resolve("index.json")).getAsJsonObject();
        JsonObject misc = index.has("miscellaneous-assets") ? index.getAsJsonObject("miscellaneous-assets") : new JsonObject();
        if (!misc.has("location-data")) {
            return new JsonArray();
        }
        return readJson(lib.resolve("assets").resolve(str(misc, "location-data"))).getAsJsonArray();
    }

    private Reply asset(String library, String identifier) throws IOException {
        return file(content.resolve("libraries").resolve(library).resolve("assets").resolve(identifier));
    }

    // ---------------------------------------------------------------- FMS web service

    /** Keeps the device's registration and answers the notifications sent after its last check. */
    private Reply register(Call call) throws IOException {
        JsonObject body = call.json();
        JsonObject device = body.has("device") ? body.getAsJsonObject("device") : new JsonObject();
        if (str(device, "deviceid").isEmpty()) {
            return fail(400, "bad-request", "The registration has no device id.");
        }
        Path file = store.resolve("registrations.json");
        JsonObject all = Files.exists(file) ? readJson(file).getAsJsonObject() : new JsonObject();
        body.addProperty("registered", ISO.format(Instant.now()));
        all.add(str(device, "deviceid"), body);
        writeJson(file, all);
        Instant lastCheck = parseDate(str(body, "last_check"));
        List<JsonObject> newer = new ArrayList<>();
        for (JsonElement n : readJson(content.resolve("notifications.json")).getAsJsonObject().getAsJsonArray("notifications")) {
            if (parseDate(str(n.getAsJsonObject(), "sent_date")).isAfter(lastCheck)) {
                newer.add(n.getAsJsonObject());
            }
        }
        newer.sort((a, b) -> parseDate(str(a, "sent_date")).compareTo(parseDate(str(b, "sent_date"))));
        JsonObject reply = new JsonObject();
        reply.addProperty("success", 1);
        reply.add("notifications", new Gson().toJsonTree(newer));
        return json(200, reply);
    }

    private Reply telemetry(Call call) throws IOException {
        JsonObject body = call.json();
        if (!body.has("telemetryEntries")) {
            return fail(400, "bad-request", "The batch has no telemetry entries.");
        }
        String name = body.has("uploadIdentifier") ? str(body, "uploadIdentifier") : stamp();
        writeJson(store.resolve("telemetry").resolve(safe(name) + ".json"), body);
        JsonObject reply = new JsonObject();
        reply.addProperty("success", true);
        reply.addProperty("entries", body.getAsJsonArray("telemetryEntries").size());
        return json(200, reply);
    }

    /** A feedback session: submit, then attachments (raw bytes), then completed. */
    private Reply feedback(Call call, String[] s) throws IOException {
        if (s[0].equals("submit")) {
            JsonObject body = call.json();
            String session = str(request(body), "sessionIdentifier");
            if (session.isEmpty()) {
                return fail(400, "bad-request", "The feedback has no session.");
            }
            writeJson(store.resolve("feedback").resolve(safe(session)).resolve("submit.json"), body);
            return ok(null, null);
        }
        String session = s[0].equals("attachment") && s.length == 4 ? s[1] : s[0].equals("completed") ? str(request(call.json()), "sessionIdentifier") : null;
        if (session == null) {
            return fail(404, "not-found", "No such path.");
        }
        Path dir = store.resolve("feedback").resolve(safe(session));
        if (!Files.exists(dir.resolve("submit.json"))) {
            return fail(404, "unknown-session", "No feedback was submitted in this session.");
        }
        if (s[0].equals("attachment")) {
            Path file = dir.resolve("attachments").resolve(safe(s[2]) + "-" + safe(s[3]));
            Files.createDirectories(file.getParent());
            Files.write(file, call.body);
        } else {
            writeJson(dir.resolve("completed.json"), call.json());
        }
        return ok(null, null);
    }

    /**
     * The kill switch answers the response in the settings file (ok unless set otherwise), or for tests the JSON
     * in system property stub.killswitch.
     */
    private Reply killSwitch(Call call) {
        if (!call.query.containsKey("key") || !call.query.containsKey("version")) {
            return fail(400, "bad-request", "The kill switch needs a key and a version.");
        }
        String test = System.getProperty("stub.killswitch");
        JsonElement answer = test != null ? JsonParser.parseString(test)
                : settings.has("killswitch") ? settings.get("killswitch") : obj("action", new JsonPrimitive("ok"));
        return json(200, answer);
    }

    // ---------------------------------------------------------------- helpers

    private JsonObject accountWithEmail(String email) {
        for (JsonObject account : accounts.values()) {
            if (!str(account, "email").isEmpty() && str(account, "email").equalsIgnoreCase(email.trim())) {
                return account;
            }
        }
        return null;
    }

    private static boolean hasLibrary(JsonObject user, String library) {
        return !user.has("libraries") || contains(user.getAsJsonArray("libraries"), library);
    }

    private static boolean contains(JsonArray array, String value) {
        for (JsonElement e : array) {
            if (e.getAsString().equals(value)) {
                return true;
            }
        }
        return false;
    }

    /** Keeps a new or changed account in the store, over the users file's version. */
    private void saveAccount(JsonObject user) throws IOException {
        accounts.put(str(user, "identifier"), user);
        Path file = store.resolve("accounts.json");
        JsonObject changed = Files.exists(file) ? readJson(file).getAsJsonObject() : new JsonObject();
        changed.add(str(user, "identifier"), user);
        writeJson(file, changed);
    }

    private void mail(String to, String subject, String text) throws IOException {
        Path file = store.resolve("outbox").resolve(stamp() + "-" + safe(to) + ".txt");
        Files.createDirectories(file.getParent());
        Files.write(file, ("To: " + to + "\nSubject: " + subject + "\n\n" + text).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply userReply(JsonObject user) {
        JsonObject response = new JsonObject();
        for (String key : new String[] {"identifier", "email", "firstname", "lastname"}) {
            response.addProperty(key, str(user, key));
        }
        return ok("response", response);
    }

    private static Reply ok(String key, JsonElement value) {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", true);
        if (key != null) {
            reply.add(key, value);
        }
        return json(200, reply);
    }

    private static Reply fail(int status, String type, String description) {
        JsonObject error = new JsonObject();
        error.addProperty("type", type);
        error.addProperty("description", description);
        error.addProperty("details", description);
        JsonObject reply = new JsonObject();
        reply.addProperty("success", false);
        reply.add("error", error);
        return json(status, reply);
    }

    private static Reply json(int status, JsonElement body) {
        return text(status, "application/json; charset=utf-8", body.toString());
    }

    private static Reply text(int status, String type, String body) {
        return new Reply(status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply file(Path file) throws IOException {
        if (!Files.isRegularFile(file)) {
            return fail(404, "not-found", "No such file.");
        }
        String name = file.getFileName().toString();
        String ext = name.substring(name.lastIndexOf('.') + 1);
        Map<String, String> types = Map.of("pdf", "application/pdf", "png", "image/png", "mp4", "video/mp4", "m4a", "audio/mp4",
                "json", "application/json", "html", "text/html; charset=utf-8", "txt", "text/plain; charset=utf-8", "zip", "application/zip");
        return new Reply(200, types.getOrDefault(ext, "application/octet-stream"), Files.readAllBytes(file));
    }

    private static JsonObject obj(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    private static JsonArray arrayOr(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e instanceof JsonNull || !e.isJsonPrimitive() ? "" : e.getAsString();
    }

    /** A date as the app sends it; an empty or unreadable one counts as the distant past. */
    private static Instant parseDate(String text) {
        try {
            return OffsetDateTime.parse(text, LENIENT).toInstant();
        } catch (RuntimeException e) {
            return Instant.EPOCH.minus(365L * 3000, ChronoUnit.DAYS);
        }
    }

    private static JsonElement readJson(Path file) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    private static void writeJson(Path file, JsonElement value) throws IOException {
        Files.createDirectories(file.getParent());
        Files.write(file, PRETTY.toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    private static String digest(Path file) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(file))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder hex = new StringBuilder();
        for (byte x : b) {
            hex.append(String.format("%02x", x));
        }
        return hex.toString();
    }

    /** A name for a stored thing: the time and a random part. */
    private static String stamp() {
        return DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneOffset.UTC).format(Instant.now()) + "-" + randomHex(2);
    }

    private static String safe(String name) {
        return name.replaceAll("[^A-Za-z0-9._@-]", "_");
    }
}
