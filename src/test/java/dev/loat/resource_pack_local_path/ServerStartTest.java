package dev.loat.resource_pack_local_path;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Starts the stand-in loader and game server in a new server directory under target/, as a server
 * owner does, and talks to the game port over real sockets.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ServerStartTest {
    private Process server;

    @AfterEach
    void stop() {
        server.destroy();
    }

    /**
     * @return the server's log up to the line that says its port is open
     */
    private String start(String resourcePack, int port) throws IOException {
        Path dir = Files.createTempDirectory(Path.of("").toAbsolutePath(), "server");
        Files.writeString(Files.createDirectories(dir.resolve("pack")).resolve("pack.mcmeta"), "{}");
        Files.writeString(dir.resolve("server.properties"), """
                resource-pack=%s
                server-port=%d
                resource-pack-id=id-1
                require-resource-pack=true
                resource-pack-prompt=Please
                """.formatted(resourcePack, port));

        server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "net.fabricmc.loader.Launcher")
                .directory(dir.toFile()).redirectErrorStream(true).start();
        StringBuilder log = new StringBuilder();
        BufferedReader reader = server.inputReader();
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            log.append(line).append('\n');
            if (line.contains("Listening on port")) return log.toString();
        }
        return fail("The server stopped:\n" + log);
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Sends the request and reads until the server closes the connection, or only as many bytes as
     * were sent.
     */
    private static String exchange(int port, String request, boolean untilClosed) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(10_000);
            socket.getOutputStream().write(request.getBytes(ISO_8859_1));
            var in = socket.getInputStream();
            return new String(untilClosed ? in.readAllBytes() : in.readNBytes(request.length()), ISO_8859_1);
        }
    }

    @Test
    void folderPackIsOfferedAndServedOnTheGamePort() throws Exception {
        int port = freePort();
        String log = start("pack", port);
        assertTrue(log.contains("Mod initialized."), log);

        Matcher offer = Pattern.compile("ServerResourcePackInfo\\[id=id-1, url=http://127\\.0\\.0\\.1:%d(/pack-(\\w{40})\\.zip), hash=\\2, isRequired=true, prompt=Please]"
                .formatted(port)).matcher(log);
        assertTrue(offer.find(), log);

        String response = exchange(port, "GET %s HTTP/1.1\r\n\r\n".formatted(offer.group(1)), true);
        assertTrue(response.startsWith("HTTP/1.1 200 OK\r\n") && response.contains("content-type: application/zip\r\n"), response);
        byte[] body = response.substring(response.indexOf("\r\n\r\n") + 4).getBytes(ISO_8859_1);
        assertEquals(offer.group(2), HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(body)));

        assertTrue(exchange(port, "HEAD %s HTTP/1.1\r\n\r\n".formatted(offer.group(1)), true).startsWith("HTTP/1.1 200 OK\r\n"));
        assertTrue(exchange(port, "GET /pack.zip HTTP/1.1\r\n\r\n", true).startsWith("HTTP/1.1 404 Not Found\r\n"));
        String gameBytes = "\u0010\u0000hello-game";
        assertEquals(gameBytes, exchange(port, gameBytes, false));
    }

    @Test
    void remotePackIsLeftAloneAndTheGameGetsEveryConnection() throws Exception {
        int port = freePort();
        String log = start("https://example.org/pack.zip", port);
        assertTrue(log.contains("url=https://example.org/pack.zip, hash=, isRequired=true"), log);

        String request = "GET /pack.zip HTTP/1.1\r\n\r\n";
        assertEquals(request, exchange(port, request, false));
    }
}
