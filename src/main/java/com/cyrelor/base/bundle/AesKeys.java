/*
 * Holds the three byte arrays that StreamDecryptor wraps as AES keys, one for each supported
 * encryption version byte.
 */
package com.cyrelor.base.bundle;

/**
 * Keys for decrypting AES packaged content.
 *
 */
final class AesKeys {
    /**
     * getBytes() uses the platform default charset, and the resulting byte length must be a valid
     * AES key size or cipher init fails.
     */
    static final byte key1[] = String.format("%s_KEY_ONE_PLACEHOLDERS",
            "AES").getBytes();
    static final byte key2[] = String.format("AES_KEY_TWO_%sPLACEHOLDER",
            "MID_PART_").getBytes();
    static final byte key3[] = String.format("AES_KEY_THREE_%s",
            "LONGER_PLACEHOLDER").getBytes();
}
