// Stand-in of the Hytale server: a connected player: his name, his messages and the packets sent to him, printed.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

public class PlayerRef implements Component<EntityStore> {
    private static final ComponentType<EntityStore, PlayerRef> TYPE = new ComponentType<>();

    public static ComponentType<EntityStore, PlayerRef> getComponentType() { return TYPE; }
    private final UUID uuid;
    private final String username;
    private final World world;
    private final PacketHandler packetHandler = new PacketHandler();

    public PlayerRef(UUID uuid, String username, World world) { this.uuid = uuid; this.username = username; this.world = world; }

    public UUID getUuid() { return uuid; }

    public String getUsername() { return username; }

    public World getWorld() { return world; }

    public Ref<EntityStore> getReference() { return world.getEntityRef(uuid); }

    public void sendMessage(Message message) { HytaleServer.print("[" + username + "] " + message); }

    public PacketHandler getPacketHandler() { return packetHandler; }

    public class PacketHandler {
        public void writeNoCache(Object packet) { HytaleServer.print("[" + username + "] " + packet); }
    }
}
