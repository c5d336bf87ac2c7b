/*
 * Copies the world generator's prefab pattern JSON files into an override asset pack with boosted
 * structure settings, and deletes those copies again to restore the base behaviour. On setup the
 * plugin picks the pack folder, writes the folder's manifest and registers it as a pack, loads or
 * creates its JSON config, and then writes or removes overrides according to the enabled flag.
 * Generation first finds a source of the base assets: a configured path, the server's base pack,
 * or an Assets.zip beside the server. It then reads each listed pattern, widens its density band,
 * loosens its noise, height, exclusion and mask settings, and writes the result under the same
 * relative path in the pack. The nested command classes share the plugin's setting fields: they
 * change them, save the config, regenerate the files and re-apply the default world's generator.
 */
package de.fenmenex.structures;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.assetstore.AssetPack;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.Options;
import com.hypixel.hytale.server.core.asset.AssetModule;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.WorldConfig;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.universe.world.worldgen.IWorldGen;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * FenmenexStructures - Config-driven structure boosting with on/off support.
 *
 * Controls structure density by overriding prefab pattern files.
 *
 * Toggle between boosted structures (config enabled: true)
 * and vanilla behavior (config enabled: false).
 *
 * How it works:
 * 1. Reads the original PrefabPatterns from Hytale's assets
 * 2. Boosts parameters: Density, NoiseMask Threshold, HeightThreshold, ExclusionRadius, Mask
 * 3. Writes modified JSON to the plugin's override pack folder
 *
 * Ingame toggle:
 * /structures on - Enable boosted structures
 * /structures off - Restore vanilla structure spawning
 * /structures status - Show current mode
 *
 * Note: Changes require a server restart to take effect.
 */
public class FenmenexStructures extends JavaPlugin {

