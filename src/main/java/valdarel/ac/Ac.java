/*
 * Runs a Bukkit plugin behind one "ac" command with three subcommands: vanish hides a player from
 * everyone, from all but one player, or from one player only; unvanish reverses that; pblock gives
 * the sender an item whose placement shows a fake block only to named players. Vanish state lives
 * in a UUID-keyed map that is mirrored into the plugin config and reloaded on enable, so hidden
 * players stay hidden across restarts and reconnects. Both event listeners are registered lazily,
 * when either feature is first used or when saved vanish data exists at startup. Phantom blocks
 * are cancelled real placements whose look is re-sent to viewers as they move nearby.
 */
package valdarel.ac;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.StringUtil;

/**
 * Serves as the plugin entry point and as executor and tab completer for "ac"; the inner listener
 * classes read and change its maps and flags directly.
 */
public final class Ac extends JavaPlugin implements CommandExecutor, TabCompleter {
    /**
     * Every entry is written to the config by saveVanishedPlayers and rebuilt by
     * loadVanishedPlayers; an entry for an offline player takes effect when that player next
     * joins.
     */
    private Map<UUID, VanishData> vanishedPlayers = new ConcurrentHashMap<>();
    /**
     * Keyed by block location, so a second phantom block placed at the same spot replaces the
     * earlier entry; saveVanishedPlayers does not write this map to the config.
     */
    private Map<Location, PhantomBlock> phantomBlocks = new ConcurrentHashMap<>();
    private FileConfiguration config;
    private boolean debug;
    /**
     * Set to true once by activateVanishFeature and not reset in this class; onDisable checks it
     * together with phantomBlocksActive to decide whether to save.
     */
    private volatile boolean vanishActive = false;
    private volatile boolean phantomBlocksActive = false;
    private VanishEventListener vanishListener;
    private PhantomBlockEventListener phantomBlockListener;
    /**
     * Guards registerListeners so the two listeners are registered with the server a single time,
     * whichever feature is activated first.
     */
    private boolean listenersRegistered = false;

