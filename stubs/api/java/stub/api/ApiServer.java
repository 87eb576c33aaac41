package stub.api;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the maker's API server, which cannot be had. It serves its own data files
 * (payload.json, geofences.json, modules/, assets/ under the data directory) and computes each
 * answer from the request: devices are registered per euid and keep their roles and unread count,
 * module packages are zipped from their folder on the fly, payments are decided from the card
 * fields (never charged), and location and region reports are kept for runs and tests to read.
 * Its paths, under /api/: GET payload, GET devices/{euid}, POST devices/{euid}/roles and
 * devices/{euid}/logout, GET modules/{id}/package, GET assets/{name}, POST commerce/transactions,
 * GET geofences, POST regions/events, POST and GET locations.
 */
public class ApiServer {

    public static final int DEFAULT_PORT = 8765;
    private static final String UNKNOWN_ROLE = "Unknown";

    private final int port;
    private final File dataDir;
    private final Gson gson = new Gson();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, List<Map<String, Object>>> locations = new HashMap<>();
    private final Map<String, List<Map<String, Object>>> regionEvents = new HashMap<>();
    private final List<Map<String, Object>> transactions = new ArrayList<>();
    private Boolean sandbox;
    private HttpServer server;
    private ExecutorService executor;

    /** Per-euid device state. */
    private static final class Device {
        final List<String> roles = new ArrayList<>(List.of(UNKNOWN_ROLE));
        int unreadNotificationCount;
    }

    /** An answer other than 200 JSON, thrown from a handler. */
    private static final class ApiException extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;

