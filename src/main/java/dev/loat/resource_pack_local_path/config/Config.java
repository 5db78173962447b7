package dev.loat.resource_pack_local_path.config;

import dev.loat.config_lib.ConfigManager;
import dev.loat.resource_pack_local_path.config.files.ResourcePackLocalPathConfigFile;

/**
 * The root entry point for all the config stuffs. All the config should be triggered from here.
 */
public class Config {

    /**
     * Only static members; this class is never instantiated.
     */
    private Config() {}

    /**
     * The root directory in the config root path. In this case, the root is the "config" directory, in the server root directory.
     */
    private static final String ROOT_DIRECTORY = "resource_pack_local_path";

    /**
     * The config manager instance. We will be using this to manipulate all the config files.
     */
    private static final ConfigManager CONFIG_MANAGER = new ConfigManager(ROOT_DIRECTORY);

    /**
     * Registers all the config files that will be used. Please call this on server initialization to ensure everything is loaded properly.
     */
    public static void register() {
        // Must run before getConfig(). The resolver reads this config every time it resolves a
        // pack, so registration belongs in mod initialization.
        CONFIG_MANAGER.add("config.yml", ResourcePackLocalPathConfigFile.class);
    }

    /**
     * Get the config instance, implying that all config files are initialized.
     * @return an instance of the config file
     */
    public static ResourcePackLocalPathConfigFile getConfig() {
        return CONFIG_MANAGER.get(ResourcePackLocalPathConfigFile.class);
    }
}
