// Stand-in for the Paper API's BlockBreakEvent.
package org.bukkit.event.block;

import org.bukkit.entity.Player;

public final class BlockBreakEvent {
    private final Player player;

    public BlockBreakEvent(Player player) { this.player = player; }

    public Player getPlayer() { return player; }
}
