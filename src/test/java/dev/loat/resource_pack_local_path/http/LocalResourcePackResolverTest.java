/*
 * Tests that the resolver turns a server's resource-pack value into a pack it can serve. A zip is
 * offered under its SHA-1, a folder is zipped into a cache and zipped again only when its content
 * changes, and values it cannot serve give an empty Optional. Before each test the config and
 * packs folders are deleted and the mod is initialized again, so every test starts as a first
 * start that writes the default config. Config edits change the file's text, and restartWith then
 * initializes the mod again so they take effect.
 */
package dev.loat.resource_pack_local_path.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.loat.resource_pack_local_path.ResourcePackLocalPath;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.Optional;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs in the server root that surefire sets as the working directory, under target/.
 */
class LocalResourcePackResolverTest {
    /**
     * Relative to the working directory, under the same config folder that firstStart deletes.
     */
    private static final Path CONFIG_FILE = Path.of("config/resource_pack_local_path/config.yml");

    /**
     * Hashes with the JDK digest directly, so the expected value does not come from the code under
     * test.
     */
    private static String sha1(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes));
    }

    /**
     * Replaces the exact text of line, which must match the file as written, spacing included; a
     * line that is not found leaves the file unchanged, and the test then runs with the old value
     * without failing here.
     */
    private static void restartWith(String line, String editedLine) throws IOException {
        Files.writeString(CONFIG_FILE, Files.readString(CONFIG_FILE).replace(line, editedLine));
        new ResourcePackLocalPath().onInitialize();
    }

    @BeforeEach
    void firstStart() throws IOException {
        // Sorted in reverse so that each file and subfolder is deleted before the folder holding
        // it, because File.delete returns false on a non-empty folder instead of throwing.
        for (Path root : new Path[] {Path.of("config"), Path.of("packs")}) {
            if (Files.exists(root)) {
                try (var paths = Files.walk(root)) {
                    paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(java.io.File::delete);
                }
            }
        }
        // Tests write pack files straight into packs, and Files.write does not create missing
        // folders.
        Files.createDirectories(Path.of("packs"));
        new ResourcePackLocalPath().onInitialize();
    }

    @Test
    void firstStartWritesTheDefaultsAndAnEditedValueIsUsed() throws Exception {
        String text = Files.readString(CONFIG_FILE);
        assertTrue(text.startsWith("# The main configuration file for Resource Pack Local Path.\n"), text);
        assertTrue(text.contains("# The port used for hosting is the same as the server's port.\nhost: 127.0.0.1\n"), text);
        assertTrue(text.contains("# should automatically be zipped on the fly and cached.\nauto-zip: true\n"), text);
        assertTrue(text.contains("# zipped resource packs are stored.\ncache-directory: ./config/resource_pack_local_path/cache\n"), text);

        restartWith("host: 127.0.0.1", "host: packs.example.org");
        Files.write(Path.of("packs/pack.zip"), new byte[] {1, 2, 3});
        assertTrue(LocalResourcePackResolver.resolve("packs/pack.zip", 25565).orElseThrow().url()
                .startsWith("http://packs.example.org:25565/pack-"));
    }

    @Test
    void zipPackIsOfferedUnderItsSha1FromARelativeOrAbsolutePath() throws Exception {
        // The bytes need not form a real zip: the test expects them to be hashed and offered as
        // they are.
        byte[] bytes = "any bytes stand for a zip".getBytes();
        Path zip = Files.write(Path.of("packs/pack.zip"), bytes);

        var resolved = LocalResourcePackResolver.resolve("packs/pack.zip", 25570).orElseThrow();
        assertEquals(sha1(bytes), resolved.sha1());
        assertEquals("http://127.0.0.1:25570/pack-%s.zip".formatted(sha1(bytes)), resolved.url());
        // The absolute form of the same file must give an equal record, so the result does not
        // depend on how the path was written.
        assertEquals(resolved, LocalResourcePackResolver.resolve(zip.toAbsolutePath().toString(), 25570).orElseThrow());
        // The test expects resolve to record its last result as the active pack.
        assertEquals(Optional.of(resolved), LocalResourcePackResolver.getActivePack());
    }

    @Test
    void folderIsZippedOnceAndAgainWhenItChanges() throws Exception {
        Path mcmeta = Files.createDirectories(Path.of("packs/folder")).resolve("pack.mcmeta");
        Files.writeString(mcmeta, "{}");

        var first = LocalResourcePackResolver.resolve("packs/folder", 25565).orElseThrow();
        assertEquals(sha1(Files.readAllBytes(first.packFile())), first.sha1());
        try (var zip = new ZipInputStream(Files.newInputStream(first.packFile()))) {
            assertEquals("pack.mcmeta", zip.getNextEntry().getName());
            assertEquals("{}", new String(zip.readAllBytes()));
        }

        // A second resolve of an unchanged folder must return an equal record and must not rewrite
        // the zip, which the unchanged modification time shows.
        var written = Files.getLastModifiedTime(first.packFile());
        assertEquals(first, LocalResourcePackResolver.resolve("packs/folder", 25565).orElseThrow());
        assertEquals(written, Files.getLastModifiedTime(first.packFile()));

        // New content gives a new SHA-1, so the test expects a new cache file and URL rather than
        // an overwrite of the old zip.
        Files.writeString(mcmeta, "{\"changed\": true}");
        var changed = LocalResourcePackResolver.resolve("packs/folder", 25565).orElseThrow();
        assertNotEquals(first.packFile(), changed.packFile());
        assertNotEquals(first.sha1(), changed.sha1());
        assertNotEquals(first.url(), changed.url());
    }

    @Test
    void unresolvableValuesAreLeftAlone() throws Exception {
        Files.createDirectories(Path.of("packs/folder"));
        // With auto-zip off, a folder cannot be served, so packs/folder joins the values expected
        // to give empty.
        restartWith("auto-zip: true", "auto-zip: false");

        // The cases are a folder with auto-zip off, a missing file, http and https URLs that the
        // game fetches itself, and a blank value.
        for (String value : new String[] {"packs/folder", "packs/missing.zip", "http://example.org/a.zip", "https://example.org/a.zip", " "}) {
            assertEquals(Optional.empty(), LocalResourcePackResolver.resolve(value, 25565), value);
        }
    }
}
