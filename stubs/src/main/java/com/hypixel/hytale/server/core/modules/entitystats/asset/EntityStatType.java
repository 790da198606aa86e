// Stand-in of the Hytale server: entity stat types (Health); a name gets an index on first look-up.
package com.hypixel.hytale.server.core.modules.entitystats.asset;

import com.hypixel.hytale.assetstore.AssetMap;

public class EntityStatType {
    private static final AssetMap<EntityStatType> ASSETS = new AssetMap<>(name -> null);

    public static AssetMap<EntityStatType> getAssetMap() { return ASSETS; }
}
