// Stand-in of the Hytale server: NPC roles from the asset pack's Server/NPC/Roles, and the spawning of NPCs.
package com.hypixel.hytale.server.npc;

import com.google.gson.JsonObject;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.type.model.config.Model;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.role.Role;
import com.hypixel.hytale.server.npc.role.support.MarkedEntitySupport;
import it.unimi.dsi.fastutil.Pair;
import org.joml.Vector3d;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class NPCPlugin {
    private static final NPCPlugin INSTANCE = new NPCPlugin();
    private final List<String> roles = new CopyOnWriteArrayList<>();

    public static NPCPlugin get() { return INSTANCE; }

    /** The role's index, or -1 where the asset pack holds no such role. */
    public synchronized int getIndex(String roleName) {
        if (!roles.contains(roleName)) {
            if (role(roleName) == null) return -1;
            roles.add(roleName);
        }
        return roles.indexOf(roleName);
    }

    /** An NPC of that role, showing the model given or else the role's Modify.Appearance, with no attachments. */
    public Pair<Ref<EntityStore>, NPCEntity> spawnEntity(Store<EntityStore> store, int roleIndex, Vector3d position, Rotation3f rotation, Model model, Consumer<Ref<EntityStore>> onSpawned) {
        String roleName = roles.get(roleIndex);
        if (model == null) model = new Model(role(roleName).getAsJsonObject("Modify").get("Appearance").getAsString(), 1.0f, Map.of());
        NPCEntity npc = new NPCEntity(new Role(roleName));
        Ref<EntityStore> ref = store.addEntity(new Holder<EntityStore>()
            .add(UUIDComponent.getComponentType(), new UUIDComponent(UUID.randomUUID()))
            .add(TransformComponent.getComponentType(), new TransformComponent(position, rotation))
            .add(NPCEntity.getComponentType(), npc)
            .add(MarkedEntitySupport.getComponentType(), new MarkedEntitySupport())
            .add(EntityStatMap.getComponentType(), new EntityStatMap(100))
            .add(ModelComponent.getComponentType(), new ModelComponent(model)));
        if (onSpawned != null) onSpawned.accept(ref);
        return Pair.of(ref, npc);
    }

    private static JsonObject role(String roleName) { return HytaleServer.json("Server/NPC/Roles/" + roleName + ".json"); }
}
