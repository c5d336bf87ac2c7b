/* Stand-in for the game server's plugin API (stubs/), written from the calls of FenmenexStructures; not the game's code. */
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.server.core.universe.world.worldgen.IWorldGen;
import com.hypixel.hytale.server.core.universe.world.worldgen.IWorldGenProvider;

/** A world's settings: where its generator comes from, its spawn provider, and whether it needs saving. */
public class WorldConfig {
    private final IWorldGenProvider worldGenProvider;
    private IWorldGen defaultSpawnProvider;
    private boolean changed;

    public WorldConfig(IWorldGenProvider worldGenProvider) {
        this.worldGenProvider = worldGenProvider;
    }

    public IWorldGenProvider getWorldGenProvider() { return worldGenProvider; }
    public IWorldGen getDefaultSpawnProvider() { return defaultSpawnProvider; }
    public void setDefaultSpawnProvider(IWorldGen spawnProvider) { this.defaultSpawnProvider = spawnProvider; }
    public boolean isChanged() { return changed; }
    public void markChanged() { changed = true; }
}
