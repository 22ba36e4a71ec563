// Stand-in for the Paper API's HandlerList.
package org.bukkit.event;

import org.bukkit.Bukkit;

public final class HandlerList {
    private HandlerList() {}

    public static void unregisterAll(Listener listener) { Bukkit.getServer().unregisterEvents(listener); }
}
