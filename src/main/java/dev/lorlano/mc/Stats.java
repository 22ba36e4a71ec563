/*
 * Tallies per-player activity from Bukkit events into pending counters keyed by UUID, so a caller
 * can collect them as a JSON batch. The event handlers add to the counters through delta(). The
 * mark map holds the time up to which each online player's playtime has been counted. drain()
 * first credits playtime up to now, then exports the counters and clears them; restore() adds an
 * undelivered batch back. The handlers, drain and restore are synchronized on the instance, so
 * they never interleave.
 */
package dev.lorlano.mc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

final class Stats implements Listener {

    /**
     * Counters gathered since the last drain. lastSeen is an epoch-millisecond time, not a count,
     * and name is refreshed on every delta() call.
     */
    private static final class Delta {
        String name = "";
        long playtime, kills, deaths, mobKills, broken, placed, joins, lastSeen;
    }

    /**
     * Cleared by each drain, and wholesale by restore once it grows past 5000 entries.
     */
    private final Map<UUID, Delta> pending = new HashMap<>();
    private final Map<UUID, Long> mark = new HashMap<>();
    private volatile boolean enabled = true;

    Stats() {
        // Seeds marks for players already online, so their playtime counts from construction
        // rather than being lost until they rejoin.
        long now = System.currentTimeMillis();
        for (Player p : Bukkit.getOnlinePlayers()) {
            mark.put(p.getUniqueId(), now);
        }
    }

    void setEnabled(boolean on) {
        this.enabled = on;
    }

    /**
     * Creates the entry on first use and overwrites the name each time, so the export carries the
     * player's latest name.
     */
    private Delta delta(Player p) {
        Delta x = pending.computeIfAbsent(p.getUniqueId(), k -> new Delta());
        x.name = p.getName();
        return x;
    }

    /**
     * With mark 10,000 and now 12,700, sec is 2, so playtime gains 2 and mark moves to 12,000. If
     * there is no mark yet, a mark is started and nothing is counted.
     */
    private void countPlaytime(Player p, long now) {
        Long m = mark.get(p.getUniqueId());
        if (m == null) {
            mark.put(p.getUniqueId(), now);
            return;
        }
        long sec = (now - m) / 1000L;
        if (sec > 0) {
            delta(p).playtime += sec;
            // advance by whole seconds only, so the sub-second remainder carries over
            mark.put(p.getUniqueId(), m + sec * 1000L);
        }
        // Runs even when sec is 0, so this call always leaves an entry in pending.
        delta(p).lastSeen = now;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public synchronized void onJoin(PlayerJoinEvent e) {
        long now = System.currentTimeMillis();
        // The mark is set even while disabled, so playtime has a start point whatever the flag is
        // later.
        mark.put(e.getPlayer().getUniqueId(), now);
        if (!enabled) {
            return;
        }
        Delta x = delta(e.getPlayer());
        x.joins += 1;
        x.lastSeen = now;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public synchronized void onQuit(PlayerQuitEvent e) {
        long now = System.currentTimeMillis();
        if (enabled) {
            countPlaytime(e.getPlayer(), now);
            delta(e.getPlayer()).lastSeen = now;
        }
        // The mark is removed regardless of the flag, so a later join starts from a fresh time.
        mark.remove(e.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public synchronized void onDeath(EntityDeathEvent e) {
        if (!enabled) {
            return;
        }
        Player killer = e.getEntity().getKiller();
        // A player's death always counts. A kill is credited only when the killer is a different
        // player, and a non-player entity killed by a player counts as a mob kill.
        if (e instanceof PlayerDeathEvent pd) {
            Player victim = pd.getEntity();
            delta(victim).deaths += 1;
            if (killer != null && !killer.getUniqueId().equals(victim.getUniqueId())) {
                delta(killer).kills += 1;
            }
        } else if (killer != null) {
            delta(killer).mobKills += 1;
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public synchronized void onBreak(BlockBreakEvent e) {
        if (enabled) {
            delta(e.getPlayer()).broken += 1;
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public synchronized void onPlace(BlockPlaceEvent e) {
        if (enabled) {
            delta(e.getPlayer()).placed += 1;
        }
    }

    synchronized JsonArray drain() {
        JsonArray out = new JsonArray();
        // While disabled, the counters are discarded rather than exported.
        if (!enabled) {
            pending.clear();
            return out;
        }
        long now = System.currentTimeMillis();
        // Playtime is flushed before export so online players' time up to now is included.
        for (Player p : Bukkit.getOnlinePlayers()) {
            countPlaytime(p, now);
        }
        for (var en : pending.entrySet()) {
            Delta x = en.getValue();
            // An empty name can only come from restore with no "name" field; such an entry is
            // skipped and then cleared, so it is dropped.
            if (x.name.isEmpty()) {
                continue;
            }
            JsonObject o = new JsonObject();
            o.addProperty("uuid", en.getKey().toString());
            o.addProperty("name", x.name);
            put(o, "playtime", x.playtime);
            put(o, "kills", x.kills);
            put(o, "deaths", x.deaths);
            put(o, "mobKills", x.mobKills);
            put(o, "broken", x.broken);
            put(o, "placed", x.placed);
            put(o, "joins", x.joins);
            put(o, "lastSeen", x.lastSeen);
            out.add(o);
        }
        pending.clear();
        return out;
    }

    // merges a batch that could not be delivered back into the pending deltas
    synchronized void restore(JsonArray batch) {
        for (JsonElement el : batch) {
            if (!el.isJsonObject()) {
                continue;
            }
            JsonObject o = el.getAsJsonObject();
            UUID id;
            try {
                id = UUID.fromString(o.get("uuid").getAsString());
            } catch (Exception ex) {
                continue;
            }
            Delta x = pending.computeIfAbsent(id, k -> new Delta());
            if (x.name.isEmpty() && o.has("name")) {
                x.name = o.get("name").getAsString();
            }
            x.playtime += get(o, "playtime");
            x.kills += get(o, "kills");
            x.deaths += get(o, "deaths");
            x.mobKills += get(o, "mobKills");
            x.broken += get(o, "broken");
            x.placed += get(o, "placed");
            x.joins += get(o, "joins");
            x.lastSeen = Math.max(x.lastSeen, get(o, "lastSeen"));
        }
        // Past 5000 entries everything is dropped, including the batch just merged.
        if (pending.size() > 5000) {
            pending.clear();
        }
    }

    /**
     * Zero or negative counts are left out; get reads a missing key as 0, so a drained batch
     * restores to the same totals.
     */
    private static void put(JsonObject o, String k, long v) {
        if (v > 0) {
            o.addProperty(k, v);
        }
    }

    /**
     * A missing or non-numeric value yields 0 instead of an exception.
     */
    private static long get(JsonObject o, String k) {
        try {
            return o.has(k) ? o.get(k).getAsLong() : 0L;
        } catch (Exception e) {
            return 0L;
        }
    }
}
