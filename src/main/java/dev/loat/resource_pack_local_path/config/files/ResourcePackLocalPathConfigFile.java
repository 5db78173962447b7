/*
 * Declares the settings stored in config.yml: the Key annotations name each setting in the file
 * and the Comment annotations describe it.
 */
package dev.loat.resource_pack_local_path.config.files;

import dev.loat.config_lib.annotation.Annotation;

@Annotation.Comment("""
    The main configuration file for Resource Pack Local Path.
""")
public class ResourcePackLocalPathConfigFile {

    /**
     * Private, so instances are obtained only through Config.getConfig.
     */
    private ResourcePackLocalPathConfigFile() {}

    @Annotation.Comment("""
        The host/IP that will be used for clients when downloading a locally
        hosted resource-pack. This must be reachable from the client's network
        (your public IP/domain, with port forwarding if needed) - the mod cannot
        detect this automatically.

        The port used for hosting is the same as the server's port.
    """)
    @Annotation.Key("host")
    public String host = "127.0.0.1";

    /**
     * When false, a directory value makes the resolver log an error and host nothing.
     */
    @Annotation.Comment("""
        Whether resource-pack= pointing to a directory (instead of a .zip file)
        should automatically be zipped on the fly and cached.
    """)
    @Annotation.Key("auto-zip")
    public boolean autoZip = true;

    /**
     * Passed to Path.of, so a relative value depends on the process's working directory.
     */
    @Annotation.Comment("""
        Directory (relative to the server root, or absolute) in which cached
        zipped resource packs are stored.
    """)
    @Annotation.Key("cache-directory")
    public String cacheDirectory = "./config/resource_pack_local_path/cache";
}
