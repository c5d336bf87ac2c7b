/* Stand-in for the game server's plugin API (stubs/), written from the calls of FenmenexStructures; not the game's code. */
package com.hypixel.hytale.server.core.asset;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import com.hypixel.hytale.assetstore.AssetPack;
import com.hypixel.hytale.server.core.plugin.PluginManifest;

/** The server's asset packs: the base pack and the packs registered by id. */
public class AssetModule {
    private static AssetModule instance;

    private final Map<String, AssetPack> packs = new HashMap<>();
    private final AssetPack baseAssetPack;

    /** Created by the server at start; from then on get() returns it. */
    public AssetModule(AssetPack baseAssetPack) {
        this.baseAssetPack = baseAssetPack;
        instance = this;
    }

    public static AssetModule get() {
        return instance;
    }

    public AssetPack getBaseAssetPack() {
        return baseAssetPack;
    }

    public AssetPack getAssetPack(String id) {
        return packs.get(id);
    }

    public void registerPack(String id, Path dir, PluginManifest manifest, AssetPack.PackSource source) {
        packs.put(id, new AssetPack(dir, dir));
    }
}
