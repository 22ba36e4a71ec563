/*
 * Tests the plugin's parts directly rather than through the console: Settings parsing and URL
 * rules, ApiClient's state after each kind of HTTP reply, and the sums Stats keeps across drain
 * and restore. Settings come from a YAML string over the packaged config.yml, and the HTTP replies
 * come from a JDK HttpServer on a free loopback port whose path picks the status.
 */
package dev.lorlano.mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.logging.Logger;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.junit.jupiter.api.Test;

/** The rules the jobs rest on: settings, the HTTP client's states, stats sums. */
class RulesTest {

    static Settings settings(String yaml) throws Exception {
        // The packaged config.yml goes in as a second stream; the assertions below expect keys
        // missing from the YAML, such as messages.report-self, to come from it.
        Path file = Files.createTempFile("config", ".yml");
        Files.writeString(file, yaml);
        return Settings.load(FileConfiguration.load(file, new ByteArrayInputStream(Files.readAllBytes(Harness.CONFIG))));
    }

    static Settings site(String url) throws Exception {
        return settings("api-url: \"" + url + "\"\nserver-key: \"" + Harness.KEY + "\"\n");
    }

    @Test
    void urlProblemAllowsHttpsAndLoopbackHttpOnly() throws Exception {
        assertNull(site("https://atlas.example/api/mc").urlProblem());
        assertNull(site("http://localhost:8080").urlProblem());
        assertNull(site("http://127.0.0.1:8080").urlProblem());
        assertNull(site("http://[::1]:8080").urlProblem());
        assertNull(site("").urlProblem());
        // Each failure has its own text: http elsewhere is unsafe, other schemes need https,
        // https:/api has no host, and a space makes the URL unparseable.
        assertTrue(site("http://atlas.example").urlProblem().startsWith("api-url uses plain http://"));
        assertEquals("api-url must start with https://", site("ftp://atlas.example").urlProblem());
        assertEquals("api-url has no host name", site("https:/api").urlProblem());
        assertEquals("api-url is not a valid URL", site("https://atlas example").urlProblem());
    }

    @Test
    void configuredNeedsKeyAndUsableNonPlaceholderUrl() throws Exception {
        assertTrue(site("https://atlas.example/api/mc").configured());
        // The placeholder URL and a missing server-key each make it unconfigured, as an unsafe URL
        // does.
        assertFalse(site(Settings.PLACEHOLDER_URL).configured());
        assertFalse(site("http://atlas.example").configured());
        assertFalse(settings("api-url: \"https://atlas.example\"\n").configured());
    }

    @Test
    void loadTrimsUrlClampsNumbersAndKeepsDefaultMessages() throws Exception {
        // Trailing slashes, even doubled, go; heartbeat 5 is raised to 10, poll 60 stays, and the
        // unset report cooldown is 60.
        Settings s = settings("api-url: \"https://atlas.example/api//\"\nheartbeat-seconds: 5\npoll-seconds: 60\n"
                + "messages:\n  wait: \"slow down\"\n");
        assertEquals("https://atlas.example/api", s.apiUrl());
        assertEquals(10, s.heartbeatSeconds());
        assertEquals(60, s.pollSeconds());
        assertEquals(60, s.reportCooldownSeconds());
        // Overriding one message keeps the other defaults.
        assertEquals("slow down", s.msg("wait"));
        assertEquals("&cYou cannot report yourself.", s.msg("report-self"));
    }

