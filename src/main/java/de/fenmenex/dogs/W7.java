package de.fenmenex.dogs;

import com.hypixel.hytale.server.core.universe.world.World;

final class W7 {
    private W7() {}
    static void setBlock(World world, int x, int y, int z, String blockKey, int rotation) { world.setBlock(x, y, z, blockKey, rotation); }
}
