package dev.loat.resource_pack_local_path.http;

import dev.loat.resource_pack_local_path.hashing.Hash;
import dev.loat.resource_pack_local_path.logging.Logger;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class DirectoryResourcePackZipper {

    private DirectoryResourcePackZipper() {}

    /**
     * Computes a cache key for the directory from the relative path, size and last modification
     * time of every regular file in it, in sorted order.
     */
    private static String computeCacheKey(Path dir) throws IOException {
        var entries = new ArrayList<String>();

        try (var stream = Files.walk(dir)) {
            // Sorting makes the key independent of walk order, so the same files always give the
            // same key.
            stream.filter(Files::isRegularFile)
                    .sorted()
                    .forEach(file -> {
                        try {
                            // Backslashes are normalised so the key is the same on every OS.
                            var relative = dir.relativize(file).toString().replace('\\', '/');
                            long size = Files.size(file);
                            long lastModified = Files.getLastModifiedTime(file).toMillis();

                            entries.add("%s:%d:%d".formatted(relative, size, lastModified));
                        } catch (IOException e) {
                            // The forEach lambda cannot throw checked exceptions. The exception is
                            // wrapped here and unwrapped below, so callers still get the original
                            // IOException.
                            throw new UncheckedIOException(e);
                        }
                    });
        } catch (UncheckedIOException e) {
            throw e.getCause();
        }

        // Each line looks like "pack.mcmeta:120:5000". Adding, removing, resizing or touching a
        // file changes the key. An edit that keeps both size and modification time does not.
        return Hash.sha1HexOfString(String.join("\n", entries));
    }

    private static void zipDirectory(Path sourceDir, Path zipFile) throws IOException {
        // The ZIP is written to "<key>.zip.tmp" and then moved. A crash mid-write therefore never
        // leaves a partial file under the name that zip() treats as a cache hit.
        var tempZip = zipFile.resolveSibling("%s.tmp".formatted(zipFile.getFileName()));

        try (
                var zipOut = new ZipOutputStream(Files.newOutputStream(tempZip));
                var stream = Files.walk(sourceDir)
        ) {
            // Sort for deterministic ordering of ZIP entries
            List<Path> files = stream.filter(Files::isRegularFile)
                    .sorted()
                    .toList();

            for (var file : files) {
                // ZIP entry names always use forward slashes, regardless of OS
                var relative = sourceDir.relativize(file).toString().replace('\\', '/');

                // Only regular files become entries, so empty directories are not stored in the
                // ZIP.
                zipOut.putNextEntry(new ZipEntry(relative));
                Files.copy(file, zipOut);
                zipOut.closeEntry();
            }
        }

        // REPLACE_EXISTING lets the move succeed even if a ZIP with this name appeared meanwhile.
        Files.move(tempZip, zipFile, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Result of zipping a directory-based resource pack.
     *
     * @param zipFile path to the cached (or freshly created) ZIP file
     * @param contentHash SHA-1 of the ZIP file's bytes, suitable for the resource-pack protocol
     */
    public record ZippedResult(Path zipFile, String contentHash) {

    }

    /**
     * Zips the given directory (or reuses a previously created ZIP from the cache, if the directory has not changed)
     * and returns the path to the resulting ZIP file.
     *
     * @param sourceDir the directory to zip
     * @param cacheDir the directory in which cached ZIPs live
     * @return the zipped result containing the path and hash
     * @throws IOException if reading the directory or writing the ZIP file fails
     */
    public static ZippedResult zip(Path sourceDir, Path cacheDir) throws IOException {
        // The cache file is named after the key, so an unchanged directory maps to an existing
        // file.
        String cacheKey = computeCacheKey(sourceDir);

        Files.createDirectories(cacheDir);

        var zipFile = cacheDir.resolve("%s.zip".formatted(cacheKey));

        // Existence alone counts as a hit; the cached file's contents are not checked.
        if (Files.exists(zipFile)) {
            Logger.debug("Resource pack unchanged, reusing cached zip: '%s'".formatted(zipFile));
        } else {
            Logger.info("Resource pack changed (or not cached yet), zipping to: '%s'".formatted(zipFile));
            zipDirectory(sourceDir, zipFile);
        }

        // The hash covers the ZIP bytes rather than the key, because clients check the file they
        // download. It is recomputed even on a cache hit.
        String contentHash = Hash.sha1HexOfFile(zipFile);

        return new ZippedResult(zipFile, contentHash);
    }
}
