// Stand-in server engine: plays the game server for the plug-in, inside one JVM (JUnit tests) or as the program (Main).
// It loads the plug-in as the game server does (plugin.yml -> main class -> onLoad/onEnable), registers its commands,
// runs the tick loop on its own main thread (20 ticks a second) and carries out typed lines (see Lines) there.
// Everything a player or the console is sent is kept and printed as "[Name] text" / "[console] text".
package standin.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public final class StandInServer implements Server {
    private static final long TICK_NANOS = 50_000_000L;
    private static volatile StandInServer current;

    private final File folder;
    private final File pluginJar;
    private final World world;
    private final StandInScheduler scheduler;
    private final StandInPluginManager pluginManager;
    private final ScoreboardManager scoreboards = new ScoreboardManager();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final List<Player> online = new CopyOnWriteArrayList<>();
    private final Map<UUID, String> ops = new LinkedHashMap<>();
    private final PlayerStore store;
    private final Logger logger;
    private final LinkedBlockingQueue<Runnable> jobs = new LinkedBlockingQueue<>();
    private final Thread mainThread;
    private final Object tickLock = new Object();
    private final Object lineLock = new Object();
    private final StringBuilder all = new StringBuilder();
    private final List<String> pending = new ArrayList<>();
    private final Lines lines = new Lines(this);
    private volatile long tick;
    private volatile boolean running = true;
    private volatile boolean echo;
    private JavaPlugin plugin;
    private Player joining;
    private boolean joinKicked;
    private Component joinLeaveMessage;
    private int nextPort = 50000;

    private StandInServer(File serverFolder, File pluginJar) {
        this.folder = serverFolder.getAbsoluteFile();
        this.pluginJar = pluginJar == null ? null : pluginJar.getAbsoluteFile();
        folder.mkdirs();
        this.logger = newLogger(null);
        File worldFolder = new File(folder, "world");
        new File(worldFolder, "playerdata").mkdirs();
        this.world = new World("world", worldFolder, 4242424242L);
        this.store = new PlayerStore(folder, world);
        this.scheduler = new StandInScheduler(this);
        this.pluginManager = new StandInPluginManager(this);
        this.mainThread = new Thread(this::loop, "Server thread");
        mainThread.setDaemon(true);
        loadOps();
    }

    /** The server most recently started (what Bukkit.getServer() returns). */
    public static StandInServer get() { return current; }

    public static StandInServer start(File serverFolder, File pluginJarOrNull) {
        return start(serverFolder, pluginJarOrNull, false);
    }

    /** Starts a server in the folder and loads the plug-in from the jar (or, with null, from the class path). */
    public static StandInServer start(File serverFolder, File pluginJarOrNull, boolean withPlaceholderAPI) {
        StandInServer previous = current;
        if (previous != null && previous.running) previous.stop();
        StandInServer s = new StandInServer(serverFolder, pluginJarOrNull);
        if (withPlaceholderAPI) s.pluginManager.alsoEnabled.add("PlaceholderAPI");
        current = s;
        Bukkit.setServer(s);
        s.mainThread.start();
        s.runOnMain(s::loadPlugin);
        s.waitTicks(2);
        s.drain();
        return s;
    }

    /** Program mode: print every line as it is recorded. */
    public void setEcho(boolean echo) { this.echo = echo; }

    // ------------------------------------------------------------------ output

    public void print(String who, String text) {
        if (text == null) text = "";
        for (String l : strip(text).split("\n", -1)) record("[" + who + "] " + l);
    }

    public void print(String who, Component message) { print(who, plain(message)); }

    public void print(String who, String prefix, Component message) { print(who, prefix + plain(message)); }

    static String strip(String s) { return s.replaceAll("(?i)\u00A7[0-9a-fk-orx]", ""); }

    static String plain(Component c) { return c == null ? "" : strip(PlainTextComponentSerializer.plainText().serialize(c)); }

    private synchronized void record(String line) {
        all.append(line).append('\n');
        pending.add(line);
        if (echo) System.out.println(line);
    }

    private synchronized String drain() {
        String s = String.join("\n", pending);
        pending.clear();
        return s;
    }

    /** Everything printed since start. */
    public synchronized String output() { return all.toString(); }

    /** A logger whose records are printed as console lines ("[console] [Name] text"). */
    public Logger newLogger(String name) {
        Logger l = new Logger(name == null ? "Minecraft" : name, null) { };
        l.setUseParentHandlers(false);
        l.setLevel(Level.INFO);
        SimpleFormatter f = new SimpleFormatter();
        l.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                String level = r.getLevel() == Level.INFO ? "" : r.getLevel().getName() + ": ";
                String text = level + (name == null ? "" : "[" + name + "] ") + f.formatMessage(r);
                if (r.getThrown() != null) {
                    text += "\n" + r.getThrown();
                    r.getThrown().printStackTrace();
                }
                print("console", text);
            }
            @Override public void flush() { }
            @Override public void close() { }
        });
        return l;
    }

    // ------------------------------------------------------------------ lines, threads, ticks

    /** Carries out one typed line as the game server would and returns everything printed meanwhile. */
    public String line(String typedLine) {
        synchronized (lineLock) {
            if (echo && System.console() == null) System.out.println("> " + typedLine);
            if (!running) {
                print("server", "error: the server is stopped");
                return drain();
            }
            try {
                lines.run(typedLine.trim());
            } catch (RuntimeException e) {
                print("server", "error: " + (e.getMessage() != null ? e.getMessage() : e.toString()));
            }
            waitTicks(2);
            return drain();
        }
    }

    public boolean isRunning() { return running; }

    long currentTick() { return tick; }

    private void loop() {
        long next = System.nanoTime() + TICK_NANOS;
        while (running) {
            long now = System.nanoTime();
            if (now >= next) {
                doTick();
                next += TICK_NANOS;
                if (System.nanoTime() - next > 1_000_000_000L) next = System.nanoTime() + TICK_NANOS;
                continue;
            }
            try {
                Runnable job = jobs.poll(next - now, TimeUnit.NANOSECONDS);
                if (job != null) job.run();
            } catch (InterruptedException e) {
                break;
            }
        }
        for (Runnable job; (job = jobs.poll()) != null; ) job.run();
        synchronized (tickLock) { tickLock.notifyAll(); }
    }

    private void doTick() {
        tick++;
        try {
            world.tick();
            for (Player p : online) if (p.getFireTicks() > 0) p.setFireTicks(p.getFireTicks() - 1);
            scheduler.tick(tick);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Exception while ticking", t);
        }
        synchronized (tickLock) { tickLock.notifyAll(); }
    }

    void waitTicks(int n) {
        if (isPrimaryThread()) return;
        long target = tick + n;
        synchronized (tickLock) {
            while (running && tick < target) {
                try {
                    tickLock.wait(200);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    <T> T callOnMain(Callable<T> c) {
        try {
            if (isPrimaryThread() || !mainThread.isAlive()) return c.call();
            FutureTask<T> f = new FutureTask<>(c);
            jobs.add(f);
            return f.get();
        } catch (ExecutionException e) {
            Throwable t = e.getCause();
            throw t instanceof RuntimeException r ? r : new RuntimeException(t);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    void runOnMain(Runnable r) { callOnMain(() -> { r.run(); return null; }); }

    /** Runs on the main thread: now when already there, else at its next turn (without waiting). */
    void postToMain(Runnable r) {
        if (isPrimaryThread()) r.run();
        else jobs.add(() -> {
            try { r.run(); } catch (Throwable t) { logger.log(Level.SEVERE, "Exception on the main thread", t); }
        });
    }

    // ------------------------------------------------------------------ plug-in loading

    private void loadPlugin() {
        // Only one plug-in is loaded, from the given jar or from plugin.yml on the class path,
        // whereas a real server loads every jar in its plugins folder and orders them by their
        // dependencies.
        try {
            ClassLoader loader;
            PluginDescriptionFile desc;
            if (pluginJar != null) {
                try (JarFile jar = new JarFile(pluginJar)) {
                    if (jar.getEntry("plugin.yml") == null) throw new IOException("Jar does not contain plugin.yml");
                    try (InputStream in = jar.getInputStream(jar.getEntry("plugin.yml"))) {
                        desc = new PluginDescriptionFile(in);
                    }
                }
                loader = new URLClassLoader(new URL[]{pluginJar.toURI().toURL()}, StandInServer.class.getClassLoader());
            } else {
                loader = StandInServer.class.getClassLoader();
                URL yml = loader.getResource("plugin.yml");
                if (yml == null) {
                    logger.info("No plug-in to load (no plugin.yml on the class path)");
                    return;
                }
                try (InputStream in = yml.openStream()) {
                    desc = new PluginDescriptionFile(in);
                }
            }
            File dataFolder = new File(folder, "plugins/" + desc.getName());
            JavaPlugin.prepare(this, desc, dataFolder, pluginJar, loader);
            Class<?> main = Class.forName(desc.getMain(), true, loader);
            plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
            pluginManager.add(plugin);
            // Commands are registered before onLoad runs, while Bukkit registers them only as the
            // plug-in is enabled, so getPluginCommand already finds them during onLoad here.
            registerCommands(desc);
            plugin.getLogger().info("Loading " + desc.getFullName());
            plugin.onLoad();
            pluginManager.enablePlugin(plugin);
            logger.info("Done! Plug-in " + desc.getName() + (plugin.isEnabled() ? " enabled." : " is not enabled."));
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Could not load plug-in " + (pluginJar != null ? pluginJar : "from the class path"), t);
        }
    }

    private void registerCommands(PluginDescriptionFile desc) {
        String prefix = desc.getName().toLowerCase(Locale.ROOT) + ":";
        for (Map.Entry<String, Map<String, Object>> e : desc.getCommands().entrySet()) {
            Map<String, Object> m = e.getValue();
            PluginCommand cmd = new PluginCommand(e.getKey(), plugin);
            if (m.get("usage") != null) cmd.setUsage(String.valueOf(m.get("usage")));
            if (m.get("permission") != null) cmd.setPermission(String.valueOf(m.get("permission")));
            if (m.get("permission-message") != null) cmd.setPermissionMessage(String.valueOf(m.get("permission-message")));
            List<String> aliases = new ArrayList<>();
            Object a = m.get("aliases");
            if (a instanceof List<?> l) for (Object o : l) aliases.add(String.valueOf(o));
            else if (a != null) aliases.add(String.valueOf(a));
            String name = e.getKey().toLowerCase(Locale.ROOT);
            commands.putIfAbsent(name, cmd);
            commands.put(prefix + name, cmd);
            for (String alias : aliases) {
                commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), cmd);
                commands.put(prefix + alias.toLowerCase(Locale.ROOT), cmd);
            }
        }
    }

    // ------------------------------------------------------------------ stop

    /** Disables the plug-in, saves and disconnects the players, stops the tick loop and the pools. */
    public void stop() {
        if (!running) return;
        synchronized (lineLock) {
            runOnMain(() -> {
                if (plugin != null) pluginManager.disablePlugin(plugin);
                for (Player p : online) {
                    print(p.getName(), "(kicked) Server closed");
                    disconnect(p, Component.text(p.getName() + " left the game", NamedTextColor.YELLOW));
                }
                logger.info("Stopping server");
            });
            running = false;
            try {
                mainThread.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            scheduler.shutdown();
            lines.shutdown();
        }
    }

    // ------------------------------------------------------------------ players

    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    PlayerStore store() { return store; }
    World world() { return world; }
    List<Player> online() { return online; }
    JavaPlugin plugin() { return plugin; }

    /** Connects a player: loads saved data, fires PlayerJoinEvent; a kick during the join marks the player
     *  offline at once and disconnects after the event. */
    Player join(String name, String ip) throws IOException {
        if (!name.matches("[A-Za-z0-9_]{1,16}")) throw new IllegalArgumentException("invalid player name: " + name);
        if (!ip.matches("[0-9.]+|[0-9a-fA-F:]+")) throw new IllegalArgumentException("not an IP address: " + ip);
        InetAddress address = InetAddress.getByName(ip);
        UUID uuid = offlineUuid(name);
        Player old = getPlayer(uuid);
        if (old != null) kick(old, Component.text("You logged in from another location"));
        Map<String, Object> data = store.read(uuid);
        long first = PlayerStore.lastPlayed(data, "firstPlayed");
        int port = nextPort++;
        Player p = new Player(name, uuid, new InetSocketAddress(address, port), store.location(data), data != null,
                first != 0 ? first : System.currentTimeMillis());
        store.apply(p, data);
        store.remember(name, uuid);
        online.add(p);
        world.addEntity(p);
        Location l = p.getLocation();
        logger.info(name + "[/" + address.getHostAddress() + ":" + port + "] logged in at ([world]" + l.getX() + ", " + l.getY() + ", " + l.getZ() + ")");
        PlayerJoinEvent event = new PlayerJoinEvent(p, Component.text(name + " joined the game", NamedTextColor.YELLOW));
        joining = p;
        joinKicked = false;
        try {
            pluginManager.callEvent(event);
        } finally {
            joining = null;
        }
        if (joinKicked) disconnect(p, joinLeaveMessage);
        else if (event.joinMessage() != null) broadcast(event.joinMessage());
        return p;
    }

    public void kick(Player p, Component reason) {
        if (!isPrimaryThread()) {
            postToMain(() -> kick(p, reason));
            return;
        }
        if (!online.contains(p) || (p == joining && joinKicked)) return;
        PlayerKickEvent event = new PlayerKickEvent(p, reason, Component.text(p.getName() + " left the game", NamedTextColor.YELLOW));
        pluginManager.callEvent(event);
        if (event.isCancelled()) return;
        print(p.getName(), "(kicked) ", event.reason());
        logger.info(p.getName() + " lost connection: " + plain(event.reason()));
        if (p == joining) {
            joinKicked = true;
            p.setOnline(false); // isOnline() is false from the kick on, as on the real server
            joinLeaveMessage = event.leaveMessage();
        } else {
            disconnect(p, event.leaveMessage());
        }
    }

    void quit(Player p) {
        logger.info(p.getName() + " lost connection: Disconnected");
        disconnect(p, Component.text(p.getName() + " left the game", NamedTextColor.YELLOW));
    }

    private void disconnect(Player p, Component quitMessage) {
        if (!online.contains(p)) return;
        PlayerQuitEvent event = new PlayerQuitEvent(p, quitMessage);
        pluginManager.callEvent(event);
        p.closeInventory();
        store.save(p);
        online.remove(p);
        world.removeEntity(p);
        p.setOnline(false);
        if (event.quitMessage() != null) broadcast(event.quitMessage());
    }

    /** Health reached 0: PlayerDeathEvent, drops (unless kept), death message. */
    public void killPlayer(Player p) {
        if (!isPrimaryThread()) {
            postToMain(() -> killPlayer(p));
            return;
        }
        if (p.isDead()) return;
        p.setDead(true);
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack it : p.getInventory().getContents()) if (it != null) drops.add(it);
        PlayerDeathEvent event = new PlayerDeathEvent(p, drops, Component.text(p.getName() + " died"));
        pluginManager.callEvent(event);
        p.closeInventory();
        if (!event.getKeepInventory()) {
            p.getInventory().clear();
            for (ItemStack it : event.getDrops()) world.addEntity(new org.bukkit.entity.Item(p.getLocation(), it));
        }
        if (event.deathMessage() != null) broadcast(event.deathMessage());
    }

    void respawn(Player p) {
        PlayerRespawnEvent event = new PlayerRespawnEvent(p, world.getSpawnLocation());
        pluginManager.callEvent(event);
        p.setDead(false);
        p.setHealth(p.getMaxHealth());
        p.setFoodLevel(20);
        p.setFireTicks(0);
        for (PotionEffect e : p.getActivePotionEffects()) p.removePotionEffect(e.getType());
        p.setLocationDirect(event.getRespawnLocation());
    }

    // ------------------------------------------------------------------ ops and permissions

    @SuppressWarnings("unchecked")
    private void loadOps() {
        File f = new File(folder, "ops.json");
        if (!f.exists()) return;
        try {
            Object o = new Yaml(new SafeConstructor(new LoaderOptions())).load(Files.readString(f.toPath()));
            if (o instanceof List<?> l) for (Object e : l) {
                Map<String, Object> m = (Map<String, Object>) e;
                ops.put(UUID.fromString(String.valueOf(m.get("uuid"))), String.valueOf(m.get("name")));
            }
        } catch (Exception e) {
            logger.warning("Could not read ops.json: " + e);
        }
    }

    public synchronized boolean isOp(UUID uuid) { return ops.containsKey(uuid); }

    public synchronized void setOp(UUID uuid, String name, boolean op) {
        if (op) ops.put(uuid, name); else ops.remove(uuid);
        StringBuilder sb = new StringBuilder("[");
        ops.forEach((u, n) -> sb.append(sb.length() > 1 ? "," : "").append("{\"uuid\":\"").append(u)
                .append("\",\"name\":\"").append(n).append("\",\"level\":4,\"bypassesPlayerLimit\":false}"));
        try {
            Files.writeString(new File(folder, "ops.json").toPath(), sb.append(']').toString());
        } catch (IOException e) {
            logger.warning("Could not write ops.json: " + e);
        }
    }

    /** A permission declared in plugin.yml follows its default (true, false, op, not op); any other: operators only. */
    public boolean hasPermission(Player p, String node) {
        Map<String, Object> sec = plugin == null ? null : plugin.getDescription().getPermissionSections().get(node);
        if (sec == null) return p.isOp();
        String def = String.valueOf(sec.getOrDefault("default", "op")).toLowerCase(Locale.ROOT);
        return switch (def) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "notop", "!op", "not operator", "!operator" -> !p.isOp();
            default -> p.isOp();
        };
    }

    // ------------------------------------------------------------------ commands

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        // A call from off the main thread is run on the main thread while the caller waits,
        // whereas Spigot's dispatchCommand throws when it is called asynchronously.
        return callOnMain(() -> {
            String[] parts = commandLine.split(" ");
            if (parts.length == 0 || parts[0].isEmpty()) return false;
            PluginCommand cmd = commands.get(parts[0].toLowerCase(Locale.ROOT));
            // Apart from the plug-in's own commands, only stop is known; other vanilla commands,
            // which a real server dispatches through the same command map, get the unknown-command
            // reply here.
            if (cmd == null && parts[0].equalsIgnoreCase("stop") && sender.hasPermission("minecraft.command.stop")) {
                shutdown();
                return true;
            }
            if (cmd == null) {
                sender.sendMessage("Unknown command. Type \"/help\" for help.");
                return false;
            }
            try {
                cmd.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
            } catch (CommandException e) {
                sender.sendMessage("An internal error occurred while attempting to perform this command");
                logger.log(Level.SEVERE, "Command exception: /" + commandLine, e.getCause() != null ? e.getCause() : e);
            }
            return true;
        });
    }

    /** Tab completion as the client asks for it: "cmd arg arg" (the last may be partial or empty). */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        return callOnMain(() -> {
            String[] parts = commandLine.split(" ", -1);
            PluginCommand cmd = commands.get(parts[0].toLowerCase(Locale.ROOT));
            if (cmd == null || parts.length < 2) return Collections.emptyList();
            return cmd.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        });
    }

    @Override public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    // ------------------------------------------------------------------ the rest of Server

    @Override public String getVersion() { return "StandIn-1.0 (MC: 1.21.4)"; }
    @Override public Logger getLogger() { return logger; }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public ScoreboardManager getScoreboardManager() { return scoreboards; }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    /**
     * Returns a copy taken at call time, whereas CraftServer returns a live unmodifiable view, so
     * players who join later are missing from a list the caller keeps.
     */
    @Override public Collection<? extends Player> getOnlinePlayers() { return Collections.unmodifiableList(new ArrayList<>(online)); }
    /**
     * Fixed at 20 in this stub, whereas a real server reads the limit from its settings.
     */
    @Override public int getMaxPlayers() { return 20; }
    @Override public List<World> getWorlds() { return List.of(world); }
    /**
     * Matches the name case-sensitively, whereas CraftServer looks worlds up without regard to
     * case.
     */
    @Override public World getWorld(String name) { return world.getName().equals(name) ? world : null; }
    @Override public File getWorldContainer() { return folder; }
    @Override public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }
    public void shutdown() { new Thread(this::stop, "Server shutdown").start(); }

    @Override
    public Player getPlayerExact(String name) {
        for (Player p : online) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        Player found = null;
        int delta = Integer.MAX_VALUE;
        for (Player p : online) {
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT)) && p.getName().length() - name.length() < delta) {
                found = p;
                delta = p.getName().length() - name.length();
            }
        }
        return found;
    }

    @Override
    public Player getPlayer(UUID id) {
        for (Player p : online) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player p = getPlayerExact(name);
        if (p != null) return p;
        UUID known = store.uuidOf(name);
        if (known != null) return new OfflinePlayerImpl(this, known, store.nameOf(known));
        return new OfflinePlayerImpl(this, offlineUuid(name), name);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = getPlayer(id);
        return p != null ? p : new OfflinePlayerImpl(this, id, store.nameOf(id));
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        return createInventory(owner, size, plain(title));
    }

    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size <= 0 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots (" + size + ")");
        return new Inventory(owner, size, title == null ? "Chest" : strip(title));
    }

    @Override
    public int broadcastMessage(String message) {
        // Sends to the console and to every online player with no permission check, whereas Bukkit
        // sends only to subscribers that hold bukkit.broadcast.user.
        print("console", message);
        for (Player p : online) p.sendMessage(message);
        return online.size();
    }

    public int broadcast(Component message) {
        print("console", message);
        for (Player p : online) p.sendMessage(message);
        return online.size();
    }
}
