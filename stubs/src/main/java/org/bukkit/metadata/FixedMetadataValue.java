// Stand-in for Bukkit's FixedMetadataValue: a value a plug-in attaches to a player.
package org.bukkit.metadata;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Bukkit's value() getter is absent.
 */
public class FixedMetadataValue {
    private final JavaPlugin owner;
    private final Object value;

    public FixedMetadataValue(JavaPlugin owner, Object value) {
        this.owner = owner;
        this.value = value;
    }
}
