package dev.lorlano.mc;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.papermc.paper.advancement.AdvancementDisplay;
import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.kyori.adventure.text.Component;

import org.bukkit.BanEntry;
import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.GameRule;
import org.bukkit.ban.ProfileBanList;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.scheduler.BukkitTask;

/**
 * The conversation with Discord.
 *
 * The heartbeat collects the player list and TPS on the main thread and hands
 * the body to the ApiClient, which does the HTTP work asynchronously. Polling
 * and event flushing run on async timers.
 *
 * At most one request of each kind is in flight: until a heartbeat is answered,
 * the next one is not built and sent.
 *
 * Joins, leaves, deaths, advancements, chat and bans are queued and sent in
 * batches by a separate timer, so the Bukkit event handlers stay cheap.
 */
final class Bridge implements Listener {

    /**
     * Cap on queued events. A new event beyond it drops the oldest one, and a re-queued batch
     * beyond it drops the newest ones.
     */
    private static final int MAX_BUFFER = 500;  // pending messages
    private static final int BATCH      = 100;  // events per request
    /**
     * Once a pass sees more entries than this, checkBans stops watching. Nothing in this class
     * turns watching back on.
     */
    private static final int MAX_BANS_WATCHED = 20_000;  // beyond this: too big for regular watching

    private final AtlasPlugin plugin;
    private final Settings settings;
    private final ApiClient api;
    private final LuckPermsHook luckPerms;   // null if LuckPerms is not installed
    private final Stats stats;
    /**
     * Starts at construction time, so the first stats batch waits a full statsSeconds after that.
     */
    private volatile long lastStatsAt = System.currentTimeMillis();

    private volatile String guildName = "";
    private volatile String discordInvite = "";
    /** What the site last reported back. */
    String guildName() { return guildName; }
    String discordInvite() { return discordInvite; }

    /** Ban-watch state: the ban entries seen in the last pass; null = no snapshot taken yet. */
    private Set<String> knownBans = null;
    /**
     * Set either by an oversized list or by any failure while reading it. Nothing here clears it.
     */
    private boolean bansTooMany = false;

    // Join/death/chat… piles up here and is flushed in batches.
    private final ConcurrentLinkedDeque<JsonObject> events = new ConcurrentLinkedDeque<>();

    // At most one of each request in flight. Prevents pile-ups against down time.
    private final AtomicBoolean heartbeatBusy = new AtomicBoolean();
    private final AtomicBoolean pollBusy = new AtomicBoolean();
    private final AtomicBoolean eventsBusy = new AtomicBoolean();

    // Remember IDs we have already executed/shown once (echo protection).
    private final Set<Long> doneCommands = new LinkedHashSet<>();
    private final Set<Long> doneChat = new LinkedHashSet<>();

    private final List<BukkitTask> tasks = new ArrayList<>();

    Bridge(AtlasPlugin plugin, Settings settings, ApiClient api, LuckPermsHook luckPerms, Stats stats) {
        this.plugin = plugin;
        this.settings = settings;
        this.api = api;
        this.luckPerms = luckPerms;
        this.stats = stats;
    }

    /** How many queued events are still waiting to reach the site. */
    int bufferedEvents() { return events.size(); }

