/*
 * Stand-in for the drawer builder of the materialdrawer library (obfuscated name
 * com.mikepenz.materialdrawer.d_2), which is not served by Maven Central. Written for this project
 * from its callers: collects the drawer's settings and builds the drawer (c_2) around the
 * activity's content.
 */
package com.mikepenz.materialdrawer;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class d_2 {

    private a_2 accountHeader;
    private boolean headerSticky;
    private Activity activity;
    private Toolbar toolbar;
    private boolean toggle;
    private final List<com.mikepenz.materialdrawer.d.a.a_2> items = new ArrayList<>();
    private Bundle savedInstanceState;
    private c_2.a_2 listener;
    private int footerRes;

    /**
     * Sets the account header; a sticky one stays above the list instead of scrolling with it.
     */
    public d_2 a(a_2 accountHeader, boolean sticky) {
        this.accountHeader = accountHeader;
        this.headerSticky = sticky;
        return this;
    }

    /**
     * Sets the activity whose content the drawer wraps. Its content view must be set already.
     */
    public d_2 a(Activity activity) {
        this.activity = activity;
        return this;
    }

    /**
     * Sets the toolbar that gets the drawer toggle.
     */
    public d_2 a(Toolbar toolbar) {
        this.toolbar = toolbar;
        return this;
    }

    /**
     * Whether the toolbar's navigation button opens and closes the drawer.
     */
    public d_2 a(boolean toggle) {
        this.toggle = toggle;
        return this;
    }

    /**
     * Adds items at the end of the list.
     */
    public d_2 a(com.mikepenz.materialdrawer.d.a.a_2... drawerItems) {
        items.addAll(Arrays.asList(drawerItems));
        return this;
    }

    /**
     * Sets the saved instance state to restore the selection and the open state from; may be null.
     */
    public d_2 a(Bundle savedInstanceState) {
        this.savedInstanceState = savedInstanceState;
        return this;
    }

    /**
     * Sets the listener of the items.
     */
    public d_2 a(c_2.a_2 listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Sets the layout of the footer that stays below the list.
     */
    public d_2 b(int footerLayoutRes) {
        this.footerRes = footerLayoutRes;
        return this;
    }

    /**
     * Builds the drawer.
     */
    public c_2 e() {
        c_2 drawer = new c_2(activity, accountHeader == null ? null : accountHeader.view, headerSticky,
                toolbar, toggle, items, savedInstanceState, listener, footerRes);
        if (accountHeader != null) {
            accountHeader.drawer = drawer;
        }
        return drawer;
    }
}
