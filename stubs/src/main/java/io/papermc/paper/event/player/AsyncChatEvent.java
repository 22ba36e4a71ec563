// Stand-in for the Paper API's AsyncChatEvent.
package io.papermc.paper.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

public final class AsyncChatEvent {
    private final Player player;
    private final Component message;

    public AsyncChatEvent(Player player, Component message) {
        this.player = player;
        this.message = message;
    }

    public Player getPlayer() { return player; }
    /**
     * Unlike Paper, this message cannot be replaced.
     */
    public Component message() { return message; }
}
