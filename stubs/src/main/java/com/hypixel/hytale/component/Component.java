// Stand-in of the Hytale server: what an entity holds.
package com.hypixel.hytale.component;

public interface Component<ECS> {
}
