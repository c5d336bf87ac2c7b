/* Stand-in for the game server's plugin API (stubs/), written from the calls of FenmenexStructures; not the game's code. */
package com.hypixel.hytale.server.core.command.system;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;

/** A command or one of its usage variants, with the arguments it requires. */
public abstract class AbstractCommand {
    private final String name;
    private final String description;
    final List<RequiredArg<?>> requiredArgs = new ArrayList<>();
    final List<AbstractCommand> usageVariants = new ArrayList<>();

    protected AbstractCommand(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() { return name; }
    public String getDescription() { return description; }

    public <T> RequiredArg<T> withRequiredArg(String name, String description, Function<String, T> type) {
        RequiredArg<T> arg = new RequiredArg<>(name, type);
        requiredArgs.add(arg);
        return arg;
    }

    public void addUsageVariant(AbstractCommand variant) {
        usageVariants.add(variant);
    }

    /** Runs the command once its arguments are filled in the context. */
    protected abstract void run(CommandContext context);
}
