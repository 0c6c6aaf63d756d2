// Stand-in for Bukkit's Player: what a client would be shown is printed as "[NAME] text".
package org.bukkit.entity;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.java.JavaPlugin;

public class Player extends OfflinePlayer implements CommandSender {
    private final PrintStream out;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final Map<String, FixedMetadataValue> metadata = new HashMap<>();
    private final Set<UUID> hidden = new HashSet<>();
    private boolean invisible, sleepingIgnored, canPickupItems = true;
    private String playerListName;

    public Player(String name, PrintStream out) {
        super(name);
        this.out = out;
        this.playerListName = name;
    }

    @Override
    public void sendMessage(String message) { out.println("[" + getName() + "] " + message); }

    /**
     * The plugin is ignored here, whereas Bukkit records hides per plug-in and shows a player
     * again only once every plug-in that hid them has shown them.
     */
    public void hidePlayer(JavaPlugin plugin, Player other) {
        if (other != this && hidden.add(other.getUniqueId())) sendMessage("no longer sees " + other.getName());
    }

    public void showPlayer(JavaPlugin plugin, Player other) {
        if (hidden.remove(other.getUniqueId())) sendMessage("sees " + other.getName());
    }

    /** A new session: the client sees everyone again. */
    public void seeAll() { hidden.clear(); }

    public void sendBlockChange(Location location, BlockData data) {
        sendMessage("sees " + data.getMaterial() + " at " + location);
    }

    public PlayerInventory getInventory() { return inventory; }

    public void setMetadata(String key, FixedMetadataValue value) { metadata.put(key, value); }
    public boolean hasMetadata(String key) { return metadata.containsKey(key); }
    /**
     * The plugin argument is ignored and the key is removed whatever set it, unlike Bukkit, which
     * removes only that plug-in's value.
     */
    public void removeMetadata(String key, JavaPlugin plugin) { metadata.remove(key); }

    public void setInvisible(boolean invisible)             { this.invisible = invisible; }
    public void setPlayerListName(String name)              { this.playerListName = name; }
    public void setSleepingIgnored(boolean sleepingIgnored) { this.sleepingIgnored = sleepingIgnored; }
    public void setCanPickupItems(boolean canPickupItems)   { this.canPickupItems = canPickupItems; }

    /** What the server holds of this player beyond who sees them. */
    public String state() {
        return getName() + ": invisible=" + invisible + " list-name=" + playerListName
                + " sleeping-ignored=" + sleepingIgnored + " pickup=" + canPickupItems;
    }
}
