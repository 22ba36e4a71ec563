// Stand-in for the Paper API's ConsoleCommandSender: prints to the stand-in server's console.
package org.bukkit.command;

import java.io.PrintStream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public final class ConsoleCommandSender implements CommandSender {
    private final PrintStream out;

    public ConsoleCommandSender(PrintStream out) { this.out = out; }

    public void sendMessage(String message) { out.println(message); }
    public void sendMessage(Component message) { sendMessage(PlainTextComponentSerializer.plainText().serialize(message)); }
    /**
     * Always true, unlike Bukkit, where console lacks false-default permissions.
     */
    public boolean hasPermission(String permission) { return true; }
}
