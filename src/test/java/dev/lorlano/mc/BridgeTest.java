/*
 * Checks the traffic between plugin and site that no one types: heartbeats, polls and acks,
 * batched events, ban sync, stats and LuckPerms groups. The site prints each request as a line
 * such as POST /heartbeat {json}, so the tests find those lines with last() and count() and
 * compare JSON fragments as text.
 */
package dev.lorlano.mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import standin.AtlasSite;

/** Jobs 11 to 16: what goes between the server and the website on its own. */
class BridgeTest {

    /** The last line that starts with prefix. */
    static String last(String log, String prefix) {
        // (?m) lets ^ and $ match at every line, and quoting keeps { or / literal; each match
        // overwrites found, so the last wins and none gives the empty string.
        Matcher m = Pattern.compile("(?m)^" + Pattern.quote(prefix) + ".*$").matcher(log);
        String found = "";
        while (m.find()) found = m.group();
        return found;
    }

    /**
     * Limit -1 keeps trailing empty pieces, so n occurrences always give n+1 pieces: text found
     * twice, once at the very end, gives 3 pieces and a count of 2.
     */
    static int count(String log, String text) { return log.split(Pattern.quote(text), -1).length - 1; }

    @Test
    void heartbeatCarriesServerAndVisiblePlayers() throws Exception {
        try (Harness h = Harness.connected()) {
            h.run("join Bob");
            // Waiting for Alice's entry ensures a heartbeat came after both joins; vanished Bob
            // must be absent from it.
            h.run("vanish Bob");
            h.run("join Alice");
            String hb = last(h.await("\"name\":\"Alice\",\"groups\""), "POST /heartbeat");
            // Compared as text, so field order is part of the contract; the values are the
            // server's fixed version, MOTD and slot count.
            assertTrue(hb.contains("{\"online\":true,\"version\":\"1.21.4\",\"motd\":\"A Minecraft Server\",\"max\":20,\"tps\":"), hb);
            assertFalse(hb.contains("Bob"), hb);
        }
    }

    @Test
    void pollRunsCommandsOnceAndShowsChatOnlyWithChatBridge() throws Exception {
        try (Harness h = Harness.connected()) {
            h.site("command op Carl");
            h.site("chat Dave hello from Discord");
            // The expected ack returns the command's id and the chat line's id in separate lists.
            h.await("POST /ack {\"commands\":[1],\"chat\":[2]}");
            Thread.sleep(500); // many more polls
            String log = h.log();
            // Later polls must not repeat either, so each effect appears exactly once.
            assertEquals(1, count(log, "Running command from Discord: /op Carl"), log);
            assertEquals(1, count(log, "Made Carl a server operator"), log);
            assertEquals(1, count(log, "[broadcast] [Discord] Dave: hello from Discord"), log);
        }
        try (Harness h = Harness.connected("chat-bridge: false")) {
            h.site("chat Dave hello from Discord");
            // With chat-bridge off the chat is still acknowledged, yet never broadcast.
            h.await("POST /ack {\"commands\":[],\"chat\":[1]}");
            assertFalse(h.log().contains("[Discord] Dave"));
        }
    }

    @Test
    void eventsAreBatchedAndKeptWhileTheSiteIsDown() throws Exception {
        try (Harness h = Harness.connected()) {
            h.run("join Alice");
            h.run("join Bob");
            h.run("as Alice " + "x".repeat(300));
            h.run("death Alice Bob");
            h.run("advancement Alice Stone Age");
            // An untitled advancement does not announce, and once the gamerule turns announcing
            // off the titled one is dropped too, so exactly one advancement event is expected.
            h.run("advancement Alice");
            h.run("gamerule announceAdvancements false");
            h.run("advancement Alice Getting Wood");
            h.run("quit Bob");
            // The returned text starts at quit Bob, so finding the earlier events in it means they
            // were posted together with the leave, in one batch.
            String log = h.await("\"type\":\"leave\"");
            assertTrue(log.contains("{\"type\":\"join\",\"uuid\":"), log);
            assertTrue(log.contains("\"name\":\"Alice\",\"message\":\"" + "x".repeat(256) + "\"}"), log);
            assertTrue(log.contains("\"type\":\"death\",\"uuid\":"), log);
            assertTrue(log.contains("\"message\":\"Alice was slain by Bob\""), log);
            assertTrue(log.contains("\"type\":\"advancement\",\"uuid\":"), log);
            assertEquals(1, count(log, "\"type\":\"advancement\""), log);

            int port = h.site.port();
            h.site.stop();
            h.run("join Carl");
            Thread.sleep(300);
            h.run("atlas status");
            // Only Carl's join waits: the earlier batch had already been accepted.
            h.await("Waiting events: 1");
            // Same port and key, so the saved api-url and key work again; the first events post
            // must lead with Carl's kept join.
            AtlasSite back = new AtlasSite(port, Harness.KEY, "Test Guild", "", h.out);
            try {
                h.await("POST /events {\"events\":[{\"type\":\"join\",\"uuid\":\"");
                assertTrue(last(h.log(), "POST /events").contains("\"name\":\"Carl\""));
            } finally {
                back.stop();
            }
        }
    }

