// Stand-in for the Minecraft server that loads this plug-in: it reads plugin.yml, enables the
// plug-in, keeps one world and its players, hands events to the registered listeners and runs the
// scheduler's queue tick by tick. Its main method plays a script of commands (see README.md).
package standin;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerListener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class StandInServer implements Server, PluginManager, BukkitScheduler {
    /** A closed loop of road would carry a player for ever, so one command runs this many ticks at most. */
    private static final int MAX_TICKS = 200;

    private final PrintStream out;
    private final StandInWorld world = new StandInWorld();
    private final Map<String, StandInPlayer> players = new HashMap<String, StandInPlayer>();
    private final Map<Event.Type, List<Listener>> listeners = new EnumMap<Event.Type, List<Listener>>(Event.Type.class);
    private final Map<Long, List<Runnable>> tasksByTick = new HashMap<Long, List<Runnable>>();
    private long currentTick = 0;
    private int taskCount = 0;
    private Plugin plugin;
    private String pluginName;

    public StandInServer(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(System.out);
        server.enable();
        for (String line : Files.readAllLines(Paths.get(args[0]))) {
            server.command(line);
        }
        server.disable();
    }

    /** Reads plugin.yml from the class path, creates the class that it names and enables it. */
    public Plugin enable() throws Exception {
        Properties description = new Properties();
        description.load(StandInServer.class.getResourceAsStream("/plugin.yml"));
        // plugin.yml is read as a properties file here, not parsed as YAML as Bukkit does, so only
        // flat key: value lines work.
        JavaPlugin javaPlugin = (JavaPlugin) Class.forName(description.getProperty("main")).getDeclaredConstructor().newInstance();
        javaPlugin.initialize(this);
        javaPlugin.onEnable();
        plugin = javaPlugin;
        pluginName = description.getProperty("name");
        out.println("enabled " + pluginName + " " + description.getProperty("version"));
        return plugin;
    }

    public void disable() {
        plugin.onDisable();
        out.println("disabled " + pluginName);
    }

    /** Runs one line of a script, then the ticks until no task waits. */
    public void command(String line) {
        String[] word = line.trim().split("\\s+");
        if (word[0].isEmpty() || word[0].startsWith("#")) {
            return;
        }
        if (word[0].equals("fill")) {
            fill(Integer.parseInt(word[1]), Integer.parseInt(word[2]), Integer.parseInt(word[3]),
                    Integer.parseInt(word[4]), Integer.parseInt(word[5]), Integer.parseInt(word[6]), Integer.parseInt(word[7]));
        } else if (word[0].equals("join")) {
            join(word[1], location(word[2], word[3], word[4], word[5]));
        } else if (word[0].equals("move")) {
            move(word[1], location(word[2], word[3], word[4], word[5]));
        } else if (word[0].equals("quit")) {
            quit(word[1]);
        } else {
            throw new IllegalArgumentException("unknown command: " + line);
        }
        runTicks();
        if (word[0].equals("move")) {
            out.println(word[1] + " at " + describe(players.get(word[1]).getLocation()));
        }
    }

    public void fill(int x1, int y1, int z1, int x2, int y2, int z2, int typeId) {
        for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++) {
            for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++) {
                for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++) {
                    world.getBlockAt(x, y, z).setTypeId(typeId);
                }
            }
        }
    }

    public void join(String name, Location location) {
        StandInPlayer player = new StandInPlayer(name, location);
        players.put(name, player);
        callEvent(new PlayerJoinEvent(player));
    }

    /** The move event is fired while the player still stands where they were. */
    public void move(String name, Location to) {
        StandInPlayer player = players.get(name);
        // The player always lands at to, unlike Bukkit, where cancelling the move or calling setTo
        // changes where they end up.
        callEvent(new PlayerMoveEvent(player, player.location, to));
        player.location = to;
    }

    public void quit(String name) {
        callEvent(new PlayerQuitEvent(players.get(name)));
        players.remove(name);
    }

    public Location location(String x, String y, String z, String yaw) {
        Location location = new Location(world, Double.parseDouble(x), Double.parseDouble(y), Double.parseDouble(z));
        location.setYaw(Float.parseFloat(yaw));
        return location;
    }

    public void runTicks() {
        for (int tick = 0; tick < MAX_TICKS && !tasksByTick.isEmpty(); tick++) {
            currentTick++;
            List<Runnable> tasks = tasksByTick.remove(currentTick);
            if (tasks != null) {
                for (Runnable task : tasks) {
                    task.run();
                }
            }
        }
    }

    public BukkitScheduler getScheduler() {
        return this;
    }

    public PluginManager getPluginManager() {
        return this;
    }

    /** A task queued during a tick runs on the next one at the earliest. */
    public int scheduleAsyncDelayedTask(Plugin plugin, Runnable task, long delay) {
        // Tasks run on the calling thread from runTicks, unlike Bukkit's async tasks, which run on
        // a separate thread.
        long tick = currentTick + Math.max(1, delay);
        if (!tasksByTick.containsKey(tick)) {
            tasksByTick.put(tick, new ArrayList<Runnable>());
        }
        tasksByTick.get(tick).add(task);
        return ++taskCount;
    }

    /**
     * Priority and plugin are ignored and listeners run in the order registered, unlike Bukkit,
     * which orders them by priority.
     */
    public void registerEvent(Event.Type type, Listener listener, Event.Priority priority, Plugin plugin) {
        if (!listeners.containsKey(type)) {
            listeners.put(type, new ArrayList<Listener>());
        }
        listeners.get(type).add(listener);
    }

    /**
     * An exception from a listener reaches the caller here, unlike Bukkit, which catches and logs
     * it.
     */
    public void callEvent(Event event) {
        if (!listeners.containsKey(event.getType())) {
            return;
        }
        for (Listener listener : listeners.get(event.getType())) {
            PlayerListener playerListener = (PlayerListener) listener;
            switch (event.getType()) {
                case PLAYER_JOIN: playerListener.onPlayerJoin((PlayerJoinEvent) event); break;
                case PLAYER_QUIT: playerListener.onPlayerQuit((PlayerQuitEvent) event); break;
                case PLAYER_MOVE: playerListener.onPlayerMove((PlayerMoveEvent) event); break;
                case PLAYER_TELEPORT: playerListener.onPlayerTeleport((PlayerTeleportEvent) event); break;
            }
        }
    }

    static String describe(Location location) {
        return location.getX() + " " + location.getY() + " " + location.getZ() + " facing " + location.getYaw();
    }

    class StandInPlayer implements Player {
        private final String name;
        private Location location;

        StandInPlayer(String name, Location location) {
            this.name = name;
            this.location = location;
        }

        public String getName() { return name; }
        public World getWorld() { return location.getWorld(); }
        public Location getLocation() { return location; }

        /** As on a real server, the teleport event sees the player still where they were. */
        public boolean teleport(Location to) {
            // Always returns true and moves the player, unlike Bukkit, where a cancelled teleport
            // event stops it and gives false.
            callEvent(new PlayerTeleportEvent(this, location, to));
            location = to;
            out.println(name + " teleported to " + describe(to));
            return true;
        }
    }
}
