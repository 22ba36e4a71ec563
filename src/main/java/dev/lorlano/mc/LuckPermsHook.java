package dev.lorlano.mc;

import java.util.List;
import java.util.UUID;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;

/**
 * Optional LuckPerms integration. It reports a player's inherited group names
 * so they can be sent to the site with the heartbeat.
 */
final class LuckPermsHook {

    /**
     * LuckPermsProvider.get() throws when LuckPerms is not loaded, so create this hook only when
     * it is installed.
     */
    private final LuckPerms lp = LuckPermsProvider.get();

    /** Effective group names for an online player; empty if unknown/not loaded. */
    List<String> groups(UUID uuid) {
        // getUser only returns loaded users, hence the null check.
        User user = lp.getUserManager().getUser(uuid);
        if (user == null) return List.of();
        // Includes inherited groups, resolved with the user's own query options.
        return user.getInheritedGroups(user.getQueryOptions()).stream().map(Group::getName).toList();
    }
}
