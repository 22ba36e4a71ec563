// Stand-in for the Paper server (the host), which cannot be had here. It loads the plugin jars in
// plugins/ through their plugin.yml, gives each the data folder plugins/<name>, ticks a main thread
// (20 times a second unless told otherwise), dispatches events to @EventHandler methods and reads
// console lines (see README). It plays no Minecraft: players, deaths and bans are console lines.
package org.bukkit;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import com.destroystokyo.paper.profile.PlayerProfile;

import io.papermc.paper.advancement.AdvancementDisplay;
import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.advancement.Advancement;
import org.bukkit.ban.ProfileBanList;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

import standin.LuckPermsStandIn;

public class Server {
    static final String VERSION = "1.21.4";
    static final String MOTD = "A Minecraft Server";
    static final int MAX_PLAYERS = 20;

    public final Path root;
    private final PrintStream out;
    private final long tickMillis;
    final BukkitScheduler scheduler = new BukkitScheduler();
    final ConsoleCommandSender console;
    final ProfileBanList bans = new ProfileBanList();
    public final World world = new World();
    volatile double tps = 20.0;
    private final Map<UUID, Player> players = new ConcurrentHashMap<>();
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<String, Command> commands = new ConcurrentHashMap<>();
    private final Map<Command, JavaPlugin> owners = new ConcurrentHashMap<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final List<Object[]> handlers = new CopyOnWriteArrayList<>(); // {listener, method, plugin}
    private final Thread mainThread;
    private volatile boolean running = true;

