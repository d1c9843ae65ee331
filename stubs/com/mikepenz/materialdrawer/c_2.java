/*
 * Stand-in for the drawer of the materialdrawer library (obfuscated name
 * com.mikepenz.materialdrawer.c_2), which is not served by Maven Central. Written for this project
 * from its callers: a support DrawerLayout around the activity's content with a panel at the start
 * edge holding the account header, the list of items and a sticky footer. Tapping an item selects
 * it and calls the listener; items are added and removed by identifier; the selection and the
 * open state go into the saved instance state.
 */
package com.mikepenz.materialdrawer;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class c_2 {

    /**
     * Called when an item of the drawer is tapped.
     */
    public interface a_2 {
        /**
         * @param view the tapped row
         * @param position the item's place in the list
         * @param drawerItem the tapped item
         * @return true when handled, so the drawer stays open
         */
        boolean a(View view, int position, com.mikepenz.materialdrawer.d.a.a_2 drawerItem);
    }

    private static final String KEY_SELECTION = "drawer_selection";
    private static final String KEY_OPEN = "drawer_open";
    private static final int SELECTED_BACKGROUND = 0x1F000000;

    private final Activity activity;
    private final DrawerLayout layout;
    private final LinearLayout slider;
    private final LinearLayout list;
    private final View header;
    private final boolean headerSticky;
    private final View footer;
    private final List<com.mikepenz.materialdrawer.d.a.a_2> items = new ArrayList<>();
    private final a_2 listener;
    private long selection = -1L;

    c_2(Activity activity, View header, boolean headerSticky, Toolbar toolbar, boolean toggle,
        List<com.mikepenz.materialdrawer.d.a.a_2> items, Bundle savedInstanceState, a_2 listener,
        int footerRes) {
        this.activity = activity;
        this.header = header;
        this.headerSticky = headerSticky;
        this.items.addAll(items);
        this.listener = listener;

        int dp = Math.round(activity.getResources().getDisplayMetrics().density);
        layout = new DrawerLayout(activity);

        // the activity's own views become the drawer layout's content
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        while (content.getChildCount() > 0) {
            View child = content.getChildAt(0);
            content.removeViewAt(0);
            layout.addView(child, new DrawerLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        slider = new LinearLayout(activity);
        slider.setOrientation(LinearLayout.VERTICAL);
        slider.setBackgroundColor(Color.WHITE);
        slider.setClickable(true);
        int width = Math.min(activity.getResources().getDisplayMetrics().widthPixels - 56 * dp, 320 * dp);
        layout.addView(slider, new DrawerLayout.LayoutParams(width,
                ViewGroup.LayoutParams.MATCH_PARENT, GravityCompat.START));

        if (header != null && headerSticky) {
            slider.addView(header);
        }
        ScrollView scroll = new ScrollView(activity);
        list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        slider.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        footer = footerRes != 0 ? LayoutInflater.from(activity).inflate(footerRes, slider, false) : null;
        if (footer != null) {
            slider.addView(footer);
        }

        content.addView(layout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (toolbar != null && toggle) {
            ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(activity, layout, toolbar, 0, 0);
            layout.addDrawerListener(drawerToggle);
            drawerToggle.syncState();
        }

        if (savedInstanceState != null) {
            selection = savedInstanceState.getLong(KEY_SELECTION, -1L);
            if (savedInstanceState.getBoolean(KEY_OPEN, false)) {
                layout.openDrawer(slider, false);
            }
        }
        redraw();
    }

    /**
     * Puts the selection and the open state into the given saved instance state.
     * @return the same bundle
     */
    public Bundle a(Bundle outState) {
        outState.putLong(KEY_SELECTION, selection);
        outState.putBoolean(KEY_OPEN, c());
        return outState;
    }

    /**
     * @return the sticky footer's view, null when none was given
     */
    public View f() {
        return footer;
    }

    /**
     * @return whether the drawer is open
     */
    public boolean c() {
        return layout.isDrawerOpen(slider);
    }

    /**
     * Closes the drawer.
     */
    public void b() {
        layout.closeDrawer(slider);
    }

    /**
     * Selects the item with the given identifier; fireOnClick also calls the listener for it as a
     * tap would.
     */
    public void a(long identifier, boolean fireOnClick) {
        selection = identifier;
        redraw();
        if (fireOnClick) {
            int position = indexOf(identifier);
            if (position >= 0 && listener != null) {
                listener.a(list.getChildAt(position + (headerSticky || header == null ? 0 : 1)),
                        position, items.get(position));
            }
        }
    }

    /**
     * @return the item with the given identifier, null when there is none
     */
    public com.mikepenz.materialdrawer.d.a.a_2 b(long identifier) {
        int position = indexOf(identifier);
        return position < 0 ? null : items.get(position);
    }

    /**
     * Inserts an item at the given place of the list (the end when the list is shorter).
     */
    public void a(com.mikepenz.materialdrawer.d.a.a_2 drawerItem, int position) {
        items.add(Math.min(position, items.size()), drawerItem);
        redraw();
    }

    /**
     * Adds an item at the end of the list.
     */
    public void a(com.mikepenz.materialdrawer.d.a.a_2 drawerItem) {
        items.add(drawerItem);
        redraw();
    }

    /**
     * Removes the items with the given identifier.
     */
    public void c(long identifier) {
        int position;
        while ((position = indexOf(identifier)) >= 0) {
            items.remove(position);
        }
        redraw();
    }

    private int indexOf(long identifier) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).d() == identifier) {
                return i;
            }
        }
        return -1;
    }

    private void redraw() {
        list.removeAllViews();
        if (header != null && !headerSticky) {
            if (header.getParent() != null) {
                ((ViewGroup) header.getParent()).removeView(header);
            }
            list.addView(header);
        }
        for (int i = 0; i < items.size(); i++) {
            final int position = i;
            final com.mikepenz.materialdrawer.d.a.a_2 item = items.get(i);
            View row = item.createView(activity);
            row.setBackgroundColor(item.d() == selection ? SELECTED_BACKGROUND : Color.TRANSPARENT);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selection = item.d();
                    redraw();
                    boolean handled = listener != null && listener.a(v, position, item);
                    if (!handled) {
                        b();
                    }
                }
            });
            list.addView(row);
        }
    }
}
