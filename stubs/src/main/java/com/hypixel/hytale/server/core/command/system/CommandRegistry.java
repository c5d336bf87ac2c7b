/* Stand-in for the game server's plugin API (stubs/), written from the calls of FenmenexStructures; not the game's code. */
package com.hypixel.hytale.server.core.command.system;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;

/** The server's commands by name, and the dispatch of a typed line to one of them. */
public class CommandRegistry {
    private static CommandRegistry instance;

    private final Map<String, AbstractCommand> commands = new HashMap<>();

    /** Created by the server at start; from then on get() returns it. */
    public CommandRegistry() {
        instance = this;
    }

    public static CommandRegistry get() {
        return instance;
    }

    public void registerCommand(AbstractCommand command) {
        commands.put(command.getName().toLowerCase(), command);
    }

    /**
     * Runs a line typed by a player, without its leading slash: the first word names the command,
     * and the root command or the usage variant that takes as many arguments as words follow runs.
     */
    public void dispatch(PlayerRef sender, String line, Consumer<Message> replies) {
        String[] words = line.trim().split("\\s+");
        AbstractCommand root = commands.get(words[0].toLowerCase());
        if (root == null) {
            replies.accept(Message.raw("Unknown command: /" + words[0]));
            return;
        }
        int count = words.length - 1;
        AbstractCommand chosen = root.requiredArgs.size() == count ? root : null;
        for (AbstractCommand variant : root.usageVariants) {
            if (chosen == null && variant.requiredArgs.size() == count) chosen = variant;
        }
        if (chosen == null) {
            replies.accept(Message.raw("Wrong number of arguments for /" + root.getName() + ": " + root.getDescription()));
            return;
        }
        CommandContext context = new CommandContext(sender, replies);
        for (int i = 0; i < count; i++) {
            context.inputs.put(chosen.requiredArgs.get(i).getName(), words[i + 1]);
        }
        chosen.run(context);
    }
}
