// Stand-in of the Hytale server: which components an entity has.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

public class Archetype<ECS> implements Query<ECS> {
    private final Holder<ECS> holder;

    Archetype(Holder<ECS> holder) { this.holder = holder; }

    public static <ECS> Archetype<ECS> empty() { return new Archetype<>(new Holder<>()); }

    public boolean contains(ComponentType<ECS, ?> type) { return holder.has(type); }
}
