/* Stand-in for the game server's plugin API (stubs/), written from the calls of FenmenexStructures; not the game's code. */
package com.hypixel.hytale.server.core.command.system.arguments.system;

import java.util.function.Function;

import com.hypixel.hytale.server.core.command.system.CommandContext;

/** An argument a command requires, read from the word typed for it. */
public class RequiredArg<T> {
    private final String name;
    private final Function<String, T> type;

    public RequiredArg(String name, Function<String, T> type) {
        this.name = name;
        this.type = type;
    }

    public String getName() { return name; }

    public T get(CommandContext context) {
        return type.apply(context.getInput(name));
    }
}
