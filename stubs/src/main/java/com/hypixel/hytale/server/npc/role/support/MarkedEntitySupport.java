// Stand-in of the Hytale server: the entities an NPC has marked, by slot; the slot named LockedTarget is slot 0.
package com.hypixel.hytale.server.npc.role.support;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MarkedEntitySupport implements Component<EntityStore> {
    private static final ComponentType<EntityStore, MarkedEntitySupport> TYPE = new ComponentType<>();

    public static ComponentType<EntityStore, MarkedEntitySupport> getComponentType() { return TYPE; }
    private static final List<String> SLOT_NAMES = List.of("LockedTarget");
    private final Map<Integer, Ref<EntityStore>> slots = new ConcurrentHashMap<>();

    public void setMarkedEntity(String name, Ref<EntityStore> ref) { setMarkedEntity(SLOT_NAMES.indexOf(name), ref); }

    public void setMarkedEntity(int slot, Ref<EntityStore> ref) { if (ref == null) slots.remove(slot); else slots.put(slot, ref); }

    public Ref<EntityStore> getMarkedEntityRef(String name) { return slots.get(SLOT_NAMES.indexOf(name)); }
}
