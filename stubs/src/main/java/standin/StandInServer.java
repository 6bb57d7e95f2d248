// Stand-in host for a Bukkit/Paper server: the server, its main thread and the console.
package standin;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.LockSupport;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.entity.ExplosionPrimeEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.util.Vector;
import org.yaml.snakeyaml.Yaml;

/**
 * A small server: loads the plug-ins found as plugin.yml resources of one class loader, makes the
 * worlds "world" and "world_nether", and runs ticks either on a 20-per-second "Server thread"
 * (clock) or on demand on the caller's thread (tick, runTicks).
 */
public final class StandInServer implements Server {
    private static final String NAME = "StandIn";
    private static final String VERSION = "StandIn 1.0";
    private static final long TICK_NANOS = 50_000_000L;
    private static final int RECENT_TICKS = 100;
    private static final String HELP = "Commands: <plugin command> [args] | tab <command line> | join <name> | "
            + "move <name> <x> <y> <z> | quit <name> | kick <name> [reason] | tnt <world> <x> <y> <z> | stop";

    private final File workDir;
    private final ClassLoader loader;
    private final Logger log = Logger.getLogger("Server");
    private final StandInPluginManager pluginManager = new StandInPluginManager(log);
    private final StandInScheduler scheduler = new StandInScheduler(log);
    private final StandInConsole console = new StandInConsole();
    private final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
    /** Online players by lower-case name. */
    private final Map<String, StandInPlayer> players = new ConcurrentHashMap<>();
    private final Map<UUID, String> knownNames = new ConcurrentHashMap<>();
    /** Plug-in commands by lower-case name. */
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<String, Description> descriptions = new LinkedHashMap<>();
    private final List<JavaPlugin> enabled = new ArrayList<>();
    private final Queue<String> consoleQueue = new ConcurrentLinkedQueue<>();
    private final long[] tickTimes = new long[RECENT_TICKS];
    private int tickCount;
    private long tickNumber;
    private volatile boolean running;
    private volatile boolean stopped;
    private Thread clock;
    private final CountDownLatch stoppedLatch = new CountDownLatch(1);

    /** What a plugin.yml declares. */
    private record Description(String name, String main, List<String> depend, List<String> commands, URL url) {}

    public StandInServer(File workDir, ClassLoader loader) {
        this.workDir = workDir;
        this.loader = loader;
        // Only these two worlds exist, while a default Bukkit server also makes world_the_end.
        for (String w : List.of("world", "world_nether")) worlds.put(w, new StandInWorld(w));
    }

    /** Creates the server, makes it Bukkit's, loads and enables the plug-ins and, if asked, starts the clock. */
    public static StandInServer start(File workDir, ClassLoader loader, boolean clock) {
        StandInLog.install();
        StandInServer server = new StandInServer(workDir, loader);
        Bukkit.setServer(server);
        server.log.info("Starting " + VERSION + " in " + workDir);
        server.loadPlugins();
        server.enablePlugins();
        if (clock) server.startClock();
        return server;
    }

    // ---- plug-ins ----

    @SuppressWarnings("unchecked")
    private void loadPlugins() {
        try {
            // Plug-ins come from the plugin.yml resources of this one class loader. A Bukkit
            // server instead reads jar files in its plugins folder and gives each one its own
            // class loader.
            for (URL url : Collections.list(loader.getResources("plugin.yml"))) {
                Map<String, Object> yml;
                try (InputStream in = url.openStream()) {
                    yml = new Yaml().load(in);
                }
                String name = String.valueOf(yml.get("name"));
                if (descriptions.containsKey(name)) {
                    log.warning("Ignoring a second plug-in named " + name + " at " + url);
                    continue;
                }
                // Only depend is read. Bukkit also orders enabling by softdepend and loadbefore,
                // but these are ignored here, so plug-ins without a dependency enable in the order
                // their resources were found.
                List<String> depend = yml.get("depend") instanceof List<?> l ? l.stream().map(String::valueOf).toList() : List.of();
                // Only the command names are taken. Bukkit also registers the aliases and uses the
                // permission and usage entries, which are all ignored here.
                List<String> cmds = yml.get("commands") instanceof Map<?, ?> m ? m.keySet().stream().map(String::valueOf).toList() : List.of();
                descriptions.put(name, new Description(name, String.valueOf(yml.get("main")), depend, cmds, url));
            }
        } catch (Exception e) {
            log.log(Level.SEVERE, "Could not read the plugin.yml resources", e);
        }
        for (Description d : descriptions.values()) {
            try {
                log.info("Loading " + d.name());
                JavaPlugin p = (JavaPlugin) Class.forName(d.main(), true, loader).getDeclaredConstructor().newInstance();
                p.init(this, d.name(), d.url(), new File(workDir, "plugins/" + d.name()), d.commands());
                pluginManager.add(p);
                // Only the bare lower-case name is registered, and the first plug-in keeps a name
                // that clashes. Bukkit also registers the form prefixed with the plug-in name,
                // which is not recognised here.
                for (String c : d.commands()) commands.putIfAbsent(c.toLowerCase(Locale.ROOT), p.getCommand(c));
            } catch (Exception | LinkageError e) {
                log.log(Level.SEVERE, "Could not load " + d.name() + " (" + d.main() + ")", e);
            }
        }
    }

