/* Stand-in for the game server's plugin API (stubs/), written from the calls of FenmenexStructures; not the game's code. */
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** A world: its config, its chunks and its entities. */
public class World {
    private final WorldConfig worldConfig;
    private final ChunkStore chunkStore = new ChunkStore();
    private final Store<EntityStore> entityStore = new Store<>();

    /** The world starts generating with the generator its config's provider hands back. */
    public World(WorldConfig worldConfig) {
        this.worldConfig = worldConfig;
        chunkStore.setGenerator(worldConfig.getWorldGenProvider().getGenerator());
    }

    public WorldConfig getWorldConfig() { return worldConfig; }
    public ChunkStore getChunkStore() { return chunkStore; }
    public Store<EntityStore> getEntityStore() { return entityStore; }
}
