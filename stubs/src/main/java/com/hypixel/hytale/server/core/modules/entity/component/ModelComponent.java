// Stand-in of the Hytale server: the model an entity shows.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.asset.type.model.config.Model;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class ModelComponent implements Component<EntityStore> {
    private static final ComponentType<EntityStore, ModelComponent> TYPE = new ComponentType<>();

    public static ComponentType<EntityStore, ModelComponent> getComponentType() { return TYPE; }
    private final Model model;

    public ModelComponent(Model model) { this.model = model; }

    public Model getModel() { return model; }
}