    private void enablePlugins() {
        Map<String, Boolean> state = new HashMap<>();
        for (String name : descriptions.keySet()) enable(name, state);
    }

    /** Enables the plug-in after its dependencies; true when it ends up enabled. */
    private boolean enable(String name, Map<String, Boolean> state) {
        Boolean known = state.get(name);
        if (known != null) return known;
        state.put(name, false); // also ends dependency cycles
        JavaPlugin p = (JavaPlugin) pluginManager.getPlugin(name);
        if (p == null) return false;
        for (String dep : descriptions.get(name).depend()) {
            if (pluginManager.getPlugin(dep) == null) {
                log.severe("Not enabling " + name + ": missing dependency " + dep);
                return false;
            }
            if (!enable(dep, state)) {
                log.severe("Not enabling " + name + ": dependency " + dep + " is not enabled");
                return false;
            }
        }
        log.info("Enabling " + name);
        p.setEnabled(true);
        try {
            p.onEnable();
        } catch (Throwable t) {
            log.log(Level.SEVERE, "Error enabling " + name + "; disabling it", t);
            p.setEnabled(false);
            scheduler.cancelTasks(p);
            pluginManager.unregister(p);
            return false;
        }
        enabled.add(p);
        state.put(name, true);
        return true;
    }

    // ---- main thread ----

    private void startClock() {
        running = true;
        clock = new Thread(() -> {
            long next = System.nanoTime();
            while (running) {
                tick();
                next += TICK_NANOS;
                long wait = next - System.nanoTime();
                if (wait > 0) LockSupport.parkNanos(wait);
                else next = System.nanoTime(); // behind: do not try to catch up
            }
        }, "Server thread");
        clock.setDaemon(true);
        clock.start();
    }

    /** Runs one tick on the calling thread: queued console lines, due sync tasks, TNT fuses. */
    public void tick() {
        long start = System.nanoTime();
        long n = ++tickNumber;
        try {
            for (String line; (line = consoleQueue.poll()) != null; ) dispatch(line);
            if (stopped) return; // a console line stopped the server
            scheduler.tick(n);
            for (StandInWorld w : worlds.values()) {
                for (StandInEntity e : w.entities()) {
                    if (e instanceof StandInTnt t && !t.isDead() && t.countDown() <= 0) explode(t);
                }
            }
        } catch (Throwable t) {
            log.log(Level.SEVERE, "Exception in tick " + n, t);
        }
        long took = System.nanoTime() - start;
        synchronized (tickTimes) {
            tickTimes[tickCount++ % RECENT_TICKS] = took;
        }
    }

    /** Runs n ticks on the calling thread. */
    public void runTicks(int n) {
        for (int i = 0; i < n; i++) tick();
    }

    private void explode(StandInTnt tnt) {
        ExplosionPrimeEvent event = new ExplosionPrimeEvent(tnt, 4.0f, false);
        pluginManager.callEvent(event);
        Location at = tnt.getLocation();
        tnt.remove();
        if (!event.isCancelled()) {
            at.getWorld().createExplosion(at.getX(), at.getY(), at.getZ(), event.getRadius(), event.getFire(), true);
        }
    }

    @Override
    public long[] getTickTimes() {
        synchronized (tickTimes) {
            int n = Math.min(tickCount, RECENT_TICKS);
            long[] out = new long[n];
            for (int i = 0; i < n; i++) out[i] = tickTimes[(tickCount - n + i) % RECENT_TICKS];
            return out;
        }
    }

