/* Stand-in for the game server's plugin API (stubs/), written from the calls of FenmenexStructures; not the game's code. */
package com.hypixel.hytale.server.core.universe.world.storage;

/** The kind of store that holds a world's entities. */
public class EntityStore {
}
