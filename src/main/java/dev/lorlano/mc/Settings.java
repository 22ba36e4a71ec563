package dev.lorlano.mc;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * The configuration as an immutable thing. Built once from config.yml,
 * then never changed, so the async threads see one consistent set of settings.
 * (Bukkit's config is not thread-safe.)
 */
record Settings(
        String apiUrl,
        String serverKey,
        int heartbeatSeconds,
        int pollSeconds,
        boolean chatBridge,
        boolean sendJoin,
        boolean sendLeave,
        boolean sendDeath,
        boolean sendAdvancement,
        boolean sendBan,
        boolean sendGroups,
        boolean stats,
        int statsSeconds,
        // Throttle for in-game reports to the site.
        int reportCooldownSeconds,

        Map<String, String> messages
) {
    /** The example URL. Sending to it is pointless, the site does not exist. */
    static final String PLACEHOLDER_URL = "https://your-atlas-site.example/api/mc";

    static Settings load(FileConfiguration c) {
        // A missing key reads as "", which configured() rejects.
        String url = c.getString("api-url", "").trim();
        // Normalize away trailing slashes typed by hand.
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);

        // Start from the default messages so that an older config.yml without
        // new keys still has every message, then overlay what is there.
        Map<String, String> msgs = new HashMap<>();
        Configuration defaults = c.getDefaults();
        ConfigurationSection dm = defaults == null ? null : defaults.getConfigurationSection("messages");
        // Defaults first, then the file's values overwrite them key by key.
        if (dm != null) for (String k : dm.getKeys(false)) msgs.put(k, dm.getString(k, ""));
        ConfigurationSection m = c.getConfigurationSection("messages");
        if (m != null) for (String k : m.getKeys(false)) msgs.put(k, m.getString(k, ""));

        // Each value is clamped to a floor. For example, heartbeat-seconds: 5 becomes 10, and poll
        // 1 becomes 2.
        return new Settings(
                url,
                c.getString("server-key", "").trim(),
                Math.max(10, c.getInt("heartbeat-seconds", 30)),
                Math.max(2, c.getInt("poll-seconds", 5)),
                c.getBoolean("chat-bridge", true),
                c.getBoolean("events.join", true),
                c.getBoolean("events.leave", true),
                c.getBoolean("events.death", true),
                c.getBoolean("events.advancement", true),
                c.getBoolean("events.ban", true),
                c.getBoolean("send-groups", true),
                c.getBoolean("stats", true),
                Math.max(30, c.getInt("stats-every-seconds", 120)),
                Math.max(10, c.getInt("report-cooldown-seconds", 60)),
                msgs
        );
    }

    /**
     * Does a connection attempt even make sense? Requires a server key and a
     * usable api-url that is not the placeholder.
     */
    boolean configured() {
        // The placeholder passes urlProblem(), so it has to be rejected here.
        return !serverKey.isEmpty() && !apiUrl.isEmpty()
                && !apiUrl.equals(PLACEHOLDER_URL)
                && urlProblem() == null;
    }

    /**
     * Is the configured api-url safe and sensible to use at all? The
     * server key authenticates the whole exchange (commands, events) to the site, so
     * it must never travel in cleartext, and the URL must be a well-formed https
     * address with a host. Returns null when usable or unset, otherwise a short
     * human-readable reason the admin can act on.
     */
    String urlProblem() {
        // Returning null here keeps the unset and placeholder cases out of the error message.
        // configured() rejects them.
        if (apiUrl.isEmpty() || apiUrl.equals(PLACEHOLDER_URL)) return null; // unset, handled elsewhere
        URI u;
        try {
            u = new URI(apiUrl);
        } catch (URISyntaxException e) {
            return "api-url is not a valid URL";
        }
        String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase(Locale.ROOT);
        // java.net.URI returns IPv6 hosts with brackets, which is why "[::1]" is compared
        // bracketed.
        String host = u.getHost() == null ? "" : u.getHost().toLowerCase(Locale.ROOT);
        // Checked before the scheme, so "https:/api" reports a missing host.
        if (host.isEmpty()) return "api-url has no host name";
        if (scheme.equals("https")) return null;
        if (scheme.equals("http")) {
            // Only loopback may use plain http (local dev); anything reachable by a
            // third party must be encrypted, or the key + command channel leak.
            if (host.equals("localhost") || host.equals("127.0.0.1") || host.equals("[::1]")) return null;
            return "api-url uses plain http://, which would send the server key unencrypted and let anyone in between send console commands. Use the https:// address shown on the Atlas website (http:// is only allowed for localhost / 127.0.0.1 / [::1] testing)";
        }
        return "api-url must start with https://";
    }

    String msg(String key) {
        // Unknown keys yield an empty message.
        return messages.getOrDefault(key, "");
    }
}
