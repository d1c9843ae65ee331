// Stands in for the app's REST API and content host: the cover and preview images, plain solid-colour PNGs made on request.
package com.cyrelor.server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Makes solid-colour PNG images of a given size, kept once made. The colour and the size come
 * from the image's URL, which the catalogue builds from each item's data.
 */
final class CoverImages {

    /** Largest width or height served, the size the app's downloads ask for at most. */
    static final int MAX_SIZE = 2048;

    private static final byte[] SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};

    private final Map<String, byte[]> images = new ConcurrentHashMap<>();

    /**
     * The URL path of an image: "/images/rrggbb/WIDTHxHEIGHT.png".
     */
    static String path(String color, String size) {
        String hex = color.startsWith("#") ? color.substring(1) : color;
        return "/images/" + hex.toLowerCase() + "/" + size + ".png";
    }

    /**
     * The PNG for a colour ("rrggbb") and a size ("WIDTHxHEIGHT"), or null when either is not
     * valid.
     */
    byte[] png(String hex, String size) throws IOException {
        if (!hex.matches("[0-9a-fA-F]{6}") || !size.matches("[0-9]{1,4}x[0-9]{1,4}")) {
            return null;
        }
        String[] parts = size.split("x");
        int width = Integer.parseInt(parts[0]);
        int height = Integer.parseInt(parts[1]);
        if (width < 1 || height < 1 || width > MAX_SIZE || height > MAX_SIZE) {
            return null;
        }
        String key = hex.toLowerCase() + "/" + size;
        byte[] png = images.get(key);
        if (png == null) {
            png = encode(Integer.parseInt(hex, 16), width, height);
            images.put(key, png);
        }
        return png;
    }

    /**
     * An 8-bit RGB PNG filled with one colour: every row is filter byte 0 and the same pixels.
     */
    private static byte[] encode(int rgb, int width, int height) throws IOException {
        byte[] row = new byte[1 + 3 * width];
        for (int x = 0; x < width; x++) {
            row[1 + 3 * x] = (byte) (rgb >> 16);
            row[2 + 3 * x] = (byte) (rgb >> 8);
            row[3 + 3 * x] = (byte) rgb;
        }
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < height; y++) {
                deflater.write(row);
            }
        }

        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream headerData = new DataOutputStream(header);
        headerData.writeInt(width);
        headerData.writeInt(height);
        headerData.writeByte(8); // bit depth
        headerData.writeByte(2); // colour type: RGB
        headerData.writeByte(0); // compression
        headerData.writeByte(0); // filter
        headerData.writeByte(0); // interlace

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.write(SIGNATURE);
        chunk(data, "IHDR", header.toByteArray());
        chunk(data, "IDAT", pixels.toByteArray());
        chunk(data, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] body) throws IOException {
        byte[] typeBytes = type.getBytes("US-ASCII");
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(body);
        out.writeInt(body.length);
        out.write(typeBytes);
        out.write(body);
        out.writeInt((int) crc.getValue());
    }
}
