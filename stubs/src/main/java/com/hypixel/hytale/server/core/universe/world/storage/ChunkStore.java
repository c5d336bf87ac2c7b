/* Stand-in for the game server's plugin API (stubs/), written from the calls of FenmenexStructures; not the game's code. */
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.server.core.universe.world.worldgen.IWorldGen;

/** A world's chunks, and the generator that makes the chunks not generated yet. */
public class ChunkStore {
    private IWorldGen generator;

    public IWorldGen getGenerator() { return generator; }
    public void setGenerator(IWorldGen generator) { this.generator = generator; }
}
