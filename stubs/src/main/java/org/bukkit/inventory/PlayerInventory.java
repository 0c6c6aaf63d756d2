// Stand-in for Bukkit's PlayerInventory: the stacks a player holds, first one in hand.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

public class PlayerInventory {
    private final Player owner;
    private final List<ItemStack> items = new ArrayList<>();

    public PlayerInventory(Player owner) { this.owner = owner; }

    public void addItem(ItemStack... stacks) {
        for (ItemStack stack : stacks) {
            items.add(stack);
            // Bukkit sends no such message.
            owner.sendMessage("received " + stack);
        }
    }

    /** The stack in hand, or null. */
    public ItemStack getItemInMainHand() { return items.isEmpty() ? null : items.get(0); }

    /** Takes one item of the stack in hand, after a placement. */
    public void takeOneFromHand() {
        ItemStack hand = items.get(0);
        hand.setAmount(hand.getAmount() - 1);
        if (hand.getAmount() == 0) items.remove(0);
    }
}
