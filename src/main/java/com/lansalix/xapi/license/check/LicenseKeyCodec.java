/*
 * Converts a 20-byte value to a 33-character string over a 32-letter alphabet and back, with a
 * 5-bit XOR checksum as the last character. encode spreads the 32 bits of bytes 16–19 one per
 * character as bit 4 of each symbol, next to a nibble from bytes 0–15. decode reverses this,
 * rebuilds bytes 16–19 and re-runs the same checksum loop before returning, so decode(encode(x))
 * gives back x.
 */
package com.lansalix.xapi.license.check;

/**
 * <p>
 * binary data ({@code byte[]}) and string ({@code String}) converter codec
 * </p>
 */
class LicenseKeyCodec {

    /**
     * Position in this table is the 5-bit symbol value: indexes 0–15 carry a flag bit of 0 and
     * 16–31 a flag bit of 1, and the low four bits are the nibble.
     */
    private static final char[] alphabet = {
        '1', 'U', '3', 'P', 'W', 'E', '8', 'S',
        'K', 'Q', 'A', 'C', 'X', 'R', '4', '2',
        'H', '6', 'F', 'B', 'T', 'G', 'Z', 'J',
        '5', 'Y', 'D', 'V', 'N', '9', '7', 'M',
    };

    public LicenseKeyCodec() {
        // NOP
    }

    public String encode(byte[] encodeBytes) {
        checkEncodeInput(encodeBytes);

        char[] cAlphabet = LicenseKeyCodec.alphabet;

        // NOTE: number of characters + checksum letter
        char[] retChars = new char[33];
        int nLowNibbleInt = 0;

        // Bytes 16–19 are read big-endian into one int, byte 16 highest; the 0xff and 0xff00 masks
        // stop sign extension of negative bytes from spilling into other bits.
        int upperFlags = (((encodeBytes[16] << 8) & 0xff00) | ((encodeBytes[17] << 0) & 0xff)) << 16;
        int flagBits = (((encodeBytes[18] << 8) & 0xff00) | ((encodeBytes[19] << 0) & 0xff)) | upperFlags;

        // Character 2i holds the high nibble of byte i and 2i+1 the low nibble; the flag int is
        // shifted once per character, so character p carries flag bit p. Example: byte 0 = 0xAB
        // with flag bits ending in 0 then 1 gives symbols 26 (10 plus 16) and 11.
        for (int i = 0; i < 16; i++) {
            int symbol = ((encodeBytes[i] >> 4) & 0xF) | ((flagBits & 1) << 4);
            int pos = 2 * i; // 0-base

            retChars[pos + 0] = cAlphabet[symbol];

            nLowNibbleInt ^= symbol;
            flagBits >>= 1;

            symbol = (encodeBytes[i] & 0xF) | ((flagBits & 1) << 4);
            retChars[pos + 1] = cAlphabet[symbol];

            nLowNibbleInt ^= symbol;
            flagBits >>= 1;
        }

        // XOR of 5-bit symbols stays within 0–31, so the result is always a valid alphabet index
        // for the trailing checksum character.
        int nCheckSumChar = nLowNibbleInt & 0x1f;
        retChars[32] = cAlphabet[nCheckSumChar];

        return new String(retChars);
    }

    public byte[] decode(String encodeStr) {
        checkDecodeInput(encodeStr);

        char[] cAlphabet = LicenseKeyCodec.alphabet;
        char[] cEncodeStr = encodeStr.toCharArray();

        byte[] retBytes = new byte[20];

        int flagBits = 0;
        int nLowNibbleInt = 0;

        // Walks from the checksum character down to position 0, so each left shift leaves position
        // p's flag at bit p, matching how encode laid them out.
        for (int pos = 32; pos >= 0; pos--) {
            int nibble = -1;

            // Case-sensitive linear search; the matching index splits into a flag (index 16 or
            // more) and a nibble (low four bits). A character not in the table leaves nibble at -1
            // and is rejected below.
            for (int i = 0; i < 32; i++) {
                if (cEncodeStr[pos] == cAlphabet[i]) {
                    flagBits = (flagBits << 1) | ((i < 16) ? 0 : 1);
                    nibble = i & 0xF;
                    break;
                }
            }

            if (nibble == -1) {
                throw new IllegalArgumentException("Invalid pos: " + nibble);
            }
            // The checksum character's flag is folded back into its index and then cleared, so
            // only the 32 data characters build the flag int.
            if (pos == 32) {
                nLowNibbleInt = nibble | (flagBits == 0 ? 0 : 16);
                flagBits = 0;
            } else {
                // Even positions are high nibbles (shift 4) and odd ones low nibbles (shift 0),
                // mirroring encode.
                int b = (nibble << (pos % 2 == 0 ? (1 << 2) : (0 << 2))) & 0xff;
                retBytes[pos / 2] = (byte) (retBytes[pos / 2] | b);
            }
        }

        retBytes[16] = (byte) (flagBits >> 24);
        retBytes[17] = (byte) (flagBits >> 16);
        retBytes[18] = (byte) (flagBits >> 8);
        retBytes[19] = (byte) (flagBits >> 0);

        int secondChecksum = 0;

        // Recomputes the checksum from the rebuilt bytes with encode's loop; a mismatch means a
        // character was changed or mistyped.
        for (int i = 0; i < 16; i++) {
            int symbol = ((retBytes[i] >> 4) & 0xF) | ((flagBits & 1) << 4); // hi-nibble
            secondChecksum ^= symbol;
            flagBits >>= 1;

            symbol = (retBytes[i] & 0xF) | ((flagBits & 1) << 4); // lo-nibble
            secondChecksum ^= symbol;
            flagBits >>= 1;
        }

        int nCheckChar = nLowNibbleInt & 0x1F;
        if (nCheckChar != (secondChecksum & 0xff)) {
            throw new IllegalArgumentException(
                "Invalid checksum: " + "checksum=0x" + Integer.toHexString(nLowNibbleInt) + ", " + "secondChecksum=0x" + Integer.toHexString(
                    secondChecksum));
        }

        return retBytes;
    }

    private // ~ Internal
    void checkEncodeInput(byte[] encodeBytes) {
        if (encodeBytes == null || encodeBytes.length != 20) {
            throw new IllegalArgumentException(
                "Invalid encode bytes: " + (encodeBytes == null ? encodeBytes : encodeBytes.length));
        }
    }

    private void checkDecodeInput(String encodeStr) {
        if (encodeStr == null || encodeStr.length() != 33) {
            throw new IllegalArgumentException("Invalid decode string: " + (encodeStr == null ? encodeStr : encodeStr.length()));
        }
    }
}
