// Stand-in for Bukkit's OfflinePlayer: a player known by name, with an offline-mode id.
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.entity.Player;

public class OfflinePlayer {
    private final String name;
    private final UUID id;
    boolean online;
    boolean playedBefore;

    public OfflinePlayer(String name) {
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public String getName()         { return name; }
    public UUID getUniqueId()       { return id; }
    public boolean isOnline()       { return online; }
    public boolean hasPlayedBefore() { return playedBefore; }
    public Player getPlayer()       { return online ? (Player) this : null; }
}
