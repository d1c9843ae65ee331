// Stands in for the app's content host: the files under each work's script URL, packed on request in StreamDecryptor's format from the plain files kept beside this class.
package com.cyrelor.server.content;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The content of the works, read from stubs/com/cyrelor/server/content under the working directory
 * or one of its parents. Each work has a directory named by its id:
 *
 * <pre>
 * {workId}/script/index.json     the index: pages with their "next" links, page previews
 * {workId}/script/{file}         page layouts and scripts, images, sprite frames, cube faces, sounds
 * {workId}/{file}                served as is, e.g. share.jpg, the work's share image
 * </pre>
 *
 * The script URL of a work is its index.json; every other file sits beside it under one plain
 * file name, since the app's downloader stores them flat in one directory. Script files are
 * packed as StreamDecryptor reads them: a version byte (42, 43 or 44, choosing the key from
 * AesKeys), eight reserved zero bytes, a random 16-byte IV and the body encrypted with
 * AES/CBC/NoPadding, filled up to the block size with spaces (JSON whitespace; image and sound
 * decoders stop before them).
 */
public final class WorkContent {

    private static final String CONTENT_DIR = "stubs/com/cyrelor/server/content";
    private static final String SCRIPT_DIR = "script";

    private static final int BLOCK = 16;
    private static final SecureRandom random = new SecureRandom();

    private WorkContent() {
    }

    /**
     * The bytes the app expects at path under the work's script URL, or null when there are
     * none. A script file comes packed, a file beside the script as it is stored.
     */
    public static byte[] get(String workId, String path) throws IOException {
        File dir = workDir(workId);
        if (dir == null || !isName(path)) {
            return null;
        }
        File script = new File(new File(dir, SCRIPT_DIR), path);
        if (script.isFile()) {
            // The version, and so the key, follows from the path, so all three keys are in use.
            return pack(readAll(new FileInputStream(script)), (byte) (42 + Math.floorMod(path.hashCode(), 3)));
        }
        File plain = new File(dir, path);
        if (plain.isFile()) {
            return readAll(new FileInputStream(plain));
        }
        return null;
    }

    /**
     * Packs plain bytes with the key of the given version (42, 43 or 44).
     */
    public static byte[] pack(byte[] plain, byte version) throws IOException {
        byte[] iv = new byte[BLOCK];
        random.nextBytes(iv);

        int length = (plain.length + BLOCK - 1) / BLOCK * BLOCK;
        byte[] body = Arrays.copyOf(plain, length);
        Arrays.fill(body, plain.length, length, (byte) ' ');

        byte[] encrypted;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key(version), "AES"), new IvParameterSpec(iv));
            encrypted = cipher.doFinal(body);
        } catch (GeneralSecurityException e) {
            throw new IOException("failed to pack content", e);
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream(1 + 8 + BLOCK + encrypted.length);
        out.write(version);
        out.write(new byte[8]);
        out.write(iv);
        out.write(encrypted);
        return out.toByteArray();
    }

    /**
     * The key StreamDecryptor takes for the version: AesKeys is package-private in the app's
     * bundle package, so its fields are read by reflection.
     */
    private static byte[] key(byte version) throws IOException {
        if (version < 42 || version > 44) {
            throw new IOException("unsupported encryption version");
        }
        try {
            Field field = Class.forName("com.cyrelor.base.bundle.AesKeys").getDeclaredField("key" + (version - 41));
            field.setAccessible(true);
            return (byte[]) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IOException("no key for version " + version, e);
        }
    }

    /**
     * The work's directory, or null for an id that is not one plain name or has no directory.
     */
    private static File workDir(String workId) {
        if (!isName(workId)) {
            return null;
        }
        for (File dir = new File(System.getProperty("user.dir")).getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
            File content = new File(dir, CONTENT_DIR);
            if (content.isDirectory()) {
                File work = new File(content, workId);
                return work.isDirectory() ? work : null;
            }
        }
        return null;
    }

    /**
     * One plain file name: no separator, not "." or "..", so no path leaves the work's
     * directory.
     */
    private static boolean isName(String name) {
        return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
