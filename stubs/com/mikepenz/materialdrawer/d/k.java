/*
 * Stand-in for the profile setting item of the materialdrawer library (obfuscated name
 * com.mikepenz.materialdrawer.d.k), which is not served by Maven Central. Written for this
 * project from its callers: an account action (sign in, sign up, sign out) listed by the account
 * header under the profile.
 */
package com.mikepenz.materialdrawer.d;

import android.graphics.Typeface;

import com.mikepenz.materialdrawer.d.a.a_2;
import com.mikepenz.materialdrawer.d.a.b;

public class k extends a_2 implements b {

    /**
     * Sets the name.
     */
    public k a(String name) {
        this.name = name;
        return this;
    }

    /**
     * Sets the icon drawable resource.
     */
    public k a(int iconRes) {
        this.iconRes = iconRes;
        return this;
    }

    /**
     * Sets the typeface of the name.
     */
    public k a(Typeface typeface) {
        this.typeface = typeface;
        return this;
    }

    /**
     * Sets the colour (a colour value, not a resource) of the name.
     */
    public k c(int textColor) {
        this.textColor = textColor;
        return this;
    }

    @Override
    public b d(String email) {
        this.email = email;
        return this;
    }

    @Override
    public b c(String name) {
        this.name = name;
        return this;
    }

    @Override
    public b b(int iconRes) {
        this.iconRes = iconRes;
        return this;
    }
}