    void start() {
        // Seconds to ticks at 20 ticks per second. For example, 30 s gives 600 ticks. Settings
        // clamps the heartbeat to at least 10 s, which is 200 ticks.
        // Repeating timers. A heartbeat is skipped while the previous one is outstanding.
        tasks.add(Bukkit.getScheduler().runTaskTimer(plugin, this::heartbeat, 40L, settings.heartbeatSeconds() * 20L));
        tasks.add(Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::poll, 60L, settings.pollSeconds() * 20L));
        tasks.add(Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::flushEvents, 40L, 40L));
        if (settings.sendBan()) {
            // Runs on the main thread because it reads the ban list: first after 5 s, then every
            // 60 s.
            tasks.add(Bukkit.getScheduler().runTaskTimer(plugin, this::checkBans, 100L, 1200L)); // first shortly after start, then once a minute
        }
    }

    /**
     * Built-in ban bridge: watches Bukkit's ban list and queues new bans as
     * "ban" events for Discord. Runs on the main thread. For very large lists
     * watching is switched off; the ban still works, it just no longer lands
     * in Discord.
     */
    private void checkBans() {
        if (api.state() == ApiClient.State.NOT_SET || bansTooMany) return;
        try {
            ProfileBanList list = Bukkit.getBanList(BanList.Type.PROFILE);
            Set<BanEntry<PlayerProfile>> entries = list.getEntries();
            if (entries.size() > MAX_BANS_WATCHED) {
                bansTooMany = true;
                plugin.getLogger().info("The ban list has more than 20000 entries; ban messages to Discord are off.");
                return;
            }
            Set<String> now = new HashSet<>();
            for (var e : entries) {
                PlayerProfile p = e.getBanTarget();
                if (p == null || p.getId() == null) continue; // only profiles with a UUID
                // The key is the UUID plus the creation time, so a later re-ban of the same player
                // counts as new. A missing date gives "<uuid>:0".
                String key = p.getId() + ":" + (e.getCreated() == null ? 0L : e.getCreated().getTime());
                now.add(key);
                // A ban with no name still enters the snapshot, so it is never reported on a later
                // pass either.
                if (knownBans != null && !knownBans.contains(key) && p.getName() != null) {
                    queueRaw("ban", p.getId(), p.getName(), e.getReason() == null ? "" : e.getReason(), e.getSource());
                }
            }
            // Replacing the set also forgets lifted bans.
            knownBans = now; // First pass only takes the snapshot, no mass report.
        } catch (Throwable t) {
            bansTooMany = true;
            plugin.getLogger().warning("Could not read the ban list, ban messages to Discord are off: " + t);
        }
    }

    /** A player reports a rule breaker in-game. The vetting lives on the site. */
    CompletableFuture<ApiClient.Response> report(Player reporter, String target, String reason) {
        JsonObject body = new JsonObject();
        body.addProperty("uuid", reporter.getUniqueId().toString());
        body.addProperty("name", reporter.getName());
        body.addProperty("target", target);
        body.addProperty("reason", reason);
        return api.post("/report", body);
    }

    void stop() {
        tasks.forEach(BukkitTask::cancel);
        tasks.clear();
    }

    /** Heartbeat only if no outstanding one. */
    void heartbeat() { heartbeatNow(); }

    /**
     * Sends a heartbeat now unless the API is not ready or one is still
     * outstanding. Returns the in-flight future, or null when nothing was sent.
     */
    CompletableFuture<ApiClient.Response> heartbeatNow() {
        // Claims the flag atomically. On the normal path the whenComplete in sendHeartbeat
        // releases it. A synchronous throw is released here instead.
        if (!api.ready() || !heartbeatBusy.compareAndSet(false, true)) return null;
        try {
            return sendHeartbeat();
        } catch (Throwable t) {
            heartbeatBusy.set(false);
            plugin.getLogger().warning("Heartbeat failed: " + t);
            return null;
        }
    }

    private CompletableFuture<ApiClient.Response> sendHeartbeat() {
        JsonObject body = new JsonObject();
        body.addProperty("online", true);
        body.addProperty("version", Bukkit.getMinecraftVersion());
        body.addProperty("motd", Text.plain(Bukkit.motd()));
        body.addProperty("max", Bukkit.getMaxPlayers());
        // Rounds to two decimals, for example 19.987 becomes 1998.7, rounds to 1999, giving 19.99.
        body.addProperty("tps", Math.round(Bukkit.getTPS()[0] * 100.0) / 100.0);

        JsonArray players = new JsonArray();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (isVanished(p)) continue; // vanished players stay out of the status
            JsonObject o = new JsonObject();
            o.addProperty("uuid", p.getUniqueId().toString());
            o.addProperty("name", p.getName());
            JsonArray groups = new JsonArray(); // LuckPerms groups, if enabled
            if (luckPerms != null && settings.sendGroups()) {
                try {
                    luckPerms.groups(p.getUniqueId()).forEach(groups::add);
                } catch (Throwable ignored) {} // LuckPerms hiccup: send without groups
            }
            o.add("groups", groups);
            players.add(o);
        }
        body.add("players", players);

        // Stats batch every statsSeconds; put back on a retryable failure so nothing is lost.
        JsonArray sent = null;
        long now = System.currentTimeMillis();
        // Only checked on heartbeats, so the real interval rounds up to the heartbeat period. With
        // 120 s stats and a 30 s heartbeat, every 4th heartbeat carries stats.
        if (settings.stats() && now - lastStatsAt >= settings.statsSeconds() * 1000L) {
            lastStatsAt = now;
            sent = stats.drain();
            // An empty drain sends no "stats" key and leaves nothing to restore.
            if (!sent.isEmpty()) body.add("stats", sent); else sent = null;
        }
        final JsonArray batch = sent;

        return api.post("/heartbeat", body).whenComplete((res, err) -> {
            heartbeatBusy.set(false); // May run on another thread; the flag is atomic.
            // A non-retryable answer such as 400 drops the drained batch.
            if (batch != null && retryable(res)) stats.restore(batch);
            if (res != null && res.ok()) {
                JsonObject b = res.body();
                if (b.has("guildName") && !b.get("guildName").isJsonNull())
                    guildName = b.get("guildName").getAsString();
                // Lenient: a non-primitive value must not throw here.
                discordInvite = b.has("discordInvite") && b.get("discordInvite").isJsonPrimitive()
                        ? b.get("discordInvite").getAsString() : "";
            }
            // Failures are not retried here; the next timer cycle sends again.
        });
    }

    /** Failures worth retrying: no answer, server errors, rate limits and auth errors. The data is kept for the next attempt. */
    private static boolean retryable(ApiClient.Response res) {
        // A null response covers an exceptional completion. Any negative status also counts as no
        // answer.
        return res == null || res.status() < 0 || res.status() >= 500 || res.status() == 429
                || res.status() == 401 || res.status() == 403;
    }

    /** Vanish plugins mark players with "vanished" metadata; they stay out of the Discord status. */
    private static boolean isVanished(Player p) {
        // Any plugin's "vanished" value that reads true is enough.
        for (MetadataValue v : p.getMetadata("vanished")) {
            if (v.asBoolean()) return true;
        }
        return false;
    }

    /** Fetches commands and Discord chat from the site. Handling them runs on the main thread. */
    private void poll() {
        // Every path below must release pollBusy: failure, empty reply, disabled plugin, or ack().
        if (!api.ready() || !pollBusy.compareAndSet(false, true)) return;
        api.get("/poll").whenComplete((res, err) -> {
            if (res == null || !res.ok()) {
                pollBusy.set(false);
                return;
            }
            JsonArray cmds = arr(res.body(), "commands");
            JsonArray chat = arr(res.body(), "chat");
            if (cmds.isEmpty() && chat.isEmpty()) {
                pollBusy.set(false);
                return;
            }
            // Bukkit refuses to schedule tasks for a disabled plugin, so release and stop here.
            if (!plugin.isEnabled()) { pollBusy.set(false); return; }
            // Acknowledge in finally so an exception does not leave handled work unacknowledged.
            Bukkit.getScheduler().runTask(plugin, () -> {
                List<Long> ackCmds = new ArrayList<>();
                List<Long> ackChat = new ArrayList<>();
                try {
                    runCommands(cmds, ackCmds);
                    showChat(chat, ackChat);
                } finally {
                    ack(ackCmds, ackChat); // also acknowledges what we chose not to run (echo), so it isn't re-sent
                }
            });
        });
    }

    private void runCommands(JsonArray cmds, List<Long> ack) {
        ConsoleCommandSender console = Bukkit.getConsoleSender();
        for (JsonElement el : cmds) {
            if (!el.isJsonObject()) continue; // one bad entry must not abort the whole batch (poison pill)
            JsonObject o = el.getAsJsonObject();
            // Entries without a positive ID are neither run nor acknowledged.
            long id = o.has("id") ? o.get("id").getAsLong() : -1L;
            String cmd = o.has("command") ? o.get("command").getAsString() : "";
            if (id <= 0) continue;
            // Acknowledged before the duplicate check, so a re-sent ID is confirmed again but not
            // run twice.
            ack.add(id);
            // A blank command is still acknowledged and remembered, just never dispatched.
            if (!remember(doneCommands, id) || cmd.isBlank()) continue;
            try {
                plugin.getLogger().info("Running command from Discord: /" + cmd);
                Bukkit.dispatchCommand(console, cmd);
            } catch (Exception e) {
                plugin.getLogger().warning("Command from Discord failed: /" + cmd + " (" + e.getMessage() + ")");
            }
        }
    }

    private void showChat(JsonArray chat, List<Long> ack) {
        for (JsonElement el : chat) {
            if (!el.isJsonObject()) continue; // poison-pill guard, see runCommands
            JsonObject o = el.getAsJsonObject();
            long id = o.has("id") ? o.get("id").getAsLong() : -1L;
            if (id <= 0) continue;
            ack.add(id); // acknowledge even when chat is off, so it isn't sent again
            // With the chat bridge off, IDs are acknowledged but not remembered.
            if (!settings.chatBridge() || !remember(doneChat, id)) continue;
            String author = o.has("author") ? o.get("author").getAsString() : "Discord";
            String message = o.has("message") ? o.get("message").getAsString() : "";
            if (message.isBlank()) continue;
            Bukkit.getServer().sendMessage(Text.format(settings.msg("discord-chat"), "author", author, "message", message));
        }
    }

    /**
     * Releases pollBusy itself: at once when there is nothing to send, otherwise when the ack
     * request completes, whatever its outcome.
     */
    private void ack(List<Long> cmds, List<Long> chat) {
        if (cmds.isEmpty() && chat.isEmpty()) { pollBusy.set(false); return; }
        JsonObject body = new JsonObject();
        JsonArray a = new JsonArray();
        cmds.forEach(a::add);
        JsonArray b = new JsonArray();
        chat.forEach(b::add);
        body.add("commands", a);
        body.add("chat", b);
        api.post("/ack", body).whenComplete((res, err) -> pollBusy.set(false));
    }

    /** Keep only a small window as protection against double execution. Returns false if ID is already known. */
    private static boolean remember(Set<Long> set, long id) {
        // At most 1000 IDs are kept. Re-adding a known ID does not move it to the newest position.
        if (!set.add(id)) return false;
        if (set.size() > 1000) { // dropping the oldest one keeps the set at its cap
            Iterator<Long> it = set.iterator();
            it.next();
            it.remove();
        }
        return true;
    }

    private static JsonArray arr(JsonObject o, String key) {
        // A null body, missing key or non-array value all become an empty array.
        return o != null && o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    private void queue(String type, Player p, String message) {
        // With no API configured, events are dropped rather than buffered.
        if (api.state() == ApiClient.State.NOT_SET || isVanished(p)) return; // vanished joins/chat stay invisible
        queueRaw(type, p.getUniqueId(), p.getName(), message, null);
    }

    /** Queues a fully-formed event. "by" is set for ban events. */
    private void queueRaw(String type, UUID uuid, String name, String message, String by) {
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        o.addProperty("uuid", uuid.toString());
        o.addProperty("name", name);
        o.addProperty("message", message == null ? "" : message);
        if (by != null) o.addProperty("by", by);
        events.addLast(o);
        while (events.size() > MAX_BUFFER) events.pollFirst(); // Prioritize latest, cap buffer for down time.
    }

    private void flushEvents() {
        if (events.isEmpty() || !api.ready() || !eventsBusy.compareAndSet(false, true)) return;
        Deque<JsonObject> batch = new ArrayDeque<>();
        JsonObject e;
        while (batch.size() < BATCH && (e = events.pollFirst()) != null) batch.addLast(e);
        JsonArray list = new JsonArray();
        batch.forEach(list::add);
        JsonObject body = new JsonObject();
        body.add("events", list);
        // On a retryable error (site down, 5xx, rate limit, auth), put the batch back in
        // order instead of silently losing join/death/advancement history.
        api.post("/events", body).whenComplete((res, err) -> {
            // A non-retryable answer drops the batch.
            if (retryable(res)) {
                Iterator<JsonObject> it = batch.descendingIterator();
                while (it.hasNext()) events.addFirst(it.next()); // re-prepend, oldest first preserved
                while (events.size() > MAX_BUFFER) events.pollLast(); // cap: drop newest beyond cap
            }
            // Released only after re-queuing, so the next flush sees the restored batch.
            eventsBusy.set(false);
        });
    }

    /**
     * Best effort on shutdown: flush whatever events are queued and announce the
     * server is offline. Each request waits at most two seconds.
     */
    void flushOnShutdown() {
        if (api.state() != ApiClient.State.OK) return; // only when the site is reachable
        if (!events.isEmpty()) {
            JsonArray list = new JsonArray();
            JsonObject e;
            while (list.size() < BATCH && (e = events.pollFirst()) != null) list.add(e);
            JsonObject body = new JsonObject();
            body.add("events", list);
            try { api.post("/events", body).get(2, TimeUnit.SECONDS); } catch (Exception ignored) {}
        }
        JsonObject hb = new JsonObject();
        // An offline heartbeat with an empty player list. Stats are drained regardless of the
        // interval and are not restored on failure.
        hb.addProperty("online", false);
        hb.add("players", new JsonArray());
        if (settings.stats()) {
            JsonArray st = stats.drain();
            if (!st.isEmpty()) hb.add("stats", st);
        }
        // With both waits this blocks for about 4 s at most.
        try { api.post("/heartbeat", hb).get(2, TimeUnit.SECONDS); } catch (Exception ignored) {}
    }

    // ─── Bukkit events ──────────────────────────────────────────────────────────

    /** MONITOR: these handlers only observe and never change the event. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent e) {
        if (settings.sendJoin()) queue("join", e.getPlayer(), "");
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent e) {
        if (settings.sendLeave()) queue("leave", e.getPlayer(), "");
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDeath(PlayerDeathEvent e) {
        if (!settings.sendDeath()) return;
        Component msg = e.deathMessage();
        // Another plugin may clear the death message, so fall back to "<name> died".
        queue("death", e.getPlayer(), msg == null ? e.getPlayer().getName() + " died" : Text.plain(msg));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onAdvancement(PlayerAdvancementDoneEvent e) {
        if (!settings.sendAdvancement()) return;
        AdvancementDisplay display = e.getAdvancement().getDisplay();
        // Only announce to Discord when the server would announce it in-game too,
        // that respects both the advancement's own setting and the announce gamerule.
        if (display == null || !display.doesAnnounceToChat()) return;
        // Read from the player's current world.
        Boolean announce = e.getPlayer().getWorld().getGameRuleValue(GameRule.ANNOUNCE_ADVANCEMENTS);
        // Only an explicit false suppresses. A null rule value still announces.
        if (Boolean.FALSE.equals(announce)) return;
        queue("advancement", e.getPlayer(), Text.plain(display.title()));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChat(AsyncChatEvent e) {
        if (!settings.chatBridge()) return;
        // AsyncChatEvent fires off the main thread. queue() only appends to a concurrent deque.
        String msg = Text.plain(e.message()).trim();
        // Truncated to 256 characters.
        if (!msg.isEmpty()) queue("chat", e.getPlayer(), msg.length() > 256 ? msg.substring(0, 256) : msg);
    }
}
