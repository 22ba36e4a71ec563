// Stand-in for the Atlas website, which cannot be had here: an HTTP server on 127.0.0.1 answering the
// paths the plugin's ApiClient uses, with its state in memory. Discord's side is console lines on stdin:
// `command <line>`, `chat <author> <message>`, `link <code> <discord name>`, `reports on|off`.
// Arguments: port, server key, Discord server name, Discord invite.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class AtlasSite {
    /** One accepted report per reporter in this window; more get sent=false, why=slow. */
    static final long REPORT_WINDOW_MS = 5 * 60_000;

    private final HttpServer http;
    private final PrintStream out;
    private final String key;
    private final String guildName;
    private final String invite;
    private final Map<String, String> links = new ConcurrentHashMap<>();       // uuid -> Discord name
    private final Map<String, String[]> codes = new ConcurrentHashMap<>();     // code -> {uuid, name}
    private final Map<Long, String> commands = new ConcurrentSkipListMap<>();  // id -> console command
    private final Map<Long, String[]> chat = new ConcurrentSkipListMap<>();    // id -> {author, message}
    private final Map<String, Long> lastReport = new ConcurrentHashMap<>();    // reporter uuid -> time
    private final AtomicLong ids = new AtomicLong();
    private final SecureRandom random = new SecureRandom();
    private volatile boolean reportsOn = true;

    public AtlasSite(int port, String key, String guildName, String invite, PrintStream out) throws IOException {
        this.key = key;
        this.guildName = guildName;
        this.invite = invite;
        this.out = out;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
        out.println("Atlas website stand-in on http://127.0.0.1:" + port() + " for key " + key);
    }

    public static void main(String[] args) throws Exception {
        AtlasSite site = new AtlasSite(Integer.parseInt(args[0]), args[1], args.length > 2 ? args[2] : "",
                args.length > 3 ? args[3] : "", System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) site.console(line);
    }

    public int port() { return http.getAddress().getPort(); }
    public void stop() { http.stop(0); }

    /** The Discord side and the site's admin. */
    public void console(String line) {
        String[] a = line.trim().split(" +", 3);
        switch (a[0]) {
            case "command" -> commands.put(ids.incrementAndGet(), line.trim().substring(8).trim());
            case "chat" -> chat.put(ids.incrementAndGet(), new String[] {a[1], a.length > 2 ? a[2] : ""});
            case "link" -> {
                String[] who = codes.remove(a[1]);
                if (who == null) { out.println("No such link code: " + a[1]); return; }
                links.put(who[0], a[2]);
                out.println("Linked " + who[1] + " to " + a[2]);
            }
            case "reports" -> reportsOn = a[1].equals("on");
            default -> { out.println("Unknown: " + line); return; }
        }
        out.println("ok: " + line.trim());
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + (body.isEmpty() ? "" : " " + body));
        JsonObject req = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        JsonObject res = new JsonObject();
        int status = 200;
        if (!("Bearer " + key).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
            res.addProperty("error", "unknown server key");
        } else switch (ex.getRequestMethod() + " " + path) {
            case "GET /link/status" -> {
                String uuid = query(ex, "uuid");
                res.addProperty("linked", links.containsKey(uuid));
                res.addProperty("discordName", links.get(uuid));
            }
            case "POST /link/code" -> {
                String code = String.format("%06d", random.nextInt(1_000_000));
                codes.put(code, new String[] {str(req, "uuid"), str(req, "name")});
                res.addProperty("code", code);
            }
            case "POST /unlink" -> res.addProperty("wasLinked", links.remove(str(req, "uuid")) != null);
            case "POST /report" -> {
                long now = System.currentTimeMillis();
                Long last = lastReport.get(str(req, "uuid"));
                if (!reportsOn) {
                    res.addProperty("sent", false);
                    res.addProperty("why", "off");
                } else if (last != null && now - last < REPORT_WINDOW_MS) {
                    res.addProperty("sent", false);
                    res.addProperty("why", "slow");
                } else {
                    lastReport.put(str(req, "uuid"), now);
                    res.addProperty("sent", true);
                }
            }
            case "POST /heartbeat" -> {
                res.addProperty("guildName", guildName);
                res.addProperty("discordInvite", invite);
            }
            case "GET /poll" -> {
                JsonArray cmds = new JsonArray();
                commands.forEach((id, c) -> cmds.add(entry(id, "command", c)));
                JsonArray msgs = new JsonArray();
                chat.forEach((id, m) -> {
                    JsonObject o = entry(id, "author", m[0]);
                    o.addProperty("message", m[1]);
                    msgs.add(o);
                });
                res.add("commands", cmds);
                res.add("chat", msgs);
            }
            case "POST /ack" -> {
                for (JsonElement id : req.getAsJsonArray("commands")) commands.remove(id.getAsLong());
                for (JsonElement id : req.getAsJsonArray("chat")) chat.remove(id.getAsLong());
                res.addProperty("ok", true);
            }
            case "POST /events" -> res.addProperty("ok", true);
            default -> {
                status = 404;
                res.addProperty("error", "not found");
            }
        }
        byte[] bytes = res.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private static JsonObject entry(long id, String field, String value) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty(field, value);
        return o;
    }

    private static String str(JsonObject o, String key) { return o.has(key) ? o.get(key).getAsString() : ""; }

    private static String query(HttpExchange ex, String name) {
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) for (String kv : q.split("&")) {
            if (kv.startsWith(name + "=")) return URLDecoder.decode(kv.substring(name.length() + 1), StandardCharsets.UTF_8);
        }
        return "";
    }
}
