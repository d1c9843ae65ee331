/*
 * Encodes a string map that may be null into a Parcel. The reader must consume exactly what the
 * writer produced, in the same order, or everything after it in the parcel shifts.
 */
package com.cyrelor.base.net;

import android.os.Parcel;

import java.util.HashMap;
import java.util.Map;

/**
 * Writes and reads a map of strings in a Parcel: its size, then each key and value. A null map is
 * written as size -1 and read back as null.
 */
public final class ParcelUtils {

    private ParcelUtils() {
    }

    public static void writeStringMap(Parcel dest, int flags, Map<String, String> map) {
        if (map == null) {
            dest.writeInt(-1);
            return;
        }

        // For {"a": "1"} this writes 1, "a", "1"; an empty map writes 0 and reads back as an empty
        // map, not null.
        dest.writeInt(map.size());
        for (Map.Entry<String, String> entry : map.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
    }

    public static Map<String, String> readStringMap(Parcel in) {
        int size = in.readInt();
        if (size < 0) {
            return null;
        }

        // A HashMap does not keep the order the entries were written in.
        Map<String, String> map = new HashMap<>(size);
        for (int i = 0; i < size; i++) {
            String key = in.readString();
            map.put(key, in.readString());
        }
        return map;
    }
}
