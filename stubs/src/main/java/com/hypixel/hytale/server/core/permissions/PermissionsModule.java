// Stand-in of the Hytale server: permissions granted to players; "*" grants every one.
package com.hypixel.hytale.server.core.permissions;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PermissionsModule {
    private static PermissionsModule instance;
    private final Map<UUID, Set<String>> granted = new ConcurrentHashMap<>();

    public PermissionsModule() { instance = this; }

    public static PermissionsModule get() { return instance; }

    public void grant(UUID uuid, String permission) { granted.computeIfAbsent(uuid, u -> ConcurrentHashMap.newKeySet()).add(permission); }

    public boolean hasPermission(UUID uuid, String permission) {
        Set<String> set = granted.getOrDefault(uuid, Set.of());
        return set.contains(permission) || set.contains("*");
    }
}
