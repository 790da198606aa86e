// Stand-in of the Hytale server: assets by name, and an index for each name looked up.
package com.hypixel.hytale.assetstore;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class AssetMap<T> {
    private final Function<String, T> loader;
    private final Map<String, Integer> indices = new HashMap<>();

    public AssetMap(Function<String, T> loader) { this.loader = loader; }

    public T getAsset(String id) { return loader.apply(id); }

    public synchronized int getIndex(String name) { return indices.computeIfAbsent(name, n -> indices.size()); }
}
