/*
 * Covers /link, /unlink, /report and /discord as typed through the console's as verb, whose
 * replies appear tagged [to Name]. Each test either connects to the site or leaves the plugin
 * unconnected, then checks replies, what the site logs and the cooldowns between repeats. The
 * site's own console lines, such as link and reports off, play the Discord side.
 */
package dev.lorlano.mc;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Jobs 7 to 10 and 17: what players type, connected or not. */
class PlayerCommandsTest {

    @Test
    void linkGivesCodeThenSaysAlreadyLinked() throws Exception {
        try (Harness h = Harness.connected()) {
            h.run("join Alice");
            h.run("as Alice /link");
            String lines = h.await("in Discord to finish linking.");
            // The code must be digits, and the next reply must repeat it after /link code:, which
            // the backreference \1 checks.
            Matcher code = Pattern.compile("Your link code: (\\d+)\n\\[to Alice] Type /link code:\\1 ").matcher(lines);
            assertTrue(code.find(), lines);
            h.site("link " + code.group(1) + " AliceDiscord");
            h.await("Linked Alice to AliceDiscord");
            Thread.sleep(5000); // the plugin's link cooldown
            h.run("as Alice /link");
            h.await("[to Alice] You are already linked to AliceDiscord.");
        }
    }

    @Test
    void unlinkSaysUnlinkedThenNotLinked() throws Exception {
        try (Harness h = Harness.connected()) {
            h.run("join Alice");
            h.run("as Alice /link");
            // (?s) lets .* span lines, so the whole text collapses to the captured digits.
            String code = h.await("finish linking").replaceAll("(?s).*Your link code: (\\d+).*", "$1");
            h.site("link " + code + " AliceDiscord");
            h.await("Linked Alice");
            h.run("join Bob");
            // Bob's first command, so no cooldown applies and he gets the not-linked reply.
            h.run("as Bob /unlink");
            h.await("[to Bob] Your account is not linked.");
            Thread.sleep(5000); // the plugin's cooldown, shared by /link and /unlink
            h.run("as Alice /unlink");
            h.await("[to Alice] Your account is no longer linked.");
            h.run("as Alice /unlink");
            h.await("[to Alice] Please wait a moment");
        }
    }

    @Test
    void reportChecksThenSendsAndHonoursBothRateLimits() throws Exception {
        try (Harness h = Harness.connected("report-cooldown-seconds: 10")) {
            h.run("join Alice");
            h.run("join Bob");
            h.run("as Alice /report Al x");
            h.await("[to Alice] Usage: /report <player> <reason>");
            // The line is trimmed and split on single spaces, so /report receives Bob, an empty
            // word and x; it must still give the usage text.
            h.run("as Alice /report Bob  x ");
            h.await("[to Alice] Usage: /report <player> <reason>");
            // Name matching ignores case, so alice is still the reporter herself.
            h.run("as Alice /report alice spam");
            h.await("[to Alice] You cannot report yourself.");
            h.run("as Alice /report Bob griefing again");
            h.await("[to Alice] Thanks, your report was sent to the staff.");
            // The body carries the reporter's UUID and name, the target, and the reason joined
            // from the remaining words.
            assertTrue(h.log().contains("POST /report {\"uuid\":\"" + h.server.players().stream()
                    .filter(p -> p.getName().equals("Alice")).findFirst().orElseThrow().getUniqueId()
                    + "\",\"name\":\"Alice\",\"target\":\"Bob\",\"reason\":\"griefing again\"}"));
            // Within the 10 s cooldown the repeat is refused with no request to the site.
            h.run("as Alice /report Bob griefing again");
            String wait = h.await("[to Alice] Please wait a moment");
            assertFalse(wait.contains("POST /report"));
            Thread.sleep(10_000);
            // Past the cooldown the report is posted again, yet the same attempt must end in the
            // wait text, so the site's own limit is expected to refuse it.
            h.run("as Alice /report Bob griefing again");
            h.await("POST /report");
            h.await("[to Alice] Please wait a moment");
            h.site("reports off");
            // With reports off on the site, Bob gets a separate refusal.
            h.run("as Bob /report Alice spamming");
            h.await("[to Bob] Reports are turned off.");
        }
    }

    @Test
    void discordShowsInviteFromHeartbeat() throws Exception {
        // No heartbeat has brought an invite, so /discord reports none; once connected, it shows
        // the invite the site was built with.
        try (Harness h = new Harness(false, false)) {
            h.run("join Alice");
            h.run("as Alice /discord");
            h.await("[to Alice] This server has no Discord invite yet.");
        }
        try (Harness h = Harness.connected()) {
            h.run("join Alice");
            h.run("as Alice /discord");
            h.await("[to Alice] Join our Discord: https://discord.gg/test");
        }
    }

    @Test
    void notConnectedWithoutKeyWithBadKeyOrWithSiteDown() throws Exception {
        try (Harness h = new Harness(false, false)) {
            h.run("join Alice");
            h.run("as Alice /link");
            h.await("[to Alice] This server is not connected to Atlas right now.");
            h.run("as Alice /report Bob griefing");
            h.await("[to Alice] This server is not connected to Atlas right now.");
        }
        // A well-formed key that the site rejects: logged at start, shown in status, and players
        // are answered as unconnected.
        try (Harness h = new Harness(false, true, "server-key: \"atl_" + "x".repeat(40) + "\"")) {
            h.await("The Atlas website rejected the server key.");
            h.run("atlas status");
            h.await("Atlas server key rejected");
            h.run("join Alice");
            h.run("as Alice /unlink");
            h.await("[to Alice] This server is not connected to Atlas right now.");
        }
        try (Harness h = Harness.connected()) {
            // After the site stops, players get the unconnected reply and status says it is
            // retrying.
            h.site.stop();
            h.run("join Alice");
            h.run("as Alice /link");
            h.await("[to Alice] This server is not connected to Atlas right now.");
            h.run("atlas status");
            h.await("Atlas website not reachable, retrying");
            h.run("as Alice /report Bob griefing");
            h.await("[to Alice] This server is not connected to Atlas right now.");
        }
    }
}
