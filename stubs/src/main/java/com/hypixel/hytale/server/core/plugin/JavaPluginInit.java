/* Stand-in for the game server's plugin API (stubs/), written from the calls of FenmenexStructures; not the game's code. */
package com.hypixel.hytale.server.core.plugin;

import java.nio.file.Path;

/** What the server hands a plugin's constructor: its manifest and the jar or folder it was loaded from. */
public class JavaPluginInit {
    private final PluginManifest manifest;
    private final Path file;

    public JavaPluginInit(PluginManifest manifest, Path file) {
        this.manifest = manifest;
        this.file = file;
    }

    public PluginManifest getManifest() { return manifest; }
    public Path getFile() { return file; }
}
