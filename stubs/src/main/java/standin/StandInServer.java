/* Stand-in for a Paper server (no Paper counterpart of this class): the console program that runs plugin jars in a
   server folder, and the in-process harness the plugin's tests drive. Not the real server. */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerExpChangeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A stand-in Paper server on a folder: loads and enables plugins, advances ticks, runs console lines and keeps
 * everything it prints. All work on the server happens on its own main thread ("Server thread"); the public
 * methods hand their work to it and wait.
 */
public final class StandInServer {

    private static final Pattern LEGACY_CODE = Pattern.compile("(?i)§[0-9A-FK-ORX]");
    private static volatile BiFunction<UUID, String, Boolean> permissionOverlay;

    private final File folder;
    private final List<String> output = new ArrayList<>();
    private final ExecutorService mainExecutor;
    private final Thread mainThread;
    private final Scheduler scheduler;
    private final Server server;
    private volatile boolean stopped;

    private StandInServer(File folder) {
        this.folder = folder;
        mainExecutor = Executors.newSingleThreadExecutor(Thread.ofPlatform().name("Server thread").daemon().factory());
        mainThread = await(mainExecutor.submit(Thread::currentThread));
        Logger serverLogger = newLogger(null);
        scheduler = new Scheduler(serverLogger);
        server = onMain(() -> new Server(folder, this::print, mainThread, serverLogger, scheduler));
        Bukkit.setServer(server);
    }

    // ── Harness ───────────────────────────────────────────────────────────────

