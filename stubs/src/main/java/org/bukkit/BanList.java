// Stand-in for the Paper API's BanList.
package org.bukkit;

public interface BanList<T> {
    /**
     * Only PROFILE exists here; Bukkit's Type also has NAME, IP and ADDRESS.
     */
    enum Type { PROFILE }
}
