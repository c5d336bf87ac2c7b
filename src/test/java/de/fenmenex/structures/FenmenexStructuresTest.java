/*
 * Runs the FenmenexStructures plugin end to end through StandInServer and checks the files it
 * leaves: override pattern JSON under the pack folder and the config at CONFIG. clean() writes two
 * source patterns into a fresh JUnit temp folder. It also wipes the pack folder, the plugins
 * folder and ../Assets.zip, because these sit outside the temp folder and would otherwise carry
 * over between tests. Each test starts a server with chosen options, types /structures commands,
 * and reads results back through read(), override() and density(). The densityBand test calls the
 * plugin's static rule directly with parsed JSON.
 */
package de.fenmenex.structures;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.StandInServer;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the plugin as the stand-in server joins it. The working directory is target/test-run, so
 * the config is target/test-run/plugins/..., ../Assets.zip is target/Assets.zip, and the overrides
 * go beside target/classes, into target/FenmenexStructures.
 */
class FenmenexStructuresTest {
    /**
     * Prefix that both pattern() and override() put before a relative pattern path, so the source
     * assets and the override folder share one layout.
     */
    private static final String ZONES = "Server/World/Default/Zones/";
    private static final String KWEEBEC = "Zone1_Tier1/PrefabPatterns/Monuments_Kweebec.json";
    /**
     * With KWEEBEC, these are the only two pattern files clean() writes, which is why the replies
     * count "2 patterns"; the small-ruins test expects only this one to get the reduced share.
     */
    private static final String INCIDENTAL = "Zone1_Tier2/PrefabPatterns/Monuments_Incidental.json";
    /**
     * Relative, so it resolves against the working directory; tests write, edit and delete this
     * file directly while a server runs.
     */
    private static final Path CONFIG = Paths.get("plugins/FenmenexStructures/config.json");
    /**
     * Only assetsSources creates this file; clean() removes it so a zip left by a failed run can't
     * become an assets source for later tests.
     */
    private static final Path CWD_ZIP = Paths.get("../Assets.zip");

    /**
     * A new folder for each test; it holds the source asset tree and the zip used as a config
     * assetsPath.
     */
    @TempDir
    Path tmp;
    Path assets;
    /**
     * Lies outside tmp, so clean() has to delete it itself.
     */
    Path pack;

