// Stand-in of the Hytale server: the entity an event is handed to, at index 0.
package com.hypixel.hytale.component;

public class ArchetypeChunk<ECS> {
    private final Ref<ECS> ref;

    ArchetypeChunk(Ref<ECS> ref) { this.ref = ref; }

    public <T extends Component<ECS>> T getComponent(int index, ComponentType<ECS, T> type) { return ref.holder.getComponent(type); }

    public Ref<ECS> getReferenceTo(int index) { return ref; }
}
