// Stand-in for the game server (a host, not served by any registry): reads server.properties from
// the working directory, logs the resource pack it would offer and opens the game port.
package net.minecraft.server;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.minecraft.server.dedicated.DedicatedServerProperties;
import net.minecraft.server.network.ServerConnectionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinecraftServer {
    private static final Logger LOGGER = LoggerFactory.getLogger(MinecraftServer.class);

    public record ServerResourcePackInfo(String id, String url, String hash, boolean isRequired, String prompt) {

    }

    public static void main(String[] args) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of("server.properties"))) {
            properties.load(reader);
        }
        DedicatedServerProperties serverProperties = new DedicatedServerProperties(properties);

        serverProperties.serverResourcePackInfo.ifPresent(info -> LOGGER.info("Offering resource pack {}", info));
        new ServerConnectionListener().startTcpServerListener(serverProperties.serverPort);
        LOGGER.info("Listening on port {}", serverProperties.serverPort);
    }
}
