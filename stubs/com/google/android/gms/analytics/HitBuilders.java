// Stand-in for Google Analytics' HitBuilders (obfuscated com.google.android.gms.analytics name b,
// with its builder b.a_2, as the app calls them), which is not served by Maven Central.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public final class b {

    private b() {
    }

    /** Builds the parameter map of one hit. */
    public static class a_2 {

        private final HashMap<String, String> params = new HashMap<String, String>();

        /** Adds every parameter of the map; a null map adds nothing. */
        public a_2 a(Map<String, String> values) {
            if (values != null) {
                params.putAll(values);
            }
            return this;
        }

        /** The hit's parameters. */
        public Map<String, String> a() {
            return new HashMap<String, String>(params);
        }
    }
}
