// Stand-in of the Hytale server: an entity's UUID.
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

public class UUIDComponent implements Component<EntityStore> {
    private static final ComponentType<EntityStore, UUIDComponent> TYPE = new ComponentType<>();

    public static ComponentType<EntityStore, UUIDComponent> getComponentType() { return TYPE; }
    private final UUID uuid;

    public UUIDComponent(UUID uuid) { this.uuid = uuid; }

    public UUID getUuid() { return uuid; }
}