    @Test
    void newBanReachesTheSiteAfterTheFirstSnapshot() throws Exception {
        try (Harness h = Harness.connected()) {
            // Olga's ban exists before the plugin's first pass, so it must never be sent;
            // Mallory's later ban must be, with the source Server that the console's ban gives.
            h.run("ban Olga old grudge");
            Thread.sleep(600); // the first pass, which only takes a snapshot
            h.run("ban Mallory hacking");
            String log = h.await("{\"type\":\"ban\",\"uuid\":\"");
            assertTrue(log.contains("\"name\":\"Mallory\",\"message\":\"hacking\",\"by\":\"Server\"}"), log);
            assertFalse(h.log().contains("\"name\":\"Olga\""));
        }
    }

    @Test
    void statsGoWithTheOfflineHeartbeatOnStop() throws Exception {
        try (Harness h = Harness.connected()) {
            h.run("join Alice");
            h.run("join Bob");
            h.run("death Alice Bob");
            h.run("death Bob");
            h.run("mobkill Bob");
            h.run("mobkill Bob");
            h.run("break Alice");
            h.run("place Alice");
            h.run("place Alice");
            // The death broadcast shows that all lines before it were handled, and the sleep makes
            // playtime positive.
            h.await("[broadcast] Bob died");
            Thread.sleep(1100);
            assertTrue(h.stop());
            String hb = last(h.log(), "POST /heartbeat {\"online\":false");
            // The regexes fix field order and show that zero counters are omitted: Bob has no
            // broken or placed, Alice no kills or mobKills.
            assertTrue(hb.startsWith("POST /heartbeat {\"online\":false,\"players\":[],\"stats\":["), hb);
            assertTrue(Pattern.compile("\"name\":\"Bob\",\"playtime\":[1-9]\\d*,\"kills\":1,\"deaths\":1,\"mobKills\":2,\"joins\":1,\"lastSeen\":").matcher(hb).find(), hb);
            assertTrue(Pattern.compile("\"name\":\"Alice\",\"playtime\":[1-9]\\d*,\"deaths\":1,\"broken\":1,\"placed\":2,\"joins\":1,\"lastSeen\":").matcher(hb).find(), hb);
        }
    }

    @Test
    void luckPermsGroupsGoWithTheHeartbeat() throws Exception {
        try (Harness h = Harness.connected()) {
            // connected() adds LuckPerms before the plugin loads, so it is enabled first; groups
            // list default first, then those added.
            assertTrue(h.log().contains("LuckPerms found: player groups will be sent for rank sync."));
            h.run("join Alice");
            h.run("group Alice admin");
            h.await("\"name\":\"Alice\",\"groups\":[\"default\",\"admin\"]");
        }
        try (Harness h = Harness.connected("send-groups: false")) {
            h.run("join Alice");
            h.await("\"name\":\"Alice\",\"groups\":[]");
        }
        try (Harness h = new Harness(false, true)) {
            h.run("atlas connect " + Harness.KEY);
            h.await("Connected to Test Guild.");
            h.run("join Alice");
            h.await("\"name\":\"Alice\",\"groups\":[]");
            h.run("atlas status");
            h.await("LuckPerms: no");
        }
    }
}
