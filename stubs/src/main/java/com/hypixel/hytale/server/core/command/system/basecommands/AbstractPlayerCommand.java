/* Stand-in for the game server's plugin API (stubs/), written from the calls of FenmenexStructures; not the game's code. */
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** A usage variant run by a player, in the world the player is in. */
public abstract class AbstractPlayerCommand extends AbstractCommand {
    protected AbstractPlayerCommand(String description) {
        super(null, description);
    }

    protected abstract void execute(CommandContext context, Store<EntityStore> store, Ref<EntityStore> ref,
            PlayerRef player, World world);

    @Override
    protected final void run(CommandContext context) {
        PlayerRef player = context.getSender();
        execute(context, player.getReference().getStore(), player.getReference(), player, player.getWorld());
    }
}
