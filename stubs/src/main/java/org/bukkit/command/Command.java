// Stand-in for the Paper API's Command (PluginCommand): a command declared in a plugin.yml.
package org.bukkit.command;

import java.util.List;

public final class Command {
    private final String name;
    private final String permission;
    private final String usage;
    private CommandExecutor executor;
    private TabCompleter completer;

    public Command(String name, String permission, String usage) {
        this.name = name;
        this.permission = permission;
        this.usage = usage;
    }

    public String getName() { return name; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    /** Runs the command as the host does: permission first, then the executor, usage on false. */
    public void execute(CommandSender sender, String label, String[] args) {
        if (permission != null && !sender.hasPermission(permission)) {
            sender.sendMessage("You do not have permission to use this command.");
        } else if (executor != null && !executor.onCommand(sender, this, label, args) && usage != null) {
            sender.sendMessage(usage.replace("<command>", label));
        }
    }

    public List<String> tabComplete(CommandSender sender, String label, String[] args) {
        // With no completer this gives an empty list; Paper tries the executor, then online player
        // names.
        return completer == null ? List.of() : completer.onTabComplete(sender, this, label, args);
    }
}
