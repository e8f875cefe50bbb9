/*
 * Starts one loopback HTTP server at a time: start(File) stops the previous one, binds an
 * ephemeral port, serves on daemon threads and records the instance that current() and stop()
 * share under the class lock. Each request is logged, optionally delayed, then routed to api(),
 * which builds the body from functionJson, iloginJson or uploadSql unless answer() replaced it, or
 * to file(), where putFile and hideFile overrides win over files on disk. The data, overrides,
 * answers and log are guarded by the instance lock; reload() rereads the tables, drops overrides
 * and answers, and checkSizes rejects upload or ivideo sizes that differ from the files served.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the app's server, written for this app's tests and start.
 *
 * <p>A small HTTP server on 127.0.0.1 that runs inside the JVM of the tests or the start. {@link #start()}
 * also points the JDK's {@code http.proxyHost}/{@code http.proxyPort} at it, so the fixed host names the app
 * builds its URLs on reach it unchanged: {@code api.cloudhost.example} (the {@code /app/index_json.php}
 * API) and {@code files.example} (pictures, catalogue pages, videos under {@code /UserFiles/}).
 * Requests through a proxy carry the whole URL, so the server dispatches on host, path and query.
 *
 * <p>Every answer is computed from the data set read from {@code stubs/data/server-data.txt}: blocks of
 * {@code [table]} followed by {@code column = value} lines, one block per row. Tables named like the app's
 * database tables are what {@code action=upload_sql} turns into INSERT statements; {@code [app]} holds the
 * {@code action=function} answer and {@code [account]} the accounts {@code action=ilogin} accepts. Files
 * are served from {@code stubs/data/files/} by their URL path.
 */
public final class ApiServer {

    public static final String API_HOST = "api.cloudhost.example";
    public static final String FILE_HOST = "files.example";
    public static final String API_PATH = "/app/index_json.php";

    /** The tables upload_sql fills, in the order their INSERT statements are written. */
    static final List<String> SQL_TABLES = Arrays.asList("i_company", "ifigure", "NotificationHistory",
            "ickind", "icatalog", "upload", "upload_hotspot", "ivkind", "ivideo");
    private static final List<String> OTHER_TABLES = Arrays.asList("app", "account");

    private static ApiServer current;

    private final File dataDir;
    private final Map<String, List<Map<String, String>>> tables = new LinkedHashMap<>();
    /** Served instead of the file under files/; a null value hides the file (404). */
    private final Map<String, byte[]> fileOverrides = new HashMap<>();
    private final Map<String, String> answers = new HashMap<>();
    private final List<String> requests = new ArrayList<>();
    private volatile long delayMillis;
    private HttpServer http;
    private ExecutorService pool;

    private ApiServer(File dataDir) {
        this.dataDir = dataDir;
        reload();
    }

    // ---------------------------------------------------------------- start and stop

    /** Starts a server on the data set under stubs/data (property {@code stubs.data} overrides the folder). */
    public static ApiServer start() {
        return start(findDataDir());
    }

