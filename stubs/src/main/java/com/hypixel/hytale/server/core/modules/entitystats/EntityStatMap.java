// Stand-in of the Hytale server: an entity's stats; every entity here has Health.
package com.hypixel.hytale.server.core.modules.entitystats;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.modules.entitystats.asset.EntityStatType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EntityStatMap implements Component<EntityStore> {
    private static final ComponentType<EntityStore, EntityStatMap> TYPE = new ComponentType<>();

    public static ComponentType<EntityStore, EntityStatMap> getComponentType() { return TYPE; }
    private final Map<Integer, EntityStatValue> stats = new ConcurrentHashMap<>();

    public EntityStatMap(float health) { stats.put(EntityStatType.getAssetMap().getIndex("Health"), new EntityStatValue(health, health)); }

    public EntityStatValue get(int index) { return stats.get(index); }
}