    /**
     * Id under which the override folder is registered as an asset pack; ensurePackFolder checks
     * for it before registering.
     */
    private static final String PACK_ID = "de.fenmenex:FenmenexStructures";
    /**
     * Name of the override folder itself and the Name written into its manifest.json.
     */
    private static final String PACK_FOLDER_NAME = "FenmenexStructures";
    private static final String ZONES_DIR = "Server/World/Default/Zones";
    /**
     * ZONES_DIR with a trailing slash, so a pattern's relative path can be appended directly, e.g.
     * Server/World/Default/Zones/Oceans/PrefabPatterns/Monuments_Shipwrecks.json, both in the
     * assets and in the pack.
     */
    private static final String ZONES_BASE = ZONES_DIR + "/";
    /**
     * Relative path, so it resolves against the server's working directory, not against the pack
     * folder.
     */
    private static final String CONFIG_PATH = "plugins/FenmenexStructures/config.json";
    /**
     * Default value of assetsPath; openAssetsRoot skips a configured path equal to this and tries
     * it only after the server's base asset pack.
     */
    private static final String DEFAULT_ASSETS = "../Assets.zip";
    /**
     * Shared by the config and the pattern output; pretty printing keeps the files readable, and
     * with HTML escaping off, characters such as <, >, = and apostrophes in the config help texts
     * stay literal instead of becoming Unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Prefab pattern files from all zones and tiers, each paired with a {@code category} tag.
     * The category lets {@link #percentFor(String)} apply a different amount per structure type
     * (currently only "incidentals" = small ruins get their own percentage via smallRuinsPercent).
     */
    private static final String[][] PATTERNS = {
            // Globals
            { "PrefabPatterns_Shared/Monuments_Encounter.json", "encounters" },
            { "PrefabPatterns_Shared/Monuments_Factions.json", "factions" },
            { "PrefabPatterns_Shared/Monuments_Factions_Ferans.json", "factions" },
            { "PrefabPatterns_Shared/Monuments_Factions_Outlanders.json", "factions" },
            { "PrefabPatterns_Shared/Monuments_Factions_Outlanders_Tier3.json", "factions" },
            { "PrefabPatterns_Shared/Monuments_Incidental.json", "incidentals" },
            { "PrefabPatterns_Shared/Monuments_Temple_Entrances.json", "temples" },

            // Zone 1
            { "Zone1_Tier1/PrefabPatterns/Monuments_Dungeon_Challenge.json", "dungeons" },
            { "Zone1_Tier1/PrefabPatterns/Monuments_Kweebec.json", "villages" },
            { "Zone1_Tier2/PrefabPatterns/Monuments_Dungeon_Challenge.json", "dungeons" },
            { "Zone1_Tier2/PrefabPatterns/Monuments_Encounter.json", "encounters" },
            { "Zone1_Tier2/PrefabPatterns/Monuments_Incidental.json", "incidentals" },
            { "Zone1_Tier2/PrefabPatterns/Monuments_Kweebec.json", "villages" },
            { "Zone1_Tier2/PrefabPatterns/Monuments_Trork.json", "villages" },
            { "Zone1_Tier3/PrefabPatterns/Monuments_Dungeon_Challenge.json", "dungeons" },
            { "Zone1_Tier3/PrefabPatterns/Monuments_Encounter.json", "encounters" },
            { "Zone1_Tier3/PrefabPatterns/Monuments_Incidental.json", "incidentals" },
            { "Zone1_Tier3/PrefabPatterns/Monuments_Kweebec.json", "villages" },
            { "Zone1_Tier3/PrefabPatterns/Monuments_Kweebec_Swamp.json", "villages" },

            // Zone 2
            { "Zone2_Tier1/PrefabPatterns/Monuments_Dungeon_Challenge.json", "dungeons" },
            { "Zone2_Tier1/PrefabPatterns/Monuments_Incidental.json", "incidentals" },
            { "Zone2_Tier1/PrefabPatterns/Monuments_Scarak_Hives_Base.json", "special" },
            { "Zone2_Tier2/PrefabPatterns/Monuments_Dungeon_Challenge.json", "dungeons" },
            { "Zone2_Tier2/PrefabPatterns/Monuments_Incidental.json", "incidentals" },
            { "Zone2_Tier2/PrefabPatterns/Monuments_Feran_Camps.json", "villages" },
            { "Zone2_Tier2/PrefabPatterns/Monuments_Scarak_Hives_Base.json", "special" },
            { "Zone2_Tier2/PrefabPatterns/Hidden_Oasis_Incidental.json", "incidentals" },
            { "Zone2_Tier3/PrefabPatterns/Monuments_Dungeon_Challenge.json", "dungeons" },
            { "Zone2_Tier3/PrefabPatterns/Monuments_Incidental.json", "incidentals" },
            { "Zone2_Tier3/PrefabPatterns/Monuments_Feran_Camps.json", "villages" },
            { "Zone2_Tier3/PrefabPatterns/Hidden_Oasis_Incidental.json", "incidentals" },

            // Zone 3
            { "Zone3_Tier1/PrefabPatterns/Monuments_Dungeon_Challenge.json", "dungeons" },
            { "Zone3_Tier1/PrefabPatterns/Monuments_Encounter.json", "encounters" },
            { "Zone3_Tier1/PrefabPatterns/Monuments_Encounter_FitHM.json", "encounters" },
            { "Zone3_Tier1/PrefabPatterns/Monuments_Encounter_Quarry.json", "encounters" },
            { "Zone3_Tier1/PrefabPatterns/Monuments_Incidental.json", "incidentals" },
            { "Zone3_Tier1/PrefabPatterns/Monuments_Kweebec.json", "villages" },
            { "Zone3_Tier1/PrefabPatterns/Monuments_Outlander.json", "villages" },
            { "Zone3_Tier1/PrefabPatterns/Monuments_Hedera.json", "villages" },
            { "Zone3_Tier1/PrefabPatterns/Yeti_Camp.json", "villages" },
            { "Zone3_Tier2/PrefabPatterns/Monuments_Dungeon_Challenge.json", "dungeons" },
            { "Zone3_Tier2/PrefabPatterns/Monuments_Encounter.json", "encounters" },
            { "Zone3_Tier2/PrefabPatterns/Monuments_Encounter_FitHM.json", "encounters" },
            { "Zone3_Tier2/PrefabPatterns/Monuments_Encounter_Quarry.json", "encounters" },
            { "Zone3_Tier2/PrefabPatterns/Monuments_Incidental.json", "incidentals" },
            { "Zone3_Tier2/PrefabPatterns/Monuments_Outlander.json", "villages" },
            { "Zone3_Tier2/PrefabPatterns/Monuments_Outlander_Lake.json", "villages" },
            { "Zone3_Tier2/PrefabPatterns/Monuments_Hedera.json", "villages" },
            { "Zone3_Tier2/PrefabPatterns/Yeti_Camp.json", "villages" },
            { "Zone3_Tier3/PrefabPatterns/Monuments_Dungeon_Challenge.json", "dungeons" },
            { "Zone3_Tier3/PrefabPatterns/Monuments_Encounter.json", "encounters" },
            { "Zone3_Tier3/PrefabPatterns/Monuments_Incidental.json", "incidentals" },
            { "Zone3_Tier3/PrefabPatterns/Monuments_Outlander.json", "villages" },
            { "Zone3_Tier3/PrefabPatterns/Monuments_Outlander_Mountain.json", "villages" },
            { "Zone3_Tier3/PrefabPatterns/Monuments_Outlander_Mountain_Top.json", "villages" },
            { "Zone3_Tier3/PrefabPatterns/Monuments_Outlander_Temple.json", "villages" },
            { "Zone3_Tier3/PrefabPatterns/Outlander_Village_Houses.json", "villages" },
            { "Zone3_Tier3/PrefabPatterns/Monuments_Hedera.json", "villages" },
            { "Zone3_Tier3/PrefabPatterns/Yeti_Camp.json", "villages" },
            { "Zone3_Shallow_Ocean_Tier3/PrefabPatterns/Monuments_Encounter.json", "encounters" },

            // Zone 4
            { "Zone4_Tier4/PrefabPatterns/Monuments_Dungeon_Challenge.json", "dungeons" },
            { "Zone4_Tier4/PrefabPatterns/Monuments_Encounter.json", "encounters" },
            { "Zone4_Tier4/PrefabPatterns/Monuments_Incidental.json", "incidentals" },
            { "Zone4_Tier4/PrefabPatterns/Monuments_Cities.json", "cities" },
            { "Zone4_Tier4/PrefabPatterns/Monuments_Cities_Town.json", "cities" },
            { "Zone4_Tier5/PrefabPatterns/Monuments_Dungeon_Challenge.json", "dungeons" },
            { "Zone4_Tier5/PrefabPatterns/Monuments_Encounter.json", "encounters" },
            { "Zone4_Tier5/PrefabPatterns/Monuments_Incidental.json", "incidentals" },
            { "Zone4_Tier5/PrefabPatterns/Monuments_Incidental_Wastes_Ash.json", "incidentals" },
            { "Zone4_Tier5/PrefabPatterns/Monuments_Incidental_Wastes_Ash_Plateau.json", "incidentals" },
            { "Zone4_Tier5/PrefabPatterns/Monuments_Cities.json", "cities" },
            { "Zone4_Tier5/PrefabPatterns/Monuments_Cities_Rocks.json", "cities" },
            { "Zone4_Tier5/PrefabPatterns/Monuments_Cities_Town.json", "cities" },
            { "Zone4_Tier5/PrefabPatterns/Monuments_Dragon_Lair.json", "special" },
            { "Zone4_Tier5/PrefabPatterns/Monuments_Jungle_Incidental.json", "incidentals" },
            { "Zone4_Tier5/PrefabPatterns/Monuments_Slothian_Water.json", "special" },

            // Ocean Shipwrecks
            { "Oceans/PrefabPatterns/Monuments_Shipwrecks.json", "shipwrecks" }
    };