    /** tickMillis is 50 on a real server; tests may shorten it. */
    public Server(Path root, PrintStream out, long tickMillis) {
        this.root = root;
        this.out = out;
        this.tickMillis = tickMillis;
        this.console = new ConsoleCommandSender(out);
        this.mainThread = new Thread(this::tickLoop, "Server thread");
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(Path.of("."), System.out, 50);
        if (!List.of(args).contains("--no-luckperms")) server.add(new LuckPermsStandIn(), "LuckPerms");
        Files.createDirectories(Path.of("plugins"));
        try (Stream<Path> jars = Files.list(Path.of("plugins"))) {
            for (Path jar : jars.filter(p -> p.toString().endsWith(".jar")).sorted().toList()) server.load(jar);
        }
        server.start();
        Thread stdin = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) server.console(line);
            } catch (Exception ignored) {}
            server.console("stop");
        }, "Console");
        stdin.setDaemon(true);
        stdin.start();
        while (!server.awaitStop()) { }
        System.exit(0);
    }

    /** Loads a plugin jar (or a folder of built classes) through its plugin.yml; enabled by start(). */
    public void load(Path location) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {location.toUri().toURL()}, Server.class.getClassLoader());
        Map<String, Object> yml;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            yml = new Yaml().load(in);
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).getDeclaredConstructor().newInstance();
        add(plugin, (String) yml.get("name"));
        Map<String, Map<String, Object>> cmds = section(yml, "commands");
        // Only name, permission and usage are read; aliases are not registered, as Bukkit would
        // register them.
        cmds.forEach((name, c) -> {
            Command command = new Command(name, (String) c.get("permission"), (String) c.get("usage"));
            commands.put(name.toLowerCase(), command);
            owners.put(command, plugin);
        });
        Map<String, Map<String, Object>> perms = section(yml, "permissions");
        perms.forEach((name, p) -> permissionDefaults.put(name, String.valueOf(p.getOrDefault("default", "op"))));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> section(Map<String, Object> yml, String key) {
        Map<String, Map<String, Object>> m = (Map<String, Map<String, Object>>) yml.getOrDefault(key, new LinkedHashMap<>());
        m.replaceAll((k, v) -> v == null ? Map.of() : v);
        return m;
    }

    public void add(JavaPlugin plugin, String name) {
        plugin.init(this, name);
        plugins.put(name, plugin);
    }

    /** Enables the loaded plugins in load order and starts the main thread. */
    public void start() {
        // Enabled in load order alone: depend and softdepend in plugin.yml are never read, whereas
        // Bukkit orders plugins by them.
        for (JavaPlugin p : plugins.values()) {
            print("[INFO] Enabling " + p.getName());
            try {
                p.setEnabled(true);
            } catch (Throwable t) {
                print("[SEVERE] Error enabling " + p.getName() + ": " + t);
                t.printStackTrace(out);
                disable(p);
            }
        }
        mainThread.start();
    }

    /** Queues a console line for the main thread. */
    public void console(String line) { scheduler.runTask(null, () -> dispatch(console, line)); }

    /** Waits (at most ten seconds) until `stop` has run; false if the main thread still runs. */
    public boolean awaitStop() throws InterruptedException {
        mainThread.join(10_000);
        return !mainThread.isAlive();
    }

    private void tickLoop() {
        long start = System.currentTimeMillis();
        long ticks = 0;
        while (running) {
            scheduler.tick();
            ticks++;
            long behind = start + ticks * tickMillis - System.currentTimeMillis();
            // The mean rate since start, capped at 20, where Paper reports rolling 1, 5 and 15
            // minute averages.
            if (ticks % 20 == 0) tps = Math.min(20.0, 20.0 * ticks * tickMillis / Math.max(1, System.currentTimeMillis() - start));
            try {
                if (behind > 0) Thread.sleep(behind);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public void print(String line) { out.println(line); }

    // ─── What the API classes ask of the host ──────────────────────────────────

    public Collection<Player> players() { return List.copyOf(players.values()); }
    public Player player(UUID id) { return players.get(id); }
    public JavaPlugin getPlugin(String name) { return plugins.get(name); }

    public Command command(JavaPlugin plugin, String name) {
        Command c = commands.get(name.toLowerCase());
        return c != null && owners.get(c) == plugin ? c : null;
    }

    public void sendMessage(Component message) { print("[broadcast] " + plain(message)); }

    public boolean hasPermission(Player p, String permission) {
        return switch (permissionDefaults.getOrDefault(permission, "op")) {
            case "true" -> true;
            case "false" -> false;
            // Any other default, notop included, counts as op here; Bukkit grants notop to
            // everyone who is not an operator.
            default -> ops.contains(p.getUniqueId());
        };
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // getMethods finds public methods only; Bukkit also registers non-public @EventHandler
        // methods declared on the listener class.
        for (Method m : listener.getClass().getMethods()) {
            if (!m.isAnnotationPresent(EventHandler.class) || m.getParameterCount() != 1) continue;
            m.setAccessible(true);
            handlers.add(new Object[] {listener, m, plugin});
        }
    }

    public void unregisterEvents(Listener listener) { handlers.removeIf(h -> h[0] == listener); }

    /** Calls each handler whose parameter type the event is, in the order they were registered. */
    public void callEvent(Object event) {
        // EventPriority and ignoreCancelled are not consulted, whereas Bukkit sorts handlers by
        // priority.
        for (Object[] h : handlers) {
            Method m = (Method) h[1];
            if (!m.getParameterTypes()[0].isInstance(event)) continue;
            try {
                m.invoke(h[0], event);
            } catch (Exception e) {
                print("[SEVERE] Could not pass " + event.getClass().getSimpleName() + " to " + h[0].getClass().getName() + ": " + (e.getCause() != null ? e.getCause() : e));
            }
        }
    }

    // ─── The console ───────────────────────────────────────────────────────────

    /** Runs a command line for a sender: a plugin command, or for the console one of the console's own. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split(" ", -1);
        if (words[0].isEmpty()) return false;
        Command cmd = commands.get(words[0].toLowerCase());
        if (cmd != null) {
            cmd.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
            return true;
        }
        if (sender == console) {
            String[] a = line.trim().split(" +");
            try {
                if (consoleCommand(a[0], Arrays.copyOfRange(a, 1, a.length), line)) return true;
            } catch (RuntimeException e) {
                print("Cannot run '" + line + "': " + e.getMessage());
                return false;
            }
        }
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return false;
    }

    private boolean consoleCommand(String verb, String[] a, String line) {
        switch (verb) {
            case "join" -> join(a[0]);
            case "quit" -> quit(online(a[0]));
            case "as" -> {
                Player p = online(a[0]);
                String[] parts = line.trim().split(" +", 3);
                String rest = parts.length > 2 ? parts[2] : "";
                if (rest.startsWith("/")) dispatch(p, rest.substring(1));
                else chat(p, rest);
            }
            case "op" -> {
                ops.add(offlineId(a[0]));
                print("Made " + a[0] + " a server operator");
            }
            case "tab" -> {
                Player p = online(a[0]);
                String partial = line.substring(line.indexOf('/') + 1);
                String[] words = partial.split(" ", -1);
                Command cmd = commands.get(words[0].toLowerCase());
                List<String> options = cmd == null || words.length < 2 ? List.of()
                        : cmd.tabComplete(p, words[0], Arrays.copyOfRange(words, 1, words.length));
                print("[tab " + p.getName() + "] " + String.join(", ", options));
            }
            case "death" -> {
                Player victim = online(a[0]);
                Player killer = a.length > 1 ? online(a[1]) : null;
                victim.setKiller(killer);
                Component msg = Component.text(victim.getName() + (killer == null ? " died" : " was slain by " + killer.getName()));
                callEvent(new PlayerDeathEvent(victim, msg));
                victim.setKiller(null);
                sendMessage(msg);
            }
            case "mobkill" -> callEvent(new EntityDeathEvent(new LivingEntity(online(a[0]))));
            case "break" -> callEvent(new BlockBreakEvent(online(a[0])));
            case "place" -> callEvent(new BlockPlaceEvent(online(a[0])));
            case "advancement" -> {
                Player p = online(a[0]);
                String title = String.join(" ", Arrays.copyOfRange(a, 1, a.length));
                boolean announces = !title.isEmpty();
                callEvent(new PlayerAdvancementDoneEvent(p, new Advancement(new AdvancementDisplay(Component.text(title), announces))));
                if (announces && !Boolean.FALSE.equals(world.getGameRuleValue(GameRule.ANNOUNCE_ADVANCEMENTS))) {
                    sendMessage(Component.text(p.getName() + " has made the advancement [" + title + "]"));
                }
            }
            case "gamerule" -> {
                world.rules.put(a[0], Boolean.parseBoolean(a[1]));
                print("Gamerule " + a[0] + " is now set to: " + a[1]);
            }
            case "ban" -> {
                String reason = a.length > 1 ? String.join(" ", Arrays.copyOfRange(a, 1, a.length)) : "Banned by an operator.";
                bans.add(new BanEntry<>(new PlayerProfile(offlineId(a[0]), a[0]), reason, new Date(), "Server"));
                print("Banned " + a[0] + ": " + reason);
                Player p = players.get(offlineId(a[0]));
                if (p != null) quit(p);
            }
            case "vanish" -> online(a[0]).setMetadata("vanished", new MetadataValue(true));
            case "group" -> {
                if (!(plugins.get("LuckPerms") instanceof LuckPermsStandIn lp)) throw new IllegalStateException("LuckPerms is not loaded");
                lp.addGroup(offlineId(a[0]), a[1]);
                print("Added " + a[0] + " to group " + a[1]);
            }
            case "stop" -> stop();
            default -> { return false; }
        }
        return true;
    }

    private void join(String name) {
        Player p = new Player(offlineId(name), name);
        players.put(p.getUniqueId(), p);
        callEvent(new PlayerJoinEvent(p));
        sendMessage(Component.text(name + " joined the game"));
    }

    private void quit(Player p) {
        callEvent(new PlayerQuitEvent(p));
        players.remove(p.getUniqueId());
        sendMessage(Component.text(p.getName() + " left the game"));
    }

    private void chat(Player p, String text) {
        callEvent(new AsyncChatEvent(p, Component.text(text)));
        sendMessage(Component.text("<" + p.getName() + "> " + text));
    }

    /** Disables every plugin (last loaded first) and ends the main thread. */
    private void stop() {
        if (!running) return;
        print("Stopping the server");
        List<JavaPlugin> all = new ArrayList<>(plugins.values());
        for (int i = all.size() - 1; i >= 0; i--) disable(all.get(i));
        running = false;
    }

    private void disable(JavaPlugin p) {
        print("[INFO] Disabling " + p.getName());
        try {
            p.setEnabled(false);
        } catch (Throwable t) {
            print("[SEVERE] Error disabling " + p.getName() + ": " + t);
        }
        scheduler.cancelTasks(p);
        handlers.removeIf(h -> h[2] == p);
    }

    private Player online(String name) {
        Player p = players.get(offlineId(name));
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    /** Offline-mode UUIDs, as the real server gives without a login server. */
    static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private static String plain(Component c) { return PlainTextComponentSerializer.plainText().serialize(c); }
}
