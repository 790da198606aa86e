// Stand-in of the Hytale server: the key of a component class in a Store.
package com.hypixel.hytale.component;

public final class ComponentType<ECS, T extends Component<ECS>> {
}