    /** Stops a running server, starts a new one on a free port and points the HTTP proxy settings at it. */
    public static synchronized ApiServer start(File dataDir) {
        if (current != null) {
            current.stop();
        }
        ApiServer server = new ApiServer(dataDir);
        try {
            server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        AtomicInteger threads = new AtomicInteger();
        server.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "ApiServer-" + threads.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        server.http.setExecutor(server.pool);
        server.http.createContext("/", server::handle);
        server.http.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        current = server;
        return server;
    }

    /** The running server, or null. */
    public static synchronized ApiServer current() {
        return current;
    }

    /** Stops the server and clears the proxy settings that point at it. */
    public void stop() {
        synchronized (ApiServer.class) {
            if (http == null) {
                return;
            }
            String port = String.valueOf(port());
            http.stop(0);
            pool.shutdownNow();
            http = null;
            if (port.equals(System.getProperty("http.proxyPort"))) {
                System.clearProperty("http.proxyHost");
                System.clearProperty("http.proxyPort");
            }
            if (current == this) {
                current = null;
            }
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    private static File findDataDir() {
        String configured = System.getProperty("stubs.data");
        if (configured != null) {
            return new File(configured);
        }
        for (File dir = new File(System.getProperty("user.dir")).getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
            File candidate = new File(dir, "stubs/data");
            if (new File(candidate, "server-data.txt").isFile()) {
                return candidate;
            }
        }
        throw new IllegalStateException("stubs/data/server-data.txt not found above " + System.getProperty("user.dir"));
    }

    // ---------------------------------------------------------------- the data set and its setters

    /** Reads the data file again and drops every change made through the setters. */
    public synchronized void reload() {
        tables.clear();
        fileOverrides.clear();
        answers.clear();
        for (String t : SQL_TABLES) {
            tables.put(t, new ArrayList<>());
        }
        for (String t : OTHER_TABLES) {
            tables.put(t, new ArrayList<>());
        }
        File file = new File(dataDir, "server-data.txt");
        List<String> lines;
        try {
            lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Map<String, String> row = null;
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n).trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                row = new LinkedHashMap<>();
                table(line.substring(1, line.length() - 1)).add(row);
                continue;
            }
            int eq = line.indexOf('=');
            if (row == null || eq < 0) {
                throw new IllegalStateException(file + ":" + (n + 1) + ": expected [table] or column = value");
            }
            row.put(column(line.substring(0, eq).trim()), line.substring(eq + 1).trim());
        }
        checkSizes();
    }

    /** The byte sizes in the data must be those of the files served. */
    private void checkSizes() {
        for (Map<String, String> r : tables.get("upload")) {
            checkSize("/UserFiles/upload/" + r.get("tab_id") + "/" + r.get("upload_pic"), r.get("upload_pic_size"));
        }
        for (Map<String, String> r : tables.get("ivideo")) {
            if (r.getOrDefault("ivideo_cid", "").isEmpty()) {
                String tail = "/" + r.get("ivideo_lang") + "/" + r.get("ivideo_short") + "_" + r.get("ivideo_defkb") + ".mp4";
                // the first folder is the app's company_name, which the data does not hold
                File[] companies = new File(dataDir, "files/UserFiles/mp4").listFiles(File::isDirectory);
                boolean found = false;
                for (File c : companies == null ? new File[0] : companies) {
                    if (new File(c, tail).isFile()) {
                        checkSize("/UserFiles/mp4/" + c.getName() + tail, r.get("ivideo_size"));
                        found = true;
                    }
                }
                if (!found) {
                    throw new IllegalStateException("no mp4 file for video " + r.get("ivideo_id"));
                }
            }
        }
    }

    private void checkSize(String path, String size) {
        byte[] content = file(path);
        if (content == null || !String.valueOf(content.length).equals(size)) {
            throw new IllegalStateException("size " + size + " in the data does not match the file " + path
                    + (content == null ? " (missing)" : " (" + content.length + " bytes)"));
        }
    }

    private List<Map<String, String>> table(String name) {
        List<Map<String, String>> rows = tables.get(name);
        if (rows == null) {
            throw new IllegalArgumentException("unknown table " + name + "; known: " + tables.keySet());
        }
        return rows;
    }

    private static String column(String name) {
        if (!name.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            throw new IllegalArgumentException("not a column name: " + name);
        }
        return name;
    }

    /** Sets the feature string of action=function (e.g. "push,login,guest", "guest", ""). */
    public synchronized void setAppFun(String features) {
        for (Map<String, String> r : table("app")) {
            r.put("com_appfun", features);
        }
    }

    /** Every answer waits this long first (0 = none); for the app's timeouts. */
    public void setDelayMillis(long millis) {
        delayMillis = millis;
    }

    /** A copy of the rows of a table ("ivideo", "upload", "app", "account", ...). */
    public synchronized List<Map<String, String>> rows(String table) {
        List<Map<String, String>> copy = new ArrayList<>();
        for (Map<String, String> r : table(table)) {
            copy.add(new LinkedHashMap<>(r));
        }
        return copy;
    }

    /** Removes the rows whose column has this value; returns how many. */
    public synchronized int removeRows(String table, String column, String value) {
        List<Map<String, String>> rows = table(table);
        int before = rows.size();
        rows.removeIf(r -> value.equals(r.get(column)));
        return before - rows.size();
    }

    public synchronized void clearTable(String table) {
        table(table).clear();
    }

    /** Sets one column in the rows whose key column has this value; returns how many rows changed. */
    public synchronized int setValue(String table, String keyColumn, String keyValue, String column, String value) {
        int n = 0;
        for (Map<String, String> r : table(table)) {
            if (keyValue.equals(r.get(keyColumn))) {
                r.put(column(column), value);
                n++;
            }
        }
        return n;
    }

    /** Appends a row (columns in the map's order). */
    public synchronized void addRow(String table, Map<String, String> row) {
        Map<String, String> copy = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : row.entrySet()) {
            copy.put(column(e.getKey()), e.getValue());
        }
        table(table).add(copy);
    }

    /** Serves these bytes at the URL path (e.g. "/UserFiles/ifigure/banner1.png") instead of the file. */
    public synchronized void putFile(String path, byte[] content) {
        fileOverrides.put(path, content.clone());
    }

    /** Answers action=name of index_json.php with this body from now on (null: 404) instead of the data's. */
    public synchronized void answer(String action, String body) {
        answers.put(action, body);
    }

    /** Answers 404 for the URL path from now on. */
    public synchronized void hideFile(String path) {
        fileOverrides.put(path, null);
    }

    /** The requests received so far, as host + path + "?" + query, oldest first. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized void clearRequests() {
        requests.clear();
    }

    // ---------------------------------------------------------------- answers

    /** The body of action=function: the [app] row of the company, or null when there is none. */
    public synchronized String functionJson(String comId) {
        for (Map<String, String> r : table("app")) {
            if (comId.equals(r.get("com_id"))) {
                StringBuilder sb = new StringBuilder("{\"com_appfun\":").append(json(r.getOrDefault("com_appfun", "")));
                if (r.get("com_app_updtime") != null) {
                    sb.append(",\"com_app_updtime\":").append(json(r.get("com_app_updtime")));
                }
                return sb.append('}').toString();
            }
        }
        return null;
    }

