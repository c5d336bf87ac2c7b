/* Stand-in for the game server's plugin API (stubs/), written from the calls of FenmenexStructures; not the game's code. */
package com.hypixel.hytale.component;

/** A reference to one entity in a store. */
public class Ref<T> {
    private final Store<T> store;

    public Ref(Store<T> store) {
        this.store = store;
    }

    public Store<T> getStore() { return store; }
}
