package dev.loat.resource_pack_local_path.http;

import dev.loat.resource_pack_local_path.config.Config;
import dev.loat.resource_pack_local_path.config.files.ResourcePackLocalPathConfigFile;
import dev.loat.resource_pack_local_path.hashing.Hash;
import dev.loat.resource_pack_local_path.logging.Logger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

public final class LocalResourcePackResolver {

    private LocalResourcePackResolver() {}

    /**
     * @param url public URL clients will be told to download the resource pack from
     * @param sha1 SHA-1 of the ZIP file
     * @param packFile path to the actual .zip file on disk (either config-resolved or zipped from a directory)
     * @param contextPath HTTP context path the packFile is registered under; a content-based
     * path (e.g. /pack-ab12cd34.zip) rather than a generic "/pack.zip", so that whenever the pack
     * changes, the URL clients request changes too
     */
    public record Resolved(String url, String sha1, Path packFile, String contextPath) {

    }

    /**
     * volatile so a pack set by resolve() is visible to other threads calling getActivePack().
     */
    private static volatile Optional<Resolved> activePack = Optional.empty();

    /**
     * Resolves the raw `resource-pack` server property into a locally-hosted URL, if applicable.
     *
     * @param rawResourcePackValue the raw string value from `server.properties` (resource-pack=...)
     * @param serverPort the server port (same port as the game port); used to build the download URL
     * @return empty if the value does not look like a local path/directory (e.g. a remote `http(s)://` URL)
     * or cannot be resolved, otherwise the resolved URL and hash
     */
    public static Optional<Resolved> resolve(String rawResourcePackValue, int serverPort) {
        // A null or blank property means there is nothing to host.
        if (rawResourcePackValue == null || rawResourcePackValue.isBlank()) {
            return Optional.empty();
        }

        if (rawResourcePackValue.startsWith("http://") || rawResourcePackValue.startsWith("https://")) {
            return Optional.empty();
        }

        ResourcePackLocalPathConfigFile config = Config.getConfig();
        // An empty path made absolute is the working directory, used as the server root. An
        // absolute raw value replaces it when resolved.
        Path serverDir = Path.of("").toAbsolutePath();
        // normalize() collapses "." and ".." segments.
        Path packPath = serverDir.resolve(rawResourcePackValue).normalize();

        if (!Files.exists(packPath)) {
            Logger.error("Configured resource-pack path does not exist: %s".formatted(packPath));
            return Optional.empty();
        }

        String sha1;

        if (Files.isDirectory(packPath)) {
            if (!config.autoZip) {
                Logger.error("resource-pack points to a directory (%s), but auto-zip is disabled in the config. Either point to a .zip file directly, or enable auto-zipping."
                        .formatted(packPath));
                return Optional.empty();
            }

            try {
                // A relative cache directory also resolves against the working directory.
                Path cacheDir = Path.of(config.cacheDirectory);

                DirectoryResourcePackZipper.ZippedResult result = DirectoryResourcePackZipper.zip(packPath, cacheDir);

                // From here on, packPath is the cached ZIP rather than the source directory.
                packPath = result.zipFile();
                sha1 = result.contentHash();
            } catch (IOException e) {
                Logger.error("Failed to zip resource pack directory: %s".formatted(e.getMessage()));
                return Optional.empty();
            }
        } else {
            try {
                sha1 = Hash.sha1HexOfFile(packPath);
            } catch (IOException e) {
                Logger.error("Failed to hash resource pack file: %s".formatted(e.getMessage()));
                return Optional.empty();
            }
        }

        // For a SHA-1 of "ab12…", the path is "/pack-ab12….zip". New content gives a new path, so
        // clients never get a stale file under an old URL.
        String contextPath = "/pack-%s.zip".formatted(sha1);

        // The game port is used because HTTP is served on the same socket, detected by
        // ResourcePackMultiplexHandler.
        String url = "http://%s:%d%s".formatted(config.host, serverPort, contextPath);

        Logger.info("Serving local resource pack '%s' as '%s'.".formatted(rawResourcePackValue, url));

        Optional<Resolved> resolved = Optional.of(new Resolved(url, sha1, packPath, contextPath));
        // Only successful resolutions replace activePack; a failed call leaves the previous pack
        // active.
        activePack = resolved;

        return resolved;
    }

    public static Optional<Resolved> getActivePack() {
        return activePack;
    }
}
