// Stand-in for the game server's parsed server.properties (a host, not served by any registry).
package net.minecraft.server.dedicated;

import java.util.Optional;
import java.util.Properties;

import net.minecraft.server.MinecraftServer;

public class DedicatedServerProperties {
    public final Optional<MinecraftServer.ServerResourcePackInfo> serverResourcePackInfo;
    public final int serverPort;

    public DedicatedServerProperties(Properties properties) {
        this.serverPort = Integer.parseInt(properties.getProperty("server-port", "25565"));

        String url = properties.getProperty("resource-pack", "");
        // A blank resource-pack-id stays empty in this stub, unlike the game server, which derives
        // one from the URL.
        this.serverResourcePackInfo = url.isBlank() ? Optional.empty() : Optional.of(new MinecraftServer.ServerResourcePackInfo(
                properties.getProperty("resource-pack-id", ""),
                url,
                properties.getProperty("resource-pack-sha1", ""),
                Boolean.parseBoolean(properties.getProperty("require-resource-pack", "false")),
                properties.getProperty("resource-pack-prompt", "")
        ));
    }
}
