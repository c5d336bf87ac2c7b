/* Stand-in for the game server's plugin API (stubs/), written from the calls of FenmenexStructures; not the game's code. */
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;

/** A named command that runs the same for every sender. */
public abstract class CommandBase extends AbstractCommand {
    protected CommandBase(String name, String description) {
        super(name, description);
    }

    protected abstract void executeSync(CommandContext context);

    @Override
    protected final void run(CommandContext context) {
        executeSync(context);
    }
}
