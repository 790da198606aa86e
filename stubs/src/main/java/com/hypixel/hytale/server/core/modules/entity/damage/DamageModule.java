// Stand-in of the Hytale server: the damage filter group, and the system that applies a damage no filter cancelled.
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.EntityStatType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class DamageModule {
    private static final DamageModule INSTANCE = new DamageModule();
    private final SystemGroup<EntityStore> filterDamageGroup = new SystemGroup<>();

    /** Lowers the target's Health by the damage's amount, not below 0. */
    public final EntityEventSystem<EntityStore, Damage> applyDamage = new EntityEventSystem<>(Damage.class) {
        @Override
        public void handle(int index, ArchetypeChunk<EntityStore> chunk, Store<EntityStore> store, CommandBuffer<EntityStore> commandBuffer, Damage damage) {
            EntityStatMap stats = chunk.getComponent(index, EntityStatMap.getComponentType());
            if (damage.isCancelled() || stats == null) return;
            EntityStatValue health = stats.get(EntityStatType.getAssetMap().getIndex("Health"));
            health.set(Math.max(0, health.get() - damage.getAmount()));
        }
    };

    public static DamageModule get() { return INSTANCE; }

    public SystemGroup<EntityStore> getFilterDamageGroup() { return filterDamageGroup; }
}
