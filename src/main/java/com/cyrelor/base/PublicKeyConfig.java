/*
 * Exposes two string constants: publicKeyPart reuses the value built in PublicKeyParts, and
 * publicKeyFull is built separately by filling four %s slots, in order, with four literal
 * fragments.
 */
package com.cyrelor.base;

import java.util.Locale;

public final class PublicKeyConfig {

    public static final String publicKeyPart = PublicKeyParts.publicKeyTemplate;
    public static final String publicKeyFull = String.format(Locale.US, "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA0/sqgoJzuAMPdXL/Jlk1en1l2ehZzDH0+UAvfDHWzQz%syHg9H3rBomga/K7wNEx4y87R%sLjNInDGsczXLjrGxy+3u8pe/52gCYavzA1TmkLn/VOnxRgS3RKYeCrmajdFtQearPQ4UdjZTLCpD1CkOqrtx4A6jVoe%sZ2nLO24brj4z/aQIp7%sYOoj4onqXaKLwUTm9KcuhdprDEjoyBQIDAQAB", "9k1okuwErB4BrMlA5DEVPCK7+1q+fOxd/OTLxH6YfUr7","S1PZ4OMvo43oloUgS9lCO4", "v4HgqFGzdfSL4FibTAQqtkre4Fxsy4HxIn", "kdY9S/rRkkZ6NaDLsLTktwbpg8/NeT4ZNLh");
}
