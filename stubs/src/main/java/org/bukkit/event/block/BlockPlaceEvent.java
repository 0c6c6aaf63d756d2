// Stand-in for Bukkit's BlockPlaceEvent: a player places the item in hand as a block.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

/**
 * Unlike Bukkit's class, this one does not implement Cancellable, though it has the same two
 * methods.
 */
public class BlockPlaceEvent extends Event {
    private final Player player;
    private final Block placed;
    private final ItemStack itemInHand;
    private boolean cancelled;

    public BlockPlaceEvent(Player player, Block placed, ItemStack itemInHand) {
        this.player = player;
        this.placed = placed;
        this.itemInHand = itemInHand;
    }

    public Player getPlayer()          { return player; }
    public Block getBlockPlaced()      { return placed; }
    public ItemStack getItemInHand()   { return itemInHand; }
    public boolean isCancelled()       { return cancelled; }
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
