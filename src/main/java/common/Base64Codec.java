/*
 * Converts between bytes and standard Base64 text that uses the A–Z, a–z, 0–9, '+', '/' alphabet
 * with '=' padding. A static initializer builds the alphabet and its reverse lookup table once,
 * and the decode and encode methods share those tables.
 */
package common;

public abstract class Base64Codec {

    private static final char[] ALPHABET = new char[64];

    /**
     * Maps each ASCII code below 128 to its 6-bit value, or to -1 for characters outside the
     * alphabet, so decoding can reject them by sign.
     */
    private static final byte[] decodeTable = new byte[128];

    static {
        int index = 0;

        char c; // declare here so we don't need casts.

        for (c = 'A'; c <= 'Z'; c++) {
            ALPHABET[index++] = c;
        }

        for (c = 'a'; c <= 'z'; c++) {
            ALPHABET[index++] = c;
        }

        for (c = '0'; c <= '9'; c++) {
            ALPHABET[index++] = c;
        }

        ALPHABET[index++] = '+';
        ALPHABET[index++] = '/';

        // Pre-filling with -1 before the alphabet loop leaves '=' and every other non-alphabet
        // ASCII code marked invalid.
        for (int i = 0; i < decodeTable.length; i++) {
            decodeTable[i] = -1;
        }

        for (int i = 0; i < 64; i++) {
            decodeTable[ALPHABET[i]] = (byte) i;
        }
    }

    public static byte[] decode(final String data) {
        return decodeChars(data.toCharArray());
    }

    public static byte[] decodeChars(final char[] characters) {
        final int length = characters.length;

        if ((length % 4) != 0) {
            throw new IllegalArgumentException(
                    "Length of Base64 encoded input string is not a multiple of 4.");
        }

        // Trailing '=' are dropped and the output is sized from the characters that remain. For
        // example, "QQ==" keeps 2 characters, so 2*3/4 gives 1 byte. An empty input gives an empty
        // array.
        int actualLength = length;

        while ((actualLength > 0) && (characters[actualLength - 1] == '=')) {
            actualLength--;
        }

        int resultLength = (actualLength * 3) / 4;

        final byte result[] = new byte[resultLength];

        int index = 0;
        int resultIndex = 0;

        while (index < actualLength) {
            char c0 = characters[index++];
            char c1 = characters[index++];

            // A missing third or fourth character in the last group is read as 'A', which decodes
            // to 0 and adds no bits. The bytes it would produce are skipped by the length checks
            // below.
            char c2 = 'A';
            if (index < actualLength) {
                c2 = characters[index++];
            }

            char c3 = 'A';

            if (index < actualLength) {
                c3 = characters[index++];
            }

            // This check runs before the table lookup because decodeTable has only 128 entries.
            if ((c0 > 127) || (c1 > 127) || (c2 > 127) || (c3 > 127)) {
                throw new IllegalArgumentException(
                        "Illegal character in Base64 encoded data.");
            }

            byte b0 = decodeTable[c0];
            byte b1 = decodeTable[c1];
            byte b2 = decodeTable[c2];
            byte b3 = decodeTable[c3];

            if ((b0 < 0) || (b1 < 0) || (b2 < 0) || (b3 < 0)) {
                throw new IllegalArgumentException(
                        "Illegal character in Base64 encoded data.");
            }

            // Four 6-bit values become three bytes. The first is b0 plus the top 2 bits of b1, the
            // second is the low 4 bits of b1 plus the top 4 of b2, and the third is the low 2 bits
            // of b2 plus b3. For "TWFu" (19, 22, 5, 46) this gives 77, 97, 110.
            int value = (b2 & 3) << 6;
            value |= b3;
            int value2 = (b1 & 15) << 4;
            value2 |= ((b2 >>> 2) & 15);


            result[resultIndex++] = (byte) ((b0 << 2) | (b1 >>> 4));

            if (resultIndex < result.length) {
                result[resultIndex++] = (byte) value2;
            }

            if (resultIndex < result.length) {
                result[resultIndex++] = (byte) value;
            }
        }

        return result;
    }

    public static char[] encode(final byte[] data) {
        return encodeWithLength(data, data.length);
    }

    public static char[] encodeWithLength(final byte[] data, final int dataLength) {
        // resultLength counts the non-padding characters, while the array is rounded up to whole
        // 4-char groups. Positions from resultLength onward become '='. For example, 1 byte gives
        // 2 real characters plus "==", and 2 bytes give 3 plus "=". Only the first dataLength
        // bytes are read.
        final int resultLength = ((dataLength * 4) + 2) / 3;
        final char[] result = new char[(((dataLength + 2) / 3) * 4)];

        int index = 0;
        int resultIndex = 0;

        while (index < dataLength) {
            // Masking with 255 turns the signed byte into 0..255 so that the shifts carry no sign
            // bits. Missing bytes of the last group count as 0.
            int b0 = 255 & data[index++];
            int b1 = 0;
            if (index < dataLength) {
                b1 = 255 & data[index++];
            }
            int b2 = 0;
            if (index < dataLength) {
                b2 = 255 & data[index++];
            }
            int c0 = b0 >>> 2;
            int c1 = ((b0 & 3) << 4) | (b1 >>> 4);
            int c2 = ((b1 & 15) << 2) | (b2 >>> 6);
            int c3 = b2 & 63;
            result[resultIndex++] = ALPHABET[c0];
            result[resultIndex++] = ALPHABET[c1];
            result[resultIndex] = resultIndex < resultLength ? ALPHABET[c2] : '=';
            resultIndex++;
            result[resultIndex] = resultIndex < resultLength ? ALPHABET[c3] : '=';
            resultIndex++;
        }

        return result;
    }
}
