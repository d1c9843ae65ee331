/*
 * Stand-in for the account header builder of the materialdrawer library (obfuscated name
 * com.mikepenz.materialdrawer.b_2), which is not served by Maven Central. Written for this project
 * from its callers: collects the header's settings and builds the header (a_2).
 */
package com.mikepenz.materialdrawer;

import android.app.Activity;
import android.graphics.Typeface;

import com.mikepenz.materialdrawer.d.a.b;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class b_2 {

    private Activity activity;
    private final List<b> profiles = new ArrayList<>();
    private boolean selectionListEnabled = false;
    private Typeface nameTypeface;
    private Typeface emailTypeface;
    private int backgroundRes;
    private boolean closeDrawerOnListClick = true;
    private a_2.b listener;

    /**
     * Sets the activity the header is shown in.
     */
    public b_2 a(Activity activity) {
        this.activity = activity;
        return this;
    }

    /**
     * Adds entries; the first one is the profile the header shows, the others make its list.
     */
    public b_2 a(b... profiles) {
        this.profiles.addAll(Arrays.asList(profiles));
        return this;
    }

    /**
     * Whether tapping the shown profile opens the list of the other entries.
     */
    public b_2 a(boolean selectionListEnabled) {
        this.selectionListEnabled = selectionListEnabled;
        return this;
    }

    /**
     * Sets the typeface of the profile's name.
     */
    public b_2 a(Typeface typeface) {
        this.nameTypeface = typeface;
        return this;
    }

    /**
     * Sets the typeface of the profile's e-mail.
     */
    public b_2 b(Typeface typeface) {
        this.emailTypeface = typeface;
        return this;
    }

    /**
     * Sets the header background, a colour or drawable resource.
     */
    public b_2 a(int backgroundRes) {
        this.backgroundRes = backgroundRes;
        return this;
    }

    /**
     * Whether the drawer closes after a list entry is tapped and the listener did not handle it.
     */
    public b_2 b(boolean closeDrawerOnListClick) {
        this.closeDrawerOnListClick = closeDrawerOnListClick;
        return this;
    }

    /**
     * Sets the listener of the list entries.
     */
    public b_2 a(a_2.b listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Builds the header.
     */
    public a_2 a() {
        return new a_2(activity, profiles, nameTypeface, emailTypeface, backgroundRes,
                selectionListEnabled, closeDrawerOnListClick, listener);
    }
}
