// Stand-in for the Paper API's LivingEntity: a mob, or the base of a player.
package org.bukkit.entity;

public class LivingEntity {
    private volatile Player killer;

    public LivingEntity(Player killer) { this.killer = killer; }

    public Player getKiller() { return killer; }
    public void setKiller(Player killer) { this.killer = killer; }
}
