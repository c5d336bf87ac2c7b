/* Stand-in for the game server's plugin API (stubs/), written from the calls of FenmenexStructures; not the game's code. */
package com.hypixel.hytale.assetstore;

import java.nio.file.Path;

/** An asset pack: the folder (or zip root) its assets are read from, and where it was loaded from. */
public class AssetPack {
    public enum PackSource { MODS }

    private final Path root;
    private final Path packLocation;

    public AssetPack(Path root, Path packLocation) {
        this.root = root;
        this.packLocation = packLocation;
    }

    public Path getRoot() { return root; }
    public Path getPackLocation() { return packLocation; }
}
