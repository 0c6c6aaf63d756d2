// Stand-in for a Minecraft server running Bukkit. It loads plug-ins by their plugin.yml, counts its
// PlaceholderAPI stand-in as the enabled plug-in "PlaceholderAPI", and takes console lines in place
// of players' clients, printing what a client would be shown.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final File folder;
    private final PrintStream out;
    private final CommandSender console;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final World world = new World("world");
    /** Everyone who has joined since the start, by lower-case name. */
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, Command> commands = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();

    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        this.console = out::println;
        // PlaceholderAPI counts as enabled although no such plug-in is loaded, so a check with
        // isPluginEnabled succeeds.
        pluginManager.setEnabled("PlaceholderAPI", true);
        Bukkit.setServer(this);
    }

    /** Runs the server in the current folder with the jars in plugins/, reading console lines. */
    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), System.out);
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader()));
        }
        server.enablePlugins();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.equals("stop")) {
            server.dispatch(line);
        }
        server.stop();
    }

    /** Loads the plug-in whose plugin.yml the class loader holds. */
    public JavaPlugin load(ClassLoader loader) throws Exception {
        PluginDescriptionFile description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(folder, "plugins/" + description.getName()), out);
        for (String name : description.getCommands()) {
            commands.put(name.toLowerCase(), new Command());
        }
        plugins.add(plugin);
        return plugin;
    }

    /** Enables the loaded plug-ins, each after the loaded plug-ins it soft-depends on. */
    public void enablePlugins() {
        List<JavaPlugin> waiting = new ArrayList<>(plugins);
        while (!waiting.isEmpty()) {
            JavaPlugin next = waiting.stream()
                    .filter(p -> waiting.stream().noneMatch(w -> p.getDescription().getSoftDepend().contains(w.getDescription().getName())))
                    .findFirst().orElse(waiting.get(0));
            waiting.remove(next);
            next.onEnable();
            pluginManager.setEnabled(next.getDescription().getName(), true);
        }
    }

    public void stop() {
        for (int i = plugins.size() - 1; i >= 0; i--) {
            plugins.get(i).onDisable();
            pluginManager.setEnabled(plugins.get(i).getDescription().getName(), false);
        }
    }

    /** Handles one console line, then runs the tasks it scheduled. */
    public void dispatch(String line) {
        String[] words = line.split(" ");
        String rest = words.length > 2 ? line.substring(words[0].length() + words[1].length() + 2) : "";
        Player player = words.length > 1 ? getPlayer(words[1]) : null;
        if (player == null && List.of("quit", "as", "tab", "place", "move", "look").contains(words[0])) {
            out.println(words[1] + " is not online");
            return;
        }
        switch (words[0]) {
            case "join" -> join(words[1]);
            case "quit" -> quit(player);
            case "as" -> command(player, rest);
            case "tab" -> {
                String[] args = rest.split(" ", -1);
                Command command = commands.get(args[0].toLowerCase());
                List<String> offered = command == null ? List.of()
                        : command.tabComplete(player, args[0], Arrays.copyOfRange(args, 1, args.length));
                player.sendMessage("offered: " + String.join(", ", offered));
            }
            case "place" -> place(player, location(words));
            case "move" -> pluginManager.callEvent(new PlayerMoveEvent(player, location(words)));
            case "look" -> out.println(player.state());
            case "papi" -> out.println(PlaceholderExpansion.setPlaceholders(getOfflinePlayer(words[1]), rest));
            default -> command(console, line);
        }
        scheduler.runPending();
    }

    private void join(String name) {
        // A returning name gets its earlier Player object back with its fields kept, whereas
        // Bukkit builds a new Player for each login, and seeAll resets only who is hidden.
        Player player = players.computeIfAbsent(name.toLowerCase(), key -> new Player(name, out));
        player.seeAll();
        pluginManager.callEvent(new PlayerLoginEvent(player));
        ((OfflinePlayer) player).online = true;
        PlayerJoinEvent event = new PlayerJoinEvent(player, player.getName() + " joined the game");
        pluginManager.callEvent(event);
        if (event.getJoinMessage() != null) out.println(event.getJoinMessage());
    }

    private void quit(Player player) {
        PlayerQuitEvent event = new PlayerQuitEvent(player, player.getName() + " left the game");
        pluginManager.callEvent(event);
        if (event.getQuitMessage() != null) out.println(event.getQuitMessage());
        ((OfflinePlayer) player).online = false;
        ((OfflinePlayer) player).playedBefore = true;
    }

    private void command(CommandSender sender, String line) {
        String[] words = line.split(" ");
        Command command = commands.get(words[0].toLowerCase());
        if (command == null) {
            // Bukkit answers an unknown command with its own help hint, not with this text.
            sender.sendMessage("Unknown command: " + words[0]);
        } else {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }

    private void place(Player player, Location location) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (hand == null) {
            player.sendMessage("holds nothing to place");
            return;
        }
        BlockPlaceEvent event = new BlockPlaceEvent(player, new Block(location), hand);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            player.getInventory().takeOneFromHand();
            out.println(player.getName() + " placed " + hand.getType() + " at " + location);
        }
    }

    private Location location(String[] words) {
        return new Location(world, Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]));
    }

    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler()   { return scheduler; }
    public Command getPluginCommand(String name) { return commands.get(name.toLowerCase()); }

    public Collection<Player> getOnlinePlayers() {
        // This returns a snapshot list, whereas Bukkit returns a live, unmodifiable view.
        return players.values().stream().filter(Player::isOnline).toList();
    }

    public Player getPlayer(String name) {
        // Only an exact name is found here, ignoring case, unlike Bukkit's getPlayer, which also
        // matches a name that starts with the text.
        Player player = players.get(name.toLowerCase());
        return player != null && player.isOnline() ? player : null;
    }

    public Player getPlayer(UUID id) {
        return getOnlinePlayers().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = players.get(name.toLowerCase());
        return player != null ? player : new OfflinePlayer(name);
    }
}
