/*
 * Bukkit plugin that connects a Minecraft server to the Atlas website through ApiClient and
 * Bridge. It handles the player commands /link, /unlink, /report and /discord, and the
 * console/admin command /atlas. startBridge() rebuilds Settings, ApiClient and Bridge from
 * config.yml. It runs on enable and again on every reload, connect and disconnect, so the
 * settings, api and bridge fields always point at the latest instances. Player commands check the
 * connection and a per-player cooldown, then send async API calls. Their futures complete on HTTP
 * threads, so later() hands each reply back to the server main thread and looks the player up
 * again by UUID. writeKey() edits config.yml on disk before startBridge() reloads it.
 */
package dev.lorlano.mc;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

public final class AtlasPlugin extends JavaPlugin implements TabCompleter {
    /**
     * Minimum gap in milliseconds between a player's /link or /unlink uses, shared across both
     * commands.
     */
    private static final long LINK_COOLDOWN_MS = 5000;
    /**
     * Accepted /report target names: 3 to 16 letters, digits or underscores.
     */
    private static final Pattern NAME_RE = Pattern.compile("^[A-Za-z0-9_]{3,16}$");

    private Settings settings;
    private ApiClient api;
    private Bridge bridge;
    private LuckPermsHook luckPerms;
    private Stats stats;
    /**
     * Keyed by player UUID; the value is the epoch-millisecond time of the last accepted /link or
     * /unlink.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();
    /**
     * Same shape as cooldowns, but only for /report, with the period taken from settings.
     */
    private final Map<UUID, Long> reportCooldowns = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        saveDefaultConfig();
        stats = new Stats();
        Bukkit.getPluginManager().registerEvents(stats, this);
        // The hook is created only when LuckPerms is loaded. Throwable is caught so a failure
        // while creating the hook leaves luckPerms null without aborting the rest of onEnable.
        if (Bukkit.getPluginManager().getPlugin("LuckPerms") != null) {
            try {
                luckPerms = new LuckPermsHook();
                getLogger().info("LuckPerms found: player groups will be sent for rank sync.");
            } catch (Throwable t) {
                getLogger().warning("LuckPerms is installed but could not be hooked: " + t.getMessage());
            }
        }
        // getCommand returns null for a name not declared in plugin.yml, so the null check skips
        // those names.
        for (String c : List.of("link", "unlink", "atlas", "report", "discord")) {
            var cmd = getCommand(c);
            if (cmd != null) {
                cmd.setExecutor(this);
                cmd.setTabCompleter(this);
            }
        }
        startBridge();
    }

    @Override
    public void onDisable() {
        if (bridge != null) {
            bridge.stop();
            bridge.flushOnShutdown();
        }
        if (api != null) api.close();
    }

    private void startBridge() {
        // The old bridge is stopped and its listeners unregistered before a new one is registered,
        // so events are not handled by two bridges.
        if (bridge != null) {
            bridge.stop();
            org.bukkit.event.HandlerList.unregisterAll(bridge);
        }
        if (api != null) api.close();
        // The config is re-read from disk, which picks up edits made by writeKey() and by hand.
        reloadConfig();
        settings = Settings.load(getConfig());
        stats.setEnabled(settings.stats());
        // A fresh client starts from NOT_SET or CONNECTING, with its failure count and backoff
        // cleared.
        api = new ApiClient(getLogger(), settings);
        bridge = new Bridge(this, settings, api, luckPerms, stats);
        Bukkit.getPluginManager().registerEvents(bridge, this);
        bridge.start();
        String urlProblem = settings.urlProblem();
        if (urlProblem != null) {
            getLogger().warning("NOT connecting to Atlas: " + urlProblem + ". Fix api-url in plugins/Atlas/config.yml, then run /atlas reload.");
        } else if (!settings.configured()) {
            getLogger().warning("Not connected yet: set api-url and server-key in plugins/Atlas/config.yml (get the key on the Atlas website, Minecraft page), then run /atlas reload.");
        }
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        switch (command.getName().toLowerCase()) {
            case "link" -> link(sender);
            case "unlink" -> unlink(sender);
            case "atlas" -> admin(sender, args);
            case "report" -> report(sender, args);
            case "discord" -> discord(sender);
            default -> { return false; }
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        // Subcommands are offered only to senders with atlas.admin, filtered by the prefix typed
        // so far.
        if (command.getName().equalsIgnoreCase("atlas") && args.length == 1 && sender.hasPermission("atlas.admin")) {
            return List.of("connect", "disconnect", "reload", "status").stream().filter(s -> s.startsWith(args[0].toLowerCase())).toList();
        }
        if (command.getName().equalsIgnoreCase("report") && args.length == 1) {
            String start = args[0].toLowerCase();
            return Bukkit.getOnlinePlayers().stream()
                    .filter(p -> !(sender instanceof Player s) || s.canSee(p))
                    .map(Player::getName)
                    .filter(n -> n.toLowerCase().startsWith(start))
                    .sorted().limit(50).toList();
        }
        return List.of();
    }

    // /report <player> <reason>
    private void report(CommandSender sender, String[] args) {
        if (!(sender instanceof Player p)) { sender.sendMessage("Only players can use /report."); return; }
        // args[0] must look like a Minecraft name and at least one word of reason must follow.
        if (args.length < 2 || !NAME_RE.matcher(args[0]).matches()) {
            p.sendMessage(Text.format(settings.msg("report-usage")));
            return;
        }
        if (args[0].equalsIgnoreCase(p.getName())) {
            p.sendMessage(Text.format(settings.msg("report-self")));
            return;
        }
        // For example, "/report Steve x y" gives the reason "x y", which has 3 characters and
        // passes the length check below.
        String reason = String.join(" ", java.util.Arrays.copyOfRange(args, 1, args.length)).trim();
        if (reason.length() < 3) { p.sendMessage(Text.format(settings.msg("report-usage"))); return; }
        if (reason.length() > 200) reason = reason.substring(0, 200);
        // Java evaluates && before ||, so the command is blocked when Atlas is unconfigured, the
        // key is rejected, or the site is DOWN and still in backoff. CONNECTING, OK and DOWN after
        // backoff all pass, so a request can test whether the site is back.
        if (!settings.configured() || api.state() == ApiClient.State.BAD_KEY || !api.ready() && api.state() == ApiClient.State.DOWN) {
            p.sendMessage(Text.format(settings.msg("not-connected")));
            return;
        }
        long now = System.currentTimeMillis();
        Long last = reportCooldowns.get(p.getUniqueId());
        if (last != null && now - last < settings.reportCooldownSeconds() * 1000L) {
            p.sendMessage(Text.format(settings.msg("wait")));
            return;
        }
        // The cooldown is stored before the request, so a report that fails still counts against
        // the cooldown.
        reportCooldowns.put(p.getUniqueId(), now);
        UUID id = p.getUniqueId();
        bridge.report(p, args[0], reason).thenAccept(res -> {
            String key;
            // Status -1 (no reply) and 5xx map to not-connected. Any other failed status below
            // 500, including redirects, maps to error: for example 404 gives error and 502 gives
            // not-connected.
            if (!res.ok()) key = res.status() >= 0 && res.status() < 500 ? "error" : "not-connected";
            else if (res.body().has("sent") && res.body().get("sent").getAsBoolean()) key = "report-sent";
            else {
                String why = res.body().has("why") ? res.body().get("why").getAsString() : "";
                // The server explains an unsent report through "why": "slow" means rate limited,
                // and any other value or a missing field means reports are off.
                key = why.equals("slow") ? "wait" : "report-off";
            }
            // thenAccept runs on an HTTP thread, so the message goes through later() to reach the
            // main thread.
            later(id, pl -> pl.sendMessage(Text.format(settings.msg(key))));
        });
    }

    // /discord: shows the Discord invite; clicking the line opens it.
    private void discord(CommandSender sender) {
        // When bridge is null the invite is treated as missing.
        String invite = bridge == null ? "" : bridge.discordInvite();
        if (invite.isEmpty()) {
            sender.sendMessage(Text.format(settings.msg("discord-none")));
            return;
        }
        sender.sendMessage(Text.format(settings.msg("discord-invite"), "invite", invite)
                .clickEvent(ClickEvent.openUrl(invite))
                .hoverEvent(HoverEvent.showText(Component.text(
                        "Click to open " + invite, NamedTextColor.GRAY))));
    }

    // Shared gate for /link and /unlink: only when connected, and at most once
    // every few seconds per player.
    private boolean usable(Player p) {
        // Same connection test as in report(): blocked when unconfigured, when the key is
        // rejected, or when DOWN and still in backoff.
        if (!settings.configured() || api.state() == ApiClient.State.BAD_KEY || !api.ready() && api.state() == ApiClient.State.DOWN) {
            p.sendMessage(Text.format(settings.msg("not-connected")));
            return false;
        }
        long now = System.currentTimeMillis();
        Long last = cooldowns.get(p.getUniqueId());
        if (last != null && now - last < LINK_COOLDOWN_MS) {
            p.sendMessage(Text.format(settings.msg("wait")));
            return false;
        }
        // Only requests that pass both checks start a new cooldown.
        cooldowns.put(p.getUniqueId(), now);
        return true;
    }

    private void later(UUID id, Consumer<Player> fn) {
        // The scheduler rejects tasks from a disabled plugin, so replies that arrive after
        // shutdown are dropped.
        if (!isEnabled()) return;
        Bukkit.getScheduler().runTask(this, () -> {
            // The player is looked up again because they may have logged out while the request was
            // running; a null result skips the callback.
            Player p = Bukkit.getPlayer(id);
            if (p != null) fn.accept(p);
        });
    }

    private void link(CommandSender sender) {
        if (!(sender instanceof Player p)) { sender.sendMessage("Only players can use /link."); return; }
        if (!usable(p)) return;
        UUID id = p.getUniqueId();
        String name = p.getName();
        // Two steps: first ask whether this UUID is already linked, and only if not, request a
        // code. thenCompose chains the second request into the same future.
        api.get("/link/status?uuid=" + ApiClient.enc(id.toString())).thenCompose(st -> {
            if (st.ok() && st.body().has("linked") && st.body().get("linked").getAsBoolean()) {
                // A missing or JSON-null discordName falls back to a generic phrase.
                String discord = st.body().has("discordName") && !st.body().get("discordName").isJsonNull()
                        ? st.body().get("discordName").getAsString() : "your Discord account";
                later(id, pl -> pl.sendMessage(Text.format(settings.msg("already-linked"), "discord", discord)));
                return CompletableFuture.completedFuture(null);
            }
            // Checked after the linked test because that test already requires ok(); a failed
            // status lookup reports the error and never asks for a code.
            if (!st.ok()) {
                later(id, pl -> pl.sendMessage(Text.format(settings.msg(st.status() >= 0 && st.status() < 500 ? "error" : "not-connected"))));
                return CompletableFuture.completedFuture(null);
            }
            JsonObject body = new JsonObject();
            body.addProperty("uuid", id.toString());
            body.addProperty("name", name);
            return api.post("/link/code", body).thenAccept(res -> {
                if (res.ok() && res.body().has("code")) {
                    String code = res.body().get("code").getAsString();
                    // Clicking the code copies only the code.
                    Component codeComp =
                            Component.text(code)
                                    .clickEvent(ClickEvent.copyToClipboard(code))
                                    .hoverEvent(HoverEvent.showText(Component.text(
                                            "Click to copy", NamedTextColor.GRAY)));
                    // The command text the player can copy from the hint line.
                    String slash = "/link code:" + code;
                    // Clicking either line copies what it describes: the code, or the
                    // typed command.
                    Component line1 =
                            Text.format(settings.msg("link-code"), "code", codeComp)
                                    .clickEvent(ClickEvent.copyToClipboard(code));
                    Component line2 =
                            Text.format(settings.msg("link-hint"), "code", code)
                                    .clickEvent(ClickEvent.copyToClipboard(slash))
                                    .hoverEvent(HoverEvent.showText(Component.text(
                                            "Click to copy " + slash, NamedTextColor.GRAY)));
                    // Both lines are sent in one task, so they always arrive together and in
                    // order.
                    later(id, pl -> {
                        pl.sendMessage(line1);
                        pl.sendMessage(line2);
                    });
                    return;
                }
                // Reached for any failed reply, and for a successful reply with no "code" field,
                // which has status below 500 and so shows "error".
                later(id, pl -> pl.sendMessage(Text.format(settings.msg(res.status() >= 0 && res.status() < 500 ? "error" : "not-connected"))));
            });
        });
    }

    private void unlink(CommandSender sender) {
        if (!(sender instanceof Player p)) { sender.sendMessage("Only players can use /unlink."); return; }
        if (!usable(p)) return;
        UUID id = p.getUniqueId();
        JsonObject body = new JsonObject();
        body.addProperty("uuid", id.toString());
        api.post("/unlink", body).thenAccept(res -> {
            String key;
            if (!res.ok()) key = res.status() >= 0 && res.status() < 500 ? "error" : "not-connected";
            else key = res.body().has("wasLinked") && !res.body().get("wasLinked").getAsBoolean() ? "not-linked" : "unlinked";
            later(id, pl -> pl.sendMessage(Text.format(settings.msg(key))));
        });
    }

    /**
     * A key is "atl_" followed by 32 to 128 letters, digits, underscores or hyphens, so 36 to 132
     * characters in all.
     */
    private static final Pattern KEY_RE = Pattern.compile("^atl_[A-Za-z0-9_-]{32,128}$");
    /**
     * MULTILINE makes ^ and $ match each line, so this finds a whole server-key line at any
     * indentation. Group 1 keeps that indentation.
     */
    private static final Pattern KEY_LINE = Pattern.compile("^(\\s*)server-key\\s*:.*$", Pattern.MULTILINE);

    /** Shows a key as atl_Ab3D…WX9z: enough to confirm which key, never the key itself. */
    static String mask(String key) {
        // For example, a 40-character key shows its first 8 characters (atl_ plus 4), an ellipsis,
        // then its last 4. Keys of 12 characters or fewer show only the prefix.
        if (key.length() <= 12) return "atl_…";
        return key.substring(0, 8) + "…" + key.substring(key.length() - 4);
    }

    // /atlas connect <key>: paste into the server console (one command instead of
    // editing config.yml by hand). Writes the key, reloads, and reports the result right away.
    private void connect(CommandSender sender, String[] args) {
        if (sender instanceof Player) sender.sendMessage(Component.text(
                "Tip: run this from the server console so the key stays out of chat and logs.", NamedTextColor.GRAY));
        if (args.length < 2) {
            sender.sendMessage(Component.text(
                    "Usage: /atlas connect <key>  (copy the key from the Atlas website, Minecraft page)", NamedTextColor.RED));
            return;
        }
        String key = args[1].trim();
        if (!KEY_RE.matcher(key).matches()) {
            sender.sendMessage(Component.text(
                    "That is not an Atlas server key. It starts with atl_ and is about 47 characters long.", NamedTextColor.RED));
            return;
        }
        // A key is useless without a real api-url, so an empty URL or the shipped placeholder is
        // rejected before anything is written.
        if (!settings.configured() && (settings.apiUrl().isEmpty()
                || settings.apiUrl().equals(Settings.PLACEHOLDER_URL))) {
            sender.sendMessage(Component.text(
                    "Set api-url in plugins/Atlas/config.yml first (shown on the Atlas website), then run this again.", NamedTextColor.RED));
            return;
        }
        if (settings.urlProblem() != null) {
            sender.sendMessage(Component.text("Not connecting: " + settings.urlProblem()
                    + ". Fix api-url in plugins/Atlas/config.yml, run /atlas reload, then run this again.", NamedTextColor.RED));
            return;
        }
        // The key must be written to disk first, because startBridge() rebuilds everything from
        // the reloaded config.yml.
        if (!writeKey(sender, key)) return;
        startBridge();
        sender.sendMessage(Component.text("Key " + mask(key) + " saved. Connecting...", NamedTextColor.YELLOW));
        // Uses the new bridge created just above; a null future means no check could start.
        CompletableFuture<ApiClient.Response> future = bridge.heartbeatNow();
        if (future == null) {
            sender.sendMessage(Component.text(
                    "Saved, but could not start a check. See /atlas status in a moment.", NamedTextColor.YELLOW));
            return;
        }
        // Captured before the async callback, because a later reload may replace settings.
        String url = settings.apiUrl();
        future.thenAccept(res -> {
            Component msg;
            // The branches mirror ApiClient's own sorting of the reply: success, rejected key,
            // rate limit, and everything else as unreachable.
            if (res.ok()) {
                String g = res.body().has("guildName") && !res.body().get("guildName").isJsonNull()
                        ? res.body().get("guildName").getAsString() : "";
                msg = Component.text(g.isEmpty()
                        ? "Connected to Atlas (the bot will show the Discord server name once it is online)."
                        : "Connected to " + g + ".", NamedTextColor.GREEN);
            } else if (res.status() == 401 || res.status() == 403) {
                msg = Component.text("The website rejected key " + mask(key)
                        + ". Make a new key on the Atlas website (Minecraft page) and try again.", NamedTextColor.RED);
            } else if (res.status() == 429) {
                msg = Component.text(
                        "The website is rate limiting this server. Wait a few minutes; the plugin keeps retrying.", NamedTextColor.RED);
            } else {
                msg = Component.text("Could not reach the Atlas website at " + url
                        + ". Check api-url; the plugin keeps retrying in the background.", NamedTextColor.RED);
            }
            // Sent on the main thread; dropped if the plugin was disabled meanwhile.
            if (isEnabled()) Bukkit.getScheduler().runTask(this, () -> sender.sendMessage(msg));
        });
    }

    // /atlas disconnect: remove the key from config.yml and stop connecting.
    private void disconnect(CommandSender sender) {
        // Writes an empty quoted value, then rebuilds the client and bridge from that config.
        if (!writeKey(sender, "")) return;
        startBridge();
        sender.sendMessage(Component.text("Disconnected. The server key was removed from config.yml.", NamedTextColor.GREEN));
    }

    // Write (or clear) the existing server-key line in config.yml with a
    // targeted replace, so all the comments and the rest of the file survive.
    // Falls back to the YAML API only if the line is missing.
    private boolean writeKey(CommandSender sender, String key) {
        java.io.File file = new java.io.File(getDataFolder(), "config.yml");
        // KEY_RE limits a key to letters, digits, underscores and hyphens, so the value is quoted
        // without escaping.
        String value = "server-key: \"" + key + "\"";
        try {
            // A missing file reads as empty text, which finds no key line and takes the YAML
            // fallback.
            String text = file.exists() ? java.nio.file.Files.readString(file.toPath(), StandardCharsets.UTF_8) : "";
            java.util.regex.Matcher m = KEY_LINE.matcher(text);
            if (m.find()) {
                // Only the first matching line is replaced, with its indentation kept; the rest of
                // the file stays byte for byte.
                text = text.substring(0, m.start()) + m.group(1) + value + text.substring(m.end());
                java.nio.file.Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
            } else {
                // The fallback saves the whole file from the in-memory config.
                getConfig().set("server-key", key);
                saveConfig();
            }
            return true;
        } catch (java.io.IOException e) {
            sender.sendMessage(Component.text("Could not save config.yml: " + e.getMessage(), NamedTextColor.RED));
            return false;
        }
    }

    private void admin(CommandSender sender, String[] args) {
        // With no arguments, /atlas shows status.
        String sub = args.length > 0 ? args[0].toLowerCase() : "status";
        if (sub.equals("connect")) { connect(sender, args); return; }
        if (sub.equals("disconnect")) { disconnect(sender); return; }
        if (sub.equals("reload")) {
            startBridge();
            sender.sendMessage(Component.text("Atlas reloaded." + (settings.configured() ? " Connecting..."
                    : settings.urlProblem() != null ? " Not connecting: " + settings.urlProblem() + "." : " Set api-url and server-key in config.yml first."), NamedTextColor.GREEN));
            return;
        }
        if (!sub.equals("status")) {
            sender.sendMessage(Component.text("Usage: /atlas <connect <key>|disconnect|reload|status>", NamedTextColor.RED));
            return;
        }
        ApiClient.State st = api.state();
        NamedTextColor color = switch (st) {
            case OK -> NamedTextColor.GREEN;
            case CONNECTING -> NamedTextColor.YELLOW;
            default -> NamedTextColor.RED;
        };
        String state = switch (st) {
            case OK -> "connected";
            case CONNECTING -> "connecting";
            case NOT_SET -> settings.urlProblem() != null ? "not connecting (unsafe api-url, see console)" : "not set up (api-url / server-key missing)";
            case BAD_KEY -> "server key rejected";
            case DOWN -> "website not reachable, retrying";
        };
        // Zero means no success since the current client was created in the last startBridge().
        long last = api.lastOkAt();
        sender.sendMessage(Component.text("Atlas ", NamedTextColor.AQUA).append(Component.text(state, color)));
        // API and key (masked: a leaked /atlas status never reveals the full key)
        sender.sendMessage(Component.text("API: " + (settings.apiUrl().isEmpty() ? "-" : settings.apiUrl())
                + " | Key: " + (settings.serverKey().isEmpty() ? "none" : mask(settings.serverKey())),
                NamedTextColor.GRAY));
        // Printed only when the bridge reports a non-empty Discord server name.
        if (!bridge.guildName().isEmpty()) {
            sender.sendMessage(Component.text("Discord server: " + bridge.guildName(), NamedTextColor.GRAY));
        }
        sender.sendMessage(Component.text("Last reply: " + (last == 0 ? "never"
                : new java.text.SimpleDateFormat("HH:mm:ss").format(new java.util.Date(last))), NamedTextColor.GRAY));
        sender.sendMessage(Component.text("Chat bridge: " + (settings.chatBridge() ? "on" : "off")
                + " | LuckPerms: " + (luckPerms != null ? "yes" : "no")
                + " | Waiting events: " + bridge.bufferedEvents(), NamedTextColor.GRAY));
    }
}
