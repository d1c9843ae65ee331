/*
 * Stand-in for the primary drawer item of the materialdrawer library (obfuscated name
 * com.mikepenz.materialdrawer.d.i), which is not served by Maven Central. Written for this project
 * from its callers: a selectable row of the drawer list with a name, an icon, a typeface, a text
 * colour and an indentation level.
 */
package com.mikepenz.materialdrawer.d;

import android.graphics.Typeface;

import com.mikepenz.materialdrawer.d.a.a_2;

public class i extends a_2 {

    /**
     * Sets the name from a string resource.
     */
    public i b(int nameRes) {
        this.nameRes = nameRes;
        return this;
    }

    /**
     * Sets the name.
     */
    public i a(String name) {
        this.name = name;
        this.nameRes = 0;
        return this;
    }

    /**
     * Sets the icon drawable resource.
     */
    public i a(int iconRes) {
        this.iconRes = iconRes;
        return this;
    }

    /**
     * Sets the typeface of the name.
     */
    public i a(Typeface typeface) {
        this.typeface = typeface;
        return this;
    }

    /**
     * Sets the colour (a colour value, not a resource) of the name.
     */
    public i c(int textColor) {
        this.textColor = textColor;
        return this;
    }

    /**
     * Sets the indentation level; 1 is the top level, each further level is indented once more.
     */
    public i d(int level) {
        this.level = level;
        return this;
    }
}
