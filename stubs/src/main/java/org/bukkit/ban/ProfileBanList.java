// Stand-in for the Paper API's ProfileBanList: the stand-in server's ban list.
package org.bukkit.ban;

import java.util.LinkedHashSet;
import java.util.Set;

import com.destroystokyo.paper.profile.PlayerProfile;

import org.bukkit.BanEntry;
import org.bukkit.BanList;

public final class ProfileBanList implements BanList<PlayerProfile> {
    private final Set<BanEntry<PlayerProfile>> entries = new LinkedHashSet<>();

    /**
     * Paper's ban list lacks this method; bans there use addBan.
     */
    public synchronized void add(BanEntry<PlayerProfile> entry) { entries.add(entry); }
    public synchronized Set<BanEntry<PlayerProfile>> getEntries() { return new LinkedHashSet<>(entries); }
}
