/*
 * A small stand-in for the company's backend, which can't be had. It serves the same HTTP
 * contract the app uses (see the README), written only from the app's calls;
 * all state is kept in memory, starting from the company data in /standin/company.json.
 *
 * This file holds the plumbing: a minimal HTTP/1.1 server on a loopback socket (hand-rolled
 * rather than com.sun.net.httpserver, so error replies can carry the message as the reason
 * phrase, which the app shows), routing, Basic authentication and JSON helpers. The handlers
 * are in AccountApi, SocialApi, FeedApi, GroupEventApi and EssApi; the state is in Data.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInServer {

    public static final int DEFAULT_PORT = 8731;
    public static final String DEFAULT_KEY = "esa-standin-key";

    private static StandInServer running;

    /** The whole in-memory state. Lock it ({@code synchronized (server.data)}) to change it. */
    public final Data data;
    public final int port;
    private final String authKey;
    /** Print one line per request to standard output (main turns it on). */
    public volatile boolean log;

    private final List<Route> routes = new ArrayList<>();
    private final ServerSocket socket;
    private final ExecutorService pool;
    private final Thread acceptor;

    /** Writes answers: ISO dates as the app's ISO readers expect, no HTML escaping. */
    static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").disableHtmlEscaping().create();

    // ------------------------------------------------------------------ life cycle

    /**
     * Starts the server once per JVM on 127.0.0.1:port and returns it; later calls return the
     * running one (whatever they ask). Throws if the port is taken by another process.
     */
    public static synchronized StandInServer start(int port, String authKey) {
        if (running == null) running = new StandInServer(port, authKey);
        return running;
    }

    private StandInServer(int port, String authKey) {
        this.authKey = authKey;
        this.data = Data.load();
        socket = bind(port);
        this.port = socket.getLocalPort();
        data.baseUrl = baseUrl();
        open("GET", "images/{file}", r -> {   // uploaded pictures; 0.jpg is the default one
            String f = r.param("file");
            byte[] jpeg = null;
            if (f.toLowerCase(Locale.ROOT).endsWith(".jpg")) {
                try { jpeg = data.images.get(parseLong(f.substring(0, f.length() - 4))); } catch (NumberFormatException ignore) { }
            }
            if (jpeg == null) throw new ApiError(404, "Not Found");
            return new Resp(200, "OK", "image/jpeg", jpeg);
        });
        AccountApi.register(this);
        SocialApi.register(this);
        FeedApi.register(this);
        GroupEventApi.register(this);
        EssApi.register(this);
        pool = Executors.newFixedThreadPool(6, r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        });
        acceptor = new Thread(this::acceptLoop, ACCEPTOR + this.port);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private static final String ACCEPTOR = "standin-accept-";

    /**
     * Binds 127.0.0.1:port. If this JVM already serves the port from another class loader
     * (Robolectric loads test classes, and so this one, per sandbox), that server is stopped
     * first: its accept thread ends when interrupted. Any other holder of the port is an error.
     */
    private static ServerSocket bind(int port) {
        for (int attempt = 0; ; attempt++) {
            ServerSocket s = null;
            try {
                s = new ServerSocket();
                s.setReuseAddress(true);
                s.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
                s.setSoTimeout(200);
                return s;
            } catch (IOException e) {
                if (s != null) try { s.close(); } catch (IOException ignore) { }
                Thread other = null;
                for (Thread t : Thread.getAllStackTraces().keySet())
                    if (t.getName().equals(ACCEPTOR + port) && t.isAlive()) other = t;
                if (port == 0 || attempt >= 20 || (other == null && attempt == 0))
                    throw new UncheckedIOException("Stand-in backend: cannot listen on 127.0.0.1:" + port + " (" + e.getMessage() + ")", e);
                if (other != null) {
                    other.interrupt();
                    try { other.join(2000); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
                }
                try { Thread.sleep(100); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
            }
        }
    }

    /** "http://localhost:PORT/", the app's api_url. */
    public String baseUrl() { return "http://localhost:" + port + "/"; }

    /** Forgets everything the app created and reloads the company data. */
    public void reset() {
        synchronized (data) { data.reset(); }
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        String key = args.length > 1 ? args[1] : DEFAULT_KEY;
        StandInServer s = start(port, key);
        s.log = true;
        System.out.println("Stand-in backend listening on " + s.baseUrl());
        try {
            Thread.currentThread().join();
        } catch (InterruptedException ignore) { }
    }

    // ------------------------------------------------------------------ routing

    /** A handler answers an object written as JSON with 200, or a {@link Resp}. */
    interface Handler { Object handle(Req r) throws Exception; }

    private static final class Route {
        final String method;
        final String[] segs;
        final boolean auth;
        final Handler handler;

        Route(String method, String pattern, boolean auth, Handler handler) {
            this.method = method;
            this.segs = pattern.split("/", -1);
            this.auth = auth;
            this.handler = handler;
        }

        /** Path parameters if the path matches; "{x*}" takes one or more segments. */
        Map<String, String> match(String m, List<String> path) {
            if (!method.equals(m)) return null;
            int greedy = -1;
            for (int i = 0; i < segs.length; i++) if (segs[i].endsWith("*}")) greedy = i;
            int extra = path.size() - segs.length;
            if (greedy < 0 ? extra != 0 : extra < 0) return null;
            Map<String, String> params = new LinkedHashMap<>();
            int p = 0;
            for (int i = 0; i < segs.length; i++) {
                String s = segs[i];
                if (i == greedy) {
                    params.put(s.substring(1, s.length() - 2), String.join("/", path.subList(p, p + extra + 1)));
                    p += extra + 1;
                } else if (s.startsWith("{")) {
                    params.put(s.substring(1, s.length() - 1), path.get(p++));
                } else if (!s.equalsIgnoreCase(path.get(p++))) {
                    return null;
                }
            }
            return params;
        }
    }

    /** Authenticated GET; a "{me}" parameter must be the caller's own employeeID. */
    void get(String pattern, Handler h) { routes.add(new Route("GET", pattern, true, h)); }
    void post(String pattern, Handler h) { routes.add(new Route("POST", pattern, true, h)); }
    /** A call that needs no Authorization header. */
    void open(String method, String pattern, Handler h) { routes.add(new Route(method, pattern, false, h)); }

    private Resp dispatch(Req r) {
        Route route = null;
        Map<String, String> params = null;
        List<String> path = r.segments;
        for (int attempt = 0; attempt < 2 && route == null; attempt++) {
            if (attempt == 1) {   // tolerate a missing or extra trailing slash
                path = new ArrayList<>(r.segments);
                if (!path.isEmpty() && path.get(path.size() - 1).isEmpty()) path.remove(path.size() - 1);
                else path.add("");
            }
            for (Route rt : routes) {
                params = rt.match(r.method, path);
                if (params != null) { route = rt; break; }
            }
        }
        if (route == null) return Resp.error(404, "Not Found");
        r.params = params;
        try {
            synchronized (data) {
                if (route.auth) authenticate(r);
                Object out = route.handler.handle(r);
                return out instanceof Resp ? (Resp) out : Resp.json(200, out);
            }
        } catch (ApiError e) {
            return Resp.error(e.code, e.getMessage());
        } catch (IllegalStateException | IllegalArgumentException | ClassCastException
                | UnsupportedOperationException | com.google.gson.JsonParseException e) {
            return Resp.error(400, "Bad Request: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            return Resp.error(500, "Internal Server Error: " + e);
        }
    }

    /** Basic base64(employeeID:authKey); the employee must have an account. */
    private void authenticate(Req r) {
        String h = r.header("Authorization");
        if (h == null) throw new ApiError(401, "Unauthorized");
        h = h.trim();
        if (!h.regionMatches(true, 0, "Basic ", 0, 6)) throw new ApiError(401, "Unauthorized");
        String user;
        try {
            user = new String(Base64.getDecoder().decode(h.substring(6).replaceAll("\\s", "")), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new ApiError(401, "Unauthorized");
        }
        int colon = user.indexOf(':');
        if (colon < 0 || !user.substring(colon + 1).trim().equals(authKey)) throw new ApiError(401, "Unauthorized");
        Data.Employee caller;
        try {
            caller = data.employee(parseLong(user.substring(0, colon)));
        } catch (NumberFormatException e) {
            caller = null;
        }
        if (caller == null) throw new ApiError(401, "Unauthorized");
        r.caller = caller;
        String me = r.params.get("me");
        if (me != null && r.id("me") != caller.account.employeeID) throw new ApiError(403, "Forbidden");
    }

    // ------------------------------------------------------------------ HTTP

    private void acceptLoop() {
        try {
            while (!socket.isClosed() && !Thread.currentThread().isInterrupted()) {
                try {
                    Socket s = socket.accept();
                    pool.execute(() -> serve(s));
                } catch (java.net.SocketTimeoutException e) {
                    // look at the interrupt flag again
                } catch (IOException | java.util.concurrent.RejectedExecutionException e) {
                    if (socket.isClosed()) return;
                }
            }
        } finally {
            try { socket.close(); } catch (IOException ignore) { }
            pool.shutdownNow();
            synchronized (StandInServer.class) {
                if (running == this) running = null;
            }
        }
    }

    /** One request per connection, answered with "Connection: close". */
    private void serve(Socket s) {
        try (Socket sock = s) {
            sock.setSoTimeout(60000);
            InputStream in = new BufferedInputStream(sock.getInputStream());
            OutputStream out = new BufferedOutputStream(sock.getOutputStream());
            Resp resp;
            Req req;
            try {
                req = Req.read(in, out);
                if (req == null) return;
                resp = dispatch(req);
                if (log) System.out.println("standin: " + req.method + " /" + String.join("/", req.segments) + " -> " + resp.code);
            } catch (ApiError e) {
                resp = Resp.error(e.code, e.getMessage());
            } catch (RuntimeException e) {
                resp = Resp.error(400, "Bad Request");
            }
            resp.write(out);
            out.flush();
            sock.shutdownOutput();
        } catch (IOException ignore) {
            // the client went away
        }
    }

    /** A parsed request. */
    static final class Req {
        String method;
        List<String> segments;
        final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        byte[] body = new byte[0];
        Map<String, String> params;
        /** The authenticated employee (authenticated routes only). */
        Data.Employee caller;
        private JsonElement json;

        String header(String name) { return headers.get(name); }

        String param(String name) { return params.get(name); }

        long id(String name) {
            try {
                return parseLong(param(name));
            } catch (NumberFormatException e) {
                throw new ApiError(400, "Bad Request: " + name + " is not a number");
            }
        }

        /** The caller's employeeID. */
        long me() { return caller.account.employeeID; }

        String text() { return new String(body, StandardCharsets.UTF_8); }

        JsonElement json() {
            if (json == null) {
                String t = text().trim();
                json = t.isEmpty() ? JsonNull.INSTANCE : new JsonParser().parse(t);
            }
            return json;
        }

        /** The body as a JSON object; 400 if it is something else. */
        JsonObject obj() {
            JsonElement e = json();
            if (!e.isJsonObject()) throw new ApiError(400, "Bad Request: a JSON object was expected");
            return e.getAsJsonObject();
        }

        static Req read(InputStream in, OutputStream out) throws IOException {
            String line = readLine(in);
            while (line != null && line.isEmpty()) line = readLine(in);
            if (line == null) return null;
            Req r = new Req();
            int sp1 = line.indexOf(' '), sp2 = line.lastIndexOf(' ');
            if (sp1 <= 0) throw new ApiError(400, "Bad Request");
            r.method = line.substring(0, sp1).toUpperCase(Locale.ROOT);
            // The target may hold raw spaces (the app appends search terms unencoded).
            String target = sp2 > sp1 && line.startsWith("HTTP/", sp2 + 1) ? line.substring(sp1 + 1, sp2) : line.substring(sp1 + 1);
            r.segments = segments(target);
            for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
                int c = h.indexOf(':');
                if (c > 0) r.headers.put(h.substring(0, c).trim(), h.substring(c + 1).trim());
            }
            if (r.header("Content-Length") != null) {
                int n = Integer.parseInt(r.header("Content-Length").trim());
                if (n > 0) {
                    continue100(r, out);
                    r.body = readFully(in, n);
                }
            }
            return r;
        }

        /** Clients that wait for "100 Continue" get it; the app sends its body right away anyway. */
        private static void continue100(Req r, OutputStream out) throws IOException {
            String expect = r.header("Expect");
            if (expect != null && expect.equalsIgnoreCase("100-continue")) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
        }

        private static List<String> segments(String target) {
            int q = target.indexOf('?');
            if (q >= 0) target = target.substring(0, q);
            while (target.startsWith("/")) target = target.substring(1);
            List<String> out = new ArrayList<>();
            for (String s : target.split("/", -1)) out.add(percentDecode(s));
            return out;
        }

        private static String percentDecode(String s) {
            if (s.indexOf('%') < 0) return s;
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] raw = s.getBytes(StandardCharsets.UTF_8);
            for (int i = 0; i < raw.length; i++) {
                if (raw[i] == '%' && i + 2 < raw.length) {
                    int hi = Character.digit(raw[i + 1], 16), lo = Character.digit(raw[i + 2], 16);
                    if (hi >= 0 && lo >= 0) { b.write(hi * 16 + lo); i += 2; continue; }
                }
                b.write(raw[i]);
            }
            return new String(b.toByteArray(), StandardCharsets.UTF_8);
        }

        private static String readLine(InputStream in) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) != -1 && c != '\n') {
                b.write(c);
            }
            if (c == -1 && b.size() == 0) return null;
            String s = new String(b.toByteArray(), StandardCharsets.UTF_8);
            return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
        }

        private static byte[] readFully(InputStream in, int n) throws IOException {
            byte[] buf = new byte[n];
            int off = 0;
            while (off < n) {
                int k = in.read(buf, off, n - off);
                if (k < 0) throw new IOException("truncated body");
                off += k;
            }
            return buf;
        }
    }

    /** An answer: status, reason phrase, content type and body. */
    static final class Resp {
        final int code;
        final String reason, contentType;
        final byte[] body;

        Resp(int code, String reason, String contentType, byte[] body) {
            this.code = code;
            this.reason = reason;
            this.contentType = contentType;
            this.body = body;
        }

        static Resp json(int code, Object value) {
            return new Resp(code, standardReason(code), "application/json; charset=utf-8",
                    GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
        }

        /** An error whose reason phrase and JSON string body are the message. */
        static Resp error(int code, String message) {
            return new Resp(code, message, "application/json; charset=utf-8",
                    GSON.toJson(message).getBytes(StandardCharsets.UTF_8));
        }

        static Resp text(int code, String message) {
            return new Resp(code, message, "text/plain; charset=utf-8", message.getBytes(StandardCharsets.UTF_8));
        }

        void write(OutputStream out) throws IOException {
            String phrase = reason == null || reason.trim().isEmpty() ? standardReason(code)
                    : reason.replaceAll("[\\r\\n\\t]+", " ").replaceAll("[^\\x20-\\x7E\\u00A0-\\u00FF]", "?").trim();
            String head = "HTTP/1.1 " + code + " " + phrase + "\r\n"
                    + "Content-Type: " + contentType + "\r\n"
                    + "Content-Length: " + body.length + "\r\n"
                    + "Connection: close\r\n\r\n";
            out.write(head.getBytes(StandardCharsets.ISO_8859_1));
            out.write(body);
        }

        static String standardReason(int code) {
            switch (code) {
                case 200: return "OK";
                case 400: return "Bad Request";
                case 401: return "Unauthorized";
                case 403: return "Forbidden";
                case 404: return "Not Found";
                case 500: return "Internal Server Error";
                default: return "Status " + code;
            }
        }
    }

    // ------------------------------------------------------------------ helpers for handlers

    /** A JSON object from name/value pairs, in order; null values are left out. */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** Parses a long written with any Unicode digits (device-locale formatting). */
    static long parseLong(String s) {
        if (s == null) throw new NumberFormatException("null");
        s = s.trim();
        boolean neg = s.startsWith("-") || s.startsWith("\u2212");
        int i = neg || s.startsWith("+") ? 1 : 0;
        if (i >= s.length()) throw new NumberFormatException(s);
        long v = 0;
        for (; i < s.length(); i++) {
            int d = Character.digit(s.charAt(i), 10);
            if (d < 0) throw new NumberFormatException(s);
            v = v * 10 + d;
        }
        return neg ? -v : v;
    }

    static boolean has(JsonObject o, String k) { return o.has(k) && !o.get(k).isJsonNull(); }

    static String str(JsonObject o, String k) { return has(o, k) ? o.get(k).getAsString() : null; }

    static Long lng(JsonObject o, String k) {
        if (!has(o, k)) return null;
        try {
            return o.get(k).getAsLong();
        } catch (NumberFormatException e) {
            String s = o.get(k).getAsString().trim();
            if (s.isEmpty()) return null;
            try { return parseLong(s); } catch (NumberFormatException e2) { throw new ApiError(400, "Bad Request: " + k + " is not a number"); }
        }
    }

    /** A string that should hold a number ("-33.92"); null if absent or not a number. */
    static Double dbl(JsonObject o, String k) {
        String s = str(o, k);
        if (s == null) return null;
        try { return Double.valueOf(s.trim()); } catch (NumberFormatException e) { return null; }
    }

    static Boolean bool(JsonObject o, String k) {
        if (!has(o, k)) return null;
        JsonElement e = o.get(k);
        return e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean() : Boolean.valueOf(e.getAsString().trim());
    }

    static List<Long> longs(JsonObject o, String k) {
        List<Long> out = new ArrayList<>();
        if (!has(o, k)) return out;
        JsonArray a = o.get(k).getAsJsonArray();
        for (JsonElement e : a) if (!e.isJsonNull()) out.add(e.getAsLong());
        return out;
    }

    static Date date(JsonObject o, String k) { return parseDate(str(o, k)); }

    private static final String[] DATE_PATTERNS = {
            "MMM d, yyyy h:mm:ss a", "MMM d, yyyy, h:mm:ss a", "MMM d, yyyy HH:mm:ss", "MMM d, yyyy",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd",
            "dd/MM/yyyy HH:mm", "dd/MM/yyyy", "EEE MMM dd HH:mm:ss zzz yyyy"};

    /** Lenient: Gson's default (old and new JDK/ICU styles), ISO with or without zone, epoch millis. */
    static Date parseDate(String s) {
        if (s == null) return null;
        String t = s.replace('\u202F', ' ').replace('\u00A0', ' ').replaceAll("\\s+", " ").trim();
        if (t.isEmpty()) return null;
        if (t.matches("-?\\d{9,}")) return new Date(Long.parseLong(t));
        if (t.endsWith("Z")) t = t.substring(0, t.length() - 1) + "+00:00";
        for (String p : DATE_PATTERNS) {
            SimpleDateFormat f = new SimpleDateFormat(p, Locale.US);
            f.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date d = f.parse(t, pos);
            if (d != null && pos.getIndex() == t.length()) return d;
        }
        return null;
    }

    /** The time label the feed shows as dateCreated ("5 minutes ago"). */
    static String ago(Date d) {
        // new Date(), not System.currentTimeMillis(): Robolectric may redirect the latter to its fake clock
        long s = Math.max(0, (new Date().getTime() - d.getTime()) / 1000);
        if (s < 60) return "Just now";
        if (s < 3600) return plural(s / 60, "minute") + " ago";
        if (s < 86400) return plural(s / 3600, "hour") + " ago";
        if (s < 7 * 86400) return plural(s / 86400, "day") + " ago";
        return new SimpleDateFormat("d MMM yyyy", Locale.ENGLISH).format(d);
    }

    private static String plural(long n, String unit) { return n + " " + unit + (n == 1 ? "" : "s"); }
}