    @Override
    public void onEnable() {
        // Writes the bundled config only when no config file exists yet, giving the messages.*
        // keys read throughout a source on a fresh install.
        saveDefaultConfig();
        config = getConfig();
        debug = config.getBoolean("debug", false);
        getCommand("ac").setExecutor(this);
        getCommand("ac").setTabCompleter(this);

        vanishListener = new VanishEventListener();
        phantomBlockListener = new PhantomBlockEventListener();

        // Only a non-empty saved vanish section triggers loading and listener registration at
        // startup; otherwise the listeners wait for the first vanish, unvanish or pblock command.
        if (config.contains("vanished-players") && config.getConfigurationSection("vanished-players") != null &&
                !config.getConfigurationSection("vanished-players").getKeys(false).isEmpty()) {
            loadVanishedPlayers();
            activateVanishFeature();
        }

        getLogger().info(config.getString("messages.plugin_enabled"));

        // The placeholder hook is registered only if PlaceholderAPI is already enabled when this
        // plugin enables.
        if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            if (debug) {
                getLogger().info("PlaceholderAPI detected, hooking into it...");
            }
            new VanishPlaceholderHook(this).register();
        }
    }

    @Override
    public void onDisable() {
        // Skipping the save is harmless when neither feature was activated, because then the
        // vanish map was never loaded or changed in this run.
        if (vanishActive || phantomBlocksActive) {
            saveVanishedPlayers();
        }
        getLogger().info(config.getString("messages.plugin_disabled"));
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments only the usage message is sent; returning true on every path keeps
        // Bukkit from printing the command's own usage text.
        if (args.length == 0) {
            sender.sendMessage(config.getString("messages.usage"));
            return true;
        }

        String subcommand = args[0].toLowerCase();
        switch (subcommand) {
            case "vanish":
                // Activation runs before the handler so the listeners are registered even when the
                // handler rejects the arguments and returns early.
                activateVanishFeature();
                handleVanish(sender, args);
                break;
            case "unvanish":
                activateVanishFeature();
                handleUnvanish(sender, args);
                break;
            case "pblock":
                activatePhantomBlockFeature();
                handlePBlock(sender, args);
                break;
            default:
                // The typed subcommand, lower-cased, is passed as the single format argument of
                // unknown_subcommand.
                sender.sendMessage(String.format(config.getString("messages.unknown_subcommand"), subcommand));
                break;
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        // Completes by argument position: first the subcommand, second a player name for vanish or
        // unvanish or a material for pblock, third a player name for pblock only.
        // copyPartialMatches keeps entries that start with the typed text, ignoring case, so "PB"
        // yields ["pblock"].
        if (args.length == 1) {
            List<String> subcommands = Arrays.asList("vanish", "unvanish", "pblock");
            completions = StringUtil.copyPartialMatches(args[0], subcommands, new ArrayList<>());
        } else if (args.length == 2) {
            String sub = args[0].toLowerCase();
            if (sub.equals("vanish") || sub.equals("unvanish")) {
                for (Player p : Bukkit.getOnlinePlayers()) {
                    completions.add(p.getName());
                }
                completions = StringUtil.copyPartialMatches(args[1], completions, new ArrayList<>());
            } else if (sub.equals("pblock")) {
                // Only three material names are suggested, while handlePBlock accepts the name of
                // any Material constant.
                completions = StringUtil.copyPartialMatches(args[1], Arrays.asList("STONE", "DIRT", "GRASS_BLOCK"), new ArrayList<>());
            }
        } else if (args.length == 3 && args[0].toLowerCase().equals("pblock")) {
            List<String> playerNames = new ArrayList<>();
            for (Player p : Bukkit.getOnlinePlayers()) {
                playerNames.add(p.getName());
            }
            completions = StringUtil.copyPartialMatches(args[2], playerNames, new ArrayList<>());
        }
        return completions;
    }

    /**
     * Synchronized like the other activator so the flag check, flag set and listener registration
     * happen as one step.
     */
    private synchronized void activateVanishFeature() {
        if (!vanishActive) {
            if (debug) {
                getLogger().info("Activating vanish feature...");
            }
            vanishActive = true;
            registerListeners();
        }
    }

    private synchronized void activatePhantomBlockFeature() {
        if (!phantomBlocksActive) {
            if (debug) {
                getLogger().info("Activating phantom blocks feature...");
            }
            phantomBlocksActive = true;
            registerListeners();
        }
    }

    private synchronized void registerListeners() {
        if (!listenersRegistered) {
            if (debug) {
                getLogger().info("Registering event listeners...");
            }
            getServer().getPluginManager().registerEvents(vanishListener, this);
            getServer().getPluginManager().registerEvents(phantomBlockListener, this);
            listenersRegistered = true;
        }
    }

    /**
     * Prefers an online player; for an offline name it returns a UUID only when the server records
     * that player as having joined before, and null for names never seen, which callers report as
     * player_not_found.
     */
    private UUID getUUIDFromName(String name) {
        Player player = Bukkit.getPlayer(name);
        if (player != null) {
            return player.getUniqueId();
        }
        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(name);
        if (offlinePlayer.hasPlayedBefore()) {
            return offlinePlayer.getUniqueId();
        }
        return null;
    }

    /**
     * Argument shapes: "vanish" hides the sender from everyone; "vanish name" hides that player
     * from everyone; "vanish name -p other" hides them from all but other (EXCEPT); "vanish name
     * +p other" hides them only from other (ONLY). Three or five or more arguments get
     * vanish_usage.
     */
    private void handleVanish(CommandSender sender, String[] args) {
        if (args.length == 1) {
            if (!(sender instanceof Player)) {
                sender.sendMessage(config.getString("messages.player_only_command"));
                return;
            }
            Player target = (Player) sender;
            vanishPlayer(target, VanishData.Mode.ALL, new ArrayList<>());
            sender.sendMessage(config.getString("messages.vanished_self"));
        } else {
            String targetName = args[1];
            UUID targetUUID = getUUIDFromName(targetName);
            if (targetUUID == null) {
                sender.sendMessage(String.format(config.getString("messages.player_not_found"), targetName));
                return;
            }
            // Can be null even though a UUID was found, meaning the target is known but offline.
            Player target = Bukkit.getPlayer(targetUUID);
            if (args.length == 2) {
                if (target != null) {
                    vanishPlayer(target, VanishData.Mode.ALL, new ArrayList<>());
                    sender.sendMessage(String.format(config.getString("messages.vanished_target"), targetName));
                } else {
                    // An offline target is only recorded and saved; the hiding itself is done by
                    // the join listener when that player next connects.
                    vanishedPlayers.put(targetUUID, new VanishData(VanishData.Mode.ALL, new ArrayList<>()));
                    saveVanishedPlayers();
                    sender.sendMessage(String.format(config.getString("messages.vanished_target_on_join"), targetName));
                }
            } else if (args.length == 4) {
                String param = args[2].toLowerCase();
                String exceptionName = args[3];
                // The exception player is resolved before the parameter is checked, so an unknown
                // exception name is reported even when the parameter is neither "-p" nor "+p".
                UUID exceptionUUID = getUUIDFromName(exceptionName);
                if (exceptionUUID == null) {
                    sender.sendMessage(String.format(config.getString("messages.player_not_found"), exceptionName));
                    return;
                }
                List<UUID> exceptions = new ArrayList<>();
                exceptions.add(exceptionUUID);
                if (param.equals("-p")) {
                    if (target != null) {
                        vanishPlayer(target, VanishData.Mode.EXCEPT, exceptions);
                        sender.sendMessage(String.format(config.getString("messages.vanished_except"), targetName, exceptionName));
                    } else {
                        vanishedPlayers.put(targetUUID, new VanishData(VanishData.Mode.EXCEPT, exceptions));
                        saveVanishedPlayers();
                        sender.sendMessage(String.format(config.getString("messages.vanished_except_on_join"), targetName, exceptionName));
                    }
                } else if (param.equals("+p")) {
                    if (target != null) {
                        vanishPlayer(target, VanishData.Mode.ONLY, exceptions);
                        sender.sendMessage(String.format(config.getString("messages.vanished_only"), targetName, exceptionName));
                    } else {
                        vanishedPlayers.put(targetUUID, new VanishData(VanishData.Mode.ONLY, exceptions));
                        saveVanishedPlayers();
                        sender.sendMessage(String.format(config.getString("messages.vanished_only_on_join"), targetName, exceptionName));
                    }
                } else {
                    sender.sendMessage(String.format(config.getString("messages.invalid_param"), param));
                }
            } else {
                sender.sendMessage(config.getString("messages.vanish_usage"));
            }
        }
    }

    /**
     * Mirrors handleVanish: no argument unvanishes the sender, otherwise args[1] names the target
     * and any further arguments are ignored.
     */
    private void handleUnvanish(CommandSender sender, String[] args) {
        if (args.length == 1) {
            if (!(sender instanceof Player)) {
                sender.sendMessage(config.getString("messages.player_only_command"));
                return;
            }
            Player target = (Player) sender;
            unvanishPlayer(target);
            sender.sendMessage(config.getString("messages.unvanished_self"));
        } else {
            String targetName = args[1];
            UUID targetUUID = getUUIDFromName(targetName);
            if (targetUUID == null) {
                sender.sendMessage(String.format(config.getString("messages.player_not_found"), targetName));
                return;
            }
            Player target = Bukkit.getPlayer(targetUUID);
            if (target != null) {
                unvanishPlayer(target);
                sender.sendMessage(String.format(config.getString("messages.unvanished_target"), targetName));
            } else {
                // Dropping the entry for an offline player means the join listener treats them as
                // visible when they next connect.
                vanishedPlayers.remove(targetUUID);
                saveVanishedPlayers();
                sender.sendMessage(String.format(config.getString("messages.unvanished_target_on_join"), targetName));
            }
        }
    }

    /**
     * Expects exactly "pblock <material> <player>" from an in-game sender and gives the sender one
     * item of that material, named and annotated so onBlockPlace recognises its placement.
     */
    private void handlePBlock(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(config.getString("messages.player_only_command"));
            return;
        }

        Player player = (Player) sender;
        if (args.length != 3) {
            player.sendMessage(config.getString("messages.pblock_usage"));
            return;
        }

        // Upper-casing lets "stone" match the constant STONE; a name with no matching constant
        // ends in invalid_block.
        String blockArg = args[1].toUpperCase();
        Material material;
        try {
            material = Material.valueOf(blockArg);
        } catch (IllegalArgumentException e) {
            player.sendMessage(String.format(config.getString("messages.invalid_block"), blockArg));
            return;
        }

        // Unlike vanish, the target must be online, since this name lookup only covers connected
        // players.
        Player target = Bukkit.getPlayer(args[2]);
        if (target == null) {
            player.sendMessage(String.format(config.getString("messages.player_not_found"), args[2]));
            return;
        }

        // Comparison is by name, so a sender naming themselves is refused; the fallback text is
        // used when the config has no cannot_target_self key.
        if (target.getName().equals(player.getName())) {
            player.sendMessage(config.getString("messages.cannot_target_self", "You cannot target yourself for a phantom block."));
            return;
        }

        ItemStack pblockItem = new ItemStack(material, 1);
        ItemMeta meta = pblockItem.getItemMeta();
        meta.setDisplayName(config.getString("messages.phantom_block_name"));
        // The single lore line is built from the phantom_block_lore format with "sender, target"
        // as its argument, e.g. "PlayerA, PlayerB"; onBlockPlace later reads this line back and
        // splits it on commas to find the viewers.
        meta.setLore(Arrays.asList(String.format(config.getString("messages.phantom_block_lore"), player.getName() + ", " + target.getName())));
        pblockItem.setItemMeta(meta);
        player.getInventory().addItem(pblockItem);

        player.sendMessage(String.format(config.getString("messages.pblock_issued"), material.toString(), player.getName(), target.getName()));
    }

    /**
     * The map entry is stored before applyVanish because applyVanish reads the mode and exceptions
     * back from the map and returns early when no entry exists.
     */
    private void vanishPlayer(Player target, VanishData.Mode mode, List<UUID> exceptions) {
        vanishedPlayers.put(target.getUniqueId(), new VanishData(mode, exceptions));
        applyVanish(target);
        target.setMetadata("isVanished", new FixedMetadataValue(this, true));
        // Full invisibility is set only in ALL mode; in EXCEPT and ONLY modes some players still
        // see the target, so only per-viewer hiding applies.
        target.setInvisible(mode == VanishData.Mode.ALL);
        // Blanks the target's tab-list name; unvanishPlayer restores it to the plain account name.
        target.setPlayerListName("");
        target.setSleepingIgnored(true);
        target.setCanPickupItems(false);

        if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            target.setMetadata("vanished-from-placeholders", new FixedMetadataValue(this, true));
        }

        // These metadata keys stay on the player for other code to query, and unvanishPlayer
        // removes each of them again.
        target.setMetadata("vanished", new FixedMetadataValue(this, true));
        target.setMetadata("vanished-player", new FixedMetadataValue(this, true));

        // Saves the whole config on every call, which includes each rejoin of a vanished player
        // through the join listener.
        saveVanishedPlayers();

        if (debug) {
            getLogger().info("Set vanish metadata for " + target.getName());
        }
    }

    /**
     * Undoes vanishPlayer step by step; the map entry goes first, and removeVanish then shows the
     * target to every online player whatever the old mode was.
     */
    private void unvanishPlayer(Player target) {
        vanishedPlayers.remove(target.getUniqueId());
        removeVanish(target);
        target.removeMetadata("isVanished", this);
        target.setInvisible(false);
        target.setPlayerListName(target.getName());
        target.setSleepingIgnored(false);
        target.setCanPickupItems(true);

        // hasMetadata reports a value from any plugin, while removeMetadata only removes the value
        // this plugin owns.
        if (target.hasMetadata("vanished-from-placeholders")) {
            target.removeMetadata("vanished-from-placeholders", this);
        }

        if (target.hasMetadata("vanished")) {
            target.removeMetadata("vanished", this);
        }

        if (target.hasMetadata("vanished-player")) {
            target.removeMetadata("vanished-player", this);
        }

        saveVanishedPlayers();

        if (debug) {
            getLogger().info("Removed vanish metadata for " + target.getName());
        }
    }

    /**
     * Applies the stored mode to each online viewer other than the target. EXCEPT hides from
     * everyone not listed and explicitly shows to listed players; ONLY hides from listed players
     * and shows to everyone else. For example, with ONLY and exceptions [B], viewer B gets
     * hidePlayer while viewer C gets showPlayer.
     */
    private void applyVanish(Player target) {
        VanishData data = vanishedPlayers.get(target.getUniqueId());
        if (data == null) return;
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.equals(target)) continue;
            switch (data.getMode()) {
                case ALL:
                    p.hidePlayer(this, target);
                    break;
                case EXCEPT:
                    if (!data.getExceptions().contains(p.getUniqueId())) {
                        p.hidePlayer(this, target);
                    } else {
                        p.showPlayer(this, target);
                    }
                    break;
                case ONLY:
                    if (data.getExceptions().contains(p.getUniqueId())) {
                        p.hidePlayer(this, target);
                    } else {
                        p.showPlayer(this, target);
                    }
                    break;
            }
        }
        if (debug) {
            getLogger().info("Applied vanish for " + target.getName() + " with mode " + data.getMode());
        }
    }

    /**
     * Showing the target to every online player clears any earlier per-viewer hiding, whichever
     * mode caused it.
     */
    private void removeVanish(Player target) {
        for (Player p : Bukkit.getOnlinePlayers()) {
            p.showPlayer(this, target);
        }
        if (debug) {
            getLogger().info("Removed vanish for " + target.getName());
        }
    }

    /**
     * Rebuilds the map from vanished-players.<uuid>.mode and .exceptions. A key that is not a UUID
     * makes UUID.fromString throw, and a missing or unknown mode makes Mode.valueOf throw, so
     * loading stops at that entry.
     */
    private void loadVanishedPlayers() {
        vanishedPlayers.clear();
        if (config.contains("vanished-players") && config.getConfigurationSection("vanished-players") != null) {
            for (String key : config.getConfigurationSection("vanished-players").getKeys(false)) {
                UUID uuid = UUID.fromString(key);
                String modeStr = config.getString("vanished-players." + key + ".mode");
                VanishData.Mode mode = VanishData.Mode.valueOf(modeStr);
                List<String> exceptionStrs = config.getStringList("vanished-players." + key + ".exceptions");
                List<UUID> exceptions = new ArrayList<>();
                for (String s : exceptionStrs) {
                    exceptions.add(UUID.fromString(s));
                }
                vanishedPlayers.put(uuid, new VanishData(mode, exceptions));
            }
        }
        if (debug) {
            getLogger().info("Loaded vanished players: " + vanishedPlayers.size());
        }
    }

    private void saveVanishedPlayers() {
        // Clearing the section first drops entries for players removed from the map, such as after
        // unvanish; every remaining entry is then written back and the file saved.
        config.set("vanished-players", null);
        for (Map.Entry<UUID, VanishData> entry : vanishedPlayers.entrySet()) {
            String key = entry.getKey().toString();
            config.set("vanished-players." + key + ".mode", entry.getValue().getMode().toString());
            List<String> exceptionStrs = new ArrayList<>();
            for (UUID uuid : entry.getValue().getExceptions()) {
                exceptionStrs.add(uuid.toString());
            }
            config.set("vanished-players." + key + ".exceptions", exceptionStrs);
        }
        saveConfig();
        if (debug) {
            getLogger().info("Saved vanished players: " + vanishedPlayers.size());
        }
    }

    /**
     * Keeps vanished players hidden across logins, joins and quits, working directly on the outer
     * class's map and metadata.
     */
    private class VanishEventListener implements Listener {
        @EventHandler(priority = EventPriority.HIGHEST)
        public void onPlayerLogin(PlayerLoginEvent event) {
            Player player = event.getPlayer();
            if (vanishedPlayers.containsKey(player.getUniqueId())) {
                player.setMetadata("isVanished", new FixedMetadataValue(Ac.this, true));
                // The hide is deferred with runTask to a later server tick, as during the login
                // event the player has not yet joined the world; the isVanished flag is set at
                // once so code running before then can see it.
                Bukkit.getScheduler().runTask(Ac.this, () -> {
                    applyVanish(player);
                    if (debug) {
                        getLogger().info("Applied vanish for " + player.getName() + " on login, metadata set: isVanished=true");
                    }
                });
            } else {
                if (debug) {
                    getLogger().info("Player " + player.getName() + " is not vanished on login");
                }
            }
        }

        @EventHandler(priority = EventPriority.HIGHEST)
        public void onPlayerJoin(PlayerJoinEvent event) {
            Player player = event.getPlayer();
            if (vanishedPlayers.containsKey(player.getUniqueId())) {
                // Suppresses the join broadcast, then runs the full vanishPlayer a tick later so
                // invisibility, list name and the other flags are restored on the new Player
                // object; reading the entry again inside the task covers an unvanish in between.
                event.setJoinMessage(null);
                player.setMetadata("isVanished", new FixedMetadataValue(Ac.this, true));
                Bukkit.getScheduler().runTask(Ac.this, () -> {
                    VanishData data = vanishedPlayers.get(player.getUniqueId());
                    if (data != null) vanishPlayer(player, data.getMode(), data.getExceptions());
                    if (debug) {
                        getLogger().info("Applied vanish for " + player.getName() + " on join, metadata set: isVanished=true");
                    }
                });
            } else {
                // A visible newcomer is shown to every online player who is not vanished, and a
                // leftover isVanished flag is cleared.
                for (Player p : Bukkit.getOnlinePlayers()) {
                    if (!vanishedPlayers.containsKey(p.getUniqueId())) {
                        p.showPlayer(Ac.this, player);
                    }
                }
                if (player.hasMetadata("isVanished")) {
                    player.removeMetadata("isVanished", Ac.this);
                }
                if (debug) {
                    getLogger().info("Player " + player.getName() + " is not vanished on join");
                }
            }
            // Runs for every joiner, vanished or not: each online vanished player is hidden from
            // the newcomer according to its mode. Only hidePlayer is used here, so with ONLY and
            // exceptions [newcomer] the newcomer cannot see that player, while other cases leave
            // default visibility.
            for (Map.Entry<UUID, VanishData> entry : vanishedPlayers.entrySet()) {
                Player vanished = Bukkit.getPlayer(entry.getKey());
                if (vanished != null && vanished.isOnline()) {
                    VanishData data = entry.getValue();
                    switch (data.getMode()) {
                        case ALL:
                            player.hidePlayer(Ac.this, vanished);
                            break;
                        case EXCEPT:
                            if (!data.getExceptions().contains(player.getUniqueId())) {
                                player.hidePlayer(Ac.this, vanished);
                            }
                            break;
                        case ONLY:
                            if (data.getExceptions().contains(player.getUniqueId())) {
                                player.hidePlayer(Ac.this, vanished);
                            }
                            break;
                    }
                }
            }
        }

        @EventHandler
        public void onPlayerQuit(PlayerQuitEvent event) {
            Player player = event.getPlayer();
            // The map entry is kept on quit, so a vanished player stays vanished on the next join;
            // only the quit broadcast is suppressed.
            if (vanishedPlayers.containsKey(player.getUniqueId())) {
                event.setQuitMessage(null);
            }
            if (player.hasMetadata("isVanished")) {
                player.removeMetadata("isVanished", Ac.this);
                if (debug) {
                    getLogger().info("Removed isVanished metadata for " + player.getName() + " on quit");
                }
            }
        }

        @EventHandler(priority = EventPriority.LOWEST)
        public void onPlayerLoginForPlaceholder(PlayerLoginEvent event) {
            Player player = event.getPlayer();

            if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
                for (Map.Entry<UUID, VanishData> entry : vanishedPlayers.entrySet()) {
                    Player vanishedPlayer = Bukkit.getPlayer(entry.getKey());
                    if (vanishedPlayer != null && !vanishedPlayer.hasMetadata("vanished-from-placeholders")) {
                        vanishedPlayer.setMetadata("vanished-from-placeholders", new FixedMetadataValue(Ac.this, true));
                        if (debug) {
                            getLogger().info("Fixed placeholder metadata for " + vanishedPlayer.getName());
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns a cancelled placement of a pblock item into a client-side fake block for the named
     * viewers and re-sends it as they move near it.
     */
    private class PhantomBlockEventListener implements Listener {
        /**
         * Maps a viewer's UUID to the locations of phantom blocks sent to them; onPlayerMove
         * returns at once for players with no entry here.
         */
        private final Map<UUID, Set<Location>> playerPhantomBlockView = new HashMap<>();

        @EventHandler
        public void onBlockPlace(BlockPlaceEvent event) {
            Player placer = event.getPlayer();
            ItemStack item = event.getItemInHand();

            // Items with no display name, or a name other than phantom_block_name, are placed
            // normally; a matching name cancels the real placement before the lore is checked, so
            // a malformed item places nothing at all.
            if (item != null && item.hasItemMeta() && item.getItemMeta().hasDisplayName()) {
                if (!item.getItemMeta().getDisplayName().equals(config.getString("messages.phantom_block_name"))) {
                    return;
                }

                event.setCancelled(true);

                Block block = event.getBlockPlaced();
                Location loc = block.getLocation();
                ItemMeta meta = item.getItemMeta();
                if (meta.getLore() == null || meta.getLore().isEmpty()) {
                    if (debug) {
                        getLogger().warning("Phantom block at " + loc + " has no lore!");
                    }
                    return;
                }
                String viewersLine = meta.getLore().get(0);
                if (!viewersLine.startsWith("Seeing:")) {
                    if (debug) {
                        getLogger().warning("Invalid lore format for phantom block: " + viewersLine);
                    }
                    return;
                }
                // Removes the "Seeing:" prefix and splits on a comma plus optional spaces, so
                // "Seeing: PlayerA, PlayerB" gives ["PlayerA", "PlayerB"]; fewer than two names
                // stops here without recording the block.
                String viewersPart = viewersLine.replace("Seeing:", "").trim();
                String[] viewerNames = viewersPart.split(",\\s*");

                if (viewerNames.length < 2) {
                    if (debug) {
                        getLogger().warning("Not enough viewers for phantom block: " + viewersPart);
                    }
                    return;
                }

                for (String name : viewerNames) {
                    Player viewer = Bukkit.getPlayer(name);
                    if (viewer != null) {
                        // Each online viewer is sent the fake block and has the location recorded;
                        // offline names are skipped here yet kept in the PhantomBlock's viewer
                        // list.
                        viewer.sendBlockChange(loc, item.getType().createBlockData());
                        playerPhantomBlockView.computeIfAbsent(viewer.getUniqueId(), k -> new HashSet<>()).add(loc);
                        if (debug) {
                            getLogger().info("Sent block change to " + name + " at " + loc + " for material " + item.getType());
                        }
                    } else {
                        if (debug) {
                            getLogger().warning("Viewer " + name + " not found for phantom block at " + loc);
                        }
                    }
                }

                // Recorded after the viewers are notified; the entry keeps the full name array,
                // which onPlayerMove checks by exact name.
                phantomBlocks.put(loc, new PhantomBlock(item.getType(), viewerNames, placer.getUniqueId(), loc));
                if (debug) {
                    getLogger().info("Phantom block placed at " + loc + " by " + placer.getName() + " for viewers: " + Arrays.toString(viewerNames));
                }
            }
        }

        /**
         * Re-sends every recorded phantom block near a viewer's move destination, keeping the fake
         * block in place on that viewer's client.
         */
        @EventHandler
        public void onPlayerMove(PlayerMoveEvent event) {
            Player player = event.getPlayer();
            Location to = event.getTo();
            UUID playerUUID = player.getUniqueId();
            Set<Location> viewableBlocks = playerPhantomBlockView.get(playerUUID);
            if (viewableBlocks == null || viewableBlocks.isEmpty()) {
                return;
            }
            // Compared against squared distance, so 64*64 = 4096 means strictly within 64 blocks;
            // a block 60 away (3600) is refreshed, one 65 away (4225) is not.
            double range = 64 * 64;
            for (Location loc : viewableBlocks) {
                // The world check comes first because Location.distanceSquared throws when the two
                // locations are in different worlds.
                if (loc.getWorld().equals(to.getWorld()) && loc.distanceSquared(to) < range) {
                    PhantomBlock pb = phantomBlocks.get(loc);
                    if (pb != null) {
                        boolean isViewer = false;
                        // Names are compared with case-sensitive equals, so the player's name must
                        // match the spelling taken from the lore exactly.
                        for (String viewerName : pb.getViewers()) {
                            if (player.getName().equals(viewerName)) {
                                isViewer = true;
                                break;
                            }
                        }
                        if (isViewer) {
                            player.sendBlockChange(loc, pb.getMaterial().createBlockData());
                            if (debug) {
                                getLogger().info("Refreshed phantom block for " + player.getName() + " at " + loc);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Holds one phantom block's material, viewer names, placer UUID and location; the constructor
     * stores the viewers array as given rather than a copy.
     */
    public static class PhantomBlock {
        private Material material;
        private String[] viewers;
        private UUID placer;
        private Location location;

        public PhantomBlock(Material material, String[] viewers, UUID placer, Location location) {
            this.material = material;
            this.viewers = viewers;
            this.placer = placer;
            this.location = location;
        }

        public Material getMaterial() { return material; }
        public String[] getViewers() { return viewers; }
        public UUID getPlacer() { return placer; }
        public Location getLocation() { return location; }
    }
}
