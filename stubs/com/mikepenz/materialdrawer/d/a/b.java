/*
 * Stand-in for the profile type of the materialdrawer library (obfuscated name
 * com.mikepenz.materialdrawer.d.a.b), which is not served by Maven Central. Written for this
 * project from its callers: an entry of the account header (the user's profile, or an account
 * action such as sign in) whose texts and icon can change while it is shown.
 */
package com.mikepenz.materialdrawer.d.a;

public interface b {

    /**
     * @return the identifier of the entry
     */
    long d();

    /**
     * Sets the e-mail shown under the name.
     */
    b d(String email);

    /**
     * Sets the name.
     */
    b c(String name);

    /**
     * Sets the icon drawable resource.
     */
    b b(int iconRes);
}
