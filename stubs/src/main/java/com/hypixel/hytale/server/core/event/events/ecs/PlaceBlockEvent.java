// Stand-in of the Hytale server: a player places the block in his hand.
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.server.core.inventory.ItemStack;
import org.joml.Vector3i;

public class PlaceBlockEvent {
    private final ItemStack itemInHand;
    private final Vector3i targetBlock;
    private boolean cancelled;

    public PlaceBlockEvent(ItemStack itemInHand, Vector3i targetBlock) { this.itemInHand = itemInHand; this.targetBlock = targetBlock; }

    public ItemStack getItemInHand() { return itemInHand; }

    public Vector3i getTargetBlock() { return targetBlock; }

    public boolean isCancelled() { return cancelled; }

    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
