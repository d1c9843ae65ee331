/*
 * Stand-in for the account header of the materialdrawer library (obfuscated name
 * com.mikepenz.materialdrawer.a_2), which is not served by Maven Central. Written for this project
 * from its callers. The header shows its first profile (icon, name, e-mail); tapping it opens or
 * closes the list of the other entries (the account actions), and tapping one of those calls the
 * listener. Adding, removing or updating entries redraws the header at once.
 */
package com.mikepenz.materialdrawer;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class a_2 {

    /**
     * Called when an entry of the header's list is tapped.
     */
    public interface b {
        /**
         * @param view the tapped row
         * @param profile the tapped entry
         * @param current whether it is the profile the header shows
         * @return true when handled, so the drawer stays as it is
         */
        boolean a(View view, com.mikepenz.materialdrawer.d.a.b profile, boolean current);
    }

    private final Activity activity;
    private final List<com.mikepenz.materialdrawer.d.a.b> profiles = new ArrayList<>();
    private final Typeface nameTypeface;
    private final Typeface emailTypeface;
    private final boolean selectionListEnabled;
    private final boolean closeDrawerOnListClick;
    private final b listener;

    /** The header's view, placed by the drawer that takes this header. */
    final LinearLayout view;
    /** The drawer holding this header, set when the drawer is built. */
    c_2 drawer;

    private boolean listShown = false;

    a_2(Activity activity, List<com.mikepenz.materialdrawer.d.a.b> profiles, Typeface nameTypeface,
        Typeface emailTypeface, int backgroundRes, boolean selectionListEnabled,
        boolean closeDrawerOnListClick, b listener) {
        this.activity = activity;
        this.profiles.addAll(profiles);
        this.nameTypeface = nameTypeface;
        this.emailTypeface = emailTypeface;
        this.selectionListEnabled = selectionListEnabled;
        this.closeDrawerOnListClick = closeDrawerOnListClick;
        this.listener = listener;

        view = new LinearLayout(activity);
        view.setOrientation(LinearLayout.VERTICAL);
        if (backgroundRes != 0) {
            view.setBackgroundResource(backgroundRes);
        }
        redraw();
    }

    /**
     * Puts the given profile in place of the entry with the same identifier and redraws.
     */
    public void a(com.mikepenz.materialdrawer.d.a.b profile) {
        for (int i = 0; i < profiles.size(); i++) {
            if (profiles.get(i).d() == profile.d()) {
                profiles.set(i, profile);
            }
        }
        redraw();
    }

    /**
     * Adds entries at the end of the list.
     */
    public void a(com.mikepenz.materialdrawer.d.a.b... newProfiles) {
        profiles.addAll(Arrays.asList(newProfiles));
        redraw();
    }

    /**
     * Removes an entry; one that is not listed is ignored.
     */
    public void c(com.mikepenz.materialdrawer.d.a.b profile) {
        profiles.remove(profile);
        redraw();
    }

    private void redraw() {
        view.removeAllViews();
        if (profiles.isEmpty()) {
            return;
        }

        final com.mikepenz.materialdrawer.d.a.b shown = profiles.get(0);
        View shownView = ((com.mikepenz.materialdrawer.d.a.a_2) shown).createView(activity);
        int texts = 0;
        for (int i = 0; i < ((ViewGroup) shownView).getChildCount(); i++) {
            View child = ((ViewGroup) shownView).getChildAt(i);
            if (child instanceof TextView) {
                Typeface typeface = texts++ == 0 ? nameTypeface : emailTypeface;
                if (typeface != null) {
                    ((TextView) child).setTypeface(typeface);
                }
            }
        }
        shownView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectionListEnabled) {
                    listShown = !listShown;
                    redraw();
                }
            }
        });
        view.addView(shownView);

        if (listShown) {
            for (int i = 1; i < profiles.size(); i++) {
                final com.mikepenz.materialdrawer.d.a.b entry = profiles.get(i);
                View row = ((com.mikepenz.materialdrawer.d.a.a_2) entry).createView(activity);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onEntryClick(v, entry, shown);
                    }
                });
                view.addView(row);
            }
        }
    }

    private void onEntryClick(View row, com.mikepenz.materialdrawer.d.a.b entry,
                              com.mikepenz.materialdrawer.d.a.b shown) {
        listShown = false;
        redraw();
        boolean handled = listener != null && listener.a(row, entry, entry == shown);
        if (!handled && closeDrawerOnListClick && drawer != null) {
            drawer.b();
        }
    }
}
