// Stand-in of the Hytale server: a player's entity: his inventory and the page he has open.
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class Player implements Component<EntityStore> {
    private static final ComponentType<EntityStore, Player> TYPE = new ComponentType<>();

    public static ComponentType<EntityStore, Player> getComponentType() { return TYPE; }
    private final Inventory inventory = new Inventory();
    private final PageManager pageManager = new PageManager();

    public Inventory getInventory() { return inventory; }

    public PageManager getPageManager() { return pageManager; }

    public static class PageManager {
        private InteractiveCustomUIPage<?> page;
        private UIEventBuilder events;

        /** Builds the page and prints its commands and bindings to the player. */
        public void openCustomPage(Ref<EntityStore> ref, Store<EntityStore> store, InteractiveCustomUIPage<?> page) {
            PlayerRef player = store.getComponent(ref, PlayerRef.getComponentType());
            UICommandBuilder cmd = new UICommandBuilder();
            UIEventBuilder evt = new UIEventBuilder();
            try { page.build(ref, cmd, evt, store); } catch (RuntimeException e) { player.sendMessage(Message.raw("page error: " + e.getMessage())); throw e; }
            this.page = page;
            events = evt;
            for (String command : cmd.getCommands()) player.sendMessage(Message.raw("ui " + command));
            evt.getBindings().forEach((selector, data) -> player.sendMessage(Message.raw("ui bind " + selector + " " + data)));
        }

        /** Hands the binding on this selector to the open page. */
        public void click(Ref<EntityStore> ref, Store<EntityStore> store, String selector) {
            EventData data = events == null ? null : events.getBindings().get(selector);
            if (data == null) { store.getComponent(ref, PlayerRef.getComponentType()).sendMessage(Message.raw("no binding on " + selector)); return; }
            page.handleEvent(ref, store, data.getData());
        }
    }
}
