/*
 * Wraps the JDK HttpClient to send authenticated JSON GET and POST calls to the Atlas API, and
 * keeps a connection state that callers read through state() and ready(). Each reply passes
 * through send(), which sorts it into a success or a failure and calls succeeded() or failed().
 * Those two methods hold the shared mutable state (state, failure count, next retry time, last
 * success time) under the instance lock and log only when the state changes. Callers are expected
 * to check ready() before sending, so the backoff set by failed() takes effect.
 */
package dev.lorlano.mc;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

/**
 * Thin HTTP client for the Atlas website API. Pure JDK (no extra libraries).
 *
 *  - exponential backoff after failures (5 s doubling up to 5 min), at least
 *    one minute when the key is rejected
 *  - redirects are NOT followed, so the server key never goes to another
 *    address. A redirect is an explanatory failure
 */
final class ApiClient {
    enum State { NOT_SET, CONNECTING, OK, BAD_KEY, DOWN }
    /**
     * Status -1 marks a request that never got an HTTP reply: no key configured, a malformed URL
     * or a transport error.
     */
    record Response(int status, JsonObject body) {
        /**
         * A 2xx status is not enough on its own; the body must also have parsed as a JSON object.
         */
        boolean ok() { return status >= 200 && status < 300 && body != null; }
    }

    private static final int MAX_BACKOFF_S = 300; // 5 minutes
    private final Logger log;
    private final Settings settings;
    private final HttpClient http;
    /**
     * Volatile because command and HTTP threads read these fields while writes happen inside the
     * synchronized succeeded() and failed().
     */
    private volatile State state;
    /**
     * Zero means a request may be sent now; otherwise this is the epoch-millisecond time before
     * which ready() returns false.
     */
    private volatile long nextTryAt = 0;
    /**
     * Zero means this client instance has never had a successful reply.
     */
    private volatile long lastOkAt = 0;
    /**
     * Read and written only inside the synchronized methods, so it needs no volatile.
     */
    private int failures = 0;

    ApiClient(Logger log, Settings settings) {
        this.log = log;
        this.settings = settings;
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NEVER) // see class doc: never follow, never leak the key
                .build();
        // Without api-url and key the client stays NOT_SET for its whole life, and send() never
        // touches the network.
        this.state = settings.configured() ? State.CONNECTING : State.NOT_SET;
    }

    State state() { return state; }
    long lastOkAt() { return lastOkAt; }
    boolean ready() { return state != State.NOT_SET && System.currentTimeMillis() >= nextTryAt; }

    CompletableFuture<Response> get(String path) { return send(path, null); }
    CompletableFuture<Response> post(String path, JsonObject body) { return send(path, body); }
    /**
     * Form-style UTF-8 encoding for query values, so a space becomes "+".
     */
    static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    private CompletableFuture<Response> send(String path, JsonObject body) {
        // No request is made and no failure is counted, so an unconfigured client never enters
        // backoff.
        if (state == State.NOT_SET) return CompletableFuture.completedFuture(new Response(-1, null));
        HttpRequest req;
        try {
            // URI.create throws IllegalArgumentException on a malformed api-url, which the catch
            // below records as DOWN.
            HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(settings.apiUrl() + path))
                    .timeout(Duration.ofSeconds(15))
                    .header("Authorization", "Bearer " + settings.serverKey())
                    .header("Accept", "application/json")
                    .header("User-Agent", "Atlas-Plugin");
            if (body == null) b.GET();
            else b.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8));
            req = b.build();
        } catch (IllegalArgumentException e) {
            failed(State.DOWN, "bad api-url: " + e.getMessage());
            return CompletableFuture.completedFuture(new Response(-1, null));
        }

        // handle() runs for both outcomes and turns errors into a Response, so callers' futures
        // complete normally instead of exceptionally.
        return http.sendAsync(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .handle((res, err) -> {
                    if (err != null) {
                        // Unwrap to the real reason, so the log names the actual cause.
                        Throwable t = err.getCause() != null ? err.getCause() : err;
                        String m = t.getMessage();
                        failed(State.DOWN, t.getClass().getSimpleName() + (m != null && !m.isBlank() ? ": " + m : ""));
                        return new Response(-1, null);
                    }
                    int s = res.statusCode();
                    // A redirect means the configured api-url is wrong (or moved).
                    if (s >= 300 && s < 400) {
                        String to = res.headers().firstValue("Location").orElse("?");
                        failed(State.DOWN, "HTTP " + s + " redirect to " + to
                                + "; redirects are not followed so the server key never goes to another address. "
                                + "Set api-url to the exact https:// address shown on the Atlas website");
                        // The body is left null, so ok() is false for every redirect.
                        return new Response(s, null);
                    }
                    JsonObject json = null;
                    try {
                        // A body that is not JSON, or JSON that is not an object, leaves json null
                        // instead of throwing.
                        JsonElement el = JsonParser.parseString(res.body());
                        if (el.isJsonObject()) json = el.getAsJsonObject();
                    } catch (Exception ignored) {}
                    // Key rejection is checked before the JSON test, so a 401 with an HTML body
                    // still becomes BAD_KEY. Any other status below 500 with a JSON object counts
                    // as success. For example, a JSON 404 sets OK, although its Response.ok() is
                    // false.
                    if (s == 401 || s == 403) failed(State.BAD_KEY, "HTTP " + s);
                    else if (s == 429) failed(State.DOWN, "rate limited, HTTP 429");
                    else if (s >= 500 || json == null) failed(State.DOWN, "HTTP " + s + (json == null ? ", not an Atlas API reply" : ""));
                    else succeeded();
                    return new Response(s, json);
                });
    }

    private synchronized void succeeded() {
        State before = state;
        failures = 0;
        nextTryAt = 0;
        lastOkAt = System.currentTimeMillis();
        state = State.OK;
        if (before == State.BAD_KEY || before == State.DOWN) log.info("Connected to Atlas again.");
        else if (before == State.CONNECTING) log.info("Connected to Atlas.");
    }

    private synchronized void failed(State to, String detail) {
        failures++;
        // With failures counted from 1, the delay is 5, 10, 20, 40, 80, 160, then 320 capped to
        // 300 seconds. The inner min keeps the shift at 6 or less, so repeated failures never
        // overflow.
        int backoff = Math.min(MAX_BACKOFF_S, 5 * (1 << Math.min(failures - 1, 6)));
        // For example, the first 401 waits 60 seconds instead of 5; from the fifth failure on, the
        // normal backoff (80 seconds and up) is already larger.
        if (to == State.BAD_KEY) backoff = Math.max(backoff, 60); // a 401 is not transient, back off harder
        nextTryAt = System.currentTimeMillis() + backoff * 1000L;
        if (state != to) { // log on every change, but repeats are silent (retries handle it, no spam)
            if (to == State.BAD_KEY)
                log.warning("The Atlas website rejected the server key. Make a key on the website (Minecraft page) and run 'atlas connect <key>' in the console. Retrying quietly in the background.");
            else
                log.warning("Cannot reach the Atlas website at " + settings.apiUrl() + " (" + detail + "). Retrying quietly in the background; a message will show when it is back.");
        }
        state = to;
    }

    /**
     * Throwable is caught so a failure while closing never reaches the caller.
     */
    void close() {
        try { http.shutdownNow(); } catch (Throwable ignored) {}
    }
}
