/*
 * Decrypts a packaged asset stream laid out as one version byte, eight reserved bytes, a 16-byte
 * IV and then AES-CBC ciphertext. The version byte selects one of the three AesKeys arrays, and
 * the 25 header bytes are consumed before the remaining bytes are returned through a
 * CipherInputStream that decrypts as it is read.
 */
package com.cyrelor.base.bundle;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class StreamDecryptor {
    /**
     * A null input yields null rather than throwing.
     */
    public static InputStream decrypt(InputStream encrypted) throws IOException {
        if (null == encrypted) {
            return null;
        }

        // DataInputStream gives readFully, which throws EOFException if the stream ends before the
        // header is complete.
        DataInputStream data = new DataInputStream(encrypted);

        // check version.
        SecretKeySpec key;
        byte version = data.readByte();
        // Version 42 uses key1, 43 key2 and 44 key3; any other value throws IOException.
        switch (version) {
            case 42:
                key = new SecretKeySpec(AesKeys.key1, "AES");
                break;

            case 43:
                key = new SecretKeySpec(AesKeys.key2, "AES");
                break;

            case 44:
                key = new SecretKeySpec(AesKeys.key3, "AES");
                break;

            default:
                throw new IOException("unsupported encryption version");
        }

        // skip next eight bytes.
        byte[] reserved = new byte[8];
        // Reads exactly eight bytes and discards them.
        data.readFully(reserved, 0, 8);

        // read iv
        byte[] iv = new byte[16];
        // 16 bytes matches the AES block size that CBC needs as its IV.
        data.readFully(iv, 0, 16);

        // initialize decryption cypher.
        Cipher cipher;
        try {
            // With NoPadding the output length equals the ciphertext length, so any padding in the
            // content stays in the output and the ciphertext must be a multiple of 16 bytes.
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
        } catch (InvalidKeyException e) {
            // Checked crypto exceptions are rewrapped so callers handle only IOException.
            throw new IOException("invalid key", e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new IOException("invalid algorithm parameter", e);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("no such algorithm", e);
        } catch (NoSuchPaddingException e) {
            throw new IOException("no such padding", e);
        }

        // Wraps the same DataInputStream after the header, so decryption starts at the first
        // ciphertext byte, and closing the result closes the asset stream.
        return new CipherInputStream(data, cipher);
    }
}
