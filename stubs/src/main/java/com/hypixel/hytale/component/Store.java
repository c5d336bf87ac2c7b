/* Stand-in for the game server's plugin API (stubs/), written from the calls of FenmenexStructures; not the game's code. */
package com.hypixel.hytale.component;

/** A store of entity components; the stand-in keeps none. */
public class Store<T> {
}
