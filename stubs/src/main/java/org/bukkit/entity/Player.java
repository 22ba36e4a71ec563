// Stand-in for the Paper API's Player: a player of the stand-in server; messages print to its console.
package org.bukkit.entity;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.metadata.MetadataValue;

public final class Player extends LivingEntity implements CommandSender {
    private final UUID id;
    private final String name;
    private final Map<String, List<MetadataValue>> metadata = new ConcurrentHashMap<>();

    public Player(UUID id, String name) {
        super(null);
        this.id = id;
        this.name = name;
    }

    public UUID getUniqueId() { return id; }
    public String getName() { return name; }
    public World getWorld() { return Bukkit.getServer().world; }
    public List<MetadataValue> getMetadata(String key) { return metadata.getOrDefault(key, List.of()); }
    /**
     * Replaces all earlier values; Paper keeps one per plugin.
     */
    public void setMetadata(String key, MetadataValue value) { metadata.put(key, List.of(value)); }

    /** Vanished players are hidden from everyone else. */
    public boolean canSee(Player other) {
        // Paper's canSee follows hidePlayer and showPlayer; here only a true vanished metadata
        // value hides a player.
        return other == this || other.getMetadata("vanished").stream().noneMatch(MetadataValue::asBoolean);
    }

    public void sendMessage(String message) { Bukkit.getServer().print("[to " + name + "] " + message); }
    public void sendMessage(Component message) { sendMessage(PlainTextComponentSerializer.plainText().serialize(message)); }
    public boolean hasPermission(String permission) { return Bukkit.getServer().hasPermission(this, permission); }
}
