/*
 * Runs the plugin against a test server and a test website, with all output of both going to one
 * UTF-8 PrintStream over a byte buffer. run() and site() note where the log ends before sending a
 * line, and await() polls the text after that point, so each wait sees only output from that line
 * on. close() stops the server and then the site, so tests use try-with-resources.
 */
package dev.lorlano.mc;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Server;

import standin.AtlasSite;
import standin.LuckPermsStandIn;

/**
 * The plugin as the host runs it: loaded from the built classes (target/classes, plugin.yml included)
 * by the stand-in server, whose ticks are 2 ms here, beside the stand-in website on a free port.
 * Both print into one log that the tests read.
 */
final class Harness implements AutoCloseable {
    /**
     * 44 characters: atl_ followed by 0123456789 four times.
     */
    static final String KEY = "atl_" + "0123456789".repeat(4);
    static final Path CONFIG = Path.of("target/classes/config.yml");

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    /**
     * Autoflush pushes each println into bytes at once, for await() to see.
     */
    final PrintStream out = new PrintStream(bytes, true, StandardCharsets.UTF_8);
    final Path dir;
    final Path config;
    final AtlasSite site;
    final Server server;
    private volatile int mark;

    /**
     * Config lines such as "chat-bridge: false" replace the default ones before the server starts;
     * with a site, api-url points at it. With neither, the plugin writes its default config itself.
     */
    Harness(boolean luckPerms, boolean withSite, String... configLines) throws Exception {
        dir = Files.createTempDirectory("atlas");
        config = dir.resolve("plugins/Atlas/config.yml");
        site = withSite ? new AtlasSite(0, KEY, "Test Guild", "https://discord.gg/test", out) : null;
        // A config is written only when something differs from the default; otherwise the plugin
        // must create its own.
        if (withSite || configLines.length > 0) {
            String text = Files.readString(CONFIG);
            if (withSite) text = set(text, "api-url: \"http://127.0.0.1:" + site.port() + "\"");
            for (String line : configLines) text = set(text, line);
            Files.createDirectories(config.getParent());
            Files.writeString(config, text);
        }
        // 2 ms ticks run 25 times faster than the usual 50 ms, so scheduled tasks come soon.
        server = new Server(dir, out, 2);
        // Added before load, so LuckPerms is enabled ahead of the plugin.
        if (luckPerms) server.add(new LuckPermsStandIn(), "LuckPerms");
        server.load(Path.of("target/classes"));
        server.start();
    }

    /** On the site, with the site's key connected by `atlas connect`. */
    static Harness connected(String... configLines) throws Exception {
        Harness h = new Harness(true, true, configLines);
        h.run("atlas connect " + KEY);
        h.await("Connected to Test Guild.");
        return h;
    }

    static String set(String text, String line) {
        String key = line.substring(0, line.indexOf(':')).trim();
        // The key is the text before the first colon, and the first line holding that key, at any
        // indent, is replaced whole: set(text, "chat-bridge: false") rewrites the chat-bridge
        // line; quoteReplacement keeps $ and \ literal, and an absent key changes nothing.
        return text.replaceFirst("(?m)^\\s*" + Pattern.quote(key) + ":.*$", Matcher.quoteReplacement(line));
    }

    String log() { return bytes.toString(StandardCharsets.UTF_8); }

    /** A console line on the server; await() then reads what was printed from here on. */
    void run(String line) {
        // Mark is set before sending, so output that arrives before this call returns is still
        // seen.
        mark = log().length();
        server.console(line);
    }

    /** A console line on the website (the Discord side). */
    void site(String line) {
        mark = log().length();
        site.console(line);
    }

    /** Waits up to 15 s for text among what was printed since the last run(); returns all of that. */
    String await(String text) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < deadline) {
            String since = log().substring(mark);
            if (since.contains(text)) return since;
            Thread.sleep(20);
        }
        // fail always throws; its generic return type lets it stand as the result.
        return fail("Waited in vain for \"" + text + "\" in:\n" + log().substring(mark));
    }

    /** Stops the server as `stop` does; true when it ended. */
    boolean stop() throws InterruptedException {
        run("stop");
        return server.awaitStop();
    }

    @Override
    public void close() throws Exception {
        // Harmless after an earlier stop(): the server's stop returns at once when not running,
        // and awaitStop only joins the ended thread.
        stop();
        if (site != null) site.stop();
    }
}