    /** Pattern files that are no longer overridden. generatePatterns() deletes their overrides
     *  in the pack folder on every (re)load so the vanilla pattern applies again. */
    private static final String[] REMOVED_PATTERNS = {
            "Zone3_Tier3/PrefabPatterns/Outlander_Village_Spikes.json"
    };

    /**
     * These hold built-in defaults until loadConfig overwrites them with the keys present in the
     * config; the command classes assign enabled and densityPercent directly, and both percentages
     * stay within 1 to 100 through clampPercent or parsePercent.
     */
    private String assetsPath = DEFAULT_ASSETS;
    private boolean enabled = true;
    private int densityPercent = 100;
    private int smallRuinsPercent = 100;

    /**
     * Provisional value based on the working directory; setup replaces it with resolvePackDir's
     * result before anything is written.
     */
    private Path packDir = Paths.get("mods", PACK_FOLDER_NAME).toAbsolutePath();
    /**
     * Description of where the assets came from, or of every failed attempt; shown in the setup
     * log, the status output and the command replies.
     */
    private String lastAssetsSource = "not resolved yet";
    /**
     * openAssetsRoot and openPath add one entry per failed source during a single generation run;
     * the list is cleared at the start of each run.
     */
    private final List<String> triedSources = new ArrayList<>();

    public FenmenexStructures(@Nonnull JavaPluginInit init) {
        super(init);
    }

    /**
     * The order matters: packDir must be resolved before ensurePackFolder writes the manifest
     * there, and loadConfig must run before generatePatterns because the enabled flag and the
     * percentages decide what gets written.
     */
    @Override
    protected void setup() {
        packDir = resolvePackDir();
        ensurePackFolder();
        loadConfig();
        int written = generatePatterns();
        getCommandRegistry().registerCommand(new StructuresRootCommand(this));

        String status = enabled ? "ON (boosted, " + densityPercent + "%)" : "OFF (vanilla)";
        getLogger().atInfo().log("[FenmenexStructures] v" + pluginVersion() + " " + status
                + " | assets: " + lastAssetsSource + " | overrides: " + packDir
                + " | patterns written: " + written);
        // Checked only when enabled, because with enabled false, written counts deleted overrides
        // and zero is normal there.
        if (enabled && written == 0) {
            getLogger().atWarning().log("[FenmenexStructures] no pattern files written - Hytale assets not found."
                    + " Set \"assetsPath\" in " + CONFIG_PATH + " to the Assets.zip of this installation.");
        }
    }

    /**
     * Any failure while reading the manifest version yields "?", so the log, the pack manifest and
     * the status messages are never interrupted by it.
     */
    String pluginVersion() {
        try { return String.valueOf(getManifest().getVersion()); } catch (Exception ignored) { return "?"; }
    }

    /**
     * Resolves the folder the pattern overrides are written to: a FenmenexStructures folder next to
     * the plugin JAR, else in the first existing mods directory, else ./mods/FenmenexStructures.
     */
    private Path resolvePackDir() {
        // First choice: the folder that holds this plugin's JAR.
        try {
            // Only an existing parent directory is accepted, so the pack folder becomes a sibling
            // of the JAR; mods/plugin.jar gives mods/FenmenexStructures.
            Path jar = getFile();
            if (jar != null) {
                Path jarDir = jar.toAbsolutePath().getParent();
                if (jarDir != null && Files.isDirectory(jarDir)) {
                    return jarDir.resolve(PACK_FOLDER_NAME).normalize();
                }
            }
        } catch (Throwable t) {
            // Throwable is caught so that any failure here only drops to the next choice instead
            // of aborting setup.
            getLogger().atWarning().log("[FenmenexStructures] plugin jar location unavailable: " + t);
        }

        // Fallback: the first existing mods directory configured for the server.
        try {
            // Takes the first configured mods directory that exists; null or missing entries are
            // skipped.
            for (Path modsDir : Options.getOptionSet().valuesOf(Options.MODS_DIRECTORIES)) {
                if (modsDir != null && Files.isDirectory(modsDir)) {
                    return modsDir.toAbsolutePath().resolve(PACK_FOLDER_NAME).normalize();
                }
            }
        } catch (Throwable ignored) {
            // Fall through to the cwd-based default below.
        }

        return Paths.get("mods", PACK_FOLDER_NAME).toAbsolutePath().normalize();
    }

    /**
     * Creates the folder and its parents, rewrites manifest.json on every call so its Version
     * follows pluginVersion, and registers the folder as a MODS pack only while no pack with
     * PACK_ID is known.
     */
    private void ensurePackFolder() {
        try {
            Files.createDirectories(packDir);
            String manifest = "{\"Group\":\"de.fenmenex\",\"Name\":\"" + PACK_FOLDER_NAME
                    + "\",\"Version\":\"" + pluginVersion() + "\",\"ServerVersion\":\"*\"}";
            Files.writeString(packDir.resolve("manifest.json"), manifest);
            // Registration uses the plugin's own manifest, while the manifest.json written above
            // describes the folder on disk.
            if (AssetModule.get().getAssetPack(PACK_ID) == null) {
                AssetModule.get().registerPack(PACK_ID, packDir, getManifest(), AssetPack.PackSource.MODS);
            }
        } catch (Exception e) {
            // A failure is only logged and setup continues; later writes into packDir then fail
            // one file at a time and are logged by writePatterns.
            getLogger().atWarning().log("[FenmenexStructures] could not prepare override folder " + packDir + ": " + e);
        }
    }

