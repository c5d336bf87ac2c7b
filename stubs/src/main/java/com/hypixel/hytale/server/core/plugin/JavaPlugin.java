/* Stand-in for the game server's plugin API (stubs/), written from the calls of FenmenexStructures; not the game's code. */
package com.hypixel.hytale.server.core.plugin;

import java.nio.file.Path;

import com.google.common.flogger.FluentLogger;
import com.hypixel.hytale.server.core.command.system.CommandRegistry;

/** Base class of a plugin; the server calls start() after loading it and stop() when it shuts down. */
public abstract class JavaPlugin {
    private static final FluentLogger LOGGER = FluentLogger.forEnclosingClass();

    private final JavaPluginInit init;

    protected JavaPlugin(JavaPluginInit init) {
        this.init = init;
    }

    protected void setup() {}

    protected void shutdown() {}

    public final void start() {
        setup();
    }

    public final void stop() {
        shutdown();
    }

    public PluginManifest getManifest() { return init.getManifest(); }
    public Path getFile() { return init.getFile(); }
    public FluentLogger getLogger() { return LOGGER; }
    public CommandRegistry getCommandRegistry() { return CommandRegistry.get(); }
}
