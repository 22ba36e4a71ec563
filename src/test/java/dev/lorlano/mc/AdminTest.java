/*
 * Drives the plugin end to end through Harness: each test starts a server, types console lines
 * with run() or site(), and waits with await() for text printed after that line. The tests cover a
 * first start without a config, the atlas subcommands connect, disconnect, reload and status, the
 * permission check for players, tab completion and key masking.
 */
package dev.lorlano.mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Jobs 1 to 6: start and stop, and what an admin does from the console. */
class AdminTest {

    @Test
    void enableWritesDefaultConfigAndWarnsThenStopDisables() throws Exception {
        // No site and no config lines means Harness writes no config, so the plugin must create
        // one that equals the packaged target/classes/config.yml byte for byte.
        try (Harness h = new Harness(false, false)) {
            h.await("Not connected yet: set api-url and server-key");
            assertEquals(Files.readString(Harness.CONFIG), Files.readString(h.config));
            assertTrue(h.stop());
            assertTrue(h.log().contains("Disabling Atlas"));
        }
    }

    @Test
    void unsafeApiUrlIsWarnedAbout() throws Exception {
        // A plain http URL to a non-loopback host, with a valid key, must be warned about at start
        // and named again in status.
        try (Harness h = new Harness(false, false, "api-url: \"http://atlas.example\"", "server-key: \"" + Harness.KEY + "\"")) {
            h.await("NOT connecting to Atlas: api-url uses plain http://");
            h.run("atlas status");
            h.await("not connecting (unsafe api-url, see console)");
        }
    }

    @Test
    void connectChecksKeyAndApiUrlAndKeepsComments() throws Exception {
        try (Harness h = new Harness(false, false)) {
            h.await("Not connected yet");
            // A short key is refused first; a well-formed one then fails on the default api-url
            // and must not be saved.
            h.run("atlas connect atl_short");
            h.await("That is not an Atlas server key.");
            h.run("atlas connect " + Harness.KEY);
            h.await("Set api-url in plugins/Atlas/config.yml first");
            assertTrue(Files.readString(h.config).contains("server-key: \"\""));
        }
        try (Harness h = new Harness(false, true)) {
            // This key has the right shape, so only the site rejects it, and the reply shows it
            // masked.
            h.run("atlas connect atl_" + "x".repeat(40));
            h.await("The website rejected key atl_xxxx…xxxx.");
            h.run("atlas connect " + Harness.KEY);
            h.await("Connected to Test Guild.");
            String text = Files.readString(h.config);
            // Harness already set api-url before start, so connect may change only the server-key
            // line; comments and key order must survive the rewrite.
            assertEquals(Files.readString(Harness.CONFIG)
                    .replace("server-key: \"\"", "server-key: \"" + Harness.KEY + "\"")
                    .replaceFirst("api-url: .*", "api-url: \"http://127.0.0.1:" + h.site.port() + "\""), text);
        }
    }

    @Test
    void disconnectClearsTheKey() throws Exception {
        try (Harness h = Harness.connected()) {
            h.run("atlas disconnect");
            h.await("Disconnected. The server key was removed from config.yml.");
            assertTrue(Files.readString(h.config).contains("# The server key from the Atlas website"));
            assertTrue(Files.readString(h.config).contains("\nserver-key: \"\"\n"));
            h.run("atlas status");
            h.await("not set up (api-url / server-key missing)");
        }
    }

    @Test
    void reloadRereadsConfig() throws Exception {
        try (Harness h = Harness.connected()) {
            // The file changes behind the plugin's back; only atlas reload makes status show the
            // new value.
            Files.writeString(h.config, Harness.set(Files.readString(h.config), "chat-bridge: false"));
            h.run("atlas reload");
            h.await("Atlas reloaded. Connecting...");
            h.run("atlas status");
            h.await("Chat bridge: off");
        }
    }

    @Test
    void statusShowsStateAndMaskedKeyAndNeedsAdmin() throws Exception {
        try (Harness h = Harness.connected()) {
            h.run("atlas");
            String status = h.await("Waiting events: 0");
            assertTrue(status.contains("Atlas connected"));
            assertTrue(status.contains("API: http://127.0.0.1:" + h.site.port() + " | Key: atl_0123…6789"));
            assertTrue(status.contains("Discord server: Test Guild"));
            assertTrue(status.contains("Chat bridge: on | LuckPerms: yes"));
            // Only the masked form of the key may appear.
            assertFalse(status.contains(Harness.KEY));
            h.run("join Alice");
            h.run("as Alice /atlas");
            h.await("[to Alice] You do not have permission");
            h.run("op Alice");
            h.run("as Alice /atlas status");
            h.await("[to Alice] Atlas connected");
        }
    }

    @Test
    void tabCompletesSubcommandsForAdminsAndVisiblePlayers() throws Exception {
        try (Harness h = new Harness(false, false)) {
            h.run("join Alice");
            h.run("join Albert");
            h.run("join Bob");
            // Before op, the completion list is empty: the tag is followed directly by a newline.
            h.run("tab Alice /atlas re");
            assertTrue(h.await("[tab Alice]").contains("[tab Alice] \n"));
            h.run("op Alice");
            h.run("tab Alice /atlas re");
            h.await("[tab Alice] reload");
            // Alice and Albert both start with a; vanished Albert must be left out of the list.
            h.run("vanish Albert");
            h.run("tab Bob /report a");
            h.await("[tab Bob] Alice\n");
        }
    }

    @Test
    void maskShowsOnlyEnds() {
        // The expected values show that a 12-character key keeps only its prefix, while the
        // 44-character KEY keeps its first eight and last four characters.
        assertEquals("atl_…", AtlasPlugin.mask("atl_12345678"));
        assertEquals("atl_0123…6789", AtlasPlugin.mask(Harness.KEY));
    }
}
