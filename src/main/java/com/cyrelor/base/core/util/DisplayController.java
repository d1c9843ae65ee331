/*
 * Keeps one shown-or-hidden flag for the player's controls and pushes it to three places in apply:
 * the controls view's visibility, the system UI flags of each content view and the support action
 * bar. show and hide change the flag only when it differs, and report whether they did; reset
 * forces the hidden state without reporting. pause stops apply from touching views while the flag
 * keeps changing, and resume pushes the latest flag once.
 */
package com.cyrelor.base.core.util;

import android.app.Activity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Shows and hides the player's controls: the controls view and the action bar. While the controls
 * show, the player is locked (taps and keys only close them); while hidden, the content views run
 * without the status bar. Starts in the shown state, as laid out, so the first hide applies.
 */
public class DisplayController {

    /**
     * Low profile dims the system bars and fullscreen hides the status bar; SYSTEM_UI_FLAG_VISIBLE
     * clears both when the controls show.
     */
    private static final int HIDDEN_FLAGS = View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN;

    private final Activity activity;
    private final View[] contentViews;
    private final View controlsView;
    private boolean shown;
    private boolean paused;

    public static DisplayController create(Activity activity, View[] contentViews, View controlsView) {
        return new DisplayController(activity, contentViews, controlsView);
    }

    private DisplayController(Activity activity, View[] contentViews, View controlsView) {
        this.activity = activity;
        this.contentViews = contentViews;
        this.controlsView = controlsView;
        this.shown = true;
        this.paused = false;
    }

    /**
     * Returns false when the controls already show.
     */
    public boolean show() {
        // The result tells callers whether the call changed anything: a second show() returns
        // false and touches no views.
        if (shown) {
            return false;
        }
        shown = true;
        apply();
        return true;
    }

    /**
     * Returns false when the controls are already hidden.
     */
    public boolean hide() {
        if (!shown) {
            return false;
        }
        shown = false;
        apply();
        return true;
    }

    public boolean isLocked() {
        return shown;
    }

    /**
     * Hides the controls and drops the lock without reporting a change, as when a control itself
     * moves the player on.
     */
    public void reset() {
        // Unlike hide, this applies even when already hidden, so the hidden bars are set again.
        shown = false;
        apply();
    }

    /**
     * The state is kept while paused and applied again on resume, since the system may have
     * changed the bars meanwhile.
     */
    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        apply();
    }

    private void apply() {
        if (paused) {
            return;
        }
        if (controlsView != null) {
            controlsView.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
        for (View view : contentViews) {
            if (view != null) {
                view.setSystemUiVisibility(shown ? View.SYSTEM_UI_FLAG_VISIBLE : HIDDEN_FLAGS);
            }
        }
        // The action bar is reached only through AppCompatActivity; with any other activity only
        // the views change.
        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                if (shown) {
                    actionBar.show();
                } else {
                    actionBar.hide();
                }
            }
        }
    }
}
