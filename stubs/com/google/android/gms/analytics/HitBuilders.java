// Stand-in for Google Analytics' HitBuilders (com.google.android.gms.analytics), with its
// ScreenViewBuilder, which is not served by Maven Central.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public final class HitBuilders {

    private HitBuilders() {
    }

    /** Builds the parameter map of one screen view hit. */
    public static class ScreenViewBuilder {

        private final HashMap<String, String> params = new HashMap<String, String>();

        /** Adds every parameter of the map; a null map adds nothing. */
        public ScreenViewBuilder setAll(Map<String, String> values) {
            if (values != null) {
                params.putAll(values);
            }
            return this;
        }

        /** The hit's parameters. */
        public Map<String, String> build() {
            // No hit type is added here, while the real builder also puts "&t" as "screenview".
            return new HashMap<String, String>(params);
        }
    }
}
