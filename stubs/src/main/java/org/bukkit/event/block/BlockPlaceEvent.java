// Stand-in for the Paper API's BlockPlaceEvent.
package org.bukkit.event.block;

import org.bukkit.entity.Player;

public final class BlockPlaceEvent {
    private final Player player;

    public BlockPlaceEvent(Player player) { this.player = player; }

    public Player getPlayer() { return player; }
}
