/* Stand-in for the game server's plugin API (stubs/), written from the calls of FenmenexStructures; not the game's code. */
package com.hypixel.hytale.server.core.universe.world.worldgen;

/** Builds a world's generator from the assets as they are now. */
public interface IWorldGenProvider {
    IWorldGen getGenerator();
}
