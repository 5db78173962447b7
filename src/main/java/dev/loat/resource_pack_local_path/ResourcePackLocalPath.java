/*
 * Initializes the mod: sets the logger's class, registers config.yml, then logs startup.
 */
package dev.loat.resource_pack_local_path;

import dev.loat.resource_pack_local_path.config.Config;
import dev.loat.resource_pack_local_path.logging.Logger;

import net.fabricmc.api.ModInitializer;

public class ResourcePackLocalPath implements ModInitializer {
    @Override
    public void onInitialize() {
        Logger.setLoggerClass(ResourcePackLocalPath.class);
        // Must run before Config.getConfig is used anywhere.
        Config.register();
        Logger.info("Mod initialized.");
    }
}
