// Stand-in of the Hytale server: the packet that shows a particle system at a position.
package com.hypixel.hytale.protocol.packets.world;

import com.hypixel.hytale.protocol.Color;
import com.hypixel.hytale.protocol.Direction;
import com.hypixel.hytale.protocol.Position;

public record SpawnParticleSystem(String particleSystemId, Position position, Direction rotation, float scale, Color color, float delay) {
}
