package dev.loat.resource_pack_local_path.hashing;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public final class Hash {

    private Hash() {}

    private static MessageDigest sha1() {
        try {
            return MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            // Every Java runtime is required to provide SHA-1.
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the lowercase hex SHA-1 of the string's UTF-8 bytes
     */
    public static String sha1HexOfString(String value) {
        return HexFormat.of().formatHex(sha1().digest(value.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * @return the lowercase hex SHA-1 of the file's bytes, read as a stream
     */
    public static String sha1HexOfFile(Path file) throws IOException {
        MessageDigest digest = sha1();

        try (InputStream in = new DigestInputStream(Files.newInputStream(file), digest)) {
            in.transferTo(OutputStream.nullOutputStream());
        }
        return HexFormat.of().formatHex(digest.digest());
    }
}