        ApiException(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public ApiServer(int port, File dataDir) {
        this.port = port;
        this.dataDir = dataDir;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File data = new File(args.length > 1 ? args[1] : "stubs/api/data");
        ApiServer server = new ApiServer(port, data);
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("API stand-in serving " + data + " on http://localhost:" + port + "/api/");
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    // ---- state read back by tests and runs ----

    public synchronized List<Map<String, Object>> getLocations(String euid) {
        return new ArrayList<>(locations.getOrDefault(euid, List.of()));
    }

    public synchronized List<Map<String, Object>> getRegionEvents(String euid) {
        return new ArrayList<>(regionEvents.getOrDefault(euid, List.of()));
    }

    public synchronized List<Map<String, Object>> getTransactions() {
        return new ArrayList<>(transactions);
    }

    /** What the payload reports as "sandbox" unless the request asks sandbox=false. */
    public synchronized void setSandbox(boolean sandbox) {
        this.sandbox = sandbox;
    }

    public synchronized void setUnreadCount(String euid, int count) {
        try {
            device(euid).unreadNotificationCount = count;
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    public synchronized List<String> getDeviceRoles(String euid) {
        Device device = devices.get(euid);
        return device == null ? List.of() : new ArrayList<>(device.roles);
    }

    // ---- dispatch ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (!path.startsWith("/api/")) {
                throw new ApiException(404, "Not found: " + path);
            }
            String[] segments = path.substring(5).replaceAll("/+$", "").split("/");
            String method = ex.getRequestMethod();
            Map<String, String> query = query(ex);
            checkPartnerClient(ex);
            synchronized (this) {
                route(ex, method, segments, query);
            }
        } catch (ApiException e) {
            JsonObject error = new JsonObject();
            error.addProperty("error", e.getMessage());
            sendJson(ex, e.status, error);
        } catch (RuntimeException | IOException e) {
            JsonObject error = new JsonObject();
            error.addProperty("error", "Server error: " + e);
            sendJson(ex, 500, error);
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String method, String[] segments, Map<String, String> query)
            throws IOException, ApiException {
        String first = segments[0];
        if (segments.length == 1 && first.equals("payload") && method.equals("GET")) {
            sendJson(ex, 200, payload(query.get("euid"), query.get("sandbox")));
        } else if (segments.length == 2 && first.equals("devices") && method.equals("GET")) {
            sendJson(ex, 200, deviceJson(segments[1]));
        } else if (segments.length == 3 && first.equals("devices") && segments[2].equals("roles") && method.equals("POST")) {
            JsonObject body = body(ex);
            List<String> roles = device(segments[1]).roles;
            for (String role : strings(body.get("remove"))) {
                roles.remove(role);
            }
            for (String role : strings(body.get("add"))) {
                if (!roles.contains(role)) {
                    roles.add(role);
                }
            }
            if (roles.isEmpty()) {
                roles.add(UNKNOWN_ROLE);
            }
            sendJson(ex, 200, deviceJson(segments[1]));
        } else if (segments.length == 3 && first.equals("devices") && segments[2].equals("logout") && method.equals("POST")) {
            List<String> roles = device(segments[1]).roles;
            roles.clear();
            roles.add(UNKNOWN_ROLE);
            sendJson(ex, 200, deviceJson(segments[1]));
        } else if (segments.length == 3 && first.equals("modules") && segments[2].equals("package") && method.equals("GET")) {
            File dir = new File(dataDir, "modules/" + segments[1]);
            if (!segments[1].matches("\\d+") || !dir.isDirectory()) {
                throw new ApiException(404, "No package for module " + segments[1]);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                addToZip(zip, dir, "");
            }
            send(ex, 200, "application/zip", bytes.toByteArray());
        } else if (segments.length == 2 && first.equals("assets") && method.equals("GET")) {
            sendAsset(ex, segments[1]);
        } else if (segments.length == 2 && first.equals("commerce") && segments[1].equals("transactions") && method.equals("POST")) {
            Map<String, Object> record = new LinkedHashMap<>();
            JsonObject result = Payments.decide(body(ex), record);
            transactions.add(record);
            sendJson(ex, 200, result);
        } else if (segments.length == 1 && first.equals("geofences") && method.equals("GET")) {
            JsonArray result = new JsonArray();
            boolean activeOnly = "true".equals(query.get("active"));
            for (JsonElement fence : readJson("geofences.json").getAsJsonArray()) {
                JsonElement active = fence.getAsJsonObject().get("active");
                if (!activeOnly || active == null || active.getAsBoolean()) {
                    result.add(fence);
                }
            }
            sendJson(ex, 200, result);
        } else if (segments.length == 2 && first.equals("regions") && segments[1].equals("events") && method.equals("POST")) {
            JsonObject body = body(ex);
            String euid = required(body, "euid");
            String transition = required(body, "transition");
            if (!transition.equals("ENTER") && !transition.equals("EXIT")) {
                throw new ApiException(400, "transition must be ENTER or EXIT");
            }
            Map<String, Object> event = new LinkedHashMap<>();
            event.put("euid", euid);
            event.put("geofenceId", required(body, "geofenceId"));
            event.put("transition", transition);
            event.put("receivedAt", System.currentTimeMillis());
            regionEvents.computeIfAbsent(euid, k -> new ArrayList<>()).add(event);
            send(ex, 204, null, null);
        } else if (segments.length == 1 && first.equals("locations") && method.equals("POST")) {
            JsonObject body = body(ex);
            String euid = required(body, "euid");
            double lat = number(body, "latitude");
            double lng = number(body, "longitude");
            if (Math.abs(lat) > 90 || Math.abs(lng) > 180) {
                throw new ApiException(400, "latitude/longitude out of range");
            }
            Map<String, Object> location = new LinkedHashMap<>();
            location.put("euid", euid);
            location.put("latitude", lat);
            location.put("longitude", lng);
            location.put("accuracy", body.has("accuracy") ? number(body, "accuracy") : 0.0);
            location.put("time", body.has("time") ? (long) number(body, "time") : 0L);
            locations.computeIfAbsent(euid, k -> new ArrayList<>()).add(location);
            send(ex, 204, null, null);
        } else if (segments.length == 1 && first.equals("locations") && method.equals("GET")) {
            sendJson(ex, 200, gson.toJsonTree(getLocations(query.get("euid"))));
        } else {
            throw new ApiException(404, "No endpoint " + method + " /api/" + String.join("/", segments));
        }
    }

    // ---- payload and devices ----

    private JsonObject payload(String euid, String sandboxParam) throws IOException {
        JsonObject payload = readJson("payload.json").getAsJsonObject();
        if (euid == null || euid.isEmpty()) {
            euid = UUID.randomUUID().toString();
        }
        payload.add("device", deviceJson(euid));
        boolean fileSandbox = payload.has("sandbox") && payload.get("sandbox").getAsBoolean();
        boolean isSandbox = sandbox != null ? sandbox : fileSandbox;
        payload.addProperty("sandbox", !"false".equals(sandboxParam) && isSandbox);
        return payload;
    }

    /** The device of this euid, registered (roles ["Unknown"], unread count from the data) if new. */
    private Device device(String euid) throws IOException {
        Device device = devices.get(euid);
        if (device == null) {
            device = new Device();
            JsonObject template = readJson("payload.json").getAsJsonObject().getAsJsonObject("device");
            if (template != null && template.has("unreadNotificationCount")) {
                device.unreadNotificationCount = template.get("unreadNotificationCount").getAsInt();
            }
            devices.put(euid, device);
        }
        return device;
    }

    private JsonObject deviceJson(String euid) throws IOException {
        Device device = device(euid);
        JsonObject json = new JsonObject();
        json.addProperty("essenzaUniqueId", euid);
        json.add("roles", gson.toJsonTree(device.roles));
        json.addProperty("unreadNotificationCount", device.unreadNotificationCount);
        return json;
    }

    /** 403 when the request names a partner client other than the data's. */
    private void checkPartnerClient(HttpExchange ex) throws IOException, ApiException {
        String header = ex.getRequestHeaders().getFirst("X-Partner-Client");
        if (header != null) {
            String id = readJson("payload.json").getAsJsonObject()
                    .getAsJsonObject("partnerClient").get("id").getAsString();
            if (!header.trim().equals(id)) {
                throw new ApiException(403, "Unknown partner client " + header);
            }
        }
    }

    // ---- files ----

    private void sendAsset(HttpExchange ex, String id) throws IOException, ApiException {
        JsonArray assets = readJson("payload.json").getAsJsonObject()
                .getAsJsonObject("partnerClient").getAsJsonArray("assets");
        for (JsonElement element : assets) {
            JsonObject asset = element.getAsJsonObject();
            if (asset.get("id").getAsString().equals(id)) {
                File file = inData("assets/" + asset.get("file").getAsString());
                if (!file.isFile()) {
                    break;
                }
                String name = file.getName();
                String type = name.endsWith(".png") ? "image/png"
                        : name.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream";
                send(ex, 200, type, Files.readAllBytes(file.toPath()));
                return;
            }
        }
        throw new ApiException(404, "No asset " + id);
    }

    private void addToZip(ZipOutputStream zip, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                zip.putNextEntry(new ZipEntry(prefix + file.getName() + "/"));
                zip.closeEntry();
                addToZip(zip, file, prefix + file.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(prefix + file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
    }

    /** A file under the data directory; a relative path that leaves it is refused. */
    private File inData(String relative) throws IOException {
        File file = new File(dataDir, relative).getCanonicalFile();
        if (!file.toPath().startsWith(dataDir.getCanonicalFile().toPath())) {
            throw new IOException("Path outside the data directory: " + relative);
        }
        return file;
    }

    private JsonElement readJson(String name) throws IOException {
        return JsonParser.parseString(Files.readString(inData(name).toPath(), StandardCharsets.UTF_8));
    }

    // ---- request and response helpers ----

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> result = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                result.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    private static JsonObject body(HttpExchange ex) throws IOException, ApiException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            JsonElement json = JsonParser.parseString(text);
            if (!json.isJsonObject()) {
                throw new ApiException(400, "Body must be a JSON object");
            }
            return json.getAsJsonObject();
        } catch (com.google.gson.JsonParseException e) {
            throw new ApiException(400, "Bad JSON: " + String.valueOf(e.getMessage()).split("\n")[0]);
        }
    }

    private static String required(JsonObject body, String field) throws ApiException {
        JsonElement value = body.get(field);
        if (value == null || value.isJsonNull() || !value.isJsonPrimitive() || value.getAsString().isEmpty()) {
            throw new ApiException(400, "Missing field " + field);
        }
        return value.getAsString();
    }

    private static double number(JsonObject body, String field) throws ApiException {
        JsonElement value = body.get(field);
        if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
            return value.getAsDouble();
        }
        throw new ApiException(400, "Field " + field + " must be a number");
    }

    private static List<String> strings(JsonElement array) throws ApiException {
        List<String> result = new ArrayList<>();
        if (array == null || array.isJsonNull()) {
            return result;
        }
        if (!array.isJsonArray()) {
            throw new ApiException(400, "Expected a list of roles");
        }
        for (JsonElement element : array.getAsJsonArray()) {
            result.add(element.getAsString());
        }
        return result;
    }

    private void sendJson(HttpExchange ex, int status, JsonElement json) throws IOException {
        send(ex, status, "application/json; charset=utf-8", gson.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        if (bytes == null) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
