/* Stand-in for the game server's plugin API (stubs/), written from the calls of FenmenexStructures; not the game's code. */
package com.hypixel.hytale.server.core.permissions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** The permissions each player holds; a player holding "*" holds every permission. */
public class PermissionsModule {
    private static PermissionsModule instance;

    private final Map<UUID, Set<String>> permissions = new HashMap<>();

    /** Created by the server at start; from then on get() returns it. */
    public PermissionsModule() {
        instance = this;
    }

    public static PermissionsModule get() {
        return instance;
    }

    public void addPermission(UUID player, String permission) {
        permissions.computeIfAbsent(player, k -> new HashSet<>()).add(permission);
    }

    public boolean hasPermission(UUID player, String permission) {
        Set<String> held = permissions.getOrDefault(player, Set.of());
        return held.contains(permission) || held.contains("*");
    }
}
