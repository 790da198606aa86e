// Stand-in of the Hytale server: marks an entity as an NPC with its role.
package com.hypixel.hytale.server.npc.entities;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.role.Role;

public class NPCEntity implements Component<EntityStore> {
    private static final ComponentType<EntityStore, NPCEntity> TYPE = new ComponentType<>();

    public static ComponentType<EntityStore, NPCEntity> getComponentType() { return TYPE; }
    private final Role role;

    public NPCEntity(Role role) { this.role = role; }

    public Role getRole() { return role; }
}
