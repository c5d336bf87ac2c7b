/* Stand-in for the game server's plugin API (stubs/), written from the calls of FenmenexStructures; not the game's code. */
package com.hypixel.hytale.server.core.universe;

import java.util.UUID;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** A connected player: its id, its entity and the world it is in. */
public class PlayerRef {
    private final UUID uuid;
    private final World world;
    private final Ref<EntityStore> reference;

    public PlayerRef(UUID uuid, World world) {
        this.uuid = uuid;
        this.world = world;
        this.reference = new Ref<>(world.getEntityStore());
    }

    public UUID getUuid() { return uuid; }
    public World getWorld() { return world; }
    public Ref<EntityStore> getReference() { return reference; }
}
