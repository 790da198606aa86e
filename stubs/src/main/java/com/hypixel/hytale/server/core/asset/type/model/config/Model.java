// Stand-in of the Hytale server: a model asset at a scale, with its chosen attachments.
package com.hypixel.hytale.server.core.asset.type.model.config;

import org.joml.Vector3d;

import java.util.Map;
import java.util.TreeMap;

public class Model {
    private final String modelAssetId;
    private final float scale;
    private final Map<String, String> randomAttachmentIds;

    public Model(String modelAssetId, float scale, Map<String, String> randomAttachmentIds) { this.modelAssetId = modelAssetId; this.scale = scale; this.randomAttachmentIds = randomAttachmentIds; }

    /** Keeps only the attachments whose slot and option the asset declares. */
    public static Model createScaledModel(ModelAsset asset, float scale, Map<String, String> attachments) {
        Map<String, String> kept = new TreeMap<>();
        attachments.forEach((slot, option) -> { if (asset.declares(slot, option)) kept.put(slot, option); });
        return new Model(asset.id, scale, kept);
    }

    public float getScale() { return scale; }

    public String getModelAssetId() { return modelAssetId; }

    public Map<String, String> getRandomAttachmentIds() { return randomAttachmentIds; }

    public Box getBoundingBox() { return new Box(new Vector3d(-scale / 2, 0, -scale / 2), new Vector3d(scale / 2, scale, scale / 2)); }

    @Override
    public String toString() { return modelAssetId + randomAttachmentIds; }

    public record Box(Vector3d min, Vector3d max) {
    }
}
