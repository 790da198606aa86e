// Stand-in of the Hytale server: a world's entities and the event systems that handle their events.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.system.EntityEventSystem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Store<ECS> {
    private final ECS externalData;
    private final List<Ref<ECS>> refs = new CopyOnWriteArrayList<>();
    private final List<EntityEventSystem<ECS, ?>> systems = new CopyOnWriteArrayList<>();

    public Store(ECS externalData) { this.externalData = externalData; }

    public ECS getExternalData() { return externalData; }

    public List<Ref<ECS>> getRefs() { return refs; }

    public Ref<ECS> addEntity(Holder<ECS> holder) { Ref<ECS> ref = new Ref<>(holder); refs.add(ref); return ref; }

    public void removeEntity(Ref<ECS> ref, RemoveReason reason) { ref.valid = false; refs.remove(ref); }

    public <T extends Component<ECS>> T getComponent(Ref<ECS> ref, ComponentType<ECS, T> type) { return ref.valid ? ref.holder.getComponent(type) : null; }

    public <T extends Component<ECS>> void putComponent(Ref<ECS> ref, ComponentType<ECS, T> type, T component) { ref.holder.add(type, component); }

    public Archetype<ECS> getArchetype(Ref<ECS> ref) { return new Archetype<>(ref.holder); }

    public void registerSystem(EntityEventSystem<ECS, ?> system) { systems.add(system); }

    /** Hands the event to each system of its class for this one entity: grouped systems first, then the others. */
    @SuppressWarnings("unchecked")
    public <E> void invoke(Ref<ECS> ref, E event) {
        if (!ref.valid) return;
        ArchetypeChunk<ECS> chunk = new ArchetypeChunk<>(ref);
        for (boolean grouped : new boolean[] {true, false})
            for (EntityEventSystem<ECS, ?> system : systems)
                if ((system.getGroup() != null) == grouped && system.getEventType().isInstance(event))
                    ((EntityEventSystem<ECS, E>) system).handle(0, chunk, this, new CommandBuffer<>(), event);
    }
}
