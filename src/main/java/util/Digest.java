/*
 * Turns bytes, or text encoded as UTF-8, into a 32-character lowercase hex MD5 string; sign
 * encodes the text and hands it to hash.
 */
package util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class Digest {

    /**
     * Lowercase hex MD5 of the bytes.
     */
    public static String hash(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                // %02x keeps a leading zero and shows a byte as its unsigned value: 10 gives "0a",
                // -1 gives "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this branch is not expected and is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The hash of the text's UTF-8 bytes.
     */
    public static String sign(String text) {
        return hash(text.getBytes(StandardCharsets.UTF_8));
    }
}
