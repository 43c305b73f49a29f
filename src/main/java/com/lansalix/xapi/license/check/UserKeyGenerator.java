/*
 * Derives a 16-byte user key from a License and expands it into a 32-int round key with
 * Seed.SeedRoundKey. The server variant combines the customer name with the server IP address and
 * picks the IP encoding by license version; the client variant combines the name with the customer
 * domain. Each input is first turned into 32 bytes, either fixed-length UTF-16LE or per-segment
 * hashes, then mixBytes folds those 32 bytes into 8 through modular powers, and the two 8-byte
 * halves are concatenated.
 */
package com.lansalix.xapi.license.check;

import com.lansalix.xapi.license.License;

import java.io.UnsupportedEncodingException;

import kr.or.kisa.seed.Seed;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class UserKeyGenerator {

    private Log log = LogFactory.getLog(UserKeyGenerator.class);

    /**
     * Per-output-index exponent (B) and modulus (A) that mixBytes passes to modPow.
     */
    private static final int[] mixKeyB = { 0x61, 0xdd, 0xc1, 0x45, 0x7b, 0xbe, 0xed, 0xd7 };
    private static final int[] mixKeyA = { 0x7b, 0xbe, 0xed, 0xd7, 0x61, 0xdd, 0xc1, 0x45 };

    public UserKeyGenerator() {
    }

    public byte[] getServerUserKey2(License license) {
        byte[] ret = null;

        String name = license.getCustomerName();
        String ipAddress = license.getServerIpAddress();

        if (log.isTraceEnabled()) {
            log.trace("getServerUserKey(): name=" + name + ", ipAddress=" + ipAddress);
        }

        // A missing name or address is rejected before any encoding.
        if (name == null) {
            throw new IllegalArgumentException("No name specified");
        }

        if (ipAddress == null) {
            throw new IllegalArgumentException("No ip address specified");
        }

        byte[] nameBytes = null;
        byte[] ipBytes = null;

        try {
            nameBytes = encodeName(name);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        try {
            // The license.version feature must parse as a float, or Float.parseFloat throws
            // NumberFormatException, which is not caught here. Example: "1.0" selects
            // encodeIpAddressV1 and "1.1" selects encodeIpAddress.
            String licVersion = license.getLicenseVersion();
            float version = Float.parseFloat(licVersion);

            if (version >= 1.1f) {
                ipBytes = encodeIpAddress(ipAddress);
            } else {
                ipBytes = encodeIpAddressV1(ipAddress);
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e.getMessage());
        }

        // Both inputs are 32 bytes at this point, which mixBytes needs since it indexes them
        // modulo 32.
        byte[] nameMix = mixBytes(nameBytes, 8);
        byte[] domainMix = mixBytes(ipBytes, 8);

        ret = new byte[16];
        // ip mix first, then name mix
        System.arraycopy(domainMix, 0, ret, 0, 8);
        System.arraycopy(nameMix, 0, ret, 8, 8);

        return ret;
    }

    public byte[] getClientUserKey2(License license) {
        byte[] ret = null;

        String name = license.getCustomerName();
        String domain = license.getCustomerDomain();

        if (log.isTraceEnabled()) {
            log.trace("getClientUserKey(): name=" + name + ", domain=" + domain);
        }

        if (name == null) {
            throw new IllegalArgumentException("No name specified");
        }

        if (domain == null) {
            throw new IllegalArgumentException("No domain specified");
        }

        byte[] nameBytes = null;
        byte[] domainBytes = null;

        try {
            nameBytes = encodeName(name);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        try {
            domainBytes = encodeDomain(domain);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e.getMessage());
        }

        byte[] nameMix = mixBytes(nameBytes, 8);
        byte[] domainMix = mixBytes(domainBytes, 8);

        ret = new byte[16];
        // domain mix first, then name mix
        System.arraycopy(domainMix, 0, ret, 0, 8);
        System.arraycopy(nameMix, 0, ret, 8, 8);

        return ret;
    }

    /**
     * Fills the 32-entry round-key array from the 16-byte server key; getClientRoundKey does the
     * same with the client key.
     */
    public int[] getServerRoundKey(License license) {
        byte[] key = getServerUserKey2(license);
        int[] roundKey = new int[32];
        Seed.SeedRoundKey(roundKey, key);
        return roundKey;
    }

    public int[] getClientRoundKey(License license) {
        byte[] key = getClientUserKey2(license);
        int[] roundKey = new int[32];
        Seed.SeedRoundKey(roundKey, key);
        return roundKey;
    }

    /**
     * Square-and-multiply: the base is taken as unsigned 0–255, and each set bit of exp multiplies
     * the result by the current square. Example: modPow(3, 5, 7) sets result 3, squares to 2 then
     * 4, then 3*4 % 7 = 5, matching 243 % 7.
     */
    int modPow(byte base, int exp, int mod) {
        int result = 1;
        int b = base & 0xFF;

        while (exp != 0) {
            if ((exp & 1) > 0) {
                result = (result * b) % mod;
            }

            b = ((b % mod) * (b % mod)) % mod;
            exp >>= 1;
        }

        return result;
    }

    byte[] mixBytes(byte[] bytes, int length) {
        // Output length is clamped to 2–8; both callers here pass 8.
        if (length > 8) {
            length = 8;
        } else if (length < 2) {
            length = 2;
        }

        byte[] key2 = new byte[length];
        int[] b = mixKeyB;
        int[] a = mixKeyA;

        // Each of the 32 steps adds four modular powers of consecutive input bytes, wrapping at
        // 32, into output byte i % length, and byte overflow wraps. With length 8, output byte 0
        // collects steps 0, 8, 16 and 24, which is 16 terms.
        for (int i = 0; i < 32; i++) {
            int idx = i % length;
            key2[idx] += modPow(bytes[(i + 0) % 32], b[idx], a[idx]);
            key2[idx] += modPow(bytes[(i + 1) % 32], b[idx], a[idx]);
            key2[idx] += modPow(bytes[(i + 2) % 32], b[idx], a[idx]);
            key2[idx] += modPow(bytes[(i + 3) % 32], b[idx], a[idx]);
        }

        return key2;
    }

    private byte[] encodeName(String name) throws UnsupportedEncodingException {
        return encodeUtf16Fixed(name, 32);
    }

    // hashes runs of the UTF-16LE bytes (zero bytes skipped) into 32 blocks
    private byte[] encodeIpAddress(String ipAddress) throws UnsupportedEncodingException {
        // All UTF-16LE bytes are kept; inc is about how many bytes each of the 32 blocks covers.
        byte[] ipBytes = encodeUtf16Fixed(ipAddress, -1);

        int count = 32;
        int length = ipAddress.length() * 2;
        int length2 = ipBytes.length;
        int inc = length2 / count + 1;
        boolean toggle = false;

        // When inc is odd and above 1, odd blocks end one byte earlier, so block widths alternate.
        if (inc > 1 && (inc & 1) > 0) {
            toggle = true;
        }

        byte[] ipBlock = new byte[count];
        byte[] ipInt = new byte[count];
        int p1 = 0;

        for (int j = 0; j < count; j++) {
            // Blocks past the end of the data stay zero.
            if (j * inc >= length) {
                break;
            } else if (inc < 2) {
                // Under 32 bytes (inc 1) the bytes are copied one per block.
                ipBlock[j] = ipBytes[j * inc];
            } else {
                // Block j covers bytes from the previous block's end up to j*inc inclusive; the
                // last block is stretched to reach the end of the data.
                int segmentEnd = j * inc;

                if (toggle && (j & 1) > 0) {
                    segmentEnd--;
                }

                segmentEnd++;
                if (j + 1 == count && segmentEnd < length) {
                    segmentEnd = length;
                }

                int k = 0;
                int l = p1;

                // Zero bytes, such as the high bytes of ASCII characters in UTF-16LE, are skipped.
                // Example: a 20-character ASCII address gives 40 bytes and inc 2, so block 0
                // hashes character 0 and each block j from 1 to 19 hashes only character j.
                while (l < segmentEnd) {
                    if (ipBytes[l] == 0) {
                        ++l;
                    } else {
                        ipInt[k++] = ipBytes[l++];
                    }
                }

                // The gathered bytes are zero-terminated because djb2Hash stops at the first zero
                // byte.
                ipInt[k] = 0;
                // The compound assignment keeps only the low byte of the hash.
                ipBlock[j] += djb2Hash(ipInt);
                p1 = segmentEnd;
            }
        }

        return ipBlock;
    }

    /**
     * djb2: starts at 5381 and computes hash * 33 + c for each byte up to the first zero, letting
     * the int overflow.
     */
    private int djb2Hash(byte[] str) {
        int hash = 5381;
        int i = 0;
        int c;
        while ((c = (0xFF & str[i++])) != 0) {
            hash = ((hash << 5) + hash) + c;
        }
        return hash;
    }

    private byte[] encodeIpAddressV1(String ipAddress) throws UnsupportedEncodingException {
        // Without a comma the address is taken as fixed 32 bytes, the same way names are.
        if (ipAddress.indexOf(',') == -1) {
            return encodeUtf16Fixed(ipAddress, 32);
        }

        int length = ipAddress.length();
        byte[] ipBytes = encodeUtf16Fixed(ipAddress, -1);

        int count = 32;
        // With a comma every inc-th byte is sampled until j*inc passes the character count.
        // Example: 17 characters give 34 bytes and inc 2, so blocks 0–8 take bytes 0, 2, …, 16,
        // the low bytes of the first nine characters.
        int inc = ipBytes.length / count + 1;

        byte[] ipBlock = new byte[count];

        for (int j = 0; j < count; j++) {
            if (j * inc > length) {
                break;
            }

            ipBlock[j] = ipBytes[j * inc];
        }

        return ipBlock;
    }

    private byte[] encodeDomain(String domain) throws UnsupportedEncodingException {
        return encodeUtf16Fixed(domain, 32);
    }

    /**
     * Encodes as UTF-16LE, two bytes per BMP character, then truncates or zero-pads to length.
     * Example: "abc" gives 6 bytes padded with 26 zeros to 32; when the length already matches,
     * the encoded array itself is returned.
     */
    private byte[] encodeUtf16Fixed(String str, int length) throws UnsupportedEncodingException {
        byte[] bytes = str.getBytes("UTF-16LE");
        byte[] ret = bytes;

        int byteLength = bytes.length;
        if (length < 0) {
            // negative length: keep all bytes
        } else if (byteLength > length) {
            ret = new byte[length];
            System.arraycopy(bytes, 0, ret, 0, length);
        } else if (byteLength < length) {
            ret = new byte[length];
            System.arraycopy(bytes, 0, ret, 0, byteLength);
        }

        return ret;
    }
}
