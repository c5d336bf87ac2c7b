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
    private static final String ZONES = "Server/World/Default/Zones/";
    private static final String KWEEBEC = "Zone1_Tier1/PrefabPatterns/Monuments_Kweebec.json";
    private static final String INCIDENTAL = "Zone1_Tier2/PrefabPatterns/Monuments_Incidental.json";
    private static final Path CONFIG = Paths.get("plugins/FenmenexStructures/config.json");
    private static final Path CWD_ZIP = Paths.get("../Assets.zip");

    @TempDir
    Path tmp;
    Path assets;
    Path pack;

    @BeforeEach
    void clean() throws Exception {
        pack = Paths.get(FenmenexStructures.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .getParent().resolve("FenmenexStructures");
        delete(pack);
        delete(Paths.get("plugins"));
        Files.deleteIfExists(CWD_ZIP);
        assets = tmp.resolve("assets");
        pattern(assets, KWEEBEC, "{\"GridGenerator\":{\"Density\":0.6},\"ExclusionRadius\":40}");
        pattern(assets, INCIDENTAL, "{\"GridGenerator\":{\"Density\":[0.2,0.4]}}");
    }

    private static void delete(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> walk = Files.walk(dir)) {
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }

    private static void pattern(Path root, String rel, String json) throws IOException {
        Path file = root.resolve(ZONES + rel);
        Files.createDirectories(file.getParent());
        Files.writeString(file, json);
    }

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

    private String density(String rel) throws IOException {
        return override(rel).getAsJsonObject("GridGenerator").get("Density").toString();
    }

    private static StandInServer start(String... args) throws Exception {
        StandInServer server = new StandInServer(args);
        server.start();
        return server;
    }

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
    void actionReappliesDefaultWorldGen() throws Exception {
        StandInServer server = start("--op", "--assets", assets.toString());
        World world = Universe.get().getWorld("default");
        ChunkStore chunks = world.getChunkStore();
        Object first = chunks.getGenerator();
        assertTrue(server.type("/structures on").contains("WorldGen of the default world re-applied."));
        assertNotSame(first, chunks.getGenerator());
        assertSame(chunks.getGenerator(), world.getWorldConfig().getDefaultSpawnProvider());
        assertTrue(world.getWorldConfig().isChanged());

        new Universe(); // the server now has no world named default
        assertTrue(server.type("/structures on").contains(
                "WorldGen of the default world not re-applied (no default world or the reload failed)."));
    }

}
