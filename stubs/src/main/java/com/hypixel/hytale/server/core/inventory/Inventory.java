// Stand-in of the Hytale server: a player's inventory, which here is its hotbar alone.
package com.hypixel.hytale.server.core.inventory;

public class Inventory {
    private final ItemStack[] hotbar = new ItemStack[9];
    private byte activeHotbarSlot;

    public ItemStack getActiveHotbarItem() { return hotbar[activeHotbarSlot]; }

    public byte getActiveHotbarSlot() { return activeHotbarSlot; }

    public void setActiveHotbarItem(ItemStack stack) { hotbar[activeHotbarSlot] = stack; }

    public Inventory getHotbar() { return this; }

    public void removeItemStackFromSlot(short slot, int quantity) {
        ItemStack stack = hotbar[slot];
        if (stack != null) hotbar[slot] = stack.getQuantity() > quantity ? new ItemStack(stack.getItemId(), stack.getQuantity() - quantity) : null;
    }
}
