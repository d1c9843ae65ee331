/*
 * Builds everything one reader page needs on a loader thread and then serves it through the
 * ReaderState getters. loadInBackground calls load, which runs buildPage. buildPage finds the page
 * in the work, builds its layout from storage, creates a view per container and a player per
 * sound, and registers them all by element key as the controller's targets. Last, it works out the
 * names of the pages to read through. The getters are only meaningful after load returns, and
 * isFinished and isFailed tell success from failure.
 */
package com.cyrelor.base;

import android.content.Context;
import android.util.Log;

import com.cyrelor.base.bundle.AssetProvider;
import com.cyrelor.base.bundle.BundleInfo;
import com.cyrelor.base.bundle.ReaderState;
import com.cyrelor.base.command.ViewController;
import com.cyrelor.base.element.Container;
import com.cyrelor.base.element.Page;
import com.cyrelor.base.element.SoundElement;
import com.cyrelor.base.elements.ContainerView;
import com.cyrelor.base.elements.SoundPlayer;
import com.cyrelor.base.ui.ContextLoader;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

/**
 * Loads one page of a work: builds its layout, a view for each container, a player for each sound
 * and the page's ViewController, whose targets are those views and players by element key.
 */
public final class PageLoader extends ContextLoader implements ReaderState {
    private final String pageId;
    private final BundleInfo work;
    private final AssetProvider storage;
    private final boolean motionBook;

    private String path = null;
    private final LinkedList<String> pageNames = new LinkedList<>();
    private final LinkedList<ContainerView> containers = new LinkedList<>();
    private final LinkedList<SoundPlayer> sounds = new LinkedList<>();
    /**
     * Starts as ViewController.EMPTY, so getController is never null even when loading fails
     * before a layout exists.
     */
    private ViewController controller = ViewController.EMPTY;
    private Page.Viewport viewport = null;
    private Throwable loadError = null;
    private boolean scalable = false;
    private boolean finished = false;

    public PageLoader(Context context, String pageId, BundleInfo work, AssetProvider storage, boolean motionBook) {
        super(context);
        this.pageId = pageId;
        this.work = work;
        this.storage = storage;
        this.motionBook = motionBook;
    }

    @Override
    public Object loadInBackground() {
        return load();
    }

    /**
     * This never throws. A failure is kept for getError() and this instance is returned.
     */
    public ReaderState load() {
        try {
            buildPage();
            // finished is set only after buildPage returns. A failure partway leaves it false and
            // leaves the lists holding whatever was built before the throw.
            finished = true;
        } catch (Throwable e) {
            Log.e("PageLoader", "load: page load failed, pageId=" + pageId, e);
            loadError = e;
        }
        return this;
    }

    private void buildPage() throws IOException {
        Page page = work.getPages().get(pageId);
        if (page == null) {
            throw new IOException("no page " + pageId);
        }
        // path is set before the layout is built, so getPath has a value even when a later step
        // fails.
        path = page.path;

        Page.Layout layout = page.buildLayout(path, storage);
        if (layout == null) {
            throw new IOException("no layout for page " + pageId);
        }

        // targets is filled completely before setTargets, which is why the controller is wired
        // only after both loops.
        HashMap<String, Object> targets = new HashMap<>();
        Context context = getContext();
        for (Container element : layout.elements) {
            ContainerView view = ContainerView.createView(context, element, storage, path, path);
            if (view != null) {
                containers.add(view);
                addTargets(view, targets);
            }
        }
        for (SoundElement element : layout.sounds) {
            SoundPlayer player = new SoundPlayer(path, element, storage);
            sounds.add(player);
            // Sounds are put after containers, so a sound whose key equals a container's key
            // replaces that container as the target.
            targets.put(element.key, player);
        }

        controller = layout.controller;
        controller.setTargets(targets);
        viewport = layout.viewport;
        // Pano and parallax elements take drags themselves, and motion books play rather than
        // zoom.
        scalable = !motionBook && !page.hasPano && !page.hasParallax;

        readPageNames();
    }

    /**
     * Every container view, however deep, is a target under its element's key.
     */
    private static void addTargets(ContainerView view, HashMap<String, Object> targets) {
        // The parent is put before its children, so a nested view with the same key as an ancestor
        // replaces it in the map.
        targets.put(view.element.key, view);
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof ContainerView) {
                addTargets((ContainerView) view.getChildAt(i), targets);
            }
        }
    }

    /**
     * The work's reading order when its chain is whole. Otherwise the chain through this page:
     * back along the single previous pages, then forward along the next links.
     */
    private void readPageNames() {
        if (work.getOrder() != null) {
            pageNames.addAll(work.getOrder());
            return;
        }
        // The seen set stops either walk at a page already listed, so a loop in the links cannot
        // run forever. Example: previous links c→b and b→a with next link c→d give [a, b, c, d]
        // for page c.
        HashSet<String> seen = new HashSet<>();
        seen.add(pageId);
        pageNames.add(pageId);
        for (String name = work.getPreviousPages().get(pageId); name != null && seen.add(name); name = work.getPreviousPages().get(name)) {
            pageNames.addFirst(name);
        }
        for (String name = work.getNextPages().get(pageId); name != null && seen.add(name); name = work.getNextPages().get(name)) {
            pageNames.addLast(name);
        }
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public LinkedList<String> getPageNames() {
        return pageNames;
    }

    @Override
    public LinkedList<ContainerView> getContainers() {
        return containers;
    }

    @Override
    public LinkedList<SoundPlayer> getSounds() {
        return sounds;
    }

    @Override
    public ViewController getController() {
        return controller;
    }

    @Override
    public Page.Viewport getViewport() {
        return viewport;
    }

    @Override
    public Throwable getError() {
        return loadError;
    }

    /**
     * Whether the page may be zoomed.
     */
    @Override
    public boolean isScalable() {
        return scalable;
    }

    @Override
    public boolean isFinished() {
        return finished;
    }

    @Override
    public boolean isFailed() {
        // A failed load gives isFailed true and isFinished false; both false means load has not
        // run yet.
        return loadError != null;
    }
}
