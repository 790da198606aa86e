// Stand-in of the Hytale server: a system that runs after the others.
package com.hypixel.hytale.component.dependency;

import java.util.Set;

public class RootDependency<ECS> extends Dependency<ECS> {
    public static <ECS> Set<Dependency<ECS>> lastSet() { return Set.of(new RootDependency<>()); }
}
