// Stand-in of the Hytale server: an NPC's role; the stand-in has no AI, so it moves nothing.
package com.hypixel.hytale.server.npc.role;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.asset.type.model.config.Model;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class Role {
    private final String roleName;

    public Role(String roleName) { this.roleName = roleName; }

    public String getRoleName() { return roleName; }

    public void updateMotionControllers(Ref<EntityStore> ref, Model model, Model.Box boundingBox, Store<EntityStore> store) {
    }
}
