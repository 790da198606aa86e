// Stand-in of the Hytale server: a reference to an entity of a Store; invalid once the entity is removed.
package com.hypixel.hytale.component;

public class Ref<ECS> {
    final Holder<ECS> holder;
    volatile boolean valid = true;

    Ref(Holder<ECS> holder) { this.holder = holder; }

    public boolean isValid() { return valid; }
}
