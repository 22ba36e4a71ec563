// Stand-in for the Paper API's Bukkit: static access to the one stand-in Server.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static volatile Server server;

    private Bukkit() {}

    /**
     * Replaces any earlier Server; Bukkit throws on a second set.
     */
    static void setServer(Server s) { server = s; }
    public static Server getServer() { return server; }
    /**
     * Gives the Server itself, not a PluginManager.
     */
    public static Server getPluginManager() { return server; }
    public static BukkitScheduler getScheduler() { return server.scheduler; }
    public static Collection<? extends Player> getOnlinePlayers() { return server.players(); }
    public static Player getPlayer(UUID id) { return server.player(id); }
    @SuppressWarnings("unchecked")
    public static <T extends BanList<?>> T getBanList(BanList.Type type) { return (T) server.bans; }
    public static String getMinecraftVersion() { return Server.VERSION; }
    public static Component motd() { return Component.text(Server.MOTD); }
    public static int getMaxPlayers() { return Server.MAX_PLAYERS; }
    /**
     * Paper gives three different averages here.
     */
    public static double[] getTPS() { return new double[] {server.tps, server.tps, server.tps}; }
    public static ConsoleCommandSender getConsoleSender() { return server.console; }
    public static boolean dispatchCommand(CommandSender sender, String line) { return server.dispatch(sender, line); }
}
