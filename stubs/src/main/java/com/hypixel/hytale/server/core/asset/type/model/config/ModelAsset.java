// Stand-in of the Hytale server: a model asset read from the asset pack's Server/Models/ID.json.
package com.hypixel.hytale.server.core.asset.type.model.config;

import com.google.gson.JsonObject;
import com.hypixel.hytale.assetstore.AssetMap;
import com.hypixel.hytale.server.core.HytaleServer;

public class ModelAsset {
    private static final AssetMap<ModelAsset> ASSETS = new AssetMap<>(id -> {
        JsonObject json = HytaleServer.json("Server/Models/" + id + ".json");
        return json == null ? null : new ModelAsset(id, json);
    });
    final String id;
    private final JsonObject json;

    private ModelAsset(String id, JsonObject json) { this.id = id; this.json = json; }

    public static AssetMap<ModelAsset> getAssetMap() { return ASSETS; }

    /** Whether RandomAttachmentSets declares this option for this slot. */
    boolean declares(String slot, String option) {
        JsonObject sets = json.getAsJsonObject("RandomAttachmentSets");
        return sets != null && sets.has(slot) && sets.getAsJsonObject(slot).has(option);
    }
}