    /** The body of action=ilogin: status "ok" when an account of the company matches, "fail" otherwise. */
    public synchronized String iloginJson(String comId, String account, String password) {
        boolean ok = false;
        for (Map<String, String> r : table("account")) {
            ok |= comId.equals(r.get("com_id")) && r.get("ilogin_acc").equals(account)
                    && r.get("ilogin_pwd").equals(password);
        }
        return "{\"ilogin_status\":" + json(ok ? "ok" : "fail") + "}";
    }

    /**
     * The text of upload_sql: one "INSERT INTO table (columns) VALUES ('...');" per row of the company,
     * table by table in {@link #SQL_TABLES} order and rows in data order (the upload rows thus in page
     * order). Every value is a quoted text with its single quotes doubled. The app splits this text on
     * "INSERT INTO", so no value may contain those words.
     */
    public synchronized String uploadSql(String comId) {
        boolean known = false;
        for (Map<String, String> r : table("i_company")) {
            known |= comId.equals(r.get("com_id"));
        }
        Set<String> catalogs = new HashSet<>();
        for (Map<String, String> r : table("icatalog")) {
            if (comId.equals(r.get("com_id"))) {
                catalogs.add(r.get("icatalog_id"));
            }
        }
        StringBuilder sql = new StringBuilder();
        for (String t : SQL_TABLES) {
            for (Map<String, String> r : table(t)) {
                boolean mine = r.containsKey("com_id") ? comId.equals(r.get("com_id"))
                        : t.equals("upload") ? catalogs.contains(r.get("tab_id")) : known;
                if (!mine) {
                    continue;
                }
                List<String> values = new ArrayList<>();
                for (String v : r.values()) {
                    if (v.contains("INSERT INTO")) {
                        throw new IllegalStateException("a value of " + t + " contains INSERT INTO: " + v);
                    }
                    values.add("'" + v.replace("'", "''") + "'");
                }
                sql.append("INSERT INTO ").append(t).append(" (").append(String.join(",", r.keySet()))
                        .append(") VALUES (").append(String.join(",", values)).append(");");
            }
        }
        return sql.toString();
    }

    /** The content served at a URL path of files.example, or null (404). */
    public synchronized byte[] file(String path) {
        if (fileOverrides.containsKey(path)) {
            byte[] content = fileOverrides.get(path);
            return content == null ? null : content.clone();
        }
        if (!path.startsWith("/") || Arrays.asList(path.split("/")).contains("..")) {
            return null;
        }
        File f = new File(dataDir, "files" + path);
        try {
            return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
        } catch (IOException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) {
        try {
            URI uri = exchange.getRequestURI();
            String host = uri.getHost();
            if (host == null) {
                String header = exchange.getRequestHeaders().getFirst("Host");
                host = header == null ? "" : header.replaceAll(":\\d+$", "");
            }
            String path = uri.getPath() == null ? "" : uri.getPath();
            synchronized (this) {
                requests.add(host + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
            }
            if (delayMillis > 0) {
                Thread.sleep(delayMillis);
            }
            if (!exchange.getRequestMethod().equals("GET")) {
                send(exchange, 405, "text/plain", "GET only");
            } else if (host.equals(API_HOST) && path.equals(API_PATH)) {
                api(exchange, query(uri.getRawQuery()));
            } else if (host.equals(FILE_HOST) && file(path) != null) {
                send(exchange, 200, contentType(path), file(path));
            } else {
                send(exchange, 404, "text/plain", "not found: " + host + path);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            // the client went away (e.g. after its own timeout)
        } catch (RuntimeException e) {
            try {
                send(exchange, 500, "text/plain", e.toString());
            } catch (IOException ignored) {
                // nothing more to do
            }
        } finally {
            exchange.close();
        }
    }

    private void api(HttpExchange exchange, Map<String, String> q) throws IOException {
        String action = q.getOrDefault("action", "");
        String comId = q.getOrDefault("com_id", "");
        String body;
        switch (action) {
            case "function":
                body = functionJson(comId);
                break;
            case "ilogin":
                body = iloginJson(comId, q.getOrDefault("ilogin_acc", ""), q.getOrDefault("ilogin_pwd", ""));
                break;
            case "upload_sql":
                body = "[{\"upload_sql\":" + json(uploadSql(comId)) + "}]";
                break;
            default:
                body = null;
        }
        synchronized (this) {
            body = answers.containsKey(action) ? answers.get(action) : body;
        }
        if (body == null) {
            send(exchange, 404, "text/plain", "no answer for action=" + action + " com_id=" + comId);
        } else {
            send(exchange, 200, "application/json; charset=utf-8", body);
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> q = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static String contentType(String path) {
        if (path.endsWith(".png")) {
            return "image/png";
        }
        if (path.endsWith(".jpg") || path.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        return path.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        send(exchange, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** A JSON string literal; everything outside printable ASCII is written as a \\u escape. */
    static String json(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c > 0x7e) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }
}
