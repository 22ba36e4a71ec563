// Stand-in for the Paper API's GameRule.
package org.bukkit;

public final class GameRule<T> {
    /**
     * Bukkit defines many more rules; only this one exists here.
     */
    public static final GameRule<Boolean> ANNOUNCE_ADVANCEMENTS = new GameRule<>("announceAdvancements");

    final String name;

    private GameRule(String name) { this.name = name; }
}
