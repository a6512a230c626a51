/*
 * Stand-in for a Paper server, in stubs/; not part of the plug-in jar. It loads the plug-in from its
 * plugin.yml, keeps players in a flat world (solid below y 64), runs commands, events and a
 * tick-driven scheduler, and takes one action a line (see perform). Ticks are stepped by the caller.
 */
package standin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

import me.clip.placeholderapi.PlaceholderAPI;

public class StandInServer implements Server, PluginManager, BukkitScheduler, Messenger {
    private static final Logger LOG = Logger.getLogger("StandInServer");

    private final Consumer<String> out;
    private final Map<String, World> worlds = new ConcurrentHashMap<>();
    private final Map<UUID, StandInPlayer> online = new LinkedHashMap<>();
    private final Map<UUID, String> knownNames = new ConcurrentHashMap<>();
    private final Map<UUID, Map<NamespacedKey, Object>> playerData = new HashMap<>();
    private final Set<String> ops = new HashSet<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private final ConcurrentLinkedQueue<Task> incoming = new ConcurrentLinkedQueue<>();
    private final ExecutorService async = Executors.newSingleThreadExecutor(r -> new Thread(r, "StandIn-Async"));
    private volatile long currentTick;
    private JavaPlugin plugin;

    /** Loads the plug-in named by the plugin.yml on the class path into serverFolder/plugins/NAME and enables it. */
    public StandInServer(File serverFolder, Consumer<String> out) throws Exception {
        this.out = out;
        for (String w : List.of("world", "world_nether", "world_the_end")) createWorld(w);
        Bukkit.setServer(this);
        Map<String, Object> yml;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            yml = new Yaml().load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        String name = (String) yml.get("name");
        Object authors = yml.getOrDefault("authors", yml.containsKey("author") ? List.of(yml.get("author")) : List.of());
        PluginDescriptionFile description = new PluginDescriptionFile(name, String.valueOf(yml.get("version")),
                (String) yml.get("main"), ((List<?>) authors).stream().map(String::valueOf).toList());
        Map<?, ?> cmds = (Map<?, ?>) yml.getOrDefault("commands", Map.of());
        cmds.forEach((cmd, props) -> {
            Object usage = props instanceof Map<?, ?> p ? p.get("usage") : null;
            commands.put(String.valueOf(cmd), new PluginCommand(String.valueOf(cmd), usage != null ? usage.toString() : "/" + cmd));
        });
        Map<?, ?> perms = (Map<?, ?>) yml.getOrDefault("permissions", Map.of());
        perms.forEach((perm, props) -> permissionDefaults.put(String.valueOf(perm),
                String.valueOf(props instanceof Map<?, ?> p ? p.get("default") : "op")));
        plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(serverFolder, "plugins/" + name), commands);
        plugin.onEnable();
        print("[server] " + name + " " + description.getVersion() + " enabled");
    }

    void print(String line) {
        synchronized (out) {
            out.accept(line);
        }
    }

    private void createWorld(String name) {
        worlds.computeIfAbsent(name, n -> new World() {
            @Override public String getName() { return n; }
            @Override public Block getBlockAt(Location at) { return () -> at.getBlockY() < 64 ? Material.STONE : Material.AIR; }
        });
    }

    /**
     * Every player gets the offline-mode UUID derived from the name, as Paper does with
     * online-mode off; an online-mode server uses the account's UUID instead.
     */
    static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    boolean hasPermission(String player, String permission) {
        // Only plugin.yml defaults count, and only true, false and "not op" are matched exactly,
        // where Paper also accepts spellings such as notop or !op and applies child permissions
        // and attachments; an undeclared permission acts as op, as in Paper.
        String def = permissionDefaults.getOrDefault(permission, "op");
        return ops.contains(player.toLowerCase())
                ? !def.equals("false") && !def.equals("not op")
                : def.equals("true") || def.equals("not op");
    }

    // ── The console: one action a line ────────────────────────────────────────

    /**
     * Runs one line: join NAME [WORLD], quit NAME, op NAME, wait SECONDS (steps the ticks), stop,
     * or NAME followed by /COMMAND ARGS, click SLOT [right|shift], move X Y Z, damage, papi TEXT,
     * tab /COMMAND TYPED (the names tab completion offers).
     * Returns false once the server has stopped.
     */
    public boolean perform(String line) {
        String[] w = line.trim().split("\\s+");
        if (w[0].isEmpty() || w[0].startsWith("#")) return true;
        switch (w[0]) {
            case "stop" -> { stop(); return false; }
            case "wait" -> { waitSeconds(Double.parseDouble(w[1])); return true; }
            case "join" -> { join(w[1], w.length > 2 ? w[2] : "world"); return true; }
            case "op" -> { ops.add(w[1].toLowerCase()); return true; }
            case "quit" -> {
                Player player = getPlayerExact(w[1]);
                if (player != null) quit(player);
                return true;
            }
            default -> { }
        }
        StandInPlayer player = (StandInPlayer) getPlayerExact(w[0]);
        if (player == null || w.length < 2) {
            print("[server] no such player or action: " + line.trim());
            return true;
        }
        String rest = line.trim().substring(w[0].length()).trim();
        if (rest.startsWith("/")) {
            command(player, rest.substring(1));
        } else switch (w[1]) {
            case "click" -> click(player, Integer.parseInt(w[2]), w.length > 3 ? w[3] : "left");
            case "move" -> player.moveTo(new Location(player.getWorld(),
                    Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4])));
            case "damage" -> callEvent(new EntityDamageEvent(player));
            case "papi" -> print("[" + player.getName() + "] papi: "
                    + PlaceholderAPI.setPlaceholders(player, rest.substring(4).trim()));
            case "tab" -> print("[" + player.getName() + "] tab: "
                    + String.join(" ", tabComplete(player.getName(), rest.substring(3).trim().replaceFirst("^/", ""))));
            default -> print("[server] no such action: " + line.trim());
        }
        return true;
    }

    private void join(String name, String worldName) {
        if (getPlayerExact(name) != null) return;
        createWorld(worldName);
        UUID id = offlineId(name);
        knownNames.put(id, name);
        StandInPlayer player;
        synchronized (online) {
            player = new StandInPlayer(this, name, id, new Location(worlds.get(worldName), 0, 64, 0),
                    playerData.computeIfAbsent(id, k -> new ConcurrentHashMap<>()));
            online.put(id, player);
        }
        callEvent(new PlayerJoinEvent(player));
    }

    private void quit(Player player) {
        callEvent(new PlayerQuitEvent(player));
        synchronized (online) {
            online.remove(player.getUniqueId());
        }
    }

    private void command(StandInPlayer player, String text) {
        String[] words = text.trim().split("\\s+");
        // Aliases aren't resolved and no command permission is tested, whereas Paper checks the
        // command's permission before calling its executor.
        PluginCommand cmd = commands.get(words[0].toLowerCase());
        if (cmd == null) {
            player.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (cmd.getExecutor() == null || !cmd.getExecutor().onCommand(player, cmd, words[0], args)) {
            for (String usage : cmd.getUsage().replace("<command>", words[0]).split("\n")) player.sendMessage(usage);
        }
    }

    /** What the command's tab completer offers for the typed text. */
    private List<String> tabComplete(String playerName, String text) {
        String[] words = text.split(" ", -1);
        PluginCommand cmd = commands.get(words[0].toLowerCase());
        // Without a tab completer nothing is offered, where Paper falls back to the online
        // players' names.
        if (cmd == null || cmd.getTabCompleter() == null) return List.of();
        return cmd.getTabCompleter().onTabComplete(getPlayerExact(playerName), cmd, words[0],
                Arrays.copyOfRange(words, 1, words.length));
    }

    private void click(StandInPlayer player, int slot, String how) {
        InventoryView view = player.getOpenView();
        if (view == null) {
            print("[" + player.getName() + "] no menu is open");
            return;
        }
        ClickType type = how.equals("right") ? ClickType.RIGHT : how.equals("shift") ? ClickType.SHIFT_LEFT : ClickType.LEFT;
        // Nothing reads the event's cancel flag, so no item moves either way, unlike Paper, where
        // an uncancelled click moves items.
        callEvent(new InventoryClickEvent(view, slot, type,
                type.isShiftClick() ? InventoryAction.MOVE_TO_OTHER_INVENTORY : InventoryAction.PICKUP_ALL));
    }

    /** Steps the ticks of that many seconds at once, then lets the async work queued so far finish. */
    public void waitSeconds(double seconds) {
        for (long i = Math.round(seconds * 20); i > 0; i--) tick();
        try {
            async.submit(() -> { }).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        plugin.onDisable();
        async.shutdown();
        try {
            async.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        print("[server] stopped");
    }

    // ── Server ────────────────────────────────────────────────────────────────

    @Override
    public Player getPlayer(UUID id) {
        synchronized (online) {
            return online.get(id);
        }
    }

    @Override
    public Player getPlayerExact(String name) {
        for (Player p : getOnlinePlayers()) {
            if (p.getName().equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (online) {
            // This is a snapshot that doesn't follow later joins or quits, unlike Paper's live
            // unmodifiable view.
            return List.copyOf(online.values());
        }
    }

    private record Offline(UUID getUniqueId, String getName) implements OfflinePlayer {
        @Override public boolean isOnline() { return Bukkit.getPlayer(getUniqueId) != null; }
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = getPlayerExact(name);
        return player != null ? player : new Offline(offlineId(name), name);
    }

    /** A UUID that never joined this server has no name here. */
    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = getPlayer(id);
        return player != null ? player : new Offline(id, knownNames.get(id));
    }

    @Override public World getWorld(String name) { return worlds.get(name); }
    @Override public PluginManager getPluginManager() { return this; }
    @Override public BukkitScheduler getScheduler() { return this; }
    @Override public Messenger getMessenger() { return this; }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        return new StandInInventory(owner, size, title);
    }

    /**
     * The call does nothing, so sending on a channel never registered isn't refused here as it is
     * in Paper.
     */
    @Override public void registerOutgoingPluginChannel(Plugin plugin, String channel) { }

    // ── Plug-ins and events ───────────────────────────────────────────────────

    @Override public void registerEvents(Listener listener, Plugin plugin) { listeners.add(listener); }

    /** PlaceholderAPI counts as installed; the stand-in serves it from stubs/. */
    @Override
    public boolean isPluginEnabled(String name) {
        return name.equals("PlaceholderAPI") || name.equals(plugin.getName());
    }

    @Override
    public void callEvent(Event event) {
        for (Listener listener : listeners) {
            // Only public methods are found, so a non-public @EventHandler is never called, unlike
            // Bukkit, which also scans declared methods; handlers run in registration order, with
            // no priorities or ignoreCancelled.
            for (Method m : listener.getClass().getMethods()) {
                if (m.isAnnotationPresent(EventHandler.class) && m.getParameterCount() == 1
                        && m.getParameterTypes()[0].isInstance(event)) {
                    try {
                        m.invoke(listener, event);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        LOG.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to " + listener, e.getCause());
                    }
                }
            }
        }
    }

    // ── Scheduler ─────────────────────────────────────────────────────────────

    private final class Task implements BukkitTask {
        private final Runnable body;
        private final long period;
        private long next;
        private volatile boolean cancelled;

        Task(Runnable body, long delay, long period) {
            this.body = body;
            this.next = currentTick + Math.max(1, delay);
            this.period = period;
        }

        @Override public void cancel() { cancelled = true; }
    }

    private BukkitTask schedule(Runnable body, long delay, long period) {
        Task task = new Task(body, delay, period);
        incoming.add(task);
        return task;
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(task, 0, 0); }
    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(task, delay, 0); }
    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return schedule(task, delay, period); }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable body) {
        Task task = new Task(body, 0, 0);
        // A single thread runs every async task in submission order, where Bukkit uses a thread
        // pool; cancel only skips a task that hasn't started.
        async.execute(() -> {
            try {
                if (!task.cancelled) body.run();
            } catch (RuntimeException e) {
                LOG.log(Level.SEVERE, "Async task failed", e);
            }
        });
        return task;
    }

    /** One server tick: runs every task that is due. */
    public void tick() {
        currentTick++;
        for (Task t; (t = incoming.poll()) != null; ) tasks.add(t);
        for (Task t : List.copyOf(tasks)) {
            if (!t.cancelled && t.next <= currentTick) {
                try {
                    t.body.run();
                } catch (RuntimeException e) {
                    LOG.log(Level.SEVERE, "Task failed", e);
                }
                // A period of 0 makes a one-shot task here, whereas Bukkit's runTaskTimer turns a
                // period of 0 into 1 and repeats every tick.
                if (t.period > 0) t.next += t.period;
                else t.cancelled = true;
            }
        }
        tasks.removeIf(t -> t.cancelled);
    }
}
