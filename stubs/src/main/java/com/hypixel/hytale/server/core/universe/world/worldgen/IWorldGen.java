/* Stand-in for the game server's plugin API (stubs/), written from the calls of FenmenexStructures; not the game's code. */
package com.hypixel.hytale.server.core.universe.world.worldgen;

/** A world generator. The stand-in generates no terrain: a new instance stands for a generator built anew. */
public interface IWorldGen {
}