    /**
     * Nothing to release here: zip file systems are already closed inside generatePatterns, and
     * the pack registration is left in place.
     */
    @Override
    protected void shutdown() {}

    // --- Config ---

    void loadConfig() {
        // When the file does not exist, the current in-memory values are written as the new
        // config; on the first start these are the field defaults, and on /structures reload they
        // are whatever the commands last set.
        File configFile = new File(CONFIG_PATH);
        if (!configFile.exists()) {
            writeDefaultConfig(configFile);
            return;
        }
        // Only keys present in the file replace the in-memory values; absent keys keep their
        // current value, and both percentages are clamped, so 0 becomes 1 and 250 becomes 100.
        try (FileReader reader = new FileReader(configFile)) {
            JsonObject config = JsonParser.parseReader(reader).getAsJsonObject();
            if (config.has("assetsPath")) assetsPath = config.get("assetsPath").getAsString();
            if (config.has("enabled")) enabled = config.get("enabled").getAsBoolean();
            if (config.has("densityPercent")) densityPercent = clampPercent(config.get("densityPercent").getAsInt());
            if (config.has("smallRuinsPercent")) smallRuinsPercent = clampPercent(config.get("smallRuinsPercent").getAsInt());
            // Rewrite config to add the self-documenting "_" fields, unless it's already up to date.
            boolean hasDocs = config.has("_densityPercent") && config.has("_smallRuinsPercent");
            // Neither check looks at enabled or assetsPath, so a file that lacks only those keys
            // is not rewritten.
            boolean hasAllValues = config.has("smallRuinsPercent") && config.has("densityPercent");
            if (hasDocs && hasAllValues) return;
        } catch (Exception e) {
            // A read or parse error keeps the current values and returns without rewriting, so a
            // malformed file stays as it is on disk.
            getLogger().atWarning().log("[FenmenexStructures] could not read " + configFile.getAbsolutePath() + ": " + e);
            return;
        }
        // Config missing a value or its "_" doc field: rewrite it complete.
        writeConfig(configFile);
    }

    /**
     * Identical to writeConfig; the "defaults" are simply the current field values.
     */
    private void writeDefaultConfig(File file) {
        writeConfig(file);
    }

    /**
     * Called by the command handlers after they change a setting; writes to the same relative
     * CONFIG_PATH that loadConfig reads.
     */
    void saveConfig() {
        writeConfig(new File(CONFIG_PATH));
    }

    /** Writes the current settings as config JSON to {@code file}. */
    private void writeConfig(File file) {
        try {
            // Taking the absolute form first means a bare file name still yields a parent
            // directory to create.
            File parent = file.getAbsoluteFile().getParentFile();
            // Creates the plugins/FenmenexStructures folder on the first write.
            if (parent != null) parent.mkdirs();
            // Truncates and rewrites the whole file; any exception is caught below and only
            // logged, so callers never learn that a save failed.
            try (PrintWriter writer = new PrintWriter(new FileWriter(file))) {
                writer.print(buildConfigJson());
            }
        } catch (Exception e) {
            getLogger().atWarning().log("[FenmenexStructures] could not write " + file.getAbsolutePath() + ": " + e);
        }
    }

    /**
     * Each setting is preceded by a "_" help text; JsonObject keeps insertion order, so each help
     * line is written directly above its value.
     */
    private String buildConfigJson() {
        JsonObject config = new JsonObject();
        config.addProperty("_info", "enabled: true=boosted structures, false=vanilla. Toggle ingame: /structures on|off (server restart required)");
        config.addProperty("_assetsPath", "Optional. Normally the plugin finds Hytale's assets through the server itself; only set this if the log/chat reports 'assets not found'. Absolute or relative path to Assets.zip (or an unpacked assets folder).");
        config.addProperty("assetsPath", assetsPath);
        config.addProperty("enabled", enabled);
        config.addProperty("_densityPercent", "How many structures, in percent of the maximum (1-100). 100 = maximum, 50 = half as many. Ingame: /structures <1-100> (server restart required). Only already generated areas keep what they have; new areas use the new value.");
        config.addProperty("densityPercent", densityPercent);
        config.addProperty("_smallRuinsPercent", "Amount of the small ruins (the many little monuments scattered everywhere), in percent (1-100), on top of densityPercent. 100 = as many as all other structures, 20 = only a fifth of them. Villages, dungeons, camps, temples, cities and shipwrecks are not affected. Default 100. Apply with /structures reload, then restart the server. Only new areas are affected.");
        config.addProperty("smallRuinsPercent", smallRuinsPercent);
        return GSON.toJson(config);
    }

    // --- Asset source + pattern generation ---

    /**
     * (Re)generates all overridden pattern files for the current {@code enabled} flag.
     * enabled=true → write boosted patterns; enabled=false → delete them (vanilla again).
     * Returns the number of pattern files written, or deleted when disabled.
     */
    int generatePatterns() {
        // Runs in both modes, so overrides of patterns that were dropped from the list are removed
        // even while boosting is on.
        deleteRemovedOverrides();
        // Disabled mode needs no assets: it only deletes files and returns how many were removed.
        if (!enabled) {
            return deleteOverrides();
        }
        // Cleared so that a NOT FOUND message lists only the attempts of this run.
        triedSources.clear();
        // try-with-resources accepts a null resource, and it closes an opened zip file system only
        // after writePatterns has read every file from it.
        try (AssetsRoot assets = openAssetsRoot()) {
            if (assets == null) {
                lastAssetsSource = "NOT FOUND (tried: " + String.join("; ", triedSources) + ")";
                return 0;
            }
            lastAssetsSource = assets.description;
            // Earlier overrides are overwritten file by file; a listed file that is missing from
            // these assets keeps any older override it already has.
            return writePatterns(assets.root);
        }
    }

