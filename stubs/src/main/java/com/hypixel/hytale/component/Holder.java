// Stand-in of the Hytale server: the components of one entity.
package com.hypixel.hytale.component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Holder<ECS> {
    private final Map<ComponentType<ECS, ?>, Component<ECS>> components = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends Component<ECS>> T getComponent(ComponentType<ECS, T> type) { return (T) components.get(type); }

    public <T extends Component<ECS>> Holder<ECS> add(ComponentType<ECS, T> type, T component) { components.put(type, component); return this; }

    public boolean has(ComponentType<ECS, ?> type) { return components.containsKey(type); }
}
