/*
 * Builds publicKeyTemplate at class initialization by filling six %s slots, left to right, with
 * six fragments, the first made of two joined literals; reading PublicKeyConfig.publicKeyPart
 * triggers this initialization.
 */
package com.cyrelor.base;

import java.util.Locale;

public final class PublicKeyParts {

    public static final String publicKeyTemplate = String.format(Locale.US, "MIIBIjANBgkq%s" +
            "MIIBCgKCAQEAsxi8MiwXnDSJlEUq%s9Z8EPnGeymQ0F/O9lV%shkoB/OYoJMYbjUzbrKwS+FN0c1wE" +
            "I1/OB6z+ALqtiwrrHHiSaHZudDR8NuVzVijJYpX1hfC+k7gS5qmhXU%sQDWarzLh93hyZeBBbVFa4G" +
            "sOl08xA5mePfQnmt%sLZx+XDMfeZKbdNyOMrnGiwu1yM6Q+J61Gl6V%sIQIDAQAB", "hkiG9w0BAQEF" +
            "AAOCAQ8A", "MX22++DI820etzyVdCJCHBOBCIPhpL6lPwObNMI", "ZeOac41aTFP4t7Ed3uZ",
            "Yjx24VcqOM3uXTcIlx8SO7kP8", "NRislMu7EOtfFiyYzHcQ9C7zW/gI2",
            "2e2Bb3Arkzzp8FpBhzPyoIeXRKi4PUxnSelUw1");
}
