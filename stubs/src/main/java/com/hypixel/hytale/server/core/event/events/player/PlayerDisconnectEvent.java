// Stand-in of the Hytale server: a player leaves the server.
package com.hypixel.hytale.server.core.event.events.player;

import com.hypixel.hytale.server.core.universe.PlayerRef;

public class PlayerDisconnectEvent {
    private final PlayerRef playerRef;

    public PlayerDisconnectEvent(PlayerRef playerRef) { this.playerRef = playerRef; }

    public PlayerRef getPlayerRef() { return playerRef; }
}