    /** A resolved assets root - either an on-disk folder or the contents of an archive. */
    private static final class AssetsRoot implements AutoCloseable {
        /**
         * Directory that contains Server/World/Default/Zones; only usable while this AssetsRoot is
         * open.
         */
        final Path root;
        /**
         * Zip file system opened by openPath, or null for folders and for the server's base pack,
         * so close never shuts a file system this class did not open.
         */
        final FileSystem fsToClose;
        /**
         * Label of the source, which generatePatterns copies into lastAssetsSource.
         */
        final String description;

        AssetsRoot(Path root, FileSystem fsToClose, String description) {
            this.root = root;
            this.fsToClose = fsToClose;
            this.description = description;
        }

        @Override
        public void close() {
            if (fsToClose != null) {
                try { fsToClose.close(); } catch (IOException ignored) {}
            }
        }
    }

    /**
     * Resolves Hytale's assets, in order:
     *   1. the path configured in assetsPath (if set to something other than the default),
     *   2. the base asset pack of the running server ({@code AssetModule.getBaseAssetPack()}),
     *   3. ../Assets.zip and Assets.zip next to the server directory.
     */
    private AssetsRoot openAssetsRoot() {
        // A blank value, or one equal to the default, is skipped here; the default path is tried
        // later in a step of its own.
        if (assetsPath != null && !assetsPath.isBlank() && !DEFAULT_ASSETS.equals(assetsPath)) {
            // If the configured path fails, openPath records why, and resolution goes on with the
            // server's pack instead of stopping.
            AssetsRoot configured = openPath(Paths.get(assetsPath), "config assetsPath");
            if (configured != null) return configured;
        }
        try {
            AssetPack base = AssetModule.get().getBaseAssetPack();
            // The base pack counts only if its root contains the Zones directory; its file system
            // belongs to the server, so no file system is passed for closing.
            if (base != null && base.getRoot() != null
                    && Files.isDirectory(base.getRoot().resolve(ZONES_DIR))) {
                Path loc = base.getPackLocation();
                // Prefers the pack's location on disk for the description and falls back to its
                // root path.
                String desc = loc != null ? loc.toAbsolutePath().toString() : base.getRoot().toString();
                return new AssetsRoot(base.getRoot(), null, "server base asset pack (" + desc + ")");
            }
            triedSources.add("server base asset pack (not available)");
        } catch (Throwable t) {
            triedSources.add("server base asset pack (" + t.getClass().getSimpleName() + ")");
        }
        // Resolved against the working directory: a server started in /srv/server looks for
        // /srv/Assets.zip.
        AssetsRoot cwd = openPath(Paths.get(DEFAULT_ASSETS), DEFAULT_ASSETS);
        if (cwd != null) return cwd;
        try {
            // Finds the directory that holds the code of AssetModule and looks for Assets.zip next
            // to that directory; /srv/server/x.jar gives /srv/server and then /srv/Assets.zip.
            Path loc = Paths.get(AssetModule.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                    .toAbsolutePath().getParent();
            if (loc != null) {
                AssetsRoot sibling = openPath(loc.resolveSibling("Assets.zip"), "Assets.zip next to server folder");
                if (sibling != null) return sibling;
            }
        } catch (Throwable t) {
            // The code source or its URI may be unavailable; the failure is recorded and the
            // search ends with no result.
            triedSources.add("server jar location (" + t.getClass().getSimpleName() + ")");
        }
        // Reached only after every source has failed, with each failure already added to
        // triedSources.
        return null;
    }

    /**
     * Accepts either an unpacked assets folder or an archive file; in both cases the Zones
     * directory must exist under the chosen root, otherwise the attempt is recorded in
     * triedSources and null is returned.
     */
    private AssetsRoot openPath(Path path, String source) {
        Path abs = path.toAbsolutePath().normalize();
        try {
            if (Files.isDirectory(abs)) {
                if (Files.isDirectory(abs.resolve(ZONES_DIR))) {
                    return new AssetsRoot(abs, null, source + " [folder " + abs + "]");
                }
                triedSources.add(source + " = " + abs + " (folder without " + ZONES_DIR + ")");
                return null;
            }
            if (Files.isRegularFile(abs)) {
                // Opens the file as a file system of its own, which the JDK's zip provider
                // supports for zip archives; its root "/" is the archive's top level.
                FileSystem fs = FileSystems.newFileSystem(abs);
                Path root = fs.getPath("/");
                if (Files.isDirectory(root.resolve(ZONES_DIR))) {
                    return new AssetsRoot(root, fs, source + " [zip " + abs + "]");
                }
                // Closed at once when the archive is unusable, so only a returned AssetsRoot keeps
                // an archive open.
                fs.close();
                triedSources.add(source + " = " + abs + " (zip without " + ZONES_DIR + ")");
                return null;
            }
            triedSources.add(source + " = " + abs + " (not found)");
        } catch (Exception e) {
            // Any failure, such as a file that is not a valid archive, is recorded with its
            // exception type and message instead of being thrown.
            triedSources.add(source + " = " + abs + " (" + e.getClass().getSimpleName() + ": " + e.getMessage() + ")");
        }
        return null;
    }

    /**
     * Handles each listed pattern on its own: a missing source is counted and skipped, and a read,
     * parse or write error is logged and skipped, so one bad file never stops the rest. The return
     * value counts only the files actually written.
     */
    private int writePatterns(Path assetsRoot) {
        int written = 0;
        int missing = 0;
        for (String[] pattern : PATTERNS) {
            String relPath = pattern[0];
            Path source = assetsRoot.resolve(ZONES_BASE + relPath);
            if (!Files.isRegularFile(source)) {
                // File not present in these assets - skip it.
                missing++;
                continue;
            }
            try {
                String content = new String(Files.readAllBytes(source), StandardCharsets.UTF_8);
                // Strips a leading byte order mark so the text handed to the parser begins with
                // the JSON itself.
                if (content.startsWith("\uFEFF")) content = content.substring(1);
                // A top-level value that is not an object throws here and ends up in the catch
                // below.
                JsonObject json = JsonParser.parseString(content).getAsJsonObject();
                // The category in the second column picks the percentage; "incidentals" gets the
                // reduced small-ruins amount, and every other category gets the main density.
                applyBoost(json, percentFor(pattern[1]));
                // The override keeps the exact relative path of its source, which is what lets the
                // pack replace that one asset.
                Path target = packDir.resolve(ZONES_BASE + relPath);
                // Creates the zone and tier folders the first time they are needed.
                Files.createDirectories(target.getParent());
                Files.writeString(target, GSON.toJson(json), StandardCharsets.UTF_8);
                written++;
            } catch (Exception e) {
                getLogger().atWarning().log("[FenmenexStructures] could not process " + relPath + ": " + e);
            }
        }
        // Missing files are reported as one summary line instead of a warning per file.
        if (missing > 0) {
            getLogger().atInfo().log("[FenmenexStructures] " + missing + " of " + PATTERNS.length
                    + " pattern files are not present in these assets (skipped)");
        }
        return written;
    }

    /**
     * Deletes override files for the patterns in {@link #REMOVED_PATTERNS},
     * so they stop overriding the vanilla pattern.
     */
    private void deleteRemovedOverrides() {
        // Failed deletions are silent; only successful removals are logged.
        for (String relPath : REMOVED_PATTERNS) {
            File file = packDir.resolve(ZONES_BASE + relPath).toFile();
            if (file.exists() && file.delete()) {
                getLogger().atInfo().log("[FenmenexStructures] removed old override " + relPath + " (vanilla again)");
            }
        }
    }

    /**
     * The density percentage to apply for a pattern category. "incidentals" are the small ruins
     * (Monuments_Incidental, Hidden_Oasis_Incidental, etc.); they get smallRuinsPercent of the
     * main density, so that /structures <1-100> scales both together. All other categories
     * just use the main one.
     */
    int percentFor(String category) {
        // Small ruins scale with the main density: densityPercent 50 and smallRuinsPercent 20 give
        // round(50*20/100) = 10; 3 and 20 give 0.6, which rounds to 1; anything that rounds to 0
        // is raised to 1 by clampPercent.
        if ("incidentals".equals(category)) {
            return clampPercent((int) Math.round(densityPercent * smallRuinsPercent / 100.0));
        }
        return densityPercent;
    }

    /** Deletes all override files previously written by this plugin and cleans empty dirs. */
    private int deleteOverrides() {
        // Counts only files that existed and were actually deleted, so the result is 0 when
        // nothing was there.
        int deleted = 0;
        for (String[] pattern : PATTERNS) {
            File file = packDir.resolve(ZONES_BASE + pattern[0]).toFile();
            if (file.exists() && file.delete()) deleted++;
        }
        // Cleanup starts at the Zones folder, so manifest.json and the Server/World/Default
        // folders above it are kept even when they end up empty.
        cleanEmptyDirs(packDir.resolve(ZONES_DIR).toFile());
        return deleted;
    }

    /** Recursively removes directories that are empty (never files). */
    private void cleanEmptyDirs(File dir) {
        // Null or non-directory input, or an unreadable listing, ends the call without deleting
        // anything.
        if (dir == null || !dir.isDirectory()) return;
        File[] children = dir.listFiles();
        if (children == null) return;
        // Children are handled first, so a folder that held only empty folders becomes empty and
        // is then removed as well.
        for (File child : children) {
            if (child.isDirectory()) cleanEmptyDirs(child);
        }
        // Listed again because the recursion may have removed children; files are never deleted,
        // only this directory once it is empty.
        File[] remaining = dir.listFiles();
        if (remaining != null && remaining.length == 0) dir.delete();
    }

    /**
     * Forces a value into 1 to 100: 0 or a negative number becomes 1, and 250 becomes 100.
     */
    static int clampPercent(int p) {
        return Math.max(1, Math.min(100, p));
    }

    // --- JSON parameter boosts ---

    /**
     * Boosts a pattern:
     *
     * GridGenerator Density → band of {@code percent}% width (see {@link #densityBand})
     * NoiseMask Threshold   → [0, 1]
     * HeightThreshold       → Positions [0,1,318,319], Values [0,1,1,0]
     * ExclusionRadius       → 0
     * Mask Default          → [*] (only if the Mask has no File)
     */
    private void applyBoost(JsonObject json, int percent) {
        // Each change below only replaces a key the pattern already has, so patterns without a
        // setting do not gain one. getAsJsonObject casts, so a present key whose value is not an
        // object throws, and writePatterns logs and skips that file.
        JsonObject gridGenerator = json.getAsJsonObject("GridGenerator");
        if (gridGenerator != null && gridGenerator.has("Density")) {
            // The old Density value is read only to place the centre of the new band.
            gridGenerator.add("Density", densityBand(gridGenerator.get("Density"), percent));
        }

        JsonObject noiseMask = json.getAsJsonObject("NoiseMask");
        if (noiseMask != null && noiseMask.has("Threshold")) {
            // The same two-element range replaces the threshold, whatever form it had before.
            JsonArray thresholds = new JsonArray();
            thresholds.add(0.0);
            thresholds.add(1.0);
            noiseMask.add("Threshold", thresholds);
        }

        // Height open over the full range: 0 at the bottom and top edge, 1 in between.
        if (json.has("HeightThreshold")) {
            // The whole HeightThreshold object is replaced, and any other keys it held are
            // dropped.
            JsonObject heightThreshold = new JsonObject();
            JsonArray positions = new JsonArray();
            positions.add(0);
            positions.add(1);
            positions.add(318);
            positions.add(319);
            JsonArray values = new JsonArray();
            values.add(0);
            values.add(1);
            values.add(1);
            values.add(0);
            heightThreshold.add("Positions", positions);
            heightThreshold.add("Values", values);
            json.add("HeightThreshold", heightThreshold);
        }

        if (json.has("ExclusionRadius")) {
            json.addProperty("ExclusionRadius", 0);
        }

        // A mask that names a File is left untouched; only an inline Default list is replaced, by
        // a single "*" entry.
        JsonObject mask = json.getAsJsonObject("Mask");
        if (mask != null && mask.has("Default") && !mask.has("File")) {
            JsonArray defaultMask = new JsonArray();
            defaultMask.add("*");
            mask.add("Default", defaultMask);
        }
    }

    /**
     * Computes a Density band of {@code percent}% width (100% = full range 0-1), centred on the
     * original density. A band that runs past 0 or 1 wraps around and is split into two bands.
     */
    static JsonArray densityBand(JsonElement existing, int percent) {
        // Clamped first, so p lies between 0.01 and 1.0; a percent of 40 gives p = 0.4 and a half
        // width of 0.2.
        double p = clampPercent(percent) / 100.0;
        JsonArray result = new JsonArray();
        // At 100 percent the band covers the whole range, so the old value plays no part.
        if (p >= 1.0) {
            result.add(0.0);
            result.add(1.0);
            return result;
        }
        double halfWidth = p / 2.0;
        // Kept when the old value has an unrecognised shape or cannot be read as numbers, because
        // each assignment below happens only after its reads succeed.
        double center = 0.5;
        try {
            // A single number is halved: 0.4 gives a centre of 0.2.
            if (existing.isJsonPrimitive()) {
                center = existing.getAsDouble() / 2.0;
            } else if (existing.isJsonArray()) {
                JsonArray arr = existing.getAsJsonArray();
                // A list of bands uses the midpoint of its first band only; [[0.2, 0.6], [0.8,
                // 0.9]] gives 0.4.
                if (arr.size() > 0 && arr.get(0).isJsonArray()) {
                    JsonArray first = arr.get(0).getAsJsonArray();
                    center = (first.get(0).getAsDouble() + first.get(1).getAsDouble()) / 2.0;
                } else if (arr.size() == 2) {
                    // A flat pair gives its midpoint; [0.1, 0.5] gives 0.3.
                    center = (arr.get(0).getAsDouble() + arr.get(1).getAsDouble()) / 2.0;
                }
            }
        } catch (Exception ignored) {}

        // Centre 0.3 at 40% gives lo 0.1 and hi 0.5, returned as the flat pair [0.1, 0.5]. Centre
        // 0.2 at 50% gives lo -0.05 and hi 0.45, so the part below 0 wraps to the top: [[0.0,
        // 0.45], [0.95, 1.0]].
        double lo = center - halfWidth;
        double hi = center + halfWidth;
        if (lo < 0.0) {
            result.add(band(0.0, hi));
            result.add(band(1.0 + lo, 1.0));
        } else if (hi > 1.0) {
            // Centre 0.9 at 40% gives lo 0.7 and hi 1.1, so the excess wraps to the bottom: [[0.7,
            // 1.0], [0.0, 0.1]]. When a band wraps, the result is a list of two bands; otherwise
            // it is a flat pair.
            result.add(band(lo, 1.0));
            result.add(band(0.0, hi - 1.0));
        } else {
            result.add(round(lo));
            result.add(round(hi));
        }
        return result;
    }

    /**
     * Builds one [from, to] pair with both ends rounded.
     */
    private static JsonArray band(double from, double to) {
        JsonArray a = new JsonArray();
        a.add(round(from));
        a.add(round(to));
        return a;
    }

    /**
     * Rounds to five decimals, so 0.95000000001 becomes 0.95 and 0.123456789 becomes 0.12346.
     */
    private static double round(double v) {
        return Math.round(v * 100000.0) / 100000.0;
    }

    /**
     * Re-applies the WorldGen (chunk generator and default spawn provider) of the default world
     * so the new pattern files are picked up. Existing chunks are not regenerated.
     *
     * @return true if a reload was triggered, false if no world was found or the reload failed
     */
    boolean reloadWorldGen() {
        // Only the world named "default" is handled; other worlds keep their current generator.
        World defaultWorld = Universe.get().getWorld("default");
        if (defaultWorld == null) return false;
        try {
            WorldConfig worldConfig = defaultWorld.getWorldConfig();
            ChunkStore chunkStore = defaultWorld.getChunkStore();
            // One generator object is installed both as the chunk store's generator and as the
            // default spawn provider.
            IWorldGen gen = worldConfig.getWorldGenProvider().getGenerator();
            chunkStore.setGenerator(gen);
            worldConfig.setDefaultSpawnProvider(gen);
            worldConfig.markChanged();
            return true;
        } catch (Exception e) {
            // Any exception leads to false, and nothing is logged.
            return false;
        }
    }

    // --- Commands ---

    /** /structures - root command. Shows status; variant: on|off|reload|status|1-100. */
    public static class StructuresRootCommand extends CommandBase {
        private final FenmenexStructures plugin;

        /**
         * Adds the action form as a usage variant, so /structures with an argument reaches
         * StructuresToggleCommand while the bare command shows the status.
         */
        public StructuresRootCommand(FenmenexStructures plugin) {
            super("structures", "Control structure spawn density");
            this.plugin = plugin;
            addUsageVariant(new StructuresToggleCommand(plugin));
        }

        @Override
        protected void executeSync(@Nonnull CommandContext context) {
            // The bare command has no permission check here and only reports status.
            showStatus(context, plugin);
        }
    }

    /** /structures <action> */
    public static class StructuresToggleCommand extends AbstractPlayerCommand {
        private final FenmenexStructures plugin;
        private final RequiredArg<String> actionArg;

        public StructuresToggleCommand(FenmenexStructures plugin) {
            super("Toggle or reload");
            this.plugin = plugin;
            // A free string argument, so words, numbers and numbers with a trailing % all arrive
            // through one argument and are told apart in execute.
            this.actionArg = withRequiredArg("action", "on, off, reload, status, or a percentage 1-100", ArgTypes.STRING);
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player, @Nonnull World world) {
            // The player must hold the "*" permission; anyone else gets only the refusal message.
            if (!PermissionsModule.get().hasPermission(player.getUuid(), "*")) {
                context.sendMessage(Message.raw("Only operators can use this command."));
                return;
            }

            // Lower-cased so that ON, Off and similar spellings match the cases below.
            String action = actionArg.get(context).toLowerCase();
            switch (action) {
                case "on" -> {
                    // Each changing case saves the config before regenerating, so the new setting
                    // is kept even if generation writes nothing.
                    plugin.enabled = true;
                    plugin.saveConfig();
                    applyAndReload(context, plugin, "BOOSTED mode enabled!");
                }
                case "off" -> {
                    plugin.enabled = false;
                    plugin.saveConfig();
                    applyAndReload(context, plugin, "Vanilla mode restored!");
                }
                case "reload" -> {
                    // Re-reads the file into the fields; keys missing from it keep their in-memory
                    // values.
                    plugin.loadConfig();
                    applyAndReload(context, plugin, "Config reloaded!");
                }
                case "status" -> showStatus(context, plugin);
                default -> {
                    // A percentage of the structure density (1-100). Implies on.
                    Integer percent = parsePercent(action);
                    if (percent == null) {
                        context.sendMessage(Message.raw("Unknown: " + action
                                + ". Use on, off, reload, status, or a number 1-100."));
                        return;
                    }
                    // Only the main density can be set here; smallRuinsPercent changes only
                    // through the config file and a reload.
                    plugin.densityPercent = percent;
                    plugin.enabled = true;
                    plugin.saveConfig();
                    applyAndReload(context, plugin, "Structure amount set to " + percent + "% of maximum.");
                }
            }
        }

        /**
         * Accepts an optional trailing % and then trims, so "50%", "50 %" and " 50" all give 50;
         * non-numbers and values outside 1 to 100 give null.
         */
        private static Integer parsePercent(String s) {
            String value = s.endsWith("%") ? s.substring(0, s.length() - 1) : s;
            try {
                int p = Integer.parseInt(value.trim());
                return (p >= 1 && p <= 100) ? p : null;
            } catch (NumberFormatException e) {
                return null;
            }
        }

        /**
         * With boosting off, written is the number of deleted overrides, and the asset details are
         * shown only when boosting is on.
         */
        private void applyAndReload(CommandContext context, FenmenexStructures plugin, String prefix) {
            int written = plugin.generatePatterns();
            context.sendMessage(Message.raw(prefix + " " + written + " patterns ("
                    + (plugin.enabled ? "boosted, " + plugin.densityPercent + "%" : "vanilla") + ")."));
            if (plugin.enabled) {
                // Zero written while enabled brings up the assets hint; when no source was found,
                // lastAssetsSource holds the list of tried sources.
                if (written == 0) {
                    context.sendMessage(Message.raw("No pattern files were written - Hytale assets not found."));
                    context.sendMessage(Message.raw("Tried: " + plugin.lastAssetsSource));
                    context.sendMessage(Message.raw("Set \"assetsPath\" in " + CONFIG_PATH + " to your Assets.zip, then /structures reload."));
                } else {
                    context.sendMessage(Message.raw("Assets: " + plugin.lastAssetsSource));
                }
                context.sendMessage(Message.raw("Override folder: " + plugin.packDir));
            }
            // The world generator is re-applied in every case, including after switching off.
            context.sendMessage(Message.raw(plugin.reloadWorldGen()
                    ? "WorldGen of the default world re-applied."
                    : "WorldGen of the default world not re-applied (no default world or the reload failed)."));
            context.sendMessage(Message.raw("Server restart required for changes to take effect."));
        }
    }

    /**
     * Shared by the bare root command and the status action; it reads the fields directly, so it
     * shows in-memory values, which can differ from the file until the next save or reload.
     */
    private static void showStatus(CommandContext context, FenmenexStructures plugin) {
        String status = plugin.enabled ? "ON (boosted, " + plugin.densityPercent + "%)" : "OFF (vanilla)";
        context.sendMessage(Message.raw("=== FenmenexStructures v" + plugin.pluginVersion() + " - " + status + " ==="));
        if (plugin.enabled) {
            context.sendMessage(Message.raw("Amount: " + plugin.densityPercent + "% of maximum (/structures <1-100>)"));
            context.sendMessage(Message.raw("Small ruins: " + plugin.smallRuinsPercent + "% of that (config smallRuinsPercent)"));
            context.sendMessage(Message.raw("NoiseMask=OFF, Height=FULL, Exclusion=0, Mask=open"));
        } else {
            context.sendMessage(Message.raw("All values at vanilla defaults."));
        }
        // Counts the listed pattern entries, whether or not they exist in the current assets.
        context.sendMessage(Message.raw(PATTERNS.length + " patterns controlled."));
        context.sendMessage(Message.raw("Assets: " + plugin.lastAssetsSource));
        context.sendMessage(Message.raw("Override folder: " + plugin.packDir));
        context.sendMessage(Message.raw("Changes require a server restart to take effect."));
        context.sendMessage(Message.raw("---"));
        context.sendMessage(Message.raw("/structures on - Enable boosted structures"));
        context.sendMessage(Message.raw("/structures off - Restore vanilla"));
        context.sendMessage(Message.raw("/structures 50 - Half as many structures as the maximum"));
    }
}
