/*
 * Serves Drive requests from an in-memory map of entries. start() binds the server and routes
 * every request to handle, which checks the bearer header, applies any method override and parses
 * the query, then dispatches under the instance lock to listing, creating, reading or the two
 * upload steps. An update runs in two calls: a PATCH stores a Session with the new metadata and
 * returns its URL in Location, and PUTs to that URL feed chunk until the declared total arrives.
 * Tests seed entries with put and read them with entries; start must run before rootUrl or stop.
 */
package drive;

/*
 * Stands in for the Google Drive v3 server (https://www.googleapis.com/drive/v3/ and its upload/ path) for the calls
 * this app makes through the Drive client library: files.list with the q filters the app sends, files.create, files.get
 * (metadata and alt=media) and files.update with the resumable upload protocol. It keeps the files in memory, listens on
 * 127.0.0.1 only with an ephemeral port, and answers 401 to a request without a bearer token. The app's Drive client
 * reaches it when the system property "fieldmate.drive.root" holds rootUrl().
 */

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public final class LocalDriveServer {
    /**
     * The mime type Drive gives folders; the server itself treats such entries like files, and
     * tests may pass it to put or match it in q.
     */
    public static final String FOLDER = "application/vnd.google-apps.folder";

    /** One file or folder. */
    public static final class Entry {
        public final String id;
        public String name;
        public String mimeType;
        /**
         * A mutable list because create appends the parents after the Entry is built.
         */
        public final List<String> parents;
        /**
         * Empty until put or a completed upload replaces it, so alt=media on a newly created entry
         * sends no body.
         */
        public byte[] content = new byte[0];

        Entry(String id, String name, String mimeType, List<String> parents) {
            this.id = id;
            this.name = name;
            this.mimeType = mimeType;
            this.parents = parents;
        }
    }

    /** A resumable upload in progress: the metadata sent first, then the bytes. */
    private static final class Session {
        /**
         * Id of an existing entry; uploads here only overwrite, they never create.
         */
        final String fileId;
        final JsonObject metadata;
        /**
         * Grows with each PUT until its size reaches the declared total.
         */
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        Session(String fileId, JsonObject metadata) {
            this.fileId = fileId;
            this.metadata = metadata;
        }
    }

    /**
     * Linked so that entries() and files.list both return entries in creation order.
     */
    private final Map<String, Entry> files = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    /**
     * One counter feeds file ids and upload ids, so no id repeats: put gives "f1", an upload PATCH
     * then gets "2", and the next create gets "f3".
     */
    private int nextId = 1;
    private HttpServer server;

    public synchronized void start() throws IOException {
        // Port 0 lets the system pick a free port, which rootUrl reads back; backlog 0 means the
        // system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A single context at "/" sends every path to handle, which does its own routing.
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        // Delay 0 stops without waiting for exchanges still running.
        server.stop(0);
    }

    /** The root URL to give the Drive client, with its trailing slash. */
    public String rootUrl() {
        // Reads the bound port, so it only works after start(); handle also builds each upload's
        // Location URL from it.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Adds a file or folder as if made earlier in Drive; returns its id. */
    public synchronized String put(String name, String parentId, String mimeType, byte[] content) {
        Entry entry = new Entry("f" + nextId++, name, mimeType,
                new ArrayList<>(Collections.singletonList(parentId)));
        // The array is stored as given, so later changes to it show through alt=media.
        entry.content = content;
        files.put(entry.id, entry);
        return entry.id;
    }

    /** Every file and folder, in the order they were made. */
    public synchronized List<Entry> entries() {
        // A new list, but the Entry objects in it are the live ones that later requests still
        // change.
        return new ArrayList<>(files.values());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            // Only the "Bearer " prefix is checked; any token value passes.
            if (auth == null || !auth.startsWith("Bearer ")) {
                error(ex, 401, "Login Required");
                return;
            }
            String method = ex.getRequestMethod();
            String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            // Clients that cannot send PATCH directly send POST with this header, so when present
            // it replaces the method; the upload PATCH branch relies on this.
            if (override != null) method = override;
            String path = ex.getRequestURI().getPath();
            // The raw query is decoded once, in query(); a key given twice keeps its last value.
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            // files, sessions and nextId are read and written only under this lock, the same one
            // put, entries and start take, so test threads and server threads see one state.
            synchronized (this) {
                if (path.equals("/drive/v3/files") && method.equals("GET")) {
                    list(ex, query.get("q"));
                } else if (path.equals("/drive/v3/files") && method.equals("POST") && !query.containsKey("uploadType")) {
                    JsonObject body = json(ex);
                    Entry entry = new Entry("f" + nextId++,
                            body.has("name") ? body.get("name").getAsString() : "Untitled",
                            body.has("mimeType") ? body.get("mimeType").getAsString() : "application/octet-stream",
                            new ArrayList<>());
                    // Body parents are kept in order; with none, the entry sits under the literal
                    // id "root", which "'root' in parents" then matches.
                    if (body.has("parents")) {
                        for (JsonElement parent : body.getAsJsonArray("parents")) entry.parents.add(parent.getAsString());
                    } else {
                        entry.parents.add("root");
                    }
                    files.put(entry.id, entry);
                    send(ex, 200, describe(entry));
                } else if (path.startsWith("/drive/v3/files/") && method.equals("GET")) {
                    // The whole rest of the path is the id, so a trailing slash or extra segment
                    // gives 404.
                    Entry entry = files.get(path.substring("/drive/v3/files/".length()));
                    if (entry == null) {
                        error(ex, 404, "File not found");
                    } else if ("media".equals(query.get("alt"))) {
                        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                        // Length -1 tells HttpServer there is no body, since 0 would mean chunked
                        // streaming of unknown length.
                        ex.sendResponseHeaders(200, entry.content.length == 0 ? -1 : entry.content.length);
                        try (OutputStream out = ex.getResponseBody()) {
                            out.write(entry.content);
                        }
                    } else {
                        send(ex, 200, describe(entry));
                    }
                } else if (path.startsWith("/upload/drive/v3/files/") && method.equals("PATCH")
                        && "resumable".equals(query.get("uploadType")) && !query.containsKey("upload_id")) {
                    String id = path.substring("/upload/drive/v3/files/".length());
                    if (!files.containsKey(id)) {
                        error(ex, 404, "File not found");
                        return;
                    }
                    // Taken from the shared counter, so an upload id never equals the number in
                    // any file id.
                    String session = String.valueOf(nextId++);
                    sessions.put(session, new Session(id, json(ex)));
                    ex.getResponseHeaders().set("Location",
                            rootUrl() + "upload/drive/v3/files/" + id + "?uploadType=resumable&upload_id=" + session);
                    // The client reads only the Location header; an exchange that writes no body
                    // must be closed to finish.
                    ex.sendResponseHeaders(200, -1);
                    ex.close();
                } else if (path.startsWith("/upload/drive/v3/files/") && method.equals("PUT")
                        && sessions.containsKey(query.get("upload_id"))) {
                    chunk(ex, query.get("upload_id"));
                } else {
                    error(ex, 400, "Unsupported request: " + method + " " + path);
                }
            }
        } catch (RuntimeException e) {
            // Malformed JSON, a bad Content-Range total or an unquotable clause throw runtime
            // exceptions and end up as a 400 with the message; IOExceptions go to HttpServer
            // instead.
            error(ex, 400, String.valueOf(e.getMessage()));
        }
    }

    /** files.list: the clauses of q joined by "and", in the forms the app sends. */
    private void list(HttpExchange ex, String q) throws IOException {
        JsonArray found = new JsonArray();
        for (Entry entry : files.values()) {
            boolean match = true;
            // A null or empty q yields one empty clause, so every entry matches; otherwise all
            // clauses must hold, e.g. "'f1' in parents and trashed=false" keeps f1's children.
            for (String clause : (q == null ? "" : q).split(" and ")) {
                String c = clause.trim();
                // Skipped, since no entry here is ever trashed.
                if (c.isEmpty() || c.equals("trashed=false")) {
                    continue;
                } else if (c.endsWith(" in parents")) {
                    // "'f1' in parents" becomes parents.contains("f1").
                    match &= entry.parents.contains(unquote(c.substring(0, c.length() - " in parents".length())));
                } else if (c.startsWith("mimeType!=")) {
                    match &= !entry.mimeType.equals(unquote(c.substring("mimeType!=".length())));
                } else if (c.startsWith("mimeType=")) {
                    match &= entry.mimeType.equals(unquote(c.substring("mimeType=".length())));
                } else {
                    // One unknown clause answers 400 and ends the whole listing, even after
                    // earlier matches.
                    error(ex, 400, "Invalid Value: " + c);
                    return;
                }
            }
            if (match) found.add(describe(entry));
        }
        // Every match goes in one response with no nextPageToken, so the listing has a single
        // page.
        JsonObject result = new JsonObject();
        result.addProperty("kind", "drive#fileList");
        result.addProperty("incompleteSearch", false);
        result.add("files", found);
        send(ex, 200, result);
    }

    /** One PUT of a resumable upload: "Content-Range: bytes a-b/total" (or "bytes *&#47;total"). */
    private void chunk(HttpExchange ex, String id) throws IOException {
        Session session = sessions.get(id);
        byte[] data = read(ex);
        String range = ex.getRequestHeaders().getFirst("Content-Range");
        // The total is the text after "/": "bytes 0-262143/600000" gives "600000"; with no
        // Content-Range the body is taken as the whole upload.
        String total = range == null ? String.valueOf(data.length) : range.substring(range.indexOf('/') + 1);
        // Chunks are appended in arrival order; the start offset in Content-Range is not compared.
        session.bytes.write(data);
        // Until the bytes reach the total, or while it is "*", answer 308 with the inclusive range
        // held so far, e.g. "bytes=0-262143" after 262144 bytes.
        if (total.equals("*") || session.bytes.size() < Long.parseLong(total)) {
            ex.getResponseHeaders().set("Range", "bytes=0-" + (session.bytes.size() - 1));
            ex.sendResponseHeaders(308, -1);
            ex.close();
            return;
        }
        // Complete: only metadata fields the PATCH carried overwrite the entry, so an update
        // without a name keeps the old one, while the content is replaced whole.
        sessions.remove(id);
        Entry entry = files.get(session.fileId);
        if (session.metadata.has("name")) entry.name = session.metadata.get("name").getAsString();
        if (session.metadata.has("mimeType")) entry.mimeType = session.metadata.get("mimeType").getAsString();
        entry.content = session.bytes.toByteArray();
        send(ex, 200, describe(entry));
    }

    /**
     * Only kind, id, name and mimeType are sent, whatever fields the request asked for.
     */
    private static JsonObject describe(Entry entry) {
        JsonObject o = new JsonObject();
        o.addProperty("kind", "drive#file");
        o.addProperty("id", entry.id);
        o.addProperty("name", entry.name);
        o.addProperty("mimeType", entry.mimeType);
        return o;
    }

    /**
     * Drops the first and last characters as quotes and turns \' into ', e.g. "'it\'s'" gives
     * "it's"; fewer than two characters throws, which handle answers with 400.
     */
    private static String unquote(String s) {
        s = s.trim();
        return s.substring(1, s.length() - 1).replace("\\'", "'");
    }

    /**
     * Null gives an empty map; a pair without "=" maps to ""; URL decoding also turns "+" into a
     * space, e.g. "upload_id=5&uploadType=resumable" gives two entries.
     */
    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static byte[] read(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        // A body marked gzip is decompressed first; any other encoding is read as it is.
        if ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
        return in.readAllBytes();
    }

    private static JsonObject json(HttpExchange ex) throws IOException {
        String text = new String(read(ex), StandardCharsets.UTF_8);
        // An empty body counts as {} so a create or PATCH without metadata still works; JSON that
        // is not an object throws into the 400 path.
        return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    private static void send(HttpExchange ex, int code, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        // The exact length is sent up front, and closing the body stream ends the exchange.
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Uses the Drive error shape {"error":{"code","message"}}, with the same code as the HTTP
     * status.
     */
    private static void error(HttpExchange ex, int code, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", error);
        send(ex, code, body);
    }
}