    @Test
    void apiClientStatesRedirectsAndReplies() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path shares one handler: /moved points Location at another host, /text answers a
        // non-JSON body with 200, and the rest reply {} with the status from the switch.
        http.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            byte[] body = (path.equals("/text") ? "hello" : "{}").getBytes(StandardCharsets.UTF_8);
            if (path.equals("/moved")) ex.getResponseHeaders().set("Location", "https://elsewhere.example/");
            int status = switch (path) {
                case "/moved" -> 302;
                case "/key" -> 401;
                case "/missing" -> 404;
                case "/busy" -> 503;
                default -> 200;
            };
            ex.sendResponseHeaders(status, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
        Settings s = site("http://127.0.0.1:" + http.getAddress().getPort());
        Logger log = Logger.getAnonymousLogger();
        try {
            ApiClient api = new ApiClient(log, s);
            // A client with usable settings starts CONNECTING; the first JSON 200 makes it OK and
            // sets lastOkAt.
            assertEquals(ApiClient.State.CONNECTING, api.state());
            assertTrue(api.get("/").get().ok());
            assertEquals(ApiClient.State.OK, api.state());
            assertTrue(api.lastOkAt() > 0);

            // The 302 is returned, not followed, and counts as not ok and DOWN.
            ApiClient.Response moved = api.get("/moved").get();
            assertEquals(302, moved.status());
            assertFalse(moved.ok());
            assertEquals(ApiClient.State.DOWN, api.state());
            assertFalse(api.ready());

            api = new ApiClient(log, s);
            // A 200 whose body is not JSON is not ok and also means DOWN.
            ApiClient.Response text = api.get("/text").get();
            assertEquals(200, text.status());
            assertFalse(text.ok());
            assertEquals(ApiClient.State.DOWN, api.state());

            api = new ApiClient(log, s);
            // A 404 keeps OK, so a missing path does not count as an outage, while a 503 does.
            assertEquals(404, api.get("/missing").get().status());
            assertEquals(ApiClient.State.OK, api.state());
            api.get("/busy").get();
            assertEquals(ApiClient.State.DOWN, api.state());

            api = new ApiClient(log, s);
            // 401 gives BAD_KEY, which also makes ready() false.
            assertEquals(401, api.get("/key").get().status());
            assertEquals(ApiClient.State.BAD_KEY, api.state());
            assertFalse(api.ready());

            ApiClient unset = new ApiClient(log, settings(""));
            // Without api-url and key the client is NOT_SET, and calls complete with status -1.
            assertEquals(ApiClient.State.NOT_SET, unset.state());
            assertEquals(-1, unset.get("/").get().status());
            assertFalse(unset.ready());
        } finally {
            http.stop(0);
        }
    }

    @Test
    void statsSumAndComeBackAfterAFailedSend() throws Exception {
        // The constructor registers this Server with Bukkit; it is never started and its output is
        // discarded.
        new Server(Files.createTempDirectory("atlas"), new PrintStream(PrintStream.nullOutputStream()), 50);
        Stats stats = new Stats();
        Player alice = new Player(UUID.randomUUID(), "Alice");
        Player bob = new Player(UUID.randomUUID(), "Bob");
        stats.onJoin(new PlayerJoinEvent(alice));
        stats.onBreak(new BlockBreakEvent(alice));
        // Alice is her own killer; the counts below show that this adds a death but no kill.
        alice.setKiller(alice);
        stats.onDeath(new PlayerDeathEvent(alice, null));
        // Built as the server's mobkill line builds it, so this is a mob kill for Bob, and the
        // batch holds one entry per player.
        stats.onDeath(new EntityDeathEvent(new LivingEntity(bob)));
        JsonArray batch = stats.drain();
        assertEquals(2, batch.size());
        // restore puts the batch back as after a failed send, so the next break sums to broken 1 +
        // 1 = 2.
        stats.restore(batch);
        stats.onBreak(new BlockBreakEvent(alice));
        JsonObject a = null;
        for (var el : stats.drain()) if (el.getAsJsonObject().get("name").getAsString().equals("Alice")) a = el.getAsJsonObject();
        assertEquals(2, a.get("broken").getAsLong());
        assertEquals(1, a.get("deaths").getAsLong());
        assertEquals(1, a.get("joins").getAsLong());
        assertFalse(a.has("kills"));
        assertEquals(0, stats.drain().size());

        stats.onBreak(new BlockBreakEvent(bob));
        // Disabling drops pending counts: Bob's break is gone even after enabling again.
        stats.setEnabled(false);
        assertEquals(0, stats.drain().size());
        stats.setEnabled(true);
        assertEquals(0, stats.drain().size());
    }
}
