// Stand-in for the LuckPerms plugin, which cannot be had here. The stand-in server loads it as the plugin
// "LuckPerms"; it registers a LuckPerms API object with LuckPermsProvider in which only the user manager,
// the loaded user of each online player, its query options, its inherited groups and their names work.
// Every player is in "default"; the console line `group <name> <group>` adds a group.
package standin;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.query.QueryOptions;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public final class LuckPermsStandIn extends JavaPlugin {
    private final Map<UUID, List<String>> groups = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        // Each getUser call builds a new User proxy, whereas LuckPerms hands back its one loaded
        // User for that player.
        UserManager users = proxy(UserManager.class, Map.of("getUser", a -> user((UUID) a[0])));
        register(proxy(LuckPerms.class, Map.of("getUserManager", a -> users)));
    }

    @Override
    public void onDisable() { register(null); }

    public void addGroup(UUID player, String group) {
        List<String> list = groups.computeIfAbsent(player, k -> new ArrayList<>(List.of("default")));
        synchronized (list) {
            if (!list.contains(group)) list.add(group);
        }
    }

    /** Only online players are loaded users. */
    private User user(UUID id) {
        if (Bukkit.getPlayer(id) == null) return null;
        QueryOptions options = proxy(QueryOptions.class, Map.of());
        return proxy(User.class, Map.of(
                "getQueryOptions", a -> options,
                "getInheritedGroups", a -> {
                    // Only the groups in this list are returned, with no parent groups added,
                    // unlike LuckPerms, which also resolves groups inherited through other groups.
                    List<String> list = groups.getOrDefault(id, List.of("default"));
                    synchronized (list) {
                        return list.stream().map(name -> proxy(Group.class, Map.of("getName", b -> name))).toList();
                    }
                }));
    }

    private static void register(LuckPerms api) {
        try {
            Method m = LuckPermsProvider.class.getDeclaredMethod(api == null ? "unregister" : "register",
                    api == null ? new Class<?>[0] : new Class<?>[] {LuckPerms.class});
            m.setAccessible(true);
            m.invoke(null, api == null ? new Object[0] : new Object[] {api});
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot register the LuckPerms stand-in", e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Map<String, Function<Object[], Object>> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, m, a) -> {
            Function<Object[], Object> f = answers.get(m.getName());
            // Every method without an answer throws, including equals, hashCode and toString,
            // because the proxy sends those here too; the real LuckPerms objects implement all of
            // them.
            if (f == null) throw new UnsupportedOperationException(m.getName() + " is not part of the LuckPerms stand-in");
            return f.apply(a);
        });
    }
}
