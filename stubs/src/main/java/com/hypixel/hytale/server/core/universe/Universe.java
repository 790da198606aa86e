// Stand-in of the Hytale server: one world, "default", and the players, commands and event listeners of the server.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.world.World;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class Universe {
    private static Universe instance;
    public final World world = new World("default");
    public final List<PlayerRef> players = new CopyOnWriteArrayList<>();
    public final Map<String, AbstractPlayerCommand> commands = new ConcurrentHashMap<>();
    public final Map<Class<?>, List<Consumer<Object>>> listeners = new ConcurrentHashMap<>();

    public Universe() { instance = this; }

    public static Universe get() { return instance; }

    public Map<String, World> getWorlds() { return Map.of(world.getName(), world); }

    public List<PlayerRef> getPlayers() { return players; }

    public PlayerRef getPlayer(UUID uuid) {
        for (PlayerRef player : players) if (player.getUuid().equals(uuid)) return player;
        return null;
    }

    public void dispatch(Object event) { for (Consumer<Object> listener : listeners.getOrDefault(event.getClass(), List.of())) listener.accept(event); }
}