    /** Mean duration of the recent ticks in milliseconds; 0 before any tick. */
    public double getAverageTickTime() {
        long[] times = getTickTimes();
        long sum = 0;
        for (long t : times) sum += t;
        return times.length == 0 ? 0 : sum / (double) times.length / 1_000_000.0;
    }

    @Override
    public double[] getTPS() {
        // All three entries hold the same value: 1000 divided by the mean of at most the last 100
        // tick times in milliseconds, with the mean taken as at least 50. A 100 ms mean gives 10,
        // while Paper reports separate 1, 5 and 15 minute averages.
        double tps = getTickTimes().length == 0 ? 20.0 : Math.min(20.0, 1000.0 / Math.max(50.0, getAverageTickTime()));
        return new double[] {tps, tps, tps};
    }

    /** Stops the clock, disables the plug-ins in reverse order, cancels all tasks and clears Bukkit's server. */
    public void stop() {
        if (stopped) return;
        stopped = true;
        running = false;
        if (clock != null && clock != Thread.currentThread()) {
            try {
                clock.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        for (int i = enabled.size() - 1; i >= 0; i--) {
            JavaPlugin p = enabled.get(i);
            log.info("Disabling " + p.getName());
            try {
                p.onDisable();
            } catch (Throwable t) {
                log.log(Level.SEVERE, "Error disabling " + p.getName(), t);
            }
            p.setEnabled(false);
            scheduler.cancelTasks(p);
            pluginManager.unregister(p);
        }
        enabled.clear();
        scheduler.shutdown();
        if (Bukkit.getServer() == this) Bukkit.setServer(null);
        log.info("Server stopped");
        stoppedLatch.countDown();
    }

    void awaitStop() throws InterruptedException { stoppedLatch.await(); }

    // ---- console ----

    /** Queues a console line to be dispatched on the main thread at the start of the next tick. */
    public void queueCommand(String line) { consoleQueue.add(line); }

    /** Handles one console line on the calling thread. */
    public void dispatch(String line) {
        String text = line.stripLeading();
        String[] w = text.strip().split("\\s+");
        if (w[0].isEmpty()) return;
        try {
            switch (w[0].toLowerCase(Locale.ROOT)) {
                case "tab" -> System.out.println(tabComplete(text.substring(3).stripLeading()));
                case "join" -> join(w[1]);
                case "move" -> move(w[1], Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]));
                case "quit" -> quit(w[1]);
                case "kick" -> kick(w[1], w.length > 2 ? text.strip().split("\\s+", 3)[2] : "Kicked by an operator");
                case "tnt" -> spawnTnt(w[1], Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]));
                case "stop" -> stop();
                default -> {
                    if (!dispatchCommand(console, text.strip())) System.out.println(HELP);
                }
            }
        } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
            System.out.println("Bad command '" + line.strip() + "': " + e.getMessage());
            System.out.println(HELP);
        }
    }

    /**
     * Runs a plug-in command line (with or without a leading '/') as the sender.
     *
     * @return false when no plug-in declares the command
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String s = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        int space = s.indexOf(' ');
        String label = space < 0 ? s : s.substring(0, space);
        String[] args = space < 0 ? new String[0] : s.substring(space + 1).split(" ", -1);
        PluginCommand cmd = commands.get(label.toLowerCase(Locale.ROOT));
        if (cmd == null) return false;
        // Bukkit's PluginCommand throws a CommandException for a disabled plug-in. This host
        // instead sends the sender a message and reports the command as handled.
        if (!cmd.getPlugin().isEnabled()) {
            sender.sendMessage("Plug-in " + cmd.getPlugin().getName() + " is disabled");
            return true;
        }
        try {
            // Bukkit's command map rethrows an executor's exception as a CommandException. Here it
            // is only logged, and the line still counts as handled.
            cmd.execute(sender, label, args);
        } catch (Throwable t) {
            log.log(Level.SEVERE, "Unhandled exception executing '" + commandLine + "' in " + cmd.getPlugin().getName(), t);
        }
        return true;
    }

    /**
     * The console's completions for a command line: args split on spaces, a trailing space giving an
     * empty last argument; without any space, the matching command names.
     */
    public List<String> tabComplete(String commandLine) {
        String s = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        int space = s.indexOf(' ');
        if (space < 0) return commands.keySet().stream().filter(c -> c.startsWith(s.toLowerCase(Locale.ROOT))).toList();
        String label = s.substring(0, space);
        PluginCommand cmd = commands.get(label.toLowerCase(Locale.ROOT));
        if (cmd == null || !cmd.getPlugin().isEnabled()) return List.of();
        try {
            List<String> out = cmd.tabComplete(console, label, s.substring(space + 1).split(" ", -1));
            return out == null ? List.of() : out;
        } catch (Throwable t) {
            log.log(Level.SEVERE, "Unhandled exception completing '" + commandLine + "' in " + cmd.getPlugin().getName(), t);
            return List.of();
        }
    }

    public StandInConsole getConsole() { return console; }

    // ---- host actions ----

    /** Brings an op player online at the spawn of "world"; an online player is returned as is. */
    public StandInPlayer join(String name) {
        // No PlayerJoinEvent is fired here, unlike on a real server, so listeners never learn of
        // the join.
        StandInPlayer online = players.get(name.toLowerCase(Locale.ROOT));
        if (online != null) return online;
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        StandInWorld w = worlds.get("world");
        StandInPlayer p = new StandInPlayer(name, id, new Location(w, 0.5, w.surfaceHeight(0, 0) + 1, 0.5));
        players.put(name.toLowerCase(Locale.ROOT), p);
        knownNames.put(id, name);
        w.addEntity(p);
        log.info(name + " joined at " + p.getLocation());
        return p;
    }

    /** Teleports a player within its world; its velocity becomes the change of position. */
    public StandInPlayer move(String name, double x, double y, double z) {
        // No PlayerMoveEvent or PlayerTeleportEvent is fired, so listeners never see this move,
        // unlike on a real server.
        StandInPlayer p = onlinePlayer(name);
        Location from = p.getLocation();
        p.setVelocity(new Vector(x - from.getX(), y - from.getY(), z - from.getZ()));
        p.setLocation(new Location(from.getWorld(), x, y, z));
        log.info(name + " moved to " + x + "," + y + "," + z);
        return p;
    }

    /** Fires PlayerQuitEvent and takes the player offline. */
    public StandInPlayer quit(String name) {
        StandInPlayer p = onlinePlayer(name);
        pluginManager.callEvent(new PlayerQuitEvent(p));
        goOffline(p);
        log.info(name + " left the game");
        return p;
    }

    /** Fires PlayerKickEvent; unless cancelled, fires PlayerQuitEvent and takes the player offline. */
    public StandInPlayer kick(String name, String reason) {
        StandInPlayer p = onlinePlayer(name);
        PlayerKickEvent event = new PlayerKickEvent(p, reason);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            log.info("Kick of " + name + " was cancelled");
            return p;
        }
        pluginManager.callEvent(new PlayerQuitEvent(p));
        goOffline(p);
        log.info(name + " was kicked: " + reason);
        return p;
    }

    /** Spawns primed TNT with an 80-tick fuse. */
    public TNTPrimed spawnTnt(String world, double x, double y, double z) {
        StandInWorld w = worlds.get(world);
        if (w == null) throw new IllegalArgumentException("No world named " + world);
        StandInTnt t = new StandInTnt(new Location(w, x, y, z));
        w.addEntity(t);
        log.info("Primed TNT in " + world + " at " + x + "," + y + "," + z);
        return t;
    }

    /** The online player with that name (any case), or null. */
    public StandInPlayer getPlayer(String name) { return players.get(name.toLowerCase(Locale.ROOT)); }

    private StandInPlayer onlinePlayer(String name) {
        StandInPlayer p = getPlayer(name);
        if (p == null) throw new IllegalArgumentException("No player named " + name + " is online");
        return p;
    }

    private void goOffline(StandInPlayer p) {
        players.remove(p.getName().toLowerCase(Locale.ROOT));
        p.setOnline(false);
        p.remove();
    }

    // ---- org.bukkit.Server ----

    @Override public String getName() { return NAME; }
    @Override public String getVersion() { return VERSION; }
    @Override public Logger getLogger() { return log; }
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players.values()); }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public World getWorld(String name) { return worlds.get(name); }
    @Override public List<World> getWorlds() { return List.copyOf(worlds.values()); }

    @Override
    public World getWorld(UUID id) {
        for (StandInWorld w : worlds.values()) if (w.getUID().equals(id)) return w;
        return null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        for (StandInPlayer p : players.values()) if (p.getUniqueId().equals(id)) return p;
        String name = knownNames.get(id);
        return new OfflinePlayer() {
            @Override public String getName() { return name; }
            @Override public UUID getUniqueId() { return id; }
            @Override public boolean isOnline() { return false; }
        };
    }
}
