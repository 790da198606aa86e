// Stand-in of the Hytale server: sound events; a name gets an index on first look-up.
package com.hypixel.hytale.server.core.asset.type.soundevent.config;

import com.hypixel.hytale.assetstore.AssetMap;

public class SoundEvent {
    private static final AssetMap<SoundEvent> ASSETS = new AssetMap<>(name -> null);

    public static AssetMap<SoundEvent> getAssetMap() { return ASSETS; }
}
