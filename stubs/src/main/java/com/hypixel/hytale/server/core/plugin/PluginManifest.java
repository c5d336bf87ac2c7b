/* Stand-in for the game server's plugin API (stubs/), written from the calls of FenmenexStructures; not the game's code. */
package com.hypixel.hytale.server.core.plugin;

import java.io.Reader;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/** A plugin's manifest.json; the stand-in reads its Version and Main class. */
public class PluginManifest {
    @SerializedName("Version") private String version;
    @SerializedName("Main") private String main;

    public static PluginManifest read(Reader reader) {
        return new Gson().fromJson(reader, PluginManifest.class);
    }

    public String getVersion() { return version; }
    public String getMain() { return main; }
}