    /** A server on {@code serverFolder} (created when missing); it becomes {@code Bukkit.getServer()}. */
    public static StandInServer start(File serverFolder) {
        File folder = serverFolder.getAbsoluteFile();
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new UncheckedIOException(new IOException("Cannot create " + folder));
        }
        return new StandInServer(folder);
    }

    /**
     * Loads and enables the plugin whose main class is {@code main}, described by the plugin.yml on main's class
     * loader whose {@code main:} names it; its resources are read next to that plugin.yml.
     */
    public <T extends JavaPlugin> T load(Class<T> main) {
        try {
            Enumeration<URL> urls = main.getClassLoader().getResources("plugin.yml");
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                PluginDescriptionFile description = describe(url);
                if (description.getMain().equals(main.getName())) {
                    String text = url.toString();
                    URL base = URI.create(text.substring(0, text.length() - "plugin.yml".length())).toURL();
                    return enable(main, description, base);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        throw new IllegalArgumentException("No plugin.yml with main: " + main.getName());
    }

    /** Loads and enables {@code main} with the plugin.yml text given (resources come from main's class loader). */
    public <T extends JavaPlugin> T load(Class<T> main, String pluginYml) {
        return enable(main, new PluginDescriptionFile(new StringReader(pluginYml)), null);
    }

    /** Loads and enables a plugin jar, in a class loader of its own whose parent is the server's. */
    public void loadJar(File jar) {
        try {
            URL jarUrl = jar.getAbsoluteFile().toURI().toURL();
            URLClassLoader loader = new URLClassLoader(new URL[] {jarUrl}, StandInServer.class.getClassLoader());
            URL yml = loader.findResource("plugin.yml");
            if (yml == null) {
                throw new IllegalArgumentException(jar + " has no plugin.yml");
            }
            PluginDescriptionFile description = describe(yml);
            Class<? extends JavaPlugin> main = Class.forName(description.getMain(), true, loader)
                    .asSubclass(JavaPlugin.class);
            enable(main, description, URI.create("jar:" + jarUrl + "!/").toURL());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Main class of " + jar + " not found", e);
        }
    }

    /**
     * Runs one console line (see {@link #main}; {@code wait} and {@code stop} are the console program's: here
     * {@link #tick} and {@link #stop}) on the main thread; returns the lines printed while it ran.
     */
    public List<String> console(String line) {
        return onMain(() -> {
            int from = outputSize();
            run(line);
            return outputSince(from);
        });
    }

    /** Advances {@code ticks} ticks (each runs the due sync tasks and the due async tasks to their end). */
    public void tick(int ticks) {
        onMain(() -> {
            for (int i = 0; i < ticks; i++) {
                scheduler.tick();
            }
            return null;
        });
    }

    /** Everything printed since the start (or the last {@link #clearOutput()}). */
    public List<String> output() {
        synchronized (output) {
            return List.copyOf(output);
        }
    }

    /** Forgets the output printed so far. */
    public void clearOutput() {
        synchronized (output) {
            output.clear();
        }
    }

    /** Disables the plugins in reverse load order, saves players, ops and whitelist, and ends the threads. */
    public void stop() {
        if (stopped) {
            return;
        }
        onMain(() -> {
            print("Stopping the server");
            List<Plugin> plugins = new ArrayList<>(Arrays.asList(server.getPluginManager().getPlugins()));
            Collections.reverse(plugins);
            plugins.forEach(server.getPluginManager()::disablePlugin);
            long now = System.currentTimeMillis();
            for (Player player : server.getOnlinePlayers()) {
                server.removeOnline(player);
                player.record().played(player.getName(), now);
            }
            server.save();
            scheduler.shutdown();
            permissionOverlay = null;
            stopped = true;
            mainExecutor.shutdown();
            return null;
        });
    }

    /**
     * Sets what {@code Player.hasPermission} asks first (the LuckPerms stand-in); a non-null answer wins.
     * Cleared when a server stops.
     */
    public static void setPermissionOverlay(BiFunction<UUID, String, Boolean> overlay) {
        permissionOverlay = overlay;
    }

    /** The permission overlay's answer for a player and node, or null (no overlay or no answer). */
    public static Boolean askPermissionOverlay(UUID uuid, String node) {
        BiFunction<UUID, String, Boolean> overlay = permissionOverlay;
        return overlay == null ? null : overlay.apply(uuid, node);
    }

    // ── Console program ───────────────────────────────────────────────────────

    /**
     * {@code [--with-luckperms] [--with-placeholderapi] <plugin jar>...}: a server on the current folder that
     * ticks 20 times a second and runs one console line from standard input per tick (echoed as {@code > line}).
     * {@code wait <s>} holds the next lines for s seconds; {@code stop} or the end of input stops the server.
     */
    public static void main(String[] args) throws Exception {
        List<String> standIns = new ArrayList<>();
        List<File> jars = new ArrayList<>();
        for (String arg : args) {
            switch (arg) {
                case "--with-luckperms" -> standIns.add("standin.luckperms.LuckPermsStandIn");
                case "--with-placeholderapi" -> standIns.add("me.clip.placeholderapi.PlaceholderAPIPlugin");
                default -> jars.add(new File(arg));
            }
        }
        StandInServer server = start(new File(""));
        for (String className : standIns) {
            Class<? extends JavaPlugin> main = Class.forName(className).asSubclass(JavaPlugin.class);
            server.load(main, (String) main.getField("PLUGIN_YML").get(null));
        }
        jars.forEach(server::loadJar);

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        String endOfInput = new String("<end of input>");
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    lines.add(line);
                }
            } catch (IOException e) {
                server.print("Console input failed: " + e);
            }
            lines.add(endOfInput);
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();

        CountDownLatch done = new CountDownLatch(1);
        long[] holdUntil = {0};
        ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(
                Thread.ofPlatform().name("Tick clock").daemon().factory());
        clock.scheduleAtFixedRate(() -> {
            if (done.getCount() == 0) {
                return;
            }
            try {
                server.tick(1);
                if (System.nanoTime() - holdUntil[0] < 0) {
                    return;
                }
                String line = lines.poll();
                if (line == null) {
                    return;
                }
                if (line == endOfInput) {
                    done.countDown();
                    return;
                }
                server.print("> " + line);
                String[] words = line.strip().split("\\s+");
                if (words[0].equals("stop")) {
                    done.countDown();
                } else if (words[0].equals("wait")) {
                    try {
                        holdUntil[0] = System.nanoTime() + (long) (seconds(words) * 1e9);
                    } catch (NumberFormatException e) {
                        server.print("Usage: wait <seconds>");
                    }
                } else {
                    server.console(line);
                }
            } catch (Throwable t) {
                StringWriter trace = new StringWriter();
                t.printStackTrace(new PrintWriter(trace));
                trace.toString().lines().forEach(server::print);
                done.countDown();
            }
        }, 0, 50, TimeUnit.MILLISECONDS);
        holdUntil[0] = System.nanoTime();
        done.await();
        clock.shutdown();
        clock.awaitTermination(1, TimeUnit.MINUTES);
        server.stop();
        System.exit(0);
    }

    // ── Console lines ─────────────────────────────────────────────────────────

    /** Runs one console line on the main thread. */
    private void run(String rawLine) {
        try {
            runLine(rawLine.stripLeading());
        } catch (NumberFormatException e) {
            print("Not a number: " + e.getMessage());
        }
    }

    private void runLine(String line) {
        String[] w = line.strip().split("\\s+");
        switch (w[0].toLowerCase()) {
            case "" -> { }
            case "join" -> {
                if (usage(w, 2, "join <name>")) join(w[1]);
            }
            case "quit" -> {
                if (usage(w, 2, "quit <name>")) quit(w[1]);
            }
            case "as" -> {
                if (usage(w, 3, "as <name> <command line>")) {
                    Player player = online(w[1]);
                    if (player != null) server.dispatchCommand(player, line.split("\\s+", 3)[2].strip());
                }
            }
            case "tab" -> {
                if (usage(w, 3, "tab <name|console> <command line>")) tab(w[1], line.split("\\s+", 3)[2]);
            }
            case "click" -> {
                if (usage(w, 3, "click <name> <slot> [right]")) {
                    click(w[1], Integer.parseInt(w[2]), w.length > 3 && w[3].equalsIgnoreCase("right"));
                }
            }
            case "xp" -> {
                if (usage(w, 3, "xp <name> <amount>")) xp(w[1], Integer.parseInt(w[2]));
            }
            case "tp" -> {
                if (usage(w, 6, "tp <name> <world> <x> <y> <z>")) {
                    tp(w[1], w[2], Double.parseDouble(w[3]), Double.parseDouble(w[4]), Double.parseDouble(w[5]));
                }
            }
            case "op", "deop" -> {
                if (usage(w, 2, w[0] + " <name>")) op(w[1], w[0].equalsIgnoreCase("op"));
            }
            case "whitelist" -> {
                if (usage(w, 2, "whitelist on|off|add|remove|list [name]")) whitelist(w);
            }
            default -> server.dispatchCommand(server.getConsoleSender(), line.strip());
        }
    }

    private boolean usage(String[] words, int needed, String usage) {
        if (words.length < needed) {
            print("Usage: " + usage);
            return false;
        }
        return true;
    }

    private static double seconds(String[] words) {
        return words.length > 1 ? Double.parseDouble(words[1]) : 0;
    }

    /** Pre-login event off the main thread, whitelist check, then the player is online and the join event fires. */
    private void join(String name) {
        if (server.getPlayerExact(name) != null) {
            print(name + " is already online");
            return;
        }
        UUID uuid = Server.offlineUuid(name);
        AsyncPlayerPreLoginEvent preLogin = new AsyncPlayerPreLoginEvent(uuid);
        scheduler.async(() -> server.getPluginManager().callEvent(preLogin));
        if (preLogin.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            print(name + " was refused: " + String.join(" ", plainLines(preLogin.kickMessage())));
            return;
        }
        // The whitelist is checked here directly, with no PlayerLoginEvent fired between the
        // pre-login event and the join, so no listener can see or override this refusal. Bukkit
        // instead fires PlayerLoginEvent at this point, with the whitelist refusal already set on
        // it.
        if (server.hasWhitelist() && !server.isWhitelisted(uuid) && !server.isOp(uuid)) {
            print(name + " was refused: You are not whitelisted on this server!");
            return;
        }
        PlayerRecord record = server.rememberPlayer(uuid, name);
        boolean playedBefore = record.hasPlayedBefore();
        record.played(name, System.currentTimeMillis());
        server.save();
        Player player = new Player(server, record, playedBefore, new Location(server.world("world"), 0, 64, 0));
        server.addOnline(player);
        server.getPluginManager().callEvent(new PlayerJoinEvent(player));
        // This prints a fixed join line and reads no join message back from the PlayerJoinEvent.
        // Paper instead broadcasts whatever join message the listeners leave on the event, and
        // nothing when it is set to null.
        print(name + " joined the game");
    }

    /** The quit event while still online, then the player is offline. */
    private void quit(String name) {
        Player player = online(name);
        if (player == null) {
            return;
        }
        server.getPluginManager().callEvent(new PlayerQuitEvent(player));
        server.removeOnline(player);
        player.record().played(player.getName(), System.currentTimeMillis());
        server.save();
        // This prints a fixed leave line and ignores any quit message set on the PlayerQuitEvent.
        // Paper instead broadcasts the event's quit message.
        print(player.getName() + " left the game");
    }

    /** Prints the completions {@code sender} gets for the command line's last argument. */
    private void tab(String who, String commandLine) {
        CommandSender sender = who.equalsIgnoreCase("console") ? server.getConsoleSender() : online(who);
        if (sender == null) {
            return;
        }
        String[] parts = commandLine.split(" ", -1);
        PluginCommand command = server.getPluginCommand(parts[0]);
        if (command == null || parts.length < 2) {
            print(command == null ? "Unknown command: " + parts[0] : "Usage: tab <name|console> <command> <args>");
            return;
        }
        List<String> completions;
        try {
            completions = command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Exception when " + sender.getName()
                    + " attempted to tab complete " + commandLine, t);
            return;
        }
        print("Tab completions: " + (completions.isEmpty() ? "(none)" : String.join(", ", completions)));
    }

    /** Clicks a slot of the player's open inventory; unless cancelled, the slot's item goes to the cursor. */
    private void click(String name, int slot, boolean right) {
        Player player = online(name);
        if (player == null) {
            return;
        }
        InventoryView view = player.openedView();
        if (view == null) {
            print(name + " has no inventory open");
            return;
        }
        Inventory top = view.getTopInventory();
        if (slot < 0 || slot >= top.getSize()) {
            print("Slot " + slot + " is not in the open inventory (0-" + (top.getSize() - 1) + ")");
            return;
        }
        print(player.getName() + " clicked slot " + slot + " (" + (right ? "right" : "left") + ")");
        InventoryClickEvent event = new InventoryClickEvent(player, top, slot, right);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            print("Click cancelled");
            return;
        }
        // The whole slot stack is always swapped with the whole cursor stack, for a right click
        // too and when both hold the same item. On the vanilla server, a right click with an empty
        // cursor picks up half the stack, and like items are merged up to the stack limit.
        ItemStack taken = top.getItem(slot);
        ItemStack held = view.getCursor();
        top.setItem(slot, held);
        view.setCursor(taken);
        print(player.getName() + " took " + (taken == null ? "nothing" : taken.getType()) + " from slot " + slot
                + (held == null ? "" : " and put " + held.getType() + " in its place"));
    }

    /** The player picks up XP: the exp change event, then the (possibly changed) amount is given. */
    private void xp(String name, int amount) {
        Player player = online(name);
        if (player == null) {
            return;
        }
        PlayerExpChangeEvent event = new PlayerExpChangeEvent(player, amount);
        server.getPluginManager().callEvent(event);
        player.giveExp(event.getAmount());
    }

    private void tp(String name, String world, double x, double y, double z) {
        Player player = online(name);
        if (player == null) {
            return;
        }
        player.teleport(new Location(server.world(world), x, y, z));
        print("Teleported " + player.getName() + " to " + player.getLocation());
    }

    private void op(String name, boolean op) {
        OfflinePlayer player = server.getOfflinePlayer(name);
        if (player.isOp() == op) {
            print(op ? "Nothing changed. The player already is an operator"
                    : "Nothing changed. The player is not an operator");
            return;
        }
        player.setOp(op);
        print(op ? "Made " + player.getName() + " a server operator"
                : "Made " + player.getName() + " no longer a server operator");
    }

    private void whitelist(String[] w) {
        switch (w[1].toLowerCase()) {
            case "on", "off" -> {
                boolean on = w[1].equalsIgnoreCase("on");
                if (server.hasWhitelist() == on) {
                    print("Whitelist is already turned " + (on ? "on" : "off"));
                } else {
                    server.setWhitelist(on);
                    print("Whitelist is now turned " + (on ? "on" : "off"));
                }
            }
            case "add", "remove" -> {
                if (!usage(w, 3, "whitelist " + w[1] + " <name>")) {
                    return;
                }
                boolean add = w[1].equalsIgnoreCase("add");
                OfflinePlayer player = server.getOfflinePlayer(w[2]);
                if (player.isWhitelisted() == add) {
                    print(add ? "Player is already whitelisted" : "Player is not whitelisted");
                } else {
                    player.setWhitelisted(add);
                    print((add ? "Added " : "Removed ") + player.getName() + (add ? " to" : " from") + " the whitelist");
                }
            }
            case "list" -> {
                List<String> names = new ArrayList<>();
                for (OfflinePlayer p : server.getWhitelistedPlayers()) {
                    names.add(p.getName() != null ? p.getName() : p.getUniqueId().toString());
                }
                print(names.isEmpty() ? "There are no whitelisted players"
                        : "There are " + names.size() + " whitelisted player(s): " + String.join(", ", names));
            }
            default -> print("Usage: whitelist on|off|add|remove|list [name]");
        }
    }

    private Player online(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) {
            print(name + " is not online");
        }
        return player;
    }

    // ── Printing ──────────────────────────────────────────────────────────────

    /** Keeps a line of output and echoes it to System.out. */
    void print(String line) {
        synchronized (output) {
            output.add(line);
            System.out.println(line);
        }
    }

    private int outputSize() {
        synchronized (output) {
            return output.size();
        }
    }

    private List<String> outputSince(int from) {
        synchronized (output) {
            return List.copyOf(output.subList(Math.min(from, output.size()), output.size()));
        }
    }

    /** The lines of a message as plain text, legacy {@code §} codes removed. */
    public static List<String> plainLines(String message) {
        return List.of(LEGACY_CODE.matcher(message).replaceAll("").split("\n", -1));
    }

    /** The lines of a component as plain text, legacy {@code §} codes removed. */
    public static List<String> plainLines(Component message) {
        return plainLines(PlainTextComponentSerializer.plainText().serialize(message));
    }

    /** A logger printing {@code [LEVEL] [<plugin>] message} (without the plugin part for the server's own logger). */
    private Logger newLogger(String pluginName) {
        Logger logger = new Logger(pluginName == null ? "Server" : pluginName, null) { };
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.INFO);
        Formatter formatter = new SimpleFormatter();
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Each line carries only the level and the plugin name, with no time of day.
                // Paper's console prefixes every line with the time.
                String prefix = "[" + record.getLevel().getName() + "] "
                        + (pluginName == null ? "" : "[" + pluginName + "] ");
                List<String> lines = new ArrayList<>(plainLines(formatter.formatMessage(record)));
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    trace.toString().lines().forEach(lines::add);
                }
                lines.forEach(line -> print(prefix + line));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    // ── Threads ───────────────────────────────────────────────────────────────

    private <T extends JavaPlugin> T enable(Class<T> main, PluginDescriptionFile description, URL resourceBase) {
        return onMain(() -> {
            T plugin = main.getDeclaredConstructor().newInstance();
            plugin.init(server, description, new File(folder, "plugins/" + description.getName()), resourceBase,
                    newLogger(description.getName()));
            server.getPluginManager().addPlugin(plugin);
            server.getPluginManager().enablePlugin(plugin);
            return plugin;
        });
    }

    private static PluginDescriptionFile describe(URL url) throws IOException {
        try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return new PluginDescriptionFile(reader);
        }
    }

    /** Runs {@code work} on the main thread (directly when already there) and returns its result. */
    private <T> T onMain(Callable<T> work) {
        if (Thread.currentThread() == mainThread) {
            try {
                return work.call();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        if (stopped) {
            throw new IllegalStateException("The server has stopped");
        }
        return await(mainExecutor.submit(work));
    }

    /** The task's result once it has finished; its exception is rethrown. */
    static <T> T await(Future<T> future) {
        try {
            return future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException re) {
                throw re;
            }
            if (cause instanceof Error err) {
                throw err;
            }
            throw new IllegalStateException(cause);
        }
    }
}
