// Stand-in of the Hytale server: an entity's position and rotation.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import org.joml.Vector3d;

public class TransformComponent implements Component<EntityStore> {
    private static final ComponentType<EntityStore, TransformComponent> TYPE = new ComponentType<>();

    public static ComponentType<EntityStore, TransformComponent> getComponentType() { return TYPE; }
    private volatile Vector3d position;
    private final Rotation3f rotation;

    public TransformComponent(Vector3d position, Rotation3f rotation) { this.position = new Vector3d(position); this.rotation = rotation; }

    public Vector3d getPosition() { return position; }

    public void setPosition(Vector3d position) { this.position = new Vector3d(position); }

    public Rotation3f getRotation() { return rotation; }
}
