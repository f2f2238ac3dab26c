package com.zenratra.rankinglist.t;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import util.Digest;

public class SignTools {

    /**
     * XORs each byte with the key's UTF-8 bytes in turn, so the same call undoes it. The key must
     * not be empty.
     */
    public static byte[] simple_xor(byte[] data, String key) {
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ k[i % k.length]);
        }
        return out;
    }

    /**
     * Hex MD5 of the bytes followed by the nid's UTF-8 bytes.
     */
    public static String getMD5Byte(byte[] data, String nid) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(data, 0, data.length);
        byte[] n = nid.getBytes(StandardCharsets.UTF_8);
        bos.write(n, 0, n.length);
        return Digest.hash(bos.toByteArray());
    }
}
