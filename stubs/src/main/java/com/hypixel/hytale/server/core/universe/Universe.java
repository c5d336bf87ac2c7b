/* Stand-in for the game server's plugin API (stubs/), written from the calls of FenmenexStructures; not the game's code. */
package com.hypixel.hytale.server.core.universe;

import java.util.HashMap;
import java.util.Map;

import com.hypixel.hytale.server.core.universe.world.World;

/** The server's worlds by name. */
public class Universe {
    private static Universe instance;

    private final Map<String, World> worlds = new HashMap<>();

    /** Created by the server at start; from then on get() returns it. */
    public Universe() {
        instance = this;
    }

    public static Universe get() {
        return instance;
    }

    public void addWorld(String name, World world) {
        worlds.put(name, world);
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }
}