    @BeforeEach
    void clean() throws Exception {
        // Found from where FenmenexStructures was loaded, so the test looks in the same folder the
        // plugin writes to, wherever the build puts its classes.
        pack = Paths.get(FenmenexStructures.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .getParent().resolve("FenmenexStructures");
        delete(pack);
        // Removing plugins drops the config, so a test starts without one unless it calls
        // config(); the server then writes the default that
        // setupWritesBoostedOverridesAndDefaultConfig checks.
        delete(Paths.get("plugins"));
        Files.deleteIfExists(CWD_ZIP);
        assets = tmp.resolve("assets");
        // One pattern has a single Density and an ExclusionRadius, the other a two-value Density
        // band, so both input shapes reach the plugin.
        pattern(assets, KWEEBEC, "{\"GridGenerator\":{\"Density\":0.6},\"ExclusionRadius\":40}");
        pattern(assets, INCIDENTAL, "{\"GridGenerator\":{\"Density\":[0.2,0.4]}}");
    }

    /**
     * Does nothing if the path is missing. Files.walk lists a folder before its contents, and
     * reverse order puts every entry before the folder holding it. Each folder is therefore
     * already empty when Files.delete, which refuses non-empty directories, reaches it.
     */
    private static void delete(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> walk = Files.walk(dir)) {
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }

    /**
     * Overwrites any existing file, which applyBoostOnOnePattern uses to replace the patterns
     * clean() wrote.
     */
    private static void pattern(Path root, String rel, String json) throws IOException {
        Path file = root.resolve(ZONES + rel);
        Files.createDirectories(file.getParent());
        Files.writeString(file, json);
    }

    /**
     * Writes the text as given without parsing, so a test can hand the plugin broken JSON.
     */
    private static void config(String json) throws IOException {
        Files.createDirectories(CONFIG.getParent());
        Files.writeString(CONFIG, json);
    }

    private static JsonObject read(Path file) throws IOException {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    private JsonObject override(String rel) throws IOException {
        return read(pack.resolve(ZONES + rel));
    }

    /**
     * Returns Density as compact JSON text, so assertions compare exact strings such as
     * "[0.0,1.0]" and number formatting counts.
     */
    private String density(String rel) throws IOException {
        return override(rel).getAsJsonObject("GridGenerator").get("Density").toString();
    }

    /**
     * The StandInServer constructor makes new AssetModule, CommandRegistry, PermissionsModule and
     * Universe instances and reparses Options. Each call therefore replaces the previous server's
     * shared state, which lets assetsSources start three servers in one test.
     */
    private static StandInServer start(String... args) throws Exception {
        StandInServer server = new StandInServer(args);
        server.start();
        return server;
    }

    /**
     * Entry names are relative to folder with '/' separators, so paths inside the zip match ZONES
     * + rel; only regular files get entries.
     */
    private static void zip(Path zip, Path folder) throws IOException {
        try (OutputStream out = Files.newOutputStream(zip); ZipOutputStream z = new ZipOutputStream(out);
                Stream<Path> walk = Files.walk(folder)) {
            for (Path p : walk.filter(Files::isRegularFile).toList()) {
                z.putNextEntry(new ZipEntry(folder.relativize(p).toString().replace('\\', '/')));
                z.write(Files.readAllBytes(p));
                z.closeEntry();
            }
        }
    }

    // --- Jobs ---

    @Test
    void setupWritesBoostedOverridesAndDefaultConfig() throws Exception {
        // No config exists yet, so the plugin starts from its defaults, enabled at 100%, where
        // both patterns get the full band [0.0,1.0].
        start("--op", "--assets", assets.toString());
        assertEquals("[0.0,1.0]", density(KWEEBEC));
        assertEquals("[0.0,1.0]", density(INCIDENTAL));
        // The pack's own manifest names the pack ID it is registered under.
        assertEquals("de.fenmenex", read(pack.resolve("manifest.json")).get("Group").getAsString());
        JsonObject config = read(CONFIG);
        assertTrue(config.get("enabled").getAsBoolean());
        assertEquals(100, config.get("densityPercent").getAsInt());
        assertTrue(config.has("_smallRuinsPercent"));
    }

    @Test
    void statusWithAndWithoutArgument() throws Exception {
        StandInServer server = start("--op", "--assets", assets.toString());
        // The bare command and "status" must give identical lines.
        List<String> status = server.type("/structures");
        assertEquals(status, server.type("/structures status"));
        assertEquals("=== FenmenexStructures v1.0.0 - ON (boosted, 100%) ===", status.get(0));
        assertTrue(status.contains("Amount: 100% of maximum (/structures <1-100>)"));
        assertTrue(status.contains("Small ruins: 100% of that (config smallRuinsPercent)"));
        // A folder given with --assets is reported as the server base asset pack, with its
        // absolute path.
        assertTrue(status.contains("Assets: server base asset pack (" + assets.toAbsolutePath() + ")"));
        assertTrue(status.contains("Override folder: " + pack));
    }

    @Test
    void onSavesConfigAndWritesOverrides() throws Exception {
        // Starting disabled means startup writes no overrides, as the next line checks.
        config("{\"enabled\":false}");
        StandInServer server = start("--op", "--assets", assets.toString());
        assertFalse(Files.exists(pack.resolve(ZONES + KWEEBEC)));
        List<String> replies = server.type("/structures ON");
        // "ON" in upper case is accepted.
        assertEquals("BOOSTED mode enabled! 2 patterns (boosted, 100%).", replies.get(0));
        assertTrue(read(CONFIG).get("enabled").getAsBoolean());
        assertEquals("[0.0,1.0]", density(KWEEBEC));
    }

    @Test
    void offDeletesOverridesAndEmptiedFolders() throws Exception {
        StandInServer server = start("--op", "--assets", assets.toString());
        // A file the plugin did not write: off must remove only the pattern overrides and the
        // folders they emptied, keeping this file and manifest.json.
        Files.writeString(pack.resolve("keep.txt"), "not ours");
        List<String> replies = server.type("/structures off");
        assertEquals("Vanilla mode restored! 2 patterns (vanilla).", replies.get(0));
        assertFalse(Files.exists(pack.resolve(ZONES)));
        assertTrue(Files.isRegularFile(pack.resolve("manifest.json")));
        assertTrue(Files.isRegularFile(pack.resolve("keep.txt")));
        assertFalse(read(CONFIG).get("enabled").getAsBoolean());
    }

    @Test
    void reloadPicksUpEditedConfig() throws Exception {
        StandInServer server = start("--op", "--assets", assets.toString());
        JsonObject config = read(CONFIG);
        config.addProperty("densityPercent", 40);
        // The file is changed on disk while the server runs; only the reload command is typed, so
        // the new 40% must come from rereading it.
        Files.writeString(CONFIG, config.toString());
        assertEquals("Config reloaded! 2 patterns (boosted, 40%).", server.type("/structures reload").get(0));
        assertEquals("[0.1,0.5]", density(KWEEBEC));
    }

    @Test
    void percentSetsDensityAndSwitchesOnElseUnknown() throws Exception {
        config("{\"enabled\":false}");
        StandInServer server = start("--op", "--assets", assets.toString());
        // A bare number sets the percent and also switches the plugin on; the next command shows a
        // trailing % is accepted too.
        server.type("/structures 40");
        assertTrue(read(CONFIG).get("enabled").getAsBoolean());
        assertEquals("[0.1,0.5]", density(KWEEBEC));
        server.type("/structures 20%");
        assertEquals(20, read(CONFIG).get("densityPercent").getAsInt());
        String before = Files.readString(CONFIG);
        // Neither a word nor 0, which is outside 1-100, is accepted, and neither may touch the
        // config file.
        for (String word : new String[] { "abc", "0" }) {
            assertEquals("Unknown: " + word + ". Use on, off, reload, status, or a number 1-100.",
                    server.type("/structures " + word).get(0));
        }
        assertEquals(before, Files.readString(CONFIG));
    }

    @Test
    void nonOperatorIsRefused() throws Exception {
        // Without --op the player never gets "*", so hasPermission fails for every permission the
        // command could ask for.
        StandInServer server = start("--assets", assets.toString());
        String before = Files.readString(CONFIG);
        assertEquals(List.of("Only operators can use this command."), server.type("/structures off"));
        assertEquals(before, Files.readString(CONFIG));
        assertTrue(Files.exists(pack.resolve(ZONES + KWEEBEC)));
    }

    @Test
    void actionReappliesDefaultWorldGen() throws Exception {
        StandInServer server = start("--op", "--assets", assets.toString());
        World world = Universe.get().getWorld("default");
        ChunkStore chunks = world.getChunkStore();
        // The world built by StandInServer gets a provider that returns a new generator on every
        // call. A different object after the command therefore shows the plugin asked for the
        // generator again.
        Object first = chunks.getGenerator();
        assertTrue(server.type("/structures on").contains("WorldGen of the default world re-applied."));
        assertNotSame(first, chunks.getGenerator());
        assertSame(chunks.getGenerator(), world.getWorldConfig().getDefaultSpawnProvider());
        assertTrue(world.getWorldConfig().isChanged());

        new Universe(); // the server now has no world named default
        assertTrue(server.type("/structures on").contains(
                "WorldGen of the default world not re-applied (no default world or the reload failed)."));
    }

    @Test
    void assetsSources() throws Exception {
        // Config assetsPath pointing at a zip comes before the server's base pack.
        Path zip = tmp.resolve("a.zip");
        // The zip holds the same tree as the folder, so the overrides match the folder case.
        zip(zip, assets);
        // Backslashes are doubled so a Windows path stays a valid JSON string.
        config("{\"assetsPath\":\"" + zip.toString().replace("\\", "\\\\") + "\"}");
        List<String> status = start("--op", "--assets", assets.toString()).type("/structures");
        assertTrue(status.contains("Assets: config assetsPath [zip " + zip + "]"), status.toString());
        assertEquals("[0.0,1.0]", density(INCIDENTAL));

        // ../Assets.zip relative to the working directory, when the server has no base pack.
        Files.delete(CONFIG);
        zip(CWD_ZIP, assets);
        // No --assets and no config, so the base pack is null and only ../Assets.zip can supply
        // the patterns.
        status = start("--op").type("/structures");
        assertTrue(status.contains("Assets: ../Assets.zip [zip " + CWD_ZIP.toAbsolutePath().normalize() + "]"));

        // None found: nothing written, and the sources tried are listed.
        Files.delete(CWD_ZIP);
        // The pack is cleared so that the check on ZONES below shows this run wrote nothing.
        delete(pack);
        List<String> replies = start("--op").type("/structures on");
        assertEquals("BOOSTED mode enabled! 0 patterns (boosted, 100%).", replies.get(0));
        // The third reply lists each source tried and why it was skipped.
        assertTrue(replies.get(2).startsWith("Tried: NOT FOUND (tried: server base asset pack (not available); "
                + "../Assets.zip = " + CWD_ZIP.toAbsolutePath().normalize() + " (not found)"), replies.get(2));
        assertFalse(Files.exists(pack.resolve(ZONES)));
    }

    // --- Rules ---

    @Test
    void densityBand() {
        // In every case asserted, the band is percent/100 wide, centred on half a single Density
        // or on the middle of the first band. A band that runs past an end continues from the
        // other end. Example: 0.2 at 50 has centre 0.1, giving 0.1 ± 0.25, or [0.0,0.35] plus
        // [0.85,1.0]. At 100 the band covers [0.0,1.0].
        assertEquals("[0.1,0.5]", FenmenexStructures.densityBand(JsonParser.parseString("0.6"), 40).toString());
        assertEquals("[0.05,0.55]", FenmenexStructures.densityBand(JsonParser.parseString("[0.2,0.4]"), 50).toString());
        assertEquals("[0.2,0.4]",
                FenmenexStructures.densityBand(JsonParser.parseString("[[0.2,0.4],[0.8,0.9]]"), 20).toString());
        assertEquals("[[0.0,0.35],[0.85,1.0]]",
                FenmenexStructures.densityBand(JsonParser.parseString("0.2"), 50).toString());
        assertEquals("[[0.7,1.0],[0.0,0.1]]",
                FenmenexStructures.densityBand(JsonParser.parseString("[0.8,1.0]"), 40).toString());
        assertEquals("[0.0,1.0]", FenmenexStructures.densityBand(JsonParser.parseString("0.2"), 100).toString());
    }

    @Test
    void applyBoostOnOnePattern() throws Exception {
        // The file starts with a byte order mark and an override is still expected, so reading
        // must get past it.
        pattern(assets, KWEEBEC, "\uFEFF{\"GridGenerator\":{\"Density\":0.6},\"NoiseMask\":{\"Threshold\":0.7},"
                + "\"HeightThreshold\":{\"Positions\":[0,100],\"Values\":[0,1],\"Other\":1},\"ExclusionRadius\":40,"
                + "\"Mask\":{\"Default\":[\"Grass\"]}}");
        pattern(assets, INCIDENTAL, "{\"GridGenerator\":{\"Density\":0.6},\"Mask\":{\"File\":\"m.json\",\"Default\":[\"Stone\"]}}");
        start("--op", "--assets", assets.toString());
        JsonObject full = override(KWEEBEC);
        assertEquals("[0.0,1.0]", full.getAsJsonObject("NoiseMask").get("Threshold").toString());
        // Other is dropped, and only Positions and Values are kept, each with four entries.
        assertEquals("{\"Positions\":[0,1,318,319],\"Values\":[0,1,1,0]}", full.get("HeightThreshold").toString());
        assertEquals(0, full.get("ExclusionRadius").getAsInt());
        assertEquals("[\"*\"]", full.getAsJsonObject("Mask").get("Default").toString());
        JsonObject bare = override(INCIDENTAL);
        // A Mask that names a File keeps its Default, and keys missing from the source are not
        // added.
        assertEquals("{\"File\":\"m.json\",\"Default\":[\"Stone\"]}", bare.get("Mask").toString());
        assertFalse(bare.has("ExclusionRadius") || bare.has("HeightThreshold") || bare.has("NoiseMask"));
    }

    @Test
    void smallRuinsGetTheirShareOfTheDensity() throws Exception {
        // Worked through: KWEEBEC gets 50%, a 0.5-wide band around 0.3, giving [0.05,0.55].
        // INCIDENTAL gets 20% of that, or 10%, a 0.1-wide band around its middle 0.3, giving
        // [0.25,0.35].
        config("{\"densityPercent\":50,\"smallRuinsPercent\":20}");
        start("--op", "--assets", assets.toString());
        assertEquals("[0.05,0.55]", density(KWEEBEC));
        assertEquals("[0.25,0.35]", density(INCIDENTAL));
    }

    @Test
    void loadConfigClampsRewritesOrLeavesUnreadable() throws Exception {
        // Both values are out of range: 500 must come back as 100 and 0 as 1, and the rewritten
        // file gains the missing keys.
        config("{\"densityPercent\":500,\"smallRuinsPercent\":0}");
        List<String> status = start("--op", "--assets", assets.toString()).type("/structures");
        assertTrue(status.contains("Amount: 100% of maximum (/structures <1-100>)"));
        assertTrue(status.contains("Small ruins: 1% of that (config smallRuinsPercent)"));
        JsonObject rewritten = read(CONFIG);
        assertEquals(1, rewritten.get("smallRuinsPercent").getAsInt());
        assertTrue(rewritten.has("_densityPercent") && rewritten.has("assetsPath"));

        // A config already holding the documented keys with in-range values, plus an unknown key,
        // must be left byte for byte.
        String documented = "{\"_densityPercent\":\"\",\"_smallRuinsPercent\":\"\",\"densityPercent\":30,"
                + "\"smallRuinsPercent\":100,\"extra\":1}";
        config(documented);
        start("--op", "--assets", assets.toString());
        assertEquals(documented, Files.readString(CONFIG));

        // Unparseable text is neither replaced nor rewritten.
        config("{ not json");
        start("--op", "--assets", assets.toString());
        assertEquals("{ not json", Files.readString(CONFIG));
    }

    @Test
    void removedPatternOverrideDeletedInBothModes() throws Exception {
        // This pattern is not among the source assets. An override file at this path must be
        // deleted both when startup writes overrides and when off removes them.
        Path removed = pack.resolve(ZONES + "Zone3_Tier3/PrefabPatterns/Outlander_Village_Spikes.json");
        Files.createDirectories(removed.getParent());
        Files.writeString(removed, "{}");
        StandInServer server = start("--op", "--assets", assets.toString());
        assertFalse(Files.exists(removed));

        Files.writeString(removed, "{}");
        server.type("/structures off");
        assertFalse(Files.exists(removed));
    }
}
