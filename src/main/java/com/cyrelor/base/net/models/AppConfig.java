/*
 * Plain fields that Gson fills from the config response by matching JSON names; a field missing
 * from the response stays 0 or null.
 */
package com.cyrelor.base.net.models;

import java.util.Map;

/**
 * The app config the server gives at start-up: the current and required app versions, the
 * onboarding notification schedule, the drawer's extra items and experiment overrides.
 */
public class AppConfig {
    public int currentVersion;
    public int requiredVersion;
    public Onboarding onboarding;
    public Navigation navigation;
    /**
     * Treatment per experiment name, chosen over the device's own pick.
     */
    public Map<String, String> experimentOverrides;
}
