/* Stand-in for the game server (stubs/), not the game's code: it loads the plugin, runs its setup and lets a person type its commands. */
package com.hypixel.hytale.server.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.hypixel.hytale.assetstore.AssetPack;
import com.hypixel.hytale.server.core.asset.AssetModule;
import com.hypixel.hytale.server.core.command.system.CommandRegistry;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.plugin.PluginManifest;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.WorldConfig;
import com.hypixel.hytale.server.core.universe.world.worldgen.IWorldGen;

/**
 * Usage: StandInServer [--assets FOLDER_OR_ZIP] [--mods DIR]... [--op]
 * Lines read from standard input that start with / are commands typed by one player, and every
 * message sent to that player is printed. End of input shuts the plugin down.
 */
public final class StandInServer {
    private final JavaPlugin plugin;
    private final PlayerRef player;

    public StandInServer(String... args) throws Exception {
        Options.parse(args);
        Path assets = Options.getOptionSet().valueOf(Options.ASSETS);
        AssetPack base = null;
        if (assets != null) {
            Path location = assets.toAbsolutePath();
            base = new AssetPack(Files.isDirectory(location)
                    ? location : FileSystems.newFileSystem(location).getPath("/"), location);
        }
        new AssetModule(base);
        new PermissionsModule();
        new CommandRegistry();
        new Universe();
        // The default world's provider builds a new generator each time it is asked, as a real
        // one would from the assets of the moment.
        World world = new World(new WorldConfig(() -> new IWorldGen() {}));
        Universe.get().addWorld("default", world);
        player = new PlayerRef(UUID.randomUUID(), world);
        if (Options.getOptionSet().has(Options.OP)) {
            PermissionsModule.get().addPermission(player.getUuid(), "*");
        }
        plugin = loadPlugin();
    }

    /** Reads manifest.json from the class path and creates the plugin's Main class with it. */
    private static JavaPlugin loadPlugin() throws Exception {
        PluginManifest manifest;
        try (InputStream in = StandInServer.class.getClassLoader().getResourceAsStream("manifest.json")) {
            if (in == null) throw new IOException("no manifest.json on the class path");
            manifest = PluginManifest.read(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        Class<?> main = Class.forName(manifest.getMain());
        Path file = Paths.get(main.getProtectionDomain().getCodeSource().getLocation().toURI());
        return (JavaPlugin) main.getConstructor(JavaPluginInit.class).newInstance(new JavaPluginInit(manifest, file));
    }

    public void start() {
        plugin.start();
    }

    public void stop() {
        plugin.stop();
    }

    /** Runs a line typed by the player, such as "/structures 50", and returns the replies. */
    public List<String> type(String line) {
        List<String> replies = new ArrayList<>();
        if (line.startsWith("/") && line.length() > 1) {
            CommandRegistry.get().dispatch(player, line.substring(1), message -> replies.add(message.getText()));
        }
        return replies;
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(args);
        server.start();
        System.out.println("Stand-in server started. Type a command such as /structures, end input to stop.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            for (String reply : server.type(line.trim())) {
                System.out.println(reply);
            }
        }
        server.stop();
    }
}
